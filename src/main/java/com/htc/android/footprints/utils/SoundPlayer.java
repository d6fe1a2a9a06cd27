/*
 * Plays short camera sounds from raw resources through one MediaPlayer that is reused for all of
 * them. Each prepare method resets the player, loads its sound, picks the audio stream and
 * prepares it. The player therefore holds only the sound prepared last, and play starts that sound
 * from the beginning. release ends the player's use.
 */
package com.htc.android.footprints.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.htc.android.footprints.R;

public class SoundPlayer {

    private static final String TAG = "SoundUtils";
    private Context mContext;
    /**
     * Created once in the constructor and never replaced, so each prepare call overwrites the
     * sound loaded by the one before.
     */
    private MediaPlayer mPlayer;

    public SoundPlayer(Context ctx) {
        mContext = ctx;
        mPlayer = new MediaPlayer();
    }

    public void prepareCameraShutter() {
        try {
            AssetFileDescriptor f = mContext.getResources().openRawResourceFd(R.raw.camera_click);
            if(null!=mPlayer){
                // reset returns the player to the idle state, which setDataSource requires when a
                // sound was loaded before.
                mPlayer.reset();
                // Raw resources sit inside the app package, so the sound is addressed by its
                // offset and length within the descriptor's file.
                mPlayer.setDataSource(f.getFileDescriptor(), f.getStartOffset(), f.getLength());
                // Japan builds play on the alarm stream; all others use the system stream.
                if (FootprintUtils.isJapanProject()) {
                    mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                } else {
                    mPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                }
                mPlayer.setVolume(1.0f, 1.0f);
                // Prepares synchronously, so this blocks the calling thread until the sound is
                // ready.
                mPlayer.prepare();
            }
            // MediaPlayer lets the caller close the descriptor once setDataSource has returned.
            f.close();
        } catch (Exception e) {
            // Any failure, such as an I/O error or a bad player state, is only logged at debug
            // level.
            Log.d(TAG, "Couldn't create click sound", e);
        }
    }

    /**
     * Same steps as prepareCameraShutter, loading the focusing sound instead.
     */
    public void prepareCameraFocusing() {
        try {
            AssetFileDescriptor f = mContext.getResources().openRawResourceFd(R.raw.focusing);
            if(null!=mPlayer){
                mPlayer.reset();
                mPlayer.setDataSource(f.getFileDescriptor(), f.getStartOffset(), f.getLength());
                if (FootprintUtils.isJapanProject()) {
                    mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                } else {
                    mPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                }
                mPlayer.setVolume(1.0f, 1.0f);
                mPlayer.prepare();
            }
            f.close();
        } catch (Exception e) {
            Log.d(TAG, "Couldn't create focus sound", e);
        }
    }

    /**
     * Same steps again, loading the focused sound.
     */
    public void prepareCameraFocused() {
        try {
            AssetFileDescriptor f = mContext.getResources().openRawResourceFd(R.raw.focused);
            if(null!=mPlayer){
                mPlayer.reset();
                mPlayer.setDataSource(f.getFileDescriptor(), f.getStartOffset(), f.getLength());
                if (FootprintUtils.isJapanProject()) {
                    mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                } else {
                    mPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                }
                mPlayer.setVolume(1.0f, 1.0f);
                mPlayer.prepare();
            }
            f.close();
        } catch (Exception e) {
            Log.d(TAG, "Couldn't create focus sound", e);
        }
    }

    public void play() {
        // Rewinding first lets the same prepared sound replay from its start on each call.
        mPlayer.seekTo(0);
        mPlayer.start();
    }

    /**
     * Frees the native player; mPlayer is not cleared, so no prepare or play call may follow.
     */
    public void release() {
        mPlayer.release();
    }
}
