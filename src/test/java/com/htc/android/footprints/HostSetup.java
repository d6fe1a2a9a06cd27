package com.htc.android.footprints;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.htc.customization.CustomizationSettingsProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;

/**
 * The phone's part, done before each test and before the start: a mounted SD card with room on
 * it, room on the phone's own storage, the vendor framework's resources, the vendor's
 * customization provider, and app singletons cleared of the previous test's application.
 */
public class HostSetup {
    /** The SD card; the same folder in every test, emptied before each. */
    public static final File SDCARD = new File(System.getProperty("java.io.tmpdir"), "footprints-sdcard");

    public static void prepare() {
        delete(SDCARD);
        SDCARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(SDCARD.getPath()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setFreeSpace(SDCARD, 64L << 20);
        setFreeSpace(Environment.getDataDirectory(), 64L << 20);

        Context app = RuntimeEnvironment.getApplication();
        app.getAssets().addAssetPath(System.getProperty("vendor.res.apk"));
        Robolectric.setupContentProvider(CustomizationSettingsProvider.class, CustomizationSettingsProvider.AUTHORITY);
        // the phone starts the app's content provider on the main thread, with the app
        app.getContentResolver().getType(android.net.Uri.parse(
                "content://com.htc.android.footprints.provider.FootprintContentProvider/footprint"));
        // background tasks (AsyncTask) run at once, so none outlives its test
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(new org.robolectric.android.util.concurrent.InlineExecutorService());
        // every sound file plays for 3 s
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));

        org.robolectric.shadows.ShadowApplication phone = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        phone.grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.RECORD_AUDIO);
        // GPS and network location are on
        org.robolectric.Shadows.shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        // as on a phone, unbinding does not report a disconnection
        phone.setUnbindServiceCallsOnServiceDisconnected(false);

        clear("com.htc.android.footprints.provider.FootprintManager", "mInstance");
        clear("com.htc.android.footprints.provider.ExternalStorageAgent", "mInstance");
        clear("com.htc.android.footprints.service.LocationAgent", "mInstance");
        clear("com.htc.android.footprints.utils.TitleGenerator", "mInstance");
        clear("com.htc.android.footprints.utils.GpsFixStatus", "mInstance");
        clear("com.htc.android.footprints.utils.ImeLauncher", "instance");
        clear("com.htc.android.footprints.utils.FootprintUtils", "mToast");
        clear("com.htc.android.footprints.utils.camera.FootprintImageManager", "sInstance");
        com.htc.android.footprints.utils.SettingInfo.clear();
        com.htc.android.footprints.utils.SettingInfo.firstLaunchFlag = true;

        for (org.robolectric.android.controller.ServiceController<?> c : services) {
            try {
                c.destroy();
            } catch (RuntimeException e) {
                // it belonged to the previous test's application
            }
        }
        services.clear();
        host(phone, com.htc.android.footprints.service.LocationAgentService.class);
        host(phone, com.htc.android.footprints.service.ImportService.class);
        host(phone, com.htc.android.footprints.service.ExportService.class);
    }

    private static final java.util.ArrayList<org.robolectric.android.controller.ServiceController<?>> services =
            new java.util.ArrayList<org.robolectric.android.controller.ServiceController<?>>();

    /** The phone runs the app's service when an activity binds it. */
    private static void host(org.robolectric.shadows.ShadowApplication phone, Class<? extends android.app.Service> service) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service);
        org.robolectric.android.controller.ServiceController<? extends android.app.Service> c = Robolectric.buildService(service, intent).create();
        services.add(c);
        phone.setComponentNameAndServiceForBindServiceForIntent(intent, new android.content.ComponentName(app, service), c.get().onBind(intent));
    }

    /** Runs the main looper until the condition holds; the app's worker threads go on meanwhile. */
    public static void waitUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A preset footprint as the customization settings hold it, with a photo on the SD card. */
    public static android.os.Bundle preset(String name, long createTime) {
        File photo = new File(SDCARD, name + ".jpg");
        try {
            new java.io.FileOutputStream(photo).close();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        android.os.Bundle b = new android.os.Bundle();
        b.putString("name", name);
        b.putString("create_date", String.valueOf(createTime));
        b.putString("category", "leisure");
        b.putString("accuracy", "2");
        b.putString("rate", "4");
        b.putString("latitude", "25033000");
        b.putString("longitude", "121565000");
        b.putString("pic_filename", photo.getPath());
        return b;
    }

    /** Puts presets into the vendor's customization settings, as a marshalled Bundle. */
    public static void putPresets(android.os.Bundle... items) {
        android.os.Bundle preset = new android.os.Bundle();
        for (int i = 0; i < items.length; i++) preset.putBundle("plenty_set" + (i + 1), items[i]);
        android.os.Bundle all = new android.os.Bundle();
        all.putBundle("preset", preset);
        android.os.Parcel p = android.os.Parcel.obtain();
        all.writeToParcel(p, 0);
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("value", p.marshall());
        p.recycle();
        RuntimeEnvironment.getApplication().getContentResolver().insert(
                android.net.Uri.parse("content://customization_settings/SettingTable/application_Footprints"), v);
    }

    /** A position fix as the LocationManager of the given context reports it. */
    public static void reportFix(Context context, String provider, double latitude, double longitude) {
        android.location.Location l = new android.location.Location(provider);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        org.robolectric.Shadows.shadowOf((android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(l);
    }

    /** Free space as the phone reports it for a folder. */
    public static void setFreeSpace(File dir, long bytes) {
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(dir, Math.max(blocks, 1 << 16), blocks, blocks);
    }

    private static void clear(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) delete(c);
        }
        f.delete();
    }
}
