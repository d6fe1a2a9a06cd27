/*
 * Shows a searchable list of footprints, optionally limited to one category and sorted by name or
 * date. Each edit of the search box refreshes the empty-state text and runs the adapter's Filter.
 * The Filter calls runQueryOnBackgroundThread with the current category keyword, the typed text
 * and the sort string, then hands the new cursor to changeCursor. changeCursor switches between
 * the list and the empty view and rebuilds the fast-scroll sections. The view and sort dialogs
 * change that shared query state and run the filter again. Row taps and the context menu open
 * other activities, delete, export or save a footprint, and the export facade is carried across
 * configuration changes.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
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

import com.htc.android.footprints.R;
import com.htc.android.footprints.dialog.DialogFactory;
import com.htc.android.footprints.dialog.ExportDialog;
import com.htc.android.footprints.export.ExportFacade;
import com.htc.android.footprints.kml.KMLUtil;
import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.utils.FootprintConstant;
import com.htc.android.footprints.utils.FootprintUtils;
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
 * Acts as the list's item-click listener so that a tap opens the detail view, passing along the
 * current search state.
 */
public class SearchActivity extends Activity implements HtcAdapterView.OnItemClickListener {

	private static final String TAG = "SearchActivity";

	/**
	 * Options menu item ids, handled in onOptionsItemSelected.
	 */
	private static final int MENU_VIEW = 0;
	private static final int MENU_SORT = 1;

	/**
	 * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int VIEW_DIALOG = 0;
	private static final int SORT_DIALOG = 1;
	private static final int EXPORT_PROGRESS_DIALOG = 2; 
	private static final int EXPORT_SUCCESS_DIALOG = 3; 
	
	
	/**
	 * Context menu item ids; each is also used as the item's order in the menu.
	 */
	private static final int CONTEXT_MENU_EDIT = 0;
	private static final int CONTEXT_MENU_DELETE = 1;
	private static final int CONTEXT_MENU_EXPORT = 2;
	private static final int CONTEXT_MENU_SAVE_AS = 3;
	
	protected HtcListView mListView;
	protected TextView mEmptyText;
	protected View mEmptyView;
	protected ListModeAdapter mAdapter;

	protected FootprintManager mFootprintManager;
	protected Filter mFilter;
	protected SearchBoxView mSearchBox;
	protected EditText mSearchEdit;

	/**
	 * Parallel to mCategoryList, so that mCategoryIndex indexes both; entry 0 is the "all"
	 * category that init inserts.
	 */
	private String[] mCategoryNames;
	private String mCategoryKeyword;
	private int mCategoryIndex;
	/**
	 * Sort string passed to every FootprintManager query; updateSortString keeps it in step with
	 * mSortMode, except when it is read straight from the intent.
	 */
	private String mSortString;
	private int mSortMode;
	/**
	 * Tag passed to the image manager with every picture request; init defaults it to
	 * "ListModeActivity".
	 */
	private String mCacheTag;
	
	/**
	 * Created lazily in doExport and kept across configuration changes through
	 * onRetainNonConfigurationInstance.
	 */
	private ExportFacade exportFacade;
	private ArrayList<Category> mCategoryList;

	/**
	 * Binds cursor rows to list items, highlights the search text in names and addresses, and
	 * works out the fast-scroll sections from the current cursor.
	 */
	protected class ListModeAdapter extends ResourceCursorAdapter implements
			HtcAbsListView.RecyclerListener, SectionIndexer {

		FootprintImageManager imageManager = FootprintImageManager.getInstance();
		/**
		 * lastSectionString, positionIndex and firstTime are scratch state that only
		 * updateSections uses, and it resets them on each run.
		 */
		private String lastSectionString = "";
		private int positionIndex = 0;
		private ArrayList<String> sectionList = new ArrayList<String>();
		/**
		 * Maps section number to the list position where that section starts;
		 * getPositionForSection reads it.
		 */
		private Map<Integer, Integer> sectionIndex2PositionIndex = new HashMap<Integer, Integer>();
		private boolean firstTime = true;
		private int columnIndexTime;
		private int columnIndexName;
		private int columnIndexDate;
		private int smartSearchBackgroundColor;

		/**
		 * Used both for row text and for date sections when short_date is empty, so section labels
		 * match what the rows show.
		 */
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");

		/**
		 * The cursor must be non-null here, and getColumnIndexOrThrow throws if any of the three
		 * columns is missing.
		 */
		ListModeAdapter(Context context, int layout, Cursor cursor) {
			super(context, layout, cursor);
			columnIndexTime = cursor.getColumnIndexOrThrow("create_time");
			columnIndexName = cursor.getColumnIndexOrThrow("name");
			columnIndexDate = cursor.getColumnIndexOrThrow("short_date");

			smartSearchBackgroundColor = getResources().getColor(R.color.smart_search_background);
		}

		/**
		 * Runs on the Filter's worker thread. A null constraint becomes "", and category and sort
		 * are read from the activity fields, so a dialog can change them and then call filter to
		 * re-query.
		 */
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			if (constraint == null)
				constraint = "";
			return mFootprintManager.getCursorSortBy(mCategoryKeyword, constraint.toString(), mSortString);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			// The holder was attached in newView.
			ListModeItem holder = (ListModeItem) view.getTag();
			Footprint footprint = new Footprint();
			FootprintManager.fillDataFromCursor(footprint, cursor);
			Drawable img = null;

			// Before the photo view has been measured its width or height is 0, so the size from
			// its layout params is requested instead.
			if (holder.photo.getWidth() != 0 && holder.photo.getHeight() != 0) {
				img = imageManager.getScaledFastImage(mCacheTag, footprint.mPicPath,
						holder.photo.getWidth(), holder.photo.getHeight());
			} else {
				ViewGroup.LayoutParams lps = holder.photo.getLayoutParams();
				img = imageManager.getScaledFastImage(mCacheTag, footprint.mPicPath,
						lps.width, lps.height);
			}

			// Falls back to a placeholder drawable when no image is returned.
			if (img != null) {
				holder.photo.setImageDrawable(img);
			} else {
				holder.photo.setImageResource(R.drawable.photo_not_available_small);
			}

			// Prefers the stored short date; otherwise formats create_time with dateFormat.
			if (!TextUtils.isEmpty(footprint.mShortDate)) {
				holder.time.setText(footprint.mShortDate);
			} else {
				holder.time.setText(dateFormat.format(new Date(footprint.mCreateTime)));
			}

			// The keyword is read live from the search box rather than from the filter constraint.
			CharSequence keyword = mSearchEdit.getText();
			int length = keyword.length();
			String smallCaseKeyword = keyword.toString().toLowerCase();

			// A match is highlighted at the start of the name and at each word start, meaning
			// right after a space. Example: keyword "pa" and name "Park Plaza Paris": the prefix
			// gives span 0..2; the token " pa" is found at 10, giving span 11..13.
			if (footprint.mName != null) {
				if (length > 0) {
					String smallCaseName = footprint.mName.toLowerCase();
					SpannableString ss = new SpannableString(footprint.mName);
					// Spans use the keyword length on the original text, which assumes lowercasing
					// does not change the length.
					if (smallCaseName.startsWith(smallCaseKeyword)) {
						ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, length,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ss.setSpan(new BackgroundColorSpan(smartSearchBackgroundColor), 0, length,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					int index = -1;
					String token = " " + smallCaseKeyword;
					// Starting from index -1 makes the first search begin at 0. Each later search
					// begins one past the last hit, so the loop always advances and ends when
					// indexOf returns -1.
					while ((index = smallCaseName.indexOf(token, index + 1)) > -1) {
						ss.setSpan(new ForegroundColorSpan(Color.WHITE), index + 1, length + index + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ss.setSpan(new BackgroundColorSpan(smartSearchBackgroundColor), index + 1, length
								+ index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					holder.name.setText(ss);
				} else {

					holder.name.setText(footprint.mName);
				}
			} else {
				holder.name.setText("");
			}

			// Same highlighting as for the name, applied to the address.
			if (footprint.mAddr != null) {
				if (length > 0) {
					String smallCaseAddr = footprint.mAddr.toLowerCase();
					SpannableString ss = new SpannableString(footprint.mAddr);
					if (smallCaseAddr.startsWith(smallCaseKeyword)) {
						ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, length,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ss.setSpan(new BackgroundColorSpan(smartSearchBackgroundColor), 0, length,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					int index = -1;
					String token = " " + smallCaseKeyword;
					while ((index = smallCaseAddr.indexOf(token, index + 1)) > -1) {
						ss.setSpan(new ForegroundColorSpan(Color.WHITE), index + 1, length + index + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ss.setSpan(new BackgroundColorSpan(smartSearchBackgroundColor), index + 1, length
								+ index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					holder.address.setText(ss);
				} else {

					holder.address.setText(footprint.mAddr);
				}
			} else {
				holder.address.setText("");
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflates the row through super and caches its child views in a ListModeItem tag, so
			// bindView skips findViewById.
			View view = super.newView(context, cursor, parent);

			ListModeItem holder = new ListModeItem();

			holder.photo = (ImageView) view.findViewById(R.id.img_icon);
			holder.name = (TextView) view.findViewById(R.id.text_title);
			holder.address = (TextView) view.findViewById(R.id.text_address);
			holder.time = (TextView) view.findViewById(R.id.text_create_time);
			view.setTag(holder);

			return view;
		}

		/**
		 * Drops the drawable when a row is recycled, so a scrapped view holds no image until it is
		 * bound again.
		 */
		public void onMovedToScrapHeap(View view) {
			ListModeItem holder = (ListModeItem) view.getTag();
			holder.photo.setImageDrawable(null);
		}

		@Override
		public int getPositionForSection(int section) {
			// If a section has no entry, get returns null and unboxing it throws; the catch leaves
			// the position at 0.
			int position = 0;
			try {
				position = sectionIndex2PositionIndex.get(section);
			} catch (Exception e) {
			}
			return position;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Always reports section 0, whatever the position.
			return 0;
		}

		@Override
		public Object[] getSections() {
			// Returns a single blank section when none were found, so the sections array is never
			// empty.
			return sectionList.size() > 0 ? sectionList.toArray() : new String[] { " " };
		}

		/**
		 * The Filter delivers each new result cursor here. moveToFirst returning false means no
		 * rows, which shows the empty view. Sections are rebuilt from the new cursor before super
		 * installs it.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			switchView(cursor.moveToFirst());
			updateSections(cursor);
			super.changeCursor(cursor);
		}

		/**
		 * getItem returns the adapter cursor moved to pos, and its row is copied into a new
		 * Footprint; a null cursor yields null.
		 */
		public Footprint getFootprint(int pos) {
			Cursor c = (Cursor) getItem(pos);

			Footprint fp = null;

			if (c != null) {
				fp = new Footprint();
				FootprintManager.fillDataFromCursor(fp, c);
			}

			return fp;
		}

		/**
		 * Builds one Footprint per row, in list order, through getFootprint.
		 */
		public Footprint[] getFootprints() {
			int count = getCount();
			Footprint[] ret = new Footprint[count];
			for (int i = 0; i < count; i++) {
				ret[i] = getFootprint(i);
			}
			return ret;
		}

		/**
		 * Posts a rebuild 300 ms later on a Handler bound to the calling thread. It uses whatever
		 * cursor the adapter holds at that time, and any exception is logged rather than thrown.
		 */
		public void updateSections() {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						updateSections(mAdapter.getCursor());
					} catch (Exception e) {
						Log.w(TAG, e.getMessage(), e);
					}
				}				
			}, 300);
		}

		/**
		 * Marks the fast-scroll sections dirty so the list reads getSections again, then clears
		 * the scratch state and the maps before walking the cursor from position 0. The walk stops
		 * when the cursor is closed or moveToPosition fails past the end.
		 */
		private void updateSections(Cursor cursor) {

			mListView.setFastScrollSectionsDirty();

			lastSectionString = "";
			positionIndex = 0;
			sectionList.clear();
			sectionIndex2PositionIndex.clear();
			firstTime = true;

			if (cursor != null) {
				// Date mode opens a new section whenever a row's date string differs from the one
				// before. Example: dates A, A, B give sections [A, B] and the map {0:0, 1:2}.
				if (mSortMode == FootprintConstant.SORT_MODE_DATE) {

					while (!cursor.isClosed() && cursor.moveToPosition(positionIndex)) {
						
						String date = cursor.getString(columnIndexDate);
						if (TextUtils.isEmpty(date)) {
							long time = cursor.getLong(columnIndexTime);
							date = dateFormat.format(new Date(time));
						}
					
						if (!date.equals(lastSectionString)) {
							lastSectionString = date;
							sectionIndex2PositionIndex.put(sectionList.size(), positionIndex);
							sectionList.add(date);
						}
						positionIndex++;
					}

				} else {// Sort by name, one section per first letter

					// Name mode uses the uppercased first letter. Example: "apple", "Avocado",
					// "berry" give section "A" at position 0 and "B" at position 2. Null or empty
					// names add no section but still advance positionIndex.
					while (!cursor.isClosed() && cursor.moveToPosition(positionIndex)) {

						String name = cursor.getString(columnIndexName);
						if (name != null) {
							name = name.toUpperCase();
						}

						if (!TextUtils.isEmpty(name)) {
							if (!firstTime) {
								// lastSectionString holds a single letter here, so startsWith
								// compares first letters.
								if (!name.startsWith(lastSectionString)) {
									lastSectionString = name = name.substring(0, 1);
									sectionIndex2PositionIndex.put(sectionList.size(), positionIndex);
									sectionList.add(name);
								}
							} else {
								firstTime = false;
								lastSectionString = name = name.substring(0, 1);
								// The first non-empty name always maps section 0 to list position
								// 0.
								sectionIndex2PositionIndex.put(0, 0);
								sectionList.add(name);
							}
						}

						positionIndex++;
					}

				}
			}
		}
	};

	/**
	 * Row view holder. For the separable-list interface it returns true from shouldDrawOnThis and
	 * false from shouldSeparate.
	 */
	protected static class ListModeItem implements HtcListItemSeparable {
		ImageView photo;
		TextView name;
		TextView address;
		TextView time;

		public boolean shouldDrawOnThis() {
			return true;
		}

		public boolean shouldSeparate(Object option) {
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_activity);

		init();
		
		// The map comes from onRetainNonConfigurationInstance. Restoring the facade under
		// "exportUtil" lets onPrepareDialog attach the progress dialog to an export that is
		// already running.
		final Object data = getLastNonConfigurationInstance();
		if (data != null && data instanceof HashMap<?, ?>) {
		    @SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>)data;
		    exportFacade = (ExportFacade)map.get("exportUtil");
		}		
	}
	

	/**
	 * Closes the adapter's cursor and detaches the adapter, recycler and context-menu registration
	 * from the list view.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAdapter != null && mAdapter.getCursor() != null) {
			mAdapter.getCursor().close();
		}
		mCategoryList.clear();
		mCategoryList = null;
		mCategoryNames = null;
		unregisterForContextMenu(mListView);
		mListView.setAdapter(null);
		mListView.setRecyclerListener(null);
		mFootprintManager = null;
	}

	/**
	 * In landscape, focus may move to the list, which only happens on devices without a keyboard.
	 * Otherwise the search field takes focus, and its focus listener shows the input method.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			requestListFocus();
		} else {
			mSearchEdit.requestFocus();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Sort has order 1 and View has order 0, so View is listed first.
		menu.add(Menu.NONE, MENU_SORT, 1, getString(R.string.text_sort)).setIcon(33686734);

		menu.add(Menu.NONE, MENU_VIEW, 0, getString(R.string.text_view)).setIcon(33686740);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SORT:
			showDialog(SORT_DIALOG);
			break;
		case MENU_VIEW:
			showDialog(VIEW_DIALOG);
			break;
		}
		return true;
	}

	/**
	 * Builds the menu only for a real row position; the footprint's name becomes the header title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (menuInfo instanceof HtcAdapterView.AdapterContextMenuInfo) {
			HtcAdapterView.AdapterContextMenuInfo adapterMenuInfo = (HtcAdapterView.AdapterContextMenuInfo) menuInfo;
			if (adapterMenuInfo.position >= 0) {
				Footprint footprint = mAdapter.getFootprint(adapterMenuInfo.position);
				menu.setHeaderIcon(R.drawable.ic_dialog_menu_generic);
				menu.setHeaderTitle(footprint.mName);
				menu.add(Menu.NONE, CONTEXT_MENU_EDIT, 0, R.string.text_edit);
				menu.add(Menu.NONE, CONTEXT_MENU_DELETE, 1, R.string.text_delete);
				menu.add(Menu.NONE, CONTEXT_MENU_EXPORT, 2, R.string.text_export);
				menu.add(Menu.NONE, CONTEXT_MENU_SAVE_AS, 3, R.string.text_save_as_contacts);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		if (item.getMenuInfo() instanceof HtcAdapterView.AdapterContextMenuInfo) {
			HtcAdapterView.AdapterContextMenuInfo adapterMenuInfo = (HtcAdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (adapterMenuInfo.position >= 0) {
				// The footprint is copied from the cursor before the switch, so the dialog
				// callbacks below keep it even if the cursor changes.
				final Footprint footprint = mAdapter.getFootprint(adapterMenuInfo.position);
				switch (item.getItemId()) {
				case CONTEXT_MENU_EDIT:
					// Opens the edit activity by action string with the footprint as "DATA", then
					// finishes this activity.
					Intent i = new Intent("com.htc.android.footprints.activity.FootprintDetailEditActivity");
					i.putExtra("DATA", footprint);
					startActivity(i);
					result = true;
					finish();
					break;
				case CONTEXT_MENU_DELETE:
					
					// Deletion happens only after the dialog is confirmed. The section rebuild is
					// posted 300 ms later, and updateSections adds its own 300 ms delay on top of
					// that.
					DialogFactory.getDeleteDialog(this, footprint, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							FootprintUtils.deleteFootprint(getApplicationContext(), footprint);
							
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {								
									mAdapter.updateSections();
								}				
							}, 300);
						}

					}).show();
					
					result = true;					
					break;
				case CONTEXT_MENU_EXPORT:
					DialogFactory.getSingleExportDialog(this, footprint, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// When there is too little storage for EXPORT_UNIT_SIZE, the dialog
							// stays open. A footprint without a name is not exported, because its
							// name forms the output file name.
							if (FootprintUtils.isStorageEnough(SearchActivity.this, FootprintConstant.EXPORT_UNIT_SIZE)) {
								if (!TextUtils.isEmpty(footprint.mName)) {
									doExport(FootprintUtils.getSingleExportedFileName(SearchActivity.this, footprint.mName),
											footprint);
									showDialog(EXPORT_PROGRESS_DIALOG);
								}
								dialog.dismiss();
							}
						}
					}).show();
					
					
					result = true;
					break;
				case CONTEXT_MENU_SAVE_AS:
					// Saves the footprint as a contact without any confirmation.
					FootprintUtils.saveAsContacts(getApplicationContext(), footprint);
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		HashMap<String, Object> hash = new HashMap<String, Object>();
		hash.put("exportUtil", exportFacade);
		return hash;
	}
	
	/**
	 * Activity calls this only the first time each id is shown and reuses that dialog afterwards,
	 * so each single-choice list starts from the value it had at creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case VIEW_DIALOG: {
			dialog = new HtcAlertDialog.Builder(this).setTitle(R.string.text_view).setIcon(
					R.drawable.ic_dialog_menu_generic).setNegativeButton(R.string.text_cancel, null)
					.setSingleChoiceItems(mCategoryNames, mCategoryIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Picking the current category only dismisses the dialog. Otherwise
							// the new keyword and index are stored and the filter runs again with
							// the current text, so the query picks up the keyword.
							if (mCategoryIndex != which) {
								mCategoryKeyword = mCategoryList.get(which).mKeyword;
								mCategoryIndex = which;
								updateEmptyText();								
								mFilter.filter(mSearchEdit.getText());
							}
							dialog.dismiss();
						}
					}).create();
			break;			
		}
		case SORT_DIALOG: {			
			dialog = new HtcAlertDialog.Builder(this)
					.setTitle(R.string.sort_by)
					.setIcon(R.drawable.ic_dialog_menu_generic)
					.setNegativeButton(R.string.text_cancel, null)
					.setSingleChoiceItems(R.array.sort_by_item, mSortMode, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Relies on the entries in R.array.sort_by_item being in the same
							// order as the SORT_MODE constants; after updateSortString the filter
							// re-queries with the new order.
							if (which != mSortMode) {
								switch (which) {
								case FootprintConstant.SORT_MODE_NAME:
									mSortMode = FootprintConstant.SORT_MODE_NAME;
									break;
								case FootprintConstant.SORT_MODE_DATE:
									mSortMode = FootprintConstant.SORT_MODE_DATE;
									break;
								}								
								
								updateSortString();
								mFilter.filter(mSearchEdit.getText());
							}
							dialog.dismiss();
						}
					}).create();		

			break;	
			
		}
		
		// These dialogs come straight from DialogFactory and return early, skipping the fallback
		// to super.
		case EXPORT_PROGRESS_DIALOG:
			return DialogFactory.getExportProgressDialog(this);
			
		case EXPORT_SUCCESS_DIALOG:
			return DialogFactory.getExportSuccessDialog(this);
			
		}

		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	
	/**
	 * Runs before every display, so the progress dialog is wired to the current facade each time.
	 * EXPORT_SUCCESS_DIALOG is passed along, and the facade may be null if no export has started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case EXPORT_PROGRESS_DIALOG:
			DialogFactory.prepareExportProgressDialog((ExportDialog) dialog, exportFacade, EXPORT_SUCCESS_DIALOG);
			if (exportFacade != null)
				exportFacade.setOnExportingListener((ExportDialog) dialog);
			break;
			
		case EXPORT_SUCCESS_DIALOG:
			DialogFactory.prepareExportSuccessDialog((HtcAlertDialog) dialog, exportFacade);
			break;
			
		}
	}	

	/**
	 * Passes category, search text, sort string and row index along with the footprint so the
	 * detail view has the same list context. Then this activity finishes.
	 */
	@Override
	public void onItemClick(HtcAdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent("com.htc.android.footprints.activity.FootprintDetailViewActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("DATA", mAdapter.getFootprint(position));
		intent.putExtra("EXTRA_CATEGORY", mCategoryKeyword);
		intent.putExtra("EXTRA_SEARCH_INPUT", mSearchEdit.getText().toString());
		intent.putExtra("EXTRA_SORT_BY", mSortString);
		intent.putExtra("EXTRA_ITEM_IDX", position);
		startActivity(intent);
		finish();		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key closes this screen instead of starting a new search.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onSearchRequested() {
		return false; // We handle search event by ourselves.
	}

	/**
	 * Order matters here. The text watcher needs mFilter, mEmptyText and mCategoryIndex, all of
	 * which are set before the final setText that fires it.
	 */
	private void init() {
		mListView = (HtcListView) findViewById(android.R.id.list);		
		registerForContextMenu(mListView);

		mEmptyView = findViewById(android.R.id.empty);
		mEmptyText = (TextView) findViewById(R.id.empty_text);	
		
		ImageView img = (ImageView) findViewById(R.id.icon);		
		img.setImageResource(R.drawable.icon);
		img.setVisibility(View.VISIBLE);
		
		mSearchBox = (SearchBoxView) findViewById(R.id.search_box);
		mSearchEdit = mSearchBox.getTextField();
		mSearchEdit.setHint(getString(R.string.search_footprints));
		// Limits input to single-line postal-address text of at most 20 characters.
		mSearchEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		mSearchEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });

		// Moving focus onto or away from the field shows or hides the input method.
		mSearchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					ImeLauncher.getInstance(getApplicationContext()).show(mSearchEdit);
				} else {
					ImeLauncher.getInstance(getApplicationContext()).hide(mSearchEdit);
				}
			}
		});

		mSearchEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				updateEmptyText();					
				mFilter.filter(mSearchEdit.getText());
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	

		// prepare init data
		final Intent intent = getIntent();
		// A sort string in the intent takes precedence. Otherwise the integer mode is used,
		// defaulting to date, and the string is derived from it.
		mSortString = intent.getStringExtra("EXTRA_SORT_BY");
		if (mSortString != null) {
			if (mSortString.equals(FootprintConstant.SORT_STRING_DATE)) {
				mSortMode = FootprintConstant.SORT_MODE_DATE;
			} else {
				mSortMode = FootprintConstant.SORT_MODE_NAME;
			}
		} else {
			mSortMode = intent.getIntExtra("EXTRA_SORT_MODE", FootprintConstant.SORT_MODE_DATE);
			updateSortString();
		}
		mCategoryKeyword = intent.getStringExtra("EXTRA_CATEGORY");
		if (mCategoryKeyword == null) {
			// With no category in the intent, the list starts on the all-category keyword.
			mCategoryKeyword = Category.getAllCategory(this).mKeyword;
		}
		mCacheTag = intent.getStringExtra("EXTRA_CACHE_TAG");
		if (mCacheTag == null) {
			mCacheTag = "ListModeActivity";
		}
		
		mFootprintManager = FootprintManager.getInstance(this);

		// The first cursor applies only the category and sort; text filtering starts with the
		// first filter call.
		final Cursor cursor = mFootprintManager.findFootprintCursorByCategory(mCategoryKeyword, mSortString, 0);

		mAdapter = new ListModeAdapter(SearchActivity.this, R.layout.listmode_item, cursor);
		mFilter = mAdapter.getFilter();

		// Attaching the adapter, choosing between list and empty view, setting focus and building
		// sections is deferred by 80 ms. The check that the cursor is still open guards against a
		// filter having already replaced and closed it.
		new Handler().postDelayed(new Runnable() {

			@Override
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
		mListView.setOnItemClickListener(SearchActivity.this);
		mListView.setRecyclerListener(mAdapter);
		// A touch-down moves focus to the list, which makes the search field hide the input
		// method. Returning false lets the list handle the touch as usual.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mListView.requestFocus();
				}
				return false;
			}
		});

		ArrayList<Category> categoryList = FootprintManager.getInstance(this).getAllCategory();
		if (categoryList != null) {
			// The all category is prepended at index 0, which updateEmptyText relies on. If no
			// keyword matches, the selection stays at 0.
			categoryList.add(0, Category.getAllCategory(this));
			int index = 0;
			int categoryCount = categoryList.size();
			mCategoryNames = new String[categoryCount];
			for (int i = 0; i < categoryCount; i++) {
				Category category = categoryList.get(i);
				mCategoryNames[i] = category.mName;
				if (category.mKeyword.equals(mCategoryKeyword)) {
					index = i;
				}
			}
			mCategoryIndex = index;
			mCategoryList = categoryList;
		}
		
		
		// Restoring earlier search text fires the watcher and so the filter; the cursor is placed
		// at the end of the text.
		String key = intent.getStringExtra("EXTRA_SEARCH_INPUT");
		if (!TextUtils.isEmpty(key)) {
			mSearchEdit.setText(key);			
			mSearchEdit.setSelection(key.length());
		}
	}

	private void updateSortString() {
		if (mSortMode == FootprintConstant.SORT_MODE_DATE) {
			mSortString = FootprintConstant.SORT_STRING_DATE;
		} else {
			mSortString = FootprintConstant.SORT_STRING_NAME;
		}
	}

	/**
	 * Picks the message in order of priority: typed text first, then a specific category, then
	 * nothing at all.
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

	private void switchView(boolean hasItems) {
		if (hasItems) {
			mListView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);			
		} else {
			mListView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing on devices with a keyboard. Otherwise the list takes focus when visible, and
	 * the empty text when it is not.
	 */
	private void requestListFocus() {
		if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
			if (mListView.getVisibility() == View.VISIBLE) {
				mListView.requestFocus();
			} else {
				mEmptyText.requestFocus();
			}
		}
	}
	
	/**
	 * Creates the facade on first use and reuses it for later exports, so the retained instance
	 * and the dialogs share one object.
	 */
	private void doExport(String fileName, Footprint footprint) {
		if (exportFacade == null) {
			exportFacade = new ExportFacade();
		}
		exportFacade.doExport(this, KMLUtil.getOutputFile(fileName), footprint);
	}
}
