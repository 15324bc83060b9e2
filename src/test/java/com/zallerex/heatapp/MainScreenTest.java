/*
 * Robolectric tests of the main screen driven through AndroidHost: the heat level buttons and
 * their persistence, the routing of bar taps and screen results, and the filling of the product
 * image row. Each test seeds stored settings so the app skips first start with one paired pack,
 * then launches it and lets it run before checking which screen is in front.
 */
package com.zallerex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallerex.heatapp.host.AndroidHost;
import com.zallerex.heatapp.host.StubServer;
import com.zallerex.heatappbasic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static AndroidHost startMain() {
        // First start is switched off and slot 0 is paired, so the launch lands on the main screen
        // instead of the pairing list.
        TestApp.stored().putBoolean("m_first_start", false).putString("m_accu_dev_name_0", "LBPC0712")
                .putString("m_accu_dev_addr_0", "00:11:22:33:44:55").commit();
        AndroidHost host = AndroidHost.launch();
        host.run(1500);
        return host;
    }

    private static String level(AndroidHost host) {
        return ((TextView) host.front().findViewById(R.id.textView_heat_level)).getText().toString();
    }

    @Test
    public void heatLevelStaysWithinOneToEightAndSurvivesARestart() {
        AndroidHost host = startMain();
        // Starts at 1; one tap down stays at 1, eight taps up end at 8 because the ninth value is
        // clamped, and one tap down gives 7, which must be read back after a restart.
        assertEquals("1", level(host));
        host.click(R.id.button_heat_down);
        assertEquals("1", level(host));
        for (int i = 0; i < 8; i++) host.click(R.id.button_heat_up);
        assertEquals("8", level(host));
        host.click(R.id.button_heat_down);

        host = host.restart();
        host.run(1500);
        assertEquals("7", level(host));
        assertEquals(7, SettingsActivity.stufeOut);
    }

    private static void expectFront(AndroidHost host, Class<?> screen) {
        assertSame(screen, host.front().getClass());
    }

    @Test
    public void barTapsAndResultsOpenTheScreensThatTheyName() {
        AndroidHost host = startMain();
        BottomBarView bar = MainActivity.instance.bottomBar;    // a bar detached and attached again draws a live image
        ViewGroup parent = (ViewGroup) bar.getParent();
        parent.removeView(bar);
        parent.addView(bar);
        host.run(100);
        bar.draw(new Canvas(Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888)));
        // Drawing after the reattach must find the bar bitmap still usable.
        assertFalse(bar.bar.isRecycled());

        host.tapBar(4);                                  // no Me without showMeMenu
        expectFront(host, MainActivity.class);
        host.tapBar(1);
        expectFront(host, AccuStatusActivity.class);
        host.click(R.id.imageView_Batterie_lt);           // 10 from the overview: the pack's detail
        expectFront(host, AccuDetailActivity.class);
        host.tapBar(1);                                  // 1: the overview
        expectFront(host, AccuStatusActivity.class);
        host.tapBar(2);
        expectFront(host, MainActivity.class);

        host.tapBar(5);
        expectFront(host, InfoActivity.class);
        // Set to 1 beforehand so the check below shows that the info result overwrote it with slot
        // 0.
        DeviceListActivity.selectedAccuIndex = 1;
        host.click(R.id.TextView_Accu_Jacke_Links);       // 10 from the info: the product detail of slot 0
        expectFront(host, ProductDetailActivity.class);
        assertEquals(0, DeviceListActivity.selectedAccuIndex);
        host.tapBar(6);                                  // 6: the documentation
        expectFront(host, ProductDocumentationActivity.class);
        host.tapBar(5);                                  // 5: back to the product detail
        expectFront(host, ProductDetailActivity.class);
        host.tapBar(2);
        expectFront(host, MainActivity.class);

        host.tapBar(6);
        expectFront(host, DeviceListActivity.class);
        host.click(R.id.button_Save);                    // 200: Me, and the bar now shows Me
        expectFront(host, MeActivity.class);
        host.click(R.id.Button_Edit);                    // 15: the profile editor
        expectFront(host, SettingsActivity.class);
        host.click(R.id.button_Settings_Save);           // the editor closes: Me again
        expectFront(host, MeActivity.class);
        host.tapBar(2);
        expectFront(host, MainActivity.class);
        // The same tap that did nothing at the start now opens Me, so showMeMenu has been set by
        // the steps above.
        host.tapBar(4);
        expectFront(host, MeActivity.class);
    }

    private static LinearLayout productRow() {
        return (LinearLayout) MainActivity.instance.findViewById(R.id.layout_product_images);
    }

    private static int firstImageWidth() {
        Bitmap image = ((BitmapDrawable) ((ImageView) productRow().getChildAt(0)).getDrawable()).getBitmap();
        return image.getWidth();
    }

    @Test
    public void productRowFillsFromTheServerOrElseFromTheLocalImages() throws Exception {
        // Without the server the row fills from local images 48 wide; with the server up, a
        // restart refills it with 60-wide images. Both sources give 33 images.
        StubServer.stop();
        AndroidHost host = startMain();
        host.await(() -> productRow().getChildCount() == 33);
        assertEquals(48, firstImageWidth());

        StubServer.start();
        host = host.restart();
        host.run(1500);
        host.await(() -> productRow().getChildCount() == 33);
        assertEquals(60, firstImageWidth());
        assertTrue(host.front() instanceof MainActivity);
    }
}
