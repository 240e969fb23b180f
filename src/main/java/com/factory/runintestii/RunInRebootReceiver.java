/*
 * Decides, for each broadcast, whether to open the run-in screen. A secret-code broadcast whose
 * data host matches a fixed code opens RunInTestII directly. When no run-in test is marked
 * running, it asks the hardware interface whether a boot start is armed. On BOOT_COMPLETED with a
 * valid type, it opens RunInTestII with that start type and then disables the boot start. When a
 * test is already running, each BOOT_COMPLETED is counted as a completed reboot and RunInTestII is
 * reopened so it can resume the test.
 */
package com.factory.runintestii;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.factory.hardwareInterface.interfaceManager;
import com.factory.runintestii.utils.Log;
import com.factory.runintestii.utils.ProcessData;

public class RunInRebootReceiver extends BroadcastReceiver {
    private interfaceManager ifManager;

    /**
     * A remote failure is only logged, which leaves the boot start armed; in that case the next
     * boot would start a run again.
     */
    private void cleanRunInTestPermissionFlag() {
        Log.d("RunInRebootReceiver", "cleanRunInTestPermissionFlag: ");
        try {
            ifManager.setRuninBootStartDisable(true);
        } catch (RemoteException e) {
            Log.d("RunInRebootReceiver", "cleanRunInTestPermissionFlag exception");
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 unless the interface reports run-in started and a time code from 100 to 106; for
     * example, 103 gives start type 3. If the remote call throws, runinStart stays false, so the
     * result is -1.
     */
    private int permissionRunInTestType() {
        Log.d("RunInRebootReceiver", "permissionRunInTestType: ");
        boolean runinStart = false;
        int runinType = -1;
        try {
            runinStart = ifManager.RuninIsStart();
            runinType = ifManager.getRuninTestTime();
        } catch (RemoteException e) {
            Log.d("RunInRebootReceiver", "permissionRunInTestType exception");
            e.printStackTrace();
        }
        Log.d("RunInRebootReceiver", "permissionRunInTestType: runinStart = " + runinStart + "  runinType = " + runinType);
        if (runinStart && runinType >= 100 && runinType <= 106) {
            return runinType - 100;// 100..106 map to start types 0..6
        } else {
            return -1;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            Log.e("RunInRebootReceiver", "intent = null");
            return;
        }

        String action = intent.getAction();
        String codeName = null;
        if (intent.getData() != null) {
            codeName = intent.getData().getHost();
        }

        // Stored before any branch so that RunInHelper callers, including the activity opened
        // below, can use it.
        RunInHelper.setAppContext(context.getApplicationContext());

        Log.d("RunInRebootReceiver", " onReceive:IsRunInTesting = " + ProcessData.getIsRunInTesting());
        if (action.equals("android.provider.Telephony.SECRET_CODE")) {
            Log.d("RunInRebootReceiver", "codeName: " + codeName);
            if ("1397268451".equals(codeName)) {
                Intent to_main_intent = new Intent(context, RunInTestII.class);
                to_main_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(to_main_intent);
            }
        }

        // The hardware interface is fetched only on this branch and only when no test is running.
        // Any action other than BOOT_COMPLETED stops after the type check.
        if (!ProcessData.getIsRunInTesting()) {
            ifManager = RunInTestIIApplication.getRunInTestIIApplication().getInterfaceManager();
            if (ifManager == null) {
                Log.d("RunInRebootReceiver", "onReceive: ifManager == null");
                return;
            }

            int type = permissionRunInTestType();
            Log.d("RunInRebootReceiver", "onReceive: type = " + type);
            if (type == -1) {
                return;
            }

            if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                Intent to_main_intent = new Intent(context, RunInTestII.class);
                to_main_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                to_main_intent.putExtra("runin_start_type", type);
                to_main_intent.putExtra("is_start_by_reboot", true);
                context.startActivity(to_main_intent);
                // Runs only after the activity has been asked to start, so the armed flag is
                // cleared only once the start has been handed off.
                cleanRunInTestPermissionFlag();
            }
        } else {
            if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                // Counts this boot as a completed reboot. RunInTestII later compares this count
                // with the start count to detect an unexpected reboot.
                ProcessData.setCompleteRebootCount();
                Log.d("RunInRebootReceiver", "onReceive: CompleteRebootCount = " + ProcessData.getCompleteRebootCount());
                Intent to_main_intent = new Intent(context, RunInTestII.class);
                to_main_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                to_main_intent.putExtra("is_start_by_reboot", true);
                context.startActivity(to_main_intent);
            }
        }
    }
}
