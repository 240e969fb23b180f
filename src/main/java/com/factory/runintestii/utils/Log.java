/*
 * Sends each message to the Android log and appends it, with a timestamp, to two files: one under
 * Constants.RUNIN_LOG_PATH and one under sdcard/anr. The public level methods prefix the tag with
 * the app tag and route through log. log creates the directories, switches to a new time-prefixed
 * file name once the current file exceeds 10 MB, and then writes. The current file names are
 * static state shared by all callers.
 */
package com.factory.runintestii.utils;

import com.factory.runintestii.Constants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Log {
    private static final String APP_TAG = "RunInTestII ";
    private static final String ROOT_DIR_ANR_SDCARD = "sdcard/anr";
    /**
     * Copied when the class initializes, so a later reassignment of Constants.RUNIN_LOG_PATH does
     * not move this log.
     */
    private static String LOG_PATH = Constants.RUNIN_LOG_PATH;
    /**
     * Replaced by a time-prefixed name on rollover, and that name stays until that file also
     * exceeds 10 MB.
     */
    private static String FULL_LOG_FILE_NAME = "runin" + ".log";
    private static String SDCARD_FULL_LOG_FILE_NAME = "runin" + ".log";
    private static final SimpleDateFormat TIME_FORMAT
            = new SimpleDateFormat("yyy-mm-dd HH:mm:ss:SSS",Locale.getDefault());

    public static void d(String tag, String msg) {
        Log.log(APP_TAG + tag, msg, 'd');
    }

    /**
     * Logs the exception's full stack trace text at error level.
     */
    public static void e(String tag, Exception e) {
        e(tag, android.util.Log.getStackTraceString(e));
    }

    public static void e(String tag, String msg) {
        Log.log(APP_TAG + tag, "ERROR CODE: " + String.valueOf(msg), 'e');
    }

    public static void i(String tag, String msg) {
        Log.log(APP_TAG + tag, msg, 'i');
    }

    private static void log(String tag, String msg, char level) {
        createDir(LOG_PATH);
        createDir(ROOT_DIR_ANR_SDCARD);

        File log = new File(LOG_PATH, FULL_LOG_FILE_NAME);
        File sdcard_log = new File(ROOT_DIR_ANR_SDCARD, SDCARD_FULL_LOG_FILE_NAME);
        // The limit is 10,485,760 bytes; a missing file has length 0. On rollover the old file is
        // left in place and later lines go to the new name.
        if (log.length() > 1024 * 1024 * 10) {
            String fileExNamePre = ResultUtils.getCurrentTime();
            FULL_LOG_FILE_NAME = fileExNamePre + "runin" + ".log";
            log = new File(LOG_PATH, FULL_LOG_FILE_NAME);
        }
        if (sdcard_log.length() > 1024 * 1024 * 10) {
            String fileExNamePre = ResultUtils.getCurrentTime();
            SDCARD_FULL_LOG_FILE_NAME = fileExNamePre + "runin" + ".log";
            sdcard_log = new File(ROOT_DIR_ANR_SDCARD, SDCARD_FULL_LOG_FILE_NAME);
        }
        writeLogtoFile(String.valueOf(level), tag, msg, log);
        writeLogtoFile(String.valueOf(level), tag, msg, sdcard_log);
        // 'k' and 'v' are sent to debug output, and any unlisted level goes to verbose.
        switch (level) {
            case 'd':
                android.util.Log.d(tag, msg);
                break;
            case 'e':
                android.util.Log.e(tag, msg);
                break;
            case 'i':
                android.util.Log.i(tag, msg);
                break;
            case 'k':
                android.util.Log.d(tag, msg);
                break;
            case 'v':
                android.util.Log.d(tag, msg);
                break;
            case 'w':
                android.util.Log.w(tag, msg);
                break;
            default:
                android.util.Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        Log.log(APP_TAG + tag, msg, 'v');
    }

    public static void w(String tag, String msg) {
        Log.log(APP_TAG + tag, msg, 'w');
    }

    private static void writeLogtoFile(String level, String tag, String msg, File path) {
        // Only LOG_PATH is checked here, for both target files.
        if (!checkFilePath()) {
            android.util.Log.e(APP_TAG, "Failed to make direction");
            return;
        }
        String log = ResultUtils.getCurrentTime()
                + ": " + level + ": " + tag + ": " + msg;

        BufferedWriter bufwriter = null;
        FileWriter writer = null;
        try {
            // Append mode; each call opens the file, writes one line and closes it again.
            writer = new FileWriter(path, true);
            bufwriter = new BufferedWriter(writer);
            bufwriter.write(log);
            bufwriter.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufwriter != null) {
                    bufwriter.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                android.util.Log.e(APP_TAG, "writeLogtoFile IOException");
                e.printStackTrace();
            }
        }
    }

    private static boolean checkFilePath() {
        File direction = new File(LOG_PATH);
        try {
            if (!(direction.exists() && direction.isDirectory())) {
                if (!(direction.mkdirs())) {
                    android.util.Log.e(APP_TAG, "failed to make direction");
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            android.util.Log.e(APP_TAG, "checkFilePath Exception");
            return false;
        }
        return true;
    }

    /**
     * Uses mkdir rather than mkdirs, so only the last path component is created, and a failure is
     * ignored.
     */
    private static void createDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }
}
