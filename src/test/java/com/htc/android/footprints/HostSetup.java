package com.htc.android.footprints;

import android.content.Context;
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
