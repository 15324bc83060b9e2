/*
 * Robolectric tests of pack handling with simulated HeatPack devices: pairing through scan and
 * picker, connection and polling, the overview and detail screens, the info screen and the status
 * parsing of one pack type. Helpers read an image's source drawable id and a text view's text, so
 * icons and labels can be compared directly. Each test builds its packs before launching, then
 * advances the host's clock with run to let scans, polls and redraws happen.
 */
package com.zallerex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zallerex.heatapp.host.AndroidHost;
import com.zallerex.heatapp.host.HeatPack;
import com.zallerex.heatappbasic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PacksTest {
    static int icon(Activity screen, int imageId) {
        ImageView image = (ImageView) screen.findViewById(imageId);
        // The drawable's bitmap records which resource it was created from, so the icon can be
        // matched against an R.drawable id.
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    static String text(Activity screen, int textId) {
        return ((TextView) screen.findViewById(textId)).getText().toString();
    }

    private static ListView pickerList(AndroidHost host) {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Runs the loop briefly so the picker is shown and its list filled before it is read.
        host.run(100);
        return picker.getListView();
    }

    @Test
    public void pairingScansAddsUpToTwoPacksDeletesAndSaves() {
        HeatPack jacket = new HeatPack("LBPC0712", "00:11:22:33:44:01", 60, "0.9.3");
        HeatPack other = new HeatPack("LCPC0801", "00:11:22:33:44:02", 70, "1.0.0");
        // Built only to be found: four packs exist, but the short-named one is not counted, so
        // three are reported after the scan.
        new HeatPack("LAPC0500", "00:11:22:33:44:03", 80, "1.0.0");
        new HeatPack("LB", "00:11:22:33:44:04", 80, "1.0.0");        // a short name is no pack
        AndroidHost host = AndroidHost.launch();
        host.run(1200);
        Activity pairing = host.front();
        assertSame(DeviceListActivity.class, pairing.getClass());

        ((Switch) pairing.findViewById(R.id.switch_StartScan)).setChecked(true);
        host.click(R.id.button_Akku1_Add);                       // nothing found yet
        assertEquals("No more packs found", ShadowToast.getTextOfLatestToast());
        host.run(1000);
        assertEquals("3 packs found", text(pairing, R.id.TextView_Devices));

        host.click(R.id.button_Akku1_Add);
        ListView choices = pickerList(host);
        assertEquals(3, choices.getCount());
        // The picker lists packs by a display string rather than the Bluetooth name; its first
        // entry is the LBPC pack, and clicking it stores that pack's address in slot 0.
        assertEquals("rcB 1200", choices.getItemAtPosition(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(jacket.device.getAddress(), SettingsActivity.accuDevAddrs[0]);
        assertEquals(View.VISIBLE, pairing.findViewById(R.id.imageView_Accu1).getVisibility());

        host.click(R.id.button_Akku2_Add);                       // the slot-0 pack is no longer offered
        choices = pickerList(host);
        assertEquals(2, choices.getCount());
        // With one of three taken, two remain and the first is now the LCPC pack.
        assertEquals("rcB 1800", choices.getItemAtPosition(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(other.name, SettingsActivity.accuDevNames[1]);

        host.click(R.id.button_Akku1_Add);                       // the basic flavor's limit of two
        assertSame(PopupActivity.class, host.front().getClass());
        // The gesture stays at one point, so the popup sees a tap rather than a swipe.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
            host.front().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 160, 400, 0));
        host.run(100);                                           // the store strip: one page for one tap
        assertEquals(1, host.outside.size());
        // A touch near the top right corner closes the popup and uncovers the pairing list.
        host.front().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 310, 10, 0));
        host.run(100);
        assertSame(pairing, host.front());

        // Deleting leaves an empty string, not null, in the address array and hides the slot's
        // info button.
        host.click(R.id.button_Akku2_Del);
        assertEquals("", SettingsActivity.accuDevAddrs[1]);
        assertEquals(View.INVISIBLE, pairing.findViewById(R.id.button_Akku2_Info).getVisibility());

        SettingsActivity.emailRegistrationOk = true;             // 100: back to the main screen
        host.click(R.id.button_Save);
        assertSame(MainActivity.class, host.front().getClass());
        // After a restart slot 0 is still paired and slot 1 still empty, so Save stored both
        // states.
        host = host.restart();
        host.run(1500);
        assertEquals(jacket.device.getAddress(), SettingsActivity.accuDevAddrs[0]);
        assertEquals("", SettingsActivity.accuDevAddrs[1]);

        host.tapBar(6);
        host.click(R.id.button_Akku1_Info);                      // 10: the product detail of the slot
        assertSame(ProductDetailActivity.class, host.front().getClass());
        assertEquals(0, DeviceListActivity.selectedAccuIndex);
    }

    @Test
    public void pairedPackConnectsIsPolledTakesTheHeatLevelAndShowsOfflineWhenLost() {
        HeatPack pack = new HeatPack("LBPC0712", "00:11:22:33:44:01", 55, "0.9.3");
        // startWithPacks returns with the packs paired and connected, as the checks right after it
        // show.
        AndroidHost host = TestApp.startWithPacks(pack);
        Activity main = host.front();
        assertEquals(BluetoothProfile.STATE_CONNECTED, MainActivity.connectionStates[0]);
        assertEquals(55, MainActivity.batteryLevels[0]);
        assertEquals("0.9.3", SettingsActivity.accuDevFirmwareVersions[0]);
        assertEquals("55%", text(main, R.id.textView_Main_Accu1));
        assertEquals(R.drawable.akku_4_red, icon(main, R.id.imageView_Main_Accu1));

        // One tap up raises the level from 1 to 2, and within a second the pack has received it.
        host.click(R.id.button_heat_up);
        host.run(1000);
        assertEquals(2, pack.heatLevel());

        // A changed level must show within one and a half seconds of polling.
        pack.level = 20;
        host.run(1500);
        assertEquals("20%", text(main, R.id.textView_Main_Accu1));

        pack.drop();
        host.run(500);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, MainActivity.connectionStates[0]);
        assertNull(MainActivity.gatts[0]);
        assertEquals(R.drawable.akku_0_offline, icon(main, R.id.imageView_Main_Accu1));

        pack.comeBack();                                         // scanning goes on, it connects again
        // Eight seconds leave room for the scan that finds the pack again and for the reconnect.
        host.run(8000);
        assertEquals(BluetoothProfile.STATE_CONNECTED, MainActivity.connectionStates[0]);
        assertTrue(pack.isConnected());
    }

    @Test
    public void overviewShowsEachPairedPackAndATapOpensItsDetail() {
        HeatPack left = new HeatPack("LBPC0712", "00:11:22:33:44:01", 90, "0.9.3");
        HeatPack right = new HeatPack("LDPC0712", "00:11:22:33:44:02", 10, "0.9.3");
        AndroidHost host = TestApp.startWithPacks(left, right);
        host.tapBar(1);
        Activity overview = host.front();
        assertEquals("90%", text(overview, R.id.textView_Batterie_lt));
        assertEquals("10%", text(overview, R.id.textView_Batterie_rt));
        assertEquals(R.drawable.akku_6_red, icon(overview, R.id.imageView_Batterie_lt));
        assertEquals(R.drawable.akku_1_red, icon(overview, R.id.imageView_Batterie_rt));
        // Slot 2 has no pack, so its image is hidden rather than drawn empty.
        assertEquals(View.INVISIBLE, overview.findViewById(R.id.imageView_Batterie_lb).getVisibility());

        right.level = 40;                                        // message 14 redraws
        host.run(1500);
        assertEquals("40%", text(overview, R.id.textView_Batterie_rt));

        // Tapping the right pack's image sets batteryIndex to slot 1 before the detail opens.
        host.click(R.id.imageView_Batterie_rt);
        Activity detail = host.front();
        assertSame(AccuDetailActivity.class, detail.getClass());
        assertEquals(1, AccuStatusActivity.batteryIndex);
        assertEquals("40%", text(detail, R.id.textView_Accu_Detail));
        // LD at level 1: (1.1875 * 8 + 4.5) / 100 * 40 * 60 = 336 minutes
        assertEquals("Remaining heating time: 336 min", text(detail, R.id.textView_Accu_Time));

        // At 30 percent the same formula gives 1.1875 * 8 + 4.5 = 14, and 14 / 100 * 30 * 60 = 252
        // minutes.
        right.level = 30;
        host.run(1500);
        assertEquals("Remaining heating time: 252 min", text(detail, R.id.textView_Accu_Time));
        right.drop();
        host.run(500);
        assertEquals(R.drawable.akku_0_offline, icon(detail, R.id.imageView_Accu_Detail));
    }

    @Test
    public void infoListsThePairedPacksTypesAndATapOpensTheProductDetail() {
        // A lone pack fills slot 0, so only the left jacket row shows while the right one and the
        // foot row stay hidden.
        HeatPack insole = new HeatPack("LAPC0500", "00:11:22:33:44:03", 50, "1.0.0");
        AndroidHost host = TestApp.startWithPacks(insole);
        host.tapBar(5);
        Activity info = host.front();
        assertEquals("Lithium pack rcB 1200 insole", text(info, R.id.TextView_Accu_Jacke_Links));
        assertEquals(View.VISIBLE, info.findViewById(R.id.ImageView_Accu_Jacke_Links).getVisibility());
        assertEquals(View.INVISIBLE, info.findViewById(R.id.TextView_Accu_Jacke_Rechts).getVisibility());
        assertEquals(View.INVISIBLE, info.findViewById(R.id.LinearLayout_Fuss).getVisibility());

        // The image opens the same product detail as the row's text does.
        host.click(R.id.ImageView_Accu_Jacke_Links);
        assertSame(ProductDetailActivity.class, host.front().getClass());
        assertEquals("Lithium pack rcB 1200 insole", text(host.front(), R.id.textView_Accu));
    }

    @Test
    public void statusTextOfAnAPackSetsStateRawLevelAndError() {
        HeatPack pack = new HeatPack("LAPA0500", "00:11:22:33:44:04", 50, "1.0.0");
        // In this test state letter B gives packStates 1 and G gives 3.
        pack.state = 'B';
        pack.raw = 3712;
        pack.error = 3;
        AndroidHost host = TestApp.startWithPacks(pack);
        assertEquals(1, MainActivity.packStates[0]);
        assertEquals(3712, MainActivity.rawValues[0]);
        assertEquals(55, MainActivity.batteryLevels[0]);          // 50 plus 10 percent rounded up
        assertEquals(3, MainActivity.errorCodes[0]);
        assertEquals(R.drawable.akku_4_green, icon(host.front(), R.id.imageView_Main_Accu1));

        // 95 plus 10 percent is 104.5, rounded up to 105 and then capped.
        pack.level = 95;                                          // capped at 100
        pack.state = 'G';
        host.run(1500);
        assertEquals(100, MainActivity.batteryLevels[0]);
        assertEquals(3, MainActivity.packStates[0]);
        assertEquals(R.drawable.akku_6_grey_dark, icon(host.front(), R.id.imageView_Main_Accu1));

        pack.state = 'B';                                         // no error: grey
        pack.error = 0;
        host.run(1500);
        assertEquals(R.drawable.akku_6_grey, icon(host.front(), R.id.imageView_Main_Accu1));
        // neither LB, LC, LD nor LE, at heat level 1: (1.9375 * 8 + 4.5) / 100 * 100 * 60 minutes
        assertEquals(1200f, AccuStatusActivity.computeCharge(0), 0.01f);
    }
}
