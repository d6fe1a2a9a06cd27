/*
 * A LinearLayout panel that records, plays back and deletes one voice clip for a Footprint, with a
 * Recorder doing the audio work. setFootprintData has to run before the controls can act, because
 * it creates the Recorder and registers mediaListener. The state callbacks from that listener
 * drive updateUI, the keep-screen-on flag and the blinking of the current time. A Runnable on
 * mHandler re-posts itself every 500 ms while recording or playing, and each run advances the time
 * text and the progress bar. stopMediaControlPanel stops the Recorder and writes the clip's name
 * and path back into the Footprint.
 */
package com.htc.android.footprints.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.htc.android.footprints.R;
import com.htc.android.footprints.utils.FootprintConstant;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.utils.StorageUtil;
import com.htc.android.footprints.utils.voice.Recorder;
import com.htc.android.footprints.vo.Footprint;
import com.htc.widget.HtcAlertDialog;

public class MediaControlPanelEditMode extends LinearLayout {
	
	private static final String TAG = "MediaControlPanelEditMode";
	
	private SwitchButton mRecordButton = null;
	private SwitchButton mPlayButton = null;
	private View mRecordPanel = null;
	private View mPlayPanel = null;
	private ViewGroup mContentLayout = null;
	private ProgressBar mProgress = null;
	private TextView mCurrentTime = null;
	private TextView mTotalTime = null;
	private ImageView mDeleteButton = null;
	/**
	 * The panel reads mAudioPath from this Footprint in setFootprintData, and overwrites its path
	 * and name on idle, on stop and on delete.
	 */
	private Footprint mFootprint = null;
	/**
	 * Null until setFootprintData receives a non-null Footprint, so each listener tests it before
	 * use.
	 */
	private Recorder mRecorder = null;
	
	public MediaControlPanelEditMode(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	/**
	 * Inflates media_panel_edit_mode into this layout, caches the child views and attaches the
	 * listeners. Both time labels start as --:-- because setupTimer returns that for any negative
	 * length.
	 */
	void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup editModeView = (ViewGroup) inflater.inflate(R.layout.media_panel_edit_mode, null);
		addView(editModeView);
		mRecordButton = (SwitchButton) findViewById(R.id.record_voice);
		mRecordButton.setOnCheckedChangeListener(recordListener);
		mRecordButton.setOnKeyListener(keyRightOnRecordListener);
		
        mRecordPanel = findViewById(R.id.record_panel);
		
		mPlayButton = (SwitchButton) findViewById(R.id.play_voice);
		mPlayButton.setOnCheckedChangeListener(playbackListener);
		mPlayButton.setOnKeyListener(keyRightOnPlayListener);
		
	    mPlayPanel = findViewById(R.id.play_panel);
		
		mDeleteButton = (ImageView) findViewById(R.id.delete_voice);
		mDeleteButton.setOnClickListener(deleteListener);
		
		mContentLayout = (ViewGroup) findViewById(R.id.media_panel_content_layout);
		mCurrentTime = (TextView) findViewById(R.id.media_panel_current_time);
        mCurrentTime.setText(setupTimer(-1));
		mTotalTime = (TextView) findViewById(R.id.media_panel_total_time);
        mTotalTime.setText(setupTimer(-1));
		mProgress = (ProgressBar) findViewById(R.id.stateProgressBar);
	}

	/**
	 * A null argument is ignored, and the previous Footprint and Recorder stay in place. With no
	 * mAudioPath a fresh Recorder is made, otherwise the Recorder is built on the existing path.
	 * updateUI then draws with mCurrentState as it was last reported.
	 */
	public void setFootprintData(Footprint data) {
		if (data != null) {
			mFootprint = data;
			
			if (mFootprint.mAudioPath == null) {
				mRecorder = new Recorder();
			} else {
				mRecorder = new Recorder(mFootprint.mAudioPath);
			}
			
			mRecorder.setOnStateChangedListener(mediaListener);
			updateUI();
		}
	}
	
	/**
	 * Lets a touch anywhere inside each panel's bounds reach that panel's switch. The bounds come
	 * from getWidth and getHeight, so a call made before layout gives empty rectangles.
	 */
	public void initTouchDelegate() {
		mRecordPanel.setTouchDelegate(new TouchDelegate(
				new Rect(0, 0, mRecordPanel.getWidth(), mRecordPanel.getHeight()), mRecordButton));
		mPlayPanel.setTouchDelegate(new TouchDelegate(
				new Rect(0, 0, mPlayPanel.getWidth(), mPlayPanel.getHeight()), mPlayButton));
	}
	
	/**
	 * Replaces the progress area's layout params with a fixed width from
	 * media_panel_edit_mode_progress_width and a wrap-content height.
	 */
	public void updateContentWidth() {
		if (mContentLayout != null) {
			mContentLayout.updateViewLayout(findViewById(R.id.media_panel_progress_layout),
				    new LinearLayout.LayoutParams(
				            getContext().getResources().getDimensionPixelSize(R.dimen.media_panel_edit_mode_progress_width),
				            LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Delete is disabled while recording or playing, so only a paused playback needs stopping
	 * here. After that, a missing Recorder, a null sample file or an exception from sampleFile all
	 * end with the no-data toast.
	 */
	OnClickListener deleteListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mCurrentState == Recorder.PLAYING_PAUSED_STATE && mRecorder != null) {
				try {
					mRecorder.stopPlayback();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			
			try {
				if (mRecorder == null || mRecorder.sampleFile() == null) {
	                FootprintUtils.showShortToast(mContext, R.string.no_voice_data);
	                return; 
	            }
			} catch (Exception e) {
				e.printStackTrace();
				FootprintUtils.showShortToast(mContext, R.string.no_voice_data);
				return;
			}
			
			// The file is deleted only on OK, and Cancel just closes the dialog.
			HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(mContext);
	        builder.setTitle(R.string.text_delete_caption);
	        builder.setIcon(android.R.drawable.ic_dialog_alert);
	        builder.setMessage(R.string.delete_voice);
	        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                mRecorder.delete();
	                // After deletion the Footprint loses its audio path and name, and the UI is
	                // redrawn in the current state. Without a Footprint the view is not refreshed.
	                if (mFootprint != null) {
	                	mFootprint.mAudioPath = null;
	                	mFootprint.mAudioFileName = null;
		                mProgress.setProgress(0);
	                	updateUI();
	                }
	            }
	        });
	        builder.setNegativeButton(R.string.text_cancel, null);
	        builder.show();
		}
	};

	/**
	 * Checking the switch starts a recording under a computed time limit, and unchecking it stops
	 * the recording.
	 */
	SwitchButton.OnCheckedChangeListener recordListener = new SwitchButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(SwitchButton button, boolean isChecked) {
			// Without a Recorder the switch is forced back off.
			if(mRecorder == null)
			{
				mRecordButton.setChecked(false);
				return;
			}
			
			// Both storages must report enough space, otherwise the toggle is reverted. A stop is
			// always carried out.
			boolean isStorageAvailable = StorageUtil.isExternalStorageEnough() && StorageUtil.isInternalStorageEnough();
			if (isStorageAvailable || !isChecked) {
				if (isChecked) {
					// This call must come first, because the total label set here and the cutoff
					// and progress in updateTimerView all use mRemainingTime.
					calRecordingTime();
				    mTotalTime.setText(setupTimer(mRemainingTime * 1000));
				    try {
				    	mRecorder.startRecording();
				    } catch(Exception e) {
				    	Log.e(TAG, e.toString());
				    	// If recording fails to start, the switch is reverted.
				    	mRecordButton.setChecked(false);
				    }
				} else {
					mRecorder.stopRecording();
				}
			}else {
				mRecordButton.setChecked(false);
				FootprintUtils.showLongToast(mContext, mContext.getString(R.string.text_not_enough_space)); 
				
			}
		}
	}; 
	
	/**
	 * Both directions call togglePlayback, so isChecked does not choose what happens.
	 */
	SwitchButton.OnCheckedChangeListener playbackListener = new SwitchButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(SwitchButton button, boolean isChecked) {
			if (mRecorder != null) {
			    // A missing or nonexistent sample file shows a toast and reverts the switch. A
			    // togglePlayback failure is only printed and leaves the switch as it is.
			    if (mRecorder.sampleFile() == null || !mRecorder.sampleFile().exists()) {
	                FootprintUtils.showShortToast(mContext, R.string.no_voice_data);
					mPlayButton.setChecked(false);
	                return; 
	            }
				try {
					mRecorder.togglePlayback();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * The Handler binds to the looper of the thread that creates the view. It carries both the
	 * blink messages and mUpdateTimer.
	 */
	private final Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
	        	case HANDLE_REFLASH_COUNTER:
	        		// blink the current time while paused
	        		if (mCurrentTime != null) {
		        		int visibility = mCurrentTime.getVisibility();
		        		mCurrentTime.setVisibility(((visibility == View.INVISIBLE) ? View.VISIBLE: View.INVISIBLE));
		        		// Each blink re-posts itself after 500 ms, so the text flips twice a
		        		// second until its pending message is removed.
		        		mHandler.sendEmptyMessageDelayed(HANDLE_REFLASH_COUNTER, 500);
	        		}
	        		break;
	        	case HANDLE_STOP_REFLASH_COUNTER:
	        		// The text keeps whatever visibility the last blink left it in.
	        		mHandler.removeMessages(HANDLE_REFLASH_COUNTER);
	        		break;
	        	default:
	        		super.handleMessage(msg);
			}
		}
	};
	
	Recorder.OnStateChangedListener mediaListener = new Recorder.OnStateChangedListener() {
		@Override
		public void onError(int error) {
			Resources res = getResources();
			String message = null;
			// Only these two codes show a dialog. Any other code is ignored.
			switch (error) {
			case Recorder.SDCARD_ACCESS_ERROR:
				message = res.getString(R.string.error_sdcard_access);
				break;
			case Recorder.INTERNAL_ERROR:
				message = res.getString(R.string.error_app_internal);
				break;
			}
			if (message != null) {
				new HtcAlertDialog.Builder(mContext)
						.setTitle(R.string.app_name)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(message)
						.setPositiveButton(R.string.button_ok, null)
						.setCancelable(false).show();
			}
		}

		@Override
		public void onStateChanged(int state) {
			// The field is stored first because updateUI reads it.
			mCurrentState = state;
			setScreenKeepOn(mCurrentState);
			updateUI();
			// Only the paused state blinks the current time. Every other state stops the blink.
			if(mCurrentState == Recorder.PLAYING_PAUSED_STATE){
				mHandler.sendEmptyMessage(HANDLE_REFLASH_COUNTER);
			}else{
				mHandler.sendEmptyMessage(HANDLE_STOP_REFLASH_COUNTER);
			}
		}
	};
	
	/**
	 * Recording limit in seconds, set by calRecordingTime. It stays -1 until the first recording
	 * starts.
	 */
	private long mRemainingTime = -1;
	/**
	 * Last state reported by the Recorder callback. It starts at 0.
	 */
	private int mCurrentState;

	private static final int HANDLE_REFLASH_COUNTER = 22;
	private static final int HANDLE_STOP_REFLASH_COUNTER = 23;

	/**
	 * Formats milliseconds as minutes:seconds with integer division. For example, 75500 gives
	 * 01:15, any negative value gives --:--, and minutes are not capped, so 3600000 gives 60:00.
	 */
	private String setupTimer(long voicelength) {
		if (voicelength < 0) {
        	return "--:--";
        }
		else {
	        return String.format("%02d:%02d", voicelength/1000/60, (voicelength/1000)%60);
		}
	}

	public void resetState() {
		
	}

	/**
	 * This requires an Activity context, or the cast fails. Recording, playing and paused keep the
	 * screen on and idle releases it. Other values leave the flag as it is.
	 */
	private void setScreenKeepOn(int state) {
		switch (state) {
		case Recorder.IDLE_STATE:
			((Activity) mContext).getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		case Recorder.RECORDING_STATE:
			((Activity) mContext).getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			break;
		case Recorder.PLAYING_STATE:
			((Activity) mContext).getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		case Recorder.PLAYING_PAUSED_STATE:
			((Activity) mContext).getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		}
	}

	/**
	 * Stops any recording or playback, copies the sample file's name and absolute path into the
	 * Footprint, and cancels the timer and both blink messages.
	 */
	public void stopMediaControlPanel() {
		if (mRecorder != null) {
            mRecorder.stop();
            if (mFootprint != null && mRecorder.sampleFile() != null) {
            	mFootprint.mAudioFileName = mRecorder.sampleFile().getName();
            	mFootprint.mAudioPath = mRecorder.sampleFile().getAbsolutePath();
            	// A pending blink may have hidden the text, so it is made visible here.
            	mCurrentTime.setVisibility(VISIBLE);
            }
            if(mHandler != null && mUpdateTimer != null) {
	            mHandler.removeCallbacks(mUpdateTimer);
	       		mHandler.removeMessages(HANDLE_REFLASH_COUNTER);
	       		mHandler.removeMessages(HANDLE_STOP_REFLASH_COUNTER);
            }
            // The controls are reset as if idle, but mCurrentState keeps its old value until the
            // Recorder reports a new state.
            updateButtonControl(Recorder.IDLE_STATE);
		}
    }

    Runnable mUpdateTimer = new Runnable(){
		@Override
		public void run() {
		    updateTimerView();
		}
	};
	
    private void updateTimerView() {
    	// recording and playing keep the timer running
    	boolean ongoing = mCurrentState == Recorder.RECORDING_STATE || mCurrentState == Recorder.PLAYING_STATE;
        if (mCurrentState == Recorder.RECORDING_STATE && mRecorder != null) {
			mCurrentTime.setVisibility(VISIBLE);
			mCurrentTime.setText(setupTimer(mRecorder.progress()));
            int progressMax = mProgress.getMax();
            // The progress bar scales elapsed time against the limit. With a max of 100, 30000 ms
            // of a 60 s limit gives 30000*100/60/1000 = 50.
            mProgress.setProgress((int) (mRecorder.progress() * progressMax / mRemainingTime / 1000));
            // Once progress passes the limit in milliseconds, for example 60001 against 60 s, the
            // record switch is unchecked.
            if (mRecorder.progress() > mRemainingTime * 1000) {
            	mRecordButton.setChecked(false);
		    }
        }
        
        if (mCurrentState == Recorder.PLAYING_STATE) {
	        mCurrentTime.setVisibility(VISIBLE);
	        if (mRecorder != null) {
	        	long proPosition = mRecorder.getMediaPlayerPosition();
	        	// Within 500 ms of the end the bar snaps to full: a 10000 ms clip at 9600 ms gives
	        	// 1000. The bar uses a fixed 0-1000 scale here, and the time text still shows the
	        	// raw position.
	        	if(mRecorder.getMediaPlayerDuration() - proPosition <500){
	        		proPosition = mRecorder.getMediaPlayerDuration();
	        	}
	        	
	        	mCurrentTime.setText(setupTimer(mRecorder.getMediaPlayerPosition()));
		        // The total and the bar are updated only for a positive duration, which also keeps
		        // the division by it safe from zero.
		        if (mRecorder.getMediaPlayerDuration() > 0) {
		            mTotalTime.setText(setupTimer(mRecorder.getMediaPlayerDuration()));
		            mProgress.setProgress((int) (1000 * proPosition / mRecorder.getMediaPlayerDuration()));
		        }
	        }
	    }
        
        // The timer re-posts itself every 500 ms only while recording or playing. It lapses on the
        // first tick after any other state.
        if (ongoing) {
        	mHandler.postDelayed(mUpdateTimer, 500);
        }
    }
    
    /**
     * Sets the controls for mCurrentState, then runs the timer update, which re-arms itself while
     * recording or playing.
     */
    private void updateUI() {
    	updateButtonControl(mCurrentState);
    	updateTimerView();
    }

	private void updateButtonControl(int currentState) {
		switch (currentState) {
		// Idle first enables everything and unchecks both switches. It then disables Delete and
		// Play if the sample file is null, does not exist or is empty.
		case Recorder.IDLE_STATE:
			enableButton(mRecordButton);
			mRecordButton.setChecked(false);
			enableDeleteButton();
			enableButton(mPlayButton);
			mPlayButton.setChecked(false);
            mProgress.setProgress(0);
			mCurrentTime.setText(setupTimer(0));
			if(mRecorder != null)
			{
				if (mRecorder.sampleFile() == null || !mRecorder.sampleFile().exists() || mRecorder.sampleFile().length() == 0) {
					disableDeleteButton();
					disableButton(mPlayButton);
				}
				// Any sample file object, even an empty one, shows mSampleLength as the total and
				// is written into the Footprint. With no sample file both labels read --:--.
				if( mRecorder.sampleFile() != null)
				{
					mTotalTime.setText(setupTimer(mRecorder.mSampleLength));
					mTotalTime.setVisibility(VISIBLE);
					if (mFootprint != null) {
						mFootprint.mAudioPath = mRecorder.sampleFile().getAbsolutePath();
						mFootprint.mAudioFileName = mRecorder.sampleFile().getName();
					}
					this.invalidate();
				}
				else
				{
					mTotalTime.setText(setupTimer(-1));
					mCurrentTime.setText(setupTimer(-1));
				}
			}
			break;
		// While recording, only the record switch stays enabled.
		case Recorder.RECORDING_STATE:
			enableButton(mRecordButton);
			disableDeleteButton();
			disableButton(mPlayButton);
			if(mRecorder != null)
			{
				mCurrentTime.setText(setupTimer(mRecorder.progress()));
				mTotalTime.setVisibility(VISIBLE);
			}
			break;
		// Playing disables record and delete, while paused re-enables delete so the clip can be
		// removed.
		case Recorder.PLAYING_STATE:
			disableButton(mRecordButton);
			disableDeleteButton();
			enableButton(mPlayButton);
			if(mRecorder != null)
			{
				mCurrentTime.setText(setupTimer(mRecorder.getMediaPlayerPosition()));
				mTotalTime.setText(setupTimer(mRecorder.getMediaPlayerDuration()));
				mTotalTime.setVisibility(VISIBLE);
			}
			break;
		case Recorder.PLAYING_PAUSED_STATE:
			disableButton(mRecordButton);
			enableDeleteButton();
			enableButton(mPlayButton);
			if(mRecorder != null)
			{
				mCurrentTime.setText(setupTimer(mRecorder.getMediaPlayerPosition()));
				mTotalTime.setText(setupTimer(mRecorder.getMediaPlayerDuration()));
				mTotalTime.setVisibility(VISIBLE);
			}
			break;
		// Any other state blanks both labels and leaves the buttons as they were.
		default:
			if(mRecorder != null)
			{
				mCurrentTime.setText(setupTimer(-1));
				mTotalTime.setText(setupTimer(-1));
			}
			break;
		}
	}

    /**
     * Called only when recording starts.
     */
    private void calRecordingTime() {
        long maxFileSize = StorageUtil.availableStorage();
        if (maxFileSize > 0) {
            // Whatever availableStorage() reports is divided by CURRENT_SAMPLE_RATE (135) to get a
            // limit in seconds, capped at 60. For example, 6750 gives 50 s, and anything above 8100
            // gives 60 s. A report of 0 or less gives -1, which the timers show as "--:--".
            long tempTime = maxFileSize / FootprintConstant.CURRENT_SAMPLE_RATE;
            if(tempTime > 60){
            	mRemainingTime = 60;
            }else {
            	mRemainingTime = tempTime;
			}
            
        } else {
            mRemainingTime = -1;
        }

    }
    
    /**
     * Enabled switches are also focusable, so D-pad navigation can land on them, and disabled ones
     * leave the focus order.
     */
    private void enableButton(SwitchButton button) {
		button.setEnabled(true);
		button.setFocusable(true);
		button.setFocusableInTouchMode(true);
	}

	private void disableButton(SwitchButton button) {
		button.setEnabled(false);
		button.setFocusable(false);
		button.setFocusableInTouchMode(false);
	}

	/**
	 * Unlike the switches, Delete does not touch focusable-in-touch-mode.
	 */
	private void enableDeleteButton() {
		mDeleteButton.setEnabled(true);
		mDeleteButton.setFocusable(true);
	}

	private void disableDeleteButton() {
		mDeleteButton.setEnabled(false);
		mDeleteButton.setFocusable(false);
	}

	/**
	 * Consumes D-pad right on the record switch when both play and delete are disabled, so focus
	 * stays put. Otherwise the key goes on to normal focus search.
	 */
	private View.OnKeyListener keyRightOnRecordListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			boolean handled = false;
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT &&
					event.getAction() == KeyEvent.ACTION_DOWN) {
				if(!mPlayButton.isEnabled()) {
					if( !mDeleteButton.isEnabled()){ 
						handled = true;
					}
				}
			}
			return handled;
		}
	};	
	/**
	 * On the play switch, D-pad right is consumed whenever delete is disabled.
	 */
	private View.OnKeyListener keyRightOnPlayListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			boolean handled = false;
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT &&
					event.getAction() == KeyEvent.ACTION_DOWN) {
				if( !mDeleteButton.isEnabled()){
					handled = true;
				}
			}
			return handled;
		}
	};

}
