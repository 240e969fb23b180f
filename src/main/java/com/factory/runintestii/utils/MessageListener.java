package com.factory.runintestii.utils;

/**
 * Carries the text that item services show to the screen that registered for it.
 */
public class MessageListener {
    private UIUpdataCallback mCallback;

    public interface UIUpdataCallback {
        void onCallBack(Object data);
    }

    public void registerCallback(UIUpdataCallback callback) {
        mCallback = callback;
    }

    public void setUiUpdataStatus(String status) {
        if (mCallback != null) {
            mCallback.onCallBack(status);
        }
    }
}
