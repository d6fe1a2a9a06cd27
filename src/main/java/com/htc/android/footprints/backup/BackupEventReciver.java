/*
 * Gives its base receiver class the fully qualified name of FootprintRestoreService, the service
 * in this package that writes and reads the footprint backup file.
 */
package com.htc.android.footprints.backup;

import com.htc.util.backup.BackupRestoreReceiver;

public class BackupEventReciver extends BackupRestoreReceiver {
	
	@SuppressWarnings("unused")
	private static final String TAG = "BackupEventReciver"; 

	@Override
	protected String getServiceClassName() {
		return "com.htc.android.footprints.backup.FootprintRestoreService";
	}
}
