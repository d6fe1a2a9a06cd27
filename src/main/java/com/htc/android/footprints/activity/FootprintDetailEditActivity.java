/*
 * Loads a footprint from the launching intent, or builds a new one from a shared photo, fills the
 * form with it and binds to the location agent service so a position can be searched for. The
 * service connection registers a callback whose updates are moved onto the UI thread and passed
 * through updateStatus and onGpsFix into setLocation. setLocation writes coordinates in millionths
 * of a degree, plus their source, into mFootprint and redraws the panel. A search asked for before
 * the service is bound is remembered in mNeedTracking and started on connection. The listener
 * classes of this package read and change mFootprint, mService, mFixLocation and the flags
 * directly. doSaveFootprint copies the form back, stores the footprint and finishes.
 */
package com.htc.android.footprints.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.htc.android.footprints.ILocationAgentCallback;
import com.htc.android.footprints.ILocationAgentService;
import com.htc.android.footprints.R;
import com.htc.android.footprints.dialog.ButtonDialog;
import com.htc.android.footprints.dialog.DialogFactory;
import com.htc.android.footprints.dialog.VoiceRecordDialog;
import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.service.LocationAgentService;
import com.htc.android.footprints.utils.FootprintConstant;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.utils.SettingInfo;
import com.htc.android.footprints.utils.TitleGenerator;
import com.htc.android.footprints.utils.camera.FootprintImageManager;
import com.htc.android.footprints.view.MediaControlPanelEditMode;
import com.htc.android.footprints.vo.Category;
import com.htc.android.footprints.vo.Footprint;
import com.htc.widget.HtcAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Edits a footprint, or a new one made from a photo: its fields, category, photo, voice memo and
 * position, which comes from the GPS, the location picker or typed coordinates.
 */
public class FootprintDetailEditActivity extends Activity {
	private static final String TAG = "FootprintDetailEditActivity";

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog;
	 * LOCATION_PICKER_NOT_FOUND_DIALOG is package-visible, unlike the rest.
	 */
	private static final int PHOTO_SOURCE_DIALOG = 1;
	private static final int RETRIEVE_ADDRESS_DIALOG = 2;
	private static final int LOCATION_DISABLED_DIALOG = 3;
	private static final int SAVE_DIALOG = 4;
	private static final int SELECT_LOCATION_DIALOG = 5;
	static final int LOCATION_PICKER_NOT_FOUND_DIALOG = 6;
	private static final int PHOTO_PICKER_NOT_FOUND_DIALOG = 7;

	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult;
	 * REQUEST_LOCATION_PICKER is package-visible.
	 */
	static final int REQUEST_LOCATION_PICKER = 1;
	private static final int REQUEST_PICK_PHOTO = 2;
	private static final int REQUEST_CAPTURE = 3;
	private static final int REQUEST_EDIT_LOCATION = 4;
	private static final int REQUEST_VOICE_RECORD = 5;

	/**
	 * Item ids of the options menu, matched in onOptionsItemSelected.
	 */
	private static final int MENU_RECAPTURE = 0;
	private static final int MENU_GPS = 1;
	private static final int MENU_EDIT_LOCATION = 2;
	private static final int MENU_RECORD = 3;
	private static final int MENU_DELETE = 4;

	/**
	 * Icons indexed by signal level 0 to 4; updateStatus clamps the reported level into that
	 * range, and startTracking shows index 0.
	 */
	private static final int[] GPS_ICONS = { R.drawable.icon_footprint_gps0_on, R.drawable.icon_footprint_gps1_on,
			R.drawable.icon_footprint_gps2_on, R.drawable.icon_footprint_gps3_on, R.drawable.icon_footprint_gps4_on };

	/**
	 * Position changes are written into this object as soon as they arrive, while the text fields
	 * are copied into it only by doSaveFootprint.
	 */
	Footprint mFootprint;
	ArrayList<Category> categories;
	Button categoryButton;
	/**
	 * Index into categories of the footprint's category; it stays 0 when no keyword matches.
	 */
	int categoryIndex;
	/**
	 * Cleared here when the capture activity returns or cannot be started.
	 */
	boolean isRecaptureRunning;
	/**
	 * Cleared in onActivityResult when the location picker returns, whatever its result.
	 */
	boolean isLocationPickerRunning;
	/**
	 * Set by the delete listener before it finishes the activity, so onPause leaves the media
	 * panel alone.
	 */
	boolean isDelete;
	/**
	 * When true, onResume clears it and starts a new search.
	 */
	boolean gpsUpdateRequired;
	Location mFixNetwork;
	/**
	 * Last GPS fix; null until the first one, which is how onGpsFix tells the first fix apart and
	 * offers the address lookup just once.
	 */
	Location mFixLocation;
	/**
	 * Remote interface of the location agent; null until the service connects and again after it
	 * disconnects.
	 */
	ILocationAgentService mService;
	/**
	 * Built on the first timeout by showStillSearchingDialog and reused afterwards.
	 */
	Dialog stillSearchingDialog;
	View mGpsUpdate;

	private EditText mName;
	private EditText mAddress;
	private EditText mPhone;
	private EditText mWeb;
	private EditText mNotes;
	private RatingBar mRating;
	private ImageView mPhoto;
	private ImageView mLocationStatus;
	private TextView mLocationText;
	private TextView mLatLon;
	private MediaControlPanelEditMode mMediaPanel;
	/**
	 * Generated name of a footprint made from a photo; null for an existing footprint, so
	 * setTitleAndAddress leaves its name alone.
	 */
	private String mDefaultName;
	/**
	 * Set when a search is wanted while mService is still null; onServiceConnected acts on it.
	 */
	private boolean mNeedTracking;

	/**
	 * The callback is registered before any deferred search starts, so status updates from that
	 * search reach this activity.
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ILocationAgentService.Stub.asInterface(service);
			try {
				mService.registerCallback(mCallback);
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
			// A startTracking call made before binding finished runs now.
			if (mNeedTracking)
				startTracking();
		}

		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	/**
	 * Service calls arrive off the UI thread; each is reposted with runOnUiThread because the
	 * handlers touch views.
	 */
	private final ILocationAgentCallback mCallback = new ILocationAgentCallback.Stub() {
		public void onUpdateStatus(final int mode, final int level, final double latitude, final double longitude) {
			runOnUiThread(new Runnable() {
				public void run() {
					updateStatus(mode, level, latitude, longitude);
				}
			});
		}

		public void onLocationChange(final double latitude, final double longitude) {
			runOnUiThread(new Runnable() {
				public void run() {
					onGpsFix(latitude, longitude);
				}
			});
		}

		// Pause and reset notices are ignored by this screen.
		public void onAgentPause() {
		}

		public void resetLocation() {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.footprint_detail_edit);
		findViews();

		Intent intent = getIntent();
		// A photo shared from another app starts a new footprint; otherwise the footprint comes in
		// the DATA extra.
		if (FootprintConstant.ACTION_SET_AS_FOOTPRINTS.equals(intent.getAction())) {
			mFootprint = newFootprintFromPhoto(intent);
		} else {
			mFootprint = intent.getParcelableExtra("DATA");
		}
		// The category index is found by keyword; with duplicate keywords the last match wins.
		categories = FootprintManager.getInstance(this).getAllCategory();
		for (int i = 0; i < categories.size(); i++) {
			if (categories.get(i).mKeyword.equals(mFootprint.mCategory))
				categoryIndex = i;
		}
		showFootprint();
		// A footprint without a position looks for one at once.
		mNeedTracking = mFootprint.mLatitude == 0 && mFootprint.mLongitude == 0;
		// BIND_AUTO_CREATE starts the service if it is not running; the connection then registers
		// mCallback and honours mNeedTracking.
		bindService(new Intent(this, LocationAgentService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * A new footprint from a photo that another app hands over, in the given category and at the
	 * photo's EXIF position when it has one.
	 */
	private Footprint newFootprintFromPhoto(Intent intent) {
		Footprint f = new Footprint();
		f.mCreateTime = System.currentTimeMillis();
		// The generated name is also kept in mDefaultName, so a geocoded title may replace it
		// later.
		mDefaultName = FootprintUtils.getDefaultName(this);
		f.mName = mDefaultName;
		String category = intent.getStringExtra(FootprintConstant.EXTRA_FOOTPRINT_CATEGORY);
		// An empty category, or the keyword of the all-categories entry, leaves the footprint's
		// own default category.
		if (!TextUtils.isEmpty(category) && !category.equals(Category.getAllCategory(this).mKeyword))
			f.mCategory = category;
		// The bitmap is written under its creation time, for example 1234567890123.jpg, in the
		// image directory, and that path becomes the picture.
		Bitmap photo = intent.getParcelableExtra("data");
		if (photo != null) {
			FootprintUtils.touchSDFile();
			String name = f.mCreateTime + ".jpg";
			FootprintImageManager.getInstance().forceWriteToFile(getContentResolver(), photo, name);
			f.setPic(FootprintImageManager.getDirectory() + File.separator + name);
		}
		// Both coordinate strings must be present; each is converted with its ref extra into the
		// footprint's integer form and marked as a GPS position.
		String lat = intent.getStringExtra("GPSLatitude");
		String lon = intent.getStringExtra("GPSLongitude");
		if (lat != null && lon != null) {
			f.mLatitude = FootprintUtils.convertRationalLatLonToInt(lat, intent.getStringExtra("GPSLatitudeRef"));
			f.mLongitude = FootprintUtils.convertRationalLatLonToInt(lon, intent.getStringExtra("GPSLongitudeRef"));
			f.mAccuracy = Footprint.LOCATION_SOURCE_GPS;
		}
		return f;
	}

	private void findViews() {
		mName = (EditText) findViewById(R.id.title);
		// Length filters stop input at the FootprintConstant maxima while typing.
		mName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(FootprintConstant.MAX_FOOTPRINT_NAME_LENGTH) });
		mAddress = (EditText) findViewById(R.id.text_address);
		mAddress.setFilters(new InputFilter[] { new InputFilter.LengthFilter(FootprintConstant.MAX_FOOTPRINT_ADDRESS_LENGTH) });
		mPhone = (EditText) findViewById(R.id.text_phone);
		mPhone.setFilters(new InputFilter[] { new InputFilter.LengthFilter(FootprintConstant.MAX_FOOTPRINT_PHONE_LENGTH) });
		mWeb = (EditText) findViewById(R.id.text_web);
		mWeb.setFilters(new InputFilter[] { new InputFilter.LengthFilter(FootprintConstant.MAX_FOOTPRINT_WEBSITE_LENGTH) });
		mNotes = (EditText) findViewById(R.id.notes);
		mRating = (RatingBar) findViewById(R.id.rating_star);
		mPhoto = (ImageView) findViewById(R.id.photo);
		mPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(PHOTO_SOURCE_DIALOG);
			}
		});
		categoryButton = (Button) findViewById(R.id.button_category);
		categoryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The names are rebuilt on each tap; categoryIndex is preselected and
				// SelectCategoryDialogListener handles the choice.
				String[] names = new String[categories.size()];
				for (int i = 0; i < names.length; i++)
					names[i] = categories.get(i).mName;
				new HtcAlertDialog.Builder(FootprintDetailEditActivity.this).setTitle(R.string.text_category)
						.setIcon(R.drawable.ic_dialog_menu_generic)
						.setSingleChoiceItems(names, categoryIndex, new SelectCategoryDialogListener(FootprintDetailEditActivity.this))
						.setNegativeButton(R.string.text_cancel, null).show();
			}
		});
		mMediaPanel = (MediaControlPanelEditMode) findViewById(R.id.media_control_panel);
		mLocationStatus = (ImageView) findViewById(R.id.location_status);
		mLocationText = (TextView) findViewById(R.id.location_text);
		mLatLon = (TextView) findViewById(R.id.text_lat_lon);
		// Tapping the location row offers a GPS search or manual editing.
		findViewById(R.id.location_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(SELECT_LOCATION_DIALOG);
			}
		});
		mGpsUpdate = findViewById(R.id.gps_update);
		mGpsUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startTracking();
			}
		});
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSaveFootprint();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel finishes without saving, leaving the result at RESULT_CANCELED.
				finish();
			}
		});
	}

	private void showFootprint() {
		Footprint f = mFootprint;
		mName.setText(f.mName);
		mAddress.setText(f.mAddr);
		mPhone.setText(f.mTel);
		mWeb.setText(f.mSite);
		mNotes.setText(f.mComment);
		mRating.setRating(f.mRate);
		// categoryIndex must already be set, as onCreate does before calling this.
		categoryButton.setText(categories.get(categoryIndex).mName);
		((TextView) findViewById(R.id.create_date)).setText(
				new SimpleDateFormat(getString(R.string.time_format_detail)).format(new Date(f.mCreateTime)));
		showPhoto();
		mMediaPanel.setFootprintData(f);
		resetGpsPanel();
	}

	private void showPhoto() {
		// An empty picture path passes a null file to the image manager.
		File file = TextUtils.isEmpty(mFootprint.mPicPath) ? null : new File(mFootprint.mPicPath);
		mPhoto.setImageBitmap(FootprintImageManager.getInstance().getScaledImage(file, this,
				getResources().getDimensionPixelSize(R.dimen.detail_image_width),
				getResources().getDimensionPixelSize(R.dimen.detail_image_height), true, 1));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from the location settings: the search starts again.
		if (gpsUpdateRequired) {
			gpsUpdateRequired = false;
			startTracking();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// After a delete the media panel is not stopped.
		if (!isDelete)
			mMediaPanel.stopMediaControlPanel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any pending title search is stopped; the callback is removed before tracking stops, so
		// the service no longer calls into this activity.
		TitleGenerator.getInstance(this).stopTitleSearch();
		if (mService != null) {
			try {
				mService.removeCallback(mCallback);
				mService.stopTrackingWithoutNotify();
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}
		// Unbinding runs even when mService is null, to match the bindService in onCreate.
		unbindService(mConnection);
	}

	/**
	 * Looks for the position by GPS, with the network position meanwhile; with every location
	 * source off it offers the location settings instead.
	 */
	private void startTracking() {
		// Before binding completes the request is only recorded; onServiceConnected replays it.
		if (mService == null) {
			mNeedTracking = true;
			return;
		}
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With both providers off nothing starts, and the alert appears only while the setting
		// allows it.
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			if (SettingInfo.getInstance(this).showLocationDisabledAlert)
				showDialog(LOCATION_DISABLED_DIALOG);
			return;
		}
		try {
			// Any running search is stopped without a notice, then timeout notices are turned on
			// and a new search begins; a failed call leaves the panel unchanged.
			mService.stopTrackingWithoutNotify();
			mService.setTimeoutNotify(true);
			mService.enableMyLocation();
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
			return;
		}
		// The screen stays on and the update button is disabled until resetGpsPanel undoes both.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mGpsUpdate.setEnabled(false);
		mLocationStatus.setImageResource(GPS_ICONS[0]);
		mLocationText.setText(R.string.text_hint_for_gps_searching);
	}

	private void updateStatus(int mode, int level, double latitude, double longitude) {
		switch (mode) {
		case FootprintConstant.INDICATOR_TRACKING:
			// The level is clamped before indexing, e.g. -1 shows icon 0 and 7 shows icon 4.
			mLocationStatus.setImageResource(GPS_ICONS[Math.max(0, Math.min(level, GPS_ICONS.length - 1))]);
			mLocationText.setText(R.string.text_hint_for_gps_searching);
			break;
		case FootprintConstant.INDICATOR_TIMEOUT:
			// A timeout offers picking a location, searching on or stopping.
			showStillSearchingDialog();
			break;
		case FootprintConstant.INDICATOR_FIX_GPS:
			onGpsFix(latitude, longitude);
			break;
		case FootprintConstant.INDICATOR_FIX_NETWORK:
			mFixNetwork = new Location(LocationManager.NETWORK_PROVIDER);
			mFixNetwork.setLatitude(latitude);
			mFixNetwork.setLongitude(longitude);
			// A network position stands in until the GPS has a fix.
			if (mFootprint.mAccuracy != Footprint.LOCATION_SOURCE_GPS)
				setLocation((int) (latitude * 1E6), (int) (longitude * 1E6), Footprint.LOCATION_SOURCE_NETWORK);
			break;
		case FootprintConstant.INDICATOR_STOP:
			resetGpsPanel();
			break;
		}
	}

	private void onGpsFix(double latitude, double longitude) {
		// Every fix updates the footprint and panel, but only the first one leads to an address
		// lookup or the prompt.
		boolean first = mFixLocation == null;
		mFixLocation = new Location(LocationManager.GPS_PROVIDER);
		mFixLocation.setLatitude(latitude);
		mFixLocation.setLongitude(longitude);
		setLocation((int) (latitude * 1E6), (int) (longitude * 1E6), Footprint.LOCATION_SOURCE_GPS);
		resetGpsPanel();
		if (!first)
			return;
		SettingInfo setting = SettingInfo.getInstance(this);
		// With retrieval on, the title is looked up at once; otherwise the prompt shows only until
		// the user has answered it, since both of its buttons clear the first-check flag.
		if (setting.retrieveAddress)
			geocoderTitle(mFixLocation);
		else if (setting.isFirstCheckRetrieveAddress())
			showDialog(RETRIEVE_ADDRESS_DIALOG);
	}

	/**
	 * Position sources in this activity pass through here, so coordinates and source change
	 * together.
	 */
	private void setLocation(int latitudeE6, int longitudeE6, int source) {
		mFootprint.mLatitude = latitudeE6;
		mFootprint.mLongitude = longitudeE6;
		mFootprint.mAccuracy = source;
		showLatLon();
	}

	private void showLatLon() {
		// An mAccuracy not above 0 leaves the coordinate text empty.
		mLatLon.setText(mFootprint.mAccuracy > 0 ? FootprintUtils.getFormattedLat(mFootprint.mLatitude) + "  "
				+ FootprintUtils.getFormattedLon(mFootprint.mLongitude) : "");
	}

	/**
	 * The panel at rest: the kind of position the footprint has, and the search button.
	 */
	void resetGpsPanel() {
		// Clears the screen-on flag and re-enables the update button that startTracking set.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mGpsUpdate.setEnabled(true);
		switch (mFootprint.mAccuracy) {
		case Footprint.LOCATION_SOURCE_GPS:
			mLocationStatus.setImageResource(R.drawable.icon_footprint_gps_fix);
			mLocationText.setText(R.string.text_gps_located);
			break;
		case Footprint.LOCATION_SOURCE_NO:
			mLocationStatus.setImageResource(R.drawable.icon_footprint_gps_notwork);
			mLocationText.setText(R.string.text_no_location);
			break;
		// Any other source, such as network or map, gets the generic location text.
		default:
			mLocationStatus.setImageResource(R.drawable.icon_footprint_gps_notwork);
			mLocationText.setText(R.string.text_location);
		}
		showLatLon();
	}

	private void showStillSearchingDialog() {
		// Built once; its buttons pick a location, keep searching or stop, and keys go to
		// ContinueTrackingOnKeyListener.
		if (stillSearchingDialog == null) {
			ButtonDialog dialog = new ButtonDialog(this);
			dialog.setTitleText(R.string.text_no_gps_signal);
			dialog.setContentText(R.string.text_hint_for_gps_searching);
			dialog.setButton1(R.string.text_select_location_title, new SelectLocationClickListener(this));
			dialog.setButton2(R.string.text_continue_gps_search, new ContinueGpsSearchClickListener(this));
			dialog.setButton3(R.string.text_stop_gps_search, new StopGpsSearchClickListener(this));
			dialog.setOnKeyListener(new ContinueTrackingOnKeyListener(this));
			stillSearchingDialog = dialog;
		}
		stillSearchingDialog.show();
	}

	/**
	 * The address and title of the position: from the phone's geocoder, or without a data
	 * connection the country of the mobile network.
	 */
	void geocoderTitle(Location location) {
		final TitleGenerator generator = TitleGenerator.getInstance(this);
		// Without a wireless connection the fallback title is used at once, with no address.
		if (!FootprintUtils.isWirelessEnabled(this)) {
			setTitleAndAddress(generator.getTitleFromMccTable(), null);
			return;
		}
		generator.getTitleFromNetwork(location, new TitleGenerator.SearchListener() {
			public void onResult(final boolean isPerfectMatch, final String title, final String addressLine, Address address,
					boolean isGoogleService) {
				// The result is handled on the UI thread; an imperfect match falls back to the MCC
				// table title and leaves the address field unchanged.
				runOnUiThread(new Runnable() {
					public void run() {
						if (isPerfectMatch)
							setTitleAndAddress(title, addressLine);
						else
							setTitleAndAddress(generator.getTitleFromMccTable(), null);
					}
				});
			}
		});
	}

	/**
	 * The title replaces only the name the footprint was given when it was made.
	 */
	private void setTitleAndAddress(String title, String addressLine) {
		// The name is replaced only while it still equals mDefaultName, so a name the user typed
		// stays; for an existing footprint mDefaultName is null and nothing is replaced.
		if (!TextUtils.isEmpty(title) && mDefaultName != null && mDefaultName.equals(mName.getText().toString()))
			mName.setText(title);
		// An empty address line keeps the current address.
		if (!TextUtils.isEmpty(addressLine))
			mAddress.setText(addressLine);
	}

	void doPickPhotoAction() {
		try {
			// Without an activity for the pick action, a dialog says so instead.
			startActivityForResult(new Intent(FootprintConstant.ACTION_PICK_ITEM), REQUEST_PICK_PHOTO);
		} catch (ActivityNotFoundException e) {
			showDialog(PHOTO_PICKER_NOT_FOUND_DIALOG);
		}
	}

	/**
	 * Takes a new photo with the phone's camera.
	 */
	void recapture() {
		try {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
		} catch (ActivityNotFoundException e) {
			// The flag is cleared here because onActivityResult will not see this request.
			isRecaptureRunning = false;
			showDialog(PHOTO_PICKER_NOT_FOUND_DIALOG);
		}
	}

	void doSaveFootprint() {
		// The name is trimmed and the other fields kept as typed; the rating is truncated, e.g.
		// 3.5 stars saves 3.
		mFootprint.mName = mName.getText().toString().trim();
		mFootprint.mAddr = mAddress.getText().toString();
		mFootprint.mTel = mPhone.getText().toString();
		mFootprint.mSite = mWeb.getText().toString();
		mFootprint.mComment = mNotes.getText().toString();
		mFootprint.mRate = (int) mRating.getRating();
		// An empty or whitespace-only name blocks saving and moves focus back to the name.
		if (TextUtils.isEmpty(mFootprint.mName)) {
			FootprintUtils.showShortToast(this, R.string.text_footprint_name_empty);
			mName.requestFocus();
			return;
		}
		// Any other limit failure returns without saving.
		if (FootprintUtils.checkFootprintLimitation(mFootprint) != FootprintUtils.CORRECT_FOOTPRINT)
			return;
		mMediaPanel.stopMediaControlPanel();
		FootprintManager manager = FootprintManager.getInstance(this);
		// A negative id marks a footprint never stored: the id returned by addFootprint is set on
		// it; otherwise the stored row is updated.
		if (mFootprint.getID() < 0)
			mFootprint.setID(manager.addFootprint(mFootprint));
		else
			manager.modifyFootprint(mFootprint);
		// The position is written to the picture only after the footprint is stored.
		FootprintUtils.setLocationToPicture(mFootprint);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and asks whether to save; other keys keep the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(SAVE_DIALOG);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_RECAPTURE, 0, R.string.text_re_capture).setIcon(R.drawable.ic_menu_recapture);
		menu.add(Menu.NONE, MENU_GPS, 1, R.string.text_refresh_gps).setIcon(R.drawable.ic_menu_get_gps_signal);
		menu.add(Menu.NONE, MENU_EDIT_LOCATION, 2, R.string.text_edit_location).setIcon(R.drawable.ic_menu_edit);
		menu.add(Menu.NONE, MENU_RECORD, 3, R.string.text_voice_record).setIcon(R.drawable.ic_menu_record);
		menu.add(Menu.NONE, MENU_DELETE, 4, R.string.text_delete).setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_RECAPTURE:
			showDialog(PHOTO_SOURCE_DIALOG);
			break;
		case MENU_GPS:
			startTracking();
			break;
		case MENU_EDIT_LOCATION:
			editLocation();
			break;
		case MENU_RECORD:
			// The recorder gets the current audio path and returns the new one in the same extra.
			Intent record = new Intent(this, VoiceRecordDialog.class);
			record.putExtra(FootprintConstant.EXTRA_VOICE_FILE_PATH, mFootprint.mAudioPath);
			startActivityForResult(record, REQUEST_VOICE_RECORD);
			break;
		case MENU_DELETE:
			DialogFactory.getDeleteDialog(this, mFootprint, new DeleteEditedFootprintClickListener(this)).show();
			break;
		}
		return true;
	}

	private void editLocation() {
		// The editor gets the current coordinates and source; a result comes back as
		// REQUEST_EDIT_LOCATION.
		Intent intent = new Intent(this, EditLocationActivity.class);
		intent.putExtra(FootprintConstant.EXTRA_LATITUDE, mFootprint.mLatitude);
		intent.putExtra(FootprintConstant.EXTRA_LONGITUDE, mFootprint.mLongitude);
		intent.putExtra(FootprintConstant.EXTRA_ACCURACY, mFootprint.mAccuracy);
		startActivityForResult(intent, REQUEST_EDIT_LOCATION);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is created once by the activity and reused on later showDialog calls.
		switch (id) {
		case PHOTO_SOURCE_DIALOG:
			return new HtcAlertDialog.Builder(this).setTitle(R.string.footprint_choose_photo)
					.setIcon(R.drawable.ic_dialog_menu_generic)
					.setItems(getResources().getTextArray(R.array.select_photo), new SelectPhotoDialogListener(this)).create();
		case RETRIEVE_ADDRESS_DIALOG:
			return new HtcAlertDialog.Builder(this).setTitle(R.string.text_title_address_retrieve)
					.setIcon(R.drawable.ic_dialog_menu_generic).setMessage(R.string.text_message_address_retrieve_short)
					.setPositiveButton(R.string.text_yes, new AcceptRetrieveAddressClickListener(this))
					.setNegativeButton(R.string.text_no, new DeclineRetrieveAddressClickListener(this)).create();
		case LOCATION_DISABLED_DIALOG:
			return new HtcAlertDialog.Builder(this).setTitle(R.string.text_title_location_disable)
					.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.text_message_location_disable)
					.setPositiveButton(R.string.text_settings, new OpenLocationSettingsClickListener(this))
					.setNegativeButton(R.string.text_cancel, null).create();
		case SAVE_DIALOG:
			return new HtcAlertDialog.Builder(this).setTitle(R.string.text_save).setIcon(R.drawable.ic_dialog_menu_generic)
					.setMessage(R.string.text_save_or_continue)
					.setPositiveButton(R.string.text_save, new SaveFootprintClickListener(this))
					.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
		case SELECT_LOCATION_DIALOG:
			return new HtcAlertDialog.Builder(this).setTitle(R.string.text_select_location_title)
					.setIcon(R.drawable.ic_dialog_menu_generic)
					.setItems(getResources().getTextArray(R.array.select_location), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 starts a GPS search; any other item opens manual editing.
							if (which == 0)
								startTracking();
							else
								editLocation();
						}
					}).create();
		case LOCATION_PICKER_NOT_FOUND_DIALOG:
			return DialogFactory.getLocationPickerNotFoundDialog(this);
		case PHOTO_PICKER_NOT_FOUND_DIALOG:
			return DialogFactory.getPhotoPickerNotFoundDialog(this);
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The running flags are cleared whatever the result, before the early return below.
		if (requestCode == REQUEST_LOCATION_PICKER)
			isLocationPickerRunning = false;
		// A cancelled pick goes on searching, as "Keep searching" does.
		if (requestCode == REQUEST_LOCATION_PICKER && resultCode != RESULT_OK)
			new ContinueGpsSearchClickListener(this).onClick(mGpsUpdate);
		if (requestCode == REQUEST_CAPTURE)
			isRecaptureRunning = false;
		// Cancelled or empty results stop here, after the flag resets.
		if (resultCode != RESULT_OK || data == null)
			return;
		switch (requestCode) {
		case REQUEST_LOCATION_PICKER:
		case REQUEST_EDIT_LOCATION:
			// Tracking is stopped so a later fix does not replace the chosen point, which is
			// stored with the map source.
			if (data.hasExtra(FootprintConstant.EXTRA_RETURN_LATITUDE)) {
				try {
					if (mService != null)
						mService.stopTrackingWithoutNotify();
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
				// A missing longitude extra falls back to 0.
				setLocation((int) (data.getDoubleExtra(FootprintConstant.EXTRA_RETURN_LATITUDE, 0) * 1E6),
						(int) (data.getDoubleExtra(FootprintConstant.EXTRA_RETURN_LONGITUDE, 0) * 1E6),
						Footprint.LOCATION_SOURCE_MAP);
				resetGpsPanel();
			}
			break;
		case REQUEST_PICK_PHOTO:
			String path = FootprintUtils.getPath(this, data.getData());
			if (path != null) {
				// A picked photo is scaled to 400 by 300 and saved under a timestamp name, and the
				// footprint points to that file.
				Bitmap photo = FootprintImageManager.getInstance().getScaledImage(new File(path), this, 400, 300, true, 4);
				String name = System.currentTimeMillis() + ".jpg";
				FootprintUtils.touchSDFile();
				FootprintImageManager.getInstance().forceWriteToFile(getContentResolver(), photo, name);
				mFootprint.setPic(FootprintImageManager.getDirectory() + File.separator + name);
				showPhoto();
			}
			break;
		case REQUEST_CAPTURE:
			FootprintUtils.touchSDFile();
			mFootprint.setPic(FootprintImageManager.getFootprintImage(data, getContentResolver()));
			showPhoto();
			break;
		case REQUEST_VOICE_RECORD:
			// A null path clears both audio fields.
			String voice = data.getStringExtra(FootprintConstant.EXTRA_VOICE_FILE_PATH);
			mFootprint.mAudioPath = voice;
			mFootprint.mAudioFileName = voice == null ? null : new File(voice).getName();
			mMediaPanel.setFootprintData(mFootprint);
			break;
		}
	}
}
