/*
 * Lets the user pick the LED belt's colour (white, red or white-red), its function (constant,
 * blink or alternate), its brightness and on/off state, all stored in static fields of
 * SettingsActivity. Each button click writes one or two of those fields, then calls refreshImages
 * to redraw the active and inactive artwork and updateMode to derive owStufeOw from the colour and
 * function pair. The brightness SeekBar copies its progress into the three dim fields. Settings
 * are saved when the activity pauses or when the HeatGridView handler ends it with a result code.
 */
package com.zallerex.heatapp;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.zallerex.heatapp.image.BitmapLoader;
import com.zallerex.heatappbasic.R;

public class LedControlActivity extends Activity {

	/**
	 * These ImageView fields are filled by refreshImages so that onDestroy can recycle the bitmaps
	 * loaded into them; refreshImages runs in onCreate, so they are set before onDestroy can run.
	 */
	private ImageView beltImage;
	private ImageView blinkImage;
	private final LedResultHandler resultHandler = new LedResultHandler();

	private ImageView constantImage;
	private ImageView onOffImage;
	private ImageView alternateImage;
	private ImageView whiteImage;
	private ImageView redImage;
	private ImageView whiteRedImage;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_led_control);
		this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);

		// The bottom bar and the HeatGridView are added in code on top of the inflated layout; the
		// grid reports navigation through resultHandler.
		final RelativeLayout mainLayout = findViewById(R.id.RelativeLayout_Main_Ow);
		mainLayout.addView(new BottomBarView(this, 3, 1));
		mainLayout.addView(new HeatGridView(this, resultHandler));

		final SeekBar brightnessBar = findViewById(R.id.seekBar_Hell);
		// The listener is attached before setProgress, so the initial value can pass through
		// BrightnessListener, which copies owDimmR into owDimmG and owDimmB as well.
		brightnessBar.setOnSeekBarChangeListener(new BrightnessListener());
		brightnessBar.setProgress(SettingsActivity.owDimmR);

		final ImageView imageViewWhite = findViewById(R.id.image_view_white);
		imageViewWhite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsActivity.owStufeObenToggle = 0;
				refreshImages();
				updateMode();
			}
		});
		final ImageView imageViewRed = findViewById(R.id.image_view_red);
		imageViewRed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsActivity.owStufeObenToggle = 1;
				refreshImages();
				updateMode();
			}
		});
		final ImageView imageViewWhiteRed = findViewById(R.id.image_view_white_red);
		imageViewWhiteRed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// White-red also forces the function to alternate (2); updateMode maps colour 2 to
				// 7 whatever the function is, and refreshImages shows every function button as
				// inactive for that colour.
				SettingsActivity.owStufeObenToggle = 2;
				SettingsActivity.owStufeUntenToggle = 2;
				refreshImages();
				updateMode();
			}
		});

		final ImageView imageViewFunctionConstant = findViewById(R.id.image_view_function_constant);
		imageViewFunctionConstant.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsActivity.owStufeUntenToggle = 0;
				refreshImages();
				updateMode();
			}
		});
		final ImageView imageViewFunctionBlink = findViewById(R.id.image_view_function_blink);
		imageViewFunctionBlink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsActivity.owStufeUntenToggle = 1;
				refreshImages();
				updateMode();
			}
		});
		final ImageView imageViewFunctionAlternate = findViewById(R.id.image_view_function_alternate);
		imageViewFunctionAlternate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsActivity.owStufeUntenToggle = 2;
				refreshImages();
				updateMode();
			}
		});

		final ImageView onOffSwitch = findViewById(R.id.image_view_on_off);
		onOffSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Any nonzero value counts as on, so a click turns 0 into 1 and any other value
				// into 0.
				if (SettingsActivity.owLed != 0) {
					SettingsActivity.owLed = 0;
				} else {
					SettingsActivity.owLed = 1;
				}

				refreshImages();
				updateMode();
			}
		});

		// Both run once at start so the screen and owStufeOw match the stored settings before any
		// click.
		refreshImages();
		updateMode();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resetting the flag makes onPause clear the current activity unless MeActivity sets
		// returning again before the pause.
		MeActivity.returning = 0;
		MainActivity.setCurrentActivity(LedControlActivity.this);
		refreshImages();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		BitmapLoader.recycleBitmap(whiteImage);
		BitmapLoader.recycleBitmap(redImage);
		BitmapLoader.recycleBitmap(whiteRedImage);
		BitmapLoader.recycleBitmap(constantImage);
		BitmapLoader.recycleBitmap(blinkImage);
		BitmapLoader.recycleBitmap(alternateImage);
		BitmapLoader.recycleBitmap(beltImage);
		BitmapLoader.recycleBitmap(onOffImage);
	}

	private void finishWithResult(int result) {
		MainActivity.settings.saveSettings();
		setResult(result);
		finish();
	}

	@Override
	protected void onPause() {
		MainActivity.settings.saveSettings();
		// A nonzero MeActivity.returning keeps this activity registered as current through the
		// pause.
		if (MeActivity.returning == 0) {
			MainActivity.setCurrentActivity(null);
		}
		super.onPause();
	}

	/**
	 * Derives owStufeOw from colour (outer switch) and function (inner switch): white gives 4, 5,
	 * 6, red gives 1, 2, 3, white-red always gives 7. For example, white (0) with blink (1) sets
	 * 5. A colour or function outside 0 to 2 leaves owStufeOw unchanged.
	 */
	private void updateMode() {

		switch (SettingsActivity.owStufeObenToggle) {
		case 0:
			switch (SettingsActivity.owStufeUntenToggle) {
			case 0:
				SettingsActivity.owStufeOw= 4;
				break;
			case 1:
				SettingsActivity.owStufeOw= 5;
				break;
			case 2:
				SettingsActivity.owStufeOw= 6;
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (SettingsActivity.owStufeUntenToggle) {
			case 0:
				SettingsActivity.owStufeOw= 1;
				break;
			case 1:
				SettingsActivity.owStufeOw= 2;
				break;
			case 2:
				SettingsActivity.owStufeOw= 3;
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (SettingsActivity.owStufeUntenToggle) {
			case 0:
				SettingsActivity.owStufeOw= 7;
				break;
			case 1:
				SettingsActivity.owStufeOw= 7;
				break;
			case 2:
				SettingsActivity.owStufeOw= 7;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	private void refreshImages() {
		final Resources res = getResources();
		final SeekBar brightnessBar = findViewById(R.id.seekBar_Hell);
		// Setting the progress here can invoke BrightnessListener, which writes the same value
		// back into all three dim fields.
		brightnessBar.setProgress(SettingsActivity.owDimmR);

		//whatever color is used (white, red, white-red) it corresponds to a color button which need to be visually switched on/ off
		whiteImage = findViewById(R.id.image_view_white);
		if (SettingsActivity.owStufeObenToggle == 0) {
			BitmapLoader.loadBitmapInto(res, whiteImage, R.drawable.ow_farbe_weiss_aktiv);
		} else {
			BitmapLoader.loadBitmapInto(res, whiteImage, R.drawable.ow_farbe_weiss_inaktiv);
		}

		redImage = findViewById(R.id.image_view_red);
		if (SettingsActivity.owStufeObenToggle == 1) {
			BitmapLoader.loadBitmapInto(res, redImage, R.drawable.ow_farbe_rot_aktiv);
		} else {
			BitmapLoader.loadBitmapInto(res, redImage, R.drawable.ow_farbe_rot_inaktiv);
		}

		whiteRedImage = findViewById(R.id.image_view_white_red);
		if (SettingsActivity.owStufeObenToggle == 2) {
			BitmapLoader.loadBitmapInto(res, whiteRedImage, R.drawable.ow_farbe_rotweiss_aktiv);
		} else {
			BitmapLoader.loadBitmapInto(res, whiteRedImage, R.drawable.ow_farbe_rotweiss_inaktiv);
		}

		// whatever function is used (constant, blink, alternate) it
		// corresponds to a function button which need to be visually switched on/ off
		constantImage = findViewById(R.id.image_view_function_constant);
		// Function buttons are shown active only when the colour is not white-red, since white-red
		// has a single mode.
		if (SettingsActivity.owStufeUntenToggle == 0 && SettingsActivity.owStufeObenToggle != 2) {
			BitmapLoader.loadBitmapInto(res, constantImage, R.drawable.ow_funktion_konstant_aktiv);
		} else {
			BitmapLoader.loadBitmapInto(res, constantImage, R.drawable.ow_funktion_konstant_inaktiv);
		}
		blinkImage = findViewById(R.id.image_view_function_blink);
		if (SettingsActivity.owStufeUntenToggle == 1 && SettingsActivity.owStufeObenToggle != 2) {
			BitmapLoader.loadBitmapInto(res, blinkImage, R.drawable.ow_funktion_blinken_aktiv);
		} else {
			BitmapLoader.loadBitmapInto(res, blinkImage, R.drawable.ow_funktion_blinken_inaktiv);
		}

		alternateImage = findViewById(R.id.image_view_function_alternate);
		if (SettingsActivity.owStufeUntenToggle == 2 && SettingsActivity.owStufeObenToggle != 2) {
			BitmapLoader.loadBitmapInto(res, alternateImage, R.drawable.ow_funktion_abwechselnd_aktiv);
		} else {
			BitmapLoader.loadBitmapInto(res, alternateImage, R.drawable.ow_funktion_abwechselnd_inaktiv);
		}

		// whatever color is used (white, red, white-rd) it is reflected by the
		// illumination image of the LED belt
		beltImage = findViewById(R.id.image_view_led_belt);
		// A colour value outside 0 to 2 matches no branch, so the belt keeps whatever image it
		// had.
		if (SettingsActivity.owStufeObenToggle == 0) {
			BitmapLoader.loadBitmapInto(res, beltImage, R.drawable.ow_led_gurt_weiss);
		} else if (SettingsActivity.owStufeObenToggle == 1) {
			BitmapLoader.loadBitmapInto(res, beltImage, R.drawable.ow_led_gurt_rot);
		} else if (SettingsActivity.owStufeObenToggle == 2) {
			BitmapLoader.loadBitmapInto(res, beltImage, R.drawable.ow_led_gurt_rot_weiss);
		}

		// set on/off switch image
		onOffImage = findViewById(R.id.image_view_on_off);
		if (SettingsActivity.owLed != 0) {
			BitmapLoader.loadBitmapInto(res, onOffImage, R.drawable.ow_switch_on);
		} else {
			BitmapLoader.loadBitmapInto(res, onOffImage, R.drawable.ow_switch_off);
		}

	}

	/**
	 * Codes 1, 2 and 4 save the settings and end the activity with that code as its result; every
	 * other code is ignored.
	 */
	private class LedResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
			case 2:
			case 4:
				finishWithResult(msg.what);
				break;
			}
		}
	}

	private class BrightnessListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// One progress value drives all three channels, so red, green and blue are always
			// dimmed equally from this screen.
			SettingsActivity.owDimmR = progress;
			SettingsActivity.owDimmG = progress;
			SettingsActivity.owDimmB = progress;
			// short vibration on every multiple of ten
			for (int i = 0; i < 10; i++) {
				if (i * 10 == progress) {
					((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(18);
					break;
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

	}

}
