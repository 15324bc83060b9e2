/*
 * Runs the app's main screen and keeps the state that all screens share in static fields: per-slot
 * arrays for the four packs, the settings object, the Bluetooth manager and the main handler.
 * onCreate loads settings, resets the runtime values, builds the views and starts Bluetooth
 * polling, the product image loader and, when needed, the registration thread. Screens in the
 * screens table are opened for a result with their index as request code, and onActivityResult
 * maps the sending screen and its result code to the next screen. MainHandler takes bar taps and
 * Bluetooth and image messages, redraws, and forwards some codes to other screens' handlers.
 */
package com.zallerex.heatapp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallerex.heatapp.registration.RegistrationTask;
import com.zallerex.heatappbasic.R;

import java.util.ArrayList;

/**
 * The main screen and hub of the app: it owns the shared runtime state of the packs, the settings
 * and the Bluetooth manager, shows the heat level and the packs, and opens every other screen for
 * a result.
 */
public class MainActivity extends Activity
{
    /**
     * Set by onCreate to the most recently created main screen.
     */
    public static MainActivity instance = null;
    public static SettingsActivity settings = null;
    public static BleDeviceManager bleConnection = null;
    public static Handler messageHandler = null;
    public static BluetoothAdapter bluetoothAdapter = null;
    public static boolean scanActive = false;
    public static ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();

    // per pack slot: 0 left jacket, 1 right jacket, 2 left foot, 3 right foot
    public static BluetoothDevice[] devices = new BluetoothDevice[4];
    public static BluetoothGatt[] gatts = new BluetoothGatt[4];
    public static int[] connectionStates = new int[4];  // BluetoothProfile.STATE_DISCONNECTED or STATE_CONNECTED
    public static int[] batteryLevels = new int[4];     // percent, negative = unknown
    public static int[] packStates = new int[4];
    public static int[] rawValues = new int[4];
    public static int[] errorCodes = new int[4];
    public static int[] pendingLevels = new int[4];
    public static int retryCount = 0;
    public static int initialCount = 0;

    /**
     * Set by onResume and cleared by onPause of this screen and of AccuDetailActivity; null in
     * between.
     */
    private static Activity currentActivity = null;

    // The screens opened for a result; the request code is the index, so a result is routed by
    // the screen that sent it.
    private static final Class<?>[] screens = {
            AccuStatusActivity.class, AccuDetailActivity.class, DeviceListActivity.class,
            InfoActivity.class, ProductDetailActivity.class, ProductDocumentationActivity.class,
            MeActivity.class, SettingsActivity.class };

    /**
     * The bar that onActivityResult configures again after result 200.
     */
    public BottomBarView bottomBar = null;

    public static void setCurrentActivity(Activity activity)
    {
        currentActivity = activity;
    }

    public static Activity getCurrentActivity()
    {
        return currentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        // Created before the views, so the grid view below receives a live handler rather than
        // null.
        messageHandler = new MainHandler();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);

        // Settings are loaded before the views are built, since redraw reads
        // SettingsActivity.stufeOut.
        settings = new SettingsActivity();
        settings.loadSettings();
        applyDefaults();

        RelativeLayout layout = findViewById(R.id.RelativeLayout_Main);
        bottomBar = new BottomBarView(this, 2, 1);
        layout.addView(bottomBar);
        layout.addView(new BottomBarView(this, 7, 0));
        layout.addView(new HeatGridView(this, messageHandler));

        findViewById(R.id.button_heat_down).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                changeHeatLevel(-1);
            }
        });
        findViewById(R.id.button_heat_up).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                changeHeatLevel(1);
            }
        });

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bleConnection = new BleDeviceManager();
        bleConnection.startPolling();

        new ProductImageLoader().start();
        startRegistration();

        // On first start the pairing list opens at once over the main screen.
        if (SettingsActivity.firstStart)
            openScreen(DeviceListActivity.class);
    }

    /**
     * Puts the runtime values of every pack back to their start values: level unknown, no state,
     * no error.
     */
    public void applyDefaults()
    {
        // Four matches the length of every per-slot array.
        for (int i = 0; i < 4; i++)
        {
            batteryLevels[i] = -1;
            packStates[i] = 0;
            rawValues[i] = 0;
            errorCodes[i] = 0;
            pendingLevels[i] = 0;
        }
        retryCount = 0;
    }

    // The level stays within 1..8 (one ASCII digit is written to the packs).
    private void changeHeatLevel(int step)
    {
        // Clamps after stepping: at 1 a step of -1 gives 0, raised to 1; at 8 a step of +1 gives
        // 9, cut to 8. The level is saved before the redraw, so it survives a restart.
        SettingsActivity.stufeOut = Math.max(1, Math.min(8, SettingsActivity.stufeOut + step));
        settings.saveSettings();
        redraw();
    }

    private void startRegistration()
    {
        // Registration runs on a background thread only when a mail is stored and not yet
        // confirmed; it is tried again after the profile editor closes.
        if (SettingsActivity.personMail != null && !SettingsActivity.personMail.isEmpty() && !SettingsActivity.emailRegistrationOk)
            new Thread(new RegistrationTask()).start();
    }

    public void redraw()
    {
        ((TextView) findViewById(R.id.textView_heat_level)).setText(String.valueOf(SettingsActivity.stufeOut));
        // Only slots 0 and 1, the left and right jacket packs, are shown on this screen.
        AccuStatusActivity.updateBatteryViews(this, R.id.imageView_Main_Accu1, R.id.textView_Main_Accu1, 0, false);
        AccuStatusActivity.updateBatteryViews(this, R.id.imageView_Main_Accu2, R.id.textView_Main_Accu2, 1, false);
    }

    private void openScreen(Class<?> screen)
    {
        // Matches the class by identity and uses its index as request code, so onActivityResult
        // can tell the sender; a class missing from screens opens nothing.
        for (int i = 0; i < screens.length; i++)
            if (screens[i] == screen)
                startActivityForResult(new Intent(this, screen), i);
    }

    // 1 Akku and 4 Me, as a bar tap here or as the result of another screen's bar
    private void openBarScreen(int button)
    {
        // Any button other than 1 is taken as Me, which opens only while showMeMenu is set;
        // otherwise the tap does nothing.
        if (button == 1)
            openScreen(AccuStatusActivity.class);
        else if (SettingsActivity.showMeMenu)
            openScreen(MeActivity.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Class<?> from = screens[requestCode];

        // Any result from the profile editor, whatever its code, retries registration and returns
        // to Me.
        if (from == SettingsActivity.class)
        {
            startRegistration();
            openScreen(MeActivity.class);
            return;
        }

        switch (resultCode)
        {
            case 1:
            case 4:
                openBarScreen(resultCode);
                break;
            case 10:
                // Result 10 depends on the sender: from the overview it opens the pack detail,
                // from info or the pairing list the product detail. Info copies its chosen slot
                // first, so both paths leave the slot in DeviceListActivity.selectedAccuIndex.
                if (from == AccuStatusActivity.class)
                    openScreen(AccuDetailActivity.class);
                else if (from == InfoActivity.class || from == DeviceListActivity.class)
                {
                    if (from == InfoActivity.class) DeviceListActivity.selectedAccuIndex = InfoActivity.selectedAccuIndex;
                    openScreen(ProductDetailActivity.class);
                }
                break;
            case 6:
                // Results 6 and 5 switch between product detail and documentation, and only when
                // sent by those two screens.
                if (from == ProductDetailActivity.class) openScreen(ProductDocumentationActivity.class);
                break;
            case 5:
                if (from == ProductDocumentationActivity.class) openScreen(ProductDetailActivity.class);
                break;
            case 15:
                openScreen(SettingsActivity.class);
                break;
            case 200:
                // Puts the main bar back to the values it was built with before Me opens.
                bottomBar.configure(2, 1);
                openScreen(MeActivity.class);
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        setCurrentActivity(this);
        redraw();
    }

    @Override
    protected void onPause()
    {
        setCurrentActivity(null);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The manager lives as long as the main screen, so it is reset when this screen is
        // destroyed.
        bleConnection.resetAll();
    }

    /**
     * Bar taps of this screen (1 Akku, 4 Me, 5 top left, 6 top right) and the messages of the
     * Bluetooth manager (12 device found, 13 connected, 14 state changed) and of the image loader
     * (50 product image).
     */
    public class MainHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                case 4:
                    openBarScreen(msg.what);
                    break;
                case 5:
                    openScreen(InfoActivity.class);
                    break;
                case 6:
                    openScreen(DeviceListActivity.class);
                    break;
                case 12:
                    // A found device is connected at once, and the pairing list, info and overview
                    // screens are told as well.
                    bleConnection.connectDevice((BluetoothDevice) msg.obj);
                    forward(msg.what);
                    break;
                case 13:
                    ((BluetoothGatt) msg.obj).discoverServices();
                    break;
                case 14:
                    // A state change redraws this screen and then reaches each other screen that
                    // has a handler.
                    redraw();
                    forward(msg.what);
                    break;
                case 50:
                    // A null image is skipped; each image gets its own view at full row height,
                    // its width following the bitmap's aspect ratio because adjustViewBounds is
                    // set.
                    if (msg.obj != null)
                    {
                        ImageView image = new ImageView(MainActivity.this);
                        image.setImageBitmap((Bitmap) msg.obj);
                        image.setAdjustViewBounds(true);
                        ((LinearLayout) findViewById(R.id.layout_product_images)).addView(image,
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    }
                    break;
            }
        }

        private void forward(int what)
        {
            // Null handlers are skipped; only the code is sent, so receivers get no msg.obj.
            if (DeviceListActivity.messageHandler != null) DeviceListActivity.messageHandler.sendEmptyMessage(what);
            if (InfoActivity.messageHandler != null) InfoActivity.messageHandler.sendEmptyMessage(what);
            if (AccuStatusActivity.statusHandler != null) AccuStatusActivity.statusHandler.sendEmptyMessage(what);
        }
    }
}
