/*
 * Draws a TextView's text with a drop shadow. onLayout keeps an offscreen ARGB bitmap the size of
 * the view. onDraw renders the text into that bitmap and draws a copy back onto it, offset by the
 * shadow dimensions and tinted the shadow color, behind the existing pixels. The result is then
 * drawn to the real canvas.
 */
package com.htc.android.footprints.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.TextView;

import com.htc.android.footprints.R;

/**
 * customize shadow effect
 *
 */
public class ShadowTextView extends TextView {
	private Paint paint = new Paint();
	private Bitmap newBmp;
	public ShadowTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public ShadowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ShadowTextView(Context context) {
		super(context);
		initView();
	}
	
	private void initView(){
        int color = mContext.getResources().getColor(R.color.title_text_color_shadow);
		// DST_OVER places the drawn copy beneath pixels already present, so the shadow sits under
		// the text.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		// SRC_IN with a solid color keeps the copy's alpha but replaces its colors, turning the
		// glyphs into a flat shadow shape.
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Math.max(1, ...) keeps both sizes at least 1, since createBitmap rejects a zero width or
		// height.
		if(changed)
			newBmp = Bitmap.createBitmap(Math.max(1, right-left), Math.max(1, bottom-top), Bitmap.Config.ARGB_8888);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		newBmp.eraseColor(Color.TRANSPARENT);
		Canvas newCanvas = new Canvas(newBmp);
		super.onDraw(newCanvas);
		int shadowX = mContext.getResources().getDimensionPixelSize(R.dimen.title_showdow_x);
        int shadowY = mContext.getResources().getDimensionPixelSize(R.dimen.title_showdow_y);
		
		// A separate copy is drawn because newCanvas is drawing into newBmp itself.
		Bitmap bm = Bitmap.createBitmap(newBmp);
		newCanvas.drawBitmap(bm, shadowX, shadowY, paint);
		bm.recycle();

		canvas.drawBitmap(newBmp, 0, 0, null);
	}

}
