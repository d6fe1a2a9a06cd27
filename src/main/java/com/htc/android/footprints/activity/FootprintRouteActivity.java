/*
 * Lists the saved footprints of one category, as a grid in portrait or a gallery in landscape. A
 * tap or a search result opens a map route to that footprint, starting from the current GPS fix
 * when one is known, and then closes this screen. One GalleryModeAdapter serves both views.
 * Category changes, sort changes and database-replace notifications all rerun the same query
 * through the adapter's Filter, whose changeCursor updates mFootprintsCount and chooses the
 * visible panel. The first load waits for the first window focus after onCreate. Position comes
 * from LocationAgentService: it is bound in onCreate only when the GPS provider is on, paused in
 * onPause except while search is open, and unbound in onDestroy.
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
import android.content.res.Configuration;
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
import android.widget.GridView;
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
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class FootprintRouteActivity extends Activity {
	
	/**
	 * Extras that the search activity returns. EXTRA_TYPE chooses between a latitude/longitude
	 * pair and an address text, and onActivityResult reads it.
	 */
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_LATITUDE = "latitude";
	public static final String EXTRA_LONGITUDE = "longitude";
	public static final String EXTRA_ADDRESS = "address";

	/**
	 * Values of EXTRA_TYPE. TYPE_NONE is the default when the extra is missing and leads to no map
	 * launch.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_GEOCODE = 1;
	public static final int TYPE_ADDRESS = 2;
    
	private static final String TAG = "FootprintRouteActivity";
	
	/**
	 * SORT_NAME and SORT_DATE are also the row indexes in the sort dialog, so sortMode preselects
	 * its row directly. SORT_NONE only marks that the saved preference has not been read yet.
	 */
	private static final int SORT_NONE = -1;
	private static final int SORT_NAME = 0;
	private static final int SORT_DATE = 1;

	/**
	 * Ids passed to showDialog; onCreateDialog builds the dialog for each one.
	 */
	private static final int NO_INTERNAL_STORAGE_DIALOG = 1;
	private static final int VIEW_DIALOG = 2;
	private static final int SORT_DIALOG = 3;

	/**
	 * Besides being item ids, these serve as positions in onPrepareOptionsMenu's menu.getItem.
	 * That holds because the two items are added in this order.
	 */
	private static final int MENU_VIEW = 0;
	private static final int MENU_SORT = 1;
	private static final int REQUEST_SEARCH = 0;
	
	private static final String PREF_SORT = "pref_sort";
	
	/**
	 * States kept in mBindState. unbindLocationAgentService acts only on BINDING or BOUND.
	 */
	private static final int SERVICE_UNBIND = 0;
	private static final int SERVICE_BINDING = 1;
	private static final int SERVICE_BOUND = 2;
	
	private FootprintManager mDbManager;
	private Handler mHandler;
	private ContentObserver mDbSyncObserver;
	/**
	 * Filter of mAdapter. Filtering runs runQueryOnBackgroundThread and then changeCursor, so it
	 * is the single path used to requery.
	 */
	private Filter mFilter;
    
	private int mOrientation;
	private TextView mEmptyText;
	private View mGalleryPanel;
	private Gallery mGallery;
	private TextView mGalleryTitle;
	private TextView mGalleryIndex;
	private View mGridPanel;
	private GridView mGrid;
	private TextView mGridTitle;

	private GalleryModeAdapter mAdapter;
	private StorageUtil mStorageUtil;
    /**
     * mCategoryList and mCategoryNames run in parallel. Index 0 is the all-categories entry, and
     * mCategoryIndex indexes both.
     */
    private ArrayList<Category> mCategoryList;
    private String mCategoryKeyword;
    private String [] mCategoryNames;
    private int mCategoryIndex;
	/**
	 * True from onCreate until the first window focus, so onReady runs once for each creation.
	 */
	private boolean isShowByCreate;
	private int sortMode = SORT_NONE;
	/**
	 * Last position reported by the service, or null before any fix. goTo uses it as the route
	 * start.
	 */
	private Location mCurLocation;
	private int mBindState = SERVICE_UNBIND;
	/**
	 * Row count of the adapter's current cursor. It is the total in the landscape "n / total"
	 * index, and zero keeps the panels hidden on rotation.
	 */
	private int mFootprintsCount;
	/**
	 * Stays true while the search activity is open, so onPause leaves the location service
	 * running.
	 */
	private boolean mOnSearchRequested = false;
	private boolean mGpsEnabled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        	getWindow().setBackgroundDrawable(null);
        	
		setContentView(R.layout.footprint_route);
		
	    	// The saved orientation picks the gallery or the grid in setAdapterViewVisibility.
	    	mOrientation = getResources().getConfiguration().orientation;

	    	// The dialog only warns; creation goes on.
	    	if (!StorageUtil.isInternalStorageEnough()) {
			showDialog(NO_INTERNAL_STORAGE_DIALOG);
		}
	    	
	    	// init sort mode
	    	if(sortMode == SORT_NONE){
	    		// The preference is read once. SORT_DATE is used when nothing has been saved.
	    		SharedPreferences pref = 
	    			getSharedPreferences(FootprintConstant.PREF_NAME, Context.MODE_PRIVATE);
	    		sortMode = pref.getInt(PREF_SORT, SORT_DATE);
	    	}
	    	
	    	mGalleryPanel = findViewById(R.id.gallery_panel);
		mGalleryTitle = (TextView) findViewById(R.id.gallery_title);
		mGalleryIndex = (TextView) findViewById(R.id.gallery_index);
		mGallery = (Gallery) findViewById(R.id.gallery);
		
		// An alpha of 1 keeps unselected gallery items fully opaque.
		mGallery.setUnselectedAlpha(1);
		mGallery.setAnimationDuration(1000);
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only landscape shows the gallery panel. For example, position 0 of 12 footprints
				// shows "1 / 12".
				if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					mGalleryIndex.setText((position+1) + " / " + mFootprintsCount);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		
		mEmptyText = (TextView) findViewById(R.id.empty_text);
		mGridPanel = findViewById(R.id.grid_panel);
		mGridTitle = (TextView) findViewById(R.id.grid_title);
		// setTitle rebuilds this cache before it changes the text.
		mGridTitle.setDrawingCacheEnabled(true);
		mGrid = (GridView) findViewById(R.id.grid);
		
		mDbManager = FootprintManager.getInstance(getApplicationContext());
		mStorageUtil = new StorageUtil(getApplicationContext());
		mStorageUtil.setOnChangeStorageListener(new StorageUtil.OnChangeStorageListener() {
			
			@Override
			public void onStorageChanged(int storageStatus) {
				// On any storage change, the activity closes if external storage is gone.
				checkExternalStorage();
			}
		});
		
		mCategoryIndex = 0;
		mCategoryKeyword = Category.getAllCategory(this).mKeyword;
	    // The all-categories entry is put before the stored ones. For example, three stored
	    // categories give four names, with "all" first.
	    ArrayList<Category> categoryList = mDbManager.getAllCategory();
		if (categoryList != null) {
			categoryList.add(0, Category.getAllCategory(this));
			int size = categoryList.size();
			mCategoryNames = new String[size];
			for (int i=0 ; i<size ; i++) {
				Category category = categoryList.get(i);
				mCategoryNames[i] = category.mName;
			}
			mCategoryList = categoryList;
		} else { 
			// Used when the manager returns null: only the all entry is offered.
			mCategoryList = new ArrayList<Category>();
			mCategoryList.add(0, Category.getAllCategory(this));
			mCategoryNames = new String [] { mCategoryList.get(0).mName }; 
		}
		
		// Created on the main thread. The observer callbacks and the delayed first load run on it.
		mHandler = new Handler();
		mDbSyncObserver = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				// mFilter is only set together with mAdapter, so the adapter exists here. The query
				// is run again for the current category; changeCursor closes the old cursor.
				if (mFilter != null) {
					mFilter.filter(mCategoryKeyword);
				}
			}
		};
		// With false, only changes notified for this exact URI trigger the requery.
		getContentResolver().registerContentObserver(FootprintConstant.DB_Replace_URI, false, mDbSyncObserver);

		// GPS is checked only here. When it is off, the service is never bound and the null checks
		// on mService skip every later call.
		mGpsEnabled = ((LocationManager) getSystemService(LOCATION_SERVICE))
			.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (mCurLocation == null && mGpsEnabled) {
			bindLocationAgentService();
		}
		isShowByCreate = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Storage is checked again because it may have been removed while paused. The listener is
		// restarted to pair with closeStorageUtil in onPause.
		checkExternalStorage();
		if(mStorageUtil != null)
			mStorageUtil.startStorageUtil();
		
		try {
			// mService is still null on the first resume after creation; onServiceConnected makes
			// the same onResume(true) call once bound.
			if(mService != null)
				mService.onResume(true);
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Later focus changes do nothing.
		if (hasFocus && isShowByCreate) {
			isShowByCreate = false;
			onReady();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mStorageUtil != null)
			mStorageUtil.closeStorageUtil();
		
		//Except search request, we needs to pause location service
		if(mService != null && mOnSearchRequested == false) {
			// During search mOnSearchRequested is true, so the service is not paused and
			// mCurLocation can still change before the result returns.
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
		// Tracking is stopped before unbinding. The unbind passes false, so shutdownAgent is not
		// called.
		if (mService != null) {
			try {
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
		if (mDbSyncObserver != null) {
			getContentResolver().unregisterContentObserver(mDbSyncObserver);
		}
		if(mAdapter != null) {
			// changeCursor closes only the cursors it replaces, so the one still held is closed
			// here.
			Cursor c = mAdapter.getCursor();
			if(c != null)
				c.close();
			mAdapter = null;
		}
		if(mGridTitle != null) {
			// Frees the cache that setTitle builds.
			mGridTitle.destroyDrawingCache();
			mGridTitle = null;
		}
		if(mGrid != null) {
			mGrid.setAdapter(null);
			mGrid.setOnItemClickListener(null);
		}
		if(mGallery != null) {
			mGallery.setAdapter(null);
			mGallery.setOnItemClickListener(null);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The orientation is stored even when the category is empty, so the next
		// setAdapterViewVisibility uses it.
		mOrientation = newConfig.orientation;
		// An empty category keeps both panels hidden behind the empty text.
		if (mFootprintsCount == 0)
			return;
		// Same choice as setAdapterViewVisibility: grid in portrait, gallery in landscape.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mGalleryPanel.setVisibility(View.GONE);
			mGridPanel.setVisibility(View.VISIBLE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mGalleryPanel.setVisibility(View.VISIBLE);
			mGridPanel.setVisibility(View.GONE);
		}
	}

	private void onReady() {
		// Index 0 is the all category, which matches the starting mCategoryIndex of 0.
		setTitle(mCategoryList.get(0).mName);
		
		// customization
		if(SettingInfo.firstLaunchFlag) {
			SettingInfo setting = SettingInfo.getInstance(getApplicationContext());
			if(setting.isFirstLaunch()) {
				setting.setFirstLaunch(false);
				// The customization data is read on a separate thread. The preset broadcast is
				// sent only if it yields at least one footprint.
				new Thread(){
					@Override
					public void run(){
						ArrayList<Footprint> datalist = FootprintUtils.getCustomizationData(getApplicationContext());
						if(datalist.size() > 0) {
							Intent i = new Intent(FootprintConstant.APP_LAUNCH_PRESET);
							sendBroadcast(i);
						}
					}
				}.start();
			}
		}
		
		// Runs 30 ms later on the main handler. If the adapter already exists, it only reattaches
		// the adapter to views that lost it.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mAdapter == null) {
					// Queries by the current category and sort order.
					Cursor cur = mDbManager.findFootprintCursorWithLocationByCategoryAndKeyword(
							mCategoryKeyword, "", getSortMode());
					mAdapter = new GalleryModeAdapter(getApplicationContext(), R.layout.gallery_item, cur);
					mFilter = mAdapter.getFilter();
					
					mGallery.setOnItemClickListener(mAdapter);
					mGallery.setAdapter(mAdapter);
					
					mGrid.setOnItemClickListener(mAdapter);
					mGrid.setAdapter(mAdapter);
					
					// The constructor cursor does not pass through changeCursor, so the count is
					// set here.
					mFootprintsCount = cur.getCount();
				} else {
					if (mGallery.getAdapter() != mAdapter) mGallery.setAdapter(mAdapter);
					if (mGrid.getAdapter() != mAdapter) mGrid.setAdapter(mAdapter);
				}
				
				// moveToFirst returns false on an empty cursor, so an empty result shows the empty
				// text instead of the panels.
				if(mAdapter.getCursor() != null)
					setAdapterViewVisibility(mAdapter.getCursor().moveToFirst());

			}
		}, 30);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_VIEW, 0, getString(R.string.text_view))
				.setIcon(33686740);
		menu.add(0, MENU_SORT, 1, getString(R.string.text_sort))
				.setIcon(33686734);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		 // View is offered only when there is at least one stored category besides "all". Sort is
		 // offered only when the adapter has rows.
		 menu.getItem(MENU_VIEW).setVisible(mCategoryList.size()>1);
		 menu.getItem(MENU_SORT).setVisible((mAdapter != null)? !mAdapter.isEmpty() : false);
		 
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == MENU_VIEW) {
			// onCreateDialog builds each dialog once, and showDialog reuses it afterwards.
			showDialog(VIEW_DIALOG);
		} else if (id == MENU_SORT) {
			showDialog(SORT_DIALOG);
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case NO_INTERNAL_STORAGE_DIALOG:
			dialog = DialogFactory.getNoInternalStorageDialog(this);
			break;
		case VIEW_DIALOG:
			// view by label
			dialog = new HtcAlertDialog.Builder(this)
					.setTitle(R.string.text_view)
					.setIcon(R.drawable.ic_dialog_menu_generic)
					.setNegativeButton(R.string.text_cancel, null)
					.setSingleChoiceItems(mCategoryNames, mCategoryIndex,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Picking the current category again only dismisses the
									// dialog. Otherwise the keyword and index are set before
									// filtering, because runQueryOnBackgroundThread reads these
									// fields and not the constraint.
									if (mCategoryIndex != which) {
										Category category = mCategoryList.get(which);
										mCategoryKeyword = category.mKeyword;
										mCategoryIndex = which;
										setTitle(category.mName);
										updateEmptyText();
										mFilter.filter(mCategoryKeyword);
									}
									dialog.dismiss();
								}
							}).create();
			break;
		case SORT_DIALOG:
			
			dialog = new HtcAlertDialog.Builder(this)
					.setTitle(R.string.sort_by)
					.setIcon(R.drawable.ic_dialog_menu_generic)
					.setNegativeButton(R.string.text_cancel, null)
					.setSingleChoiceItems(R.array.sort_by_item, sortMode,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The chosen row maps straight to a sort mode. The query is
									// rerun, and the choice is committed so the next creation
									// starts with it.
									switch (which) {
									case 0:
										sortMode = SORT_NAME;
										break;
									case 1:
										sortMode = SORT_DATE;
										break;
									}
									if (mFilter != null) {
										mFilter.filter(mCategoryKeyword);
									}
									
									SharedPreferences pref = 
										getSharedPreferences(FootprintConstant.PREF_NAME, Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = pref.edit();
									editor.putInt(PREF_SORT, sortMode);
									editor.commit();
									
									dialog.dismiss();
								}
							}).create();
			break;
		}
		return dialog;
	}
    
	@Override
	public boolean onSearchRequested(){
		// Set before launching, so the onPause that follows does not pause the service.
		mOnSearchRequested = true;
		Intent intent = new Intent(this, FootprintRouteSearchActivity.class);
		intent.putExtra("EXTRA_CATEGORY", mCategoryKeyword);
		intent.putExtra("EXTRA_SORT_MODE", sortMode);
		intent.putExtra("EXTRA_CACHE_TAG", TAG);
		startActivityForResult(intent, REQUEST_SEARCH);
		
		// Returning false reports that no framework search was started; this activity's own search
		// screen is used instead.
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		if(requestCode == REQUEST_SEARCH){
			// The flag is cleared whatever the result. A cancel or a missing intent launches
			// nothing.
			mOnSearchRequested = false;
			if(resultCode == RESULT_OK && intent != null){
				int type = intent.getIntExtra(EXTRA_TYPE, TYPE_NONE);
				if(type == TYPE_GEOCODE){
					// A missing coordinate defaults to 0.
					double lat = intent.getDoubleExtra(EXTRA_LATITUDE, 0);
					double lon = intent.getDoubleExtra(EXTRA_LONGITUDE, 0);
					goTo(lat, lon);
				}else if(type == TYPE_ADDRESS){
					String address = intent.getStringExtra(EXTRA_ADDRESS);
					goTo(address);
				}
			}
		}
	}

	private void setTitle(String title){
		// The same title goes to the gallery, the grid and the alternative title. The grid title's
		// drawing cache is rebuilt before its text changes.
		mGalleryTitle.setText(title);
		mGridTitle.buildDrawingCache();
		mGridTitle.setText(title);
		((TextView) findViewById(R.id.alternative_title)).setText(title);
	}
	
	private String getSortMode() {
		// Any value other than SORT_NAME gives date order.
		return (sortMode == SORT_NAME) ? FootprintConstant.SORT_STRING_NAME
				: FootprintConstant.SORT_STRING_DATE;
	}

	private void checkExternalStorage() {
		// Shows a toast, returns RESULT_CANCELED and finishes. It is called from onResume and from
		// the storage listener.
		if (StorageUtil.hasExternalStorage() == false) {
			FootprintUtils.showLongToast(getApplicationContext(),
					34209953);
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	private void setAdapterViewVisibility(boolean hasChild) {
		// With no rows, both panels are hidden and only the empty text shows.
		if(hasChild) {
			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				mGalleryPanel.setVisibility(View.GONE);
				mGridPanel.setVisibility(View.VISIBLE);
			} else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				mGalleryPanel.setVisibility(View.VISIBLE);
				mGridPanel.setVisibility(View.GONE);
			}
			mEmptyText.setVisibility(View.GONE);
		} else {
			mGalleryPanel.setVisibility(View.GONE);
			mGridPanel.setVisibility(View.GONE);
			mEmptyText.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateEmptyText() {
		// index 0 is the "all" category
		if (mCategoryIndex != 0) {
			mEmptyText.setText(R.string.text_no_footprints_in_category);
		}else{
			mEmptyText.setText(R.string.text_no_footprints);
		}
	}
	
	private void goTo(double lat, double lon) {
		// US symbols keep '.' as the decimal separator in every locale, with up to six fraction
		// digits. With a fix at 25.0, 121.5 and a target of 24.1, 120.6, the query becomes
		// saddr=25,121.5&daddr=24.1,120.6. Without a fix, only daddr is sent.
		DecimalFormat df = new DecimalFormat("###.######", new DecimalFormatSymbols(Locale.US));
		StringBuilder strBuilder = new StringBuilder("http://maps.google.com/maps?");
		if(mCurLocation != null)
			strBuilder.append("saddr=")
				.append(df.format(mCurLocation.getLatitude())).append(",")
				.append(df.format(mCurLocation.getLongitude())).append("&");
		strBuilder.append("daddr=")
			.append(df.format(lat)).append(",")
			.append(df.format(lon));
		startMap(strBuilder.toString());
	}

	private void goTo(String address) {
		DecimalFormat df = new DecimalFormat("###.######", new DecimalFormatSymbols(Locale.US));
		StringBuilder strBuilder = new StringBuilder("http://maps.google.com/maps?");
		if(mCurLocation != null)
			strBuilder.append("saddr=")
				.append(df.format(mCurLocation.getLatitude())).append(",")
				.append(df.format(mCurLocation.getLongitude())).append("&");
		// The address text is encoded, so an '&' in it does not end the parameter.
		strBuilder.append("daddr=")
			.append(Uri.encode(address));
		startMap(strBuilder.toString());
	}
	
	private void startMap(String route){
		Uri uri = Uri.parse(route);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		// Targets the maps component by class name. The activity finishes after the launch, so
		// going back from the map does not return here.
		i.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
		startActivity(i);
		finish();
	}

    /**
     * Feeds both the gallery and the grid, and handles clicks from both AdapterView and
     * HtcAdapterView.
     */
    public class GalleryModeAdapter extends ResourceCursorAdapter implements 
    		AdapterView.OnItemClickListener, HtcAdapterView.OnItemClickListener{
    	
    	int photoPathIndex;
    	FootprintImageManager imageManager;
    	/**
    	 * One Footprint is refilled for each row in bindView, so its values hold only during that
    	 * call. getFootprint creates new ones because its results outlive the call.
    	 */
    	final Footprint reuseFootprint = new Footprint();
    	SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");

    	GalleryModeAdapter(Context context, int resource, Cursor cursor) {
            super(context, resource, cursor);
            
            imageManager = FootprintImageManager.getInstance();
            // getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no pic_path
            // column.
            photoPathIndex = cursor.getColumnIndexOrThrow("pic_path");
        }
    	

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        
            final ItemViewHolder holder = (ItemViewHolder) view.getTag();
            
            FootprintManager.fillDataFromCursor(reuseFootprint, cursor);
            
            Drawable d = null;
            // Before layout the measured size is 0, so the size declared in the layout params is
            // used.
            if (holder.photo.getWidth() != 0 && holder.photo.getHeight() != 0) {
            	d = imageManager.getScaledFastImage(TAG, reuseFootprint.mPicPath, 
            			holder.photo.getWidth(),holder.photo.getHeight(), 
            			2);
            } else {
            	// not laid out yet, fall back to the declared size
            	ViewGroup.LayoutParams lp = holder.photo.getLayoutParams();
            	d = imageManager.getScaledFastImage(TAG, reuseFootprint.mPicPath, 
            			lp.width, lp.height, 2);
            }

            holder.photo.setImageDrawable(d);
            // A null name shows as empty.
            holder.name.setText((reuseFootprint.mName == null)? "" : reuseFootprint.mName);
            
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
        
            // The holder caches the child views, so bindView needs no findViewById.
            final View view = super.newView(context, cursor, parent);
            
            
            final ItemViewHolder holder = new ItemViewHolder();
            holder.photo = (ImageView) view.findViewById(R.id.photo);
            holder.name = (TextView) view.findViewById(R.id.name);
            
            view.setTag(holder);
            
            return view;
        }
        
        public Footprint[] getFootprints(){
        	// Each position goes through getFootprint. An empty cursor gives an empty array.
        	Footprint[] res = new Footprint[this.getCount()];
        	for(int i=0;i<res.length;i++){
        		res[i] = this.getFootprint(i);        		
        	}
        	return res;
        }
        
        public Footprint getFootprint(int position){
        	// getItem moves the adapter's cursor to the position and returns it, so getCursor()
        	// then reads that row.
        	Cursor cur = (Cursor)this.getItem(position);
        	if(cur != null) {
        		Footprint f = new Footprint();
        		FootprintManager.fillDataFromCursor(f,this.getCursor());
        		return f;
        	}
        	return null;
        }
        
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            return mDbManager.findFootprintCursorWithLocationByCategoryAndKeyword(
            		mCategoryKeyword, "", getSortMode());
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// Both listener interfaces lead to the private onItemClick.
        	onItemClick(position);
        }

        @Override
        public void onItemClick(HtcAdapterView<?> parent, View view, int position, long id) {
        	onItemClick(position);
        }
        
        
        @Override
        public void changeCursor(Cursor cursor){
        	// The empty text and the count are updated before super swaps in the new cursor and
        	// closes the old one.
        	setAdapterViewVisibility(cursor.moveToFirst());
        	mFootprintsCount = cursor.getCount();
        	super.changeCursor(cursor);
        }
        
        private void onItemClick(int position){

    		Footprint footprint = getFootprint(position);
    		// coordinates are stored in microdegrees
    		if(footprint.mAccuracy > 0 || footprint.mLatitude != 0 || footprint.mLongitude != 0){
    			// For example, a stored latitude of 25033000 gives 25.033. The coordinates are
    			// used if the accuracy is positive or either one is non-zero. Otherwise a
    			// non-empty address is used, and if neither applies the click does nothing.
    			double lat = footprint.mLatitude / 1E6;
    			double lon = footprint.mLongitude / 1E6;
    			goTo(lat, lon);
    		}else if(!TextUtils.isEmpty(footprint.mAddr)){
    			goTo(footprint.mAddr);
    		}
        }
        
        
    	/**
    	 * Stored as each item view's tag in newView.
    	 */
    	private class ItemViewHolder {
    		ImageView photo;
    		TextView name;
    		TextView date;
    	}

    }
    
	/**
	 * Set in onServiceConnected. It is null before binding, after a disconnect and after
	 * unbinding.
	 */
	private ILocationAgentService mService;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The callback is registered first so updates reach mCallback, then the service is
			// resumed and location is enabled.
			mService = ILocationAgentService.Stub.asInterface(service);
			mBindState = SERVICE_BOUND;
			
			try {
				mService.registerCallback(mCallback);
				mService.onResume(true);
				mService.enableMyLocation();
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The binding stays and the system connects again, so onDestroy still unbinds.
			mService = null;
			// The state goes back to BINDING, so unbindLocationAgentService still unbinds.
			mBindState = SERVICE_BINDING;
		}
	};

	private ILocationAgentCallback mCallback = new ILocationAgentCallback.Stub() {

		@Override
		public void onAgentPause() throws RemoteException {

		}

		@Override
		public void onUpdateStatus(int eventType, int gpsStatus,
				double latitude, double longitude) throws RemoteException {
			switch (eventType) {
			case FootprintConstant.INDICATOR_TRACKING:
				Log.d(TAG, "Tracking...");
				break;

			case FootprintConstant.INDICATOR_TIMEOUT:
				// On timeout, tracking is continued so updates keep coming.
				mService.continueTracking();
				break;
			case FootprintConstant.INDICATOR_FIX_GPS:
				// The same Location is reused once it exists, and only its coordinates change.
				if (mCurLocation == null) {
					mCurLocation = new Location(LocationManager.GPS_PROVIDER);
				}
				mCurLocation.setLatitude(latitude);
				mCurLocation.setLongitude(longitude);
				
				Toast.makeText(FootprintRouteActivity.this, "Located", Toast.LENGTH_SHORT).show();
				break;
			}
		}

		@Override
		public void resetLocation() throws RemoteException {
			// With no position, the next route is sent without a start.
			mCurLocation = null;
		}
		
		@Override
		public void onLocationChange(double latitude, double longitude) throws RemoteException {
			if (mCurLocation == null) {
				mCurLocation = new Location(LocationManager.GPS_PROVIDER);
			}
			mCurLocation.setLatitude(latitude);
			mCurLocation.setLongitude(longitude);
		}

	};
	
	private void bindLocationAgentService() {
		// BINDING is set before bindService, so an unbind before the connection arrives still
		// releases it. BIND_AUTO_CREATE starts the service if needed.
		mBindState = SERVICE_BINDING;
		Intent intent = new Intent();

		intent.setClass(this, LocationAgentService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindLocationAgentService(boolean needShutdownAgent) {

		// Does nothing if the service was never bound, as when GPS was off at creation.
		if (mBindState == SERVICE_BINDING || mBindState == SERVICE_BOUND) {
			try {
				if (mService != null) {
					mService.removeCallback(mCallback);
					if (needShutdownAgent) {
						mService.shutdownAgent();
					}
				}
			} catch (RemoteException e) {
				// A RemoteException is ignored so the unbind below still runs.
				;
			}

			unbindService(mConnection);
			mService = null;
			mBindState = SERVICE_UNBIND;
		}
	}
	
}
