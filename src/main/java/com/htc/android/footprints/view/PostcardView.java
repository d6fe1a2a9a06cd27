/*
 * Shows a Footprint as a postcard and renders it into a bitmap for sharing. Both constructors
 * inflate the postcard_share layout into this view, setFootprint copies the record's photo, name,
 * date, phone, rating, coordinates and address into its child views, and getBitmap draws the frame
 * child onto a fixed-size bitmap. Call setFootprint before capturing, or the bitmap shows the
 * layout's default contents.
 */
package com.htc.android.footprints.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.htc.android.footprints.R;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.vo.Footprint;

import java.util.Date;

public class PostcardView  extends LinearLayout  {
	
    public PostcardView(Context context) {
        super(context);
        initView();
    }


    public PostcardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.postcard_share, this);
    }
    
    public void setFootprint(Footprint fp) {
    	Bitmap bitmap;
    	ImageView v = (ImageView) findViewById(R.id.photo);
    	// With an empty path the photo view keeps whatever image it already had; a file that
    	// cannot be decoded gives a null bitmap, which clears it.
    	if (!TextUtils.isEmpty(fp.mPicPath)) {
    		bitmap = BitmapFactory.decodeFile(fp.mPicPath); 
    		v.setImageBitmap(bitmap);
    	}
    	
    	TextView textView = (TextView) findViewById(R.id.title);     
        textView.setText(fp.mName);
        textView.requestLayout();

        textView = (TextView) findViewById(R.id.ceate_time);
        // Uses the device's locale date format; mCreateTime is read as milliseconds since the
        // epoch.
        final java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
        textView.setText(dateFormat.format(new Date(fp.mCreateTime)));

        textView = (TextView) findViewById(R.id.phone);
        textView.setText(fp.mTel);
        
        RatingBar ratingBar = (RatingBar) findViewById(R.id.rating_star);
        ratingBar.setRating(fp.mRate);
        
        // Coordinates are written only when accuracy is positive; otherwise the location view
        // keeps its earlier text.
        if (fp.mAccuracy > 0) {
        	textView = (TextView) findViewById(R.id.location);
        	textView.setText(FootprintUtils.getFormattedLat(fp.mLatitude) + "\n" + FootprintUtils.getFormattedLon(fp.mLongitude));    	
        }

        textView = (TextView) findViewById(R.id.address);
        textView.setText(fp.mAddr);
        
        requestLayout(); 
        invalidate(); 	
    }

    boolean isDrawed;
	// Only records that a draw pass has happened.
	@Override
	protected void onDraw(Canvas canvas) {
		isDrawed = true;		
	}
	

	
	public Bitmap getBitmapWithOutStamp() {
		View stamp = findViewById(R.id.stamp);
		// The stamp is hidden only while the bitmap is drawn and is always shown again before
		// returning.
		stamp.setVisibility(View.GONE);		
		Bitmap bitmap = getBitmap();
		stamp.setVisibility(View.VISIBLE);		
		return bitmap;
		
	}
	
	public Bitmap getBitmap() {
        // The size is fixed at 640 by 480 whatever the view's size, and RGB_565 keeps no alpha, so
        // transparent areas come out black.
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);     
        
        View v = findViewById(R.id.frame);
        // Draws the frame at its position from the last layout pass.
        drawChild(c, v, System.currentTimeMillis());


		return b;
	}
}
