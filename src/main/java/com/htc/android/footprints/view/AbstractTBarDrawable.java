/*
 * Draws a map marker made of a board drawable, a pressed-state board and an optional photo, and
 * can make the whole marker bounce while focused. Subclasses supply the three drawables;
 * `setState` picks the board by the pressed flag, and `draw` paints that board with the photo's
 * area cut out, then the photo, all lifted by `jumpHeight`. `setFocus` drives the bounce through a
 * `Handler` that posts UP, DOWN and STAND steps about every 50 ms. Each step recomputes
 * `jumpHeight` from the elapsed time since `mStartTime` and invalidates the `MapView` so `draw`
 * runs again.
 */
package com.htc.android.footprints.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.google.android.maps.MapView;

public abstract class AbstractTBarDrawable extends Drawable {
    protected Handler mHandler;
    protected boolean mSelected;
    protected boolean mFocus;
    protected boolean isTransparent;
    /**
     * Uptime in ms when the current rise or fall began; it is reset by `setFocus`, at the peak and
     * on STAND.
     */
    long mStartTime;
    private static final int PRESSED = android.R.attr.state_pressed;
    private static final int MAX_HEIGHT = 30;
    /**
     * Pixels by which `draw` shifts the marker upward; 0 is the resting position.
     */
    protected int jumpHeight;
    /**
     * Span of the current phase: `MAX_HEIGHT` for a rise, and the peak actually reached for a
     * fall.
     */
    int deltaHeight = 0;
    /**
     * Turns elapsed ms into interpolator input, so a phase reaches t = 1 after 500 ms.
     */
    private float mDurationReciprocal = 0.002f;
    /**
     * Message codes used by the bounce handler.
     */
    private static final int UP = 0;
    private static final int DOWN = 1;
    private static final int STAND = 2;

    private AccelerateInterpolator accInterpolator = new AccelerateInterpolator();
    private DecelerateInterpolator deInterpolator = new DecelerateInterpolator();

    public AbstractTBarDrawable(){
    }

    public abstract Drawable getBoardDrawable();
    public abstract Drawable getPhotoDrawable();
    public abstract Drawable getSelectedDrawable();

    /**
     * Pushes the state to both boards so their current frame matches it. `mSelected` is true only
     * when `state_pressed` is in the set. Returns false without storing anything if either board
     * is missing.
     */
    public boolean setState(final int[] stateSet) {
        final Drawable current = getBoardDrawable();
        final Drawable selectedC = getSelectedDrawable();
        if (current == null || selectedC == null) {
            return false;
        }
        current.setState(stateSet);
        selectedC.setState(stateSet);
        this.mSelected = false;
        for (int state : stateSet) {
            if (PRESSED == state) {
                this.mSelected = true;
                break;
            }
        }
        return super.setState(stateSet);
    }

    /**
     * Each call resets the height to 0, the span to MAX_HEIGHT and the clock. Focusing starts the
     * loop; unfocusing removes every pending step and drops the handler.
     */
    public void setFocus(boolean focus, final MapView map){
        mFocus = focus;
        jumpHeight = 0;
        deltaHeight = MAX_HEIGHT;
        mStartTime = SystemClock.uptimeMillis();
        if(focus){
            if(mHandler == null){
                // The handler binds to the looper of the thread calling `setFocus`, so every step
                // runs there. Rise example: at 250 ms, t = 0.5 and the decelerate curve gives 0.75
                // * 30 = 22.5, which rounds to 23.
                mHandler = new Handler(){
                    @Override
                    public void handleMessage(Message msg){
                        int timePassed = (int) (SystemClock.uptimeMillis() - mStartTime);
                        float normalizedTime = timePassed * mDurationReciprocal;
                        switch(msg.what){
                            case UP :
                                if(jumpHeight < 0 || jumpHeight >= MAX_HEIGHT){
                                    mStartTime = SystemClock.uptimeMillis();
                                    // The fall starts from the height reached, so a capped peak of
                                    // 30 falls 30 pixels.
                                    deltaHeight = jumpHeight;
                                    sendEmptyMessageDelayed(DOWN, 50);
                                    map.invalidate();
                                    break;
                                }
                                int height = Math.round(deInterpolator.getInterpolation(normalizedTime) * deltaHeight);
                                height = Math.min(height, MAX_HEIGHT);
                                jumpHeight = height;
                                // A height still 0 right after the clock reset rises on the next
                                // step.
                                if(jumpHeight >= 0){
                                    map.invalidate();
                                    sendEmptyMessageDelayed(UP, 50);
                                }
                                break;
                            case DOWN :
                                // If an UP step is pending, this DOWN chain ends without
                                // reposting, so only one chain keeps running.
                                if(!hasMessages(UP)){
                                    // The height falls from deltaHeight to 0 with acceleration. At
                                    // t = 0.5, 0.25 * 30 = 7.5 rounds to 8, leaving a height of
                                    // 22.
                                    height = Math.round(accInterpolator.getInterpolation(normalizedTime) * deltaHeight);
                                    height = Math.max(0, deltaHeight - height);
                                    if(height > 0){
                                        jumpHeight = height;
                                        map.invalidate();
                                        sendEmptyMessageDelayed(DOWN, 50);
                                    }else{
                                        jumpHeight = 0;
                                        // Reaching 0 hands over to STAND at once. STAND restarts
                                        // the clock and begins the next rise 50 ms later, so the
                                        // loop continues until focus is removed.
                                        sendEmptyMessageDelayed(STAND, 0);
                                        map.invalidate();
                                    }
                                }
                                break;
                            case STAND :
                                mStartTime = SystemClock.uptimeMillis();
                                sendEmptyMessageDelayed(UP, 50);
                                break;
                        }
                    }
                };
            }
            mHandler.sendEmptyMessage(UP);
        }else{
            if(mHandler != null){
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
        }

    }

    /**
     * Draws nothing unless both boards exist; the photo is optional.
     */
    public void draw(Canvas canvas) {
        final Drawable current = getBoardDrawable();
        final Drawable selectedC = getSelectedDrawable();
        final Drawable photoDrawable = getPhotoDrawable();
        if (current == null || selectedC == null) {
            return;
        }
        canvas.save();
        // Negative y moves content up, so the board and photo rise together by `jumpHeight`.
        canvas.translate(0,-jumpHeight);

        canvas.save();
        Rect r = current.getBounds();
        canvas.clipRect(r.left,r.top,r.right,r.bottom);

        if(photoDrawable != null){
            r = photoDrawable.getBounds();
            // `DIFFERENCE` removes the photo's rectangle from the clip, so the board never paints
            // over the photo.
            canvas.clipRect(r.left,r.top,r.right,r.bottom, Region.Op.DIFFERENCE);
        }

        if( mSelected ){
            selectedC.getCurrent().draw(canvas);
        }else{
            current.getCurrent().draw(canvas);
        }
        // Drops the clip but keeps the translation, so the photo draws in full at the same lifted
        // offset.
        canvas.restore();

        if(photoDrawable != null){
            photoDrawable.draw(canvas);
        }
            
        canvas.restore(); 
    }

    /**
     * Reports the photo's opacity, or 0 when there is no photo.
     */
    public int getOpacity() {
        Drawable photoDrawable = getPhotoDrawable();        
        return photoDrawable == null ? 0 : photoDrawable.getOpacity();
    }

    public void setAlpha(int alpha) {
        Drawable photoDrawable = getPhotoDrawable();
        Drawable current = getBoardDrawable(); 
        if(photoDrawable != null){
            photoDrawable.setAlpha(alpha);
        }
        if(current != null){
            current.setAlpha(alpha);
        }           
    }

    /**
     * Applies the filter to each of the three drawables that is present.
     */
    public void setColorFilter(ColorFilter colorfilter) {
        final Drawable current = getBoardDrawable();
        final Drawable selectedC = getSelectedDrawable();
        final Drawable photoDrawable = getPhotoDrawable();
        
        if (current != null) {
            current.setColorFilter(colorfilter);
        }
        if (selectedC != null) {
            selectedC.setColorFilter(colorfilter);
        }
        if (photoDrawable != null) {
            photoDrawable.setColorFilter(colorfilter);
        }
    }

    public boolean isFocus(){
        return mFocus;
    }
}
