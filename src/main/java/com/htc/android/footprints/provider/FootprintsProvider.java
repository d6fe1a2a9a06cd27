/*
 * Stores saved places in one SQLite table behind a single content URI, and creates, drops and
 * seeds that table. A host calls onCreate or onDrop with a database while it builds the schema. It
 * must call setDB before any delete, insert, query or update, because those calls all run against
 * mDB. Each data call accepts only the exact base URI and throws IllegalArgumentException for any
 * other.
 */
package com.htc.android.footprints.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.htc.android.footprints.vo.Footprint;

public class FootprintsProvider implements ISubProvider {
	private static final String TAG = "FootprintsProvider";
	public static final String TABLE = "footprint";
	private final static Uri BaseURI = Uri.parse("content://com.htc.android.footprints.provider.FootprintContentProvider/footprint");
	private SQLiteDatabase mDB;
	private Context mContext;

	/**
	 * Column names used by the onCreate schema, the preset inserts and callers; ID holds the same
	 * "_id" name that BaseColumns supplies as _ID.
	 */
	public static final class FootprintColumns implements BaseColumns {
		public static final Uri CONTENT_URI = BaseURI;
		public static final String ID = "_id";
		public static final String NAME = "name";
		public static final String TEL = "tel";
		public static final String ADDR = "addr";
		public static final String COMMENT = "comment";
		public static final String CATEGORY = "category";
		public static final String CREATE_TIME = "create_time";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		public static final String SITE = "site";
		public static final String RATE = "rate";
		public static final String DRAWABLE_ID = "drawable_id";
		public static final String VERSION = "version";
		public static final String AUDIO_PATH = "audio_path";
		public static final String PIC_PATH = "pic_path";
		public static final String ACCURACY = "accuracy";
		public static final String PIC_NAME = "pic_name";
		public static final String AUDIO_NAME = "audio_name";
		public static final String AUDIO_LENGTH = "audio_length";
		public static final String SHORT_DATE = "short_date";
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		// Only the bare base URI matches, so a URI such as the base plus "/5" throws; callers pick
		// single rows through selection instead.
		if (FootprintColumns.CONTENT_URI.equals(uri)) {
			// A null selection deletes every row.
			count = mDB.delete(TABLE, selection, selectionArgs);
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}

	@Override
	public void onDrop(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS footprint");
	}

	@Override
	public void setDB(SQLiteDatabase db) {
		mDB = db;
	}

	@Override
	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	public Uri insert(Uri url, ContentValues values) {
		// A null argument becomes an empty set, so checkContentValues and replace always get an
		// object.
		if (values == null) {
			values = new ContentValues();
		}
		long rowID = -1;
		Uri retUri = null;
		if (FootprintColumns.CONTENT_URI.equals(url)) {
			if (FootprintManager.checkContentValues(values)) {
				// replace first removes any row that clashes on a unique key and returns -1 on
				// error; NAME is the column SQLite sets to NULL if values is empty.
				rowID = mDB.replace(TABLE, FootprintColumns.NAME, values);
			}
		} else {
			throw new IllegalArgumentException("Unknown URI " + url);
		}
		// rowID stays -1 when checkContentValues rejects the values or replace fails, so the
		// caller gets null; for row 7 the result is the base URI plus "/7".
		if (rowID > 0) {
			retUri = ContentUris.withAppendedId(
							FootprintColumns.CONTENT_URI, rowID);
		}
		return retUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Cursor c = null;
		if (FootprintColumns.CONTENT_URI.equals(uri)) {
			qb.setTables(TABLE);
			// Projection, selection and sort order pass straight through with no grouping; a null
			// projection returns all columns.
			c = qb.query(mDB, projection, selection, selectionArgs,
					null, null, sortOrder);
		} else {
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return c;
	}

	public String getType(Uri uri) {
		return "";
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		if (FootprintColumns.CONTENT_URI.equals(uri)) {
			count = mDB.update(TABLE, values, selection, selectionArgs);
		} else {
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return count;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// name, create_time, latitude, longitude and accuracy are NOT NULL, so any insert without
		// one of these five fails.
		db.execSQL("CREATE TABLE footprint"
				+ " (_id integer primary key autoincrement,"
				+ FootprintColumns.NAME + " TEXT NOT NULL,"
				+ FootprintColumns.TEL + " TEXT,"
				+ FootprintColumns.ADDR + " TEXT,"
				+ FootprintColumns.COMMENT + " TEXT,"
				+ FootprintColumns.CATEGORY + " TEXT,"
				+ FootprintColumns.CREATE_TIME + " LONG NOT NULL,"
				+ FootprintColumns.LATITUDE + " INTEGER NOT NULL,"
				+ FootprintColumns.LONGITUDE + " INTEGER NOT NULL,"
				+ FootprintColumns.SITE + " TEXT,"
				+ FootprintColumns.RATE + " INTEGER,"
				+ FootprintColumns.DRAWABLE_ID + " LONG,"
				+ FootprintColumns.VERSION + " INTEGER,"
				+ FootprintColumns.AUDIO_PATH + " TEXT,"
				+ FootprintColumns.PIC_PATH + " TEXT,"
				+ FootprintColumns.ACCURACY + " INTEGER NOT NULL,"
				+ FootprintColumns.PIC_NAME + " TEXT,"
				+ FootprintColumns.AUDIO_NAME + " TEXT,"
				+ FootprintColumns.AUDIO_LENGTH + " float,"
				+ FootprintColumns.SHORT_DATE + " TEXT"
				+ ");");
	}

	/**
	 * Each preset gets its own INSERT statement. The 17 column names below must stay in the same
	 * order as the 17 values appended after them.
	 */
	public void initPresetData(SQLiteDatabase db, Footprint[] presets) {
		Footprint v;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < presets.length; i++) {
			v = presets[i];
			sb.setLength(0);
			sb.append("insert into ").append("footprint").append("(");
			sb.append(FootprintColumns.NAME).append(",");
			sb.append(FootprintColumns.TEL).append(",");
			sb.append(FootprintColumns.ADDR).append(",");
			sb.append(FootprintColumns.COMMENT).append(",");
			sb.append(FootprintColumns.CATEGORY).append(",");
			sb.append(FootprintColumns.CREATE_TIME).append(",");
			sb.append(FootprintColumns.LATITUDE).append(",");
			sb.append(FootprintColumns.LONGITUDE).append(",");
			sb.append(FootprintColumns.SITE).append(",");
			sb.append(FootprintColumns.RATE).append(",");
			sb.append(FootprintColumns.VERSION).append(",");
			sb.append(FootprintColumns.AUDIO_PATH).append(",");
			sb.append(FootprintColumns.PIC_PATH).append(",");
			sb.append(FootprintColumns.ACCURACY).append(",");
			sb.append(FootprintColumns.PIC_NAME).append(",");
			sb.append(FootprintColumns.AUDIO_NAME).append(",");
			// drawable_id and short_date are not listed, so preset rows leave them null, and
			// autoincrement assigns _id.
			sb.append(FootprintColumns.AUDIO_LENGTH).append(")");

			sb.append(" values(");
			sb.append(quoteStr(v.mName)).append(",");
			sb.append(quoteStr(v.mTel)).append(",");
			sb.append(quoteStr(v.mAddr)).append(",");
			sb.append(quoteStr(v.mComment)).append(",");
			sb.append(quoteStr(v.mCategory)).append(",");
			// Numeric fields are appended as bare literals; only text fields go through quoteStr.
			sb.append(v.mCreateTime).append(",");
			sb.append(v.mLatitude).append(",");
			sb.append(v.mLongitude).append(",");
			sb.append(quoteStr(v.mSite)).append(",");
			sb.append(v.mRate).append(",");
			sb.append(v.mVersion).append(",");
			sb.append(quoteStr(v.mAudioPath)).append(",");
			sb.append(quoteStr(v.mPicPath)).append(",");
			sb.append(v.mAccuracy).append(",");
			sb.append(quoteStr(v.mPicFileName)).append(",");
			sb.append(quoteStr(v.mAudioFileName)).append(",");
			// audio_length is declared float, so SQLite stores this quoted number as a real value.
			sb.append("'" + v.mVoiceSampleLength + "'");
			sb.append(")");
			try {
				// A statement that throws, for example on a NOT NULL constraint, is skipped, and
				// the loop goes on with the next preset.
				db.execSQL(sb.toString());
			} catch(Exception e) {}
		}
	}

	public Uri getBaseURI() {
		return BaseURI;
	}

	/**
	 * A null field is stored as '' rather than NULL. sqlEscapeString wraps the text in single
	 * quotes and doubles the quotes inside it, turning it's into 'it''s'.
	 */
	private String quoteStr(String str) {
		str = str == null ? "" : str;
		return DatabaseUtils.sqlEscapeString(str);
	}

	private boolean isExistData(Footprint v) {
		return false;
	}
}
