/*
 * Shows a full-screen image chosen by the device language and reacts to taps on two screen
 * regions. A tap in the upper-right corner ends the popup with result 18, and a tap released in
 * the bottom strip opens a store page in a viewer. Touch events still go to the normal views first
 * through dispatchTouchEvent.
 */
package com.zallerex.heatapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zallerex.heatapp.image.BitmapLoader;
import com.zallerex.heatappbasic.R;

import java.util.Locale;

public class PopupActivity extends Activity {

	private ImageView popupImage;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_popup);

		this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);

		popupImage = findViewById(R.id.imageView_popup);
		final Resources res = getResources();
		final String language = Locale.getDefault().getLanguage();

		// contains is used rather than an exact match, so any language code holding "de" gets the
		// German image, "fr" the French one, and everything else English.
		if (language.contains("de")) {
			BitmapLoader.loadBitmapInto(res,popupImage,R.drawable.lenzheatappbasic_popup_1_de);
		} else if (language.contains("fr")) {
			BitmapLoader.loadBitmapInto(res,popupImage,R.drawable.lenzheatappbasic_popup_1_fr);
		} else {
			BitmapLoader.loadBitmapInto(res,popupImage,R.drawable.lenzheatappbasic_popup_1_en);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainActivity.setCurrentActivity(PopupActivity.this);
	}

	@Override
	protected void onPause() {
		MainActivity.setCurrentActivity(null);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		BitmapLoader.recycleBitmap(popupImage);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Touches still reach the views first; the close corner is then checked on every event,
		// the store strip only on release.
		super.dispatchTouchEvent(event);

		float x = event.getX();
		float y = event.getY();

		DisplayMetrics screen = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(screen);

		// upper right -> close popup with result 18
		float tapHotspotSize = screen.widthPixels * 0.3F;
		final RectF upperRight = new RectF(screen.widthPixels
				- tapHotspotSize, 0F, screen.widthPixels, tapHotspotSize);

		if (upperRight.contains(x, y)) {
			setResult(18);
			finish();
		}

		// bottom strip -> play store
		tapHotspotSize = screen.heightPixels * 0.3F;
		final RectF bottomStrip = new RectF(0F, screen.heightPixels
				- tapHotspotSize, screen.widthPixels, screen.heightPixels);

		if (event.getAction() == MotionEvent.ACTION_UP && bottomStrip.contains(x, y)) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://play.google.com/store/apps/details?id=com.example.app")));
		}

		return false;
	}

}
