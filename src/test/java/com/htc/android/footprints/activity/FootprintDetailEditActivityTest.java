/*
 * Drives FootprintDetailEditActivity the way a user would and checks what FootprintManager stores
 * afterwards. Each test saves a footprint, opens the editor with it in the "DATA" extra, then
 * types, clicks buttons, menu items and dialogs, or feeds back activity results. GPS fixes come
 * from HostSetup.reportFix and only take effect once looper time advances. Timeouts are reached
 * the same way, by advancing the main looper's clock. Dialogs are read back through ShadowDialog
 * and ShadowAlertDialog, which return the latest one shown, so each assertion must follow the
 * action that opened its dialog.
 */
package com.htc.android.footprints.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.htc.android.footprints.HostSetup;
import com.htc.android.footprints.R;
import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.vo.Footprint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FootprintDetailEditActivityTest {
    private Context context;
    private FootprintManager manager;

    @Before
    public void setUp() {
        // Runs before the context and manager are fetched, so both come from the prepared host.
        HostSetup.prepare();
        context = RuntimeEnvironment.getApplication();
        manager = FootprintManager.getInstance(context);
    }

    /**
     * Coordinates are millionths of a degree: 25000000 is 25.0°, as the fix tests compare 25.1
     * with 25100000. The id from addFootprint is stored on the object so getFootprintById finds
     * the row later.
     */
    private Footprint saved(int lat, int lon) {
        Footprint f = ListModeActivityTest.footprint("Museum", "leisure", 4000, lat, lon);
        f.setID(manager.addFootprint(f));
        return f;
    }

    private FootprintDetailEditActivity edit(Footprint f) {
        Intent intent = new Intent("com.htc.android.footprints.activity.FootprintDetailEditActivity").putExtra("DATA", f);
        // setup() runs create, start and resume. Idling the looper afterwards lets posted work,
        // such as the searching hint or a dialog, happen before the test asserts.
        FootprintDetailEditActivity a = Robolectric.buildActivity(FootprintDetailEditActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** A GPS fix as the phone's LocationManager reports it, then the agent's next status tick. */
    private void gpsFix(double lat, double lon) {
        HostSetup.reportFix(context, LocationManager.GPS_PROVIDER, lat, lon);
        // One second of looper time lets the status tick run; without it the fix is not yet shown.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void editAndSaveChangesTheRow() {
        Footprint f = saved(25000000, 121000000);
        FootprintDetailEditActivity a = edit(f);
        type(a, R.id.title, "Science Museum");
        type(a, R.id.text_phone, "12345");
        type(a, R.id.notes, "Closed on Mondays");
        a.findViewById(R.id.btn_ok).performClick();
        // Saving finishes the editor with RESULT_OK. The unchanged latitude shows that editing
        // text fields leaves the position alone.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Footprint row = manager.getFootprintById(f.getID());
        assertEquals("Science Museum", row.mName);
        assertEquals("12345", row.mTel);
        assertEquals("Closed on Mondays", row.mComment);
        assertEquals(25000000, row.mLatitude);
    }

    @Test
    public void anEmptyNameIsRefused() {
        Footprint f = saved(25000000, 121000000);
        FootprintDetailEditActivity a = edit(f);
        // A name of only spaces counts as empty: the editor stays open, shows the toast and leaves
        // the stored name as "Museum".
        type(a, R.id.title, "  ");
        a.findViewById(R.id.btn_ok).performClick();
        assertFalse(a.isFinishing());
        assertEquals(context.getString(R.string.text_footprint_name_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("Museum", manager.getFootprintById(f.getID()).mName);
    }

    @Test
    public void aPhotoWithExifGpsBecomesAFootprintThere() throws Exception {
        // A four-byte file is enough for ExifInterface to accept as a JPEG and write GPS tags
        // into.
        File jpg = new File(HostSetup.SDCARD, "IMG_0001.jpg");
        FileOutputStream out = new FileOutputStream(jpg);
        out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
        out.close();
        ExifInterface exif = new ExifInterface(jpg.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "24/1,18/1,29000/1000");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "120/1,30/1,0/1000");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.saveAttributes();

        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The filename extra is the last segment of the photo's path.
        Intent intent = FootprintUtils.getSetAsFootprintIntent(context, photo, jpg.getPath(), "dining");
        assertEquals("IMG_0001.jpg", intent.getStringExtra("filename"));
        FootprintDetailEditActivity a = Robolectric.buildActivity(FootprintDetailEditActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The editor fills in a default title, and shows the category's label for "dining".
        assertEquals("Footprints 001", ((EditText) a.findViewById(R.id.title)).getText().toString());
        assertEquals("Dining", ((TextView) a.findViewById(R.id.button_category)).getText().toString());
        a.findViewById(R.id.btn_ok).performClick();

        Footprint row = manager.findFootprintByCategory("dining", null).get(0);
        // Worked from the EXIF values: 24 + 18/60 + 29/3600 = 24.3080556, giving 24308055. The
        // longitude is 120 + 30/60 = 120.5, negated for W to give -120500000. The delta of 10
        // absorbs rounding.
        assertEquals(24308055, row.mLatitude, 10);
        assertEquals(-120500000, row.mLongitude, 10);
        assertTrue(new File(row.mPicPath).exists());
    }

    @Test
    public void aGpsFixSetsThePositionAndTheFirstFixAsksToRetrieveTheAddress() {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Harbour Street");
        address.setAddressLine(1, "Keelung");
        address.setLocality("Keelung");
        // Every Geocoder the app creates now answers a reverse lookup with this one address.
        com.htc.android.footprints.PhoneGeocoder.setAddresses(Arrays.asList(address));
        Footprint f = saved(0, 0);
        FootprintDetailEditActivity a = edit(f);
        // The footprint starts at 0,0, so the editor opens searching.
        assertEquals(context.getString(R.string.text_hint_for_gps_searching), ((TextView) a.findViewById(R.id.location_text)).getText().toString());

        gpsFix(25.1, 121.7);
        // The fix 25.1, 121.7 is stored as 25100000 and 121700000 and shown formatted, joined by
        // two spaces.
        assertEquals(FootprintUtils.getFormattedLat(25100000) + "  " + FootprintUtils.getFormattedLon(121700000),
                ((TextView) a.findViewById(R.id.text_lat_lon)).getText().toString());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.text_message_address_retrieve_short), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((android.app.AlertDialog) prompt).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The address arrives after the confirm click rather than at once, so the test waits on
        // the field's text. The address lines are joined with ", ".
        HostSetup.waitUntil(() -> "1 Harbour Street, Keelung".equals(((EditText) a.findViewById(R.id.text_address)).getText().toString()));
        // Confirming the prompt also switches address retrieval on in the settings.
        assertTrue(com.htc.android.footprints.utils.SettingInfo.getInstance(context).retrieveAddress);

        a.findViewById(R.id.btn_ok).performClick();
        Footprint row = manager.getFootprintById(f.getID());
        assertEquals(25100000, row.mLatitude);
        // A position taken from a fix is recorded with the GPS source.
        assertEquals(Footprint.LOCATION_SOURCE_GPS, row.mAccuracy);
        assertEquals("1 Harbour Street, Keelung", row.mAddr);
    }

    private Dialog timeout() {
        // Two minutes of looper time let the search time out; one more second lets the timeout
        // dialog show. Every caller then finds its three buttons, btn_1 to btn_3, on the returned
        // dialog.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.MINUTES);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(context.getString(R.string.text_continue_gps_search), ((TextView) d.findViewById(R.id.btn_2)).getText().toString());
        return d;
    }

    @Test
    public void theTimeoutDialogKeepsSearchingStopsOrPicksOnTheMap() {
        FootprintDetailEditActivity a = edit(saved(0, 0));
        Dialog d = timeout();
        // btn_2 keeps searching: the dialog closes and the gps_update button stays disabled while
        // the search runs.
        d.findViewById(R.id.btn_2).performClick();
        assertFalse(d.isShowing());
        assertFalse(a.findViewById(R.id.gps_update).isEnabled());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(context.getString(R.string.text_hint_for_gps_searching), ((TextView) a.findViewById(R.id.location_text)).getText().toString());

        d = timeout();
        // Back on the dialog keeps searching too
        d.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertFalse(d.isShowing());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(context.getString(R.string.text_hint_for_gps_searching), ((TextView) a.findViewById(R.id.location_text)).getText().toString());

        d = timeout();
        // btn_3 stops searching: gps_update is enabled again and the editor reports no location.
        d.findViewById(R.id.btn_3).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.findViewById(R.id.gps_update).isEnabled());
        assertEquals(context.getString(R.string.text_no_location), ((TextView) a.findViewById(R.id.location_text)).getText().toString());

        // gps_update starts a new search, which can time out again.
        a.findViewById(R.id.gps_update).performClick();
        d = timeout();
        d.findViewById(R.id.btn_1).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.htc.android.locationpicker", picker.intent.getAction());
        // The picker is started for result with request code 1.
        assertEquals(1, picker.requestCode);
        // a cancelled pick goes on searching: the next fix shows
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        gpsFix(25.1, 121.7);
        assertEquals(context.getString(R.string.text_gps_located), ((TextView) a.findViewById(R.id.location_text)).getText().toString());

        a.findViewById(R.id.gps_update).performClick();
        timeout().findViewById(R.id.btn_1).performClick();
        picker = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("RETURN_LATITUDE", 35.5).putExtra("RETURN_LONGITUDE", 139.25));
        a.findViewById(R.id.btn_ok).performClick();
        // Only one footprint was saved, so get(0) is that row.
        Footprint row = manager.findFootprintByCategory(null, null).get(0);
        assertEquals(35500000, row.mLatitude);
        // Any position chosen on the map is recorded with the MAP source.
        assertEquals(Footprint.LOCATION_SOURCE_MAP, row.mAccuracy);
    }

    @Test
    public void withoutALocationPickerDialogSixShows() {
        // With checkActivities on, starting an intent nothing resolves throws, as no location
        // picker app is installed here. The editor then shows dialog 6 instead of a picker.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        FootprintDetailEditActivity a = edit(saved(0, 0));
        timeout().findViewById(R.id.btn_1).performClick();
        assertEquals(Integer.valueOf(6), shadowOf(a).getLastShownDialogId());
        android.app.AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.text_install_locationpicker), shadowOf(note).getMessage().toString());
        // Back on the note leaves the editor as OK does
        ShadowLooper.idleMainLooper();
        note.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        note.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(note.isShowing());
        assertEquals(context.getString(R.string.text_no_location), ((TextView) a.findViewById(R.id.location_text)).getText().toString());
    }

    @Test
    public void locationOffOffersTheSettingsAndSearchesOnReturn() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Providers are switched on the application's LocationManager. PhoneLocationManager
        // answers isProviderEnabled from that one, whichever LocationManager the activity holds.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        org.robolectric.android.controller.ActivityController<FootprintDetailEditActivity> c = Robolectric.buildActivity(
                FootprintDetailEditActivity.class, new Intent().putExtra("DATA", saved(0, 0))).setup();
        ShadowLooper.idleMainLooper();
        FootprintDetailEditActivity a = c.get();
        // With both providers off, the editor opens on a dialog offering the location settings;
        // its positive button starts them.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Pausing and resuming stands for coming back from settings. With GPS now on, the editor
        // searches again.
        c.pause().resume();
        assertEquals(context.getString(R.string.text_hint_for_gps_searching), ((TextView) a.findViewById(R.id.location_text)).getText().toString());
    }

    @Test
    public void typedCoordinatesSetThePosition() {
        FootprintDetailEditActivity a = edit(saved(25000000, 121000000));
        a.findViewById(R.id.location_layout).performClick();
        // Item 1 of the location menu starts EditLocationActivity for result. The test builds that
        // activity itself from the same intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent typed = shadowOf(a).getNextStartedActivityForResult().intent;
        EditLocationActivity entry = Robolectric.buildActivity(EditLocationActivity.class, new Intent(typed)).setup().get();
        assertEquals("25", ((EditText) entry.findViewById(R.id.deg_n)).getText().toString());
        type(entry, R.id.deg_n, "35");
        type(entry, R.id.min_n, "41");
        type(entry, R.id.sec_n1, "22");
        type(entry, R.id.sec_n2, "05");
        // gps_n switches the latitude to south, hence the negative result.
        entry.findViewById(R.id.gps_n).performClick();
        entry.findViewById(R.id.btn_ok).performClick();
        // 35 + 41/60 + 22.05/3600 = 35 + 0.683333 + 0.006125 = 35.689458. The seconds are split
        // into whole seconds (sec_n1) and hundredths (sec_n2).
        assertEquals(-35.689458, shadowOf(entry).getResultIntent().getDoubleExtra("RETURN_LATITUDE", 0), 1e-6);
        shadowOf(a).receiveResult(typed, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        a.findViewById(R.id.btn_ok).performClick();
        Footprint row = manager.findFootprintByCategory(null, null).get(0);
        assertEquals(-35689458, row.mLatitude);
        // Only the latitude was typed, so the longitude keeps its stored 121000000.
        assertEquals(121000000, row.mLongitude, 10);
        assertEquals(Footprint.LOCATION_SOURCE_MAP, row.mAccuracy);

        // opened again, the fields show the typed seconds, and 25° 2' 0" does not show 60 seconds
        entry = Robolectric.buildActivity(EditLocationActivity.class, new Intent(typed)
                .putExtra("EXTRA_LATITUDE", row.mLatitude).putExtra("EXTRA_LONGITUDE", 25033333)).setup().get();
        assertEquals(Arrays.asList("35", "41", "22", "05", "25", "2", "0", "00"), Arrays.asList(text(entry, R.id.deg_n),
                text(entry, R.id.min_n), text(entry, R.id.sec_n1), text(entry, R.id.sec_n2), text(entry, R.id.deg_e),
                text(entry, R.id.min_e), text(entry, R.id.sec_e1), text(entry, R.id.sec_e2)));
    }

    @Test
    public void theRecordMenuRecordsIntoTheFootprintsVoiceFile() {
        Footprint f = saved(25000000, 121000000);
        FootprintDetailEditActivity a = edit(f);
        // Menu item 3 opens VoiceRecordDialog for result.
        shadowOf(a).clickMenuItem(3);
        Intent record = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(com.htc.android.footprints.dialog.VoiceRecordDialog.class.getName(), record.getComponent().getClassName());
        com.htc.android.footprints.dialog.VoiceRecordDialog dialog = Robolectric.buildActivity(
                com.htc.android.footprints.dialog.VoiceRecordDialog.class, new Intent(record)).setup().get();
        TextView button = (TextView) dialog.findViewById(R.id.record_button);
        button.performClick();
        assertEquals(context.getString(R.string.record_stop), button.getText().toString());
        // While recording, the button reads as stop and OK is disabled, so a recording cannot be
        // returned unfinished.
        assertFalse(dialog.findViewById(R.id.btn_ok).isEnabled());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        button.performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
        Intent result = shadowOf(dialog).getResultIntent();
        assertTrue(result.getStringExtra("EXTRA_VOICE_FILE_PATH").endsWith(".amr"));
        // The recorded path is fed back to the editor, and saving stores it as the footprint's
        // audio path.
        shadowOf(a).receiveResult(record, shadowOf(dialog).getResultCode(), result);
        a.findViewById(R.id.btn_ok).performClick();
        assertEquals(result.getStringExtra("EXTRA_VOICE_FILE_PATH"), manager.getFootprintById(f.getID()).mAudioPath);
    }

    @Test
    public void aRecordedVoiceMemoIsSavedWithTheFootprint() {
        Footprint f = saved(25000000, 121000000);
        FootprintDetailEditActivity a = edit(f);
        // This record_voice button records inside the editor itself, with no separate dialog.
        a.findViewById(R.id.record_voice).performClick();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // the card fills up meanwhile; the stop still stops
        HostSetup.setFreeSpace(HostSetup.SDCARD, 1 << 20);
        a.findViewById(R.id.record_voice).performClick();
        TextView time = (TextView) a.findViewById(R.id.media_panel_current_time);
        String stopped = time.getText().toString();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // A clock that no longer moves shows that the recording really stopped.
        assertEquals(stopped, time.getText().toString());
        a.findViewById(R.id.btn_ok).performClick();
        Footprint row = manager.getFootprintById(f.getID());
        assertNotNull(row.mAudioPath);
        // The memo is written under .footprints/voices on the card, as an .amr file.
        assertTrue(row.mAudioPath.startsWith(new File(HostSetup.SDCARD, ".footprints/voices").getPath()));
        assertTrue(row.mAudioFileName.endsWith(".amr"));
    }

    @Test
    public void thePhotoComesFromTheAlbumOrTheCameraWhenThereIsRoom() throws Exception {
        Footprint f = saved(25000000, 121000000);
        FootprintDetailEditActivity a = edit(f);
        File picked = new File(HostSetup.SDCARD, "picked.jpg");
        new FileOutputStream(picked).close();
        a.findViewById(R.id.photo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent album = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(com.htc.android.footprints.utils.FootprintConstant.ACTION_PICK_ITEM, album.getAction());
        // The album answers with a file Uri. The saved picture is a file under
        // .footprints/thumbnails, not the picked path itself.
        shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        a.findViewById(R.id.btn_ok).performClick();
        String photo = manager.getFootprintById(f.getID()).mPicPath;
        assertTrue(photo.startsWith(new File(HostSetup.SDCARD, ".footprints/thumbnails").getPath()));
        assertTrue(new File(photo).exists());

        // The editor is reopened from the stored row, so it starts with the saved photo.
        a = edit(manager.getFootprintById(f.getID()));
        HostSetup.setFreeSpace(HostSetup.SDCARD, 1 << 20);
        a.findViewById(R.id.photo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // With only 1 MiB free, the camera choice (item 1) shows a toast and starts no activity.
        assertEquals(context.getString(R.string.text_not_enough_space), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void deleteRemovesTheRowAndTellsTheCaller() {
        Footprint f = saved(25000000, 121000000);
        FootprintDetailEditActivity a = edit(f);
        // Menu item 4 asks to delete; the positive button confirms it.
        shadowOf(a).clickMenuItem(4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        // The result carries EXTRA_DELETE_FROM_EDIT so the caller knows the footprint is gone, and
        // no row is left in the store.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("EXTRA_DELETE_FROM_EDIT", false));
        assertTrue(manager.findFootprintByCategory(null, null).isEmpty());
    }
}
