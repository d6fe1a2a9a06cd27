/*
 * Chooses an importer by file extension and gives subclasses shared duplicate handling. When
 * checkDuplicate finds an existing footprint and no blanket choice is set, it calls the confirm
 * listener and waits on this object. Another thread answers through skipAll, overwriteAll,
 * skipOnce, overwriteOnce or cancel, each setting requestState and then waking the waiter. The
 * answer must come from a thread other than the importing one, since that thread is blocked.
 */
package com.htc.android.footprints.imports;

import android.content.Context;
import android.util.Log;

import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.utils.camera.FootprintImageManager;
import com.htc.android.footprints.utils.voice.FootprintVoiceManager;
import com.htc.android.footprints.vo.Footprint;

import java.io.File;

public abstract class AbstractImportor {
	
	private static final String TAG="AbstractImportor";

	public static final String TYPE_FDB = ".fdb";
	public static final String TYPE_KMZ = ".kmz";
	public static final String TYPE_KML = ".kml";
	public static final String TYPE_JPG = ".jpg";
	public static final String TYPE_PNG = ".png";
	public static final String TYPE_BMP = ".bmp";
	public static final String TYPE_GIF = ".gif";
	
	private static final int USER = 0x0;
	private static final int SKIP_ALL = 0x10;
	private static final int OVERWRITE_ALL = 0x1;
	/**
	 * 0x11: its low bit matches OVERWRITE_ALL, so checkDuplicate treats it as overwrite, yet it
	 * equals neither blanket value, so the next duplicate asks again.
	 */
	private static final int OVERWRITE_ONCE = SKIP_ALL + OVERWRITE_ALL;
	private static final int SKIP_ONCE = 0x20;
	
	protected int requestState = 0x0;
	private OnConfirmListener mOnConfirmListener;
	private OnPorgressListener mOnPorgressListener;

	protected FootprintManager mManager;
	protected boolean isCancel;
	
	public AbstractImportor(Context context){
		mManager = FootprintManager.getInstance(context); 
		isCancel = false;
	}

	public static AbstractImportor newInstance(Context context, String filename){
		AbstractImportor importer = null;
		// Lower-cased so FILE.KMZ and file.kmz match alike; image names and any other extension
		// yield null.
		filename = filename.toLowerCase();
		if (filename.endsWith(TYPE_KMZ)) {
			importer = new KMZStrategy(context);
		} else if (filename.endsWith(TYPE_KML)) {
			importer = new KMLStrategy(context);
		} else if (filename.endsWith(TYPE_FDB)) {
			importer = new FDBStrategy(context);
		}else if (filename.endsWith(TYPE_JPG) || filename.endsWith(TYPE_PNG) || filename.endsWith(TYPE_BMP) || filename.endsWith(TYPE_GIF)){
			// image files have no importer
		}
		return importer;
	}
	
	public abstract void doImport(File src) throws Exception;
	
	protected String getVoiceDir(){
		return FootprintVoiceManager.getDirectory();
	}
	
	protected String getPhotoDir(){
		return FootprintImageManager.getDirectory();
	}
	
	protected boolean checkDuplicate(Footprint foot){
		// With no existing match the footprint is always written.
		boolean isOverwrite = true;
		if(mManager.isExistFootprint(foot)){
			if(requestState == SKIP_ALL){
				isOverwrite = false;
			}else if(requestState == OVERWRITE_ALL){
				isOverwrite = true;
			}else{
				// ask the user and block until a response arrives
				mOnConfirmListener.onConfirm(foot);
				synchronized(this){
					try{
						wait();
					}catch (InterruptedException e){
						Log.d(TAG, e.getMessage(), e);
					}
					// Only the low bit decides: OVERWRITE_ONCE 0x11 and OVERWRITE_ALL 0x1
					// overwrite, while SKIP_ONCE 0x20, SKIP_ALL 0x10 and cancel's USER 0 skip.
					isOverwrite = (requestState & OVERWRITE_ALL) == OVERWRITE_ALL;
				}
			}
		}
		return isOverwrite;
	}
	
	public void setOnConfirmListener(OnConfirmListener l){
		mOnConfirmListener = l;
	}
	
	public void setOnPorgressListener(OnPorgressListener l){
		mOnPorgressListener = l;
	}
	
	public void skipAll(){
		requestState = SKIP_ALL;
		notifyResponse();
	}
	
	public void overwriteAll(){
		requestState = OVERWRITE_ALL;
		notifyResponse();
	}
	
	public void skipOnce(){
		requestState = SKIP_ONCE;
		notifyResponse();
	}
	
	public void cancel(){
		requestState = USER;
		// USER is 0, so a waiting duplicate check resumes with skip.
		isCancel = true;
		notifyResponse();
	}
	
	public void overwriteOnce(){
		requestState = OVERWRITE_ONCE;
		notifyResponse();
	}
	

	public void notifyResponse(){
		// Holding the monitor is required for notifyAll; without it Java throws
		// IllegalMonitorStateException.
		synchronized (this){
			this.notifyAll();
		}
	}
	
	public void notifyProgress(int finished, int count){
		// Progress is dropped when no listener is set.
		if(mOnPorgressListener!=null)
		mOnPorgressListener.onProgress(finished, count);
	}
	
	public interface OnConfirmListener {
		abstract void onConfirm(Footprint foot);
	}
	
	public interface OnPorgressListener{
		abstract void onProgress(int finished, int count);
	}
}
