/*
 * Draws one bar image, with optional white text labels, in a fixed 1080 by 1920 reference space
 * that is scaled to the view's measured size. configure picks the bitmap from the button type, the
 * build flavor, the position and the static SettingsActivity.personGender and showMeMenu values,
 * then clears the labels. onMeasure derives the scale factors and the target rectangle, and onDraw
 * draws the bitmap into that rectangle with the labels along its lower edge. onDraw compares the
 * gender the bitmap was loaded for with the current static value and calls configure again when
 * they differ, so a settings change shows on the next redraw.
 */
package com.zallerex.heatapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.zallerex.heatapp.image.BitmapLoader;
import com.zallerex.heatappbasic.R;

public class BottomBarView extends View
{
    /**
     * Reused for every draw pass; onDraw sets its color and text size before drawing the labels.
     */
    Paint paint = new Paint();

    /**
     * The bitmap chosen by configure; it is stretched from srcRect into destRect and recycled when
     * the view leaves the window.
     */
    public Bitmap bar;

    /**
     * Bar height in reference units, out of the 1920-unit reference height.
     */
    public float barHeight = 150;
    /**
     * The bar height in view pixels, set in onMeasure: with the default 150 and a 960-pixel-high
     * view, 150 * 960 / 1920 = 75.
     */
    public float scaledHeight = 150;
    /**
     * The gender value the current bitmap was loaded for; -1 differs from the 0 or 1 the settings
     * screen stores, so onDraw calls configure before drawing.
     */
    public int lastGender = -1;
    /**
     * Taken straight from the measure specs in onMeasure, not from the dimension that
     * super.onMeasure records.
     */
    public int measuredWidth = 0;
    public int measuredHeight = 0;

    // buttonType = 1;  // Akku
    // buttonType = 2;  // Heizsystem
    // buttonType = 3;  // Leds
    // buttonType = 4;  // ich
    // buttonType = 5;  // prev
    // buttonType = 6;  // next
    // buttonType = 7;  // prev next

    public int buttonType = 0;

    // position = 0;   // oben
    // position = 1;   // unten

    public int position = 0;

    /**
     * Factors from reference units to view pixels; onDraw scales the canvas by them so all later
     * coordinates are in the 1080 by 1920 space.
     */
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;

    /**
     * Source rectangle; configure resets it to cover the whole loaded bitmap.
     */
    Rect srcRect = new Rect(0,0,0,0);
    /**
     * Target in reference units, set in onMeasure; it stays 0 by 0 until the first measure pass.
     */
    Rect destRect = new Rect(0,0,0,0);

    /**
     * Four label slots; the basic build draws only the first three, the full build all four.
     */
    String [] labels = new String[4];

    public BottomBarView(Context context, int buttonType, int position)
    {
        super(context);
        setLabels("", "", "", "");
        configure(buttonType, position);
    }

    /**
     * Loads the bitmap for the given type and position and asks for a redraw; type 3 throws in the
     * basic build, and so does a build where neither flavor check is true.
     */
    public void configure(int buttonType, int position)
    {
        // Recorded before loading so the next onDraw finds a match and does not reload again.
        lastGender = SettingsActivity.personGender;
        this.buttonType = buttonType;
        this.position = position;

        // Every configure drops labels set earlier, including the reconfigure onDraw triggers
        // after a gender change, so labels must be set again after that.
        setLabels("", "", "", "");

        // The full and the basic versions use different bottom bar images.

        if(BuildFlavor.isFullBuild())
            loadFullBitmaps();
        else if(BuildFlavor.isBasicBuild())
            loadBasicBitmaps();
        else
            throw new IllegalStateException("No build flavor specified.");

        // Rebuilt after each load because the images differ in size and the whole bitmap should
        // map onto destRect.
        srcRect = new Rect(0, 0, bar.getWidth(), bar.getHeight());
        // Schedules onDraw so the new bitmap appears.
        invalidate();
    }

    /**
     * Types 1 to 4 pick a men's image when personGender is 0 and a women's image for any other
     * value; types 5 to 7 pick the bottom image when position is 1 and the top image otherwise.
     * Any other type leaves bar as it was.
     */
    private void loadFullBitmaps()
    {
        Resources res = this.getResources();
        switch(buttonType)
        {
            // buttonType = 1;  // Akku
            case 1:
                if(SettingsActivity.personGender == 0)
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_led_accu_men, this.getMeasuredWidth(), this.getMeasuredHeight());
                else
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_led_accu_woman, this.getMeasuredWidth(), this.getMeasuredHeight());
                setLabels("", "", "", "");
                break;


            // buttonType = 2;  // heat system
            case 2:
                if(SettingsActivity.personGender == 0)
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_heat_system_men, this.getMeasuredWidth(), this.getMeasuredHeight());
                else
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_heat_system_woman, this.getMeasuredWidth(), this.getMeasuredHeight());
                setLabels("", "", "", "");
                break;

            // buttonType = 3;  // ideal led
            case 3:
                if(SettingsActivity.personGender == 0)
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_led_men, this.getMeasuredWidth(), this.getMeasuredHeight());
                else
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_led_woman, this.getMeasuredWidth(), this.getMeasuredHeight());
                setLabels("", "", "", "");
                break;


            // buttonType = 4;  // ich
            case 4:
                if(SettingsActivity.personGender == 0)
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_led_me_men, this.getMeasuredWidth(), this.getMeasuredHeight());
                else
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_led_me_woman, this.getMeasuredWidth(), this.getMeasuredHeight());
                setLabels("", "", "", "");
                break;


            // buttonType = 5;  // prev
            case 5:
                if(position==1)
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_prev, this.getMeasuredWidth(), this.getMeasuredHeight());
                else
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.top_bar_prev, this.getMeasuredWidth(), this.getMeasuredHeight());
                break;


            // buttonType = 6;  // next
            case 6:
                if(position==1)
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_next, this.getMeasuredWidth(), this.getMeasuredHeight());
                else
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.top_bar_next, this.getMeasuredWidth(), this.getMeasuredHeight());
                break;

            // buttonType = 7;  // prev next
            case 7:
                if(position==1)
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_prev_next, this.getMeasuredWidth(), this.getMeasuredHeight());
                else
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.top_bar_prev_next, this.getMeasuredWidth(), this.getMeasuredHeight());
                break;
        }
    }

    /**
     * Like loadFullBitmaps, but types 1 and 2 first check showMeMenu: when it is false they use
     * one image whatever the gender. Type 3 has no image in this flavor and throws.
     */
    private void loadBasicBitmaps()
    {
        Resources res = this.getResources();
        switch(buttonType)
        {
            // buttonType = 1;  // Akku
            case 1:
                // Each branch ends with its own break, so this case never falls through into case
                // 2.
                if(SettingsActivity.showMeMenu)
                {
                    if(SettingsActivity.personGender == 0)
                        bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_accu_men, this.getMeasuredWidth(), this.getMeasuredHeight());
                    else
                        bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_accu_woman, this.getMeasuredWidth(), this.getMeasuredHeight());

                    setLabels("", "", "", "");
                    break;
                }
                else
                {
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_accu_ohne_me, this.getMeasuredWidth(), this.getMeasuredHeight());
                    break;
                }


            // buttonType = 2;  // heat system
            case 2:
                if(SettingsActivity.showMeMenu)
                {
                    if(SettingsActivity.personGender == 0)
                        bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_home_men, this.getMeasuredWidth(), this.getMeasuredHeight());
                    else
                        bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_home_woman, this.getMeasuredWidth(), this.getMeasuredHeight());
                }
                else
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_home_ohne_me, this.getMeasuredWidth(), this.getMeasuredHeight());

                setLabels("", "", "", "");
                break;

            // buttonType = 3;  // ideal led
            case 3:
                throw new IllegalStateException("LED control is not supported in the basic app.");

            // buttonType = 4;  // ich
            case 4:
                if(SettingsActivity.personGender == 0)
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_me_men, this.getMeasuredWidth(), this.getMeasuredHeight());
                else
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_me_woman, this.getMeasuredWidth(), this.getMeasuredHeight());
                setLabels("", "", "", "");
                break;


            // buttonType = 5;  // prev
            case 5:
                if(position==1)
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_prev, this.getMeasuredWidth(), this.getMeasuredHeight());
                else
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.top_bar_prev, this.getMeasuredWidth(), this.getMeasuredHeight());
                break;


            // buttonType = 6;  // next
            case 6:
                if(position==1)
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_next, this.getMeasuredWidth(), this.getMeasuredHeight());
                else
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.top_bar_next, this.getMeasuredWidth(), this.getMeasuredHeight());
                break;

            // buttonType = 7;  // prev next
            case 7:
                if(position==1)
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.bottom_bar_prev_next, this.getMeasuredWidth(), this.getMeasuredHeight());
                else
                    bar = BitmapLoader.decodeSampledBitmap(res, R.drawable.top_bar_prev_next, this.getMeasuredWidth(), this.getMeasuredHeight());
                break;
        }
    }

    public void setLabels(String label1, String label2, String label3, String label4)
    {
        labels[0] = label1;
        labels[1] = label2;
        labels[2] = label3;
        labels[3] = label4;
    }

    /**
     * Maps the bar into the reference space: at position 1 it spans the bottom barHeight units,
     * otherwise the top. A 540 by 960 view gives scaleX = scaleY = 0.5, and at position 1 destRect
     * is left 0, top 1770, right 1080, bottom 1920.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        measuredWidth = width;
        measuredHeight = height;

        scaleX = measuredWidth / 1080.0f;
        scaleY = measuredHeight / 1920.0f;

        // Only 1 means bottom; any other position value places the bar at the top.
        if(position == 1) // bottom
        {
            destRect.left = 0;
            destRect.right = 1080;
            destRect.top = 1920 - (int)barHeight;
            destRect.bottom = 1920;
        }
        else // top
        {
            destRect.left = 0;
            destRect.right = 1080;
            destRect.top = 0;
            destRect.bottom = (int)barHeight;
        }

        scaledHeight = destRect.height() * scaleY;
    }

    /**
     * Runs the gender check, scales the canvas, draws the bitmap, then draws the labels with
     * baselines placed relative to destRect.bottom.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        if(lastGender != SettingsActivity.personGender)
            configure(buttonType, position);

        // Every coordinate after this is in reference units, including the text size of 40.
        canvas.scale(scaleX, scaleY);
        canvas.drawBitmap(bar, srcRect, destRect, paint);

        paint.setColor(Color.WHITE);
        paint.setTextSize(40);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // The ascent is negative and the descent positive, so their sum is negative and adding it
        // to destRect.bottom puts the baseline above the bar's lower edge. With ascent -37,
        // descent 10 and leading 0, half is -27 and a bottom bar's baseline lands at 1893.
        float offset = fontMetrics.descent + fontMetrics.ascent;
        float half = fontMetrics.leading + offset;

        if(BuildFlavor.isBasicBuild())
        {
            // Basic layout: the first label starts 79 units from the left, the second is centered
            // then shifted 10 units left, the third ends 80 units from the right. With a
            // 200-unit-wide label on a 1080-wide bar, the second starts at 540 - 100 - 10 = 430
            // and the third at 1080 - 200 - 80 = 800.
            if(labels[0].length()>0)
                canvas.drawText(labels[0], destRect.left+79, half + destRect.bottom, paint);

            if(labels[1].length()>0)
            {
                float width = paint.measureText(labels[1]);
                canvas.drawText(labels[1], destRect.left + destRect.width() / 2 - width / 2.0f - 10, half + destRect.bottom, paint);
            }

            if(labels[2].length()>0)
            {
                float width = paint.measureText(labels[2]);
                canvas.drawText(labels[2], destRect.right - width - 80, half + destRect.bottom, paint);
            }
        }
        else
        {
            // Full build: four labels spread evenly over the bar.

            int quarterWidth = destRect.width()/4;

            // Each label starts at the left edge of its quarter: with a width of 1080,
            // quarterWidth is 270, giving x = 0, 270, 540 and 810. Empty labels are skipped.
            if(labels[0].length()>0)
                canvas.drawText(labels[0], destRect.left, half + destRect.bottom, paint);

            if(labels[1].length()>0)
                canvas.drawText(labels[1], destRect.left + quarterWidth, half + destRect.bottom, paint);

            if(labels[2].length()>0)
                canvas.drawText(labels[2], destRect.left + 2*quarterWidth, half + destRect.bottom, paint);

            if(labels[3].length()>0)
                canvas.drawText(labels[3], destRect.left + 3*quarterWidth, half + destRect.bottom, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // The bitmap is recycled here; resetting lastGender makes a reattached view configure
        // again before drawing.
        if(bar != null)
            bar.recycle();
        lastGender = -1;
    }
}
