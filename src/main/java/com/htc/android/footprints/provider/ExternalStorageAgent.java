/*
 * Keeps a SQLite copy of footprints on external storage and syncs it with the app's internal
 * database as the card comes and goes. One shared instance, built on the first instance() call,
 * creates the hidden .footprints folders and the external table, then registers a receiver for
 * media broadcasts. On a mount whose data contains "sdcard", mergeData copies rows whose pic_path
 * lies under the external .footprints folder into the internal database; on unmount, splitData
 * deletes internal rows whose pic_path contains "sdcard". Both need setInternalDB to have been
 * called first, run on their own threads, and notify observers of the footprint content URI when
 * done.
 */
package com.htc.android.footprints.provider;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.htc.android.footprints.utils.FootprintConstant;
import com.htc.android.footprints.utils.StorageUtil;
import com.htc.android.footprints.vo.Footprint;

import java.io.File;
import java.util.ArrayList;

public class ExternalStorageAgent {

    private static ExternalStorageAgent mInstance = null;
    private static final String TAG = "ExternalStorageAgent";
    private static final String EXTERNAL_DB = FootprintConstant.EXTERNAL_STORAGE + "/.footprints/footprints.db";
    private static final Uri FOOTPRINT_URI = Uri.parse("content://com.htc.android.footprints.provider.FootprintContentProvider");
    private static final String TABLE = "footprint";
    /**
     * The provider URI with the table name appended as a path segment; observers of it are
     * notified after every merge or split.
     */
    private static final Uri BaseURI = Uri.withAppendedPath(FOOTPRINT_URI, TABLE);

    private BroadcastReceiver mReceiver;
    private Context mContext = null;
    /**
     * Set from outside through setInternalDB; merge and split return early while it is null.
     */
    private SQLiteDatabase mInternalDB = null;  
    
    private ExternalStorageAgent() {
        
    }

    /**
     * Only the first call's context is kept; later calls return the same instance whatever context
     * they pass. The first call runs init, so it may touch external storage on the calling thread.
     */
    public static ExternalStorageAgent instance(Context context) {
        if (mInstance == null) {
            mInstance = new ExternalStorageAgent();
            mInstance.mContext = context;
            mInstance.init();
        }
        return mInstance;
    }

    public void touchStorageFolderNonthread() {
        String realPath = FootprintConstant.EXTERNAL_STORAGE;
        // Parents come before children because mkdir creates a single level and would fail for
        // thumbnails or voices if .footprints were missing.
        File[] files = new File[] {
                new File(realPath + "/.footprints"),
                new File(realPath + "/.footprints/thumbnails"),
                new File(realPath + "/.footprints/voices") };
        for (File file : files) {
            if (!file.exists())
                file.mkdir();
        }
        // Opens the database, creating it if needed, and ensures the table exists; errors are only
        // logged.
        try {
            SQLiteDatabase externalDB = SQLiteDatabase.openDatabase(EXTERNAL_DB, null,
                    SQLiteDatabase.CREATE_IF_NECESSARY);
            if (externalDB != null) {
                createTable(externalDB);
            } else {
                Log.e(TAG, "mExternalDB = null");
            }     
            externalDB.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString() );
        }

    }

    /**
     * Does the same work on a low-priority background thread and returns before the folders or
     * table exist.
     */
    public void touchStorageFolder() {

        Thread thread = new Thread(new Runnable() {

            public void run() {
                touchStorageFolderNonthread();
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

    }

    /**
     * Folder and table setup is skipped when there is no external storage, but the receiver is
     * registered either way.
     */
    private void init() {
        Log.d(TAG, "init     " + this);
        if (StorageUtil.hasExternalStorage())
            touchStorageFolderNonthread();

        createReceiver();
    }

    @Override
    protected void finalize() throws Throwable {
        // Undoes the registration made in createReceiver, using the same stored context.
        mContext.unregisterReceiver(mReceiver);
        super.finalize();
    }

    public void createTable(SQLiteDatabase externalDB) {
        Log.d(TAG, "ExternalStorageAgent createTable");
        // IF NOT EXISTS means repeated calls leave an existing table and its rows untouched.
        externalDB.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id"
                + " integer primary key autoincrement,name TEXT NOT NULL,tel"
                + " TEXT,addr TEXT,comment TEXT,category"
                + " TEXT,create_time LONG NOT NULL,latitude INTEGER NOT NULL,"
                + "longitude INTEGER NOT NULL,site TEXT,rate"
                + " INTEGER,drawable_id LONG,version INTEGER,"
                + "audio_path TEXT,pic_path TEXT,accuracy"
                + " INTEGER NOT NULL,pic_name TEXT,audio_name TEXT,"
                + "audio_length float,short_date TEXT" + ");");
    }

    public SQLiteDatabase getExternalDB() {
        // Opens read-write without creating, so the file must already exist; the caller owns the
        // returned handle and must close it.
        return SQLiteDatabase.openDatabase(EXTERNAL_DB, null, SQLiteDatabase.OPEN_READWRITE);
    }
    
    public void setInternalDB(SQLiteDatabase internalDB) {
        mInternalDB = internalDB;    
    }

    /**
     * Returns only rows whose pic_path starts with the external .footprints folder, e.g. a photo
     * path in that folder matches; rows with any other or a null pic_path are left out. Each row
     * is read with FootprintManager's projection and fill method, so those two must agree.
     */
    public ArrayList<Footprint> getAllExternalData(SQLiteDatabase externalDB) {
        ArrayList<Footprint> list = new ArrayList<Footprint>();
        String where = "pic_path LIKE '" + FootprintConstant.EXTERNAL_STORAGE + "/.footprints/%'";
        Cursor cursor = externalDB.query(TABLE, FootprintManager.FOOTPRINT_PROJECTION, where, null, null, null, null);       
        while (cursor.moveToNext()) {
            Footprint footprint = new Footprint();
            FootprintManager.fillDataFromCursor(footprint, cursor);
            list.add(footprint);
        }
        cursor.close();
        return list;
    }
       
    public void mergeData() {   
        // Returns at once when no internal database is set, or when no external storage is
        // present.
        if(mInternalDB == null) {
            Log.e(TAG, "mergeData     " + mInternalDB);
            return;
        }
              
        if (StorageUtil.hasExternalStorage()) {
            Thread thread = new Thread() {

                @Override
                public void run() {
                    long currtime = SystemClock.elapsedRealtime();
                    
                    File touch = new File(EXTERNAL_DB);
                    // With no external database file yet, it only schedules folder and table
                    // creation and merges nothing this time.
                    if (!touch.exists()) {
                        Log.e(TAG, "no db, do touch");
                        touchStorageFolder();
                        return;
                    }
                    
                    SQLiteDatabase externalDB = SQLiteDatabase.openDatabase(EXTERNAL_DB, null, SQLiteDatabase.OPEN_READWRITE);
                    if (externalDB == null) {
                        Log.e(TAG, "mergeData external db = null");
                        return;
                    }
                    ArrayList<Footprint> list = getAllExternalData(externalDB);
                    Log.d(TAG, "list size  = " + list.size());
                    // All inserts share one transaction, marked successful only if the loop
                    // finishes, so an exception rolls back every row inserted in this run.
                    mInternalDB.beginTransaction();
                    try {
                        for (Footprint footprint : list) {
                            ContentValues values = new ContentValues();                          
                            footprint.setID(-1);
                            FootprintManager.fillValueFromFootprint(values, footprint);                          
                            // Rows that fail checkContentValues are skipped without stopping the
                            // merge.
                            if (FootprintManager.checkContentValues(values)) { 
                                Log.i(TAG, "inster to internal      " + footprint.mName);
                                mInternalDB.insert(TABLE, null, values);                              
                            }
                        }
                        mInternalDB.setTransactionSuccessful();
                    } catch (Exception e) {
                        Log.e(TAG, "mergeData exception");
                        e.printStackTrace();
                    } finally {
                       // The external handle is closed and the transaction ended whether or not
                       // the loop threw.
                       externalDB.close();
                       mInternalDB.endTransaction();
                       
                    }
                    
                    // Observers are notified even after a rolled-back merge.
                    mContext.getContentResolver().notifyChange(BaseURI, null);
                    Log.d(TAG, "db sync=>" + (SystemClock.elapsedRealtime() - currtime) + "ms");
                }
            };
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

    public void splitData() {
        if(mInternalDB == null) {
            Log.e(TAG, "splitData     " + mInternalDB);
            return;
        }
        
        Thread thread = new Thread() {

            @Override
            public void run() {
                long currtime = SystemClock.elapsedRealtime();

                // Matches "sdcard" anywhere in pic_path, a wider test than the folder prefix used
                // when merging.
                String where = "pic_path LIKE '%sdcard%'";
                // Runs without a transaction and without checking for external storage, then
                // notifies observers.
                mInternalDB.delete(TABLE, where, null);
                mContext.getContentResolver().notifyChange(BaseURI, null);
                Log.d(TAG, "db sync=>" + (SystemClock.elapsedRealtime() - currtime) + "ms");
            }
        };
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    private void createReceiver() {
        mReceiver = new BroadcastReceiver() {
            // Merge and split run only when the data URI contains "sdcard"; the shared,
            // storage-low and storage-ok actions only log or do nothing.
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    Log.v(TAG, "ACTION_MEDIA_MOUNTED         " + intent.getData().toString());  
                    if(intent.getData().toString().contains("sdcard"))
                        mergeData();
                } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    Log.v(TAG, "ACTION_MEDIA_UNMOUNTED       " + intent.getData().toString());
                    
                    if(intent.getData().toString().contains("sdcard"))
                        splitData();
                } else if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
                    Log.v(TAG, "ACTION_MEDIA_SHARED       " + intent.getData().toString());
                } else if (action.equals(Intent.ACTION_DEVICE_STORAGE_LOW)) {
                    
                } else if (action.equals(Intent.ACTION_DEVICE_STORAGE_OK)) {
                    
                }
            }
        };
        mContext.registerReceiver(mReceiver, initFilter());
    }

    private IntentFilter initFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        // Media actions carry the mount point as a file URI, which onReceive reads with getData,
        // so the filter requires the file scheme.
        filter.addDataScheme("file");
        return filter;
    }
}
