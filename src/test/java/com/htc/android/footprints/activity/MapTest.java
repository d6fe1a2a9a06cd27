/*
 * Robolectric tests for the map screen. ShowOnMapActivity runs inside WrapShowOnMapActivity's
 * LocalActivityManager, so tests open the wrapper and reach the inner screen through map(). setUp
 * stores three footprints: Cafe and Bakery, 100 millionths of a degree apart on each axis, which
 * the tests show sharing one pin group, and Lake, half a degree away. Each test waits for the
 * inner screen's data list, then lays out the MapView and draws it onto an offscreen bitmap so the
 * pins get positions. It then taps pins, switches tabs or uses the wrapper's menu, and checks the
 * intents sent, the zoom and the centre.
 */
package com.htc.android.footprints.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.htc.android.footprints.HostSetup;
import com.htc.android.footprints.R;
import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.utils.SettingInfo;
import com.htc.android.footprints.vo.Footprint;
import com.htc.widget.TabSwitchHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private Context context;
    /**
     * Kept as fields so tests can pass them to the map and work out their pixel positions.
     */
    private Footprint cafe, bakery, lake;

    @Before
    public void setUp() {
        HostSetup.prepare();
        context = RuntimeEnvironment.getApplication();
        cafe = ListModeActivityTest.footprint("Cafe", "dining", 1000, 25000000, 121000000);
        bakery = ListModeActivityTest.footprint("Bakery", "dining", 2000, 25000100, 121000100);
        lake = ListModeActivityTest.footprint("Lake", "leisure", 3000, 25500000, 121500000);
        FootprintManager.getInstance(context).addFootprint(new Footprint[] { cafe, bakery, lake });
    }

    private WrapShowOnMapActivity open(Intent intent) {
        // The wrapper builds the inner screen during setup, and idling lets the inner screen's
        // posted work run.
        WrapShowOnMapActivity wrap = Robolectric.buildActivity(WrapShowOnMapActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return wrap;
    }

    private WrapShowOnMapActivity openAll() {
        Intent intent = new Intent("com.htc.android.footprints.activity.WrapShowOnMapActivity");
        // Passes all three footprints under "display". fitAllBringsEveryPinIntoView opens without
        // this extra and still gets three.
        intent.putParcelableArrayListExtra("display", new ArrayList<Footprint>(Arrays.asList(cafe, bakery, lake)));
        return open(intent);
    }

    private static ShowOnMapActivity map(WrapShowOnMapActivity wrap) {
        // The inner map screen is whichever activity the wrapper's LocalActivityManager currently
        // shows.
        return (ShowOnMapActivity) wrap.getLocalActivityManager().getCurrentActivity();
    }

    /** Waits for the query, lays the map out and draws it, which places the pins. */
    private static MapView draw(ShowOnMapActivity map, int expected) {
        // mDataList is filled by the screen's query, and the MapView has no size until it is laid
        // out. Drawing is what places the pins, so both waits come before the draw.
        HostSetup.waitUntil(() -> map.mDataList != null && map.mDataList.size() == expected);
        MapView view = (MapView) map.findViewById(R.id.footprint_mapview);
        HostSetup.waitUntil(() -> view.getWidth() > 0);
        redraw(view);
        return view;
    }

    private static void redraw(MapView view) {
        // Drawing onto a throwaway bitmap the size of the view runs the overlays' draw pass.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A tap on a footprint's pin, which stands above its point. */
    private static void tap(MapView view, Footprint f) {
        // Converts the footprint's point to pixels at the current zoom and centre. The tap lands
        // 40 px above that point, as a down followed by an up 50 ms later.
        Point p = view.getProjection().toPixels(f.getPoint(), null);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 40, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void closePinsAreOneGroupATapOpensAPinAndZoomsIntoAGroup() {
        WrapShowOnMapActivity wrap = openAll();
        ShowOnMapActivity map = map(wrap);
        MapView view = draw(map, 3);
        // Lake stands alone, so a tap on it opens its detail, with EXTRA_ITEM_IDX set to -1.
        tap(view, lake);
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.htc.android.footprints.activity.FootprintDetailViewActivity", detail.getAction());
        assertEquals("Lake", ((Footprint) detail.getParcelableExtra("DATA")).mName);
        assertEquals(-1, detail.getIntExtra("EXTRA_ITEM_IDX", 0));

        int zoom = view.getZoomLevel();
        // Cafe shares a group with Bakery, so tapping it zooms in and starts nothing. After a
        // redraw at the new zoom, Bakery's pin opens on its own.
        tap(view, cafe);
        assertEquals("a group zooms in instead of opening", null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(view.getZoomLevel() > zoom);
        redraw(view);
        tap(view, bakery);
        assertEquals("Bakery", ((Footprint) shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra("DATA")).mName);
    }

    @Test
    public void aCategoryTabShowsOnlyItsPins() {
        WrapShowOnMapActivity wrap = openAll();
        ShowOnMapActivity map = map(wrap);
        draw(map, 3);
        ((TabSwitchHost) wrap.findViewById(android.R.id.tabhost)).findViewWithTag("leisure").performClick();
        // Picking the leisure tab requeries the screen, leaving only Lake, and the title shows the
        // category name.
        HostSetup.waitUntil(() -> map.mDataList.size() == 1);
        assertEquals("Lake", map.mDataList.get(0).mName);
        assertEquals("Leisure", ((TextView) map.findViewById(R.id.title_category)).getText().toString());
    }

    @Test
    public void fitAllBringsEveryPinIntoView() {
        // With no "display" list, the screen loads every stored footprint itself, which is three
        // here.
        WrapShowOnMapActivity wrap = open(new Intent("com.htc.android.footprints.activity.WrapShowOnMapActivity"));
        ShowOnMapActivity map = map(wrap);
        MapView view = draw(map, 3);
        assertFalse(map.isEmpty());
        // Menu item 1 fits all the pins: each one must project inside the view's bounds, at a zoom
        // above 5.
        shadowOf(wrap).clickMenuItem(1);
        for (Footprint f : new Footprint[] { cafe, bakery, lake }) {
            Point p = view.getProjection().toPixels(f.getPoint(), null);
            assertTrue(p.x >= 0 && p.x <= view.getWidth() && p.y >= 0 && p.y <= view.getHeight());
        }
        assertTrue(view.getZoomLevel() > 5);
    }

    @Test
    public void aTargetSelectsItsCategoryTabAndTheMapJumpsToIt() {
        // as the detail screen's "Find on map" sends it
        Intent intent = new Intent("com.htc.android.footprints.activity.WrapShowOnMapActivity");
        intent.putExtra("target", lake);
        WrapShowOnMapActivity wrap = open(intent);
        ShowOnMapActivity map = map(wrap);
        // Lake's category selects tab 4, and the map holds only that one pin.
        assertEquals(4, ((TabSwitchHost) wrap.findViewById(android.R.id.tabhost)).getCurrentTab());
        MapView view = draw(map, 1);
        // After 600 ms of looper time, the map has moved to the target at zoom 17.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(17, view.getZoomLevel());
        assertEquals(lake.getPoint(), view.getMapCenter());
    }

    @Test
    public void myLocationMovesTheMapToTheFirstFix() {
        WrapShowOnMapActivity wrap = openAll();
        ShowOnMapActivity map = map(wrap);
        MapView view = draw(map, 3);
        // Menu item 2 is my location. With location enabled, no dialog shows.
        shadowOf(wrap).clickMenuItem(2);
        // location is on: no "Location is off" dialog
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // the map screen runs embedded, with a LocationManager of its own
        HostSetup.reportFix(map, LocationManager.GPS_PROVIDER, 24.5, 120.25);
        // The location reported as 24.5, 120.25 centres the map at GeoPoint(24500000, 120250000),
        // the same degrees in millionths.
        ShadowLooper.idleMainLooper();
        assertEquals(new GeoPoint(24500000, 120250000), view.getMapCenter());

        // the phone's setting turns network location off
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With the network provider disabled, the same item shows the location-off message
        // instead.
        shadowOf(wrap).clickMenuItem(2);
        assertEquals(context.getString(R.string.text_message_location_disable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withoutANetworkTheDialogOrTheNoteShows() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, opening the map shows the data-connection dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        openAll();
        assertEquals(context.getString(R.string.text_require_data_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With the alert turned off in SettingInfo, a second opening instead adds a note as the
        // MapView's only child, checked after 500 ms.
        SettingInfo.getInstance(context).showConnectionFailedAlert = false;
        ShowOnMapActivity map = map(openAll());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        MapView view = (MapView) map.findViewById(R.id.footprint_mapview);
        assertEquals(1, view.getChildCount());
        assertEquals(context.getString(R.string.text_require_data_connection_map), ((TextView) view.getChildAt(0)).getText().toString());
    }
}
