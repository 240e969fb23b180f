/*
 * Runs a repeated camera stress test on a TextureView, switching between the back and front
 * cameras and optionally two further camera ids opened through a legacy path. Once the surface is
 * ready, initCamera opens a camera, starts its preview and queues a handler message one second
 * later. The handler either captures a JPEG or skips straight to saveDataToFile. saveDataToFile
 * stores any image, asks shouldExit whether the loop count is reached, and otherwise calls one of
 * the take*Picture methods. Each of those releases the current camera, opens the next one,
 * previews it and queues the next message. mTakePictureType, set by the handler, is the shared
 * state that tells saveDataToFile which camera comes next.
 */
package com.factory.runintestii.item.camera;

import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FAIL;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FINISH;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_PASS;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.CameraProfile;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;

import com.factory.runintestii.R;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBaseActivity;
import com.factory.runintestii.utils.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class CameraTest extends ItemBaseActivity implements SurfaceTextureListener{
    private TextureView mTextureView = null;
    private SurfaceTexture mSurfaceTexture;
    private Camera mCamera;
    private int mCameraNum = 0;
    private int mCameraId = 0;
    private Camera.Parameters mParameters;
    /**
     * Guards swapping of mSurfaceTexture and mCamera between the surface callbacks and the
     * take*Picture methods.
     */
    private final Object mSurfaceTextureLock = new Object();
    private boolean isPreview = false;
    /**
     * Step that saveDataToFile runs next: 1 counts a front loop and opens the back camera, 2 the
     * front, 3 the back fish id 2, 4 the front fish id 3.
     */
    private int mTakePictureType;
    /**
     * Loop counters raised in saveDataToFile; shouldExit compares one of them with MAX_LOOP_NUM.
     */
    private int mBLoopNum = 0;
    private int mFLoopNum = 0;
    private int mBFishLoopNum = 0;
    private int mFFishLoopNum = 0;
    /**
     * Replaced by cycNum in initView, so the 5 here applies only before onCreate runs.
     */
    private int MAX_LOOP_NUM = 5;
    /**
     * Index 0 enables the back camera (id 0), 1 the front (id 1), 2 the back fish camera (id 2)
     * and 3 the front fish camera (id 3).
     */
    private boolean[] supportCamera = new boolean[] { true, true, false, false };
    /**
     * The inverted test in onCreate means only the value 0 turns on real captures for the back
     * camera.
     */
    private int istake_picture;
    private boolean isTakePicture = false;
    /**
     * Built with the no-argument constructor while the activity is constructed, so messages run on
     * that thread's looper, alongside the surface callbacks.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // A camera whose preview did not start takes no picture.
            if (!isPreview)
                return;
            switch (msg.what) {
                case 1:
                    // The back camera is open: the next save opens the front camera.
                    mTakePictureType = 2;
                    // Without real capture the back step saves nothing and goes straight on, which
                    // opens the front camera inside this handler call.
                    if (isTakePicture) {
                        mCamera.takePicture(mShutterCallback, null, null,
                                mJpegPictureCallback);
                    } else {
                        saveDataToFile(null);
                    }
                    // Runs only after saveDataToFile returns, by which time the next camera may
                    // already be open and its message queued.
                    RunInHelper.ThreadSleep(cycOneTime);
                    break;
                case 2:
                    // After a front capture the next save opens the back fish camera when index 2
                    // is enabled, otherwise the back camera again.
                    if (supportCamera[2]) {
                        mTakePictureType = 3;
                    } else {
                        mTakePictureType = 1;
                    }
                    // Unlike case 1, the front camera always takes a real picture, whatever
                    // isTakePicture says.
                    mCamera.takePicture(mShutterCallback, null, null,
                            mJpegPictureCallback);
                    break;
                case 3:
                    // Sets the next step only; no picture is taken and saveDataToFile is not
                    // called here.
                    mTakePictureType = 1;
                    break;
                case 4:
                    mTakePictureType = 1;
                    mCamera.takePicture(mShutterCallback, null, null,
                            mJpegPictureCallback);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * JPEG data arrives here after takePicture and drives the next step through saveDataToFile.
     */
    private PictureCallback mJpegPictureCallback = new PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            saveDataToFile(data);
        }
    };

    private ShutterCallback mShutterCallback = new ShutterCallback() {

        @Override
        public void onShutter() {
            Log.d("Camera1RepeatTest", "mShutterCallback");
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void HandleItemTest() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cameratest);
        initView();
        // A missing key reads as 1, which leaves isTakePicture false.
        istake_picture = ForeParamterJson.optInt("istake_picture", 1);
        if (istake_picture == 0) {
            isTakePicture = true;
        }
    }

    private void initCamera() {
        if (!isPreview) {
            // Tries id 0 first; only if it fails is id 1 tried, and the queued message (1 or 2)
            // matches the camera that opened.
            mCamera = openCamera(0);
            if (mCamera == null) {
                Log.e("Camera1RepeatTest", "open back camera fail!!");
                mCamera = openCamera(1);
                if (mCamera == null) {
                    Log.e("Camera1RepeatTest", "open front camera fail!!");
                    // Nothing is queued after this, so the capture chain stops with the failure
                    // recorded.
                    reportFail();
                    return;
                } else {
                    if (mCamera != null && !isPreview) {
                        startPreview();
                        mHandler.sendEmptyMessageDelayed(2, 1000);
                    }
                }
            } else {
                if (mCamera != null && !isPreview) {
                    startPreview();
                    mHandler.sendEmptyMessageDelayed(1, 1000);
                }
            }
        }
    }

    private void initView() {
        mTextureView = (TextureView) findViewById(R.id.textureView);
        mTextureView.setSurfaceTextureListener(this);
        MAX_LOOP_NUM = cycNum;
    }

    private Camera openCamera(int cameraId) {
        return openCamera(cameraId, false);
    }

    private Camera openCamera(int cameraId, boolean isFishCamera) {
        // Set before opening and even if the open fails; startPreview reads it for orientation,
        // JPEG quality and the focus choice.
        mCameraId = cameraId;
        if (isFishCamera) {
            try {
                Log.d("Camera1RepeatTest", "it's HAL 1 camera");
                // Reflection is used because openLegacy is not reachable from normal code; any
                // failure, including a missing method, falls to the catch and returns null.
                Method openFishCamera = Camera.class.getMethod("openLegacy",
                        int.class, int.class);
                // The null receiver works because openLegacy is called as a static method.
                return (Camera) openFishCamera.invoke(null, mCameraId, 0x100);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("Camera1RepeatTest", "open fishcamera fail");
                return null;
            }
        } else {
            return CameraBase.openOrNull(mCameraId);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            if (isPreview) {
                mCamera.stopPreview();
                isPreview = false;
            }
            mCamera.release();
            try {
                // Blocks the calling thread for three seconds after release, before the caller
                // opens the next camera.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mCamera = null;
        }
    }

    private void reportFail() {
        // Stores FAIL under the current front loop count; setItemResult is not called here.
        resultMap.put(mFLoopNum, ITEM_RESULT_FAIL);
        Log.d("Camera1RepeatTest", "camera repeat test fail!!");
    }

    private void saveDataToFile(byte[] data) {
        // A null array, from a back step without real capture, skips the file write but still
        // advances the loop.
        if (data != null) {
            File dir = new File("data/data/com.factory.runintestii/img_photo");
            if (!dir.exists()) {
                dir.mkdir();
            }
            Log.d("Camera1RepeatTest", "dir.exists()= " + dir.exists());
            File file = new File("data/data/com.factory.runintestii/img_photo",
                    "pic.jpg");
            FileOutputStream f = null;
            Log.d("Camera1RepeatTest", "saveDataToFile file= " + file);
            try {
                // Each capture overwrites the same pic.jpg, so only the latest image is kept.
                file.createNewFile();
                f = new FileOutputStream(file);
                Log.d("Camera1RepeatTest", "f = " + f);
                f.write(data);
            } catch (IOException e) {
                // The IOException is rethrown unchecked out of the picture callback, which stops
                // the chain.
                throw new RuntimeException("can not save image", e);
            } finally {
                closeSilently(f);
            }
        }
        Log.d("Camera1RepeatTest", "saveDataToFile return");
        // Checked before the switch, so the last capture's step never runs.
        if (shouldExit()) {
            // With the default flags each loop saves a back and then a front capture, and the
            // front one raises mFLoopNum; the save after the fifth loop exits. With cycNum 5,
            // mFLoopNum equals cycNum here, so this 4 overwrites the 3 that shouldExit just
            // stored, and cycNum becomes 6 while MAX_LOOP_NUM stays 5.
            resultMap.put(cycNum++, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
            finish();
            return;
        }
        Log.d("Camera1RepeatTest", "mTakePictureType" + mTakePictureType);
        // Each case raises the counter for the camera just used and opens the next one only if its
        // supportCamera flag is set; otherwise no message is queued and the loop stops.
        switch (mTakePictureType) {
            case 1:
                if (supportCamera[3]) {
                    // When the front fish camera is enabled, the front fish counter counts the
                    // full cycle in place of mFLoopNum.
                    mFFishLoopNum++;
                } else {
                    mFLoopNum++;
                }
                if(supportCamera[0]) {
                    takeBackPicture();
                }
                break;
            case 2:
                mBLoopNum++;
                if (supportCamera[1]) {
                    takeFrontPicture();
                }
                break;
            case 3:
                mFLoopNum++;
                if (supportCamera[2]) {
                    takeBackFishPicture();
                }
                break;
            case 4:
                mBFishLoopNum++;
                if (supportCamera[3]) {
                    takeFrontFishPicture();
                }
                break;
        }
    }

    public void closeSilently(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Throwable t) {
            // do nothing
        }
    }

    private void setCameraNum() {
        // Read once when the surface becomes ready; shouldExit and the fallbacks in
        // takeBackPicture and takeFrontPicture rely on this count.
        mCameraNum = Camera.getNumberOfCameras();
        Log.d("Camera1RepeatTest", "mCameraNum= " + mCameraNum);
        if (mCameraNum == 0) {
            Log.e("Camera1RepeatTest", "no camera device");
        }
    }

    private void setDisplayOrientation() {
        int displayRotation = getDisplayRotation(this);
        Log.d("Camera1RepeatTest", "setDisplayOrientation() displayRotation is !" + displayRotation);
        int displayOrientation = getDisplayOrientation(displayRotation,
                mCameraId);
        Log.d("Camera1RepeatTest", "setDisplayOrientation() displayOrientation is !" + displayOrientation);
        mCamera.setDisplayOrientation(displayOrientation);
    }

    private boolean shouldExit() {
        Log.d("Camera1RepeatTest", "shouldExit mFLoopNum= " + mFLoopNum + " mBLoopNum= " + mBLoopNum +"mBFishLoopNum"+mBFishLoopNum
                                       +"mFFishLoopNum"+mFFishLoopNum);
        
        // Every call writes PASS under the current mFLoopNum, so this key is rewritten on each
        // save until the count moves on.
        resultMap.put(mFLoopNum, ITEM_RESULT_PASS);
        // Only one counter decides the exit. It is the front fish count if supportCamera[3] is
        // set, else the back fish count if supportCamera[2] is set, else mFLoopNum. With the
        // default flags, mFLoopNum is raised once per back-and-front loop.
        if (supportCamera[3]) {
            if (mFFishLoopNum >= MAX_LOOP_NUM) {
                return true;
            }
        } else if (supportCamera[2]) {
            if (mBFishLoopNum >= MAX_LOOP_NUM) {
                return true;
            }
        } else {
            if (mFLoopNum >= MAX_LOOP_NUM) {
                return true;
            }
        }
        // With a single camera the back counter also ends the test, since the front counter may
        // never rise.
        if (mCameraNum == 1) {
            if (mBLoopNum >= MAX_LOOP_NUM) {
                return true;
            }
        }
        return false;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewTexture(mSurfaceTexture);
            setDisplayOrientation();
            mParameters = mCamera.getParameters();
            List<Size> mSupportedPictureSize = mParameters
                    .getSupportedPictureSizes();
            int maxPictureWidth = 0;
            int maxPictureHeigh = 0;
            // Keeps the widest size, with its own height; on equal widths the first one listed
            // wins.
            for (Size size : mSupportedPictureSize) {
                if (size.width > maxPictureWidth) {
                    maxPictureWidth = size.width;
                    maxPictureHeigh = size.height;
                }
            }
            mParameters.setPictureSize(maxPictureWidth, maxPictureHeigh);
            List<Camera.Size> supported = mParameters
                    .getSupportedPreviewSizes();
            // For example, 4000x3000 gives 1.333, so the preview is matched to a 4:3 shape.
            double targetRatio = ((double) maxPictureWidth)
                    / maxPictureHeigh;

            // An empty list yields null here; the dereference below then throws and lands in the
            // catch.
            Size optimalSize = getOptimalPreviewSize(supported,
                    targetRatio);

            mParameters.setPreviewSize(optimalSize.width, optimalSize.height);
         // set preview size;
            Log.v("Camera1RepeatTest", "maxWidth = " + maxPictureWidth + " maxHeight= " + maxPictureHeigh
                    + " optimalSize.width= " + optimalSize.width + " optimalSize.height= " + optimalSize.height);
            // Picks the high-quality JPEG level the platform reports for this camera id.
            int jpegQuality = CameraProfile.getJpegEncodingQualityParameter(
                    mCameraId, CameraProfile.QUALITY_HIGH);
            mParameters.setJpegQuality(jpegQuality);
            // Focus and flash are set only for camera id 0, where it supports them; ids 1 to 3
            // keep their defaults.
            if (mCameraId == 0) {
                CameraBase.setSupportedFocusAndFlash(mParameters, Parameters.FLASH_MODE_ON);
            }
            mCamera.setParameters(mParameters);
            mCamera.startPreview();
            isPreview = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
            int height) {
        // Holds the lock so a take*Picture swap cannot run while the camera is first opened.
        synchronized (mSurfaceTextureLock) {
            Log.d("Camera1RepeatTest", "SurfaceTexture ready.");
            mSurfaceTexture = surface;
            setCameraNum();
            initCamera();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
            int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized (mSurfaceTextureLock) {
            Log.d("Camera1RepeatTest", "onSurfaceTextureDestroyed");
            mSurfaceTexture = null;
            // A queued capture would reach the released camera.
            mHandler.removeCallbacksAndMessages(null);
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
            // Losing the surface ends the activity without calling setItemResult.
            finish();
        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        Log.d("Camera1RepeatTest", "getDisplayRotation() rotation is !" + rotation);
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        // Any rotation value not matched above is treated as 0 degrees.
        return 0;
    }

    /**
     * Calculates the correct rotation for the given camera id and screen
     * rotation.
     */
    public int getDisplayOrientation(int degrees, int cameraId) {
        /*
         * The value returned by this method guarantees the erect upright
         * orientation of camera preview according to the camera sensor
         * orientation and physical rotation of device.
         */
        int id = cameraId;
        // Ids 2 and 3 are looked up as 0 and 1, so the fish cameras use the sensor info of the
        // back and front cameras.
        if (cameraId >= 2) {
            id = cameraId - 2;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);

        int result = 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front sensor at 270 with the display at 0 gives (270+0)%360=270, then
            // (360-270)%360=90 to undo the mirroring.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            // Example: a back sensor at 90 with the display at 90 gives (90-90+360)%360=0; the
            // +360 keeps the result non-negative.
            result = (info.orientation - degrees + 360) % 360;
        }
        Log.d("Camera1RepeatTest", "getDisplayOrientation() result is !" + result);
        return result;
    }

    /**
     * Gets the width and height of the default display.
     *
     * @param out the point used to hold the result.
     * @return the {@code out} argument with result filled.
     */
    public Point getDefaultDisplaySize(Point out) {
        getWindowManager().getDefaultDisplay().getSize(out);
        return out;
    }

    /**
     * Calculates the optimal preview size based on the current display size.
     *
     * @param sizes the supported preview sizes.
     * @param targetRatio the target ratio of the picture size.
     * @return the index of the optimal preview size.
     */
    public int getOptimalPreviewSize(Point[] sizes, double targetRatio) {
        if (sizes == null) {
            return -1;
        }
        final double ASPECT_TOLERANCE = 0.01;

        int optimalIndex = -1;
        double minDiff = Double.MAX_VALUE;

        Point display = getDefaultDisplaySize(new Point());
        // The shorter display side is the target, so portrait and landscape give the same target
        // height.
        int targetHeight = Math.min(display.x, display.y);

        for (int i = 0; i < sizes.length; i++) {
            Point size = sizes[i];
            double ratio = (double) size.x / size.y;
            // Sizes whose width/height ratio differs by more than 0.01 from the target are skipped
            // in this first pass.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            // The strict comparison keeps the first of equally close heights. Example: target
            // 1.333 and height 1080 skips 1920x1080 (1.777) and takes 1440x1080 (diff 0) over
            // 640x480 (diff 600).
            if (Math.abs(size.y - targetHeight) < minDiff) {
                optimalIndex = i;
                minDiff = Math.abs(size.y - targetHeight);
            }
        }

        // If no size has the ratio, a second pass ignores the ratio and picks the height nearest
        // the target; an empty array still returns -1.
        if (optimalIndex == -1) {
            Log.w("Camera1RepeatTest","No preview size match the aspect ratio");
            minDiff = Double.MAX_VALUE;
            for (int i = 0; i < sizes.length; i++) {
                Point size = sizes[i];
                if (Math.abs(size.y - targetHeight) < minDiff) {
                    optimalIndex = i;
                    minDiff = Math.abs(size.y - targetHeight);
                }
            }
        }
        return optimalIndex;
    }

    /**
     * Gets the preview size matching the aspect ratio where possible, with
     * the height closest to the shorter side of the display.
     *
     * @param sizes the supported preview sizes.
     * @param targetRatio the target ratio.
     * @return the optimal preview size.
     */
    public Size getOptimalPreviewSize(List<Size> sizes, double targetRatio) {
        Point[] points = new Point[sizes.size()];
        int idx = 0;
        for (Size size : sizes) {
            points[idx] = new Point(size.width, size.height);
            idx++;
        }
        int optimalIdx = getOptimalPreviewSize(points, targetRatio);
        // Maps the chosen index back to the camera's own Size object; -1 becomes null.
        return (optimalIdx == -1) ? null : sizes.get(optimalIdx);
    }

    
    public void takeBackFishPicture() {
        synchronized (mSurfaceTextureLock) {
            releaseCamera();
            // On failure mCamera is null; startPreview below then fails inside its catch and
            // message 3 is skipped by the handler guard.
            mCamera = openCamera(2, true);
            if (mCamera == null) {
                Log.e("Camera1RepeatTest", "open back fish camera failed");
            }
            startPreview();
            mHandler.sendEmptyMessageDelayed(3, 1000);
        }
    }

    public void takeBackPicture() {
        synchronized (mSurfaceTextureLock) {
            releaseCamera();
            mCamera = openCamera(0);
            if (mCamera != null) {
                startPreview();
                mHandler.sendEmptyMessageDelayed(1, 1000);
            } else {
                Log.e("Camera1RepeatTest", "open back camera failed");
                // Only with exactly two cameras does a failed back open fall over to the front
                // camera.
                if (mCameraNum != 2) {
                    reportFail();
                } else {
                    // takeFrontPicture falls back the same way; Java monitors are reentrant, so
                    // this nested call under the same lock does not block.
                    takeFrontPicture();
                }
            }
        }
    }

    public void takeFrontFishPicture() {
        synchronized (mSurfaceTextureLock) {
            releaseCamera();
            mCamera = openCamera(3, true);
            if (mCamera == null) {
                Log.e("Camera1RepeatTest", "open front fish camera failed");
            }
            startPreview();
            mHandler.sendEmptyMessageDelayed(4, 1000);
        }
    }


    public void takeFrontPicture() {
        synchronized (mSurfaceTextureLock) {
            releaseCamera();
            mCamera = openCamera(1);
            if (mCamera != null) {
                startPreview();
                mHandler.sendEmptyMessageDelayed(2, 1000);
            } else {
                Log.e("Camera1RepeatTest", "open front camera failed");
                if (mCameraNum != 2) {
                    reportFail();
                } else {
                    takeBackPicture();
                }
            }
        }
    }

}
