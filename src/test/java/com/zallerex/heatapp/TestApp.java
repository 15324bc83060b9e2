package com.zallerex.heatapp;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;

import com.zallerex.heatapp.host.AndroidHost;
import com.zallerex.heatapp.host.HeatPack;

import org.robolectric.RuntimeEnvironment;

/** Starts the app as an earlier run of it would leave it: the settings stored, the packs paired. */
class TestApp {
    static SharedPreferences.Editor stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("hmi_master_settings", Context.MODE_PRIVATE).edit();
    }

    /** The app after its first start, with the packs paired to slots 0, 1, ..., once they are connected and read. */
    static AndroidHost startWithPacks(HeatPack... packs) {
        SharedPreferences.Editor settings = stored().putBoolean("m_first_start", false);
        for (int i = 0; i < packs.length; i++)
            settings.putString("m_accu_dev_name_" + i, packs[i].name).putString("m_accu_dev_addr_" + i, packs[i].device.getAddress());
        settings.commit();
        AndroidHost host = AndroidHost.launch();
        host.run(1500);
        for (int wait = 0; wait < 40 && !ready(packs.length); wait++) host.run(250);
        return host;
    }

    private static boolean ready(int packs) {
        for (int i = 0; i < packs; i++)
            if (MainActivity.connectionStates[i] != BluetoothProfile.STATE_CONNECTED || MainActivity.batteryLevels[i] < 0 || SettingsActivity.accuDevFirmwareVersions[i].isEmpty())
                return false;
        return true;
    }
}
