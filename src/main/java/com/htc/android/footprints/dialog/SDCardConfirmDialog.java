/*
 * Shows a storage-status message in a dialog-styled activity and waits for external storage to
 * appear. When it does, the activity starts the reset intent and finishes. This happens at once on
 * resume if storage is already present, or two seconds after a mount event if the storage watcher
 * reports one first. The message comes from the DATA extra and also chooses the icon.
 */
package com.htc.android.footprints.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.android.footprints.R;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.utils.StorageUtil;

public class SDCardConfirmDialog extends Activity {
	private TextView	msgText;
	private ImageView mIcon;
	private StorageUtil mStorageUtil;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sd_confirm_dialog);
        msgText  = (TextView) findViewById(R.id.msg_text);
        
        // The DATA extra must be present, because the message is compared below to pick the icon.
        String msg = getIntent().getStringExtra( "DATA" );        
        
        msgText.setText( msg );
        
        mIcon = (ImageView) findViewById(R.id.icon);
        // The sender must pass exactly the text_mounted string to get the mounted icon; any other
        // text gets the unmounted one.
        if (msg.equals(getResources().getString(R.string.text_mounted))){
        	// Framework drawable for a mounted storage
        	mIcon.setImageResource(33685961);
        }else{
        	// Framework drawable for an unmounted storage
        	mIcon.setImageResource(33685963);
        }

        mStorageUtil = new StorageUtil(this.getApplicationContext());
        
        mStorageUtil.setOnChangeStorageListener(new StorageUtil.OnChangeStorageListener() {
			public void onStorageChanged(int code) {
				// Only a mount with external storage actually available counts. The watcher is
				// closed first so no further events arrive, then the restart waits 2000 ms.
				if (code == StorageUtil.STATUS_MOUNTED && StorageUtil.hasExternalStorage()) {

					mStorageUtil.closeStorageUtil();
					
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							startActivity(FootprintUtils.getResetIntent());
							finish();
						}
					}, 2000);

				}
			}
		});

        mStorageUtil.startStorageUtil();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Handles storage that is already present when the activity returns to the foreground,
    	// which the change listener would not report.
    	if(StorageUtil.hasExternalStorage()){
			startActivity(FootprintUtils.getResetIntent());
			finish();
		}
    }

    @Override
	protected void onDestroy() {
		mStorageUtil.closeStorageUtil();
		mStorageUtil = null;
		super.onDestroy();
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean finish = false;

		switch (keyCode) {

		// Back closes this activity without restarting the app; other keys return false and are
		// left unhandled.
		case KeyEvent.KEYCODE_BACK:
			finish = true;
			finish();
			break;

		}

		if (finish) {
			return true;
		} else {
			return false;
		}
	}
}
