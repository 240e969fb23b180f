/*
 * A horizontal ProgressBar drawn by hand. It has a rounded bar for the reached part, a rounded bar
 * for the rest, a circle knob at the progress point, and the progress shown as a percent label
 * centred on the knob. The constructor sets default colours and sizes, lets XML attributes
 * override them, and derives the padding from the reached bar height. onMeasure stores the usable
 * width in mRealWidth, and onDraw needs that width to place the progress point, so drawing relies
 * on a measure pass having run first.
 */
package com.factory.runintestii.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View.MeasureSpec;
import android.widget.ProgressBar;

import com.factory.runintestii.R;

public class HorizontalProgressBarWithNumber extends ProgressBar
{

	/**
	 * 字体的颜色
	 */
	protected int mTextColor = 0XFFFC00D1;

	/**
	 * 字体的大小
	 */
	protected int mTextSize = sp2px(10);
    /**
     * 画圆
     */
    protected int mCircleColor;

	/**
	 * 已完成进度条的高度
	 */
	protected int mReachedProgressBarHeight;
	/**
	 * 已完成进度条的颜色
	 */
	protected int mReachedBarColor;
	/**
	 * 未完成进度的高度
	 */
	protected int mUnReachedProgressBarHeight;
	/**
	 * 未完成进度条的颜色
	 */
	protected int mUnReachedBarColor;
	/**
	 * 画笔
	 */
	protected Paint mPaint = new Paint();

	/**
	 * 布局的宽度
	 */
	protected int mRealWidth;
	/**
	 * 是否显示文本
	 */
	protected boolean mIfDrawText;
    /**
     * Set to true in the constructor, and no attribute changes it, so the knob is drawn unless a
     * subclass changes the field.
     */
    protected boolean mIfDrawCircle;
    
    



	public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		// 获取自定义属性和默认值
		mReachedProgressBarHeight   = dp2px(2);
		mReachedBarColor            = 0XFFFC00D1;
		mUnReachedProgressBarHeight = dp2px(2);
		mUnReachedBarColor          = 0XFFD3D6DA;
		mCircleColor                = 0XFF3F51B5;
		mIfDrawText                 = true;
        mIfDrawCircle               = true;
		// This runs after the defaults, so attribute values override them. The two bar heights
		// fall back to the dp defaults set just above.
		obtainStyledAttributes(attrs);

		// The paint is configured only after the attributes are read, so a text size or colour
		// from XML reaches it.
		mPaint.setTextSize(mTextSize);
		mPaint.setColor(mTextColor);
		mPaint.setAntiAlias(true);
	}

	/**
	 * 获得自定义属性
	 */
	private void obtainStyledAttributes(AttributeSet attrs)
	{
		TypedArray ta = getContext().obtainStyledAttributes(attrs,
				R.styleable.HorizontalProgressBarWithNumber);

		mTextColor = ta.getColor(R.styleable.HorizontalProgressBarWithNumber_progress_text_color, 0XFFFC00D1);
		mTextSize = (int) ta.getDimension(R.styleable.HorizontalProgressBarWithNumber_progress_text_size, mTextSize);

		mCircleColor = ta.getColor(R.styleable.HorizontalProgressBarWithNumber_progress_circle_color, 0XFF3F51B5);

		// With no reached colour given, the bar takes the text colour just read, not the fixed
		// default.
		mReachedBarColor = ta.getColor(R.styleable.HorizontalProgressBarWithNumber_progress_reached_color, mTextColor);
		mUnReachedBarColor = ta.getColor(R.styleable.HorizontalProgressBarWithNumber_progress_unreached_color, 0XFFD3D6DA);
		mReachedProgressBarHeight = (int) ta.getDimension(R.styleable.HorizontalProgressBarWithNumber_progress_reached_bar_height, mReachedProgressBarHeight);
		mUnReachedProgressBarHeight = (int) ta.getDimension(R.styleable.HorizontalProgressBarWithNumber_progress_unreached_bar_height, mUnReachedProgressBarHeight);

		int textVisible = ta.getInt(R.styleable.HorizontalProgressBarWithNumber_progress_text_visibility, 0);
		// Any non-zero visibility value hides the label; 0, or a missing attribute, keeps it
		// shown.
		if (textVisible != 0)
		{
			mIfDrawText = false;
		}

		ta.recycle();
        
		// Padding scales with the bar height and replaces any padding set in the layout. Example:
		// a 2 dp bar at density 2 is 4 px, which gives 3 px left and right (4*0.8) and 3 px top
		// and bottom ((int)(1.2+2)).
		int pL = (int) (mReachedProgressBarHeight * 0.8);
		int pR = (int) (mReachedProgressBarHeight * 0.8);
		int pT = (int) (mReachedProgressBarHeight * 0.3 + dp2px(1));
		int pB = (int) (mReachedProgressBarHeight * 0.3 + dp2px(1));
		setPadding(pL, pT, pR, pB);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		 synchronized (this) {
        canvas.save();
        // The origin moves to the left padding and the vertical centre, so y=0 is the centre line
        // that the knob and the label sit on.
        canvas.translate(getPaddingLeft(), getHeight() / 2);
        
		// Example: progress 30 of max 100 with mRealWidth 500 gives a ratio of 0.3 and a progress
		// point at x=150.
		float radio = getProgress() * 1.0f / getMax();
		float progressPosX = (int) (mRealWidth * radio);
		// The label is the raw progress value plus "%", so it is a true percent only when max is
		// 100.
		String text = getProgress() + "%";
		float textWidth = mPaint.measureText(text);
		// Ascent is negative, so this half-sum is negative. Using -textHeight as the baseline
		// centres the text vertically on y=0.
		float textHeight = (mPaint.descent() + mPaint.ascent()) / 2;
		
		final float padding = 25;
		// The knob radius covers the bar plus both paddings. With the 4 px bar and 3 px paddings
		// it is (4+3+3)/2=5 px.
		final float outer_radius = (mReachedProgressBarHeight +getPaddingBottom() +
				getPaddingTop()) / 2;
		
		// draw reached bar
		if (progressPosX > -1.0f)
		{
			mPaint.setColor(mReachedBarColor);
            // With a 4 px bar and 3 px paddings, this rectangle spans y=-6 to y=1 around the
            // centre line.
            final RectF rectf = new RectF(0,0-getPaddingTop()-getPaddingBottom(),
            		progressPosX,mReachedProgressBarHeight-getPaddingBottom());
			canvas.drawRoundRect(rectf, padding,padding,mPaint);
		}

		// draw unreached bar
		mPaint.setColor(mUnReachedBarColor);
		// The unreached part starts at the progress point and ends one knob radius inside the
		// view's right edge, because the origin sits at the left padding. It is drawn after the
		// reached part, so it covers any overlap.
		final RectF rectf = new RectF(progressPosX,0-getPaddingTop()-getPaddingBottom(),
				mRealWidth+getPaddingRight()-outer_radius,mReachedProgressBarHeight-getPaddingBottom());
		canvas.drawRoundRect(rectf,padding,padding,mPaint);
		// draw the circle
		if(mIfDrawCircle)
		{
            mPaint.setColor(mCircleColor);
            canvas.drawCircle(progressPosX,0,outer_radius,mPaint);
		}
		// draw the text if needed
		if (mIfDrawText)
		{
			mPaint.setColor(mTextColor);
			canvas.drawText(text, progressPosX - textWidth / 2,-textHeight, mPaint);
		}
        
		// restore undoes the translate, so the framework's drawing after this method is not
		// shifted.
		canvas.restore();
		 }
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		 synchronized (this) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The parent's width is used whatever the mode; only the height is computed here.
		int height = measureHeight(heightMeasureSpec);

		setMeasuredDimension(width, height);

		// This is the bar's usable width, which onDraw uses to map progress to a position.
		mRealWidth = getMeasuredWidth() - getPaddingRight() - getPaddingLeft();
		 }
	}

	/**
	 * 最终高度 = 进度条的高度 + 上下内边距
	 */
	private int measureHeight(int measureSpec)
	{
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		int result;
		if (mode == MeasureSpec.EXACTLY)// fill_parent | match_parent
		{
			result = size;
		}
		else
		{
			// 高度中 文本高度和 all_progressbar_height内边距可以取最大值
			float textHeight = mPaint.descent() - mPaint.ascent();
			// Example: a 4 px bar, 3+3 px padding and 28 px text give a height of 34 px.
			result = (int) (getPaddingTop() + getPaddingBottom() + Math.max(Math.max(mReachedProgressBarHeight, mUnReachedProgressBarHeight), Math.abs(textHeight)));
			
			if (mode == MeasureSpec.AT_MOST)// wrap_content
			{
				// Under AT_MOST the parent's size caps the height; under UNSPECIFIED the computed
				// value stands.
				result = Math.min(result, size);
			}
		}

		return result;
	}

	protected int dp2px(int dp)
	{
		// Converts with the current display density, and the cast drops the fraction: 1 dp at
		// density 1.5 gives 1 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getResources().getDisplayMetrics());
	}

	protected int sp2px(int sp)
	{
		// Works like dp2px but also scales by the user's font size setting. The field initializer
		// calls it after the superclass constructor, so resources are available by then.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				getResources().getDisplayMetrics());
	}

}
