/*
 * Stand-in for the map library's com.google.android.maps.MapActivity: the activity a MapView
 * lives in.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
