/*
 * Stand-in for the phone vendor's backup framework receiver com.htc.util.backup.BackupRestoreReceiver:
 * it hands the backup app's broadcast, action and extras, to the app's backup service.
 */
package com.htc.util.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BackupRestoreReceiver extends BroadcastReceiver {

    protected abstract String getServiceClassName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, getServiceClassName());
        context.startService(service);
    }
}
