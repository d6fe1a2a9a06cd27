package com.htc.android.footprints.activity;

import android.widget.Filter;

import com.htc.android.footprints.vo.Category;
import com.htc.widget.TabSwitchActivity;

public class ListModeActivity extends TabSwitchActivity {
	int sortMode;
	Filter mFilter;
	Category curCategory;

	String getSortMode() {
		return null;
	}

	void doPickPhotoAction() {
	}

	void doFilePickerAction() {
	}

	public void requery() {
	}
}
