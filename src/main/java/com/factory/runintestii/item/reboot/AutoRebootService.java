/*
 * Runs one reboot cycle. HandleItemTest shows a start message and calls reboot(), which records a
 * pass entry and hands off to a worker thread. The worker records a finish entry, reports the map
 * at once, pauses and then launches the system reboot activity without confirmation. The calling
 * thread does not wait for the worker: it goes on to bump the auto-reboot count, while the worker
 * bumps the start-reboot count just before the reboot intent.
 */
package com.factory.runintestii.item.reboot;

import android.content.Intent;

import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;
import com.factory.runintestii.utils.ProcessData;

/***
 * 系统AutoReboot测试
 */
public class AutoRebootService extends ItemBackgroundService{
    private int num = 0;

    private void reboot(){


        // num starts at 0, so pass lands under key 0 and num becomes 1; the worker then puts
        // finish under key 1.
        resultMap.put(num++, ITEM_RESULT_PASS);
        Log.d("AutoReboot","reboot start , num = "+ num);

        //在子线程中记录结果并发起重启
       new Thread(new Runnable() {
           @Override
           public void run() {
               // The result is reported with the immediate variant here, ahead of the reboot
               // request below.
               resultMap.put(num++, ITEM_RESULT_FINISH);
               setItemResult_Immediately(resultMap);

               //稍作停顿后再发起重启
               RunInHelper.ThreadSleep(500);

               ProcessData.setStartRebootCount();
               Log.d("AutoReboot","rebootBroadcast start : StartRebootCount = " + ProcessData.getStartRebootCount());
               Intent mreboot = new Intent("android.intent.action.REBOOT");
               mreboot.putExtra("android.intent.extra.KEY_CONFIRM", false);
               mreboot.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               startActivity(mreboot);

           }
       }).start();

    }

    @Override
    protected void HandleItemTest() {
        try{
            setUiUpdata("Reboot Start");
            Log.d("AutoReboot","HandleItemTest: Reboot Start ");
            reboot();
        }catch(Exception e){
            e.printStackTrace();
            Log.d("AutoReboot","HandleItemTest: Reboot fail ");
            // On failure, finish is stored one past the current num without advancing num.
            resultMap.put(num + 1, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        }
        // 自动重启次数加一
        int reboot_times = ProcessData.getAutoRebootTimes()+1;
        Log.d("AutoReboot","reboot times = " +reboot_times );
        ProcessData.setAutoRebootTimes(reboot_times);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

}
