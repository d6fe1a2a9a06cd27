/*
 * Shows a searchable list of footprints that have location data, and returns the picked one's
 * coordinates or address to the caller as an activity result. init reads the sort, category, cache
 * tag and starting search text from the launching intent, runs the first query, and attaches
 * ListModeAdapter to the list after a short delay. Typing, picking a category and picking a sort
 * order all rerun the adapter's Filter, which queries through runQueryOnBackgroundThread with the
 * current fields. The Filter hands the new cursor to changeCursor, which switches between the list
 * and the empty view and rebuilds the fast-scroll sections. A click on a row builds the result
 * intent, and the search key cancels.
 */
package com.htc.android.footprints.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.android.footprints.R;
import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.utils.FootprintConstant;
import com.htc.android.footprints.utils.ImeLauncher;
import com.htc.android.footprints.utils.camera.FootprintImageManager;
import com.htc.android.footprints.vo.Category;
import com.htc.android.footprints.vo.Footprint;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListItemSeparable;
import com.htc.widget.HtcListView;
import com.htc.widget.SearchBoxView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * An activity that searches footprints and returns the location of the picked one.
 */
public class FootprintRouteSearchActivity extends Activity implements
        HtcAdapterView.OnItemClickListener {

    private static final String TAG = "SearchActivity";
    /**
     * Used as the image cache tag when the intent has no EXTRA_CACHE_TAG; it is passed as the
     * first argument to every getScaledFastImage call in bindView.
     */
    private static final String DEFAULT_CACHE_TAG = "FootprintRouteActivity";
    
    // Dialog ids
    private static final int VIEW_DIALOG = 0;
    private static final int SORT_DIALOG = 1;
    
    /**
     * Menu item ids matched in onOptionsItemSelected; the menu order is set separately in
     * onCreateOptionsMenu.
     */
    private static final int MENU_VIEW = 0;
    private static final int MENU_SORT = 1;

    protected FootprintManager mFootprintManager;

    protected ListModeAdapter mAdapter;
    /**
     * The adapter's Filter. Every change to the search text, category or sort calls filter with
     * the whole current text, so the query always reruns with the latest field values.
     */
    protected Filter mFilter;

    protected HtcListView mListView;
    protected SearchBoxView mSearchBox;
    protected TextView mEmptyText;
    protected View mEmptyView;
    protected EditText mSearchEdit;

    /**
     * Category keyword passed to every query. It comes from EXTRA_CATEGORY, or from the "all"
     * category when that extra is absent.
     */
    private String mCategoryKeyword;
    /**
     * mCategoryList and mCategoryNames are parallel, with the "all" category inserted at index 0.
     * mCategoryIndex points into both, and updateEmptyText treats any nonzero index as a specific
     * category.
     */
    private ArrayList<Category> mCategoryList;
    private String[] mCategoryNames;
    private int mCategoryIndex;
    
    /**
     * mSortString is what the queries receive, and mSortMode is the sort dialog's index.
     * updateSortString derives the string from the mode, so it must run after every mode change.
     */
    private String mSortString;
    private int mSortMode;
    private String mCacheTag;
    
    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        
        // A window feature has to be requested before setContentView adds content, so this order
        // is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.search_activity);

        // init wires the views, reads the intent and starts the first query; every other method
        // relies on the fields it sets.
        init();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        
        // Closes the adapter's current cursor; any earlier cursors were already closed when
        // changeCursor swapped them out.
        if (mAdapter != null && mAdapter.getCursor() != null) {
            mAdapter.getCursor().close();
        }

        mCategoryList.clear();
        mCategoryList = null;
        mCategoryNames = null;
        // Detaching the adapter and the recycler listener stops the list from holding the inner
        // adapter, which refers back to this activity.
        mListView.setAdapter(null);
        mListView.setRecyclerListener(null);
        mFootprintManager = null;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // In landscape, focus moves to the list, and only on devices without a hardware keyboard
        // (see requestListFocus). In portrait, focus goes to the search field, whose focus
        // listener shows the soft keyboard.
        if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
            requestListFocus();
        } else {
            mSearchEdit.requestFocus();
        }
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        MenuItem item = null; 
        
        // Sort is added with order 1 and View with order 0, so View is listed first whatever the
        // add order.
        item = menu.add(0, MENU_SORT, 1, getString(R.string.text_sort));
        item.setIcon(33686734);
        
        item = menu.add(0, MENU_VIEW, 0, getString(R.string.text_view));
        item.setIcon(33686740);
        
        return true;
     }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // Managed dialogs are built once per id in onCreateDialog and then reused, so each
        // dialog's starting selection comes from the field values at first creation.
        switch(item.getItemId()) {
            case MENU_SORT:
                showDialog(SORT_DIALOG);
                break;
            case MENU_VIEW:
                showDialog(VIEW_DIALOG);
                break;
        }
        return true;
    } 
  
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case VIEW_DIALOG:
                dialog = new HtcAlertDialog.Builder(this)
                    .setTitle(R.string.text_view)
                    .setIcon(R.drawable.ic_dialog_menu_generic)
                    .setNegativeButton(R.string.text_cancel, null)
                    .setSingleChoiceItems(mCategoryNames, mCategoryIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                            // Picking the category that is already selected only dismisses the
                            // dialog. Otherwise the keyword is taken from mCategoryList at the
                            // same index as the displayed name. The empty text is updated before
                            // the filter reruns so that the message matches the new category.
                            if (mCategoryIndex != which) {
                                mCategoryKeyword = mCategoryList.get(which).mKeyword;
                                mCategoryIndex = which;
                                updateEmptyText();
                                mFilter.filter(mSearchEdit.getText());
                            }
                            
                            dialog.dismiss();
                        }
                    })
                    .create();
                break;

            case SORT_DIALOG:
                dialog = new HtcAlertDialog.Builder(this)
                    .setTitle(R.string.sort_by)
                    .setIcon(R.drawable.ic_dialog_menu_generic)
                    .setNegativeButton(R.string.text_cancel, null)
                    .setSingleChoiceItems(R.array.sort_by_item, mSortMode, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                            // which is the position in R.array.sort_by_item and is compared
                            // directly with the SORT_MODE constants, so that array's order must
                            // match the constants' values.
                            if (which != mSortMode) {
                                switch (which) {
                                case FootprintConstant.SORT_MODE_NAME:
                                    mSortMode = FootprintConstant.SORT_MODE_NAME;
                                    break;
                                case FootprintConstant.SORT_MODE_DATE:
                                    mSortMode = FootprintConstant.SORT_MODE_DATE;
                                    break;
                                }
                                // runQueryOnBackgroundThread reads mSortString, so the string is
                                // updated before the filter reruns.
                                updateSortString();
                                mFilter.filter(mSearchEdit.getText());
                            }
                            
                            dialog.dismiss();
                        }
                    })
                    .create();
                break;
        
        }
        
        // Ids this switch does not build fall back to the platform default.
        if (null == dialog) {
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    /**
     * Coordinates are preferred to the address. They are sent when the accuracy is positive or
     * either coordinate is nonzero, otherwise a nonempty address is sent, and otherwise a toast
     * appears and the activity stays open. Only a successful pick sets RESULT_OK and finishes.
     */
    public void onItemClick(HtcAdapterView<?> parent, View view, int position, long id) {

        boolean ret = false;
        Intent intent = new Intent();
        
        Footprint fp = mAdapter.getFootprint(position);
        
        // A footprint at exactly 0,0 with zero accuracy counts as having no coordinates and falls
        // through to the address.
        if (fp.mAccuracy > 0 || fp.mLatitude != 0 || fp.mLongitude != 0) {
            // Stored coordinates are integers in millionths of a degree. For example, 25033000 /
            // 1E6 gives 25.033.
            double lat = fp.mLatitude / 1E6;
            double lon = fp.mLongitude / 1E6;
            intent.putExtra(FootprintRouteActivity.EXTRA_LATITUDE, lat);
            intent.putExtra(FootprintRouteActivity.EXTRA_LONGITUDE, lon);
            // type tells the caller which extras are present.
            intent.putExtra(FootprintRouteActivity.EXTRA_TYPE, FootprintRouteActivity.TYPE_GEOCODE);
            ret = true;
        } else if (!TextUtils.isEmpty(fp.mAddr)) {
            intent.putExtra(FootprintRouteActivity.EXTRA_ADDRESS, fp.mAddr);
            intent.putExtra(FootprintRouteActivity.EXTRA_TYPE, FootprintRouteActivity.TYPE_ADDRESS);
            ret = true;
        }  
        
        if (ret) {
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Toast.makeText(this, "No location information in this footprints.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        boolean ret = false;
        
        // The search key cancels the pick and closes the activity, and onSearchRequested returning
        // false keeps the system search from opening on top.
        if (KeyEvent.KEYCODE_SEARCH == keyCode) {
            setResult(RESULT_CANCELED);
            finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        
        return ret;
    }
    
    @Override
    public boolean onSearchRequested() {
        return false;
    }
     
    /**
     * The order matters here: the sort and category must be set before the first query, and
     * mFilter must exist before setText at the end fires the text watcher.
     */
    private void init() {
        
        mListView = (HtcListView) findViewById(android.R.id.list);
        mEmptyView = findViewById(android.R.id.empty);
        mEmptyText = (TextView) findViewById(R.id.empty_text);
                 
        ImageView iconView = (ImageView) findViewById(R.id.icon);
        iconView.setImageResource(R.drawable.icon);
        iconView.setVisibility(View.VISIBLE);
                 
        mSearchBox = (SearchBoxView) findViewById(R.id.search_box);
        mSearchEdit = mSearchBox.getTextField();
        mSearchEdit.setHint(getString(R.string.search_footprints));
        // Single-line text input, limited to 20 characters by the LengthFilter below.
        mSearchEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        mSearchEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
        // Focus drives the soft keyboard. Gaining focus shows it and losing focus hides it, so
        // moving focus to the list (see the touch listener) also hides the keyboard.
        mSearchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    ImeLauncher.getInstance(getApplicationContext()).show(mSearchEdit);
                } else {
                    ImeLauncher.getInstance(getApplicationContext()).hide(mSearchEdit);
                }
            }            
        });
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the setText of a preset search input at the end of
                // init.
                updateEmptyText();
                mFilter.filter(mSearchEdit.getText());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        });
        
        Intent intent = getIntent();
        // EXTRA_SORT_BY takes precedence. If it equals SORT_STRING_DATE the mode is date, and any
        // other string gives name mode. updateSortString then rewrites mSortString to the matching
        // constant. Without it, EXTRA_SORT_MODE is used and defaults to date.
        mSortString = intent.getStringExtra("EXTRA_SORT_BY");
        if (null != mSortString) {
            mSortMode = (mSortString.equals(FootprintConstant.SORT_STRING_DATE)) ? FootprintConstant.SORT_MODE_DATE
                    : FootprintConstant.SORT_MODE_NAME;
            updateSortString();
        } else {
            mSortMode = intent.getIntExtra("EXTRA_SORT_MODE", FootprintConstant.SORT_MODE_DATE);
            updateSortString();
        }
        
        mCategoryKeyword = intent.getStringExtra("EXTRA_CATEGORY");
        if (null == mCategoryKeyword) {
            mCategoryKeyword = Category.getAllCategory(this).mKeyword;
        }
        mCacheTag = intent.getStringExtra("EXTRA_CACHE_TAG");
        if (null == mCacheTag) {
            mCacheTag = DEFAULT_CACHE_TAG;
        }
        
        mFootprintManager = FootprintManager.getInstance(this);
        // The first query uses an empty keyword; later queries come from the Filter with the typed
        // text.
        final Cursor cursor = mFootprintManager.findFootprintCursorWithLocationByCategoryAndKeyword(mCategoryKeyword, "", mSortString);
        mAdapter = new ListModeAdapter(this, R.layout.listmode_item, cursor);
        mFilter = mAdapter.getFilter();
        Handler h = new Handler();

        // Runs on the main thread 80 ms later. The cursor may already be closed by then, because a
        // preset search text can trigger the filter, whose changeCursor closes the old cursor, or
        // because onDestroy closed it; the visibility switch is skipped in that case. The runnable
        // also schedules the first section build for 300 ms after that.
        h.postDelayed(new Runnable() {
            public void run() {
                mListView.setAdapter(mAdapter);
                if (!cursor.isClosed()) {
                    switchView(cursor.moveToFirst());
                }
                updateEmptyText();
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    requestListFocus();
                } else {
                    mSearchEdit.requestFocus();
                }
                mAdapter.updateSections();
            }
        }, 80);

        mListView.setFastScrollEnabled(true);
        mListView.setOnItemClickListener(this);
        mListView.setRecyclerListener(mAdapter);
        // A press on the list takes focus away from the search field, which hides the keyboard.
        // Returning false lets the list still handle the touch.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_DOWN == event.getAction()) {
                    mListView.requestFocus();
                }
                return false;
            }
        });
        
        // The "all" category is prepended so that index 0 always means every category. If no
        // keyword matches, mCategoryIndex keeps its default of 0. If the manager returns null,
        // both the list and the name array stay null.
        ArrayList<Category> list = FootprintManager.getInstance(this).getAllCategory();
        if (null != list) {
            list.add(0, Category.getAllCategory(this));
            int len = list.size();
            mCategoryNames = new String[len];
            for (int i = 0; i < len; ++i) {
                Category c = list.get(i);
                mCategoryNames[i] = c.mName;
                if (c.mKeyword.equals(mCategoryKeyword)) {
                    mCategoryIndex = i;
                }
            }
            mCategoryList = list;
        }
        
        // A preset search text is placed with the caret at its end; setting it fires
        // afterTextChanged, which filters the list.
        String input = intent.getStringExtra("EXTRA_SEARCH_INPUT");
        if (!TextUtils.isEmpty(input)) {
            mSearchEdit.setText(input);
            mSearchEdit.setSelection(input.length());
        }
    }
    
    /**
     * Any mode other than date maps to the name sort string.
     */
    private void updateSortString() {
        if (mSortMode == FootprintConstant.SORT_MODE_DATE) {
            mSortString = FootprintConstant.SORT_STRING_DATE;
        } else {
            mSortString = FootprintConstant.SORT_STRING_NAME;
        }
    }
    
    /**
     * Typed text takes priority over the category, so a search with no hits shows the "no matched"
     * message even inside a specific category.
     */
    private void updateEmptyText() {

        if (mSearchEdit.getText().length() > 0) {
            mEmptyText.setText(R.string.text_no_matched_footprints);
        } else if (mCategoryIndex != 0) {
            mEmptyText.setText(R.string.text_no_footprints_in_category);
        } else {
            mEmptyText.setText(R.string.text_no_footprints);
        }
    }
    
    /**
     * Callers pass cursor.moveToFirst(), which is true when there is at least one row; true shows
     * the list and hides the empty view.
     */
    private void switchView(boolean bothCount) {
        if (bothCount) {
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }        
    }
    
    /**
     * Does nothing on devices that have a hardware keyboard. Otherwise focus goes to the list if
     * it is visible, and to the empty text if not.
     */
    private void requestListFocus() {
        if (Configuration.KEYBOARD_NOKEYS == getResources().getConfiguration().keyboard) {
            if (View.VISIBLE == mListView.getVisibility()) {
                mListView.requestFocus();
            } else {
                mEmptyText.requestFocus();
            }
        }
    }
    
    /**
     * Binds footprint rows (thumbnail, date, and name and address with the typed text
     * highlighted), clears thumbnails from recycled views, and supplies fast-scroll sections built
     * by updateSections.
     */
    protected class ListModeAdapter extends ResourceCursorAdapter implements
            HtcAbsListView.RecyclerListener, SectionIndexer {
        FootprintImageManager imageManager = FootprintImageManager
                .getInstance();
        /**
         * Column indexes are looked up once, from the first cursor, and reused for every filtered
         * cursor, so all queries must return these columns at the same positions.
         */
        private int columnIndexTime;
        private int columnIndexName;
        private int columnIndexDate;
        /**
         * Working state for updateSections, reset at the start of each rebuild.
         */
        private String lastSectionString = "";
        private int positionIndex = 0;
        private ArrayList<String> sectionList = new ArrayList<String>();
        private Map<Integer, Integer> sectionIndex2PositionIndex = new HashMap<Integer, Integer>();
        private boolean firstTime = true;
        /**
         * Fallback format used when short_date is empty. It is used both for row labels and for
         * date section labels, so the two always agree.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
        private int smartSearchBackgroundColor;

        ListModeAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
            columnIndexTime = c
                    .getColumnIndexOrThrow("create_time");
            columnIndexName = c
                    .getColumnIndexOrThrow("name");
            columnIndexDate = c
                    .getColumnIndexOrThrow("short_date");
            smartSearchBackgroundColor =  getResources()
                    .getColor(R.color.smart_search_background);
        }

        /**
         * Called by the Filter off the UI thread; it reads the category and sort fields as they
         * stand when the query runs.
         */
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            return mFootprintManager
                    .findFootprintCursorWithLocationByCategoryAndKeyword(mCategoryKeyword,
                            constraint.toString(), mSortString);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The holder was attached in newView.
            ListModeItem item = (ListModeItem) view.getTag();

            Footprint footprint = new Footprint();
            FootprintManager.fillDataFromCursor(footprint, cursor);
            
            Drawable drawable;
            // Before the first layout the photo view measures 0x0, so the size is taken from its
            // layout params instead.
            if (0 != item.photo.getWidth() && 0 != item.photo.getHeight()) {
                drawable = imageManager.getScaledFastImage(mCacheTag, footprint.mPicPath,
                        item.photo.getWidth(), item.photo.getHeight());
            } else {
                ViewGroup.LayoutParams lp = item.photo.getLayoutParams();
                drawable = imageManager.getScaledFastImage(mCacheTag, footprint.mPicPath, 
                        lp.width, lp.height);
            }
            item.photo.setImageDrawable(drawable);

            // Shows the stored short date when present, otherwise formats create_time.
            if (!TextUtils.isEmpty(footprint.mShortDate)) {
                item.time.setText(footprint.mShortDate);
            } else {
                item.time.setText(dateFormat.format(new Date(footprint.mCreateTime)));
            }
            // Matching is done in lowercase, but the spans use the typed text's length. Example:
            // typing "pa" with name "Park Paris" highlights 0..2 through startsWith, then finds "
            // pa" at index 4 and highlights 5..7.
            String inputLower = null;
            // smart search: highlight the typed text in name and address
            CharSequence editText = mSearchEdit.getText();
            int length = editText.length();
            inputLower = editText.toString().toLowerCase();
            if (null != footprint.mName) {
                if (length > 0) {
                    String footprintNameLower = footprint.mName.toLowerCase();
                    SpannableString spannableFTLocationName = new SpannableString(
                            footprint.mName);
                    // add highlight to first word
                    if (footprintNameLower.startsWith(inputLower)) {
                        spannableFTLocationName.setSpan(
                                new ForegroundColorSpan(Color.WHITE), 0, length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableFTLocationName.setSpan(
                                new BackgroundColorSpan(smartSearchBackgroundColor), 0,
                                length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // add highlight to second word , third word, etc.
                    int startIndex = -1;
                    // Matches after a space highlight word starts only. The search resumes one
                    // character past each hit, so every later word start is found.
                    String space_input = " " + inputLower;
                    while ((startIndex = footprintNameLower.indexOf(space_input,
                            startIndex + 1)) > -1) {
                        spannableFTLocationName.setSpan(
                                new ForegroundColorSpan(Color.WHITE),
                                startIndex + 1, length + startIndex + 1,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableFTLocationName.setSpan(
                                new BackgroundColorSpan(smartSearchBackgroundColor), startIndex + 1,
                                length + startIndex + 1,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    item.name.setText(spannableFTLocationName);
                } else {
                    item.name.setText(footprint.mName);
                }
            } else {
                // A null name shows blank rather than keeping a recycled view's old text.
                item.name.setText("");
            }

            // Uses the same highlighting rules as the name: the start of the address plus every
            // word start that follows a space.
            if (null != footprint.mAddr) {
                if (length > 0) {
                    String footprintAddressLower = footprint.mAddr
                            .toLowerCase();
                    SpannableString spannableFTAddress = new SpannableString(
                            footprint.mAddr);
                    // add highlight to first word
                    if (footprintAddressLower.startsWith(inputLower)) {
                        spannableFTAddress.setSpan(new ForegroundColorSpan(
                                Color.WHITE), 0, length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableFTAddress.setSpan(
                                new BackgroundColorSpan(smartSearchBackgroundColor), 0,
                                length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // add highlight to second word , third word, etc.
                    int startIndexAddress = -1;
                    String space_input = " " + inputLower;
                    while ((startIndexAddress = footprintAddressLower.indexOf(
                            space_input, startIndexAddress + 1)) > -1) {
                        spannableFTAddress.setSpan(
                                new ForegroundColorSpan(Color.WHITE),
                                startIndexAddress + 1, length
                                        + startIndexAddress + 1,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableFTAddress.setSpan(
                                new BackgroundColorSpan(smartSearchBackgroundColor),
                                startIndexAddress + 1,
                                length + startIndexAddress + 1,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    item.address.setText(spannableFTAddress);
                } else {
                    item.address.setText(footprint.mAddr);
                }
            } else {
                item.address.setText("");
            }
        }

        /**
         * Keeps the row's child views in a ListModeItem tag, so bindView does not look them up
         * again.
         */
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);

            ListModeItem item = new ListModeItem();
            item.photo = (ImageView) view.findViewById(R.id.img_icon);
            item.name = (TextView) view.findViewById(R.id.text_title);
            item.address = (TextView) view.findViewById(R.id.text_address);
            item.time = (TextView) view.findViewById(R.id.text_create_time);

            view.setTag(item);

            return view;
        }

        /**
         * Clears the thumbnail when a row goes to the scrap heap, so a recycled row shows no old
         * image before it is bound again.
         */
        public void onMovedToScrapHeap(View view) {
            ListModeItem item = (ListModeItem) view.getTag();

            item.photo.setImageDrawable(null);
        }

        /**
         * An index with no entry gives null, and unboxing it throws, which is caught here, so
         * unknown sections map to position 0.
         */
        public int getPositionForSection(int sectionIndex) {
            int positionIndex = 0;
            try {
                positionIndex = sectionIndex2PositionIndex.get(sectionIndex);
            } catch (Exception e) {
                // unknown section: fall back to the first position
            }
            return positionIndex;

        }

        public int getSectionForPosition(int positionIndex) {
            return 0;
        }

        /**
         * When there are no sections, a single blank section is returned so the fast scroller
         * always has at least one entry.
         */
        public Object[] getSections() {
            Object[] sections;
            if (sectionList.size() > 0) {
                sections = sectionList.toArray();
            } else {
                sections = new String[] {" "};
            }
            return sections;
        }

        /**
         * Filter results arrive here. Visibility and sections are computed from the new cursor
         * before super swaps it in and closes the old one, so they do not depend on getCursor().
         */
        @Override
        public void changeCursor(Cursor cursor) {
            switchView(cursor.moveToFirst());
            updateSections(cursor);
            super.changeCursor(cursor);
        }
        
        /**
         * getItem returns the cursor moved to that row; a new Footprint is filled on each call,
         * and null is returned when there is no cursor.
         */
        public Footprint getFootprint(int position) {
            Cursor cursor = (Cursor) getItem(position);
            Footprint fp = null;
            if (null != cursor) {
                fp = new Footprint();
                FootprintManager.fillDataFromCursor(fp, cursor);
            }

            return fp;
        }
        
        public Footprint[] getFootprints() {
            int count = getCount();
            Footprint[] fp = new Footprint[count];

            for (int i = 0; i < count; ++i) {
                fp[i] = getFootprint(i);
            }
                
            return fp;
        }
        
        /**
         * Rebuilds the sections 300 ms later on the main thread, from whatever cursor the adapter
         * holds at that moment.
         */
        public void updateSections() {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    updateSections(mAdapter.getCursor());
                }
            }, 300);
        }

        /**
         * Walks every row from position 0 until moveToPosition fails. In date mode a section
         * starts whenever a row's label differs from the previous row's, so labels X, X, Y give
         * sections at positions 0 and 2; this groups correctly only when equal labels are
         * adjacent.
         */
        private void updateSections(Cursor cursor) {
            mListView.setFastScrollSectionsDirty();
            lastSectionString = "";
            positionIndex = 0;
            sectionList.clear();
            sectionIndex2PositionIndex.clear();
            firstTime = true;
            if (cursor == null) {
                return;
            }
            String timeString = null;
            if (mSortMode == FootprintConstant.SORT_MODE_DATE) {
                while (cursor.moveToPosition(positionIndex)) {
                    timeString = cursor.getString(columnIndexDate);
                    if (TextUtils.isEmpty(timeString)) {
                        long timeIndexLong = cursor
                                .getLong(columnIndexTime);
                        timeString = dateFormat.format(new Date(timeIndexLong));
                    }
                    if (!timeString.equals(lastSectionString)) {
                        lastSectionString = timeString;
                        sectionIndex2PositionIndex.put(sectionList.size(), positionIndex);
                        sectionList.add(timeString);
                    }
                    positionIndex++;
                }
            } else {
                // Sections are uppercase first letters. For "apple", "Avocado", "banana" this
                // gives A at 0 and B at 2. Rows with null or empty names are skipped but still
                // count as positions.
                while (cursor.moveToPosition(positionIndex)) {
                    timeString = cursor.getString(columnIndexName);
                    if (timeString != null)
                        timeString = timeString.toUpperCase();
                    if (!TextUtils.isEmpty(timeString)) {
                        // The first non-empty name always opens section 0. After that, a new
                        // letter section starts only when the uppercased name does not begin with
                        // the previous section letter.
                        if (!firstTime) {
                            if (!timeString.startsWith(lastSectionString)) {
                                timeString = timeString.substring(0, 1);
                                lastSectionString = timeString;
                                sectionIndex2PositionIndex.put(sectionList.size(), positionIndex);
                                sectionList.add(timeString);
                            }
                        } else {
                            firstTime = false;
                            timeString = timeString.substring(0, 1);
                            lastSectionString = timeString;
                            sectionIndex2PositionIndex.put(0, 0);
                            sectionList.add(timeString);
                        }
                    }
                    positionIndex++;
                }
            }
        }
     }

    /**
     * Row holder filled in newView. It reports shouldDrawOnThis as true and shouldSeparate as
     * false for every row.
     */
    protected static class ListModeItem implements HtcListItemSeparable {
        public boolean shouldDrawOnThis() {
            return true;
        }

        public boolean shouldSeparate(Object listitem) {
            return false;
        }

        ImageView photo;
        TextView name;
        TextView address;
        TextView time;
    }
}
