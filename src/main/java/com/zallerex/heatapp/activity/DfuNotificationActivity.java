package com.zallerex.heatapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zallerex.heatapp.StartActivity;

/**
 * Target of the DFU notification: it brings the app's screen back to the front and closes itself.
 */
public class DfuNotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // As the root of its task the app is not running, so it is started anew; otherwise
        // closing this screen uncovers the app's screen.
        if (isTaskRoot()) {
            startActivity(new Intent(this, StartActivity.class));
        }
        finish();
    }
}
