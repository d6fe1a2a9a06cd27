/*
 * Shows footprints as a tabbed list, one tab per category with an all-categories tab first, and
 * opens the maps app with directions to a tapped or searched footprint. onCreate builds the tabs,
 * which all share one list view inflated on first use, reads the saved sort mode, and binds the
 * location agent service when GPS is on; the service callback keeps mCurLocation current so it can
 * be the route's start point. The adapter and its filter are created only in onReady, which runs
 * on the first window focus after onCreate, so tab changes and database-replace notifications
 * before then only update mCurCategory and the title. Each later requery goes through the filter:
 * its background query uses the category keyword as the constraint, and changeCursor rebuilds the
 * fast-scroll sections and moves the content observer to the new cursor.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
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
import com.htc.widget.HtcListItemSeparable;
import com.htc.widget.HtcListView;
import com.htc.widget.TabSwitchActivity;
import com.htc.widget.TabSwitchHost;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FootprintRouteListActivity extends TabSwitchActivity {
	
	private final static String TAG = "FootprintRouteActivity";
	private final static String PREF_SORT = "pref_sort";
    private static final String EXTRA_CATEGORY = "CATEGORY";
	private static final int REQUEST_SEARCH = 0;

	private static final int MENU_SHOW_ON_MAP = 0;
	private static final int MENU_SORT = 1;
	
	/**
	 * SORT_NONE means the mode has not yet been read from preferences; SORT_NAME and SORT_DATE are
	 * also the item indexes of the sort dialog's single-choice list.
	 */
	private static final int SORT_NONE = -1;
	private static final int SORT_NAME = 0;
	private static final int SORT_DATE = 1;
	
	private static final int NO_INTERNAL_STORAGE_DIALOG = 1;
	private static final int SORT_DIALOG = 2;
	
	/**
	 * Tracks the service binding: BINDING from bindService until onServiceConnected, and again
	 * after a disconnect, so unbindLocationAgentService knows a binding exists even while mService
	 * is null.
	 */
	private static final int SERVICE_UNBIND=0;
	private static final int SERVICE_BINDING=1;
	private static final int SERVICE_BOUND=2;


	private Location mCurLocation;
	private FootprintManager mDbManager;
	private ListModeAdapter mAdapter;
	private Category mCurCategory;
	private TabSwitchHost mPanelHost;
	private Handler mHandler;
	private boolean doUpdate=true;
	private ContentObserver mObserver;
	private ContentObserver mDbSyncObserver;
	
	private int sortMode=SORT_NONE;
	private ArrayList<Category> mCategoryList=null;
	private HtcListView mListView;
	private View mListContentView;
	private TextView mEmptyText;
	private Filter mFilter;
	private View mEmptyView;
	private StorageUtil mStorageUtil;
	private ILocationAgentService mService;
	private int mBindState=SERVICE_UNBIND;

	private boolean mOnSearchRequested=false;
	private boolean mGpsEnabled = false;


	private TextView mTitleView;
	private TextView mTitleShadowView;

	private boolean isShowByCreate;

	/**
	 * Rebuilds the fast-scroll sections from the adapter's current cursor; mObserver posts it 500
	 * ms after a content change.
	 */
	private Runnable updateSectionsRunnable = new Runnable(){
		public void run(){
			if( mAdapter != null ){
				mAdapter.updateSections();
			}
		}
	};

	/**
	 * On connect, registers mCallback and starts location updates; any RemoteException is only
	 * logged, so the activity runs on without a location.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = ILocationAgentService.Stub.asInterface(service);
			mBindState=SERVICE_BOUND;

			try {
				mService.registerCallback(mCallback);
				mService.onResume(true);
				mService.enableMyLocation();
			} catch (RemoteException e) {
		        Log.e(TAG, e.getMessage(), e);
			}

		}
		public void onServiceDisconnected(ComponentName componentName) {
			// The binding stays and the system connects again, so onDestroy still unbinds.
			mService = null;
			mBindState=SERVICE_BINDING;
		}
	};
    

	/**
	 * Keeps mCurLocation up to date so goTo can add a start point; resetLocation clears it, and
	 * later goTo calls then omit the start.
	 */
	private ILocationAgentCallback mCallback = new ILocationAgentCallback.Stub() {

		@Override
		public void onAgentPause() throws RemoteException {
		}

		public void resetLocation() throws RemoteException{
			mCurLocation = null;
		}

		@Override
		public void onUpdateStatus(int type, int quality, double latitude, double longitude) throws RemoteException {
			switch(type){
				case FootprintConstant.INDICATOR_FIX_GPS:
					// The Location is created on the first fix; later fixes only overwrite its
					// coordinates.
					if( mCurLocation == null ) mCurLocation = new Location(LocationManager.GPS_PROVIDER);
					mCurLocation.setLatitude(latitude);
					mCurLocation.setLongitude(longitude);					
					Toast.makeText(FootprintRouteListActivity.this, "Located", Toast.LENGTH_SHORT).show();
					break;
				case FootprintConstant.INDICATOR_TRACKING:
					Log.d(TAG, "Tracking...");
					break;
				case FootprintConstant.INDICATOR_TIMEOUT:
					// On a fix timeout the service is asked to keep tracking instead of giving up.
					mService.continueTracking();
					break;
			}
			
		}
		
		public void onLocationChange(double latitude, double longitude)
				throws RemoteException {

			if(mCurLocation==null)
				mCurLocation=new Location(LocationManager.GPS_PROVIDER);
			mCurLocation.setLatitude(latitude);
			mCurLocation.setLongitude(longitude);
			
		}

	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(null);

		setContentView(R.layout.tab_switch_view);		

		if(!StorageUtil.isInternalStorageEnough()) showDialog(NO_INTERNAL_STORAGE_DIALOG);
		
		// The preference defaults to SORT_DATE, so a first run sorts by date.
		if (sortMode == SORT_NONE) {
			SharedPreferences pref = getSharedPreferences(
					FootprintConstant.PREF_NAME, Context.MODE_PRIVATE);
			sortMode = pref.getInt(PREF_SORT, SORT_DATE);
		}

		mPanelHost = getTabHost();
		mDbManager = FootprintManager.getInstance(getApplicationContext());

        // The all-categories entry is inserted at index 0 so that list indexes equal tab indexes,
        // which the setCurrentTab call below relies on.
        if(mCategoryList==null){
			mCategoryList = mDbManager.getAllCategory();
			mCategoryList.add(0, Category.getAllCategory(this));
        }
		for(Category c : mCategoryList){
			mPanelHost.addTab(mPanelHost.newTabSpec(c.mKeyword)
					.setIndicator(c.mName, 
									FootprintUtils.getTabCategoryIcon(this, c.mKeyword), 
									FootprintUtils.getInverseCategory(this, c.mKeyword),
									FootprintUtils.getCategoryOverlayIcon(this,c.mKeyword))
					.setContent(new TabSwitchHost.TabContentFactory() {
											// Each tab returns the same content view, created
											// once, so switching tabs keeps one list and the
											// filter swaps its data.
											public View createTabContent(String tag) {
													LayoutInflater inflater = getLayoutInflater();									
													if(mListContentView == null) mListContentView = inflater.inflate(R.layout.listmode_view, null);
													if(mListView == null){
														mListView = (HtcListView)mListContentView.findViewById(android.R.id.list);
														mEmptyView = mListContentView.findViewById(android.R.id.empty);
														mEmptyText = (TextView)mListContentView.findViewById(R.id.empty_text);
														mEmptyText.setText(R.string.text_no_footprints);
													}
															

												return mListContentView;
												}
									}));
		}

		mPanelHost.setTabHintEnabled(true);
		// Sent to the list on every tab change to cancel a touch or fling still running from the
		// old tab.
		final MotionEvent cancelFlingEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
		mPanelHost.setOnTabChangedListener(new TabSwitchHost.OnTabChangeSpecialListener() {
			
			public void onTabChanged(String tabId) {
				
				mListView.onTouchEvent(cancelFlingEvent);
				// The all-categories entry is matched by keyword; other tabs are looked up by
				// keyword, and setCategory ignores a null result.
				Category allCategory = Category.getAllCategory(FootprintRouteListActivity.this);
				if(tabId.equals(allCategory.mKeyword))
					setCategory(allCategory);
				else
					setCategory(mDbManager.findCategory(tabId));
			}
			
			public void onTabBeforeChange(String tabId){
				// Clears the title during the switch; onTabChanged then sets the new category's
				// name.
				setTitleText("");
			}
			
		});
		
		mStorageUtil = new StorageUtil(getApplicationContext());
		mStorageUtil.setOnChangeStorageListener(new StorageUtil.OnChangeStorageListener() {
			
			public void onStorageChanged(int status) {
				checkExternalStorage();				
			}
		});

		if( mCurCategory == null ){
			Category tmpCat = getIntent().<Category>getParcelableExtra(EXTRA_CATEGORY);
			
			mCurCategory = (tmpCat != null) ? tmpCat : Category.getAllCategory(this);
		}
		// indexOf returns -1 when the requested category has no tab, and max clamps that to tab 0,
		// the all-categories tab.
		int tabIndex = Math.max(0,  mCategoryList.indexOf(mCurCategory));
		mPanelHost.setCurrentTab(tabIndex);
		
		mHandler = new Handler();
		// Registered on the adapter's cursor; changes are delayed 500 ms through the handler
		// before the sections are rebuilt.
		mObserver = new ContentObserver(mHandler) {
			public void onChange(boolean selfChange) {
				if(doUpdate && mHandler!=null)
					mHandler.postDelayed(updateSectionsRunnable, 500);
			}
		};

		mDbSyncObserver = new ContentObserver(mHandler){
			public void onChange(boolean selfChange) {
				// After the database is replaced, a fresh cursor is queried for the current
				// category; changeCursor closes the current one once it arrives. This happens only
				// once onReady has created the filter.
				if(mFilter!=null){
					mFilter.filter(mCurCategory.mKeyword);
				}
		}};
		// Passing false for notifyForDescendants means only this exact URI triggers the requery.
		getContentResolver().registerContentObserver(FootprintConstant.DB_Replace_URI, false, mDbSyncObserver);

		LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mGpsEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		// The service is bound only when the GPS provider is enabled, so with GPS off no start
		// point is ever set.
		if(mCurLocation == null && mGpsEnabled)
			bindLocationAgentService();
		// Makes onWindowFocusChanged run onReady once, on the first focus after creation.
		isShowByCreate = true;
	}
	
    @Override
    protected void onResume() {
        super.onResume();    
        // May finish the activity when external storage has gone.
        checkExternalStorage();
        if(mStorageUtil!=null) mStorageUtil.startStorageUtil();

		if(mService!=null)
			try { mService.onResume(true);	}
			catch (RemoteException e) { Log.e(TAG, e.getMessage(), e); }
	}
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	if(hasFocus && isShowByCreate) {
    		isShowByCreate = false;
    		onReady();
    	}
    }
        
    @Override
    protected void onPause() {
        super.onPause(); 
        if(mStorageUtil!=null) mStorageUtil.closeStorageUtil();

		// While the search activity is open the service is not told to pause, so tracking
		// continues; onActivityResult resets the flag.
		if(mService!=null && !mOnSearchRequested ){
			try {	mService.waitForPause(true);} 
			catch (RemoteException e) {	Log.e(TAG, e.getMessage(), e);}
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		FootprintImageManager.getInstance().clearAllCache();

		if( mService != null ){
			try {
				// Stops tracking before unbinding; false below leaves the agent itself running.
				mService.stopTrackingWithoutNotify();
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		unbindLocationAgentService(false);
		mCurLocation = null;
		
		mPanelHost.clearAllTabs();
		mPanelHost.setOnTabChangedListener(null);
        ((ViewGroup)mPanelHost.getParent().getParent()).removeAllViews();
        mPanelHost = null;
        mStorageUtil = null;		
        mCategoryList = null;

		// Cursor teardown: the observer is removed before the adapter's cursor is closed.
		getContentResolver().unregisterContentObserver(mDbSyncObserver);
		if( mAdapter != null ){
			final Cursor oldCursor = mAdapter.getCursor();
			if( oldCursor != null ){
		    	oldCursor.unregisterContentObserver(mObserver);
		    	oldCursor.close();
			}
	    	mAdapter = null;			
		}

		if( mListView != null ){
			unregisterForContextMenu(mListView);
			mListView.setAdapter(null); //unregister the observer to adapter's data set	
			mListView.getSelector().setCallback(null);
			mListView.setOnItemClickListener(null);
			mListView.setOnScrollListener(null);
			mListView.getSelector().setCallback(null);
			mListView.getBackground().setCallback(null);
		}
		
		// Pending section rebuilds are dropped so the runnable cannot touch the released adapter.
		getLocalActivityManager().removeAllActivities();
		if( mHandler != null ) mHandler.removeCallbacks(updateSectionsRunnable);
	}
	private void onReady() {
		setTitleText(mCurCategory.mName);

		// The static flag and the stored setting must both be set; the setting is cleared before
		// the thread starts, so the preset broadcast is sent at most once, and only when
		// customization data exists.
		if(SettingInfo.firstLaunchFlag){
			SettingInfo setting = SettingInfo.getInstance(getApplicationContext());
			if(setting.isFirstLaunch()){
				 setting.setFirstLaunch(false);
				 new Thread(){public void run(){
					 ArrayList<Footprint> datalist = 
						 FootprintUtils.getCustomizationData(getApplicationContext());
					 if(datalist.size()>0){
						Intent intent = new Intent(FootprintConstant.APP_LAUNCH_PRESET);
						sendBroadcast(intent);
					 }
				 }}.start();
			}
		}

		// The 30 ms delay lets the first frame draw before the cursor is queried on the main
		// thread.
		mHandler.postDelayed(new Runnable(){
			public void run(){
				// The adapter is built once; if onReady runs again it only reattaches the existing
				// adapter.
				if( mAdapter == null ){ 
					Cursor cursor = mDbManager.findFootprintCursorWithLocationByCategoryAndKeyword(mCurCategory.mKeyword, "", getSortMode());
					mAdapter = new ListModeAdapter(getApplicationContext(), R.layout.listmode_item,  cursor);
					mFilter = mAdapter.getFilter();
					mListView.setOnItemClickListener(mAdapter);
						        
					mListView.setAdapter(mAdapter);
					mListView.setFastScrollEnabled(true);
					registerForContextMenu(mListView);

					mAdapter.updateSections();
					// Only the first cursor is registered here; changeCursor moves the observer to
					// each later one.
					cursor.registerContentObserver(mObserver);
				}else{
					if (mListView.getAdapter() != mAdapter) {
						mListView.setAdapter(mAdapter);
					}
				}
			
				if( mAdapter.getCursor() != null )
					setListViewVisibility(mAdapter.getCursor().moveToFirst());
			}
		}, 30);

	}
    

	/**
	 * Both title views are found on first use; the shadow view always gets the same text.
	 */
	private void setTitleText(String title){
		if(mTitleView==null || mTitleShadowView==null){
			mTitleView = (TextView)findViewById(R.id.tabhost_title);
			mTitleShadowView = (TextView)findViewById(R.id.tabhost_title_shadow);
		}
		mTitleView.setText(title);
		mTitleShadowView.setText(title);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SHOW_ON_MAP, 0, getString(R.string.show_on_map))
										.setIcon(R.drawable.ic_menu_show_on_map);
		menu.add(0, MENU_SORT, 1, getString(R.string.text_sort))
										.setIcon(33686734);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// getItem by index works because the items were added in id order 0 and 1. Show-on-map
		// stays hidden, and sort shows only when the list has rows.
		menu.getItem(MENU_SHOW_ON_MAP).setVisible(false);
		menu.getItem(MENU_SORT).setVisible(mAdapter!=null?!mAdapter.isEmpty():false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case MENU_SORT:				
				showDialog(SORT_DIALOG);				
				break;
				
			case MENU_SHOW_ON_MAP:
				Intent intent = new Intent("com.htc.android.footprints.activity.WrapShowOnMapActivity");
				intent.putExtra("tab_index", mPanelHost.getCurrentTab());
				
				// Only rows visible on screen with a positive accuracy are passed to the map.
				ArrayList<Footprint> fList = new ArrayList<Footprint>();
                int first = mListView.getFirstVisiblePosition();
                int last = mListView.getLastVisiblePosition();
				Footprint f;
				for(int i=first; i<=last; i++){
					f = mAdapter.getFootprint(i);
					if(f!=null && f.mAccuracy>0) fList.add(f);
				}
				intent.putParcelableArrayListExtra("display", fList);                	
				
				startActivity(intent);
				break;
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
			case NO_INTERNAL_STORAGE_DIALOG:
				return DialogFactory.getNoInternalStorageDialog(this);
			case SORT_DIALOG:
				return new HtcAlertDialog.Builder(this)
										.setTitle(R.string.sort_by)
										.setIcon(R.drawable.ic_dialog_menu_generic)
										.setNegativeButton(R.string.text_cancel, null)
										.setSingleChoiceItems(R.array.sort_by_item, sortMode, new DialogInterface.OnClickListener() {
									        public void onClick(DialogInterface dialog, int which) {
									            switch (which) {
									            case SORT_NAME:
									            	sortMode = SORT_NAME;
									                break;
									            case SORT_DATE:
									            	sortMode = SORT_DATE;
									                break;
									            }
									            
									            // The requery picks up the new order because
									            // runQueryOnBackgroundThread reads sortMode through
									            // getSortMode; the choice is then stored for the
									            // next onCreate.
									            if (mFilter != null){
													mFilter.filter(mCurCategory.mKeyword);
												}
									            SharedPreferences pref = getSharedPreferences(
														FootprintConstant.PREF_NAME, Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = pref.edit();
												editor.putInt(PREF_SORT, sortMode);
												editor.commit();
									           
									            dialog.dismiss();
									        }
										})
										.create();					
		}
		return null;
	}

	public boolean onSearchRequested(){
		mOnSearchRequested = true;
		// Passes the category keyword, the sort mode and the same TAG the adapter uses for the
		// image cache; returning false means no framework search UI is shown.
		Intent intent = new Intent(this, FootprintRouteSearchActivity.class);
	    intent.putExtra("EXTRA_CATEGORY", mCurCategory.mKeyword);
	    intent.putExtra("EXTRA_SORT_MODE", sortMode);
	    intent.putExtra("EXTRA_CACHE_TAG", TAG);
	    startActivityForResult(intent, REQUEST_SEARCH);
		return false;
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent intent ) {
		if( requestCode == REQUEST_SEARCH ){
			mOnSearchRequested = false;
			if( resultCode == Activity.RESULT_OK && intent != null ){
				// TYPE_GEOCODE carries coordinates and TYPE_ADDRESS an address. Any other type is
				// ignored.
				int type = intent.getIntExtra(FootprintRouteActivity.EXTRA_TYPE, FootprintRouteActivity.TYPE_NONE);
				
				// Missing coordinates default to 0.
				if (type == FootprintRouteActivity.TYPE_GEOCODE){
					double lati = intent.getDoubleExtra(FootprintRouteActivity.EXTRA_LATITUDE, 0);
					double longi = intent.getDoubleExtra(FootprintRouteActivity.EXTRA_LONGITUDE, 0);
					goTo(lati, longi);
				} else if (type == FootprintRouteActivity.TYPE_ADDRESS){
					String address = intent.getStringExtra(FootprintRouteActivity.EXTRA_ADDRESS);
					goTo(address);
				}
			}					
		}
	}

	/**
	 * Any mode except SORT_NAME, including SORT_NONE, maps to date order.
	 */
	private String getSortMode(){
		return (sortMode == SORT_NAME) ? 
				FootprintConstant.SORT_STRING_NAME : FootprintConstant.SORT_STRING_DATE;
	}
	
	/**
	 * A null category changes nothing; the filter is fetched lazily in case the adapter exists but
	 * no filter was kept yet.
	 */
	private void setCategory(Category category){
		if(category != null ){
			mCurCategory = category;
			
			if(mFilter==null && mAdapter!=null)
				mFilter = mAdapter.getFilter();
			if(mFilter!=null)
				mFilter.filter(category.mKeyword);

			setTitleText(mCurCategory.mName);
		}
	}
	
	/**
	 * Without external storage the activity shows a toast and finishes with RESULT_CANCELED.
	 */
	private void checkExternalStorage() {
       if (!StorageUtil.hasExternalStorage()) {
    	   FootprintUtils.showLongToast(getApplicationContext(), 34209953);
           setResult(Activity.RESULT_CANCELED);
           finish();

       }
    }
	
	private void setListViewVisibility(boolean content){
		if( content ){
			mListView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		}else{
			mListView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
			
		}
	}
	/**
	 * Builds a directions query: the pattern keeps at most six decimals and US symbols force a '.'
	 * decimal point in any locale, e.g. 25.0330123 becomes 25.033012. The start point is added
	 * only when mCurLocation is known.
	 */
	private void goTo(double lati, double longi){
		DecimalFormat df = new DecimalFormat("###.######", new DecimalFormatSymbols(Locale.US));
		StringBuilder sb = new StringBuilder();		
		sb.append("http://maps.google.com/maps?");
		if(mCurLocation != null)
			sb.append("saddr=").append(df.format(mCurLocation.getLatitude())).append(",")
						.append(df.format(mCurLocation.getLongitude())).append("&");
		sb.append("daddr=").append(df.format(lati)).append(",").append(df.format(longi));		
		startMap(sb.toString());
	}
	private void goTo(String address){
		DecimalFormat df = new DecimalFormat("###.######", new DecimalFormatSymbols(Locale.US));
		StringBuilder sb = new StringBuilder();		
		sb.append("http://maps.google.com/maps?");
		if(mCurLocation != null)
			sb.append("saddr=").append(df.format(mCurLocation.getLatitude())).append(",")
						.append(df.format(mCurLocation.getLongitude())).append("&");
		// Uri.encode percent-encodes the address so spaces or '&' cannot break the query string.
		sb.append("daddr=").append(Uri.encode(address));
		startMap(sb.toString());
	}
	
	/**
	 * Opens the maps activity by explicit class name and then finishes this activity, so opening a
	 * route closes the list.
	 */
	private void startMap(String route){
		// Try to start GMap
		Uri uri = Uri.parse(route);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		it.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		startActivity(it);
		finish();		
	}
	/**
	 * Binds footprint rows, builds the fast-scroll sections, handles row taps, and runs the
	 * category filter's query.
	 */
	public class ListModeAdapter extends ResourceCursorAdapter implements HtcAdapterView.OnItemClickListener, SectionIndexer {
		
		/**
		 * Caches a row's child views in its tag so bindView skips findViewById; it asks to be
		 * drawn on but never separated.
		 */
		private class ItemViewHolder implements HtcListItemSeparable{
			TextView time;
			TextView title;
			TextView address;
			ImageView iconView;
			Runnable runnable;
			@Override
			public boolean shouldDrawOnThis() {
				return true;
			}
			@Override
			public boolean shouldSeparate(Object obj) {
				return false;
			}
		}

		private int columnIndexTime;
		private int columnIndexName;
		private int columnIndexDate;

		private String lastSectionString = "";
		private int positionIndex = 0;		
		private ArrayList<String> sectionList = new ArrayList<String>();
		private Map<Integer, Integer> sectionIndex2PositionIndex = new HashMap<Integer, Integer>();
		private boolean firstTime = true;
		/**
		 * bindView fills this one object for every row to avoid allocations; getFootprint returns
		 * new objects because its result is kept.
		 */
		final Footprint reuseFootprint = new Footprint();
		
		FootprintImageManager imageManager = FootprintImageManager.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
		
		ListModeAdapter(Context context, int layout, Cursor cursor) {
			super(context, layout, cursor);
			// Column indexes are read from the first cursor only; later cursors come from the same
			// query method, so the same indexes are used.
			columnIndexTime = cursor.getColumnIndexOrThrow("create_time");
			columnIndexName = cursor.getColumnIndexOrThrow("name");
			columnIndexDate = cursor.getColumnIndexOrThrow("short_date");
		}

		public void bindView(View view, Context context, Cursor cursor) {
			ItemViewHolder holder = (ItemViewHolder)view.getTag();
			FootprintManager.fillDataFromCursor(reuseFootprint, cursor);			
			Drawable drawable=null; 
			
			// Before layout the icon reports zero size, so the layout params' size is used to
			// scale the image.
			if(holder.iconView.getWidth()!=0 &&  holder.iconView.getHeight()!=0){
				drawable = imageManager.getScaledFastImage(TAG, reuseFootprint.mPicPath, 
						holder.iconView.getWidth(), holder.iconView.getHeight() );

			}else{
				ViewGroup.LayoutParams param =  holder.iconView.getLayoutParams();
				drawable = imageManager.getScaledFastImage(TAG, reuseFootprint.mPicPath, param.width, param.height );
			}
			holder.iconView.setImageDrawable(drawable);
			
			// The stored short date is preferred; without it the creation time is formatted as
			// MM/dd/yy.
			if( !TextUtils.isEmpty(reuseFootprint.mShortDate) ){
				holder.time.setText(reuseFootprint.mShortDate);
			}else{
				holder.time.setText(dateFormat.format(new Date(reuseFootprint.mCreateTime)));
			}
			
			holder.title.setText(reuseFootprint.mName==null ? "" :reuseFootprint.mName);
			holder.address.setText(reuseFootprint.mAddr==null ? "" :reuseFootprint.mAddr);
			
		}

		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			ItemViewHolder holder = new ItemViewHolder();
			holder.iconView = (ImageView)view.findViewById(R.id.img_icon);
			holder.title = (TextView) view.findViewById(R.id.text_title);
			holder.address = (TextView) view.findViewById(R.id.text_address);
			holder.time = (TextView) view.findViewById(R.id.text_create_time);
			view.setTag(holder);
			return view;
		}
		
		public Footprint[] getFootprints(){
			
			Footprint[] result = new Footprint[getCount()];
			for(int i=0; i<result.length; i++){
				result[i] = getFootprint(i);
			}
			return result;
		}
		
		/**
		 * getItem moves the adapter's own cursor to the position and returns it, so getCursor()
		 * below reads that row; the result is null when the adapter has no valid cursor.
		 */
		public Footprint getFootprint(int position){
			Cursor cur = (Cursor)getItem(position);
			Footprint f;
			if(cur!=null){
				f=new Footprint();
				FootprintManager.fillDataFromCursor(f, getCursor());
			}else f=null;
			return f;
		}

		/**
		 * Runs on the filter's worker thread; the constraint is a category keyword and the keyword
		 * argument is empty, and the cursor returned goes to changeCursor.
		 */
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			if( getFilterQueryProvider() != null ){
				return getFilterQueryProvider().runQuery(constraint);
			}
			return mDbManager.findFootprintCursorWithLocationByCategoryAndKeyword(constraint.toString(),"", getSortMode());
		}

		public void onItemClick(HtcAdapterView<?> parent, View v, int position, long id) {
			Footprint footprint = getFootprint(position);
			
			// Coordinates are stored as integer microdegrees, e.g. 25033012 becomes 25.033012.
			// Zero accuracy with both coordinates 0 counts as no location, so the address is used,
			// and with no address the tap does nothing.
			if(footprint.mAccuracy>0 || footprint.mLatitude !=0 || footprint.mLongitude!=0){
				double lati = footprint.mLatitude/1000000.d;
				double longi = footprint.mLongitude/1000000.d;

				goTo(lati, longi);
			} else{
				if(!TextUtils.isEmpty(footprint.mAddr))
					goTo(footprint.mAddr);
			}
		}
		
		/**
		 * Sections are rebuilt from the new cursor before super.changeCursor swaps it in and
		 * closes the old one; the observer moves only when an old cursor exists.
		 */
		public void changeCursor(Cursor cursor) {
			updateSections(cursor);
			if(mAdapter!=null && mAdapter.getCursor() != null){
				mAdapter.getCursor().unregisterContentObserver(mObserver);
				cursor.registerContentObserver(mObserver);
			}
	    	setListViewVisibility(cursor.moveToFirst());

			super.changeCursor(cursor);
		}
		
		public void updateSections(){
			updateSections(getCursor());
		}
		
		/**
		 * Walks every row until moveToPosition fails. In date order a section starts where the
		 * date string changes: d1, d1, d2 gives sections [d1, d2] at positions 0 and 2.
		 */
		private void updateSections(Cursor cursor){
			// Marks the fast scroller's sections stale so it calls getSections again.
			mListView.setFastScrollSectionsDirty();
			lastSectionString = "";
			positionIndex = 0;
			sectionList.clear();
			sectionIndex2PositionIndex.clear();
			firstTime = true;
			if(cursor != null) {
				
				if(sortMode == SORT_DATE){
					for(; cursor.moveToPosition(positionIndex) ; positionIndex++ ){
						String date = cursor.getString(columnIndexDate);
						if(TextUtils.isEmpty(date)){
							long milli = cursor.getLong(columnIndexTime);
							date = dateFormat.format(new Date(milli));
						}
						if(!date.equals(lastSectionString)) {
							lastSectionString = date;
							sectionIndex2PositionIndex.put(sectionList.size(), positionIndex);						
							sectionList.add(date);
						}
					}
				}else{				
					// In name order a section starts when an upper-cased name no longer begins
					// with the previous letter: apple, Avocado, banana gives A at 0 and B at 2.
					// Null or empty names add no section, but their positions still count.
					for( ; cursor.moveToPosition(positionIndex) ; positionIndex++ ){
						String fullNameString = cursor.getString(columnIndexName);
						boolean noSectionsNeedToAdd = fullNameString ==null || fullNameString.equals("");
						if (!noSectionsNeedToAdd) {
							// Some can use lower case as the first letter, so we can to a upper()
							// Example: eBB
							fullNameString = fullNameString.toUpperCase();
							if (!firstTime) {
								if (!fullNameString.startsWith(lastSectionString)) {
									fullNameString = fullNameString.substring(0, 1);
									lastSectionString = fullNameString;
									sectionIndex2PositionIndex.put(sectionList.size(), positionIndex);
									sectionList.add(fullNameString);
								}
							}else{
								firstTime = false;
								fullNameString = fullNameString.substring(0, 1);
								lastSectionString = fullNameString;
								sectionIndex2PositionIndex.put(0, 0);
								sectionList.add(fullNameString);
							}					
						}
					}
				}
			}//end of if(cursor != null)
		}
		
		/**
		 * A section not in the map ends in the catch block, so it falls back to position 0.
		 */
		public int getPositionForSection(int section) {
			int positionIndex = 0;
			try{
			positionIndex = sectionIndex2PositionIndex.get(section);
			}catch (Exception e){
			}
			return positionIndex;
		}
		public int getSectionForPosition(int position) {
			return 0;
		}
		/**
		 * With no sections a single blank entry is returned, so the fast scroller always gets a
		 * non-empty array.
		 */
		public Object[] getSections() {
			if(sectionList.size()>0){
				return  sectionList.toArray();

			}else{
				String[] dummy = {" "};
				return dummy;
			}
		}
		
	}

	/**
	 * The state is set to BINDING before bindService; onServiceConnected moves it to BOUND.
	 */
	private void bindLocationAgentService(){
		mBindState=SERVICE_BINDING;
		Intent service = new Intent();
		service.setClass(FootprintRouteListActivity.this, LocationAgentService.class);
		bindService(service, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Acts only while binding or bound. Remote errors are ignored so unbindService still runs, and
	 * removeTrack also shuts the agent down.
	 */
	private void unbindLocationAgentService(boolean removeTrack){
		if(mBindState==SERVICE_BINDING || mBindState==SERVICE_BOUND ){
			try {
				if( mService != null ){
					mService.removeCallback(mCallback);
					if( removeTrack )	mService.shutdownAgent();
				} 
			} catch (RemoteException e) {
			}
			unbindService(mConnection);

			mService=null;
			mBindState=SERVICE_UNBIND;
		}
	}
}
