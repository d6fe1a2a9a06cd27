/*
 * Shows import progress as a "finished/count" message while receiving OnImportingListener
 * callbacks. Text changes are posted to the owner activity's UI thread. The end listener in onFail
 * and onSuccess, however, runs on whatever thread delivers the callback. A duplicate footprint is
 * handed to the owner activity as an activity result request, and the message is cleared once
 * import ends.
 */
package com.htc.android.footprints.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.htc.android.footprints.R;
import com.htc.android.footprints.activity.ListModeActivity;
import com.htc.android.footprints.imports.OnImportingListener;
import com.htc.android.footprints.vo.Footprint;
import com.htc.widget.HtcAlertDialog;

import java.text.MessageFormat;

public class ImportDialog extends HtcAlertDialog implements OnImportingListener {

	@SuppressWarnings("unused")
	private static final String TAG="ImportDialog";
	private TextView msgText;	
	private OnEndListener mEndListener;
	private MessageFormat mf;
	
	public ImportDialog(Context context) {
		super(context);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable());
		setContentView(R.layout.import_dialog);
		setCancelable(true);
		// For example, 3 of 10 formats as "  3/10", including the two leading spaces.
		mf = new MessageFormat("  {0}/{1}");
		msgText = (TextView) findViewById(R.id.msg_text);
	}
		
	public void setMessage(final CharSequence message) {
		getOwnerActivity().runOnUiThread(new Runnable() {
			public void run() {
				msgText.setText(message);
			}
		});
	}
	
	public void setOnEndListener(OnEndListener l) {
		mEndListener = l;
	}
	
	private void setProgress(int finished, int count) {
		Object[] arg = { Integer.valueOf(finished), Integer.valueOf(count) };
		setMessage(mf.format(arg));
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the search key so it does nothing while the dialog is shown.
		if(KeyEvent.KEYCODE_SEARCH == keyCode)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	public void onFail(Throwable e) {
		// The listener is called directly rather than posted, so it runs on the caller's thread
		// before the clear below is queued.
		if(mEndListener != null) {
			mEndListener.onFail(e);
		}
		setMessage("");
	}
	
	public void onConfirm(Footprint f) {
		Intent intent = new Intent("ImportDuplicationDialog");
        intent.putExtra("import_data", f);
    	// Starts the "ImportDuplicationDialog" action with the footprint. The result returns to
    	// the owner activity's onActivityResult with REQUEST_IMPORT_DUPLICATION.
    	getOwnerActivity().startActivityForResult(intent, ListModeActivity.REQUEST_IMPORT_DUPLICATION);
	}

	public void onProgress(int finished, int count) {
		setProgress(finished, count);
	}

	public void onSuccess() {
		if(mEndListener != null) {
			mEndListener.onSuccess();
		}
		setMessage("");
	}
	
	@Override
	public void prepare(){
		// Shows the "preparing file" text before any progress numbers arrive.
		setMessage(getContext().getString(R.string.text_preparing_file));
	}	
	
	public interface OnEndListener {
		void onFail(Throwable e);
		void onSuccess();
	}
}
