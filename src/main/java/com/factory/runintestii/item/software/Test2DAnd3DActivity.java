/*
 * Plays a four-step animation on a Test2DAnd3DView for each of cycNum rounds. HandleItemTest posts
 * startTest through the handler and polls isFinish every 500 ms. Meanwhile a CountDownTimer of
 * cycOneTime ticks every interval milliseconds and records PASS for the round when it finishes.
 */
package com.factory.runintestii.item.software;

import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FAIL;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FINISH;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_PASS;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.RelativeLayout;

import com.factory.runintestii.R;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBaseActivity;
import com.factory.runintestii.utils.Log;
import com.factory.runintestii.view.Test2DAnd3DView;

public class Test2DAnd3DActivity extends ItemBaseActivity {
	private int num = 0 ;
	private Test2DAnd3DView view = null;
	private int mTick;
	private int interval;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test2d_and3_d);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.testview);
		view = new Test2DAnd3DView(this);
		view.setFocusable(true);
		layout.addView(view);
		// Tick spacing in milliseconds, default 1, read once when the activity is created.
		interval = ForeParamterJson.optInt("interval", 1);
		Log.d("Test2DAnd3DActivity", "0000000000000000000000000000000000000"+interval);
	}

	private void startTest(final int times) {
		mTick = 0;

		cTimer = new CountDownTimer(cycOneTime, interval) {

			@Override
			public void onTick(long millisUntilFinished) {
				// mTick % 4 cycles the steps: ticks 0, 4, 8 call run1; ticks 1, 5 call run2; ticks
				// 2, 6 call run3; and ticks 3, 7 turn the view from 0 to 180 degrees.
				switch (mTick % 4) {
				case 0:
					view.run1();
					break;
				case 1:
					view.run2();
					break;
				case 2:
					view.run3();
					break;
				case 3:
					view.applyRotation(0f, 180f);
					break;
				default:
					break;
				}
				mTick++;
			}

			@Override
			public void onFinish() {
				Log.d("Test2DAnd3DActivity", "item finish");
				resultMap.put(times, ITEM_RESULT_PASS);
				isFinish = true;
			}

		}.start();
	}

	@Override
	protected void HandleItemTest() {
		try {
			while (num < cycNum) {
				Log.d("Test2DAnd3DActivity", "item times:" + num);
				isFinish = false;
				handler.post(new Runnable() {

					@Override
					public void run() {
						// num is read when the runnable runs; it only advances after the round
						// finishes, so it is still this round's index.
						startTest(num);
					}
				});

				while (!isFinish) {
					RunInHelper.ThreadSleep(500);
					if (isDestroy) {
						break;
					}
				}
				if (isDestroy) {
					break;
				}
				num++;
			}
			Log.d("Test2DAnd3DActivity", "item is over");
			resultMap.put(cycNum, ITEM_RESULT_FINISH);
			setItemResult(resultMap);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Test2DAnd3DActivity", e);
			// An exception marks the current round FAIL and puts the end marker at num + 1; the
			// activity is not finished here.
			resultMap.put(num, ITEM_RESULT_FAIL);
			resultMap.put(num + 1, ITEM_RESULT_FINISH);
			setItemResult(resultMap);
		}
	}

	@Override
	protected void onDestroy() {
		Log.d("Test2DAnd3DActivity", "item is destroy");
		super.onDestroy();
	}

}
