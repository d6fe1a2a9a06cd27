/*
 * Runs a Recorder on Robolectric against files on the host's fake SD card. The listener from
 * recorder() appends every state change, and every error code negated, to one list, so each test
 * can check the whole sequence of callbacks after moving the main looper's clock forward.
 * HostSetup.prepare() runs before each test.
 */
package com.htc.android.footprints.utils.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.htc.android.footprints.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test.
     */
    private final List<Integer> states = new ArrayList<Integer>();

    @Before
    public void setUp() {
        HostSetup.prepare();
    }

    /**
     * The listener is attached before any call on the recorder, so the first state change is
     * already captured.
     */
    private Recorder recorder(File file) {
        Recorder r = new Recorder(file.getPath());
        r.setOnStateChangedListener(new Recorder.OnStateChangedListener() {
            public void onStateChanged(int state) {
                states.add(state);
            }

            public void onError(int error) {
                states.add(-error);
            }
        });
        return r;
    }

    @Test
    public void playbackTogglesBetweenPlayingAndPausedAndEndsIdle() throws Exception {
        File memo = new File(HostSetup.SDCARD, "memo.amr");
        // The file only has to exist; it is left empty.
        new FileOutputStream(memo).close();
        Recorder r = recorder(memo);
        assertEquals(3000, r.mSampleLength);
        // Play (2), pause (3), play again (2). Four seconds on the looper clock then runs past the
        // 3000 ms sample, so playback ends and reports 0, which gives [2, 3, 2, 0].
        r.togglePlayback();
        r.togglePlayback();
        r.togglePlayback();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(java.util.Arrays.asList(2, 3, 2, 0), states);
        // delete() removes the file from disk and forgets it, so sampleFile() gives null
        // afterwards.
        r.delete();
        assertFalse(memo.exists());
        assertNull(r.sampleFile());
    }

    @Test
    public void recordingCountsItsTimeAndAStopWhenIdleDoesNothing() {
        Recorder r = recorder(new File(HostSetup.SDCARD, "new.amr"));
        // The file does not exist beforehand; recording reports state 1 at once.
        r.startRecording();
        assertEquals(1, r.state());
        // Two seconds of looper time give exactly 2000 ms of progress, and stopping keeps that as
        // the sample length.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(2000, r.progress());
        r.stopRecording();
        // The second stop finds the recorder idle and reports nothing, so the list stays [1, 0].
        r.stopRecording();
        assertEquals(java.util.Arrays.asList(1, 0), states);
        assertEquals(2000, r.mSampleLength);
    }
}
