/*
 * Shows export progress as a formatted percentage message while receiving OnExportingListener
 * callbacks. The message text and the end-listener calls are posted to the owner activity's UI
 * thread, so an owner activity must be set before callbacks arrive. On success or failure the end
 * listener is told first and the message is then cleared.
 */
package com.htc.android.footprints.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.htc.android.footprints.R;
import com.htc.android.footprints.export.OnExportingListener;
import com.htc.widget.HtcAlertDialog;

import java.io.File;
import java.text.MessageFormat;

public class ExportDialog extends HtcAlertDialog implements OnExportingListener {

	@SuppressWarnings("unused")
	private static final String TAG="ExportDialog";
	private TextView msgText;	
	private OnEndListener mEndListener;
	private MessageFormat mf;
	
	public ExportDialog(Context context) {
		super(context);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable());
		setContentView(R.layout.export_dialog);
		setCancelable(true);
		// The string resource is used as a MessageFormat pattern, with the percentage as argument
		// {0}.
		mf = new MessageFormat(getContext().getString(R.string.msg_backup_progress));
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
	
	private void setProgress(int progress) {
		// Caps the value at 100 before formatting.
		Object[] arg = { Integer.valueOf(Math.min(100, progress)) };
		setMessage(mf.format(arg));
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the search key so it does nothing while the dialog is shown.
		if(KeyEvent.KEYCODE_SEARCH == keyCode)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	public void onFail(final Throwable e) {
		// The listener closes dialogs, so it runs on the UI thread like the text below.
		getOwnerActivity().runOnUiThread(new Runnable() {
			public void run() {
				if(mEndListener != null) {
					mEndListener.onFail(e);
				}
			}
		});
		// This clear is posted after the listener runnable, so the UI thread runs the two in that
		// order.
		setMessage("");
	}

	public void onFinishKML() {
		setProgress(0);
	}

	public void onGenerateKML() {
		setProgress(0);
	}

	public void onProgressFile(int finished, int count) {
		// For example, 3 of 8 files gives round(37.5) = 38.
		setProgress(Math.round(finished * 100f / count));
	}

	public void onSuccess(final File kmzPath) {
		// Sets the message to 100 percent, then runs the end listener, then clears the message,
		// all queued in order on the UI thread.
		setProgress(100);	
		getOwnerActivity().runOnUiThread(new Runnable() {
			public void run() {
				if(mEndListener != null) {
					mEndListener.onSuccess(kmzPath);
				}
			}
		});
		setMessage("");
	}
	
	public interface OnEndListener {
		void onFail(Throwable e);
		void onSuccess(File kmzPath);
	}

}
