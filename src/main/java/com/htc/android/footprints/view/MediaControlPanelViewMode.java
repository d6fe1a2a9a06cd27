/*
 * Shows a voice clip's play button, elapsed and total time labels and a progress bar, and plays
 * the clip with a MediaPlayer. setAudioData opens the file once with a throwaway player to read
 * its duration, then posts MSG_UPDATE_UI so the labels are set through mPlayHandler. A click
 * starts, pauses or resumes playback and kicks off a self-rescheduling MSG_REFRESH loop that moves
 * the bar and the time label. Completion, closeMediaPanel and MSG_RESET stop the player and cancel
 * that loop. The seek bar runs from 0 to 1000 and converts to milliseconds through mVoiceLength,
 * while mState drives the icon, the keep-screen-on flag and the listener callbacks.
 */
package com.htc.android.footprints.view;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.htc.android.footprints.R;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.utils.StorageUtil;
import com.htc.android.footprints.vo.Footprint;

import java.io.File;
import java.io.IOException;

public class MediaControlPanelViewMode extends LinearLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Changed only through setState, so the icon, screen flag and listener stay in step; starting
     * at IDLE makes the first click call startPlayback.
     */
    int mState = IDLE_STATE;

    /**
     * Error codes passed to OnStateChangedListener.onError; onError(MediaPlayer, ...) forwards the
     * player's own what code through the same path.
     */
    public static final int SDCARD_ACCESS_ERROR = 1;
    public static final int INTERNAL_ERROR = 2;
    public static final int NO_ERROR = 0;
    public static final int IDLE_STATE = 0;
    public static final int PLAYING_STATE = 1;
    public static final int PAUSE_STATE = 2;

    private static final String TAG = "MediaControlPanelViewMode";
    private Footprint mFootprint = null;
    /**
     * Message codes handled by mPlayHandler; MSG_REFRESH is the one that reschedules itself.
     */
    private static final int MSG_UPDATE_UI         = 1000;
    private static final int MSG_REFRESH           = 1001;
    private static final int MSG_RESET    = 1002;
    private MediaPlayer mPlayer = null;
    ImageView mPlayButton = null;
    SeekBar mProgress = null;
    TextView mTotalTime = null;
    TextView mCurrentTime = null;
    OnStateChangedListener mOnStateChangedListener = null;

    /**
     * Clip duration in milliseconds, or -1 while unknown or after a failed read; -1 makes
     * setupTimer print --:-- and makes refreshNow skip the progress math.
     */
    public long mVoiceLength = -1;
    public long mCurrentPosition = 0;

    File mVoiceFile = null;
    private Context mContext;
    private StorageUtil mStorageUtil;

    public interface OnStateChangedListener {
        public void onStateChanged(int state);
        public void onError(int error);
    }

    public MediaControlPanelViewMode(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    /**
     * Both time labels start at 00:00, and the thumb is removed so the bar draws no drag handle.
     */
    void initView() {
        LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.media_panel_view_mode, null);
        addView(view);

        mTotalTime = (TextView)findViewById(R.id.media_panel_end_time_view_mode);
        mTotalTime.setText(setupTimer(0));
        mCurrentTime = (TextView)findViewById(R.id.media_panel_start_time_view_mode);
        mCurrentTime.setText(setupTimer(0));
        mPlayButton = (ImageView)findViewById(R.id.record_voice);
        mPlayButton.setOnClickListener(mPlayButtonClickListener);
        mProgress = (SeekBar)findViewById(R.id.stateProgressBar_view_mode);
        mProgress.setThumb(null);
        mProgress.setOnSeekBarChangeListener(mSeekBarChangeListener);
        setIcon(mState);
    }

    Handler mPlayHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_UI:
                mCurrentTime.setText(setupTimer(mCurrentPosition));
                mTotalTime.setText(setupTimer(mVoiceLength));
                break;
            case MSG_REFRESH:
                // refreshNow returns the delay to the next tick, so the loop keeps running until
                // MSG_REFRESH is removed from the queue.
                queueNextRefresh(refreshNow());
                break;
            case MSG_RESET:
                resetMediaPanel();
                // A negative time makes setupTimer print --:-- on both labels.
                mCurrentTime.setText(setupTimer(-1));
                mTotalTime.setText(setupTimer(-1));
                break;
            default:
                super.handleMessage(msg);
            }
        }
    };

    View.OnClickListener mPlayButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mState == IDLE_STATE) {
                startPlayback();
            }
            else if (mState == PAUSE_STATE) {
                togglePlayback();
            }
            else if (mState == PLAYING_STATE) {
                togglePlayback();
            }

            // Runs a refresh at once so the labels match the new state without waiting for a
            // pending tick.
            queueNextRefresh(refreshNow());
        }
    };

    /**
     * Reads the clip duration with a temporary player that is always released. On
     * IllegalArgumentException the fields keep their earlier values, while the other failures set
     * both to -1.
     */
    private long calVoiceLength() {
        if(mFootprint == null) {
            return -1;
		} else {
            MediaPlayer tmpPlayer = new MediaPlayer();
            try {
                tmpPlayer.setDataSource(mVoiceFile.getAbsolutePath());
                tmpPlayer.prepare();
                mVoiceLength = tmpPlayer.getDuration();
                mCurrentPosition = tmpPlayer.getCurrentPosition();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mVoiceLength = -1;
                mCurrentPosition = -1;
            } catch (IOException e) {
                e.printStackTrace();
                mVoiceLength = -1;
                mCurrentPosition = -1;
            } finally {
                try {
                    tmpPlayer.release();
                } catch (Exception throwable) {
                    String msg = throwable.getMessage();
                    Log.e(TAG, msg, throwable);
                }
            }
        }
        return mVoiceLength;
    }

    /**
     * A null footprint is ignored. If checkAudioData rejects the footprint, mFootprint is still
     * replaced, but the file and labels are left unchanged.
     */
    public void setAudioData(Footprint footprint) {
        if (footprint != null) {
            mFootprint = footprint;
            if(FootprintUtils.checkAudioData(footprint)) {
                mVoiceFile = new File(footprint.mAudioPath);
                MediaPlayer tmpPlayer = new MediaPlayer();
				try{
					tmpPlayer.setDataSource(mVoiceFile.getAbsolutePath());
					tmpPlayer.prepare();
					mVoiceLength = tmpPlayer.getDuration();
					mCurrentPosition = tmpPlayer.getCurrentPosition();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    mVoiceLength = -1;
                    mCurrentPosition = 0;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    mVoiceLength = -1;
                    mCurrentPosition = 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    mVoiceLength = -1;
                    mCurrentPosition = 0;
                } finally {
					tmpPlayer.release();
				}
                // The labels are updated through the handler, not directly from this method.
                mPlayHandler.sendEmptyMessage(MSG_UPDATE_UI);
            }
        }
    }

    /**
     * Formats milliseconds as mm:ss, so 125000 ms is 125 s and gives 02:05. Minutes are not
     * capped, so 6000000 gives 100:00, and any negative value gives --:--.
     */
    private String setupTimer(long time) {
        String timeString = "--:--";
        if (time >= 0) {
            timeString = String.format("%02d:%02d", time / 1000 / 60, (time / 1000) % 60);
        }
        return timeString;
    }

    public void closeMediaPanel() {
        if (mPlayer != null) {
            stopPlayback();
        }
        mVoiceFile = null;
		mProgress.setProgress(0);
		mCurrentTime.setText(setupTimer(0));
		mCurrentTime.setVisibility(VISIBLE);
        setIcon(mState);

        // Stops the refresh loop so it no longer touches the labels once the panel is closed.
        mPlayHandler.removeMessages(MSG_REFRESH);
    }

    /**
     * Removing any pending MSG_REFRESH before sending keeps only one loop alive, even when clicks
     * come quickly. The new message is not queued yet, so the removal leaves it alone.
     */
    private void queueNextRefresh(long delay) {
        Message msg = mPlayHandler.obtainMessage(MSG_REFRESH);
        mPlayHandler.removeMessages(MSG_REFRESH);
        mPlayHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Updates the labels and bar from the player and returns the milliseconds until the next
     * refresh. Without a player it only returns 500.
     */
    private long refreshNow() {
        long remaining=500;
        if(mPlayer == null) {
            return remaining;
        }

        try {
            long pos;
            // During a drag, mPosOverride holds the target position, so the label follows the
            // finger rather than the player.
            if (mPosOverride < 0) {
                pos = mPlayer.getCurrentPosition();
            } else {
                pos = mPosOverride;
            }
            // Aligns the next tick to the next whole second: at pos 2300 the remaining delay is
            // 700.
            remaining = 1000 - (pos % 1000);
            if ((pos >= 0) && (mVoiceLength > 0)) {
                mCurrentTime.setText(setupTimer(pos));

                if (mPlayer.isPlaying()) {
                    mCurrentTime.setVisibility(VISIBLE);
                } else {
                    // blink the current time while paused
                    if (mCurrentTime.getVisibility() == INVISIBLE)
                        mCurrentTime.setVisibility(VISIBLE);
                    else
                    	mCurrentTime.setVisibility(INVISIBLE);
                    
                    // A 500 ms tick toggles visibility twice a second, making the paused time
                    // blink.
                    remaining = 500;
                }

                // Maps position to 0..1000: with mVoiceLength 20000 the divisor is 20, so pos 5000
                // gives progress 250.
                mProgress.setProgress((int)(pos / (mVoiceLength / 1000)));
            } else {
                // With an unknown length or negative position, the label shows --:-- and the bar
                // is filled.
                mCurrentTime.setText("--:--");
                mProgress.setProgress(1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
            remaining = 500;
        }
        return remaining;
    }

    /**
     * setPressed(false) clears any pressed look left over from a drag in progress.
     */
    public void disableMediaControl() {
        mPlayButton.setEnabled(false);
        mProgress.setEnabled(false);
        mProgress.setPressed(false);
    }
    /**
     * Runs on MSG_RESET: stops playback, rewinds the bar and label, and ends the refresh loop.
     */
    private void resetMediaPanel() {
        stopPlayback();
        mProgress.setProgress(0);
        mCurrentTime.setText(setupTimer(0));
        mPlayButton.setImageResource(R.drawable.btn_play);
        mPlayHandler.removeMessages(MSG_REFRESH);
    }
    /**
     * Putting the bar back to 0 matters because startPlayback seeks to the bar position when it
     * starts from IDLE with non-zero progress.
     */
    public void onCompletion(MediaPlayer mp) {
        stopPlayback();
        mProgress.setProgress(0);
        mCurrentTime.setText(setupTimer(0));
        mPlayButton.setImageResource(R.drawable.btn_play);
        mPlayHandler.removeMessages(MSG_REFRESH);
        mPlayHandler.sendEmptyMessage(MSG_UPDATE_UI);
    }

    /**
     * Returning false makes MediaPlayer go on to call onCompletion, which stops and releases the
     * player.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        setError(what);
        mPlayButton.setImageResource(R.drawable.btn_play);
        return false;
    }

    private void setIcon(int state) {
        switch(state) {
            case PLAYING_STATE: {
                mPlayButton.setImageResource(R.drawable.btn_pause);
                break;
            }
            case PAUSE_STATE: {
                mPlayButton.setImageResource(R.drawable.btn_play);
                break;
            }
            case IDLE_STATE: {
                mPlayButton.setImageResource(R.drawable.btn_play);
                break;
            }
        }
    }

    /**
     * Setting the current state again does nothing, so the listener never hears the same state
     * twice in a row.
     */
    private void setState(int state) {
        if(state == mState) return;
        mState = state;
        setIcon(mState);
        controlScreenKeepOn(mState);
        signalStateChanged(mState);
    }

    /**
     * The view's context must be an Activity, or the cast throws ClassCastException.
     */
    private void controlScreenKeepOn(int state) {
        if(state == IDLE_STATE) {
            ((Activity)getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            ((Activity)getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void signalStateChanged(int state) {
        if (mOnStateChangedListener != null)
            mOnStateChangedListener.onStateChanged(state);
    }

    private void setError(int error) {
        if (mOnStateChangedListener != null)
            mOnStateChangedListener.onError(error);
    }

    /**
     * Falls back to the footprint's audio path when no non-empty file is set. If that path does
     * not exist either, it returns and the state stays IDLE.
     */
    private void startPlayback() {
        if (mVoiceFile == null || mVoiceFile.length() == 0) {
            if(mFootprint != null && new File(mFootprint.mAudioPath).exists()) {
                mVoiceFile = new File(mFootprint.mAudioPath);
            } else {
                return;
            }
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mVoiceFile.getAbsolutePath());
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.prepare();
            // Starts from where the user dragged the bar while idle: progress 400 on a 20000 ms
            // clip seeks to 8000 ms.
            if(mState == IDLE_STATE && mProgress.getProgress() != 0) {
                mPosOverride = mVoiceLength * mProgress.getProgress() / 1000;
                mPlayer.seekTo((int)mPosOverride);
                // Clearing the override lets refreshNow read the position from the player again.
                mPosOverride = -1;
            }
            mPlayer.start();
        } catch (IllegalArgumentException e) {
            // Only these two exceptions are caught here; in both cases the player is released and
            // the state is left unchanged.
            setError(INTERNAL_ERROR);
            mPlayer.release();
            mPlayer = null;
            return;
        } catch (IOException e) {
            setError(SDCARD_ACCESS_ERROR);
            mPlayer.release();
            mPlayer = null;
            return;
        }
        setState(PLAYING_STATE);
    }

    /**
     * Does nothing without a player or while IDLE. Otherwise it pauses if playing and resumes if
     * not.
     */
    private void togglePlayback() {
        if (mPlayer == null || mState == IDLE_STATE) {
            return;
        }

        try {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                setState(PAUSE_STATE);
            } else {
                mPlayer.start();
                setState(PLAYING_STATE);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the player and returns to IDLE; it is also reached from onCompletion and MSG_RESET.
     */
    public void stopPlayback() {
        if (mPlayer == null) return;
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
        setState(IDLE_STATE);
    }

    public int getCurrentState() {
        return mState;
    }

    /**
     * -1 means the player's own position is used. Any other value is a pending seek target in
     * milliseconds, shown by refreshNow.
     */
    private long mPosOverride = -1;

    /**
     * Time of the last seek issued while dragging, used to throttle seeks in onProgressChanged.
     */
    private long mLastSeekEventTime;


    SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        // Vibrates only while a player exists. Resetting the time lets the first drag move seek at
        // once.
        public void onStartTrackingTouch(SeekBar bar) {
            if (mPlayer == null) {
                return;
            }
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(30);
            mLastSeekEventTime = 0;
        }

        public void onStopTrackingTouch(final SeekBar bar) {
            // While idle, the label shows the time at the bar position. This is posted to
            // mPlayHandler to run after the callback returns.
            if(mState == IDLE_STATE && StorageUtil.hasExternalStorage()) {
                mPlayHandler.post(new Runnable() {
                    public void run() {
                        mPosOverride = mVoiceLength * bar.getProgress() / 1000;
                        mCurrentTime.setText(setupTimer(mPosOverride));
                        mPosOverride = -1;
                    }
                });
            }

            if (mPlayer == null) {
                return;
            }
            try {
                // Applies the final drag target, which throttling in onProgressChanged may have
                // skipped.
                if (mPlayer.getCurrentPosition() != mPosOverride) {
                    mPlayer.seekTo((int) mPosOverride);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mPosOverride = -1;
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if(mState == IDLE_STATE && StorageUtil.hasExternalStorage()) {
                mPlayHandler.post(new Runnable() {
                    public void run() {
                        mPosOverride = mVoiceLength * mProgress.getProgress() / 1000;
                        mCurrentTime.setText(setupTimer(mPosOverride));
                        mPosOverride = -1;
                    }
                });
            }

            if (mPlayer == null || !fromuser ) {
                return;
            }

            long now = SystemClock.elapsedRealtime();
            // Progress 500 on a 20000 ms clip gives a target of 10000 ms.
            mPosOverride = mVoiceLength * progress / 1000;
            // throttle seeks while dragging
            if (now - mLastSeekEventTime > 250) {
                mLastSeekEventTime = now;
                try {
                    mPlayer.seekTo((int) mPosOverride);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
