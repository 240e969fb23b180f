/*
 * Records short video clips from the device cameras in repeated cycles for a run-in test and keeps
 * a pass, fail or finish result per cycle in resultMap. The TextureView listener starts
 * everything: once the surface exists, the camera count is checked, camera 0 is opened and
 * previewed, and message 0 is posted to mHandler. Handler messages 0 to 3 step through
 * supportCamera, and each enabled step reopens that camera, binds a MediaRecorder to it and starts
 * a CountDownTimer of cycOneTime ms that feeds the progress bar through message 5. When the timer
 * ends, the cycle is scored, and then either message 1 starts the next cycle or message 4
 * publishes the results and closes the activity. Camera swaps and surface teardown both hold
 * mSurfaceTextureLock.
 */
package com.factory.runintestii.item.camera;

import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FAIL;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FINISH;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_PASS;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.CameraProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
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
 * Serves as its own TextureView listener, so the surface callbacks, mHandler and the timer are
 * what drive the camera and recorder.
 */
public class Camera_Vedio_MainBack extends ItemBaseActivity implements SurfaceTextureListener{
     private static final String TAG = "Camera_Vedio_MainBack";
     private SurfaceTexture mSurfaceTexture;
     /**
      * Held while the camera is released and reopened and while the surface is set or torn down,
      * so those steps do not interleave.
      */
     private final Object mSurfaceTextureLock = new Object();
     private Parameters mParameters;
     private TextureView mTextureView = null;
     /**
      * Delay in ms between steps. It stays 0 until the first startVideoRecorder reads it from
      * ForeParamterJson, which makes the first message 0 go out at once.
      */
     private int interval; 
     private HorizontalProgressBarWithNumber mProgressBar = null;
     private MediaRecorder mMediaRecorder=null;
     private Camera mCamera=null;


     /**
      * Used only for logging and for the zero-camera failure check.
      */
     private int mCameraNum = 0;
     /**
      * Read by setDisplayOrientation and startPreview for orientation, JPEG quality and the
      * focus/flash choice, so it must match the camera that is open.
      */
     private int mCameraId = 1;
     /**
      * Set only after startPreview succeeds. releaseCamera uses it to decide whether stopPreview
      * is needed.
      */
     private boolean isPreview=false;
     /**
      * Records which handler step is running. It is only written and logged.
      */
     private int recorderStep=0;
     /**
      * Count of timer ticks in the current cycle, pushed to the progress bar by message 5 and
      * reset to 0 between cycles.
      */
     private int progress=0;
     /**
      * Indexed by handler steps 0 to 3. A false entry skips that step by posting the next message,
      * so only steps 0 and 1 record.
      */
     private boolean[] supportCamera = {true,true,false,false};
     /**
      * Index of the current cycle in resultMap. reportFail and the timer's onFinish both write
      * under this key.
      */
     private int num = 0;
     
     
     /**
      * Only sets the layout and wires the views; the test begins when the TextureView reports its
      * surface.
      */
     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.camera_vedio_mainback);
         initView();
     }

     @Override
     protected void onResume() {
         super.onResume();
     }

     @Override
     protected void onPause() {
        super.onPause();
     }
     
     @Override
     protected void HandleItemTest() {
     }
     
     /**
      * Fills the caller's Point with the display size and returns that same object.
      */
     public Point getDefaultDisplaySize(Point size) {
         Display display = getWindowManager().getDefaultDisplay();
         display.getSize(size);
         return size;
     }
     /**
      * Maps display rotation to the preview rotation. Example: a front camera with orientation 270
      * and degrees 0 gives 270, mirrored to 90; a back camera with orientation 90 and degrees 90
      * gives (90-90+360)%360 = 0.
      */
     public int getDisplayOrientation(int degrees, int cameraId) {
         // Ids 2 and 3 fold onto hardware ids 0 and 1 before CameraInfo is queried.
         if(cameraId >= 2)
         {
             cameraId = cameraId -2;
         }
         CameraInfo info = new CameraInfo();
         Camera.getCameraInfo(cameraId, info);
         int result;
         if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
             result = (info.orientation + degrees) % 360;
             result = (360 - result) % 360;  // compensate the mirror
         } else {  // back-facing
             result = (info.orientation - degrees + 360) % 360;
         }
         Log.d(TAG, "getDisplayOrientation() result is !"+result);
         return result;
     }
     
     /**
      * Converts the Surface rotation constant to degrees. Any other value leaves 0.
      */
     public int getDisplayRotation(Activity activity) {
         int rotation = activity.getWindowManager().getDefaultDisplay()
                 .getRotation();
         Log.d(TAG, "getDisplayRotation() rotation is !"+rotation);
         int degrees = 0;
         switch (rotation) {
             case Surface.ROTATION_0: degrees = 0; break;
             case Surface.ROTATION_90: degrees = 90; break;
             case Surface.ROTATION_180: degrees = 180; break;
             case Surface.ROTATION_270: degrees = 270; break;
         }
         return degrees;
     }
     /**
      * Among sizes whose width/height ratio is within 0.01 of targetRatio, returns the index whose
      * height is closest to the display's shorter side. Example: screen 1080x2340 and ratio 4/3
      * pick 1440x1080 over 640x480. It returns -1 for a null or empty array.
      */
     public int getOptimalPreviewSize(Point[] sizes, double targetRatio) {
         if(sizes == null) return -1;
         final double ASPECT_TOLERANCE = 0.01;
         int optimalSizeIndex = -1;
         double minDiff = Double.MAX_VALUE;
         // Use the shorter side of the screen as the target height.
         Point point = getDefaultDisplaySize(new Point());
         int targetHeight = Math.min(point.x, point.y);
         // Try to find an size match aspect ratio and size
         for (int i = 0; i < sizes.length; i++) {
             Point size = sizes[i];
             double ratio = (double) size.x / size.y;
             if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
             // Strict less-than keeps the first of equally close sizes.
             if (Math.abs(size.y - targetHeight) < minDiff) {
                 optimalSizeIndex = i;
                 minDiff = Math.abs(size.y - targetHeight);
             }
         }
         // Cannot find the one match the aspect ratio, ignore the requirement
         if (optimalSizeIndex == -1) {
             Log.w(TAG, "No preview size match the aspect ratio");
             // The second pass ignores the ratio, so the best distance is reset before heights
             // alone are compared.
             minDiff = Double.MAX_VALUE;
             for (int i = 0; i < sizes.length; i++) {
                 Point size = sizes[i];
                 if (Math.abs(size.y - targetHeight) < minDiff) {
                     optimalSizeIndex = i;
                     minDiff = Math.abs(size.y - targetHeight);
                 }
             }
         }

         return optimalSizeIndex;
     }
     /**
      * Wraps the Point version and maps its index back to the camera Size. An empty list gives -1
      * and therefore null.
      */
     public Size getOptimalPreviewSize(List<Size> sizes, double targetRatio) {
         Point[] points = new Point[sizes.size()];
         int count = 0;
         for (Size size : sizes) {
             Point point = new Point(size.width, size.height);
             points[count++] = point;
         }
         int optimalIndex = getOptimalPreviewSize(points, targetRatio);
         return (optimalIndex == -1) ? null : sizes.get(optimalIndex);
     }
     /**
      * Opens through the non-legacy path.
      */
     private Camera openCamera(int id) {
         return openCamera(id,false);
     }
     /**
      * When cameraMode is true and opening fails, the current cycle is reported failed and null is
      * returned. A failed Camera.open also returns null.
      */
     private Camera openCamera(int id,boolean cameraMode) {
         Camera cam = null;
         // mCameraId is updated even when the open fails, so later orientation and parameter code
         // uses this id.
         mCameraId = id;
         if(cameraMode)
         {
             Log.d(TAG, "it's HAL 1 camera");
             try {
                 // reflection call of openLegacy, 256 is HAL API version 1.0
                 Method openMethod = Camera.class.getMethod(
                                "openLegacy", int.class, int.class);
                 cam = (Camera) openMethod.invoke(null, id,
                                256);
             } catch (Exception e) {
                     reportFail();
                     e.printStackTrace();
                     Log.d(TAG, "open fishcamera fail");
             }
         }else
         {
                 cam = CameraBase.openOrNull(id);
         }
         return cam;
     }
     /**
      * Combines the current screen rotation with the open camera's mounting and facing, so mCamera
      * must be non-null.
      */
     private void setDisplayOrientation() {
         int degrees = getDisplayRotation(this);
         Log.d(TAG, "setDisplayOrientation() displayRotation is !" + degrees);
         int displayOrientation = getDisplayOrientation(degrees, mCameraId);
         Log.d(TAG, "setDisplayOrientation() displayOrientation is !" + displayOrientation);
         mCamera.setDisplayOrientation(displayOrientation);
     }
     /**
      * Marks the current cycle as failed. Because onFinish uses putIfAbsent, this fail is not
      * overwritten by a pass.
      */
     private void reportFail(){
         resultMap.put(num, ITEM_RESULT_FAIL);
         Log.d(TAG, "camera vedio test fail!!");
     }
     /**
      * Zero cameras only records a fail here; the open attempts that follow still run.
      */
     private void setCameraNum(){
         mCameraNum =  Camera.getNumberOfCameras();
         Log.d(TAG, "mCameraNum= "+mCameraNum);
         if(0 == mCameraNum)
         {
             reportFail();
             Log.e(TAG, "no camera device");
         }
     }
     /**
      * Binds the stored surface, then sets picture size, preview size, JPEG quality and, for
      * camera 0, focus and flash, before preview starts. Any exception, including a null camera or
      * surface, reports the cycle failed and leaves isPreview false.
      */
     private void startPreview(){
         try {
             mCamera.setPreviewTexture(mSurfaceTexture);
             setDisplayOrientation();
             mParameters = mCamera.getParameters();
             int maxWidth = 0;
             int maxHeight = 0;
             List<Size> listPictureSize = mParameters.getSupportedPictureSizes();
             // Keeps the widest picture size; strict greater-than keeps the first of equal widths.
             // Example: 4000x3000 and 1920x1080 give 4000x3000.
             for (Size size : listPictureSize) {
                 if (size.width> maxWidth) {
                     maxWidth= size.width;
                     maxHeight= size.height;
                 }
             }
             mParameters.setPictureSize(maxWidth, maxHeight);
             // With 4000x3000 this is 1.333, so a 4:3 preview size is preferred.
             double targetRatio = (double) maxWidth / maxHeight;
             Size optimalSize = getOptimalPreviewSize(mParameters.getSupportedPreviewSizes(), targetRatio);
             mParameters.setPreviewSize(optimalSize.width,optimalSize.height);
             Log.v(TAG, "maxWidth = "+maxWidth+" maxHeight= "+maxHeight
                     +" optimalSize.width= "+optimalSize.width
                     +" optimalSize.height= "+optimalSize.height);
             
             // High-quality JPEG setting for this camera id as given by CameraProfile.
             int quality = CameraProfile.getJpegEncodingQualityParameter(mCameraId, CameraProfile.QUALITY_HIGH);
             mParameters.setJpegQuality(quality);
             // Continuous video focus and flash are set only for camera id 0, where it supports
             // them.
             if(mCameraId==0){
                 CameraBase.setSupportedFocusAndFlash(mParameters, Parameters.FLASH_MODE_ON);
             }
             
             // All parameter changes take effect only through this single call, which must come
             // before startPreview.
             mCamera.setParameters(mParameters);
                 mCamera.startPreview();
                 isPreview=true;
         } catch (Exception e){
             e.printStackTrace();
             reportFail();
         }
     }
     /**
      * Opens camera 0 for the first preview, retrying it once, and then queues message 0 to begin
      * recording. The message is posted even if startPreview failed.
      */
     private void initCamera(){
        if (!isPreview){
             mCamera=openCamera(0);
             if(mCamera == null)
             {
                 Log.e(TAG, "open back camera fail!!");
                 // The retry uses the same id 0.
                 mCamera=openCamera(0);
                 if(mCamera == null)
                 {
                     Log.e(TAG, "open front camera fail!!");
                     reportFail();
                     return;
                 }
             }
            if (mCamera != null && !isPreview){
                startPreview();
                 mHandler.sendEmptyMessageDelayed(0, interval);
            }
        }
     }
     /**
      * Stops the preview if it is running and releases the camera, then blocks the calling thread
      * for 3000 ms before clearing mCamera.
      */
     private void releaseCamera(){
        if (mCamera != null) {
             if (isPreview){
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
     
     /**
      * MediaRecorder needs its sources set before the output format, and the size, rate and
      * encoders after it. This order follows that rule.
      */
     private void initializeVideoRecorder() {
         mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
         mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
         mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
         mMediaRecorder.setVideoFrameRate(28);
         // 1000*10000 = 10,000,000 bits per second.
         mMediaRecorder.setVideoEncodingBitRate(1000*10000);
         mMediaRecorder.setVideoSize(640, 480);
         mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
         mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
     }
     /**
      * The camera must be unlocked before setCamera so the recorder can use it. On a prepare
      * failure, releaseMediaRecorder re-locks the camera and false is returned.
      */
     private boolean prepareVideoRecorder(int testTime) {
        mMediaRecorder = new MediaRecorder();
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);
        initializeVideoRecorder();
        mMediaRecorder.setOutputFile(getOutputMediaFile(Camera_Vedio_MainBack.this));
        // testTime is in ms, the same cycOneTime the timer counts down.
        mMediaRecorder.setMaxDuration(testTime);
        try {
            mMediaRecorder.prepare();
            Log.d(TAG, "mMediaRecorder.prepare()");
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            Log.e(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }
        return true;
    }
     /**
      * Creates only the last directory level if it is missing and names each clip by the current
      * time in ms, with an .mp4 suffix.
      */
     private String getOutputMediaFile(Context context){
         File dir = new File("data/data/com.factory.runintestii/vedio/");
         if(!dir.exists()){
             dir.mkdir();
         }
         Log.d(TAG, "dir.exists()= "+dir.exists());
         return "data/data/com.factory.runintestii/vedio/"+System.currentTimeMillis()+".mp4";
     }
     /**
      * stop throws IllegalStateException if recording never started; it is caught so reset and
      * release still run. The camera is then re-locked for this process and the recorded files are
      * deleted. mCamera must be non-null here.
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
            mCamera.lock();
            deleteMediaFile();
        }
    }
     /**
      * Clears the clip directory and then removes the directory itself. listFiles may return null,
      * which is handled like an empty directory.
      */
     private void deleteMediaFile()
     {
         File dir = new File("data/data/com.factory.runintestii/vedio/");
         if(dir.exists())
         {
             Log.d(TAG, "deleteMediaFile");
             File[] files = dir.listFiles();
             if(files == null || files.length== 0)
             {
                 dir.delete();
             }
             else
             {
                 // Files go first because File.delete removes a directory only when it is empty.
                 for(int i = 0;i< files.length;i++)
                 {
                     files[i].delete();
                 }
                 dir.delete();
             }
         }
     }
     /**
      * Replaces whatever camera is open with camera index and starts its preview, all under the
      * surface lock so teardown cannot run in between.
      */
     private void initCameraVideoRecorder(int index,boolean cameraMode) {
         Log.d(TAG, "initCameraVideoRecorder  cameraId = "+index+"cameraMode = "+cameraMode);
         synchronized(mSurfaceTextureLock){
             // This includes the 3000 ms wait after the release.
             releaseCamera();
             // Orientation, focus and flash in startPreview follow the camera opened here.
             mCameraId = index;
        if(cameraMode){
            try {
                    Method openLegacy = Camera.class
                            .getMethod("openLegacy", int.class, int.class);
                    mCamera = (Camera) openLegacy.invoke(null, index, 256);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "open fishcamera fail");
                }
        }else {
             mCamera = openCamera(index);
        }
             // If the open left mCamera null, the first call inside startPreview throws, and its
             // catch reports the cycle failed.
             startPreview();
         }
     }
     /**
      * Step machine for the test. Messages 0 to 3 try one camera each, 4 ends the test and 5
      * refreshes the progress bar.
      */
     private Handler mHandler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
             switch (msg.what) {
                 case 0:
                     recorderStep=0;
                         if(supportCamera[0]){
                             startVideoRecorder(0,cycOneTime,false);
                         }else{
                             sendEmptyMessage(1);
                         }
                     break;
                 case 1:
                     recorderStep=1;
                         if(supportCamera[1]){
                             startVideoRecorder(1,cycOneTime,false);
                         }else{
                             sendEmptyMessage(2);
                         }
                     break;
                 case 2:
                     recorderStep=2;
                         if(supportCamera[2]){
                             startVideoRecorder(2,cycOneTime,false);
                         }else{
                             sendEmptyMessage(3);
                         }
                     break;
                 case 3:
                     recorderStep=3;
                         if(supportCamera[3]){
                             startVideoRecorder(3,cycOneTime,false);
                         }else{
                             sendEmptyMessage(4);
                         }
                     break;
                     case 4:
                         // The finish marker goes at key cycNum, one past the last cycle index,
                         // and cycNum is then incremented.
                         resultMap.put(cycNum++, ITEM_RESULT_FINISH);
                         setItemResult(resultMap);
                         recorderStep=0;
                         // The recorder goes before the camera because releaseMediaRecorder calls
                         // mCamera.lock.
                         releaseMediaRecorder();
                         releaseCamera();
                         finish();
                         break;
                 case 5:
                     // Runs on every timer tick to show the tick count.
                     mProgressBar.setProgress(progress);
                     break;
                 default:
                     break;
             }
         }
     };
     /**
      * Reopens camera index, prepares and starts a recording capped at testTime ms, and starts the
      * cycle timer. The timer starts even when the recording failed, so the cycle is still counted
      * and scored.
      */
     private void startVideoRecorder(int index,int testTime,Boolean cameraMode) {
             // Default 1 ms when the key is absent.
             interval = ForeParamterJson.optInt("interval", 1);
             cameraMode = cameraMode==null?false:cameraMode;
             initCameraVideoRecorder(index,cameraMode);
        // A recording that cannot be prepared or started fails this cycle.
        if(mCamera != null && prepareVideoRecorder(testTime)){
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
            // Ticks every cycOneTime/100 ms. For example, 60000 ms gives 600 ms ticks, so progress
            // climbs by about 100 per cycle.
            cTimer = new CountDownTimer(cycOneTime, cycOneTime/100) {
                @Override
                public void onFinish() {
                    Log.d(TAG, "test is over");
                    // Each finished cycle writes 3 at index num, unless it failed. Until num reaches
                    // cycNum, the recorder is released and message 1 is posted after interval ms;
                    // otherwise message 4 ends the test.
                    resultMap.putIfAbsent(num, ITEM_RESULT_PASS);
                    num++;
                    if(num < cycNum)
                    {
                        progress = 0;
                        Log.d(TAG, "mMediaRecorder.start()"+recorderStep);
                        releaseMediaRecorder();
                        // Every later cycle starts through message 1, so it records with camera
                        // index 1.
                        mHandler.sendEmptyMessageDelayed(1, interval);
                    }else{
                        // On the last cycle the recorder is left running here; message 4 releases
                        // it.
                        mHandler.sendEmptyMessageDelayed(4, interval);
                    }
                }
    
                @Override
                public void onTick(long millisUntilFinished) {
                 progress++;
                 mHandler.sendEmptyMessage(5);
                }
            };
            cTimer.start();
     }
     /**
      * Entry point of the test. It stores the surface that startPreview needs, checks the camera
      * count and opens the first camera.
      */
     @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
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

     /**
      * Clears the surface, cancels the timer and pending messages, stops recording, releases the
      * camera and closes the activity.
      */
     @Override
     public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
         synchronized (mSurfaceTextureLock) {
             Log.d(TAG, "onSurfaceTextureDestroyed");
             mSurfaceTexture = null;
             // The recording stops with the surface: no timer or message reaches the released
             // camera.
             if (cTimer != null)
                 cTimer.cancel();
             mHandler.removeCallbacksAndMessages(null);
            if (mCamera != null) {
                // The recorder goes first so it can re-lock the camera before stopPreview and
                // release.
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
     * Registers this activity as the surface listener, which is what later starts the test.
     */
    private void initView() {
        mTextureView = (TextureView) findViewById(R.id.camera_vedio_mainback_mTextureView);
        mTextureView.setSurfaceTextureListener(this);
        mProgressBar = (HorizontalProgressBarWithNumber) findViewById(R.id.camera_vedio_mainback_progressbar);
    }
}
