/*
 * Runs a speaker calibration check for cycNum cycles as a background service. For each cycle,
 * HandleItemTest sets isExit, posts startSmartPATest and starts a thread that clears isExit after
 * cycOneTime; it then polls isFinish every 500 ms. startSmartPATest raises the volume, sends the
 * calibration parameter and plays a looping wav. It also starts a thread that calls
 * smartpaCalibration every 500 ms until that returns true, isExit turns false or the service is
 * destroyed; that thread stores pass or fail and sets isFinish. isExit is the only time limit on
 * the polling, and onDestroy also clears it.
 */
package com.factory.runintestii.item.software.voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.RemoteException;

import com.factory.hardwareInterface.interfaceManager;
import com.factory.runintestii.Constants;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.RunInTestIIApplication;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

public class SmartPATestService extends ItemBackgroundService {

    private Context context;
    private AudioManager mAudioManager = null;
    private int mOldVolume = 0;
    private MediaPlayer mPlayer = null;
    private double volume_rate;
    /**
     * True while a cycle may keep polling. It is set in HandleItemTest and cleared by the
     * per-cycle timer thread or by onDestroy.
     */
    private boolean isExit;
    private int num = 0;

    @Override
    protected void HandleItemTest() {
        try {
            volume_rate = paramterJson.optDouble("volume_rate", 1.0);
            while (num < cycNum) {
                isFinish = false;
                // Set before the post, so the polling thread started by startSmartPATest sees the
                // cycle as open.
                isExit = true;
                setUiUpdata("SmartPA Start");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startSmartPATest(num);
                    }
                });
                // 超过单次测试时间后停止等待校准
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // After this sleep the polling stops at its next check, so one cycle
                            // lasts about cycOneTime plus up to one 500 ms pause and the 500 ms
                            // before isFinish.
                            Thread.sleep(cycOneTime);
                            isExit = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                while (!isFinish) {
                    RunInHelper.ThreadSleep(500);
                    if (isDestroy) {
                        break;
                    }
                }
                if (isDestroy) {
                    break;
                }
                // Each cycle's player is released here before the next cycle creates one.
                stopMediaPlayer();
                num++;
            }
            setUiUpdata("SmartPA Finish");
            resultMap.put(cycNum, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SmartPATestService", e);
            resultMap.put(num, ITEM_RESULT_FAIL);
            resultMap.put(cycNum, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        }

    }

	@Override
	public void onCreate() {
        super.onCreate();
        // Kept as the Context passed to MediaPlayer.create.
        context = this;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mOldVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onDestroy() {
        Log.d("SmartPATestService", "onDestroy!");
        mAudioManager.setParameters("mmitest=off;");

        // Clearing isExit makes the polling thread stop at its next check.
        isExit = false;
		setActivityVolume(false,volume_rate);
		stopMediaPlayer();
        super.onDestroy();
	}

    private void startSmartPATest(final int times) {
        setActivityVolume(true,volume_rate);
        // Sets the calibration parameter before playback starts, so the tone plays while
        // calibration is polled.
        mAudioManager.setParameters("mmitest=on;spk_calibrate=cirrus;");
        startMediaPlayer();

        interfaceManager ifmng = ((RunInTestIIApplication)getApplication()).getInterfaceManager();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Called once, before the first calibration attempt.
                    ifmng.smartpaCalibrationClear();
                    boolean calibrated;
                    // smartpaCalibration is called before isExit is checked, so each pass makes
                    // one attempt and the last attempt's result is kept. If an attempt succeeds
                    // just as time runs out, the cycle still passes.
                    while(!(calibrated = ifmng.smartpaCalibration()) && isExit){
                        Thread.sleep(500);
                        if(isDestroy){
                            break;
                        }
                    }
                    // 3 is recorded only when calibration succeeded; a timeout or destroy records
                    // 2.
                    setUiUpdata(calibrated ? "SmartPA Success" : "SmartPA Fail");
                    resultMap.put(times, calibrated ? ITEM_RESULT_PASS : ITEM_RESULT_FAIL);
                    // Pauses 500 ms after the result is stored, before HandleItemTest is released
                    // from its wait.
                    Thread.sleep(500);
                    isFinish = true;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    // A failed remote call fails this cycle and ends it.
                    resultMap.put(times, ITEM_RESULT_FAIL);
                    isFinish = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
	}

    protected void setActivityVolume(boolean on, double rate) {
        if (on) {
            int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Rounds half to even, as in ReceiverService: 15 × 0.5 = 7.5 becomes 8.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.rint(maxVolume*rate), 0);
        } else {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOldVolume, 0);
        }
    }

	protected void startMediaPlayer() {
		if(mPlayer != null){
			Log.e("SmartPATestService", "mPlayer = " + mPlayer);
			// An existing player is released and this call returns without playing.
			stopMediaPlayer();
			return;
		}
		synchronized (this) {
            mPlayer = MediaPlayer.create(context, Uri.parse(Constants.RUNIN_CONFIG_PATH + "/runintestii/voice/music.wav"));
			// A missing or unreadable file gives no player.
			if (mPlayer == null) {
				Log.e("SmartPATestService", "startplay fail");
				return;
			}
			try {
				mPlayer.setLooping(true);
				mPlayer.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Log.e("SmartPATestService", "startplay fail");
			}
		}
	}

	protected void stopMediaPlayer() {
		Log.d("SmartPATestService", "stopPlay mPlayer = ");
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }
}
