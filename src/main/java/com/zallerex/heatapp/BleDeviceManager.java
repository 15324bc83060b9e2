/*
 * Manages Bluetooth LE links to up to four configured heating packs, held in slot-indexed arrays
 * shared through static fields of MainActivity and SettingsActivity. Scans add matching devices to
 * a found list and post message 12; connectDevice opens a GATT link for the slot whose configured
 * address matches, and the GATT callback keeps connection states, gatt handles and parsed readings
 * in those arrays and posts messages 13 and 14. A repeating PollTimer alternates between a read
 * step, which walks the connected slots and waits on the static pendingOps counter, and a write
 * step, which sends the current heat settings to one slot per call. Reads raise pendingOps before
 * they are issued and the read callback lowers it, so the poller advances only when no read is
 * outstanding or after a timeout.
 */
package com.zallerex.heatapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.CountDownTimer;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Slots are the indexes 0 to 3 used throughout; slot i is bound to the address in
 * SettingsActivity.accuDevAddrs[i].
 */
public class BleDeviceManager {
    /**
     * Service and characteristic identifiers: reads compare them to discovered UUIDs as strings,
     * writes look them up directly on the gatt.
     */
    public static final UUID commandServiceUuid = uuid("");
    public static final UUID altCommandServiceUuid = uuid("");
    public static final UUID writeCharacteristicUuid = uuid("");
    public static final UUID infoServiceUuid = uuid("");
    public static final UUID levelCharacteristicUuid = uuid("");
    public static final UUID dataServiceUuid = uuid("");
    public static final UUID statusCharacteristicUuid = uuid("");
    public static final UUID firmwareCharacteristicUuid = uuid("");
    private static final String tag = BleDeviceManager.class.getSimpleName();

    // A blank UUID text gets a random UUID of its own, so each constant stays distinct.
    private static UUID uuid(String text) {
        return text.isEmpty() ? UUID.randomUUID() : UUID.fromString(text);
    }

    /**
     * Number of characteristic reads issued but not yet answered, shared by all slots; the poller
     * treats any value above zero as busy.
     */
    public static int pendingOps = 0;

    /**
     * Holds the poller created by startPolling so other code can reach the running timer.
     */
    public static PollTimer pollTimer = null;

    /**
     * Per-slot heating switch set by setDeviceEnabled; the write step turns it into the output
     * value 2 when on and 0 when off.
     */
    private boolean[] deviceEnabled = new boolean[4];
    /**
     * Per-slot output value sent on the previous write visit, compared with the new one to detect
     * a change.
     */
    private int[] lastState = new int[4];

    /**
     * Posted 5000 ms after a scan starts; it stops the scan only if the flag still shows one
     * running, so a scan already stopped elsewhere is left alone.
     */
    private final Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            if(MainActivity.scanActive)
                setScanning(false, false);
        }
    };

    /**
     * Uses a 250 ms timer that restarts itself in onFinish, so poll and write steps keep
     * alternating while the app runs.
     */
    public void startPolling() {
        (pollTimer = new PollTimer(250, 250)).start();
    }

    /**
     * deviceIndex must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException. The value
     * takes effect on the slot's next write visit.
     */
    public void setDeviceEnabled(int deviceIndex, boolean enabled) {
        deviceEnabled[deviceIndex] = enabled;
    }

    /**
     * Looks only at the recorded connection states, not at whether a gatt handle exists.
     */
    public boolean isAnyConnected() {
        for(int i = 0; i < 4; i++)
            if(MainActivity.connectionStates[i] == BluetoothProfile.STATE_CONNECTED) return true;
        return false;
    }

    /**
     * Calls the non-public refresh method of BluetoothGatt through reflection to drop its cached
     * service table; any failure, including the method being absent, is only logged.
     */
    private void refreshGatt(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                boolean refreshed = (Boolean) refresh.invoke(gatt);
                Log.d(tag, "Refresh result: " + refreshed);
            }
        }
        catch (Exception e) {
            Log.e(tag, "Refresh failed.", e);
        }
    }

    /**
     * Walks the other slots in circular order starting after startIndex, e.g. startIndex 2 checks
     * 3, 0, 1 and finally 2 itself, and returns the first slot with a configured address, a gatt
     * and a connected state.
     */
    public int nextConnectedIndex(int startIndex) {
        for(int i = startIndex+1; i <= startIndex+4; i++) {
            int nextIndex = i % 4;
            // Slots with no configured address are skipped entirely, so they never trigger
            // scanning.
            if (SettingsActivity.accuDevAddrs[nextIndex] == null || SettingsActivity.accuDevAddrs[nextIndex].isEmpty()) continue;
            if (MainActivity.gatts[nextIndex] != null && MainActivity.connectionStates[nextIndex] == BluetoothProfile.STATE_CONNECTED) return nextIndex;
            // A configured slot that is not connected starts a scan if none runs, so the device
            // can be found and reconnected.
            if(!MainActivity.scanActive)
                setScanning(true, false);
        }
        // 0 is returned when no slot qualifies, so callers fall back to slot 0 even if it is not
        // connected.
        return 0;
    }

    /**
     * Closes each handle and marks every slot disconnected, but keeps the gatt references;
     * resetAll clears them.
     */
    public void disconnectAll() {
        for(int i = 0; i < 4; i++) {
            if(MainActivity.gatts[i] != null) {
                MainActivity.gatts[i].close();
            }
            MainActivity.connectionStates[i] = BluetoothProfile.STATE_DISCONNECTED;
        }
        // Reads on closed handles will never answer, so the outstanding count is dropped to let
        // the poller continue.
        pendingOps = 0;
    }

    /**
     * Full teardown: links closed, gatt references cleared, and the scan flag cleared so the next
     * setScanning(true, ...) starts a fresh scan.
     */
    public void resetAll() {
        disconnectAll();
        for(int i = 0; i < 4; i++)
            MainActivity.gatts[i] = null;
        if(MainActivity.bluetoothAdapter != null) MainActivity.bluetoothAdapter.cancelDiscovery();
        MainActivity.scanActive = false;
    }

    public void setScanning(boolean enable, boolean clear) {
        setScanning(enable, clear, false);
    }

    /**
     * With enable, each call pushes the automatic stop back to 5000 ms from now; with repeat, a
     * restart is also queued at 5500 ms, after that stop, and each restart queues the next, giving
     * scans in a cycle until a restart finds the flag still set.
     */
    public void setScanning(boolean enable, boolean clear, final boolean repeat) {
        // clear replaces the found list, so devices seen before can be reported again.
        if (clear) MainActivity.foundDevices = new ArrayList<BluetoothDevice>();

        if (MainActivity.bluetoothAdapter != null) {
            if(enable) {
                // Removing the pending stop first keeps only one stop timer queued when scanning
                // is requested repeatedly.
                MainActivity.messageHandler.removeCallbacks(stopScanTask);
                MainActivity.messageHandler.postDelayed(stopScanTask, 5000);
                if(repeat) MainActivity.messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // restart scanning once the previous scan has stopped
                            if(!MainActivity.scanActive)
                                setScanning(true, false, true);
                        }
                    }, 5500);
                // The flag prevents calling startLeScan twice for the same callback while a scan
                // is running.
                if(!MainActivity.scanActive) {
                    MainActivity.scanActive = true;
                    MainActivity.bluetoothAdapter.startLeScan(scanCallback);
                }
            } else {
                // The flag is cleared before stopping so the scan callback ignores any result that
                // still arrives.
                MainActivity.scanActive = false;
                MainActivity.bluetoothAdapter.stopLeScan(scanCallback);
            }
        }
    }

    /**
     * Filters scan results and reports each new accepted device once: added to the found list and
     * sent to the handler as message 12 with the device as obj.
     */
    public BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Results arriving after the scan flag is cleared are dropped.
            if (MainActivity.scanActive) {
                // A device already in the list returns at once, so each device is reported only
                // once per list.
                if (MainActivity.foundDevices.contains(device)) return;

                String btName = device.getName();

                for (BluetoothDevice d : MainActivity.foundDevices) {
                    if (d.getAddress() != null && d.getAddress().equalsIgnoreCase(btName)) {
                        // already discovered
                        Log.d(tag, "Device " + btName + " already discovered.");
                        return;
                    }
                }

                // Devices without a name are logged and never added.
                if (btName == null) Log.d(tag, "Device name for device " + device.getAddress()  + " is null");
                else if (btName.contains("") || btName.contains("") || btName.contains("")  || btName.contains("") || btName.contains("")) {
                    Log.v(tag, "Adding device " + btName + " to list.");

                    // Adding before sending the message makes a later result for the same device
                    // hit the duplicate check above.
                    MainActivity.foundDevices.add(device);

                    Message msg = Message.obtain(MainActivity.messageHandler, 12);
                    msg.obj = device;
                    MainActivity.messageHandler.sendMessage(msg);
                } else
                    Log.d(tag, "Not a Lenz device: " + btName);
            }
        }
    };

    /**
     * Synchronized so two scan results cannot bind the same slot at once. Returns without
     * connecting while the device list screen is current, or when a slot with a matching address
     * is already connected.
     */
    public synchronized void connectDevice(BluetoothDevice device) {
        Log.d(tag, "Connecting to device " + device);

        if (MainActivity.getCurrentActivity() instanceof DeviceListActivity) {
            return;
        }

        String address = device.getAddress();

        // The match uses substring containment of the stored device address in the new address,
        // not equality.
        for (int i = 0; i < 4; i++) {
            if (MainActivity.devices[i] != null) {
                if (address.contains(MainActivity.devices[i].getAddress())) {
                    if (MainActivity.connectionStates[i] == BluetoothProfile.STATE_CONNECTED) {
                        Log.d(tag, "Device #" + i + " is already connected.");
                        return;
                    }
                }
            }
        }

        // Binds the device to the first slot whose non-empty configured address occurs in its
        // address; only that one slot is connected.
        for (int i = 0; i < 4; i++) {
            if (address.contains(SettingsActivity.accuDevAddrs[i]) && SettingsActivity.accuDevAddrs[i].length() > 0) {
                MainActivity.devices[i] = device;
                // autoConnect is true, so the link may be set up whenever the device comes into
                // range rather than failing at once.
                BluetoothGatt gatt = device.connectGatt(MainActivity.instance, true, gattCallback);

                if (gatt != null) {
                    MainActivity.devices[i] = device;
                    // An older handle in this slot is closed before being replaced so the slot
                    // never keeps two open links.
                    if (MainActivity.gatts[i] != null) {
                        MainActivity.gatts[i].close();
                    }
                    MainActivity.gatts[i] = gatt;
                    Log.d(tag, "Successfully connected to device " + device);
                    return;
                }
            }
        }
        // Reached when no configured slot matches or connectGatt returned null for every match.
        Log.w(tag, "Couldn't find a match for device " + device);
    }

    /**
     * Used by the status read to decide whether the first field is taken as the pack's stored
     * name.
     */
    boolean isLenzDeviceName(String deviceName) {
        return deviceName.contains("") || deviceName.contains("") || deviceName.contains("")  || deviceName.contains("") || deviceName.contains("");
    }

    /**
     * Shared by every connection; each callback finds its slots by matching the gatt's address or
     * identity against the slot arrays.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(tag, "onConnectionStateChange() called with: gatt = [" + gatt + "], status = [" + status + "], newState = [" + newState + "]");

            String gattAddress = gatt.getDevice().getAddress();

            // Connection events are accepted only outside the device list screen; there the new
            // link is closed at once.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(tag, "Connected to device " + gatt.getDevice().getName());
                if (MainActivity.getCurrentActivity() instanceof DeviceListActivity) {
                    gatt.close();
                } else {
                    // Every slot whose configured address matches is marked connected and gets its
                    // own message 13 carrying the gatt.
                    for (int i = 0; i < 4; i++) {
                        if (gattAddress.contains(SettingsActivity.accuDevAddrs[i]) && SettingsActivity.accuDevAddrs[i].length() > 0) {
                            MainActivity.connectionStates[i] = BluetoothProfile.STATE_CONNECTED;
                            Message msg = Message.obtain(MainActivity.messageHandler, 13);
                            msg.obj = gatt;
                            MainActivity.messageHandler.sendMessage(msg);
                        }
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On disconnect each matching slot loses its state, device and handle; the closed
                // handle will not reconnect, so a new connection needs a new connectGatt.
                Log.d(tag, "Disconnected from device " + gatt.getDevice().getName());

                if (gattAddress != null) {
                    for (int i = 0; i < 4; i++) {
                        if (gattAddress.contains(SettingsActivity.accuDevAddrs[i]) && SettingsActivity.accuDevAddrs[i].length() > 0) {
                            MainActivity.connectionStates[i] = BluetoothProfile.STATE_DISCONNECTED;
                            MainActivity.devices[i] = null;
                            if (MainActivity.gatts[i] != null) {
                                MainActivity.gatts[i].close();
                                MainActivity.gatts[i] = null;
                            }
                        }
                    }
                }

                // Removing the device from the found list lets the next scan report it again; the
                // loop stops at the first match so the list is not walked after removal.
                int i;
                for (i = 0; i < MainActivity.foundDevices.size(); i++) {
                    BluetoothDevice device = MainActivity.foundDevices.get(i);
                    if (gattAddress != null && gattAddress.contains(device.getAddress())) {
                        MainActivity.foundDevices.remove(device);
                        break;
                    }
                }
                // Message 14 is sent for every disconnect, whether or not a slot matched.
                Message msg = Message.obtain(MainActivity.messageHandler, 14);
                MainActivity.messageHandler.sendMessage(msg);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On success the discovered services are logged and matching slots are marked
            // connected again; any other status is only logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(tag, "onServicesDiscovered() called with: gatt = [" + gatt + "], status = [" + status + "]");

                Log.d(tag, "Gatt contains services: ");
                for (BluetoothGattService s : gatt.getServices()) {
                    Log.d(tag, s.getUuid().toString());
                }

                String gattAddress = gatt.getDevice().getAddress();

                for (int i = 0; i < 4; i++) {
                    if (gattAddress.contains(SettingsActivity.accuDevAddrs[i]) && SettingsActivity.accuDevAddrs[i].length() > 0) {
                        MainActivity.connectionStates[i] = BluetoothProfile.STATE_CONNECTED;
                    }
                }
            } else {
                Log.w(tag, "onServicesDiscovered status: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(tag, "onCharacteristicRead() called with: gatt = [" + gatt + "], characteristic = [" + characteristic.getUuid() + "], status = [" + status + "]");

            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    // The slot is found by handle identity, so a read on a handle no longer stored
                    // in the arrays returns here before the counter decrement below, leaving the
                    // poller's timeout to clear it.
                    int device = -1;
                    for (int i = 0; i < 4; i++)
                        if (gatt == MainActivity.gatts[i]) {
                            device = i;
                            break;
                        }
                    if(device < 0) return;

                    UUID charUUID = characteristic.getUuid();

                    // Level reads store the first byte directly as the battery level of that slot.
                    if (charUUID.toString().equalsIgnoreCase(levelCharacteristicUuid.toString())) {
                        int level = data[0];
                        MainActivity.batteryLevels[device] = level;
                    } else if (charUUID.toString().equalsIgnoreCase(statusCharacteristicUuid.toString())) {
                        // Status reads record the time of the last answer, then decode the bytes
                        // one char each into a semicolon-separated text.
                        SettingsActivity.accuDevLastRead[device] = System.currentTimeMillis();

                        String info = "";

                        for (byte b : data) {
                            info += (char) b;
                        }

                        String[] parts = info.split(";");

                        int i = 0;

                        // Only texts with at least two fields are parsed; fields are taken by
                        // position: 0 name and pack state, 1 raw value, 2 battery level, 3 error
                        // code; further fields are ignored.
                        if (parts.length > 1)
                            for (String s : parts) {
                                s = s.trim();
                                boolean isLenzDeviceName = false;
                                switch (i) {
                                    case 0:
                                        // The name is stored only while the slot has none and the
                                        // name check accepts it, so a later different name does
                                        // not replace it.
                                        if (SettingsActivity.accuDevNames[device] == null) {
                                            Log.d(tag, "Read device name for battery pack #1: " + s);

                                            isLenzDeviceName = isLenzDeviceName(s);
                                            if (isLenzDeviceName) SettingsActivity.accuDevNames[device] = s;
                                        }

                                        // The third character of the first field sets the pack
                                        // state: 'B' gives 1, 'L' gives 2, 'G' gives 3, anything
                                        // else 0.
                                        if (s.charAt(2) == 'B') MainActivity.packStates[device] = 1;
                                        else if (s.charAt(2) == 'L') MainActivity.packStates[device] = 2;
                                        else if (s.charAt(2) == 'G') MainActivity.packStates[device] = 3;
                                        else MainActivity.packStates[device] = 0;

                                        break;
                                    case 1:
                                        MainActivity.rawValues[device] = Integer.parseInt(s);
                                        break;
                                    case 2:
                                        // Worked values: reported 47 adds ceil(4.7) = 5 for 52;
                                        // reported 95 adds 10 for 105, which the cap lowers to
                                        // 100.
                                        MainActivity.batteryLevels[device] = Integer.parseInt(s);
                                        // add 10 percent (rounded up), capped at 100
                                        MainActivity.batteryLevels[device] += (int) Math.ceil(MainActivity.batteryLevels[device] * 0.1);
                                        if (MainActivity.batteryLevels[device] > 100) MainActivity.batteryLevels[device] = 100;

                                        break;
                                    case 3:
                                        MainActivity.errorCodes[device] = Integer.parseInt(s);
                                        break;
                                }
                                i++;
                            }
                    } else if (charUUID.toString().equalsIgnoreCase(firmwareCharacteristicUuid.toString())) {
                        // The firmware text is stored per slot; once it is non-empty the poller
                        // stops requesting it.
                        String version = characteristic.getStringValue(0);
                        Log.d(tag, "Received firmware version: " + version);
                        SettingsActivity.accuDevFirmwareVersions[device] = version;
                    }

                    // Message 14 follows every successful non-empty read from a known slot,
                    // whichever characteristic it was.
                    Message msg = Message.obtain(MainActivity.messageHandler, 14);
                    MainActivity.messageHandler.sendMessage(msg);
                }
            }

            // every finished read completes one pending operation
            pendingOps--;

            // The counter may already be zero after a timeout or disconnectAll reset, so a late
            // answer must not push it below zero.
            if (pendingOps < 0) {
                pendingOps = 0;
            }
        }

        // Only logs; no reading state changes here.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(tag, "onCharacteristicChanged() called with: gatt = [" + gatt + "], characteristic = [" + characteristic + "]");
        }
    };

    /**
     * Writes the raw bytes to the write characteristic of the given service and returns whether
     * the write was started, not whether the device received it.
     */
    public boolean writeCharacteristicBytes(BluetoothGatt gatt, byte[] bytes, UUID serviceUuid) {
        if (gatt == null) {
            Log.w(tag, "Gatt is null!");
            return false;
        }

        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            Log.d(tag, "Service not found: " + serviceUuid);
            // A missing service triggers a service discovery or cache refresh, so a later write
            // attempt may find it.
            refreshServices(gatt);
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(writeCharacteristicUuid);
        if (characteristic == null) {
            Log.d(tag, "Characteristic not found: " + writeCharacteristicUuid);
            return false;
        }

        Log.d(tag, "Setting value of characteristic " + characteristic.getUuid() + "" + bytesToHex(bytes));

        // Writes do not touch pendingOps, so the poller does not wait for them.
        characteristic.setValue(bytes);
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * With no cached services a discovery is started; with some cached but not the wanted one, the
     * cache is cleared through refreshGatt. Any throwable is logged and dropped.
     */
    private void refreshServices(BluetoothGatt gatt) {
        try {
            if(gatt.getServices() == null || gatt.getServices().isEmpty())
                gatt.discoverServices();
            else refreshGatt(gatt);
        } catch(Throwable t) {
            Log.w(tag, "Error while refreshing services", t);
        }
    }

    /**
     * Builds the hex text for the log line in writeCharacteristicBytes, its only caller here; the
     * builder is sized for two characters per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Same lookup and failure handling as writeCharacteristicBytes, but the value is set from a
     * String, which Android stores as its UTF-8 bytes.
     */
    public boolean writeCharacteristicString(BluetoothGatt gatt, String str, UUID serviceUuid) {
        if (gatt == null) {
            Log.w(tag, "Gatt is null!");
            return false;
        }

        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            Log.d(tag, "Service not found: " + serviceUuid);
            refreshServices(gatt);
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(writeCharacteristicUuid);
        if (characteristic == null) {
            Log.d(tag, "Characteristic not found: " + writeCharacteristicUuid);
            return false;
        }

        Log.d(tag, "Setting value of characteristic " + characteristic + "" + str);

        characteristic.setValue(str);
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Finds the first service and then the first characteristic whose UUID strings contain the
     * given texts, and issues one read for it. Returns false for a null gatt, no match or a
     * refused read.
     */
    public boolean readCharacteristicByUuid(BluetoothGatt gatt, String serviceUuid, String characteristicUuid) {
        boolean success = false;

        if (gatt == null) {
            return false;
        }

        for (BluetoothGattService service : gatt.getServices()) {
            if (service.getUuid().toString().contains(serviceUuid)) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if (characteristic.getUuid().toString().contains(characteristicUuid)) {
                        int charaProp = characteristic.getProperties();
                        // The count is raised before the read so an answer arriving on the
                        // Bluetooth thread right away cannot lower it first.
                        pendingOps++;
                        if ((charaProp | BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                            success = gatt.readCharacteristic(characteristic);
                        }
                        // A refused read will never get a callback, so its count is taken back at
                        // once.
                        if (!success) pendingOps--;
                        return success;
                    }
                }
            }
        }

        return success;
    }

    /**
     * Drives all periodic work: ticks alternate a poll step and a write step, and the fields keep
     * the poll slot, the read step 0 to 2, the busy wait count and the write slot between ticks.
     */
    public class PollTimer extends CountDownTimer {
        int step = 0;
        int device = 0;
        int waitTimer = 0;
        int writeIndex = 0;
        boolean write = false;

        public PollTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            start(); // forever
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Nothing runs while no activity is current, and the read/write alternation does not
            // advance either.
            if (MainActivity.getCurrentActivity() == null) {
                return;
            }

            // Flipping before the test makes consecutive ticks alternate between polling and
            // writing.
            write = !write;

            if (write) {
                pollNextDevice();
            } else {
                writeToDevice();
            }
        }

        /**
         * One poll call issues at most one read; step 0 reads level or status, step 1 the firmware
         * if unknown, and step 2 moves to the next connected slot once no read is outstanding.
         */
        public void pollNextDevice() {
            // While a read is outstanding the call just counts; after ten busy calls the counter
            // and step are reset and the poller skips to the next connected slot.
            if (pendingOps > 0) {
                // non-blocking mechanism for waiting for operation completion
                waitTimer++;
                if (waitTimer < 10)
                    return;
                else {
                    pendingOps = 0;
                    waitTimer = 0;
                    step = 0;
                    device = nextConnectedIndex(device);
                }
            }

            if (MainActivity.getCurrentActivity() instanceof DeviceListActivity) {
                return;
            }

            // The handle may be null; readCharacteristicByUuid then returns false without changing
            // the counter.
            BluetoothGatt gatt = MainActivity.gatts[device];

            if (step == 0) {
                if (MainActivity.connectionStates[device] == BluetoothProfile.STATE_CONNECTED && pendingOps == 0) {
                    // Names of at least four characters whose fourth character is neither 'A' nor
                    // 'B' use the level read; every other case, including no name yet, uses the
                    // status read.
                    if (SettingsActivity.accuDevNames[device] != null && SettingsActivity.accuDevNames[device].length() >= 4 && SettingsActivity.accuDevNames[device].charAt(3) != 'A' && SettingsActivity.accuDevNames[device].charAt(3) != 'B') {
                        readCharacteristicByUuid(gatt, infoServiceUuid.toString(), levelCharacteristicUuid.toString());
                    } else {
                        readCharacteristicByUuid(gatt, dataServiceUuid.toString(), statusCharacteristicUuid.toString());
                    }
                }
                // The step advances even when the slot is not connected, so an offline slot still
                // moves on to the next one.
                step++;
            } else if (step == 1) {
                // The firmware read happens only until a version string has been stored for the
                // slot.
                String firmwareVersion = SettingsActivity.accuDevFirmwareVersions[device];

                if (firmwareVersion == null || firmwareVersion.isEmpty()) {
                    readCharacteristicByUuid(gatt, dataServiceUuid.toString(), firmwareCharacteristicUuid.toString());
                }
                step++;
            }

            // Step 1 moves straight to 2 in the same call, so the move to the next slot is tried
            // at once and repeats on later calls until the firmware read has answered.
            if (step == 2) {
                // there are currently no operations pending on any thread
                if (pendingOps == 0) {
                    device = nextConnectedIndex(device);
                    step = 0;
                }
            }
        }

        /**
         * Sends the settings to the current write slot if it is connected, then moves to the next
         * connected slot, so each call serves one slot.
         */
        public void writeToDevice() {
            if (MainActivity.getCurrentActivity() instanceof DeviceListActivity) {
                return;
            }

            if(MainActivity.connectionStates[writeIndex] == BluetoothProfile.STATE_CONNECTED) {
                BluetoothGatt gatt = MainActivity.gatts[writeIndex];
                if (gatt == null) {
                    Log.w(tag, "Gatt is null");
                    return;
                }
                if (gatt.getDevice() == null) {
                    Log.w(tag, "Device is null");
                    return;
                }

                Log.d(tag, "Writing to device " + gatt.getDevice().getName());
                boolean success = false;

                // The build flavor chooses the message set; a build that is neither flavor throws
                // instead of writing.
                if(BuildFlavor.isBasicBuild())
                    success = writeBasicFlavor(gatt);
                else if(BuildFlavor.isFullBuild())
                    success = writeFullFlavor(gatt);
                else {
                    throw new IllegalStateException("No build flavor specified.");
                }

                if (!success) {
                    Log.d(tag, "write to device " + gatt.getDevice().getName() + " failed");
                }

                // The new output value, 2 or 0, is compared with the last one sent for this slot
                // to spot a change in the heating switch.
                int oldState = lastState[writeIndex];
                lastState[writeIndex] = deviceEnabled[writeIndex] ? 2 : 0;

                if (oldState != lastState[writeIndex]) {
                    MainActivity.messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }}, 500);
                }
            }

            // NOTE: Advance regardless of whether the current device is connected
            writeIndex = nextConnectedIndex(writeIndex);
        }

        /**
         * Every slot uses the same level, SettingsActivity.stufeOut, and names shorter than four
         * characters get no write. The fourth character of the name picks the protocol.
         */
        private boolean writeBasicFlavor(BluetoothGatt gatt) {
            boolean success = false;

            switch(writeIndex) {
                default:
                    int outputValue = deviceEnabled[writeIndex] ? 2 : 0;

                    String deviceName = SettingsActivity.accuDevNames[writeIndex];

                    if (deviceName != null && deviceName.length() >= 4) {
                        // For 'A': when enabled a fixed byte payload goes to the command service;
                        // when disabled a formatted text with output value, level and hunter flag.
                        if (deviceName != null && deviceName.length() > 3 && deviceName.charAt(3) == 'A') {
                            if (deviceEnabled[writeIndex]) {
                                success = writeCharacteristicBytes(gatt, new byte[]{}, commandServiceUuid);
                            } else {
                                String message = String.format(Locale.US, "", outputValue, SettingsActivity.stufeOut, SettingsActivity.hunterMode ? 1 : 0);
                                success = writeCharacteristicString(gatt, message, commandServiceUuid);
                            }
                        } else if (deviceName != null && deviceName.length() > 3 && deviceName.charAt(3) == 'B') {
                            // For 'B': a formatted text with output value, level, hunter flag and
                            // three zero fields, sent on the alternate command service.
                            String message = String.format(Locale.US, "", outputValue, SettingsActivity.stufeOut, SettingsActivity.hunterMode ? 1 : 0, 0, 0, 0);
                            success = writeCharacteristicString(gatt, message, altCommandServiceUuid);
                        } else {
                            // Other names get one ASCII character, the level plus '0': level 3
                            // sends '3'.
                            byte[] message = new byte[]{(byte) (SettingsActivity.stufeOut + '0')};
                            success = writeCharacteristicBytes(gatt, message, commandServiceUuid);
                        }
                    }
                    break;
            }

            return success;
        }

        /**
         * Like the basic flavor, but slots 0 and 1 use the jacket level and slots 2 and 3 the foot
         * level, and 'B' packs in pack state 3 get a two-message exchange.
         */
        private boolean writeFullFlavor(BluetoothGatt gatt) {
            boolean success = false;

            String deviceName = SettingsActivity.accuDevNames[writeIndex];

            if (deviceName != null && deviceName.length() >= 4) {
                int outputValue = deviceEnabled[writeIndex] ? 2 : 0;

                switch(writeIndex) {
                    case 0:
                    case 1: // Jacket
                        if(deviceName.charAt(3) == 'A') {
                            if(deviceEnabled[writeIndex]) {
                                success = writeCharacteristicBytes(gatt, new byte[]{}, commandServiceUuid);
                            }
                            else {
                                String message = String.format(Locale.US, "", outputValue, SettingsActivity.stufeOutJacket, SettingsActivity.hunterMode ? 1 : 0);
                                success = writeCharacteristicString(gatt, message, commandServiceUuid);
                            }
                        }
                        else if(deviceName.charAt(3) == 'B') {
                            // Pack state 3 comes from a 'G' in the status name; such packs
                            // alternate between a settings message and a color message on
                            // successive visits, tracked by pendingLevels.
                            if(MainActivity.packStates[writeIndex] == 3) {
                                String message;

                                if(MainActivity.pendingLevels[writeIndex] == 0) {
                                    message = String.format(Locale.US, "", outputValue, SettingsActivity.owStufeOw, SettingsActivity.owLed, SettingsActivity.owIntervallMode, SettingsActivity.owHeatTimeOn, SettingsActivity.owHeatTimeOff);
                                    MainActivity.pendingLevels[writeIndex] = 1;
                                }
                                else {
                                    // When the LED setting is 0 the color message carries zeros
                                    // instead of the stored dimming values.
                                    if(SettingsActivity.owLed != 0)
                                        message = String.format(Locale.US, "", SettingsActivity.owDimmR, SettingsActivity.owDimmG, SettingsActivity.owDimmB);
                                    else message = String.format(Locale.US, "", 0, 0, 0);
                                    MainActivity.pendingLevels[writeIndex] = 0;
                                }

                                success = writeCharacteristicString(gatt, message, altCommandServiceUuid);
                            }
                            else {
                                // 'B' packs in any other state get a single message with output
                                // value, jacket level, hunter flag and the interval settings.
                                String message = String.format(Locale.US, "", outputValue, SettingsActivity.stufeOutJacket, SettingsActivity.hunterMode ? 1 : 0, SettingsActivity.owIntervallMode, SettingsActivity.owHeatTimeOn, SettingsActivity.owHeatTimeOff);
                                success = writeCharacteristicString(gatt, message, altCommandServiceUuid);
                            }
                        }
                        else {
                            // Other names get the jacket level as one ASCII digit character, e.g.
                            // 4 becomes '4'.
                            byte[] message = new byte[]{(byte) (SettingsActivity.stufeOutJacket + '0')};
                            success = writeCharacteristicBytes(gatt, message, commandServiceUuid);
                        }
                        break;
                    case 2:
                    // Same protocol choice as the jacket slots, using the foot level.
                    case 3: // Foot
                        if(deviceName.charAt(3) == 'A') {
                            if(deviceEnabled[writeIndex]) {
                                success = writeCharacteristicBytes(gatt, new byte[]{}, commandServiceUuid);
                            }
                            else {
                                String message = String.format(Locale.US, "", outputValue, SettingsActivity.stufeOutFoot, SettingsActivity.hunterMode ? 1 : 0);
                                success = writeCharacteristicString(gatt, message, commandServiceUuid);
                            }
                        }
                        else if(deviceName.charAt(3) == 'B') {
                            if(MainActivity.packStates[writeIndex] == 3) {
                                String message;

                                if(MainActivity.pendingLevels[writeIndex] == 0) {
                                    // The foot settings message sends the hunter flag where the
                                    // jacket version sends the LED setting.
                                    message = String.format(Locale.US, "", outputValue, SettingsActivity.owStufeOw, SettingsActivity.hunterMode ? 1 : 0, SettingsActivity.owIntervallMode, SettingsActivity.owHeatTimeOn, SettingsActivity.owHeatTimeOff);
                                    MainActivity.pendingLevels[writeIndex] = 1;
                                }
                                else {
                                    // Unlike the jacket slots, the foot color message always
                                    // carries the stored dimming values.
                                    message = String.format(Locale.US, "", SettingsActivity.owDimmR, SettingsActivity.owDimmG, SettingsActivity.owDimmB);
                                    MainActivity.pendingLevels[writeIndex] = 0;
                                }

                                success = writeCharacteristicString(gatt, message, altCommandServiceUuid);
                            }
                            else {
                                String message = String.format(Locale.US, "", outputValue, SettingsActivity.stufeOutFoot, SettingsActivity.hunterMode ? 1 : 0, SettingsActivity.owIntervallMode, SettingsActivity.owHeatTimeOn, SettingsActivity.owHeatTimeOff);
                                success = writeCharacteristicString(gatt, message, altCommandServiceUuid);
                            }
                        }
                        else {
                            byte[] message = new byte[]{(byte) (SettingsActivity.stufeOutFoot + '0')};
                            success = writeCharacteristicBytes(gatt, message, commandServiceUuid);
                        }
                        break;
                    // Slot indexes above 3 send nothing and return false.
                    default:
                        break;
                }
            }
            return success;
        }

    } // end of PollTimer
}
