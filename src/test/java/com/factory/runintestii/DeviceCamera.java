package com.factory.runintestii;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part for Camera1: the device has the cameras that a test adds
 * (ShadowCamera.addCameraInfo); opening one it lacks throws, as a device's camera service does, and
 * a capture delivers its picture.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    @RealObject
    private Camera camera;

    /** The ids of the cameras opened, in order. */
    public static final List<Integer> opened = new CopyOnWriteArrayList<>();

    @Implementation
    protected static Camera open(int cameraId) {
        opened.add(cameraId);
        if (cameraId >= Camera.getNumberOfCameras()) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    /** The HAL1 open that the app's devices still have. */
    @Implementation
    protected static Camera openLegacy(int cameraId, int halVersion) {
        return open(cameraId);
    }

    /** A capture: the shutter sounds, then the JPEG arrives on the main thread. */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                ByteArrayOutputStream picture = new ByteArrayOutputStream();
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
                jpeg.onPictureTaken(picture.toByteArray(), camera);
            }
        });
    }

    /** Adds the device's back (0), front (1) and sub back (2) cameras. */
    public static void addCameras() {
        opened.clear();
        int[] facings = {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT,
                Camera.CameraInfo.CAMERA_FACING_BACK};
        for (int id = 0; id < facings.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[id];
            ShadowCamera.addCameraInfo(id, info);
        }
    }
}
