/*
 * Stores, finds and deletes footprint rows through a ContentResolver, and describes the five
 * built-in categories. A single instance is kept in a static field and built from the application
 * context. Writes turn a Footprint into ContentValues with fillValueFromFootprint. Reads turn
 * cursor rows back into Footprints with fillDataFromCursor, which caches column positions in
 * static fields on its first call. Query methods build SQL selection strings, escaping quotes and
 * LIKE wildcards with '!'. Duplicate checks (by create time, by photo name, or by create time plus
 * name) gate some of the inserts.
 */
package com.htc.android.footprints.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.htc.android.footprints.R;
import com.htc.android.footprints.provider.CategoryProvider.CategoryColumns;
import com.htc.android.footprints.provider.FootprintsProvider.FootprintColumns;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.vo.Category;
import com.htc.android.footprints.vo.Footprint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FootprintManager {

	private static final String TAG = "FootprintManager";
	
	/**
	 * Every footprint query asks for these columns, and fillValueFromFootprint writes the same
	 * names. fillDataFromCursor looks up each name with getColumnIndexOrThrow, so dropping a
	 * column here makes reading a row throw.
	 */
	public static final String[] FOOTPRINT_PROJECTION = new String[] {
        "_id", "name", "tel", "addr", "comment", 
        "category", "create_time", "latitude", "longitude", 
        "site", "rate", "drawable_id", "version", 
        "audio_path", "pic_path", "accuracy", "pic_name", 
        "audio_name", "audio_length", "short_date"
    };
	private static final String[] CATEGORY_PROJECTION = new String[] { "keyword", "name", "icon_id" };
	/**
	 * Set by the first getInstance call; later calls reuse it whatever context they pass.
	 */
	private static FootprintManager mInstance = null;
	/**
	 * Two-digit month, day and year separated by slashes, in the default locale and time zone.
	 * This one static instance is shared by every fillValueFromFootprint call.
	 */
	private static SimpleDateFormat mTimeFormatter = new SimpleDateFormat("MM/dd/yy");
	
	/**
	 * The three arrays are parallel: index i in each describes one category. Loops are bounded by
	 * CATEGORY_ID.length and index the other two arrays, so all three must keep the same length
	 * and order.
	 */
	private static final String[] CATEGORY_KEYWORD = new String[] {"favorite", "shopping", "dining", "leisure", "other" };
	private static final int[] CATEGORY_NAME = new int[] {R.string.text_category_favorites, R.string.text_category_shopping, R.string.text_category_dining, R.string.text_category_leisure, R.string.text_category_others };
	private static final int[] CATEGORY_ID = new int[] {R.drawable.icon_favorites, R.drawable.icon_shopping, R.drawable.icon_restaurant, R.drawable.icon_leisure, R.drawable.icon_others };
	
	/**
	 * Cached column positions for fillDataFromCursor, where -1 means not yet looked up. Only idxId
	 * is tested, so all twenty are filled together on the first call. They are then reused for
	 * every later cursor, which holds only while every cursor uses FOOTPRINT_PROJECTION in the
	 * same order.
	 */
	private static int idxId = -1;
	private static int idxName = -1;
	private static int idxTel = -1;
	private static int idxAddr = -1;
	private static int idxComment = -1;
	private static int idxCategory = -1;
	private static int idxCreateTime = -1;
	private static int idxLatitude = -1;
	private static int idxLongitude = -1;
	private static int idxSite = -1;
	private static int idxRate = -1;
	private static int idxDrawableId = -1;
	private static int idxVersion = -1;
	private static int idxAudioPath = -1;
	private static int idxPicPath = -1;
	private static int idxAccuracy = -1;
	private static int idxPicName = -1;
	private static int idxAudioName = -1;
	private static int idxAudioLength = -1;
	private static int idxShortDate = -1;
	
	/**
	 * Used to resolve category name strings and the keyword of the "all" category.
	 */
	private Context mContext = null;
	private ContentResolver mResolver = null;

	private FootprintManager(Context context) { 
		mContext = context;  
		mResolver = context.getContentResolver();
	}
	
	/**
	 * Stores the application context rather than the caller's context, so the cached instance does
	 * not hold on to a short-lived one.
	 */
	public static FootprintManager getInstance(Context context)
    {
        if (mInstance == null) {
            mInstance = new FootprintManager(context.getApplicationContext());
        }
        return mInstance;
    }
    
	
	// Add Footprint
	public synchronized int addFootprint(Footprint footprint) {
		
		// The result is the row id parsed from the last segment of the URI that insert returns;
		// for example, a URI ending in "/42" gives 42. The result stays -1 when the values fail
		// checkContentValues (empty name or zero create_time) or when insert returns null.
		ContentValues values = new ContentValues();
		fillValueFromFootprint(values, footprint);
		Uri newUri = null;
		if (checkContentValues(values)) {
		    newUri = mResolver.insert(FootprintColumns.CONTENT_URI, values); 
		}
		
		int id = -1;
		if (newUri != null) {
		    id = Integer.parseInt(newUri.getLastPathSegment());
		}
		
		return id;
	}
	
	/**
	 * Writes each new row id back into its Footprint, so a footprint that failed the checks gets
	 * -1.
	 */
	public void addFootprint(Footprint[] footprint) {
		for (Footprint f : footprint) {
			f.setID(addFootprint(f));
		}
	}
	
	/**
	 * Skips footprints with no name or a zero create time, and footprints whose create_time
	 * already matches a stored row. This costs one query per footprint before its insert. The new
	 * id is not written back into the Footprint.
	 */
	public void addNonDuplicatedFootprint(Footprint[] footprint) {
	    for (Footprint f : footprint) {
	        if (checkContentValues(f) && (!checkExistedFootprintByCreateTime(f.mCreateTime))) {
	            addFootprint(f);
	        }
	    }
	}
	
	/**
	 * Presets are deduplicated by picture file name rather than create time. A null or empty name
	 * never counts as existing, so such presets pass the check. The rows that pass are sent in a
	 * single bulkInsert.
	 */
	public synchronized void addNonDuplicatedPreset(Footprint[] footprints) {
	    ArrayList<ContentValues> valuesArray = new ArrayList<ContentValues>();
	    
	    for (Footprint f : footprints) {
            if (checkContentValues(f) && (!checkExistedFootprintByPhotoName(f.mPicFileName))) {
                ContentValues values = new ContentValues();
                fillValueFromFootprint(values, f);
                valuesArray.add(values);
            }
	    }
	    
	    mResolver.bulkInsert(FootprintColumns.CONTENT_URI, valuesArray.toArray(new ContentValues[valuesArray.size()]));
	}

    public synchronized void removePreset() {
        // LIKE with a trailing % matches every pic_path that begins with "/system/", whatever
        // follows.
        String where = "pic_path LIKE '/system/%'";
        mResolver.delete(FootprintColumns.CONTENT_URI, where, null);
    }
	
	// Remove Footprint
	public void removeFootprint(Footprint[] footprints) {
	    // Collects the ids so that one delete removes all the rows.
	    int [] deleteId = new int [footprints.length];	    
	    for (int i = 0; i < footprints.length; i++) {
	        deleteId[i] = footprints[i].getID();
	    }
	    removeFootprintById(deleteId);
	}
	
	public void removeFootprintById(int[] ids) {
        try {
            // Builds a list such as "_id in (3,7,9)"; the first flag keeps a comma from coming
            // before the first id. Any exception is printed and swallowed, so the caller gets no
            // signal that the delete failed.
            StringBuilder where = new StringBuilder("_id");
            where.append(" in (");
	         
            boolean first = true;
            for (int id : ids) {
                if (!first) {
                    where.append(",");
                }
                first = false;
                where.append(id);
            }
            where.append(")");
             
            mResolver.delete(FootprintColumns.CONTENT_URI, where.toString(), null);
        }
        catch (Exception e) {
       	    e.printStackTrace();
        }	    
	}
	
	public void removeFootprintById(ArrayList<String> ids) {        
        try {
            // For example, ["3","7"] becomes "_id in (3, 7)". Exceptions are printed and
            // swallowed, as in the int[] overload.
            String s = TextUtils.join(", ", ids);
            mResolver.delete(FootprintColumns.CONTENT_URI, "_id in (" + s + ")", null);
        }
        catch (Exception e) {
           e.printStackTrace();
        } 
    }
	
	public void removeFootprint(int id) {
		// Goes through the String overload, which binds the id as a selection argument.
		removeFootprint(String.valueOf(id));
	}
	
	public void removeAllFootprint() {
		// A null selection applies the delete to every footprint row.
		mResolver.delete(FootprintColumns.CONTENT_URI, null, null);
	}
	
	public void removeFootprint(String id) {
		String where = "_id = ?";
		mResolver.delete(FootprintColumns.CONTENT_URI, where, new String[]{ id });
	}

	public void removeFootprint(Footprint footprint) {
		removeFootprint(footprint.getID());
	}
	
	// Modify Footprint
	public void modifyFootprint(Footprint footprint) {	
		ContentValues values = new ContentValues();
		fillValueFromFootprint(values, footprint);
		// Matches the row by id. fillValueFromFootprint also puts _id into the values when the id
		// is above -1.
		String where = "_id = '" + String.valueOf(footprint.getID()) + "'";
		mResolver.update(FootprintColumns.CONTENT_URI, values, where, null);
	}
	
    public void modifyFootprintbyImport(Footprint footprint) {
        ContentValues values = new ContentValues();
        fillValueFromFootprint(values, footprint);
        // Matches the stored row by create_time and name instead of id, so an imported record
        // overwrites the row with the same time and name. The name is bound as an argument.
        String where = "create_time = " + footprint.mCreateTime + " AND name = ?";
        String[] whereArgs = {footprint.mName};  
        mResolver.update(FootprintColumns.CONTENT_URI, values, where, whereArgs);
    }
	
	public boolean checkExistedFootprintByCreateTime(long create_time)
	{
		boolean isExisted = false;
		// Any row with this exact create time counts as existing. A null cursor gives false.
		String where = "create_time = '" + create_time + "'";
		Cursor cursor = mResolver.query(FootprintColumns.CONTENT_URI, FOOTPRINT_PROJECTION, where, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				isExisted = true;
			}
			cursor.close();
		}

		return isExisted;
	}
	
	public boolean checkExistedFootprintByPhotoName(String photo_name)
    {
        boolean isExisted = false;
        // A null or empty name returns false without querying.
        if (!TextUtils.isEmpty(photo_name)) {
            String where = "pic_name = ?";
            Cursor cursor = mResolver.query(FootprintColumns.CONTENT_URI, FOOTPRINT_PROJECTION, where, new String[]{ photo_name }, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    isExisted = true;
                }
                cursor.close();
            }
        }

        return isExisted;
    }
	
	public Footprint getFootprintById(int id) {
        // A new Footprint is returned even when no row matches, so the caller gets its default
        // fields. If several rows match, the last one read wins.
        Footprint footprint = new Footprint();
        String where = "_id = '" + String.valueOf(id) + "'";
        Cursor cursor = mResolver.query(FootprintColumns.CONTENT_URI, FOOTPRINT_PROJECTION, where, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                fillDataFromCursor(footprint, cursor);
            }
            cursor.close();
        }
        return footprint;
    }
	
	public Cursor getCursorSortBy(String keyword, String searchWord, String sort) {
        StringBuilder where = new StringBuilder();

        // An empty keyword, or the "all" category's, means no category filter. A non-empty search
        // word is ANDed with the category when both are given.
        if (keyword != null && keyword.length() > 0 && !keyword.equals(Category.getAllCategory(mContext).mKeyword)) {
            where.append("category").append(" = ").append(quotedStr(keyword));
        }

        if (searchWord != null && searchWord.length() > 0) {
            if (where.length() > 0) {
                where.append(" AND (");
            } else {
                where.append(" (");
            }
            
            // Quotes are doubled to fit the SQL literal. '!' is doubled before % and _ get their
            // '!' prefix; reversing that order would turn "!%" into "!!%". For example, "50%_off"
            // becomes "50!%!_off", and the LIKE clauses then match it literally.
            String s = searchWord.replace("'", "''").replace("!", "!!").replace("%", "!%").replace("_", "!_");
            where.append("name").append(" like '% ").append(s).append("%' ");
            where.append(" ESCAPE '!' OR ");
            where.append("name").append(" like '").append(s).append("%' ");
            where.append(" ESCAPE '!' OR ");
            where.append("addr").append(" like '% ").append(s).append("%' ");
            where.append(" ESCAPE '!' OR ");
            where.append("addr").append(" like '").append(s).append("%' ESCAPE '!')");
        }

        // The caller owns the returned cursor and must close it.
        return mResolver.query(FootprintColumns.CONTENT_URI, FOOTPRINT_PROJECTION, where.toString(), null, sort);
    }
	
	//Global Search
    public Cursor findByGlobalSearch(String searchWord) {
        StringBuilder where = new StringBuilder();
        if (!TextUtils.isEmpty(searchWord)) {
            // Same escaping as getCursorSortBy, but it searches only word starts in the name, and
            // results are sorted by name.
            String s = searchWord.replace("'", "''").replace("!", "!!").replace("%", "!%").replace("_", "!_");
            where.append("name").append(" like '% ").append(s).append("%' ");
            where.append(" ESCAPE '!' OR ");
            where.append("name").append(" like '").append(s).append("%' ESCAPE '!'");
        }
        return mResolver.query(FootprintColumns.CONTENT_URI, FOOTPRINT_PROJECTION, where.toString(), null, "name");
    }
	
    public ArrayList<Footprint> getFootprintAll(String sort) {
        // A null category means no category filter.
        return findFootprintByCategory(null, sort);
    }
    
    public ArrayList<Footprint> getFootprintByRange(String sort, int offset, int count) {
        String option;
        // The query call takes no separate limit, so limit and offset ride on the sort-order
        // string, with "_id" as the default order.
        if (offset >= 0) {
            option = (sort != null ? sort : "_id") + " limit " + count + " offset " + offset;
        }
        else {
            // A negative offset counts back from the row count. With 100 rows, count 10 and offset
            // -10, the offset becomes 100 - 10 = 90, giving the last 10 rows in sort order.
            option = (sort != null ? sort : "_id") + " limit " + count + "  offset (select count(_id) from footprint) " + offset;
        }
        return findFootprintByCategory(null, option);
    }
    
    
    public boolean hasFootprints() {
        // Reads at most one row to answer.
        return !(getFootprintByRange(null, 0, 1).isEmpty());
    }
	
	// Get All Category
	public ArrayList<Category> getAllCategory() {
        // Built from the static arrays, not from the category table. Names are resolved from
        // string resources on each call, in the order favorite, shopping, dining, leisure, other.
        ArrayList<Category> result = new ArrayList<Category>(5);
		for (int i = 0; i < CATEGORY_ID.length; ++i) {
			Category category = new Category();
		    category.mKeyword = CATEGORY_KEYWORD[i];
		    category.mName = mContext.getResources().getString(CATEGORY_NAME[i]);
		    category.mIconID = CATEGORY_ID[i];
		    
		    result.add(category);
		}

		return result;
	}

	public Uri addCategory(Category g) {
		
		ContentValues values = new ContentValues();
		fillValueFromCategory(values, g);
		
		// Returns the URI of the new row, or whatever insert returns on failure.
		return mResolver.insert(CategoryColumns.CONTENT_URI, values);
	}
	
	public void addCategory(Category[] categories) {
		for (Category g : categories) {
			addCategory(g);
		}
	}

	public void removeCategory(Category g) {
		String where = "keyword = ?";
		// Matches the category row by keyword, bound as an argument.
		mResolver.delete(CategoryColumns.CONTENT_URI, where, new String[]{ String.valueOf(g.mKeyword) });
	}
	
	public void modifyCategory(Category g) {
		ContentValues values = new ContentValues();
		fillValueFromCategory(values, g);
		
		String where = "keyword = ?";
		mResolver.update(CategoryColumns.CONTENT_URI, values, where, new String[]{ String.valueOf(g.mKeyword) });
	}

	public Category findCategory(String keyword) {
		Category category = null;
		
		for (int i = 0; i < CATEGORY_ID.length; ++i) {
		    // A linear scan of the static arrays. An unknown or null keyword matches nothing, and
		    // the method returns null.
		    if (CATEGORY_KEYWORD[i].equals(keyword)) {
		        category = new Category();
	            category.mKeyword = CATEGORY_KEYWORD[i];
	            category.mName = mContext.getResources().getString(CATEGORY_NAME[i]);
	            category.mIconID = CATEGORY_ID[i];
	            break;
		    }
		}

		return category;
	}
	
	public ArrayList<Footprint> findFootprintByCategory(String category, String sort) {
		ArrayList<Footprint> list = new ArrayList<Footprint>();

		String where = null;
		// The category is quoted through quotedStr. An empty category or the "all" category's
		// keyword leaves the selection null, so every row is read.
		if (category != null && category.length() > 0 && !category.equals(Category.getAllCategory(mContext).mKeyword)) {
		    where = "category = " + quotedStr(category);
		}

		Cursor cursor = mResolver.query(FootprintColumns.CONTENT_URI, FOOTPRINT_PROJECTION, where, null, sort);
		// Each row becomes a new Footprint filled through the cached column positions.
		while(cursor.moveToNext()) {
			Footprint footprint = new Footprint();
			fillDataFromCursor(footprint, cursor);
			list.add(footprint);
		}
		cursor.close();
		
		return list;
	}
	
	public Cursor findFootprintCursorByCategory(String category, String sort, int limit) {
        String where = null;
        if (category != null && category.length() > 0 && !category.equals(Category.getAllCategory(mContext).mKeyword)) {
            where = "category = " + quotedStr(category);
        }
        // A limit of zero or less leaves the sort string unchanged. The limit rides on the sort,
        // so without a sort the rows keep their table order.
        if (limit > 0) {
            sort = ((sort == null) ? "_id" : sort) + " limit " + limit;            
        }
        return   mResolver.query(FootprintColumns.CONTENT_URI, FOOTPRINT_PROJECTION, where, null, sort);
    }
	
	public Cursor findFootprintCursorWithLocationByCategoryAndKeyword(String category, String keyword, String sort) {
	    StringBuilder where = new StringBuilder();
	    where.append("(").append("accuracy").append(" > 0 OR ").append("addr").append(" != '')");
	    if (!TextUtils.isEmpty(category) && !category.equals(Category.getAllCategory(mContext).mKeyword)) {
	        where.append(" AND ").append("category").append(" = ").append(quotedStr(category));
	    }
	    if (!TextUtils.isEmpty(keyword)) {
	        where.append(" AND (");
	        
            String s = keyword.replace("'", "''").replace("!", "!!").replace("%", "!%").replace("_", "!_");
            where.append("name").append(" like '% ").append(s).append("%' ");
            where.append(" ESCAPE '!' OR ");
            where.append("name").append(" like '").append(s).append("%' ");
            where.append(" ESCAPE '!' OR ");
            where.append("addr").append(" like '% ").append(s).append("%' ");
            where.append(" ESCAPE '!' OR ");
            where.append("addr").append(" like '").append(s).append("%' ESCAPE '!')");
	    }

	    return mResolver.query(FootprintColumns.CONTENT_URI, FOOTPRINT_PROJECTION, where.toString(), null, sort);
	}
	
	// Finds footprints that have a location fix
	public Cursor findFootprintCursorByCategoryAndKeyword(String category, String keyword) {
		String where = "accuracy > 0 ";
		if (category != null && category.length() > 0 && !category.equals(Category.getAllCategory(mContext).mKeyword)) {
			where = where + "AND category  = " + quotedStr(category);
		}
		
		if (keyword != null && keyword.length() > 0) {
			// The pattern has only a leading %, so it matches names ending in the keyword; for
			// example, "park" matches "City Park". The keyword's own wildcards are not escaped.
			String search = "%" + keyword;
			where = where + "AND name like " + quotedStr(search);
		}
		return mResolver.query(FootprintColumns.CONTENT_URI, FOOTPRINT_PROJECTION, where, null, null);
	}
	
    // Util ==================
	private String quotedStr(String str) {
	    // sqlEscapeString wraps the text in single quotes and doubles the quotes inside it, so
	    // O'Hara becomes 'O''Hara'. A null input becomes an empty quoted string.
	    return DatabaseUtils.sqlEscapeString((str == null ? "" : str));
	}
	
	public static void fillValueFromFootprint(ContentValues values, Footprint footprint) {
		// _id is put only for an id above -1, so a new footprint gets its id from the provider.
		// short_date is derived from create_time on every write, so it stays in step with create
		// time.
		if (footprint.getID() > -1) {
			values.put("_id", footprint.getID());
		}
		values.put("name", footprint.mName);
		values.put("tel", footprint.mTel);
		values.put("addr", footprint.mAddr);
		values.put("comment", footprint.mComment);
		values.put("category", footprint.mCategory);
		values.put("create_time", footprint.mCreateTime);
		values.put("latitude", footprint.mLatitude);
		values.put("longitude", footprint.mLongitude);
		values.put("site", footprint.mSite);
		values.put("rate", footprint.mRate);
		values.put("drawable_id", footprint.mDrawableID);
		values.put("version", footprint.mVersion);
		values.put("audio_path", footprint.mAudioPath);
		values.put("pic_path", footprint.mPicPath);
		values.put("accuracy", footprint.mAccuracy);
		values.put("pic_name", footprint.mPicFileName);
		values.put("audio_name", footprint.mAudioFileName);
		values.put("audio_length", footprint.mVoiceSampleLength);
		values.put("short_date", mTimeFormatter.format(new Date(footprint.mCreateTime)));
	}
	
	private void fillValueFromCategory(ContentValues values, Category category) {
		values.put("keyword", category.mKeyword);
		values.put("name", category.mName);
		values.put("icon_id", category.mIconID);
	}
	
	public static void fillDataFromCursor(Footprint footprint, Cursor cursor) {
	    // The positions are looked up only when idxId is still -1; see the cached index fields
	    // above.
	    if (idxId == -1)
	    {
	    	idxId = cursor.getColumnIndexOrThrow("_id");
	    	idxName = cursor.getColumnIndexOrThrow("name");
	    	idxTel = cursor.getColumnIndexOrThrow("tel");
	    	idxAddr = cursor.getColumnIndexOrThrow("addr");
	    	idxComment = cursor.getColumnIndexOrThrow("comment");
	    	idxCategory = cursor.getColumnIndexOrThrow("category");
	    	idxCreateTime = cursor.getColumnIndexOrThrow("create_time");
	    	idxLatitude = cursor.getColumnIndexOrThrow("latitude");
	    	idxLongitude = cursor.getColumnIndexOrThrow("longitude");
	    	idxSite = cursor.getColumnIndexOrThrow("site");
	    	idxRate = cursor.getColumnIndexOrThrow("rate");
	    	idxDrawableId = cursor.getColumnIndexOrThrow("drawable_id");
	    	idxVersion = cursor.getColumnIndexOrThrow("version");
	    	idxAudioPath = cursor.getColumnIndexOrThrow("audio_path");
	    	idxPicPath = cursor.getColumnIndexOrThrow("pic_path");
	    	idxAccuracy = cursor.getColumnIndexOrThrow("accuracy");
	    	idxPicName = cursor.getColumnIndexOrThrow("pic_name");
	    	idxAudioName = cursor.getColumnIndexOrThrow("audio_name");
	    	idxAudioLength = cursor.getColumnIndexOrThrow("audio_length");
	    	idxShortDate = cursor.getColumnIndexOrThrow("short_date");
	    }
		footprint.setID(cursor.getInt(idxId));
		footprint.mName = cursor.getString(idxName);
		footprint.mTel = cursor.getString(idxTel);
		footprint.mAddr = cursor.getString(idxAddr);
		footprint.mComment = cursor.getString(idxComment);
		footprint.mCategory = cursor.getString(idxCategory);
		footprint.mCreateTime = cursor.getLong(idxCreateTime);
		// Latitude and longitude are read as ints.
		footprint.mLatitude = cursor.getInt(idxLatitude);
		footprint.mLongitude = cursor.getInt(idxLongitude);
		footprint.mSite = cursor.getString(idxSite);
		footprint.mRate = cursor.getInt(idxRate);
		footprint.mDrawableID = cursor.getLong(idxDrawableId);
		footprint.mVersion = cursor.getInt(idxVersion);
		footprint.mAudioPath = cursor.getString(idxAudioPath);
		footprint.mPicPath = cursor.getString(idxPicPath);
		footprint.mAccuracy = cursor.getInt(idxAccuracy);
		footprint.mPicFileName = cursor.getString(idxPicName);
		footprint.mAudioFileName = cursor.getString(idxAudioName);
		footprint.mVoiceSampleLength = cursor.getFloat(idxAudioLength);
		footprint.mShortDate = cursor.getString(idxShortDate);
	}
	
	private void fillDataFromCursor(Category category, Cursor cursor) {	
		category.mKeyword = cursor.getString(cursor.getColumnIndexOrThrow("keyword"));
		// The name comes from FootprintUtils for the keyword rather than from the stored name
		// column.
		category.mName = FootprintUtils.getCategoryName(mContext, category.mKeyword);
		category.mIconID = cursor.getInt(cursor.getColumnIndexOrThrow("icon_id"));	
	}
	
	public boolean isExistFootprint(Footprint f){
		boolean isExist = false;	
		
		String where = null;
		String[] whereArgs = null;
		
        // With a create time above zero, a row must match both time and name. Otherwise the
        // selection stays null, and the method returns true if the table holds any row at all.
        if (f.mCreateTime > 0) {
            where = "create_time = " + f.mCreateTime + " AND name = ?"; 
            whereArgs = new String[]{f.mName};  
        }
        
		Cursor cursor = mResolver.query(FootprintColumns.CONTENT_URI, FOOTPRINT_PROJECTION, where, whereArgs, null);
		if(cursor!=null){
			if(cursor.moveToNext())
				isExist = true;		
			cursor.close();
		}
		return isExist;
	}
	
	public long getExistFootprintID(Footprint f) {
        long exist_id = -1;

        String where = null;
        String[] whereArgs = null;

        // Same selection as isExistFootprint. Returns the first matching row's _id, or -1 when no
        // row matches or the cursor is null.
        if (f.mCreateTime > 0) {
            where = "create_time = " + f.mCreateTime + " AND name = ?";
            whereArgs = new String[]{ f.mName };
        }

        Cursor cursor = mResolver.query(FootprintColumns.CONTENT_URI, FOOTPRINT_PROJECTION, where, whereArgs, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                exist_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            }
            cursor.close();
        }
        return exist_id;
    }

	public static boolean checkContentValues(ContentValues values) {
	
	    boolean result = true;
	    
	    String name = values.getAsString("name");
	    // Requires a non-empty name; for example, a name of "Home" with a create_time of 0 still
	    // fails the check below.
	    if (name == null || name.length() == 0) {
            result = false;
        }
	    
	    // The values must contain create_time; fillValueFromFootprint always puts it.
	    long create_time = values.getAsLong("create_time");
	    if (create_time == 0) {
	        result = false;
	    }
	    
	    return result;
	}
	
	/**
	 * Applies the same two rules as the ContentValues overload, reading the Footprint's fields
	 * directly without building values.
	 */
	private static boolean checkContentValues(Footprint footprint) {
        boolean result = true;

        if (footprint.mName == null || footprint.mName.length() == 0) {
            result = false;
        }

        if (footprint.mCreateTime == 0) {
            result = false;
        }

        return result;
    }

}
