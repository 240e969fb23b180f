package com.factory.runintestii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureRequest;

import com.factory.runintestii.base.ItemBaseActivity;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

/** The camera items, through the controller, with the device's cameras and compositor. */
public class CameraItemsTest extends HostTestBase {
    @Test
    public void cameraItemsPass() {
        DeviceCamera.addCameras();
        startRun("cameras");
        // The repeat test records failures only; the camera test's loop takes the back camera,
        // then the front one.
        assertEquals(Arrays.asList("camera1repeat:0/0", "camera_mainback:0/1", "camera_mainfront:0/1",
                "camera_subback:0/2", "cameratest:0/1", "vedio_mainback:0/1", "vedio_mainfront:0/1", "pass"),
                host.reportRows(240000));

        assertTrue(new File("data/data/com.factory.runintestii/img_photo/pic.jpg").exists());
    }

    @Test
    public void cameraTestTakesTheBackThenTheFrontCamera() {
        DeviceCamera.addCameras();
        startRun("camera_test");
        assertEquals(Arrays.asList("cameratest:0/1", "pass"), host.reportRows(120000));
        assertEquals(Arrays.asList(0, 1), DeviceCamera.opened.subList(0, 2));
    }

    @Test
    public void burstShotSavesEachLoopsImagesAndEndsByItself() {
        File dir = new File("data/data/com.factory.runintestii/img_burst_shot");
        for (File file : dir.exists() ? dir.listFiles() : new File[0]) {
            file.delete();
        }
        host.addCamera2();
        startRun("burst");
        // Two loops of five images: the first at 1x, the second at max zoom; no watchdog failure.
        assertEquals(Arrays.asList("burstshottest:0/1", "pass"), host.reportRows(60000));
        for (String name : new String[]{"4_min.jpg", "4_max.jpg"}) {
            assertTrue(name, new File(dir, name).length() > 0);
        }
        // The second loop's still shots are cropped to the max zoom, as its preview is.
        CaptureRequest still = null;
        for (CaptureRequest request : DeviceCamera2.requests) {
            if (request.get(CaptureRequest.JPEG_ORIENTATION) != null) {
                still = request;
            }
        }
        assertNotNull(still.get(CaptureRequest.SCALER_CROP_REGION));
    }

    /** The burst shot with no camera2 camera is RunTest's timed-out item. */
    @Test
    public void noCameraFailsTheVideoAndPictureItems() {
        startRun("no_camera");
        host.reportRows(300000);
        for (String item : new String[]{"vedio_mainback", "vedio_mainfront", "camera_mainback", "cameratest",
                "camera1repeat"}) {
            assertTrue(item, ItemBaseActivity.runinReportMap.get(item).fail > 0);
        }
    }
}
