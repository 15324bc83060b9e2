/*
 * Shows a full-screen black splash with no title bar for one second, then opens MainActivity and
 * finishes itself, so going back does not return here. While in front it is registered with
 * MainActivity as the current activity.
 */
package com.zallerex.heatapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.WindowManager;

import com.zallerex.heatappbasic.R;

public class StartActivity extends Activity
{
    public CountDownTimer splashTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_start);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);

        // The tick interval equals the total length, so onTick has nothing to do and onFinish
        // carries the work.
        splashTimer = new CountDownTimer(1000, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish()
            {
                startActivity(new Intent(StartActivity.this, MainActivity.class));
                finish();
            }
        }.start();
    }

    @Override
    protected void onResume()
    {
        // Registers before super.onResume, the opposite order to SettingsActivity.
        MainActivity.setCurrentActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        MainActivity.setCurrentActivity(null);
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        // Leaving the splash stops the timer; coming back runs the full second again.
        splashTimer.cancel();
        super.onStop();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        splashTimer.start();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
