package com.htc.android.footprints.utils;

import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The EXIF tags of a JPEG file as a map from tag name (the ExifInterface.TAG_* values) to the raw
 * text value. A path that is not a readable image gives an empty map, and saving does nothing.
 */
public class ExifInterfaceWrapper {
    private static final String TAG = "ExifInterfaceWrapper";
    private static ArrayList<String> sTags;

    private ExifInterface mExif;

    public ExifInterfaceWrapper(String path) {
        if (TextUtils.isEmpty(path))
            return;
        try {
            mExif = new ExifInterface(path);
        } catch (IOException e) {
            Log.w(TAG, "no EXIF in " + path + ": " + e);
        }
    }

    private static synchronized ArrayList<String> tags() {
        if (sTags == null) {
            sTags = new ArrayList<String>();
            for (Field f : ExifInterface.class.getFields()) {
                if (f.getName().startsWith("TAG_") && f.getType() == String.class) {
                    try {
                        String tag = (String) f.get(null);
                        if (!sTags.contains(tag))
                            sTags.add(tag);
                    } catch (IllegalAccessException e) {
                        Log.w(TAG, e.toString());
                    }
                }
            }
        }
        return sTags;
    }

    public HashMap<String, String> getAttributes() {
        HashMap<String, String> result = new HashMap<String, String>();
        if (mExif != null) {
            for (String tag : tags()) {
                String value = mExif.getAttribute(tag);
                if (value != null)
                    result.put(tag, value);
            }
        }
        return result;
    }

    /**
     * The map becomes the file's whole tag set: tags missing from it are removed. The file is
     * written by commitChanges.
     */
    public void saveAttributes(HashMap<String, String> attributes) {
        if (mExif == null)
            return;
        for (String tag : tags()) {
            String value = attributes.get(tag);
            if (!TextUtils.equals(value, mExif.getAttribute(tag)))
                mExif.setAttribute(tag, value);
        }
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            if (!tags().contains(e.getKey()))
                mExif.setAttribute(e.getKey(), e.getValue());
        }
    }

    public void commitChanges() {
        if (mExif == null)
            return;
        try {
            mExif.saveAttributes();
        } catch (IOException e) {
            Log.e(TAG, "cannot write EXIF: " + e);
        }
    }

    /**
     * Degrees as EXIF rationals, without the sign, which the ref tag carries. For example 24.30806
     * gives "24/1,18/1,29016/1000".
     */
    public static String makeLatLongString(double d) {
        d = Math.abs(d);
        int degrees = (int) d;
        double rest = (d - degrees) * 60;
        int minutes = (int) rest;
        long seconds = Math.round((rest - minutes) * 60 * 1000);
        if (seconds >= 60000) {
            seconds -= 60000;
            minutes++;
        }
        if (minutes >= 60) {
            minutes -= 60;
            degrees++;
        }
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }

    public static String makeLatStringRef(double lat) {
        return lat >= 0 ? "N" : "S";
    }

    public static String makeLonStringRef(double lon) {
        return lon >= 0 ? "E" : "W";
    }

    /**
     * The rational degrees as a decimal; with usePositiveNegative a ref of S or W makes it
     * negative. Text that cannot be read gives "0.0".
     */
    public static String convertRationalLatLonToDecimalString(String rational, String ref, boolean usePositiveNegative) {
        float value = FootprintUtils.convertRationalLatLonToDecimalString(rational);
        if (usePositiveNegative && ("S".equalsIgnoreCase(ref) || "W".equalsIgnoreCase(ref)))
            value = -value;
        return String.valueOf(value);
    }
}
