/*
 * Drives the item configuration editor and the common settings screen through the test host, and
 * checks what they write to RebootConfig.json and OtherConfig.json in the private configuration
 * folder. Each test opens the editor from the main screen's edit button, changes rows, spinners or
 * fields, presses a save button, then parses the saved file and sometimes reopens the editor to
 * see the values read back. cleanFolder runs around every test, so the editor always starts with
 * no files and shows a single blank row. The host.step calls let posted work, such as layout and
 * activity starts, run before views are read.
 */
package com.factory.runintestii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.factory.runintestii.view.DefaultConfigItemValue;
import com.factory.runintestii.view.ItemConfig_test;
import com.factory.runintestii.view.Item_SetingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The item configuration editor and the common settings screen, from the main screen's edit button. */
public class ItemConfigTest extends HostTestBase {
    /**
     * The folder the editor saves into; saved reads its files back from here.
     */
    private static final File FOLDER = new File("/data/data/com.factory.runintestii/runintestii_config");

    /**
     * Runs both before and after each test; the files go first because File.delete does not remove
     * a directory that still holds files.
     */
    @Before
    @After
    public void cleanFolder() {
        if (FOLDER.exists()) {
            for (File file : FOLDER.listFiles()) {
                file.delete();
            }
            FOLDER.delete();
        }
    }

    /**
     * Reuses a main screen already on top, as after an earlier editor has finished, so a second
     * one is not launched; the step lets the edit button's activity start before the top one is
     * taken.
     */
    private ItemConfig_test openEditor() {
        RunInTestII main = host.top(RunInTestII.class);
        if (main == null) {
            main = host.launch(RunInTestII.class, new Intent(Intent.ACTION_MAIN));
        }
        main.findViewById(R.id.edit).performClick();
        host.step(100);
        return host.top(ItemConfig_test.class);
    }

    /**
     * ListView keeps child views only for visible rows, so the adapter position is shifted by the
     * first visible one: position 31 with row 20 first gives child 11. The step first lets the
     * list lay out after data changes.
     */
    private View row(ItemConfig_test editor, int position) {
        host.step(100);
        ListView list = editor.findViewById(R.id.Rebootconfig_listview);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Reads the whole file as one JSON object; a file that was never saved makes this throw.
     */
    private JSONObject saved(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(FOLDER, name).toPath())));
    }

    /**
     * Counts adapter entries rather than child views, so rows scrolled off screen are included.
     */
    private int count(ItemConfig_test editor) {
        return ((ListView) editor.findViewById(R.id.Rebootconfig_listview)).getAdapter().getCount();
    }

    @Test
    public void editedRowIsSavedAndReadAgain() throws Exception {
        ItemConfig_test editor = openEditor();
        // No file yet: one blank row.
        assertEquals(1, count(editor));
        ListView list = editor.findViewById(R.id.Rebootconfig_listview);
        // The click opens the row's edit area; the row is looked up again afterwards because the
        // list may rebind its views.
        list.performItemClick(row(editor, 0), 0, 0);
        View row = row(editor, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_ll).getVisibility());
        ((Spinner) row.findViewById(R.id.spinner_action))
                .setSelection(Arrays.asList(DefaultConfigItemValue.ItemActionSection).indexOf("mainmic"));
        ((Spinner) row.findViewById(R.id.spinner_support)).setSelection(1);
        ((Spinner) row.findViewById(R.id.spinner_runalone)).setSelection(1);
        // Lets the spinner selections take effect before the text fields are filled.
        host.step(100);
        ((EditText) row.findViewById(R.id.et_item_time)).setText("5000");
        ((EditText) row.findViewById(R.id.et_item_num)).setText("3");
        editor.findViewById(R.id.rb_bt_save).performClick();

        JSONObject item = saved("RebootConfig.json").getJSONArray("itemConfig").getJSONObject(0);
        assertEquals("com.factory.runintestii.mainmic", item.getString("Action"));
        // Named from the action's entry in the tables, not from the row's position.
        assertEquals("mainmictest", item.getString("Name"));
        assertTrue(item.getBoolean("Support"));
        assertTrue(item.getBoolean("RunAlone"));
        assertEquals("5000", item.getString("ParameOneCycleTime"));
        assertEquals(3, item.getInt("ParamOneCycle"));

        editor.finish();
        host.step(100);
        ItemConfig_test reopened = openEditor();
        View again = row(reopened, 0);
        assertEquals("mainmic", ((TextView) again.findViewById(R.id.tv_item_name)).getText().toString());
        assertEquals("5000", ((TextView) again.findViewById(R.id.tv_item_time)).getText().toString());
        assertEquals("3", ((TextView) again.findViewById(R.id.tv_item_num)).getText().toString());
    }

    @Test
    public void addInsertsABlankRowAndDeleRemovesIt() throws Exception {
        ItemConfig_test editor = openEditor();
        ListView list = editor.findViewById(R.id.Rebootconfig_listview);
        // Long click then menu item 0 adds a blank row, taking the count from 1 to 2; menu item 1
        // below deletes the row pressed.
        editor.onItemLongClick(list, row(editor, 0), 0, 0);
        editor.onContextItemSelected(new RoboMenuItem(0));
        assertEquals(2, count(editor));
        editor.findViewById(R.id.rb_bt_save).performClick();
        assertEquals(2, saved("RebootConfig.json").getJSONArray("itemConfig").length());

        editor.onItemLongClick(list, row(editor, 1), 1, 1);
        editor.onContextItemSelected(new RoboMenuItem(1));
        assertEquals(1, count(editor));
        editor.findViewById(R.id.rb_bt_save).performClick();
        assertEquals(1, saved("RebootConfig.json").getJSONArray("itemConfig").length());
    }

    @Test
    public void settingsRoundTripIntoCommonConfig() throws Exception {
        ItemConfig_test editor = openEditor();
        ((Spinner) editor.findViewById(R.id.spinner_index)).setSelection(3);
        host.step(100);
        // Only with this spinner choice is the settings button checked to be enabled.
        assertTrue(editor.findViewById(R.id.rb_bt_config).isEnabled());
        editor.findViewById(R.id.rb_bt_config).performClick();
        host.step(100);
        Item_SetingActivity settings = host.top(Item_SetingActivity.class);
        ((EditText) settings.findViewById(R.id.edit_reboot)).setText("2");
        ((EditText) settings.findViewById(R.id.edit_soft)).setText("");
        // Too large for a count: saved as 1, like a blank field.
        ((EditText) settings.findViewById(R.id.edit_camer)).setText("99999999999");
        ((EditText) settings.findViewById(R.id.edit_other)).setText("4");
        settings.findViewById(R.id.btseting_save).performClick();
        host.step(100);

        // Entries 0 to 3 follow the four fields in order: the blank field and the over-long one
        // both come out as 1.
        JSONArray common = saved("OtherConfig.json").getJSONArray("CommonConfig");
        assertEquals("rebootCycleNum", common.getJSONObject(0).getString("Action"));
        assertEquals(2, common.getJSONObject(0).getInt("Config"));
        assertEquals(1, common.getJSONObject(1).getInt("Config"));
        assertEquals(1, common.getJSONObject(2).getInt("Config"));
        assertEquals("otherCycleNum", common.getJSONObject(3).getString("Action"));
        assertEquals(4, common.getJSONObject(3).getInt("Config"));

        // Saved again without the settings screen, OtherConfig.json keeps its common settings.
        editor.finish();
        host.step(100);
        // Reopening without the settings screen checks that a plain save keeps the earlier common
        // settings.
        ItemConfig_test again = openEditor();
        ((Spinner) again.findViewById(R.id.spinner_index)).setSelection(3);
        host.step(100);
        again.findViewById(R.id.rb_bt_save).performClick();
        assertEquals(4, saved("OtherConfig.json").getJSONArray("CommonConfig").getJSONObject(3).getInt("Config"));
    }

    @Test
    public void rowsPastThirtyShow() {
        ItemConfig_test editor = openEditor();
        ListView list = editor.findViewById(R.id.Rebootconfig_listview);
        // 31 additions to the one blank row give 32 rows, so the last has position 31.
        for (int i = 0; i < 31; i++) {
            editor.onItemLongClick(list, row(editor, 0), 0, 0);
            editor.onContextItemSelected(new RoboMenuItem(0));
        }
        assertEquals(32, count(editor));
        // Scrolling to the last row checks that a row past the thirtieth can be shown.
        list.setSelection(31);
        host.step(100);
        assertEquals(31, list.getLastVisiblePosition());
    }
}
