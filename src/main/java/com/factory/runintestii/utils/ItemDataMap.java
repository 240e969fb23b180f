/*
 * Loads run-in test configuration from JSON files into process-wide static maps and answers
 * queries against them. initAllSectionFromXml starts four threads, one per section index 0–3, and
 * each reads its section file, keeps only the items supported for the current board, and stores
 * the result in allSectionFromXml. The OtherConfig section also fills mCommonConfigMap with
 * key/value settings. Each thread bumps a shared counter when it finishes, and the query methods
 * first wait in checkConfigIsOK until that counter reaches four, so loading must be started before
 * any lookup. initCommentConstantJson separately overrides path and battery values in Constants
 * from a fixed file.
 */
package com.factory.runintestii.utils;

import com.factory.runintestii.Constants;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.RunInTestIIApplication;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDataMap {
    private static final String TAG = "ItemDataMap";
    /**
     * Action-to-Config strings from the CommonConfig array of OtherConfig.json, such as the cycle
     * counts read by getSectionTestNum. It is a concurrent map because loader threads write to it
     * while other code may read.
     */
    public static Map<String, String> mCommonConfigMap = new ConcurrentHashMap<>();
    /**
     * Maps a section index (0–3) to that section's supported items, keyed by their 0-based
     * position among supported items. A section whose file is missing or yields no supported items
     * gets no entry.
     */
    public static Map<Integer, Map<Integer, ItemConfig>> allSectionFromXml = new ConcurrentHashMap<>();
    /**
     * Counts section loader threads that have finished, whether they succeeded or not.
     * initAllSectionFromXml resets it and checkConfigIsOK waits on it.
     */
    private static AtomicInteger initJson = new AtomicInteger(0);
    private static int mMaxCycleNum = 0;
    private static boolean isConfigInitOk = false;

    /**
     * One supported test item as read from a section file, with any board-specific overrides
     * already applied; result is filled in later by setItemMapResult.
     */
    public static class ItemConfig {
        public String nameStr;
        public boolean support;
        public String action;
        public Map<Integer, Integer> result;
        public boolean isForeGround;
        public boolean isRunAlone;
        public int paramOneCycle;
        /**
         * The item's Parameter object serialized to text, or "{}" when the file has none.
         */
        public String parameter;
        /**
         * Kept as text; defaults to "60000" when the key is absent.
         */
        public String parameOneCycleTime;
        public boolean verify;
    }

    /**
     * Stores a result map on the item at itemPos of section mTestType, after waiting for loading.
     * It logs and returns when the section is absent or empty.
     */
    public static void setItemMapResult(int mTestType, int itemPos, Map<Integer, Integer> result) {
        Map<Integer, ItemConfig> mTestItemConfigMap = getCurrentSectionMap(mTestType);
        if (mTestItemConfigMap == null || mTestItemConfigMap.size() == 0) {
            Log.e(TAG, "mTestItemConfigMap is not init");
            return;
        }
        ItemConfig mItemConfig = mTestItemConfigMap.get(itemPos);
        Log.d(TAG, "setItemMapResult config.action = " + mItemConfig.action);
        mItemConfig.result = result;

        // In the LinkedHashMap built by initSectionMap, removing and re-putting the key moves this
        // item to the end of iteration order while keeping its key.
        if (mTestItemConfigMap.containsKey(itemPos)) {
            mTestItemConfigMap.remove(itemPos);
        }
        mTestItemConfigMap.put(itemPos, mItemConfig);
    }

    /**
     * Waits for loading, then returns the section's map. Returns null when nothing has loaded at
     * all or when that section has no entry.
     */
    public static Map<Integer, ItemConfig> getCurrentSectionMap(int mTestType) {
        checkConfigIsOK();
        Map<Integer, ItemConfig> mCurrentSectionMap;
        if (allSectionFromXml == null || allSectionFromXml.size() == 0) {
            Log.e(TAG, "allSectionFromXml mCurrentSectionMap= null");
            return null;
        }
        mCurrentSectionMap =  allSectionFromXml.get(mTestType);
        return mCurrentSectionMap;
    }

    /**
     * Fixed count that matches the four section indexes loaded by initAllSectionFromXml.
     */
    public static int getMaxSectionIndex(){
         return 4;
    }

    /**
     * Parses the CommonConstant array of a fixed-path file and overrides fields in Constants. Each
     * optString/optInt call falls back to the current Constants value, so a missing key leaves
     * that setting unchanged.
     */
    public static void initCommentConstantJson() {
        InputStream is = null;
        try {
            is = new FileInputStream("vendor/etc/runintestii/OtherConfig.json");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The FileNotFoundException is caught above, so is stays null and the method returns
        // before the finally block could call close on it.
        if (is == null) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String json = sb.toString();
            JSONObject allData = new JSONObject(json);
            // Element 0 holds path settings and element 1 holds battery levels. A missing element
            // throws JSONException and skips the remaining assignments, but values already
            // assigned stay.
            JSONArray mainArray = allData.getJSONArray("CommonConstant");
            Log.i(TAG, "Test:" + mainArray);
            JSONObject oneSubItem = mainArray.getJSONObject(0);
            Constants.RUNIN_CONFIG_PATH = oneSubItem.optString("RunInConfigPath", Constants.RUNIN_CONFIG_PATH);
            Constants.RUNIN_REPORT_PATH = oneSubItem.optString("ReortPath", Constants.RUNIN_REPORT_PATH);
            Constants.RUNIN_LOG_PATH = oneSubItem.optString("LogPath", Constants.RUNIN_LOG_PATH);
            Constants.RUNIN_CPUFILE_PATH = oneSubItem.optString("CpuFilePath", Constants.RUNIN_CPUFILE_PATH);
            Constants.RUNIN_DDRFILE_PATH = oneSubItem.optString("DDRFilePath", Constants.RUNIN_DDRFILE_PATH);
            oneSubItem = mainArray.getJSONObject(1);
            Constants.HIGH_BATT_LEVEL = oneSubItem.optInt("HighBatterLevel", Constants.HIGH_BATT_LEVEL);
            Constants.LOW_BATT_LEVEL = oneSubItem.optInt("LowBatterLevel", Constants.LOW_BATT_LEVEL);
            Constants.RUNIN_START_BATT_LEVEL = oneSubItem.optInt("RunInStartBatterLevel", Constants.RUNIN_START_BATT_LEVEL);

            Log.i(TAG,
                    "RUNIN_CONFIG_PATH:" + Constants.RUNIN_CONFIG_PATH + "RUNIN_REPORT:" + Constants.RUNIN_REPORT_PATH
                            + "RUNIN_LOG_PATH:" + Constants.RUNIN_LOG_PATH + "RUNIN_CPUFILE_PATH:"
                            + Constants.RUNIN_CPUFILE_PATH + "RUNIN_DDRFILE_PATH:" + Constants.RUNIN_DDRFILE_PATH
                            + "HIGH_BATT_LEVEL:" + Constants.HIGH_BATT_LEVEL + "LOW_BATT_LEVEL:"
                            + Constants.LOW_BATT_LEVEL + "RUNIN_START_BATT_LEVEL:"
                            + Constants.RUNIN_START_BATT_LEVEL);
        } catch (IOException e) {
            Log.e(TAG, "IOException happend");
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e(TAG, "JSONException happend");
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException happend");
                e.printStackTrace();
            }
        }
    }

    // Loads each section's JSON config on its own thread
    public static void initAllSectionFromXml(final String path) {
        // Reset before starting the threads, so checkConfigIsOK waits for this round's four
        // completions rather than counting an earlier round.
        initJson.set(0);
        // The threads run concurrently and each writes only its own key into allSectionFromXml, so
        // the sections finish in no fixed order.
        for(int i=0; i< 4; i++){
            final int mode = i;
            new Thread(() -> {
                initSectionMap(mode ,path);
            }).start();
        }
    }

    private static void initSectionMap(int mode, String path) {
        Log.i(TAG,"initSectionMap mode:"+ mode);
        // A LinkedHashMap keeps the supported items in the order they appear in the file.
        Map<Integer, ItemConfig> mCurrentSectionMap = new LinkedHashMap<Integer, ItemConfig>();
        String fileName = getSectionFileName(mode);
        Log.i(TAG,"initSectionMap fileName = " +fileName);
        try {
            // A missing file is only logged, and the map stays empty.
            loadRunInConfigJson(new FileInputStream(path + "/" + fileName), mCurrentSectionMap, fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // An empty section is not stored, so getCurrentSectionMap returns null for it.
        if (!mCurrentSectionMap.isEmpty()) {
            allSectionFromXml.put(mode, mCurrentSectionMap);
        }
        // Also reached after a missing file or a parse error, because loadRunInConfigJson and the
        // catch above handle those exceptions, so waiters are still released.
        initJson.getAndIncrement();
    }

    /**
     * Section 0 maps to reboot, 1 to software, 2 to camera and 3 to other; any other index yields
     * "normal.json".
     */
    private static String getSectionFileName(int mode) {
        Log.d(TAG, "getSectionFileName mode = " + mode);
        String fileName = "normal.json";
        switch (mode) {
            case 0:
                fileName = "RebootConfig.json";
                break;
            case 1:
                fileName = "SoftwareConfig.json";
                break;
            case 2:
                fileName = "CameraConfig.json";
                break;
            case 3:
                fileName = "OtherConfig.json";
                break;
            default:
                break;
        }
        Log.d(TAG, "getSectionFileName = " + fileName);
        return fileName;
    }

    // Reads the supported items of one section file into the given map
    private static void loadRunInConfigJson(InputStream is, Map<Integer, ItemConfig> mCurrentSectionMap,
                                        String json_name) {
        if (is == null) {
            return;
        }
        // pos counts only supported items, so the keys stay dense. For example, if array items 0
        // and 2 are supported and item 1 is not, they get keys 0 and 1.
        int pos = 0;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String json = sb.toString();
            JSONObject allData = new JSONObject(json);
            JSONArray mainArray = allData.getJSONArray("itemConfig");

            for (int i = 0; i < mainArray.length(); i++) {
                JSONObject oneSubItem = mainArray.getJSONObject(i);
                boolean support = oneSubItem.optBoolean("Support");
                // The board ID names an optional nested object inside an item whose fields
                // override the item's own fields for that board.
                String subprj = RunInTestIIApplication.getHardwareInfo().BoardID;
                JSONObject diffBoardIDJson = oneSubItem.optJSONObject(subprj);
                Log.d(TAG, "diffBoardIDJson subprj = " + subprj + ":" + " is diffBoardIDJson " + diffBoardIDJson);
                if (null != diffBoardIDJson) {
                    // The board object's Support replaces the item-level flag. When the board
                    // object has no Support key, optBoolean yields false and the item is dropped
                    // for that board.
                    support = diffBoardIDJson.optBoolean("Support");
                    Log.d(TAG, "diffBoardIDJson subprj support = " + support);
                }

                if (support) {
                    ItemConfig mItemConfig = new ItemConfig();
                    mItemConfig.action = oneSubItem.optString("Action");
                    Log.d(TAG, "mItemConfig.action = " + mItemConfig.action);
                    mItemConfig.support = true;
                    mItemConfig.isForeGround = oneSubItem.optBoolean("IsForeGround");
                    mItemConfig.isRunAlone = oneSubItem.optBoolean("RunAlone");
                    mItemConfig.nameStr = oneSubItem.optString("Name").trim();
                    mItemConfig.paramOneCycle = oneSubItem.optInt("ParamOneCycle", 1);
                    mItemConfig.parameOneCycleTime = oneSubItem.optString("ParameOneCycleTime", "60000");
                    mItemConfig.verify = oneSubItem.optBoolean("verify");
                    // An absent or non-object Parameter becomes "{}", so parameter holds JSON
                    // object text in both cases.
                    if (null == oneSubItem.optJSONObject("Parameter")) {
                        mItemConfig.parameter = new JSONObject().toString();
                    } else {
                        mItemConfig.parameter = oneSubItem.optJSONObject("Parameter").toString();
                    }

                    // Each override falls back to the generic value just read, so only keys
                    // present in the board object change anything; verify has no board override.
                    if (null != diffBoardIDJson) {
                        mItemConfig.action = diffBoardIDJson.optString("Action", mItemConfig.action);
                        Log.d(TAG, "diffBoardIDJson\u3000mItemConfig.action = " + mItemConfig.action);
                        mItemConfig.isForeGround = diffBoardIDJson.optBoolean("IsForeGround",
                                mItemConfig.isForeGround);
                        mItemConfig.isRunAlone = diffBoardIDJson.optBoolean("RunAlone", mItemConfig.isRunAlone);
                        mItemConfig.nameStr = diffBoardIDJson.optString("Name", mItemConfig.nameStr).trim();
                        mItemConfig.paramOneCycle = diffBoardIDJson.optInt("ParamOneCycle", mItemConfig.paramOneCycle);
                        mItemConfig.parameOneCycleTime = diffBoardIDJson.optString("ParameOneCycleTime",
                                mItemConfig.parameOneCycleTime);
                        // A board Parameter replaces the generic one as a whole; the keys are not
                        // merged.
                        if (null != diffBoardIDJson.optJSONObject("Parameter")) {
                            mItemConfig.parameter = diffBoardIDJson.optJSONObject("Parameter").toString();
                            Log.d(TAG, "diffBoardIDJson mItemConfig.parameter = " + mItemConfig.parameter);
                        }
                    }

                    mCurrentSectionMap.put(pos, mItemConfig);
                    pos++;
                }
            }

            // If the CommonConfig array is missing, JSONException is thrown after the items are
            // already in the map, so the section is still stored.
            if (json_name.equalsIgnoreCase("OtherConfig.json")) {
                JSONArray mainArrayCommon = allData.getJSONArray("CommonConfig");
                for (int i = 0; i < mainArrayCommon.length(); i++) {
                    JSONObject oneSubItem = mainArrayCommon.getJSONObject(i);
                    String action = oneSubItem.optString("Action").trim();
                    String param = oneSubItem.optString("Config").trim();
                    Log.d(TAG, "commonconfig action = " + action + ", param = " + param);
                    // When two entries share an Action, the later one overwrites the earlier.
                    mCommonConfigMap.put(action, param);
                }
                Log.d(TAG, " JSON load end ");
            }

        } catch (IOException e) {
            Log.e(TAG, "IOException happend");
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e(TAG, "JSONException happend");
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException happend");
                e.printStackTrace();
            }
        }
    }

    /**
     * Waits for loading, then reads the section's cycle count from mCommonConfigMap. A value
     * RunInHelper.isEmpty treats as empty gives 0. Otherwise the value is trimmed and parsed, so
     * "5 " yields 5, and non-numeric text throws NumberFormatException.
     */
    public static int getSectionTestNum(int mode) {
        Log.d(TAG, "getSectionTestNum section = " + mode);
        checkConfigIsOK();
        String temp = "";
        switch (mode) {
            case 0:
                temp = mCommonConfigMap.get("rebootCycleNum");
                Log.d(TAG, "rebootCycleNum" + temp);
                break;
            case 1:
                temp = mCommonConfigMap.get("softwareCycleNum");
                Log.d(TAG, "softwareCycleNum" + temp);
                break;
            case 2:
                temp = mCommonConfigMap.get("cameraCycleNum");
                break;
            case 3:
                temp = mCommonConfigMap.get("otherCycleNum");
                break;
        }
        int testTimes = 0;
        if (RunInHelper.isEmpty(temp)) {
            Log.e(TAG, "testTimes is empty");
        } else {
            testTimes = Integer.parseInt(temp.trim());
        }
        return testTimes;
    }

    /**
     * Collects the names of items with verify set across all loaded sections, returning null
     * rather than an empty list when nothing loaded. Sections are visited in ConcurrentHashMap
     * iteration order, so the result is not guaranteed to follow section index.
     */
    public static List<String> getverifyConfigmap() {
        checkConfigIsOK();
        List<String> names = new ArrayList<String>();
        if (allSectionFromXml == null || allSectionFromXml.size() == 0) {
            Log.e(TAG, "getSpecialConfig: allSectionFromXml mCurrentSectionMap= null");
            return null;
        }
        allSectionFromXml.forEach((mode, mCurrentSectionMap) -> mCurrentSectionMap.forEach((integer, mItemConfig) -> {
            if (mItemConfig.verify) {
                names.add(mItemConfig.nameStr);
            }
        }));
        return names;
    }

    /**
     * Blocks the caller, polling every 100 ms, until all four section loads have reported; after
     * about a second without them it throws.
     */
    private static void checkConfigIsOK() {
        int time = 0;
        while (initJson.get() < 4) {
            try {
                RunInHelper.ThreadSleep(100L);
                if (time > 10) {
                    Log.d(TAG, " time out ");
                    // time is checked after each sleep and reaches 11 on the twelfth poll, so this
                    // throws after about 1.2 s of sleeping.
                    throw new NullPointerException("add json error.");
                }
                time++;
            } catch (Exception e) {
                e.printStackTrace();
                // The timeout reaches the caller instead of waiting on a load that never reports.
                throw e;
            }
            Log.d(TAG, "wait JSON load ");
        }
        Log.d(TAG, "JSON complete initialization");
    }
}
