/*
 * Robolectric tests of importing footprints into the list screen from KML, KMZ and FDB files and
 * from a geotagged photo, plus the dialogs shown when no picker app is present. setUp builds
 * ListModeActivity before each test. importFile drives its import menu, picks the file picker
 * entry and feeds the chosen file back as the picker's result. waitForEnd waits until dialog 4 is
 * no longer registered. Input is built on the fly: placemark and kml assemble KML text, a
 * ZipOutputStream builds a KMZ in memory, and a little-endian ByteBuffer lays out an FDB file
 * field by field. Stored coordinates are whole millionths of a degree, so 25.03 becomes 25030000.
 */
package com.htc.android.footprints.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;

import com.htc.android.footprints.HostSetup;
import com.htc.android.footprints.R;
import com.htc.android.footprints.activity.FootprintDetailEditActivity;
import com.htc.android.footprints.activity.ListModeActivity;
import com.htc.android.footprints.dialog.ImportDuplicationDialog;
import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.vo.Footprint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private Context context;
    private FootprintManager manager;
    private ListModeActivity main;

    @Before
    public void setUp() {
        HostSetup.prepare();
        context = RuntimeEnvironment.getApplication();
        manager = FootprintManager.getInstance(context);
        main = Robolectric.buildActivity(ListModeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds one Placemark. The address is the name plus ' Road', the coordinates go in as given
     * (longitude first, as KML orders them), and category and create_time are ExtendedData values;
     * extra is appended inside ExtendedData for further Data elements.
     */
    static String placemark(String name, String category, long time, String coordinates, String extra) {
        return "<Placemark><name>" + name + "</name><address>" + name + " Road</address><Point><coordinates>" + coordinates
                + "</coordinates></Point><ExtendedData><Data name=\"category\"><value>" + category
                + "</value></Data><Data name=\"create_time\"><value>" + time + "</value></Data>" + extra
                + "</ExtendedData></Placemark>";
    }

    /**
     * Wraps placemarks in a KML 2.2 Document with a UTF-8 XML declaration.
     */
    static String kml(String... placemarks) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + String.join("", placemarks) + "</Document></kml>";
    }

    /**
     * Writes raw bytes to a file of that name in the SD card directory and returns it, so the
     * import reads a real path.
     */
    private File write(String name, byte[] data) throws Exception {
        File f = new File(HostSetup.SDCARD, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /** The user picks the file from the import menu; the picker app hands it back. */
    private void importFile(File file) {
        // Menu item 3 opens the import source choice, and item 1 launches an ACTION_GET_CONTENT
        // picker. Its answer is faked with RESULT_OK and the file's URI.
        shadowOf(main).clickMenuItem(3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private void waitForEnd() {
        // The import counts as over once dialog 4 is no longer registered; if it is not registered
        // at the time of the call, this returns at once.
        HostSetup.waitUntil(() -> shadowOf(main).getDialogById(4) == null);
    }

    @Test
    public void aKmlWithTwoPlacemarksAddsTwoFootprints() throws Exception {
        // Tower gives longitude 121.5 and latitude 25.03 plus an altitude, while Noodles gives
        // -0.125, 51.5 with none; both forms are accepted. Ordering by create_time puts Tower
        // (1000) first, and -0.125 is stored as -125000.
        importFile(write("trip.kml", kml(placemark("Tower", "leisure", 1000, "121.5,25.03,0", ""),
                placemark("Noodles", "dining", 2000, "-0.125,51.5", "")).getBytes(StandardCharsets.UTF_8)));
        waitForEnd();
        ArrayList<Footprint> all = manager.findFootprintByCategory(null, "create_time");
        assertEquals(2, all.size());
        assertEquals("Tower", all.get(0).mName);
        assertEquals("leisure", all.get(0).mCategory);
        assertEquals(25030000, all.get(0).mLatitude);
        assertEquals(121500000, all.get(0).mLongitude);
        assertEquals("dining", all.get(1).mCategory);
        assertEquals(-125000, all.get(1).mLongitude);
        // The list screen itself must show both new rows, not only the database.
        HostSetup.waitUntil(() -> com.htc.android.footprints.activity.ListModeActivityTest.rows(main).size() == 2);
    }

    @Test
    public void aKmzBringsItsPhotoAndVoice() throws Exception {
        // Builds a KMZ in memory. doc.kml names lake.jpg and lake.amr through the image and audio
        // Data values, and both entries follow with 3 and 2 bytes so their copies can be checked
        // by length.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("doc.kml"));
        zip.write(kml(placemark("Lake", "leisure", 3000, "10,20", "<Data name=\"image\"><value>lake.jpg</value></Data>"
                + "<Data name=\"audio\"><value>lake.amr</value></Data>")).getBytes(StandardCharsets.UTF_8));
        zip.putNextEntry(new ZipEntry("lake.jpg"));
        zip.write(new byte[] { 1, 2, 3 });
        zip.putNextEntry(new ZipEntry("lake.amr"));
        zip.write(new byte[] { 4, 5 });
        zip.close();
        importFile(write("lake.kmz", bytes.toByteArray()));
        waitForEnd();
        Footprint f = manager.findFootprintByCategory(null, null).get(0);
        assertEquals("Lake", f.mName);
        assertEquals(3, new File(f.mPicPath).length());
        // The voice is copied into .footprints/voices under the SD card directory and keeps its
        // entry name.
        assertEquals(new File(HostSetup.SDCARD, ".footprints/voices/lake.amr").getPath(), f.mAudioPath);
        assertEquals(2, new File(f.mAudioPath).length());
    }

    /**
     * Writes a string as its char count followed by each char as a two-byte unit in the buffer's
     * little-endian order; 'Market' takes 4 + 12 bytes.
     */
    private static void text(ByteBuffer b, String s) {
        b.putInt(s.length());
        for (char c : s.toCharArray()) b.putChar(c);
    }

    @Test
    public void anFdbFileImportsItsRecords() throws Exception {
        // the import runs at 15:00 local time, in a zone without summer time
        int hour = (int) (System.currentTimeMillis() / 3600000 % 24);
        // Picks the offset that puts local time at 15. With UTC hour 10, (15 - 10 + 36) % 24 - 12
        // = 5, so GMT+5; hour 20 gives -5. Adding 36 keeps the left side positive for every hour,
        // and the result stays within -12..11.
        int zone = (15 - hour + 36) % 24 - 12;
        java.util.TimeZone phoneZone = java.util.TimeZone.getDefault();
        // Changes the JVM default zone for the import only; finally puts the original back even if
        // the import fails.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(String.format("GMT%+d", zone)));
        try {
            importFdb();
        } finally {
            java.util.TimeZone.setDefault(phoneZone);
        }
        ArrayList<Footprint> all = manager.findFootprintByCategory(null, "name");
        // the file's time of 2010-01-01 00:00 reads as that time in the phone's zone
        assertEquals(1262304000000L - zone * 3600000L, all.get(1).mCreateTime);
    }

    private void importFdb() throws Exception {
        // 4096 bytes is ample for two short records; only the bytes up to the write position are
        // copied out.
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        b.putDouble(1.0);
        // 10000 turns milliseconds into 100-nanosecond units, and 11644473600000 is the
        // millisecond gap between the Windows and Unix epochs.
        long ticks = (1262304000000L + 11644473600000L) * 10000; // 2010-01-01 as a Windows file time
        String[][] records = { { "Old Bridge", "07-1234" }, { "Market", "" } };
        // Category codes 3 and 1 are expected back as leisure and shopping.
        int[] categories = { 3, 1 };
        for (int i = 0; i < 2; i++) {
            b.putInt(categories[i]);
            // The 64-bit tick count goes in as its low half followed by its high half.
            b.putInt((int) ticks);
            b.putInt((int) (ticks >>> 32));
            b.putLong(0);
            b.putInt(4);
            // Latitudes 22.5 and 23.5 for the two records, the second giving the 23500000 checked
            // below; the longitude is 114.25 for both.
            b.putDouble(22.5 + i);
            b.putDouble(114.25);
            b.putDouble(0);
            b.putDouble(0);
            // Four strings per record: the name, the phone (empty for Market), an empty string and
            // a note.
            text(b, records[i][0]);
            text(b, records[i][1]);
            text(b, "");
            text(b, "note " + i);
            b.putInt(0);
            b.putInt(0);
        }
        b.putInt(2);
        // flip() sets the limit at the written length, so get() copies exactly the bytes written.
        byte[] data = new byte[b.position()];
        b.flip();
        b.get(data);
        importFile(write("old.fdb", data));
        waitForEnd();
        ArrayList<Footprint> all = manager.findFootprintByCategory(null, "name");
        assertEquals(2, all.size());
        // Sorted by name, Market comes before Old Bridge.
        assertEquals("Market", all.get(0).mName);
        assertEquals("shopping", all.get(0).mCategory);
        assertEquals(23500000, all.get(0).mLatitude);
        assertEquals("Old Bridge", all.get(1).mName);
        assertEquals("leisure", all.get(1).mCategory);
        assertEquals("07-1234", all.get(1).mTel);
        assertEquals(2, all.get(1).mAccuracy);
        assertEquals(4, all.get(1).mRate);
    }

    /** The duplicate prompt comes up; the user taps one of its buttons and it answers the import. */
    private void answerDuplicate(int button) {
        // Waits until the import starts the duplicate prompt as an activity for result, then
        // checks its action and request code 300.
        HostSetup.waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("ImportDuplicationDialog", ask.intent.getAction());
        assertEquals(300, ask.requestCode);
        // Runs the prompt activity on a copy of its intent and clicks the given button. It then
        // hands the prompt's result code and data to the list screen as if the prompt had
        // returned.
        ImportDuplicationDialog dialog = Robolectric.buildActivity(ImportDuplicationDialog.class, new Intent(ask.intent)).setup().get();
        dialog.findViewById(button).performClick();
        shadowOf(main).receiveResult(ask.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    @Test
    public void aDuplicateIsSkippedThenOverwritten() throws Exception {
        // b.kml repeats Tower's name, time and position with another category, and importing it
        // brings up the duplicate prompt.
        importFile(write("a.kml", kml(placemark("Tower", "leisure", 1000, "121.5,25.03", "")).getBytes(StandardCharsets.UTF_8)));
        waitForEnd();
        File changed = write("b.kml", kml(placemark("Tower", "shopping", 1000, "121.5,25.03", "")).getBytes(StandardCharsets.UTF_8));

        importFile(changed);
        // No keeps the stored footprint unchanged.
        answerDuplicate(R.id.import_dialog_btn_no);
        waitForEnd();
        assertEquals("leisure", manager.findFootprintByCategory(null, null).get(0).mCategory);

        importFile(changed);
        // Yes replaces it: there is still one footprint, now with the new category.
        answerDuplicate(R.id.import_dialog_btn_yes);
        waitForEnd();
        assertEquals(1, manager.findFootprintByCategory(null, null).size());
        assertEquals("shopping", manager.findFootprintByCategory(null, null).get(0).mCategory);
    }

    @Test
    public void aDamagedFileEndsTheImportWithNothingAdded() throws Exception {
        // Sixteen bytes that the FDB import cannot use: the import must end, leave no dialog 4 and
        // add nothing.
        importFile(write("broken.fdb", new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 2, 0, 0, 0 }));
        waitForEnd();
        assertTrue(manager.findFootprintByCategory(null, null).isEmpty());
        assertNull(shadowOf(main).getDialogById(4));
        // a file of a type with no importer
        importFile(write("notes.txt", "<kml/>".getBytes(StandardCharsets.UTF_8)));
        waitForEnd();
        assertTrue(manager.findFootprintByCategory(null, null).isEmpty());
    }

    @Test
    public void aPhotoWithAnExifPositionOpensTheEditorThere() throws Exception {
        // Just enough of a JPEG for ExifInterface to save GPS tags into.
        File jpg = write("IMG_0002.jpg", new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
        ExifInterface exif = new ExifInterface(jpg.getPath());
        // EXIF gives degrees, minutes and seconds as fractions. 48/1,51/1,30000/1000 is 48 + 51/60
        // + 30/3600 = 48.858333, stored as 48858333, and 2, 17, 40 gives 2.294444.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,51/1,30000/1000");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,17/1,40000/1000");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();

        shadowOf(main).clickMenuItem(3);
        // Item 0 of the import choice launches the album picker. Returning the photo makes the
        // list screen start the set-as-footprint intent, which carries the raw EXIF strings.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult album = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS", album.intent.getAction());
        shadowOf(main).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        Intent setAs = shadowOf(main).getNextStartedActivity();
        assertEquals("com.htc.android.setasFootprint", setAs.getAction());
        assertEquals("48/1,51/1,30000/1000", setAs.getStringExtra("GPSLatitude"));

        // The editor is built from that intent and saved with OK, which turns the strings into
        // stored coordinates; the checks allow a delta of 10.
        FootprintDetailEditActivity editor = Robolectric.buildActivity(FootprintDetailEditActivity.class, setAs).setup().get();
        ShadowLooper.idleMainLooper();
        editor.findViewById(R.id.btn_ok).performClick();
        Footprint f = manager.findFootprintByCategory(null, null).get(0);
        assertEquals(48858333, f.mLatitude, 10);
        assertEquals(2294444, f.mLongitude, 10);
    }

    @Test
    public void withoutPickersTheirDialogsShow() {
        // With activity checking on, starting an intent that no app resolves fails, so both picker
        // entries fall back to dialogs saying the picker is missing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(context.getString(R.string.photoPickerNotFoundText), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(main).clickMenuItem(3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(context.getString(R.string.text_install_filepicker), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
