/*
 * Robolectric tests for the main footprint list. They cover its category tabs, row contents, sort
 * dialog, row tap, long-press menu and options menu, its empty text, and how it reacts to storage
 * state and first-launch presets. Each test stores rows through the FootprintManager singleton,
 * starts the activity with start(), which also idles the main looper, and reads the visible rows
 * with rows(). The list reloads after tab switches, store changes and broadcasts, so those checks
 * poll with HostSetup.waitUntil instead of asserting once. footprint() and rows() are public and
 * static, so the detail, map and route tests build data and read lists the same way.
 */
package com.htc.android.footprints.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListModeActivityTest {
    private Context context;
    private FootprintManager manager;

    @Before
    public void setUp() {
        HostSetup.prepare();
        context = RuntimeEnvironment.getApplication();
        manager = FootprintManager.getInstance(context);
    }

    /**
     * Builds an unsaved footprint whose address is the name plus " Road", with coordinates in
     * millionths of a degree. A non-zero latitude marks the source as GPS; a zero latitude leaves
     * accuracy at 0. Rows built at 0, 0 are treated by the list, map and route tests as having no
     * position.
     */
    public static Footprint footprint(String name, String category, long time, int lat, int lon) {
        Footprint f = new Footprint();
        f.mName = name;
        f.mCategory = category;
        f.mCreateTime = time;
        f.mAddr = name + " Road";
        f.mLatitude = lat;
        f.mLongitude = lon;
        f.mAccuracy = lat != 0 ? Footprint.LOCATION_SOURCE_GPS : 0;
        return f;
    }

    /**
     * Stores three rows in one call, with creation times 1000, 3000 and 2000. The default
     * newest-first order is therefore Central Mall, Beach, Alpha Cafe, and name order is Alpha
     * Cafe, Beach, Central Mall. Beach has no position.
     */
    private void addThree() {
        manager.addFootprint(new Footprint[] { footprint("Alpha Cafe", "dining", 1000, 25000000, 121000000),
                footprint("Central Mall", "shopping", 3000, 25010000, 121010000), footprint("Beach", "leisure", 2000, 0, 0) });
    }

    private ListModeActivity start() {
        return start(new Intent(context, ListModeActivity.class));
    }

    private ListModeActivity start(Intent intent) {
        // setup() creates, starts and resumes the screen. Idling the looper afterwards lets posted
        // work, such as the first load, run before the test reads the screen.
        ActivityController<ListModeActivity> c = Robolectric.buildActivity(ListModeActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    /** The titles of the rows the list shows, top down. */
    public static List<String> rows(android.app.Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // A ListView builds no child rows until it is measured and laid out, so it is given a
        // fixed 480 by 800 box. Only the rows that fit in that box are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<String>();
        // A hidden list, as when the empty view shows instead, counts as having no rows.
        if (list.getVisibility() != View.VISIBLE) return titles;
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.text_title);
            // Rows without R.id.text_title fall back to R.id.name, so layouts using either id can
            // be read.
            if (title == null) title = list.getChildAt(i).findViewById(R.id.name);
            titles.add(((TextView) title).getText().toString());
        }
        return titles;
    }

    private void selectTab(ListModeActivity activity, String keyword) {
        // Tabs are found by their tag, which is the category keyword, such as "dining" or
        // "favorite".
        TabSwitchHost host = (TabSwitchHost) activity.findViewById(android.R.id.tabhost);
        host.findViewWithTag(keyword).performClick();
    }

    @Test
    public void showsEveryFootprintThenEachCategoryInItsTab() {
        addThree();
        ListModeActivity activity = start();
        // The first tab covers every category, and its rows are newest first.
        assertEquals("All footprints", ((TextView) activity.findViewById(R.id.tabhost_title)).getText().toString());
        assertEquals(java.util.Arrays.asList("Central Mall", "Beach", "Alpha Cafe"), rows(activity));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        View row = list.getChildAt(0);
        assertEquals("Central Mall Road", ((TextView) row.findViewById(R.id.text_address)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.text_create_time)).getText().toString().isEmpty());
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.img_icon)).getDrawable());

        // Switching tabs reloads the list, so the check polls until only the dining row is left.
        // The title then shows "Dining".
        selectTab(activity, "dining");
        HostSetup.waitUntil(() -> rows(activity).equals(java.util.Arrays.asList("Alpha Cafe")));
        assertEquals("Dining", ((TextView) activity.findViewById(R.id.tabhost_title)).getText().toString());
    }

    @Test
    public void anEmptyTabShowsItsEmptyText() {
        addThree();
        ListModeActivity activity = start();
        // No stored row is a favourite, so this tab is empty. It shows the category empty text,
        // unlike the no-footprints text seen when the store itself is empty.
        selectTab(activity, "favorite");
        HostSetup.waitUntil(() -> rows(activity).isEmpty());
        TextView empty = (TextView) activity.findViewById(R.id.empty_text);
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
        assertEquals(context.getString(R.string.text_no_footprints_in_category), empty.getText().toString());
    }

    @Test
    public void sortByNameIsKeptAndOrdersTheList() {
        addThree();
        ListModeActivity activity = start();
        // Menu item 1 opens the sort dialog, where item 0 sorts by name. The choice is saved as 0
        // under "pref_sort" in the "FootprintsSetting" preferences.
        shadowOf(activity).clickMenuItem(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        HostSetup.waitUntil(() -> rows(activity).equals(java.util.Arrays.asList("Alpha Cafe", "Beach", "Central Mall")));
        assertEquals(0, context.getSharedPreferences("FootprintsSetting", 0).getInt("pref_sort", -1));
        // the next start keeps the order
        assertEquals(java.util.Arrays.asList("Alpha Cafe", "Beach", "Central Mall"), rows(start()));
    }

    @Test
    public void tappingARowOpensItsDetail() {
        addThree();
        ListModeActivity activity = start();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        rows(activity);
        // Position 1 in newest-first order is Beach. The intent carries the tab as "all", the sort
        // as an order clause and the row's index.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.htc.android.footprints.activity.FootprintDetailViewActivity", intent.getAction());
        assertEquals("Beach", ((Footprint) intent.getParcelableExtra("DATA")).mName);
        assertEquals("all", intent.getStringExtra("EXTRA_CATEGORY"));
        assertEquals("create_time desc", intent.getStringExtra("EXTRA_SORT_BY"));
        assertEquals(1, intent.getIntExtra("EXTRA_ITEM_IDX", -1));
    }

    /** Long-presses row 0 and picks the context menu item at the index. */
    private void contextMenu(ListModeActivity activity, int item) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Rows must be laid out before a child can be long-pressed, which is why rows() is called
        // first.
        rows(activity);
        // The context menu shows as a dialog, so its items are clicked through the latest alert
        // dialog.
        list.showContextMenuForChild(list.getChildAt(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void longPressEditsDeletesAndSavesAsContact() {
        addThree();
        ListModeActivity activity = start();
        // Item 0 edits row 0, which is Central Mall.
        contextMenu(activity, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.htc.android.footprints.activity.FootprintDetailEditActivity", edit.getAction());
        assertEquals("Central Mall", ((Footprint) edit.getParcelableExtra("DATA")).mName);

        // Item 3 saves the row as a contact. This intent is started through the application
        // context, so it is read from the application's shadow rather than the activity's.
        contextMenu(activity, 3);
        Intent contact = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.intent.action.INSERT", contact.getAction());
        assertEquals("Central Mall", contact.getStringExtra("name"));

        // Item 1 asks before deleting. Confirming removes Central Mall, and the list reloads
        // without it.
        contextMenu(activity, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HostSetup.waitUntil(() -> rows(activity).equals(java.util.Arrays.asList("Beach", "Alpha Cafe")));
    }

    @Test
    public void optionsMenuOpensMapDeleteImportAndSettings() {
        addThree();
        ListModeActivity activity = start();
        rows(activity);
        // Item 0 opens the map on tab 0. It passes only the rows that have a position, two of the
        // three, because Beach has none.
        shadowOf(activity).clickMenuItem(0);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.htc.android.footprints.activity.WrapShowOnMapActivity", map.getAction());
        assertEquals(0, map.getIntExtra("tab_index", -1));
        assertEquals(2, map.getParcelableArrayListExtra("display").size());

        // Item 2 opens the bulk delete screen with the current tab and sort mode 1, which is the
        // newest-first sort in use here.
        shadowOf(activity).clickMenuItem(2);
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeleteFootprintsActivity.class.getName(), delete.getComponent().getClassName());
        assertEquals("all", delete.getStringExtra("EXTRA_CATEGORY"));
        assertEquals(1, delete.getIntExtra("EXTRA_SORT_MODE", -1));

        // Item 3 offers import sources, the first of which is the album.
        shadowOf(activity).clickMenuItem(3);
        Object first = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0);
        assertEquals(context.getString(R.string.text_import_from_album), first.toString());

        // Item 5 opens settings.
        shadowOf(activity).clickMenuItem(5);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A search request passes the list's cache tag and sort mode to the search screen.
        activity.onSearchRequested();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("ListModeActivity", search.getStringExtra("EXTRA_CACHE_TAG"));
        assertEquals(1, search.getIntExtra("EXTRA_SORT_MODE", -1));
    }

    @Test
    public void theListAndItsEmptyTextFollowTheData() {
        // The screen starts with no rows, so the empty view is visible. Rows added afterwards
        // appear without a restart, which shows the list follows changes in the store.
        ListModeActivity activity = start();
        View empty = activity.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        manager.addFootprint(new Footprint[] { footprint("Alpha Cafe", "dining", 1000, 0, 0), footprint("Beach", "leisure", 2000, 0, 0) });
        HostSetup.waitUntil(() -> rows(activity).equals(java.util.Arrays.asList("Beach", "Alpha Cafe")));
        assertEquals(View.GONE, empty.getVisibility());

        // "Delete footprints" removes the last ones and returns with no data
        shadowOf(activity).clickMenuItem(2);
        android.content.Intent delete = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The rows are removed directly while the delete screen is open. The list empties and
        // shows the text for no footprints at all.
        manager.removeFootprint(manager.findFootprintByCategory(null, null).toArray(new Footprint[0]));
        HostSetup.waitUntil(() -> empty.getVisibility() == View.VISIBLE && rows(activity).isEmpty());
        assertEquals(context.getString(R.string.text_no_footprints), ((TextView) activity.findViewById(R.id.empty_text)).getText().toString());
        // The adapter's cursor is captured before the delete screen's result arrives. A RESULT_OK
        // with no data must make the list swap in a new cursor.
        android.widget.CursorAdapter adapter = (android.widget.CursorAdapter) ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        android.database.Cursor before = adapter.getCursor();
        shadowOf(activity).receiveResult(delete, android.app.Activity.RESULT_OK, null);
        HostSetup.waitUntil(() -> adapter.getCursor() != before);
    }

    @Test
    public void withoutAnSdCardThePromptStandsInForTheList() {
        // With the card removed, the list screen starts the SD card prompt with the insert-card
        // message and finishes itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ListModeActivity activity = start();
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.htc.android.footprints.dialog.SDCardConfirmDialog", prompt.getComponent().getClassName());
        assertEquals(context.getString(R.string.insert_sd_card), prompt.getStringExtra("DATA"));
        assertTrue(activity.isFinishing());

        // the card comes back: the prompt restarts the main screen
        android.app.Activity sd = Robolectric.buildActivity(com.htc.android.footprints.dialog.SDCardConfirmDialog.class, prompt).setup().get();
        // The prompt is built from the recorded intent. Once the card is mounted and
        // ACTION_MEDIA_MOUNTED is broadcast, it starts an intent flagged "reset" and finishes. The
        // two seconds of looper time let any delayed handling run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.parse("file://" + HostSetup.SDCARD)));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(shadowOf(sd).getNextStartedActivity().getBooleanExtra("reset", false));
        assertTrue(sd.isFinishing());
    }

    @Test
    public void lowPhoneStorageShowsItsDialog() {
        // Free space on the data directory is set to 1 << 20 bytes, which is 1 MiB. That brings up
        // the low-storage dialog, whose neutral button closes the list screen.
        HostSetup.setFreeSpace(Environment.getDataDirectory(), 1 << 20);
        ListModeActivity activity = start();
        assertEquals(context.getString(R.string.text_no_internal_stroage_content),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStorageChangeOrTheResetIntentReloadsTheList() {
        ListModeActivity activity = start();
        assertTrue(rows(activity).isEmpty());
        addThree();
        // A media-mounted broadcast sent after the rows are stored ends with all three listed.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.parse("file://" + HostSetup.SDCARD)));
        HostSetup.waitUntil(() -> rows(activity).size() == 3);

        // An unmount instead starts the list screen again with the "reset" extra, and a screen
        // started from that intent lists the three rows.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, android.net.Uri.parse("file://" + HostSetup.SDCARD)));
        ShadowLooper.idleMainLooper();
        Intent reset = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.htc.android.footprints.ListModeActivity", reset.getAction());
        assertTrue(reset.getBooleanExtra("reset", false));
        assertEquals(3, rows(start(reset)).size());
    }

    @Test
    public void theFirstLaunchAnnouncesThePresets() {
        // One preset is installed before the first start. The launch sends the "app_launch_preset"
        // broadcast and clears SettingInfo.firstLaunchFlag.
        HostSetup.putPresets(HostSetup.preset("Preset", 1000));

        ListModeActivity activity = start();
        HostSetup.waitUntil(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty()
                && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                        .anyMatch(i -> "com.htc.android.footprints.app_launch_preset".equals(i.getAction())));
        assertFalse(com.htc.android.footprints.utils.SettingInfo.firstLaunchFlag);
        // the presets arrive in the list, 5 s later
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        HostSetup.waitUntil(() -> rows(activity).equals(java.util.Arrays.asList("Preset")));
    }
}
