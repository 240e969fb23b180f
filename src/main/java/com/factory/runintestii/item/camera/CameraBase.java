/*
 * Runs a camera test screen on the legacy android.hardware.Camera API: it opens a device,
 * configures it and shows a preview on a SurfaceTexture kept in a protected field. startPreview
 * needs mCamera and mSurfaceTexture to be set first. It picks the widest supported picture size,
 * then a preview size with the same aspect ratio whose height is closest to the display's short
 * side. It also sets the display orientation from the screen rotation and the sensor's facing,
 * sets JPEG quality, and on camera id 0 sets focus and flash. releaseCamera and onDestroy stop the
 * preview and release the device, and isPreview records whether a preview is running.
 */
package com.factory.runintestii.item.camera;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CameraProfile;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;

import com.factory.runintestii.base.ItemBaseActivity;
import com.factory.runintestii.utils.Log;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.util.List;

public class CameraBase extends ItemBaseActivity {

    /**
     * Filled from the device and written back in startPreview.
     */
    private Camera.Parameters mParameters;
    private int mCameraNum = 0;
    protected final Object mSurfaceTextureLock = new Object();
    protected TextureView mTextureView = null;
    protected SurfaceTexture mSurfaceTexture;
    protected Camera mCamera;
    /**
     * Set true only after startPreview reaches the device's startPreview; releaseCamera reads it
     * to decide whether to stop the preview before release.
     */
    protected boolean isPreview = false;
    protected boolean isTakePicture = false;

    /**
     * Used for the orientation lookup, the JPEG quality lookup and the focus/flash gate in
     * startPreview.
     */
    private int mCameraId = 0;

    protected int istake_picture;
    private int MAX_LOOP_NUM = 5;
    /**
     * Needs mCamera to be open, and combines the current screen rotation with the sensor data for
     * mCameraId.
     */
    private void setDisplayOrientation() {
        int rotation = getDisplayRotation(CameraBase.this);
        Log.d("CameraBase", "setDisplayOrientation() displayRotation is !" + rotation);
        final int displayOrientation = getDisplayOrientation(rotation, mCameraId);
        Log.d("CameraBase", "setDisplayOrientation() displayOrientation is !" + displayOrientation);
        mCamera.setDisplayOrientation(displayOrientation);
    }

    @Override
    protected void HandleItemTest() {

    }

    /**
     * A null argument returns at once; any Throwable from close is swallowed.
     */
    public void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable t) {
        }
    }

    /**
     * Fills the caller's Point and returns that same object.
     */
    public Point getDefaultDisplaySize(Point displaySize) {
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        return displaySize;
    }

    /**
     * Example: a front sensor mounted at 270 with the display at 90 gives (270+90)%360=0, then
     * (360-0)%360=0; a back sensor at 90 with the display at 0 gives (90-0+360)%360=90.
     */
    public int getDisplayOrientation(int degrees, int cameraId) {
            // See android.hardware.Camera.setDisplayOrientation for
            // documentation.
        int id = cameraId;
        // Ids 2 and above are queried as id minus 2, so id 3 reads the CameraInfo of id 1.
        if (id >= 2)
            id -= 2;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                // The outer modulo keeps a result of 0 at 0 rather than 360.
                result = (360 - result) % 360; // compensate the mirror
            } else { // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }
            Log.d("CameraBase", "getDisplayOrientation() result is !" + result);
            return result;
    }

    /**
     * A rotation value outside the four Surface constants falls through to 0 degrees.
     */
    public int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Log.d("CameraBase", "getDisplayRotation() rotation is !" + rotation);
        switch (rotation) {
            case Surface.ROTATION_0: return 0;
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
        }
        return 0;
    }

    /**
     * Returns an index into previewSizes, or -1 when the array is null or empty. Example: with
     * targetHeight 1080 and ratio 4/3, the sizes 1920x1080, 1440x1080 and 1280x960 give 1440x1080,
     * because 1920x1080 fails the ratio check and 960 is further from 1080.
     */
    public int getOptimalPreviewSize(Point[] previewSizes, double aspectRatio) {
        if (previewSizes == null) return -1;
        int optimalSizeIndex = -1;
        double minHeightDiff = Double.MAX_VALUE;
        Point displaySize = getDefaultDisplaySize(new Point());
        int targetHeight = Math.min(displaySize.x, displaySize.y);
        for (int i = 0; i < previewSizes.length; i++) {
            Point size = previewSizes[i];
            // The ratio must match within an absolute tolerance of 0.01.
            if (Math.abs((double) size.x / size.y - aspectRatio) > 0.01) {
                continue;
            }
            // The strict comparison keeps the earliest size when two are equally close.
            if (Math.abs(size.y - targetHeight) < minHeightDiff) {
                optimalSizeIndex = i;
                minHeightDiff = Math.abs(size.y - targetHeight);
            }
        }

        // Second pass ignores aspect ratio, so any non-empty array yields an index here.
        if (optimalSizeIndex == -1) {
            Log.w("CameraBase", "No preview size match the aspect ratio");
            minHeightDiff = Double.MAX_VALUE;
            for (int i = 0; i < previewSizes.length; i++) {
                Point size = previewSizes[i];
                if (Math.abs(size.y - targetHeight) < minHeightDiff) {
                    optimalSizeIndex = i;
                    minHeightDiff = Math.abs(size.y - targetHeight);
                }
            }
        }
        return optimalSizeIndex;
    }

    /**
     * Returns an element of the caller's list, not a copy, and returns null when no index is
     * found.
     */
    public Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, double aspectRatio) {
        Point[] previewSizes = new Point[sizes.size()];
        int index = 0;
        for (Camera.Size size : sizes) {
            previewSizes[index++] = new Point(size.width, size.height);
        }

        int optimalSizeIndex = getOptimalPreviewSize(previewSizes, aspectRatio);
        if (optimalSizeIndex == -1) {
            return null;
        }
        return sizes.get(optimalSizeIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A missing key defaults to 1; only the value 0 turns isTakePicture on.
        istake_picture = ForeParamterJson.optInt("istake_picture",1);
            if (istake_picture == 0) {
                isTakePicture = true;
            }
    }

    @Override
    protected void onDestroy() {
        // stopPreview is called whether or not isPreview is set, and isPreview is left unchanged.
        mSurfaceTexture = null;
        mTextureView = null;
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        Log.d("CameraBase","onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected Camera openCamera(int cameraID) {
        return openCamera(cameraID,false);
    }
    /**
     * Sets mCameraId before opening, even if the open fails. On the hal1 path any reflection
     * failure is logged and null is returned; so is a Camera.open failure on the other path.
     */
    protected Camera openCamera(int cameraID,boolean hal1) {
        // The opened Camera is only returned; the caller must store it in mCamera before
        // startPreview or releaseCamera can use it.
        mCameraId = cameraID;
        if (hal1) {
            try {
                Log.d("CameraBase","it's HAL 1 camera");
                // Looks up openLegacy(int, int) by reflection; a missing method lands in the catch
                // below.
                Method method = Camera.class.getMethod("openLegacy", Integer.TYPE, Integer.TYPE);
                return (Camera) method.invoke(null, cameraID, /* HAL1*/ 256);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("CameraBase","open fishcamera fail");
            }
            return null;
        } else {
            return openOrNull(cameraID);
        }
    }

    /** Opens the camera, or gives null when it is busy or missing (Camera.open throws then). */
    static Camera openOrNull(int cameraID) {
        try {
            return Camera.open(cameraID);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Does nothing when mCamera is null.
     */
    protected void releaseCamera() {
        if (mCamera != null) {
            if (isPreview) {
                mCamera.stopPreview();
                isPreview = false;
            }
            mCamera.release();
            try {
                // Blocks the calling thread for 3 seconds after release; an interrupt is printed
                // and mCamera is still cleared.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mCamera = null;
        }
    }

    protected void setCameraNum() {
        // The count is only stored and logged; a count of 0 does not stop the later steps.
        mCameraNum = Camera.getNumberOfCameras();
        Log.d("CameraBase", "mCameraNum= " + mCameraNum);
        if (mCameraNum == 0) {
            Log.e("CameraBase", "no camera device");
        }
    }

    /**
     * Any exception from these steps is printed and swallowed, leaving isPreview false.
     */
    protected void startPreview() {
        try {
            mCamera.setPreviewTexture(mSurfaceTexture);
            setDisplayOrientation();
            mParameters = mCamera.getParameters();
            List<Camera.Size> pictureSizes = mParameters.getSupportedPictureSizes();
            int maxWidth = 0, maxHeight = 0;
            // Keeps the first size with the largest width and takes its height from that same
            // entry; for example, 4000x3000 gives a target ratio of 1.333.
            for (Camera.Size size : pictureSizes) {
                if (size.width > maxWidth) {
                    maxWidth = size.width;
                    maxHeight = size.height;
                }
            }
            mParameters.setPictureSize(maxWidth, maxHeight);
            double targetRatio = ((double) maxWidth) / maxHeight;
            Camera.Size optimalSize = getOptimalPreviewSize(mParameters.getSupportedPreviewSizes(), targetRatio);
            mParameters.setPreviewSize(optimalSize.width, optimalSize.height);
            Log.v("CameraBase", "maxWidth = " + maxWidth + " maxHeight= " + maxHeight
                    + " optimalSize.width= " + optimalSize.width + " optimalSize.height= " + optimalSize.height);
            // Quality is looked up for mCameraId at the high-quality level.
            int jpegQuality = CameraProfile.getJpegEncodingQualityParameter(mCameraId, CameraProfile.QUALITY_HIGH);
            mParameters.setJpegQuality(jpegQuality);
            // Focus and flash are set only for camera id 0, where it supports them.
            if (mCameraId == 0) {
                setSupportedFocusAndFlash(mParameters, "on");
            }
            // Parameters must be applied before startPreview so the chosen sizes take effect.
            mCamera.setParameters(mParameters);
            mCamera.startPreview();
            isPreview = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Sets continuous-video focus and the given flash mode, each where the camera supports it. */
    static void setSupportedFocusAndFlash(Camera.Parameters parameters, String flashMode) {
        // A null list is treated as no support, and that mode is left unset.
        List<String> focusModes = parameters.getSupportedFocusModes();
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        if (flashModes != null && flashModes.contains(flashMode))
            parameters.setFlashMode(flashMode);
    }

    /**
     * Only logs; it is offered for takePicture calls that want a shutter event.
     */
    protected Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            Log.d("CameraBase", "mShutterCallback");
        }
    };

}
