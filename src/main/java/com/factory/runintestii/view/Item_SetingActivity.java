/*
 * A screen for editing four counts. It reads an Item_ListView from the launching intent's
 * "comment_map" extra and fills four number fields from map keys 0 to 3. On save it writes the
 * fields back into that same map and returns it in the "map_edit" extra with result code 1. The
 * order in which initView adds the fields to list_edit ties each field to its key. Missing keys,
 * blank input and non-numeric input all become 1.
 */
package com.factory.runintestii.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.factory.runintestii.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Item_SetingActivity extends Activity {
  
	private EditText edit_reboot;
	private EditText edit_soft;
	private EditText edit_camer;
	private EditText edit_other;
	private Button   btseting_save;
	private List<EditText> list_edit;
	private Map<Integer, Integer> map_edit; 
	private boolean isFilled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seting_item);
		list_edit = new ArrayList<EditText>();
		map_edit = new HashMap<Integer, Integer>();
		initView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The fields are filled from the intent once; a later resume keeps the user's edits.
		if (isFilled)
			return;
		isFilled = true;
		Intent intent = getIntent();
		// The extra must hold an Item_ListView with a non-null map. The save button later writes
		// into this same map object.
		map_edit = ((Item_ListView) intent.getSerializableExtra("comment_map")).getMap();
		for (int i = 0; i < list_edit.size(); i++) {
			// The list index is used as the map key, so edit_reboot reads key 0 and edit_other
			// reads key 3. An absent key shows 1.
			if (map_edit.get(i)==null) {
				list_edit.get(i).setText("1");
			}else {
				list_edit.get(i).setText(""+map_edit.get(i));
			}
	}
}

	private void initView() {
		edit_reboot = (EditText) findViewById(R.id.edit_reboot);
		edit_soft = (EditText) findViewById(R.id.edit_soft);
		edit_camer = (EditText) findViewById(R.id.edit_camer);
		edit_other = (EditText) findViewById(R.id.edit_other);
		btseting_save = (Button) findViewById(R.id.btseting_save);
		list_edit.add(edit_reboot);
		list_edit.add(edit_soft);
		list_edit.add(edit_camer);
		list_edit.add(edit_other);
		btseting_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				for (int i = 0; i < list_edit.size(); i++) {
					String str=list_edit.get(i).getText().toString().trim();
					// Example: " 12 " is trimmed to "12" and stored as 12, while an empty field
					// stores 1.
					if (str.equals("")) {
						map_edit.put(i, 1);
					}else {
						// Text that is not a whole number in int range is saved as 1, like a blank
						// field.
						try {
							map_edit.put(i,Integer.parseInt(str));
						} catch (NumberFormatException e) {
							map_edit.put(i, 1);
						}
					}
				}
				// The new holder carries only the map; its other fields keep their defaults.
				Item_ListView comment_item = new Item_ListView();
				comment_item.setMap(map_edit);
				Intent intent = new Intent();
				intent.putExtra("map_edit",comment_item);
				// Result code 1 is not RESULT_OK (-1), so the caller has to test for 1 itself.
				setResult(1, intent);
				Item_SetingActivity.this.finish();
			}
		});
		
}
}
