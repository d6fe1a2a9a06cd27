/*
 * Robolectric tests for the route screens. The list, gallery and grid each start Google Maps
 * directions to the picked footprint, while the search screen hands the picked coordinates back as
 * a result. setUp stores three footprints: Nowhere, with no position and an empty address; Bridge,
 * with a photo file on the prepared SD card; and Dumplings. The tests check which places show, in
 * what order, and the maps URL or result built from the pick. start() launches each screen with
 * window focus and keeps its controller in last so a test can end that screen.
 */
package com.htc.android.footprints.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.android.footprints.HostSetup;
import com.htc.android.footprints.R;
import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.vo.Footprint;
import com.htc.widget.TabSwitchHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        HostSetup.prepare();
        context = RuntimeEnvironment.getApplication();
        Footprint nowhere = ListModeActivityTest.footprint("Nowhere", "dining", 500, 0, 0);
        // An empty address plus a 0, 0 position leaves Nowhere with nothing to route to. It is
        // missing from every route screen below.
        nowhere.mAddr = "";
        File photo = new File(HostSetup.SDCARD, "bridge.jpg");
        new FileOutputStream(photo).close();
        Footprint bridge = ListModeActivityTest.footprint("Bridge", "leisure", 1000, 25050000, 121500000);
        // Bridge gets an empty photo file on the SD card.
        bridge.setPic(photo.getPath());
        FootprintManager.getInstance(context).addFootprint(new Footprint[] { nowhere, bridge,
                ListModeActivityTest.footprint("Dumplings", "dining", 2000, 25040000, 121510000) });
    }

    /**
     * Controller of the screen started most recently, kept so a test can pause, stop and destroy
     * it.
     */
    private org.robolectric.android.controller.ActivityController<?> last;

    /** Starts a route screen as the phone would, with its window in focus. */
    private <T extends Activity> T start(Class<T> cls) {
        // Window focus is given after setup, and the 100 ms idle lets posted startup work run.
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(cls).setup().windowFocusChanged(true);
        last = c;
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return c.get();
    }

    private void gpsFix(double lat, double lon) {
        // Reports a GPS location through the application context and idles one second so the open
        // screen can take it.
        HostSetup.reportFix(context, LocationManager.GPS_PROVIDER, lat, lon);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void theListShowsPlacesWithAPositionByCategory() {
        FootprintRouteListActivity a = start(FootprintRouteListActivity.class);
        // Newest first: Dumplings (time 2000) comes before Bridge (time 1000).
        assertEquals(Arrays.asList("Dumplings", "Bridge"), ListModeActivityTest.rows(a));
        ((TabSwitchHost) a.findViewById(android.R.id.tabhost)).findViewWithTag("leisure").performClick();
        HostSetup.waitUntil(() -> ListModeActivityTest.rows(a).equals(Arrays.asList("Bridge")));
        assertEquals("Leisure", ((TextView) a.findViewById(R.id.tabhost_title)).getText().toString());
    }

    @Test
    public void pickingAPlaceRoutesToItFromTheGpsFix() {
        FootprintRouteListActivity a = start(FootprintRouteListActivity.class);
        ListView list = (ListView) a.findViewById(android.R.id.list);
        ListModeActivityTest.rows(a);
        // With no location known, the URL has only a destination. The stored millionths are
        // printed as degrees: 25050000 becomes 25.05 and 121500000 becomes 121.5.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent maps = shadowOf(a).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        assertEquals("http://maps.google.com/maps?daddr=25.05,121.5", maps.getDataString());

        // A second screen receives a location before the pick. The URL then carries that location
        // as saddr, and the screen finishes after routing.
        FootprintRouteListActivity b = start(FootprintRouteListActivity.class);
        gpsFix(25.1, 121.75);
        list = (ListView) b.findViewById(android.R.id.list);
        ListModeActivityTest.rows(b);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals("http://maps.google.com/maps?saddr=25.1,121.75&daddr=25.04,121.51", shadowOf(b).getNextStartedActivity().getDataString());
        assertTrue(b.isFinishing());
        // last now holds the second screen's controller, which is run down to destroy.
        last.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "port")
    public void anAddressReachesTheMapsAppWhole() {
        // Night Market is the newest, so it is item 0. Having no position, it routes by address,
        // with spaces encoded as %20 and the ampersand as %26 so it stays inside the daddr value.
        Footprint market = ListModeActivityTest.footprint("Night Market", "dining", 3000, 0, 0);
        market.mAddr = "Raohe St & Bade Rd";
        FootprintManager.getInstance(context).addFootprint(market);
        String expected = "http://maps.google.com/maps?daddr=Raohe%20St%20%26%20Bade%20Rd";
        FootprintRouteGalleryActivity gallery = start(FootprintRouteGalleryActivity.class);
        AdapterView<?> photos = (AdapterView<?>) gallery.findViewById(R.id.gallery);
        photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
        assertEquals(expected, shadowOf(gallery).getNextStartedActivity().getDataString());
        // The grid screen routes the same item in the same way.
        FootprintRouteActivity grid = start(FootprintRouteActivity.class);
        AdapterView<?> cells = (AdapterView<?>) grid.findViewById(R.id.grid);
        cells.performItemClick(cells.getAdapter().getView(0, null, cells), 0, 0);
        assertEquals(expected, shadowOf(grid).getNextStartedActivity().getDataString());
    }

    @Test
    public void withNoFootprintsTheRouteScreensSayNoFootprints() {
        FootprintManager m = FootprintManager.getInstance(context);
        // Every stored row is removed, so both photo screens show the no-footprints text.
        m.removeFootprint(m.findFootprintByCategory(null, null).toArray(new Footprint[0]));
        String none = context.getString(R.string.text_no_footprints);
        for (Activity a : new Activity[] { start(FootprintRouteGalleryActivity.class), start(FootprintRouteActivity.class) }) {
            TextView empty = (TextView) a.findViewById(R.id.empty_text);
            assertEquals(View.VISIBLE, empty.getVisibility());
            assertEquals(none, empty.getText().toString());
        }
    }

    @Test
    @Config(qualifiers = "de")
    public void theGalleryShowsThePhotos() {
        FootprintRouteGalleryActivity a = start(FootprintRouteGalleryActivity.class);
        // The gallery holds the two places that have a position, with Bridge at index 1.
        AdapterView<?> gallery = (AdapterView<?>) a.findViewById(R.id.gallery);
        assertEquals(View.VISIBLE, a.findViewById(R.id.gallery_panel).getVisibility());
        assertEquals(2, gallery.getAdapter().getCount());
        View item = gallery.getAdapter().getView(1, null, gallery);
        assertEquals("Bridge", ((TextView) item.findViewById(R.id.name)).getText().toString());
        gallery.performItemClick(item, 1, 1);
        // with dots, in a language that writes decimal commas
        assertEquals("http://maps.google.com/maps?daddr=25.05,121.5", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "port")
    public void theGridShowsThePhotosUpright() {
        // In portrait, the grid panel shows and the gallery panel is gone. The grid holds the two
        // routable places under the all-footprints title.
        FootprintRouteActivity a = start(FootprintRouteActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.grid_panel).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.gallery_panel).getVisibility());
        AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.grid);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(context.getString(R.string.text_category_all_footprints), ((TextView) a.findViewById(R.id.grid_title)).getText().toString());
    }

    @Test
    public void theSearchScreenReturnsTheChosenCoordinates() {
        FootprintRouteSearchActivity a = start(FootprintRouteSearchActivity.class);
        ListView list = (ListView) a.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Dumplings", "Bridge"), ListModeActivityTest.rows(a));
        // Picking Bridge sets RESULT_OK with type 1 and its position as degrees in doubles.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, result.getIntExtra("type", 0));
        assertEquals(25.05, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(121.5, result.getDoubleExtra("longitude", 0), 1e-9);
    }
}
