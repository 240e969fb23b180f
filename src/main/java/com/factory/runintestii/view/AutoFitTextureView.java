/*
 * A TextureView that, once given a width:height ratio, shrinks its measured size to the largest
 * box of that ratio that fits the space its parent offers. With no ratio set, it takes the offered
 * size as is.
 */
package com.factory.runintestii.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View.MeasureSpec;

public class AutoFitTextureView extends TextureView {
    
    /**
     * If either ratio field is zero there is no ratio, and onMeasure keeps the parent's size.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;
    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the width:height ratio that onMeasure keeps, such as 4 and 3. */
    public void setAspectRatio(int width, int height) {
        mRatioWidth = width;
        mRatioHeight = height;
        // requestLayout makes onMeasure run again so the new ratio takes effect.
        requestLayout();
    }

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // If the box that fills the full height would be too wide, the width limits instead.
            // Example: 1080x1920 at 4:3 gives 1920*4/3=2560, which is more than 1080, so the size
            // becomes 1080x810. Integer division drops any fraction.
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(width,width * mRatioHeight / mRatioWidth);	
            } else {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight,height);
            }
        }
    }
}
