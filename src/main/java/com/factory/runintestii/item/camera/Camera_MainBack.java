/*
 * Runs a repeated capture test on camera id 0. Once the TextureView surface is ready, the camera
 * is opened and previewed, and a handler message with what 1, delayed by cycOneTime, takes a JPEG.
 * Each picture overwrites pic.jpg, then setLoopNum records the loop as passed and reopens the
 * camera for the next capture, until the loop count reaches cycNum and resultMap is reported with
 * a finish entry. A failed open records a fail entry and ends the activity. mSurfaceTextureLock
 * serializes surface setup and teardown with the per-cycle reopen.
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

public class Camera_MainBack extends CameraBase implements
		TextureView.SurfaceTextureListener {

	private Handler mMainBackHandler;
	/**
	 * Zero-based index of the current capture cycle, used as the resultMap key for its pass or
	 * fail entry.
	 */
	private int mainBackLoopNum = 0;

	public Camera_MainBack() {
		super();
		// Created with no Looper argument, so it is bound to the Looper of the thread that
		// constructs the activity; messages other than what 1 are ignored.
		mMainBackHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					if (isTakePicture) {
						Log.d("Camera_MainBack", "handleMessage: takePicture");
						mCamera.takePicture(mShutterCallback, null, null,
								mJpegPictureCallback);
					} else {
						// With isTakePicture false no capture is made; null skips the file write
						// and goes straight to setLoopNum, so cycles still advance on the timer.
						saveDataToFile(null);
					}
				}
			}

		};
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

	private void initCamera() {
		if (!isPreview) {
			// Camera id 0; takeBackPicture reopens the same id on every later cycle.
			mCamera = openCamera(0);
			
			if (mCamera == null) {
				Log.e("Camera_MainBack", "open front camera fail!!");
				resultMap.put(mainBackLoopNum, ITEM_RESULT_FAIL);
				// mainBackLoopNum never exceeds cycNum, so this key never equals the fail entry's
				// key.
				resultMap.put(cycNum + 1, ITEM_RESULT_FINISH);
				setItemResult(resultMap);
				finish();
			} else {
				if (mCamera != null && !isPreview) {
					startPreview();
					// first picture is taken after cycOneTime
					mMainBackHandler.sendEmptyMessageDelayed(
							1, cycOneTime);
				}
			}
		}

	}

	/**
	 * Writes the JPEG bytes to img_photo/pic.jpg, replacing the previous picture, and then
	 * advances the cycle; a null array skips the write.
	 */
	private void saveDataToFile(byte[] data) {
		if (null != data) {
			File dir = new File("data/data/com.factory.runintestii/img_photo");
			if (!dir.exists()) {
				// mkdir creates only the last directory level and its result is not checked; the
				// log below shows whether the directory exists.
				dir.mkdir();
			}

			Log.d("Camera_MainBack", "dir.exists()= " + dir.exists());

			File file = new File("data/data/com.factory.runintestii/img_photo", "pic.jpg");
			FileOutputStream f = null;
			Log.d("Camera_MainBack", "saveDataToFile file= " + file);
			try {
				file.createNewFile();
				f = new FileOutputStream(file);
				Log.d("Camera_MainBack", "f = " + f);
				f.write(data);
				Log.d("Camera_MainBack", "saveDataToFile: success");
				
			} catch (IOException e) {
				// The unchecked rethrow skips setLoopNum, so no further cycle is scheduled.
				throw new RuntimeException("can not save image", e);
			} finally {
				// f is still null here if createNewFile or the stream constructor threw.
				closeSilently(f);
			}
			Log.d("Camera_MainBack", "saveDataToFile return");
			setLoopNum();
		} else {
			Log.d("Camera_MainBack", "saveDataToFile return");
			setLoopNum();
		}

	}

	/**
	 * Example with cycNum 2: after the first and second pictures, keys 0 and 1 get PASS and the
	 * camera is reopened; after the third, mainBackLoopNum is 2, shouldExit is true, key 2 gets
	 * FINISH and cycNum becomes 3, so three pictures are taken.
	 */
	private void setLoopNum() {
		if (shouldExit()) {
			// Post-increment: the entry is keyed at the old cycNum, while the log below prints the
			// new value.
			resultMap.put(cycNum++, ITEM_RESULT_FINISH);
			Log.d("Camera_MainBack", "setLoopNum: MainBack Finish , cycNum = "+cycNum);
			setItemResult(resultMap);
			finish();
		} else {
			resultMap.put(mainBackLoopNum, ITEM_RESULT_PASS);
			mainBackLoopNum++;
			takeBackPicture();
		}
	}

	private boolean shouldExit() {
		Log.d("Camera_MainBack", "shouldExit: mainBackLoopNum = "+mainBackLoopNum+" cycNum= "+ cycNum);
		if (mainBackLoopNum >= cycNum) {
			return true;
		} else {
			return false;
		}
	}

	protected void initView() {
		mTextureView = (TextureView) findViewById(R.id.texture);
		mTextureView.setSurfaceTextureListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cam_preview);
		initView();
		Log.d("Camera_MainBack", "onCreate: ");
	}

	@Override
	protected void onDestroy() {
		if (mMainBackHandler != null) {
			// A queued capture would reach the released camera.
			mMainBackHandler.removeCallbacksAndMessages(null);
			mMainBackHandler = null;
		}
		Log.d("Camera_MainBack", "onDestroy: ");
		super.onDestroy();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		synchronized (mSurfaceTextureLock) {
			Log.d("Camera_MainBack", "SurfaceTexture ready.");
			// mSurfaceTexture is set before initCamera, so it is in place when startPreview runs.
			mSurfaceTexture = surface;
			setCameraNum();
			initCamera();
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		synchronized (mSurfaceTextureLock) {
			Log.d("Camera_MainBack", "onSurfaceTextureDestroyed");
			mSurfaceTexture = null;
			// A queued capture would reach the released camera.
			if (mMainBackHandler != null)
				mMainBackHandler.removeCallbacksAndMessages(null);
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
			finish();
		}

		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	/**
	 * Each cycle releases and reopens camera 0 rather than reusing it, under the same lock as the
	 * surface callbacks.
	 */
	public void takeBackPicture() {
		synchronized (mSurfaceTextureLock) {
			releaseCamera();// release the camera anyway
			mCamera = openCamera(0);
			if (mCamera != null) {
				startPreview();
				mMainBackHandler.sendEmptyMessageDelayed(1, cycOneTime);
			} else {
				Log.e("Camera_MainBack", "open back camera failed");
				// As in initCamera, the failed loop gets 2 and the item reports and finishes.
				resultMap.put(mainBackLoopNum, ITEM_RESULT_FAIL);
				resultMap.put(cycNum + 1, ITEM_RESULT_FINISH);
				setItemResult(resultMap);
				finish();
			}
		}
	}

}
