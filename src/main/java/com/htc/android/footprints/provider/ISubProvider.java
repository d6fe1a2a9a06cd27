/*
 * Sets out what one table's handler must do for a content provider: create and drop its schema,
 * take the open database and context, and serve data calls for its own base URI.
 */
package com.htc.android.footprints.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public interface ISubProvider {
	void onCreate(SQLiteDatabase db);

	void onDrop(SQLiteDatabase db);

	void setDB(SQLiteDatabase db);

	void setContext(Context context);

	int delete(Uri uri, String where, String[] whereArgs);

	int update(Uri uri, ContentValues values, String where, String[] whereArgs);

	Uri insert(Uri uri, ContentValues values);

	Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

	String getType(Uri uri);

	Uri getBaseURI();
}
