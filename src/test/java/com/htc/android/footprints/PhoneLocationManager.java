package com.htc.android.footprints;

import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;

/**
 * The phone's LocationManager for an app that targets SDK 30: it keeps GpsStatus listeners, as
 * the platform does for such apps, where Robolectric's refuses them at any API level above 30.
 * Whether a provider is on is one setting of the phone, the application's LocationManager's,
 * whichever LocationManager the app asks.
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
    protected boolean isProviderEnabled(String provider) {
        LocationManager phone = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        return Shadow.extract(phone) == this ? super.isProviderEnabled(provider) : phone.isProviderEnabled(provider);
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        mGpsStatusListeners.remove(listener);
    }
}
