/*
 * Group variant with no photo layer: its bounds come from the static group board, which must be
 * set before construction, and it returns the shared group boards.
 */
package com.htc.android.footprints.view;

import android.graphics.drawable.Drawable;

public class TBarGroupDrawable extends AbstractTBarDrawable {
	public static Drawable mGroupBoard;
	public static Drawable mGroupSelectedBoard;
	
	public TBarGroupDrawable() {
		setBounds(mGroupBoard.copyBounds());
	}

	@Override
	public Drawable getBoardDrawable() {
		return mGroupBoard;
	}

	@Override
	public Drawable getPhotoDrawable() {
		return null;
	}

	@Override
	public Drawable getSelectedDrawable() {
		return mGroupSelectedBoard;
	}
}
