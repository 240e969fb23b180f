/*
 * Lets a user view and edit the items of four JSON test configuration files kept in the app's
 * private runintestii_config folder, with a spinner to choose the file. JsonToMap parses the
 * chosen file's itemConfig array into a map of Item_ListView rows keyed by position. setAdapter
 * and getData turn that map into list rows, and default_map points at the map of the file being
 * edited. Clicking a row expands it and makes its item onclick_item; the row's spinners and text
 * watchers then change that item in place. The context menu inserts or deletes rows by shifting
 * keys, and Save or a result from Item_SetingActivity writes the map back through MapToJson.
 */
package com.factory.runintestii.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.factory.runintestii.R;

/**
 * Acts as its own listener for long clicks on the list and for selections on every spinner, and
 * tells the spinners apart by view id in onItemSelected.
 */
public class ItemConfig_test extends Activity implements OnItemLongClickListener,OnItemSelectedListener{
	private LinearLayout ll_itemconfig;
	private Button bt_save, bt_set;
	private ListView listView;
	private Context context;
	private MyAdapter adapter;
	private Spinner spiner_config;

	// maps to save the list data
	private Map<Integer, Item_ListView> reboot_map = null;
	private Map<Integer, Item_ListView> software_map = null;
	private Map<Integer, Item_ListView> camera_map = null;
	private Map<Integer, Item_ListView> other_map = null;
	/**
	 * default_map refers to whichever of the four maps belongs to mConfigName, so edits through it
	 * change that map directly. Rows are keyed 0 to n-1 with no gaps, which getData, MapToJson and
	 * the Add and Dele shifts all rely on.
	 */
	private Map<Integer, Item_ListView> default_map = null;
	private Map<Integer, Boolean> expand_map = null;// ListView item if expand
	/**
	 * getView fills these with the expanded row's EditTexts, keyed by row position.
	 */
	private Map<Integer, EditText> edtime_map, ednum_map;
	/**
	 * Holds the CommonConfig values keyed by array index. MapToJson pairs keys 0 to 3 with
	 * rebootCycleNum, softwareCycleNum, cameraCycleNum and otherCycleNum, in that order.
	 */
	private Map<Integer, Integer> commentconfig_map=null;
	
	/**
	 * position_onclick is the key of the expanded row, or -1 when none is chosen, as at start and
	 * after each file switch. num_view counts how often getView has reloaded the editors since the
	 * last click.
	 */
	private int position_onclick = -1, num_view;

	private int initialCount = 1;
	private boolean isShow = false;
	private String mAction = "";
	private AdapterView.OnItemSelectedListener mListener;
	private String mConfigName = "RebootConfig.json";
	private boolean isExpand = false;
	private String action = "";
	/**
	 * Copies of the expanded item's flags, read from onclick_item each time getView refreshes that
	 * row.
	 */
	private boolean support = false, alone = false, isback = false;
	private int mItem_CycNum = 1;

	private Item_ListView item;
	
	private String mItem_OneCycTiem = "";

	/**
	 * getView takes this straight from default_map, so setters on it change the map's own entry;
	 * the watchers and the spinner listener all write into it.
	 */
	private Item_ListView onclick_item = new Item_ListView();
	/**
	 * Set to the newest instance in onCreate.
	 */
	public static ItemConfig_test mItemConfig_test;

	/**
	 * The row last long-pressed. onContextItemSelected adds after it or deletes it.
	 */
	private int menu_position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_config);
		context = this;
		mItemConfig_test=this;
		initView();
		// mListener is set after initView. The spinners only receive it in getView, which runs
		// when the list is laid out after onCreate returns.
		mListener = this;

	}

	/**
	 * Builds the maps, the file spinner and the buttons, then loads RebootConfig.json into
	 * reboot_map. default_map must point at reboot_map before JsonToMap runs, because a missing
	 * file puts its empty row into default_map.
	 */
	private void initView() {
		reboot_map = new HashMap<Integer, Item_ListView>();
		software_map = new HashMap<Integer, Item_ListView>();
		camera_map = new HashMap<Integer, Item_ListView>();
		other_map = new HashMap<Integer, Item_ListView>();
		expand_map = new HashMap<Integer, Boolean>();
		edtime_map = new HashMap<Integer, EditText>();
		ednum_map = new HashMap<Integer, EditText>();
		
		commentconfig_map=  new HashMap<Integer, Integer>();
		
		ll_itemconfig = (LinearLayout) findViewById(R.id.ll_itemconfig);
		ll_itemconfig.setBackgroundColor(Color.parseColor("#E0FFFF"));
		listView = (ListView) findViewById(R.id.Rebootconfig_listview);

		bt_save = (Button) findViewById(R.id.rb_bt_save);
		bt_set = (Button) findViewById(R.id.rb_bt_config);
		// Only OtherConfig.json carries CommonConfig values, so onItemSelected enables the button
		// that edits them only when that file is chosen.
		bt_set.setEnabled(false);
		spiner_config = (Spinner) findViewById(R.id.spinner_index);
		String[] spiners = getResources().getStringArray(R.array.config_index);
		ArrayAdapter<String> arr_adapter = new ArrayAdapter<String>(this,
				R.layout.spinner_style, R.id.text1, spiners);
		arr_adapter.setDropDownViewResource(R.layout.spinner_dropdown_style);
		spiner_config.setAdapter(arr_adapter);
		spiner_config.setOnItemSelectedListener(this);

		default_map = reboot_map;

		try {
			JsonToMap(mConfigName, reboot_map);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Rows 0 to 29 start collapsed. getView also treats any key without an entry as collapsed.
		for (int i = 0; i < 30; i++) {
			expand_map.put(i, false);
		}

		bt_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// With a row expanded, the last values typed into the time and count fields go
				// into its item before saving. The name branches below assign the per-file map the
				// same object default_map already refers to.
				if(position_onclick>-1)
				{
				onclick_item.setTimeOneCycle(cyctime);
				onclick_item.setCycleNum(cycnum);
				default_map.put(position_onclick, onclick_item);
				String name = mConfigName;
				if (name.equals("RebootConfig.json")) {
					reboot_map = default_map;
				} else if (name
						.equals("SoftwareConfig.json")) {
					software_map = default_map;
				} else if (name
						.equals("CameraConfig.json")) {
					camera_map = default_map;
				} else if (name
						.equals("OtherConfig.json")) {
					other_map = default_map;
				}
				}
				// Writes every row of the current file, then collapses all rows so none stays open
				// after the write.
				try {
					MapToJson(default_map);
					for (int i = 0; i < 30; i++) {
						expand_map.put(i, false);
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		bt_set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// The CommonConfig values travel to Item_SetingActivity inside a serializable
				// Item_ListView under comment_map. Request code 1 comes back to onActivityResult,
				// which saves the edited values.
				Item_ListView item_listview=new Item_ListView();
				item_listview.setMap(commentconfig_map);
				Intent intent = new Intent(ItemConfig_test.this,
						Item_SetingActivity.class);
				intent.putExtra("comment_map", item_listview);
				startActivityForResult(intent, 1);

			}
		});

		// A long click first stores the row in menu_position and lets the press through, so this
		// menu opens. Ids 0 and 1 choose the Add and Dele branches of onContextItemSelected.
		listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
				menu.add(0, 0, 0, "Add");
				menu.add(0, 1, 0, "Dele");

			}
		});

	}

	/**
	 * Reads the file named by mConfigName, not file_name; file_name only decides whether
	 * CommonConfig is read as well. Each itemConfig entry becomes an item at its array index in
	 * map. The list is then rebuilt from default_map, so callers pass default_map or the map it
	 * refers to.
	 */
	private void JsonToMap(String file_name, Map<Integer, Item_ListView> map)
			throws JSONException, IOException {
		String jsonpath = "/data/data/com.factory.runintestii/runintestii_config/"
				+ mConfigName;
		File file = new File(jsonpath);
		// A missing file gives one empty row at key 0, so the list still has a row to click.
		// Nothing is written until Save.
		if (!file.exists()) {
			Item_ListView item = new Item_ListView();
			default_map.put(0, item);
			setAdapter(default_map);
			return;
		}
		// Lines are joined with no separator and parsed as one JSON object.
		InputStream is = new FileInputStream(file);
		BufferedReader bfReader = new BufferedReader(new InputStreamReader(is));
		StringBuilder stringBuilder = new StringBuilder();

		String strReadLine = null;

		while ((strReadLine = bfReader.readLine()) != null) {
			stringBuilder.append(strReadLine);

		}

		JSONObject itemJsonObject = new JSONObject(stringBuilder.toString());
		JSONArray jsonArray = itemJsonObject.getJSONArray("itemConfig");
		for (int i = 0; i < jsonArray.length(); i++) {
			Item_ListView item = new Item_ListView();
			JSONObject obs = jsonArray.getJSONObject(i);
			// The opt getters give false, 0 or an empty string for a missing key instead of
			// throwing.
			boolean support = obs.optBoolean("Support");
			String action = obs.optString("Action");
			// strip the "com.factory.runintestii." prefix
			if (!action.equals(""))
				action = action.substring(24);
			Log.d("test111", action);
			boolean background = obs.optBoolean("IsForeGround");
			boolean runalone = obs.optBoolean("RunAlone");
			String name = obs.optString("Name").trim();
			int cycnum = obs.optInt("ParamOneCycle");
			String cyctime = obs.optString("ParameOneCycleTime");
			JSONObject parameter = obs.optJSONObject("Parameter");

			item.setAction(action);
			item.setSupport(support);
			item.setBackGround(background);
			item.setNameStr(name);
			item.setRunAlone(runalone);
			item.setCycleNum(cycnum);
			item.setTimeOneCycle(cyctime);
			item.setParameter(parameter.toString());

			// Keys follow array order, so list row i shows entry i of the file.
			map.put(i, item);
		}
		// Each CommonConfig entry's Config value is stored by its array index. Its Action text is
		// only logged.
		if(file_name.equalsIgnoreCase("OtherConfig.json"))
		{
			JSONArray commonJsonArray=itemJsonObject.getJSONArray("CommonConfig");
			for(int i=0;i<commonJsonArray.length();i++)
			{
				
            JSONObject obs = commonJsonArray.getJSONObject(i);
            
            String action= obs.optString("Action").trim();
            int config=obs.optInt("Config");
            
            com.factory.runintestii.utils.Log.d("ItemConfig_test", "commonconfig action = " + action
					+ ", param = " + config);
            
            commentconfig_map.put(i, config);
			
			}
			
		}
		setAdapter(default_map);
	}

	/**
	 * Rebuilds the file from keys 0 to size-1 of map and puts back the package prefix that
	 * JsonToMap removed from each action. Support, IsForeGround, RunAlone, cycle count and cycle
	 * time come from the item. Name and Parameter come from the DefaultConfigItemValue tables, so
	 * each save writes the Parameter from those tables rather than the item's.
	 */
	private void MapToJson(Map<Integer, Item_ListView> map)
			throws JSONException {
		JSONObject Rebootconfig = new JSONObject();
		JSONArray mArray = new JSONArray();

		// A key in this range that is missing from map would give a null item, which is why Add
		// and Dele keep the keys contiguous.
		for (int i = 0; i < map.size(); i++) {
			Item_ListView item = map.get(i);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("Action", "com.factory.runintestii."
					+ item.getAction());
			jsonObject.put("Support", item.isSupport());
			jsonObject.put("IsForeGround", item.isBackGround());
			jsonObject.put("RunAlone", item.isRunAlone());
			// Name and Parameter are written from the DefaultConfigItemValue tables at the position
			// of the row's action in ItemActionSection. A row whose action is not in that table
			// takes the row's index i, which must then stay inside those tables.
			int k = Arrays.asList(DefaultConfigItemValue.ItemActionSection).indexOf(item.getAction());
			if (k < 0)
				k = i;
			jsonObject.put("Name", DefaultConfigItemValue.ItemNameSection[k]);
			jsonObject.put("ParamOneCycle", item.getCycleNum());
			jsonObject.put("ParameOneCycleTime", item.getTimeOneCycle());

			jsonObject.put("Parameter",
					new JSONObject(DefaultConfigItemValue.ItemParamerSection[k]));
			mArray.put(jsonObject);
		}
		Rebootconfig.put("itemConfig", mArray);
		
		// CommonConfig is written once onActivityResult has set isOther, and always into
		// OtherConfig.json, which the loader reads it from.
		if((isOther||mConfigName.equalsIgnoreCase("OtherConfig.json"))&&Rebootconfig!=null)
		{
			// The four actions are written in a fixed order, each with Config taken from
			// commentconfig_map keys 0 to 3. JSONObject.put drops a null value, so a missing key
			// leaves that entry with only its Action.
			JSONArray jsonarray_comment=new JSONArray();
			List<String>actionList=new ArrayList<String>();
			actionList.add("rebootCycleNum");
			actionList.add("softwareCycleNum");
			actionList.add("cameraCycleNum");
			actionList.add("otherCycleNum");
			
			for(int i=0;i<actionList.size();i++)
			{
				JSONObject commonObj=new JSONObject();
				commonObj.put("Action", actionList.get(i));
				commonObj.put("Config", commentconfig_map.get(i));
				jsonarray_comment.put(commonObj);
				
			}
			
			Rebootconfig.put("CommonConfig", jsonarray_comment);
			
		}
		
		String json = Rebootconfig.toString();
		Log.i("test0", "json:" + json);
		FileWriter fw = null;
		BufferedWriter bw = null;
		File filePath = null;
		// This is the same path JsonToMap reads. Its folder is made on the first save. FileWriter
		// replaces the file's contents, and write errors are only logged.
		String jsonfatialpath = "/data/data/com.factory.runintestii/runintestii_config/"
				+ mConfigName;
		filePath = new File(jsonfatialpath);
		filePath.getParentFile().mkdirs();

		try {
			fw = new FileWriter(jsonfatialpath);
			bw = new BufferedWriter(fw);
			bw.write(json);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			// Closing bw also closes fw beneath it, so the second close only applies if bw was
			// never built.
			try {
				if (bw != null)
					bw.close();
				if (fw != null)
					fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Turns each row into the text "action  time  count" under the same key; for action "A", time
	 * "30" and count 5 this gives "A  30  5", and a null action shows as empty. An empty input
	 * adds one empty item at key 0 of default_map and one empty string, so a row is always shown.
	 * A null input returns null, which MyAdapter.setData replaces with an empty map.
	 */
	private Map<Integer, String> getData(Map<Integer, Item_ListView> mapItem) {

		Map<Integer, String> map = new HashMap<Integer, String>();

		if (mapItem == null)
			return null;
		Log.i("test01", "map1:" + mapItem);

		for (int i = 0; i < mapItem.size(); i++) {
			Item_ListView mItem_ListView = mapItem.get(i);
			String itemName = "";

			Log.i("test01", "map12:" + mItem_ListView);
			if (mItem_ListView.getAction() != null)
				itemName = mItem_ListView.getAction();
			String cycletime = mItem_ListView.getTimeOneCycle();
			int num = mItem_ListView.getCycleNum();

			map.put(i, itemName + "  " + mItem_ListView.getTimeOneCycle()
					+ "  " + mItem_ListView.getCycleNum());

		}
		if (mapItem.size() == 0) {
			Item_ListView item = new Item_ListView();
			default_map.put(0, item);
			map.put(0, "");
		}
		return map;
	}

	private void setAdapter(Map<Integer, Item_ListView> map) {

		// The adapter's map only sets the row count. getView fills each row from default_map, so
		// both maps must hold the same keys.
		adapter = new MyAdapter(this, getData(map));
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Before the expanded row changes, the item being edited is put back at its old
				// key.
				if(position_onclick>-1)
				{
					default_map.put(position_onclick, onclick_item);
					String name=mConfigName;
					if (name.equals("RebootConfig.json")) {
						reboot_map = default_map;
					} else if (name
							.equals("SoftwareConfig.json")) {
						software_map = default_map;
					} else if (name
							.equals("CameraConfig.json")) {
						camera_map = default_map;
					} else if (name
							.equals("OtherConfig.json")) {
						other_map = default_map;
					}
				}


				position_onclick = position;
				Log.d("test0120", "position:" + position_onclick + "");
				// Collapses every row, expands only the clicked one and resets num_view, so
				// getView loads this row's item into the editors.
				for (int i = 0; i < 30; i++) {
					expand_map.put(i, false);
				}

				expand_map.put(position_onclick, true);
				num_view = 0;

				adapter.notifyDataSetChanged();

			}
		});
	}

	/**
	 * Fills a row's five summary texts from map. A key with no item is also removed from the
	 * adapter's map, which lowers the next count, and the row's texts are blanked.
	 */
	private void setViewHoderData(ViewHolder holder, int postion,
			Map<Integer, Item_ListView> map) {
		Log.i("test01", "setview:" + map.get(postion));
		if (map.get(postion) != null) {
			String action = map.get(postion).getAction() + "";
			boolean support = map.get(postion).isSupport();
			boolean background = map.get(postion).isBackGround();
			boolean runalone = map.get(postion).isRunAlone();
			String cycletime = map.get(postion).getTimeOneCycle();
			int cyclenum = map.get(postion).getCycleNum();

			holder.list_textView.get(0).setText(action);
			holder.list_textView.get(1).setText(background + "");

			holder.list_textView.get(2).setText(runalone + "");
			holder.list_textView.get(3).setText(cycletime + "");
			holder.list_textView.get(4).setText(cyclenum + "");

			Log.i("test01", "action111:" + action);
		} else {
			adapter.adapter_data.remove(postion);
			holder.list_textView.get(0).setText("");
			holder.list_textView.get(1).setText("");

			holder.list_textView.get(2).setText("");
			holder.list_textView.get(3).setText("");
			holder.list_textView.get(4).setText("");
		}
	}

	/**
	 * The row count comes from adapter_data. What each row shows comes from default_map and the
	 * activity's fields.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Map<Integer, String> adapter_data;
		private Context context;

		public MyAdapter(Context context, Map<Integer, String> data) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			setData(data);

		}

		@Override
		public int getCount() {
			return adapter_data.size();
		}

		@Override
		public Object getItem(int postion) {
			Log.i("ItemConfig_test", postion + "00000");
			return adapter_data.get(postion);
		}

		@Override
		public long getItemId(int postion) {
			return postion;
		}

		/**
		 * A new view gets its four spinners with adapters and listeners and both text watchers,
		 * once; a recycled view reuses them through the ViewHolder tag. Every listener is shared
		 * by all rows and writes into onclick_item, whichever row's widget fired.
		 */
		@Override
		public View getView(int postion, View view, ViewGroup parent) {
			ViewHolder holder = null;
			
			Item_ListView mItem_ListView = new Item_ListView();
			String data = adapter_data.get(postion);
			if (view == null) {
				Log.i("testnihao", "000000000000000000000000000000000000000000000001");
				view = inflater.inflate(R.layout.item_config_list, null);

				holder = new ViewHolder();
				holder.list_textView = new ArrayList<TextView>();

				holder.list_textView.add((TextView) view.findViewById(R.id.tv_item_name));
				holder.list_textView.add((TextView) view.findViewById(R.id.tv_item_background));
				holder.list_textView.add((TextView) view.findViewById(R.id.tv_item_alone));
				holder.list_textView.add((TextView) view.findViewById(R.id.tv_item_time));
				holder.list_textView.add((TextView) view.findViewById(R.id.tv_item_num));

				holder.ll_itembt = (LinearLayout) view.findViewById(R.id.item_ll);
				holder.sAction = (Spinner) view.findViewById(R.id.spinner_action);
				holder.sSupport = (Spinner) view.findViewById(R.id.spinner_support);
				holder.sIsBack=(Spinner)view.findViewById(R.id.spinner_background);
				holder.sAlone=(Spinner)view.findViewById(R.id.spinner_runalone);
			
				String[] data_action = getResources().getStringArray(R.array.config_acttion);
				ArrayAdapter<String> arr_adapter_action = new ArrayAdapter<String>(
						context, R.layout.spinner_style, R.id.text1, data_action);
				arr_adapter_action
						.setDropDownViewResource(R.layout.spinner_dropdown_style);
				holder.sAction.setAdapter(arr_adapter_action);

				String[] data_support = getResources().getStringArray(
						R.array.config_boolean);
				ArrayAdapter<String> arr_adapter_support = new ArrayAdapter<String>(
						context, R.layout.spinner_style, R.id.text1,
						data_support);
				arr_adapter_support
						.setDropDownViewResource(R.layout.spinner_dropdown_style);

				holder.sSupport.setAdapter(arr_adapter_support);
				
				
				String[]data_runalone=getResources().getStringArray(R.array.config_runalone);
				ArrayAdapter<String>arr_adapter_runalong=new ArrayAdapter<String>(context, R.layout.spinner_style, R.id.text1, data_runalone);
				arr_adapter_runalong.setDropDownViewResource(R.layout.spinner_dropdown_style);
				holder.sAlone.setAdapter(arr_adapter_runalong);
				
				String[]data_background=getResources().getStringArray(R.array.config_background);
				ArrayAdapter<String>arr_adapter_background=new ArrayAdapter<String>(context, R.layout.spinner_style, R.id.text1, data_background);
				arr_adapter_background.setDropDownViewResource(R.layout.spinner_dropdown_style);
				holder.sIsBack.setAdapter(arr_adapter_background);

				
				// Each spinner reports to the activity's onItemSelected, which tells them apart by
				// view id.
				holder.sIsBack.setOnItemSelectedListener(mListener);
				holder.sAlone.setOnItemSelectedListener(mListener);
				holder.sAlone.setOnItemSelectedListener(mListener);
				holder.sSupport.setOnItemSelectedListener(mListener);
				holder.sAction.setOnItemSelectedListener(mListener);
				holder.edcycle = (EditText) view
						.findViewById(R.id.et_item_num);
				holder.edtime = (EditText) view
						.findViewById(R.id.et_item_time);
				holder.edtime.addTextChangedListener(watcher_time);
				holder.edcycle.addTextChangedListener(watcher_num);
				view.setTag(holder);

			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			// expand_map is filled for keys 0 to 29; a row of 30 or more has no entry and counts as
			// collapsed until it is clicked.
			if (Boolean.TRUE.equals(expand_map.get(postion))) {
				// Shows the expanded row's edit panel with the shake animation and a highlight
				// colour.
				holder.ll_itembt.setVisibility(View.VISIBLE);
				Animation shsh = AnimationUtils.loadAnimation(context,
						R.anim.scale_shake);
				holder.ll_itembt.setAnimation(shsh);
				holder.ll_itembt.setBackgroundColor(Color.parseColor("#F5DEB3"));

			}

			// Only the expanded row loads its item into the editors, and at most 1000 times
			// between clicks. setText and setSelection here fire the watchers and the spinner
			// listener, which write the same values back into onclick_item.
			if (Boolean.TRUE.equals(expand_map.get(postion)) && num_view < 1000) {
				// onclick_item becomes the very object stored in default_map.
				onclick_item = default_map.get(postion);
				
				if(onclick_item!=null)
				{
				action = onclick_item.getAction();
				Log.d("test11", action+"");
				
				support = onclick_item.isSupport();
				alone = onclick_item.isRunAlone();
				isback = onclick_item.isBackGround();
				mItem_CycNum = onclick_item.getCycleNum();
				mItem_OneCycTiem = onclick_item.getTimeOneCycle();
				Log.d("test0120", "v:" + postion + "");
				Log.i("testnihao","000000000000000000000000000000000000000000000001" + "action" + action + "positon:" + postion +
						"cycnum:" + mItem_CycNum + "suppor:" + support);

				// A recycled view may show another row's flags, so false is selected too.
				holder.sSupport.setSelection(support ? 1 : 0, true);
				holder.sAlone.setSelection(alone ? 1 : 0, true);
				holder.sIsBack.setSelection(isback ? 1 : 0, true);
				holder.edcycle.setText(mItem_CycNum + "");
				holder.edtime.setText(mItem_OneCycTiem);
				Log.d("testnihao","test:"+holder.edcycle.getText().toString());
				
				// Moves the action spinner to the ItemActionSection entry equal to the action,
				// ignoring case. This needs config_acttion to list the actions in the same order.
				// With no match the spinner keeps its previous choice.
				for (int i = 0; i < DefaultConfigItemValue.ItemActionSection.length; i++) {
					if (DefaultConfigItemValue.ItemActionSection[i]
							.equalsIgnoreCase(action))
						holder.sAction.setSelection(i, true);
				}
				
				
				// Records this row's editors under its position.
				edtime_map.put(postion,holder.edtime);
				ednum_map.put(postion,holder.edcycle);
				}
				
				
				num_view++;
			}
			// Collapsed rows, including recycled views that were expanded before, hide the panel.
			if (!Boolean.TRUE.equals(expand_map.get(postion))) {
				Animation shsh = AnimationUtils.loadAnimation(context,R.anim.scale_shake2);
				holder.ll_itembt.setAnimation(shsh);
				holder.ll_itembt.setVisibility(View.GONE);
				Log.d("test0120", "G:" + postion + "");
			}
			
			 Log.i("testnihao", "00" + "action" + action + "positon:" + postion + "cycnum:" + mItem_ListView.getCycleNum());
			// The summary texts are filled last, from default_map at this row's key.
			setViewHoderData(holder, postion, default_map);
			return view;
		}

		@SuppressWarnings("unchecked")
		public void setData(Map<Integer, String> adapter_data) {
			if (adapter_data == null)
				adapter_data = new HashMap<Integer, String>();
			this.adapter_data = adapter_data;
		}

	}
	
	/**
	 * list_textView holds the five summary texts in the order name, background, run alone, time,
	 * count, which setViewHoderData writes by index.
	 */
	private class ViewHolder {
		List<TextView> list_textView;
		LinearLayout ll_itembt;
		Spinner  sAction,sSupport,sIsBack,sAlone;

		EditText edcycle, edtime;
	}

	/**
	 * Add and Dele rebuild keys 0 to n-1 of default_map by shifting the rows after menu_position.
	 * Both keep adapter_data's count in step by adding or removing its last key.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		switch (menuItem.getItemId()) {
		case 0:
			// insert an empty item after the long-pressed position, shifting the rest down
			Map<Integer, Item_ListView> map_add = new HashMap<Integer, Item_ListView>();
			int moved = 0;
			Log.i("ItemConfig_test", "postion000000000000aaa：" + menu_position
					+ "default_map.size():" + default_map.size());
			// With rows 0 to 2 and menu_position 0, rows 1 and 2 are copied to keys 2 and 3. Key 1
			// then gets the new empty item and the copies are written back, giving keys 0 to 3.
			for (int i = menu_position + 1; i < default_map.size(); i++) {

				map_add.put(i + 1, default_map.get(i));
				Log.i("ItemConfig_test",
						"map_str：" + map_add.get(i + 1) + ";" + "position:"
								+ menu_position);
				moved++;
			}

			Item_ListView item = new Item_ListView();
			default_map.put(menu_position + 1, item);
			int leng1 = default_map.size();
			Log.i("ItemConfig_test",
					"current lent：" + (menu_position + 1) + ";" + "leng：" + leng1);
			for (int i = (menu_position + 2); i < (menu_position + 2) + moved; i++) {
				default_map.put(i, map_add.get(i));

			}
			Log.i("ItemConfig_test", "adapter.adapter_dataaaaaaaaa："
					+ default_map.size() + ";" + menu_position);
			// The rows' keys stay 0..n-1, so that Dele removes the last one.
			adapter.adapter_data.put(default_map.size() - 1, "");
			Log.i("ItemConfig_test", "adapter.adapter_data：" + adapter.adapter_data
					+ ";" + menu_position);
			adapter.notifyDataSetChanged();
			num++;
			break;
		case 1:
			// delete
			Map<Integer, Item_ListView> map_del = new HashMap<Integer, Item_ListView>();
			int num_del = 0;
			// With rows 0 to 3 and menu_position 1, rows 2 and 3 are copied to keys 1 and 2 and
			// the last key, 3, is removed. Writing the copies back drops the old row 1 and leaves
			// keys 0 to 2.
			for (int i = menu_position + 1; i < default_map.size(); i++) {
				map_del.put(i - 1, default_map.get(i));
				Log.i("ItemConfig_test",
						"map_del：" + map_del.get(i - 1) + ";" + "position:"
								+ menu_position);
				num_del++;
			}
			default_map.remove(default_map.size() - 1);
			Log.i("ItemConfig_test", "map_del size：" + default_map.size());

			for (int i = menu_position; i < menu_position + num_del; i++) {
				default_map.put(i, map_del.get(i));
				Log.i("ItemConfig_test", "map_del for：" + default_map.toString());

			}
			// Removing the last key keeps adapter_data keyed 0 to n-1. Its strings need not follow
			// the shift, because rows are filled from default_map.
			adapter.adapter_data.remove(adapter.adapter_data.size() - 1);
			Log.i("ItemConfig_test", "map_del for：" +  adapter.adapter_data.toString()+ "size:" + adapter.adapter_data.size());
			adapter.notifyDataSetChanged();

			break;
		// Id 2 is accepted and does nothing; any other id goes to the superclass.
		case 2:
			break;
		default:
			return super.onContextItemSelected(menuItem);

		}
		return true;
	}

	/**
	 * onTextChanged writes the trimmed time into cyctime, into onclick_item and back into
	 * default_map at position_onclick on every keystroke. afterTextChanged only sets cyctime
	 * again.
	 */
	private TextWatcher watcher_time = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable str) {
			
			cyctime=str.toString().trim();
			Log.d("testcui", "time:"+cyctime);
			
			Log.d("testcui", "time11111111:"+cyctime);
			
		}

		@Override
		public void beforeTextChanged(CharSequence sequrnce, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void onTextChanged(CharSequence sequrnce, int arg1, int arg2,
				int arg3) {
			cyctime= sequrnce.toString().trim();
			Log.d("testcui", "time:"+cyctime);
			onclick_item.setTimeOneCycle(cyctime);
			default_map.put(position_onclick, onclick_item);

		}
	};
	
	/**
	 * The last time text typed. Save copies it into the expanded item.
	 */
	private String cyctime="";

	int num = 0;
	

	/**
	 * An empty count field counts as 1; any other text is parsed as an int. Like the time watcher,
	 * each change is written into onclick_item and default_map.
	 */
	private TextWatcher watcher_num = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			if(s.toString().trim().equals(""))
			{
				cycnum=1;
				
			}
			else			
				cycnum=Integer.parseInt(s.toString().trim());
			
			Log.d("testcui", "cycnum111111:"+cycnum);

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if(s.toString().trim().equals(""))
			{
				cycnum=1;
				
			}
			else			
				cycnum=Integer.parseInt(s.toString().trim());
			
			onclick_item.setCycleNum(cycnum);
			default_map.put(position_onclick, onclick_item);
			Log.d("testcui", "cycnum:"+cycnum);

		}
	};
	
	/**
	 * The last count typed, starting at 1. Save copies it into the expanded item.
	 */
	private int cycnum=1;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int postion, long arg3) {

		
		// Returning false leaves the long press unconsumed, so the context menu registered on the
		// list still opens.
		menu_position = postion;
		return false;
	}
	
	   /**
	    * isOther becomes true after a result arrives from Item_SetingActivity and is not reset
	    * here, so from then on MapToJson writes CommonConfig into whichever file is saved.
	    */
	   private boolean isOther=false;
	   private boolean isInit=false;

	@Override
	public void onItemSelected(AdapterView<?> adaperview, View view,
			int position, long id) {
		// All spinners share this listener. The view id decides whether it switches file or edits
		// a field of onclick_item.
		switch (adaperview.getId()) {
		case R.id.spinner_index:

			// The chosen spinner text serves as the file name and picks the map default_map will
			// refer to.
			mConfigName = (String) adaperview.getSelectedItem();
			String name = mConfigName;
			if (name.equals("RebootConfig.json")) {
				default_map = reboot_map;
				bt_set.setEnabled(false);
			} else if (name.equals("SoftwareConfig.json")) {
				default_map = software_map;
				bt_set.setEnabled(false);
			} else if (name.equals("CameraConfig.json")) {
				default_map = camera_map;
				bt_set.setEnabled(false);
			} else if (name.equals("OtherConfig.json")) {
				default_map = other_map;
				bt_set.setEnabled(true);
			}
            // No row stays expanded after a switch, and the chosen file is read again into its map
            // on every selection.
            position_onclick=-1;
			
			
			try {
				JsonToMap(mConfigName, default_map);
			} catch (JSONException e) {

				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			isInit=false;

			
			for (int i = 0; i < 30; i++) {
				expand_map.put(i, false);
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			break;
		case R.id.spinner_action:

			String sAction = (String) adaperview.getSelectedItem();
			Log.i("testnihao", "aaaaaaaaaaaaaaaaaaaaaaaaaa:"+sAction);

			onclick_item.setAction(sAction);
			

				break;
			
				
			case R.id.spinner_support:
				
				// Boolean.parseBoolean is true only for the text "true" in any case, so the
				// support, background and run-alone arrays must hold those words, with true at
				// index 1 as getView selects it.
				boolean sSupport=Boolean.parseBoolean(adaperview.getSelectedItem()+"");
				Log.i("testnihao", "bbbbbbbbbbbbbbbbbbbbbbbbbbbbb:"+sSupport);
				onclick_item.setSupport(sSupport);
				
				
				break;
				
			case R.id.spinner_background:
				boolean sBackGround=Boolean.parseBoolean(adaperview.getSelectedItem()+"");
				
				onclick_item.setBackGround(sBackGround);
			
                break;
			      case R.id.spinner_runalone:
				boolean sRunalone=Boolean.parseBoolean(adaperview.getSelectedItem()+"");
				Log.i("testnihao", "cccccccccccc:"+sRunalone);

				onclick_item.setRunAlone(sRunalone);
				break;

		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

	/**
	 * Any result carrying data is used, whatever its codes. The map_edit extra replaces
	 * commentconfig_map, isOther is set so CommonConfig is written, and the current map is saved
	 * to the current file.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {

			item = (Item_ListView) data.getSerializableExtra("map_edit");
			commentconfig_map=item.getMap();
			
			Log.i("ItemConfig_test",               "ooooooooooooooooooooo:"+commentconfig_map.toString());
			isOther=true;
			try {
				MapToJson(default_map);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}

		}

	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		isInit=false;
		
	}
	
}
