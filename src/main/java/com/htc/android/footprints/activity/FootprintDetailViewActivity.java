package com.htc.android.footprints.activity;

import android.app.Activity;

import com.htc.android.footprints.vo.Footprint;

public class FootprintDetailViewActivity extends Activity {
	Footprint mFootprint;

	void doExport(String fileName, Footprint footprint) {
	}
}
