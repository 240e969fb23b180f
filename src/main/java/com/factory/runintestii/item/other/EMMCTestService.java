/*
 * Stress-tests external storage by writing large files filled with one repeating 4-byte word, then
 * reading each back to check every word, until a timer expires. HandleItemTest runs cycNum cycles.
 * Each cycle starts the base timer and calls startTest, which repeats passes of write-then-read
 * over Available_Size files and then records PASS or FAIL for that cycle in resultMap. onCreate
 * sizes Available_Size from free space, and pattern_index carries across passes and cycles, so the
 * words keep rotating. The contents of the emmc directory are cleared after each pass, when space
 * runs low, at the end, and in onDestroy.
 */
package com.factory.runintestii.item.other;

import android.os.Environment;
import android.os.StatFs;
import android.widget.TextView;

import com.factory.hardwareInterface.interfaceManager;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.RunInTestIIApplication;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class EMMCTestService extends ItemBackgroundService {
  /**
   * Each entry is parsed as hex into the int that is written and checked, so each stored
   * big-endian word has two zero high bytes; for example AA55 becomes 0x0000AA55, stored as bytes
   * 00 00 AA 55.
   */
  private static final String[] PATTERN = {"5555", "AAAA", "5A5A", "AA55", "AAA5", "555A", "A5A5", "55AA"};
  /**
   * Number of files written per pass, set in onCreate to whole free GiB minus one, capped at 5;
   * the constructor's value of 1 holds only until onCreate runs.
   */
  private int Available_Size;
  /**
   * Index of the file within the current pass; initEMMCTest resets it to 0 at the start of every
   * pass, and it forms part of the file name.
   */
  private int curTimes;
  /**
   * Stays null until initEMMCTest finds storage mounted, which is why every cleanup call checks it
   * first.
   */
  private String emmcFilePath;
  private interfaceManager ifManager;
  private String logString;
  private TextView mEMMC_Data;
  /**
   * Index of the cycle in progress, used as its resultMap key.
   */
  private int num;
  /**
   * The word currently being written and checked, taken from PATTERN[pattern_index] before each
   * file.
   */
  private int pattern;
  private int pattern_index = 0;

  public EMMCTestService() {
    this.pattern = 0;
    this.mEMMC_Data = null;
    this.curTimes = 0;
    this.logString = "";
    this.num = 0;
    this.Available_Size = 1;
  }

  private boolean checkExternalStorage() {
    boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    Log.d("EMMCTestService", "return checkExternalStorage:" + result);
    return result;
  }

  /**
   * Deletes everything below dirParam depth-first but keeps dirParam itself, so the emmc directory
   * survives for the next pass. Recursing on a regular file does nothing, because listFiles
   * returns null for a non-directory.
   */
  private void deleAllFile(File dirParam) {
    Log.d("EMMCTestService", "deleAllFile: ");
    File[] subFiles = dirParam.listFiles();
    if (subFiles != null) {
      for (File subFile : subFiles) {
        if (subFile.isDirectory()) {
          deleAllFile(subFile);
          subFile.delete();
        } else if (subFile.exists()) {
          deleAllFile(subFile);
          subFile.delete();
        }
      }
    }
  }

  /**
   * Runs the ghr shell command through the application's interfaceManager and appends its output
   * and a newline to a file under data/anr, creating the file on first use; any failure is only
   * logged.
   */
  private void exeGHRCmd() {
    Log.d("EMMCTestService", "exeGHRCmd: ");
    this.ifManager = ((RunInTestIIApplication) getApplication()).getInterfaceManager();
    try {
      String result = this.ifManager.Shell_cmd("ghr");
      Log.d("EMMCTestService", "exeGHRCmd: result = " + result);
      File file = new File("data/anr/GHR_EMMCTest.txt");
      if (!file.exists()) {
        file.createNewFile();
      }
      FileWriter fw = new FileWriter(file, true);
      fw.flush();
      fw.write(result + "\n");
      fw.close();
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("EMMCTestService", e);
    }
  }

  private boolean haveSpaceleftOndevice() {
    StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
    // Free bytes divided by 2^30, truncated to whole GiB, so 1.9 GiB counts as 1 and fails the
    // check below; the long cast keeps the product from overflowing int.
    int freeSpace = (int) (((long) statFs.getBlockSize() * statFs.getAvailableBlocks()) / 1073741824L);
    if (freeSpace < 2) {
      Log.d("EMMCTestService", "haveSpaceleftOndevice: size = " + freeSpace);
      return false;
    }
    return true;
  }

  /**
   * Returning false makes startTest skip writing for this pass, but the timeout loop keeps
   * retrying.
   */
  private boolean initEMMCTest() {
    this.curTimes = 0;
    Log.d("EMMCTestService", "initEMMCTest");
    if (!checkExternalStorage()) {
      return false;
    }
    this.emmcFilePath = Environment.getExternalStorageDirectory().getPath() + "/" + "emmc";
    Log.d("EMMCTestService", "path:" + this.emmcFilePath);
    return true;
  }

  /**
   * Returns false at the first word that does not match, logging both values; bytes past the last
   * multiple of four are not checked.
   */
  private boolean readByteToInt(byte[] dataParm) {
    // every 4 bytes, read big-endian, must equal the current pattern
    for (int i = 0; i < dataParm.length / 4; i++) {
      // Example: bytes 00 00 5A 5A give (0x5A << 8) + 0x5A = 0x5A5A, which matches while pattern
      // comes from the 5A5A entry.
      int temp = ((dataParm[i * 4] & 0xff) << 24) + ((dataParm[(i * 4) + 1] & 0xff) << 16)
          + ((dataParm[(i * 4) + 2] & 0xff) << 8) + (dataParm[(i * 4) + 3] & 0xff);
      if (temp != this.pattern) {
        Log.d("EMMCTestService",
            "readByteToInt fail : temp = " + temp + ", pattern = " + this.pattern);
        return false;
      }
    }
    return true;
  }

  /**
   * Reads the file back in 10 MiB chunks of 10485760 bytes, checks each with readByteToInt and
   * stops at the first bad chunk; an I/O exception counts as failure.
   */
  private boolean readEmmcFile(String path) {
    Log.d("EMMCTestService", "readEmmcFile start:" + path);
    boolean res = true;
    File tempFile = new File(path);
    if (tempFile.exists()) {
      try {
        FileInputStream inputstream = new FileInputStream(path);
        byte[] data = new byte[10485760];
        while (inputstream.read(data) != -1) {
          res = readByteToInt(data);
          if (!res) {
            break;
          }
        }
        inputstream.close();
      } catch (Exception e) {
        Log.d("EMMCTestService", "readEmmcFile() Exception:" + e);
        res = false;
      }
    }
    Log.d("EMMCTestService", "readEmmcFile: end");
    return res;
  }

  /**
   * Repeats full passes until the base timer sets timeout. The outcome is allRes from the last
   * write or read, unless a check failed in any pass; a failed initEMMCTest leaves it unchanged.
   */
  private void startTest(int cycleIndex) {
    setUiUpdata("EMMC Start");
    Log.d("EMMCTestService", "startTest: EMMC Start ");
    // anyFail is needed because each later write or read overwrites allRes, which would otherwise
    // hide a failure from an earlier pass.
    boolean allRes = false;
    boolean anyFail = false;
    // A pass that has already started writes all its files before timeout is checked again.
    while (!this.timeout) {
      if (initEMMCTest()) {
        File dirFile = new File(this.emmcFilePath);
        if (!dirFile.exists()) {
          dirFile.mkdirs();
        }
        Log.d("EMMCTestService", "startTest: Available_Size = " + this.Available_Size);
        while (true) {
          // If Available_Size is 0 or less, no file is ever written, allRes stays false and the
          // cycle is reported as FAIL.
          if (this.curTimes >= this.Available_Size) {
            break;
          }
          this.pattern = Integer.parseInt(PATTERN[this.pattern_index], 16);
          Log.d("EMMCTestService", "startTest: curTimes = " + this.curTimes + "  Available_Size = " + this.Available_Size + "  pattern = " + this.pattern);
          // Names run 0emmc.text, 1emmc.text and so on, and every pass reuses the same names.
          String fileName = this.emmcFilePath + "/" + this.curTimes + "emmc.text";
          allRes = writeEmmcFile(fileName);
          if (!allRes) {
            Log.d("EMMCTestService", "writeEmmcFile fail, curTimes = " + this.curTimes);
            anyFail = true;
            break;
          }
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          allRes = readEmmcFile(fileName);
          if (!allRes) {
            Log.d("EMMCTestService", "readEmmcFile fail , curTimes = " + this.curTimes);
            anyFail = true;
            break;
          }
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          // Advances once per checked file and wraps after the eighth entry. It is not reset per
          // pass, so with Available_Size 5 the second pass starts at index 5, the 555A entry.
          this.pattern_index++;
          if (this.pattern_index >= PATTERN.length) {
            this.pattern_index = 0;
          }
          this.curTimes++;
        }
        Log.d("EMMCTestService", "startTest: Available_Size = " + this.Available_Size + " end");
      }
      // Clears every file after each pass so the next pass starts with free space. The path is
      // set only once initEMMCTest has found mounted storage.
      if (this.emmcFilePath != null)
        deleAllFile(new File(this.emmcFilePath));
    }
    if (allRes && !anyFail) {
      setUiUpdata("EMMC Success");
      Log.d("EMMCTestService", "startTest: EMMC Success ");
      this.resultMap.put(cycleIndex, ITEM_RESULT_PASS);
    } else {
      setUiUpdata("EMMC Fail");
      Log.d("EMMCTestService", "startTest: EMMC Fail ");
      this.resultMap.put(cycleIndex, ITEM_RESULT_FAIL);
    }
    // isFinish is set only after this pause, and HandleItemTest polls it before starting the next
    // cycle.
    try {
      Thread.sleep(500);
      this.isFinish = true;
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Creates an empty file at path and fills it with 1020 MiB of the current word; returns true
   * only if writeintToByte completes. When less than 2 GiB is free, it first clears the emmc
   * directory, including files already checked in this pass.
   */
  private boolean writeEmmcFile(String path) {
    Log.d("EMMCTestService", "writeEmmcFile start:" + path);
    boolean res = false;
    if (!haveSpaceleftOndevice()) {
      deleAllFile(new File(this.emmcFilePath));
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    File tempFile = new File(path);
    try {
      // The stream below opens in append mode, so an existing file is deleted and recreated to
      // keep old contents out of the readback.
      if (!tempFile.exists()) {
        boolean result = tempFile.createNewFile();
        Log.d("EMMCTestService", "createNewFile() result:" + result);
      } else {
        boolean deleted = tempFile.delete();
        Log.d("EMMCTestService", "delete result:" + deleted);
        boolean created = tempFile.createNewFile();
        Log.d("EMMCTestService", "delete() and create result:" + created);
      }
    } catch (Exception e) {
      // A failure to create is only logged, because FileOutputStream below creates the file itself
      // if it is missing.
      Log.d("EMMCTestService", "createNewFile() Exception:" + e);
    }
    try {
      FileOutputStream fileOutputStream = new FileOutputStream(path, true);
      res = writeintToByte(fileOutputStream, 10485760, this.pattern);
      fileOutputStream.close();
    } catch (Exception e) {
      Log.d("EMMCTestService", "writeEmmcFile() Exception:" + e);
      // The ghr log is produced only when the item parameters enable support_ghr; res stays false
      // in both cases.
      if (this.paramterJson.optBoolean("support_ghr", false)) {
        exeGHRCmd();
      }
    }
    Log.d("EMMCTestService", "writeEmmcFile: end");
    return res;
  }

  /**
   * Writes 102 chunks of len bytes, each filled with pattern as big-endian words; with len
   * 10485760 that is 102 × 10 MiB = 1020 MiB. An IOException from write propagates to
   * writeEmmcFile.
   */
  private boolean writeintToByte(FileOutputStream outputStream, int len, int pattern)
      throws IOException {
    byte[] data = new byte[len];
    for (int i = 0; i < 102; i++) {
      Log.d("EMMCTestService",
          "writeintToByte() len:" + len + " pattern = " + pattern + "   i = " + i);
      for (int j = 0; j < len / 4; j++) {
        data[j * 4] = (byte) (pattern >> 24);
        data[(j * 4) + 1] = (byte) (pattern >> 16);
        data[(j * 4) + 2] = (byte) (pattern >> 8);
        data[(j * 4) + 3] = (byte) pattern;
      }
      outputStream.write(data);
      outputStream.flush();
    }
    return true;
  }

  /**
   * Results go to resultMap under keys 0 to cycNum-1, one per cycle, with FINISH under cycNum, and
   * setItemResult then reports the map. Between cycles, the wait on isFinish polls every 500 ms
   * and stops early if the service is destroyed.
   */
  @Override
  protected void HandleItemTest() {
    try {
      Log.d("EMMCTestService", "HandleItemTest: start cycOneTime = " + this.cycOneTime);
      while (this.num < this.cycNum) {
        Log.d("EMMCTestService",
            "HandleItemTest: num = " + this.num + "  cycNum = " + this.cycNum);
        this.isFinish = false;
        startTimer();
        startTest(this.num);
        cancelTimer();
        // Cleared for the next cycle; if it stayed true, the next startTest would skip its loop
        // and report FAIL.
        this.timeout = false;
        while (!this.isFinish) {
          RunInHelper.ThreadSleep(500);
          if (this.isDestroy) {
            break;
          }
        }
        if (this.isDestroy) {
          break;
        }
        this.num++;
      }
      if (this.emmcFilePath != null)
        deleAllFile(new File(this.emmcFilePath));
      setUiUpdata("EMMC Finish");
      Log.d("EMMCTestService", "HandleItemTest: end , EMMC Finish , num = " + this.num + "  cycNum = " + this.cycNum);
      this.resultMap.put(this.cycNum, ITEM_RESULT_FINISH);
      setItemResult(this.resultMap);
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("EMMCTestService", e);
      this.resultMap.put(this.num, ITEM_RESULT_FAIL);
      Log.d("EMMCTestService", "HandleItemTest: Exception : num = " + this.num + "  cycNum = " + this.cycNum);
      if (this.emmcFilePath != null)
        deleAllFile(new File(this.emmcFilePath));
      this.resultMap.put(this.cycNum, ITEM_RESULT_FINISH);
      setItemResult(this.resultMap);
    }
  }

  /**
   * Sizes Available_Size once. For example, 3.7 GiB free truncates to 3 and leaves 2 files of
   * about 1 GiB each, while 12 GiB gives 11, which is capped to 5.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    long startTime = System.currentTimeMillis();
    Log.d("EMMCTestService", "onCreate time:" + startTime + "ms");
    StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
    long block_size = statFs.getBlockSize();
    long last_space = statFs.getAvailableBlocks();
    this.Available_Size = (int) ((block_size * last_space) / 1073741824L);
    this.Available_Size--;
    if (this.Available_Size > 5) {
      this.Available_Size = 5;
    }
    Log.d("EMMCTestService", " onCreate bol:" + block_size + "   av:" + last_space + "   Available_Size:" + this.Available_Size);
    // Only logged; startTest then writes nothing and reports FAIL.
    if (this.Available_Size <= 0) {
      Log.d("EMMCTestService", "onCreate emmcfail: no space left");
    }
  }

  @Override
  public void onDestroy() {
    long startTime = System.currentTimeMillis();
    Log.d("EMMCTestService", "onDestroy time:" + startTime + "ms");
    if (this.emmcFilePath != null) {
      deleAllFile(new File(this.emmcFilePath));
    }
    super.onDestroy();
  }
}
