/*
 * Drives the footprint content provider and FootprintManager through the same database. The tests
 * cover inserts, queries, updates and deletes made through a ContentResolver as another app would,
 * the copy kept on the card with its change broadcast, and a database-replace signal. They also
 * cover backup to and restore from a kmz file through FootprintRestoreService, preset loading, and
 * a sync that takes in a database from the card. Work runs on the Robolectric main looper, so
 * tests idle it, and they poll with HostSetup.waitUntil where a result appears later. Results are
 * read back through manager queries or, for the card copy, a plain SQLite read.
 */
package com.htc.android.footprints.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.htc.android.footprints.HostSetup;
import com.htc.android.footprints.activity.ListModeActivityTest;
import com.htc.android.footprints.backup.FootprintRestoreService;
import com.htc.android.footprints.vo.Footprint;
import com.htc.util.backup.BackupRestoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * Content URI of the footprint table; an insert returns this URI followed by a slash and a
     * further segment.
     */
    private static final Uri FOOTPRINTS = Uri.parse("content://com.htc.android.footprints.provider.FootprintContentProvider/footprint");
    private Context context;
    private FootprintManager manager;

    @Before
    public void setUp() {
        HostSetup.prepare();
        context = RuntimeEnvironment.getApplication();
        manager = FootprintManager.getInstance(context);
    }

    /**
     * Builds a complete footprint row with a fixed position, accuracy and category, so tests vary
     * only the name and creation time.
     */
    private static ContentValues row(String name, long time) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("create_time", time);
        v.put("latitude", 1);
        v.put("longitude", 2);
        v.put("accuracy", 2);
        v.put("category", "other");
        return v;
    }

    /**
     * True when any intent broadcast so far carries the given action; Robolectric records sent
     * broadcasts on the shadow application.
     */
    private boolean broadcast(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void anotherAppInsertsQueriesUpdatesAndDeletes() {
        ContentResolver other = context.getContentResolver();
        Uri row = other.insert(FOOTPRINTS, row("Gate", 100));
        assertTrue(row.toString().startsWith(FOOTPRINTS + "/"));
        other.insert(FOOTPRINTS, row("Well", 200));
        // a row with no name is refused: no Uri, nothing thrown
        assertNull(other.insert(FOOTPRINTS, row("", 300)));
        // Only Well (200) passes create_time > 150; Gate at 100 does not, and the nameless row at
        // 300 was never stored.
        Cursor c = other.query(FOOTPRINTS, new String[] { "name" }, "create_time > ?", new String[] { "150" }, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Well", c.getString(0));
        c.close();
        ContentValues v = new ContentValues();
        v.put("comment", "old");
        // The update and the delete are each matched by name and each report exactly one affected
        // row.
        assertEquals(1, other.update(FOOTPRINTS, v, "name = ?", new String[] { "Gate" }));
        assertEquals(1, other.delete(FOOTPRINTS, "name = ?", new String[] { "Well" }));
        // A null category and a null sort read every footprint, so a single row with comment "old"
        // shows both the delete and the update reached the manager's view.
        ArrayList<Footprint> left = manager.findFootprintByCategory(null, null);
        assertEquals(1, left.size());
        assertEquals("old", left.get(0).mComment);
    }

    @Test
    public void aChangeReachesTheSdCopyAndTheBroadcast() {
        context.getContentResolver().insert(FOOTPRINTS, row("Gate", 100));
        // Advancing the main looper by 600 ms lets delayed work after the insert run before the
        // card copy is looked for.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        File copy = new File(HostSetup.SDCARD, ".footprints/footprints.db");
        // The copy is polled for because it may appear only after the looper has idled.
        HostSetup.waitUntil(copy::exists);
        assertTrue(broadcast("Footprints.dataChanged"));
        // The card copy is opened read-only with plain SQLite, apart from the provider, to show
        // the row itself was copied.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select name from footprint", null);
        c.moveToFirst();
        assertEquals("Gate", c.getString(0));
        c.close();
        db.close();
    }

    @Test
    public void aReplacedDatabaseIsOpenedAgain() {
        context.getContentResolver().insert(FOOTPRINTS, row("Gate", 100));
        // A one-element array lets the anonymous observer set a flag that the test can read.
        final boolean[] told = { false };
        context.getContentResolver().registerContentObserver(com.htc.android.footprints.utils.FootprintConstant.DB_Replace_URI, false,
                new android.database.ContentObserver(null) {
                    public void onChange(boolean selfChange) {
                        told[0] = true;
                    }
                });
        // After the replace broadcast and one idle, observers of DB_Replace_URI must be told, and
        // the manager must still read the one row.
        context.sendBroadcast(new Intent(com.htc.android.footprints.utils.FootprintConstant.BROADCAST_DB_REPLACE));
        ShadowLooper.idleMainLooper();
        assertTrue(told[0]);
        assertEquals(1, manager.findFootprintByCategory(null, null).size());
    }

    @Test
    public void aBackupOfTwoFootprintsIsRestoredIntoAnEmptyDatabase() throws Exception {
        // A two-byte photo file; its length is checked after the restore to show the picture came
        // back with its footprint.
        File photo = new File(HostSetup.SDCARD, "gate.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[] { 9, 9 });
        out.close();
        Footprint gate = ListModeActivityTest.footprint("Gate", "leisure", 100, 25000000, 121000000);
        gate.setPic(photo.getPath());
        manager.addFootprint(new Footprint[] { gate, ListModeActivityTest.footprint("Well", "other", 200, 1000000, 2000000) });

        // The backup broadcast only starts FootprintRestoreService; Robolectric records the start
        // without running it, so the test builds the service from the recorded intent and calls
        // startCommand itself.
        context.sendBroadcast(new Intent(BackupRestoreService.ACTION_BACKUP));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FootprintRestoreService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(FootprintRestoreService.class, started).create().startCommand(0, 1);
        // The backup kmz is written to the cache directory and must not be empty.
        File backup = new File(context.getCacheDir(), "footprints_backup.kmz");
        assertTrue(backup.length() > 0);

        // The footprints and the photo are both removed, so anything found later comes from the
        // backup.
        manager.removeAllFootprint();
        photo.delete();
        // The restore intent names the source model, its version and the path of the backup file.
        Intent restore = new Intent(BackupRestoreService.ACTION_RESTORE).putExtra("model", "phone").putExtra("version", "1.0")
                .putExtra("filename", backup.getPath());
        Robolectric.buildService(FootprintRestoreService.class, restore).create().startCommand(0, 1);
        // Sorted by create_time, Gate (100) comes before Well (200).
        ArrayList<Footprint> back = manager.findFootprintByCategory(null, "create_time");
        assertEquals(2, back.size());
        assertEquals("Gate", back.get(0).mName);
        assertEquals(25000000, back.get(0).mLatitude);
        assertEquals(2, new File(back.get(0).mPicPath).length());

        // a backup file that cannot be read leaves the footprints as they are
        File broken = new File(context.getCacheDir(), "restore/footprints_backup.kmz");
        broken.getParentFile().mkdirs();
        FileOutputStream junk = new FileOutputStream(broken);
        junk.write("not a zip".getBytes());
        junk.close();
        // The intent is copied with only the filename changed, so the model and version are the
        // same as in the restore that worked.
        Robolectric.buildService(FootprintRestoreService.class, new Intent(restore).putExtra("filename", broken.getPath()))
                .create().startCommand(0, 1);
        assertEquals(2, manager.findFootprintByCategory(null, null).size());

        // a backup from a newer version is not restored
        manager.removeAllFootprint();
        // Only the version extra differs from the restore that succeeded.
        restore.putExtra("version", "2.0");
        Robolectric.buildService(FootprintRestoreService.class, restore).create().startCommand(0, 1);
        assertTrue(manager.findFootprintByCategory(null, null).isEmpty());
    }

    @Test
    public void presetsAreAddedOnceNotTwice() {
        // Two presets are put where the preset loader reads them.
        HostSetup.putPresets(HostSetup.preset("Tea House", 5000), HostSetup.preset("Temple", 6000));
        // the first launch, then the customization broadcast
        Intent[] signals = { new Intent("com.htc.android.footprints.app_launch_preset"),
                new Intent("com.htc.intent.action.CUSTOMIZATION_CHANGE").putExtra("CID", true) };
        // Round i waits until more than i Preset.Complete broadcasts exist, so the second signal
        // is sent only after the first load has finished.
        for (int i = 0; i < 2; i++) {
            context.sendBroadcast(signals[i]);
            // Idling 30 seconds of looper time runs any delayed work the signal scheduled.
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            final int run = i;
            HostSetup.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .filter(b -> "Footprints.Preset.Complete".equals(b.getAction())).count() > run);
        }
        ArrayList<Footprint> all = manager.findFootprintByCategory(null, "name");
        // Two footprints after two signals means the second load added nothing; by name, "Tea
        // House" sorts before "Temple" because 'a' precedes 'm'.
        assertEquals(2, all.size());
        assertEquals("Tea House", all.get(0).mName);
        assertEquals(25033000, all.get(0).mLatitude);
    }

    @Test
    public void theDbSyncCopiesTheSdDatabaseIn() {
        // A local footprint that the sync is expected to replace.
        manager.addFootprint(ListModeActivityTest.footprint("Old", "other", 1, 0, 0));
        File sd = new File(HostSetup.SDCARD, ".footprints/footprints.db");
        sd.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(sd, null);
        // The provider's onCreate builds its tables in the card database, so the two synced rows
        // fit its schema.
        new FootprintsProvider().onCreate(db);
        db.insert("footprint", null, row("Synced A", 10));
        db.insert("footprint", null, row("Synced B", 20));
        db.close();
        context.sendBroadcast(new Intent(com.htc.android.footprints.utils.FootprintConstant.BROADCAST_SYNC));
        // Exactly two rows, with Synced A first by name, means Old is gone: had it stayed there
        // would be three rows, and Old would sort first.
        HostSetup.waitUntil(() -> manager.findFootprintByCategory(null, null).size() == 2
                && manager.findFootprintByCategory(null, "name").get(0).mName.equals("Synced A"));
    }
}
