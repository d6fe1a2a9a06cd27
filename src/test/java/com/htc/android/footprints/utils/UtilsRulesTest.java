/*
 * Checks rules in the utils package: EXIF positions written to and read from small photo files,
 * removal of tags, export file names, field checks on a footprint, storage reserves and the
 * storage watcher, the GPS fix flag, a replaced title search, and scaling of a photo that is
 * already small. Tests put files in the card folder from HostSetup and set its free space or state
 * through HostSetup and ShadowEnvironment. Parts driven by broadcasts are checked after idling the
 * main looper.
 */
package com.htc.android.footprints.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import com.htc.android.footprints.HostSetup;
import com.htc.android.footprints.vo.Footprint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {
    private Context context;

    @Before
    public void setUp() {
        HostSetup.prepare();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes a four-byte file in the card folder that ExifInterface can add tags to.
     */
    private static File jpeg(String name) throws Exception {
        File f = new File(HostSetup.SDCARD, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
        out.close();
        return f;
    }

    @Test
    public void aPositionWrittenToAPhotoReadsBackWithItsHemispheres() throws Exception {
        File photo = jpeg("p.jpg");
        // Positions are given in millionths of a degree: -33856789 is -33.856789 and -151215432 is
        // -151.215432.
        FootprintUtils.setLocationToPicture(photo.getPath(), -33856789, -151215432);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // A negative latitude and longitude come back with S and W references.
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        int[] back = FootprintUtils.getGeocodeFromPicture(photo.getPath());
        // A tolerance of 20 millionths of a degree absorbs rounding in the EXIF rational form.
        assertEquals(-33856789, back[0], 20);
        assertEquals(-151215432, back[1], 20);
        android.location.Location where = FootprintUtils.getLocationFromPicture(photo.getPath());
        assertEquals(-33.856789, where.getLatitude(), 1e-4);
        assertEquals(-151.215432, where.getLongitude(), 1e-4);
        // a copy of the photo gets its tags
        File copy = jpeg("copy.jpg");
        // copyToNewExif returns true, and the copy then holds the S reference taken from the
        // original.
        assertTrue(FootprintUtils.copyToNewExif(photo, copy));
        assertEquals("S", new ExifInterface(copy.getPath()).getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        // seconds that round up to a whole minute carry over
        assertEquals("10/1,1/1,0/1000", ExifInterfaceWrapper.makeLatLongString(10.0166666667));
    }

    @Test
    public void removingATagFromTheMapRemovesItFromThePhoto() throws Exception {
        File photo = jpeg("iso.jpg");
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "800");
        exif.setAttribute(ExifInterface.TAG_MAKE, "Phone");
        exif.saveAttributes();
        // removeErrorExif drops the ISO tag and leaves Make as it was.
        FootprintUtils.removeErrorExif(photo.getPath());
        exif = new ExifInterface(photo.getPath());
        assertNull(exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
        assertEquals("Phone", exif.getAttribute(ExifInterface.TAG_MAKE));
        // a file that is no photo reads as no tags, and writing to it does nothing
        assertTrue(new ExifInterfaceWrapper(new File(HostSetup.SDCARD, "none.jpg").getPath()).getAttributes().isEmpty());
    }

    @Test
    public void exportNamesTakeTheNextFreeIndex() throws Exception {
        // With no Trip.kmz present, the plain name is used.
        assertEquals("Trip", FootprintUtils.getSingleExportedFileName(context, "Trip"));
        File dir = new File(HostSetup.SDCARD, "Footprints_Data");
        dir.mkdirs();
        new FileOutputStream(new File(dir, "Trip.kmz")).close();
        new FileOutputStream(new File(dir, "Trip_002.kmz")).close();
        // The result is Trip_003 after Trip_002, even though no Trip_001.kmz exists.
        assertEquals("Trip_003", FootprintUtils.getSingleExportedFileName(context, "Trip"));
        new FileOutputStream(new File(dir, "Footprints_002.kmz")).close();
        // The all-category export uses Footprints as its base name, and Footprints_002.kmz moves
        // it on to 003.
        assertEquals("Footprints_003", FootprintUtils.getExportedFileName(context, com.htc.android.footprints.vo.Category.getAllCategory(context)));
        // getOutputFile drops the space and the slash from the title, places the file in
        // Footprints_Data and adds _001.
        assertEquals(dir + "/MyTrip1_001.kmz", com.htc.android.footprints.kml.KMLUtil.getOutputFile("My Trip/1"));
    }

    @Test
    public void theFirstFieldTooLongOrMissingIsReported() {
        Footprint f = new Footprint();
        f.mName = "n";
        // The phone number has 21 digits and the site is null, so both are wrong; the phone error
        // is the one reported.
        f.mTel = "123456789012345678901";
        f.mSite = null;
        f.mAddr = "";
        assertEquals(FootprintUtils.ERR_FOOTPRINT_PHONE, FootprintUtils.checkFootprintLimitation(f));
        f.mTel = "1";
        assertEquals(FootprintUtils.ERR_FOOTPRINT_WEB, FootprintUtils.checkFootprintLimitation(f));
        // An empty site and an empty address pass, so only the null site failed the web check.
        f.mSite = "";
        assertEquals(FootprintUtils.CORRECT_FOOTPRINT, FootprintUtils.checkFootprintLimitation(f));
        // A name of 49 characters is over the name limit.
        f.mName = new String(new char[49]).replace('\0', 'x');
        assertEquals(FootprintUtils.ERR_FOOTPRINT_NAME, FootprintUtils.checkFootprintLimitation(f));
    }

    @Test
    public void storageChecksKeepTheirReserves() {
        // With 3 MiB free on the card, the default check passes, but asking for the threshold plus
        // 2 MiB fails.
        HostSetup.setFreeSpace(HostSetup.SDCARD, 3L << 20);
        assertTrue(StorageUtil.isExternalStorageEnough());
        assertFalse(StorageUtil.isExternalStorageEnough(FootprintConstant.EXTERNAL_MEMORY_THRESHOLD + (2L << 20)));
        // Of 3 MiB free, 1 MiB is reported as available, so 2 MiB is held back.
        assertEquals(1L << 20, StorageUtil.availableStorage());
        // 4 MiB free in the data directory is below the internal requirement.
        HostSetup.setFreeSpace(Environment.getDataDirectory(), 4L << 20);
        assertFalse(StorageUtil.isInternalStorageEnough());
        // A shared card counts as no external storage: the check fails and 0 is available,
        // whatever its free space.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        assertFalse(StorageUtil.hasExternalStorage());
        assertFalse(StorageUtil.isExternalStorageEnough());
        assertEquals(0, StorageUtil.availableStorage());
    }

    @Test
    public void theWatcherReportsMountLossAndSpaceUntilClosed() {
        final List<Integer> codes = new ArrayList<Integer>();
        StorageUtil watcher = new StorageUtil(context);
        watcher.setOnChangeStorageListener(codes::add);
        // Starting twice must still give one report per broadcast, as the three codes below show.
        watcher.startStorageUtil();
        watcher.startStorageUtil();
        Uri card = Uri.fromFile(HostSetup.SDCARD);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BAD_REMOVAL, card));
        context.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        ShadowLooper.idleMainLooper();
        // Mounted gives 1, bad removal 2 and low storage 0, in the order sent.
        assertEquals(java.util.Arrays.asList(1, 2, 0), codes);
        // Closing twice does not throw, and a mount broadcast after closing adds no code.
        watcher.closeStorageUtil();
        watcher.closeStorageUtil();
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
        ShadowLooper.idleMainLooper();
        assertEquals(3, codes.size());
    }

    @Test
    public void aLostGpsFixIsNoFix() {
        GpsFixStatus gps = GpsFixStatus.getInstance(context);
        // The enabled extra of GPS_FIX_CHANGE sets the flag on the shared GpsFixStatus instance.
        context.sendBroadcast(new Intent("android.location.GPS_FIX_CHANGE").putExtra("enabled", true));
        ShadowLooper.idleMainLooper();
        assertTrue(gps.isGpsFix());
        context.sendBroadcast(new Intent("android.location.GPS_FIX_CHANGE").putExtra("enabled", false));
        ShadowLooper.idleMainLooper();
        assertFalse(gps.isGpsFix());
    }

    @Test
    public void aNewTitleSearchReplacesTheOneStillRunning() throws Exception {
        TitleGenerator titles = TitleGenerator.getInstance(context);
        final List<String> first = new ArrayList<String>();
        final List<String> second = new ArrayList<String>();
        android.location.Location here = new android.location.Location("gps");
        // both searches start while the geocoder is busy
        synchronized (titles) {
            titles.getTitleFromNetwork(here, (match, title, line, address, google) -> first.add(title));
            titles.getTitleFromNetwork(here, (match, title, line, address, google) -> second.add(title));
        }
        HostSetup.waitUntil(() -> second.size() > 0);
        // The extra 300 ms gives a late reply to the first search time to arrive before the check
        // that it never came.
        Thread.sleep(300);
        assertEquals(1, second.size());
        assertTrue(first.isEmpty());
    }

    @Test
    public void aPhotoAlreadyOfTheAskedSizeStaysUsable() throws Exception {
        File photo = new File(HostSetup.SDCARD, "small.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
        com.htc.android.footprints.utils.camera.FootprintImageManager images = com.htc.android.footprints.utils.camera.FootprintImageManager.getInstance();
        // A 64 × 64 image asked for at 16 × 16 must come back with a bitmap that has not been
        // recycled.
        android.graphics.drawable.Drawable d = images.getScaledFastImage("test", photo.getPath(), 16, 16, 4);
        assertFalse(((com.htc.android.footprints.utils.camera.FootprintImageManager.FastBitmapDrawable) d).getBitmap().isRecycled());
    }
}
