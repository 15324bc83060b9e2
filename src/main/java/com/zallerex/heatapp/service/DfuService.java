/*
 * Supplies DfuNotificationActivity as the Activity class returned by its override of a() from a_2.
 */
package com.zallerex.heatapp.service;

import a.a.a.a.a_2;

import android.app.Activity;

import com.zallerex.heatapp.activity.DfuNotificationActivity;

/**
 * Service that handles the DFU process.
 */
public class DfuService extends a_2 {
    @Override
    protected Class<? extends Activity> a() {
        return DfuNotificationActivity.class;
    }
}
