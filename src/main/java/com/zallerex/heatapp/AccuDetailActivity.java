/*
 * Shows one pack's detail: the icon and percent of the slot picked on the overview, and the
 * remaining heating time at the current heat level. onCreate builds the full-screen black layout,
 * adds a bar and a grid view that share the StatusHandler, then fills the views; onResume fills
 * them again. The handler redraws on message 14 and finishes on the bar taps, so MainActivity's
 * result routing picks the next screen.
 */
package com.zallerex.heatapp;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallerex.heatapp.image.BitmapLoader;
import com.zallerex.heatappbasic.R;

/**
 * Detail of the pack in slot AccuStatusActivity.batteryIndex: icon, percent and the remaining
 * heating time at the current heat level.
 */
public class AccuDetailActivity extends Activity {

	/**
	 * Public and static, so it can be reached without a reference to the activity; each onCreate
	 * replaces it with a new handler.
	 */
	public static StatusHandler statusHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_accu_detail);
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);

		statusHandler = new StatusHandler();

		RelativeLayout layout = findViewById(R.id.RelativeLayout_AkkuDetail);
		layout.addView(new BottomBarView(this, 1, 1));
		layout.addView(new HeatGridView(this, statusHandler));

		refresh();
	}

	public void refresh() {
		int batteryIndex = AccuStatusActivity.batteryIndex;
		AccuStatusActivity.updateBatteryViews(this, R.id.imageView_Accu_Detail, R.id.textView_Accu_Detail, batteryIndex, false);

		float minutes = AccuStatusActivity.computeCharge(batteryIndex);
		TextView timeText = findViewById(R.id.textView_Accu_Time);
		// A negative result shows the unknown-time text; otherwise minutes are rounded to the
		// nearest whole, so 251.6 shows as 252.
		if (minutes < 0) {
			timeText.setText(R.string.heating_time_unknown);
		} else {
			timeText.setText(getString(R.string.heating_time_format, Math.round(minutes)));
		}
	}

	/**
	 * Message 14 redraws; the bar taps finish as on AccuStatusActivity: 1 with result 1, and
	 * 2, 3 and 5 without one.
	 */
	public class StatusHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 14) {
				refresh();
			}
			if (msg.what == 1) {
				setResult(1);
				finish();
			}
			if (msg.what == 2 || msg.what == 3 || msg.what == 5) {
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainActivity.setCurrentActivity(this);
		refresh();
	}

	@Override
	protected void onPause() {
		MainActivity.setCurrentActivity(null);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BitmapLoader.recycleBitmap(findViewById(R.id.imageView_Accu_Detail));
	}
}
