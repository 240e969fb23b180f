/*
 * Stands in for the device around the app in Robolectric tests. step is the heartbeat: it idles
 * the main looper for fake time, turns queued stopService, startService and startActivity calls
 * into built or destroyed components, and then plays radio broadcasts, fires due alarms, gives out
 * surfaces, writes camera frames, completes videos and reaps self-stopped services and finished
 * activities. Activities form a stack of controllers in launch order, and resumed tracks which of
 * them are in the resumed state so that each is paused and stopped at most once. Services are held
 * as one controller per class. Real-time loops such as runUntil interleave steps with sleeps, so
 * that the app's own threads can progress between moves of the fake clock.
 */
package com.factory.runintestii;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.hardware.IConsumerIrService;
import android.hardware.Sensor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;

import com.factory.runintestii.base.DefaultItemActivity;
import com.factory.runintestii.base.ItemBaseActivity;
import com.factory.runintestii.utils.ItemDataMap;
import com.factory.runintestii.utils.ResultUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android that Robolectric leaves to the test: builds each started activity and
 * service from the manifest by its intent and drives its lifecycle, destroys what is stopped or
 * finished, and moves the main looper's clock while the code's own threads run.
 */
public class HostDriver {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The back stack in launch order; the last entry is the top activity.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Keyed by class, as Android keeps one instance per service: starting a service that is
     * already running only delivers another start command to it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Holds the controllers that have been resumed and not yet paused, so that pauseAndStop acts
     * on each controller at most once.
     */
    private final Set<ActivityController<? extends Activity>> resumed = new HashSet<>();
    /** Whether the device's radios announce their state changes (a test may silence them). */
    public boolean radioBroadcasts = true;
    /**
     * -1 means not yet sampled; on the first step the current state is only recorded, and nothing
     * is broadcast.
     */
    private int bluetoothState = -1;
    /**
     * The discovery flag from the previous step; the broadcasts are sent only when discovery goes
     * from off to on.
     */
    private boolean discovering;
    private int wifiState = -1;
    /**
     * Insertion order is the order in which each round of sensor events is sent; adding the same
     * type again replaces its values and keeps its place.
     */
    private final Map<Integer, float[]> sensorValues = new LinkedHashMap<>();
    /**
     * For each video view seen playing, the uptime at which this driver first saw it in the START
     * state.
     */
    private final Map<View, Long> videoStarts = new HashMap<>();
    /**
     * Views that have already been given a surface, so that each one receives its surface
     * callbacks once.
     */
    private final Set<View> surfaced = new HashSet<>();
    private static final String SENSOR_HUB = "host-sensor-hub";
    /**
     * One thread for the whole driver, started by the first addSensor and interrupted by shutdown.
     */
    private Thread sensorHub;

    /**
     * Builds the driver on the Robolectric application, which must already exist when a test
     * creates it.
     */
    public HostDriver() {
        // A device has the airplane mode setting, off.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
    }

    /** Clears what a run leaves on disk and in the app's static fields, as a fresh device has it. */
    public static void resetDevice() {
        // Deletes the stored run state and the report and time files, so that a test starts with
        // every ProcessData getter at its default.
        for (String path : new String[]{"/data/data/com.factory.runintestii/shared_prefs/runin_process.xml",
                "/data/anr/report.txt", "/data/anr/test_time.txt"}) {
            new File(path).delete();
        }
        // These directories are relative, so they are created under the test's working directory;
        // items and the report write into them.
        new File("sdcard/anr").mkdirs();
        new File("data/anr").mkdirs();
        new File("data/data/com.factory.runintestii").mkdirs();
        // The report map is static and outlives a test in the same JVM, so rows from an earlier
        // run are dropped here.
        ItemBaseActivity.runinReportMap.clear();
        clearProcess();
    }

    /** What a new process starts without. */
    private static void clearProcess() {
        // Detaches the result listener, so that results from a controller of an earlier process
        // are delivered to nobody. Then empties the static config caches, resets the item screen's
        // statics and the camera2 sessions, and restores the config and report paths, which a test
        // may have pointed elsewhere.
        ResultUtils.stopItemResultListener();
        ItemDataMap.allSectionFromXml.clear();
        ItemDataMap.mCommonConfigMap.clear();
        DefaultItemActivity.islive = false;
        DefaultItemActivity.main = null;
        DefaultItemActivity.messageListener = null;
        DeviceCamera2.reset();
        Constants.RUNIN_CONFIG_PATH = "vendor/etc";
        Constants.RUNIN_REPORT_PATH = "/data/anr";
    }

    /** The rows of the report screen's list, once it shows. */
    public List<String> reportRows(long realMillis) {
        // When the report screen is already on top there is no wait. Otherwise the host is stepped
        // for up to realMillis of real time, and an AssertionError is thrown if the screen never
        // opens.
        if (top(TestReportActivity.class) == null && !runUntil(() -> top(TestReportActivity.class) != null, realMillis)) {
            throw new AssertionError("the report screen did not open");
        }
        // One more step lets the list fill its adapter before the rows are read.
        step(50);
        ListView list = top(TestReportActivity.class).findViewById(R.id.listview_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is the string form of the adapter's item at that position.
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // An explicit intent keeps its own component; any other intent is pointed at cls.
        if (intent.getComponent() == null) {
            intent.setClass(app, cls);
        }
        // The old top is paused and stopped before the new activity is built, which is the
        // lifecycle order a device uses.
        pauseTop();
        // setup runs create, start, post-create, resume and visible, so the new activity is on top
        // and resumed when launch returns.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        resumed.add(controller);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> cls) {
        // Searches from the top down and skips activities that are finishing, so the newest live
        // instance of the class is returned, or null when none is live.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (cls.isInstance(activity) && !activity.isFinishing()) {
                return (T) activity;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        // null when no service of this class is running.
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : (T) controller.get();
    }

    /** Idles the main looper for the given fake time, then hands on what was started or stopped. */
    public void step(long fakeMillis) {
        // Runs every message that falls due within fakeMillis on the looper's clock, including
        // messages posted meanwhile by app threads.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(fakeMillis));
        Intent intent;
        // Stops are handled before starts. So when a service is stopped and started again within
        // one interval, the old instance is destroyed and a new one is built and left running.
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            stopService(intent);
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            startService(intent);
        }
        // Activities start after services, so a service started in the same interval already
        // exists when the new screen is created.
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            startActivity(intent);
        }
        if (radioBroadcasts) {
            // With radioBroadcasts false the radio states are not sampled either, so a state
            // change made while it is off is announced after it is turned back on.
            playRadios();
        }
        fireDueAlarms();
        provideSurfaces();
        DeviceCamera2.frame();
        completeVideos();
        // Iterates over a copy because destroy removes entries from the map. A service that called
        // stopSelf is destroyed here, in the same step.
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                destroy(controller);
            }
        }
        // Reaping comes last, so an activity finished by anything earlier in this step is
        // destroyed, and the one below it resumed, before step returns.
        reapFinished();
    }

    /**
     * The broadcasts that a device's Bluetooth and Wi-Fi send when the app switches them (the host
     * only changes their state): state changes, and a discovery that finds one device.
     */
    private void playRadios() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth != null) {
            int state = bluetooth.getState();
            // The first sample only records the state. After that, a change sends two broadcasts,
            // TURNING_ON then the new state when it is STATE_ON, and TURNING_OFF then the new
            // state otherwise.
            if (bluetoothState != -1 && state != bluetoothState) {
                boolean on = state == BluetoothAdapter.STATE_ON;
                for (int step : new int[]{on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF, state}) {
                    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, step));
                }
            }
            bluetoothState = state;
            // Only the change from not discovering to discovering counts: it sends started, one
            // found device and finished all at once, so a scan ends within the same step.
            if (bluetooth.isDiscovering() && !discovering) {
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, bluetooth.getRemoteDevice("00:11:22:33:44:55")));
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            // Recording the flag keeps a discovery that stays on from being announced again on
            // every step.
            discovering = bluetooth.isDiscovering();
        }
        int state = app.getSystemService(WifiManager.class).getWifiState();
        // Wi-Fi announces only the final state, with no intermediate enabling or disabling state
        // in between.
        if (wifiState != -1 && state != wifiState) {
            app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        }
        wifiState = state;
    }

    /** A device's usual sensors, reporting a phone at rest. */
    public void addSensors() {
        // An accelerometer reading 9.81 on z alone is a phone lying flat and still.
        addSensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        addSensor(Sensor.TYPE_GYROSCOPE, 0.1f, 0.2f, 0.3f);
        addSensor(Sensor.TYPE_LIGHT, 120f);
        addSensor(Sensor.TYPE_MAGNETIC_FIELD, 20f, 30f, 40f);
        addSensor(Sensor.TYPE_PROXIMITY, 5f);
        addSensor(Sensor.TYPE_PRESSURE, 1013f);
    }

    /** The device's IR service, with or without an emitter; bursts collects what it sends. */
    public void irService(boolean emitter, List<Integer> bursts) {
        // Registers a binder stub under the IR service name, so the app's ConsumerIrManager talks
        // to it. transmit records only the carrier frequency of each burst and drops the pattern.
        // The returned pair is read as one carrier range, from 30000 to 60000 Hz.
        ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class,
                new IConsumerIrService.Stub() {
                    @Override
                    public boolean hasIrEmitter() {
                        return emitter;
                    }

                    @Override
                    public void transmit(String packageName, int carrierFrequency, int[] pattern) {
                        bursts.add(carrierFrequency);
                    }

                    @Override
                    public int[] getCarrierFrequencies() {
                        return new int[]{30000, 60000};
                    }
                });
    }

    /** The device's camera2 camera "0", with the zoom and sensor size that the burst shot reads. */
    public void addCamera2() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // With a maximum zoom of 4 and a 4000 by 3000 active array, a crop at full zoom covers a
        // quarter of each side, 1000 by 750.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    /** The device's mounted external storage with this much free space, and its free memory. */
    public void storageAndMemory(int freeGiB, long availMem) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 2^18 blocks of the shadow's 4096-byte block size make one GiB, so a freeGiB of 8
        // registers 2,097,152 blocks. The product is an int, so freeGiB must stay below 8192.
        int blocks = freeGiB * (1 << 18);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = availMem;
        // The total is twice the available memory, so half of it always reads as free.
        memory.totalMem = 2 * availMem;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    }

    /**
     * Gives the device a sensor of this type, which reports these values. As on a device, the
     * sensor hub queues events on the main thread every 20 ms of real time, so they reach a
     * listener in the order of the app's own messages.
     */
    public void addSensor(int type, float... values) {
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(type));
        sensorValues.put(type, values);
        // The hub only posts to the main handler every 20 ms of real time. Posts pile up while the
        // looper is not idled, and all of them run at the next step, in order with the app's own
        // messages.
        if (sensorHub == null) {
            Handler main = new Handler(getMainLooper());
            sensorHub = new Thread(() -> {
                while (true) {
                    main.post(this::reportSensors);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop; shutdown interrupts it. An interrupt that
                        // arrives while a post is running makes the next sleep throw at once.
                        return;
                    }
                }
            }, SENSOR_HUB);
            sensorHub.start();
        }
    }

    private void reportSensors() {
        SensorManager manager = app.getSystemService(SensorManager.class);
        for (Map.Entry<Integer, float[]> sensor : sensorValues.entrySet()) {
            // Each type's values go to its default sensor with a fresh System.nanoTime stamp, so
            // the timestamps increase from one round to the next.
            Sensor device = manager.getDefaultSensor(sensor.getKey());
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(device)
                    .setValues(sensor.getValue()).setTimestamp(System.nanoTime()).build(), device);
        }
    }

    /**
     * The device's media files: the player knows each file that exists, and a missing one fails
     * to open as on a device.
     */
    public void media(String... paths) {
        for (String path : paths) {
            DataSource source = DataSource.toDataSource(path);
            if (new File(path).exists()) {
                // MediaInfo(1000, 0) gives a 1000 ms clip with no preparation delay. For a path
                // that does not exist, setting it as the data source throws FileNotFoundException.
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
            } else {
                ShadowMediaPlayer.addException(source, new FileNotFoundException(path));
            }
        }
    }

    /** The microphone hears this recording (16-bit PCM WAV), over and over. */
    public void microphoneHears(String wav) throws IOException {
        byte[] data = Files.readAllBytes(new File(wav).toPath());
        // Skips a 44-byte WAV header and reads 16-bit little-endian samples: a file of 8044 bytes
        // gives 4000 samples, and an odd trailing byte is dropped. The file must hold at least one
        // sample after the header, because an empty sample array makes the modulo below divide by
        // zero.
        short[] samples = new short[(data.length - 44) / 2];
        ByteBuffer.wrap(data, 44, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        // The position is kept in an array so the anonymous source can advance it; it keeps
        // counting across reads.
        int[] position = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    // Wraps with the modulo, so with 4000 samples the 4001st value read is sample
                    // 0 again, and the recording plays without end.
                    buffer[offset + i] = samples[position[0]++ % samples.length];
                }
                return size;
            }
        });
    }

    /** The views of the live activities. */
    private List<View> views() {
        List<View> views = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : activities) {
            // Starts from the decor view of every activity in the stack, including activities that
            // are paused or stopped.
            views.add(controller.get().getWindow().getDecorView());
        }
        // A breadth-first walk: children are appended to the list as it is read, and the size is
        // read on each pass, so every descendant is visited once.
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int c = 0; c < group.getChildCount(); c++) {
                    views.add(group.getChildAt(c));
                }
            }
        }
        return views;
    }

    /**
     * The compositor's part: a laid-out TextureView's listener gets its surface, and a
     * SurfaceView's holder callbacks are told that the surface exists.
     */
    private void provideSurfaces() {
        for (View view : views()) {
            // A width of 0 means the view has not been laid out yet. add returns false for a view
            // that has already been served, so each view gets its surface once.
            if (view.getWidth() == 0 || !surfaced.add(view)) {
                continue;
            }
            if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null) {
                ((TextureView) view).getSurfaceTextureListener()
                        .onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
            } else if (view instanceof SurfaceView) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
                // Walks a copy of the callbacks, since a callback may add or remove callbacks on
                // the holder while it runs.
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
            } else {
                // Views that took no surface are forgotten again, so a TextureView whose listener
                // is set later still gets its surface on a later step.
                surfaced.remove(view);
            }
        }
    }

    /** Video playback: a started video completes after the clip's length (1 s). */
    private void completeVideos() {
        for (View view : views()) {
            if (view instanceof VideoView) {
                ShadowVideoView video = shadowOf((VideoView) view);
                long now = SystemClock.uptimeMillis();
                // Any state other than START clears the record. The first step that sees START
                // stores the uptime, and the first step at least 1000 ms later fires completion
                // once: a video seen starting at 5000 completes at the first step at or after
                // 6000.
                if (video.getCurrentVideoState() != ShadowVideoView.START) {
                    videoStarts.remove(view);
                } else if (!videoStarts.containsKey(view)) {
                    videoStarts.put(view, now);
                } else if (now - videoStarts.get(view) >= 1000 && video.getOnCompletionListener() != null) {
                    videoStarts.remove(view);
                    // The completion listener receives no MediaPlayer, only null.
                    video.getOnCompletionListener().onCompletion(null);
                }
            }
        }
    }

    /** A device's alarm clock: alarms fire once their wall-clock time has come. */
    private void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Compares each trigger time with System.currentTimeMillis, and every scheduled alarm
            // whose time has come is fired in this same step.
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /** Steps until the condition holds or the real time limit passes; says which. */
    public boolean runUntil(BooleanSupplier condition, long realMillis) {
        // The deadline is in real time, while each round moves the fake clock by 50 ms and then
        // sleeps 20 ms, so that the app's threads can run. The condition is checked only after a
        // step, so even a condition that already holds costs one step, and the method returns
        // false once the deadline passes.
        long deadline = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < deadline) {
            step(50);
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        return false;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep becomes an unchecked exception, so callers need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * The class that Android would start for the intent. A background item's one intent is started
     * as an activity and then as a service, and the host's activity start writes the activity into
     * it: such a component is dropped, and the intent is resolved by its action.
     */
    private Class<?> resolve(Intent intent, boolean activity) {
        ComponentName component = intent.getComponent();
        // Example: a background item's intent that was first started as an activity has the
        // activity written into its component. When the same intent is then started as a service,
        // that component is not a Service, so it is cleared and the intent is resolved by its
        // action. An intent without an action keeps its component as it is.
        if (component != null && intent.getAction() != null && !(activity ? Activity.class : Service.class)
                .isAssignableFrom(classOf(component))) {
            intent.setComponent(null);
            component = null;
        }
        if (component == null) {
            List<ResolveInfo> infos = activity ? app.getPackageManager().queryIntentActivities(intent, 0)
                    : app.getPackageManager().queryIntentServices(intent, 0);
            // The loop keeps overwriting, so the last matching entry of the manifest query is the
            // one used; with no match the method returns null and the caller drops the start.
            for (ResolveInfo info : infos) {
                if (activity ? info.activityInfo != null : info.serviceInfo != null) {
                    component = activity ? new ComponentName(info.activityInfo.packageName, info.activityInfo.name)
                            : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                }
            }
            if (component == null) {
                return null;
            }
        }
        return classOf(component);
    }

    private static Class<?> classOf(ComponentName component) {
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            // An unknown class maps to Object, which is neither an Activity nor a Service, so a
            // component like that with an action is resolved again by the action.
            return Object.class;
        }
    }

    /**
     * A reboot: the app's process dies with its threads and components, while what it wrote to
     * disk stays; the application starts again and the system sends BOOT_COMPLETED.
     */
    public void reboot() {
        // Threads are stopped first, so that no app thread touches a component while the component
        // lists are cleared. The controllers are dropped without being destroyed, so no lifecycle
        // callback runs, as when a process is killed. Then static state is reset, the
        // application's onCreate runs again, and BOOT_COMPLETED is sent.
        stopAppThreads();
        services.clear();
        activities.clear();
        resumed.clear();
        clearProcess();
        app.onCreate();
        sendToManifestReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    /**
     * Delivers a system broadcast to the receivers that the manifest's filters match, data
     * included (the host registers manifest receivers without their data filters).
     */
    public void sendToManifestReceivers(Intent intent) {
        // Builds a new receiver for each match through its no-argument constructor and calls
        // onReceive directly on the caller's thread, not through the looper. A receiver class that
        // cannot be built fails the test with an AssertionError.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The app's own threads end with its process. */
    @SuppressWarnings("deprecation")
    private static void stopAppThreads() {
        // Stops every thread that has a frame in this package, except the current thread and the
        // sensor hub. The test classes share the package prefix, so a thread running test code
        // counts as well.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread() && !SENSOR_HUB.equals(thread.getKey().getName())
                    && runsAppCode(thread.getValue())) {
                thread.getKey().stop();
            }
        }
    }

    private static boolean runsAppCode(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            if (frame.getClassName().startsWith("com.factory.runintestii.")) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        // The REBOOT action is not an activity here; starting it reboots the app.
        if ("android.intent.action.REBOOT".equals(intent.getAction())) {
            reboot();
            return;
        }
        Class<?> cls = resolve(intent, true);
        if (cls != null) {
            // An intent that resolves to no activity is dropped without an error.
            launch((Class<? extends Activity>) cls, intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<?> cls = resolve(intent, false);
        if (cls == null) {
            return;
        }
        ServiceController<? extends Service> controller = services.get(cls);
        // Only the first start builds and creates the service; every start, the first included,
        // sends onStartCommand with flags 0 and start id 1.
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
            services.put(cls, controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void stopService(Intent intent) {
        Class<?> cls = resolve(intent, false);
        // Stopping a service that is not running does nothing.
        ServiceController<? extends Service> controller = cls == null ? null : services.get(cls);
        if (controller != null) {
            destroy(controller);
        }
    }

    public void destroy(ServiceController<? extends Service> controller) {
        // Removes the controller from the map by value, then runs the service's onDestroy.
        services.values().remove(controller);
        controller.destroy();
    }

    private void pauseTop() {
        if (!activities.isEmpty()) {
            pauseAndStop(activities.get(activities.size() - 1));
        }
    }

    private void pauseAndStop(ActivityController<? extends Activity> controller) {
        // resumed.remove is true only while the controller is resumed, so pause and stop run at
        // most once for each resume.
        if (resumed.remove(controller)) {
            controller.pause().stop();
        }
    }

    private void reapFinished() {
        boolean topGone = false;
        // Walks from the top down, so that removing an entry by index does not shift entries not
        // yet visited. A finishing activity's result goes to the entry just below it, with the
        // finishing activity's own intent as the request; the bottom activity has no receiver for
        // its result.
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (controller.get().isFinishing()) {
                boolean isTop = i == activities.size() - 1;
                Intent result = shadowOf(controller.get()).getResultIntent();
                if (result != null && i > 0) {
                    shadowOf(activities.get(i - 1).get()).receiveResult(controller.get().getIntent(),
                            shadowOf(controller.get()).getResultCode(), result);
                }
                pauseAndStop(controller);
                controller.destroy();
                activities.remove(i);
                topGone |= isTop;
            }
        }
        // Only when the top activity was removed is the new top restarted and resumed; finishing
        // an activity lower in the stack leaves the top as it is.
        if (topGone && !activities.isEmpty()) {
            ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
            top.restart().resume();
            resumed.add(top);
        }
    }

    /** Ends every component and the app's threads, as the end of a test does. */
    public void shutdown() {
        // Services are destroyed first, then every activity is finished and reaped from the top
        // down, then the app's threads are stopped, and finally the sensor hub is interrupted.
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            destroy(controller);
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (!controller.get().isFinishing()) {
                controller.get().finish();
            }
        }
        reapFinished();
        stopAppThreads();
        if (sensorHub != null) {
            sensorHub.interrupt();
        }
    }
}
