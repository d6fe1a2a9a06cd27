/*
 * Lists the footprints of one category, lets the user tick several, and deletes them along with
 * their photo and audio files. onCreate builds a ListModeAdapter over a query cursor. Item clicks,
 * the select-all and select-none menu items and category changes all update the shared
 * mCheckedFootprints list, which also sets each row's check state in bindView. Typing in the
 * search box or picking a category refilters through the adapter, and its changeCursor rebuilds
 * the fast-scroll sections. Pressing delete posts DeleteFootprintsRunnable to a background handler
 * thread, which removes files and then database rows, updates a progress dialog on the UI thread,
 * and finishes the activity.
 */
package com.htc.android.footprints.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.htc.android.footprints.R;
import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.utils.AsyncDeleteFileUtil;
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
 * The activity is the list's item-click listener, so each tap toggles one footprint in
 * mCheckedFootprints.
 */
public class DeleteFootprintsActivity extends Activity implements HtcAdapterView.OnItemClickListener {
	
	private static final String TAG = "DeleteFootprintsActivity";
	/**
	 * Dialog ids passed to showDialog, dismissDialog and onCreateDialog.
	 */
	private static final int VIEW_DIALOG = 0;
	private static final int PROGRESS_DIALOG = 1;
	/**
	 * These menu ids also serve as each item's order and as the index given to menu.getItem in
	 * onPrepareOptionsMenu.
	 */
	private static final int MENU_MARK = 0;
	private static final int MENU_UNMARK = 1;
	
	protected View mTitleField;
	private LinearLayout mTitle15;
	protected View mEmptyView;
	protected HtcListView mListView;
	protected ListModeAdapter mAdapter;
	protected Filter mFilter;
	private Handler mDeleteHandler;
	private ProgressDialog progressDialog;
	protected FootprintManager mFootprintManager;
	private ArrayList<Footprint> mSelectedFootprints;
	/**
	 * Row count of the current cursor, set by updateSections. It stays -1 until the first sections
	 * build, so select all stays enabled even with nothing checked.
	 */
	private int mTotalCount = -1;
	
	/** calculated check item count */
	private int mSelectionCount = 0;
	
	/**
	 * The footprints the user has ticked. It decides the row check states, the delete button count
	 * and what the delete thread removes. Membership tests go through ArrayList.contains, so they
	 * use Footprint.equals.
	 */
	private ArrayList<Footprint> mCheckedFootprints = new ArrayList<Footprint>();
	
	/** set when the user cancels the running delete */
	private boolean isCancelDelete;
	
	private String mSortString;
	private int mSortMode;
	/**
	 * Keyword of the shown category. runQueryOnBackgroundThread reads it, so a change takes effect
	 * on the next filter call.
	 */
	private String mCategoryKeyword;
	/**
	 * Index into mCategoryNames and mCategoryList; 0 is the all-categories entry inserted in
	 * onCreate.
	 */
	private int mCategoryIndex;
	private String[] mCategoryNames;
	private ArrayList<Category> mCategoryList;
	/**
	 * Tag passed to the image manager when loading row photos.
	 */
	private String mCacheTag;
	
	protected SearchBoxView mSearchBox;
	protected EditText mSearchEdit;
	protected TextView mEmptyText;
	protected Button mDeleteButton;
	protected Button mCancelButton;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		getWindow().setBackgroundDrawable(null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.delete_footprints_activity);

		setViews();
		// parseIntent must run before the query below, which reads mCategoryKeyword and
		// mSortString.
		parseIntent();
		mFootprintManager = FootprintManager.getInstance(this);
		// init adapter
		final Cursor cursor = mFootprintManager.findFootprintCursorByCategory(mCategoryKeyword, mSortString, 0);
			
		mAdapter = new ListModeAdapter(this,
				R.layout.delete_footprints_item,
				cursor);
		mFilter = mAdapter.getFilter();
		Handler handler = new Handler();
		// Attaching the adapter is delayed by 70 ms on the main thread. Once it is attached, an
		// open cursor shows the list or the empty view depending on whether it has a first row,
		// and the sections build also sets mTotalCount.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setAdapter(mAdapter);
				if(!cursor.isClosed())
					switchListField(cursor.moveToFirst());
				updateEmptyText();
				
				// refresh the sections after setting the adapter
				mAdapter.updateSections();
			}
		}, 70);

		mListView.setFastScrollEnabled(true);
		mListView.setChoiceMode(HtcAbsListView.CHOICE_MODE_MULTIPLE);
		mListView.setOnItemClickListener(this);		
		mListView.setRecyclerListener(mAdapter);
		
		// retrieve categories
		ArrayList<Category> list = FootprintManager.getInstance(this).getAllCategory();
		// Without a category list, mCategoryNames stays null and mCategoryIndex stays 0.
		if (list != null) {
			// insert "all category" into the collection
			list.add(0, Category.getAllCategory(this));
			// copy names to String array for the view dialog
			int size = list.size();
			mCategoryNames = new String[size];
			for (int i = 0; i < size; i++) {
				Category c = list.get(i);
				mCategoryNames[i] = c.mName;
				// Finds the dialog index of the category given in the intent; with no match the
				// index stays 0, the all entry.
				if(c.mKeyword.equals(mCategoryKeyword)) mCategoryIndex = i;
			}
			// keep the list to map a dialog index to its category keyword
			mCategoryList = list;
		}
		
		// Deletions run on this lower-priority thread's looper, so file and database work stays
		// off the UI thread; onDestroy quits the looper.
		final HandlerThread ht = new HandlerThread("delete");
		ht.setPriority(Thread.NORM_PRIORITY - 1);
		ht.start();
		mDeleteHandler = new Handler(ht.getLooper());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Quitting the looper discards a posted DeleteFootprintsRunnable that has not started; one
		// already running carries on.
		mDeleteHandler.getLooper().quit();
		
		if(mSelectedFootprints != null){
			mSelectedFootprints.clear();
			mSelectedFootprints = null;
		}
		
		// Closes the adapter's current cursor, which may be one swapped in by filtering rather
		// than the one from onCreate.
		if(mAdapter != null && mAdapter.getCursor() != null){
			mAdapter.getCursor().close();
		}

		if (mCategoryList != null)
			mCategoryList.clear();
		mCategoryList = null;
		mCategoryNames = null;
		mListView.setAdapter(null);
		mListView.setRecyclerListener(null);
		mFootprintManager = null;
		mCheckedFootprints.clear();
		mCheckedFootprints = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// mark all
		menu.add(Menu.NONE, MENU_MARK, MENU_MARK, getString(R.string.text_menu_select_all)).setIcon(R.drawable.ic_menu_selectall_holo_dark);
		// unmark all
		menu.add(Menu.NONE, MENU_UNMARK, MENU_UNMARK, getString(R.string.text_menu_select_none)).setIcon(R.drawable.ic_menu_deselectall_holo_dark);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// These indices match MENU_MARK and MENU_UNMARK because onCreateOptionsMenu adds the items
		// in that order.
		MenuItem mark = menu.getItem(MENU_MARK);
        MenuItem unmark = menu.getItem(MENU_UNMARK);
        
        // Select all is enabled unless every row is checked. For example, 3 of 5 checked enables
        // both items, and 0 of 5 checked disables select none.
        mark.setEnabled(mSelectionCount != mTotalCount);
        unmark.setEnabled(mSelectionCount != 0);
        
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case MENU_MARK:
			setCheckState();
			break;
		case MENU_UNMARK:
			clearCheckState();
			break;		
		default:
			break;
		}
		
		return true;
	}
	
	@Override
	public boolean onSearchRequested() {
		// Toggles the search title bar instead of starting the system search; returning false
		// reports that no search was started.
		switchSearchField();
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case VIEW_DIALOG:
			// A single-choice list of category names with the current one preselected. Choosing a
			// different entry switches the category; choosing the same one only dismisses the
			// dialog.
			dialog = new HtcAlertDialog.Builder(this)
			.setTitle(R.string.text_view)
			.setIcon(R.drawable.ic_dialog_menu_generic)
			.setNegativeButton(R.string.text_cancel, null)
			.setSingleChoiceItems(mCategoryNames, mCategoryIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(mCategoryIndex!=which) doChangeCategory(which);
				}
			})
			.create();
			break;
		case PROGRESS_DIALOG:
			// The dialog is built only once. If progressDialog already exists, dialog stays null
			// and the base implementation is used.
			if(progressDialog == null){
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.text_caption_deleting));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				// Back only sets isCancelDelete, which the delete loop checks after each item.
				// setCancelable(false) keeps the dialog open, and every other key is consumed by
				// returning true.
				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent keyEvent) {
						boolean ret = true;
						if (keyCode == KeyEvent.KEYCODE_BACK) {
                            isCancelDelete = true;
                            ret = false;
                        }
						return ret;
					}
				});
				dialog = progressDialog;
			}
			break;
		default:
			break;
		}
		
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * A tap toggles the footprint at that position in mCheckedFootprints. The list's
	 * multiple-choice mode toggles the row's own check, and updateCheckState refreshes the count
	 * and the button.
	 */
	public void onItemClick(HtcAdapterView<?> parent, View view, int position, long id) {
		// update checked footprints
		Footprint footprint = mAdapter.getFootprint(position);
		if (mCheckedFootprints.contains(footprint))	mCheckedFootprints.remove(footprint);
		else mCheckedFootprints.add(footprint);
		
		updateCheckState();
	}
	
	/**
	 * Finds the views and wires the buttons and the search box; the delete button starts disabled
	 * with a count of 0.
	 */
	private void setViews() {
		mListView = (HtcListView) findViewById(android.R.id.list);		
		mEmptyView = findViewById(android.R.id.empty);
		mEmptyText = (TextView) findViewById(R.id.empty_text);
		
		// delete button
		mDeleteButton = (Button) findViewById(R.id.btn_ok);
		mDeleteButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				doDeleteWithoutConfirm();
			}
		});
		disableDeleteButton();
		// cancel
		mCancelButton = (Button) findViewById(R.id.btn_cancel);
		mCancelButton.setText(R.string.text_cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 2.1 view title
		mTitleField = findViewById(R.id.title_field);
		
		//set title
		String title = getString(R.string.text_delete_footprints);
		((TextView) findViewById(R.id.titlebar_text_21_main)).setText(title);
		((TextView) findViewById(R.id.main_title)).setText(title);
		
		//1.5 view title
		mTitle15 = (LinearLayout)findViewById(R.id.title_field15);
		// The search bar mTitle15 starts hidden; switchSearchField swaps it with mTitleField.
		mTitle15.setVisibility(View.GONE);
		
		// set icon
		 ImageView iconView = (ImageView)findViewById(R.id.titlebar_icon);
	     iconView.setImageResource(R.drawable.icon);
	     iconView.setVisibility(View.VISIBLE);
		
		// initialize the 1.5 title bar
		mSearchBox = (SearchBoxView)findViewById(R.id.search_view);
		mSearchEdit = mSearchBox.getTextField();
		mSearchEdit.setHint(getString(R.string.search_footprints));		
		mSearchEdit.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		// Search text is capped at 20 characters.
		mSearchEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
		
		// Every edit refilters the adapter with the whole current text. The filter runs
		// runQueryOnBackgroundThread and hands the new cursor to changeCursor.
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				updateEmptyText();
				mFilter.filter(mSearchEdit.getText());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
	}
	
	/**
	 * Any sort mode other than SORT_MODE_DATE sorts by name. A missing category means all
	 * categories, and a missing cache tag defaults to ListModeActivity.
	 */
	private void parseIntent() {
		Intent intent = getIntent();
		// sort by time or name
		mSortMode = intent.getIntExtra("EXTRA_SORT_MODE", FootprintConstant.SORT_MODE_DATE);
		if(mSortMode==FootprintConstant.SORT_MODE_DATE){
			mSortString = FootprintConstant.SORT_STRING_DATE;
		}
		else {
			mSortString = FootprintConstant.SORT_STRING_NAME;
		}
		
		// view by all category or single category
		mCategoryKeyword = intent.getStringExtra("EXTRA_CATEGORY");
		if (mCategoryKeyword == null) {
			mCategoryKeyword = Category.getAllCategory(this).mKeyword;
		}
		// picture cache tag
		mCacheTag = intent.getStringExtra("EXTRA_CACHE_TAG");
		if (mCacheTag == null) {
			mCacheTag = "ListModeActivity";
		}
	}
	
	/**
	 * Shows the list when the cursor has at least one row, otherwise the empty view.
	 */
	private void switchListField(boolean hasTag) {
		if (hasTag) {
			mListView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		} else {
			mListView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		}		
	}
	/**
	 * Opening the search bar focuses the field and shows the keyboard; closing it hides the
	 * keyboard before swapping the bars back.
	 */
	private void switchSearchField() {
		if (mTitle15.getVisibility() == View.VISIBLE) {
		// 1.5 title bar
			ImeLauncher.getInstance(this).hide(mSearchEdit);
			mTitleField.setVisibility(View.VISIBLE);
			mTitle15.setVisibility(View.GONE);
		} else {
		// 2.1 title bar
			mTitleField.setVisibility(View.GONE);
			mTitle15.setVisibility(View.VISIBLE);
			
			mSearchEdit.requestFocus();
			ImeLauncher.getInstance(this).show(mSearchEdit);
		}
	}
	/**
	 * Any search text gives the no-match message. Otherwise a specific category (index not 0)
	 * gives the empty-category message, and the all entry gives the plain one.
	 */
	private void updateEmptyText() {
		if(mSearchEdit.getText().length()>0)
			mEmptyText.setText(R.string.text_no_matched_footprints);
		else {
			if (mCategoryIndex != 0)
				mEmptyText.setText(R.string.text_no_footprints_in_category);
			else mEmptyText.setText(R.string.text_no_footprints);
		}
	}
	
	private void disableDeleteButton(){
		mDeleteButton.setEnabled(false);
		mDeleteButton.setText(String.format(getString(R.string.text_delete_number), 0));
	}
	
	/**
	 * The label is the text_delete_number format filled with the count, so 3 checked items show
	 * that string with 3.
	 */
	private void enableDeleteButton(int number){
		mDeleteButton.setEnabled(true);
		mDeleteButton.setText(String.format(getString(R.string.text_delete_number), number));
	}
	
	private int getCheckedNumber(){
		return mCheckedFootprints.size();
	}
	
	/**
	 * Keeps mSelectionCount in step with mCheckedFootprints for the menu enabling in
	 * onPrepareOptionsMenu.
	 */
	private void updateCheckState(){
		mSelectionCount = getCheckedNumber();
		if(mSelectionCount>0) enableDeleteButton(mSelectionCount);
		else disableDeleteButton();
	}
	
	/** Select all */
	private void setCheckState(){

		// Checks positions 0 to mTotalCount - 1 and rebuilds mCheckedFootprints from the adapter
		// in the same order, so the list and the set agree. mTotalCount comes from the last
		// sections build.
		HtcListView list = mListView;
		int count = mTotalCount;
		mCheckedFootprints.clear();
		for (int i=0; i<count; i++) {
			list.setItemChecked(i, true);
			mCheckedFootprints.add(mAdapter.getFootprint(i));
		}
		
		mSelectionCount = count;
		
		enableDeleteButton(count);
	}
	
	/** clear check-all */
	private void clearCheckState(){		
		// Unchecks only positions the list reports as true; the array can also hold false entries
		// for rows unchecked earlier.
		SparseBooleanArray checked = mListView.getCheckedItemPositions();

		int total = checked.size();
		HtcListView list = mListView;
		for (int i = 0; i < total; i++) {
			if (checked.valueAt(i)) {
				list.setItemChecked(checked.keyAt(i), false);
			}
		}
		
		// unmark all
		mCheckedFootprints.clear();
		
		mSelectionCount = 0;
		
		disableDeleteButton();
	}
	
	/**
	 * Checks are cleared first because row positions change with the new query. The new keyword is
	 * read by runQueryOnBackgroundThread when the filter reruns with the current search text.
	 */
	private void doChangeCategory(int which) {
		clearCheckState();
		mCategoryKeyword = mCategoryList.get(which).mKeyword;
		mCategoryIndex = which;
		updateEmptyText();
		mFilter.filter(mSearchEdit.getText());
	}
	
	private void doDeleteWithoutConfirm() {
		// The screen stays on while the delete runs; the runnable then finishes the activity.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		showDialog(PROGRESS_DIALOG);
		// The deletion runs on the handler thread, and RESULT_OK is set at once, before any row is
		// removed.
		mDeleteHandler.post(new DeleteFootprintsRunnable());
		
		setResult(RESULT_OK);
	}
	
	/**
	 * Runs on the handler thread. It snapshots the id, picture path and audio path of each checked
	 * footprint, deletes the files, removes all collected ids from the database in one call, and
	 * finishes the activity.
	 */
	class DeleteFootprintsRunnable implements Runnable {
		
		/** the image manager used to clear the cache */
		private FootprintImageManager mImageManager = FootprintImageManager.getInstance();
		
		public DeleteFootprintsRunnable(){
		}
		
		@Override
		public void run() {
			
			// Reset on every run, so an earlier back press does not stop this one.
			isCancelDelete = false;
			
			final Cursor cursor = mAdapter.getCursor();
			// These calls throw IllegalArgumentException if a column is missing, before anything
			// is deleted.
			cursor.getColumnIndexOrThrow("_id");
			cursor.getColumnIndexOrThrow("pic_path");
			cursor.getColumnIndexOrThrow("audio_path");
			
			ArrayList<String[]> footprintsData = new ArrayList<String[]>();
			Footprint f = null;
			String []idPath;
			// Copies each checked footprint into a String[3] of id, picture path and audio path
			// before the cursor is touched.
			int size = mCheckedFootprints.size();
			for(int i=0;i<size;i++){
				idPath = new String[3];
				f = mCheckedFootprints.get(i);
				idPath[0] = String.valueOf(f.getID());
				idPath[1] = f.mPicPath;
				idPath[2] = f.mAudioPath;
				
				footprintsData.add(idPath);
			}
			
			
			// deactivate the list's cursor on the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cursor.deactivate();
				}
			});

			int idx = 0;
			int deleteSize = footprintsData.size();
			final StringBuilder idxStr = new StringBuilder();
			ArrayList<String> footprintIds = new ArrayList<String>();
			// Each pass records the id, drops the cached photo and its file when a picture path is
			// set, deletes the audio file and shows progress. With 3 rows the messages end in
			// (1/3), (2/3), (3/3).
			for(String []row: footprintsData) {
				idx++;
				
				footprintIds.add(row[0]);
				
				if (!TextUtils.isEmpty(row[1])) {
					// remove the photo from the cache
					mImageManager.clearCachebyKeyword(row[1]);
					AsyncDeleteFileUtil.deleteFile(row[1]);
				}
				
				// remove voice file
				AsyncDeleteFileUtil.deleteFile(row[2]);
				
				idxStr.setLength(0);
				idxStr.append(getString(R.string.text_caption_deleting));
				idxStr.append("(").append(idx).append("/").append(deleteSize).append(")");
				// The text is taken now; the builder is refilled for the next item meanwhile.
				final String message = idxStr.toString();
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.setMessage(message);
					}
				});
				
				try {
					// A 50 ms pause per item, so 20 items take at least one second.
					Thread.sleep(50);
				}catch (InterruptedException ex) {
					Log.w(TAG, ex.getMessage(), ex);
				}
				
				// Back stops the loop after the current item. Only ids collected so far, this one
				// included, reach the database call: a press during item 2 of 5 removes rows 1 and
				// 2, whose files were already passed to AsyncDeleteFileUtil.
				if(isCancelDelete){
					break;
				}
			}
			// clean up database
			FootprintManager.getInstance(DeleteFootprintsActivity.this)
				.removeFootprintById(footprintIds);
			
			// The cursor is closed on the UI thread after the database call; the dialog is then
			// dismissed and the activity finished from this thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cursor.close();
				}
			});
			
			dismissDialog(PROGRESS_DIALOG);
			finish();
		}
	}
	
	/** The adapter for the list view */
	protected class ListModeAdapter
	extends ResourceCursorAdapter
	implements HtcAbsListView.RecyclerListener, SectionIndexer{
		
		/**
		 * Column indices are resolved once from the first cursor and reused for cursors passed to
		 * changeCursor, so every query must return these columns at the same positions. A missing
		 * column throws here.
		 */
		ListModeAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
			columnIndexTime = c.getColumnIndexOrThrow("create_time");
			columnIndexName = c.getColumnIndexOrThrow("name");
			columnIndexDate = c.getColumnIndexOrThrow("short_date");

			smartSearchBackgroundColor = getResources().getColor(R.color.smart_search_background);
		}

		/**
		 * Filter queries use the current category and sort order; a null constraint is treated as
		 * an empty search string.
		 */
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			if (constraint == null) {
				constraint = "";
			}
			Cursor c = mFootprintManager.getCursorSortBy(mCategoryKeyword, constraint.toString(), mSortString);
			return c;
		}

		@Override
		public long getItemId(int position) {
			// The row's _id is the item id; out-of-range positions and a deactivated cursor fall back to
			// the default.
			if(mDataValid && mCursor.moveToPosition(position))
			{
				int columnIndex = mCursor.getColumnIndexOrThrow("_id");
				return mCursor.getInt(columnIndex);
			}
			else
				return super.getItemId(position);
		}

		/**
		 * Fills a new Footprint from the cursor row, then sets the photo, the date, the
		 * highlighted name and address, and the check state.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ListModeItem holder = (ListModeItem) view.getTag();
			Footprint footprint = new Footprint();
			FootprintManager.fillDataFromCursor(footprint, cursor);
			
		    // Before layout the photo view measures 0, so the layout params size is used for
		    // scaling. A null image shows the not-available placeholder.
		    Drawable d = null;
		    // scale the picture to the size of the item photo
		    d = holder.photo.getWidth() == 0 || holder.photo.getHeight() == 0?
		    		imageManager.getScaledFastImage(mCacheTag, footprint.mPicPath, holder.photo.getLayoutParams().width, holder.photo.getLayoutParams().height)
		    		: imageManager.getScaledFastImage(mCacheTag, footprint.mPicPath, holder.photo.getWidth(), holder.photo.getHeight());
			if (d != null)
			    holder.photo.setImageDrawable(d);
			else holder.photo.setImageResource(R.drawable.photo_not_available_small);
			
		    // short_date is shown when present; otherwise create_time is formatted as MM/dd/yy.
		    if (!TextUtils.isEmpty(footprint.mShortDate)) {
				holder.time.setText(footprint.mShortDate);
			} else {
			    holder.time.setText(dateFormat.format(new Date(footprint.mCreateTime)));
			}

		    CharSequence filter = mSearchEdit.getText();
			int filterCount = filter.length();
					
			String lowercaseFilter = filter.toString().toLowerCase();

			if (footprint.mName != null)
			{				
				// Highlights the search text where it starts the name or follows a space,
				// comparing lowercase copies. For filter ca on Blue Cafe, there is no match at 0,
				// " ca" is found at index 4, and characters 5 to 7 (Ca) are painted.
				if(filterCount > 0)
				{
					String lowercaseName = footprint.mName.toLowerCase();
					SpannableString span = new SpannableString(footprint.mName);

					if (lowercaseName.startsWith(lowercaseFilter))
					{
						span.setSpan(new ForegroundColorSpan(Color.WHITE), 0, filterCount, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						span.setSpan(new BackgroundColorSpan(smartSearchBackgroundColor), 0, filterCount, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					
					int index = -1;					
					String keyword = " " + lowercaseFilter; //must be added a blank in front of the search key
					// Each search restarts one past the last hit, so every occurrence is painted;
					// the span starts at index + 1 to skip the space.
					while((index = lowercaseName.indexOf(keyword, index + 1)) > -1)
					{
						span.setSpan(new ForegroundColorSpan(Color.WHITE), index + 1, filterCount + index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						span.setSpan(new BackgroundColorSpan(smartSearchBackgroundColor), index + 1, filterCount + index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					holder.name.setText(span);
				}
				else
				{
					holder.name.setText(footprint.mName);
				}
			}
			else
			{
				holder.name.setText("");
			}
			
			if (footprint.mAddr != null)
			{
				// The address gets the same prefix and after-space highlighting as the name.
				if(filterCount > 0)
				{
					String lowercaseAddr = footprint.mAddr.toLowerCase();
					SpannableString addr_span = new SpannableString(footprint.mAddr);
											
					if (lowercaseAddr.startsWith(lowercaseFilter)) 
					{
						addr_span.setSpan(new ForegroundColorSpan(Color.WHITE), 0, filterCount, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						addr_span.setSpan(new BackgroundColorSpan(smartSearchBackgroundColor), 0, filterCount, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					
					int index = -1;
					String keyword = " " + lowercaseFilter; //must be added a blank in front of the search key
					while ((index = lowercaseAddr.indexOf(keyword, index + 1)) > -1)
					{
						addr_span.setSpan(new ForegroundColorSpan(Color.WHITE), index + 1, filterCount + index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						addr_span.setSpan(new BackgroundColorSpan(smartSearchBackgroundColor), index + 1, filterCount + index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					holder.address.setText(addr_span);
				}
				else
				{
					holder.address.setText(footprint.mAddr);
				}
			}	
			else
			{
				holder.address.setText("");
			}			

			// The tick comes from mCheckedFootprints and the list position is set to match, so a
			// recycled row never keeps another footprint's tick.
			boolean checked = mCheckedFootprints.contains(footprint);
			holder.checkbox.setChecked(checked);
			mListView.setItemChecked(cursor.getPosition(), checked);
			
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The child views are stored in a ListModeItem tag that bindView and
			// onMovedToScrapHeap read back.
			View view = super.newView(context, cursor, parent);
			ListModeItem holder = new ListModeItem();
			holder.photo = (ImageView) view.findViewById(R.id.photo);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.address = (TextView) view.findViewById(R.id.text_address);
			holder.time = (TextView) view.findViewById(R.id.text_create_time);
			holder.checkbox = (CheckBox) view.findViewById(R.id.check_box);
			holder.checkbox.setButtonDrawable(com.htc.R.drawable.btn_check_holo_dark);
			holder.checkbox.setVisibility(View.VISIBLE);
			
			view.setTag(holder);
			return view;
		}

		@Override
		public void onMovedToScrapHeap(View view) {
			ListModeItem holder = (ListModeItem) view.getTag();
			// Drops the photo when a row goes to the scrap heap, so an off-screen view does not
			// hold the drawable.
			holder.photo.setImageDrawable(null);
		}		
		

		/* sections  */
		FootprintImageManager imageManager = FootprintImageManager.getInstance();
		private String lastSectionString = "";
		private int positionIndex = 0;
		private ArrayList<String> sectionList = new ArrayList<String>();
		/**
		 * Maps a section index to the first row of that section; updateSections fills it.
		 */
		private Map<Integer, Integer> sectionIndex2PositionIndex = new HashMap<Integer, Integer>();
		/**
		 * In name mode, this stays true until the first non-empty name opens the first section.
		 */
		private boolean firstTime = true;
		/**
		 * bindView and the date sections share this format, so fallback row dates and section
		 * titles match.
		 */
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
		private int columnIndexTime;
		private int columnIndexName;
		private int columnIndexDate;
		private int smartSearchBackgroundColor;
		
		/**
		 * An unknown section unboxes a null map value, which throws NullPointerException; that is
		 * caught and position 0 is returned.
		 */
		@Override
		public int getPositionForSection(int section) {
			int positionIndex = 0;
			try	{
				positionIndex = sectionIndex2PositionIndex.get(section);
			} catch (Exception e) {
				Log.e(TAG, "getPositionForSection() error: " + section);
			}
			return positionIndex;
		}

		/**
		 * Every position reports section 0.
		 */
		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			Object[] list = null;
			if (sectionList.size() > 0) {
				list = sectionList.toArray();
			} else {
				// use at least one string for the index
				final String []listTmp = new String[] {
                        " "
                        };
				list = listTmp;
			}
			return list;
		}

		/**
		 * Each cursor from filtering sets the list or empty view and rebuilds the sections before
		 * the adapter switches to it; the base class closes the old cursor.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			switchListField(cursor.moveToFirst() == true);
			updateSections(cursor);			
			super.changeCursor(cursor);
		}

        /**
         * Returns a new Footprint filled from the row at position, or null when getItem gives
         * null.
         */
        public Footprint getFootprint(int position) {

            Cursor c = (Cursor)getItem(position);
            Footprint o = null;
            if (c != null)
            {
                o = new Footprint();
                FootprintManager.fillDataFromCursor(o, c);
            }
            return o;
        }
        
        /**
         * Builds one Footprint per row of the current cursor, in row order.
         */
        public Footprint [] getFootprints() {
        	int count = getCount();
        	Footprint []arr = new Footprint[count];
        	for (int i=0; i<count; i++) {
        		arr[i] = getFootprint(i);
        	}
        	return arr;
        }
        
        /* reinitialize the sections */
        public void updateSections() {
        	updateSections(getCursor());
        }

        /**
         * Walks every row to rebuild the fast-scroll sections and mTotalCount; a null cursor only
         * resets the state.
         */
        private void updateSections(Cursor cursor) {
			// mark the fast scroll sections as changed
    		mListView.setFastScrollSectionsDirty();
    		
        	// re-init member variables
    		lastSectionString = "";
    		positionIndex = 0;
    		sectionList.clear();
			sectionIndex2PositionIndex.clear();
			firstTime = true;

			if ( cursor != null ) 
			{
				mTotalCount = cursor.getCount();

				// In date mode a section starts whenever the date label differs from the previous
				// row's, so labels D1, D1, D2 give section D1 at 0 and D2 at 2.
				if (mSortMode == FootprintConstant.SORT_MODE_DATE) 
				{
					while ( cursor.moveToPosition(positionIndex))
    				{
					    String newSectionString = cursor.getString(columnIndexDate);
					    
					    
					    if (TextUtils.isEmpty(newSectionString)) {
					        // without a short date, format the creation time
						    long time = cursor.getLong(columnIndexTime);
	    					newSectionString = dateFormat.format(new Date(time));
					    }
	    					
    					if (!newSectionString.equals(lastSectionString))
	    				{
	    					lastSectionString = newSectionString;
    						// Cache data into hash map
    						sectionIndex2PositionIndex.put(sectionList.size(), positionIndex);
	    					sectionList.add(lastSectionString);
    					}
	    				positionIndex ++;
		    		}
    			} 
				else
				{
					// In name mode sections are upper-cased first letters, and empty or null names
					// are skipped. A row opens a section when its name does not start with the
					// current letter, so Alpha, apple, Bravo give A at 0 and B at 2.
					while ( cursor.moveToPosition(positionIndex))
    				{
						String newSectionString = cursor.getString(columnIndexName);
						if (newSectionString != null) {
							newSectionString = newSectionString.toUpperCase();
						}
    					if (!TextUtils.isEmpty(newSectionString)) 
						{
	    					if (!firstTime) 
	    					{
	    						if (!newSectionString.startsWith(lastSectionString))
	    						{
		    						newSectionString = newSectionString.substring(0, 1);
		    						lastSectionString = newSectionString;
		    						// Cache data into hash map
		    						sectionIndex2PositionIndex.put(sectionList.size(), positionIndex);
		    						sectionList.add(lastSectionString);
	    						}
	    					}
							else
	    					{
		    					firstTime = false;
		    					newSectionString = newSectionString.substring(0, 1);
		    					lastSectionString = newSectionString;
		    					// for the first time, we always cache the position
	    						sectionIndex2PositionIndex.put(0, 0);
		    					sectionList.add(newSectionString);
	    					}    						
    					}    					    					
    					positionIndex = positionIndex + 1;
		    		}
    			}				
			}			
		}
	}
	/** UI element holder */
	protected static class ListModeItem
	implements HtcListItemSeparable{
		ImageView photo;
		TextView name, address, time;
		CheckBox checkbox;
		
		@Override
		public boolean shouldDrawOnThis() {
			return true;
		}

		@Override
		public boolean shouldSeparate(Object listitem) {
			return false;
		}
	}
}
