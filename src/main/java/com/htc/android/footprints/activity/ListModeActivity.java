/*
 * Shows the saved footprints as a tabbed list. The first tab holds all of them, and each stored
 * category gets one more tab, but every tab shares a single inflated list view. A tab change, a
 * storage change or a replaced database all end in requery. requery passes "keyword,order" to the
 * adapter's filter, which queries on a background thread. The adapter's changeCursor then swaps
 * the cursor in, toggles the empty view and rebuilds the fast-scroll sections. Menu and context
 * actions start other screens or run the import and export facades, whose progress is shown in
 * managed dialogs and whose results come back through onActivityResult.
 */
package com.htc.android.footprints.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.htc.android.footprints.R;
import com.htc.android.footprints.dialog.DialogFactory;
import com.htc.android.footprints.dialog.ExportDialog;
import com.htc.android.footprints.dialog.SDCardConfirmDialog;
import com.htc.android.footprints.export.ExportFacade;
import com.htc.android.footprints.imports.ImportFacade;
import com.htc.android.footprints.kml.KMLUtil;
import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.utils.FootprintConstant;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.utils.SettingInfo;
import com.htc.android.footprints.utils.StorageUtil;
import com.htc.android.footprints.utils.camera.FootprintImageManager;
import com.htc.android.footprints.vo.Category;
import com.htc.android.footprints.vo.Footprint;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListItemSeparable;
import com.htc.widget.HtcListView;
import com.htc.widget.TabSwitchActivity;
import com.htc.widget.TabSwitchHost;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The main screen: every footprint in the first tab and each category in its own tab, sorted by
 * name or by date.
 */
public class ListModeActivity extends TabSwitchActivity implements HtcAdapterView.OnItemClickListener {

	private static final String TAG = "ListModeActivity";

	private static final int MENU_SHOW_ON_MAP = 0;
	private static final int MENU_SORT = 1;
	private static final int MENU_DELETE = 2;
	private static final int MENU_IMPORT = 3;
	private static final int MENU_EXPORT = 4;
	private static final int MENU_SETTINGS = 5;

	private static final int CONTEXT_MENU_EDIT = 0;
	private static final int CONTEXT_MENU_DELETE = 1;
	private static final int CONTEXT_MENU_EXPORT = 2;
	private static final int CONTEXT_MENU_SAVE_AS = 3;

	private static final int NO_INTERNAL_STORAGE_DIALOG = 1;
	private static final int SORT_DIALOG = 2;
	private static final int IMPORT_TYPE_DIALOG = 3;
	private static final int IMPORT_PROGRESS_DIALOG = 4;
	private static final int EXPORT_DIALOG = 5;
	private static final int EXPORT_PROGRESS_DIALOG = 6;
	private static final int EXPORT_SUCCESS_DIALOG = 7;
	private static final int PHOTO_PICKER_NOT_FOUND_DIALOG = 8;
	private static final int FILE_PICKER_NOT_FOUND_DIALOG = 9;
	private static final int SET_AS_FOOTPRINT_NOT_FOUND_DIALOG = 10;

	private static final int REQUEST_PICK_PHOTO = 100;
	private static final int REQUEST_PICK_FILE = 200;
	public static final int REQUEST_IMPORT_DUPLICATION = 300;
	private static final int REQUEST_DELETE_FOOTPRINTS = 400;

	/**
	 * Index of the chosen order, read from the "pref_sort" preference in onCreate. It is also the
	 * checked item of the sort dialog, so its values must match positions in the sort_by_item
	 * array.
	 */
	int sortMode = FootprintConstant.SORT_MODE_DATE;
	/**
	 * The adapter's filter. requery sends every reload through it and does nothing while it is
	 * still null, before onCreate has finished.
	 */
	Filter mFilter;
	/**
	 * Category of the current tab. It starts as the all-footprints category that onCreate inserts
	 * at index 0 and changes in setCategory.
	 */
	Category curCategory;

	private FootprintManager mDbManager;
	private ListModeAdapter mAdapter;
	private TabSwitchHost mPanelHost;
	private HtcListView mListView;
	/**
	 * Inflated once by the tab content factory and returned for every tab. The list, the empty
	 * view and the empty text are all found inside it.
	 */
	private View mListContentView;
	private View mEmptyView;
	private TextView mEmptyText;
	private StorageUtil mStorageUtil;
	private ContentObserver mDbSyncObserver;
	private ImportFacade mImportFacade;
	private ExportFacade mExportFacade;
	/**
	 * Target file computed each time the export dialog is shown and read later by that dialog's OK
	 * button.
	 */
	private String mExportPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_switch_view);

		// Without an SD card the prompt stands in for the list; it restarts this screen when the
		// card comes back.
		if (!StorageUtil.hasExternalStorage()) {
			Intent intent = new Intent(this, SDCardConfirmDialog.class);
			intent.putExtra("DATA", getString(Environment.MEDIA_SHARED.equals(Environment.getExternalStorageState())
					? R.string.text_mounted : R.string.insert_sd_card));
			startActivity(intent);
			finish();
			return;
		}
		// Low internal storage only raises a warning; the list still loads behind the dialog.
		if (!StorageUtil.isInternalStorageEnough())
			showDialog(NO_INTERNAL_STORAGE_DIALOG);
		FootprintUtils.touchSDFile();

		SharedPreferences pref = getSharedPreferences(FootprintConstant.PREF_NAME, Context.MODE_PRIVATE);
		sortMode = pref.getInt("pref_sort", FootprintConstant.SORT_MODE_DATE);

		mDbManager = FootprintManager.getInstance(getApplicationContext());
		mPanelHost = getTabHost();
		ArrayList<Category> categories = mDbManager.getAllCategory();
		// Putting the all category first makes tab 0 the all tab, which updateEmptyText relies on.
		categories.add(0, Category.getAllCategory(this));
		curCategory = categories.get(0);
		for (Category c : categories) {
			mPanelHost.addTab(mPanelHost.newTabSpec(c.mKeyword)
					.setIndicator(c.mName, FootprintUtils.getTabCategoryIcon(this, c.mKeyword),
							FootprintUtils.getInverseCategory(this, c.mKeyword),
							FootprintUtils.getCategoryOverlayIcon(this, c.mKeyword))
					.setContent(new TabSwitchHost.TabContentFactory() {
						// Every tab shows the same list; a tab switch filters it again.
						public View createTabContent(String tag) {
							// Inflated only for whichever tab asks first. The code after the loop
							// uses mListView, so it depends on the host having built a tab's
							// content while the tabs were added.
							if (mListContentView == null) {
								mListContentView = LayoutInflater.from(ListModeActivity.this).inflate(R.layout.listmode_view, null);
								mListView = (HtcListView) mListContentView.findViewById(android.R.id.list);
								mEmptyView = mListContentView.findViewById(android.R.id.empty);
								mEmptyText = (TextView) mListContentView.findViewById(R.id.empty_text);
							}
							return mListContentView;
						}
					}));
		}
		mPanelHost.setTabHintEnabled(true);
		mPanelHost.setOnTabChangedListener(new TabSwitchHost.OnTabChangeSpecialListener() {
			public void onTabChanged(String tabId) {
				// When no stored category matches the tab id, the all category is used.
				Category c = mDbManager.findCategory(tabId);
				setCategory(c != null ? c : Category.getAllCategory(ListModeActivity.this));
			}

			public void onTabBeforeChange(String nextTabId) {
				// The title stays blank during the switch; onTabChanged then sets the new name
				// through setCategory.
				setTitleText("");
			}
		});

		mStorageUtil = new StorageUtil(getApplicationContext());
		mStorageUtil.setOnChangeStorageListener(new StorageUtil.OnChangeStorageListener() {
			public void onStorageChanged(int statusCode) {
				// Status codes above STATUS_MOUNTED restart the app through the reset intent;
				// mounted or lower codes only reload the list.
				if (statusCode > StorageUtil.STATUS_MOUNTED)
					startActivity(FootprintUtils.getResetIntent());
				else
					requery();
			}
		});
		mDbSyncObserver = new ContentObserver(new Handler()) {
			public void onChange(boolean selfChange) {
				requery();
			}
		};
		// Unregistered in onDestroy. While registered, a replaced database reloads the current
		// tab.
		getContentResolver().registerContentObserver(FootprintConstant.DB_Replace_URI, false, mDbSyncObserver);

		// This first query runs on the main thread and is passed to the constructor, so it
		// bypasses the adapter's changeCursor. The visibility and sections are therefore set by
		// hand below.
		Cursor cursor = mDbManager.findFootprintCursorByCategory(curCategory.mKeyword, getSortMode(), 0);
		mAdapter = new ListModeAdapter(this, R.layout.listmode_item, cursor);
		mFilter = mAdapter.getFilter();
		mListView.setAdapter(mAdapter);
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(this);
		// The adapter also takes the list's scrap-heap callbacks, so it can clear row images.
		mListView.setRecyclerListener(mAdapter);
		registerForContextMenu(mListView);
		setTitleText(curCategory.mName);
		updateEmptyText();
		// moveToFirst returns false for an empty cursor, so an empty category shows the empty view
		// instead of the list.
		setListViewVisibility(cursor.moveToFirst());
		mAdapter.updateSections(cursor);
		onReady();
	}

	/**
	 * On the first launch, the preset footprints of the customization settings are announced.
	 */
	private void onReady() {
		// The static flag is checked first, so the stored setting is read only while it is set.
		// The stored flag is cleared before the thread starts, so a failure while reading the data
		// does not leave it set.
		if (SettingInfo.firstLaunchFlag) {
			SettingInfo setting = SettingInfo.getInstance(getApplicationContext());
			if (setting.isFirstLaunch()) {
				setting.setFirstLaunch(false);
				// The customization data is read off the main thread. The broadcast goes out only
				// when that data holds at least one footprint.
				new Thread() {
					public void run() {
						ArrayList<Footprint> datalist = FootprintUtils.getCustomizationData(getApplicationContext());
						if (datalist.size() > 0) {
							sendBroadcast(new Intent(FootprintConstant.APP_LAUNCH_PRESET));
						}
					}
				}.start();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mStorageUtil is null when onCreate left early for a missing SD card, hence the checks
		// here and in onPause.
		if (mStorageUtil != null)
			mStorageUtil.startStorageUtil();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mStorageUtil != null)
			mStorageUtil.closeStorageUtil();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mAdapter is assigned last in onCreate, so null means the early SD-card exit, and nothing
		// below was set up.
		if (mAdapter == null)
			return;
		getContentResolver().unregisterContentObserver(mDbSyncObserver);
		unregisterForContextMenu(mListView);
		mListView.setAdapter(null);
		if (mAdapter.getCursor() != null)
			mAdapter.getCursor().close();
		mPanelHost.setOnTabChangedListener(null);
		mPanelHost.clearAllTabs();
		// Drops the thumbnails that bindView cached under this screen's TAG.
		FootprintImageManager.getInstance().clearCache(TAG);
	}

	/**
	 * The SQL order of the list: by name, ignoring case, or newest first.
	 */
	String getSortMode() {
		return sortMode == FootprintConstant.SORT_MODE_NAME ? FootprintConstant.SORT_STRING_NAME
				: FootprintConstant.SORT_STRING_DATE;
	}

	public void requery() {
		// Keyword k with order O becomes "k,O", and the adapter splits it at the first comma.
		// Filtering is asynchronous, so the list changes later, in changeCursor.
		if (mFilter != null)
			mFilter.filter(curCategory.mKeyword + "," + getSortMode());
	}

	private void setCategory(Category category) {
		// curCategory must be set before requery, which reads its keyword.
		curCategory = category;
		setTitleText(category.mName);
		updateEmptyText();
		requery();
	}

	private void setTitleText(String title) {
		((TextView) findViewById(R.id.tabhost_title)).setText(title);
		((TextView) findViewById(R.id.tabhost_title_shadow)).setText(title);
	}

	private void updateEmptyText() {
		// Tab 0 is the all tab, so it gets the general empty message; any other tab gets the
		// per-category one.
		mEmptyText.setText(mPanelHost.getCurrentTab() == 0 ? R.string.text_no_footprints
				: R.string.text_no_footprints_in_category);
	}

	private void setListViewVisibility(boolean hasItems) {
		mListView.setVisibility(hasItems ? View.VISIBLE : View.GONE);
		mEmptyView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onItemClick(HtcAdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent("com.htc.android.footprints.activity.FootprintDetailViewActivity");
		// The detail screen receives a new Footprint built from the row, plus the category, the
		// SQL order and the index that produced that row.
		intent.putExtra("DATA", mAdapter.getFootprint(position));
		intent.putExtra("EXTRA_CATEGORY", curCategory.mKeyword);
		intent.putExtra("EXTRA_SORT_BY", getSortMode());
		intent.putExtra("EXTRA_ITEM_IDX", position);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SHOW_ON_MAP, 0, R.string.show_on_map).setIcon(R.drawable.ic_menu_show_on_map);
		menu.add(Menu.NONE, MENU_SORT, 1, R.string.text_sort).setIcon(33686734);
		menu.add(Menu.NONE, MENU_DELETE, 2, R.string.text_menu_delete_footprints);
		menu.add(Menu.NONE, MENU_IMPORT, 3, R.string.text_import).setIcon(R.drawable.ic_menu_import);
		menu.add(Menu.NONE, MENU_EXPORT, 4, R.string.text_export).setIcon(R.drawable.ic_menu_export);
		menu.add(Menu.NONE, MENU_SETTINGS, 5, R.string.text_settings);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only import and settings make sense for an empty tab.
		boolean hasItems = !mAdapter.isEmpty();
		menu.findItem(MENU_SHOW_ON_MAP).setVisible(hasItems);
		menu.findItem(MENU_SORT).setVisible(hasItems);
		menu.findItem(MENU_DELETE).setVisible(hasItems);
		menu.findItem(MENU_EXPORT).setVisible(hasItems);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SHOW_ON_MAP:
			Intent map = new Intent("com.htc.android.footprints.activity.WrapShowOnMapActivity");
			map.putExtra("tab_index", mPanelHost.getCurrentTab());
			// The rows in view that have a position are what the map fits itself to.
			ArrayList<Footprint> display = new ArrayList<Footprint>();
			// Example: rows 3 to 7 in view give at most five footprints. Rows without data, or
			// with an mAccuracy of 0 or below, are left out, and the start is clamped at 0.
			for (int i = Math.max(0, mListView.getFirstVisiblePosition()); i <= mListView.getLastVisiblePosition(); i++) {
				Footprint f = mAdapter.getFootprint(i);
				if (f != null && f.mAccuracy > 0)
					display.add(f);
			}
			map.putParcelableArrayListExtra("display", display);
			startActivity(map);
			break;
		case MENU_SORT:
			showDialog(SORT_DIALOG);
			break;
		case MENU_DELETE:
			Intent delete = new Intent(this, DeleteFootprintsActivity.class);
			delete.putExtra("EXTRA_CATEGORY", curCategory.mKeyword);
			// The delete screen gets the sort index, not the SQL string. Its result reloads the
			// list in onActivityResult.
			delete.putExtra("EXTRA_SORT_MODE", sortMode);
			delete.putExtra("EXTRA_CACHE_TAG", TAG);
			startActivityForResult(delete, REQUEST_DELETE_FOOTPRINTS);
			break;
		case MENU_IMPORT:
			showDialog(IMPORT_TYPE_DIALOG);
			break;
		case MENU_EXPORT:
			showDialog(EXPORT_DIALOG);
			break;
		case MENU_SETTINGS:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		}
		return true;
	}

	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("EXTRA_CATEGORY", curCategory.mKeyword);
		intent.putExtra("EXTRA_SORT_MODE", sortMode);
		intent.putExtra("EXTRA_CACHE_TAG", TAG);
		startActivity(intent);
		// Starts its own search screen with the current tab and order, then returns false.
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (menuInfo instanceof HtcAdapterView.AdapterContextMenuInfo) {
			// The long-pressed row becomes a new Footprint, and its name is shown as the header.
			Footprint footprint = mAdapter.getFootprint(((HtcAdapterView.AdapterContextMenuInfo) menuInfo).position);
			menu.setHeaderIcon(R.drawable.ic_dialog_menu_generic);
			menu.setHeaderTitle(footprint.mName);
			menu.add(Menu.NONE, CONTEXT_MENU_EDIT, 0, R.string.text_edit);
			menu.add(Menu.NONE, CONTEXT_MENU_DELETE, 1, R.string.text_delete);
			menu.add(Menu.NONE, CONTEXT_MENU_EXPORT, 2, R.string.text_export);
			menu.add(Menu.NONE, CONTEXT_MENU_SAVE_AS, 3, R.string.text_save_as_contacts);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (!(item.getMenuInfo() instanceof HtcAdapterView.AdapterContextMenuInfo))
			return false;
		// Declared final so the dialog listeners below can use it after this method returns.
		final Footprint footprint = mAdapter.getFootprint(((HtcAdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		switch (item.getItemId()) {
		case CONTEXT_MENU_EDIT:
			Intent edit = new Intent("com.htc.android.footprints.activity.FootprintDetailEditActivity");
			edit.putExtra("DATA", footprint);
			startActivity(edit);
			break;
		case CONTEXT_MENU_DELETE:
			DialogFactory.getDeleteDialog(this, footprint, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					FootprintUtils.deleteFootprint(getApplicationContext(), footprint);
				}
			}).show();
			break;
		case CONTEXT_MENU_EXPORT:
			DialogFactory.getSingleExportDialog(this, footprint, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Without room for one exported footprint, the dialog stays open. With room,
					// it closes, even when a nameless footprint is not exported.
					if (FootprintUtils.isStorageEnough(ListModeActivity.this, FootprintConstant.EXPORT_UNIT_SIZE)) {
						if (!TextUtils.isEmpty(footprint.mName)) {
							// doExport runs before showDialog because preparing the progress
							// dialog attaches it to mExportFacade.
							getExportFacade().doExport(ListModeActivity.this, null, footprint);
							showDialog(EXPORT_PROGRESS_DIALOG);
						}
						dialog.dismiss();
					}
				}
			}).show();
			break;
		case CONTEXT_MENU_SAVE_AS:
			FootprintUtils.saveAsContacts(getApplicationContext(), footprint);
			break;
		}
		return true;
	}

	/**
	 * Created by the first export and reused after that. The progress and success dialogs read
	 * this field, so they assume an export has already created it.
	 */
	private ExportFacade getExportFacade() {
		if (mExportFacade == null)
			mExportFacade = new ExportFacade();
		return mExportFacade;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and kept. Anything that changes between shows is
		// set in onPrepareDialog instead.
		switch (id) {
		case NO_INTERNAL_STORAGE_DIALOG:
			return DialogFactory.getNoInternalStorageDialog(this);
		case SORT_DIALOG:
			return new HtcAlertDialog.Builder(this).setTitle(R.string.sort_by).setIcon(R.drawable.ic_dialog_menu_generic)
					.setNegativeButton(R.string.text_cancel, null)
					.setSingleChoiceItems(R.array.sort_by_item, sortMode, new SortModeDialogListener(this)).create();
		case IMPORT_TYPE_DIALOG:
			return DialogFactory.getImportTypeDialog(this, new PhotoSourceDialogListener(this));
		case IMPORT_PROGRESS_DIALOG:
			return DialogFactory.getImportProgressDialog(this, mImportFacade, id);
		case EXPORT_DIALOG:
			return DialogFactory.getExportDialog(this);
		case EXPORT_PROGRESS_DIALOG:
			return DialogFactory.getExportProgressDialog(this);
		case EXPORT_SUCCESS_DIALOG:
			return DialogFactory.getExportSuccessDialog(this);
		case PHOTO_PICKER_NOT_FOUND_DIALOG:
			return DialogFactory.getPhotoPickerNotFoundDialog(this);
		case FILE_PICKER_NOT_FOUND_DIALOG:
			return DialogFactory.getFilePickerNotFoundDialog(this);
		case SET_AS_FOOTPRINT_NOT_FOUND_DIALOG:
			return DialogFactory.getSetAsFootprintsNotFoundDialog(this);
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case EXPORT_DIALOG:
			// The tab's footprints go into one file named after its category, with its index.
			mExportPath = KMLUtil.getDirectory() + File.separator + FootprintUtils.getExportedFileName(this, curCategory) + ".kmz";
			HtcAlertDialog exportDialog = (HtcAlertDialog) dialog;
			exportDialog.setMessage(String.format(getString(R.string.msg_export_to), mExportPath));
			exportDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					Footprint[] footprints = mAdapter.getFootprints();
					// The space needed grows with the count: 12 footprints need 12 times
					// EXPORT_UNIT_SIZE. When that is short, nothing is exported.
					if (FootprintUtils.isStorageEnough(ListModeActivity.this, FootprintConstant.EXPORT_UNIT_SIZE * footprints.length)) {
						getExportFacade().doExport(ListModeActivity.this, mExportPath, footprints);
						showDialog(EXPORT_PROGRESS_DIALOG);
					}
				}
			});
			break;
		case EXPORT_PROGRESS_DIALOG:
			// Links the progress dialog to the running export's facade and passes it the success
			// dialog's id. The listener is attached only once a facade exists.
			DialogFactory.prepareExportProgressDialog((ExportDialog) dialog, mExportFacade, EXPORT_SUCCESS_DIALOG);
			if (mExportFacade != null)
				mExportFacade.setOnExportingListener((ExportDialog) dialog);
			break;
		case EXPORT_SUCCESS_DIALOG:
			DialogFactory.prepareExportSuccessDialog((HtcAlertDialog) dialog, mExportFacade);
			break;
		}
	}

	/**
	 * Opens the album to pick a photo that becomes a new footprint.
	 */
	void doPickPhotoAction() {
		try {
			// A missing picker app is reported in a dialog rather than crashing the screen.
			startActivityForResult(new Intent(FootprintConstant.ACTION_PICK_ITEM), REQUEST_PICK_PHOTO);
		} catch (ActivityNotFoundException e) {
			showDialog(PHOTO_PICKER_NOT_FOUND_DIALOG);
		}
	}

	/**
	 * Opens a file picker for a KML, KMZ or FDB file to import.
	 */
	void doFilePickerAction() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// The picker is not narrowed by type, so any path it returns goes to the import.
		intent.setType("*/*");
		try {
			startActivityForResult(intent, REQUEST_PICK_FILE);
		} catch (ActivityNotFoundException e) {
			showDialog(FILE_PICKER_NOT_FOUND_DIALOG);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// && binds before ||, so any non-OK result returns. Missing data also returns for every
		// request except the delete one, whose OK result reloads the list even without data.
		if (resultCode != Activity.RESULT_OK || data == null && requestCode != REQUEST_DELETE_FOOTPRINTS)
			return;
		switch (requestCode) {
		case REQUEST_PICK_PHOTO:
			// setAsFootprint returns without action when the path cannot be resolved.
			setAsFootprint(FootprintUtils.getPath(this, data.getData()));
			break;
		case REQUEST_PICK_FILE:
			String path = FootprintUtils.getPath(this, data.getData());
			if (path != null) {
				// A new facade is created for each import. The duplication answers below go to
				// this one, so they assume an import was started here.
				mImportFacade = new ImportFacade();
				mImportFacade.doImport(this, new File(path));
				showDialog(IMPORT_PROGRESS_DIALOG);
			}
			break;
		case REQUEST_IMPORT_DUPLICATION:
			if (data.getBooleanExtra("isCancelImport", false)) {
				mImportFacade.cancel();
			} else {
				boolean all = data.getBooleanExtra("isApplyAll", false);
				// Only an isOverwrite of 1 overwrites; the default 2 and any other value skip.
				// isApplyAll picks the all variant over the once variant.
				if (data.getIntExtra("isOverwrite", 2) == 1) {
					if (all) mImportFacade.overwriteAll();
					else mImportFacade.overwriteOnce();
				} else {
					if (all) mImportFacade.skipAll();
					else mImportFacade.skipOnce();
				}
			}
			break;
		case REQUEST_DELETE_FOOTPRINTS:
			requery();
			break;
		}
	}

	/**
	 * The picked photo, with its EXIF position, opens in the editor as a new footprint.
	 */
	private void setAsFootprint(String path) {
		if (path == null)
			return;
		// The photo is scaled for 400 by 300 before it goes into the intent for the editor.
		Bitmap photo = FootprintImageManager.getInstance().getScaledImage(new File(path), this, 400, 300, true, 4);
		try {
			startActivity(FootprintUtils.getSetAsFootprintIntent(this, photo, path, curCategory.mKeyword));
		} catch (ActivityNotFoundException e) {
			showDialog(SET_AS_FOOTPRINT_NOT_FOUND_DIALOG);
		}
	}

	protected class ListModeAdapter extends ResourceCursorAdapter implements HtcAbsListView.RecyclerListener, SectionIndexer {
		private final FootprintImageManager imageManager = FootprintImageManager.getInstance();
		/**
		 * Fallback label used when a row has no short_date. The row text and the date sections
		 * both use it, so they match.
		 */
		private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
		private final ArrayList<String> sectionList = new ArrayList<String>();
		/**
		 * Maps a section index to the list position of that section's first row.
		 */
		private final Map<Integer, Integer> sectionIndex2PositionIndex = new HashMap<Integer, Integer>();
		/**
		 * One object refilled by every bindView call, so binding allocates no Footprint.
		 * getFootprint builds new objects because its results leave the adapter.
		 */
		private final Footprint reuseFootprint = new Footprint();

		ListModeAdapter(Context context, int layout, Cursor cursor) {
			super(context, layout, cursor);
		}

		/**
		 * The constraint is "<category keyword>,<sort order>"; without a sort part the current
		 * order is used.
		 */
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// Example: "k" without a comma queries keyword "k" in the current order, and null
			// gives an empty keyword. Only the first comma splits, so the order may contain commas
			// but the keyword may not.
			String text = constraint == null ? "" : constraint.toString();
			int comma = text.indexOf(',');
			String keyword = comma < 0 ? text : text.substring(0, comma);
			String sort = comma < 0 ? getSortMode() : text.substring(comma + 1);
			return mDbManager.findFootprintCursorByCategory(keyword, sort, 0);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// Runs before super.changeCursor, which swaps the cursor in and closes the old one, so
			// the empty view and sections follow the new rows. A null cursor leaves both as they
			// were.
			if (cursor != null) {
				setListViewVisibility(cursor.moveToFirst());
				updateSections(cursor);
			}
			super.changeCursor(cursor);
		}

		/** A change of the data queries again, so the list and its empty view follow it. */
		@Override
		protected void onContentChanged() {
			// Instead of the default reload, this queries again through the filter for the current
			// tab and order.
			requery();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			// The holder saves the view lookups, so bindView only reads the tag.
			ItemViewHolder holder = new ItemViewHolder();
			holder.iconView = (ImageView) view.findViewById(R.id.img_icon);
			holder.title = (TextView) view.findViewById(R.id.text_title);
			holder.address = (TextView) view.findViewById(R.id.text_address);
			holder.time = (TextView) view.findViewById(R.id.text_create_time);
			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			FootprintManager.fillDataFromCursor(reuseFootprint, cursor);
			ViewGroup.LayoutParams size = holder.iconView.getLayoutParams();
			// The thumbnail is sized to the icon view's layout size and cached under TAG. Without
			// one, the placeholder image is shown.
			Drawable photo = imageManager.getScaledFastImage(TAG, reuseFootprint.mPicPath, size.width, size.height);
			if (photo != null)
				holder.iconView.setImageDrawable(photo);
			else
				holder.iconView.setImageResource(R.drawable.photo_not_available_small);
			holder.title.setText(reuseFootprint.mName == null ? "" : reuseFootprint.mName);
			holder.address.setText(reuseFootprint.mAddr == null ? "" : reuseFootprint.mAddr);
			// The stored short date is used when present; otherwise create_time is formatted as
			// MM/dd/yy.
			holder.time.setText(!TextUtils.isEmpty(reuseFootprint.mShortDate) ? reuseFootprint.mShortDate
					: dateFormat.format(new Date(reuseFootprint.mCreateTime)));
		}

		public void onMovedToScrapHeap(View view) {
			((ItemViewHolder) view.getTag()).iconView.setImageDrawable(null);
		}

		public Footprint getFootprint(int position) {
			// getItem gives the cursor moved to that row, or null when there is none.
			Cursor c = (Cursor) getItem(position);
			if (c == null)
				return null;
			Footprint f = new Footprint();
			FootprintManager.fillDataFromCursor(f, c);
			return f;
		}

		public Footprint[] getFootprints() {
			Footprint[] result = new Footprint[getCount()];
			for (int i = 0; i < result.length; i++)
				result[i] = getFootprint(i);
			return result;
		}

		/**
		 * A section per first letter when sorted by name, per date when sorted by date.
		 */
		void updateSections(Cursor cursor) {
			// Tells the fast scroller to fetch the sections again.
			mListView.setFastScrollSectionsDirty();
			sectionList.clear();
			sectionIndex2PositionIndex.clear();
			int name = cursor.getColumnIndexOrThrow("name");
			int date = cursor.getColumnIndexOrThrow("short_date");
			int time = cursor.getColumnIndexOrThrow("create_time");
			String last = null;
			// Walks every row until moveToPosition fails past the end, opening a section whenever
			// the label differs from the previous one. Example by name: "apple", "Avocado",
			// "banana" give labels A, A, B, so the sections are [A, B], mapped to positions 0 and
			// 2.
			for (int position = 0; cursor.moveToPosition(position); position++) {
				String label;
				// The labels follow the sortMode field, not the order string carried in the filter
				// constraint.
				if (sortMode == FootprintConstant.SORT_MODE_DATE) {
					label = cursor.getString(date);
					if (TextUtils.isEmpty(label))
						label = dateFormat.format(new Date(cursor.getLong(time)));
				} else {
					label = cursor.getString(name);
					if (TextUtils.isEmpty(label))
						continue;
					label = label.substring(0, 1).toUpperCase();
				}
				if (!label.equals(last)) {
					last = label;
					sectionIndex2PositionIndex.put(sectionList.size(), position);
					sectionList.add(label);
				}
			}
		}

		public int getPositionForSection(int section) {
			Integer position = sectionIndex2PositionIndex.get(section);
			// An unknown section scrolls to the top.
			return position == null ? 0 : position;
		}

		public int getSectionForPosition(int position) {
			// Every position reports section 0.
			return 0;
		}

		public Object[] getSections() {
			// With no rows, a single blank section is returned, so the array is never empty.
			return sectionList.size() > 0 ? sectionList.toArray() : new String[] { " " };
		}
	}

	/**
	 * Stored as each row view's tag by newView. For every row, shouldDrawOnThis answers true and
	 * shouldSeparate answers false.
	 */
	private static class ItemViewHolder implements HtcListItemSeparable {
		ImageView iconView;
		TextView title;
		TextView address;
		TextView time;

		public boolean shouldDrawOnThis() {
			return true;
		}

		public boolean shouldSeparate(Object item) {
			return false;
		}
	}
}
