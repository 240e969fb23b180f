/*
 * Plays a looping video over a number of timed cycles and reports the run as passed once all of
 * them end. HandleItemTest advances num, posts startTest, then polls until the cycle's timer has
 * set isFinish and the video has completed afterwards, which sets isend through stopVideo. While
 * the timer runs, each completion restarts the video from the start; the first completion after
 * the timer ends stops it. A cycle that sees no completion within about 15 s of the timer's end
 * moves on anyway.
 */
package com.factory.runintestii.item.software.voice;

import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FAIL;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FINISH;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_PASS;

import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.MediaController;
import android.widget.VideoView;

import com.factory.runintestii.Constants;
import com.factory.runintestii.R;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBaseActivity;
import com.factory.runintestii.utils.Log;

public class VideoTestActivity extends ItemBaseActivity {

    private VideoView testVideoView = null;
    private MediaController mc = null;
    /**
     * Counts from 1, so after the loop it equals cycNum and serves as the key for the final
     * result.
     */
    private volatile int num =0;
    /**
     * Set by stopVideo once the video has ended after the timer; it is reset at the start of each
     * cycle.
     */
    private boolean isend=false;
    /**
     * interval is the timer's tick in milliseconds, and timeout counts polls made after the timer
     * has finished.
     */
    private int interval ,timeout=0;

    private void startTest() {
        startVideo();
        // onTick only logs, so a small interval, such as the default of 1, produces many log
        // lines.
        cTimer = new CountDownTimer(cycOneTime, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("VideoTestActivity", "onTick " + cycOneTime);
            }

            @Override
            public void onFinish() {
                isFinish = true;
                Log.d("VideoTestActivity", "video over "  +num);

            }
        };
        cTimer.start();
    }

    private void startVideo() {
        if (testVideoView != null) {
            // Each cycle sets the URI, controller and completion listener afresh on the same view.
            testVideoView.setMediaController(mc);
            testVideoView.setVideoURI(Uri
                    .parse(Constants.RUNIN_CONFIG_PATH + "/runintestii/voice/" + "videotest.flv"));
            testVideoView.requestFocus();
            testVideoView.start();
            testVideoView.setOnCompletionListener(player -> {
                // isFinish is read only when the video completes, so playback runs on to the end
                // of the current loop after the timer expires.
                if (isFinish) {
                    stopVideo();
                } else {
                    // 设置播放地址
                    testVideoView.setVideoURI(Uri
                            .parse(Constants.RUNIN_CONFIG_PATH + "/runintestii/voice/" + "videotest.flv"));
                    // Holds the callback's thread for one second before playback restarts.
                    RunInHelper.ThreadSleep(1000);
                    // 开始播放
                    testVideoView.start();
                }
            });
        }
    }

    private void stopVideo() {
        if (testVideoView != null) {
            // At completion the view is no longer playing, so playback is stopped here; isend is
            // set either way.
            if (!testVideoView.isPlaying()) {
                Log.d("VideoTestActivity", "stopPlayback() start");
                testVideoView.stopPlayback();
                Log.d("VideoTestActivity", "stopPlayback() end");
            }
            isend = true;
        }
    }
    @Override
    protected void HandleItemTest() {
        try {
            interval = ForeParamterJson.optInt("interval", 1);
            while (num < cycNum) {
                num++;
                isFinish=false;
                // Each cycle waits for its own video completion, with its own timeout.
                isend = false;
                timeout = 0;
                Log.d("VideoTestActivity", "HandleItemTest: num = " + num + "  cycNum" + cycNum);
                handler.post(this::startTest);
                // A cycle ends only once the timer has finished and the video has completed after
                // that. timeout counts 500 ms sleeps after the timer ends, so 30 caps the wait at
                // about 15 s.
                while (!(isFinish&&isend) && timeout < 30) {
                    RunInHelper.ThreadSleep(500);
                    if(isFinish) {
                        timeout++;
                    }
                }
            }
            // Only one PASS is stored, under cycNum, with FINISH under cycNum + 1; cycles that hit
            // the timeout still count toward this.
            resultMap.put(num, ITEM_RESULT_PASS);
            resultMap.put(num + 1, ITEM_RESULT_FINISH);
            Log.d("VideoTestActivity", "HandleItemTest: end , Video Finish , num = " + num
                    + "  cycNum = " + cycNum);
            setItemResult(resultMap);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VideoTestActivity", e);
            // The failing cycle's index gets FAIL and the next key gets FINISH; the activity is
            // not finished here.
            resultMap.put(num, ITEM_RESULT_FAIL);
            resultMap.put(num + 1, ITEM_RESULT_FINISH);
            Log.d("VideoTestActivity", "HandleItemTest: end , Video fail , num = " + num
                    + "  cycNum = " + cycNum);
            setItemResult(resultMap);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_test);
        Log.d("VideoTestActivity", "onCreate");
        testVideoView = (VideoView) findViewById(R.id.test_video_text);
        mc = new MediaController(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("VideoTestActivity", "onDestroy");
        // Only the references are dropped; nothing here stops playback.
        if (mc != null) {
            mc = null;
        }
        if (testVideoView != null) {
            testVideoView = null;
        }



        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("VideoTestActivity", "onPause");
    }

    @Override
    protected void onResume() {
        Log.d("VideoTestActivity", "onResume");
        super.onResume();
    }

}
