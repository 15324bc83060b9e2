package com.zallerex.heatapp.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import com.zallerex.heatapp.MainActivity;
import com.zallerex.heatappbasic.R;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric as its host (the README's start command): the stand-in
 * servers come up unless -Dservers=off, the launcher activity starts and hands over, and the
 * screen in front is printed as its visible texts and saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        if (!"off".equals(System.getProperty("servers"))) StubServer.start();
        AndroidHost host = AndroidHost.launch();
        host.run(1500);
        host.await(() -> ((LinearLayout) MainActivity.instance.findViewById(R.id.layout_product_images)).getChildCount() == 33);

        Activity front = host.front();
        System.out.println("Screen in front: " + front.getClass().getSimpleName());
        for (String text : host.texts()) System.out.println("  " + text);

        View screen = front.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }
}
