/*
 * Callbacks for export progress, KML generation stages, and final success or failure.
 */
package com.htc.android.footprints.export;

import java.io.File;

public interface OnExportingListener {
	
	void onProgressFile(int n, int total);

	void onSuccess(File file);

	void onFail(Throwable e);
	
	void onFinishKML();
	
	void onGenerateKML();

}
