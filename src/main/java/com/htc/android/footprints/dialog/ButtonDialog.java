/*
 * Builds a dialog with no title from the button_dialog layout, with a title, a content text and up
 * to three buttons. The constructor finds every view once, and the setters then fill them from
 * string resource ids. setButton2 and setButton3 also make their button and its paired divider
 * (divider12 or divider23) visible, while setButton1 leaves visibility as the layout sets it.
 */
package com.htc.android.footprints.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.android.footprints.R;

public class ButtonDialog extends Dialog {
	
	private TextView dialogTitle, content;
	private Button button1, button2, button3;
	private ImageView divider12, divider23;
	
	public ButtonDialog(Context context) {
		// The window feature must be requested before setContentView, because the content view
		// can't be set until the window's features are fixed.
		super(context, R.style.Theme_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

	    setContentView(R.layout.button_dialog);
		
		dialogTitle = (TextView) findViewById(R.id.dialog_title);
		content = (TextView) findViewById(R.id.content);
		button1 = (Button) findViewById(R.id.btn_1);
		button2 = (Button) findViewById(R.id.btn_2);
		button3 = (Button) findViewById(R.id.btn_3);
		
		divider12 = (ImageView) findViewById(R.id.divider_1_2);
		divider23 = (ImageView) findViewById(R.id.divider_2_3);
	}
	
	public void setTitleText(int titleId){
		dialogTitle.setText(titleId);
	}
	
	public void setContentText(int contentId){
		content.setText(contentId);
	}
	
	public void setButton1(int buttonText, View.OnClickListener listener) {
		button1.setText(buttonText);
		button1.setOnClickListener(listener);
	}
	
	public void setButton2(int buttonText, View.OnClickListener listener) {
		button2.setText(buttonText);
		button2.setOnClickListener(listener);
		button2.setVisibility(View.VISIBLE);
		divider12.setVisibility(View.VISIBLE);
	}
	
	public void setButton3(int buttonText, View.OnClickListener listener) {
		button3.setText(buttonText);
		button3.setOnClickListener(listener);
		button3.setVisibility(View.VISIBLE);
		divider23.setVisibility(View.VISIBLE);
	}
	
}
