/*
 * Robolectric tests of the product detail and documentation screens for a paired, connected pack:
 * the detail text, the firmware check against the stub server, both update paths, a failing update
 * and the documentation links. The stub server is started before each test, and openDetail reaches
 * the detail through the info screen's first row. Tests wait for visible state with await and
 * advance time with run.
 */
package com.zallerex.heatapp;

import static com.zallerex.heatapp.PacksTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.zallerex.heatapp.activity.DfuNotificationActivity;
import com.zallerex.heatapp.host.AndroidHost;
import com.zallerex.heatapp.host.HeatPack;
import com.zallerex.heatapp.host.StubServer;
import com.zallerex.heatappbasic.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProductTest {
    @Before
    public void serversUp() throws Exception {
        StubServer.start();
    }

    /** The app with the pack paired and connected, its product detail opened from the info screen. */
    private static AndroidHost openDetail(HeatPack pack) {
        AndroidHost host = TestApp.startWithPacks(pack);
        host.tapBar(5);
        host.click(R.id.TextView_Accu_Jacke_Links);
        assertSame(ProductDetailActivity.class, host.front().getClass());
        return host;
    }

    private static String title(Dialog dialog) {
        // Reads the title that the dialog's shadow recorded.
        return String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
    }

    private static void awaitUpdateOffered(AndroidHost host) {
        // The update button turning visible means the check finished with an update on offer.
        host.await(() -> host.front().findViewById(R.id.button_firmware_update).getVisibility() == View.VISIBLE);
        assertEquals("A firmware update is available.", text(host.front(), R.id.text_view_firmware_info));
    }

    @Test
    public void detailShowsThePackAndTheFirmwareCheckAnswersForEachCase() {
        AndroidHost host = openDetail(new HeatPack("LBPC1412", "00:11:22:33:44:01", 60, "1.2.0"));
        Activity detail = host.front();
        assertEquals("Lithium pack rcB 1200", text(detail, R.id.textView_Accu));
        assertEquals("Part numbers:\nEU/US: 1330\nEU/US/UK/AUS: 1331", text(detail, R.id.TextView_Part_Nr));
        assertEquals("Firmware version: 1.2.0", text(detail, R.id.text_view_firmware_version));
        // The check answers after the screen opens, so the text is awaited rather than read at
        // once.
        host.await(() -> text(detail, R.id.text_view_firmware_info).equals("The firmware is up to date."));
        detail.findViewById(R.id.textView_link_lenz).performClick();
        host.run(100);
        // The vendor link leaves the app as the first outside intent.
        assertEquals("http://www.vendor.example/", host.outside.get(0).getData().toString());

        StubServer.stop();                                        // no "14" at 4-5: up to date without asking
        host = openDetail(new HeatPack("LCPC0712", "00:11:22:33:44:02", 60, "0.1"));
        assertEquals("The firmware is up to date.", text(host.front(), R.id.text_view_firmware_info));

        // Firmware 0.9.3 with the server down gives a communication error, both in the text and as
        // a dialog title.
        AndroidHost down = openDetail(new HeatPack("LBPC1412", "00:11:22:33:44:03", 60, "0.9.3"));
        down.await(() -> text(down.front(), R.id.text_view_firmware_info).equals("Communication error"));
        assertEquals("Communication error", title(ShadowAlertDialog.getLatestAlertDialog()));

        // Slot 0 is paired to an address that no simulated pack in this test uses, so no version
        // is ever read.
        TestApp.stored().putString("m_accu_dev_name_0", "LBPC0712").putString("m_accu_dev_addr_0", "00:11:22:33:44:09").commit();
        host = host.restart();                                    // paired, never read: no version
        host.run(1500);
        host.tapBar(5);
        host.click(R.id.TextView_Accu_Jacke_Links);
        AlertDialog noData = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No device data", title(noData));
        // The dialog's neutral button leaves the detail and brings the main screen back to the
        // front.
        noData.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.run(100);
        assertSame(MainActivity.class, host.front().getClass());
    }

    @Test
    public void updateWithInstructionsDownloadsSendsTheFileAndShowsTheNewVersion() throws Exception {
        HeatPack pack = new HeatPack("LBPC1412", "00:11:22:33:44:01", 60, "1.0.0");
        AndroidHost host = openDetail(pack);
        Activity detail = host.front();
        awaitUpdateOffered(host);

        host.click(R.id.button_firmware_update);                  // "1..." can't be commanded: instructions
        AlertDialog instructions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Firmware update", title(instructions));
        // Accepting the instructions starts the download; the wait ends once a progress dialog
        // reaches 100.
        instructions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() == 100);

        NotificationManager notifications = (NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fires the notification's intent as a tap would; DfuNotificationActivity is not the task
        // root here, so it only finishes and the detail stays in front.
        shadowOf(notifications).getNotification(283).contentIntent.send();
        host.settle();                                            // the notification's target closes itself
        assertSame(detail, host.front());
        assertTrue(host.started.contains(DfuNotificationActivity.class));

        host.run(1000);
        assertEquals("Update successful", title(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("Firmware version: 1.2.0", text(detail, R.id.text_view_firmware_version));
        assertEquals("The firmware is up to date.", text(detail, R.id.text_view_firmware_info));
        assertEquals("LBPC1412", SettingsActivity.accuDevNamesOld[0]);
        assertEquals("", SettingsActivity.accuDevNames[0]);
        assertNull(shadowOf(notifications).getNotification(283));
    }

    @Test
    public void updateOfACommandablePackStartsAfterDfuModeAndCancelAbortsIt() {
        AndroidHost host = openDetail(new HeatPack("LBPC1412", "00:11:22:33:44:01", 60, "0.9.3"));
        awaitUpdateOffered(host);
        host.click(R.id.button_firmware_update);                  // no instructions: straight to the download
        host.await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()
                && title(ShadowDialog.getLatestDialog()).equals("Firmware update"));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Eighty seconds in, the dialog is still up and no service runs yet; ten and a half more
        // seconds later the update service has started.
        host.run(80000);
        assertTrue(progress.isShowing());
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager.class)
                .getRunningServices(1).isEmpty());                // DFU mode is still being set

        host.run(10500);                                          // the DFU service is running now
        progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Cancel must close the dialog, stop the service and leave the firmware version unchanged.
        progress.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.run(1000);
        assertTrue(!progress.isShowing());
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager.class)
                .getRunningServices(1).isEmpty());
        assertEquals("Firmware version: 0.9.3", text(host.front(), R.id.text_view_firmware_version));
    }

    @Test
    public void brokenFirmwareFileFailsOnceIsRetriedAndThenShowsTheError() {
        AndroidHost host = openDetail(new HeatPack("LEPC1401", "00:11:22:33:44:05", 60, "1.0.0"));
        final List<String> errors = new ArrayList<>();
        // The callback passed here adds each message it receives to errors; the test waits until
        // two have arrived.
        a.a.a.a.e.a(host.front(), new a.a.a.a.c() {
            @Override
            public void a(String deviceAddress, int error, int errorType, String message) {
                errors.add(message);
            }
        });
        awaitUpdateOffered(host);
        host.click(R.id.button_firmware_update);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two identical messages: the first attempt fails, the retry fails the same way, and only
        // then is the error dialog shown.
        host.await(() -> errors.size() == 2);
        host.run(500);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Firmware update failed", title(error));
        assertEquals("Not an Intel HEX file (line 6)", String.valueOf(shadowOf(error).getMessage()));
        assertEquals(errors.get(0), errors.get(1));
    }

    @Test
    public void documentationButtonsOpenVideoManualAccessoriesAndSupportMail() {
        AndroidHost host = openDetail(new HeatPack("LBPC0712", "00:11:22:33:44:01", 60, "1.2.0"));
        host.tapBar(6);
        assertSame(ProductDocumentationActivity.class, host.front().getClass());
        // Each of the four buttons sends one intent out of the app, recorded in order in
        // host.outside; the fourth carries the mail intent as an extra.
        host.click(R.id.button_tutorial_video);
        host.click(R.id.button_manual);
        host.click(R.id.Button_Accessories);
        host.click(R.id.Button_CE);
        assertEquals("http://youtu.be/PZyea5DK0Y0", host.outside.get(0).getData().toString());
        assertEquals("http://www.vendor.example/manuals", host.outside.get(1).getData().toString());
        assertEquals("http://www.vendor.example", host.outside.get(2).getData().toString());
        Intent mail = host.outside.get(3).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The bar on the documentation screen still leads to the overview through result 1.
        host.tapBar(1);
        assertSame(AccuStatusActivity.class, host.front().getClass());
    }
}
