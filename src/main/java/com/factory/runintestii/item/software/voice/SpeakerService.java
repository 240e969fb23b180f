/*
 * Plays a looping wav through the speaker for cycNum cycles as a background service.
 * HandleItemTest returns at once after starting a thread that runs the cycle loop. That loop posts
 * startAudioTest to handler, polls isFinish every 500 ms, then calls stopMediaRecord and moves to
 * the next cycle. startAudioTest sets the volume, routes output to the speaker and starts
 * playback. A CountDownTimer of cycOneTime then stops playback, restores the volume and records
 * pass unless the cycle already has a result.
 */
package com.factory.runintestii.item.software.voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;

import com.factory.runintestii.Constants;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

import java.io.File;
import java.io.IOException;

public class SpeakerService extends ItemBackgroundService{

	private AudioManager mAudioManager = null;
	private int mOldVolume = 0;
	private MediaPlayer mPlayer = null;
	private double volume_rate;
	private int num = 0;
	private MediaRecorder mMedRecorder = null;

	@Override
	protected void HandleItemTest() {
		volume_rate = paramterJson.optDouble("volume_rate",1.0);
		// The cycles run on this new thread, so the caller of HandleItemTest does not wait for
		// them.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (num<cycNum){
						isFinish = false;

						handler.post(new Runnable() {
							@Override
							public void run() {
							// Reads num when it runs; num only advances after isFinish is set.
							startAudioTest(num);
							}
						});
						while (!isFinish){
							RunInHelper.ThreadSleep(500);
							if(isDestroy){
								break;
							}
						}
						// On destroy the current cycle may have no result, but the finish marker
						// is still written.
						if(isDestroy){
							break;
						}
						// Releases the recorder, if any; the player is released in onFinish.
						stopMediaRecord();
						num++;
					}
					setUiUpdata("Speaker Finish");
					resultMap.put(cycNum,ITEM_RESULT_FINISH);
					setItemResult(resultMap);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("SpeakerService", e);
					resultMap.put(num,ITEM_RESULT_FAIL);
					resultMap.put(cycNum,ITEM_RESULT_FINISH);
					setItemResult(resultMap);
				}
			}
		}).start();

	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mOldVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onDestroy() {
		mAudioManager.setParameters("mmitest=off;");
		stopMediaPlayer();
		super.onDestroy();
	}

	private void speakerTest(){
		Log.d("SpeakerService", "speakerTest" );
		mAudioManager.setParameters("mmitest=on;outputdevice=speaker;");
		startMediaPlayer(Constants.RUNIN_CONFIG_PATH + "/runintestii/voice/music.wav");

	}

	private void startAudioTest(final int times) {
		setUiUpdata("Speaker Start");
		setActivityVolume(true,volume_rate);//调节媒体音量

		speakerTest();//扬声器测试

		// The cycle records 3 when the timer ends, unless it already failed.
		cTimer = new CountDownTimer(cycOneTime,cycOneTime/5) {

			public void onTick(long millisUntilFinished) {
				
			}

			public void onFinish() {
				stopMediaPlayer();
				//将媒体音量调回正常状态
				setActivityVolume(false,volume_rate);
				setUiUpdata("Speaker Success");
				// putIfAbsent keeps a fail already stored by startMediaPlayer for a missing file.
				resultMap.putIfAbsent(times, ITEM_RESULT_PASS);
				isFinish = true;
			}

		}.start();
	}

	protected void setActivityVolume(boolean on, double rate) {
		if (on) {
			int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Math.rint rounds half to even: 15 × 0.5 = 7.5 gives 8.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)Math.rint(maxVolume*rate), 0);
		} else {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOldVolume , 0);
		}
	}

	protected void startMediaPlayer(String path) {
		if(mPlayer != null){
			Log.e("SpeakerService", "mPlayer = " + mPlayer);
			stopMediaPlayer();
			return;
		}
		synchronized (this) {
			mPlayer = new MediaPlayer();
			try {
				File file = new File(path);
				if(!file.exists()){
					Log.e("SpeakerService", "music is null");
					// A missing file fails this cycle and reports the item end with 4.
					resultMap.put(num,ITEM_RESULT_FAIL);
					resultMap.put(cycNum,ITEM_RESULT_FINISH);
					setItemResult(resultMap);
					return;
				}
				mPlayer.setDataSource(path);
				mPlayer.setLooping(true);
				// prepare blocks until the file is ready, so start is called on a prepared player.
				mPlayer.prepare();
				mPlayer.start();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("SpeakerService", "startplay fail");
			}
		}		
	}

	protected void stopMediaPlayer() {
		Log.d("SpeakerService", "stopPlay mPlayer = ");
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;			
		}
	}

	private void stopMediaRecord(){
		if (mMedRecorder != null) {
			try{
				mMedRecorder.stop();
				mMedRecorder.release();

			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mMedRecorder = null;
		}
	}
}
