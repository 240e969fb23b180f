package com.factory.runintestii;

public class Constants {
	/*
	 * Running device startLevel on battery.
	 */
	public static int RUNIN_START_BATT_LEVEL = 30;

	/*
	 * Running device info on battery when charging.
	 */
	public static int HIGH_BATT_LEVEL = 80;
	public static int LOW_BATT_LEVEL = 60;

	/*
	 * Run_in test config/report/trigger file path.
	 */
	public static String RUNIN_CONFIG_PATH = "vendor/etc";
	/**
	 * Report and log output share one directory, while the config path above has no leading slash.
	 */
	public static String RUNIN_REPORT_PATH = "/data/anr";
	public static String RUNIN_LOG_PATH = "/data/anr";

	/**
	 * These binary paths also lack a leading slash, unlike the report and log paths.
	 */
	public static String RUNIN_CPUFILE_PATH = "vendor/bin";
	public static String RUNIN_DDRFILE_PATH = "vendor/bin";
}
