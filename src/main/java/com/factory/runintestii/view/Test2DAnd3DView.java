/*
 * A view that draws one drawable bitmap at eight fixed points and animates itself for six seconds
 * when asked. It draws two diagonal runs of four, stepping 100 px at a time. run1, run2 and run3
 * move, scale or rotate the whole view, and applyRotation turns it in 3D. Each call builds a new
 * animation, keeps it in a field and starts it, replacing the animation the view held before.
 */
package com.factory.runintestii.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.factory.runintestii.R;

public class Test2DAnd3DView extends View {
	private Animation translateAnimation = null;
	private Animation alphaAnimation = null;
	private Animation rotateAnimation = null;
	private Animation scaleAnimation = null;
	
	public Test2DAnd3DView(Context context) {
		super(context);
	}
	
	public void applyRotation(float start, float end) 
	  {  
	      final float centerX = 100;  
	      final float centerY =100;  
	      final float depthZ = 310.0f;  
	      // The turn pivots on (100,100), the top-left of the first bitmap. Fill-after keeps the
	      // view at its final angle.
	      final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, depthZ, true);
	      rotation.setDuration(6000);  
	      rotation.setFillAfter(true);  
	      this.startAnimation(rotation);
	  }
	 @Override
	 protected void onDraw(Canvas canvas) {
	  super.onDraw(canvas);
	  BitmapDrawable layer = (BitmapDrawable) getResources()
	    .getDrawable(R.drawable.test);
	  Bitmap bitmap_layer = layer.getBitmap();
	  // Offsets are pixels from the view's top-left. Both runs step 100 px right and down; the
	  // second starts at y=600, so on a short view the lower bitmaps fall outside its bounds.
	  canvas.drawBitmap(bitmap_layer, 100, 100, null);
	  canvas.drawBitmap(bitmap_layer, 200, 200, null);
	  canvas.drawBitmap(bitmap_layer, 300, 300, null);
	  canvas.drawBitmap(bitmap_layer, 400, 400, null);
	  canvas.drawBitmap(bitmap_layer, 100, 600, null);
	  canvas.drawBitmap(bitmap_layer, 200, 700, null);
	  canvas.drawBitmap(bitmap_layer, 300, 800, null);
	  canvas.drawBitmap(bitmap_layer, 400, 900, null);
	}

	public void run1() {
		// Moves the view 300 px right and 300 px down. Fill-after is not set, so the view jumps
		// back when the animation ends.
		translateAnimation = new TranslateAnimation(0f, 300f, 0f, 300f);
		translateAnimation.setDuration(6000);
		this.startAnimation(translateAnimation);
	}

	public void run2() {
		// Scales from 1x to 4x about the view's top-left corner, because no pivot is given.
		scaleAnimation = new ScaleAnimation(1, 4, 1, 4);
		scaleAnimation.setDuration(6000);
		this.startAnimation(scaleAnimation);
	}

	public void run3() {
		
		// A full turn about (300,300), which is the top-left of the third bitmap.
		rotateAnimation = new RotateAnimation(0f, 360f, 300f, 300f);
		rotateAnimation.setDuration(6000);
		this.startAnimation(rotateAnimation);
	}
}
