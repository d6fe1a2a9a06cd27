/*
 * A broadcast receiver that, when external storage is present, replaces every footprint in the
 * device database with the rows of a database file kept on the SD card. onReceive only checks
 * storage and starts a maximum-priority worker thread. That thread opens the SD copy read-only,
 * reads the footprint table in _id order into an array, then clears the device footprints through
 * FootprintManager and adds the array. Failures are logged and the device data is left as it was.
 * killProvider ends the process named footprints.provider. checkDeviceDB reports whether the
 * device database opens, has the provider's schema version and can be queried.
 */
package com.htc.android.footprints.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.htc.android.footprints.provider.FootprintContentProvider;
import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.vo.Footprint;

import java.io.File;
import java.util.List;

public class FootprintDBScanner extends BroadcastReceiver {
    private static final String TAG = "FootprintDBScanner";

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, "sync db now!");
        // Checked on the receiver's thread, so without external storage no worker thread is
        // started at all.
        final boolean hasExternal = StorageUtil.hasExternalStorage();
        /*
         * no external storage, do nothing.
         */
        if (!hasExternal)
            return;

        new Handler();
        // The copy runs off the thread that called onReceive, which returns as soon as the thread
        // starts.
        Thread dbScanThread = new Thread() {
            @Override
            public void run() {

                long startTime = SystemClock.elapsedRealtime();
                FootprintUtils.touchSDFile();

                // copy all footprints from the database on the SD card into the device database
                File file = new File(FootprintUtils.getDBPathOnSD());
                // A missing or zero-length SD file is skipped, so it cannot empty the device
                // database.
                if (file.exists() && file.length() > 0) {
                    FootprintManager manager = FootprintManager.getInstance(context);

                    SQLiteDatabase otherDb = null;
                    try {
                        // Opened read-only, so the SD copy is never changed by the sync.
                        otherDb = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                                SQLiteDatabase.OPEN_READONLY);
                        Cursor c = otherDb.query("footprint", FootprintManager.FOOTPRINT_PROJECTION,
                                null, null, null, null, "_id");
                        int footprintCount = c.getCount();
                        Footprint[] footprint = new Footprint[footprintCount];
                        // With an empty table moveToFirst fails, and neither the removal nor the
                        // add runs. With 3 rows, the loop fills indexes 0 to 2 and stops when
                        // moveToNext returns false after the third.
                        if (c != null && c.moveToFirst()) {
                            for (int i = 0; i < footprintCount; i++) {
                                footprint[i] = new Footprint();
                                FootprintManager.fillDataFromCursor(footprint[i], c);
                                if (c.moveToNext() == false)
                                    break;
                            }
                            // add now
                            manager.removeAllFootprint();
                            // All device footprints are removed before the new array is added, so
                            // the device ends up holding only the SD rows.
                            manager.addFootprint(footprint);
                        }
                        c.close();
                    } catch (Exception e) {
                        // Any failure is logged and ends the sync; the finally block still closes
                        // the SD database.
                        Log.e(TAG, e.getMessage(), e);
                    } finally {
                        if (otherDb != null) {
                            otherDb.close();
                        }
                    }
                }

                // elapsedRealtime is monotonic, so wall-clock changes cannot skew the logged
                // duration.
                Log.d(TAG, "db sync=>" + (SystemClock.elapsedRealtime() - startTime) + "ms");
            }
        };

        dbScanThread.setPriority(Thread.MAX_PRIORITY);
        dbScanThread.start();
    }

    private void killProvider(Context context) {
    	ActivityManager activityManager = (ActivityManager) context
    			.getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RunningAppProcessInfo> appList = activityManager.getRunningAppProcesses();
    	for (ActivityManager.RunningAppProcessInfo appInfo : appList) {
    		// Matches the process name exactly, kills the first match and stops looking.
    		if (appInfo.processName.equals("footprints.provider")) {
    			android.os.Process.killProcess(appInfo.pid);
    			Log.i(TAG, "kill footprints provider!");
    			break;
    		}
    	}

    }

    private boolean checkDeviceDB(Context context) {
        SQLiteDatabase dbOnDevice = null;
        try {
            File dbFile = context.getDatabasePath("footprints.db");
            dbOnDevice = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            // A version mismatch is raised as an SQLiteException so it takes the same catch path
            // and yields false.
            if (dbOnDevice.getVersion() != FootprintContentProvider.DATABASE_VERSION)
                throw new SQLiteException("different version");

            Cursor currentCursor = dbOnDevice.query("footprint",
                    new String[] { "_id" }, null, null, null, null, "_id" + " limit " + 1);
            if (currentCursor != null)
                currentCursor.close();
            currentCursor = dbOnDevice.query("category",
                    new String[] { "keyword" }, null, null, null, null, "keyword" + " limit " + 1);
            if (currentCursor != null)
                currentCursor.close();
        } catch (SQLiteException e) {
            Log.w(TAG, e.getMessage(), e);
            return false;
        } finally {
            if (dbOnDevice != null) {
                dbOnDevice.close();
            }
        }
        // True only when the database opened, the version matched and both probe queries
        // succeeded.
        return true;
    }
}
