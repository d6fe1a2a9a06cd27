/*
 * Robolectric tests that drive three screens against a FootprintManager seeded in setUp with three
 * footprints: the search list, the multi-select delete list and the settings list. Each test
 * builds its activity and lets the main looper run so the list loads. It then acts through menu
 * items, dialogs and row clicks. Finally it checks the visible rows, the intent started next, or
 * what the manager and the FootprintsSetting shared preferences hold afterwards. The search list
 * opens newest create time first, so the seeded times 3000, 2000 and 1000 read Corner Cafe, Art
 * Gallery, Blue Cafe.
 */
package com.htc.android.footprints.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.android.footprints.HostSetup;
import com.htc.android.footprints.R;
import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.utils.SettingInfo;
import com.htc.android.footprints.vo.Footprint;
import com.htc.widget.SearchBoxView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SearchDeleteSettingTest {
    private Context context;
    private FootprintManager manager;

    @Before
    public void setUp() {
        HostSetup.prepare();
        context = RuntimeEnvironment.getApplication();
        manager = FootprintManager.getInstance(context);
        // Two dining footprints share the word Cafe and one leisure footprint does not. Their
        // times all differ, so the time order is fixed, and the dining-only delete test relies on
        // the category split.
        manager.addFootprint(new Footprint[] { ListModeActivityTest.footprint("Blue Cafe", "dining", 1000, 0, 0),
                ListModeActivityTest.footprint("Corner Cafe", "dining", 3000, 0, 0),
                ListModeActivityTest.footprint("Art Gallery", "leisure", 2000, 0, 0) });
    }

    /**
     * Runs SearchActivity through its full setup and lets 100 ms of posted main-looper work run so
     * the list has rows before the caller reads them.
     */
    private SearchActivity search() {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, new Intent(context, SearchActivity.class)).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return a;
    }

    /**
     * Callers wait for the rows to change afterwards instead of reading them straight away.
     */
    private static void type(Activity a, int box, String text) {
        ((SearchBoxView) a.findViewById(box)).getTextField().setText(text);
    }

    @Test
    public void typingNarrowsTheRowsAndNoMatchSaysSo() {
        SearchActivity a = search();
        assertEquals(Arrays.asList("Corner Cafe", "Art Gallery", "Blue Cafe"), ListModeActivityTest.rows(a));
        // 'caf' matches both Cafe names whatever the case and keeps their newest-first order,
        // dropping Art Gallery.
        type(a, R.id.search_box, "caf");
        HostSetup.waitUntil(() -> ListModeActivityTest.rows(a).equals(Arrays.asList("Corner Cafe", "Blue Cafe")));
        // A query with no match must empty the list and put the no-match text in the empty view.
        type(a, R.id.search_box, "zzz");
        HostSetup.waitUntil(() -> ListModeActivityTest.rows(a).isEmpty());
        assertEquals(context.getString(R.string.text_no_matched_footprints), ((TextView) a.findViewById(R.id.empty_text)).getText().toString());
    }

    @Test
    public void sortByNameAndPickingARowOpensIt() {
        SearchActivity a = search();
        // Menu item 1 opens a choice dialog whose first item sorts by name, giving alphabetical
        // order.
        shadowOf(a).clickMenuItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        HostSetup.waitUntil(() -> ListModeActivityTest.rows(a).equals(Arrays.asList("Art Gallery", "Blue Cafe", "Corner Cafe")));
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // Position 2 in name order is Corner Cafe. The click starts the detail action with the
        // footprint under DATA and the active sort clause under EXTRA_SORT_BY, and the search
        // screen finishes itself.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals("com.htc.android.footprints.activity.FootprintDetailViewActivity", detail.getAction());
        assertEquals("Corner Cafe", ((Footprint) detail.getParcelableExtra("DATA")).mName);
        assertEquals("name COLLATE NOCASE asc ", detail.getStringExtra("EXTRA_SORT_BY"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void theLongPressMenuDeletesARow() {
        SearchActivity a = search();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // Called only for its effect on the list before a child view is used; the rows it returns
        // are ignored here.
        ListModeActivityTest.rows(a);
        // Child 1 in newest-first order is Art Gallery; context item 1 plus the positive
        // confirmation deletes it, leaving two footprints both on screen and in the manager.
        list.showContextMenuForChild(list.getChildAt(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        HostSetup.waitUntil(() -> ListModeActivityTest.rows(a).equals(Arrays.asList("Corner Cafe", "Blue Cafe")));
        assertEquals(2, manager.findFootprintByCategory(null, null).size());
    }

    /**
     * Opens the delete screen limited to one category, or showing every category when null, and
     * lets its list load before returning.
     */
    private DeleteFootprintsActivity delete(String category) {
        Intent intent = new Intent(context, DeleteFootprintsActivity.class).putExtra("EXTRA_CATEGORY", category);
        DeleteFootprintsActivity a = Robolectric.buildActivity(DeleteFootprintsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ListModeActivityTest.rows(a);
        return a;
    }

    /**
     * Clicks a row as a user would, passing the child view, its position and its adapter id.
     */
    private static void tap(Activity a, int position) {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void deletingTwoCheckedOfThreeLeavesOne() {
        DeleteFootprintsActivity a = delete(null);
        // Rows 0 and 2 in newest-first order are Corner Cafe and Blue Cafe, so only Art Gallery
        // survives; the OK button shows the count 2 before it is pressed.
        tap(a, 0);
        tap(a, 2);
        TextView button = (TextView) a.findViewById(R.id.btn_ok);
        assertEquals(String.format(context.getString(R.string.text_delete_number), 2), button.getText().toString());
        button.performClick();
        HostSetup.waitUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Art Gallery", manager.findFootprintByCategory(null, null).get(0).mName);
        assertEquals(1, manager.findFootprintByCategory(null, null).size());
    }

    @Test
    public void selectAllThenDeleteEmptiesTheCategory() {
        DeleteFootprintsActivity a = delete("dining");
        // Menu item 0 checks every row of the dining list, so both dining footprints go and only
        // the leisure one remains.
        shadowOf(a).clickMenuItem(0);
        a.findViewById(R.id.btn_ok).performClick();
        HostSetup.waitUntil(a::isFinishing);
        assertTrue(manager.findFootprintByCategory("dining", null).isEmpty());
        assertEquals(1, manager.findFootprintByCategory(null, null).size());
    }

    private SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Builds the row view from the adapter instead of taking a list child, then clicks it with its
     * position as the id.
     */
    private static void tapSetting(SettingActivity a, int position) {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void retrieveAddressOnThenCancelOrBackLeavesItOff() {
        SettingActivity a = settings();
        com.htc.preference.HtcCheckBoxPreference box = (com.htc.preference.HtcCheckBoxPreference) a.getPreferenceScreen()
                .findPreference("pref_retrieve_address");
        // Position 0 is the retrieve-address checkbox, and tapping it asks for confirmation. The
        // negative button must leave both the box and the stored value off; the default true in
        // the read below makes a missing key fail the check.
        tapSetting(a, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(box.isChecked());
        assertFalse(context.getSharedPreferences("FootprintsSetting", 0).getBoolean("pref_retrieve_address", true));
        tapSetting(a, 0);
        // Cancelling the dialog, as the back key would, must also leave the box unchecked.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(box.isChecked());

        tapSetting(a, 0);
        // Only the positive button stores true; the default false means the key must actually have
        // been written.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(context.getSharedPreferences("FootprintsSetting", 0).getBoolean("pref_retrieve_address", false));
    }

    @Test
    public void aSavedSettingIsWhatSettingInfoReadsNext() {
        // Draws a serial number before the screen opens, so the stored counter has been used when
        // the reset at position 3 is confirmed later.
        SettingInfo.getInstance(context).getNewSerialNumber();
        SettingActivity a = settings();
        // Tapping position 1 saves that setting; clear() runs before getInstance so the assertion
        // reads through a fresh lookup after the save.
        tapSetting(a, 1);
        SettingInfo.clear();
        assertFalse(SettingInfo.getInstance(context).showLocationDisabledAlert);

        // Position 3 asks for confirmation; accepting it must store 0 under pref_serial_number,
        // and the default -1 catches a missing key.
        tapSetting(a, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, context.getSharedPreferences("FootprintsSetting", 0).getInt("pref_serial_number", -1));
    }
}
