/*
 * Stand-in for the phone vendor's backup framework service com.htc.util.backup.BackupRestoreService.
 * The vendor's backup app starts it with ACTION_BACKUP, or with ACTION_RESTORE and the extras
 * model, version and filename of a backed-up file; the stand-in drives the hooks an app overrides:
 * initBackup, then determineAction and, for CONVERT, convertData.
 */
package com.htc.util.backup;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public abstract class BackupRestoreService extends Service {
    private static final String TAG = "BackupRestoreService";
    public static final String ACTION_BACKUP = "com.htc.util.backup.action.BACKUP";
    public static final String ACTION_RESTORE = "com.htc.util.backup.action.RESTORE";

    public enum ActionType { CONVERT, SKIP }

    /** The version of the app being backed up or restored into. */
    protected String mVersion;
    /** Folders whose files the backup app copies along with the app's data. */
    protected final ArrayList<String> mExtraFolders = new ArrayList<String>();

    public abstract void initBackup();

    public abstract ActionType determineAction(String model, String version, String filename) throws Exception;

    public abstract void convertData(String model, String version, String filename);

    public void addExtraFolder(String path) {
        mExtraFolders.add(path);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            mVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            mVersion = "0";
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        try {
            if (ACTION_BACKUP.equals(action)) {
                mExtraFolders.clear();
                initBackup();
            } else if (ACTION_RESTORE.equals(action)) {
                String model = intent.getStringExtra("model");
                String version = intent.getStringExtra("version");
                String filename = intent.getStringExtra("filename");
                if (determineAction(model, version, filename) == ActionType.CONVERT) {
                    convertData(model, version, filename);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "backup action " + action + " failed", e);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
