/*
 * Runs a torch-blink item. For each of cycNum cycles it opens camera 0, starts its preview, and
 * toggles the flash between torch and off on every tick of a cycOneTime countdown; it then
 * releases the camera and records a pass under the cycle index. HandleItemTest posts each cycle to
 * handler and polls isFinish until the timer ends or the service is destroyed. The camera, isOpen
 * and num are shared between the handler callbacks and the polling loop. A second pass on camera 1
 * runs only when supportFlash[1] is true, and as initialised here it is false.
 */
package com.factory.runintestii.item.software;

import android.hardware.Camera;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

/****************************************
 * 功能说明:
 *  FlashTest 测试
 *
 * 参数说明:
 *  "interval"（闪烁间隔）
\****************************************/


public class FlashTestService extends ItemBackgroundService {

    private Camera camera;
    private Camera.Parameters parameter;
    private int num = 0;
    private boolean isOpen = false;
    private int interval;
    /**
     * Index 0 stands for camera 0 and index 1 for camera 1; only index 1 is read, in
     * startFlashTest's onFinish.
     */
    private boolean[] supportFlash = {true, false};  //前后置闪光灯 是否支持

    private boolean isFinish;

    /**
     * Message 0 flips the torch according to isOpen, so successive ticks go on, off, on; other
     * codes are ignored.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            int id = msg.what;
            Log.d("FlashTestService", "what = " + id);
            if (id == 0) {
                if (!isOpen) {
                    openLightOn();
                } else {
                    closeLightOff();
                }
            }
        }
    };

    public FlashTestService() {

    }

    /**
     * Retries while Camera.open returns null or throws, and returns false once more than 10 calls
     * have been made.
     */
    private boolean doOpenCamera(int cameraID) {
        Log.d("FlashTestService", "doOpenCamera cameraID = " + cameraID);
        int open_count = 0;
        do {
            // A busy or missing camera throws; it counts as not opened.
            try {
                camera = Camera.open(cameraID);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            open_count++;
            if (open_count > 10) {
                return false;
            }

        } while (camera == null);
        return true;
    }

    private void openLightOn() {
        Log.d("FlashTestService", "openLightOn");
        // Returns without changes if no camera is open, so isOpen stays as it was.
        if (camera == null) {
            Log.e("FlashTestService", "camera is close");
            return;
        }
        parameter = camera.getParameters();
        parameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameter);
        isOpen = true;
    }

    public void closeLightOff() {
        Log.d("FlashTestService", "closeLightOff");
        if (camera == null) {
            Log.e("FlashTestService", "camera is close");
            return;
        }
        parameter = camera.getParameters();
        parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameter);
        isOpen = false;
    }

    /**
     * Releases the camera, then waits 3 s on the calling thread before clearing the reference.
     * With camera already null the call does nothing, so calls from both onFinish and onDestroy
     * release only once.
     */
    private void releaseCamera() {
        Log.d("FlashTestService", "releaseCamera");
        if (camera != null) {
            camera.release();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            camera = null;
        }
    }

    private void startFlashTest(final int cameraId) {
        Log.d("FlashTestService", "startFlashTest cameraId = " + cameraId);
        if (!doOpenCamera(cameraId)) {
            // A camera that cannot be opened records 2 under the current cycle index and ends the
            // cycle.
            resultMap.put(num, ITEM_RESULT_FAIL);
            isFinish = true;
            return;
        }
        // The preview is started before the timer begins; the torch changes all come from its
        // ticks.
        camera.startPreview();
        cTimer = new CountDownTimer(cycOneTime, interval) {
            @Override
            public void onTick(long l) {
                // Posts instead of acting directly, so the toggle runs in mHandler's
                // handleMessage.
                mHandler.sendEmptyMessage(0);
            }

            public void onFinish() {
                if ((cameraId == 0) && (supportFlash[1])) { // 检测主摄像头（后摄像头）发现了从摄像头(前)
                    releaseCamera();
                    startFlashTest(1);
                } else {// 循环结束
                    Log.d("FlashTestService", "Test finish");
                    setUiUpdata("flashtest Success");
                    releaseCamera();
                    // The pass is stored under the cycle index: with cycNum 3, keys 0 to 2 hold
                    // results and key 3 gets the finish marker.
                    resultMap.put(num, ITEM_RESULT_PASS);
                }

                isFinish = true;
            }
        }.start();
    }

    @Override
    protected void HandleItemTest() {
        try {
            // Defaults to 1 and is passed to the countdown as its tick interval in milliseconds.
            interval = paramterJson.optInt("interval", 1);
            for (; num < cycNum; ) {
                isFinish = false;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setUiUpdata("flashtest Start");
                        startFlashTest(0);
                    }
                });

                //loop for report result
                while (!isFinish) {
                    RunInHelper.ThreadSleep(500);
                    if (isDestroy) {
                        break;

                    }
                }
                // On destroy the cycle is abandoned without incrementing num, so no result is
                // stored for it.
                if (isDestroy) {
                    break;

                }
                num++;

            }
            setUiUpdata("flashtest Finish");

            resultMap.put(cycNum, ITEM_RESULT_FINISH);
            setItemResult(resultMap);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("FlashTestService", e);
            // An exception marks the current cycle failed and puts the finish marker right after
            // it instead of at cycNum.
            resultMap.put(num, ITEM_RESULT_FAIL);
            resultMap.put(num + 1, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        }


    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        releaseCamera();
    }
}
