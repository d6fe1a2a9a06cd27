package com.htc.android.footprints.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

/**
 * Reads a customization Bundle from the customization_settings content provider. A successful read
 * is cached.
 */
public class CustomizeUtil {
	private static final String URI_CUSTOMIZATION = "content://customization_settings/SettingTable/";
	private String KEY_FOOTPRINTS = "application_Footprints";

	private Bundle mDataSet = null;
	private Context mContext = null;
	private String mTargetKey = null;

	public CustomizeUtil(Context context, String key) {
		mContext = context;
		// A null or empty key falls back to "application_Footprints".
		if (key != null && !"".equalsIgnoreCase(key)) {
			mTargetKey = key;
		} else {
			mTargetKey = KEY_FOOTPRINTS;
		}
	}

	/**
	 * The blob is a marshalled Bundle.
	 */
	private Bundle byteArray2Bundle(byte [] fvmByteValue)
	{
		Parcel fvmParcel = Parcel.obtain();
		fvmParcel.unmarshall(fvmByteValue, 0, fvmByteValue.length);
		// unmarshall leaves the position at the end of the data
		fvmParcel.setDataPosition(0);

		Bundle fvmBundle = new Bundle();

		if(fvmBundle == null)
			return null;

		fvmBundle.readFromParcel(fvmParcel);

		return fvmBundle;
	}

	private Bundle getModule(String aTag) {
		ContentResolver cr = mContext.getContentResolver();
		Uri uri = Uri.parse(URI_CUSTOMIZATION + aTag);
		// A null cursor, meaning the provider is not available, gives null.
		Cursor c = cr.query(uri, null, null, null, null);
		Bundle result = null;
		if (c != null) {
			int index = c.getColumnIndex("value");
			if (-1 == index) {
				c.close();
				return null;
			}
			// The return value is ignored. With no rows, getBlob throws
			// CursorIndexOutOfBoundsException, which is caught below and yields null.
			c.moveToFirst();

			try {
				result = byteArray2Bundle(c.getBlob(index));
			} catch (CursorIndexOutOfBoundsException o) {
				// no row to read the blob from
				c.close();
				return result;
			}

			c.close();
		}
		return result;
	}

	/**
	 * Key_Name. Note: if you want to get common info, use "" as aKey;
	 * 
	 * @param aBundle
	 *            Return data
	 * @param aKey
	 *            Key name
	 * @param aItemKey
	 *            Key name in the Bundle
	 * @return If get info success, return useful Data,else return null
	 */
	public String getSingleSet(Bundle aBundle, String aKey, String aItemKey) {
		String ret = null;
		if (aBundle == null)
			return null;
		Bundle fvmBundle;
		// aKey must not be null. An empty key reads aItemKey from the top-level bundle.
		if (aKey.length() == 0)
			fvmBundle = aBundle;
		else
			fvmBundle = aBundle.getBundle(aKey);

		if (fvmBundle == null)
			ret = null;
		else
			ret = fvmBundle.getString(aItemKey);

		return ret;
	}

	/**
	 * Multi_Key_Name
	 * 
	 * @param aBundle
	 *            Return data
	 * @param aKey
	 *            Key name
	 * @return If get info success, return useful Data,else return null
	 */
	public Bundle getSets(Bundle aBundle, String aKey) {
		if (aBundle == null)
			return null;
		Bundle fvmBundle;

		fvmBundle = aBundle.getBundle(aKey);

		if (fvmBundle == null)
			return null;

		return fvmBundle;
	}

	/*
	 * This API will return the whole data set.
	 */
	public Bundle getDataSet() {

		// A null result is not cached, so each call queries the provider again.
		if (mDataSet == null) {
			mDataSet = getModule(mTargetKey);
		}

		return mDataSet;
	}
}
