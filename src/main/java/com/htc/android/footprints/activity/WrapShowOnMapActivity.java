/*
 * Shows one embedded ShowOnMapActivity below a row of category tabs, with the "all" category first
 * and then the stored categories. Every tab shows the same embedded view, and switching tabs only
 * changes the category passed to the embedded map and then refreshes it. onCreate picks the
 * starting tab from the "tab_index" extra, or from the category of a "target" footprint. It then
 * starts the embedded activity with the "display" list and the chosen category, and later moves
 * the map to that target. A storage listener runs only between onResume and onPause, and any
 * status above mounted opens the reset intent.
 */
package com.htc.android.footprints.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.htc.android.footprints.R;
import com.htc.android.footprints.dialog.DialogFactory;
import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.utils.SettingInfo;
import com.htc.android.footprints.utils.StorageUtil;
import com.htc.android.footprints.vo.Category;
import com.htc.android.footprints.vo.Footprint;
import com.htc.widget.TabSwitchActivity;
import com.htc.widget.TabSwitchHost;

import java.util.ArrayList;

/**
 * Activity to control by user that an Category list will be shown and the map shows on user operation.
 */
public class WrapShowOnMapActivity extends TabSwitchActivity {

	private static final String TAG = "WrapShowOnMapActivity";
	public static final int MENU_SHOW_LISTVIEW = 0;
	public static final int MENU_FITALL = 1;
	public static final int MENU_MY_LOCATION = 2;
	public static final int MENU_SEARCH = 3;
	private static final int WIRELESS_DISABLED_DIALOG = 0;
	
	private FootprintManager dbManager;

	private TabSwitchHost mPanelHost;
	private ShowOnMapActivity mActivity;
	private StorageUtil mStorageUtil;
	
	private View mDecorView;
	private Category curCategory;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(null);
		
		// The network check runs only when the user setting for the connection-failed alert is on.
		if(SettingInfo.getInstance(this).showConnectionFailedAlert){
			checkWirelessNetwork();
		}
		
		Intent myIntent = getIntent();
		
		setContentView(R.layout.tab_switch_view);
		mPanelHost = getTabHost();
		
		dbManager = FootprintManager.getInstance(getApplicationContext());
		
		// The position of a category in this list equals its tab position, so one index serves
		// both the tab host and cList.get.
		final ArrayList<Category> cList = dbManager.getAllCategory();
		cList.add(0, Category.getAllCategory(this));
				
		int preTabIndex = myIntent.getIntExtra("tab_index",0);
		
		Intent intent = new Intent("com.htc.android.footprints.activity.ShowOnMapActivity");
		intent.putParcelableArrayListExtra("display", myIntent.getParcelableArrayListExtra("display"));
		final Footprint targetFootprint = (Footprint) myIntent.getParcelableExtra("target");
		
		// A probe Category that carries only the target's keyword is looked up with indexOf, which
		// returns -1 when nothing matches.
		if (targetFootprint != null)  {
		    Category temp = new Category();
		    temp.mKeyword = targetFootprint.mCategory;
			preTabIndex = cList.indexOf(temp);
		}
		// Clamps a missing match (-1) or a negative "tab_index" to 0, the "all" tab.
		preTabIndex = Math.max(0, preTabIndex);
		
		final Category targetCategory = cList.get(preTabIndex);
		curCategory = targetCategory;
		intent.putExtra("category", targetCategory);
		// The embedded activity is started once, and mActivity is taken from the local activity
		// manager right after that start.
		mDecorView = getLocalActivityManager().startActivity("ShowOnMapActivity", intent).getDecorView();
		mActivity = (ShowOnMapActivity) mLocalActivityManager.getCurrentActivity();		

		// Each tab's content factory returns the same decor view, so tabs differ only in their
		// indicator and in the category set on the embedded activity.
		for(Category c : cList) {
			
			mPanelHost
			.addTab(
					mPanelHost
					.newTabSpec(c.mKeyword)
					.setIndicator(c.mName, FootprintUtils.getTabCategoryIcon(getApplicationContext(), c.mKeyword), 
							FootprintUtils.getInverseCategory(getApplicationContext(), c.mKeyword),FootprintUtils.getCategoryOverlayIcon(getApplicationContext(), c.mKeyword)) 
					.setContent(
							new TabSwitchHost.TabContentFactory() {
								@Override
								public View createTabContent(String tab) {
									return mDecorView;
								}
							})
					);
		}
		
		if(targetFootprint != null) {
			// Moves the map to the target footprint 600 ms later, and skips the move if onDestroy
			// has cleared mActivity by then.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mActivity!=null){
						mActivity.moveTo(targetFootprint, targetCategory);
					}
				}
			}, 600);
		}
		
		// The change listener is attached only after this call, so the starting tab relies on the
		// "category" extra and not on onTabChanged.
		mPanelHost.setCurrentTab(preTabIndex);
		mPanelHost.setTabHintEnabled(true);
		mPanelHost.setOnTabChangedListener(new TabSwitchHost.OnTabChangeSpecialListener() {
			public void onTabChanged(String tabId) {
								
				// Tab ids are category keywords, so the "all" tab is matched by keyword and every
				// other tab is resolved through dbManager.findCategory.
				if(tabId.equals(Category.getAllCategory(getApplicationContext()).mKeyword))  {
					curCategory = Category.getAllCategory(getApplicationContext());
				} else {
					curCategory = dbManager.findCategory(tabId);
				}
				mActivity.setCategory(curCategory);
				
				// Refresh the map shortly after the tab switch.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if(mActivity!=null){
							mActivity.updateMap();
						}
					}
				}, 100);

			}
			
			public void onTabBeforeChange(String nextTabId) {
				
			}
		});
		
		mStorageUtil = new StorageUtil(getApplicationContext());
		mStorageUtil.setOnChangeStorageListener(new StorageUtil.OnChangeStorageListener() {
			@Override
			public void onStorageChanged(int statusCode) {
				// An unmount starts the reset intent.
				if(statusCode>StorageUtil.STATUS_MOUNTED)
					startActivity(FootprintUtils.getResetIntent());
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The storage listener is started here and closed in onPause, so it only reports while the
		// activity is in the foreground.
		if(mStorageUtil!=null)
			mStorageUtil.startStorageUtil();
		
		if(mActivity!=null){
			// Rebuilds the list in the same order as onCreate, so the index of the embedded
			// activity's current category selects the matching tab.
			final ArrayList<Category> cList = dbManager.getAllCategory();
			cList.add(0, Category.getAllCategory(this));
			int preTabIndex = cList.indexOf(mActivity.getCategory());
			mPanelHost.setCurrentTab(preTabIndex);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mStorageUtil!=null)
			mStorageUtil.closeStorageUtil();
	}

	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent(this, SearchActivity.class);
		// The search screen receives the current tab's keyword and this class's TAG as its cache
		// tag.
		intent.putExtra("EXTRA_CATEGORY", curCategory.mKeyword);
		intent.putExtra("EXTRA_CACHE_TAG", TAG);
		startActivity(intent);
		return false;
	}

	public void onDestroy() {
		super.onDestroy();
		// Clears the "display" and "target" extras on the activity's intent.
		getIntent().putParcelableArrayListExtra("display", null);
		getIntent().putExtra("target", (Parcelable)null);
		mDecorView = null;
		mActivity = null;
		mPanelHost.clearAllTabs();
		mPanelHost.setOnTabChangedListener(null);		
		mPanelHost.removeAllViews();
		mPanelHost = null;
		mStorageUtil = null;
		dbManager = null;
		curCategory = null;
		mDecorView = null;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item's id equals its order value (0, 1, 2), so onPrepareOptionsMenu can treat
		// MENU_FITALL (1) as a position in getItem.
		menu.add(0, MENU_SHOW_LISTVIEW, 0,
				getString(R.string.text_menu_all_footprints)).setIcon(
				R.drawable.icon_menu_all_footprints);
		
		menu.add(0, MENU_FITALL, 1, 
				getString(R.string.fit_all)
				).setIcon(R.drawable.icon_menu_best_fit);
		menu.add(0, MENU_MY_LOCATION, 2,
				getString(R.string.text_my_location)).setIcon(
				R.drawable.icon_menu_my_location);

		return true;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Fit all" is enabled only when the embedded map reports it is not empty.
		menu.getItem(MENU_FITALL).setEnabled(!mActivity.isEmpty());
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			
		case MENU_FITALL:
			mActivity.fitAll();
			break;
		case MENU_MY_LOCATION:
			mActivity.showMyLocation();
			break;
		case MENU_SHOW_LISTVIEW: 
			// Returns to list mode, and CLEAR_TOP removes activities above an existing list-mode
			// instance.
			Intent intent=new Intent("com.htc.android.footprints.ListModeActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}

		return true;
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		// Only WIRELESS_DISABLED_DIALOG (0) is built here, and any other id falls back to the base
		// class.
		if(id==WIRELESS_DISABLED_DIALOG){
			dialog=DialogFactory.getWirelessDisabledDialog(this);
		}else{
			dialog=super.onCreateDialog(id);
		}
		return dialog;
	}

	private void checkWirelessNetwork(){
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected=false;
        if(cm!=null){
        	NetworkInfo info=cm.getActiveNetworkInfo();
        	// The device counts as connected only when an active network exists and its state is
        	// CONNECTED.
        	if(info!=null && info.getState()==NetworkInfo.State.CONNECTED){
        		isConnected=true;
        	}
        }
        if(!isConnected){
            showDialog(WIRELESS_DISABLED_DIALOG);
        }
	}

}
