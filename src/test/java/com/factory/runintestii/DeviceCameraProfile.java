package com.factory.runintestii;

import android.media.CameraProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part for the device's camera profiles: its JPEG quality levels (the host has none). */
@Implements(CameraProfile.class)
public class DeviceCameraProfile {
    @Implementation
    protected static int getJpegEncodingQualityParameter(int cameraId, int quality) {
        switch (quality) {
            case CameraProfile.QUALITY_HIGH:
                return 95;
            case CameraProfile.QUALITY_MEDIUM:
                return 85;
            default:
                return 70;
        }
    }
}
