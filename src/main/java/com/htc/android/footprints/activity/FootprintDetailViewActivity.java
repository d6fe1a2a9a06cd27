/*
 * Reads a footprint from the DATA extra and builds the detail screen in updateView, inflating each
 * optional panel from its ViewStub on first use and hiding those with nothing to show. The options
 * menu edits, deletes, exports, maps or saves the footprint as a contact; the delete and export
 * listeners call back into mFootprint, doExport and showDialog. After the editor returns, the
 * footprint is reloaded by id and updateView runs again, so it must cope with panels that already
 * exist.
 */
package com.htc.android.footprints.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.htc.android.footprints.R;
import com.htc.android.footprints.dialog.DialogFactory;
import com.htc.android.footprints.dialog.ExportDialog;
import com.htc.android.footprints.export.ExportFacade;
import com.htc.android.footprints.kml.KMLUtil;
import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.utils.camera.FootprintImageManager;
import com.htc.android.footprints.view.MediaControlPanelViewMode;
import com.htc.android.footprints.vo.Footprint;
import com.htc.widget.HtcAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One footprint: its photo, name, category, date and rating, then a panel for each field that is
 * not empty. The phone, web and address panels hand their value to the dialer, the browser and
 * the maps app.
 */
public class FootprintDetailViewActivity extends Activity {

	/**
	 * Item ids of the options menu, matched in onOptionsItemSelected and onPrepareOptionsMenu.
	 */
	private static final int MENU_EDIT = 0;
	private static final int MENU_DELETE = 1;
	private static final int MENU_EXPORT = 2;
	private static final int MENU_FIND_ON_MAP = 3;
	private static final int MENU_SAVE_AS_CONTACT = 4;

	/**
	 * Package-visible so ExportFootprintClickListener can show the progress dialog.
	 */
	static final int EXPORT_PROGRESS_DIALOG = 3;
	private static final int EXPORT_SUCCESS_DIALOG = 4;

	private static final int REQUEST_EDIT = 1;

	/**
	 * Replaced by a fresh copy from FootprintManager after each edit.
	 */
	Footprint mFootprint;
	/**
	 * Created on the first export and kept for the progress and success dialogs.
	 */
	private ExportFacade exportFacade;
	/**
	 * Null unless the footprint has audio, which is why onPause checks it.
	 */
	private MediaControlPanelViewMode mMediaPanel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.footprint_detail_view);
		mFootprint = getIntent().getParcelableExtra("DATA");
		updateView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMediaPanel != null)
			mMediaPanel.closeMediaPanel();
	}

	private void updateView() {
		Footprint f = mFootprint;
		((TextView) findViewById(R.id.title)).setText(f.mName);
		Bitmap photo = FootprintImageManager.getInstance().getScaledImage(TextUtils.isEmpty(f.mPicPath) ? null : new File(f.mPicPath),
				this, getResources().getDimensionPixelSize(R.dimen.detail_image_width),
				getResources().getDimensionPixelSize(R.dimen.detail_image_height), true, 1);
		((ImageView) findViewById(R.id.photo)).setImageBitmap(photo);
		((ImageView) findViewById(R.id.category_icon)).setImageDrawable(FootprintUtils.getCategoryIcon(this, f.mCategory));
		((TextView) findViewById(R.id.category_data)).setText(FootprintUtils.getCategoryName(this, f.mCategory));
		((TextView) findViewById(R.id.create_date)).setText(
				new SimpleDateFormat(getString(R.string.time_format_detail)).format(new Date(f.mCreateTime)));
		((RatingBar) findViewById(R.id.rating_star)).setRating(f.mRate);

		// Tracks whether any optional panel is visible; if none is, the empty frame is shown
		// instead.
		boolean shown = false;
		// The address is URL-encoded into a geo query, e.g. Main St 1 gives
		// geo:0,0?q=Main%20St%201; a null address encodes as empty, and showPanel then hides the
		// panel.
		shown |= showPanel(R.id.stub_address_panel, R.id.address_panel, R.id.btn_address, f.mAddr,
				"geo:0,0?q=" + Uri.encode(f.mAddr == null ? "" : f.mAddr), Intent.ACTION_VIEW);
		shown |= showPanel(R.id.stub_phone_panel, R.id.phone_panel, R.id.text_phone, f.mTel, "tel:" + f.mTel, Intent.ACTION_DIAL);
		String site = f.mSite == null || f.mSite.contains("://") ? f.mSite : "http://" + f.mSite;
		shown |= showPanel(R.id.stub_web_panel, R.id.web_panel, R.id.text_web, f.mSite, site, Intent.ACTION_VIEW);
		if (FootprintUtils.checkAudioData(f)) {
			View media = panel(R.id.stub_media_panel, R.id.media_panel);
			mMediaPanel = (MediaControlPanelViewMode) media.findViewById(R.id.play_item);
			mMediaPanel.setAudioData(f);
			shown = true;
		} else {
			hide(R.id.media_panel);
		}
		// The location and map panels appear only when mAccuracy is above 0.
		if (f.mAccuracy > 0) {
			View location = panel(R.id.stub_location_panel, R.id.location_panel);
			((TextView) location.findViewById(R.id.text_location)).setText(
					FootprintUtils.getFormattedLat(f.mLatitude) + "\n" + FootprintUtils.getFormattedLon(f.mLongitude));
			panel(R.id.stub_map_panel, R.id.map_panel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					findOnMap();
				}
			});
			shown = true;
		} else {
			hide(R.id.location_panel);
			hide(R.id.map_panel);
		}
		if (!TextUtils.isEmpty(f.mComment)) {
			((TextView) panel(R.id.stub_notes_frame, R.id.notes_frame).findViewById(R.id.notes)).setText(f.mComment);
			shown = true;
		} else {
			hide(R.id.notes_frame);
		}
		if (shown)
			hide(R.id.empty_frame);
		else
			panel(R.id.stub_empty_frame, R.id.empty_frame);
	}

	/**
	 * The panel of a field that has a value; a tap starts the intent for it.
	 */
	private boolean showPanel(int stubId, int panelId, int textId, String value, final String uri, final String action) {
		// An empty value hides a panel that an earlier updateView may have shown.
		if (TextUtils.isEmpty(value)) {
			hide(panelId);
			return false;
		}
		View panel = panel(stubId, panelId);
		((TextView) panel.findViewById(textId)).setText(value);
		// Each rebuild sets a new listener, so a tap uses the current value.
		panel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(action, Uri.parse(uri)));
			}
		});
		return true;
	}

	/**
	 * The panel is looked up first because a stub can be inflated only once and leaves the layout
	 * afterwards.
	 */
	private View panel(int stubId, int panelId) {
		View panel = findViewById(panelId);
		if (panel == null)
			panel = ((ViewStub) findViewById(stubId)).inflate();
		panel.setVisibility(View.VISIBLE);
		return panel;
	}

	/**
	 * A stub never inflated has nothing to hide.
	 */
	private void hide(int panelId) {
		View panel = findViewById(panelId);
		if (panel != null)
			panel.setVisibility(View.GONE);
	}

	private void findOnMap() {
		// The map screen is started by action string with the footprint as its target.
		Intent intent = new Intent("com.htc.android.footprints.activity.WrapShowOnMapActivity");
		intent.putExtra("target", mFootprint);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_EDIT, 0, R.string.text_edit).setIcon(R.drawable.ic_menu_edit);
		menu.add(Menu.NONE, MENU_DELETE, 1, R.string.text_delete).setIcon(android.R.drawable.ic_menu_delete);
		menu.add(Menu.NONE, MENU_EXPORT, 2, R.string.text_export).setIcon(R.drawable.ic_menu_export);
		menu.add(Menu.NONE, MENU_FIND_ON_MAP, 3, R.string.text_find_on_map).setIcon(R.drawable.ic_menu_find_on_map);
		menu.add(Menu.NONE, MENU_SAVE_AS_CONTACT, 4, R.string.text_save_as_contacts).setIcon(R.drawable.icon_menu_save_as_contact);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Find on map is hidden while the footprint has no position.
		menu.findItem(MENU_FIND_ON_MAP).setVisible(mFootprint.mAccuracy > 0);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EDIT:
			// Edit is started for a result so onActivityResult can refresh or close this screen.
			Intent edit = new Intent("com.htc.android.footprints.activity.FootprintDetailEditActivity");
			edit.putExtra("DATA", mFootprint);
			startActivityForResult(edit, REQUEST_EDIT);
			break;
		case MENU_DELETE:
			DialogFactory.getDeleteDialog(this, mFootprint, new DeleteViewedFootprintClickListener(this)).show();
			break;
		case MENU_EXPORT:
			DialogFactory.getSingleExportDialog(this, mFootprint, new ExportFootprintClickListener(this)).show();
			break;
		case MENU_FIND_ON_MAP:
			findOnMap();
			break;
		case MENU_SAVE_AS_CONTACT:
			FootprintUtils.saveAsContacts(this, mFootprint);
			break;
		}
		return true;
	}

	/**
	 * After an edit the screen shows the saved footprint; after a delete from the editor it closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_EDIT)
			return;
		// Any other result, cancel included, reloads the footprint by id and rebuilds the view.
		if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("EXTRA_DELETE_FROM_EDIT", false)) {
			finish();
		} else {
			mFootprint = FootprintManager.getInstance(this).getFootprintById(mFootprint.getID());
			updateView();
		}
	}

	void doExport(String fileName, Footprint footprint) {
		// One facade is reused for all exports from this screen.
		if (exportFacade == null)
			exportFacade = new ExportFacade();
		exportFacade.doExport(this, KMLUtil.getOutputFile(fileName), footprint);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case EXPORT_PROGRESS_DIALOG:
			return DialogFactory.getExportProgressDialog(this);
		case EXPORT_SUCCESS_DIALOG:
			return DialogFactory.getExportSuccessDialog(this);
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case EXPORT_PROGRESS_DIALOG:
			// The progress dialog is prepared on each show and, once an export exists, receives
			// its progress.
			DialogFactory.prepareExportProgressDialog((ExportDialog) dialog, exportFacade, EXPORT_SUCCESS_DIALOG);
			if (exportFacade != null)
				exportFacade.setOnExportingListener((ExportDialog) dialog);
			break;
		case EXPORT_SUCCESS_DIALOG:
			DialogFactory.prepareExportSuccessDialog((HtcAlertDialog) dialog, exportFacade);
			break;
		}
	}
}
