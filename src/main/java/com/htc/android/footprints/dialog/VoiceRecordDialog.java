/*
 * Records a voice clip in a dialog-styled activity and returns its path and name to the caller.
 * The record button switches the Recorder between idle and recording, and holds audio focus and
 * keeps the screen on while recording. The recorder's state callbacks redraw the button and start
 * a timer that repeats every 500 ms, moves the progress bar and stops at the time limit. That
 * limit comes from free storage, capped at 60 seconds, and is recomputed on storage events; a
 * status code above STATUS_MOUNTED ends the dialog without saving. Save, Cancel and Back stop any
 * recording and set the activity result.
 */
package com.htc.android.footprints.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.android.footprints.R;
import com.htc.android.footprints.utils.FootprintConstant;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.utils.StorageUtil;
import com.htc.android.footprints.utils.voice.Recorder;
import com.htc.widget.HtcAlertDialog;

/**
 * It is a dialog to record voice into a file.
 *
 */
public class VoiceRecordDialog extends Activity implements View.OnClickListener{
    private static final String TAG = "VoiceRecordDialog";    
    
    /**
     * Milliseconds between timer refreshes, so the counters update twice a second.
     */
    private static final int UPDATE_UI_INTERVAL = 500;

    // View
    private ProgressBar mProgress;
    private TextView mDurationCount;
    private TextView mCurrentCount;
    private RelativeLayout mNavbarLayout;
    
    private Button mSaveButton;
    private Button mCancelButton;
    private Button mRecordButton;
    
    // Local
    private Recorder mRecorder;
    /**
     * Becomes true once recording starts over a file passed in by path; cancelling then deletes
     * that file and returns RESULT_OK instead of RESULT_CANCELED.
     */
    private boolean mOverwriteInputFile = false;
    private String mVoiceFilePath = null;
    private String mErrorMessage = null;
    private StorageUtil mStorageUtil = null;
    private Handler mHandler = new Handler();
    /**
     * Changed only through onStateChanged; it decides whether the record button starts or stops,
     * and whether the timer keeps running.
     */
    private int mCurrentStatus = Recorder.IDLE_STATE;
    /**
     * Limit in seconds: -1 until calRecordingTime first runs, 0 when no space is free, otherwise 1
     * to 60.
     */
    private long mRemainingTime = -1;
    private AudioManager mAudioManager = null;
    /**
     * Focus changes are ignored; this object exists so the same listener is passed to both
     * requestAudioFocus and abandonAudioFocus.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener(){
    	  public void onAudioFocusChange(int focusChange) {
    	  }       
     };
    
    // Dialog IDs
    private static final int ERROR_MESSAGE_DIALOG = 0;
  
    // Updates the timer on the UI.
    private Runnable mUpdateTimer = new Runnable() {
        public void run() { 
        	updateTimerView(); 
        }
    };
    
    /**
     * Application entry point.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.voice_record_dialog);
        // With no path, the Recorder is built without one; with a path, the Recorder is given that
        // file.
        mVoiceFilePath = getIntent().getStringExtra( "EXTRA_VOICE_FILE_PATH" );
        init();
    }

    @Override
    public void onPause() {
        // Leaving the screen ends an active recording the same way the stop button does, so Save
        // is enabled on return.
        if (mCurrentStatus == Recorder.RECORDING_STATE) {
            mRecorder.stopRecording();
            mAudioManager.abandonAudioFocus(audioFocusListener);
            setSaveButtonEnabled(true);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        super.onPause();
    }
    
    @Override
    public void onDestroy() {
	    	if (mStorageUtil != null)
	    		mStorageUtil.closeStorageUtil();
	    	
	    	super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        // Applies the button width from resources again after a configuration change, since the
        // activity is not recreated and the dimension can differ by configuration.
        int width = getResources().getDimensionPixelSize( R.dimen.dialog_button_width );
        RelativeLayout.LayoutParams paramsSave = (RelativeLayout.LayoutParams)mSaveButton.getLayoutParams();
        RelativeLayout.LayoutParams paramsCancel = (RelativeLayout.LayoutParams)mCancelButton.getLayoutParams();
        paramsSave.width = width;
        paramsCancel.width = width;
        mNavbarLayout.requestLayout();
        super.onConfigurationChanged(newConfig);
    }

    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only ERROR_MESSAGE_DIALOG is built; any other id returns null.
        Dialog d = null;
        switch (id) {
        case ERROR_MESSAGE_DIALOG:
            d = new HtcAlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(mErrorMessage)
                .setPositiveButton(R.string.button_ok,null).create();
            break;
        default:
            break;
        }
        return d;
    }

    // Handles onPrepareDialog
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// The managed dialog is reused between showings, so the current error text has to be set
    	// again each time.
    	super.onPrepareDialog(id, dialog);
    	switch (id) {
    	case ERROR_MESSAGE_DIALOG:
    		((HtcAlertDialog) dialog).setMessage(mErrorMessage);
    		break;
    	}
    }

    @Override
    protected void onResume() {
        // Each resume broadcasts a stop-record command to a separate sound-recorder service.
        Intent i = new Intent("com.htc.soundrecorder.recordingservicecommand");
        i.putExtra("command", "stoprecord");
        sendBroadcast(i);        

        super.onResume();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;

		switch (keyCode) {

			// Back acts like Cancel and is consumed, so the default Back handling does not also
			// run.
			case KeyEvent.KEYCODE_BACK:
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				terminateWithoutSaving();
				handled = true;
				break;
		}

		if (handled) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
    
    @Override
    public void onClick(View view){
    	// Disabled views are ignored; for example, Save before anything has been recorded.
    	if (!view.isEnabled())
    		return;
    	if (view == mSaveButton)
    		terminateWithSaving();
    	else if (view == mCancelButton){
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    		terminateWithoutSaving();
    	}
        else if (view == mRecordButton){
        	// Both external and internal storage must report enough space before the button does
        	// anything.
        	if ( !StorageUtil.isExternalStorageEnough() || !StorageUtil.isInternalStorageEnough() ){
				FootprintUtils.showLongToast(this, getString(R.string.text_not_enough_space));
        	}else{
	            if (mCurrentStatus == Recorder.IDLE_STATE) {
	                // Recording over a passed-in file marks it as overwritten before recording
	                // starts.
	                if (mVoiceFilePath != null && mOverwriteInputFile == false)
	                	mOverwriteInputFile = true;
	                try {
		                // Focus is requested before starting. An exception from either call is
		                // only logged, and the button, flag and state stay as they were.
		                mAudioManager.requestAudioFocus( audioFocusListener, 
		                                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	                	mRecorder.startRecording();
		            	setSaveButtonEnabled(false);
		                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		            } catch (Exception e) {
		            	Log.e(TAG, e.toString());
		            }
	            }
	            else {
	                // Any state other than idle counts as recording here: stop, release focus,
	                // enable Save and let the screen sleep.
	                mRecorder.stopRecording();
	                mAudioManager.abandonAudioFocus(audioFocusListener);
	            	setSaveButtonEnabled(true);
	                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	            }
        	}
        }
    }
    
    
    /**
     * 1. Initializes recorder.
     * 2. Initializes UI components for recording.
     */
    private void init() {
    	findViews();
    	mStorageUtil = new StorageUtil(this.getApplicationContext());
        
        mStorageUtil.setOnChangeStorageListener(new StorageUtil.OnChangeStorageListener() {
			public void onStorageChanged(int code) {

				// An unmount ends the dialog without saving. Other codes recompute the limit.
				// Both run on the main-thread handler, since the listener may fire elsewhere.
				if (code > StorageUtil.STATUS_MOUNTED)
					mHandler.post(new Runnable() {
						public void run() {
							terminateWithoutSaving();
						}
					});
			else {

				mHandler.post(new Runnable() {
					
					public void run() {
						calRecordingTime();
						// Shows the limit in the duration label; for example, a limit of 45
						// seconds becomes 45000 ms and displays 00:45.
						mDurationCount.setText(setupTimer((mRemainingTime*1000)));

					}
				});

			}
			}
		});
        mStorageUtil.startStorageUtil();
    	
    	mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if (mVoiceFilePath == null)
            mRecorder = new Recorder(mAudioManager);
        else
            mRecorder = new Recorder(mVoiceFilePath,mAudioManager);
    	// Registered before any recording starts, so every state change reaches mCurrentStatus.
    	mRecorder.setOnStateChangedListener(mediaListener);
    	
		// The first limit is computed in a posted task, so it runs after onCreate has returned.
		mHandler.post(new Runnable() {

			public void run() {
				calRecordingTime();
				mDurationCount.setText(setupTimer((mRemainingTime * 1000)));

			}
		});
    }
    
    private void findViews(){
        mProgress = (ProgressBar)findViewById(R.id.progress);
        mDurationCount = (TextView)findViewById(R.id.duration_progress); 
        // Both counters start at 00:00.
        mDurationCount.setText(setupTimer(0));  
        mCurrentCount = (TextView)findViewById(R.id.current_progress);
        mCurrentCount.setText(setupTimer(0));
        
        mNavbarLayout = (RelativeLayout)findViewById(R.id.navbar_layout);
        
        mSaveButton = (Button)findViewById(R.id.btn_ok);
        mSaveButton.setOnClickListener(this);
        // Save stays disabled until a recording is stopped.
        setSaveButtonEnabled(false);

        mCancelButton = (Button)findViewById(R.id.btn_cancel);
        mCancelButton.setOnClickListener(this);

        mRecordButton = (Button)findViewById(R.id.record_button);
        mRecordButton.setOnClickListener(this);
    }
    
    // Calculates remaining recording time.
    private void calRecordingTime() {
    	long nSpace = StorageUtil.availableStorage();
    	// Remaining time = available space / recording rate, capped at 60 seconds.
    	
    	if (nSpace > 0) {
    		// Integer division of free space by the rate; for example, 400000 over a rate of 8000
    		// gives 50, which is kept, while 800000 gives 100, which is capped to 60.
    		final long tempTime = nSpace / FootprintConstant.CURRENT_SAMPLE_RATE;

        	if (tempTime > 60)
        		mRemainingTime = 60;
        	else 
        		mRemainingTime = tempTime;
    	} else {
    		mRemainingTime = 0;
    	}
    }
    
    // Formats a duration in milliseconds as mm:ss.
    private String setupTimer(long samplelength) {
        // A negative value marks an unknown limit. Otherwise whole seconds are split into minutes
        // and seconds: 75500 ms gives 01:15. Minutes are not wrapped into hours, so 3600000 gives
        // 60:00.
        if (samplelength < 0) {
        	return "--:--";
        } else {
            long min = samplelength / 1000 / 60;
            long s = (samplelength / 1000) % 60;
            return String.format("%02d:%02d", min, s);
        }
    }

    private void setSaveButtonEnabled(boolean enabled){
        // Focus follows the enabled state, so a disabled Save cannot take key focus.
        mSaveButton.setEnabled(enabled);
        mSaveButton.setFocusable(enabled);
    }
    
    private Recorder.OnStateChangedListener mediaListener = new Recorder.OnStateChangedListener() {
        // Handles the error Messages received from the Recorder
        public void onError(int error) {
            // Cleared first so that an error code not listed below shows no dialog.
            mErrorMessage = null;
            switch (error) {
                case Recorder.SDCARD_ACCESS_ERROR:
                    mErrorMessage = getString(R.string.error_sdcard_access);
                    break;
                case Recorder.INTERNAL_ERROR:
                    mErrorMessage = getString(R.string.error_app_internal);
                    break;
            }
            if (mErrorMessage != null) {
                showDialog(ERROR_MESSAGE_DIALOG);
            }
        }

        // Handles the onStateChange method of the states received from the Recorder
        public void onStateChanged(int state) {
            // Every state change redraws the button and the timer; entering the recording state
            // starts the timer loop through updateTimerView.
            mCurrentStatus = state;
            updateUI();
        }
    };    
    
    private void updateUI() {
        updateControlState();
        updateTimerView();
    }

    private void updateControlState() {
        switch (mCurrentStatus) {
            case Recorder.IDLE_STATE:
                mRecordButton.setText(R.string.record_recording);
                mRecordButton.setBackgroundResource(R.drawable.bg_dialog_record_button);
                break;
            case Recorder.RECORDING_STATE:
                mRecordButton.setText(R.string.record_stop);
                mRecordButton.setBackgroundResource(R.drawable.bg_dialog_record_button_stop);
                break;
        }
    }

    private void updateTimerView() {
        // The loop ends on its own once recording stops, because it only posts itself again while
        // recording.
        if(mCurrentStatus != Recorder.RECORDING_STATE)
            return;
    	if (mRecorder != null) {
    		boolean ongoing = true;
        	mCurrentCount.setText(
        			setupTimer(mRecorder.progress())
        	);
        	int progressMax = mProgress.getMax();
        	
        	if (mRemainingTime > 0) {
    	    	// Scales elapsed milliseconds to the bar's maximum over the limit in long
    	    	// arithmetic: 15000 ms into a 30 s limit with a max of 100 gives 15000*100/30/1000
    	    	// = 50.
    	    	mProgress.setProgress((int)(mRecorder.progress() * progressMax / mRemainingTime / 1000));

    	    	mDurationCount.setText(setupTimer(mRemainingTime*1000));
    	        
    	        // Going past the limit stops recording exactly as the record button does, and ends
    	        // the loop.
    	        if (mRecorder.progress() > (mRemainingTime*1000)) {
                    mRecorder.stopRecording(); 
                    mAudioManager.abandonAudioFocus(audioFocusListener);
                	setSaveButtonEnabled(true);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    ongoing = false;
    	        }
        	} else {
    	    	// With no remaining time the bar stays empty and the label shows --:--, while the
    	    	// loop keeps posting itself.
    	    	mProgress.setProgress(0);
    	        mDurationCount.setText(setupTimer(-1));
        	}
    	    if (ongoing) {
    	        mHandler.postDelayed(mUpdateTimer, UPDATE_UI_INTERVAL);
    	    }
        }
    }

    private void terminateWithSaving() {
        String voicePath = null;
        String voiceName = null;
        if (  mRecorder!= null ){
            // A recording is stopped before the file is reported. With no sample
            // file, both extras are null.
            if ( mRecorder.state() == Recorder.RECORDING_STATE )
                mRecorder.stop();
            if ( mRecorder.sampleFile() != null ){
                voicePath = mRecorder.sampleFile().getAbsolutePath();
                voiceName = mRecorder.sampleFile().getName();
            }
        }
        Intent i = new Intent();
        i.putExtra( "EXTRA_VOICE_FILE_PATH", voicePath );
        i.putExtra( "EXTRA_VOICE_FILE_NAME", voiceName );
        // Both extras are sent with RESULT_OK even when they are null.
        setResult(RESULT_OK, i);
        finish();
    }

    private void terminateWithoutSaving() {
        if ( mRecorder!=null ){
            if(mRecorder.state() == Recorder.RECORDING_STATE)
                mRecorder.stop();
            // Cancelling a new recording deletes whatever was recorded. With a passed-in file, the
            // result depends on whether recording started: if it did, the file is deleted and
            // RESULT_OK is returned with no extras; if not, the file is left alone and
            // RESULT_CANCELED is returned.
            if ( mVoiceFilePath == null ){
                if ( mRecorder.sampleFile() != null )
                    mRecorder.delete();
                setResult(RESULT_CANCELED);
            }
            else{
                if ( ( mOverwriteInputFile == true ) ){
                    if ( mRecorder.sampleFile() != null )
                        mRecorder.delete();
                    setResult(RESULT_OK, new Intent());
                }else
                    setResult(RESULT_CANCELED);
            }
        }
        else
            setResult(RESULT_CANCELED);
        finish();
    }
}
