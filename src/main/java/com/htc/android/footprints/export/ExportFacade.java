/*
 * Starts and binds a local export service and forwards export requests to it. Binding is
 * asynchronous, so a request made before the connection exists is saved as a runnable and posted
 * from onServiceConnected. The listener is likewise stored and handed to the service on connect.
 * Callers run doExport, may cancel, and end with finish, which unbinds and stops the service.
 */
package com.htc.android.footprints.export;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.htc.android.footprints.kml.KMLUtil;
import com.htc.android.footprints.service.ExportService;
import com.htc.android.footprints.utils.FootprintConstant;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.vo.Footprint;

import java.io.File;

public class ExportFacade {
	
	private ExportService mExportService;
	private OnExportingListener mExportingListener;
	private Runnable exportRunnable;

	private File lastKMZ;
	
	public void setLastExportKMZ(File file){
		lastKMZ = file;
	}
	
	public File getLastExportKMZ(){
		return lastKMZ;
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mExportService = ((ExportService.LocalBinder) service).getService();
			mExportService.setOnExportingListener(mExportingListener);
			
			// run an export that was requested before the service was bound, once
			if ( exportRunnable != null ){
				// Posted rather than run inline, so the export starts after this callback returns;
				// clearing the field stops a later reconnection from repeating it.
				new Handler().post(exportRunnable);
				exportRunnable = null;
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mExportService.setOnExportingListener(null);
			mExportService = null;
		}
	};
	
	public void doExport(final Context context, final String additionName, final Footprint footPrint){
		if ( footPrint == null || TextUtils.isEmpty(footPrint.mName)){
			return ;
		}
		String fileName = FootprintUtils.getSingleExportedFileName(context, footPrint.mName);
		// Wraps the single footprint in a one-element array and delegates to the array overload.
		doExport(context, KMLUtil.getOutputFile(fileName), new Footprint[]{footPrint});
	}
	
	public void doExport(final Context context, final String additionName, final Footprint[] footPrintArray){
		
		// The context must be an Activity because of this cast; when storage is short nothing is
		// started and no listener is called.
		if ( FootprintUtils.isStorageEnough( (Activity) context, FootprintConstant.EXPORT_UNIT_SIZE ) ){
				
			// Started explicitly because bind passes flag 0, which does not create the service;
			// the binding attaches to this started instance.
			context.getApplicationContext().startService(new Intent(context, ExportService.class));
			
			bind(context);
			
			if(mExportService != null){
				mExportService.exportKMZ(context, additionName, footPrintArray, mExportingListener);
			}else{
				// Not yet connected: only the most recent pending request survives, since each
				// call replaces the runnable.
				exportRunnable = new Runnable(){

					@Override
					public void run() {
						mExportService.exportKMZ(context, additionName, footPrintArray, mExportingListener);
					}

				};
			}
		}
	}
	
	public void finish(Context context){
		Context appCtx = context.getApplicationContext();
		
		unBind(appCtx);
		
		appCtx.stopService(new Intent(appCtx, ExportService.class));
	}
	
	public void bind(Context context){
		context.getApplicationContext().bindService(new Intent(context, ExportService.class), mConnection, 0);
	}
	
	private void unBind(Context context){
		// Dropping the pending request means an export asked for before connection never runs
		// after finish.
		exportRunnable = null;
		if ( mExportService != null){
			mExportService.setOnExportingListener(null);
		}
		context.unbindService(mConnection);
		mExportService = null;
	}
	
	public void setOnExportingListener(OnExportingListener listener){
		if ( mExportService != null){
			mExportService.setOnExportingListener(listener);
		}
		// Stored even when disconnected, so onServiceConnected can hand it to the service later.
		this.mExportingListener = listener;
	}
	
	public void cancel(Context context){
		if ( mExportService != null){
			mExportService.cancel();
		}
	}
	
}
