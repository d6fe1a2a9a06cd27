/*
 * Lets the user view and edit a latitude/longitude pair as degrees, minutes, whole seconds and
 * hundredths of a second, and returns the result as signed decimal degrees. The starting point
 * comes from integer intent extras scaled by one million; setData splits it into the eight text
 * fields and sets the two hemisphere buttons. getData reverses this: it clamps the field values,
 * builds "deg:min:sec.hh" strings, converts them with Location.convert and applies the hemisphere
 * signs. A text watcher keeps Done disabled until all eight fields are filled, and a focus
 * listener shows or hides the input method as focus enters or leaves the fields.
 */
package com.htc.android.footprints.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.htc.android.footprints.R;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.utils.ImeLauncher;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class EditLocationActivity extends Activity {

	private static final String TAG = "EditLocationActivity";

	private EditText mEditDegLat;
	private EditText mEditMinLat;
	private EditText mEditSecLatInt;
	private EditText mEditSecLatDec;

	private EditText mEditDegLon;
	private EditText mEditMinLon;
	private EditText mEditSecLonInt;
	private EditText mEditSecLonDec;

	/**
	 * Holds the four latitude fields followed by the four longitude fields. hasEmptyField and
	 * haveFocus both loop over this array, so a new coordinate field must be added here to count.
	 */
	private EditText mEditTexts[];

	private Button mButtonLat;
	private Button mButtonLon;
	private Button mButtonDone;
	private Button mButtonCancel;

	private int mLat;
	private int mLon;
	/**
	 * Accuracy from the intent. It only decides whether setData runs: when it is 0, the fields
	 * start empty and Done stays disabled.
	 */
	private int mAcc;

	private String mTextN;
	private String mTextE;
	private String mTextW;
	private String mTextS;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_location);
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// The array is dropped here, so the text and focus listeners, which read it, must not fire
		// after destruction.
		mEditTexts = null;
		super.onDestroy();
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false means no search is started from this screen.
		return false;
	}

	private void init() {
		String title = getString(R.string.text_edit_location);

		TextView titlebar = (TextView) findViewById(R.id.tb_title1);
		titlebar.setText(title);

		titlebar = (TextView) findViewById(R.id.tb_title);
		titlebar.setText(title);

		mTextN = getString(R.string.text_gpsn);
		mTextE = getString(R.string.text_gpse);
		mTextW = getString(R.string.text_gpsw);
		mTextS = getString(R.string.text_gpss);

		mEditDegLat = (EditText) findViewById(R.id.deg_n);
		mEditMinLat = (EditText) findViewById(R.id.min_n);
		mEditSecLatInt = (EditText) findViewById(R.id.sec_n1);
		mEditSecLatDec = (EditText) findViewById(R.id.sec_n2);

		mEditDegLon = (EditText) findViewById(R.id.deg_e);
		mEditMinLon = (EditText) findViewById(R.id.min_e);
		mEditSecLonInt = (EditText) findViewById(R.id.sec_e1);
		mEditSecLonDec = (EditText) findViewById(R.id.sec_e2);

		mEditTexts = new EditText[] { mEditDegLat, mEditMinLat, mEditSecLatInt,
				mEditSecLatDec, mEditDegLon, mEditMinLon, mEditSecLonInt,
				mEditSecLonDec };
		for (EditText et : mEditTexts) {
			et.addTextChangedListener(editTextChangedListener);
			et.setOnFocusChangeListener(editFocusChangedListener);
		}

		mButtonLat = (Button) findViewById(R.id.gps_n);
		mButtonLon = (Button) findViewById(R.id.gps_e);
		mButtonLat.setOnClickListener(onHemisphereClickListener);
		mButtonLon.setOnClickListener(onHemisphereClickListener);

		mButtonDone = (Button) findViewById(R.id.btn_ok);
		mButtonDone.setOnClickListener(onDoneClickListener);
		// Starts disabled because the fields may be empty. The text watcher enables it once every
		// field has text.
		mButtonDone.setEnabled(false);
		mButtonDone.setFocusable(false);

		mButtonCancel = (Button) findViewById(R.id.btn_cancel);
		mButtonCancel.setOnClickListener(onCancelClickListener);

		Intent intent = getIntent();
		mAcc = intent.getIntExtra("EXTRA_ACCURACY", 0);
		mLat = intent.getIntExtra("EXTRA_LATITUDE", 0);
		mLon = intent.getIntExtra("EXTRA_LONGITUDE", 0);
		// Without a nonzero accuracy the intent coordinates are ignored, even when latitude and
		// longitude are given.
		if (mAcc != 0) {
			setData();
		}
		mEditDegLat.requestFocus();
	}

	private View.OnClickListener onHemisphereClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button btn = (Button) v;
			String str = btn.getText().toString();
			// Cycles each button between its two hemispheres: N becomes S, E becomes W, W becomes
			// E, and any other text, including S, becomes N.
			if (str.equals(mTextN)) {
				btn.setText(mTextS);
			} else if (str.equals(mTextE)) {
				btn.setText(mTextW);
			} else if (str.equals(mTextW)) {
				btn.setText(mTextE);
			} else {
				btn.setText(mTextN);
			}
		}
	};

	private void setData() {
		// The extras are integers scaled by one million, so -1500000 gives -1.5 degrees. The sign
		// moves onto the button text and the fields always get the absolute value.
		double lat = mLat / 1000000.0;
		double lon = mLon / 1000000.0;
		if (lat < 0) {
			lat *= -1;
			mButtonLat.setText(mTextS);
		}
		if (lon < 0) {
			lon *= -1;
			mButtonLon.setText(mTextW);
		}
		// With FORMAT_SECONDS, Location.convert returns "deg:min:sec", so split(":") yields the
		// degrees, minutes and seconds that fill the three field groups.
		String slat = Location.convert(FootprintUtils.roundToHundredthSecond(lat), Location.FORMAT_SECONDS);
		String slon = Location.convert(FootprintUtils.roundToHundredthSecond(lon), Location.FORMAT_SECONDS);
		DecimalFormat dfDeg = new DecimalFormat("00.00");
		String[] strs = slat.split(":");
		mEditDegLat.setText(strs[0]);
		mEditMinLat.setText(strs[1]);
		String[] secLat = new String[2];
		try {
			// the seconds are already rounded to two decimals
			double d = NumberFormat.getNumberInstance().parse(strs[2]).doubleValue();
			// Reformats the seconds to two decimals before splitting them into whole seconds and
			// hundredths.
			strs[2] = dfDeg.format(d);
			Number n = NumberFormat.getNumberInstance().parse(strs[2]);
			int sec = n.intValue();
			// Hundredths of a second, two digits. For example, 12.35 gives sec 12 and 35, 1.05
			// gives 1 and 05.
			d = (n.doubleValue() - sec) * 100;
			secLat[0] = String.valueOf(sec);
			secLat[1] = new DecimalFormat("00").format(d);
		} catch (ParseException e) {
			// If parsing fails, both secLat entries stay null and the seconds fields get no usable
			// text.
			Log.e(TAG, e.getMessage(), e);
		}
		mEditSecLatInt.setText(secLat[0]);
		if (secLat.length >= 2) {
			// If the hundredths string has more than two characters, only the first two are kept,
			// so the field never shows more than two digits.
			if (secLat[1].length() > 2) {
				String tmpStr = secLat[1].substring(0, 2);
				mEditSecLatDec.setText(tmpStr);
			} else
				mEditSecLatDec.setText(secLat[1]);
		}
		// Longitude goes through the same steps as the latitude above.
		strs = slon.split(":");
		mEditDegLon.setText(strs[0]);
		mEditMinLon.setText(strs[1]);
		String[] secLon = new String[2];
		try {
			double d = NumberFormat.getNumberInstance().parse(strs[2]).doubleValue();
			strs[2] = dfDeg.format(d);
			Number n = NumberFormat.getNumberInstance().parse(strs[2]);
			int sec = n.intValue();
			d = (n.doubleValue() - sec) * 100;
			secLon[0] = String.valueOf(sec);
			secLon[1] = new DecimalFormat("00").format(d);
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		mEditSecLonInt.setText(secLon[0]);
		if (secLon.length >= 2) {
			if (secLon[1].length() > 2) {
				String tmpStr = secLon[1].substring(0, 2);
				mEditSecLonDec.setText(tmpStr);
			} else
				mEditSecLonDec.setText(secLon[1]);
		}
	}

	private double[] getData() {

		// Integer.parseInt throws on any text that is not an integer. hasEmptyField only
		// guarantees the fields are not empty.
		int valueDegLat = Integer
				.parseInt(mEditDegLat.getText().toString());
		int valueMinLat = Integer
				.parseInt(mEditMinLat.getText().toString());
		int valueSecLat1 = Integer.parseInt(mEditSecLatInt
				.getText().toString());
		int valueSecLat2 = Integer.parseInt(mEditSecLatDec
				.getText().toString());
		// Each part is capped separately rather than rejected. For example, 95:70:65.40 becomes
		// 89:59:59.00, so the magnitude never exceeds 89:59:59.00 degrees.
		if (valueDegLat > 89) 
			valueDegLat = 89;
		if (valueMinLat > 59) 
			valueMinLat = 59;
		if (valueSecLat1 > 59) {
			valueSecLat1 = 59;
			valueSecLat2 = 0;
		} else if (valueSecLat1 == 59) {
			if (valueSecLat2 != 0) {
				valueSecLat2 = 0;
			}
		}
		
		int valueDegLon = Integer
				.parseInt(mEditDegLon.getText().toString());
		int valueMinLon = Integer
				.parseInt(mEditMinLon.getText().toString());
		int valueSecLon1 = Integer.parseInt(mEditSecLonInt
				.getText().toString());
		int valueSecLon2 = Integer.parseInt(mEditSecLonDec
				.getText().toString());
		// Longitude degrees are capped at 179. Minutes and seconds follow the same rules as
		// latitude.
		if (valueDegLon > 179) 
			valueDegLon = 179;
		if (valueMinLon > 59) 
			valueMinLon = 59;
		if (valueSecLon1 > 59) {
			valueSecLon1 = 59;
			valueSecLon2 = 0;
		} else if (valueSecLon1 == 59) {
			if (valueSecLon2 != 0) {
				valueSecLon2 = 0;
			}
		}

		// Builds "deg:min:sec.frac" for Location.convert. The hundredths take two digits, so 12
		// and 5 give "12.05".
		String strLat = valueDegLat + ":" + valueMinLat
				+ ":" + valueSecLat1 + "." + (valueSecLat2 < 10 ? "0" : "") + valueSecLat2;
		String strLon = valueDegLon + ":" + valueMinLon + ":"
				+ valueSecLon1 + "." + (valueSecLon2 < 10 ? "0" : "") + valueSecLon2;
		double lat;
		double lon;
		try {
			// Location.convert throws IllegalArgumentException on a string it rejects. In that
			// case this method returns null instead of a pair.
			lat = Location.convert(strLat);
			lon = Location.convert(strLon);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Location.convert fail");
			Log.e(TAG, e.getMessage());
			return null;
		}
		String str = mButtonLat.getText().toString();
		// The sign comes only from the button text: S makes latitude negative and W makes
		// longitude negative.
		if (str.equals(mTextS))
			lat = lat * -1;
		str = mButtonLon.getText().toString();
		if (str.equals(mTextW))
			lon = lon * -1;
		return new double[] { lat, lon };
	}

	private View.OnClickListener onDoneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			double[] latLon = getData();
			Intent i = new Intent();
			// Returns doubles in decimal degrees, not the scaled integers this activity received.
			i.putExtra("RETURN_LATITUDE", latLon[0]);
			i.putExtra("RETURN_LONGITUDE", latLon[1]);
			setResult(RESULT_OK, i);
			EditLocationActivity.this.finish();
		}
	};

	private View.OnClickListener onCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cancel finishes with no result intent.
			setResult(RESULT_CANCELED);
			EditLocationActivity.this.finish();
		}
	};

	private TextWatcher editTextChangedListener = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every edit in any of the eight fields, so Done is enabled and focusable
			// only while all of them have text.
			if (hasEmptyField()) {
				mButtonDone.setEnabled(false);
				mButtonDone.setFocusable(false);

			} else {
				mButtonDone.setEnabled(true);
				mButtonDone.setFocusable(true);

			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	};

	/**
	 * Stops at the first field with no text. Whitespace counts as text.
	 */
	private boolean hasEmptyField() {
		boolean empty = false;
		for (EditText et : mEditTexts) {
			if (et.getText().length() == 0) {
				empty = true;
				break;
			}
		}
		return empty;
	}

	private boolean haveFocus() {
		boolean focus = false;
		for (EditText et : mEditTexts) {
			if (et.isFocused()) {
				focus = true;
				break;
			}
		}
		return focus;
	}

	private View.OnFocusChangeListener editFocusChangedListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(final View v, boolean hasFocus) {
			if (hasFocus) {
				// The field that gains focus gets the input method.
				ImeLauncher.getInstance(getApplicationContext()).show((EditText) v);
			} else {
				// When focus moves from one field to another, the new field is already focused
				// here, so no hide is scheduled. Only leaving all eight fields hides the input
				// method.
				if (!haveFocus()) {
					Handler handler = new Handler();
					handler.postDelayed(
						new Runnable() {
							@Override
							public void run() {
								// The hide runs 300 ms later on the handler of the thread that
								// created it, and it uses the field that lost focus.
								ImeLauncher.getInstance(getApplicationContext()).hide((EditText) v);
							}
						},
						300);
				}
			}
		}
	};
}
