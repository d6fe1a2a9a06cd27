/*
 * Runs LocationAgentService under Robolectric, binds to it through its AIDL interface and listens
 * as a registered callback client. The mode of each status report is logged in modes, and reports
 * of mode 13 or 14 also log their position in fixes. Tests advance the main looper clock, then
 * read the last mode or count reports. Fixes are injected through HostSetup.reportFix, and the
 * tests cover the two-minute timeout, stop and continue, pause and resume, and a client removing
 * itself during a report.
 */
package com.htc.android.footprints.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;

import com.htc.android.footprints.HostSetup;
import com.htc.android.footprints.ILocationAgentCallback;
import com.htc.android.footprints.ILocationAgentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationAgentServiceTest {
    /**
     * Modes in the order reported, appended by the client registered in setUp.
     */
    private final List<Integer> modes = new ArrayList<Integer>();
    /**
     * Latitude and longitude pairs taken from reports of mode 13 or 14.
     */
    private final List<double[]> fixes = new ArrayList<double[]>();
    private ILocationAgentService service;

    /** A client of the agent that hears only status reports. */
    private abstract static class Client extends ILocationAgentCallback.Stub {
        public void onAgentPause() {
        }

        public void resetLocation() {
        }

        public void onLocationChange(double latitude, double longitude) {
        }
    }

    @Before
    public void setUp() throws Exception {
        HostSetup.prepare();
        // The service is created but not started; the binder from onBind is wrapped with
        // asInterface, so calls go through the same interface a bound client uses.
        LocationAgentService s = Robolectric.buildService(LocationAgentService.class).create().get();
        service = ILocationAgentService.Stub.asInterface(s.onBind(new Intent()));
        service.registerCallback(new Client() {
            public void onUpdateStatus(int mode, int level, double latitude, double longitude) {
                modes.add(mode);
                if (mode == 13 || mode == 14) fixes.add(new double[] { latitude, longitude });
            }
        });
    }

    @Test
    public void trackingTimesOutAfterTwoMinutesAndStopReachesTheCallback() throws Exception {
        service.enableMyLocation();
        // One second of looper time brings the first status report, expected to be 11.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Integer.valueOf(11), modes.get(modes.size() - 1));
        assertTrue(service.isTracking());
        // Two more minutes of looper time move the last report to 12 and make isTimeout true.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertEquals(Integer.valueOf(12), modes.get(modes.size() - 1));
        assertTrue(service.isTimeout());

        // continueTracking reports 11 and stopTracking reports 10 without any idling in between.
        service.continueTracking();
        assertEquals(Integer.valueOf(11), modes.get(modes.size() - 1));
        service.stopTracking();
        assertEquals(Integer.valueOf(10), modes.get(modes.size() - 1));
        assertFalse(service.isTracking());
    }

    @Test
    public void aNetworkFixIsReportedAtOnceAndAGpsFixAtTheNextTick() throws Exception {
        service.enableMyLocation();
        HostSetup.reportFix(RuntimeEnvironment.getApplication(), LocationManager.NETWORK_PROVIDER, 25.0, 121.0);
        // Idling without advancing time is enough for the network fix to be reported as 14.
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(14), modes.get(modes.size() - 1));
        HostSetup.reportFix(RuntimeEnvironment.getApplication(), LocationManager.GPS_PROVIDER, 25.5, 121.25);
        // The GPS fix is reported only after a one-second tick, as 13.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Integer.valueOf(13), modes.get(modes.size() - 1));
        // fixes.get(0) is the network fix, so the GPS fix at 25.5 is fixes.get(1).
        assertEquals(25.5, fixes.get(1)[0], 1e-9);
        int count = modes.size();
        // Five more seconds must add no reports.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("a fix ends the status ticks", count, modes.size());
    }

    @Test
    public void withoutTimeoutNoticeTrackingGoesOn() throws Exception {
        service.enableMyLocation();
        // With the notice turned off, three minutes pass with no 12 report, and tracking stays on.
        service.setTimeoutNotify(false);
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        assertFalse(modes.contains(12));
        assertTrue(service.isTracking());
    }

    @Test
    public void aFixWhilePausedStopsTrackingAndAResumeKeepsOneStatusCycle() throws Exception {
        service.enableMyLocation();
        // The agent is paused before the fix arrives; five seconds later the last report is 10, so
        // the fix ended tracking.
        service.waitForPause(true);
        HostSetup.reportFix(RuntimeEnvironment.getApplication(), LocationManager.GPS_PROVIDER, 25.5, 121.25);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(Integer.valueOf(10), modes.get(modes.size() - 1));

        service.enableMyLocation();
        // Both enabling and resuming start reporting; three seconds giving exactly three reports
        // shows a single per-second cycle runs, not two.
        service.onResume(true);
        int count = modes.size();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("one report a second", 3, modes.size() - count);
    }

    @Test
    public void aClientLeavingDuringAReportDoesNotCutOffTheNext() throws Exception {
        final List<Integer> next = new ArrayList<Integer>();
        // This client removes itself inside its own callback, while the service is still
        // delivering that report.
        service.registerCallback(new Client() {
            public void onUpdateStatus(int mode, int level, double latitude, double longitude) throws android.os.RemoteException {
                service.removeCallback(this);
            }
        });
        service.registerCallback(new Client() {
            public void onUpdateStatus(int mode, int level, double latitude, double longitude) {
                next.add(mode);
            }
        });
        service.enableMyLocation();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The later client still gets its report within that first second.
        assertEquals(1, next.size());
    }
}
