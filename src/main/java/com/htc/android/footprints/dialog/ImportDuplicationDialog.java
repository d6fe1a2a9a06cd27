/*
 * Asks the user how to handle importing the Footprint passed in the "import_data" extra, showing
 * its name in the prompt, and returns the choice to the caller as extras on a RESULT_OK result.
 * onCreate reads that extra before formatting the text. Each button click or the Back key then
 * sets the result and finishes the activity, so only one answer is sent back.
 */
package com.htc.android.footprints.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.htc.android.footprints.R;
import com.htc.android.footprints.vo.Footprint;

public class ImportDuplicationDialog extends Activity implements
		View.OnClickListener {

	private static final String TAG = "ImportDuplicationDialog";
	private TextView mDialogContent;
	private Button mBtnCancel;
	private Button mBtnNo;
	private Button mBtnYes;
	private Footprint mImportData;
	private CheckBox mChkApplyAll;
	private TextView mTextApplyAll;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Without this extra, mImportData is null and formatting the prompt below throws a
		// NullPointerException.
		mImportData = (Footprint)intent.getParcelableExtra("import_data");
		setContentView(R.layout.import_dialog_layout);
		mDialogContent = (TextView) findViewById(R.id.import_dialog_content_data);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		
		mBtnCancel= (Button) findViewById(R.id.import_dialog_btn_cancel);
		mBtnNo = (Button) findViewById(R.id.import_dialog_btn_no);
		mBtnYes = (Button) findViewById(R.id.import_dialog_btn_yes);
		mBtnCancel.setOnClickListener(this);
		mBtnNo.setOnClickListener(this);
		mBtnYes.setOnClickListener(this);
		
		mChkApplyAll = (CheckBox)findViewById(R.id.check_apply_all);
		mChkApplyAll.setChecked(false);
		// The delegate forwards touches in the label's 100 by 50 pixel area from its top-left
		// corner to the checkbox, so tapping the label toggles it.
		mTextApplyAll = (TextView)findViewById(R.id.text_apply_all);
		//Set a larger touch area
		mTextApplyAll.setTouchDelegate(new TouchDelegate(new
				Rect(0, 0, 100, 50), mChkApplyAll));
		mDialogContent.setText( String.format(getString(R.string.text_import_dialog_content) , mImportData.mName));
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
	}
	@Override
	public void onClick(View v) {
		// Cancel sets only isCancelImport, while No and Yes set isOverwrite to 2 and 1. Every
		// click also adds isWaitDialog false and the checkbox state as isApplyAll.
		Intent data = new Intent();
		if(v == mBtnCancel) {
			data.putExtra("isCancelImport", true);
		}else if(v == mBtnNo){
			data.putExtra("isOverwrite", 2);
		}else if(v == mBtnYes){
			data.putExtra("isOverwrite", 1);
		}
		//for close dialog won't show progressdialog when back to home
		data.putExtra("isWaitDialog", false);
		
		data.putExtra("isApplyAll", mChkApplyAll.isChecked());
		
		setResult(RESULT_OK, data);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back also returns RESULT_OK, but carries only isCancelImport, so the caller gets no
			// isApplyAll or isWaitDialog on this path.
			setResult(RESULT_OK, getCancelIntent());
			finish();

			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
	
	private Intent getCancelIntent() {
		Intent data = new Intent();
		data.putExtra("isCancelImport", true);
		return data;
	} 
}
