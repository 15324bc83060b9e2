/*
 * Shows the user's profile (name, postal code, country, mail and a photo) read from static fields
 * of SettingsActivity, plus an app version line. The photo is the stored bitmap if there is one,
 * otherwise a default icon chosen by gender. Leaving happens by setting a result code and
 * finishing: 15 from the Edit button, or a code delivered by the HeatGridView through
 * ResultHandler. The static returning flag is reset here on resume and is read by
 * LedControlActivity when it pauses.
 */
package com.zallerex.heatapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallerex.heatapp.image.BitmapLoader;
import com.zallerex.heatappbasic.R;

public class MeActivity extends Activity {
    private ImageView photoView;
    public HeatGridView overlayView;
    public BottomBarView bottomBar;
    public ResultHandler resultHandler;
    /**
     * Shared across activities: reset to 0 here on resume and on activity results;
     * LedControlActivity skips clearing the current activity during its pause when it is nonzero.
     */
    public static int returning = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_me);

        this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        resultHandler = new ResultHandler();

        final RelativeLayout mainLayout = findViewById(R.id.RelativeLayout_Me);
        bottomBar = new BottomBarView(this, 4, 1);
        mainLayout.addView(bottomBar);

        overlayView = new HeatGridView(this, resultHandler);
        mainLayout.addView(overlayView);

        final TextView name = findViewById(R.id.TextView_Name);
        name.setText(SettingsActivity.personName);

        final TextView postalCode = findViewById(R.id.TextView_Age);
        postalCode.setText(SettingsActivity.postalCode);

        final TextView country = findViewById(R.id.TextView_Country);
        // String.valueOf turns the stored country value into text whatever its type.
        country.setText(String.valueOf(SettingsActivity.personCountry));

        final TextView mail = findViewById(R.id.TextView_Mail);
        mail.setText(SettingsActivity.personMail);

        TextView appVersion = findViewById(R.id.app_version_text);
        String versionFormat = getString(R.string.app_version_format_string);
        appVersion.setText(String.format(versionFormat, "3.1l"));

        photoView = findViewById(R.id.imageView_Photo);

        // A bitmap already held in SettingsActivity is shown directly; only when it is null is a
        // gender-based default icon loaded, 0 selecting the man icon and any other value the woman
        // icon.
        if (SettingsActivity.appImage != null) {
            photoView.setImageBitmap(SettingsActivity.appImage);
        } else {
            final Resources res = getResources();
            if (SettingsActivity.personGender == 0) {
                BitmapLoader.loadBitmapInto(res, photoView, R.drawable.icon_bar_man);
            } else {
                BitmapLoader.loadBitmapInto(res, photoView, R.drawable.icon_bar_woman);
            }
        }

        final Button buttonEdit = findViewById(R.id.Button_Edit);
        buttonEdit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Result 15 tells the calling activity to open the profile editor; this screen
                // edits nothing itself.
                MeActivity.this.setResult(15);
                MeActivity.this.finish();

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        returning = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        returning = 0;
        MainActivity.setCurrentActivity(MeActivity.this);
    }

    @Override
    protected void onPause() {
        // Unlike LedControlActivity, this activity always clears the current activity on pause,
        // whatever returning holds.
        MainActivity.setCurrentActivity(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the photo view is recycled; it may hold either the loaded default icon or the
        // bitmap from SettingsActivity.
        BitmapLoader.recycleBitmap(photoView);
    }

    public class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Code 1 is ignored and the user stays here; codes 2 to 5 and 43 become this
            // activity's result and end it.
            switch (msg.what) {
                case 1:
                    // no code when switching between Heat|Nerd|PC|Recovery|me
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 43:
                    MeActivity.this.setResult(msg.what);
                    MeActivity.this.finish();
                    break;
            }
        }
    }
}
