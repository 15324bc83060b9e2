package com.zallerex.heatapp;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import java.io.InputStream;
import java.net.URL;

/**
 * Sends each product bitmap to MainActivity.messageHandler as message 50, with the bitmap in obj.
 */
public class ProductImageLoader extends Thread
{
    // This thread loads images of products from a webserver.
    // Without a network connection, or if the first image can't
    // be loaded, the images are loaded from local resources.

    public boolean isNetworkAvailable()
    {
        // Requires MainActivity.instance to be set when the thread runs.
        ConnectivityManager connectivityManager = (ConnectivityManager)MainActivity.instance.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public void loadLocalImages()
    {
        // Indices 1 to 33 must match the drawable names; a missing name gives resId 0, so
        // decodeResource returns null and null is still sent.
        for(int i=1; i<34; i++)
        {
            String drawableName = "lenzheatappbasic_product_" + i;
            Resources res = MainActivity.instance.getResources();
            int resId = res.getIdentifier(drawableName, "drawable", MainActivity.instance.getPackageName());
            Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
            // obtain runs even with a null handler; the send is skipped only at the check below.
            Message message = Message.obtain(MainActivity.messageHandler, 50);
            message.obj = bitmap;

            if(MainActivity.messageHandler!=null)
                MainActivity.messageHandler.sendMessage(message);
        }
    }

    @Override
    public void run()
    {
        // Check if there is a network connection.
        if(isNetworkAvailable())
        {
            // Both loops cover products 1 to 33, so the server and local sets must have the same
            // count.
            for(int i=1; i<34; i++) // Iterate through all 33 products.
            {
                try
                {
                    String url = "http://www.product-images.example/dc/add_product/lenzheatappbasic_product_" + i + ".png";
                    // decodeStream returns null for data it cannot decode, and that null is still
                    // posted as a product image.
                    Bitmap bitmap;
                    try (InputStream stream = new URL(url).openStream())
                    {
                        bitmap = BitmapFactory.decodeStream(stream);
                    }

                    // If image was successfully loaded, we send back a message to the
                    // main activity.
                    Message message = Message.obtain(MainActivity.messageHandler, 50);
                    message.obj = bitmap;
                    // Unlike loadLocalImages, this has no null check on messageHandler; a null
                    // handler throws and counts as a failed download.
                    MainActivity.messageHandler.sendMessage(message);
                }
                // If the first image fails, we load all images from local storage.
                catch(Exception e)
                {
                    // A failure after the first image stops the loop with only the images already
                    // sent, and no local fallback.
                    if(i==1) loadLocalImages();
                    break;
                }
            }
        }
        else
            // Without a network connection we load images from local storage.
            loadLocalImages();
    }
}
