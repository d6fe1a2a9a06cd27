package com.htc.android.footprints;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;

/**
 * The phone's LocationManager for an app that targets SDK 30: it keeps GpsStatus listeners, as
 * the platform does for such apps, where Robolectric's refuses them at any API level above 30.
 */
@Implements(LocationManager.class)
public class PhoneLocationManager extends ShadowLocationManager {
    private final HashSet<GpsStatus.Listener> mGpsStatusListeners = new HashSet<GpsStatus.Listener>();

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        mGpsStatusListeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        mGpsStatusListeners.remove(listener);
    }
}
