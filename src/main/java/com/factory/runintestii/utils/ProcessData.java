/*
 * Static getters and setters over one shared-preferences file at a fixed absolute path, holding
 * the run's flags, its section, cycle and item position, its start and finish times and its reboot
 * and charge counters. No value is cached in this class: each call opens the preferences again
 * through the application context and reads from them or commits to them. A counter setter takes
 * no argument; it reads the stored count and writes that count plus one. Because the file is the
 * only state, every getter falls back to its default once the file is gone.
 */
package com.factory.runintestii.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.factory.runintestii.RunInTestIIApplication;

import java.io.File;

/**
 * The run's state, kept in the shared preferences file runin_process so that it survives a
 * process restart and a reboot. RunInTestII.deleteReportAndXML deletes that file to reset a run;
 * the preferences are reloaded when the file changes under them.
 */
public class ProcessData {
    public static final String PREF_ADSP_CRASH_NUM = "adsp_crash_num";
    public static final String PREF_ADSP_PATH_EXISTS = "adsp_path_exists";

    private static final String PREF_FILE = "/data/data/com.factory.runintestii/shared_prefs/runin_process.xml";
    private static final String IS_RUNIN_TESTING = "is_runin_testing";
    private static final String CONFIG_PATH = "config_path";
    private static final String CYCLE_CONFIG_RATE = "cycle_config_rate";
    private static final String START_TIME = "start_time";
    private static final String FINISHED_TIME = "finished_time";
    private static final String IS_TEST_FINISH = "is_test_finish";
    private static final String SECTION_INDEX = "section_index";
    private static final String CYCLE_INDEX = "cycle_index";
    private static final String ITEM_INDEX = "item_index";
    private static final String START_REBOOT_COUNT = "start_reboot_count";
    private static final String COMPLETE_REBOOT_COUNT = "complete_reboot_count";
    private static final String AUTO_REBOOT_TIMES = "auto_reboot_times";
    private static final String CHARGE_FULL_TIMES = "charge_full_times";

    static {
        // Runs once, when the class loads, so that the shared_prefs directory exists before the
        // first commit writes the file at this absolute path.
        new File(PREF_FILE).getParentFile().mkdirs();
    }

    private static SharedPreferences prefs() {
        // RunInTestIIApplication.appCtx must already be set when any method here runs, because
        // every read and write goes through this call. MODE_MULTI_PROCESS asks the framework to
        // reload the file when it has changed on disk, so a value that another process committed
        // is seen on the next call.
        return RunInTestIIApplication.appCtx.getSharedPreferences(new File(PREF_FILE), Context.MODE_MULTI_PROCESS);
    }

    private static void putInt(String key, int value) {
        // commit writes to disk synchronously and returns only when the write has ended, so a
        // value set just before an auto reboot is still there when the app starts again; the
        // boolean and string setters commit the same way.
        prefs().edit().putInt(key, value).commit();
    }

    private static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    public static boolean getIsRunInTesting() {
        return prefs().getBoolean(IS_RUNIN_TESTING, false);
    }

    public static void setIsRunInTesting(boolean testing) {
        prefs().edit().putBoolean(IS_RUNIN_TESTING, testing).commit();
    }

    public static String getIsRunInTestConfigPath() {
        return prefs().getString(CONFIG_PATH, "");
    }

    public static void setIsRunInTestConfigPath(String path) {
        prefs().edit().putString(CONFIG_PATH, path).commit();
    }

    public static int getCycleConfigRate() {
        // With no stored value the rate is 1, not 0.
        return prefs().getInt(CYCLE_CONFIG_RATE, 1);
    }

    public static void setCycleConfigRate(int rate) {
        putInt(CYCLE_CONFIG_RATE, rate);
    }

    public static long getRunInStartTime() {
        return prefs().getLong(START_TIME, 0);
    }

    public static void setRunInStartTime(long time) {
        putLong(START_TIME, time);
    }

    public static long getRunInFinishedTime() {
        return prefs().getLong(FINISHED_TIME, 0);
    }

    public static void setRunInFinishedTime(long time) {
        putLong(FINISHED_TIME, time);
    }

    public static void setIsRunInTestFinish(boolean finish) {
        prefs().edit().putBoolean(IS_TEST_FINISH, finish).commit();
    }

    public static int getCurrentSectionIndex() {
        // The three position getters fall back to 0, so a run with no stored position begins at
        // the first section, cycle and item.
        return prefs().getInt(SECTION_INDEX, 0);
    }

    public static void setCurrentSectionIndex(int index) {
        putInt(SECTION_INDEX, index);
    }

    public static int getCurrentCycleIndex() {
        return prefs().getInt(CYCLE_INDEX, 0);
    }

    public static void setCurrentCycleIndex(int index) {
        putInt(CYCLE_INDEX, index);
    }

    public static int getCurrentItemIndex() {
        return prefs().getInt(ITEM_INDEX, 0);
    }

    public static void setCurrentItemIndex(int index) {
        putInt(ITEM_INDEX, index);
    }

    public static int getStartRebootCount() {
        return prefs().getInt(START_REBOOT_COUNT, 0);
    }

    /**
     * Adds one reboot asked for by the auto reboot item.
     */
    public static void setStartRebootCount() {
        // Read, then write back: a stored count of 2 becomes 3, and a missing count (read as 0)
        // becomes 1. The two steps are separate calls, so an increment made elsewhere between them
        // would not be counted.
        putInt(START_REBOOT_COUNT, getStartRebootCount() + 1);
    }

    public static int getCompleteRebootCount() {
        return prefs().getInt(COMPLETE_REBOOT_COUNT, 0);
    }

    /**
     * Adds one completed boot during a run.
     */
    public static void setCompleteRebootCount() {
        // Same read-then-write step as the reboot start count: one call adds exactly one.
        putInt(COMPLETE_REBOOT_COUNT, getCompleteRebootCount() + 1);
    }

    public static int getAutoRebootTimes() {
        return prefs().getInt(AUTO_REBOOT_TIMES, 0);
    }

    public static void setAutoRebootTimes(int times) {
        putInt(AUTO_REBOOT_TIMES, times);
    }

    public static int getChargeFullTimes() {
        return prefs().getInt(CHARGE_FULL_TIMES, 0);
    }

    /**
     * Adds one full charge.
     */
    public static void setChargeFullTimes() {
        // Same read-then-write step: a missing count becomes 1, and 4 becomes 5.
        putInt(CHARGE_FULL_TIMES, getChargeFullTimes() + 1);
    }
}
