/*
 * Stand-in for the phone vendor's customization settings provider (authority
 * customization_settings). Each path, such as SettingTable/application_Footprints, holds one row
 * whose "value" column is the blob last inserted there; a query on the path returns that row.
 */
package com.htc.customization;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;

public class CustomizationSettingsProvider extends ContentProvider {
    public static final String AUTHORITY = "customization_settings";
    private final HashMap<String, byte[]> mValues = new HashMap<String, byte[]>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "value" });
        byte[] value = mValues.get(uri.getPath());
        if (value != null) cursor.addRow(new Object[] { value });
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mValues.put(uri.getPath(), values.getAsByteArray("value"));
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mValues.remove(uri.getPath()) != null ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        insert(uri, values);
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
