/*
 * Only one MediaRecorder or MediaPlayer exists at a time: startRecording stops everything first,
 * and togglePlayback starts nothing while a recording runs. Changes of state reach the listener
 * through setState, which stays quiet when the state does not change, and failures reach it
 * through setError. Callbacks from the recorder and player (max duration, completion, error) end
 * in stopRecording or stopPlayback, which bring the state back to idle. mSampleLength comes from
 * probing the file when a path is given, or from the time between start and stop of a recording.
 */
package com.htc.android.footprints.utils.voice;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import com.htc.android.footprints.utils.FootprintConstant;
import com.htc.android.footprints.utils.StorageUtil;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice memo as AMR into one sample file and plays it back. States: 0 idle, 1 recording,
 * 2 playing, 3 playback paused. Errors: 1 storage access, 2 internal.
 */
public class Recorder implements MediaRecorder.OnInfoListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private static final String TAG = "Recorder";

    public static final int IDLE_STATE = 0;
    public static final int RECORDING_STATE = 1;
    public static final int PLAYING_STATE = 2;
    public static final int PLAYING_PAUSED_STATE = 3;

    public static final int SDCARD_ACCESS_ERROR = 1;
    public static final int INTERNAL_ERROR = 2;

    public interface OnStateChangedListener {
        public void onStateChanged(int state);

        public void onError(int error);
    }

    /** Length of the sample in ms. */
    public long mSampleLength = 0;

    /**
     * Only setState changes this, except in delete, which writes it directly.
     */
    private int mState = IDLE_STATE;
    /**
     * Null until a path is given or a first recording creates one; after that, each new recording
     * overwrites the same file.
     */
    private File mSampleFile;
    /**
     * The elapsedRealtime value when recording began; progress and mSampleLength are measured from
     * it.
     */
    private long mSampleStart;
    private AudioManager mAudioManager;
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private OnStateChangedListener mListener;

    public Recorder() {
    }

    /**
     * Wraps an existing sample; a new recording overwrites it.
     */
    public Recorder(String path) {
        if (path != null) {
            mSampleFile = new File(path);
            mSampleLength = duration(path);
        }
    }

    /**
     * The audio manager gives playback the audio focus.
     */
    public Recorder(AudioManager audioManager) {
        mAudioManager = audioManager;
    }

    public Recorder(String path, AudioManager audioManager) {
        this(path);
        mAudioManager = audioManager;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mListener = listener;
    }

    public int state() {
        return mState;
    }

    public File sampleFile() {
        return mSampleFile;
    }

    /**
     * Elapsed ms of the recording, or the playback position.
     */
    public long progress() {
        if (mState == RECORDING_STATE)
            return SystemClock.elapsedRealtime() - mSampleStart;
        return getMediaPlayerPosition();
    }

    public long getMediaPlayerPosition() {
        return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
    }

    public long getMediaPlayerDuration() {
        return mPlayer == null ? 0 : mPlayer.getDuration();
    }

    /**
     * Records into the sample file, or a new file in the voice directory. Recording stops by
     * itself after the time the free storage allows, at most a minute.
     */
    public void startRecording() {
        // A running recording or playback is released before the new recorder is built.
        stop();
        if (mSampleFile == null) {
            File dir = new File(FootprintVoiceManager.getDirectory());
            dir.mkdirs();
            // The file name is the current time in ms followed by .amr.
            mSampleFile = new File(dir, System.currentTimeMillis() + ".amr");
        }
        // The byte budget is the smaller of free storage and MAX_AUDIO_SIZE, divided by
        // CURRENT_SAMPLE_RATE to give seconds.
        long seconds = Math.min(StorageUtil.availableStorage(), FootprintConstant.MAX_AUDIO_SIZE)
                / FootprintConstant.CURRENT_SAMPLE_RATE;
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
            // With no free storage, seconds is 0 and the limit becomes max(1, 0) * 1000 = 1000 ms.
            mRecorder.setMaxDuration((int) Math.max(1, seconds) * 1000);
            mRecorder.setOnInfoListener(this);
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            // An IOException from setup is reported as a storage error; any RuntimeException, such
            // as a busy microphone, is reported as an internal error.
            abortRecording(SDCARD_ACCESS_ERROR, e);
            return;
        } catch (RuntimeException e) {
            abortRecording(INTERNAL_ERROR, e);
            return;
        }
        // The start time and the recording state are set only after start succeeds, so a failure
        // leaves the state as it was.
        mSampleStart = SystemClock.elapsedRealtime();
        setState(RECORDING_STATE);
    }

    private void abortRecording(int error, Exception e) {
        Log.e(TAG, "cannot record: " + e);
        // The half-built recorder is released, and the listener gets onError but no state change.
        mRecorder.release();
        mRecorder = null;
        setError(error);
    }

    public void stopRecording() {
        if (mRecorder == null)
            return;
        try {
            // MediaRecorder.stop throws when no valid audio was captured, for example right after
            // start; the recorder is still released and the state still returns to idle.
            mRecorder.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "stop: " + e);
        }
        mRecorder.release();
        mRecorder = null;
        // The length is elapsed wall time, not the file's decoded duration.
        mSampleLength = SystemClock.elapsedRealtime() - mSampleStart;
        setState(IDLE_STATE);
    }

    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Reaching the duration limit set in startRecording ends the recording as if the user had
        // stopped it.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
            stopRecording();
    }

    /**
     * Idle starts playback, playing pauses it, paused resumes it.
     */
    public void togglePlayback() {
        if (mState == PLAYING_STATE) {
            // In the playing and paused states mPlayer is never null, because PLAYING_STATE is set
            // only after the player starts.
            mPlayer.pause();
            setState(PLAYING_PAUSED_STATE);
        } else if (mState == PLAYING_PAUSED_STATE) {
            mPlayer.start();
            setState(PLAYING_STATE);
        } else if (mState == IDLE_STATE) {
            // While recording, a toggle does nothing.
            startPlayback();
        }
    }

    private void startPlayback() {
        // With no sample there is nothing to play, and neither state nor listener is touched.
        if (mSampleFile == null)
            return;
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mSampleFile.getAbsolutePath());
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            releasePlayer();
            setError(SDCARD_ACCESS_ERROR);
            return;
        } catch (RuntimeException e) {
            releasePlayer();
            setError(INTERNAL_ERROR);
            return;
        }
        // Focus is requested with no listener, so a later loss of focus is never heard here.
        if (mAudioManager != null)
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        setState(PLAYING_STATE);
    }

    public void stopPlayback() {
        if (mPlayer == null)
            return;
        mPlayer.stop();
        // releasePlayer also gives up the audio focus that startPlayback took.
        releasePlayer();
        setState(IDLE_STATE);
    }

    private void releasePlayer() {
        mPlayer.release();
        mPlayer = null;
        if (mAudioManager != null)
            mAudioManager.abandonAudioFocus(null);
    }

    public void onCompletion(MediaPlayer mp) {
        // At the end of the sample the player is released and the state returns to idle, after
        // which the position reads 0.
        stopPlayback();
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopPlayback();
        setError(INTERNAL_ERROR);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public void stop() {
        // Each half returns at once when its object is null, so this may be called in any state.
        stopRecording();
        stopPlayback();
    }

    /**
     * Stops, then removes the sample file.
     */
    public void delete() {
        stop();
        if (mSampleFile != null)
            mSampleFile.delete();
        mSampleFile = null;
        mSampleLength = 0;
        // Unlike setState, the listener is told idle even if the state was already idle.
        mState = IDLE_STATE;
        if (mListener != null)
            mListener.onStateChanged(IDLE_STATE);
    }

    private void setState(int state) {
        // No callback is made for a state that does not change.
        if (state == mState)
            return;
        mState = state;
        if (mListener != null)
            mListener.onStateChanged(state);
    }

    private void setError(int error) {
        if (mListener != null)
            mListener.onError(error);
    }

    /**
     * A throwaway player is prepared only to read the duration; any failure gives 0, and the
     * player is released either way.
     */
    private static long duration(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            return player.getDuration();
        } catch (Exception e) {
            return 0;
        } finally {
            player.release();
        }
    }
}
