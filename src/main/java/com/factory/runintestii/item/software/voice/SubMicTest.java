/*
 * Runs repeated sub-microphone checks. Each cycle routes output to the speaker and plays a looping
 * tone at a configured volume, while a background thread records from the sub mic at 8 kHz and
 * turns each buffer into a decibel figure. HandleItemTest drives the cycles from its own loop: it
 * posts startTest, then polls isFinish, which the cycle's CountDownTimer sets after cycOneTime
 * milliseconds. The timer also stops playback and recording and stores PASS for the cycle if any
 * reading went above volume_stander, otherwise FAIL. onDestroy switches the test parameters off
 * and restores the music volume.
 */
package com.factory.runintestii.item.software.voice;

import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FAIL;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FINISH;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_PASS;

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

public class SubMicTest extends ItemBaseActivity {
   /**
    * Fraction of the maximum music-stream volume used while the tone plays; it is read from the
    * parameter JSON in HandleItemTest and defaults to 1.0.
    */
   private double volume_rate;
   /**
    * Decibel threshold that a single reading must exceed for the cycle to pass; it defaults to 20.
    */
   private int volume_stander;
   private TextView micnaem, dbTextView;
   private MediaPlayer mPlayer = null;
   private AudioManager mAudioManager = null;
   private AudioRecord mAudioRecord = null;
   private int cVolume = 0, mOldVolume = 0;
   private Handler mHandler = new Handler();
   /**
    * Recreated at the start of each cycle; the recording thread only uses it to wait up to 100 ms
    * between reads.
    */
   Object mLock;
   private boolean result = false;
    private int num = 0;
   /**
    * Minimum buffer size in bytes for 8 kHz 16-bit input; the read buffer below reuses it as a
    * count of shorts.
    */
   static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(8000,
           AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);

   /**
    * Clearing the field is what ends the recording thread's loop, which checks mAudioRecord on
    * every pass.
    */
   private void StopAudioRecord() {
      if (mAudioRecord != null) {
         mAudioRecord.stop();
         mAudioRecord.release();
         mAudioRecord = null;
      }
   }

   private void getDeceibelValue() {
      Log.d("SubMicTest", "get mic deceibel value");

      if (mAudioRecord != null) {
         Log.e("SubMicTest", "mAudioRecord = " + mAudioRecord);
         StopAudioRecord();
      }
      // Any earlier recorder has been released just above, so only one AudioRecord is held at a
      // time.
      mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
              8000, AudioFormat.CHANNEL_IN_DEFAULT,
              AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
      String cmd = "mmitest=on" + ";" + "inputdevice=submic;";
      mAudioManager.setParameters(cmd);
      new Thread(new Runnable() {
         int count = 0;
         // The thread keeps its own reference: StopAudioRecord may release and clear the field
         // between its check and a read.
         final AudioRecord record = mAudioRecord;

         @Override
         public void run() {
            record.startRecording();
            short[] buffer = new short[BUFFER_SIZE];
            while (mAudioRecord != null) {
               int bufferReadResult = record.read(buffer, 0,
                       BUFFER_SIZE);
               long v = 0;
               // 将 buffer 内容取出，进行平方和运算
               for (int i = 0; i < buffer.length; i++) {
                  // Each square is at most 32768 squared, about 1.07e9, so it fits an int; the
                  // running sum is kept in a long.
                  v += buffer[i] * buffer[i];
               }
               // This gives the mean power per sample read, and 10·log10 of it is the decibel
               // figure. For example, samples all at ±100 give a mean of 10000 and 40 dB. A silent
               // buffer gives negative infinity, which never passes the threshold.
               double mean = v / (double) bufferReadResult;
               final double volume = 10 * Math.log10(mean);
               count++;
               // Runs on the main thread. result becomes true here once any reading of the cycle
               // exceeds volume_stander.
               mHandler.post(() -> {
                  dbTextView.setText("分贝值 :" + (int) volume);
                  if (volume > volume_stander) {
                     result = true;
                  }
               });
               // This caps the reads per cycle. With cycOneTime 15000 the thread stops after 100
               // reads, even if the timer is still running.
               if (count == cycOneTime / 150) {
                  Log.d("SubMicTest", "sampling end ");
                  break;
               }
               // Waits on the lock for up to 100 ms. Nothing in this class notifies it, so it acts
               // as a pause between reads.
               synchronized (mLock) {
                  try {
                     mLock.wait(100);
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                  }
               }
               if (isDestroy) {
                  break;
               }
            }
         }
      }).start();

   }

   private void startSpeaker() {
      // Output routing is set before the player starts, so the tone comes out of the speaker.
      mAudioManager.setParameters("mmitest=on" + ";" + "outputdevice=speaker;");
      // When a player already exists, this call only stops and releases it and creates no new one.
      if (mPlayer != null) {
         Log.d("SubMicTest", "mPlayer = " + mPlayer);
         stopMediaPlayer();
      } else {
         synchronized (this) {
            mPlayer = MediaPlayer.create(this, Uri
                    .parse(Constants.RUNIN_CONFIG_PATH + "/runintestii/voice/music.wav"));
            // A missing or unreadable file gives no player; the mic then hears no tone.
            if (mPlayer == null) {
               Log.e("SubMicTest", "startplay fail");
               return;
            }
            try {
               mPlayer.setLooping(true);
               mPlayer.start();
            } catch (IllegalStateException e) {
               e.printStackTrace();
               Log.e("SubMicTest", "startplay fail");
            }
         }
      }
   }

   private void startTest(final int times) {
      Log.d("SubMicTest", "startplay");
      mLock = new Object();
      // Each cycle is judged on its own reads.
      result = false;
      setActivityVolume(true, volume_rate);
      startSpeaker();
      getDeceibelValue();
      // The timer ticks every fifth of the cycle, but onTick does nothing; only onFinish matters.
      cTimer = new CountDownTimer(cycOneTime, (cycOneTime / 5)) {
         @Override
         public void onTick(long millisUntilFinished) {

         }
         @Override
         public void onFinish() {
            // Playback and recording are stopped before the cycle's verdict is stored.
            stopMediaPlayer();
            StopAudioRecord();
            if (result) {
               resultMap.put(times, ITEM_RESULT_PASS);
            } else {
               resultMap.put(times, ITEM_RESULT_FAIL);
            }
            // A 500 ms pause before isFinish is set, so the next cycle starts no sooner than that.
            RunInHelper.ThreadSleep(500);
            Log.d("SubMicTest", "playfinish");
            isFinish = true;
         }
      };
      cTimer.start();
   }

   @Override
   protected void HandleItemTest() {
      try {
         // Both parameters are read once and apply to every cycle.
         volume_rate = ForeParamterJson.optDouble("volume_rate", 1.0);
         volume_stander = ForeParamterJson.optInt("volume_stander", 20);
         while (num < cycNum) {
            isFinish = false;
            // The posted runnable reads num when it runs. Because num only advances after this
            // cycle's isFinish, it gets the current cycle's index.
            handler.post(new Runnable() {
               @Override
               public void run() {
                  startTest(num);
               }
            });
            // Polls every 500 ms. A destroyed activity leaves both loops without storing a result
            // for this cycle.
            while (!isFinish) {
               RunInHelper.ThreadSleep(500);
               if (isDestroy) {
                  break;
               }
            }
            if (isDestroy)
               break;
            // Repeats the release done in onFinish; nothing happens when the player is already
            // null.
            stopMediaPlayer();
            num++;
         }
         // The FINISH marker goes under key cycNum, after the per-cycle keys 0 to cycNum−1.
         resultMap.put(cycNum, ITEM_RESULT_FINISH);
         setItemResult(resultMap);
         finish();
      } catch (Exception e) {
         e.printStackTrace();
         Log.e("SubMicTest", e);
         // On an exception the current cycle is marked FAIL and the run is closed with FINISH, but
         // the activity is not finished here.
         resultMap.put(num, ITEM_RESULT_FAIL);
         resultMap.put(cycNum, ITEM_RESULT_FINISH);
         setItemResult(resultMap);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.item_test_main);
      dbTextView =  findViewById(R.id.item_test_hint);
      micnaem =  findViewById(R.id.micname);
      micnaem.setText("副Mic测试中");
      mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
      // Saved once here so that onDestroy can restore the music volume.
      mOldVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
   }

   @Override
   protected void onDestroy() {
      // Takes the audio system out of the test mode that each cycle's routing strings set.
      String cmd = "mmitest=off;";
      mAudioManager.setParameters(cmd);
      setActivityVolume(false, volume_rate);
      stopMediaPlayer();
      StopAudioRecord();
      super.onDestroy();
   }

   protected void setActivityVolume(boolean set, double param) {
      if (set) {
         int maxVolume = mAudioManager
                 .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
         Log.d("SubMicTest", "maxvolume: " + maxVolume);
         // For example, a maximum of 15 and a rate of 0.6 give 9, because the product is
         // truncated.
         int setV = (int) (maxVolume * param);
         mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, setV, 0);
      } else {
         mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                 mOldVolume, 0);
      }
   }

   protected void stopMediaPlayer() {
      Log.d("SubMicTest", "stopPlay mPlayer = " + mPlayer);
      if (mPlayer != null) {
         mPlayer.stop();
         mPlayer.release();
         mPlayer = null;
      }
   }

}
