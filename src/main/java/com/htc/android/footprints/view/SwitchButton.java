/*
 * The checked flag is kept in the view and added to the drawable state, so state_checked selectors
 * in its drawables follow it. A click toggles the flag first, then runs the normal click handling,
 * then tells the checked listener.
 */
package com.htc.android.footprints.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * An image button that a click switches on and off; its drawables see the checked state. The
 * listener hears the user's clicks only: setChecked changes the state silently.
 */
public class SwitchButton extends ImageButton implements Checkable {
    /**
     * When checked, this is merged into the drawable state so that state_checked items in a
     * selector apply.
     */
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean mChecked;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public static interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton button, boolean isChecked);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            // refreshDrawableState runs onCreateDrawableState again, so the drawable follows the
            // new flag.
            refreshDrawableState();
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick means any OnClickListener already sees the new state.
        toggle();
        boolean handled = super.performClick();
        if (mOnCheckedChangeListener != null)
            mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
        return handled;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One spare slot is reserved, because mergeDrawableStates writes into the array and needs
        // room for state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked)
            mergeDrawableStates(state, CHECKED_STATE_SET);
        return state;
    }
}
