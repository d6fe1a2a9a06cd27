/*
 * Robolectric tests of exporting footprints to KMZ archives in the Footprints_Data folder under
 * the host SD card directory. Each test stores footprints whose photo and voice files it writes
 * itself, then starts an export from the list screen or a detail screen and confirms it. It then
 * checks the dialogs the activity registers, the intent it starts and the archive it writes. Tests
 * that must act mid-export pause the looper of the thread named ExportService so the progress
 * dialog stays up, and unpause it afterwards.
 */
package com.htc.android.footprints.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.htc.android.footprints.HostSetup;
import com.htc.android.footprints.R;
import com.htc.android.footprints.activity.FootprintDetailViewActivity;
import com.htc.android.footprints.activity.ListModeActivity;
import com.htc.android.footprints.activity.ListModeActivityTest;
import com.htc.android.footprints.kml.KMLUtil;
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
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private Context context;
    private FootprintManager manager;

    @Before
    public void setUp() {
        HostSetup.prepare();
        context = RuntimeEnvironment.getApplication();
        manager = FootprintManager.getInstance(context);
    }

    /**
     * Stores a leisure footprint with a photo file and a voice file whose bytes are its name. Both
     * files live in the SD card directory, and the id addFootprint returns is set on the object
     * handed back.
     */
    private Footprint withMedia(String name, long time, int lat, int lon) throws Exception {
        Footprint f = ListModeActivityTest.footprint(name, "leisure", time, lat, lon);
        File photo = new File(HostSetup.SDCARD, name + ".jpg");
        File voice = new File(HostSetup.SDCARD, name + ".amr");
        for (File file : new File[] { photo, voice }) {
            FileOutputStream out = new FileOutputStream(file);
            out.write(name.getBytes());
            out.close();
        }
        f.setPic(photo.getPath());
        f.mAudioPath = voice.getPath();
        f.mAudioFileName = voice.getName();
        f.setID(manager.addFootprint(f));
        return f;
    }

    /**
     * Lists the .kmz files in the export folder. listFiles gives null when the folder is missing
     * or is a plain file, and that becomes an empty array so tests can assert a length of 0.
     */
    private static File[] exported() {
        File[] files = new File(HostSetup.SDCARD, "Footprints_Data").listFiles((dir, name) -> name.endsWith(".kmz"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void theTabsFootprintsGoIntoOneKmzWithTheirMedia() throws Exception {
        // Hill is older (1000) than Bay (2000), which is why Bay comes first when the archive is
        // parsed back.
        withMedia("Hill", 1000, 25100000, 121500000);
        withMedia("Bay", 2000, -33850000, 151200000);
        ListModeActivity a = Robolectric.buildActivity(ListModeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Menu item 4 exports the tab's footprints, and its confirmation message names the target
        // path, numbered 001 in an empty folder.
        shadowOf(a).clickMenuItem(4);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("Footprints_Data/Footprints_001.kmz"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Dialog 7 is the success report. Its message carries the written file's name, and its
        // negative button starts a share of the archive as application/zip.
        HostSetup.waitUntil(() -> shadowOf(a).getDialogById(7) != null && shadowOf(a).getDialogById(7).isShowing());
        AlertDialog done = (AlertDialog) shadowOf(a).getDialogById(7);
        assertEquals(String.format(context.getString(R.string.msg_export_successfully), exported()[0].getName()),
                shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());

        assertEquals(1, exported().length);
        assertEquals("Footprints_001.kmz", exported()[0].getName());
        ZipFile zip = new ZipFile(exported()[0]);
        List<String> entries = new ArrayList<String>();
        // Gathers entry names: doc.kml plus each footprint's photo and voice under their bare file
        // names.
        zip.stream().forEach(e -> entries.add(e.getName()));
        assertTrue(entries.containsAll(Arrays.asList("doc.kml", "Hill.jpg", "Hill.amr", "Bay.jpg", "Bay.amr")));
        // Parses doc.kml back with the app's own KML reader to check that names, coordinates and
        // media file names survive the round trip.
        Footprint[] back = KMLUtil.parseKML(null, new BufferedReader(new InputStreamReader(zip.getInputStream(zip.getEntry("doc.kml")), "UTF-8")));
        zip.close();
        assertEquals(2, back.length);
        assertEquals("Bay", back[0].mName);
        assertEquals(-33850000, back[0].mLatitude);
        assertEquals(151200000, back[0].mLongitude);
        assertEquals("Bay.jpg", back[0].mPicFileName);
        assertEquals("Bay.amr", back[0].mAudioFileName);
        assertEquals("Hill", back[1].mName);
    }

    /** The detail screen of a footprint, with its export asked for and confirmed. */
    private static FootprintDetailViewActivity exportFromDetail(Footprint f) {
        // The footprint travels as the DATA extra; menu item 2 asks for the export, and the
        // positive button confirms it.
        FootprintDetailViewActivity a = Robolectric.buildActivity(FootprintDetailViewActivity.class,
                new Intent().putExtra("DATA", f)).setup().get();
        shadowOf(a).clickMenuItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** The export service's worker, held busy until the test lets it go. */
    private static Looper pausedExportWorker() {
        // Finds the live looper of the thread named ExportService; get() throws if no such thread
        // is alive at the time of the call. Pausing it holds whatever is posted to it instead of
        // running it.
        Looper worker = ShadowLooper.getAllLoopers().stream()
                .filter(l -> "ExportService".equals(l.getThread().getName()) && l.getThread().isAlive()).findFirst().get();
        shadowOf(worker).pause();
        return worker;
    }

    @Test
    public void oneFootprintFromTheDetailScreen() throws Exception {
        // From a detail screen the archive is named after the footprint, Pier_001.kmz, and dialog
        // 4 showing marks success.
        FootprintDetailViewActivity a = exportFromDetail(withMedia("Pier", 3000, 1000000, 2000000));
        HostSetup.waitUntil(() -> shadowOf(a).getDialogById(4) != null && shadowOf(a).getDialogById(4).isShowing());
        assertEquals("Pier_001.kmz", exported()[0].getName());
        ZipFile zip = new ZipFile(exported()[0]);
        assertTrue(zip.getEntry("Pier.jpg") != null);
        zip.close();
    }

    @Test
    public void aCancelledExportWritesNoFile() throws Exception {
        Footprint f = withMedia("Pier", 3000, 1000000, 2000000);
        // the export service's worker is busy until the user has cancelled
        Looper worker = pausedExportWorker();
        FootprintDetailViewActivity a = exportFromDetail(f);
        // With the worker paused, dialog 3, the progress dialog, is still showing and can be
        // cancelled before any file is written.
        Dialog progress = shadowOf(a).getDialogById(3);
        assertTrue(progress.isShowing());
        progress.cancel();
        ShadowLooper.idleMainLooper();
        // The worker is released only after the cancel. The extra second of main-looper time then
        // gives any late report a chance to show dialog 4, which must not happen.
        shadowOf(worker).unPause();
        HostSetup.waitUntil(() -> !progress.isShowing());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0, exported().length);
        assertNull(shadowOf(a).getDialogById(4));
    }

    @Test
    public void tooLittleStorageStopsTheExport() throws Exception {
        Footprint f = withMedia("Pier", 3000, 1000000, 2000000);
        // Sets free space to 1 << 20, that is 1048576 bytes. The export refuses this up front with
        // a toast, before any progress dialog or file.
        HostSetup.setFreeSpace(HostSetup.SDCARD, 1 << 20);
        FootprintDetailViewActivity a = exportFromDetail(f);
        assertEquals(context.getString(R.string.text_not_enough_space), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getDialogById(3));
        assertEquals(0, exported().length);
    }

    @Test
    public void anExportWithNoFolderToWriteToEnds() throws Exception {
        Footprint f = withMedia("Pier", 3000, 1000000, 2000000);
        // a file stands where the export folder goes
        new FileOutputStream(new File(HostSetup.SDCARD, "Footprints_Data")).close();
        FootprintDetailViewActivity a = exportFromDetail(f);
        Dialog progress = shadowOf(a).getDialogById(3);
        HostSetup.waitUntil(() -> !progress.isShowing());
        assertNull(shadowOf(a).getDialogById(4));
    }

    @Test
    public void anEndReportedFromAWorkerThreadIsShownOnTheScreen() throws Exception {
        Footprint f = withMedia("Pier", 3000, 1000000, 2000000);
        Looper worker = pausedExportWorker();
        FootprintDetailViewActivity a = exportFromDetail(f);
        com.htc.android.footprints.dialog.ExportDialog progress = (com.htc.android.footprints.dialog.ExportDialog) shadowOf(a).getDialogById(3);
        // Calls onSuccess from a thread other than main, waits for it, then runs the main looper.
        // The success dialog appears only if the report was handed over to the main thread. The
        // worker stays paused, so the real export cannot be what shows it.
        Thread reporter = new Thread(() -> progress.onSuccess(new File(HostSetup.SDCARD, "Pier.kmz")));
        reporter.start();
        reporter.join();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(a).getDialogById(4).isShowing());
        // Releases the held export work at the end so the worker does not stay paused.
        shadowOf(worker).unPause();
    }
}
