/*
 * Robolectric tests for two custom views. A TBarDrawable pin focused on a MapView bounces on
 * timers run by the main looper, and once unfocused it must come to rest at height 0 rather than
 * stop in mid-air. A ShadowTextView laid out with zero width must not throw.
 */
package com.htc.android.footprints.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.google.android.maps.MapView;
import com.htc.android.footprints.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Context context;

    @Before
    public void setUp() {
        HostSetup.prepare();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aFocusedPinBouncesAndRestsOnceUnfocused() {
        // the boards, as the map screen sets them
        TBarDrawable.mBoard = new ColorDrawable();
        // The board is 40 wide and 40 tall, with its bottom edge at y = 0, so the pin stands on
        // its anchor point. These static boards are set before the pin is built.
        TBarDrawable.mBoard.setBounds(-20, -40, 20, 0);
        TBarDrawable.mSelectedBoard = new ColorDrawable();
        MapView map = new MapView(context, null);
        TBarDrawable pin = new TBarDrawable(context, null);
        pin.setFocus(true, map);
        // 200 ms after focus the pin is above its resting place.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue("the pin rises", pin.jumpHeight > 0);
        // on its way down
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Focus is dropped while the pin is still in the air. After two more seconds the height
        // must be exactly 0.
        pin.setFocus(false, map);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, pin.jumpHeight);
    }

    @Test
    public void aShadowTextShrunkToNothingStillLaysOut() {
        ShadowTextView text = new ShadowTextView(context);
        text.layout(0, 0, 100, 20);
        // The second layout gives a width of 0. There is no assertion, so the test passes as long
        // as layout does not throw.
        text.layout(0, 0, 0, 20);
    }
}
