/*
 * Clusters a list of Footprint items by screen distance and draws one marker per cluster on a
 * MapView. Subclasses supply the items through size and createItem, and populate copies them into
 * mItemList and flags the zoom as changing. While that flag is set, draw rebuilds the clusters and
 * gives each one a group marker, or a photo or category TBarDrawable; otherwise draw repaints the
 * existing clusters. Touch and tap handling hit-test those same clusters against the visible frame
 * recorded in draw or onScreenChange. GroupMapItem objects are pooled and reused between rebuilds.
 */
package com.htc.android.footprints.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.htc.android.footprints.R;
import com.htc.android.footprints.utils.FootprintConstant;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.view.AbstractTBarDrawable;
import com.htc.android.footprints.view.TBarDrawable;
import com.htc.android.footprints.view.TBarGroupDrawable;
import com.htc.android.footprints.vo.Footprint;

import dalvik.system.VMRuntime;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

@SuppressWarnings("unchecked")
public abstract class AbstractGroupableOverlay extends Overlay {

	private final static String TAG = "AbstractGroupableOverlay";
	/**
	 * Starts from the unscaled touch slop; the first draw replaces it with four times the scaled
	 * slop of the map's context.
	 */
	private static int MINIMUM_TOUCH_DIAMETER = ViewConfiguration
			.getTouchSlop() * 4;
	private static final int PRESSED_STATE_SET[] = { android.R.attr.state_pressed };
	private Context mContext;

	private Projection mProjection;
	private final Rect mTouchableBounds = new Rect();
	private final Point mTempPoint = new Point();
	private final Point mTempPoint1 = new Point();
	private ArrayList<Footprint> mItemList = new ArrayList(30);
	private GroupDispatcher mGroupDispatcher = new GroupDispatcher();
	/**
	 * While true, every draw regroups all items. It starts true so the first draw builds groups,
	 * and only the delayed MSG_ZOOM_END message clears it.
	 */
	private boolean isZoomChanging = true;
	private int MSG_ZOOM_BEGIN = 1;
	private int MSG_ZOOM_END = 0;
	private Rect visibleRect = new Rect();
	/**
	 * Photo markers keyed by picture path, so regrouping after each zoom does not decode the same
	 * file again.
	 */
	private Map<String, AbstractTBarDrawable> cachedMap = Collections
			.synchronizedMap(new WeakHashMap<String, AbstractTBarDrawable>());
	private int mIconWidth = 32, mIconHeight = 32;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_ZOOM_BEGIN) {
				isZoomChanging = true;
			} else if (msg.what == MSG_ZOOM_END) {
				isZoomChanging = false;
			}
		}
	};

	private int zoomLevel = -1;

	protected Handler mWorkerHandler;
	long start;

	/**
	 * Starts a background looper named by TAG that mWorkerHandler posts to; release quits it.
	 */
	public AbstractGroupableOverlay() {
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		mWorkerHandler = new Handler(thread.getLooper());
	}

	/**
	 * Quits the background looper, so mWorkerHandler cannot be used after this.
	 */
	public void release() {
		// Focused TBarDrawable markers lose focus before their groups are recycled.
		for (GroupMapItem g : mGroupDispatcher.mGroupList) {
			if (g.getMarker() instanceof TBarDrawable) {
				TBarDrawable tbar = (TBarDrawable) g.getMarker();
				if (tbar.isFocus()) {
					tbar.setFocus(false,null);
				}
			}
		}
		mWorkerHandler.getLooper().quit();
		cachedMap.clear();
		mItemList.clear();
		mGroupDispatcher.clear();
		mGroupDispatcher.mGroupPool.clear();
		mContext = null;
	}

	/**
	 * Debounce: each call cancels the pending end message and schedules a new one 700 ms later.
	 * For example, calls at 0 ms and 500 ms keep regrouping on every draw until 1200 ms.
	 */
	public void changeZoom() {
		mHandler.removeMessages(MSG_ZOOM_END);
		isZoomChanging = true;
		mHandler.sendEmptyMessageDelayed(MSG_ZOOM_END, 700);
	}

	/**
	 * Grows any side shorter than the minimum up to the minimum, keeping the centre. With a
	 * minimum of 64, bounds (0,0,32,40) give centre (16,20) and box (-16,-12,48,52). The result is
	 * the shared mTouchableBounds, or the input itself, so callers copy it before changing it.
	 */
	private Rect getTouchableBounds(Rect bounds) {
		Rect rect;
		int w = bounds.width();
		int h = bounds.height();
		if (w < MINIMUM_TOUCH_DIAMETER || h < MINIMUM_TOUCH_DIAMETER) {
			int cx = bounds.centerX();
			int cy = bounds.centerY();
			int touchW = Math.max(MINIMUM_TOUCH_DIAMETER, w);
			int touchL = cx - touchW / 2;
			int touchH = Math.max(MINIMUM_TOUCH_DIAMETER, h);
			int touchT = cy - touchH / 2;
			mTouchableBounds.set(touchL, touchT, touchL + touchW, touchT
					+ touchH);
			rect = mTouchableBounds;
		} else {
			rect = bounds;
		}
		return rect;
	}

	/**
	 * Pulls every item once by index and calls changeZoom so that the next draws regroup the new
	 * list.
	 */
	protected final void populate() {
		mItemList.clear();
		int resultCount = size();
		for (int i = 0; i < resultCount; i++) {
			Footprint item = createItem(i);
			mItemList.add(item);
		}
		changeZoom();
	}

	public final Footprint getItem(int position) {
		return mItemList.get(position);
	}

	/**
	 * On down, each group under the finger gets the pressed state; up or cancel resets every
	 * marker. Returning false lets the tap still reach onTap.
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			for (GroupMapItem g : checkItemAtLocation((int) e.getX(),
					(int) e.getY(), mapView)) {
				g.getMarker().setState(PRESSED_STATE_SET);
			}
		} else if (e.getAction() == MotionEvent.ACTION_UP
				|| e.getAction() == MotionEvent.ACTION_CANCEL) {
			for (GroupMapItem g : mGroupDispatcher.mGroupList) {
				if (g.getMarker() != null)
					g.getMarker().setState(new int[] {});
			}
		}
		return false;
	}

	/**
	 * Converts the tapped point back to pixels and passes the footprints of all hit groups to the
	 * subclass; returns false when nothing is hit.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		mapView.getProjection().toPixels(p, mTempPoint);
		ArrayList<Footprint> fList = getItemAtLocation(mTempPoint.x,
				mTempPoint.y, mapView);
		return (!fList.isEmpty()) ? onTap(fList.toArray(new Footprint[fList
				.size()])) : false;
	}

	/**
	 * Offsets are measured from each group's anchor pixel, which is where its marker bounds are
	 * placed. Groups outside visibleRect are skipped, as in draw, so undrawn markers cannot be
	 * hit.
	 */
	private ArrayList<Footprint> getItemAtLocation(int hitX, int hitY,
			MapView mapView) {

		ArrayList<Footprint> footprintList = new ArrayList<Footprint>();
		for (GroupMapItem gm : mGroupDispatcher.getGroupMapItems()) {
			mapView.getProjection().toPixels(gm.getPoint(), mTempPoint);
			if (visibleRect.contains(mTempPoint.x, mTempPoint.y)) {
				int offsetX = hitX - mTempPoint.x;
				int offsetY = hitY - mTempPoint.y;
				if (hitTest(gm, offsetX, offsetY)) {
					footprintList.addAll(gm.getFootprints());
				}
			}
		}
		return footprintList;
	}

	private ArrayList<GroupMapItem> checkItemAtLocation(int hitX, int hitY,
			MapView mapView) {
		ArrayList<GroupMapItem> gmList = new ArrayList<GroupMapItem>();
		for (GroupMapItem gm : mGroupDispatcher.getGroupMapItems()) {
			mapView.getProjection().toPixels(gm.getPoint(), mTempPoint);
			if (visibleRect.contains(mTempPoint.x, mTempPoint.y)) {
				int offsetX = hitX - mTempPoint.x;
				int offsetY = hitY - mTempPoint.y;
				if (hitTest(gm, offsetX, offsetY)) {
					gmList.add(gm);
				}
			}
		}
		return gmList;
	}

	/**
	 * Matches with equals; when no group holds the footprint, nothing happens.
	 */
	public void jump(Footprint footprint, MapView mapView) {
		for (GroupMapItem g : mGroupDispatcher.mGroupList) {
			for (Footprint f : g.getFootprints()) {
				if (footprint.equals(f)) {
					if (g.getMarker() instanceof TBarDrawable) {
						((TBarDrawable) g.getMarker()).setFocus(true,mapView);
					}
					// Only the first group holding an equal footprint is focused, in the middle.
					mapView.getController().animateTo(f.getPoint());
					mapView.getController().setZoom(FootprintConstant.FOOTPRINT_DEFAULT_ZOOM_LEVEL);
					return;
				}
			}
		}
	}

	protected boolean hitTest(GroupMapItem item, int hitX, int hitY) {
		// A copy: the marker's own bounds place its drawing.
		Rect bounds = new Rect(getTouchableBounds(item.getMarker().getBounds()));
		// Moves the box up by a third of its height to cover the marker drawn above its bottom
		// anchor, e.g. top -12 and bottom 52 become -33 and 31.
		bounds.offset(0, -bounds.height()/3 );
		return bounds.contains(hitX, hitY);
	}

	protected abstract int size();

	protected abstract Footprint createItem(int i);

	protected abstract boolean onTap(Footprint[] footprint);

	/**
	 * Widens the window frame by 20 px on each side and 30 px at the bottom, and trims 10 px from
	 * the top, the same adjustment draw makes.
	 */
	public void onScreenChange(MapView mapview){
		mapview.getWindowVisibleDisplayFrame(visibleRect);
		visibleRect.left -= 20;
		visibleRect.right += 20;
		visibleRect.bottom += 30;
		visibleRect.top += 10;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		// mContext is null on the first draw and again after release, so this setup then runs
		// again.
		if (mContext == null) {
			mContext = mapView.getContext();
			MINIMUM_TOUCH_DIAMETER = ViewConfiguration.get(mContext)
					.getScaledTouchSlop() * 4;
			mapView.getWindowVisibleDisplayFrame(visibleRect);
			visibleRect.left = visibleRect.left - 20;
			visibleRect.right = visibleRect.right + 20;
			visibleRect.bottom = visibleRect.bottom + 30;
			visibleRect.top = visibleRect.top + 10;

			mIconWidth = mContext.getResources().getDimensionPixelSize(
					R.dimen.tbar_icon_width);
			mIconHeight = mContext.getResources().getDimensionPixelSize(
					R.dimen.tbar_icon_width);
		}
		mProjection = mapView.getProjection();
		// A zoomLevel of -1 makes the first draw count as a zoom change. A collection is requested
		// once external allocations pass 8,000,000 bytes.
		if (zoomLevel != mapView.getZoomLevel()) {
			if (VMRuntime.getRuntime().getExternalBytesAllocated() > 8000000) {
				System.gc();
			}
			changeZoom();
			zoomLevel = mapView.getZoomLevel();
		}
		if (isZoomChanging) {
			// Regrouping returns the old groups to the pool and places the items in list order.
			// Markers are then assigned by group size.
			mGroupDispatcher.clear();
			for (Footprint f : mItemList) {
				mGroupDispatcher.putItem(f);
			}
			for (GroupMapItem gm : mGroupDispatcher.mGroupList) {
				mProjection.toPixels(gm.getPoint(), mTempPoint);
				if (gm.isGroup()) {
					Drawable marker = new TBarGroupDrawable() ;
					FootprintUtils.boundCenterBottom(marker);
					gm.setMarker(marker);
				} else {
					try {
						AbstractTBarDrawable icon = null;
						Footprint f = gm.getFootprints().get(0);
						if (f.mPicPath != null) {
							if (new File(f.mPicPath).exists()) {
								icon = cachedMap.get(f.mPicPath);
								if (icon == null) {
									BitmapFactory.Options opt = new BitmapFactory.Options();
									opt.inDither = false;
									opt.inScaled = false;
									// Decodes at one eighth of each side, then scales to the icon
									// size. The original bitmap is recycled only when scaling
									// produced a new one.
									opt.inSampleSize = 8;
									Bitmap old = BitmapFactory.decodeFile(
											f.mPicPath, opt);
									if (old != null) {
										Bitmap newBmp = Bitmap
												.createScaledBitmap(old,
														mIconWidth, mIconHeight,
														false);
										if (newBmp != old)
											old.recycle();
										icon = new TBarDrawable(mContext,
												new BitmapDrawable(newBmp));
									}
									cachedMap.put(f.mPicPath, icon);
								}
							}
						}
						// Reached when there is no picture path, the file is missing or decoding
						// failed.
						if (icon == null) {
							icon = new TBarDrawable(mContext,
									FootprintUtils.getCategoryIcon(mContext,
											f.mCategory));
						}
						gm.setMarker(icon);
					} catch (OutOfMemoryError e) {
						System.gc();
						// the group still gets a marker: its category icon
						gm.setMarker(new TBarDrawable(mContext, FootprintUtils.getCategoryIcon(mContext,
								gm.getFootprints().get(0).mCategory)));
					}
				}
			}
		}
		// Runs on every draw; only anchors inside the widened visible frame are drawn.
		for (GroupMapItem item : mGroupDispatcher.getGroupMapItems()) {
			mProjection.toPixels(item.getPoint(), mTempPoint);
			if (visibleRect.contains(mTempPoint.x, mTempPoint.y)) {
				drawAt(canvas, item.getMarker(), mTempPoint.x, mTempPoint.y,
						shadow);
			}
		}
	}

	/**
	 * Arithmetic mean of the points; an empty array divides by zero and throws
	 * ArithmeticException. For example, latitudes 10000000 and 20000000 give 15000000.
	 */
	protected GeoPoint getCenter(Footprint[] footprints) {
		// Summed as long: a few dozen microdegree values pass the int range.
		long lat = 0;
		long lon = 0;
		for (Footprint f : footprints) {
			lat += f.getPoint().getLatitudeE6();
			lon += f.getPoint().getLongitudeE6();

		}
		return new GeoPoint((int) (lat / footprints.length), (int) (lon / footprints.length));
	}

	public interface OnFocusChangeListener {
		public void onFocusChanged(Footprint footprint);
	}

	private class GroupDispatcher {
		ArrayList<GroupMapItem> mGroupList = new ArrayList<GroupMapItem>();
		
		/**
		 * A distance in screen pixels between a footprint and a group's anchor.
		 */
		private static final double GROUP_RADIUS = 20;
		LinkedList<GroupMapItem> mGroupPool = new LinkedList<GroupMapItem>();

		public GroupMapItem newGroupMapItem() {
			return mGroupPool.isEmpty() ? new GroupMapItem() : mGroupPool.poll();
		}

		/**
		 * First fit: the footprint joins the first group whose anchor lies within GROUP_RADIUS
		 * pixels, otherwise it starts a new group. A group's anchor is first read when it holds
		 * one item and stays cached, so it remains at that first footprint's position.
		 */
		public void putItem(Footprint f) {
			mProjection.toPixels(f.getPoint(), mTempPoint);
			boolean inGroup = false;
			for (GroupMapItem g : mGroupList) {
				mProjection.toPixels(g.getPoint(), mTempPoint1);
				if (Math.hypot(mTempPoint.x - mTempPoint1.x, mTempPoint.y
						- mTempPoint1.y) < GROUP_RADIUS) {
					g.addMapItem(f);
					inGroup = true;
					break;
				}
			}
			if (!inGroup) {
				GroupMapItem gm = mGroupDispatcher.newGroupMapItem();
				gm.addMapItem(f);
				mGroupList.add(gm);
			}
		}

		/**
		 * Emptied groups go back to the pool for newGroupMapItem to reuse.
		 */
		public void clear() {
			for (GroupMapItem g : mGroupList) {
				g.clear();
				mGroupPool.add(g);
			}
			mGroupList.clear();
		}

		public ArrayList<GroupMapItem> getGroupMapItems() {
			return mGroupList;
		}

		public GroupMapItem getGroupItem(int i) {

			return mGroupList.get(i);
		}
	}

	protected class GroupMapItem {
		private GeoPoint mPoint;
		ArrayList<Footprint> mItemList = new ArrayList<Footprint>(1);
		Drawable mMarker ;
		/**
		 * Extreme starting values, so the first added point sets both the minimum and the maximum.
		 */
		private int maxLatE6 = -90000000,
				maxLonE6 = -180000000, minLatE6 = 90000000,
				minLonE6 = 180000000;

		GroupMapItem() {
		}

		public void addMapItem(Footprint item) {
			mItemList.add(item);
			// Only the first five items widen the bounding box; later items are kept but do not
			// move it.
			if (mItemList.size() < 6) {
				GeoPoint gp = item.getPoint();
				int latE6 = gp.getLatitudeE6(), lonE6 = gp.getLongitudeE6();
				maxLatE6 = Math.max(maxLatE6, latE6);
				maxLonE6 = Math.max(maxLonE6, lonE6);
				minLatE6 = Math.min(minLatE6, latE6);
				minLonE6 = Math.min(minLonE6, lonE6);
			}
		}

		public void clear() {
			maxLatE6 = -90000000;
			maxLonE6 = -180000000;
			minLatE6 = 90000000;
			minLonE6 = 180000000;
			mPoint = null;
			mItemList.clear();
			mMarker = null;
		}

		/**
		 * Computed lazily from the bounding box and cached until clear, so items added after the
		 * first call do not move it.
		 */
		public GeoPoint getPoint() {
			if (mPoint == null) {
				if (Math.abs(maxLonE6 - minLonE6) > 180) {
					mPoint = new GeoPoint((maxLatE6 + minLatE6 + 180) / 2,
							(maxLonE6 + minLonE6) / 2);
				} else {
					mPoint = new GeoPoint((maxLatE6 + minLatE6) / 2,
							(maxLonE6 + minLonE6) / 2);
				}
			}
			return mPoint;
		}
		
		public void setMarker(Drawable marker) {
			mMarker = marker;
		}
		
		public Drawable getMarker() {
			return mMarker;
		}
		
		/**
		 * Returns a new list on each call, so callers cannot change the group's membership through
		 * it.
		 */
		public ArrayList<Footprint> getFootprints() {
			ArrayList<Footprint> result = new ArrayList<Footprint>(
					mItemList.size());
			for (int i = 0; i < mItemList.size(); i++) {
				result.add(mItemList.get(i));
			}
			return result;
		}

		/**
		 * More than one item selects the group marker in draw.
		 */
		public boolean isGroup() {
			return mItemList.size() > 1;
		}
	}
}
