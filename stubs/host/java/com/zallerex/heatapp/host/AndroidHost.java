package com.zallerex.heatapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallerex.heatapp.AccuDetailActivity;
import com.zallerex.heatapp.AccuStatusActivity;
import com.zallerex.heatapp.BleDeviceManager;
import com.zallerex.heatapp.DeviceListActivity;
import com.zallerex.heatapp.HeatGridView;
import com.zallerex.heatapp.InfoActivity;
import com.zallerex.heatapp.MainActivity;
import com.zallerex.heatapp.SettingsActivity;
import com.zallerex.heatapp.StartActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the Android system that hosts the app under Robolectric: a new process, the
 * activities and services that the app starts (created and resumed, the one below paused and
 * stopped), results handed back to the screen that asked, and the main looper running on.
 * Intents for other apps (browser, mail) are only kept in {@link #outside}.
 */
public class AndroidHost {
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final List<Screen> stack = new ArrayList<Screen>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
    public final List<Intent> outside = new ArrayList<Intent>();
    public final List<Class<?>> started = new ArrayList<Class<?>>();
    private final Application app = RuntimeEnvironment.getApplication();

    private static AndroidHost current;

    /** Starts the app from its launcher activity in a new process; the stored data stays. */
    public static AndroidHost launch() {
        if (current != null) current.end();
        newProcess();
        current = new AndroidHost();
        current.start(new Intent(current.app, StartActivity.class), -1);
        return current;
    }

    public AndroidHost restart() {
        return launch();
    }

    // The screens and services of the process before end with it.
    private void end() {
        while (!stack.isEmpty()) stack.remove(stack.size() - 1).controller.pause().stop().destroy();
        for (ServiceController<? extends Service> s : services) s.destroy();
    }

    // A new process starts with the app's static fields at their start values.
    private static void newProcess() {
        // Unlike a real new process, only the static fields set here return to start values; any
        // other static field of the app keeps its value from the launch before.
        if (BleDeviceManager.pollTimer != null) BleDeviceManager.pollTimer.cancel();
        BleDeviceManager.pollTimer = null;
        BleDeviceManager.pendingOps = 0;
        MainActivity.instance = null;
        MainActivity.settings = null;
        MainActivity.bleConnection = null;
        MainActivity.messageHandler = null;
        MainActivity.bluetoothAdapter = null;
        MainActivity.scanActive = false;
        MainActivity.foundDevices = new ArrayList<>();
        MainActivity.devices = new android.bluetooth.BluetoothDevice[4];
        MainActivity.gatts = new android.bluetooth.BluetoothGatt[4];
        for (int[] values : Arrays.asList(MainActivity.connectionStates, MainActivity.batteryLevels, MainActivity.packStates,
                MainActivity.rawValues, MainActivity.errorCodes, MainActivity.pendingLevels))
            Arrays.fill(values, 0);
        MainActivity.setCurrentActivity(null);
        SettingsActivity.appImage = null;
        AccuStatusActivity.statusHandler = null;
        AccuDetailActivity.statusHandler = null;
        DeviceListActivity.messageHandler = null;
        InfoActivity.messageHandler = null;
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the app's clock on by the given time, reacting to what the app asks for. */
    public void run(long millis) {
        // The clock moves in 50 ms steps, so a time that is not a multiple of 50 is rounded up:
        // run(120) idles 150 ms.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
        }
    }

    /** Runs on until the condition holds, for work on other threads (network) at most 15 s. */
    public void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            run(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts, finishes and hands back whatever the app asked for until nothing is left. */
    public void settle() {
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
                start(next.intent, next.requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().isFinishing()) {
                    finish(i);
                    changed = true;
                    break;
                }
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
                changed = true;
            }
            for (ServiceController<? extends Service> s : new ArrayList<>(services)) {
                if (shadowOf(s.get()).isStoppedBySelf()) {
                    s.destroy();
                    services.remove(s);
                    listRunningServices();
                    changed = true;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        // Unlike Android, an intent without a component is never resolved, even to an activity of
        // this app; it only goes to outside.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        started.add(type);
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) below.controller.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        shadowOf(controller.get()).setIsTaskRoot(stack.isEmpty());
        stack.add(new Screen(controller.setup(), requestCode));
        if (below != null) below.controller.stop();
    }

    private void finish(int index) {
        Screen closing = stack.remove(index);
        boolean wasFront = index == stack.size();
        if (wasFront) closing.controller.pause();
        // The result goes to the screen directly below the closing one, whichever that is, where
        // Android hands it to the activity that asked for it.
        if (index > 0 && closing.requestCode >= 0) {
            ShadowActivity caller = shadowOf(stack.get(index - 1).controller.get());
            ShadowActivity result = shadowOf(closing.controller.get());
            caller.callOnActivityResult(closing.requestCode, result.getResultCode(), result.getResultIntent());
        }
        if (wasFront && !stack.isEmpty()) stack.get(stack.size() - 1).controller.restart().resume();
        closing.controller.stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Each started service intent builds a new service instance, always with start id 1,
            // where Android hands a second start to the running instance.
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        listRunningServices();
    }

    private void listRunningServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ServiceController<? extends Service> s : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new android.content.ComponentName(app, s.get().getClass());
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** The user leaves the app (Home, or Back on its first screen): the screen in front stops. */
    public void leave() {
        stack.get(stack.size() - 1).controller.pause().stop();
        settle();
    }

    /** The user comes back to the screen in front. */
    public void comeBack() {
        stack.get(stack.size() - 1).controller.restart().resume();
        settle();
    }

    /** A tap on the bar of the screen in front: 1, 2, 4 bottom left to right; 5, 6 top left and right. */
    public void tapBar(int button) {
        HeatGridView grid = find(front().getWindow().getDecorView(), HeatGridView.class);
        float x = button == 1 || button == 5 ? grid.getWidth() / 6f : button == 2 ? grid.getWidth() / 2f : grid.getWidth() * 5 / 6f;
        float y = button >= 5 ? 2 : grid.getHeight() - 2;
        // Only ACTION_DOWN is sent, with no ACTION_UP as a real tap would bring.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        run(600);
    }

    public void click(int viewId) {
        front().findViewById(viewId).performClick();
        run(100);
    }

    /** The texts that are shown on the screen in front. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collectTexts(front().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
