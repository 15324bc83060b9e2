/*
 * Offers product support links: a tutorial video, a support e-mail, the online manual and an
 * accessories page, each opened through an Intent. The video and accessories targets are picked by
 * testing whether the selected device's name contains "LB" or "LC". Two bottom bars and a
 * HeatGridView are layered over the layout, and the grid's ResultHandler ends the activity with
 * result codes 1 to 5. awaitingResult decides in onPause whether this activity is cleared as the
 * current one.
 */
package com.zallerex.heatapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zallerex.heatappbasic.R;

public class ProductDocumentationActivity extends Activity {

		/**
		 * Set true in onResume, on the mail click and on any activity result; onPause clears the
		 * current activity only while it is true.
		 */
		private boolean awaitingResult = false;

		/** Called when the activity is first created. */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// hide title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			setContentView(R.layout.activity_product_docu);

			this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);

			final ResultHandler resultHandler = new ResultHandler();

			final RelativeLayout mainLayout = findViewById(R.id.RelativeLayout_ProductDetail);
			// Two bottom bars are added with different arguments, (5, 0) and (1, 1), and the grid
			// view goes last so it sits above both.
			mainLayout.addView(new BottomBarView(this, 5, 0));

			final BottomBarView bottomBar = new BottomBarView(this,
					1, 1);
			mainLayout.addView(bottomBar);

			mainLayout.addView(new HeatGridView(this, resultHandler));

			final Button videoButton = findViewById(R.id.button_tutorial_video);
			videoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// initialCount is set to 120 before the browser or video viewer is opened.
					MainActivity.initialCount=120;
					Intent intent = null;
					// selectedAccuIndex must be a valid index into accuDevNames; the "LB" test
					// runs first, so a name containing both markers takes the first branch.
					if (SettingsActivity.accuDevNames[DeviceListActivity.selectedAccuIndex].contains("LB"))
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtu.be/PZyea5DK0Y0"));
					else if (SettingsActivity.accuDevNames[DeviceListActivity.selectedAccuIndex].contains("LC"))
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtu.be/PZyea5DK0Y0"));
					else
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtu.be/PZyea5DK0Y0"));

					startActivity(intent);
				}
			});

			final Button mailButton = findViewById(R.id.Button_CE);
			mailButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					awaitingResult = true;

					final Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Support");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Your Message: ");
					// startActivityForResult with request code 0 lets onActivityResult set
					// awaitingResult again once the mail chooser returns.
					startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), 0);
				}
			});

			final Button manualButton = findViewById(R.id.button_manual);
			manualButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// open manual
					MainActivity.initialCount=120;
					// The manual address comes from a string resource, so each locale can point to
					// its own manual.
					final Intent manualIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.manuals_url)));
					startActivity(manualIntent);
				}
			});

			final Button accessoriesButton = findViewById(R.id.Button_Accessories);
			accessoriesButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					MainActivity.initialCount=120;
					Intent intent = null;
					if (SettingsActivity.accuDevNames[DeviceListActivity.selectedAccuIndex].contains("LB"))
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
					else if (SettingsActivity.accuDevNames[DeviceListActivity.selectedAccuIndex].contains("LC"))
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
					else
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));

					startActivity(intent);
				}
			});
		}

		private void finishWithResult(int result) {
			setResult(result);
			finish();
		}

		@Override
		protected void onResume() {
			super.onResume();
			// Setting the flag on every resume means the next pause clears the current activity.
			awaitingResult = true;
			MainActivity.setCurrentActivity(ProductDocumentationActivity.this);
		}

		@Override
		protected void onPause() {
			if (awaitingResult)	MainActivity.setCurrentActivity(null);
			super.onPause();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			awaitingResult = true;
		}

		private class ResultHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				// Codes 1 to 5 become this activity's result and end it; any other code leaves the
				// screen open.
				switch (msg.what) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					finishWithResult(msg.what);
					break;
				}
			}
		}
}
