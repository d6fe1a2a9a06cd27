/*
 * Shows the saved footprints that carry a location as a scrolling photo gallery, filtered by
 * category and sorted by name or date, and opens a route to a tapped footprint in an external maps
 * activity. The inner cursor adapter binds the rows. Its filter queries the database again
 * whenever the category, the sort mode or the database content changes, and the new cursor comes
 * back through changeCursor, which updates the count and the empty view. The gallery is built only
 * after the window first gains focus. A bound location service meanwhile fills mCurLocation
 * through a callback, and once set it becomes the route's starting point.
 */
package com.htc.android.footprints.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.android.footprints.ILocationAgentCallback;
import com.htc.android.footprints.ILocationAgentService;
import com.htc.android.footprints.R;
import com.htc.android.footprints.dialog.DialogFactory;
import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.service.LocationAgentService;
import com.htc.android.footprints.utils.FootprintConstant;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.utils.SettingInfo;
import com.htc.android.footprints.utils.StorageUtil;
import com.htc.android.footprints.utils.camera.FootprintImageManager;
import com.htc.android.footprints.vo.Category;
import com.htc.android.footprints.vo.Footprint;
import com.htc.widget.HtcAlertDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class FootprintRouteGalleryActivity extends Activity {

	/**
	 * Cursor adapter that is also the gallery's click listener. Its filter ignores the constraint
	 * text and queries again with the activity's current category keyword and sort order.
	 */
	public class GalleryModeAdapter extends ResourceCursorAdapter implements
			AdapterView.OnItemClickListener {
		int photoPathIndex;

		FootprintImageManager imageManager = FootprintImageManager
				.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
		/**
		 * One Footprint is refilled on every bind instead of allocating one per row, so its fields
		 * only hold the current row until the next bindView call.
		 */
		final Footprint reuseFootprint = new Footprint();

		private class ItemViewHolder {
            ImageView photo;
            TextView name;
            TextView date;
        }
		
		GalleryModeAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
			photoPathIndex = c.getColumnIndexOrThrow("pic_path");
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
            // The holder was attached in newView, so each recycled view arrives here already
            // carrying its looked-up children.
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            // DB Value into Footprint Object
            FootprintManager.fillDataFromCursor(reuseFootprint, cursor);
            Drawable image = null;
            // Use the measured size once the view has been laid out
            if (holder.photo.getWidth() != 0 && holder.photo.getHeight() != 0) {
                // The same TAG is also handed to the search activity as EXTRA_CACHE_TAG, and
                // onDestroy clears the image manager's whole cache.
                image = imageManager.getScaledFastImage(TAG,
                        reuseFootprint.mPicPath, holder.photo.getWidth(),
                        holder.photo.getHeight(), 2);
            } else {
                // Before the first layout pass the ImageView reports a size of 0, so the size
                // requested in the layout parameters is used instead.
                ViewGroup.LayoutParams lp = holder.photo.getLayoutParams();
                image = imageManager.getScaledFastImage(TAG,
                        reuseFootprint.mPicPath, lp.width, lp.height,
                        2);
            }
            holder.photo.setImageDrawable(image);
            // Name
            holder.name.setText(reuseFootprint.mName == null ? ""
                    : reuseFootprint.mName);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = super.newView(context, cursor, parent);
            // Find all Views.
            ItemViewHolder holder = new ItemViewHolder();
            holder.photo = (ImageView) v.findViewById(R.id.photo);
            holder.name = (TextView) v.findViewById(R.id.name);
            // Store in View Tag
            v.setTag(holder);
            return v;
		}

		/**
		 * Each element is a fresh Footprint, unlike reuseFootprint, so callers can keep the array.
		 * Filling it moves the shared cursor across every row.
		 */
		public Footprint[] getFootprints() {
			Footprint[] footprints = new Footprint[getCount()];
			for (int i = 0; i < footprints.length; i++) {
				footprints[i] = getFootprint(i);
			}
			return footprints;
		}

		/**
		 * getItem moves the adapter's cursor to the given position and returns that same cursor,
		 * so getCursor() is already on the requested row when it is read. If getItem returns null,
		 * this returns null.
		 */
		public Footprint getFootprint(int position) {
			Footprint fp;
			Cursor cur = (Cursor) getItem(position);
			if (cur != null) {
				fp = new Footprint();
				FootprintManager.fillDataFromCursor(fp, getCursor());
			} else {
				fp = null;
			}
			return fp;
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// Runs on the filter's worker thread. The returned cursor is then passed to
			// changeCursor on the main thread.
			return mDbManager
					.findFootprintCursorWithLocationByCategoryAndKeyword(
							mCategoryKeyword, "", getSortMode());
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A footprint with a nonzero accuracy or nonzero coordinates is routed by position.
			// Otherwise it falls back to its stored address, and if it has neither, the tap does
			// nothing.
			Footprint fp = getFootprint(position);
			// check entries
			if (fp.mAccuracy > 0 || fp.mLatitude != 0 || fp.mLongitude != 0) {
				// Stored coordinates are in microdegrees, so dividing by 1E6 gives degrees; for
				// example, 25033000 becomes 25.033.
				double latitude = fp.mLatitude / 1E6;
				double longitude = fp.mLongitude / 1E6;
				goTo(latitude, longitude);
			} else if (!TextUtils.isEmpty(fp.mAddr)) {
				goTo(fp.mAddr);
			}
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// check, if remain 1 or more items
			setGalleryVisibility(cursor.moveToFirst());
			// The count is updated before the superclass swaps the cursor, so the "position /
			// count" label uses the new total when the gallery reselects an item.
			mFootprintsCount = cursor.getCount();
			super.changeCursor(cursor);
		}
	}

	/**
	 * Also sent to the search activity as the cache tag and passed to the image manager, so the
	 * three must stay the same value.
	 */
	private static final String TAG = "FootprintRouteActivity";
	/**
	 * The sort values are used as positions in the sort dialog's item list, so SORT_NAME and
	 * SORT_DATE must match the order of that list.
	 */
	private static final int SORT_NAME = 0;
	private static final int SORT_DATE = 1;
	private static final int SORT_NONE = -1;

	private static final int REQUEST_SEARCH = 0;

	private static final int SERVICE_UNBIND = 0;
	private static final int SERVICE_BINDING = 1;
	private static final int SERVICE_BOUND = 2;

	private static final int VIEW_DIALOG = 2;
	private static final int SORT_DIALOG = 3;

	private static final int MENU_VIEW = 0;
	private static final int MENU_SORT = 1;

	private static final String PREF_SORT = "pref_sort";
	private static final int NO_INTERNAL_STORAGE_DIALOG = 1;

	private int mFootprintsCount;
	private int mCategoryIndex;
	private View mGalleryPanel;
	private Gallery mGallery;
	private TextView mEmptyText;
	private TextView mGalleryTitle;
	private TextView mGalleryIndex;

	private String mCategoryKeyword;
	private String[] mCategoryNames;
	private ArrayList<Category> mCategoryList;

	/**
	 * SORT_NONE only marks "not yet loaded". onCreate replaces it with the stored preference,
	 * which defaults to SORT_DATE.
	 */
	private int sortMode = SORT_NONE;
	private Handler mHandler;
	private ContentObserver mDbSyncObserver;
	private boolean isShowByCreate;
	private FootprintManager mDbManager;
	/**
	 * Tracks the service binding: SERVICE_BINDING is set when binding starts and again after a
	 * disconnect, and SERVICE_BOUND once connected. unbindLocationAgentService checks it before
	 * calling unbindService.
	 */
	private int mBindState = SERVICE_UNBIND;
	private ILocationAgentService mService;
	private GalleryModeAdapter mAdapter;
	private Filter mFilter;
	private StorageUtil mStorageUtil;
	/**
	 * Set while the search activity is in front, so onPause leaves the location service running;
	 * onActivityResult clears it.
	 */
	private boolean mOnSearchRequested = false;
	private boolean mGpsEnabled = false;
	private Location mCurLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.gallery);
		// The dialog only warns the user. Setup continues either way.
		if (!StorageUtil.isInternalStorageEnough()) {
			showDialog(NO_INTERNAL_STORAGE_DIALOG);
		}

		if (sortMode == SORT_NONE) {
			SharedPreferences pref = getSharedPreferences(FootprintConstant.PREF_NAME,
					Context.MODE_PRIVATE);
			sortMode = pref.getInt(PREF_SORT, SORT_DATE);
		}

		mGalleryPanel = findViewById(R.id.gallery_panel);
		mGalleryTitle = (TextView) findViewById(R.id.gallery_title);
		mGalleryIndex = (TextView) findViewById(R.id.gallery_index);
		mGallery = (Gallery) findViewById(R.id.gallery);
		mGallery.setUnselectedAlpha(1.0f);
		mGallery.setAnimationDuration(1000);
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions are zero-based, so the first of 12 items shows as "1 / 12".
				mGalleryIndex.setText((position + 1) + " / "
						+ mFootprintsCount);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mEmptyText = (TextView) findViewById(R.id.empty_text);
		mDbManager = FootprintManager.getInstance(getApplicationContext());
		// storage utility
		mStorageUtil = new StorageUtil(getApplicationContext());
		mStorageUtil
				.setOnChangeStorageListener(new StorageUtil.OnChangeStorageListener() {
					@Override
					public void onStorageChanged(int state) {
						checkExternalStorage();
					}
				});
		// Index 0 is always the "All" category inserted below, so the starting keyword and index
		// both select all footprints.
		mCategoryIndex = 0;
		mCategoryKeyword = Category.getAllCategory(FootprintRouteGalleryActivity.this).mKeyword;

		ArrayList<Category> categories = mDbManager.getAllCategory();
		if (categories != null) {
			// add default category "All"
			categories.add(0, Category
					.getAllCategory(FootprintRouteGalleryActivity.this));

			int length = categories.size();
			String[] categoryNames = new String[length];

			for (int i = 0; i < length; i++) {
				Category category = categories.get(i);
				categoryNames[i] = category.mName;

			}

			mCategoryNames = categoryNames;
			mCategoryList = categories;

		} else {
			mCategoryList = new ArrayList<Category>();

			// set default category name to All
			mCategoryList
					.add(0, Category.getAllCategory(FootprintRouteGalleryActivity.this));
			mCategoryNames = new String[] { mCategoryList.get(0).mName };
		}

		mHandler = new Handler();
		mDbSyncObserver = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				// mFilter only exists once onReady has built the adapter, so database changes
				// arriving earlier are ignored. The fresh cursor arrives through changeCursor,
				// which closes the old one; until then the gallery keeps reading the old one.
				if (mFilter != null) {
					mFilter.filter(mCategoryKeyword);
				}
			}
		};

		// Database replacements reach the gallery through this observer. Passing false means
		// changes to URIs below DB_Replace_URI do not trigger it.
		getContentResolver().registerContentObserver(
				FootprintConstant.DB_Replace_URI, false, mDbSyncObserver);

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mGpsEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// The location service is bound only when the GPS provider is on. Without it mCurLocation
		// stays null, and routes carry a destination only.
		if (mCurLocation == null && mGpsEnabled) {
			bindLocationAgentService();
		}
		// Defers building the gallery until onWindowFocusChanged first reports focus.
		isShowByCreate = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Can finish the activity right away when external storage is missing. The storage
		// listener registered in onCreate only reports changes between startStorageUtil here and
		// closeStorageUtil in onPause.
		checkExternalStorage();
		if (mStorageUtil != null) {
			mStorageUtil.startStorageUtil();
		}
		if (mService != null) {
			try {
				mService.onResume(true);
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs onReady only on the first focus gain after onCreate. Later focus changes, such as
		// returning from a dialog, do not rebuild the gallery.
		if (hasFocus && isShowByCreate == true) {
			isShowByCreate = false;
			onReady();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mStorageUtil != null) {
			mStorageUtil.closeStorageUtil();
		}
		// When the search activity was requested, the service is not told to pause, so location
		// tracking keeps going while search is open.
		if ((mService != null) && !mOnSearchRequested) {
			try {
				mService.waitForPause(true);
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FootprintImageManager.getInstance().clearAllCache();
		if (mService != null) {
			try {
				// Tracking is stopped before unbinding, and the unbind passes false, so
				// shutdownAgent is not also called.
				mService.stopTrackingWithoutNotify();
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		unbindLocationAgentService(false);
		mCurLocation = null;
		mStorageUtil = null;
		mCategoryList.clear();
		mCategoryList = null;
		mCategoryNames = null;
		// Unregistering before the cursor is closed stops a late database change from starting a
		// filter run on an adapter that is being torn down.
		getContentResolver().unregisterContentObserver(mDbSyncObserver);
		if (mAdapter != null) {
			Cursor cursor = mAdapter.getCursor();
			if (cursor != null)
				cursor.close();
			mAdapter = null;
		}
		if (mGallery != null) {
			mGallery.setAdapter(null);
			mGallery.setOnItemClickListener(null);
		}
	}

	private void onReady() {
		mGalleryTitle.setText(mCategoryList.get(0).mName);
		// On the very first launch, a background thread loads customization data and broadcasts
		// APP_LAUNCH_PRESET if any exists. The flag is cleared first, so this happens at most
		// once.
		if (SettingInfo.firstLaunchFlag) {
			SettingInfo setting = SettingInfo
					.getInstance(getApplicationContext());
			if (setting.isFirstLaunch()) {
				setting.setFirstLaunch(false);
				Thread t = new Thread() {
					public void run() {
						ArrayList<Footprint> datalist = FootprintUtils
								.getCustomizationData(getApplicationContext());
						if (datalist.size() > 0) {
							Intent intent = new Intent(FootprintConstant.APP_LAUNCH_PRESET);
							sendBroadcast(intent);
						}
					};
				};
				t.start();
			}
		}
		// Building the adapter is posted with a 30 ms delay on the main-thread handler rather than
		// done inline in the focus callback.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				// The first run creates the adapter and its filter. If an adapter already exists
				// but the gallery has lost it, the gallery is simply given it again.
				if (mAdapter == null) {
					Cursor cursor = mDbManager
							.findFootprintCursorWithLocationByCategoryAndKeyword(
									mCategoryKeyword, "", getSortMode());
					mAdapter = new GalleryModeAdapter(getApplicationContext(),
							R.layout.gallery_item, cursor);
					mFilter = mAdapter.getFilter();
					mGallery.setOnItemClickListener(mAdapter);
					mGallery.setAdapter(mAdapter);
					// The first cursor does not pass through changeCursor, so the count and
					// visibility are set here by hand.
					mFootprintsCount = cursor.getCount();
				} else if (mGallery.getAdapter() != mAdapter) {
					mGallery.setAdapter(mAdapter);
				}

				if (mAdapter.getCursor() != null)
					setGalleryVisibility(mAdapter.getCursor().moveToFirst());
			}
		}, 30);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_VIEW, MENU_VIEW, getString(R.string.text_view))
				.setIcon(33686740);
		menu.add(Menu.NONE, MENU_SORT, MENU_SORT, getString(R.string.text_sort))
				.setIcon(33686734);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Menu items are looked up by position, which matches their ids because they were added in
		// id order. "View" needs at least one category besides "All", and "Sort" needs at least
		// one row.
		menu.getItem(MENU_VIEW).setVisible(mCategoryList.size() > 1);
		menu.getItem(MENU_SORT).setVisible(
				mAdapter != null ? !mAdapter.isEmpty() : false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_VIEW:
			showDialog(VIEW_DIALOG);
			break;
		case MENU_SORT:
			showDialog(SORT_DIALOG);
			break;
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		HtcAlertDialog.Builder builder;
		switch (id) {
		case NO_INTERNAL_STORAGE_DIALOG:
			dialog = DialogFactory
					.getNoInternalStorageDialog(FootprintRouteGalleryActivity.this);
			break;
		case SORT_DIALOG:
			dialog = new HtcAlertDialog.Builder(FootprintRouteGalleryActivity.this)
					.setTitle(R.string.sort_by)
					.setIcon(R.drawable.ic_dialog_menu_generic)
					.setNegativeButton(R.string.text_cancel, null)
					.setSingleChoiceItems(R.array.sort_by_item, sortMode,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case SORT_NAME:
										sortMode = SORT_NAME;
										break;
									case SORT_DATE:
										sortMode = SORT_DATE;
										break;
									}
									// The filter re-runs the query with the new sort order. The
									// choice is then saved so that the next onCreate starts with
									// it.
									if (mFilter != null) {
										mFilter.filter(mCategoryKeyword);
									}
									SharedPreferences pref = getSharedPreferences(
											FootprintConstant.PREF_NAME,
											Context.MODE_PRIVATE);
									SharedPreferences.Editor edit = pref.edit();
									edit.putInt(PREF_SORT, sortMode);
									edit.commit();
									dialog.dismiss();
								}
							}).create();
			break;
		case VIEW_DIALOG:
			builder = new HtcAlertDialog.Builder(FootprintRouteGalleryActivity.this);
			dialog = builder
					.setTitle(R.string.text_view)
					.setIcon(R.drawable.ic_dialog_menu_generic)
					.setNegativeButton(R.string.text_cancel, null)
					.setSingleChoiceItems(mCategoryNames, mCategoryIndex,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Choosing the current category again only closes the dialog.
									// Otherwise the title, the empty-view text and the query all
									// switch to the new category.
									if (mCategoryIndex != which) {
										Category category = mCategoryList
												.get(which);
										mCategoryKeyword = category.mKeyword;
										mCategoryIndex = which;
										mGalleryTitle.setText(category.mName);
										updateEmptyText();
										mFilter.filter(mCategoryKeyword);
									}
									dialog.dismiss();
								}
							}).create();
			break;
		}
		return dialog;
	}

	@Override
	public boolean onSearchRequested() {
		mOnSearchRequested = true;
		Intent intent = new Intent(FootprintRouteGalleryActivity.this,
				FootprintRouteSearchActivity.class);
		intent.putExtra("EXTRA_CATEGORY",
				mCategoryKeyword);
		intent
				.putExtra("EXTRA_SORT_MODE", sortMode);
		intent.putExtra("EXTRA_CACHE_TAG", TAG);
		startActivityForResult(intent, REQUEST_SEARCH);
		// Returning false stops the framework from opening its own search UI, since a custom
		// search activity is started instead.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SEARCH) {
			mOnSearchRequested = false;
			if (resultCode == Activity.RESULT_OK && data != null) {
				// TYPE_GEOCODE carries coordinates in degrees, not microdegrees. TYPE_ADDRESS
				// carries an address. Any other type is ignored.
				int type = data.getIntExtra(FootprintRouteActivity.EXTRA_TYPE, FootprintRouteActivity.TYPE_NONE);
				if (type == FootprintRouteActivity.TYPE_GEOCODE) {
					double lat = data.getDoubleExtra(FootprintRouteActivity.EXTRA_LATITUDE, 0);
					double lng = data.getDoubleExtra(FootprintRouteActivity.EXTRA_LONGITUDE, 0);
					goTo(lat, lng);
				} else if (type == FootprintRouteActivity.TYPE_ADDRESS) {
					String address = data.getStringExtra(FootprintRouteActivity.EXTRA_ADDRESS);
					goTo(address);
				}
			}
		}
	}

	private String getSortMode() {
		// Any mode other than SORT_NAME, including SORT_NONE, sorts by date.
		return (sortMode == SORT_NAME) ? FootprintConstant.SORT_STRING_NAME
				: FootprintConstant.SORT_STRING_DATE;
	}

	private void checkExternalStorage() {
		// Without external storage the activity shows a toast, returns RESULT_CANCELED to its
		// caller and closes.
		if (!StorageUtil.hasExternalStorage()) {
			FootprintUtils.showLongToast(getApplicationContext(),
					34209953);
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void setGalleryVisibility(boolean hasItem) {
		if (hasItem) {
			mGalleryPanel.setVisibility(View.VISIBLE);
			mEmptyText.setVisibility(View.GONE);
		} else {
			mGalleryPanel.setVisibility(View.GONE);
			mEmptyText.setVisibility(View.VISIBLE);
		}
	}

	private void updateEmptyText() {
		if (mCategoryIndex != 0) {
			mEmptyText.setText(R.string.text_no_footprints_in_category);
		} else {
			mEmptyText.setText(R.string.text_no_footprints);
		}
	}

	private void goTo(double lat, double lng) {
		// US symbols keep a '.' decimal separator in the URL whatever the device locale, and the
		// pattern keeps up to six fraction digits; for example, 25.0330004 becomes "25.033".
		DecimalFormat df = new DecimalFormat("###.######", new DecimalFormatSymbols(Locale.US));
		StringBuilder builder = new StringBuilder();
		builder.append("http://maps.google.com/maps?");
		// A known current position is added as the route start. Without it, only the destination
		// is sent.
		if (mCurLocation != null) {
			builder.append("saddr=");
			builder.append(df.format(mCurLocation.getLatitude()));
			builder.append(",");
			builder.append(df.format(mCurLocation.getLongitude()));
			builder.append("&");
		}
		builder.append("daddr=");
		builder.append(df.format(lat));
		builder.append(",");
		builder.append(df.format(lng));
		startMap(builder.toString());
	}

	private void goTo(String address) {
		DecimalFormat df = new DecimalFormat("###.######", new DecimalFormatSymbols(Locale.US));
		StringBuilder builder = new StringBuilder();
		builder.append("http://maps.google.com/maps?");
		if (mCurLocation != null) {
			builder.append("saddr=");
			builder.append(df.format(mCurLocation.getLatitude()));
			builder.append(",");
			builder.append(df.format(mCurLocation.getLongitude()));
			builder.append("&");
		}
		builder.append("daddr=");
		// The free-text address is URL-encoded so that spaces and symbols stay inside the daddr
		// parameter.
		builder.append(Uri.encode(address));
		startMap(builder.toString());
	}

	private void startMap(String route) {
		Uri uri = Uri.parse(route);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		// The intent names an explicit maps activity component rather than letting the system pick
		// a handler for the URI.
		it.setClassName("com.google.android.apps.maps",
				"com.google.android.maps.MapsActivity");
		startActivity(it);
		// The gallery closes once the map is launched, so going back does not return to it.
		finish();
	}

	private void bindLocationAgentService() {
		mBindState = SERVICE_BINDING;
		Intent intent = new Intent();
		intent.setClass(FootprintRouteGalleryActivity.this,
				LocationAgentService.class);
		bindService(intent, mConnection, BIND_AUTO_CREATE);
	}

	private void unbindLocationAgentService(boolean stopTracking) {
		// Unbinding is skipped unless a bind was started, since unbindService fails for a
		// connection that is not bound.
		if (mBindState == SERVICE_BINDING || mBindState == SERVICE_BOUND) {
			try {
				if (mService != null) {
					mService.removeCallback(mCallback);
					if (stopTracking)
						mService.shutdownAgent();
				}
			} catch (RemoteException e) {
			}
			unbindService(mConnection);
			mService = null;
			mBindState = SERVICE_UNBIND;
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. We are communicating with our
			// service through an IDL interface, so get a client-side
			// representation of that from the raw service object.
			mService = ILocationAgentService.Stub.asInterface(service);
			mBindState = SERVICE_BOUND;
			try {
				// The callback is registered before tracking is resumed and location is enabled,
				// so the first position updates are not missed.
				mService.registerCallback(mCallback);
				mService.onResume(true);
				mService.enableMyLocation();
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage(), e);
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed. The binding stays and
			// the system connects again, so onDestroy still unbinds.
			mService = null;
			mBindState = SERVICE_BINDING;
		}
	};

	private ILocationAgentCallback mCallback = new ILocationAgentCallback.Stub() {
		public void onUpdateStatus(int action, int status, double latitude,
				double longitude) throws RemoteException {
			switch (action) {
			case FootprintConstant.INDICATOR_TRACKING:
				Log.d(TAG, "Tracking...");
				break;
			case FootprintConstant.INDICATOR_TIMEOUT:
				// On a timeout the service is told to keep tracking rather than give up.
				mService.continueTracking();
				break;
			case FootprintConstant.INDICATOR_FIX_GPS:
				// A GPS fix creates or updates the current location, which goTo then uses as the
				// route start.
				if (mCurLocation == null)
					mCurLocation = new Location(LocationManager.GPS_PROVIDER);
				mCurLocation.setLatitude(latitude);
				mCurLocation.setLongitude(longitude);
				Toast.makeText(FootprintRouteGalleryActivity.this, "Located", Toast.LENGTH_SHORT).show();
				break;
			}
		}

		public void onAgentPause() throws RemoteException {
		}

		public void resetLocation() throws RemoteException {
			// Clearing the location makes the next route omit its starting point.
			mCurLocation = null;
		}

		public void onLocationChange(double latitude, double longitude)
				throws RemoteException {
			if (mCurLocation == null)
				mCurLocation = new Location(LocationManager.GPS_PROVIDER);
			mCurLocation.setLatitude(latitude);
			mCurLocation.setLongitude(longitude);
		}
	};

}
