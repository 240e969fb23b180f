/*
 * Shows the jpg and png images of an archive under the run-in config path as a slideshow on this
 * activity's layout, one round per configured cycle. HandleItemTest reads the tick interval and
 * decodes each image entry into listImage. For each round it posts startTest to the handler and
 * polls isFinish every 500 ms until that round's CountDownTimer finishes. The timer's ticks step
 * through listImage by mTick and wrap; its finish records PASS for the round. A callback
 * registered on a static MessageListener writes incoming status strings into two text views.
 */
package com.factory.runintestii.item.software;

import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FAIL;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FINISH;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_PASS;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.factory.runintestii.Constants;
import com.factory.runintestii.R;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBaseActivity;
import com.factory.runintestii.utils.Log;
import com.factory.runintestii.utils.MessageListener;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class LcdTestActivity extends ItemBaseActivity {
    /**
     * Milliseconds between timer ticks, that is, between image changes; read from ForeParamterJson
     * with default 1.
     */
    private int interval;
    /**
     * Index of the current round, also the key under which its result goes into resultMap.
     */
    private int num = 0;
    private boolean isShow_Text;
    private LinearLayout layoutid = null;
    private List<Bitmap> listImage = null;
    private Bitmap bitmap = null;
    @SuppressLint({ "NewApi", "Handle" })
    private TextView CpuUsedTextView=null,CpuTempTextView=null,BatteryTempTextView = null,
            BatteryLevel = null;
    public static MessageListener messageListener_text = null;
    /**
     * Index into listImage of the next image to show; reset to 0 at each round's start and on
     * wrap.
     */
    private int mTick;
    private static final String TAG = "LcdTestActivity";
    /**
     * A null entry, left by an entry that BitmapFactory could not decode, keeps the previous
     * background.
     */
    private void changeImage(int i) {
        bitmap = listImage.get(i);
        if (bitmap != null) {
            layoutid.setBackground(new BitmapDrawable(bitmap));
        }
    }

    /**
     * Takes the text after the last dot, lower-cased, so "A.PNG" passes while "a.jpeg" or "a.gif"
     * does not; a name with no dot would be compared whole.
     */
    private boolean checkIsImageFile(String fName) {
        boolean isImageFile = false;

        // 获取扩展名
        String FileEnd = fName.substring(fName.lastIndexOf(".") + 1,
                fName.length()).toLowerCase();
        if (FileEnd.equals("jpg") || FileEnd.equals("png")) {
            isImageFile = true;
        } else {
            isImageFile = false;
        }
        return isImageFile;
    }

    /**
     * Walks the archive's entries in order with a ZipInputStream and decodes each jpg/png entry
     * from a separate ZipFile stream on the same path, so list order follows archive order. Decode
     * results are added even when null. An IOException, such as one for a missing archive,
     * propagates to HandleItemTest.
     */
    private List<Bitmap> getBitmapPathFromSD() throws IOException {
        List<Bitmap> listBitmap = new ArrayList<Bitmap>();
        ZipEntry zipEntry = null;
        ZipFile zipFile = new ZipFile(Constants.RUNIN_CONFIG_PATH + "/runintestii/image.zip");
        InputStream inputStream = new BufferedInputStream(new FileInputStream(
                Constants.RUNIN_CONFIG_PATH + "/runintestii/image.zip"));
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            if (zipEntry.isDirectory()) {
                continue;
            }
            String szName = zipEntry.getName();
            Log.d(TAG, "image name:" + szName + "num:" + zipEntry.getSize());
            if (szName != null) {
                if (!szName.contains(".")) {
                    continue;
                }
                if (checkIsImageFile(szName)) {
                    InputStream fileStream = zipFile.getInputStream(zipEntry);
                    Bitmap mBitmap = BitmapFactory.decodeStream(fileStream);
                    fileStream.close();
                    listBitmap.add(mBitmap);
                }
            }
        }
        zipInputStream.closeEntry();
        inputStream.close();
        zipFile.close();

        return listBitmap;
    }

    private void initView(){
        CpuUsedTextView = (TextView)findViewById(R.id.battery_level);
        BatteryTempTextView = (TextView)findViewById(R.id.battery_temp);
    }

    private void startTest(final int times) {
        Log.d(TAG, "start Test");

        mTick = 0;
        cTimer = new CountDownTimer(cycOneTime, interval) {
            public void onTick(long millisUntilFinished) {
                // Wrap: with 3 images mTick runs 0, 1, 2, then 3 + 1 > 3 resets it, so the shown
                // indices are 0, 1, 2, 0, 1 and so on.
                if (mTick + 1 > listImage.size()) {
                    mTick = 0;
                }
                changeImage(mTick);
                mTick++;
            }

            public void onFinish() {
                // times is the round index passed in; setting isFinish afterwards releases the
                // polling loop in HandleItemTest.
                resultMap.put(times, ITEM_RESULT_PASS);
                RunInHelper.ThreadSleep(500);
                Log.d(TAG, "start finish");
                isFinish = true;
            }

        }.start();
    }

    @Override
    protected void HandleItemTest() {
        try {
            interval = ForeParamterJson.optInt("interval", 1);
            listImage = getBitmapPathFromSD();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // listImage stays null only if loading threw an IOException; then, or when the archive
        // holds no image, the item writes the end marker and closes without running a round.
        if (listImage == null || listImage.isEmpty()) {
            Log.d(TAG, "image is null");
            resultMap.put(cycNum, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
            finish();
            return;
        }
        try {

            while (num < cycNum) {
                isFinish = false;
                // The round is started through the handler while this method only waits. num is
                // read when the runnable runs, and num only advances after the round finishes, so
                // it is still this round's index.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        startTest(num);
                    }
                });
                // Polls every 500 ms; isDestroy ends the wait and then the round loop, after which
                // the end marker is still written under cycNum.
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
            isShow_Text = false;
            resultMap.put(cycNum, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
            finish();
        } catch (Exception e1) {
            e1.printStackTrace();
            Log.e(TAG, e1);
            // On an unexpected exception the current round is marked FAIL and the end marker goes
            // right after it, at num + 1; the activity is not finished here.
            resultMap.put(num, ITEM_RESULT_FAIL);
            resultMap.put(num + 1, ITEM_RESULT_FINISH);
            setItemResult(resultMap);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lcd_test);
        layoutid = (LinearLayout) findViewById(R.id.lcd_test);
        initView();
        // messageListener_text is static, so one listener is created on the first onCreate and
        // reused by later instances of this activity.
        if (messageListener_text == null) {
            messageListener_text = new MessageListener();
        }
        isShow_Text = true;

    }

    @Override
    protected void onDestroy() {
        bitmap = null;
        listImage = null;
        Log.d(TAG, "ondestroy");
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        // A callback is registered on each resume and its data is cast to String. A message
        // containing the LCD item's label is shown in CpuUsedTextView with the CPU temperature
        // appended; one containing the backlight item's label goes to BatteryTempTextView.
        messageListener_text
                .registerCallback(new MessageListener.UIUpdataCallback() {
                    @Override
                    public void onCallBack(final Object data) {
                        String item = (String) data;
                        if (item.contains(getString(R.string.mtk_factory_LcdTox_item))) {
                            CpuUsedTextView.setText(item + ";" + '\n'
                                    + getString(R.string.mtk_factory_cpu_temp)
                                    + CpuService.getCpuTemp() + "℃ ");
                        }
                        if (item.contains(getString(R.string.mtk_back_light_item))) {
                            Log.d(TAG,item);
                            BatteryTempTextView.setText(item);
                        }
                    }
                });
    }
}
