package com.htc.android.footprints.utils.voice;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Locates and checks external storage for voice recordings, and wraps content queries.
 */
public class FootprintVoiceManager {

    private static final boolean DEBUG = true;
    private static final String TAG = "FootprintImageManager";
    
    private static FootprintVoiceManager sInstance = null;
    
    static final String MIME_TYPE = "audio/amr";
    
    public static FootprintVoiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new FootprintVoiceManager();
        }
        return sInstance;
    }
    
    /**
     * Hidden dot directory under the external storage root. checkFsWritable builds the same path
     * and must stay in sync with it.
     */
    public static String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/.footprints/voices";
    }
    
    private static boolean checkFsWritable() {
        // Create a temporary file to see whether a volume is really writeable.
        // It's important not to put it in the root directory which may have a
        // limit on the number of files.
        String directoryName = Environment.getExternalStorageDirectory().toString() + "/.footprints/voices";
        File directory = new File(directoryName);
        if (!directory.isDirectory()) {
            if (!directory.mkdirs()) {
                return false;
            }
        }
        File f = new File(directoryName, ".probe");
        try {
            // Remove stale file if any
            if (f.exists()) {
                f.delete();
            }
            // createNewFile returns false when the file already exists, which is why a stale probe
            // is removed first.
            if (!f.createNewFile())
                return false;
            f.delete();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Returns Whether there is external storage media and it is writable.
     */
    public static boolean hasStorage() {
        return hasStorage(true);
    }

    /**
     * Returns Whether there is external storage media. Optionally check if the
     * media is writable.
     */
    public static boolean hasStorage(boolean requireWriteAccess) {
        // A read-only mount counts as storage only when write access is not required.
        boolean retVal = false;
        String state = Environment.getExternalStorageState();
        if (DEBUG) Log.d(TAG, "state is " + state);

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (requireWriteAccess) {
                boolean writable = checkFsWritable();
                if (DEBUG) Log.d(TAG, "writable is " + writable);
                retVal = writable;
            } else {
                retVal = true;
            }
        } else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            retVal = true;
        }
        return retVal;
    }
    
    /**
     * Returns null when there is no ContentResolver or the provider throws
     * UnsupportedOperationException. Callers must handle null and close any cursor returned.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor query = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return null;
            }
            query = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
            
        } catch (UnsupportedOperationException ex) { 
        }
        return query;
    }
    
}
