/*
 * Runs a camera burst-capture test as an activity. Once the preview surface exists, it opens
 * camera "0" and starts a session whose outputs are the preview surface and a JPEG ImageReader. It
 * shows a preview, then swaps in a repeating still-capture request so frames stream into the
 * reader. The image listener writes each frame to a file; after cycOneTime frames it stops the
 * burst, advances the loop counter, switches the crop region between the sensor's maximum digital
 * zoom and 1x, and starts the next burst. Results are kept per loop index in resultMap, and the
 * run ends with FINISH once the loop count reaches cycNum. Camera-state and image callbacks run on
 * the main looper; session callbacks run on a background HandlerThread.
 */
package com.factory.runintestii.item.camera;

import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FAIL;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FINISH;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_PASS;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.factory.runintestii.R;
import com.factory.runintestii.base.ItemBaseActivity;
import com.factory.runintestii.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BurstShotTest extends ItemBaseActivity implements SurfaceHolder.Callback {
    /**
     * Only this id is ever opened; the id list read in onCreate serves just to detect a device
     * with no cameras.
     */
    private String mCameraId = "0";
    private CameraCaptureSession mCameraCaptureSession;
    private CameraDevice mCameraDevice;
    private CameraManager mCameraManager;
    CameraCharacteristics mCameraCharacteristics;
    CaptureRequest.Builder captureRequestBuilder,previewRequestBuilder;
    private SurfaceView mPreview;
    private SurfaceHolder mSurfaceHolder;
    private int mCameraNum = 0;
    private int mPictureNum;
    /**
     * Index of the current burst, starting at 0; its parity picks the zoom and the file suffix,
     * and it is the key under which reportFail and PASS results are stored.
     */
    private int mLoopNum;
    private int exitkey = 0;
    /**
     * Copied from cycNum in onCreate; shouldExit compares mLoopNum against it.
     */
    private int maxtimes = 0;
    private final int QUICKTEST_MAX_LOOP_NUM = 10;
    private final int MAX_BURST_NUM=5;
    private final int MAX_LOOP_NUM=120;
    private ImageReader imageReaderForCapture;
    private CaptureRequest previewRequest;
    private String[] mCamerdList;
    HandlerThread mHandlerThread;
    private Handler childHandler;
    private Handler mainHandler;
    /**
     * Both the preview and reader surfaces must be declared when the session is created, since the
     * still request later targets the reader surface as well.
     */
    private ArrayList<Surface> surfaces = new ArrayList<Surface>();

    private float cameraMaxZoom;
    private Rect cameraActiveArray;
    /**
     * Crop region last set by applyZoom; it stays null until the first zoom, so the first burst
     * (loop 0) is shot without an explicit crop region.
     */
    private Rect zoomRect;
    private boolean isZoomSupported;
    /**
     * Puts a centred crop on the preview builder and makes it the repeating request. The rect is
     * also kept in zoomRect so takePicture can copy it into the still request that soon replaces
     * this preview.
     */
    private void applyZoom(float ratio) {
        Log.d("BurstShot","applyZoom ratio= "+ratio);
        zoomRect=getCenterZoomRect(cameraActiveArray,ratio);
        previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
        try{
            previewRequest=previewRequestBuilder.build();
            mCameraCaptureSession.setRepeatingRequest(previewRequest, null, childHandler);
        }catch (CameraAccessException e) {
            reportFail();
            Log.d("BurstShot","applyZoom: "+ android.util.Log.getStackTraceString(e));
            e.printStackTrace();
        }
    }

    /**
     * Shrinks the rect about its centre by ratio. For a 0,0,4000,3000 array and ratio 4: centre
     * 2000,1500, deltaX 500, deltaY 375, result 1500,1125,2500,1875. With ratio 1 the same array
     * comes back unchanged.
     */
    private Rect getCenterZoomRect(Rect rect,float ratio){
        int centerX = rect.centerX();
        int centerY = rect.centerY();
        int deltaX = (int) ((rect.width() / ratio) / 2f);
        int deltaY = (int) ((rect.height() / ratio) / 2f);
        Rect zoomRect = new Rect(centerX - deltaX, centerY - deltaY, centerX + deltaX, centerY + deltaY);
        return zoomRect;
    }

    /**
     * Needs mCameraCharacteristics, so it must run after onOpened reads them; zoom is used only
     * when the reported maximum is nonzero.
     */
    private void iniZoom(){
        cameraMaxZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        cameraActiveArray=mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Log.d("BurstShot","cameraMaxZoom= "+cameraMaxZoom+" ");
        if(cameraMaxZoom!=0){
            isZoomSupported=true;
        }
    }

    // Display rotation to JPEG orientation.
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        // SparseIntArray.get returns 0 for a missing key, so each of the four rotation constants
        // needs an entry for takePicture's lookup.
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Closes the session before the device it belongs to; any exception is recorded as a failure
     * of the current loop.
     */
    private void stopCamera() {
        Log.d("BurstShot","Stop camera!");
        try {
            if (mCameraCaptureSession != null) {
                mCameraCaptureSession.close();
                mCameraCaptureSession = null;
            }
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        } catch (Exception e) {
            reportFail();
            Log.d("BurstShot","stopCamera: "+android.util.Log.getStackTraceString(e));
            e.printStackTrace();
        }
    }

    /**
     * Deletes entries one level deep, then the directory; File.delete only removes a directory
     * once it is empty, so the files go first. A missing or empty directory skips straight to the
     * final delete.
     */
    private void deleteImg()
    {
        File dir = new File("data/data/com.device.runintest/img");
        File[] filelist = dir.listFiles();
        if(filelist==null||filelist.length==0){
            dir.delete();
            return;
        }
        for (int i = 0; i <filelist.length; i++) {
            filelist[i].delete();
        }
        dir.delete();
    }

    /**
     * Does nothing without an open device. Otherwise it builds a still-capture request carrying
     * the display-based JPEG orientation and the current crop.
     */
    private void takePicture() {
        if (null == mCameraDevice) {
            Log.e("BurstShot","takepicture cameraDevice is null");
            return;
        }
        Log.d("BurstShot","cameraDevice is ok takePicture");
        try {
            captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(rotation));
            // Targets the preview surface too, so the preview keeps updating while still frames go
            // to the reader.
            captureRequestBuilder.addTarget(imageReaderForCapture.getSurface());
            captureRequestBuilder.addTarget(mSurfaceHolder.getSurface());
            // The still shots keep the zoom that applyZoom set on the preview.
            if (zoomRect != null)
                captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            CaptureRequest captureRequest = captureRequestBuilder.build();
            // Repeating rather than a single capture: the camera keeps producing still frames
            // until handPostImageReader calls stopRepeating. This request replaces the running
            // preview request.
            int sequenceId = mCameraCaptureSession.setRepeatingRequest(captureRequest, null,childHandler);
            Log.d("BurstShot","takePicture sequenceId= "+sequenceId);
        } catch (CameraAccessException e) {
            reportFail();
            Log.d("BurstShot","takePicture: "+android.util.Log.getStackTraceString(e));
            e.printStackTrace();
        }
    }


    /**
     * Called on the main looper for each frame. It saves the JPEG, counts it, and ends the burst
     * after cycOneTime frames.
     */
    private void handPostImageReader(ImageReader render) {
        // The reader holds at most one image, so this image must be closed (in the finally below)
        // before the next frame can be acquired.
        Image image = render.acquireNextImage();
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] jpegData = new byte[buffer.remaining()];
        File dir = new File("data/data/com.factory.runintestii/img_burst_shot");
        if (!dir.exists()) {
            dir.mkdir();
        }
        Log.d("BurstShot","dir.exists()= "+dir.exists());
        // Odd loops are shot at max zoom, even loops at 1x.
        String picPath = null;
        // With mPictureNum 2, loop 0 writes 2_min.jpg and loop 1 writes 2_max.jpg; later loops of
        // the same parity reuse these names and overwrite the files.
        if(mLoopNum%2==1){
            picPath=dir + "/" + mPictureNum + "_" + "max" + ".jpg";
        }else {
            picPath=dir + "/" + mPictureNum + "_" + "min" + ".jpg";
        }
        File file = new File(picPath);
        buffer.get(jpegData);
        Log.d("BurstShot","handPostImageReader jpegData="+jpegData);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(jpegData);
        } catch (Exception e) {
            Log.d("BurstShot","output: "+android.util.Log.getStackTraceString(e));
            e.printStackTrace();
        } finally {
            image.close();
        }
        mPictureNum++;
        Log.d("BurstShot","onImageAvailable mPictureNum= "+mPictureNum);
        // Burst over: repeating stops, the frame count resets and the loop index advances before
        // the exit check, so shouldExit sees the finished loop count.
        if (mPictureNum >=cycOneTime) {
            try {
                mCameraCaptureSession.stopRepeating();
                mPictureNum = 0;
                mLoopNum++;
                if (shouldExit()) {
                    resultMap.put(cycNum,ITEM_RESULT_FINISH);
                    setItemResult(resultMap);
                    finish();
                    return;
                }
                // Loop 1 and other odd loops crop to the maximum digital zoom; even loops go back
                // to the full 1x array.
                if(isZoomSupported){
                    if(mLoopNum%2==1){
                        applyZoom(cameraMaxZoom);
                    }else {
                        applyZoom(1.0f);
                    }
                }

                // The sleep blocks the main looper, where this listener runs, for one second
                // before the next burst starts.
                waitSeconds(1);
                takePicture();
                // A failure that reportFail recorded for this loop stays.
                resultMap.putIfAbsent(mLoopNum, ITEM_RESULT_PASS);
                Log.d("BurstShot","ssssssssssssssssssssssssssssssssssssssssssssssssssssssssss"+mLoopNum);
            } catch (Exception e) {
                reportFail();
                Log.d("BurstShot","take: "+android.util.Log.getStackTraceString(e));
                e.printStackTrace();
            }
        }
    }


    /**
     * quitSafely lets messages already queued run before the looper stops, and join waits for the
     * thread. If the join is interrupted, the fields keep their values.
     */
    private void stopBackgroundThread() {
        mHandlerThread.quitSafely();
        try {
            mHandlerThread.join();
            mHandlerThread = null;
            childHandler = null;
        } catch (InterruptedException e) {
            Log.d("BurstShot","stopBackgroundThread: "+android.util.Log.getStackTraceString(e));
            e.printStackTrace();
        }
    }
    
    /**
     * Overwrites any entry for the current loop index, so a failure replaces an earlier PASS for
     * the same loop.
     */
    private void reportFail() {
        resultMap.put(mLoopNum,ITEM_RESULT_FAIL);
        Log.d("BurstShot","BurstShot test fail!!");
    }


    @Override
    protected void HandleItemTest() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera2);
        mPreview = (SurfaceView) findViewById(R.id.camera2_preview);
        mSurfaceHolder = mPreview.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        maxtimes=cycNum;
        mHandlerThread = new HandlerThread("Camera2");
        mHandlerThread.start();
        childHandler = new Handler(mHandlerThread.getLooper());
        mainHandler = new Handler(getMainLooper());
        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        // A CameraAccessException here records a failure, but setup still continues to create the
        // reader.
        try {
            mCamerdList = mCameraManager.getCameraIdList();
            if (mCamerdList != null) {
                mCameraNum = mCamerdList.length;
                Log.d("BurstShot","mCameraNum= "+mCameraNum);
                if (mCameraNum == 0) {
                    Log.e("BurstShot","no camera device");
                    reportFail();
                    finish();
                    return;
                }
            }
        } catch (CameraAccessException e) {
            reportFail();
            Log.d("BurstShot","mCameraManager: "+android.util.Log.getStackTraceString(e));
            e.printStackTrace();
        }

        // The one-image capacity pairs with the close in handPostImageReader. Because the listener
        // is posted to the main looper, saving files and starting the next burst both happen
        // there.
        imageReaderForCapture = ImageReader.newInstance(1080, 1920, ImageFormat.JPEG, 1);
        imageReaderForCapture.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                handPostImageReader(reader);
            }
        }, mainHandler);
    }

    @Override
    public void onDestroy() {
        stopBackgroundThread();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Log.d("BurstShot","surfaceCreated");
        // Opens the camera after a one-second countdown rather than directly in this callback.
        cTimer = new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                openCamera();
            }
        }.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        Log.e("BurstShot","surfaceDestroyed");
        // The session and device close before the reader, since the reader's surface is one of the
        // session's outputs.
        deleteImg();
        stopCamera();
        if (imageReaderForCapture != null) {
            imageReaderForCapture.close();
            imageReaderForCapture = null;
        }
        finish();
    }

    private void openCamera() {
        try {
            mCameraManager.openCamera(mCameraId, stateCallback, mainHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            Log.d("BurstShot","openCamera: "+android.util.Log.getStackTraceString(e));
            reportFail();
        }
    }

    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            Log.d("BurstShot","onOpened");
            try {
                mCameraCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            } catch (Exception e) {
                reportFail();
                Log.d("BurstShot","onOpened: "+android.util.Log.getStackTraceString(e));
                e.printStackTrace();
            }

            // iniZoom needs the characteristics read just above, and mCameraDevice must be set
            // before takePreview uses it.
            iniZoom();
            mCameraDevice = camera;
            takePreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Only closes the device; unlike onError, it records no failure.
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.d("BurstShot","onError");
            reportFail();
        }
    };

    /**
     * Builds a preview request aimed only at the holder surface, while the session declares both
     * surfaces. It then starts the preview and the first burst once configuration succeeds.
     */
    private void takePreview() {
        try {
            previewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(mSurfaceHolder.getSurface());
            surfaces.add(mSurfaceHolder.getSurface());
            surfaces.add(imageReaderForCapture.getSurface());
            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

 
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device may have been closed by onDisconnected or stopCamera before
                    // configuration finished.
                    if (null == mCameraDevice) return;
                    mCameraCaptureSession = session;
                    try {
                        previewRequest = previewRequestBuilder.build();
                        mCameraCaptureSession.setRepeatingRequest(previewRequest, null, childHandler);
                        // Blocks the session's background thread for one second while the preview
                        // repeats, before the burst request replaces it.
                        waitSeconds(1);
                        takePicture();
                    } catch (CameraAccessException e) {
                        reportFail();
                        Log.d("BurstShot","onConfigured: "+android.util.Log.getStackTraceString(e));
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    reportFail();
                }


            }, childHandler);
        } catch (CameraAccessException e) {
            reportFail();
            Log.d("BurstShot","takePreview: "+android.util.Log.getStackTraceString(e));
            e.printStackTrace();
        }
    }

    /**
     * With cycNum 3, bursts run for loops 0, 1 and 2; after the third, mLoopNum becomes 3 and the
     * run finishes.
     */
    private boolean shouldExit() {
        Log.d("BurstShot","shouldExit mLoopNum= "+mLoopNum);
        if (mLoopNum >= maxtimes) {
            return true;
        }
        return false;
    }

    /**
     * Blocks whichever thread calls it; an interrupt ends the wait early and is ignored.
     */
    private void waitSeconds(int count) {
        int msCount = count * 1000;
        try {
            Thread.sleep(msCount);
        } catch (InterruptedException e) {
        }
    }
}
