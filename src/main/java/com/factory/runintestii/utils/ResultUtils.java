package com.factory.runintestii.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Hands each item's result map to the cycle controller, and gives the time stamp of the report,
 * time and log lines.
 */
public class ResultUtils {
    private static ItemResultInterface mResultListener = null;

    public interface ItemResultInterface {
        void onResultChanged(int sectionIndex, int itemIndex, Map<Integer, Integer> result);
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    public static void setItemResultListener(ItemResultInterface listener) {
        mResultListener = listener;
    }

    public static void stopItemResultListener() {
        mResultListener = null;
    }

    public static void setItemResultCtl(int sectionIndex, int itemIndex, Map<Integer, Integer> result) {
        ItemResultInterface listener = mResultListener;
        if (listener != null) {
            listener.onResultChanged(sectionIndex, itemIndex, result);
        }
    }
}
