/*
 * Holds the app's settings in one private SharedPreferences store and mirrors most of them in
 * fields of a single shared instance. getInstance builds that instance once, and init seeds any
 * missing keys with defaults, commits them, then loads them into fields. Setters write the store
 * through setPreferenceValue and update the matching field, while the serial, white balance and
 * brightness getters return the cached field. clear drops the instance so the next getInstance
 * rereads the store, but the static first-launch flag keeps its value across clear.
 */
package com.htc.android.footprints.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingInfo {
    /**
     * The Context passed on the first getInstance call is the one kept; Contexts passed later are
     * ignored until clear resets this to null.
     */
    private static SettingInfo instance = null;
    private Context mContext;
    private SharedPreferences mSettingDb;
    /**
     * Static, so once it turns false, isFirstLaunch returns false for the rest of the process
     * without reading the store, even after clear.
     */
    public static boolean firstLaunchFlag = true;
    public static boolean isUseExternalStorage = true;
    public boolean retrieveAddress = false;
    public boolean showLocationDisabledAlert = true;
    public boolean showConnectionFailedAlert = true;
    /**
     * Per-instance, unlike firstLaunchFlag, so a new instance made after clear consults the store
     * again.
     */
    private boolean firstCheckRetrieveAddressFlag = true;
    private int currentSerialNumber = 0;
    private String listSort = null;
    private String defSort = FootprintConstant.SORT_STRING_DATE;
    private int whiteBalance = 0;
    private int brightness = 3;

    private SettingInfo(Context context) {
        init(context);
    }

    public static SettingInfo getInstance(Context context) {
        if (SettingInfo.instance == null) {
            SettingInfo.instance = new SettingInfo(context);
        }
        return SettingInfo.instance;
    }

    public static void clear() {
        SettingInfo.instance = null;
    }

    /**
     * All defaults go through one editor and one commit, so the reads below see them. On a fresh
     * install the brightness key is absent, 3 is written, and brightness is loaded as 3.
     */
    private void init(Context context) {
        mContext = context;
        if (mSettingDb == null) {
            mSettingDb = context.getSharedPreferences(FootprintConstant.PREF_NAME, Context.MODE_PRIVATE);
        }
        if (mSettingDb != null) {
            SharedPreferences.Editor editor = mSettingDb.edit();
            if (!mSettingDb.contains(FootprintConstant.PREF_RETRIEVE_ADDRESS)) {
                editor.putBoolean(FootprintConstant.PREF_RETRIEVE_ADDRESS, false);
            }
            if (!mSettingDb.contains(FootprintConstant.PREF_SHOW_LOCATION_DISABLED_ALERT)) {
                editor.putBoolean(FootprintConstant.PREF_SHOW_LOCATION_DISABLED_ALERT, true);
            }
            if (!mSettingDb.contains(FootprintConstant.PREF_SHOW_CONNECTION_FAILED_ALERT)) {
                editor.putBoolean(FootprintConstant.PREF_SHOW_CONNECTION_FAILED_ALERT, true);
            }
            if (!mSettingDb.contains(FootprintConstant.PREF_SERIAL_NUMBER)) {
                editor.putInt(FootprintConstant.PREF_SERIAL_NUMBER, 0);
            }
            if (!mSettingDb.contains(FootprintConstant.PREF_CAMERA_WHITE_BALANCE)) {
                editor.putInt(FootprintConstant.PREF_CAMERA_WHITE_BALANCE, 0);
            }
            if (!mSettingDb.contains(FootprintConstant.PREF_CAMERA_BRIGHTNESS)) {
                editor.putInt(FootprintConstant.PREF_CAMERA_BRIGHTNESS, 3);
            }
            editor.commit();
            
            retrieveAddress = mSettingDb.getBoolean(FootprintConstant.PREF_RETRIEVE_ADDRESS, false);
            showLocationDisabledAlert = mSettingDb.getBoolean(FootprintConstant.PREF_SHOW_LOCATION_DISABLED_ALERT, true);
            showConnectionFailedAlert = mSettingDb.getBoolean(FootprintConstant.PREF_SHOW_CONNECTION_FAILED_ALERT, true);
            currentSerialNumber = mSettingDb.getInt(FootprintConstant.PREF_SERIAL_NUMBER, 0);
            whiteBalance = mSettingDb.getInt(FootprintConstant.PREF_CAMERA_WHITE_BALANCE, 0);
            brightness = mSettingDb.getInt(FootprintConstant.PREF_CAMERA_BRIGHTNESS, 3);
        }
    }

    /**
     * If the key is absent it stores true and returns true. While the stored value stays true,
     * each call returns true. After setFirstLaunch(false), the static flag is false and every
     * later call returns false.
     */
    public boolean isFirstLaunch() {
    	boolean result = false;
        if (SettingInfo.firstLaunchFlag) {
            if (mSettingDb == null) {
            	mSettingDb = mContext.getSharedPreferences(FootprintConstant.PREF_NAME, Context.MODE_PRIVATE);
            }
            if (mSettingDb != null) {
                if (!mSettingDb.contains(FootprintConstant.PREF_IS_FIRST_LAUNCH)) {
                    setPreferenceValue(FootprintConstant.PREF_IS_FIRST_LAUNCH, true);
                    result = true;
                } else {
                    // Caches the stored value in the static flag, so a stored false short-circuits
                    // all later calls.
                    SettingInfo.firstLaunchFlag = mSettingDb.getBoolean(FootprintConstant.PREF_IS_FIRST_LAUNCH, false);
                    result = SettingInfo.firstLaunchFlag;
                }
            }
        }
        return result;
    }
    
    /**
     * Updates the static flag first, so isFirstLaunch answers from memory even if the write below
     * fails.
     */
    public void setFirstLaunch(boolean value) {
    	SettingInfo.firstLaunchFlag = value;
        setPreferenceValue(FootprintConstant.PREF_IS_FIRST_LAUNCH, value);
    }
    
    /**
     * Follows the same pattern as isFirstLaunch but caches in the instance field
     * firstCheckRetrieveAddressFlag.
     */
    public boolean isFirstCheckRetrieveAddress() {
    	boolean result = false;
        if (firstCheckRetrieveAddressFlag) {
            if (mSettingDb == null) {
            	mSettingDb = mContext.getSharedPreferences(FootprintConstant.PREF_NAME, Context.MODE_PRIVATE);
            }
            if (mSettingDb != null) {
                if (!mSettingDb.contains(FootprintConstant.PREF_IS_FIRST_CHECK_RETRIEVE_ADDRESS)) {
                    setPreferenceValue(FootprintConstant.PREF_IS_FIRST_CHECK_RETRIEVE_ADDRESS, true);
                    result = true;
                } else {
                    firstCheckRetrieveAddressFlag = mSettingDb.getBoolean(FootprintConstant.PREF_IS_FIRST_CHECK_RETRIEVE_ADDRESS, false);
                    result = firstCheckRetrieveAddressFlag;
                }
            }
        }
        return result;
    }
    
    public void setFirstCheckRetrieveAddress(boolean value) {
    	firstCheckRetrieveAddressFlag = value;
        setPreferenceValue(FootprintConstant.PREF_IS_FIRST_CHECK_RETRIEVE_ADDRESS, value);
    }
    
    public void setRetrieveAddress(boolean value) {
        retrieveAddress = value;
        setPreferenceValue(FootprintConstant.PREF_RETRIEVE_ADDRESS, value);
    }
    
    public int getCurrentSerialNumber() {
        return currentSerialNumber;
    }
    
    /**
     * Reads the stored number, adds one, commits it and returns it. For example, a stored 4
     * becomes 5 in both the store and the field. If the key is missing, nothing is written and the
     * cached value is returned unchanged. At Integer.MAX_VALUE the increment wraps to
     * Integer.MIN_VALUE.
     */
    public int getNewSerialNumber() {
        if (mSettingDb == null) {
        	mSettingDb = mContext.getSharedPreferences(FootprintConstant.PREF_NAME, Context.MODE_PRIVATE);
        }
        if (mSettingDb != null) {
            if (mSettingDb.contains(FootprintConstant.PREF_SERIAL_NUMBER)) {
                currentSerialNumber = mSettingDb.getInt(FootprintConstant.PREF_SERIAL_NUMBER, 0);
                currentSerialNumber++;
                SharedPreferences.Editor editor = mSettingDb.edit();
                editor.putInt(FootprintConstant.PREF_SERIAL_NUMBER, currentSerialNumber);
                editor.commit();
            }
        }
        return currentSerialNumber;
    }
    
    /**
     * Writes 0 to the store before zeroing the field, so getNewSerialNumber afterwards yields 1.
     */
    public void resetSerialNumber() {
        setPreferenceValue(FootprintConstant.PREF_SERIAL_NUMBER, 0);
        currentSerialNumber = 0;
    }
    
    public int getCameraWhiteBalance() {
        return whiteBalance;
    }

    /**
     * Negative input is clamped to 0, for example -2 is stored as 0. There is no upper bound.
     */
    public void setCameraWhiteBalance(int value) {
        if (value < 0) {
            value = 0;
        }
        setPreferenceValue(FootprintConstant.PREF_CAMERA_WHITE_BALANCE, value);
        whiteBalance = value;
    }
    
    public int getCameraBrightness() {
        return brightness;
    }

    /**
     * Clamps the same way as setCameraWhiteBalance. Note that init seeds 3 here, not 0.
     */
    public void setCameraBrightness(int value) {
        if (value < 0) {
            value = 0;
        }
        setPreferenceValue(FootprintConstant.PREF_CAMERA_BRIGHTNESS, value);
        brightness = value;
    }

    /**
     * Reopens the store if needed, then commit writes synchronously before returning. Its success
     * result is not checked.
     */
    private void setPreferenceValue(String key, boolean value) {
        if (mSettingDb == null) {
        	mSettingDb = mContext.getSharedPreferences(FootprintConstant.PREF_NAME, Context.MODE_PRIVATE);
        }
        if (mSettingDb != null) {
            SharedPreferences.Editor editor = mSettingDb.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }
    
    private void setPreferenceValue(String key, int value) {
        if (mSettingDb == null) {
        	mSettingDb = mContext.getSharedPreferences(FootprintConstant.PREF_NAME, Context.MODE_PRIVATE);
        }
        if (mSettingDb != null) {
            SharedPreferences.Editor editor = mSettingDb.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }
}
