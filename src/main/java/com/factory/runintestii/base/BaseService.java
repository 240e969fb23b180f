package com.factory.runintestii.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that the cycle controller, the battery watch and every background item extend.
 * Result codes, as items put them in their result maps: 1 start, 2 fail, 3 pass, 4 finish.
 */
public class BaseService extends Service {
    public static final int ITEM_RESULT_FAIL = 2;
    public static final int ITEM_RESULT_PASS = 3;
    public static final int ITEM_RESULT_FINISH = 4;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
