/*
 * Shared constants for the footprints application: development setting flags, intent actions and
 * extra keys, broadcast action names, content URIs, size and length limits, sort clauses, request
 * codes, preference keys, tracking indicator codes and storage roots. All members are static, and
 * all but two are compile-time constants. EXTERNAL_STORAGE and INTERNAL_STORAGE are instead
 * computed once from Environment when the class is first loaded.
 */
package com.htc.android.footprints.utils;

import android.net.Uri;
import android.os.Environment;

public class FootprintConstant {
    /**
     * A compile-time constant, so code guarded by it is always compiled in and runs.
     */
    public final static boolean DEBUG = true;
    
    /** Get value from customize application: Footprints */
    public static final String Customize_URI = "content://customization_settings/SettingTable/application_Footprints";
    
    /** Development Setting Flags */
    public static final int FLAG_USE_INPUT_LOCATION = 3;
    /**
     * The flags come in on/off pairs from 3 to 13 (input location 3/4, hint 5/6, panel buttons
     * 7/8, debug 12/13); 9 to 11 choose coordinate, address or URL as the returned form.
     */
    public static final int FLAG_NO_INPUT_LOCATION = 4;
    public static final int FLAG_HINT_ON = 5;
    public static final int FLAG_HINT_OFF = 6;
    public static final int FLAG_PANEL_ONE_BUTTON = 7;
    public static final int FLAG_PANEL_TWO_BUTTON = 8;
    public static final int FLAG_RETURN_COORDINATE = 9;
    public static final int FLAG_RETURN_ADDRESS = 10;
    public static final int FLAG_RETURN_URL = 11;
    public static final int FLAG_DEBUG_ON = 12;
    public static final int FLAG_DEBUG_OFF = 13;
    /** Development Setting End */
    
    /** INTENT ACTIONS */
    public static final String ACTION_FOOTPRINTS_MAIN = "com.htc.android.footprints.ListModeActivity";
    public static final String ACTION_SET_AS_FOOTPRINTS = "com.htc.android.setasFootprint";
    /**
     * Action string belonging to another application's item picker, used to ask it for a picked
     * item.
     */
    public static final String ACTION_PICK_ITEM = "com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS";
    
    /** APP ACTIONS for Broadcasts */
    public static final String BROADCAST_SYNC = "com.htc.android.footprints.BROADCAST_SYNC";
    /**
     * Broadcast action names live in the application's own package namespace, so other apps'
     * actions cannot collide with them.
     */
    public static final String BROADCAST_DB_REPLACE = "com.htc.android.footprints.BROADCAST_DB_REPLACE";
    
    /** MISC URI */
    public static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    /**
     * XML namespace strings, used to tell framework attributes apart from the application's own
     * attributes in layouts.
     */
    public static final String HTC_NAMESPACE = "http://www.htc.com/android";
    
    /** INTENT EXTRA - use for Activity communication */
    public static final String EXTRA_CACHE_TAG = "EXTRA_CACHE_TAG";
    /**
     * Some extra keys carry an EXTRA_ prefix in their value and others do not, so callers must use
     * these constants rather than retyping the strings.
     */
    public static final String EXTRA_LAUNCH_BY_POSTCARD = "LAUNCH_BY_POSTCARD";
    public static final String EXTRA_ITEM_IDX = "EXTRA_ITEM_IDX";
    public static final String EXTRA_GPS_SEARCHING = "GPS_SEARCHING";
    public static final String EXTRA_DELETE_FROM_EDIT = "EXTRA_DELETE_FROM_EDIT";
    public static final String EXTRA_BACK_FROM_EDIT = "EXTRA_BACK_FROM_EDIT";
    public static final String EXTRA_EDIT_TO_DETAIL = "EDIT_TO_DETAIL";
    public static final String EXTRA_LONGITUDE = "EXTRA_LONGITUDE";
    public static final String EXTRA_LATITUDE = "EXTRA_LATITUDE";
    public static final String EXTRA_ACCURACY = "EXTRA_ACCURACY";
    public static final String EXTRA_SEARCH_INPUT = "EXTRA_SEARCH_INPUT";
    public static final String EXTRA_CATEGORY = "EXTRA_CATEGORY";
    public static final String EXTRA_SORT_MODE = "EXTRA_SORT_MODE";
    public static final String EXTRA_SORT_BY = "EXTRA_SORT_BY";
    
    /** INTENT EXTRA - use for returned results */
    public static final String EXTRA_RETURN_RESULT = "RETURN_STATUS";
    /**
     * EXTRA_RETURN_RESULT carries either EXTRA_RETURN_OK or EXTRA_RETURN_FAIL; the other RETURN_
     * keys hold the result data.
     */
    public static final String EXTRA_RETURN_LOCATION = "RETURN_LOCATION";
    public static final String EXTRA_RETURN_ADDRESS = "RETURN_ADDRESS";
    public static final String EXTRA_RETURN_LONGITUDE = "RETURN_LONGITUDE";
    public static final String EXTRA_RETURN_LATITUDE = "RETURN_LATITUDE";
    public static final String EXTRA_RETURN_ZOOM = "RETURN_ZOOM";
    public static final String EXTRA_RETURN_FAIL = "FAIL";
    public static final String EXTRA_RETURN_OK = "OK";
    public static final String EXTRA_PHOTO_PATH = "EXTRA_PHOTO_PATH";
    public static final String EXTRA_FOOTPRINT_CATEGORY = "EXTRA_FOOTPRINT_CATEGORY";
    public static final String EXTRA_RETURN_LONGITUDE_TEXT = "RETURN_LONGITUDE_TEXT";
    public static final String EXTRA_RETURN_LATITUDE_TEXT = "RETURN_LATITUDE_TEXT";
    public static final String EXTRA_RETURN_URL = "RETURN_URL";
    
    public static final String EXTRA_VOICE_FILE_NAME = "EXTRA_VOICE_FILE_NAME";
    public static final String EXTRA_VOICE_FILE_PATH = "EXTRA_VOICE_FILE_PATH";
    
    /**
     * The preset key uses the full package prefix because it travels between applications.
     */
    public static final String APP_LAUNCH_PRESET = "com.htc.android.footprints.app_launch_preset";
    public static final String LOCATION_MAP_PROVIDER = "map";
    /**
     * Location source codes run from 0 (none) through network and GPS to 3 (picked on a map);
     * LOCATION_MAP_PROVIDER names that map source.
     */
    public static final int LOCATION_SOURCE_NO = 0;
    public static final int LOCATION_SOURCE_NETWORK = 1;
    public static final int LOCATION_SOURCE_GPS = 2;
    public static final int LOCATION_SOURCE_MAP = 3;
    /**
     * Parsed once at class load; DB_REPLACE requests to the provider go through this URI.
     */
    public static final Uri DB_Replace_URI = Uri.parse("content://com.htc.android.footprints.provider.FootprintContentProvider/DBREPLACE");
    public static final int MAX_AUDIO_SIZE = 8100;
    public static final int RECORD_LIMITATION_MIN = 1;
    /**
     * 50 * 1024 gives 51200.
     */
    public static final int MAX_PHOTO_SIZE = 50 * 1024;
    /**
     * Name and phone limits are short (48 and 20 characters); address and website allow up to 511.
     */
    public static final int MAX_FOOTPRINT_NAME_LENGTH = 48;
    public static final int MAX_FOOTPRINT_PHONE_LENGTH = 20;
    public static final int MAX_FOOTPRINT_ADDRESS_LENGTH = 511;
    public static final int MAX_FOOTPRINT_WEBSITE_LENGTH = 511;
    /**
     * Preloading stops at 200 items and proceeds 5 at a time, so a full preload takes 200 / 5 = 40
     * steps.
     */
    public static final int PRELOAD_LIMITATION = 200;
    public static final int PRELOAD_UNIT = 5;
    /**
     * Zoom level used when a footprint is shown on a map.
     */
    public static final int FOOTPRINT_DEFAULT_ZOOM_LEVEL = 17;
    public static final int MODE_ONLY_MAP = 1;
    public static final int MODE_SELECTION = 2;
    
    public static final int SORT_MODE_NAME = 0;
    public static final int SORT_MODE_DATE = 1;
    /**
     * Both sort strings are SQL ORDER BY clauses: names ascending without regard to case, and
     * newest creation time first.
     */
    public static final String SORT_STRING_NAME = "name COLLATE NOCASE asc ";
    public static final String SORT_STRING_DATE = "create_time desc";    
    
    /**
     * Activity request codes: a fresh capture, or a recapture started from the detail or postcard
     * screen.
     */
    public static final int REQUEST_CAPTURE = 0;
    public static final int REQUEST_RECAPTURE_FROM_DETAIL = 1;
    public static final int REQUEST_RECAPTURE_FROM_POSTCARD = 2;
    
    public static final String PREF_CAMERA_WHITE_BALANCE = "pref_camera_white_balance";
    public static final String PREF_CAMERA_BRIGHTNESS = "pref_camera_brightness";
    
    public static final String PREF_NAME = "FootprintsSetting"; //global preference setting.
    public static final String PREF_SERIAL_NUMBER = "pref_serial_number";
    public static final String PREF_IS_FIRST_CHECK_RETRIEVE_ADDRESS = "pref_is_first_check_retrieve_address";
    public static final String PREF_RETRIEVE_ADDRESS = "pref_retrieve_address";
    
    public static final String PREF_IS_FIRST_LAUNCH = "pref_is_first_launch";
    
    public final static String PREF_SHOW_LOCATION_DISABLED_ALERT = "pref_show_location_disabled_alert";
    public final static String PREF_SHOW_CONNECTION_FAILED_ALERT = "pref_show_connection_failed_alert";
    
    public final static int CURRENT_SAMPLE_RATE = 135;
    /**
     * The indicator codes 10 to 14 equal the status codes that LocationAgentService switches on,
     * so the two sets must change together.
     */
    public final static int INDICATOR_TRACKING = 11;
    public final static int INDICATOR_TIMEOUT = 12;
    public final static int INDICATOR_FIX_GPS = 13;
    public final static int INDICATOR_FIX_NETWORK = 14;
    public final static int INDICATOR_STOP = 10;
    
    public static final long EXPORT_UNIT_SIZE = 59300;
    /**
     * 5 * 1024 * 1024 gives 5242880 bytes internally and 2 * 1024 * 1024 gives 2097152 bytes
     * externally.
     */
    public static final long INTERNAL_MEMORY_THRESHOLD = 5 * 1024 * 1024;
    public static final long EXTERNAL_MEMORY_THRESHOLD = 2 * 1024 * 1024;
    
    /** Storage roots, without a trailing separator. */
    public static final String EXTERNAL_STORAGE = Environment.getExternalStorageDirectory().getPath();
    /**
     * Like EXTERNAL_STORAGE, computed once at class load by appending the package directory to the
     * data directory, so a later change in the mounted storage is not reflected.
     */
    public static final String INTERNAL_STORAGE = Environment.getDataDirectory().getPath() + "/data/com.htc.android.footprints";
    
}
