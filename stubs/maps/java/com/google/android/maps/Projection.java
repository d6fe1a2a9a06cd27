/*
 * Stand-in for the map library's com.google.android.maps.Projection: Web-Mercator with 256-pixel
 * tiles, between positions and the pixels of the map view at its current centre and zoom.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * A class in this stub, built only by its MapView; in the library, Projection is an interface that
 * is obtained from MapView.getProjection().
 */
public class Projection {
    private static final double MAX_LATITUDE = 85.0511;
    private final MapView mMapView;

    Projection(MapView mapView) {
        mMapView = mapView;
    }

    static double worldSize(int zoom) {
        return 256.0 * (1L << zoom);
    }

    static double x(double longitude, int zoom) {
        return (longitude / 360 + 0.5) * worldSize(zoom);
    }

    static double y(double latitude, int zoom) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI)) * worldSize(zoom);
    }

    static double latitude(double y, int zoom) {
        double n = Math.PI - 2 * Math.PI * y / worldSize(zoom);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) out = new Point();
        int zoom = mMapView.getZoomLevel();
        GeoPoint c = mMapView.getMapCenter();
        double world = worldSize(zoom);
        double dx = x(in.getLongitudeE6() / 1E6, zoom) - x(c.getLongitudeE6() / 1E6, zoom);
        // the nearest copy of the world
        if (dx > world / 2) dx -= world;
        if (dx < -world / 2) dx += world;
        double dy = y(in.getLatitudeE6() / 1E6, zoom) - y(c.getLatitudeE6() / 1E6, zoom);
        out.x = (int) Math.round(dx + mMapView.viewWidth() / 2.0);
        out.y = (int) Math.round(dy + mMapView.viewHeight() / 2.0);
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        int zoom = mMapView.getZoomLevel();
        GeoPoint c = mMapView.getMapCenter();
        double gx = x(c.getLongitudeE6() / 1E6, zoom) + x - mMapView.viewWidth() / 2.0;
        double gy = y(c.getLatitudeE6() / 1E6, zoom) + y - mMapView.viewHeight() / 2.0;
        double longitude = gx / worldSize(zoom) * 360 - 180;
        longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        return new GeoPoint((int) Math.round(latitude(gy, zoom) * 1E6), (int) Math.round(longitude * 1E6));
    }

    public float metersToEquatorPixels(float meters) {
        return (float) (meters * worldSize(mMapView.getZoomLevel()) / 40075016.686);
    }
}
