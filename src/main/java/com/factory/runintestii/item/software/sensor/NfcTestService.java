/*
 * Checks that the NFC controller can be switched on and off, repeated cycNum times. HandleItemTest
 * gets the default adapter and stops at once with FAIL and FINISH when there is none. Otherwise it
 * calls startNfcTest once per cycle on its own thread. startNfcTest runs synchronously: it toggles
 * the adapter with interval-ms pauses, writes PASS or FAIL for the cycle and sets isFinish itself,
 * so the wait loop after it normally exits at once. onDestroy switches NFC off if it was left on.
 */
package com.factory.runintestii.item.software.sensor;

import android.content.Context;
import android.nfc.NfcAdapter;

import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

import java.util.HashMap;

/**
 * 测试NFC硬件是否能够开启
 *
 */
public class NfcTestService extends ItemBackgroundService {
    /**
     * Set to the service in onCreate; getDefaultAdapter needs it, so onCreate must run before
     * HandleItemTest.
     */
    private Context context;
    private NfcAdapter mNfcAdapter;
    private int num = 0;
    private int interval;

    @Override
    protected void HandleItemTest() {
        interval = paramterJson.optInt("interval", 1);
        if (resultMap == null) {
            resultMap = new HashMap<>();
        }
        Log.e(NfcTestService.class.getSimpleName(), "cycynum:" + cycNum + "cyconetime"
                + cycOneTime);
        try {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(context);
            if (mNfcAdapter == null) {
                Log.e(NfcTestService.class.getSimpleName(), "mNfcAdapter == null");
                setUiUpdata("NFC Fail");
                resultMap.put(cycNum++, ITEM_RESULT_FAIL);
                // With no adapter there is nothing to test: the item ends here.
                resultMap.put(cycNum, ITEM_RESULT_FINISH);
                setItemResult(resultMap);
                return;
            }
            while (num < cycNum) {
                isFinish = false;
                setUiUpdata("NFC Start");
                Log.d(NfcTestService.class.getSimpleName(), "nfc num:" + num);
                RunInHelper.ThreadSleep(500);
                startNfcTest(num);
                while (!isFinish) {
                    RunInHelper.ThreadSleep(500);
                    if (isDestroy) {
                        break;
                    }
                }
                if (isDestroy) {
                    break;
                }
                num++;
            }
            Log.d(NfcTestService.class.getSimpleName(), "nfc finish");
            setUiUpdata("NFC Finish");
            // FINISH goes under key cycNum, one past the cycle keys 0 to cycNum-1.
            resultMap.put(cycNum, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(NfcTestService.class.getSimpleName(), e);
            // On an exception the current cycle gets FAIL and the next key gets FINISH, e.g. FAIL
            // at 2 and FINISH at 3.
            resultMap.put(num, ITEM_RESULT_FAIL);
            resultMap.put(num + 1, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        }
    }

    private void startNfcTest(int times) {
        // Every pause lasts interval ms, 1 by default, so the state is read back almost
        // immediately unless interval is configured.
        int runtime = interval;
        mNfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // Switching off first makes the enable below a real off-to-on transition.
        if (mNfcAdapter.isEnabled()) {
            Log.d(NfcTestService.class.getSimpleName(), "NFC is enabled");
            mNfcAdapter.disable();
            RunInHelper.ThreadSleep(runtime);
        }
        Log.d(NfcTestService.class.getSimpleName(), "NFC enable");
        mNfcAdapter.enable();
        RunInHelper.ThreadSleep(runtime);
        Log.d(NfcTestService.class.getSimpleName(), "NFC enable time = " + runtime);
        // A pass needs two readbacks: the adapter reports enabled after enable() and disabled
        // after disable(); still enabled after disable gives FAIL.
        if (mNfcAdapter.isEnabled()) {
            mNfcAdapter.disable();
            RunInHelper.ThreadSleep(runtime);
            if (mNfcAdapter.isEnabled()) {
                setUiUpdata("NFC Fail");
                resultMap.put(times, ITEM_RESULT_FAIL);
            } else {
                setUiUpdata("NFC Success");
                resultMap.put(times, ITEM_RESULT_PASS);
            }
        } else {
            setUiUpdata("NFC Fail");
            // Keyed by the field num, which equals times here because HandleItemTest passes num.
            resultMap.put(num, ITEM_RESULT_FAIL);
        }

        Log.d(NfcTestService.class.getSimpleName(), "nfc finish " + times);
        isFinish = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    public void onDestroy() {
        Log.d(NfcTestService.class.getSimpleName(), "onDestroy()");
        // Leaves NFC off if the service stops while the adapter is enabled.
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            mNfcAdapter.disable();
        }
        super.onDestroy();
    }

}
