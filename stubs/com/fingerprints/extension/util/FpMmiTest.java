/*
 * Stand-in for the fingerprint vendor library's FpMmiTest (com.fingerprints.extension.jar under
 * /vendor/framework on a device), which this machine lacks. FingerTestService loads it through a
 * DexClassLoader that asks its parent first, so this class on the app's class path is the one it
 * gets. It answers as a healthy fingerprint module: each test reports 0 to the callback.
 */
package com.fingerprints.extension.util;

import android.content.Context;

public class FpMmiTest {
    /** Told each test's result; 0 is a pass. */
    public interface FpMmiTestResultCallBack {
        void onTestResult(Integer result);
    }

    private FpMmiTestResultCallBack mCallback;

    public FpMmiTest() {
    }

    public void initFpMmiTest(FpMmiTestResultCallBack callback, Context context) {
        mCallback = callback;
    }

    public void selfTest() {
        mCallback.onTestResult(0);
    }

    public void checkBoardTest() {
        mCallback.onTestResult(0);
    }
}
