/*
 * Plays a looping wav through the earpiece for cycNum cycles as a background service, with no
 * measurement. HandleItemTest posts startAudioTest for each cycle and polls isFinish every 500 ms.
 * startAudioTest sets the music volume, routes output to the receiver and starts playback. A
 * CountDownTimer of cycOneTime then stops playback, restores the volume and records pass. After
 * the loop, the finish marker is written under key cycNum and the result map is reported.
 */
package com.factory.runintestii.item.software.voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import com.factory.runintestii.Constants;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

import java.io.File;
import java.io.IOException;

public class ReceiverService extends ItemBackgroundService {
	
	private AudioManager mAudioManager = null;
	private int mOldVolume = 0;
	private MediaPlayer mPlayer = null;
	private double volume_rate;

	/**
	 * Current cycle index. The posted runnable reads it when it runs, and it only advances after
	 * isFinish is set.
	 */
	private int num = 0;

	@Override
	protected void HandleItemTest() {
		try {
			volume_rate = paramterJson.optDouble("volume_rate",1.0);
			while (num<cycNum){
				isFinish = false;

				handler.post(new Runnable() {
					@Override
					public void run() {
						startAudioTest(num);
					}
				});
				while (!isFinish){
					RunInHelper.ThreadSleep(500);
					if(isDestroy){
						break;
					}
				}
				// On destroy the current cycle gets no result, though the finish marker is still
				// written.
				if(isDestroy){
					break;
				}
				stopMediaPlayer();
				num++;
			}
			setUiUpdata("Receiver Finish");
			resultMap.put(cycNum,ITEM_RESULT_FINISH);
			setItemResult(resultMap);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ReceiverService", e);
			resultMap.put(num,ITEM_RESULT_FAIL);
			resultMap.put(cycNum,ITEM_RESULT_FINISH);
			setItemResult(resultMap);
		}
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
		// Restores the volume read in onCreate.
		setActivityVolume(false,volume_rate);
		stopMediaPlayer();
		super.onDestroy();
	}
	private void receiverTest(){
		mAudioManager.setParameters("mmitest=on;outputdevice=receiver;");
		// Speakerphone off keeps playback on the earpiece route set just above.
		mAudioManager.setSpeakerphoneOn(false);
		startMediaPlayer(Constants.RUNIN_CONFIG_PATH + "/runintestii/voice/music.wav");
	}

	private void startAudioTest(final int times) {
		setUiUpdata("Receiver Start");
		setActivityVolume(true,volume_rate);//调节媒体音量

		receiverTest();//听筒测试
		cTimer = new CountDownTimer(cycOneTime,cycOneTime/5) {

			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				stopMediaPlayer();
				//将媒体音量调回正常状态
				setActivityVolume(false,volume_rate);
				setUiUpdata("Receiver Success");
				// Pass is recorded whenever the timer ends; it does not depend on playback having
				// started.
				resultMap.put(times,ITEM_RESULT_PASS);
				RunInHelper.ThreadSleep(500);
				isFinish = true;
			}

		}.start();
	}

	protected void setActivityVolume(boolean on,double rate) {
		if(on) {
			int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Math.rint rounds to the nearest integer with ties to even: a maximum of 15 at rate
			// 0.5 gives 7.5, which becomes 8.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)Math.rint(maxVolume*rate), 0);
		} else {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOldVolume, 0);
		}
	}

	protected void startMediaPlayer(String path) {		

		if(mPlayer != null){
			Log.e("ReceiverService", "mPlayer = " + mPlayer);
			// An existing player is released and this call returns without playing.
			stopMediaPlayer();
			return;
		}
		synchronized (this) {
			mPlayer = new MediaPlayer();
			try {
				File file = new File(path);
				if(!file.exists()){
					Log.e("ReceiverService", "music is null");
					resultMap.put(cycNum,ITEM_RESULT_FINISH);
					setItemResult(resultMap);
				}
				mPlayer.setDataSource(path);
				mPlayer.setLooping(true);
				// prepare blocks until the file is ready, so start is called on a prepared player.
				mPlayer.prepare();
				mPlayer.start();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("ReceiverService", "startplay fail");
			}
		}
	}

	protected void stopMediaPlayer() {
		Log.d("ReceiverService", "stopPlay mPlayer = ");
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
}
