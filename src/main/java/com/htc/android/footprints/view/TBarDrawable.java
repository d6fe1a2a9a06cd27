/*
 * Supplies the shared board and selected-board drawables plus one photo drawable to the abstract
 * base, taking its own bounds from the board. The static boards are shared by every instance, so
 * they must be assigned and given bounds before any instance is built.
 */
package com.htc.android.footprints.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.htc.android.footprints.R;

public class TBarDrawable extends AbstractTBarDrawable{
	public static Drawable mBoard;
	public static Drawable mSelectedBoard;
	private Drawable mPhoto;
	
	public TBarDrawable(Context context, Drawable photoDrawable) {
		mPhoto = photoDrawable;
		setBounds(mBoard.copyBounds());
		
		if(mPhoto != null) {
			Rect bound = mBoard.copyBounds();
			Resources res = context.getResources();
			
			// The photo is inset from the board by four dimension resources. getDimension returns
			// a float and each compound assignment truncates to int, so a 0,0,100,80 board with
			// 4.5 offsets gives 4,4,95,75.
			bound.left += res.getDimension(R.dimen.tbar_left_offset);
			bound.right -= res.getDimension(R.dimen.tbar_right_offset);
			bound.top += res.getDimension(R.dimen.tbar_top_offset);
			bound.bottom -= res.getDimension(R.dimen.tbar_bottom_offset);
			mPhoto.setBounds(bound);
		}
	}
	
	@Override
	public Drawable getBoardDrawable() {
		return mBoard;
	}

	@Override
	public Drawable getSelectedDrawable() {
		return mSelectedBoard;
	}

	@Override
	public Drawable getPhotoDrawable() {
		return mPhoto;
	}
}
