package com.factory.runintestii;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's part for Camera1: the device has the cameras that a test adds
 * (ShadowCamera.addCameraInfo); opening one it lacks gives no camera.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    @Implementation
    protected static Camera open(int cameraId) {
        return cameraId < Camera.getNumberOfCameras() ? ShadowCamera.open(cameraId) : null;
    }

    /** Adds the device's back (0) and front (1) cameras. */
    public static void addBackAndFront() {
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }
}
