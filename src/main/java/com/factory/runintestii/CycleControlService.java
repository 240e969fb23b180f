/*
 * Runs the run-in test as a started service: a worker thread walks each section from the saved
 * position, repeats the section's items for a number of cycles, and starts each item as an
 * activity or service through an intent. The position (section, cycle, item) lives in ProcessData
 * and is saved after every step, so a later start resumes where the last one stopped. Results
 * arrive through mResultListener, which stops the finished item and stores its result; the worker
 * polls those results every 500 ms to decide when to go on. A second thread, started by the
 * worker, writes a failure for items that run past a time budget. onStartCommand sets up the audio
 * state, listener and activity map and starts the worker.
 */
package com.factory.runintestii;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.factory.runintestii.base.BaseService;
import com.factory.runintestii.base.DefaultItemActivity;
import com.factory.runintestii.base.ItemBaseActivity;
import com.factory.runintestii.item.camera.BurstShotTest;
import com.factory.runintestii.item.camera.Camera1RepeatTest;
import com.factory.runintestii.item.camera.CameraTest;
import com.factory.runintestii.item.camera.Camera_MainBack;
import com.factory.runintestii.item.camera.Camera_MainFront;
import com.factory.runintestii.item.camera.Camera_SubBack;
import com.factory.runintestii.item.camera.Camera_Vedio_MainBack;
import com.factory.runintestii.item.software.GpuActivity;
import com.factory.runintestii.item.software.LcdTestActivity;
import com.factory.runintestii.item.software.Test2DAnd3DActivity;
import com.factory.runintestii.item.software.voice.MainMicTest;
import com.factory.runintestii.item.software.voice.SubMicTest;
import com.factory.runintestii.item.software.voice.VideoTestActivity;
import com.factory.runintestii.utils.FileUtils;
import com.factory.runintestii.utils.ItemDataMap;
import com.factory.runintestii.utils.ItemDataMap.ItemConfig;
import com.factory.runintestii.utils.Log;
import com.factory.runintestii.utils.ProcessData;
import com.factory.runintestii.utils.ResultUtils;
import com.factory.runintestii.utils.ResultUtils.ItemResultInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CycleControlService extends BaseService {

	private static final String TAG = "CycleControlService";

	/**
	 * Set only in onDestroy, or when a start command arrives while the worker runs; every wait and
	 * loop checks it to leave early, and isItemFinished then reports every item finished.
	 */
	private boolean isDestroy = false;

	private Thread mMainCycleThread;
	private Runnable mMainCycleRunnable;

	/**
	 * Reused by each startTestItem call to record entry 0 → 1 as the item's starting result.
	 */
	private Map<Integer, Integer> resultMap = new HashMap<Integer, Integer>();
	/**
	 * Item configs of the section being run, keyed by item index from 0; replaced at the start of
	 * each section.
	 */
	public static Map<Integer, ItemDataMap.ItemConfig> mCurrentSectionMap = new HashMap<Integer, ItemConfig>();
	/**
	 * Position of the last started item, written by startTestItem on the worker thread and read
	 * every 2 seconds by the timeout thread; -1 until the first item starts.
	 */
	private int CurrentIndex = -1;
	private int CurrentSection = -1;

	/**
	 * Next key for timeout results; each timeout uses two keys, so the first report takes 200 and
	 * 201, the next 202 and 203.
	 */
	private int TimeOutFailNum = 200;

	private int CurrentCycleIndex = -1;

	private Context context;
	public static CycleControlService main;
	private AudioManager mAudioManager;
	/**
	 * Music volume read in onStartCommand and put back when the worker reaches the end of the run.
	 */
	private int mOldVolume;

	/**
	 * Keeps the timeout thread looping; cleared when the run ends or the service is destroyed.
	 */
	private boolean isOutTimeing;

	/**
	 * Section and cycle the timeout thread last saw; a change in either resets its per-item
	 * bookkeeping.
	 */
	int cycleIndexOutTime = -1;
	private int msectionOutTime = -1;
	/**
	 * Multiplier for each section's cycle count, read from the run_rate extra; below 1 means a
	 * single cycle per section.
	 */
	private int run_rate = 1;
	// 结果监听，当结果确定后停止对应的item
	private ItemResultInterface mResultListener = new ResultUtils.ItemResultInterface() {

		// When any entry of the item's result map is finished, a background item is stopped by its
		// action after a 500 ms pause, a foreground item has its activity from ActivityMap closed
		// if one is registered, and the map is stored as the item's result so the worker's polling
		// sees it.
		@Override
		public void onResultChanged(int sectionIndex, int itemIndex, Map<Integer, Integer> result) {
			if (result != null) {
				for (Integer index : result.keySet()) {

					if (ITEM_RESULT_FINISH == result.get(index)) {
						int mSectIndex = ProcessData.getCurrentSectionIndex();
						ItemConfig itemConfig = ItemDataMap.getCurrentSectionMap(sectionIndex).get(itemIndex);
						Log.d(TAG, "mResultListener action = " + itemConfig.action + "mSectIndex = " + mSectIndex);
						if (!itemConfig.isForeGround) {
							Intent intent = new Intent();
							intent.setAction(itemConfig.action);
							intent.setPackage(RunInHelper.getAppContext().getPackageName());
							RunInHelper.ThreadSleep(500);
							CycleControlService.this.context.stopService(intent);
						} else {
							if (ActivityMap.get(itemConfig.action) != null)
								ActivityMap.get(itemConfig.action).finish();
						}
						ItemDataMap.setItemMapResult(sectionIndex, itemIndex, result);
					}
				}
			}
		}
	};

	// 判断是否前面的item都测试完成
	private boolean isItemBeforeFinished(Map<Integer, ItemConfig> map, int index) {
		// True only when every item with an index below index is finished; with index 0 nothing is
		// checked and the answer is true.
		for (int i = 0; i < index; i++) {

			if (!isItemFinished(map.get(i), i)) {
				return false;
			}
		}
		return true;
	}

	// 判断是否前面的前台item都测试完成
	private boolean foregroundIsFinished(Map<Integer, ItemConfig> map, int index) {
		// Background items are skipped, so a foreground item waits only for earlier foreground
		// items; each index below index is expected to have a config.
		for (int i = 0; i < index; i++) {
			if (map.get(i).isForeGround) {
				if (!isItemFinished(map.get(i), i)) {
					return false;
				}
			}
		}
		return true;
	}

	// 判断item是否测试完成
	private boolean isItemFinished(ItemConfig itemConfig, int index) {
		// A destroyed service reports finished so waits end; a missing config reports not
		// finished; a null result counts as finished; otherwise any entry equal to
		// ITEM_RESULT_FINISH means finished.
		boolean testover = false;
		if (isDestroy)
			return true;
		if (itemConfig == null) {
			Log.e(TAG, "isItemFinished error index = " + index);
			return testover;
		}
		Map<Integer, Integer> temp = itemConfig.result;
		if (temp == null) {
			return true;
		}
		for (Integer index1 : temp.keySet()) {
			if (ITEM_RESULT_FINISH == temp.get(index1)) {
				testover = true;
				break;
			}
		}
		return testover;
	}

	// 判断item是否已开始测试
	private boolean isItemStarted(ItemConfig itemConfig, int index) {
		Log.d(TAG, "isItemStarted start");
		int size;
		// Reads entries by keys 0 to size-1, so keys are expected to be numbered from 0; any
		// nonzero entry means started, as an entry like startTestItem's 0 → 1 would.
		boolean testover = false;
		if (itemConfig == null) {
			Log.e(TAG, "isItemStarted error index = " + index);
			return testover;
		}

		Log.d(TAG, "isItemStarted itemConfig.action = " + itemConfig.action);
		if (itemConfig.result == null) {
			return testover;
		}
		size = itemConfig.result.size();
		for (int i = 0; i < size; i++) {
			int state = itemConfig.result.get(i);
			if (0 != state) {
				testover = true;
				break;
			}
		}
		return testover;
	}

	public CycleControlService() {
		super();
		// Built here, and again after a finished run, but started only in onStartCommand, so the
		// test runs on this thread, not the main thread.
		mMainCycleThread = new Thread(mMainCycleRunnable = new Runnable() {
			// Before each section it stops if an important item has failed and closes a live
			// default activity, then runs all the section's cycles; afterwards it saves the next
			// section with cycle and item reset to 0. When the loop ends it stops the battery
			// service, writes the over state, restores volume, opens the report activity and
			// records the finish time.
			public void run() {
				Log.d(TAG, "mMainCycleThread start");
				ProcessData.setIsRunInTesting(true);
				// Set before setOutTime so the timeout thread's loop condition holds when it
				// starts.
				isOutTimeing = true;
				setOutTime();
				// Names of items whose failure ends the run, checked before every section.
				List<String> item_list = ItemDataMap.getverifyConfigmap();
				int macSectionSize = ItemDataMap.getMaxSectionIndex();
				int mSectionIndex = ProcessData.getCurrentSectionIndex();
				while (mSectionIndex < macSectionSize) {
					if (!checkImportantResult(item_list)) {
						Log.e(TAG, "checkImportantResult is false, runin test stop");
						RunInHelper.ThreadSleep(500);
						break;
					}
					mSectionIndex = ProcessData.getCurrentSectionIndex();
					Log.d(TAG, "mSectionIndex = " + mSectionIndex);

					if (mSectionIndex >= ItemDataMap.getMaxSectionIndex()) {
						Log.e(TAG, "mSectionIndex out of index num");
						break;
					}
					// Returning here skips the end-of-run steps below, so no report activity
					// opens.
					if (!ProcessData.getIsRunInTesting()) {
						Log.e(TAG, "isThreadRunning 2 = false");
						return;
					}

					// A default item activity left open is closed and given 500 ms before the
					// section starts.
					if (DefaultItemActivity.islive) {
						DefaultItemActivity.main.finish();
						RunInHelper.ThreadSleep(500);
					}
					setItemCycle(mSectionIndex);
					if (isDestroy)
						break;
					// A run stopped inside the section keeps its saved position.
					if (!ProcessData.getIsRunInTesting())
						return;
					ProcessData.setCurrentSectionIndex(mSectionIndex + 1);
					ProcessData.setCurrentCycleIndex(0);
					ProcessData.setCurrentItemIndex(0);
					mSectionIndex++;
				}

				RunInHelper.ThreadSleep(500);
				RunInHelper.stopBatteryService(context);
				// 更新runin结束时间
				// 恢复音量
				FileUtils.saveStateReport("over");
				isOutTimeing = false;
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOldVolume, 0);
				Log.d(TAG, "end while enter report activity");
				ProcessData.setIsRunInTesting(false);
				Intent myintent = new Intent();
				myintent.setClass(RunInHelper.getAppContext(), TestReportActivity.class);
				myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				CycleControlService.this.startActivity(myintent);

				ProcessData.setIsRunInTestFinish(true);
				ProcessData.setRunInFinishedTime(System.currentTimeMillis() / 1000);

			}

		});

	}

	/**
	 * The run may go on only when no listed item has a nonzero fail count. Example: list [a, b]
	 * with a at fail 0 and b at fail 2 collects b and returns false.
	 */
	private boolean checkImportantResult(List<String> item_list) {
		List<String> execute_item = new ArrayList<String>();
		ItemBaseActivity.runinReportMap.forEach((com, report) -> {
			if (item_list.contains(com) && report.fail != 0) {
				execute_item.add(com);
			}
		});
		return execute_item.isEmpty();
	}

	/**
	 * Runs one section's cycles from the saved cycle index, each cycle running items from the
	 * saved item index. Example: a section test number of 3 with run_rate 2 gives 6 cycles;
	 * run_rate 0 gives 1.
	 */
	private void setItemCycle(int mSectIndex) {

		int currentCycleNum = ProcessData.getCurrentCycleIndex();
		int sectionTestNum = ItemDataMap.getSectionTestNum(mSectIndex);
		int maxIndex;
		if (run_rate < 1) {
			maxIndex = 1;
		} else {
			maxIndex = sectionTestNum * run_rate;
		}
		Log.d(TAG, "maxCycleNum = " + maxIndex);
		mCurrentSectionMap = ItemDataMap.getCurrentSectionMap(mSectIndex);
		while (currentCycleNum < maxIndex) {
			// Saved values are reread on every pass, so they, not the local counters, decide the
			// position; a resumed run continues from them.
			currentCycleNum = ProcessData.getCurrentCycleIndex();
			Log.d(TAG, "cycleIndex = " + currentCycleNum);
			if (currentCycleNum >= maxIndex) {
				Log.e(TAG, "cycleindex out of num");
				break;
			}
			Log.d(TAG, "check break");
			if (!ProcessData.getIsRunInTesting()) {
				Log.e(TAG, "isThreadRunning 3 = false");
				return;
			}

			Log.d(TAG, "ItemDataMap.mCurrentSectionMap.size():" + mCurrentSectionMap.size());
			int startItemIndex = ProcessData.getCurrentItemIndex();
			Log.d(TAG, "itemIndex1:" + startItemIndex);

			// An index past the map size is reset to 0; an index equal to the size runs no item in
			// this cycle.
			if (startItemIndex > mCurrentSectionMap.size()) {
				ProcessData.setCurrentItemIndex(0);
				startItemIndex = 0;
			}
			int mCurrentSectionMapSize = mCurrentSectionMap.size();
			for (int itemIndex = startItemIndex; itemIndex < mCurrentSectionMapSize; itemIndex++) {
				Log.d(TAG, "itemIndex = " + itemIndex);
				Log.d(TAG, "ItemDataMap.mCurrentSectionMap.size() = " + mCurrentSectionMap.size());
				// The saved index, not the loop counter, picks the item; saving itemIndex + 1
				// below keeps the two in step.
				itemIndex = ProcessData.getCurrentItemIndex();
				Log.d(TAG, "itemIndex = " + itemIndex);
				if (itemIndex >= mCurrentSectionMap.size()) {
					Log.e(TAG, "itemIndex out of num");
					break;
				}
				String itemNameString = mCurrentSectionMap.get(itemIndex).nameStr;
				Log.e(TAG, "cycleindex1 out of num");
				if (!ProcessData.getIsRunInTesting()) {
					Log.e(TAG, "isThreadRunning 3 = false");
					return;
				}
				ItemConfig itemConfig = mCurrentSectionMap.get(itemIndex);
				Log.d(TAG, "mItemConfig = " + itemConfig.action);

				// Clearing the result makes the item count as finished until it reports, since
				// isItemFinished treats null as finished.
				itemConfig.result = null;
				// A run-alone item waits for all earlier items, starts only if it has not started,
				// then blocks until it finishes; an autoreboot item is not waited for.
				if (itemConfig.isRunAlone) {
					// 前面所有item 都完成
					waitFinish(mCurrentSectionMap, itemIndex, 1);
					if (!isItemStarted(itemConfig, itemIndex)) {
						Log.d(TAG, "start test item");
						if (isDestroy)
							break;
						startTestItem(mCurrentSectionMap.get(itemIndex), itemNameString, mSectIndex, itemIndex, currentCycleNum);
					}

					if (!itemConfig.action.equalsIgnoreCase("com.factory.runintestii.autoreboot"))
						while (!isItemFinished(itemConfig, itemIndex)) {
							RunInHelper.ThreadSleep(500);
						}
				} else {
					// Other items start without waiting for their own finish, a foreground one
					// first waiting for earlier foreground items; after the last item, every item
					// must finish before the loop goes on.
					if (itemConfig.isForeGround) {
						waitFinish(mCurrentSectionMap, itemIndex, 2);
					}
					if (isDestroy) {
						break;
					}
					startTestItem(mCurrentSectionMap.get(itemIndex), itemNameString, mSectIndex, itemIndex, currentCycleNum);
					RunInHelper.ThreadSleep(500);
					if (itemIndex == mCurrentSectionMapSize - 1) {
						waitFinish(mCurrentSectionMap, itemIndex + 1, 1);

					}
				}
				ProcessData.setCurrentItemIndex(itemIndex + 1);

				Log.d(TAG, "one item test finish itemIndex = " + (itemIndex + 1));

				// After an autoreboot item the position is saved, moving to the next cycle when it
				// was the last item, and the worker then sleeps until the service is destroyed, so
				// no later item starts in this process.
				if (mCurrentSectionMap.get(itemIndex).action.equals("com.factory.runintestii.autoreboot")) {
					Log.d(TAG, "reboot wait sleep start");
					ProcessData.setCurrentSectionIndex(mSectIndex);
					if (itemIndex == mCurrentSectionMap.size() - 1) {
						ProcessData.setCurrentCycleIndex(currentCycleNum + 1);
						ProcessData.setCurrentItemIndex(0);
						Log.d(TAG, "last reboot CurrentCycleIndex:" + ProcessData.getCurrentCycleIndex());
					}
					while (true) {
						RunInHelper.ThreadSleep(mCurrentSectionMap.size() * 500L);
						if (isDestroy)
							break;
					}
				}

				else {
					// The pause between items grows with section size: 4 items give 2 seconds.
					RunInHelper.ThreadSleep(mCurrentSectionMap.size() * 500L);
				}

				if (isDestroy)
					break;
			}

			if (isDestroy)
				break;
			Log.d(TAG, "one cycle test finish cycleIndex = " + (currentCycleNum + 1));
			ProcessData.setCurrentCycleIndex(currentCycleNum + 1);
			ProcessData.setCurrentItemIndex(0);

			// The cycle counts as done only once every item in the section has finished.
			while (true) {
				if (isItemBeforeFinished(mCurrentSectionMap, mCurrentSectionMapSize))
					break;
				RunInHelper.ThreadSleep(500);
				if (isDestroy)
					break;
			}

		}

	}

	/**
	 * Per-item flag (timed out or finished) and start tick for the timeout thread, rebuilt
	 * whenever section or cycle changes.
	 */
	Map<Integer, Boolean> mapOutTimeTest = null;
	Map<Integer, Integer> mapOutTimes = null;
	private Map<Integer, ItemDataMap.ItemConfig> mCurrentSectionMapOutTime = null;

	// 超时判断
	private void setOutTime() {
		// Each tick of about 2 seconds it tracks items 0 up to the last started index. A newly
		// seen item records the current tick as its start; a flagged item has its start moved to
		// the current tick each time, so it never times out. An unflagged item whose result has an
		// entry other than finish, and whose elapsed time reaches its budget, gets a fail and a
		// finish result written once and is then flagged.
		new Thread(new Runnable() {
			public void run() {
				int outTime = 0;
				while (isOutTimeing) {
					RunInHelper.ThreadSleep(2000);
					int tempIndex = CurrentIndex;
					if ((msectionOutTime != CurrentSection) || (cycleIndexOutTime != CurrentCycleIndex)) {
						if (CurrentSection > -1) {
							mapOutTimeTest = null;
							mapOutTimeTest = new HashMap<Integer, Boolean>();
							mapOutTimes = new HashMap<Integer, Integer>();
							mCurrentSectionMapOutTime = ItemDataMap.getCurrentSectionMap(CurrentSection);
							Log.d(TAG, "time out creart mapouttimes");
						}
					}
					msectionOutTime = CurrentSection;
					cycleIndexOutTime = CurrentCycleIndex;

					if (msectionOutTime > -1 && tempIndex > -1 && mCurrentSectionMapOutTime != null) {
						for (int i = 0; i <= tempIndex; i++) {
							if (mapOutTimeTest == null) {
								mapOutTimeTest.put(i, false);
								mapOutTimes.put(i, outTime);
							} else {
								if (mapOutTimeTest.get(i) == null) {
									mapOutTimeTest.put(i, false);
									mapOutTimes.put(i, outTime);
								}

								if (mapOutTimeTest.get(i)) {
									mapOutTimes.put(i, outTime);
								}

							}
						}

						for (Integer index : mapOutTimeTest.keySet()) {
							ItemConfig itemConfig = mCurrentSectionMapOutTime.get(index);
							if (itemConfig == null) {
								Log.d(TAG, "mCurrentSectionMapOutTime get index: " + index + " itemConfig == null");
								// A missing config ends this pass over the items.
								break;
							}
							// An empty one-cycle time is read as 1.
							String cycleTimeStr = itemConfig.parameOneCycleTime.trim();
							if (cycleTimeStr.equalsIgnoreCase(""))
								cycleTimeStr = "1";

							int cycleTime = Integer.parseInt(cycleTimeStr);
							int testCycleNumber = itemConfig.paramOneCycle;
							// Budget in seconds is 1.5 times (30000 + cycle time) per cycle: with
							// cycle time 1 and 2 cycles, 30001 × 2 × 1.5 = 90003, divided by 1000
							// gives 90, so the item times out after 45 ticks.
							long totaltime = (long) (((30000 + cycleTime) * testCycleNumber) * 1.5);
							totaltime = totaltime / 1000;
							Map<Integer, Integer> result = itemConfig.result;
							String itemname = itemConfig.nameStr;
							// Ticks since the item's start tick; ticks are about 2 seconds apart,
							// hence the doubling below.
							long currentTime = outTime - mapOutTimes.get(index);
							// 结果未产生且完成时间大于预期时间 报超时
							if (result != null)
								for (Integer index1 : result.keySet()) {
									if (ITEM_RESULT_FINISH != result.get(index1) && currentTime * 2 >= totaltime) {
										if (!mapOutTimeTest.get(index)) {
											Log.d(TAG, " item is TimeOut itemname: " + itemname);
											Map<Integer, Integer> map = new HashMap<>();
											// Each timeout report takes two counter keys from
											// 200 on: the failure, then the finish.
											map.put(TimeOutFailNum++, ITEM_RESULT_FAIL);
											map.put(TimeOutFailNum++, ITEM_RESULT_FINISH);
											FileUtils.setItemResult(map, msectionOutTime, index, itemname, context);
											mapOutTimeTest.put(index, true);
										}
										break;
									} else if (ITEM_RESULT_FINISH == result.get(index1)) {
										mapOutTimeTest.put(index, true);
										break;
									}
									if (isDestroy)
										break;
								}

						}
					}

					outTime++;
				}
			}
		}).start();
	}

	/**
	 * Clears the item's result, records 0 → 1 as its starting result, and starts it with an intent
	 * carrying cycle count, cycle time and parameter. A foreground item starts as an activity; a
	 * background one starts as a service, with the activity also started first when no default
	 * item activity is live. The position is then published for the timeout thread and the start
	 * time saved.
	 */
	private void startTestItem(ItemConfig itemConfig, String itemNameString, int section, int item, int cycle) {
		Log.d(TAG, "itemConfig action = " + itemConfig.action);
		// 清理result
		ItemConfig config = ItemDataMap.getCurrentSectionMap(section).get(item);
		config.result = null;
		resultMap.put(0, 1);
		ItemDataMap.setItemMapResult(section, item, resultMap);

		Intent intent = RunInHelper.getItemControlIntent(itemNameString, section, item, itemConfig.action);

		// 增加cycle 参数发送给item
		intent.putExtra("cycnum", itemConfig.paramOneCycle);
		intent.putExtra("cyconetime", itemConfig.parameOneCycleTime);
		intent.putExtra("parameter", itemConfig.parameter);

		if (itemConfig.isForeGround) {
			this.startActivity(intent);
		} else {
			if (!DefaultItemActivity.islive) {
				this.startActivity(intent);
				Log.d(TAG, "start Activity : " + itemNameString);
				RunInHelper.ThreadSleep(500);
			}
			this.startService(intent);
		}

		CurrentSection = section;
		CurrentIndex = item;
		CurrentCycleIndex = cycle;
		FileUtils.saveTestTime(itemNameString + "start:" + ResultUtils.getCurrentTime());

	}

	/**
	 * Polls every 500 ms until the condition chosen by type holds: 0 waits for the item at index,
	 * 1 for every item before index, 2 for every foreground item before index. With type 1,
	 * passing the map size as index waits for the whole section.
	 */
	private void waitFinish(Map<Integer, ItemConfig> map, int index, int type) {
		switch (type) {
		case 0: // 单个item 测试完成
			ItemConfig itemConfig = map.get(index);
			itemConfig.result = null;
			while (true) {
				if (isItemFinished(itemConfig, index))
					break;
				RunInHelper.ThreadSleep(500);
			}
			break;

		case 1: // 之前全部item 测试完成
			while (true) {
				if (isItemBeforeFinished(map, index))
					break;
				RunInHelper.ThreadSleep(500);
			}
			break;
		case 2: // 之前的前台item 全部测试完成
			while (true) {
				if (foregroundIsFinished(map, index))
					break;
				RunInHelper.ThreadSleep(500);
			}
			break;

		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		isDestroy = true;
		isOutTimeing = false;
		ResultUtils.stopItemResultListener();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		// Volume is captured on each start command and restored by the worker at the end of the
		// run.
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mOldVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Without an intent the previous run_rate stays.
		if (intent != null) {
			run_rate = intent.getIntExtra("run_rate", 1);
			Log.d(TAG, "rate:" + run_rate);
		}
		main = this;
		RunInHelper.setAppContext(this);
		// A run that has ended leaves a thread that cannot start again; the next run gets a new one.
		if (mMainCycleThread != null && mMainCycleThread.getState() == Thread.State.TERMINATED)
			mMainCycleThread = new Thread(mMainCycleRunnable);
		// A thread still running means a run is active; instead of a second run, isDestroy is set,
		// which makes the active run's loops leave.
		if (mMainCycleThread != null && !mMainCycleThread.isAlive()) {
			mMainCycleThread.start();
		} else {
			isDestroy = true;
		}
		// The listener is what stops finished items and stores their results for the worker's
		// polling.
		ResultUtils.setItemResultListener(mResultListener);
		this.context = this;
		setActivityMap();

		return super.onStartCommand(intent, flags, startId);
	}

	private Map<String, Activity> ActivityMap;

	/**
	 * Maps a foreground item's action to the activity held in that class's baseMainActiviy field
	 * at call time; the listener finishes the mapped activity when the item ends. Built on each
	 * start command, so an activity created later is not in the map.
	 */
	public void setActivityMap() {

		ActivityMap = new HashMap<>();
		ActivityMap.put("com.factory.runintestii.submic", SubMicTest.baseMainActiviy);
		ActivityMap.put("com.factory.runintestii.mainmic", MainMicTest.baseMainActiviy);
		ActivityMap.put("com.factory.runintestii.gpu", GpuActivity.baseMainActiviy);
		ActivityMap.put("com.factory.runintestii.videotest", VideoTestActivity.baseMainActiviy);
		ActivityMap.put("com.factory.runintestii.lcdcolor", LcdTestActivity.baseMainActiviy);
		ActivityMap.put("com.factory.runintestii.burstshottest", BurstShotTest.baseMainActiviy);
		ActivityMap.put("com.factory.runintestii.camera1repeat", Camera1RepeatTest.baseMainActiviy);
		ActivityMap.put("com.factory.runintestii.cameratest", CameraTest.baseMainActiviy);
		ActivityMap.put("com.factory.runintestii.test2dand3dactivity", Test2DAnd3DActivity.baseMainActiviy);
		ActivityMap.put("com.factory.runintestii.camera_mainback", Camera_MainBack.baseMainActiviy);
		ActivityMap.put("com.factory.runintestii.camera_mainfront", Camera_MainFront.baseMainActiviy);
		ActivityMap.put("com.factory.runintestii.camera_subback", Camera_SubBack.baseMainActiviy);
		ActivityMap.put("com.factory.runintestii.vedio_mainback", Camera_Vedio_MainBack.baseMainActiviy);
		ActivityMap.put("com.factory.runintestii.vedio_mainfront", Camera_SubBack.baseMainActiviy);
	}

}
