/*
 * A camera brightness control built from an inflated layout with decrease and increase buttons, a
 * label and a row of level images. `getDefault` maps the camera's exposure compensation to a level
 * from 0 to 6 by adding 3. Each button press moves one level: it resets the panel through the
 * hosting `FootprintCamera`, sends the level to the camera and `SettingInfo`, and marks that level
 * in the bar. The context must be a `FootprintCamera` because the step methods cast it.
 */
package com.htc.android.footprints.view;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.android.footprints.R;
import com.htc.android.footprints.activity.FootprintCamera;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.utils.SettingInfo;

public class BrightnessPanel extends RelativeLayout {

    private static final String TAG = "BrightnessPanel";

    public Camera mCameraDevice;
    public Handler mHandler;
    private ImageView mBrightDesc;
    private ImageView mBrightInsc;
    private TextView mBrightnessData;
    /**
     * Level index 0 to 6, read from the camera by `getDefault`.
     */
    int mCurrentValue;
    int mDefaultValue;
    int mStep;
    int mMax;
    int mMin;
    int mRange;
    int mListSelectIndex = 0;
    private ViewGroup mLevelBar;

    private Context mContext;

    public BrightnessPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initView();
    }

    public BrightnessPanel(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    public void setCameraDevice(Camera camera) {
        mCameraDevice = camera;
    }

    public void setCameraHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Re-reads the level from the camera only when both a camera and a handler are set; otherwise
     * it works from the last value read. The new level is not stored in `mCurrentValue`. Example:
     * compensation -1 gives level 2, so level 1 is applied and labelled " -1.0".
     */
    public void descBrightness(){
        if (mCameraDevice != null && mHandler != null) {
            getDefault();
        }
        int value = 0;
        if (mCurrentValue != mMin && mCurrentValue >= mMin ) {
            value = mCurrentValue - 1;
            int set_var = value;
			((FootprintCamera)this.mContext).resetBrightnessPanel();
            FootprintUtils.setCameraBrightness(mCameraDevice, set_var);
            SettingInfo.getInstance(mContext).setCameraBrightness(set_var);
            refreshLevelBar(mLevelBar, set_var );
        }else{
        	// At or below the minimum nothing is applied; the value is pinned to `mMin`.
        	mCurrentValue = mMin;
        }
    }

    public void inscBrightness(){
        if (mCameraDevice != null && mHandler != null) {
            getDefault();
        }
        int value = 0;
        // Equivalent to `mCurrentValue < mMax`. At level 6 nothing is sent and the value stays 6.
        if (mCurrentValue <= mMax && mCurrentValue != mMax) {
            value = mCurrentValue + 1;
			int set_var = value;
			((FootprintCamera)this.mContext).resetBrightnessPanel();
            FootprintUtils.setCameraBrightness(mCameraDevice, set_var);
            SettingInfo.getInstance(mContext).setCameraBrightness(set_var);
            refreshLevelBar(mLevelBar, set_var);
        }else{
        	mCurrentValue = mMax;
        }
    }

    /**
     * Instance initializers run before the constructor body calls `initView`, so these listeners
     * already exist when they are attached.
     */
    View.OnClickListener bright_desc = new OnClickListener() {
        public void onClick(View v) {
            descBrightness();
        }
    };

    View.OnClickListener bright_insc = new OnClickListener() {
        public void onClick(View v) {
            inscBrightness();
        }
    };

    private void initView() {
        LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup panel = (ViewGroup) inflate.inflate(R.layout.brightness_panel, null);
        this.addView(panel);
        // During construction `mCameraDevice` is still null, so this read leaves the range at 0
        // until `init` or `showBrightPanel` supplies a camera.
        getDefault();
        mBrightDesc = (ImageView) this.findViewById(R.id.bright_desc);
        mBrightInsc = (ImageView) this.findViewById(R.id.bright_insc);
        mBrightnessData = (TextView) this.findViewById(R.id.brightness_data);
        mBrightDesc.setOnClickListener(bright_desc);
        mBrightInsc.setOnClickListener(bright_insc);
        mBrightnessData.setText(R.string.brightness);
        this.setClickable(true);

        mLevelBar = (ViewGroup) this.findViewById(R.id.level_bar_levels);
    }

    /**
     * Every child is treated as an `ImageView`. An index with no child lights nothing but still
     * updates the label.
     */
    private void refreshLevelBar(ViewGroup levelsParent, int selIdx) {
        // reset all levels to unmark state
        int count = levelsParent.getChildCount();
        for (int i = 0; i < count; ++i) {
            ImageView levelView = (ImageView) levelsParent.getChildAt(i);
            levelView.setImageResource(R.drawable.camera_brightness_off);
        }

        ImageView levelView = (ImageView) levelsParent.getChildAt(selIdx);
        if(levelView !=null){
        	levelView.setImageResource(R.drawable.camera_brightness_on );
        }
        mBrightnessData.setText(covertData(selIdx));
    }


    /**
     * `val` is passed to `setVisibility`. The stored brightness is applied to the camera first,
     * then the level is read back before the 150 ms slide-in.
     */
    public void showBrightPanel(int val) {

		FootprintUtils.setCameraBrightness(mCameraDevice, SettingInfo.getInstance(mContext).getCameraBrightness());
        getDefault();
        Animation anim = AnimationUtils.loadAnimation(mContext,
                R.anim.push_up_in);
        anim.setDuration(150);
        BrightnessPanel.this.startAnimation(anim);
        BrightnessPanel.this.setVisibility(val);
    }

    private void setBrightnessData(int size) {
        mBrightnessData.setText(size);
    }

    private void getDefault() {
        if (mCameraDevice != null) {
            Camera.Parameters params = mCameraDevice.getParameters();
            // Compensation from -3 to +3 maps to levels 0 to 6; for example, 0 gives level 3,
            // labelled " 0".
            mCurrentValue = params.getExposureCompensation()+3;
            mStep = 1;
            mMax = 6;
            mMin = 0;
            mDefaultValue = 3;
            mRange = mMax - mMin;
        }
    }

    /**
     * The bar is marked with the level stored in `SettingInfo`, not the value just read from the
     * camera.
     */
    public void init(Camera camera, Handler handler) {
        mCameraDevice = camera;
        mHandler = handler;
        getDefault();
        if (mLevelBar != null) {
        	this.refreshLevelBar(mLevelBar, SettingInfo.getInstance(mContext).getCameraBrightness());
        }
    }

    /**
     * Levels 0 to 6 append -1.5 to +1.5 in steps of 0.5; any other index returns the bare label.
     */
    private String covertData(int postion) {
    	String text =  mContext.getResources().getString(R.string.brightness);
        switch (postion) {
            case 0:
            	text+=(" -1.5");
                break;
            case 1:
            	text+=(" -1.0");
                break;
            case 2:
            	text+=(" -0.5");
                break;
            case 3:
            	text+=(" 0");
                break;
            case 4:
            	text+=(" +0.5");
                break;
            case 5:
            	text+=(" +1.0");
                break;
            case 6:
            	text+=(" +1.5");
                break;
        }
		return text; 
    }
    public interface onLevelSelectListener {

        /**
         * this function is invoked when a certain level in a level bar is
         * selected
         * 
         * @param idx
         *            : level index
         * @param count
         *            : max level count of this level bar
         */
        void onSelect(int idx, int count);
    }
    
}
