/*
 * Stand-in for the map library's com.google.android.maps.MyLocationOverlay: follows the phone's
 * LocationManager (GPS and network) and draws the current fix as a dot with its accuracy circle.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class MyLocationOverlay extends Overlay {
    private final MapView mMapView;
    private final LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Location mFix;
    private boolean mEnabled;

    private final LocationListener mListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            boolean first = mFix == null;
            mFix = location;
            mMapView.postInvalidate();
            if (first) {
                for (Runnable r : mFirstFixRunnables) mHandler.post(r);
                mFirstFixRunnables.clear();
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    public MyLocationOverlay(Context context, MapView mapView) {
        mMapView = mapView;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean enableMyLocation() {
        boolean any = false;
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (!mLocationManager.getAllProviders().contains(provider)) continue;
            try {
                mLocationManager.requestLocationUpdates(provider, 1000, 0, mListener, Looper.getMainLooper());
                any = true;
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null && (mFix == null || last.getTime() > mFix.getTime())) mFix = last;
            } catch (SecurityException | IllegalArgumentException e) {
                // this provider is not open to the app
            }
        }
        mEnabled = any;
        return any;
    }

    public void disableMyLocation() {
        mLocationManager.removeUpdates(mListener);
        mEnabled = false;
    }

    public boolean isMyLocationEnabled() {
        return mEnabled;
    }

    public GeoPoint getMyLocation() {
        return mFix == null ? null
                : new GeoPoint((int) (mFix.getLatitude() * 1E6), (int) (mFix.getLongitude() * 1E6));
    }

    /** Runs the runnable on the main thread at the first fix, or now when there is one. */
    public boolean runOnFirstFix(Runnable runnable) {
        if (mFix != null) {
            // This stub posts the runnable to the main looper, and does the same for queued
            // runnables at the first fix; the library's MyLocationOverlay runs them on a
            // background thread, so code there must not touch views directly.
            mHandler.post(runnable);
            return true;
        }
        mFirstFixRunnables.add(runnable);
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // There is no compass in this stub, while the library's overlay can also draw one after
        // enableCompass.
        if (shadow || !mEnabled || mFix == null) return;
        Point p = mapView.getProjection().toPixels(getMyLocation(), null);
        mPaint.setColor(Color.argb(48, 0, 96, 255));
        canvas.drawCircle(p.x, p.y, mapView.getProjection().metersToEquatorPixels(mFix.getAccuracy()), mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(p.x, p.y, 9, mPaint);
        mPaint.setColor(Color.rgb(0, 96, 255));
        canvas.drawCircle(p.x, p.y, 6, mPaint);
    }
}
