package com.htc.android.footprints.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.htc.android.footprints.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Resolves a place title for a location, either by reverse geocoding on a background thread or
 * from the country of the current network operator's MCC. It keeps one instance per process, and
 * the search state lives in static fields, so only one search result is meaningful at a time.
 */
public class TitleGenerator {
    private static final String TAG = "TitleGenerator";

    private static TitleGenerator mInstance = null;

    public static final int USE_ADMIN_AS_CITY = 1;
    public static final int USE_LOCALITY_AS_CITY = 2;
    public static final int USE_ADMIN_LOCALITY_AS_CITY = 3;

    private static final int MAX_TRY = 3;

    private Context mContext = null;
    private Location mTargetLocation = null;
    private SearchListener mListener = null;

    private Address mAddress;
    /**
     * Written by the search thread and handed to the listener. getTitleFromNetwork resets it to ""
     * so the non-null checks in startGeocoding pass on the first attempt.
     */
    private static String mTitle = new String();
    private static String mAddressLine = new String();
    private static volatile Thread searchThread;
    /**
     * Checked before each geocoding attempt. The search thread clears it when it acts on it, and a
     * new getTitleFromNetwork call clears it too.
     */
    private static boolean stopSearch = false;

    private HashMap<Integer, String> mMCCTable;

    private TitleGenerator() {

    }

    /**
     * Only the first caller's context is used. The application context is kept so no activity
     * outlives its lifecycle through this singleton.
     */
    public static TitleGenerator getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TitleGenerator();
            mInstance.mContext = context.getApplicationContext();
            mInstance.init();
        }
        return mInstance;
    }

    private void init() {
        if (mContext != null) {
            loadMccTable();
            // Records which locale the MCC names were loaded for, so getTitleFromMccTable can
            // reload them after a language change.
            mLocale = mContext.getResources().getConfiguration().locale.toString();
        }
    }

    private void loadMccTable() {
        if (mMCCTable == null)
            mMCCTable = new HashMap<Integer, String>();
        else
            mMCCTable.clear();

        // The resource array is read in parallel with mMccCodeTable: entry idx names the country
        // of mMccCodeTable[idx]. Both must keep the same order, and the array must be at least as
        // long as the table. A code listed twice keeps the text of its last occurrence.
        CharSequence[] items = mContext.getResources().getTextArray(R.array.mcc_text);

        for (int idx = 0; idx < mMccCodeTable.length; idx++) {
            mMCCTable.put(mMccCodeTable[idx], items[idx].toString());
        }
    }

    private String mLocale;

    /**
     * Returns the localized country name for the network operator's mobile country code. It
     * returns null when there is no context, no operator is registered, or the code is not in the
     * table.
     */
    public String getTitleFromMccTable() {
        if (mContext != null) {
            // Checked on every call, so names follow a locale change made while the singleton
            // lives.
            String locale = mContext.getResources().getConfiguration().locale.toString();
            if (!locale.equals(mLocale)) {
                loadMccTable();
                mLocale = locale;
            }

            TelephonyManager service = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = service.getNetworkOperator();
            String title = null;
            if (operator != null && operator.length() > 0) {
                // The operator string starts with the three-digit MCC followed by the MNC. For
                // example, "310260" gives 310. This assumes at least three leading digits.
                int code = Integer.parseInt(operator.substring(0, 3));
                title = mMCCTable.get(code);
            }
            return title;
        }
        return null;
    }

    public interface SearchListener {
        /**
         * Called on the search thread, not the UI thread. isPerfectMatch is true only when
         * geocoding produced a title. isGoogleService is true when the location's provider is
         * "gps" or "map", compared case-insensitively.
         */
        void onResult(boolean isPerfectMatch, String title, String addressLine, Address address, boolean isGoogleService);
    }

    /**
     * An attempt already running inside startGeocoding still finishes. Clearing the listener makes
     * the thread drop its result instead of reporting it.
     */
    public void stopTitleSearch() {
        stopSearch = true;
        mListener = null;
    }

    /**
     * Starts an asynchronous lookup. When wireless is disabled, no thread starts and the listener
     * is never called.
     */
    public void getTitleFromNetwork(Location location, SearchListener listener) {
        Log.i(TAG, "getTitleFromNetwork");
        mTitle = "";
        mTargetLocation = location;
        mListener = listener;
        stopSearch = false;

        if (FootprintUtils.isWirelessEnabled(mContext)) {
            searchFromGeocoder();
        }
    }

    /**
     * Makes up to MAX_TRY (3) Geocoder attempts on a minimum-priority thread and stops at the
     * first success or when stopSearch is set between attempts.
     */
    private void searchFromGeocoder() {

        searchThread = new Thread(new Runnable() {
            public void run() {
                boolean result = false;
                for (int count = 0; count < MAX_TRY; count++) {
                    // A newer search has taken over the shared state and reports instead.
                    if (searchThread != Thread.currentThread())
                        return;
                    if (stopSearch) {
                        // Consumed here so the cancellation does not also cancel the next search.
                        stopSearch = false;
                        break;
                    }
                    result = startGeocoding();
                    if (result)
                        break;
                }
                // mListener is read again at this point, once, because stopTitleSearch may have
                // cleared it while geocoding ran. A search that a newer one replaced reports
                // nothing.
                SearchListener listener = searchThread == Thread.currentThread() ? mListener : null;
                if (result) {
                    if (listener != null) {
                        String source = mTargetLocation.getProvider();
                        listener.onResult(true, mTitle, mAddressLine,
                                mAddress, source.equalsIgnoreCase("gps") || source.equalsIgnoreCase("map"));
                    }
                    Log.d(TAG, "Geocoder succeed !");
                } else {
                    // On failure, mAddressLine and mAddress still hold whatever the last
                    // successful lookup left, since only mTitle is reset per search.
                    if (listener != null) {
                        String source = mTargetLocation.getProvider();
                        listener.onResult(false, mTitle, mAddressLine,
                                mAddress, source.equalsIgnoreCase("gps") || source.equalsIgnoreCase("map"));
                    }
                    Log.e(TAG, "Geocoder fail !");
                }
            }
        });

        searchThread.setPriority(Thread.MIN_PRIORITY);
        searchThread.start();
    }

    /**
     * Builds the single-line address passed to the listener. The line order depends on whether the
     * lines contain Taiwan in Chinese script.
     */
    private String composeAddressLine(Address address) {
        // Join all address lines; for Chinese-script Taiwan addresses later lines are prepended
        int maxAddressLineNum = address.getMaxAddressLineIndex();

        boolean isTW = checkLocationInTW(address);

        String addressLine = "";
        // For Chinese-script Taiwan, lines A, B, C become "CBA" with no separator. Otherwise they
        // become "A, B, C".
        for (int i = 0; i <= maxAddressLineNum; i++) {
            if (isTW) {
                if (i > 0) {
                    addressLine = address.getAddressLine(i) + addressLine;
                } else {
                    addressLine += address.getAddressLine(i);

                }
            } else {
                if (i > 0) {
                    addressLine += ", " + address.getAddressLine(i);
                } else {
                    addressLine += address.getAddressLine(i);

                }
            }
        }
        return addressLine;
    }

    /**
     * True when the concatenated address lines contain either Chinese-script form of Taiwan.
     */
    private boolean checkLocationInTW(Address address) {

        boolean isContainTW = false;
        int maxAddressLineNum = address.getMaxAddressLineIndex();
        String tempAddr = "";
        for (int i = 0; i <= maxAddressLineNum; i++) {
            tempAddr += address.getAddressLine(i);
        }

        if (isAddressLineContainChineseTaiwan(tempAddr)) {
            isContainTW = true;
        }

        return isContainTW;
    }

    /**
     * Synchronized so overlapping searches on this instance run their Geocoder requests one at a
     * time. It requests a single result and returns true only when one of the city-source cases
     * filled mTitle and mAddressLine. An IOException returns false, which lets the caller retry.
     */
    private synchronized boolean startGeocoding() {

        boolean result = false;
        Geocoder geoCoder = new Geocoder(mContext);

        try {
            List<Address> list = geoCoder.getFromLocation(mTargetLocation.getLatitude(),
                    mTargetLocation.getLongitude(), 1);
            if (list != null && list.size() > 0) {
                // Kept even when no case below succeeds, so it can also be the logging target
                // further down.
                mAddress = list.get(0);

                switch (getCitySource(mAddress)) {
                    case USE_ADMIN_AS_CITY:
                        if (mTitle != null) {
                            // getAdminArea or getLocality may return null, and the attempt still
                            // counts as a success with a null title.
                            mTitle = mAddress.getAdminArea();
                            mAddressLine = composeAddressLine(mAddress);
                            result = true;
                        }
                        break;
                    case USE_LOCALITY_AS_CITY:
                        if (mTitle != null) {
                            mTitle = mAddress.getLocality();
                            mAddressLine = composeAddressLine(mAddress);
                            result = true;
                        }
                        break;
                    case USE_ADMIN_LOCALITY_AS_CITY:
                        if (mTitle != null && mAddress != null) {
                            // Admin area and locality are joined without a separator.
                            mTitle = mAddress.getAdminArea() + mAddress.getLocality();
                            mAddressLine = composeAddressLine(mAddress);
                            result = true;
                        }
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "" + e.toString());
        }

        // mAddress may be left over from an earlier lookup when this one returned no results.
        if (mAddress != null) {
            Log.d(TAG, " CountryName:" + mAddress.getCountryName());
            Log.d(TAG, " AdminArea:" + mAddress.getAdminArea());
            Log.d(TAG, " SubAdminArea:" + mAddress.getSubAdminArea());
            Log.d(TAG, " Locality:" + mAddress.getLocality());
            Log.d(TAG, " FeatureName:" + mAddress.getFeatureName());
            Log.d(TAG, " Thoroughfare:" + mAddress.getThoroughfare());
        }

        return result;
    }

    // Taiwan in Latin and Cyrillic scripts
    private boolean isAddressLineContainTaiwan(String addressLine) {
        return (addressLine.indexOf("Taiwan") >= 0
                || addressLine.indexOf("Tchaj-wan") >= 0
                || addressLine.indexOf("Taiwán") >= 0
                || addressLine.indexOf("Taïwan") >= 0
                || addressLine.indexOf("Tajwan") >= 0
                || addressLine.indexOf("Тайвань") >= 0);
    }

    private boolean isAddressLineContainChineseTaiwan(String addressLine) {
        return (addressLine.indexOf("台灣") >= 0
                || addressLine.indexOf("台湾") >= 0);
    }

    // Japan
    private boolean isAddressLineContainJapan(String addressLine) {
        return (addressLine.indexOf("Japan") >= 0
                || addressLine.indexOf("日本") >= 0
                || addressLine.indexOf("日本") >= 0
                || addressLine.indexOf("Japonsko") >= 0
                || addressLine.indexOf("Japón") >= 0
                || addressLine.indexOf("Japon") >= 0
                || addressLine.indexOf("Giappone") >= 0
                || addressLine.indexOf("Japonia") >= 0
                || addressLine.indexOf("Япония") >= 0);
    }

    /**
     * Chooses which Address fields make up the title. The Latin/Cyrillic check runs first, so an
     * address containing both forms uses the admin area alone.
     */
    private int getCitySource(Address address) {

        int maxAddressLineNum = address.getMaxAddressLineIndex();
        String addressLine = "";
        for (int i = 0; i <= maxAddressLineNum; i++) {
            addressLine += address.getAddressLine(i) + ", ";
        }

        Log.d(TAG, "address line: " + addressLine);

        if (isAddressLineContainTaiwan(addressLine)) {
            // Taiwan
            return USE_ADMIN_AS_CITY;
        } else if (isAddressLineContainChineseTaiwan(addressLine)) {
            // Taiwan in Chinese script
            return USE_ADMIN_LOCALITY_AS_CITY;
        } else {
            return USE_LOCALITY_AS_CITY;
        }
    }

    /**
     * Order is significant: each code pairs with the entry at the same index in R.array.mcc_text.
     * Adding, removing or reordering codes requires the same change to that resource.
     */
    int[] mMccCodeTable =
            {
                    412, /* AFG */
                    276, /* ALB */
                    603, /* DZA */
                    544, /* ASM */
                    213, /* AND */
                    631, /* AGO */
                    365, /* AIA */
                    344, /* ATG */
                    722, /* ARG */
                    283, /* ARM */
                    363, /* ABW */
                    505, /* AUS */
                    232, /* AUT */
                    400, /* AZE */
                    364, /* BHS */
                    426, /* BHR */
                    470, /* BGD */
                    342, /* BRB */
                    257, /* BLR */
                    206, /* BEL */
                    702, /* BLZ */
                    616, /* BEN */
                    350, /* BMU */
                    402, /* BTN */
                    736, /* BOL */
                    218, /* BIH */
                    652, /* BWA */
                    724, /* BRA */
                    348, /* VGB */
                    528, /* BRN */
                    284, /* BGR */
                    613, /* BFA */
                    642, /* BDI */
                    456, /* KHM */
                    624, /* CMR */
                    302, /* CAN */
                    625, /* CPV */
                    346, /* CYM */
                    623, /* CAF */
                    622, /* TCD */
                    730, /* CHL */
                    460, /* CHN */
                    732, /* COL */
                    654, /* COM */
                    629, /* COG */
                    548, /* COK */
                    712, /* CRI */
                    612, /* CIV */
                    219, /* HRV */
                    368, /* CUB */
                    280, /* CYP */
                    230, /* CZE */
                    630, /* COD  DR Congo */
                    238, /* DNK */
                    638, /* DJI */
                    366, /* DMA */
                    370, /* DOM */
                    514, /* TLS  East Timor */
                    740, /* ECU */
                    602, /* EGY */
                    706, /* SLV */
                    627, /* GNQ */
                    657, /* ERI */
                    248, /* EST */
                    636, /* ETH */
                    288, /* FRO  Faroe Islands */
                    542, /* FJI */
                    244, /* FIN */
                    208, /* FRA */
                    742, /* GUF  French Guiana */
                    547, /* PYF  French Polynesia */
                    628, /* GAB */
                    607, /* GMB */
                    282, /* GEO  Georgia Rep. */
                    262, /* DEU  Germany Rep. */
                    620, /* GHA */
                    266, /* GIB  Gibraltar */
                    202, /* GRC */
                    290, /* GRL  Greenland */
                    352, /* GRD */
                    340, /* GLP  Guadeloupe */
                    535, /* GUM */
                    704, /* GTM */
                    611, /* GIN */
                    632, /* GNB */
                    738, /* GUY */
                    372, /* HTI  Haiti */
                    708, /* HND */
                    454, /* HKG */
                    216, /* HUN  Hungary Rep. */
                    274, /* ISL  Iceland */
                    404, /* IND */
                    405, /* IND */
                    510, /* IDN */
                    432, /* IRN */
                    418, /* IRQ */
                    272, /* IRL  Ireland Rep. */
                    425, /* ISR  Israel */
                    222, /* ITA */
                    338, /* JAM  Jamaica */
                    441, /* JPN  Japan */
                    440, /* JPN  Japan */
                    416, /* JOR */
                    401, /* KAZ */
                    639, /* KEN */
                    545, /* KIR  Kiribati */
                    467, /* PRK  North Korea */
                    450, /* KOR  South Korea */
                    419, /* KWT */
                    437, /* KGZ */
                    457, /* LAO  Laos P.D.R */
                    247, /* LVA  Latvia */
                    415, /* LBN  Lebanon */
                    651, /* LSO */
                    618, /* LBR */
                    606, /* LBY  Libya */
                    295, /* LIE */
                    246, /* LTU */
                    270, /* LUX */
                    455, /* MAC  Macao */
                    294, /* MKD  FYR Macedonia */
                    646, /* MDG */
                    650, /* MWI */
                    502, /* MYS */
                    472, /* MDV */
                    610, /* MLI */
                    278, /* MLT */
                    551, /* MHL  Marshall Islands */
                    340, /* MTQ  Martinique */
                    609, /* MRT */
                    617, /* MUS */
                    334, /* MEX */
                    550, /* FSM  Micronesia */
                    259, /* MDA  Moldova */
                    212, /* MCO  Monace */
                    428, /* MNG  Mongolia */
                    297, /* MNE  Montenegro */
                    354, /* MSR  Montserrat */
                    604, /* MAR  Morocco */
                    643, /* MOZ */
                    414, /* MMR */
                    649, /* NAM */
                    536, /* NRU  Nauru */
                    429, /* NPL   NPT:Nepal */
                    204, /* NLD */
                    362, /* ANT  Netherlands Antilles */
                    546, /* NCL  New Caledonia */
                    530, /* NZL */
                    710, /* NIC */
                    614, /* NER */
                    621, /* NGA */
                    534, /* MNP  Northern Mariana Light */
                    242, /* NOR */
                    422, /* OMN */
                    410, /* PAK */
                    552, /* PLW  Palau  PLW: Republic of Palau */
                    423, /* PSE  Palestine */
                    714, /* PAN */
                    537, /* PNG  Papua New Guinea */
                    744, /* PRY */
                    716, /* PER */
                    515, /* PHL */
                    260, /* POL */
                    268, /* PRT */
                    330, /* PRI  Puerto Rico */
                    427, /* QAT */
                    647, /* REU  Reunion */
                    226, /* ROU */
                    250, /* RUS  Russian Federation */
                    635, /* RWA */
                    356, /* KNA  Saint Kitts and Nevis */
                    358, /* LCA */
                    308, /* SPM  Saint Pierre and Miquelon */
                    360, /* VCT */
                    549, /* WSM  Samoa */
                    292, /* SMR  San Marino */
                    626, /* STP .. Sao Tome and Principe */
                    420, /* SAU */
                    608, /* SEN */
                    220, /* SRB  Serbia */
                    633, /* SYC */
                    619, /* SLE */
                    525, /* SGP */
                    231, /* SVK */
                    293, /* SVN */
                    540, /* SLB  Solomon Islands */
                    637, /* SOM */
                    655, /* ZAF */
                    214, /* ESP */
                    413, /* LKA */
                    634, /* SDN */
                    746, /* SUR  Suriname */
                    653, /* SWZ */
                    240, /* SWE  Sweden */
                    228, /* CHE */
                    417, /* SYR */
                    466, /* TWN  Taiwan */
                    436, /* TJK  Tajikistan*/
                    640, /* TZA */
                    520, /* THA */
                    615, /* TGO */
                    539, /* TON  Tonga */
                    374, /* TTO  Trinidad and Tobago */
                    605, /* TUN */
                    286, /* TUR */
                    438, /* TKM  Turkmenistan */
                    376, /* TCA .. Turks and Caicos Island */
                    641, /* UGA */
                    255, /* UKR  Ukraine */
                    424, /* ARE  United Arab Emirates */
                    430, /* GBR  United Kingdom */
                    431, /* GBR  United Kingdom */
                    235, /* GBR  United Kingdom */
                    234, /* GBR  United Kingdom */
                    310, /* USA  American */
                    311, /* USA  American */
                    312, /* USA  American */
                    313, /* USA  American */
                    314, /* USA  American */
                    315, /* USA  American */
                    316, /* USA  American */
                    332, /* VIR  US Virgin Islands */
                    748, /* URY  Uruguay  (Oriental Rep.) */
                    434, /* UZB  Uzbekistan */
                    541, /* VUT  Vanuatu */
                    225, /* VAT  Vatican */
                    734, /* VEN  Venezuela (Bolivarian Rep.) */
                    452, /* VNM  Vietnam */
                    543, /* WLF  Wallis and Futuna Islands */
                    421, /* YEM  Yemen Rep.  Yemen */
                    645, /* ZMB */
                    648, /* ZWE  Zimbabwe */
            };
}
