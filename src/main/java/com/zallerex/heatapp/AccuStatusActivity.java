/*
 * Shows the charge state of up to four battery packs as icons with percentage labels, read from
 * static arrays shared with MainActivity and SettingsActivity. onCreate builds a full-screen
 * layout, adds a bottom bar and a grid overlay on top, and makes each of the four icons store its
 * slot in batteryIndex and finish with result code 10. Other components drive redraws by sending
 * messages to the static statusHandler, which refreshes this screen and relays the update to
 * AccuDetailActivity. updateBatteryViews, batteryLevelClass and computeCharge are static, so other
 * activities can reuse them with their own view ids.
 */
package com.zallerex.heatapp;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallerex.heatapp.image.BitmapLoader;
import com.zallerex.heatappbasic.R;

public class AccuStatusActivity extends Activity {
	
	/**
	 * Points at the live screen from onCreate onward; nothing here clears it, so it can outlive
	 * the activity after finish.
	 */
	public static AccuStatusActivity instance = null;
	/**
	 * Created in onCreate and handed to HeatGridView, so status messages reach this screen through
	 * it.
	 */
	public static StatusHandler statusHandler = null; 
	/**
	 * Slot tapped last (0 left top, 1 right top, 2 left bottom, 3 right bottom); it is static so
	 * the value is still there after the activity has finished with result 10.
	 */
	public static int batteryIndex = 0;
	
	public HeatGridView overlayView = null;
	public BottomBarView bottomBar = null;
	
	/**
	 * The four pack icons, kept as fields so onDestroy can release their bitmaps.
	 */
	private ImageView batteryLeftTop;
	private ImageView batteryRightTop;
	private ImageView batteryLeftBottom;
	private ImageView batteryRightBottom;
		
	public AccuStatusActivity() {}
	
	/**
	 * Maps a pack slot to a level class: -1 means no device address is stored, 99 means offline
	 * (not connected or a negative level), and 1..6 are bands of the percentage. For example 16
	 * gives 1, 50 gives 4 and 83 or more gives 6. The order of the checks matters: the address and
	 * offline tests must run before the percentage bands.
	 */
	public static int batteryLevelClass(int batteryNumber)
	{
	//-1 unused
	//0 unknown
	//1 stufe 1
	//2 stufe 2
	//3 stufe 3
	//4 stufe 4
	//5 stufe 5
	//6 stufe 6
	//99 offline
		
		if (SettingsActivity.accuDevAddrs[batteryNumber].length() == 0) return -1;
		else if ((MainActivity.connectionStates[batteryNumber] == BluetoothProfile.STATE_DISCONNECTED || MainActivity.batteryLevels[batteryNumber]<0) && SettingsActivity.accuDevAddrs[batteryNumber].length() > 0) return 99; 
		else if (MainActivity.batteryLevels[batteryNumber] < 17) return 1;
		else if (MainActivity.batteryLevels[batteryNumber] >= 17 && MainActivity.batteryLevels[batteryNumber] < 33)  return 2;
		else if (MainActivity.batteryLevels[batteryNumber] >= 33 && MainActivity.batteryLevels[batteryNumber] < 50)  return 3;
		else if (MainActivity.batteryLevels[batteryNumber] >= 50 && MainActivity.batteryLevels[batteryNumber] < 67)  return 4;
		else if (MainActivity.batteryLevels[batteryNumber] >= 67 && MainActivity.batteryLevels[batteryNumber] < 83)  return 5;
		else if (MainActivity.batteryLevels[batteryNumber] >= 83)  return 6;
		else return 0;		
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView, which is why the window setup
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_accu_status);

		getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        
        // Both statics are set before the overlay is built, because HeatGridView receives the
        // handler in its constructor.
        instance = this;
        statusHandler = new StatusHandler();
        
	    RelativeLayout layout = findViewById(R.id.RelativeLayout_AkkuStatus);
	    	
        bottomBar = new  BottomBarView(this, 1, 1);
        layout.addView(bottomBar);           

        // RelativeLayout draws children in the order they are added, so the overlay added after
        // the bottom bar is drawn above it.
        overlayView = new HeatGridView(this, statusHandler);
        layout.addView(overlayView);      
        
        
        // Each of the four listeners differs only in the slot it stores; all close the screen with
        // the same code 10, so the caller must read batteryIndex to learn which pack was chosen.
        batteryLeftTop = findViewById(R.id.imageView_Batterie_lt);
        batteryLeftTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				batteryIndex = 0;
				finishWithResult(10);
			}
		});
        
        batteryRightTop= findViewById(R.id.imageView_Batterie_rt);
        batteryRightTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				batteryIndex = 1;
				finishWithResult(10);
			}
		});
        
        batteryLeftBottom = findViewById(R.id.imageView_Batterie_lb);
        batteryLeftBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				batteryIndex = 2;
				finishWithResult(10);
			}
		});
        
        batteryRightBottom = findViewById(R.id.imageView_Batterie_rb);
        batteryRightBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				batteryIndex = 3;
				finishWithResult(10);
			}
		});  	
        
        // Paints the icons from the current shared state straight away; onResume repeats this, so
        // values that change while the screen is paused are also shown.
        refresh();
    }
    
    /**
     * The handler is created on the UI thread in onCreate and binds to that thread's looper, so
     * handleMessage runs on the main thread and may touch views directly.
     */
    public class StatusHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	// Code 14 is a status update: this screen redraws, then the same code goes to the
        	// detail screen's handler when one exists, so both screens show the same state.
        	if (msg.what == 14) {
        		refresh(); 
        		if (AccuDetailActivity.statusHandler != null) {
        			Message statusMsg = Message.obtain(AccuDetailActivity.statusHandler, 14);
        			AccuDetailActivity.statusHandler.sendMessage(statusMsg);
        		}
        	}
        	if (msg.what == 7) {        		
        	}
        	// Code 1 passes result 1 back to the caller, while codes 2, 3 and 5 close without
        	// calling setResult, so the caller gets the default canceled result.
        	if (msg.what == 1) {
        		finishWithResult(1);
        	}
        	if (msg.what == 2 || msg.what== 3 ||msg.what== 5) {
        		finish();
        	}
        	if (msg.what == 4) {
        	}
        	if (msg.what == 6) {
        	}
        	if (msg.what == 5) {
        		finish();
        	}
        }
    }
    
	@Override
	protected void onResume() {
		super.onResume();

		// Registers this screen as the current one only while it is in the foreground; onPause
		// clears it again before calling super.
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

		// Releases the bitmaps that BitmapLoader put into the four icons once the activity is
		// destroyed.
		BitmapLoader.recycleBitmap(batteryLeftTop);
		BitmapLoader.recycleBitmap(batteryRightTop);
		BitmapLoader.recycleBitmap(batteryLeftBottom);
		BitmapLoader.recycleBitmap(batteryRightBottom);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

	public void finishWithResult(int result) {
	    // setResult must come before finish, otherwise the code would not reach the caller's
	    // onActivityResult.
	    setResult(result);
	    finish();
    }

	public void refresh()
	{
		// Each call pairs one icon id with its label id and a slot number, always with the light
		// icon set.
		updateBatteryViews(this, R.id.imageView_Batterie_lt, R.id.textView_Batterie_lt, 0, false);
		updateBatteryViews(this, R.id.imageView_Batterie_rt, R.id.textView_Batterie_rt, 1, false);
		updateBatteryViews(this, R.id.imageView_Batterie_lb, R.id.textView_Batterie_lb, 2, false);
		updateBatteryViews(this, R.id.imageView_Batterie_rb, R.id.textView_Batterie_rb, 3, false);
	}

	/**
	 * Estimates how long a pack lasts. The estimate is a per-step rate times the steps below 9,
	 * plus 4.5, divided by 100, times the level percentage, times 60. For a negative level it
	 * returns -1 at once.
	 */
	public static float computeCharge(int batteryIndex)
	{
		float hours;

		if (MainActivity.batteryLevels[batteryIndex] < 0) return -1;

		// A device name containing LB, LD, LC or LE gives rate 1.1875; any other name gives
		// 1.9375.
		float rate = (SettingsActivity.accuDevNames[batteryIndex].contains("LB") ||  SettingsActivity.accuDevNames[batteryIndex].contains("LD") || SettingsActivity.accuDevNames[batteryIndex].contains("LC") || SettingsActivity.accuDevNames[batteryIndex].contains("LE"))?
				0.1875f + 1.0f:
				0.9375f + 1.0f;

		// The basic build uses the single stufeOut setting. Otherwise slots 0 and 1 use
		// stufeOutJacket and slots 2 and 3 use stufeOutFoot.
		if (BuildFlavor.isBasicBuild()){
			hours = rate * (9 - SettingsActivity.stufeOut) + 4.5f;
		}
		else {
			if (batteryIndex == 0 || batteryIndex == 1){
				hours = rate * (9 - SettingsActivity.stufeOutJacket) + 4.5f;
			}
			else {
				hours = rate * (9 - SettingsActivity.stufeOutFoot) + 4.5f;
			}
		}

		// Example: an LB pack at setting 3 and level 50 gives 1.1875 * 6 + 4.5 = 11.625, then
		// 0.11625, then 5.8125, and finally 348.75. Any pack at setting 9 and level 100 gives 4.5
		// * 60 = 270.
		hours /= 100.0f;

		hours *= MainActivity.batteryLevels[batteryIndex];
		return 60 * hours;
	}

	/**
	 * Updates one slot's label and icon. The label shows the level, and the icon is chosen first
	 * by pack state (icon mode) and then by level class. showDarkIcons switches modes 0 to 2 to
	 * the _dark drawables.
	 */
	public static void updateBatteryViews(Activity activity, int imageId, int textId, int batteryIndex, boolean showDarkIcons) {	
		int levelClass = batteryLevelClass(batteryIndex);
		TextView akkuText = activity.findViewById(textId);
		ImageView akkuIcon = activity.findViewById(imageId);

		if (akkuText != null)
        {
			// A negative class means no address is stored for the slot. Both views are hidden and
			// the method returns before any icon is loaded, so an unused slot leaves an empty
			// space.
			if (levelClass < 0) {
				akkuText.setVisibility(View.INVISIBLE);
				akkuIcon.setVisibility(View.INVISIBLE);
				return;
			} else {
				akkuText.setVisibility(View.VISIBLE);
				akkuIcon.setVisibility(View.VISIBLE);
			}

			// A negative level with a stored address falls in class 99. Such a slot shows "--%"
			// and, in mode 0, the offline icon.
			if (MainActivity.batteryLevels[batteryIndex] < 0) {
				akkuText.setText("--%");
			} else {
				// String.format uses the default locale, so the digits follow the device's number
				// format.
				akkuText.setText(String.format("%d", MainActivity.batteryLevels[batteryIndex]) + "%");
			}
		}

		if (akkuIcon != null)
        {
			// Mode 0 is the default red series. Pack state 1 picks mode 1 (green) when the error
			// code is above zero and mode 2 (grey) otherwise. Pack state 2 with a level under 90
			// and a nonzero retryCount picks mode 3, and pack state 3 picks mode 4. Pack state is
			// one value, so at most one of these checks changes the mode.
			int iconMode = 0;

			//check for transmission errors
			if (MainActivity.packStates[batteryIndex] == 1)
				iconMode = (MainActivity.errorCodes[batteryIndex] > 0 ? 1 : 2);

			//check for ambiguation
			if (MainActivity.packStates[batteryIndex] == 2 &&
				MainActivity.batteryLevels[batteryIndex] < 90 &&                        // Battery level not seems full
				MainActivity.retryCount != 0 ) {
					iconMode = 3;
			}

            if (MainActivity.packStates[batteryIndex] == 3) //loading
                iconMode = (MainActivity.errorCodes[batteryIndex] > 0 ? 4 : 4);

			//at this point the mode is fixed, now find the right icon
			Resources res = activity.getResources();

			// Whatever the mode, class 1 always gets the red icon. Class 0, any unexpected class
			// and class 99 always get akku_0 or akku_0_offline, so only classes 2 to 6 change
			// colour with the mode.
			switch (iconMode)
            {
				case 0:
					if (!showDarkIcons)
                    {
						switch (levelClass) {
							case 1: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_1_red);
								break;
		
							case 2: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_2_red);
								break;
	
							case 3: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_3_red);
								break;
	
							case 4: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_4_red);
								break;
	
							case 5: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_5_red);
								break;
	
							case 6: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_6_red);
								break;
	
							case 0:
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0);
								break;
	
							case 99: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0_offline);
								break;
	
							default:
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0);
								break;
						}
					}
                    else
                    {
						switch (levelClass) {
							case 1: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_1_red_dark);
								break;
		
							case 2: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_2_red_dark);
								break;
	
							case 3: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_3_red_dark);
								break;
	
							case 4: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_4_red_dark);
								break;
	
							case 5: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_5_red_dark);
								break;
	
							case 6: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_6_red_dark);
								break;
	
							case 0:
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0);
								break;
	
							case 99: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0_offline);
								break;
	
							default:
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0);
								break;
						}
					} break;

				// In mode 1, classes 2 to 6 are green; class 1 keeps the red low-charge icon.
				case 1:
					if (!showDarkIcons)
                    {
						switch (levelClass) {
							case 1: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_1_red);
								break;
		
							case 2: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_2_green);
								break;
	
							case 3: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_3_green);
								break;
	
							case 4: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_4_green);
								break;
	
							case 5: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_5_green);
								break;
	
							case 6: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_6_green);
								break;
	
							case 0:
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0);
								break;
	
							case 99:
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0_offline);
								break;
	
							default:
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0);
								break;
						}
					}
                    else
                    {
						switch (levelClass) {
							case 1: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_1_red_dark);
								break;
		
							case 2: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_2_green_dark);
								break;
	
							case 3: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_3_green_dark);
								break;
	
							case 4: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_4_green_dark);
								break;
	
							case 5: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_5_green_dark);
								break;
	
							case 6: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_6_green_dark);
								break;
	
							case 0:
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0);
								break;
	
							case 99:
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0_offline);
								break;
	
							default:
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0);
								break;
						}
					} break;

				// In mode 2, classes 2 to 6 are grey; class 1 again stays red.
				case 2:
					if (!showDarkIcons)
                    {
						switch (levelClass) {
						case 1: 
							BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_1_red);
							break;
	
						case 2: 
							BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_2_grey);
							break;

						case 3: 
							BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_3_grey);
							break;

						case 4: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_4_grey);
							break;

						case 5: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_5_grey);
							break;

						case 6: 
							BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_6_grey);
							break;

						case 0:
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0);
							break;

						case 99:
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0_offline);
							break;

						default:
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0);
							break;
					}
					}
                    else
                    {
						switch (levelClass) {
							case 1: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_1_red_dark);
								break;
		
							case 2: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_2_grey_dark);
								break;
	
							case 3: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_3_grey_dark);
								break;
	
							case 4: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_4_grey_dark);
								break;
	
							case 5: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_5_grey_dark);
								break;
	
							case 6: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_6_grey_dark);
								break;
	
							case 0:
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0);
								break;
	
							case 99: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0_offline);
								break;
	
							default:
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0);
								break;
						}
					} break;

				// Mode 4 ignores showDarkIcons and uses the dark grey series for classes 2 to 6.
				case 4: //always uses the dark icons
						switch (levelClass) {
							case 0:
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0);
								break;
		
							case 1: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_1_red_dark);
								break;
		
							case 2: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_2_grey_dark);
								break;
	
							case 3: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_3_grey_dark);
								break;
	
							case 4: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_4_grey_dark);
								break;
	
							case 5: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_5_grey_dark);
								break;
	
							case 6: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_6_grey_dark);
								break;
	
							case 99: 
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0_offline);
								break;
	
							default:
								BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0); 
								break;
						}
					break;

			// Mode 3 shows a single akku_0_laden icon and ignores both the level class and
			// showDarkIcons.
			case 3:
                BitmapLoader.loadBitmapInto(res, akkuIcon, R.drawable.akku_0_laden);
				break;
			}
		}
	}
}
