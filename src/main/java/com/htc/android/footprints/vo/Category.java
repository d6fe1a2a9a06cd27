/*
 * Holds a category's keyword, display name and icon resource, and travels between components as a
 * Parcelable. Equality and hashing use only the keyword, so two copies with different names or
 * icons still count as the same category.
 */
package com.htc.android.footprints.vo;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.htc.android.footprints.R;

/**
 * A footprint category. Categories are equal by keyword alone.
 */
public class Category implements Parcelable {
	/** The keyword of the "all" category, which stands for no category filter. */
	private static final String ALL_KEYWORD = "all";

	public String mKeyword;
	public String mName;
	public int mIconID;

	public Category() {
	}

	/**
	 * Fields are read in the order writeToParcel writes them (keyword, name, icon); both methods
	 * must change together.
	 */
	private Category(Parcel in) {
		mKeyword = in.readString();
		mName = in.readString();
		mIconID = in.readInt();
	}

	/**
	 * The category of the first tab, which lists every footprint.
	 */
	public static Category getAllCategory(Context context) {
		Category category = new Category();
		category.mKeyword = ALL_KEYWORD;
		category.mName = context.getString(R.string.text_category_all_footprints);
		category.mIconID = R.drawable.icon_all;
		return category;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Category))
			return false;
		String keyword = ((Category) o).mKeyword;
		// A null keyword equals only another null keyword; names and icons are ignored.
		return mKeyword == null ? keyword == null : mKeyword.equals(keyword);
	}

	@Override
	public int hashCode() {
		// The hash comes from the keyword alone, as equals does, with 0 for a null keyword.
		return mKeyword == null ? 0 : mKeyword.hashCode();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mKeyword);
		dest.writeString(mName);
		dest.writeInt(mIconID);
	}

	/**
	 * Parcelable needs this static CREATOR to rebuild categories from a Parcel.
	 */
	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
