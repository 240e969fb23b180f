/*
 * Cycles screen brightness through a fixed up-and-down ramp for cycNum rounds and then puts the
 * saved setting back. onCreate saves the brightness mode and level and switches to manual mode.
 * HandleItemTest posts one startBacklightTest per round to handler and waits on isFinish, which
 * the round's CountDownTimer sets in onFinish. Each tick sets a temporary brightness through
 * IDisplayManager, and onDestroy restores the saved level and mode.
 */
package com.factory.runintestii.item.software;

import android.os.CountDownTimer;
import android.hardware.display.IDisplayManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings.SettingNotFoundException;
import android.provider.Settings.System;

import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

public class BacklightService extends ItemBackgroundService {
    private IDisplayManager mpower = null;
    private int mBnMode = 0;
    private int mBrightness;
    private int mOldBrightness;
    private CountDownTimer mtimer = null;
    private boolean isFinish;  
    private int num = 0;
    private int interval;

	@Override
	public void onCreate() {
		super.onCreate();
		initBacklight();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (null != mtimer) {
			mtimer.cancel();
		}
		if (null != mpower) {
			try
			{
				mpower.setTemporaryBrightness(0, mOldBrightness / 255f);
			}
		    catch(RemoteException e)
			{
		    	e.printStackTrace();
			}
		}
		setBrightnessMode(mBnMode);
	}
	
    private int getBrightnessMode(int defaultValue) {
        int brightnessMode = defaultValue;
        try {
            brightnessMode = System.getInt(getContentResolver(),
                    System.SCREEN_BRIGHTNESS_MODE);
        } catch (SettingNotFoundException snfe) {
            return brightnessMode;
        }
        return brightnessMode;
    }

	private void initBacklight() {
		mpower = IDisplayManager.Stub.asInterface(ServiceManager.getService("display"));
        try{
            mBnMode = getBrightnessMode(0);
            mOldBrightness = System.getInt(getContentResolver(),
            		System.SCREEN_BRIGHTNESS);
            setBrightnessMode(System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
        catch(SettingNotFoundException e)
        {
        	// Only the SCREEN_BRIGHTNESS read can throw here, since getBrightnessMode catches its
        	// own miss; on this path the level falls back to 102 and the switch to manual mode is
        	// skipped.
        	mOldBrightness = 102;
        }
	}

    private void setBrightnessMode(int mode) {
        System.putInt(getContentResolver(),
                System.SCREEN_BRIGHTNESS_MODE, mode);
    }

	@Override
	protected void HandleItemTest() {
		try {
			interval = paramterJson.optInt("interval", 1);
			while (num < cycNum) {
				isFinish = false;
				// The runnable reads num when it runs; num is not advanced until isFinish is set,
				// so it sees this round's value.
				handler.post(new Runnable() {

					@Override
					public void run() {
						setUiUpdata("backlight Start");
						startBacklightTest(num);
					}
				});
				while (!isFinish) {
					RunInHelper.ThreadSleep(500);
					if (isDestroy)
						break;
				}
				if (isDestroy)
					break;
				num++;
			}
			setUiUpdata("backlight Finish");
			resultMap.put(cycNum, ITEM_RESULT_FINISH);
			setItemResult(resultMap);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("BacklightService", e);
			resultMap.put(num, ITEM_RESULT_FAIL);
			resultMap.put(num + 1, ITEM_RESULT_FINISH);
			setItemResult(resultMap);
		}
	}

    public void startBacklightTest(int times)
    {
    	Log.d("BacklightService", "startBacklightTest");
    	// Runs for cycOneTime ms with a tick every interval ms, and onFinish ends the round.
    	cTimer = new CountDownTimer(cycOneTime, interval) {
			private int countTime = 0;

    		public void onTick(long millisUntilFinished) {
    			// The tick count modulo 12 walks 20, 50, 80, 128, 158, 208, 255 and back down to
    			// 50, then repeats; for example, tick 13 gives 13 % 12 = 1, which is 50.
    			switch(countTime%12){

    	        	case 	0:
    	        		mBrightness = 20;
    	        		break;
    	        	case 	1:
    	        	case 	11:
    	        		mBrightness = 50;
    	        		break;
    	        	case 	2:
    	        	case 	10:
    	        		mBrightness = 80;
    	        		break;
    	        	case 	3:
    	        	case 	9:
    	        		mBrightness = 128;
    	        		break;
    	        	case 	4:
    	        	case 	8:
    	        		mBrightness = 158;
    	        		break;
    	        	case 	5:
    	        	case 	7:
    	        		mBrightness = 208;
    	        		break;
    	        	case 	6:
    	        		mBrightness = 255;
    	        		break;
    			}
    			countTime++;
    			if(null!=mpower)
    			{
                    try
    				{
                    	// Brightness is passed to display 0 as a fraction of 255, so 255 gives 1.0
                    	// and 128 gives about 0.5.
                    	mpower.setTemporaryBrightness(0, mBrightness / 255f);
    				}
                    catch(RemoteException e)
    				{
                    	e.printStackTrace();
    				}
    			}
    		}

    		public void onFinish() {
    
    			if(null!=mpower)
    			{
                    try
    				{
                    	mpower.setTemporaryBrightness(0, mOldBrightness / 255f);
    				}
                    catch(RemoteException e)
    				{
                    	e.printStackTrace();
    				}
    			}
    			countTime=0;
    			// Every completed round is recorded as a pass; the brightness is never read back
    			// to check it.
    			resultMap.put(times, ITEM_RESULT_PASS);
				setUiUpdata("backlight Success");                
				isFinish = true;
    		}
    	}.start();
    }
}
