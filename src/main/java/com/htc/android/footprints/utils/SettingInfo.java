package com.htc.android.footprints.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingInfo {
    private static SettingInfo instance = null;
    private Context mContext;
    private SharedPreferences mSettingDb;
    public static boolean firstLaunchFlag = true;
    public static boolean isUseExternalStorage = true;
    public boolean retrieveAddress = false;
    public boolean showLocationDisabledAlert = true;
    public boolean showConnectionFailedAlert = true;
    private boolean firstCheckRetrieveAddressFlag = true;
    private int currentSerialNumber = 0;
    private String listSort = null;
    private String defSort = "create_time desc";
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

    private void init(Context context) {
        mContext = context;
        if (mSettingDb == null) {
            mSettingDb = context.getSharedPreferences("FootprintsSetting", Context.MODE_PRIVATE);
        }
        if (mSettingDb != null) {
            SharedPreferences.Editor editor = mSettingDb.edit();
            if (!mSettingDb.contains("pref_retrieve_address")) {
                editor.putBoolean("pref_retrieve_address", false);
            }
            if (!mSettingDb.contains("pref_show_location_disabled_alert")) {
                editor.putBoolean("pref_show_location_disabled_alert", true);
            }
            if (!mSettingDb.contains("pref_show_connection_failed_alert")) {
                editor.putBoolean("pref_show_connection_failed_alert", true);
            }
            if (!mSettingDb.contains("pref_serial_number")) {
                editor.putInt("pref_serial_number", 0);
            }
            if (!mSettingDb.contains("pref_camera_white_balance")) {
                editor.putInt("pref_camera_white_balance", 0);
            }
            if (!mSettingDb.contains("pref_camera_brightness")) {
                editor.putInt("pref_camera_brightness", 3);
            }
            editor.commit();
            
            retrieveAddress = mSettingDb.getBoolean("pref_retrieve_address", false);
            showLocationDisabledAlert = mSettingDb.getBoolean("pref_show_location_disabled_alert", true);
            showConnectionFailedAlert = mSettingDb.getBoolean("pref_show_connection_failed_alert", true);
            currentSerialNumber = mSettingDb.getInt("pref_serial_number", 0);
            whiteBalance = mSettingDb.getInt("pref_camera_white_balance", 0);
            brightness = mSettingDb.getInt("pref_camera_brightness", 3);
        }
    }

    public boolean isFirstLaunch() {
    	boolean result = false;
        if (SettingInfo.firstLaunchFlag) {
            if (mSettingDb == null) {
            	mSettingDb = mContext.getSharedPreferences("FootprintsSetting", Context.MODE_PRIVATE);
            }
            if (mSettingDb != null) {
                if (!mSettingDb.contains("pref_is_first_launch")) {
                    setPreferenceValue("pref_is_first_launch", true);
                    result = true;
                } else {
                    SettingInfo.firstLaunchFlag = mSettingDb.getBoolean("pref_is_first_launch", false);
                    result = SettingInfo.firstLaunchFlag;
                }
            }
        }
        return result;
    }
    
    public void setFirstLaunch(boolean value) {
    	SettingInfo.firstLaunchFlag = value;
        setPreferenceValue("pref_is_first_launch", value);
    }
    
    public boolean isFirstCheckRetrieveAddress() {
    	boolean result = false;
        if (firstCheckRetrieveAddressFlag) {
            if (mSettingDb == null) {
            	mSettingDb = mContext.getSharedPreferences("FootprintsSetting", Context.MODE_PRIVATE);
            }
            if (mSettingDb != null) {
                if (!mSettingDb.contains("pref_is_first_check_retrieve_address")) {
                    setPreferenceValue("pref_is_first_check_retrieve_address", true);
                    result = true;
                } else {
                    firstCheckRetrieveAddressFlag = mSettingDb.getBoolean("pref_is_first_check_retrieve_address", false);
                    result = firstCheckRetrieveAddressFlag;
                }
            }
        }
        return result;
    }
    
    public void setFirstCheckRetrieveAddress(boolean value) {
    	firstCheckRetrieveAddressFlag = value;
        setPreferenceValue("pref_is_first_check_retrieve_address", value);
    }
    
    public void setRetrieveAddress(boolean value) {
        retrieveAddress = value;
        setPreferenceValue("pref_retrieve_address", value);
    }
    
    public int getCurrentSerialNumber() {
        return currentSerialNumber;
    }
    
    public int getNewSerialNumber() {
        if (mSettingDb == null) {
        	mSettingDb = mContext.getSharedPreferences("FootprintsSetting", Context.MODE_PRIVATE);
        }
        if (mSettingDb != null) {
            if (mSettingDb.contains("pref_serial_number")) {
                currentSerialNumber = mSettingDb.getInt("pref_serial_number", 0);
                currentSerialNumber++;
                SharedPreferences.Editor editor = mSettingDb.edit();
                editor.putInt("pref_serial_number", currentSerialNumber);
                editor.commit();
            }
        }
        return currentSerialNumber;
    }
    
    public void resetSerialNumber() {
        setPreferenceValue("pref_serial_number", 0);
        currentSerialNumber = 0;
    }
    
    public int getCameraWhiteBalance() {
        return whiteBalance;
    }

    public void setCameraWhiteBalance(int value) {
        if (value < 0) {
            value = 0;
        }
        setPreferenceValue("pref_camera_white_balance", value);
        whiteBalance = value;
    }
    
    public int getCameraBrightness() {
        return brightness;
    }

    public void setCameraBrightness(int value) {
        if (value < 0) {
            value = 0;
        }
        setPreferenceValue("pref_camera_brightness", value);
        brightness = value;
    }

    private void setPreferenceValue(String key, boolean value) {
        if (mSettingDb == null) {
        	mSettingDb = mContext.getSharedPreferences("FootprintsSetting", Context.MODE_PRIVATE);
        }
        if (mSettingDb != null) {
            SharedPreferences.Editor editor = mSettingDb.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }
    
    private void setPreferenceValue(String key, int value) {
        if (mSettingDb == null) {
        	mSettingDb = mContext.getSharedPreferences("FootprintsSetting", Context.MODE_PRIVATE);
        }
        if (mSettingDb != null) {
            SharedPreferences.Editor editor = mSettingDb.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }
}
