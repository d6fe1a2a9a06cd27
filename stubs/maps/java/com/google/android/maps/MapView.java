/*
 * Stand-in for the map library's com.google.android.maps.MapView: no tiles and no network. It
 * draws a plain background with a grid, then its overlays in order, then its child views; a drag
 * pans the map, a tap reaches the overlays as a position, and the zoom buttons step the zoom.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends ViewGroup {
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final MapController mController = new MapController(this);
    private final Projection mProjection = new Projection(this);
    private final List<Overlay> mOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
    private final Paint mGridPaint = new Paint();
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoom = 3;
    private int[] mPendingSpan;
    private ZoomButtonsController mZoomButtons;
    private boolean mBuiltInZoomControls;
    private float mDownX, mDownY;
    private boolean mDragging;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        // Unlike the library's MapView, this constructor reads no API key from attrs and does not
        // require the context to be a MapActivity.
        super(context, attrs, defStyle);
        setClickable(true);
        setWillNotDraw(false);
        mGridPaint.setColor(Color.rgb(200, 208, 200));
    }

    public MapController getController() {
        return mController;
    }

    public Projection getProjection() {
        return mProjection;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    public int getMaxZoomLevel() {
        // Always 21 in this stub, while the library's value depends on the map data available at
        // the current centre.
        return MAX_ZOOM;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public void setBuiltInZoomControls(boolean on) {
        mBuiltInZoomControls = on;
    }

    public ZoomButtonsController getZoomButtonsController() {
        if (mZoomButtons == null) {
            mZoomButtons = new ZoomButtonsController(this);
            mZoomButtons.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
                public void onVisibilityChanged(boolean visible) {
                }

                public void onZoom(boolean zoomIn) {
                    if (zoomIn) mController.zoomIn();
                    else mController.zoomOut();
                }
            });
        }
        return mZoomButtons;
    }

    int viewWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int viewHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    void setCenter(GeoPoint p) {
        int lat = Math.max(-85051100, Math.min(85051100, p.getLatitudeE6()));
        int lon = ((p.getLongitudeE6() + 180000000) % 360000000 + 360000000) % 360000000 - 180000000;
        mCenter = new GeoPoint(lat, lon);
        changed();
    }

    int setZoom(int zoom) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        changed();
        return mZoom;
    }

    void zoomToSpan(int latSpanE6, int lonSpanE6) {
        if (getWidth() == 0 || getHeight() == 0) {
            // not laid out yet: fit to the screen now, and again to the real size later
            mPendingSpan = new int[] { latSpanE6, lonSpanE6 };
        }
        int zoom = MAX_ZOOM;
        if (latSpanE6 > 0 || lonSpanE6 > 0) {
            double centerLat = mCenter.getLatitudeE6() / 1E6;
            for (zoom = MAX_ZOOM; zoom > MIN_ZOOM; zoom--) {
                double w = lonSpanE6 / 1E6 / 360 * Projection.worldSize(zoom);
                double h = Math.abs(Projection.y(centerLat - latSpanE6 / 2E6, zoom)
                        - Projection.y(centerLat + latSpanE6 / 2E6, zoom));
                if (w <= viewWidth() && h <= viewHeight()) break;
            }
        }
        setZoom(zoom);
    }

    private void changed() {
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mPendingSpan != null && w > 0 && h > 0) {
            int[] span = mPendingSpan;
            mPendingSpan = null;
            zoomToSpan(span[0], span[1]);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(232, 236, 224));
        // a grid line every 64 pixels, moving with the map
        Point origin = mProjection.toPixels(new GeoPoint(0, 0), null);
        for (int x = ((origin.x % 64) + 64) % 64; x < getWidth(); x += 64) canvas.drawLine(x, 0, x, getHeight(), mGridPaint);
        for (int y = ((origin.y % 64) + 64) % 64; y < getHeight(); y += 64) canvas.drawLine(0, y, getWidth(), y, mGridPaint);
        Overlay[] overlays;
        synchronized (mOverlays) {
            overlays = mOverlays.toArray(new Overlay[0]);
        }
        for (Overlay o : overlays) {
            // Each overlay gets one pass, with shadow false; the library's MapView draws every
            // overlay twice, first with shadow true and then with shadow false.
            o.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Overlay[] overlays;
        synchronized (mOverlays) {
            overlays = mOverlays.toArray(new Overlay[0]);
        }
        for (int i = overlays.length - 1; i >= 0; i--) {
            if (overlays[i].onTouchEvent(e, this)) {
                invalidate();
                return true;
            }
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = e.getX();
                mDownY = e.getY();
                mDragging = false;
                if (mBuiltInZoomControls && isAttachedToWindow()) getZoomButtonsController().setVisible(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - mDownX, dy = e.getY() - mDownY;
                if (!mDragging && Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mDragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mDragging) {
                    setCenter(mProjection.fromPixels(Math.round(viewWidth() / 2f - dx), Math.round(viewHeight() / 2f - dy)));
                    mDownX = e.getX();
                    mDownY = e.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    GeoPoint p = mProjection.fromPixels(Math.round(e.getX()), Math.round(e.getY()));
                    for (int i = overlays.length - 1; i >= 0; i--) {
                        if (overlays[i].onTap(p, this)) break;
                    }
                }
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mZoomButtons != null) mZoomButtons.setVisible(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            child.measure(childSpec(lp.width, w), childSpec(lp.height, h));
        }
    }

    private static int childSpec(int size, int parent) {
        if (size == ViewGroup.LayoutParams.MATCH_PARENT) return MeasureSpec.makeMeasureSpec(parent, MeasureSpec.EXACTLY);
        if (size >= 0) return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        return MeasureSpec.makeMeasureSpec(parent, MeasureSpec.AT_MOST);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int x = lp.x, y = lp.y;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            int hg = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK, vg = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
            if (hg == Gravity.CENTER_HORIZONTAL) x -= w / 2;
            else if (hg == Gravity.RIGHT) x -= w;
            if (vg == Gravity.CENTER_VERTICAL) y -= h / 2;
            else if (vg == Gravity.BOTTOM) y -= h;
            child.layout(x, y, x + w, y + h);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, LayoutParams.TOP_LEFT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Places children only by view pixels; the library's LayoutParams can also pin a child to a
     * GeoPoint through MODE_MAP, which this stub lacks.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;

        /** The child's place in view pixels, and which of its corners or edges sits there. */
        public int x;
        public int y;
        public int alignment = TOP_LEFT;

        public LayoutParams(int width, int height, int x, int y, int alignment) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
