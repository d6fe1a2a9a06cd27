/*
 * An image button that plays a footprint's audio file when clicked, then pauses and resumes it on
 * later clicks. setfootprintData picks the file and keeps it only if it exists. onClick shows a
 * toast when no file is usable, then routes by mState to startPlayback or togglePlayback. setState
 * is the single place the state changes: it updates the icon, notifies the listener and keeps the
 * screen on while playing or paused. Completion and errors release the player and return to IDLE,
 * so the next click plays from the start.
 */
package com.htc.android.footprints.view;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.htc.android.footprints.R;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.vo.Footprint;

import java.io.File;
import java.io.IOException;

public class PlayButton extends ImageView implements View.OnClickListener,MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Error codes sent to OnStateChangedListener.onError; onError also forwards the MediaPlayer's
     * own what code.
     */
    public static final int SDCARD_ACCESS_ERROR = 1;
    public static final int INTERNAL_ERROR = 2;
    public static final int NO_ERROR = 0;
    public static final int IDLE_STATE = 0;
    public static final int PLAYING_STATE = 1;
    public static final int PAUSE_STATE = 2;

    private static final String TAG = "PlayButton";
    
    int mState = IDLE_STATE;
    private Footprint mFootprint;
    private MediaPlayer mPlayer = null;
    /**
     * Wall-clock time in milliseconds when playback last started.
     */
    long mSampleStart = 0;
    public int mSampleLength = 0;
    File mSampleFile = null;
    OnStateChangedListener mOnStateChangedListener = null;

    /* To observe changes in the play button */
    public interface OnCheckedChangeListener {
        /**
         * Notification that the play button has been toggled.
         * 
         * @param buttonView A view whose associated value has been changed
         * @param isChecked The toggle's new state
         */
        void onCheckedChanged(PlayButton buttonView, boolean isChecked);
    }

    /**
     * Receives every state transition made by setState, plus error codes from failed starts and
     * player errors.
     */
    public interface OnStateChangedListener {
        public void onStateChanged(int state);
        public void onError(int error);
    }

    /**
     * Constructor
     * 
     * @param context
     */
    public PlayButton(Context context) {
        super(context);
        initView();
        initFunction();
    }

    /**
     * Constructor
     * 
     * @param context
     * @param width
     * @param height
     */
    public PlayButton(Context context, int width, int height) {
        super(context);
        initView();
        initFunction();
    }
    
    /**
     * Constructor
     * 
     * @param context
     * @param attrs
     */
    public PlayButton(Context context, AttributeSet attrs) {
        // Passes a default style of 0 to ImageView.
        super(context, attrs,0);
        initView();
        initFunction();
    }
    
    /**
     * Constructor
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public PlayButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
        initFunction();
    }
    
  
    /**
     * set Play state change listener
     * 
     * @param listener
     */
    public void setOnStateChangedListener(OnStateChangedListener listener){
        mOnStateChangedListener = listener;
    }

    /**
     * A null footprint is ignored. If checkAudioData rejects the footprint, the previous
     * mSampleFile is kept; a path that does not exist leaves it null.
     */
    public void setfootprintData(Footprint footprint) {
        if (footprint != null) { // Data are changed
            mFootprint = footprint;
            if(FootprintUtils.checkAudioData(mFootprint)) {
                mSampleFile = new File(footprint.mAudioPath);
            if(!mSampleFile.exists()){
                mSampleFile =null;
            }
            }
        }
    }
    
    private void initFunction() {

    }
    
    /**
     * The icon matches mState, and the view acts as its own click listener.
     */
    private void initView() {
        setBackgroundResource(R.drawable.common_footprint_button);
        setScaleType(ScaleType.CENTER);
        setIcon(mState);
        setOnClickListener(this);
        
    }
    
    /**
     * Paused and idle both show the play icon, so only PLAYING shows pause.
     */
    private void setIcon(int state) {
        switch(state) {
            case PLAYING_STATE: {
                setImageResource(R.drawable.icon_footprint_pause);
                break;
            }
            case PAUSE_STATE: {
                setImageResource(R.drawable.icon_footprint_play);
                break;
            }
            case IDLE_STATE: {
                setImageResource(R.drawable.icon_footprint_play);
                break;
            }
        }
    }

    /**
     * @see MediaPlayer.OnCompletionListener
     */
    public void onCompletion(MediaPlayer mediaplayer) {
        stopPlayback();
        setImageResource(R.drawable.icon_footprint_play);
    }

    public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
        setError(what);
        setImageResource(R.drawable.icon_footprint_play);
        // Returning true consumes the error, so MediaPlayer will not call onCompletion. The broken
        // player is released here, so the next click plays again.
        mPlayer.release();
        mPlayer = null;
        setState(IDLE_STATE);
        return true;
    }
    
    /**
     * Start to play audio until end.
     */
    private void startPlayback() {
        // Any previous player is released first, so only one player exists at a time.
        stopPlayback();

        // Without a file, no player is made and the state stays IDLE.
        if(mSampleFile != null) {
            // Without a file, no player is created and the state stays IDLE.
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(mSampleFile.getAbsolutePath());

                mPlayer.setOnCompletionListener(this);
                mPlayer.setOnErrorListener(this);

                mPlayer.prepare();
                mPlayer.start();
            } catch (IllegalArgumentException illegalargumentexception) {
                // On failure the player is released and nulled, leaving the state unchanged so a
                // later click can retry.
                setError(INTERNAL_ERROR);
                mPlayer.release();
                mPlayer = null;
                return;
            } catch (IOException ioexception) {
                setError(SDCARD_ACCESS_ERROR);
                mPlayer.release();
                mPlayer = null;
                return;
            }
            mSampleStart = System.currentTimeMillis();
            setState(PLAYING_STATE);
        }
    }

    /**
     * Toggle between pause and resume state
     */
    private void togglePlayback() {
        // Does nothing without a player or while IDLE. Otherwise it pauses a playing clip or
        // resumes a paused one.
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
     * Stop audio playback and release resource.
     */
    public void stopPlayback() {
        // Safe to call repeatedly: without a player it returns immediately.
        if (mPlayer == null) return;

        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
        setState(IDLE_STATE);
    }
    
    /**
     * Set state transition
     * 
     * @param state new state
     */
    private void setState(int state) {
        // Repeating the current state is ignored, so the listener and window flags change only on
        // real transitions.
        if(state == mState) return;
        mState = state;
        setIcon(mState);
        signalStateChanged(mState);
        controlKeepScreenOn(mState);
    }

    /**
     * The context must be an Activity. The screen stays on while playing or paused and is released
     * at IDLE.
     */
    private void controlKeepScreenOn(int state){
        Activity activity;
        switch(state) {
            case IDLE_STATE:
                activity = (Activity) getContext();
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case PLAYING_STATE:
            case PAUSE_STATE:
                activity = (Activity) getContext();
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
        }
    }
    
    /**
     * Signal play state machine transition if change listener is register.
     * 
     * @param state new state
     */
    private void signalStateChanged(int state) {
        if (mOnStateChangedListener != null) mOnStateChangedListener.onStateChanged(state);
    }
    
    private void setError(int error) {
        if (mOnStateChangedListener != null) mOnStateChangedListener.onError(error);
    }

    /**
     * The toast does not stop the click: state routing still runs, and with no file startPlayback
     * creates nothing.
     */
    public void onClick(View v) {
        if(mSampleFile != null){
            if(!mSampleFile.exists()){
                FootprintUtils.showShortToast(mContext, R.string.no_voice_data);
            }
        } else    {
                FootprintUtils.showShortToast(mContext, R.string.no_voice_data);
        }
        if (mState == IDLE_STATE) {
            startPlayback();
        }
        else if (mState == PAUSE_STATE) {
            togglePlayback();
        }
        else if (mState == PLAYING_STATE) {
            togglePlayback();
        }
    }
}
