/*
 * Stand-in for the map library's com.google.android.maps.MapController: moves and zooms its
 * MapView at once, without animation.
 */
package com.google.android.maps;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mMapView.setCenter(point);
    }

    public void animateTo(GeoPoint point) {
        if (point != null) mMapView.setCenter(point);
    }

    public int setZoom(int zoomLevel) {
        return mMapView.setZoom(zoomLevel);
    }

    public boolean zoomIn() {
        int zoom = mMapView.getZoomLevel();
        return setZoom(zoom + 1) != zoom;
    }

    public boolean zoomOut() {
        int zoom = mMapView.getZoomLevel();
        return setZoom(zoom - 1) != zoom;
    }

    /** The highest zoom at which the spans fit the view around the current centre. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mMapView.zoomToSpan(latSpanE6, lonSpanE6);
    }
}
