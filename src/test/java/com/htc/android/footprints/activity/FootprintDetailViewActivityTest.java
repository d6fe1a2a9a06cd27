/*
 * Robolectric tests for the footprint detail screen, each opening it with an action intent that
 * carries a Footprint under "DATA". full() stores a footprint with every field filled, including
 * an empty voice memo file on the prepared SD card. The tests check the rendered fields, the
 * panels dropped when fields are empty, the delete confirmation, the intents sent by the menu and
 * the tappable panels, and how the screen handles the editor's result. The shared FootprintManager
 * singleton holds the rows that the screen reads and deletes, and each test fetches it after
 * HostSetup.prepare().
 */
package com.htc.android.footprints.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.htc.android.footprints.HostSetup;
import com.htc.android.footprints.R;
import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.vo.Footprint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FootprintDetailViewActivityTest {
    private Context context;
    private FootprintManager manager;

    @Before
    public void setUp() {
        HostSetup.prepare();
        context = RuntimeEnvironment.getApplication();
        manager = FootprintManager.getInstance(context);
    }

    /**
     * Builds a footprint with every field set and stores it. The id the manager returns is set on
     * the footprint so later edits and deletes reach the same row. The voice memo is created as an
     * empty file, so the audio path points at a file that exists.
     */
    private Footprint full() throws Exception {
        File voice = new File(HostSetup.SDCARD, "memo.amr");
        new FileOutputStream(voice).close();
        // Coordinates are in millionths of a degree, so -121565000 is 121.565 W. That gives 121°
        // 33' 54": 0.565 × 60 = 33.9 minutes, and 0.9 × 60 = 54 seconds. The non-zero latitude
        // makes the helper mark the source as GPS.
        Footprint f = ListModeActivityTest.footprint("Harbour", "leisure", 1262304000000L, 25033333, -121565000);
        f.mTel = "0223456789";
        f.mSite = "www.harbour.example";
        f.mComment = "Sunset view";
        f.mRate = 4;
        f.mAudioPath = voice.getPath();
        f.setID(manager.addFootprint(f));
        return f;
    }

    /**
     * Launches the screen the way the other screens do, by action string with the footprint under
     * "DATA", then takes it through create, start and resume.
     */
    private FootprintDetailViewActivity open(Footprint f) {
        Intent intent = new Intent("com.htc.android.footprints.activity.FootprintDetailViewActivity").putExtra("DATA", f);
        return Robolectric.buildActivity(FootprintDetailViewActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsEveryField() throws Exception {
        FootprintDetailViewActivity a = open(full());
        assertEquals("Harbour", text(a, R.id.title));
        assertEquals("Leisure", text(a, R.id.category_data));
        // Only the first ten characters, the date, are compared, so the rest of the text is not
        // checked.
        assertEquals("01/01/2010", text(a, R.id.create_date).substring(0, 10));
        assertEquals(4f, ((RatingBar) a.findViewById(R.id.rating_star)).getRating(), 0f);
        assertEquals("Harbour Road", text(a, R.id.btn_address));
        assertEquals("0223456789", text(a, R.id.text_phone));
        assertEquals("www.harbour.example", text(a, R.id.text_web));
        // 25.033333 is 25° 2' 0", whose seconds come to 60.00 before they carry
        assertEquals("25\u00b0 2' 00.00\" N\n121\u00b0 33' 54.00\" W", text(a, R.id.text_location));
        assertEquals("Sunset view", text(a, R.id.notes));
        // The play control shows because the audio file exists. The empty frame is absent from the
        // view tree, not just hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.play_item).getVisibility());
        assertNull(a.findViewById(R.id.empty_frame));
    }

    @Test
    public void onlyANameLeavesTheEmptyPanelsOut() {
        // A footprint with only a name and a creation time: no address, phone, site, media,
        // position or notes.
        Footprint f = new Footprint();
        f.mName = "Just a name";
        f.mCreateTime = 5000;
        f.setID(manager.addFootprint(f));
        FootprintDetailViewActivity a = open(f);
        // Each optional panel is removed from the view tree rather than hidden, so findViewById
        // returns null for every one of them.
        for (int id : new int[] { R.id.address_panel, R.id.phone_panel, R.id.web_panel, R.id.media_panel, R.id.location_panel,
                R.id.map_panel, R.id.notes_frame }) {
            assertNull(a.findViewById(id));
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_frame).getVisibility());
        // The options menu is built and prepared by hand on a RoboMenu. Item 3, which the intent
        // test uses to find the footprint on the map, is hidden when there is no position.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        assertEquals(false, menu.findItem(3).isVisible());
    }

    @Test
    public void deleteThroughTheDialogRemovesTheRowAndCloses() throws Exception {
        Footprint f = full();
        FootprintDetailViewActivity a = open(f);
        // Menu item 1 is delete, and it asks for confirmation before acting.
        shadowOf(a).clickMenuItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work posted by the positive button runs before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        // A null category and null sort return every stored row, so an empty result means the only
        // row is gone. Its audio file is deleted along with it.
        assertTrue(manager.findFootprintByCategory(null, null).isEmpty());
        assertTrue(!new File(f.mAudioPath).exists());
    }

    @Test
    public void editFindOnMapContactAndPanelsSendTheirIntents() throws Exception {
        FootprintDetailViewActivity a = open(full());
        // Item 0 edits. It is started for a result, and the editor receives the footprint under
        // "DATA".
        shadowOf(a).clickMenuItem(0);
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.htc.android.footprints.activity.FootprintDetailEditActivity", edit.getAction());
        assertEquals("Harbour", ((Footprint) edit.getParcelableExtra("DATA")).mName);

        // Item 3 sends the footprint to the map screen under "target".
        shadowOf(a).clickMenuItem(3);
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals("com.htc.android.footprints.activity.WrapShowOnMapActivity", map.getAction());
        assertEquals("Harbour", ((Footprint) map.getParcelableExtra("target")).mName);

        // Item 4 inserts a contact that carries the phone number.
        shadowOf(a).clickMenuItem(4);
        Intent contact = shadowOf(a).getNextStartedActivity();
        assertEquals("android.intent.action.INSERT", contact.getAction());
        assertEquals("0223456789", contact.getStringExtra("phone"));

        a.findViewById(R.id.phone_panel).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0223456789", dial.getDataString());
        a.findViewById(R.id.web_panel).performClick();
        assertEquals("http://www.harbour.example", shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.address_panel).performClick();
        assertEquals("geo:0,0?q=Harbour%20Road", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void returnsFromTheEditorWithTheSavedFootprintOrCloses() throws Exception {
        Footprint f = full();
        FootprintDetailViewActivity a = open(f);
        // The stored row is renamed after the screen has opened. The title is then checked against
        // the new name once the editor returns RESULT_OK with no extras.
        f.mName = "Old Harbour";
        manager.modifyFootprint(f);
        shadowOf(a).clickMenuItem(0);
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, new Intent());
        assertEquals("Old Harbour", text(a, R.id.title));

        shadowOf(a).clickMenuItem(0);
        edit = shadowOf(a).getNextStartedActivityForResult().intent;
        // A result flagged EXTRA_DELETE_FROM_EDIT makes the detail screen close.
        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("EXTRA_DELETE_FROM_EDIT", true));
        assertTrue(a.isFinishing());
    }
}
