/*
 * Shows a portrait, always-on test screen that lists progress messages pushed to it through a
 * shared static MessageListener. onCreate sets up the window, publishes the instance through
 * static fields and creates the listener if there is none yet. onResume registers the callback
 * that routes each incoming string: CPU-usage and battery-temperature messages go to their own
 * text views, and every other message goes into a short list drawn by the inner adapter. A fixed
 * volume-key sequence is the only way out; it stops the test services and the process.
 */
package com.factory.runintestii.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.factory.runintestii.R;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.RunInTestII;
import com.factory.runintestii.item.software.CpuService;
import com.factory.runintestii.utils.Log;
import com.factory.runintestii.utils.MessageListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DefaultItemActivity extends Activity {
	
	/**
	 * Set to true and this in onCreate; only islive is reset, in onDestroy, so main keeps pointing
	 * at the last created instance.
	 */
	public static Boolean islive = false;
	public static DefaultItemActivity main = null;
	/**
	 * Created once by the first onCreate and then kept across instances, so senders such as
	 * ItemBackgroundService reach whichever screen registered last.
	 */
	public static MessageListener messageListener = null;
	
	private TextView mDefaultTitleView;
	private Context context;
	private List mList;
	private BaseAdapter adapter;
	private ListView listView;
	private StringBuilder message;
	private int exitkey = 0;
	private TextView CpuUsedTextView = null;
	private TextView CpuTempTextView = null;
	private TextView BatteryTempTextView = null;
	private TextView BatteryLevel = null;
	private LinearLayout default_view_ll = null;

	private void initParamAndView() {
		setContentView(R.layout.default_item_activity);
		mDefaultTitleView = (TextView) findViewById(R.id.default_title_view);

		// Without the extra the index is -1, so the title from the layout is kept; 0 to 3 pick a
		// named title and any other value shows "test".
		int section = getIntent().getIntExtra("current_section_index", -1);
		String title;
		switch (section) {
		case 0:
			title = "reboot";
			break;
		case 1:
			title = "software";
			break;
		case 2:
			title = "camera";
			break;
		case 3:
			title = "other";
			break;
		default:
			title = "test";
			break;
		}

		if(section > -1) {
			mDefaultTitleView.setText(title);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Window window = this.getWindow();
		if (window == null) {
			Log.e("DefaultItemActivity", "getwindow is null");
		}

		// The layout must be set here, before the findViewById calls below and in initView, or
		// they would return null.
		initParamAndView();

		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.item_title);
		this.context = this;
		islive = true;
		main = this;
		if (messageListener == null) {
			messageListener = new MessageListener();
		}
		mList = new ArrayList();
		listView = (ListView) findViewById(R.id.ListView01);
        listView.setKeepScreenOn(true);
		// The adapter stores this same list object, so the callback's changes to mList appear
		// after notifyDataSetChanged without copying.
		adapter = new mBaseAdapter(context, mList);
		listView.setAdapter(adapter);

		initView();
		isShow_Text = true;
	}

	
	@Override
	protected void onDestroy() {
		islive = false;
		isShow_Text = false;
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.i("DefaultItemActivity", "onKeyDown:" + keyCode);
		// Home and back are consumed so the operator can't leave the test, and the volume keys are
		// consumed as well; only other keys return false and get default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME: // home
			return true;
		case KeyEvent.KEYCODE_BACK: // back
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// exitkey counts progress through the exit sequence Up, Down, Up, Up, Down, Down, Up;
			// Down advances only from steps 1, 4 and 5, and any wrong key resets the count to 0.
			if (exitkey == 1 || exitkey == 4 || exitkey == 5)
				exitkey++;
			else
				exitkey = 0;
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:

			if (exitkey == 0 || exitkey == 2 || exitkey == 3 || exitkey == 6) {
				// Step 6 plus Up completes the sequence: the cycle and battery services are
				// stopped and the process is killed before either activity is finished.
				if (exitkey == 6) {
					Log.d("test_finish", "exitkey finish");
					RunInHelper.StopCycleService(RunInHelper.getAppContext());
					RunInHelper.stopBatteryService(RunInHelper.getAppContext());
					RunInHelper.killMyPid();
					RunInTestII.RunInTestIIActiviy.finish();
					this.finish();
					return true;
				} 
				exitkey++;
				return true;
			} else
				exitkey = 0;

			return true;
		default:
			break;
		}
		return false;
	}

	private boolean isShow_Text = false ;
    
	private void initView() {

		default_view_ll  = (LinearLayout) this.findViewById(R.id.ll);
		CpuUsedTextView = (TextView) this.findViewById(R.id.CpuUsedTextView);
		BatteryTempTextView = (TextView) this.findViewById(R.id.BatteryTempTextView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		  
		// The callback runs whatever string the service's handler delivers, and the cast below
		// requires it to be a String.
		messageListener.registerCallback(new MessageListener.UIUpdataCallback() {
					
					@Override
					public void onCallBack(Object data) {
				        String mData = (String) data;
						
						// This test is separate from the chain below, so a "CPU Finish" message is
						// also routed through that chain after the CPU view is cleared.
						if (mData.equalsIgnoreCase("CPU Finish")) {
							CpuUsedTextView.setText("");
						}

						// The CPU usage line gets the current CPU temperature from CpuService
						// appended on a second line.
						if (mData.contains(DefaultItemActivity.this.getString(R.string.cpu_use_rate))) {
							CpuUsedTextView.setText(mData + ";" + '\n' + DefaultItemActivity.this.getString(R.string.cpu_temp)+CpuService.getCpuTemp()+"℃ ");
							
					    }else if(mData.contains(DefaultItemActivity.this.getString(R.string.battery_temp))) {
					    	BatteryTempTextView.setText(mData);
					    	
					    } else {
							// Trace: with 4 entries, adding a fifth makes 5, which is above 4, so
							// the oldest is removed and 4 remain; the list never shows more than 4
							// after an update.
							mList.add(mData);
							message = new StringBuilder();
							Iterator it = mList.iterator();
							while (it.hasNext()) {
								message.append(it.next()).append("\n");
							}
							if (mList.size() > 4) { // 当接受信息超过5条时把第一条删除
								mList.remove(0);
							}
							adapter.notifyDataSetChanged();
					    }
				}

			});
		
	}

	public class mBaseAdapter extends BaseAdapter {
		private LayoutInflater inflater; // 加载布局资源
		private List<String> data; // 试验记录的数据

		public mBaseAdapter(Context context, List<String> list) {
			inflater = LayoutInflater.from(context);
			setData(list);
		}

		/**
		 * Keeps the caller's list object itself, so later edits to it change what the adapter
		 * shows.
		 */
		private void setData(List<String> list) { // 附加数据资源，若无则新建
			if (list == null) {
				data = new ArrayList();
			} else {
				data = list;
			}
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row is reused, so each branch below must set both the colour and the size
			// or the previous row's style would remain.
			if (view == null) {
				view = inflater.inflate(R.layout.listview_item, null);
			}
			TextView tv = (TextView) view
					.findViewById(R.id.state_textview_info);
			String str = data.get(position);
			// Checks run in order, so a string containing both "Fail" and "Finish" is drawn red at
			// size 30.
			if (str.contains("Fail")) {
				tv.setTextColor(Color.RED);
				tv.setTextSize(30.0f);
			} else if (str.contains("Success")) {
				tv.setTextColor(Color.BLUE);
				tv.setTextSize(30.0f);
			} else if (str.contains("Finish")) {
				tv.setTextColor(Color.GREEN);
				tv.setTextSize(35.0f);
			} else {
				tv.setTextColor(Color.BLACK);
				tv.setTextSize(20.0f);
			}
			tv.setText(str);
			return view;
		}
	}
	
}
