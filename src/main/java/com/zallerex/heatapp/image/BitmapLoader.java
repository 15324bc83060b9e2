/*
 * Decodes a drawable resource at a power-of-two reduced size that still covers a target size.
 * decodeSampledBitmap first decodes the bounds only, uses them to pick the sample size, and then
 * decodes the pixels. recycleBitmap frees the pixels of an ImageView's bitmap.
 */
package com.zallerex.heatapp.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class BitmapLoader {
    /**
     * Before layout the measured size is 0, so no sampling is done and the image is decoded at
     * full size.
     */
    public static void loadBitmapInto(Resources resources, ImageView imageView, int resId) {
        imageView.setImageBitmap(decodeSampledBitmap(resources,
                resId,
                imageView.getMeasuredWidth(), imageView.getMeasuredHeight()));
    }

    public static Bitmap decodeSampledBitmap(Resources resources, int resId,
                                             int maxWidth, int maxHeight) {
        // First, decode bounds only
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);

        if (maxWidth != 0 && maxHeight != 0) {
            options.inSampleSize = calculateSampleSize(options, maxWidth, maxHeight);
        }

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    private static int calculateSampleSize(BitmapFactory.Options options,
                                           int maxWidth, int maxHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // For example, a 4000x3000 image with a 500x500 target has halves of 2000x1500; the loop
        // goes 1 to 2 to 4 and stops because 375 is not greater than 500, giving a 1000x750
        // bitmap.
        if (height > maxHeight || width > maxWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > maxHeight
                    && (halfWidth / inSampleSize) > maxWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static void recycleBitmap(ImageView imageView) {
        // Acts only when the view shows a BitmapDrawable that has a bitmap; any other drawable is
        // left alone.
        if (imageView != null
                && imageView.getDrawable() != null
                && imageView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null) {
            ((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
        }
    }
}
