/*
 * Runs a main-microphone check as an activity, repeated cycNum times. HandleItemTest posts
 * startTest for each cycle to handler and then polls isFinish every 500 ms. startTest raises the
 * music stream volume and plays a looping wav through the speaker. It also starts a thread that
 * records 8 kHz 16-bit PCM from the mic and turns each read into a decibel value. A CountDownTimer
 * of cycOneTime then stops playback and recording, and stores pass or fail depending on whether
 * any read exceeded volume_stander. onDestroy leaves test mode, restores the volume captured in
 * onCreate and releases both audio objects.
 */
package com.factory.runintestii.item.software.voice;

import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FAIL;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FINISH;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_PASS;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.widget.TextView;

import com.factory.runintestii.Constants;
import com.factory.runintestii.R;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBaseActivity;
import com.factory.runintestii.utils.Log;

public class MainMicTest extends ItemBaseActivity{
    private MediaPlayer mPlayer = null;
	private TextView dbTextView;
	private TextView micnaem;
	/**
	 * Fraction of the stream's maximum volume used while testing, read from volume_rate in the
	 * config, default 1.0.
	 */
	private double volume_rate;
	/**
	 * num is the current cycle index, starting at 0. volume_stander is the decibel value a read
	 * must exceed for the cycle to pass, default 20.
	 */
	private int num,volume_stander ;
	private AudioManager mAudioManager = null;
	private AudioRecord mAudioRecord = null;
	private int mOldVolume = 0;
	/**
	 * Bounds the reads of one recording: testTime / 150 = 40 reads per cycle.
	 */
	private int testTime = 6000;
	/**
	 * Replaced by a new object in each startTest and used only as the monitor for the recording
	 * thread's timed waits.
	 */
	Object mLock;
	private Handler mHandler = new Handler();
	private boolean result = false;
	/**
	 * Minimum buffer size in bytes for this format; the recording thread uses the same number as a
	 * count of shorts.
	 */
	static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);

	/**
	 * @param on true 按比例设置媒体音量，false 恢复原音量
	 * @param rate 音量
	 */
	protected void setActivityVolume(boolean on,double rate) {
		if(on) {
			int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// The cast truncates: with a maximum of 15 and rate 0.5 the volume becomes 7.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(maxVolume*rate), 0);
		} else {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOldVolume, 0);
		}
	}

	protected void stopMediaPlayer() {
		Log.d("MainMicTest", "stopPlay mPlayer = " + mPlayer);
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
	private void StopAudioRecord(){
		if(mAudioRecord != null){
			mAudioRecord.stop();
			mAudioRecord.release();
			mAudioRecord = null;
		}
	}

	private void getDeceibelValue(){
		Log.d("MainMicTest" ,"get mic deceibel value");
		if(mAudioRecord != null){
			Log.e("MainMicTest", "mAudioRecord = "+ mAudioRecord);
			this.StopAudioRecord();
		}
		// Opens the mic at the same rate, channel and encoding that BUFFER_SIZE was computed for.
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
		// Routes capture to the main mic in test mode; onDestroy sends mmitest=off.
		mAudioManager.setParameters("mmitest=on;inputdevice=mainmic;");
		new Thread(new Runnable() {
			// The thread keeps its own reference: StopAudioRecord may release and clear the
			// field between its check and a read.
			final AudioRecord record = mAudioRecord;
			@Override
			public void run() {

				record.startRecording();
				short[] buffer = new short[BUFFER_SIZE];
				int numerous = 0;
				// The loop ends when StopAudioRecord clears the field, or after the 40th read.
				while(mAudioRecord != null){
					int bufferReadResult = record.read(buffer, 0,
							BUFFER_SIZE);
					long v = 0;
					// 将 buffer 内容取出，进行平方和运算
					for (int i = 0; i < buffer.length; i++) {
						// Squares are summed over the whole buffer; each product fits in an int,
						// since a 16-bit sample squared is at most 2^30.
						v += buffer[i] * buffer[i];
					}
					// 平方和除以数据总长度，得到音量大小。
					double mean = v / (double) bufferReadResult;
					double volume = 10 * Math.log10(mean);
					numerous ++;
					// Posted to the main thread. Once one read exceeds volume_stander, result
					// stays true until startTest resets it for the next cycle.
					mHandler.post(() -> {
						dbTextView.setText("分贝值 :" + (int) volume);
						if(volume > volume_stander){
							result = true;
						}
					});
					// Every read but the last is followed by a pause of up to 100 ms; after the
					// 40th read the thread stops without waiting.
					if(numerous != testTime/150){
						synchronized (mLock) {
							try {
								mLock.wait(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						continue;
					}
					Log.d("MainMicTest" ,"sampling end ");
					break;
				}
			}
		}).start();
	}
	private void startSpeaker(){
		// Routes playback to the speaker, so the mic picks up the tone played below.
		mAudioManager.setParameters("mmitest=on;outputdevice=speaker;");
		// An existing player is released and this call returns without playing. HandleItemTest and
		// onFinish release the player after each cycle, so a cycle normally starts with none.
		if(mPlayer != null){
			Log.d("MainMicTest", "mPlayer = " + mPlayer);
			stopMediaPlayer();
			return;
		}
		synchronized (this) {
			mPlayer = MediaPlayer.create(this, Uri.parse(Constants.RUNIN_CONFIG_PATH + "/runintestii/voice/music.wav"));
			// A missing or unreadable file gives no player; the mic then hears no tone.
			if (mPlayer == null) {
				Log.e("MainMicTest", "startplay fail");
				return;
			}
			try {
				mPlayer.setLooping(true);
				mPlayer.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Log.e("MainMicTest", "startplay fail");
			}
		}
	}

	private void startTest(final int num) {
		mLock = new Object();
		// Each cycle is judged on its own reads.
		result = false;
		this.setActivityVolume(true, volume_rate);
		this.startSpeaker();
		this.getDeceibelValue();

		// onTick only logs the current result; only onFinish decides the cycle.
		cTimer = new CountDownTimer(cycOneTime, cycOneTime / 5) {
			public void onFinish() {
				stopMediaPlayer();
				// Clearing mAudioRecord here also ends the recording loop at its next check.
				StopAudioRecord();
				Log.d("MainMicTest", "onFinish: result = " + result);
				if(result) {
					resultMap.put(num,ITEM_RESULT_PASS);
				} else {
					resultMap.put(num,ITEM_RESULT_FAIL);
				}
				RunInHelper.ThreadSleep(500);
				// Set last, so the polling loop in HandleItemTest moves on only after the result
				// is in resultMap.
				isFinish = true;
			}

			public void onTick(long millisUntilFinished) {
				if(result) {
					Log.d("MainMicTest", "Result is OK");
				} else {
					Log.d("MainMicTest", "Result is fail");
				}
			}
		}.start();
	}

	@Override
	protected void HandleItemTest() {
		try {
			volume_rate = ForeParamterJson.optDouble("volume_rate", 1.0);
			volume_stander = ForeParamterJson.optInt("volume_stander", 20);
			while (num < cycNum){

				Log.d("MainMicTest", "HandleItemTest: num = " + num + "  cycNum = " + cycNum);
				isFinish = false;

				// The posted runnable reads num when it runs. num only changes after isFinish is
				// set, so the runnable sees this cycle's index.
				handler.post(new Runnable() {
					@Override
					public void run() {
						startTest(num);
					}
				});
				while (!isFinish){
					RunInHelper.ThreadSleep(500);
					if(isDestroy){
						break;
					}
				}
				// A destroy leaves the current cycle without a result but still writes the finish
				// marker below.
				if(isDestroy){
					break;
				}
				stopMediaPlayer();
				num++;
			}
			// The finish marker uses key cycNum, one past the last cycle index (cycles run 0 to
			// cycNum - 1).
			resultMap.put(cycNum,ITEM_RESULT_FINISH);
			Log.d("MainMicTest", "HandleItemTest: end , MainMic Finish , num = " + num + "  cycNum = " + cycNum);
			setItemResult(resultMap);
			this.finish();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("MainMicTest", e);
			resultMap.put(num,ITEM_RESULT_FAIL);
			resultMap.put(cycNum,ITEM_RESULT_FINISH);
			Log.d("MainMicTest", "HandleItemTest: end , MainMic fail , num = " + num + "  cycNum = " + cycNum);
			setItemResult(resultMap);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_item);

		dbTextView = findViewById(R.id.dbValue);
		micnaem = findViewById(R.id.mic_name);
		micnaem.setText("主Mic测试中");
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Captured once, so setActivityVolume(false, ...) can restore it.
		mOldVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		Log.d("MainMicTest", "onCreate: ");
	}

	@Override
	protected void onDestroy() {
		Log.d("MainMicTest", "onDestroy: ");
		mAudioManager.setParameters("mmitest=off;");
		setActivityVolume(false,volume_rate);
		stopMediaPlayer();
		StopAudioRecord();
		super.onDestroy();
	}
}
