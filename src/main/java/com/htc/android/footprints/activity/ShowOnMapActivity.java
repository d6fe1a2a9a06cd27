/*
 * Shows the stored footprints of one category as markers on a Google map and lets the user open,
 * zoom into or choose among them. onResume picks the category from the launching intent, else the
 * last one used, else the all-categories entry. setCategory then starts a background query whose
 * result replaces mDataList and repopulates the overlay. The category and the zoom level are
 * static, so they carry across instances, and onPause clears the intent extras so a later resume
 * falls back to them instead of repeating the launch request. Tapping one marker opens the detail
 * screen; tapping a group either zooms to fit it or, at maximum zoom, offers a chooser dialog.
 */
package com.htc.android.footprints.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;
import android.widget.ZoomButtonsController;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.htc.android.footprints.R;
import com.htc.android.footprints.overlay.AbstractGroupableOverlay;
import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.utils.FootprintConstant;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.utils.SettingInfo;
import com.htc.android.footprints.view.TBarDrawable;
import com.htc.android.footprints.view.TBarGroupDrawable;
import com.htc.android.footprints.vo.Category;
import com.htc.android.footprints.vo.Footprint;
import com.htc.widget.HtcAlertDialog;

import java.util.ArrayList;

public class ShowOnMapActivity extends MapActivity {
    final private static String TAG = "ShowOnMapActivity";
    final private static int LOCATION_SOURCE_DISABLED_DIALOG = 0;
    final private static int SELECT_FOOTPRINT_DIALOG = 1;
    /**
     * Footprints of the current category as loaded by FootprintQueryTask; null until the first
     * query finishes, and the overlay reads its items from it by index.
     */
    public ArrayList<Footprint> mDataList = null;
    private MapView mMapView = null;
    private MapController mMapController = null;
    private DrawFootprintOverlay mMapOverlay = null;
    private ZoomControls mZoomControls;
    private MyLocationOverlay mMyLocation;
    /**
     * Set when a detail screen is started from this one; the next onResume then runs the base
     * onCreate again and clears the flag.
     */
    private boolean needOnCreate = false;
    /**
     * True once the user asked for their own position, so onResume turns location updates back on
     * after onPause turned them off.
     */
    private boolean needMyLocation;
    /**
     * Static, so it outlives this instance and serves as the fallback category in onResume;
     * onDestroy resets it to null.
     */
    private static Category curCategory;
    /**
     * Banner shown over the map when there is no data connection; null whenever it is not
     * attached.
     */
    private TextView mNote = null;
    /**
     * Last known zoom, kept in a static field; onResume reapplies it when no footprint list is
     * passed, and onTap compares it with the maximum zoom.
     */
    private static int zoomLevel;
    /**
     * Map center saved in onPause and animated back to in onResume.
     */
    private GeoPoint mLastCenter = null;
    /**
     * Group taken from a tap at maximum zoom; the chooser dialog lists its names and opens the
     * entry at the chosen index.
     */
    private Footprint[] selectedFootprints;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.show_on_map);
        mMapView = (MapView) findViewById(R.id.footprint_mapview);
        mMapController = mMapView.getController();
        // Seeds the shared zoom from the new map view, so a first onResume without a footprint
        // list keeps the map's own starting level.
        zoomLevel = mMapView.getZoomLevel();
        mMapView.setBuiltInZoomControls(true);
        ZoomButtonsController control = mMapView.getZoomButtonsController();
        control.setOnZoomListener(new ZoomButtonsController.OnZoomListener(){

            public void onVisibilityChanged(boolean visible) {
            }

            // Zooms by one step and records the resulting level; if the map runs out of memory,
            // the step is dropped, a garbage collection is requested and zoomLevel keeps its
            // previous value.
            public void onZoom(boolean zoomin) {
                try{
                if ( zoomin ) {
                    mMapController.zoomIn();
                    zoomLevel = mMapView.getZoomLevel();
                } else {
                    mMapController.zoomOut();
                    zoomLevel = mMapView.getZoomLevel();
                }
                }catch(OutOfMemoryError e){
                    System.gc();
                }
            }
        });
        
        // Marker backgrounds are static fields of the drawable classes, shared by every marker,
        // and they are loaded again from resources on each create.
        TBarDrawable.mBoard = FootprintUtils.boundCenterBottom(getResources().getDrawable(R.drawable.footprint_tbar_single_normal));
        TBarDrawable.mSelectedBoard = FootprintUtils.boundCenterBottom(getResources().getDrawable(R.drawable.footprint_tbar_single_pressed));
        TBarGroupDrawable.mGroupBoard = FootprintUtils.boundCenterBottom(getResources().getDrawable(R.drawable.footprint_tbar_multiple_normal));
        TBarGroupDrawable.mGroupSelectedBoard = FootprintUtils.boundCenterBottom(getResources().getDrawable(R.drawable.footprint_tbar_multiple_pressed));

        // The footprint overlay goes into the list before the my-location overlay, so the location
        // marker is drawn over the footprints.
        mMapOverlay = new DrawFootprintOverlay();
        mMapView.getOverlays().add(mMapOverlay);

        mMyLocation = new MyLocationOverlay(this, mMapView);
        mMapView.getOverlays().add(mMyLocation);
        
        // The no-connection banner appears only when the connection alert setting is off and no
        // network is up, and it is posted 500 ms later rather than added at once.
        if(!(SettingInfo.getInstance(this).showConnectionFailedAlert || networkConnected())){
            Handler hand = new Handler();
            hand.postDelayed(new Runnable(){
                public void run() {
                    pasteNetworkDisabledText();
                }}, 500);
        }
        needMyLocation = false;
    }
    
    public void onResume() {
        // After a detail screen was launched, the base onCreate runs again with no saved state
        // before the normal resume.
        if(needOnCreate) {
            super.onCreate(null);
            needOnCreate = false;
        }
        super.onResume();

        // onPause switches location updates off, so they are restarted here only if the user had
        // asked for them.
        if(needMyLocation)
            mMyLocation.enableMyLocation();
        if (mLastCenter != null)
            mMapView.getController().animateTo(mLastCenter);

        // The category choice falls through from the intent extra to the static last category to
        // the all-categories entry; because onPause removes the extra, only the first resume after
        // a launch uses it.
        Intent intent = getIntent();
        Category category = intent.getParcelableExtra("category");
        if (category == null){
            if (curCategory != null)
                category = curCategory;
            else
                category = Category.getAllCategory(this);
        }
        setCategory( category );
         
        // A passed list of footprints sets the view to fit around them; otherwise the saved zoom
        // is reapplied.
        ArrayList<Footprint> footprintList = intent.getParcelableArrayListExtra("display");
        if(footprintList!=null)
            zoomLevel = zoomToFitItems(footprintList.toArray(new Footprint[footprintList.size()]), null);
        else {
            mMapController.setZoom(zoomLevel);        
        }

        // The banner is taken down once a connection is back.
        if(mNote != null && networkConnected()){
            mMapView.removeView(mNote);
            mNote = null;
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration aNewConfig)
    {
            super.onConfigurationChanged(aNewConfig);
            // Passes the map view to the overlay after a configuration change such as rotation;
            // skipped once onDestroy has cleared the overlay.
            if (mMapOverlay != null)
            {
                    mMapOverlay.onScreenChange(mMapView);
            }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        zoomLevel = mMapView.getZoomLevel();
        // The extras are cleared so the next onResume uses the static category and zoom rather
        // than the launch request again.
        getIntent().putParcelableArrayListExtra("display", null);
        getIntent().putExtra("category", (Parcelable)null);
        // Stops location updates while the screen is hidden; needMyLocation decides whether
        // onResume restarts them.
        if (mMyLocation.isMyLocationEnabled()){
            mMyLocation.disableMyLocation();
        }
        mLastCenter = mMapView.getMapCenter();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mZoomControls != null) {
            mZoomControls.setOnZoomInClickListener(null);
            mZoomControls.setOnZoomOutClickListener(null);
        }
        mMapOverlay.release();
        mMapOverlay = null;
        mMapView.getOverlays().clear();
        mDataList = null;
        mNote = null;
        selectedFootprints = null;
        // curCategory is static, so it is cleared here or a later instance would start with this
        // one's category.
        curCategory = null;
        mMapOverlay = null;
        if(mMyLocation != null){
            mMyLocation.disableMyLocation();
            mMyLocation = null;
        }
        mMapController = null;
    }

    /**
     * Builds a dialog for each id; ids it does not handle, and the chooser when no group is set,
     * fall back to the base implementation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
          case LOCATION_SOURCE_DISABLED_DIALOG:
            dialog = new HtcAlertDialog.Builder(ShowOnMapActivity.this)
            .setTitle(getString(R.string.text_title_location_disable))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(getString(R.string.text_message_location_disable))
            .setPositiveButton(R.string.text_settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    
                    Intent intent = new Intent(  
                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS );  
                    
                    // Next, kill the alert dialog.  
                    dialog.dismiss();  
                    // Now, go to the settings menu.  
                    startActivity(intent);  
                }
            })
            .setNegativeButton(R.string.text_cancel, null)
            .create();
            break;
          case SELECT_FOOTPRINT_DIALOG:
              // Without a selected group there is nothing to list, so dialog stays null and the
              // base method handles the id.
              if (selectedFootprints == null)
                  break;
              int length = selectedFootprints.length;
              String[] nameList = new String[length];
              for (int j = 0; j < length; j++)
                  nameList[j] = selectedFootprints[j].mName;
              
              dialog = new HtcAlertDialog.Builder(ShowOnMapActivity.this)
                  .setIcon(R.drawable.ic_dialog_menu_generic)
                  .setTitle(R.string.text_caption_choose)
                  .setItems(nameList, 
                      new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {

                              Intent i = ShowOnMapActivity.this.getIntent();

                              // Launch Activity to view the currently selected item  
                              Intent intent = new Intent("com.htc.android.footprints.activity.FootprintDetailViewActivity");
                              intent.putExtra("DATA", selectedFootprints[which]);
                              intent.putExtra("EXTRA_SORT_BY", i.getStringExtra("EXTRA_SORT_BY"));
                              intent.putExtra("EXTRA_CATEGORY", i.getStringExtra("EXTRA_CATEGORY"));
                              intent.putExtra("EXTRA_SORT_BY", FootprintConstant.SORT_STRING_DATE);
                              intent.putExtra("EXTRA_CATEGORY", curCategory.mKeyword);
                              intent.putExtra("EXTRA_ITEM_IDX", -1);
                              intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                              startActivity(intent);
                              // The dialog is removed, not only dismissed, so the next tapped
                              // group rebuilds it with its own names instead of reusing the cached
                              // list.
                              removeDialog(SELECT_FOOTPRINT_DIALOG);
                              needOnCreate = true;
                          }
                      }
                  )
                  // Back key removes the dialog instead of only dismissing it
                  .setOnKeyListener(new DialogInterface.OnKeyListener(){
                      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                          if(keyCode == KeyEvent.KEYCODE_BACK) {
                              removeDialog(SELECT_FOOTPRINT_DIALOG);
                              return true;
                          }
                          return false;
                      }
                  })
                  .create();
                  break;
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }

    /**
     * True when no footprints have been loaded or the loaded list is empty.
     */
    public boolean isEmpty() {
        if (mDataList != null && !mDataList.isEmpty() ) {
            return false;
        } else {
            return true;
        }
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Switching the category starts a new background query, but jump runs at once on the data the
     * overlay already holds.
     */
    public void moveTo(Footprint footprint, Category category) {
        setCategory(category);
        mMapOverlay.jump(footprint, mMapView);
    }

    /**
     * Shows the category name in both title views and starts a background load of its footprints;
     * onPostExecute later swaps the data in.
     */
    private void updateView() {
        TextView categoryName = (TextView)findViewById(R.id.title_category);
        categoryName.setText(curCategory.mName);
        TextView designTitle = (TextView)findViewById(R.id.design_time_title);
        designTitle.setText(curCategory.mName);
        new FootprintQueryTask().execute(new Category[]{curCategory});
    }
    
    /**
     * Reports a connection when no ConnectivityManager is available; otherwise it requires an
     * active network in the CONNECTED state.
     */
    private boolean networkConnected(){
        boolean isConnected = true;
        ConnectivityManager cm =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm != null){
            NetworkInfo ni = cm.getActiveNetworkInfo();
            isConnected = ni != null && ni.getState() == NetworkInfo.State.CONNECTED;
        }
        return isConnected;
        
    }
    
    /**
     * Adds the banner only once, so a second call while it is shown does nothing; it spans the
     * map's width at its top left.
     */
    private void pasteNetworkDisabledText(){
        if ( mNote == null){
            mNote = new TextView(this);
            mNote.setText(R.string.text_require_data_connection_map);
            mNote.setTextColor( 0xff333333 );
            mNote.setPadding(10, 5, 10, 5);
            mMapView.addView(mNote, new MapView.LayoutParams(MapView.LayoutParams.FILL_PARENT, MapView.LayoutParams.WRAP_CONTENT, 0, 0, Gravity.TOP | Gravity.LEFT));
        }
    }
    
    /**
     * Loads every footprint of a category off the UI thread; only the first category passed is
     * used.
     */
    private class FootprintQueryTask extends AsyncTask<Category, Integer, ArrayList<Footprint>> {
        private FootprintManager mManager;

        @Override
        protected ArrayList<Footprint> doInBackground(Category... params) {
            if (mManager == null)
                mManager = FootprintManager.getInstance(ShowOnMapActivity.this.getApplicationContext());
            ArrayList<Footprint> result = null;
            if (params != null){
                Cursor cursor = mManager.findFootprintCursorByCategoryAndKeyword(params[0].mKeyword, null);
                // The list is sized from the row count up front, and each row becomes a new
                // Footprint in cursor order.
                result = new ArrayList<Footprint>(cursor.getCount());
                while(cursor.moveToNext()) {
                    Footprint footprint = new Footprint();
                    FootprintManager.fillDataFromCursor(footprint, cursor);
                    result.add(footprint);
                }
                cursor.close();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Footprint> result) {
            // Runs on the UI thread, so mDataList is replaced there, and populate then re-reads
            // the overlay's size and items.
            mDataList = result;
            if (mMapOverlay != null)
                mMapOverlay.populateData();
            mMapView.invalidate();
        }
    }

    /**
     * A null category is ignored and the current one is kept.
     */
    public void setCategory(Category category) {
        if (category != null) {
            curCategory = category;
            updateView();
        }
    }
    
    /**
     * Centers the map on the middle of the footprints' bounding box and zooms to that box, padded
     * by 40% in latitude and 20% in longitude, then returns the resulting zoom level; an empty
     * array leaves the map alone. For footprints at latitudes 10,000,000 and 11,000,000 and
     * longitudes 20,000,000 and 22,000,000 (microdegrees), the center is 10,500,000, 21,000,000
     * and the span is 1,400,000 by 2,400,000.
     */
    private int zoomToFitItems(Footprint[] footprints, Runnable finishedRunnable) {
        if (footprints.length < 1)
            return mMapView.getZoomLevel();
        // The bounds start at the opposite extremes, so the first footprint sets all four.
        int maxLatitude = -90000000, minLatitude = 90000000, maxLongitude = -180000000, minLongitude = 180000000;
        for (Footprint footprint : footprints) {
            int latitude = footprint.mLatitude;
            int longitude = footprint.mLongitude;
            maxLatitude = Math.max(maxLatitude, latitude);
            minLatitude = Math.min(minLatitude, latitude);
            maxLongitude = Math.max(maxLongitude, longitude);
            minLongitude = Math.min(minLongitude, longitude);
        }
        final int latSpanE6 = (int)(Math.abs(maxLatitude - minLatitude) * 1.4);
        final int lngSpanE6 = (int)(Math.abs(maxLongitude - minLongitude) * 1.2);
        GeoPoint newCenter = new GeoPoint((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2);
        mMapController.setCenter(newCenter);
        // On an out-of-memory error, the zoom is abandoned after the center has already moved, and
        // the current level is returned.
        try{
            mMapController.zoomToSpan(latSpanE6, lngSpanE6);
            mMapOverlay.changeZoom();
        }catch(OutOfMemoryError e){
            System.gc();
        }
        return mMapView.getZoomLevel();
    }
    
    /**
     * Does nothing until footprints are loaded; otherwise it fits them all and stores the new
     * zoom.
     */
    public void fitAll() {
        ArrayList<Footprint> fList = mDataList;
        if (fList != null && !fList.isEmpty())
            zoomLevel = zoomToFitItems(fList.toArray(new Footprint[fList.size()]), null);
    }

    /**
     * Warns when a location provider is off, starts location updates and animates to the current
     * fix.
     */
    public void showMyLocation() {
        checkLocationSources();
        if(!mMyLocation.isMyLocationEnabled()){
            mMyLocation.enableMyLocation();
            needMyLocation = true;
        }
        GeoPoint gp = mMyLocation.getMyLocation();
        if (gp == null) {
            FootprintUtils.showShortToast(this, R.string.determine_location);
            // The first fix may arrive on another thread, and after this screen is gone.
            mMyLocation.runOnFirstFix( new Runnable(){ public void run(){
                runOnUiThread(new Runnable(){ public void run(){
                    if (mMyLocation != null)
                        mMapView.getController().animateTo(mMyLocation.getMyLocation());
                }});
            }});
            return;
        }
        mMapView.getController().animateTo(gp);
    }

    /**
     * Overlay whose items come straight from mDataList by index; populateData must run after the
     * list is replaced so the overlay picks up the new size.
     */
    private class DrawFootprintOverlay extends AbstractGroupableOverlay{
        protected Footprint createItem (int i) {
            return mDataList.get(i);
        }

        public int size() {
            return mDataList == null ? 0 : mDataList.size();
        }
        
        public void populateData(){
            super.populate();
        }

        /**
         * A tap on a single footprint opens its detail screen, and a tap on a group zooms to fit
         * it or, at maximum zoom, opens the chooser; the tap is consumed in every case.
         */
        protected boolean onTap(Footprint[] footprints) {
            if (footprints.length == 1) {
                Intent intent = new Intent("com.htc.android.footprints.activity.FootprintDetailViewActivity");
                intent.putExtra("DATA", footprints[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXTRA_SORT_BY", FootprintConstant.SORT_STRING_DATE);
                intent.putExtra("EXTRA_CATEGORY", curCategory.mKeyword);
                intent.putExtra("EXTRA_ITEM_IDX", -1);

                startActivity(intent);
                needOnCreate = true;
            } else if (footprints.length > 1) {
                // zoomLevel is the stored level, updated by the zoom buttons and by fits, and is
                // not read from the map here.
                if (zoomLevel == mMapView.getMaxZoomLevel()) {
                    selectedFootprints = footprints;
                    showDialog(SELECT_FOOTPRINT_DIALOG);
                } else
                    zoomLevel = zoomToFitItems(footprints, null);
            }
            return true;
        }
    }
    
    /**
     * The dialog appears when either the GPS or the network provider is off, not only when both
     * are.
     */
    private void checkLocationSources() {
        LocationManager lm =(LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)||!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            showDialog(LOCATION_SOURCE_DISABLED_DIALOG);
        }
    }
    
    public void updateMap() {
        mMapView.invalidate();
    }

    public Category getCategory() {
        return curCategory;
    }
}
