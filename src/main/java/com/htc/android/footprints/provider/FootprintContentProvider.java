/*
 * Acts as the single content provider for the app's SQLite database and forwards each request to a
 * sub-provider chosen by the first path segment of the URI. onCreate registers the category and
 * footprint sub-providers and opens the database through DatabaseHelper, which asks each
 * sub-provider to create its tables when the file is first created. It then hands the shared
 * handle to every sub-provider, and it swaps that handle again on a replace broadcast or when the
 * handle is found closed. Writes notify observers of the URI. A content observer on the footprint
 * URI debounces changes before copying the database files to external storage and broadcasting a
 * data-changed intent.
 */
package com.htc.android.footprints.provider;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.htc.android.footprints.utils.FootprintConstant;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.utils.StorageUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class FootprintContentProvider extends ContentProvider {
    public static final String AUTHORITIES = "com.htc.android.footprints.provider.FootprintContentProvider";
    public static final String DATABASE_NAME = "footprints.db";
    public static final String SHM_NAME = "-shm";
    public static final String WAL_NAME = "-wal";
    public static final int DATABASE_VERSION = 36;

    private SQLiteDatabase mDataBase;
    private static final String TAG = "FootprintContentProvider";
    private HashMap<Uri, ISubProvider> mSubProviderMap = new HashMap<Uri, ISubProvider>();
    private BroadcastReceiver mDBReplaceReceiver;
    private Handler mHandler;

    @Override
    public boolean onCreate() {
        Log.d(TAG, "provider onCreate");
        // Sub-providers must be registered before the helper opens the database, because
        // DatabaseHelper.onCreate iterates this map to build the tables.
        registerSubProvider(new CategoryProvider());
        registerSubProvider(new FootprintsProvider());

        DatabaseHelper databaseHelper = new DatabaseHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        try {
            mDataBase = databaseHelper.getWritableDatabase();
        } catch (SQLiteFullException ex) {
            ex.printStackTrace();
            return false;
        }

        Iterator<ISubProvider> it = mSubProviderMap.values().iterator();
        while (it.hasNext()) {
            it.next().setDB(mDataBase);
        }

        // Prepares a looper when the calling thread has none, so the Handler created below has a
        // message queue to bind to.
        boolean needsLooper = Looper.myLooper() == null;
        if(needsLooper)
            Looper.prepare();
        mHandler = new Handler();
        // The true flag also delivers changes on descendant URIs, such as a row URI under the
        // footprint table.
        getContext().getContentResolver().registerContentObserver(FootprintsProvider.FootprintColumns.CONTENT_URI, true, 
                new ContentObserver(mHandler) {
                    //if mobile has sd card, push the db file to SD
                    @Override
                    public void onChange(boolean selfChange) {
                        if (!selfChange) {
                            //copy db file to external sd
                            mHandler.removeCallbacks(copyDBToSDRunnable);
                            mHandler.postDelayed(copyDBToSDRunnable, 500);
                            
                            //broadcast dataChanged
                            mHandler.removeCallbacks(dataChangedRunnable);
                            mHandler.postDelayed(dataChangedRunnable, 550);
                        }
                    } });
        if(needsLooper)
            Looper.loop();
        dataChangedRunnable = new DataChangedRunnable(getContext());

        mDBReplaceReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "db replaced");
                // The old handle is closed only after every sub-provider holds the new one, so
                // none of them is left pointing at a closed handle.
                SQLiteDatabase oldDb = mDataBase;
                DatabaseHelper databaseHelper = new DatabaseHelper(getContext(), DATABASE_NAME,
                        null, DATABASE_VERSION);
                mDataBase = databaseHelper.getWritableDatabase();
                Iterator<ISubProvider> it = mSubProviderMap.values().iterator();
                while (it.hasNext()) {
                    it.next().setDB(mDataBase);
                }
                oldDb.close();
                // Tells observers of DB_Replace_URI that the database was reopened.
                getContext().getContentResolver().notifyChange(FootprintConstant.DB_Replace_URI, null);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FootprintConstant.BROADCAST_DB_REPLACE);
        getContext().registerReceiver(mDBReplaceReceiver, intentFilter);
        
        // Reports success only when a database handle was obtained.
        return mDataBase != null;
    }

    @Override
    public String getType(Uri url) {
        ISubProvider subProvider = getISubProvider(url);
        // Unknown URIs give null here instead of an exception, unlike the other operations.
        return subProvider == null ? null : subProvider.getType(url);
    }

    @Override
    public Uri insert(Uri url, ContentValues values) {
        ISubProvider subProvider = getISubProvider(url);
        if (subProvider == null) {
            throw new IllegalArgumentException("Unknown URL " + url);
        } else {
            Uri uri = subProvider.insert(url, values);
            // a refused row gives no Uri and changes nothing
            if (uri != null)
                getContext().getContentResolver().notifyChange(uri, null);

            return uri;
        }
    }

    /**
     * Inserts directly into the table picked by the sub-provider's class, bypassing the
     * sub-provider's insert and its key checks. Rows whose insert returns -1 are skipped and not
     * counted. All rows share one transaction and commit together, and observers get one
     * notification for the whole batch. An unknown URI returns 0 rather than throwing.
     */
    @Override
    public int bulkInsert(Uri url, ContentValues[] values) {
        ISubProvider subProvider = getISubProvider(url);
        String table = null;
        if (subProvider instanceof FootprintsProvider)
        {
            table = FootprintsProvider.TABLE;
        }
        else if (subProvider instanceof CategoryProvider )
        {
            table = CategoryProvider.TABLE;
        }
        if (table == null)
        {
            return 0;
        }
        mDataBase.beginTransaction();
        try
        {
            int count = 0;
            for(ContentValues initialValues : values)
            {
                if (mDataBase.insert(table, null, initialValues) != -1)
                    count++;
            }
            mDataBase.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(url, null);
            return count;
        }
        finally
        {
            // endTransaction rolls the batch back if an exception skipped
            // setTransactionSuccessful.
            mDataBase.endTransaction();
        }
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        ISubProvider subProvider = getISubProvider(url);
        if (subProvider == null) {
            throw new IllegalArgumentException("Unknown URL " + url);
        } else {
            int rows = subProvider.delete(url, where, whereArgs);
            // Observers are notified even when no row was deleted.
            getContext().getContentResolver().notifyChange(url, null);
            return rows;
        }
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        ISubProvider subProvider = getISubProvider(uri);
        if (subProvider == null) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        } else {
            int rows = subProvider.update(uri, values, where, whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return rows;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        ISubProvider subProvider = getISubProvider(uri);
        if (subProvider == null) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        } else {
            Cursor cookedCursor = subProvider.query(uri, projection, selection,
                    selectionArgs, sortOrder);
            // Ties the cursor to the request URI, so content observers registered through the
            // cursor hear later notifyChange calls on that URI.
            cookedCursor.setNotificationUri(getContext().getContentResolver(),
                    uri);
            return cookedCursor;
        }
    }

    private void registerSubProvider(ISubProvider subProvider) {
        subProvider.setContext(getContext());
        // A later sub-provider with the same base URI would replace the earlier one in the map.
        mSubProviderMap.put(subProvider.getBaseURI(), subProvider);
    }

    private ISubProvider getISubProvider(Uri uri) {
        Uri appUri = null;
        String uriTemp = uri.toString();
        String[] strArray = uriTemp.split("/");
        if (strArray.length > 3) {
            appUri = Uri.parse(strArray[0] + "//" + strArray[2] + "/"+ strArray[3]);
        } else {
            appUri = uri;
        }
        
        // Reopens the database and hands the new handle to every sub-provider when the current one
        // has been closed, so each operation routed through here gets an open database.
        if(!mDataBase.isOpen()){
            DatabaseHelper databaseHelper = new DatabaseHelper(getContext(), DATABASE_NAME,
                    null, DATABASE_VERSION);
            mDataBase = databaseHelper.getWritableDatabase();
            Iterator<ISubProvider> it = mSubProviderMap.values().iterator();
            while (it.hasNext()) {
                it.next().setDB(mDataBase);
            }
        }
        return mSubProviderMap.get(appUri);
    }
    
    private class DatabaseHelper extends SQLiteOpenHelper 
    {
        public DatabaseHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Iterator<ISubProvider> it = mSubProviderMap.values().iterator();
            while(it.hasNext())
            {
                it.next().onCreate(db);
            }
        }

        /**
         * Empty, so a version change leaves existing tables and data untouched.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
        
    }
    
    /**
     * Runs on mHandler's thread and only starts the copy; the file work happens in DBCopyTask off
     * that thread.
     */
    private Runnable copyDBToSDRunnable = new Runnable() 
    {
        @Override
        public void run() {
            //if mobile has sd card, push the db file to SD
            Log.d(TAG, "db onChange sync to SD!");
            if(StorageUtil.hasExternalStorage()){
                new DBCopyTask().execute();
            }
        }
    
    };
    
    private class DBCopyTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            FootprintUtils.touchSDFile();
            // Copies the main file together with its -shm and -wal companions, because with
            // write-ahead logging recent changes can still sit in the -wal file rather than the
            // main file.
            File copyToDB = new File(StorageUtil.getFootprintStorageDirectory() + File.separator + DATABASE_NAME);
            File copyToSHM = new File(StorageUtil.getFootprintStorageDirectory() + File.separator + DATABASE_NAME + SHM_NAME);
            File copyToWAL = new File(StorageUtil.getFootprintStorageDirectory() + File.separator + DATABASE_NAME + WAL_NAME);
            FootprintUtils.copyFile(new File(mDataBase.getPath()), copyToDB);
            FootprintUtils.copyFile(new File(mDataBase.getPath() + SHM_NAME), copyToSHM);
            FootprintUtils.copyFile(new File(mDataBase.getPath() + WAL_NAME), copyToWAL);
            return null;
        }
        
    }
    
    /**
     * Sends the Footprints.dataChanged broadcast from the context it was given. The observer
     * schedules it 50 ms after the copy.
     */
    public class DataChangedRunnable implements Runnable
    {
        private Context mContext;
        public DataChangedRunnable(Context context)
        {
            mContext = context;
        }
    
        @Override
        public void run() {
            mContext.sendBroadcast(new Intent("Footprints.dataChanged"));
        }
    }
    /**
     * Created in onCreate, after the observer is registered.
     */
    private DataChangedRunnable dataChangedRunnable = null;

}
