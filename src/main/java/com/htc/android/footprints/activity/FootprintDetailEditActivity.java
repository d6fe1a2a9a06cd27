package com.htc.android.footprints.activity;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.view.View;
import android.widget.Button;

import com.htc.android.footprints.ILocationAgentService;
import com.htc.android.footprints.vo.Category;
import com.htc.android.footprints.vo.Footprint;

import java.util.ArrayList;

public class FootprintDetailEditActivity extends Activity {
	Footprint mFootprint;
	ArrayList<Category> categories;
	Button categoryButton;
	int categoryIndex;
	boolean isRecaptureRunning;
	boolean isLocationPickerRunning;
	boolean isDelete;
	boolean gpsUpdateRequired;
	Location mFixNetwork;
	Location mFixLocation;
	ILocationAgentService mService;
	Dialog stillSearchingDialog;
	View mGpsUpdate;

	void doPickPhotoAction() {
	}

	void recapture() {
	}

	void resetGpsPanel() {
	}

	void geocoderTitle(Location location) {
	}

	void doSaveFootprint() {
	}
}
