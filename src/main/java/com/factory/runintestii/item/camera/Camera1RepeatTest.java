/*
 * Runs a repeated capture loop on the android.hardware.Camera API: once the TextureView surface
 * exists, the back camera is opened and previewed, and a delayed handler message takes a JPEG one
 * second later. Each saved JPEG picks the next camera from mTakePictureType, so captures alternate
 * between back and front and, when supportCamera enables them, ids 2 and 3. Each switch releases
 * the camera, waits three seconds and opens the next one. Loop counters both count cycles and key
 * the entries put into the inherited resultMap, and shouldExit compares one of them with cycNum to
 * end the activity with a finish result. Camera switches and surface teardown synchronize on
 * mSurfaceTextureLock.
 */
package com.factory.runintestii.item.camera;

import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FAIL;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FINISH;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_PASS;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CameraProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;

import com.factory.runintestii.R;
import com.factory.runintestii.base.ItemBaseActivity;
import com.factory.runintestii.utils.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class Camera1RepeatTest extends ItemBaseActivity implements TextureView.SurfaceTextureListener {

    private  int MAX_LOOP_NUM = 5;
    /**
     * Serializes writes to mSurfaceTexture with the close-and-reopen sequence in the take*Picture
     * methods and with the teardown in onSurfaceTextureDestroyed.
     */
    private final Object mSurfaceTextureLock = new Object();
    private SurfaceTexture mSurfaceTexture;
    private Camera mCamera;
    private Camera.Parameters mParameters;
    private TextureView mTextureView = null;
    private int mCameraNum = 0;
    private int mCameraId = 0;
    /**
     * Set when a capture starts and read after its JPEG is saved: 1 means back camera next, 2
     * front, 3 id 2, 4 id 3.
     */
    private int mTakePictureType;
    /**
     * True only between a startPreview that did not throw and the next releaseCamera.
     */
    private boolean isPreview = false;
    /**
     * These counters are raised in saveDataToFile by the step that follows a save; mBLoopNum, for
     * example, rises after each picture that message 1 started.
     */
    private int mBLoopNum = 0;//主摄
    private int mFLoopNum = 0;//前摄
    private int mBFishLoopNum = 0; //主摄鱼眼
    private int mFFishLoopNum = 0;//前摄鱼眼
    /**
     * Indexed by capture step: 0 back, 1 front, 2 camera id 2, 3 camera id 3. With these values
     * only the first two steps run, so the loop alternates back and front.
     */
    private boolean[] supportCamera = new boolean[] { true, true, false, false };

    /**
     * Message what names the step whose camera was just opened (1 back, 2 front, 3 id 2, 4 id 3).
     * Each case stores the following step in mTakePictureType before capturing, and falls back to
     * 1 when the next fisheye step is disabled.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.d("Camera1RepeatTest", "handleMessage: msg = " + msg);
            // A camera whose preview did not start takes no picture.
            if (!isPreview)
                return;
            switch (msg.what) {
                case 1:
                    mTakePictureType = 2;
                    // Only the JPEG callback is given, so saveDataToFile runs once per capture and
                    // drives the next step.
                    mCamera.takePicture(mShutterCallback, null, null, mJpegPictureCallback);
                    break;
                case 2:
                    if (supportCamera[2]) {
                        mTakePictureType = 3;
                    } else {
                        mTakePictureType = 1;
                    }
                    mCamera.takePicture(mShutterCallback, null, null, mJpegPictureCallback);
                    break;
                case 3:
                    if (supportCamera[3]) {
                        mTakePictureType = 4;
                    } else {
                        mTakePictureType = 1;
                    }
                    mCamera.takePicture(mShutterCallback, null, null, mJpegPictureCallback);
                    break;
                case 4:
                    mTakePictureType = 1;
                    mCamera.takePicture(mShutterCallback, null, null, mJpegPictureCallback);
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Left empty; the capture loop starts from onSurfaceTextureAvailable instead.
     */
    @Override
    protected void HandleItemTest() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Camera1RepeatTest", "onResume: ");

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Camera1RepeatTest", "onPause: ");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_repeat);
        Log.d("Camera1RepeatTest", "onCreate: ");
        initView();


    }

    private void initView() {
        mTextureView = (TextureView) findViewById(R.id.CamTextureView);
        // No camera is opened until the activity receives onSurfaceTextureAvailable through this
        // listener.
        mTextureView.setSurfaceTextureListener(this);
        MAX_LOOP_NUM = cycNum;
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The texture must be stored before initCamera runs, because startPreview binds the camera
        // to mSurfaceTexture.
        synchronized (mSurfaceTextureLock) {
            Log.d("Camera1RepeatTest", "SurfaceTexture ready.");
            mSurfaceTexture = surfaceTexture;
            setCameraNum();
            initCamera();

        }
    }

    /**
     * Opens the back camera first and queues message 1. If that fails, it tries id 1 and queues
     * message 2, and if both fail it records a failure under the key mFLoopNum, which is 0 at this
     * point. If a camera opens but startPreview throws, the message is still sent and then dropped
     * by the handler, so the loop stops there.
     */
    private void initCamera() {

        if(!isPreview) {
            mCamera = openCamera(0);
            if (mCamera != null && !isPreview) {
                startPreview();
                mHandler.sendEmptyMessageDelayed(1, 1000);
            } else {
                Log.e("Camera1RepeatTest", "open back camera fail!!");
                mCamera = openCamera(1);
                if (mCamera != null && !isPreview) {
                    startPreview();
                    mHandler.sendEmptyMessageDelayed(2, 1000);
                } else {
                    Log.e("Camera1RepeatTest", "open front camera fail!!");
                    resultMap.put(mFLoopNum, ITEM_RESULT_FAIL);//open fail
                }
            }
        }
    }

    private Camera openCamera(int id) {
        return openCamera(id, false);
    }

    /**
     * With two_cam, the camera is opened by reflection through Camera.openLegacy, and the second
     * argument is passed as given. Any exception there yields null, and so does a Camera.open()
     * failure.
     */
    private Camera openCamera(int id, boolean two_cam) {
        // Recorded before opening, so startPreview and setDisplayOrientation take JPEG quality,
        // flash and orientation from this id.
        mCameraId = id;
        Camera camera;
        if(two_cam) {
            try{
                Log.d("Camera1RepeatTest", "it's HAL 1 camera");
                // open through the legacy HAL 1 API
                camera = (Camera) Camera.class.getMethod("openLegacy", int.class, int.class).invoke(null, id, 0x100);
            }catch (Exception e){
                e.printStackTrace();
                camera = null;
                Log.d("Camera1RepeatTest", "open fishcamera fail");
            }
        }else {
            camera = CameraBase.openOrNull(id);
        }
        return camera;
    }


    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        synchronized (mSurfaceTextureLock) {
            Log.d("Camera1RepeatTest", "onSurfaceTextureDestroyed");
            mSurfaceTexture = null;
            // A queued capture would reach the released camera.
            mHandler.removeCallbacksAndMessages(null);
            // Stops and releases directly instead of through releaseCamera, so teardown does not
            // wait the three seconds.
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
            finish();
        }
        // Returning true tells the TextureView it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
    {

    }

    /**
     * Stops preview only when one is running and clears isPreview, so the handler ignores capture
     * messages until the next preview starts.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            if (isPreview) {
                mCamera.stopPreview();
                isPreview = false;
            }
            mCamera.release();
            // In the capture loop this runs on the thread delivering the picture callback, which
            // is blocked for three seconds between release and the next open.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mCamera = null;
        }
    }


    /**
     * Any exception is caught here and leaves isPreview false, so the queued capture message is
     * ignored. This includes a null preview size from an empty size list or a rejected
     * setParameters.
     */
    private void startPreview() {
        try {
            mCamera.setPreviewTexture(mSurfaceTexture);
            setDisplayOrientation();

            mParameters = mCamera.getParameters();

            List<Camera.Size> pictureSizes = mParameters.getSupportedPictureSizes();
            int maxWidth = 0;
            int maxHeight = 0;
            // Picks the widest supported picture size, and because the comparison is strict, the
            // first listed wins on equal widths. For sizes 4000x3000 then 3264x2448 the result is
            // 4000x3000, giving a ratio of about 1.333 below.
            for (Camera.Size size : pictureSizes) {
                if (size.width > maxWidth) {
                    maxWidth = size.width;
                    maxHeight = size.height;
                }
            }
            mParameters.setPictureSize(maxWidth, maxHeight);



            Camera.Size optimalSize = getOptimalPreviewSize(mParameters.getSupportedPreviewSizes(),
                    (double) maxWidth / maxHeight);

            mParameters.setPreviewSize(optimalSize.width, optimalSize.height);

            Log.v("Camera1RepeatTest", "startPreview: maxWidth = " + maxWidth + " maxHeight= " + maxHeight
                    + " optimalSize.width= " + optimalSize.width + " optimalSize.height= " + optimalSize.height);

            int mJpegQuality = CameraProfile.getJpegEncodingQualityParameter(mCameraId, CameraProfile.QUALITY_HIGH);
            mParameters.setJpegQuality(mJpegQuality);
            // Continuous-video focus and forced flash are applied only to camera id 0, where it
            // supports them.
            if (mCameraId == 0) {
                CameraBase.setSupportedFocusAndFlash(mParameters, Camera.Parameters.FLASH_MODE_ON);
            }
            // isPreview is set only after setParameters and startPreview both return without
            // throwing.
            mCamera.setParameters(mParameters);
            mCamera.startPreview();
            isPreview = true;
            Log.d("Camera1RepeatTest", "startPreview: success ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fills and returns the caller's Point with the default display size in pixels.
     */
    public Point getDefaultDisplaySize(Point size) {
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        return size;
    }

    /**
     * Copies the camera sizes into Points for the index-based search, whose index maps straight
     * back into the same list. An empty list gives -1 and therefore null.
     */
    public Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, double aspectRatio) {
        Point[] points = new Point[sizes.size()];
        int cnt = 0;

        for (Camera.Size s : sizes) {
            points[cnt++] = new Point(s.width, s.height);
        }

        int optimalPickIndex = getOptimalPreviewSize(points, aspectRatio);
        return (optimalPickIndex == -1) ? null : sizes.get(optimalPickIndex);
    }

    /**
     * Returns the index of the size whose height is closest to the display's shorter side, among
     * sizes within 0.01 of the aspect ratio. If none qualify, the ratio check is dropped and all
     * sizes compete, and ties keep the earlier index. Example: a 1080x2340 display gives a target
     * of 1080. With ratio 1.333, 1440x1080 (diff 0) beats 1280x960 (diff 120), and 1920x1080 is
     * skipped for its 1.778 ratio.
     */
    public int getOptimalPreviewSize(Point[] sizes, double aspectRatio) {
        final double MAX_ASPECT_DISTORTION = 0.01;
        if (sizes == null) return -1;

        int optimalSizeIndex = -1;
        double minDiffHeight = Double.MAX_VALUE;

        Point pointDisplaySize = getDefaultDisplaySize(new Point());
        // Using the shorter side keeps the target the same in any display rotation.
        int targetHeight = Math.min(pointDisplaySize.x, pointDisplaySize.y);
        for (int i = 0; i < sizes.length; ++i) {
            Point size = sizes[i];
            if (Math.abs((double) size.x / size.y - aspectRatio) > MAX_ASPECT_DISTORTION) continue;
            if (Math.abs(size.y - targetHeight) < minDiffHeight) {
                optimalSizeIndex = i;
                minDiffHeight = Math.abs(size.y - targetHeight);
            }
        }

        if (optimalSizeIndex == -1) {
            Log.w("Camera1RepeatTest", "No preview size match the aspect ratio");
            minDiffHeight = Double.MAX_VALUE;
            for (int i = 0; i < sizes.length; ++i) {
                Point size = sizes[i];
                if (Math.abs(size.y - targetHeight) < minDiffHeight) {
                    optimalSizeIndex = i;
                    minDiffHeight = Math.abs(size.y - targetHeight);
                }
            }
        }
        return optimalSizeIndex;
    }

    /**
     * Computes the rotation for Camera.setDisplayOrientation from the sensor mounting angle and
     * the display rotation. Ids of 2 and above read the info of id minus 2. For front cameras the
     * sum is reversed to undo mirroring: sensor 270 with display 90 gives (270+90)%360 = 0, then
     * 0. A back sensor at 90 with display 0 gives 90.
     */
    public int getDisplayOrientation(int degrees, int cameraId) {
        int displayCameraIndex = cameraId;
        if (cameraId >= 2) {
            displayCameraIndex = cameraId - 2;
        }
        Camera.CameraInfo temp = new Camera.CameraInfo();
        Camera.getCameraInfo(displayCameraIndex, temp);

        int result;
        if (temp.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (temp.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (temp.orientation - degrees + 360) % 360;
        }
        Log.d("Camera1RepeatTest", "getDisplayOrientation() result is !" + result);
        return result;
    }

    /**
     * Maps the display's Surface.ROTATION_* value to degrees, with 0 for any other value.
     */
    public int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager()
                .getDefaultDisplay().getRotation();
        Log.d("Camera1RepeatTest", "getDisplayRotation() rotation is !" + rotation);
        switch (rotation) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
            default:
                rotation = 0;
                break;
        }
        return rotation;
    }

    /**
     * Uses mCameraId, set by openCamera, so the orientation matches the camera just opened.
     */
    private void setDisplayOrientation() {
        int degrees = getDisplayRotation(this);
        Log.d("Camera1RepeatTest", "setDisplayOrientation() displayRotation is !" + degrees);
        int result = getDisplayOrientation(degrees, mCameraId);
        Log.d("Camera1RepeatTest", "setDisplayOrientation() displayOrientation is !" + result);
        mCamera.setDisplayOrientation(result);
    }


    private Camera.ShutterCallback mShutterCallback  = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            Log.d("Camera1RepeatTest", "mShutterCallback");
        }
    } ;

    /**
     * Each JPEG is written, and its save then starts the next step of the loop.
     */
    private Camera.PictureCallback mJpegPictureCallback  = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            saveDataToFile(data);
        }
    } ;

    /**
     * The count is read by the open-failure fallbacks and by shouldExit, and a count of 0 is only
     * logged.
     */
    private void setCameraNum() {
        mCameraNum = Camera.getNumberOfCameras();
        Log.d("Camera1RepeatTest", "mCameraNum= " + mCameraNum);
        if (mCameraNum == 0) {
            Log.e("Camera1RepeatTest", "no camera device");
        }
    }

    /**
     * Switches to the back camera and queues message 1. If the open fails and exactly two cameras
     * are reported, the front camera is tried instead; otherwise a failure is recorded under
     * mFFishLoopNum.
     */
    public void takeBackPicture() {
        Log.d("Camera1RepeatTest", "takeBackPicture: ");
        synchronized (mSurfaceTextureLock) {
            releaseCamera();
            mCamera = openCamera(0);
            if (mCamera != null) {
                startPreview();
                mHandler.sendEmptyMessageDelayed(1, 1000);
            } else {
                Log.e("Camera1RepeatTest", "open back camera failed");
                if(mCameraNum != 2)
                    resultMap.put(mFFishLoopNum, ITEM_RESULT_FAIL);
                else
                    takeFrontPicture();//尝试前置摄像头
            }
        }
    }


    /**
     * Opens id 2 through the legacy path and queues message 3. A failed open records a failure
     * under mFLoopNum and sends no message, so no further capture follows.
     */
    public void takeBackFishPicture() {
        Log.d("Camera1RepeatTest", "takeBackFishPicture: ");
        synchronized (mSurfaceTextureLock) {
            releaseCamera();
            mCamera = openCamera(2, true);
            if (mCamera != null) {
                startPreview();
                mHandler.sendEmptyMessageDelayed(3, 1000);
            } else {
                Log.e("Camera1RepeatTest", "open back fish camera failed");
                resultMap.put(mFLoopNum, ITEM_RESULT_FAIL);
            }
        }
    }


    /**
     * Switches to camera id 1 and queues message 2. If the open fails and exactly two cameras are
     * reported, the back camera is tried instead; otherwise a failure is recorded under mBLoopNum.
     */
    public void takeFrontPicture() {
        Log.d("Camera1RepeatTest", "takeFrontPicture: ");
        synchronized (mSurfaceTextureLock) {
            releaseCamera();
            mCamera = openCamera(1);
            if (mCamera != null) {
                startPreview();
                mHandler.sendEmptyMessageDelayed(2, 1000);
            } else {
                Log.e("Camera1RepeatTest", "open front camera failed");
                if(mCameraNum != 2)
                    resultMap.put(mBLoopNum, ITEM_RESULT_FAIL);
                else
                    takeBackPicture();//尝试后置摄像头
            }
        }
    }

    /**
     * Opens id 3 through the legacy path and queues message 4. A failed open records a failure
     * under mBFishLoopNum and sends no message.
     */
    public void takeFrontFishPicture() {
        Log.d("Camera1RepeatTest", "takeFrontFishPicture: ");
        synchronized (mSurfaceTextureLock) {
            releaseCamera();
            mCamera = openCamera(3, true);
            if (mCamera != null) {
                startPreview();
                mHandler.sendEmptyMessageDelayed(4, 1000);
            } else {
                Log.e("Camera1RepeatTest", "open front fish camera failed");
                resultMap.put(mBFishLoopNum, ITEM_RESULT_FAIL);
            }
        }
    }

    /**
     * Writes the JPEG over the same pic.jpg each time, so only the latest capture is kept, then
     * either ends the test or starts the next camera step. An IOException is rethrown unchecked
     * after the stream is closed.
     */
    private void saveDataToFile(byte[] data) {
        File dir = new File("data/data/com.factory.runintestii/img_photo");
        if (!dir.exists()) {
            // mkdir creates only the last path element, so the parent directory must already
            // exist.
            dir.mkdir();
        }
        Log.d("Camera1RepeatTest", "dir.exists()= " + dir.exists());
        File file = new File("data/data/com.factory.runintestii/img_photo", "pic.jpg");
        FileOutputStream f = null;
        Log.d("Camera1RepeatTest", "saveDataToFile file= " + file);
        try {
            file.createNewFile();
            f = new FileOutputStream(file);
            Log.d("Camera1RepeatTest", "f = " + f);
            f.write(data);
            Log.d("Camera1RepeatTest", "saveDataToFile success ");

        } catch (IOException e) {
            throw new RuntimeException("can not save image", e);
        } finally {
            closeSilently(f);
        }
        Log.d("Camera1RepeatTest", "saveDataToFile return");

        // The exit check runs before the counters below are raised, and the finish entry is keyed
        // by cycNum before it is incremented. Trace with cycNum 2 and only back and front enabled:
        // the back save raises mBLoopNum to 1, the front save raises mFFishLoopNum to 1, and the
        // next back save raises mBLoopNum to 2. The following front save sees 2 >= 2 and finishes,
        // after two pictures from each camera.
        if(shouldExit()) {
            this.resultMap.put(this.cycNum++, ITEM_RESULT_FINISH);
            setItemResult(this.resultMap);
            finish();
            return;
        }

        Log.d("Camera1RepeatTest", "mTakePictureType" + mTakePictureType);

        // Each case counts the step just finished and starts the next camera in the same call.
        // This method therefore returns only after the three-second release wait and the new
        // preview start.
        switch (mTakePictureType) {
            case 1:
                mFFishLoopNum++;
                if(supportCamera[0]) {//主摄
                    takeBackPicture();
                }
                // Put after takeBackPicture returns and keyed by the new mFFishLoopNum, so it is
                // the last value stored under that key.
                this.resultMap.put(mFFishLoopNum, ITEM_RESULT_PASS);
                break;
            case 2:
                mBLoopNum++;
                if(supportCamera[1]) {//前摄
                    takeFrontPicture();
                }
                break;
            case 3:
                mFLoopNum++;
                if(supportCamera[2]) {//主摄鱼眼
                    takeBackFishPicture();
                }
                break;
            case 4:
                mBFishLoopNum++;
                if(supportCamera[3]) {//前摄鱼眼
                    takeFrontFishPicture();
                }
                break;
        }
    }

    /**
     * Closes c when it is not null and discards any Throwable from close.
     */
    public void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable t) {
            // do nothing
        }
    }

    /**
     * Compares cycNum with the counter of the last enabled step: mBFishLoopNum when step 3 is
     * enabled, else mFLoopNum when step 2 is, else mBLoopNum. A device reporting exactly one
     * camera also stops once mBLoopNum reaches cycNum, whatever the flags.
     */
    private boolean shouldExit()
    {
        Log.d("Camera1RepeatTest", "shouldExit mFLoopNum= " + mFLoopNum +" mBLoopNum= " + mBLoopNum + "mBFishLoopNum" + mBFishLoopNum + "mFFishLoopNum" + mBFishLoopNum +  "cycnum:" + cycNum);
        if(supportCamera[3]) {
            if (mBFishLoopNum >= cycNum) {
                return true;
            }
        }else if(supportCamera[2]) {
            if (mFLoopNum >= cycNum) {
                return true;
            }
        }else {
            if (mBLoopNum >= cycNum) {
                return true;
            }
        }

        if (mCameraNum == 1) {
            if (mBLoopNum >= cycNum) {
                return true;
            }
        }
        return false;
    }




}
