/*
 * Callbacks for an import's lifecycle: preparation, progress by total and index, success, failure
 * and per-footprint confirmation.
 */
package com.htc.android.footprints.imports;

import com.htc.android.footprints.vo.Footprint;

public interface OnImportingListener {
	public void prepare();
	public void onProgress(int total, int idx);
	public void onSuccess();
	public void onFail(Throwable t);
	public void onConfirm(Footprint f);
}
