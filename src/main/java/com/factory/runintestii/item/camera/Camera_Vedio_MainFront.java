/*
 * Runs a timed video-recording test on the device cameras, driven by a main-thread Handler whose
 * messages 0 to 3 each record from one camera and whose message 4 stores the final result and
 * closes the activity. The surface callback opens a camera, starts a preview and posts the first
 * step. Each step reopens its camera, records through MediaRecorder and starts a CountDownTimer
 * that moves the progress bar and, when it finishes, marks the cycle passed and posts the next
 * step or the end. Results go into resultMap keyed by num, and the camera is opened and released
 * under one lock.
 */
package com.factory.runintestii.item.camera;

import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FAIL;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FINISH;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_PASS;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.CameraProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;

import com.factory.runintestii.R;
import com.factory.runintestii.base.ItemBaseActivity;
import com.factory.runintestii.utils.Log;
import com.factory.runintestii.view.HorizontalProgressBarWithNumber;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The activity is its own TextureView listener, so the surface becoming available starts the test
 * and its destruction ends it.
 */
public class Camera_Vedio_MainFront extends ItemBaseActivity implements
        SurfaceTextureListener {

    /**
     * Built with the no-argument Handler constructor while the activity is constructed, so it runs
     * on the main thread; recording steps, progress updates and the end step are all serialised on
     * it.
     */
    private Handler mHandler;
    private Camera mCamera;
    private TextureView mTextureView = null; // 预览的载体

    /**
     * Held while the surface is set or cleared and while the camera is released and reopened, so
     * the surface callbacks and a recording step do not swap the camera at the same time.
     */
    private final Object mSurfaceTextureLock = new Object();
    private SurfaceTexture mSurfaceTexture;
    private HorizontalProgressBarWithNumber mProgressBar = null;

    private Parameters mParameters;
    private int mCameraNum = 0;

    private MediaRecorder mMediaRecorder;
    /**
     * Id of the camera last opened; startPreview reads it to choose the display orientation, the
     * JPEG quality and whether focus and flash are set.
     */
    private int mCameraId = 1;
    /**
     * True between a successful startPreview and releaseCamera; initCamera does nothing while it
     * is set.
     */
    private boolean isPreview = false;


    /**
     * Index of the handler step last dispatched; it is only assigned and logged.
     */
    private int recorderStep = 0; // 包括主前，副前
    /**
     * Timer ticks in the current recording, shown on the bar by message 5 and reset to 0 before
     * each repeat.
     */
    private int progress = 0;
    /**
     * Delay in milliseconds before the next step is posted; it is read from the 'interval' setting
     * (default 1) on each recording, so it is still 0 when initCamera posts the first step.
     */
    private int interval;
    /**
     * Number of cycles finished so far, and the key under which reportFail and the timer store the
     * current cycle's result.
     */
    private int num;

    /**
     * Which of handler steps 0 to 3 record; a step whose entry is false posts the next message at
     * once, so with these values reaching step 2 runs straight on to message 4.
     */
    private boolean[] supportCamera = { true, true, false, false };


    public Camera_Vedio_MainFront() {
        num = 0;

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "handleMessage: msg = " + msg);
                // Steps 0 to 3 record from camera ids 0 to 3 for cycOneTime milliseconds; the
                // following step is posted by that recording's timer, not here.
                switch (msg.what) {
                case 0:
                    recorderStep = 0;
                    if (supportCamera[0]) {
                        startVideoRecorder(0,cycOneTime,false);
                    } else {
                        sendEmptyMessage(1);
                    }
                    break;
                case 1:
                    recorderStep = 1;
                    if (supportCamera[1]) {
                        startVideoRecorder(1,cycOneTime,false);
                    } else {
                        sendEmptyMessage(2);
                    }
                    break;

                case 2:
                    recorderStep = 2;
                    if (supportCamera[2]) {
                        startVideoRecorder(2,cycOneTime,false);
                    } else {
                        sendEmptyMessage(3);
                    }
                    break;
                case 3:
                    recorderStep = 3;
                    if (supportCamera[3]) {
                        startVideoRecorder(3,cycOneTime,false);
                    } else {
                        sendEmptyMessage(4);
                    }
                    break;
                case 5:
                    mProgressBar.setProgress(progress);
                    break;
                // The finish result is stored under key cycNum, one past the keys 0 to cycNum-1
                // used by the cycles, and cycNum is incremented before setItemResult reports the
                // map.
                case 4:
                    // 全部视频录制完成
                    resultMap.put(cycNum++, ITEM_RESULT_FINISH);
                    Log.d(TAG,"handleMessage: END__RECORDER , cycNum = "+cycNum);
                    setItemResult(resultMap);
                    recorderStep = 0;
                    releaseMediaRecorder();
                    releaseCamera();
                    finish();
                    break;
                default:
                    break;
                }

            }
        };
    }

    @Override
    protected void HandleItemTest() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_ov2680_test_layout);

        initView();

    }

    /**
     * Registers this activity as the surface listener, so no camera is opened until the
     * TextureView's surface exists.
     */
    private void initView() {
        mTextureView = (TextureView) findViewById(R.id.ov2680_preview);
        mTextureView.setSurfaceTextureListener(this);

        mProgressBar = (HorizontalProgressBarWithNumber) findViewById(R.id.horizontal_progress_8mp);

    }


    /**
     * Entry point of the test: stores the surface the preview draws into, checks the camera count,
     * then opens a camera and posts the first step, all under the surface lock.
     */
    @SuppressLint("NewApi")
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
            int height) {

        synchronized (mSurfaceTextureLock) {
            Log.d(TAG, "SurfaceTexture ready.");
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

            Log.d(TAG, "onSurfaceTextureDestroyed");
            mSurfaceTexture = null;
            // The recording stops with the surface: no timer or message reaches the released
            // camera.
            if (cTimer != null)
                cTimer.cancel();
            // Drops pending steps and progress updates so none runs after the camera below is
            // released and the activity finishes.
            mHandler.removeCallbacksAndMessages(null);
            if (mCamera != null) {
                releaseMediaRecorder();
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
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * With zero cameras only a fail is recorded; initCamera is still called afterwards.
     */
    private void setCameraNum() {

        mCameraNum = Camera.getNumberOfCameras();
        Log.d(TAG, "mCameraNum= " + mCameraNum);

        if (mCameraNum == 0) {
            reportFail();
            Log.e(TAG, "no camera device");
        }
    }

    /**
     * Both attempts open camera id 1; the step posted shows which one succeeded: message 0 after
     * the first, so recording starts with camera 0, or message 1 after the retry. After two
     * failures a fail is recorded and no step is posted.
     */
    private void initCamera() {

        if (!isPreview) {

            mCamera = openCamera(1);

            if (mCamera == null) {
                Log.e(TAG, "open back camera fail!!");
                mCamera = openCamera(1);
                if (mCamera == null) {
                    Log.e(TAG, "open front camera fail!!");
                    reportFail();
                    return;
                } else {
                    if (mCamera != null && !isPreview) {
                        startPreview();
                        mHandler.sendEmptyMessageDelayed(1, interval);
                    }
                }
            } else {
                if (mCamera != null && !isPreview) {
                    startPreview();
                    mHandler.sendEmptyMessageDelayed(0, interval);
                }

            }
        }

    }

    private Camera openCamera(int cameraId) {
        return openCamera(cameraId, false);
    }

    /**
     * Stores cameraId in mCameraId before opening, so later preview settings follow this id even
     * if opening fails. The HAL 1 path calls Camera.openLegacy through reflection and records a
     * fail on any exception; otherwise opening is left to CameraBase.openOrNull.
     */
    private Camera openCamera(int cameraId, boolean isHal1) {
        mCameraId = cameraId;

        if (isHal1) {
            try {

                Log.d(TAG, "it's HAL 1 camera");

                Method openLegacy = Camera.class.getMethod("openLegacy",
                        int.class, int.class);

                return (Camera) openLegacy.invoke(null, cameraId,
                        0x100/* CAMERA_HAL_API_VERSION_1_0 */);
            } catch (Exception e) {
                reportFail();
                e.printStackTrace();

                Log.d(TAG, "open fishcamera fail");
                return null;
            }
        } else {

            return CameraBase.openOrNull(cameraId);
        }

    }

    /**
     * Binds the camera to the stored surface, sets orientation, picture, preview and JPEG
     * settings, then starts the preview. Any exception is caught and recorded as a fail, and
     * isPreview is then not set.
     */
    private void startPreview() {
        try {
            mCamera.setPreviewTexture(mSurfaceTexture);

            setDisplayOrientation();

            mParameters = mCamera.getParameters();

            Size optimalSize;
            int maxwidth = 0;
            int maxHeigh = 0;

            List<Size> pictureSize = mParameters.getSupportedPictureSizes();

            // Keeps the widest supported picture size; on equal widths the first one listed keeps
            // its height, e.g. 4160x3120 beats 4000x3000.
            for (Size size : pictureSize) {
                if (size.width > maxwidth) {
                    maxwidth = size.width;
                    maxHeigh = size.height;
                }
            }

            mParameters.setPictureSize(maxwidth, maxHeigh);
            // The preview is matched to the picture's aspect ratio, e.g. 4160/3120 = 1.333, so a
            // 1440x1080 preview (1.333) qualifies while 1920x1080 (1.778) does not.
            optimalSize = getOptimalPreviewSize(
                    mParameters.getSupportedPreviewSizes(),
                    (double) maxwidth / maxHeigh);
            mParameters.setPreviewSize(optimalSize.width, optimalSize.height);
            Log.v(TAG, "startPreview: maxWidth = " + maxwidth
                    + " maxHeight= " + maxHeigh + " optimalSize.width= "
                    + optimalSize.width + " optimalSize.height= "
                    + optimalSize.height);
            int maxQuality = CameraProfile.getJpegEncodingQualityParameter(
                    mCameraId, CameraProfile.QUALITY_HIGH);
            mParameters.setJpegQuality(maxQuality);

            // Focus and flash are set only for camera id 0, where it supports them.
            if (mCameraId == 0) {
                CameraBase.setSupportedFocusAndFlash(mParameters, Camera.Parameters.FLASH_MODE_ON);
            }

            mCamera.setParameters(mParameters);

            mCamera.startPreview();

            // Set only after every setting and startPreview succeeded; releaseCamera uses it to
            // decide whether to stop the preview.
            isPreview = true;

        } catch (Exception e) {
            e.printStackTrace();
            reportFail();
        }
    }

    /**
     * Builds a MediaRecorder on the open camera for one recording of at most mRecordTime
     * milliseconds. The camera is unlocked so the recorder can use it; on a failed prepare the
     * recorder is released, which locks the camera again, and false makes the caller record a
     * fail.
     */
    private boolean prepareVideoRecorder(int mRecordTime) {
        Log.d(TAG, "prepareVideoRecorder: maxDuration = " + mRecordTime);
        mMediaRecorder = new MediaRecorder();
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        initializeVideoRecorder();

        mMediaRecorder.setOutputFile(getOutputMediaFile(this));

        mMediaRecorder.setMaxDuration(mRecordTime);

        try {
            mMediaRecorder.prepare();
            Log.d(TAG, "mMediaRecorder.prepare()");

        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException preparing MediaRecorder: "
                    + e.getMessage());
            releaseMediaRecorder();
            return false;

        } catch (IOException e) {
            Log.e(TAG,
                    "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }

        return true;
    }



    /**
     * One recording step: reopens the requested camera with a preview, records to a new file and
     * starts a timer of cycOneTime milliseconds. A fail is recorded if the camera did not open,
     * prepare failed or start threw, but the timer runs regardless, so the cycle sequence
     * continues.
     */
    private void startVideoRecorder(int cameraId,int time,Boolean cameraMode) {
        // Re-read on every step, so the value applies to the next delay posted.
        interval = ForeParamterJson.optInt("interval", 1);
        Log.d(TAG, "startVideoRecorder: cameraId = " + cameraId + "  time = " + time
                + " cameraMode = " + cameraMode);
        if (cameraMode == null) {
            cameraMode = false;
        }

        // Releases any open camera first, which blocks for three seconds, then opens and previews
        // cameraId.
        initCameraVideoRecorder(cameraId, cameraMode);

        // A recording that cannot be prepared or started fails this cycle.
        if (mCamera != null && prepareVideoRecorder(time)) {

            try {
                mMediaRecorder.start();
                Log.d(TAG, "mMediaRecorder.start()");
            } catch (IllegalStateException e) {
                e.printStackTrace();
                reportFail();
            }
        } else {
            reportFail();
        }

        // Ticks every hundredth of the cycle, about 100 times, e.g. 600 ms apart for a 60000 ms
        // cycle, so progress runs up to about 100.
        cTimer = new CountDownTimer(cycOneTime,cycOneTime/100){

            @Override
            public void onFinish() {
                Log.d(TAG, "test is over");
                resultMap.putIfAbsent(num, ITEM_RESULT_PASS);
                ++num;
                Log.d(TAG,"onFinish: num = "+num+" cycNum = "+cycNum);
                // Cycle num gets result 3 unless it failed. Every repeat cycle restarts at step 1,
                // not step 0. Once num reaches cycNum, message 4 ends the test.
                if (num < cycNum) {
                    progress =0;
                    Log.d(TAG, "mMediaRecorder.start()"+recorderStep);
                    // Stops and releases this recording before the next step; after the last cycle
                    // message 4 does the release instead.
                    releaseMediaRecorder();
                    mHandler.sendEmptyMessageDelayed(1, interval);
                } else {
                    mHandler.sendEmptyMessageDelayed(4, interval);
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick adds one and asks the handler to redraw the bar.
                ++progress;
                mHandler.sendEmptyMessage(5);
            }

        }.start();
    }

    /**
     * The parameter shadows the mCameraId field. Focus, flash and display orientation in
     * startPreview read the field, which this method sets to the camera it opens.
     */
    private void initCameraVideoRecorder(int mCameraId, boolean isHal1) {
        Log.d(TAG, "initCameraVideoRecorder  cameraId = " + mCameraId
                + "cameraMode = " + isHal1);
        // Under the surface lock the surface callbacks cannot release or replace the camera
        // between closing the old one and starting the new preview.
        synchronized (mSurfaceTextureLock) {

            releaseCamera();
            this.mCameraId = mCameraId;
            // If the HAL 1 open fails, mCamera stays null after releaseCamera; startPreview then
            // records a fail and startVideoRecorder skips recording.
            if (isHal1) {
                try {
                    Method openLegacy = Camera.class.getMethod("openLegacy",
                            int.class, int.class);

                    mCamera = (Camera) openLegacy.invoke(null, mCameraId,
                            0x100/* CAMERA_HAL_API_VERSION_1_0 */);

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "open fishcamera fail");
                }

            } else {

                mCamera = openCamera(mCameraId);
            }
            startPreview();

        }
    }

    /**
     * Sources are set before the output format, and the encoders after it, as MediaRecorder
     * requires. Each recording is 640x480 H.264 at 20 frames per second and 10 Mbit/s, with AAC
     * audio from the microphone.
     */
    private void initializeVideoRecorder() {
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        mMediaRecorder.setVideoFrameRate(20);
        mMediaRecorder.setVideoEncodingBitRate(10000000);
        mMediaRecorder.setVideoSize(640, 480);

        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

    }

    /**
     * Creates the output directory if absent; mkdir makes only the last level. The returned name
     * is the current time in milliseconds, so each recording gets a new file.
     */
    @SuppressLint("SdCardPath")
    private String getOutputMediaFile(Context context) {

        File dir = new File("data/data/com.factory.runintestii/vedio/");

        if (!dir.exists()) {
            dir.mkdir();
        }
        Log.d(TAG, "dir.exists()= " + dir.exists());
        return "data/data/com.factory.runintestii/vedio/"
                + System.currentTimeMillis() + ".mp4";

    }

    /**
     * Deletes every file in the recording directory and then the directory, so no recording is
     * kept once its recorder is released.
     */
    private void deleteMediaFile() {
        File delMedia = new File("data/data/com.factory.runintestii/vedio/");

        if (delMedia.exists()) {
            Log.d(TAG, "deleteMediaFile");
            File[] files = delMedia.listFiles();
            if (files == null || files.length == 0) {
                delMedia.delete();
                return;
            }
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
            delMedia.delete();
        }
    }

    /**
     * Stops, resets and releases the recorder, then relocks the camera and deletes the recorded
     * files. stop throws IllegalStateException when the recorder never started, as after a failed
     * prepare; that is caught so the release still happens. With no recorder it does nothing, so a
     * second call has no effect.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.setOnErrorListener(null);

                mMediaRecorder.setOnInfoListener(null);

                mMediaRecorder.stop();

                Log.d(TAG, "mMediaRecorder.stop()");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            // Relocks the camera unlocked for the recorder, so this activity can preview or
            // release it again.
            mCamera.lock();

            deleteMediaFile();
        }
    }

    /**
     * Stops the preview only if one is running and clears isPreview, releases the camera, then
     * blocks the calling thread for three seconds before clearing mCamera; an interrupt only cuts
     * the wait short.
     */
    private void releaseCamera() {
        if (mCamera != null) {

            if (isPreview) {
                mCamera.stopPreview();
                isPreview = false;
            }
            mCamera.release();

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mCamera = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes a fail for the current cycle; the timer's putIfAbsent then leaves it in place.
     */
    private void reportFail() {
        resultMap.put(num, ITEM_RESULT_FAIL);
        Log.d(TAG, "camera vedio test fail!!");
    }

    // setDisplay anticlockwise rotation,only camera 0 and camera 1
    private void setDisplayOrientation() {
        int displayRotation = getDisplayRotation(this);
        Log.d(TAG, "setDisplayOrientation() displayRotation is !"
                + displayRotation);

        int displayOrientation = getDisplayOrientation(displayRotation,
                mCameraId);
        Log.d(TAG, "setDisplayOrientation() displayOrientation is !"
                + displayOrientation);

        mCamera.setDisplayOrientation(displayOrientation);
    }

    /**
     * Turns the display's Surface rotation constant into degrees; a value outside the four
     * constants gives 0.
     */
    public int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        Log.d(TAG, "getDisplayRotation() rotation is !" + rotation);
        int degrees = 0;
        switch (rotation) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        }
        return degrees;
    }

    /**
     * Ids 2 and up are looked up as id minus 2, e.g. 3 as 1. A front camera is mirrored:
     * orientation 270 with the display at 0 gives (270+0)%360 = 270, then (360-270)%360 = 90. A
     * back camera with orientation 90 and display at 90 gives (90-90+360)%360 = 0.
     */
    public int getDisplayOrientation(int degrees, int cameraId) {
        // See android.hardware.Camera.setDisplayOrientation for
        // documentation.
        if (cameraId >= 2) {
            cameraId = cameraId - 2;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        Log.d(TAG, "getDisplayOrientation() result is !" + result);
        return result;
    }

    /**
     * Copies the sizes into Points, picks an index with the Point overload and returns that size,
     * or null when it returns -1.
     */
    public Camera.Size getOptimalPreviewSize(List<Size> prSize, double aspectRatio) {
        Point[] size = new Point[prSize.size()];
        int i = 0;
        for (Size psize : prSize) {
            size[i] = new Point(psize.width, psize.height);
            i++;
        }
        int optimalPos = getOptimalPreviewSize(size, aspectRatio);

        return optimalPos == -1 ? null
                : prSize.get(optimalPos);

    }

    private static final String TAG = "Camera_Vedio_MainFront";

    /**
     * Fills and returns the given Point with the default display's size in pixels.
     */
    public Point getDefaultDisplaySize(Point size) {
        getWindowManager().getDefaultDisplay().getSize(size);

        return size;
    }

    /**
     * Returns the index of the size whose height is closest to the display's shorter side among
     * sizes whose ratio is within 0.01 of aspectRatio; if none matches, ratio is ignored. Null or
     * empty input gives -1. E.g. on a 1080x2340 screen the target is 1080, so 1440x1080 at 1.333
     * wins with difference 0.
     */
    public int getOptimalPreviewSize(Point[] sizes, double aspectRatio) {
        final double ASPECT_TOLERANCE = 0.01;

        if (sizes == null) {
            return -1;
        }

        int optimalSize = -1;
        double minDiff = Double.MAX_VALUE;

        Point screenSize = getDefaultDisplaySize(new Point());
        final int targetHeight = Math.min(screenSize.x, screenSize.y);
        for (int i = 0; i < sizes.length; i++) {
            Point size = sizes[i];
            double ratio = (double) size.x / size.y;
            if (Math.abs(ratio - aspectRatio) > ASPECT_TOLERANCE)
                continue;
            // Strict less-than keeps the first of several equally close sizes.
            if (Math.abs(size.y - targetHeight) < minDiff) {
                optimalSize = i;
                minDiff = Math.abs(size.y - targetHeight);
            }
        }

        if (optimalSize == -1) {
            Log.w(TAG, "No preview size match the aspect ratio");
            minDiff = Double.MAX_VALUE;
            for (int i = 0; i < sizes.length; i++) {
                Point size = sizes[i];
                if (Math.abs(size.y - targetHeight) < minDiff) {
                    optimalSize = i;
                    minDiff = Math.abs(size.y - targetHeight);
                }
            }
        }

        return optimalSize;
    }

}
