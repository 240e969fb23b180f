/*
 * Runs a repeated capture test on camera id 1. When the TextureView surface becomes available, the
 * camera is opened and previewed, and a handler message with what 2, delayed by cycOneTime,
 * triggers takePicture. The JPEG callback overwrites pic.jpg and calls setLoopNum, which marks the
 * cycle as passed and reopens the camera through takeFrontPicture until mainFrontLoopNum reaches
 * cycNum. At that point, or when an open fails, resultMap goes to setItemResult and the activity
 * finishes. Surface callbacks and the reopen share mSurfaceTextureLock, and teardown drops pending
 * messages.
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

public class Camera_MainFront extends CameraBase implements
		TextureView.SurfaceTextureListener {
	private Handler mMainFrontHandler;
	/**
	 * Zero-based cycle counter; its value is the resultMap key for the cycle's PASS or FAIL.
	 */
	private int mainFrontLoopNum = 0;

	public Camera_MainFront() {
		super();
		mMainFrontHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Only what 2 is acted on; it is posted only after startPreview has run for the
				// camera in mCamera.
				if (msg.what == 2) {
					if (isTakePicture) {
						Log.d("Camera_MainFront", "handleMessage: takePicture");
						mCamera.takePicture(mShutterCallback, null, null,
								mJpegPictureCallback);
					} else {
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
			// Saving and scheduling the next cycle both start here, so the loop advances only as
			// pictures arrive.
			saveDataToFile(data);

		}

	};

	private void initCamera() {
		if (!isPreview) {
			// Camera id 1, matching takeFrontPicture; nothing is opened when isPreview is already
			// set.
			mCamera = openCamera(1);
			if (mCamera == null) {
				Log.e("Camera_MainFront", "open front camera fail!!");
				resultMap.put(mainFrontLoopNum, ITEM_RESULT_FAIL);
				// Keyed past every loop index, so the FAIL entry for mainFrontLoopNum stays in the
				// map.
				resultMap.put(cycNum + 1, ITEM_RESULT_FINISH);
				setItemResult(resultMap);
				finish();
			} else {
				if (mCamera != null && !isPreview) {
					startPreview();
					// first picture is taken after cycOneTime
					mMainFrontHandler.sendEmptyMessageDelayed(
							2, cycOneTime);
				}
			}
		}


	}

	/**
	 * Null data, from the isTakePicture-off path, skips the write but still calls setLoopNum.
	 */
	private void saveDataToFile(byte[] data) {
		if (null != data) {
			File dir = new File("data/data/com.factory.runintestii/img_photo");
			if (!dir.exists()) {
				dir.mkdir();
			}
			Log.d("Camera_MainFront", "dir.exists()= " + dir.exists());
			File file = new File("data/data/com.factory.runintestii/img_photo", "pic.jpg");
			FileOutputStream f = null;
			Log.d("Camera_MainFront", "saveDataToFile file= " + file);
			try {
				// For an existing file createNewFile just returns false, and the stream then
				// truncates it.
				file.createNewFile();
				f = new FileOutputStream(file);
				Log.d("Camera_MainFront", "f = " + f);
				f.write(data);
			} catch (IOException e) {
				// The rethrow happens before setLoopNum, ending the loop without a setItemResult
				// call.
				throw new RuntimeException("can not save image", e);
			} finally {
				closeSilently(f);
			}
			Log.d("Camera_MainFront", "saveDataToFile return");
			setLoopNum();
		} else {
			Log.d("Camera_MainFront", "saveDataToFile return");
			setLoopNum();
		}

	}

	/**
	 * Example with cycNum 3: keys 0, 1 and 2 receive PASS across three reopens; the fourth picture
	 * finds mainFrontLoopNum 3, so key 3 gets FINISH and the activity finishes.
	 */
	private void setLoopNum() {
		if (shouldExit()) {
			// Logged before the increment below, so it shows the key the FINISH entry uses.
			Log.d("Camera_MainFront", "setLoopNum: MainBack Finish , cycNum = "+cycNum);
			resultMap.put(cycNum++, ITEM_RESULT_FINISH);
			setItemResult(resultMap);
			finish();
		} else {
			resultMap.put(mainFrontLoopNum, ITEM_RESULT_PASS);
			mainFrontLoopNum++;
			takeFrontPicture();
		}
	}

	private boolean shouldExit() {
		Log.d("Camera_MainFront", "shouldExit: mainFrontLoopNum = "+mainFrontLoopNum+" cycNum= "+ cycNum);
		if (mainFrontLoopNum >= cycNum) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Releasing first frees the device before openCamera(1) asks for it again; a failed reopen
	 * records FAIL under the loop index just advanced to.
	 */
	private void takeFrontPicture() {
		synchronized (mSurfaceTextureLock) {
			releaseCamera();// release the camera anyway
			mCamera = openCamera(1);
			if (mCamera != null) {
				startPreview();
				mMainFrontHandler.sendEmptyMessageDelayed(2, cycOneTime);
			} else {
				Log.e("Camera_MainFront", "open back camera failed");
				// As in initCamera, the failed loop gets 2 and the item reports and finishes.
				resultMap.put(mainFrontLoopNum, ITEM_RESULT_FAIL);
				resultMap.put(cycNum + 1, ITEM_RESULT_FINISH);
				setItemResult(resultMap);
				finish();
			}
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
		Log.d("Camera_MainFront", "onCreate: ");
	}

	@Override
	protected void onDestroy() {
		if (mMainFrontHandler != null) {
			// A queued capture would reach the released camera.
			mMainFrontHandler.removeCallbacksAndMessages(null);
			mMainFrontHandler = null;
		}
		Log.d("Camera_MainFront", "onDestroy: ");
		super.onDestroy();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		synchronized (mSurfaceTextureLock) {
			Log.d("Camera_MainFront", "SurfaceTexture ready.");
			mSurfaceTexture = surface;
			setCameraNum();
			initCamera();
		}

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		synchronized (mSurfaceTextureLock) {
			Log.d("Camera_MainFront", "onSurfaceTextureDestroyed");
			mSurfaceTexture = null;
			// A queued capture would reach the released camera.
			if (mMainFrontHandler != null)
				mMainFrontHandler.removeCallbacksAndMessages(null);
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
			finish();
		}
		// Returning true hands release of the SurfaceTexture to the TextureView.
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
