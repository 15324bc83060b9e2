package com.zallerex.heatapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.zallerex.heatapp.BleDeviceManager;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for one heated-clothing battery pack, played on Robolectric's Bluetooth shadows: while
 * the app scans it advertises every half second, it accepts a connection and offers the app's own
 * services and characteristics, answers the level, status ("..S;raw;level;error", S the state
 * letter) and firmware reads from its state, keeps the heat level written to it, and can drop out
 * of range.
 */
public class HeatPack {
    public final BluetoothDevice device;
    public final String name;
    public int level;
    public char state = 'N';
    public int raw;
    public int error;
    public String firmware;
    private boolean inRange = true;
    private BluetoothGatt gatt;

    private final BluetoothGattService[] services = {
            new BluetoothGattService(BleDeviceManager.commandServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY),
            new BluetoothGattService(BleDeviceManager.altCommandServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY),
            new BluetoothGattService(BleDeviceManager.infoServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY),
            new BluetoothGattService(BleDeviceManager.dataServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY) };
    private final BluetoothGattCharacteristic command = writable();
    private final BluetoothGattCharacteristic levelValue = readable(BleDeviceManager.levelCharacteristicUuid);
    private final BluetoothGattCharacteristic status = readable(BleDeviceManager.statusCharacteristicUuid);
    private final BluetoothGattCharacteristic version = readable(BleDeviceManager.firmwareCharacteristicUuid);
    private final Handler main = new Handler(Looper.getMainLooper());

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (inRange)
                for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
                    callback.onLeScan(device, -60, new byte[0]);
            main.postDelayed(this, 500);
        }
    };

    public HeatPack(String name, String address, int level, String firmware) {
        this.name = name;
        this.level = level;
        this.firmware = firmware;
        services[0].addCharacteristic(command);
        services[1].addCharacteristic(writable());
        services[2].addCharacteristic(levelValue);
        services[3].addCharacteristic(status);
        services[3].addCharacteristic(version);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            for (BluetoothGattService service : services) shadowOf(newGatt).addDiscoverableService(service);
            main.post(() -> {
                if (inRange) shadowOf(newGatt).notifyConnection(device.getAddress());
            });
        });
        main.post(advertise);
    }

    private static BluetoothGattCharacteristic writable() {
        return new BluetoothGattCharacteristic(BleDeviceManager.writeCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    // Each read answers from the pack's state at that moment.
    private BluetoothGattCharacteristic readable(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ) {
            @Override
            public byte[] getValue() {
                setValue(uuid.equals(BleDeviceManager.levelCharacteristicUuid) ? new byte[] { (byte) level }
                        : (uuid.equals(BleDeviceManager.statusCharacteristicUuid)
                                ? name.substring(0, 2) + state + ";" + raw + ";" + level + ";" + error
                                : firmware).getBytes(StandardCharsets.US_ASCII));
                return super.getValue();
            }
        };
    }

    /** The heat level last written to the pack as one ASCII digit, or -1. */
    public int heatLevel() {
        byte[] written = command.getValue();
        return written == null || written.length != 1 ? -1 : written[0] - '0';
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Goes out of range: a connection drops and the pack no longer advertises. */
    public void drop() {
        inRange = false;
        if (isConnected()) shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    public void comeBack() {
        inRange = true;
    }
}
