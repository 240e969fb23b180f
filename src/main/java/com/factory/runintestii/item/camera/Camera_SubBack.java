/*
 * Runs a repeated capture test in which the first picture comes from camera id 0 and every later
 * one from openCamera(2, true). The surface-available callback opens and previews the camera and
 * posts message what 3 after cycOneTime. The handler captures, the JPEG callback overwrites
 * pic.jpg, and setLoopNum either reopens through takeSubBackPicture or reports resultMap and
 * finishes. The loop stops only when subBackLoopNum exceeds cycNum. Camera open and surface
 * teardown run under mSurfaceTextureLock.
 */
package com.factory.runintestii.item.camera;

import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FAIL;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FINISH;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_PASS;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.TextureView;

import com.factory.runintestii.R;
import com.factory.runintestii.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Camera_SubBack extends CameraBase implements
		TextureView.SurfaceTextureListener {

	private Handler mSubHandler;
	/**
	 * Cycle counter and resultMap key; it reaches cycNum + 1 before the loop exits.
	 */
	private int subBackLoopNum = 0;

	public Camera_SubBack() {
		super();
		mSubHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Only what 3 is acted on; with isTakePicture false the cycle advances without a
				// capture through saveDataToFile(null).
				if (msg.what == 3) {
					if (isTakePicture) {
						mCamera.takePicture(mShutterCallback, null, null, mJpegPictureCallback);
					} else {
						saveDataToFile(null);
					}
				}
			}

		};
	}

	private void initCamera() {
		if (!isPreview) {
			// Only this first open uses id 0; takeSubBackPicture switches to openCamera(2, true).
			mCamera = openCamera(0);
			if (mCamera == null) {
				Log.e("Camera_SubBack", "open back camera fail!!");
				resultMap.put(subBackLoopNum, ITEM_RESULT_FAIL);
				// Here the FINISH key is cycNum + 1; the other two exit paths use cycNum and then
				// increment it.
				resultMap.put(cycNum + 1, ITEM_RESULT_FINISH);
				setItemResult(resultMap);
				finish();
			} else {
				if (mCamera != null && !isPreview) {
					startPreview();
					// first picture is taken after cycOneTime
					mSubHandler.sendEmptyMessageDelayed(3,
							cycOneTime);
				}
			}
		}

	}

	private Camera.PictureCallback mJpegPictureCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// A picture that arrives after onDestroy starts no further cycle.
			if (isDestroy)
				return;
			saveDataToFile(data);
		}

	};

	private void initView() {
		mTextureView = (TextureView) findViewById(R.id.texture);
		mTextureView.setSurfaceTextureListener(this);
	}

	/**
	 * Null data comes from the isTakePicture-off path and goes straight to setLoopNum.
	 */
	private void saveDataToFile(byte[] data) {
		if (null != data) {
			File dir = new File("data/data/com.factory.runintestii/img_photo");
			if (!dir.exists()) {
				dir.mkdir();
			}
			Log.d("Camera_SubBack", "dir.exists()= " + dir.exists());
			File file = new File("data/data/com.factory.runintestii/img_photo", "pic.jpg");
			FileOutputStream f = null;
			Log.d("Camera_SubBack", "saveDataToFile file= " + file);
			try {
				file.createNewFile();
				f = new FileOutputStream(file);
				Log.d("Camera_SubBack", "f = " + f);
				f.write(data);
			} catch (IOException e) {
				// The unchecked rethrow stops the loop here with no setItemResult call.
				throw new RuntimeException("can not save image", e);
			} finally {
				closeSilently(f);
			}
			Log.d("Camera_SubBack", "saveDataToFile return");
			setLoopNum();
		} else {
			Log.d("Camera_SubBack", "saveDataToFile return");
			setLoopNum();
		}

	}

	/**
	 * Example with cycNum 2: keys 0, 1 and 2 get PASS, and the fourth picture finds subBackLoopNum
	 * 3 > 2, so FINISH is put at key 2 and cycNum becomes 3; four pictures are taken.
	 */
	private void setLoopNum() {
		if (shouldExit()) {
			resultMap.put(cycNum++, ITEM_RESULT_FINISH);
			setItemResult(resultMap);
			finish();
		} else {
			resultMap.put(subBackLoopNum, ITEM_RESULT_PASS);
			subBackLoopNum++;
			takeSubBackPicture();
		}
	}

	private boolean shouldExit() {
		// Strict comparison: with cycNum 2 this is false at 0, 1 and 2 and first true at 3.
		if (subBackLoopNum > cycNum) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Releases the current camera before opening id 2 through the two-argument openCamera; the
	 * lock keeps the reopen from interleaving with onSurfaceTextureDestroyed.
	 */
	private void takeSubBackPicture() {
		synchronized (mSurfaceTextureLock) {
			releaseCamera();// release the camera anyway
			mCamera = openCamera(2, true);
			if (mCamera != null) {
				startPreview();
				mSubHandler.sendEmptyMessageDelayed(3, cycOneTime);
			} else {
				Log.e("Camera_SubBack", "open back subcamera failed");
				resultMap.put(subBackLoopNum, ITEM_RESULT_FAIL);
				// cycNum is used as the key and only then incremented.
				resultMap.put(cycNum++, ITEM_RESULT_FINISH);
				setItemResult(resultMap);
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cam_preview);
		initView();
	}

	@Override
	protected void onDestroy() {
		if (mSubHandler != null) {
			// A queued capture would reach the released camera.
			mSubHandler.removeCallbacksAndMessages(null);
			mSubHandler = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		synchronized (mSurfaceTextureLock) {
			Log.d("Camera_SubBack", "SurfaceTexture ready.");
			mSurfaceTexture = surface;
			setCameraNum();
			initCamera();
		}

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		synchronized (mSurfaceTextureLock) {
			Log.d("Camera_SubBack", "onSurfaceTextureDestroyed");
			mSurfaceTexture = null;
			// A queued capture would reach the released camera.
			if (mSubHandler != null)
				mSubHandler.removeCallbacksAndMessages(null);
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
			finish();
		}
		// Returning true lets the TextureView release the SurfaceTexture.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

}
