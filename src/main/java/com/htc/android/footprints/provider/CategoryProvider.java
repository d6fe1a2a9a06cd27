/*
 * Stores the category table, which holds a keyword primary key, a display name and an icon
 * resource id, and serves it through a single base URI for the parent content provider. The parent
 * calls onCreate while the database is being created, which builds the table and seeds five rows.
 * The parent must call setDB before any query, insert, update or delete, since each of these works
 * through the stored handle. Every operation accepts only the exact base URI and throws
 * IllegalArgumentException for anything else, including URIs with an id appended.
 */
package com.htc.android.footprints.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.htc.android.footprints.R;

public class CategoryProvider  implements ISubProvider
{
    private static final String TAG = "CategoryProvider";
    public static final  String TABLE = "category";
    private Context mContext;
    /**
     * The parent's map uses this URI as the key that routes requests here, so changing its path
     * changes which URIs reach this provider.
     */
    private static final Uri BaseURI = Uri.parse("content://" +  FootprintContentProvider.AUTHORITIES
            + "/" + TABLE);
    /**
     * Set by the parent through setDB and null until then. The parent replaces it whenever it
     * reopens the database.
     */
    private SQLiteDatabase mDB;
    
    public static final class CategoryColumns {
        public static final String KEYWORD = "keyword";
        public static final String NAME = "name";
        public static final String ICON_ID = "icon_id";
        
        public final static Uri CONTENT_URI = BaseURI;
    }
    
    private void createTables(SQLiteDatabase db) {
        // The keyword is the primary key, so two rows cannot share a keyword; insert relies on
        // this to overwrite a row rather than add a duplicate.
        db.execSQL("CREATE TABLE "
                + TABLE
                + " (" 
                + CategoryColumns.KEYWORD +" TEXT primary key ,"
                + CategoryColumns.NAME +" TEXT ,"
                + CategoryColumns.ICON_ID +" integer"
                + ");"); 
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Order matters: initData inserts into the table created on the line before.
        createTables(db);
        initData(db);
    }
    
    @Override
    public void onDrop(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    }

    @Override
    public void setDB(SQLiteDatabase db) {
        mDB = db;
    }

    @Override
    public String getType(Uri url) {
        // Returns an empty string rather than a MIME type for every URI.
        return "";
    }

    @Override
    public Uri insert(Uri url, ContentValues values) {
        // A null map is swapped for an empty one, so the key checks below reject it with an
        // SQLException instead of failing on null.
        if(values == null)
        {
            values = new ContentValues();
        }
        if(CategoryColumns.CONTENT_URI.equals(url))
        {
            // All three columns must be present as keys. A key that is present but mapped to null
            // still passes these checks.
            if(!values.containsKey(CategoryColumns.KEYWORD)){
                throw new SQLException("Failed to insert row into " + url + " (null keyword)");
            }
            if(!values.containsKey(CategoryColumns.NAME)){
                throw new SQLException("Failed to insert row into " + url + " (null group)");
            }
            if(!values.containsKey(CategoryColumns.ICON_ID)){
                throw new SQLException("Failed to insert row into " + url + " (null icon_id)");
            }
        }
        else
        {
            throw new IllegalArgumentException("Unknown URL " + url);
        }
        
        // replace removes any row with the same keyword before inserting, so inserting keyword
        // 'dining' again overwrites the seeded row instead of failing. The new row id is then
        // appended to the base URI.
        long rowID = mDB.replace(TABLE, CategoryColumns.KEYWORD, values);
        if (rowID > 0) { 
            return ContentUris.withAppendedId(CategoryColumns.CONTENT_URI, rowID);
        } 
        throw new SQLException("Failed to insert row into " + url);
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        int count = 0;
        if(CategoryColumns.CONTENT_URI.equals(url))
        {
            // where and whereArgs go straight to SQLite; a null where deletes every row, and the
            // number of removed rows is returned.
            count = mDB.delete(TABLE, where, whereArgs);
        }
        else
        {
            throw new IllegalArgumentException("Unknown URL " + url);
        }
        
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        int count = 0;
        if(CategoryColumns.CONTENT_URI.equals(uri))
        {
            // A null where updates every row; the count of changed rows is returned.
            count = mDB.update(TABLE, values, where, whereArgs);
        }
        else
        {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor c;
        if(CategoryColumns.CONTENT_URI.equals(uri))
        {
            qb.setTables(TABLE);
            // No grouping, having or projection map is applied, so callers may name any column of
            // the table.
            c = qb.query(mDB, projection, selection, selectionArgs, null, null, sortOrder);
        }
        else
        {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return c;
    }

    @Override
    public Uri getBaseURI() {
        return BaseURI;
    }
    
    private void initData(SQLiteDatabase db)
    {
        // Seeds five categories. icon_id stores the R.drawable resource id generated at build
        // time, so the stored numbers match only this build's resources.
        db.execSQL("INSERT INTO " + TABLE + "("+CategoryColumns.KEYWORD + "," 
                + CategoryColumns.NAME +","+CategoryColumns.ICON_ID+") values('favorite','Favorites',"
                + R.drawable.icon_favorites+")");
        db.execSQL("INSERT INTO " + TABLE + "("+CategoryColumns.KEYWORD + "," 
                + CategoryColumns.NAME +","+CategoryColumns.ICON_ID+") values('shopping','Shopping',"
                + R.drawable.icon_shopping+")");
        db.execSQL("INSERT INTO " + TABLE + "("+CategoryColumns.KEYWORD + "," 
                + CategoryColumns.NAME +","+CategoryColumns.ICON_ID+") values('dining','Dining',"
                + R.drawable.icon_restaurant+")");
        db.execSQL("INSERT INTO " + TABLE + "("+CategoryColumns.KEYWORD + "," 
                + CategoryColumns.NAME +","+CategoryColumns.ICON_ID+") values('leisure','Leisure',"
                + R.drawable.icon_leisure+")");
        db.execSQL("INSERT INTO " + TABLE + "("+CategoryColumns.KEYWORD + "," 
                + CategoryColumns.NAME +","+CategoryColumns.ICON_ID+") values('other','Others',"
                + R.drawable.icon_others+")");
    }

	@Override
	public void setContext(Context context) {
		mContext = context;
		
	}
}
