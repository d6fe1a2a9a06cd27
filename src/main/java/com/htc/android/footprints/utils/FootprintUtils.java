/*
 * Formats coordinates held as integers scaled by 1E6 into degree, minute and second text, converts
 * EXIF rational GPS values into those integers, and writes coordinates back into pictures' EXIF.
 * It also maps the five category keywords to strings and drawables, deletes records together with
 * their photo and audio files, copies files and picks unused export names. Shared state is small:
 * one static Toast reused by showStaticShortToast, and the private preferences file "Footprints",
 * whose "SERIAL" key counts names and whose "PRESET" key makes the preset imports run once. South
 * and west are negative throughout. Every EXIF edit follows one order: getAttributes, change the
 * map, saveAttributes, then commitChanges.
 */
package com.htc.android.footprints.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.htc.android.footprints.R;
import com.htc.android.footprints.activity.FootprintDetailEditActivity;
import com.htc.android.footprints.kml.KMLUtil;
import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.utils.camera.FootprintImageManager;
import com.htc.android.footprints.utils.voice.FootprintVoiceManager;
import com.htc.android.footprints.vo.Category;
import com.htc.android.footprints.vo.Footprint;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.SyncFailedException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class FootprintUtils {

    /**
     * Result codes of checkFootprintLimitation: zero for a record within limits, and a distinct
     * negative value naming the first field that failed.
     */
    public static int CORRECT_FOOTPRINT  = 0;
    public static int ERR_FOOTPRINT_NAME  = -1;
    public static int ERR_FOOTPRINT_PHONE = -2;
    public static int ERR_FOOTPRINT_WEB = -3;
    public static int ERR_FOOTPRINT_ADDRESS = -4;

    private static final String SEC_PATTERN = "###.##";
    /**
     * MessageFormat pattern filled with degrees, minutes, seconds and the hemisphere letter; in
     * MessageFormat a doubled apostrophe prints one, so the output reads like 33° 30' 00.00" S.
     */
    private static final String LAT_LON_PATTERN = "{0}\u00b0 {1}'' {2}\" {3}";
    protected static final String TAG = "FootprintUtils";
    /**
     * Toast shared by every showStaticShortToast call, so a new message replaces the one on screen
     * instead of queuing behind it.
     */
    private static Toast mToast = null;
    /**
     * format latitude
     * @param latE6
     *  value was multiplied by 1E6
     * @return
     *  the second has fraction
     */
    public static String getFormattedLat(int latE6)
    {
        // E6 value back to degrees, e.g. -33500000 becomes -33.5.
        double lat = (double)latE6/1000000;
        DecimalFormat decFormatter = new DecimalFormat("00.00");
        MessageFormat mformat = new MessageFormat(LAT_LON_PATTERN);
        // Four arguments for LAT_LON_PATTERN: absolute degrees, minutes, seconds with two
        // decimals, and the hemisphere letter.
        String argLat[] = new String[4];

        //48°15'18.984"N
        //{0}°
        //{1}'
        //{2}.
        //{3}
        String s;
        try {
            // Tracing -33.5: rounding gives -33.50000028, and Location.convert returns degrees
            // -33, minutes 30 and seconds of about 0.001, which the steps below turn into 33° 30'
            // 00.00" S.
            s = Location.convert(roundToHundredthSecond(lat), Location.FORMAT_SECONDS);
        } catch (IllegalArgumentException ie) {
            // Location.convert throws for values outside -180..180, so an out-of-range input
            // yields zeros in all four places, the letter included, rather than an exception.
            Log.e(TAG, "Location.convert latitude fail");
            argLat[0] = "0";
            argLat[1] = "0";
            argLat[2] = "0";
            argLat[3] = "0";
            return mformat.format(argLat);
        }

        // The text is colon-separated degrees, minutes and seconds; the degrees carry the sign,
        // which Math.abs drops because the letter appended below holds the hemisphere.
        String latArr[] = s.split(":");
        argLat[0] = String.valueOf(Math.abs(Integer.parseInt(latArr[0])));
        argLat[1] = latArr[1];
        try {
            // Seconds are read with the default locale's NumberFormat and rewritten through
            // "00.00", so 5.5 becomes 05.50 and 0.001 becomes 00.00.
            Number number = NumberFormat.getNumberInstance().parse(latArr[2]);
            double d = number.doubleValue();
            argLat[2] =  decFormatter.format(d);
        } catch (ParseException pe) {
            Log.e(TAG, pe.getMessage(), pe);
        }

        // the degree part is "-0" for latitudes between -1 and 0, so use the sign of the value
        argLat[3] = (lat >= 0)? "N":"S";

        return mformat.format(argLat);
    }


    /**
     * format longitude
     * @param lonE6
     *  value was multiplied by 1E6
     * @return
     *  the second has fraction
     */
    public static String getFormattedLon(int lonE6)
    {

        // Mirrors getFormattedLat step for step; only the letters E and W differ, so a change to
        // one formatter normally belongs in the other too.
        double lon = (double)lonE6/1000000;
        DecimalFormat decFormatter = new DecimalFormat("00.00");
        MessageFormat mformat = new MessageFormat(LAT_LON_PATTERN);


        String argLon[] = new String[4];
        String s;
        try {
            s = Location.convert(roundToHundredthSecond(lon), Location.FORMAT_SECONDS);
        } catch (IllegalArgumentException ie) {
            Log.e(TAG, "Location.convert longitude fail");
            argLon[0] = "0";
            argLon[1] = "0";
            argLon[2] = "0";
            argLon[3] = "0";
            return mformat.format(argLon);
        }

        String lonArr[] = s.split(":");
        argLon[0] = String.valueOf(Math.abs(Integer.parseInt(lonArr[0])));
        argLon[1] = lonArr[1];

        try {
            Number number = NumberFormat.getNumberInstance().parse(lonArr[2]);
            double d = number.doubleValue();
            argLon[2] =  decFormatter.format(d);
        } catch (ParseException pe) {
            Log.e(TAG, pe.getMessage(), pe);
        }

        // the degree part is "-0" for longitudes between -1 and 0, so use the sign of the value
        argLon[3] = (lon >= 0)? "E":"W";

        return mformat.format(argLon);
    }

    /**
     * Degrees rounded to the hundredth of a second that the screens show, with a nudge of 0.004",
     * so that seconds that come to 60.00 carry into the minute and the minute into the degree. A
     * thousandth of a second is left on, so that Location.convert does not fall just short of it.
     * A value past 180 stays as it is, for Location.convert to refuse.
     */
    public static double roundToHundredthSecond(double degrees) {
        // Multiplying by 360000 counts hundredths of a second; adding 0.4 and then 0.5 before
        // flooring rounds with the 0.004" nudge, and the extra 0.1 is the thousandth left on. For
        // 33.5: 12060000 + 0.9 floors to 12060000, giving 12060000.1 / 360000 = 33.50000028.
        double rounded = (Math.floor(Math.abs(degrees) * 360000 + 0.4 + 0.5) + 0.1) / 360000;
        // Near the limit the cap matters: 179.9999999 is 64800000.864 hundredths before flooring
        // and would land just over 180 after the extra 0.1, so Math.min holds it at exactly 180;
        // copySign restores the sign, so -33.5 comes back as -33.50000028.
        return Math.abs(degrees) > 180 ? degrees : Math.copySign(Math.min(rounded, 180), degrees);
    }

    public static String getDefaultName(Context context)
    {
        // The leading space is literal and the zeros force at least three digits, so serial 7
        // gives "Footprints 007" and 1234 gives "Footprints 1234".
        DecimalFormat mf = new DecimalFormat(" ##000");
        int size = SettingInfo.getInstance(context).getNewSerialNumber();
        return "Footprints"+mf.format(size);
    }

    public static int getSizeOfDB(Context context)
    {
        // Counts by loading every footprint into a list, so the cost grows with the number of
        // records.
        return FootprintManager.getInstance(context).getFootprintAll(null).size();
    }

    public static Drawable getInverse(Drawable d)
    {
        // The bitmap has the drawable's intrinsic size; the drawable's current bounds decide where
        // it lands on this canvas.
        Bitmap newBmp = Bitmap.createBitmap(d.getIntrinsicWidth(),d.getIntrinsicHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBmp);
        // SRC_IN with an opaque near-white keeps each pixel's alpha but replaces its colour,
        // turning the icon into a light silhouette.
        d.setColorFilter(0xffeeeeee, PorterDuff.Mode.SRC_IN);
        d.draw(canvas);
        // Clearing the filter matters because the caller's drawable is tinted in place; without
        // this it would stay light after the call.
        d.clearColorFilter();
        return new BitmapDrawable(newBmp);
    }

    public static String getDateWithSerialNo(Context context)
    {
        // Three-digit, zero-padded counter kept under "SERIAL" in the "Footprints" preferences;
        // the first call returns "001" and the thousandth "1000".
        DecimalFormat df = new DecimalFormat("000");
        SharedPreferences settings = context.getSharedPreferences(
                "Footprints", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        int serNo = settings.getInt("SERIAL", 0);
        serNo++;
        String result = df.format(serNo);
        editor.putInt("SERIAL", serNo);
        editor.commit();
        return result;
    }

    /**
     * True only when the record has a non-empty audio path naming a file that exists now; a null
     * record or path gives false rather than an error.
     */
    public static boolean checkAudioData(Footprint data) {
        if (data == null)
            return false;

        if (data.mAudioPath == null)
            return false;

        if (data.mAudioPath.equalsIgnoreCase(""))
            return false;
        else
            return (new File(data.mAudioPath).exists());

    }

    /**
     * String form of the same test; checkPhotoData and verifyFilePath repeat it for other callers.
     */
    public static boolean checkAudioData(String filepath) {
        if (filepath == null)
            return false;
        if (filepath.equalsIgnoreCase(""))
            return false;
        return (new File(filepath).exists());
    }

    public static boolean checkPhotoData(String filepath) {
        if (filepath == null)
            return false;
        if (filepath.equalsIgnoreCase(""))
            return false;
        return (new File(filepath).exists());
    }

    public static void showStaticShortToast(Context context, String text)
    {
        // The first call creates the Toast with that call's context and keeps it for the life of
        // the process; later calls reuse it and ignore their own context.
        if(mToast == null){
            mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            mToast.show();
        }else{
            // cancel hides the current message at once, so the new text shows without waiting for
            // the old one's duration to end.
            mToast.cancel();
            mToast.setText(text);
            mToast.show();
        }
    }

    /**
     * Shows short toast
     *
     * @param context
     *            the context actor
     * @param text
     *            text of toast
     */
    public static void showShortToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Shows long toast
     *
     * @param context
     *            the context actor
     * @param text
     *            text of toast
     */
    public static void showLongToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_LONG);
    }

    /**
     * Shows toast
     *
     * @param context
     *            the context actor
     * @param text
     *            text of toast
     */
    private static void showToast(Context context, String text, int duration) {
        // Null text or a null context is ignored silently rather than raising, so callers may pass
        // a lookup that came back empty.
        if (text == null || context == null) {
            return;
        }
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Shows short toast
     *
     * @param context
     *            the context actor
     * @param resId
     *            text of toast
     */
    public static void showShortToast(Context context, int resId) {
        showToast(context, resId, Toast.LENGTH_SHORT);
    }

    /**
     * Shows long toast
     *
     * @param context
     *            the context actor
     * @param resId
     *            text of toast
     */
    public static void showLongToast(Context context, int resId) {
        showToast(context, resId, Toast.LENGTH_LONG);
    }

    /**
     * Shows toast
     *
     * @param context
     *            the context actor
     * @param resId
     *            text of toast
     */
    private static void showToast(Context context, int resId, int duration) {
        // Resource id 0 is treated like a missing text, and nothing is shown.
        if (resId == 0 || context == null) {
            return;
        }
        Toast.makeText(context, resId, duration).show();
    }

    public static String getAddressByLocale(Address address,Context context)
    {
        // Each part falls back to the empty string, so missing fields drop out; the parts are
        // joined with no separator between them, and the context is not used.
        String countryCode = defaultStr(address.getCountryCode(), "");
        String country = defaultStr(address.getCountryName(), "");
        String adminArea = defaultStr(address.getAdminArea(), "");
        String subAdminArea = defaultStr(address.getSubAdminArea(), "");
        String locality = defaultStr(address.getLocality(), "");
        String thoroughfare = defaultStr(address.getThoroughfare(), "");
        String result = countryCode + country + adminArea + subAdminArea + locality + thoroughfare;
        return result;

    }

    public static String defaultStr(String sourceStr, String defaultStr) {
        if (sourceStr == null) {
            return defaultStr;
        }
        return sourceStr;
    }

    public static boolean copyToNewExif(File old_file,File new_file)
    {
        // Both files must already exist; the new file keeps its own tags except those the old file
        // also has, where the old value wins.
        if (!old_file.exists())
        {
            return false;
        }

        if (!new_file.exists())
        {
            return false;
        }
        ExifInterfaceWrapper old_exif = new ExifInterfaceWrapper(old_file.getAbsolutePath());
        HashMap<String, String> oldExifData = old_exif.getAttributes();

        ExifInterfaceWrapper new_exif = new ExifInterfaceWrapper(new_file.getAbsolutePath());
        HashMap<String, String> newExifData = new_exif.getAttributes();

        Iterator<String> keyIterator = oldExifData.keySet().iterator();
        while(keyIterator.hasNext()) {
            String key = keyIterator.next();
            String val= oldExifData.get(key);
            // replaceExifTag overwrites, so this loop copies every tag of the old picture, GPS
            // included, onto the new one.
            replaceExifTag(newExifData, key, val);
        }
        new_exif.saveAttributes(newExifData);
        // The map goes to saveAttributes before commitChanges, the order every EXIF writer here
        // uses; true reports only that both files existed.
        new_exif.commitChanges();
        return true;
    }

    /**
     * convert rational LatLon to Decimal
     * @param rational
     *    24/1,18/1,29/1
     * @return
     *    the value in decimal degrees, 0 if it can't be parsed
     */
    public static float convertRationalLatLonToDecimalString(String rational)
    {
        float result = 0f;
        try {
            // Expects three comma-separated numerator/denominator pairs; for "24/1,18/1,29/1" D =
            // 24, M = 18 and S = 29, giving 24 + 0.3 + 0.0080556 = 24.308056.
            String[] DMS = rational.split(",");
            String[] Degree = DMS[0].split("/");
            // Degrees and minutes are truncated to whole numbers while seconds keep their
            // fraction, so a seconds pair of "2950/100" reads as 29.5.
            int D = (int)(Float.parseFloat(Degree[0].trim())/Float.parseFloat(Degree[1].trim()));

            String[] Minute = DMS[1].split("/");
            int M = (int)(Float.parseFloat(Minute[0].trim())/Float.parseFloat(Minute[1].trim()));

            String[] Second = DMS[2].split("/");
            float S = Float.parseFloat(Second[0].trim())/Float.parseFloat(Second[1].trim());
            result = ((float)D + (((float)M)/60) + (S/3600));
        }catch (Exception e) {
        }
        return result;
    }

    /**
     * convert rational LatLon to integer
     * @param rational
     *    24/1,18/1,29/1
     * @return
     *    the value in degrees multiplied by 1E6, 0 if it can't be parsed
     */
    public static int convertRationalLatLonToInt(String rational)
    {
        int result = 0;
        try {
            String[] DMS = rational.split(",");
            String[] Degree = DMS[0].split("/");
            int D = (int)(Float.parseFloat(Degree[0].trim())/Float.parseFloat(Degree[1].trim()));

            String[] Minute = DMS[1].split("/");
            int M = (int)(Float.parseFloat(Minute[0].trim())/Float.parseFloat(Minute[1].trim()));

            String[] Second = DMS[2].split("/");
            float S = Float.parseFloat(Second[0].trim())/Float.parseFloat(Second[1].trim());
            // The sum is computed in float before scaling, so at 24 degrees the last E6 digit can
            // differ by one or two from an exact conversion; the example gives about 24308056.
            result = (int)(((float)D + (((float)M)/60) + (S/3600))*1E6);
        }catch (Exception e) {
        }
        return result;
    }

    public static int convertRationalLatLonToInt(String rational, String direction) {
        int location = 0;
        // Input is converted only when it is present, is not the literal text "null" and is at
        // least five characters long; anything else leaves 0.
        if (rational != null && !rational.trim().equalsIgnoreCase("null") && rational.length() >= 5) {
            location = convertRationalLatLonToInt(rational);
        }

        // A reference counts only when it is a single letter after trimming; "S" or "W" in either
        // case negates, so ("24/1,18/1,29/1", "s") gives about -24308056, while "South" is ignored
        // and the value stays positive.
        if (direction != null && direction.trim().length() == 1) {
            if ((direction.trim().equalsIgnoreCase("W") || direction.trim().equalsIgnoreCase("S"))
                && location != 0) {
                // southern and western values are negative
                location = location * -1;
            }
        }

        return location;
    }

    /**
     * Result is {latitude, longitude} in E6 units; missing GPS tags convert to 0, so a picture
     * without a location yields {0, 0}.
     */
    public static int[] getGeocodeFromPicture(String path) {
        ExifInterfaceWrapper exif = new ExifInterfaceWrapper(path);
        HashMap<String, String> exifData = exif.getAttributes();

        String lat = exifData.get("GPSLatitude");
        String lon = exifData.get("GPSLongitude");
        String latref = exifData.get("GPSLatitudeRef");
        String lonref = exifData.get("GPSLongitudeRef");

        int coordinate[] = new int[2];
        coordinate[0] = (int)(convertRationalLatLonToDecimalString(lat)*1000000f);
        coordinate[1] = (int)(convertRationalLatLonToDecimalString(lon)*1000000f);

        // Unlike the two-argument convertRationalLatLonToInt, the reference must be exactly an
        // uppercase "S" or "W" here; a lowercase letter leaves the value positive.
        if("S".equals(latref))
            coordinate[0] *= -1;

        if("W".equals(lonref))
            coordinate[1] *= -1;

        return coordinate;
    }

    public static Location getLocationFromPicture(String path) {
        ExifInterfaceWrapper exif = new ExifInterfaceWrapper(path);
        HashMap<String, String> exifData = exif.getAttributes();

        String lat = exifData.get("GPSLatitude");
        String lon = exifData.get("GPSLongitude");

        String latRef = exifData.get("GPSLatitudeRef");
        String lonRef = exifData.get("GPSLongitudeRef");

        // South and west are negative.
        String sLat = ExifInterfaceWrapper.convertRationalLatLonToDecimalString(lat, latRef, true);
        String sLon = ExifInterfaceWrapper.convertRationalLatLonToDecimalString(lon, lonRef, true);

        // Double.parseDouble throws NumberFormatException if the wrapper's text is not a number,
        // and nothing in this method catches it.
        double dlat = Double.parseDouble(sLat);
        double dlon = Double.parseDouble(sLon);
        // Only latitude and longitude are set; GPS_PROVIDER just labels the Location, and time,
        // accuracy and altitude keep their defaults.
        Location location = new Location(
                LocationManager.GPS_PROVIDER);//a string

        location.setLatitude(dlat);
        location.setLongitude(dlon);
        return location;
    }

    /**
     * Writes the E6 coordinates into the picture's four GPS tags; unlike the Footprint overload,
     * it does not check first that the file exists.
     */
    public static void setLocationToPicture(String filePath, int lat, int lon){
        if(TextUtils.isEmpty(filePath)){
            return;
        }
        ExifInterfaceWrapper exif = new ExifInterfaceWrapper(filePath);
        HashMap<String, String> exifData = exif.getAttributes();

        // E6 back to degrees, e.g. 24308056 becomes 24.308056; the sign ends up in the reference
        // tags through makeLatStringRef and makeLonStringRef.
        double dlat=lat/1E6;
        double dlon=lon/1E6;

        String strLat = ExifInterfaceWrapper.makeLatLongString(dlat);
        String strLon = ExifInterfaceWrapper.makeLatLongString(dlon);

        replaceExifTag(exifData,"GPSLatitude", strLat);
        replaceExifTag(exifData,"GPSLongitude", strLon);
        replaceExifTag(exifData,"GPSLatitudeRef", ExifInterfaceWrapper.makeLatStringRef(dlat));
        replaceExifTag(exifData,"GPSLongitudeRef",ExifInterfaceWrapper.makeLonStringRef(dlon));

        Log.i(TAG, "lat = " +strLat);
        Log.i(TAG, "lon = " +strLon);

        exif.saveAttributes(exifData);
        exif.commitChanges();
    }

    /**
     * Only a record with a non-empty picture path whose file exists is touched.
     */
    public static void setLocationToPicture(Footprint footprint){
        if(footprint == null || TextUtils.isEmpty(footprint.mPicPath))
            return;
        File file = new File(footprint.mPicPath);
        if(file.exists()){
            Log.d(TAG, "setLocationToPicture");
            ExifInterfaceWrapper exif = new ExifInterfaceWrapper(footprint.mPicPath);
            HashMap<String, String> exifData = exif.getAttributes();

            double lat=footprint.mLatitude/1E6;
            double lon=footprint.mLongitude/1E6;

            String strLat = ExifInterfaceWrapper.makeLatLongString(lat);
            String strLon = ExifInterfaceWrapper.makeLatLongString(lon);

            replaceExifTag(exifData,"GPSLatitude", strLat);
            replaceExifTag(exifData,"GPSLongitude", strLon);
            replaceExifTag(exifData,"GPSLatitudeRef", ExifInterfaceWrapper.makeLatStringRef(lat));
            replaceExifTag(exifData,"GPSLongitudeRef",ExifInterfaceWrapper.makeLonStringRef(lon));

            Log.i(TAG, "lat = " +strLat);
            Log.i(TAG, "lon = " +strLon);

            exif.saveAttributes(exifData);
            exif.commitChanges();
        }
    }

    /**
     * Drops the ISOSpeedRatings tag and writes the remaining tags back; a null tag map leaves the
     * file untouched.
     */
    public static void removeErrorExif(String filePath){
        if(TextUtils.isEmpty(filePath)){
            return;
        }
        ExifInterfaceWrapper exif = new ExifInterfaceWrapper(filePath);
        HashMap<String, String> exifData = exif.getAttributes();
        if (exifData != null) {
            if (exifData.containsKey("ISOSpeedRatings"))
                exifData.remove("ISOSpeedRatings");
            exif.saveAttributes(exifData);
            exif.commitChanges();
        }
    }

    /**
     * A null map is ignored; otherwise put replaces any earlier value, which is how both the copy
     * and the location writers overwrite tags.
     */
    private static void replaceExifTag(HashMap<String, String> exifData, String tag, String value) {
        if (exifData != null) {
            exifData.put(tag, value);
        }
    }

    public static void setCameraBrightness(Camera cameradevice,int brightvalue){
        if(cameradevice != null){
            Camera.Parameters p = cameradevice.getParameters();
            // Brightness is shifted by three, so 3 means no compensation, 0 means -3 and 6 means
            // +3; a value outside the device's supported range can make setParameters throw.
            p.setExposureCompensation(brightvalue-3);
            cameradevice.setParameters(p);
        }
    }

    public static void setCameraWhiteBalance(Camera cameradevice,String mode){
        if(cameradevice != null){
            Camera.Parameters p = cameradevice.getParameters();
            // The mode string is set under the raw "whitebalance" key without being checked
            // against the camera's supported modes.
            p.set("whitebalance",mode);
            cameradevice.setParameters(p);
        }
    }

    public static Intent getResetIntent(){
        Intent resetIntent = new Intent();
        resetIntent.setAction(FootprintConstant.ACTION_FOOTPRINTS_MAIN);
        // CLEAR_TOP finishes the activities above an existing main screen in the task, and the
        // boolean "reset" extra is set for the receiving activity to read.
        resetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resetIntent.putExtra("reset", true);
        return resetIntent;
    }

    /**
     * Returns at once; a background thread opens the image read-only through the content resolver
     * and calls sync, so bytes already written reach storage. Failures are only logged, so the
     * caller never learns whether the sync happened.
     */
    public static void forceSync(final ContentResolver cr, final String filename){
        new Thread(new Runnable() {
            public void run() {
                try {
                    // filename is relative to the image directory, which
                    // FootprintImageManager.getDirectory supplies.
                    Uri fileUri = Uri.parse("file://" + FootprintImageManager.getDirectory() + File.separator + filename);
                    ParcelFileDescriptor pfd = cr.openFileDescriptor(fileUri, "r");
                    FileDescriptor fd = pfd.getFileDescriptor();
                    fd.sync();
                    pfd.close();
                }
                catch (FileNotFoundException fileNotFoundException) {
                    Log.e(TAG, "forceSync FileNotFoundException " + fileNotFoundException );
                }
                catch (SyncFailedException syncFailedException) {
                    Log.e(TAG, "forceSync SyncFailedException " + syncFailedException);
                }
                catch (IOException ioException) {
                    Log.e(TAG, "forceSync IOException " + ioException);
                }
            }
        }).start();
    }

    /**
     * Deletes the audio file, then the photo, then the database record; a null record throws, and
     * a failed file delete is ignored, so the record is removed even when a file stays behind.
     */
    public static void deleteFootprint(Context ctx,Footprint data)
    {
        if(FootprintUtils.checkAudioData(data.mAudioPath))
        {
            File deleteFile = new File(data.mAudioPath);
            deleteFile.delete();
        }
        if(FootprintUtils.checkPhotoData(data.mPicPath))
        {
            File deleteFile = new File(data.mPicPath);
            deleteFile.delete();
        }
        FootprintManager.getInstance(ctx).removeFootprint(data);
    }

    public static void deleteFootprint(Context ctx,Footprint[] data)
    {
        // Processes the array in order; a null array or a null element throws and stops the loop.
        for(Footprint f:data)
            deleteFootprint(ctx, f);
    }

    public  static  boolean copyFile(File source, File target)
    {
        FileChannel in = null;
        FileChannel out = null;
        boolean result = false;

        // Returns false without touching the target when the source is null or missing, or the
        // target is null.
        if (null == source || !source.exists())
            return result;

        if (null == target)
            return result;

        try
        {
            in = new FileInputStream(source).getChannel();
            // FileOutputStream truncates an existing target, so the copy replaces it entirely.
            FileOutputStream outf = new FileOutputStream(target);
            out = outf.getChannel();

            out.transferFrom(in, 0, in.size());
            // sync pushes the written bytes to the device before true is returned, so a copy
            // reported as done is on storage.
            outf.getFD().sync();
            result = true;
        }
        catch (Exception e)
        {
            // Any exception, including one from opening either file, is logged and leaves the
            // result false.
            Log.e(TAG, e.getMessage(), e);
        }
        finally
        {
            // The two closes are separate, so a failure closing the input does not skip closing
            // the output.
            if (null != in)
            {
                try
                {
                    in.close();
                }
                catch (IOException ioe)
                {
                    Log.w(TAG, ioe.getMessage(), ioe);
                }
            }
            if (null != out)
            {
                try
                {
                    out.close();
                }
                catch (IOException ioe)
                {
                    Log.w(TAG, ioe.getMessage(), ioe);
                }
            }
        }
        return result;
    }

    public static void touchSDFile() {
        // prepare files
        final File fileList[] = {
                new File(StorageUtil.getFootprintStorageDirectory()),
                new File(FootprintImageManager.getDirectory()), new File(FootprintVoiceManager.getDirectory())
        };
        // mkdir makes one level only and its result is ignored, so a directory whose parent is
        // missing stays missing; the directories are made in array order.
        for (File f : fileList) {
            if (!f.exists())
                f.mkdir();
        }
    }

    /**
     * The five keywords are matched case-insensitively, and any other keyword maps to the
     * all-footprints label; a null keyword throws. The same five keywords repeat in the four icon
     * lookups below, so adding a category means changing all five methods.
     */
    public static String getCategoryName(Context context, String keyword)
    {
        String result;
            if (keyword.equalsIgnoreCase("favorite"))
            {
                result = context.getString(R.string.text_category_favorites);
            }
            else if (keyword.equalsIgnoreCase("shopping"))
                result = context.getString(R.string.text_category_shopping);
            else if (keyword.equalsIgnoreCase("dining"))
                result = context.getString(R.string.text_category_dining);
            else if (keyword.equalsIgnoreCase("leisure"))
                result = context.getString(R.string.text_category_leisure);
            else if (keyword.equalsIgnoreCase("other"))
                result = context.getString(R.string.text_category_others);
            else
                result = context.getString(R.string.text_category_all_footprints);
        return result;
    }

    /**
     * Same keyword table as getCategoryName, returning the application's own icons, with icon_all
     * for an unknown name.
     */
    public static Drawable getCategoryIcon(Context context,String categoryName)
    {
        Drawable result;
        Resources r = context.getResources();
        if (categoryName.equalsIgnoreCase("favorite"))
            result = r.getDrawable(R.drawable.icon_favorites);
        else if (categoryName.equalsIgnoreCase("shopping"))
            result = r.getDrawable(R.drawable.icon_shopping);
        else if(categoryName.equalsIgnoreCase("dining"))
            result = r.getDrawable(R.drawable.icon_restaurant);
        else if(categoryName.equalsIgnoreCase("leisure"))
            result = r.getDrawable(R.drawable.icon_leisure);
        else if(categoryName.equalsIgnoreCase("other"))
            result = r.getDrawable(R.drawable.icon_others);
        else
            result = r.getDrawable(R.drawable.icon_all);
        return result;
    }

    /**
     * Tab icons come from com.htc.R rather than the app's resources, with category_all as the
     * fallback.
     */
    public static Drawable getTabCategoryIcon(Context context,String categoryName)
    {
        Resources r = context.getResources();
        if (categoryName.equalsIgnoreCase("favorite"))
            return r.getDrawable(com.htc.R.drawable.category_favorite);
        else if (categoryName.equalsIgnoreCase("shopping"))
            return r.getDrawable(com.htc.R.drawable.category_shopping);
        else if(categoryName.equalsIgnoreCase("dining"))
            return r.getDrawable(com.htc.R.drawable.category_dining);
        else if(categoryName.equalsIgnoreCase("leisure"))
            return r.getDrawable(com.htc.R.drawable.category_leisure);
        else if(categoryName.equalsIgnoreCase("other"))
            return r.getDrawable(com.htc.R.drawable.category_other);
        else
            return r.getDrawable(com.htc.R.drawable.category_all);
    }

    /**
     * Light variants of the tab icons, chosen by the same keywords.
     */
    public static Drawable getInverseCategory(Context context,String categoryName)
    {
        Resources r = context.getResources();
        if (categoryName.equalsIgnoreCase("favorite")){
            return r.getDrawable(com.htc.R.drawable.category_favorite_light);
        } else if (categoryName.equalsIgnoreCase("shopping")) {
            return r.getDrawable(com.htc.R.drawable.category_shopping_light);
        } else if(categoryName.equalsIgnoreCase("dining")) {
            return r.getDrawable(com.htc.R.drawable.category_dining_light);
        } else if(categoryName.equalsIgnoreCase("leisure")) {
            return r.getDrawable(com.htc.R.drawable.category_leisure_light);
        } else if(categoryName.equalsIgnoreCase("other")) {
            return r.getDrawable(com.htc.R.drawable.category_other_light);
        } else {
            return r.getDrawable(com.htc.R.drawable.category_all_light);
        }
    }

    /**
     * Map pin icons, also from com.htc.R, chosen by the same keywords.
     */
    public static Drawable getCategoryOverlayIcon(Context context,String categoryName)
    {
        Resources r = context.getResources();
        if (categoryName.equalsIgnoreCase("favorite")) //favorite
            return r.getDrawable(com.htc.R.drawable.icon_pin_favorites);
        else if(categoryName.equalsIgnoreCase("shopping")) //shopping
            return r.getDrawable(com.htc.R.drawable.icon_pin_shopping);
        else if(categoryName.equalsIgnoreCase("dining")) //dining
            return r.getDrawable(com.htc.R.drawable.icon_pin_restaurant);
        else if(categoryName.equalsIgnoreCase("leisure")) //leisure
            return r.getDrawable(com.htc.R.drawable.icon_pin_leisure);
        else if(categoryName.equalsIgnoreCase("other")) //others
            return r.getDrawable(com.htc.R.drawable.icon_pin_other);
        else
            return r.getDrawable(com.htc.R.drawable.icon_pin_all);
    }

	/**
	 * Hex MD5 of the text's bytes in the platform default charset, so the same text can hash
	 * differently where that charset differs; returns null only when MD5 is unavailable, and a
	 * null input throws.
	 */
	public static String generateMD5(String input_data) {
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] messageDigest = md.digest(input_data.getBytes());
			// Signum 1 reads the digest as a positive number; toString(16) drops leading zeros, so
			// a digest starting with byte 0x0f gives 31 digits, and the loop pads it back to 32.
			BigInteger number = new BigInteger(1, messageDigest);
			String md5Str = number.toString(16);
			while (md5Str.length() < 32) {
				md5Str = "0" + md5Str;
			}
			result = md5Str;
		} catch (NoSuchAlgorithmException e) {
			Log.e("MD5", e.getMessage());
		}
		return result;
	}

    public static boolean isStorageEnough(Activity context,long needSpace) {

        // The 2 MB reserve (2,097,152 bytes) that Footprints needs to run is added on top of the
        // request. A needSpace of 500,000 therefore checks for 2,597,152 bytes.
        boolean isEnough = false;

        // A failed check shows the shared static toast, so repeated failures replace one another
        // on screen.
        if(StorageUtil.isExternalStorageEnough(needSpace+FootprintConstant.EXTERNAL_MEMORY_THRESHOLD)){
            isEnough = true;
        } else {
            FootprintUtils.showStaticShortToast(context, context.getString(R.string.text_not_enough_space));
            isEnough = false;
        }

        return isEnough;
    }

    /**
     * Needs both external and internal space; because of the &&, internal storage is not checked
     * when external already fails.
     */
    public static boolean isStorageEnough(Activity context) {

        boolean isEnough = false;
        if(StorageUtil.isExternalStorageEnough() && StorageUtil.isInternalStorageEnough()){
            isEnough = true;
        } else {
            FootprintUtils.showStaticShortToast(context, context.getString(R.string.text_not_enough_space));
            isEnough = false;
        }

        return isEnough;
    }

    /**
     * Import a JPG file as a footprint
     * @param context
     * @param jpg_file
     * @return
     *  true if the footprint was added
     */
    @SuppressWarnings("unused")
    public static boolean importJPG(Context context, File jpg_file, Bitmap cropImage, String categoryKey)
    {
        // Returns false before writing anything when the source file, the crop bitmap or the
        // storage is missing.
        if(jpg_file == null)
            return false;

        if (cropImage == null) {
            return false;
        }

        if (!FootprintImageManager.hasStorage(true)) {
            return false;
        }


        // One timestamp serves as the picture file name, the record's name and its creation time,
        // so the three always agree.
        String current_time = String.valueOf(System.currentTimeMillis());
        String image_name = current_time + ".jpg";
        String image_name_path = FootprintImageManager.getDirectory() + File.separator + image_name;


        // The cropped bitmap, not the source JPEG, is what gets stored; the source is used only
        // for its GPS tags below.
        FootprintImageManager.getInstance().forceWriteToFile(context.getContentResolver(),
                cropImage, image_name);

        File image_file = new File(image_name_path);

        // Coordinates come from the source picture's EXIF; a source without them gives 0, 0.
        int[] coord = FootprintUtils.getGeocodeFromPicture(jpg_file.getAbsolutePath());

        Footprint footprint = new Footprint();
        footprint.mName = current_time;
        footprint.mCreateTime = Long.valueOf(current_time);
        footprint.mPicFileName = image_name;
        footprint.mPicPath = image_name_path;
        // A null or empty category key falls back to "favorite".
        footprint.mCategory = ((categoryKey != null) && (categoryKey.length()>0) )
                                ? categoryKey : "favorite";
        footprint.mLatitude = coord[0];
        footprint.mLongitude = coord[1];
        footprint.setAudio(null);

        FootprintManager manager = FootprintManager.getInstance(context);
        manager.addFootprint(footprint);

        // After the record is added, its coordinates are written into the stored copy's EXIF, so
        // the new file carries the source's location.
        FootprintUtils.setLocationToPicture(footprint);

        return true;
    }

    /**
     * Fields are checked in a fixed order, name, phone, web, address, and the first failure wins:
     * a record with a null phone and an overlong web address returns ERR_FOOTPRINT_PHONE. Null
     * counts as a failure, so a record must hold empty strings, not nulls, to pass.
     */
    public static int checkFootprintLimitation(Footprint f) {
        int isCorrect = CORRECT_FOOTPRINT;
        if (f.mName == null || f.mName.length() > FootprintConstant.MAX_FOOTPRINT_NAME_LENGTH)
            isCorrect = ERR_FOOTPRINT_NAME;
        else if (f.mTel == null || f.mTel.length() > FootprintConstant.MAX_FOOTPRINT_PHONE_LENGTH)
            isCorrect = ERR_FOOTPRINT_PHONE;
        else if (f.mSite == null || f.mSite.length() > FootprintConstant.MAX_FOOTPRINT_WEBSITE_LENGTH)
            isCorrect = ERR_FOOTPRINT_WEB;
        else if (f.mAddr == null || f.mAddr.length() > FootprintConstant.MAX_FOOTPRINT_ADDRESS_LENGTH)
            isCorrect = ERR_FOOTPRINT_ADDRESS;
        return isCorrect;
    }

    public static void advancedImportFDB(Context context, File fdb) {
    }

	/* Only do this when the preset flag is false */
    public static void processPreset(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "Footprints",
                Activity.MODE_PRIVATE);

        boolean hasPreset = pref.getBoolean("PRESET", false);
        FootprintManager ftManager = FootprintManager.getInstance(context);
        // The flag is committed before the import, so an import that throws is not tried again on
        // later calls.
        if (!hasPreset) {
            final SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("PRESET", true);
            editor.commit();
            Log.d(TAG, "install preset Footprints");
            // prepare files
            touchSDFile();
            InputStream input = null;
            try {
                CustomizeUtil customizeUtil = new CustomizeUtil(context, "application_Footprints");
                // The KMZ location comes from the "kmz_path" entry of the customization data; when
                // that file does not exist, nothing is imported, but the flag stays set.
                String kmz_path = customizeUtil.getSingleSet(customizeUtil.getDataSet(), "kmz", "kmz_path");
                File importfile = new File( kmz_path);
                if(importfile != null && importfile.exists())
                {
                    input = new FileInputStream(importfile);
                    Footprint presetFootprint[] = KMLUtil.importKMZ(context, input);
                    ftManager.addNonDuplicatedFootprint(presetFootprint);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (null != input) try {
                    input.close();
                } catch (IOException e) {
                    Log.w(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Unlike processPreset, this routine creates the directories first, then may restore a
     * database file from storage, then imports the bundled asset.
     */
    public static void processPresetDate (Context context) {
        Log.d(TAG, "preset data");
        // prepare files
        touchSDFile();
        SharedPreferences pref = context.getSharedPreferences(
                "Footprints",
                Activity.MODE_PRIVATE);
        // The flag is read before the database copy below, so on a first run a restored database
        // is still followed by the asset import.
        boolean hasPreset = pref.getBoolean("PRESET", false);
        FootprintManager ftManager = FootprintManager.getInstance(context);

        // A footprints.db in the storage directory, the same path getDBPathOnSD returns, replaces
        // the app's database; the flag is set only when that copy succeeds.
        File db_file = new File(StorageUtil.getFootprintStorageDirectory() + File.separator + "footprints.db");
        if (db_file.exists()) {
            File ft_db = context.getDatabasePath("footprints.db");
            boolean isSuccess = copyFile(db_file, ft_db);
            if (isSuccess) {
                final SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("PRESET", true);
                editor.commit();
            }
        }

        if (!hasPreset) {
            Log.d(TAG, "install preset Footprints");
            InputStream input = null;
            try {
                // The preset KMZ is read from the app's assets, and its records go in through
                // addFootprint with no duplicate check.
                input = context.getAssets().open("preset.kmz");
                Footprint presetFootprint[] = KMLUtil.importKMZ(context, input);
                ftManager.addFootprint(presetFootprint);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (null != input) try {
                    input.close();
                } catch (IOException e) {
                    Log.w(TAG, e.getMessage(), e);
                }
            }
            // The flag is set after the import whether it succeeded or not, so a failed import is
            // not retried.
            final SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("PRESET", true);
            editor.commit();
        }
    }


    /**
     * True only when a process named exactly com.htc.android.footprints is at
     * IMPORTANCE_BACKGROUND; any other importance level, or no such process, gives false.
     */
    public static boolean isOnBackground(Context context) {
        boolean result = false;
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

        String app = "com.htc.android.footprints";
        for (ActivityManager.RunningAppProcessInfo r:processes) {
            String name = r.processName;
            int im = r.importance;
            Log.d(TAG, "name/importance/lru = " + name + " / " + im + " / " + r.lru);
            if (!name.equals(app)) continue;
            // if the name match, then go ahead here
            Log.d(TAG, "app = footprint");
            Log.d(TAG, "app name / importance = " + name + " / " + im);
            if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND == im) {
                result = true;
                Log.d(TAG, name + ": background, " + r.lru);
                break;
            }
        }
        return result;
    }

    public static String getDBPathOnSD() {
        return StorageUtil.getFootprintStorageDirectory() + File.separator + "footprints.db";
    }

    /**
     * Overwrites index.txt in the storage directory with one line such as "index=5"; errors are
     * printed and swallowed, so the caller cannot tell whether the write happened.
     */
    public static void saveFootprintIndex(int index){

        String sdPath=StorageUtil.getFootprintStorageDirectory();
        String path = sdPath + File.separator + "index.txt";

        String data = "index" + "=" + String.valueOf(index);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // data.length() equals the byte count because the text holds only ASCII letters,
            // digits, "=" and "-".
            out.write(data.getBytes(), 0, data.length());
            out.flush();
            out.getFD().sync();
            // out is set to null after closing, so the finally block does not close it a second
            // time.
            out.close();
            out = null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            if(out!=null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "saveFootprintIndex");

    }





    /**
     * Debug dump of every field to the log.
     */
    public static void showFootprint(Footprint data) {
        Log.d(TAG, "--------------------------------------");
        Log.d(TAG, "Footprint ID:" + data.getID());
        Log.d(TAG, "Footprint Name:" + data.mName);
        Log.d(TAG, "Footprint accuracy:" + data.mAccuracy);
        Log.d(TAG, "Footprint addr:" + data.mAddr);
        Log.d(TAG, "Footprint audio name:" + data.mAudioFileName);
        Log.d(TAG, "Footprint auido path:" +data.mAudioPath);
        Log.d(TAG, "Footprint category:" + data.mCategory);
        Log.d(TAG, "Footprint comment:" + data.mComment);
        Log.d(TAG, "Footprint create time:" + data.mCreateTime);
        Log.d(TAG, "Footprint drawable id:" + data.mDrawableID);
        Log.d(TAG, "Footprint latitude:" + data.mLatitude);
        Log.d(TAG, "Footprint longtidue:" + data.mLongitude);
        Log.d(TAG, "Footprint photo name:" + data.mPicFileName);
        Log.d(TAG, "Footprint photo path:" + data.mPicPath);
        Log.d(TAG, "Footprint Rate:" + data.mRate);
        Log.d(TAG, "Footprint Stie:" + data.mSite);
        Log.d(TAG, "Footprint Tel:" + data.mTel);
        Log.d(TAG, "Footprint Version:" + data.mVersion);
        Log.d(TAG, "--------------------------------------");
    }

    /**
     * The bounds put the horizontal centre and the bottom edge at the drawing origin; for a 40 by
     * 60 balloon they are (-20, -59, 20, 1), so the bottom pixel row sits on y = 0.
     */
    public static Drawable boundCenterBottom(Drawable balloon) {
        final int width = balloon.getIntrinsicWidth();
        final int w2 = width / 2;
        final int height = balloon.getIntrinsicHeight();
        balloon.setBounds(-w2, 1 - height, width - w2, 1);

        return balloon;
    }

    /**
     * Opens the contacts insert screen prefilled from the record; NEW_TASK lets a non-activity
     * context start it.
     */
    public static void saveAsContacts(Context context, Footprint footprint) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.intent.action.INSERT");
        intent.setData(Uri.parse("content://contacts/people"));

        File file = null;
        if (!TextUtils.isEmpty(footprint.mPicPath)) {
            file = new File(footprint.mPicPath);
        }
        // file stays null when the record has no picture path; the scaled bitmap goes into the
        // intent under "ConImage".
        Bitmap bitmap = FootprintImageManager.getInstance().getScaledImage(file, context, 200, 200, false, 2);
        intent.putExtra("ConImage", bitmap);
        intent.putExtra("name", footprint.mName);
        // Null or empty fields are sent as "", so none of these extras is null.
        intent.putExtra("notes", (footprint.mComment != null && footprint.mComment.length() > 0) ? footprint.mComment : "");
        intent.putExtra("postal" , (footprint.mAddr != null && footprint.mAddr.length() > 0) ? footprint.mAddr : "");
        intent.putExtra("phone", (footprint.mTel != null && footprint.mTel.length() > 0) ? footprint.mTel : "");
        context.startActivity(intent);
    }

    /**
     * Returns the SQLite user version of the database file in storage, or -1 when that file is
     * missing, empty or cannot be opened; it is opened read-only, so the file is not changed.
     */
    public static int getExtDBVersion() {
        File dbFile = new File(FootprintUtils.getDBPathOnSD());
        int version = -1;
        if (dbFile != null && dbFile.exists() && dbFile.length() > 0) {
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(FootprintUtils.getDBPathOnSD(), null, SQLiteDatabase.OPEN_READONLY);
                version = db.getVersion();
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
        return version;
    }




    public static Intent getSetAsFootprintIntent(final Context context,final Bitmap bitmap,final String importFilePath, String category) {
        Intent setasfootprint = new Intent();
        setasfootprint.setAction(FootprintConstant.ACTION_SET_AS_FOOTPRINTS);
        // Both an action and an explicit class are set; the class decides which activity opens.
        setasfootprint.setClass(context, FootprintDetailEditActivity.class);
        setasfootprint.putExtra("data",bitmap);

        if (!TextUtils.isEmpty(importFilePath)) {
            File temp = new File(importFilePath);
            // The file name is passed only when the file exists; the GPS tags below are copied as
            // raw EXIF strings, and only those present and non-empty.
            if (temp.exists())
                setasfootprint.putExtra("filename",temp.getName());
        }
        setasfootprint.putExtra(FootprintConstant.EXTRA_FOOTPRINT_CATEGORY, category);

        ExifInterfaceWrapper exif = new ExifInterfaceWrapper(importFilePath);
        HashMap<String, String> exifData = exif.getAttributes();
        String lat = exifData.get("GPSLatitude");
        String lon = exifData.get("GPSLongitude");
        String latDir = exifData.get("GPSLatitudeRef");
        String lonDir = exifData.get("GPSLongitudeRef");

        if (!TextUtils.isEmpty(lat)) {
            setasfootprint.putExtra("GPSLatitude", lat);
        }
        if (!TextUtils.isEmpty(lon)) {
            setasfootprint.putExtra("GPSLongitude", lon);
        }
        if (!TextUtils.isEmpty(latDir)) {
            setasfootprint.putExtra("GPSLatitudeRef", latDir);
        }
        if (!TextUtils.isEmpty(lonDir)) {
            setasfootprint.putExtra("GPSLongitudeRef", lonDir);
        }

        return setasfootprint;
    }

    /**
     * Reads the "preset" bundle from the customization provider and expects its items under
     * "plenty_set1", "plenty_set2" and so on, up to the bundle's size; an item that fails
     * conversion is skipped.
     */
    public static ArrayList<Footprint> getCustomizationData(Context context) {

        final String function = "preset";
        ArrayList<Footprint> list = new ArrayList<Footprint>();

        Bundle allBundle = loadCustomizationData(
                context, FootprintConstant.Customize_URI, null);
        if (allBundle != null) {
            Bundle presetBundle = allBundle.getBundle(function);
            if (presetBundle != null) {
                for (int i = 0; i < presetBundle.size(); i++) {
                    Footprint footprint = new Footprint();
                    // A missing key yields a null item, which the converter catches as a failure.
                    Bundle item = presetBundle.getBundle("plenty_set"+String.valueOf(i+1));
                    if (convertCustomizationFootprintData(item, footprint)) {
                        list.add(footprint);
                    }
                }
            } else {
                Log.v(TAG, "No initial footprints data");
            }

        }

        return list;
    }

    /**
     * All values arrive as strings; numbers go through Long.valueOf and Integer.valueOf, so a
     * missing or non-numeric number throws and the method returns false, possibly leaving the
     * record partly filled.
     */
    @SuppressWarnings("unused")
    private static boolean convertCustomizationFootprintData(Bundle customdata, Footprint footprint) {

        boolean isSuccess = true;
        try {
            footprint.mName = customdata.getString("name");
            footprint.mCreateTime = Long.valueOf(customdata.getString("create_date"));
            footprint.mCategory = customdata.getString("category");
            footprint.mAccuracy = Integer.valueOf(customdata.getString("accuracy"));
            footprint.mAddr = customdata.getString("addr");
            footprint.mRate = Integer.valueOf(customdata.getString("rate"));
            footprint.mLatitude = Integer.valueOf(customdata.getString("latitude"));
            footprint.mLongitude = Integer.valueOf(customdata.getString("longitude"));
            footprint.mComment = customdata.getString("comment");
            footprint.mTel = customdata.getString("tel");
            footprint.mSite = customdata.getString("site");
            File temp = null;

            // A picture is required: only a path naming an existing file sets mPicPath here, while
            // audio is optional and set the same way.
            if (!TextUtils.isEmpty((String) customdata.get("pic_filename"))) {
                temp = new File(customdata.getString("pic_filename"));
                if (!TextUtils.isEmpty(customdata.getString("pic_filename")) && temp.exists()) {
                    footprint.mPicPath = temp.getAbsolutePath();
                    footprint.mPicFileName = temp.getName();
                }
            }

            if (!TextUtils.isEmpty((String) customdata.get("audio_filename"))) {
                temp = new File(customdata.getString("audio_filename"));
                if (!TextUtils.isEmpty(customdata.getString("audio_filename")) && temp.exists()) {
                    footprint.mAudioFileName = temp.getName();
                    footprint.mAudioPath =temp.getAbsolutePath();
                }
            }

            // Name, picture path and creation date must all be non-empty for the item to be
            // accepted.
            if (TextUtils.isEmpty(footprint.mName) || TextUtils.isEmpty(footprint.mPicPath) || TextUtils.isEmpty(customdata.getString("create_date"))) {
                return false;
            }

        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Returns the Bundle stored in the "value" blob of the first row the URI yields, or null when
     * the cursor is null or empty or anything throws.
     */
    public static Bundle loadCustomizationData(Context context,
                                               String customizeURI, String selection) {
        Bundle bundle = null;
        Cursor c = null;

        try {
            Uri uri = Uri.parse(customizeURI);
            ContentResolver cr = context.getContentResolver();
            c = cr.query(uri, null, selection, null, null);
            Log.v(TAG, "Cursor is " + c);
            if (c == null) {
                Log.i(TAG,
                        "load customize URI failed, Cursor is null: "
                                + customizeURI);
                return null;
            }
            if (!c.moveToFirst()) {
                Log.i(TAG,
                        "load customize URI failed, !c.moveToFirst(): "
                                + customizeURI);
                // The cursor is closed and nulled here, so the finally block does not close it
                // again.
                c.close();
                c = null;
                return null;
            }

            int idValue = c
                    .getColumnIndexOrThrow("value");
            byte[] data = c.getBlob(idValue);

            bundle = byteArray2Bundle(data);
        } catch (Exception ex) {
            Log.e(TAG, "load customize URI failed, get exception: "
                            + customizeURI + ", " + ex);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bundle;
    }

    private static Bundle byteArray2Bundle(byte[] data) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        // Rewinds to the start so readFromParcel reads the unmarshalled bytes from the beginning.
        parcel.setDataPosition(0);
        Bundle bundle = new Bundle();
        if (bundle == null) {
            return null;
        }
        bundle.readFromParcel(parcel);
        return bundle;
    }

    /**
     * One-time import of the provider's preset records, guarded by the same "PRESET" flag as the
     * other preset routines; the flag is committed first, and the method returns true in every
     * case.
     */
    public static boolean processCustomizationPresetData (final Context context) {
        boolean isSuccess = true;
        SharedPreferences pref = context.getSharedPreferences(
                "Footprints",
                Activity.MODE_PRIVATE);
        boolean hasPreset = pref.getBoolean("PRESET", false);
        FootprintManager ftManager = FootprintManager.getInstance(context);

        if (!hasPreset) {
            final SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("PRESET", true);
            editor.commit();
            ArrayList<Footprint> list = getCustomizationData(context);
            for (Iterator<Footprint> f_iterator=list.iterator(); f_iterator.hasNext(); ) {
                Footprint footprint = f_iterator.next();
                // isExistFootprint decides duplicates, so a record already stored is not added
                // again.
                if (!ftManager.isExistFootprint(footprint)) {
                    ftManager.addFootprint(footprint);
                }
            }
        }
        return isSuccess;
    }

    private static boolean checkExistingFile(String filename){
        File file = new File(filename);
        boolean result = file.exists();
        Log.i(TAG, "check " + filename + " exists = " + result);
        return result;
    }

    /**
     * The all-footprints category exports under the localized footprints label and any other
     * category under its own name, both with an index; a null category gives "". Categories are
     * compared by name, ignoring case.
     */
    public static String getExportedFileName(Context context, Category category) {
        String fname = "";
        String result = "";
        if (category != null) {
            if (category.mName.equalsIgnoreCase(Category.getAllCategory(context).mName)) {
                fname = context.getResources().getString(R.string.text_footprints);
                result = getFileNameWithIndex(KMLUtil.getDirectory(), fname);
            } else {
                fname = category.mName;
                result = getFileNameWithIndex(KMLUtil.getDirectory(), fname);
            }
        }
        return result;
    }

    /**
     * The bare name is used when name.kmz is not yet in the export directory; otherwise an indexed
     * name is chosen.
     */
    public static String getSingleExportedFileName (final Context context, final String filename) {
        String path = KMLUtil.getDirectory() + File.separator;
        String result = "";
        String extensionName = ".kmz";
        if (!checkExistingFile(path + filename + extensionName)) {
            result = filename;
        } else {
            result = getFileNameWithIndex(path, filename);
        }
        return result;
    }

    public static String getFileNameWithIndex(String path, String name){
        // to prevent the directory is flushed
        String extensionName = ".kmz";
        // The export directory is created when missing, whatever path was passed in.
        File exportDir = new File(KMLUtil.getDirectory());
        if (exportDir != null && !exportDir.exists()){
            exportDir.mkdir();
        }
        // the name is matched literally, it may contain regex characters
        StringBuilder patternStr = new StringBuilder(Pattern.quote(name)).append("_\\d*\\").append(extensionName);
        // The backslash before the extension escapes its dot, so the pattern is the quoted name,
        // "_", any digits, then ".kmz".
        final String regex = patternStr.toString();
        String fname = "";

        FilenameFilter filter = new FilenameFilter(){
            public boolean accept(File dir, String filename) {
                return Pattern.matches(regex, filename);
            }
        };
        // Counting matches gives a first guess: with Trip_001.kmz and Trip_003.kmz present, idx
        // starts at 3, Trip_003 exists, so the loop moves on and returns Trip_004.
        int idx = 1;
        File dir = new File(path);
        String[] list= dir.list(filter);
        if(list!=null)
            idx = list.length +1;

        do{
            // Up to 999 the index is padded to three digits, as in Trip_007; beyond that it is
            // written in full, as in Trip_1000.
            if (idx > 999) {
                fname = String.format("%s_%d", name, idx);
            } else {
                fname = String.format("%s_%03d", name, idx);
            }
            idx++;
        }while(checkExistingFile(path + File.separator + fname +  extensionName));

        return fname;
    }

    /**
     * Same test as checkPhotoData: a non-null, non-empty path naming an existing file.
     */
    public static boolean verifyFilePath(String filepath) {
        if (filepath == null)
            return false;
        if (filepath.equalsIgnoreCase(""))
            return false;
        return (new File(filepath).exists());
    }

    /**
     * True when the active network, of any type, is in the CONNECTED state; a null context or a
     * missing service gives false.
     */
    public static boolean isWirelessEnabled(Context context){
        boolean result = false;
        if (context != null){
            ConnectivityManager conn = (ConnectivityManager)context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn != null){
                NetworkInfo info = conn.getActiveNetworkInfo();
                if(info != null && info.getState() == NetworkInfo.State.CONNECTED){
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * The generic message is used unless the name has text after trimming; the formatted message
     * then uses the name as given, surrounding spaces included.
     */
    public static String getDeleteMessage(Context context, String originalName){
        String message = context.getString(R.string.text_delete_footprint);
        if (originalName != null){
            String name = originalName.trim();
            if (!TextUtils.isEmpty(name)){
                message = String.format(context.getString(R.string.text_delete_footprint_for_name), originalName);
            }
        }
        return message;
    }

    /**
     * The file behind a picked item: a file Uri's path, or the media store's data column.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        // A file Uri already holds the path; any other scheme is looked up in the DATA column.
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        Cursor c = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        if (c == null)
            return null;
        try {
            // Column 0 is DATA, the only column requested; an empty result gives null, and the
            // cursor is closed either way.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Returns false in every case.
     */
    public static boolean isJapanProject() {
        return false;
    }
}
