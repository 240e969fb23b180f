/*
 * A view that draws one drawable bitmap at (100,100) and, when a caller picks one, runs a
 * six-second animation on itself: a move, a scale, a rotation, a fade-in, a combined set, or a 3D
 * turn through Rotate3dAnimation. Each run method and applyRotation builds a new animation, keeps
 * it in a field and passes it to startAnimation. That replaces whatever animation the view held
 * before. Only run4 and run5 return a value, and it is always true.
 */
package com.factory.runintestii.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.factory.runintestii.R;

public class GpuView extends View {
	private Animation translateAnimation = null;
	private Animation alphaAnimation = null;
	private Animation rotateAnimation = null;
	private Animation scaleAnimation = null;
	
	public GpuView(Context context) {
		super(context);
	}
	
	public void applyRotation(float start, float end) 
	  {  
	      final float centerX = 100;  
	      final float centerY =100;  
	      final float depthZ = 310.0f;  
	      // The turn pivots on (100,100) in view coordinates, which is the top-left corner of the
	      // drawn bitmap.
	      final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, depthZ, true);
	      rotation.setDuration(6000);  
	      // Fill-after keeps the view at the end angle once the six seconds are over, so it does
	      // not snap back.
	      rotation.setFillAfter(true);  
	      this.startAnimation(rotation);
	  }
	 @Override
	 protected void onDraw(Canvas canvas) {
	  super.onDraw(canvas);
	  // The drawable is looked up again on every draw, so each animation frame repeats this
	  // lookup.
	  BitmapDrawable layer = (BitmapDrawable) getResources()
	    .getDrawable(R.drawable.test);
	  Bitmap bitmap_layer = layer.getBitmap();
	  canvas.drawBitmap(bitmap_layer, 100, 100, null);
	 }

	public void run1() {
		// Moves the view 300 px right and 300 px down. Fill-after is not set, so the view returns
		// to its place when the animation ends.
		translateAnimation = new TranslateAnimation(0f, 300f, 0f, 300f);
		translateAnimation.setDuration(6000);
		this.startAnimation(translateAnimation);
	}

	public void run2() {
		// Grows from 1x to 4x on both axes about the view's top-left corner, because no pivot is
		// given.
		scaleAnimation = new ScaleAnimation(1, 4, 1, 4);
		scaleAnimation.setDuration(6000);
		this.startAnimation(scaleAnimation);
	}

	public void run3() {
		
		// The pivot (300,300) is in pixels relative to the view, because this constructor takes
		// absolute values.
		rotateAnimation = new RotateAnimation(0f, 360f, 300f, 300f);
		rotateAnimation.setDuration(6000);
		this.startAnimation(rotateAnimation);
	}

	public boolean run4() {
		alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
		alphaAnimation.setDuration(6000);
		this.startAnimation(alphaAnimation);
		return true;
	}

	public boolean run5() {
		alphaAnimation = new AlphaAnimation(0.1f, 1.0f);

		translateAnimation = new TranslateAnimation(0f, 100f, 0f, 100f);

		scaleAnimation = new ScaleAnimation(1, 3, 1, 3);
		// The true argument makes the set's interpolator shared by all three children. The set's
		// duration is pushed to each child, so the move, scale and fade run together over six
		// seconds.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(translateAnimation);
		set.addAnimation(scaleAnimation);
		set.addAnimation(alphaAnimation);
		set.setDuration(6000);
		this.startAnimation(set);
		return true;
	}
}
