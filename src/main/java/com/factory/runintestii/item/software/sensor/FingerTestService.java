/*
 * Runs a fingerprint sensor check cycNum times by loading a vendor test class from a jar on the
 * device and driving it through reflection and a Handler state machine. Each cycle, HandleItemTest
 * posts SelfTestType and then waits on isFinish. The self-test callback posts CheckBoardTestType,
 * whose callback posts TestResultType, which stores pass or fail for the cycle and sets isFinish.
 * The worker loop and the handler share num, testResult, mObj and the test instance, so num must
 * not advance until the result is stored.
 */
package com.factory.runintestii.item.software.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * finger print sensor test
 */
public class FingerTestService extends ItemBackgroundService {

    private int num = 0;
    /**
     * Callback proxy passed to initFpMmiTest; a new one is built for each test step so the
     * callback routes to the right next message.
     */
    private Object mObj;
    /**
     * Created lazily in getDeclaredMethod and cleared at the start of each cycle, so each cycle
     * uses a new instance for both of its steps.
     */
    private Object mfpMmiTestInstance;

    /**
     * Both Class objects are loaded once from the jar and reused by later cycles.
     */
    private Class<?> mFpMmiTestResultCallBack;
    private Class<?> mfpMmiTest;

    private int interval;

    @Override
    protected void HandleItemTest() {
        try {

            // Defaults to 1 when the parameters lack the key.
            interval = paramterJson.optInt("interval", 1);

            while (num < cycNum) {
                isFinish = false;
                // Clearing these before posting makes the first reflective call of this cycle
                // create a new instance.
                mObj = null;
                mfpMmiTestInstance = null;
                mHandler_fingertest.sendEmptyMessage(SelfTestType);
                Log.d("FingerTestService", "cyconeTime:" + cycOneTime);
                // Waits a full cycOneTime before polling for isFinish.
                RunInHelper.ThreadSleep(cycOneTime);
                while (!isFinish) {
                    RunInHelper.ThreadSleep(500);
                    if (isDestroy) {
                        break;
                    }
                }
                if (isDestroy) {
                    break;
                }
                // num advances only after TestResultType has stored the result under the current
                // value.
                num++;
            }
            setUiUpdata("finger Finish");
            // FINISH goes under key cycNum, one past the last cycle index, also when the loop
            // breaks on isDestroy; for example, cycNum 3 gives results at 0 to 2 and FINISH at 3.
            resultMap.put(cycNum, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("FingerTestService", e);
            // An exception on this thread stores FAIL for the current cycle and FINISH at the next
            // key; for example, failing in cycle 1 gives FAIL at 1 and FINISH at 2.
            resultMap.put(num, ITEM_RESULT_FAIL);
            resultMap.put(num + 1, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler_fingertest = new Handler() {
        @SuppressLint("StaticFieldLeak")
        @Override
        public void handleMessage(Message msg) {
            Log.d("FingerTestService", "msg.what:" + msg.what);
            switch (msg.what) {
                case SelfTestType:
                    try {
                        startSelfTestOrCheckBoardTest("selfTest", new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args)
                                    throws Throwable {
                                // The first callback argument is read as an Integer code, and zero
                                // counts as a pass.
                                int result = ((Integer) args[0]);
                                Log.d("FingerTestService", "selfTest result = " + result);
                                // Results are AND-ed into testResult, which nothing here sets back
                                // to true, so it carries over across cycles.
                                testResult = testResult && result == 0;
                                // The board test starts only after the self-test callback has
                                // reported.
                                mHandler_fingertest.sendEmptyMessage(CheckBoardTestType);
                                return null;
                            }
                        });
                    } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException
                            | InstantiationException | IllegalAccessException e) {
                        e.printStackTrace();
                        // A load or call failure skips the board test and posts the result step
                        // directly, so isFinish is still set and the worker loop is released.
                        testResult = false;
                        Log.d("FingerTestService", "SelfTest exception");
                        mHandler_fingertest.sendEmptyMessage(TestResultType);
                    }
                    break;
                case CheckBoardTestType:
                    try {
                        startSelfTestOrCheckBoardTest("checkBoardTest", new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args)
                                    throws Throwable {
                                int result = ((Integer) args[0]);
                                Log.d("FingerTestService", "checkBoardTest result = " + result);
                                testResult = testResult && result == 0;
                                mHandler_fingertest.sendEmptyMessage(TestResultType);
                                return null;
                            }
                        });
                    } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException
                            | InstantiationException | IllegalAccessException e) {
                        e.printStackTrace();
                        testResult = false;
                        // Posting the result step on failure ensures isFinish is set for this
                        // cycle.
                        mHandler_fingertest.sendEmptyMessage(TestResultType);
                    }
                    break;
                case TestResultType:
                    if (testResult) {
                        // Stores the result under num, which the worker loop holds fixed until
                        // isFinish is set on the line below.
                        resultMap.put(num, ITEM_RESULT_PASS);
                        setUiUpdata("finger Success");
                    } else {
                        resultMap.put(num, ITEM_RESULT_FAIL);
                        setUiUpdata("finger Fail");
                    }
                    isFinish = true;
                    break;

            }

        }
    };

    /**
     * Message codes for the three steps, which run in the order 0, 1, 2.
     */
    private final int SelfTestType = 0;
    private final int CheckBoardTestType = 1;
    private final int TestResultType = 2;

    /**
     * Starts true and is only AND-ed afterwards.
     */
    private boolean testResult = true;

    /**
     * Creates the instance lazily. With isHandler true, it calls methodName(callback, Context)
     * with mObj and this. Otherwise it calls a public no-argument method. A method that is missing,
     * inaccessible or throws reaches the caller as an InvocationTargetException, so the cycle
     * fails.
     */
    public void getDeclaredMethod(String methodName, Boolean isHandler)
            throws InvocationTargetException {

        if (mfpMmiTestInstance == null) {
            try {
                mfpMmiTestInstance = mfpMmiTest.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
                Log.e("FingerTestService", e);
            }
        }

        try {
            if (isHandler) {
                // getDeclaredMethod finds a method declared on the class itself at any access
                // level, with the callback interface and Context as parameter types.
                Method f =
                        mfpMmiTest.getDeclaredMethod(methodName, mFpMmiTestResultCallBack, Context.class);
                // Passes this service as the Context argument.
                f.invoke(mfpMmiTestInstance, mObj, this);
            } else {
                // getMethod finds only public methods, including inherited ones.
                Method method = mfpMmiTest.getMethod(methodName);
                method.invoke(mfpMmiTestInstance);
            }

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            Log.e("FingerTestService", e);
            // Wraps every reflective failure in one checked type, which the handler catches.
            throw new InvocationTargetException(e);
        }
    }

    /**
     * Runs one test step named by string: it loads the classes if needed, builds a callback proxy
     * from callback, registers it through initFpMmiTest, and then calls the named no-argument
     * method, whose result arrives later through the proxy.
     */
    public void startSelfTestOrCheckBoardTest(String string, InvocationHandler callback)
            throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException,
            InstantiationException, IllegalAccessException {


        // Loading happens only on the first call; later calls reuse the Class objects.
        if (mfpMmiTest == null) {
            File f;
            // API level 26 and above reads the jar from /vendor/framework, and older levels read
            // it from /system/framework.
            if (Build.VERSION.SDK_INT >= 26) {
                f = new File("/vendor/framework/com.fingerprints.extension.jar");
            } else {
                f = new File("/system/framework/com.fingerprints.extension.jar");
            }
            // The app's files directory holds the optimized dex, no native library path is given,
            // and this class's loader is the parent.
            ClassLoader cl = new DexClassLoader(f.getAbsolutePath(), getFilesDir()
                    .getAbsolutePath(), null, FingerTestService.class.getClassLoader());
            mfpMmiTest = cl.loadClass("com.fingerprints.extension.util.FpMmiTest");
            Log.d("FingerTestService", "success to get FpMmiTest");

            // The nested callback interface is loaded by its binary name with the $ separator.
            mFpMmiTestResultCallBack = cl
                    .loadClass("com.fingerprints.extension.util.FpMmiTest$FpMmiTestResultCallBack");
            Log.d("FingerTestService", "success to get mFpMmiTestResultCallBack");
        }

        // The proxy is built with the test class's loader so that the interface resolves from the
        // same loader.
        mObj = Proxy.newProxyInstance(mfpMmiTest.getClassLoader(),
                new Class[]{mFpMmiTestResultCallBack}, callback);
        // initFpMmiTest must run before the test so that the callback and Context are in place
        // when the result is reported.
        this.getDeclaredMethod("initFpMmiTest", true);
        Log.d("FingerTestService", "testType:" + string);
        this.getDeclaredMethod(string, false);
    }

}
