/*
 * Checks the splash timing, and that only the first start opens the pairing screen, across three
 * launches that keep the stored settings.
 */
package com.zallerex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallerex.heatapp.host.AndroidHost;
import com.zallerex.heatappbasic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashHandsOverAfterOneSecondAndOnlyTheFirstStartOpensPairing() {
        AndroidHost host = AndroidHost.launch();
        // At 900 ms the splash is still in front; by 1200 ms the second is over and, on a first
        // start, DeviceListActivity follows.
        host.run(900);
        assertTrue(host.front() instanceof StartActivity);
        host.run(300);
        assertTrue(host.front() instanceof DeviceListActivity);
        assertTrue(MainActivity.instance != null && MainActivity.bleConnection != null && MainActivity.settings != null);

        // Saving on the pairing screen clears the first-start flag, so the next launch goes to
        // MainActivity.
        host.click(R.id.button_Save);
        assertFalse(SettingsActivity.firstStart);

        host = host.restart();
        host.run(1200);
        assertEquals(MainActivity.class, host.front().getClass());

        host = host.restart();                                    // left before the second is up: no main screen
        host.run(500);
        host.leave();
        host.run(1500);
        // started records every activity class launched, so this proves MainActivity was never
        // created after leaving at 500 ms.
        assertFalse(host.started.contains(MainActivity.class));
        host.comeBack();                                          // back again: the full second once more
        host.run(900);
        assertTrue(host.front() instanceof StartActivity);
        host.run(300);
        assertEquals(MainActivity.class, host.front().getClass());
    }
}
