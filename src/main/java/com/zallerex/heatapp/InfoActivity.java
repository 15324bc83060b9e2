/*
 * Shows which of up to four pack slots hold a device, grouped as a jacket pair (slots 0 and 1) and
 * a foot pair (slots 2 and 3), and lets the user pick one. It reads the static slot arrays in
 * SettingsActivity and the connection states in MainActivity each time updateViews runs.
 * updateViews runs on creation and on every message 14 posted to the static InfoHandler, which is
 * also handed to the HeatGridView. Tapping a slot's icon or text stores its index in
 * selectedAccuIndex and finishes with result 10. Messages 2 and 5 end the screen from outside.
 */
package com.zallerex.heatapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallerex.heatappbasic.R;

@SuppressLint("DefaultLocale") public class InfoActivity extends Activity 
{
	/**
	 * Only three message codes act: 14 refreshes the views, 2 finishes without setting a result,
	 * and 5 finishes with result 41. Codes 7, 41, 43 and 6 arrive and are ignored. The handler is
	 * created on the UI thread, which lets updateViews touch views here.
	 */
	public class InfoHandler extends Handler 
    {
    	@Override
    	public void handleMessage(Message msg) 
    	{
			if (msg.what == 14)
			{
				updateViews();
			}

			if (msg.what == 7)
			{
			}

			if (msg.what == 41)
			{
			}

			if (msg.what == 2) 
			{
				InfoActivity.this.finish();
			}
			
			if (msg.what == 43)
			{
			} 

			if (msg.what == 5) 
			{
				setResult(41);
				InfoActivity.this.finish();
			}
			
			if (msg.what == 6) 
			{
			}
			
		}
    }
	/**
	 * Null until the first onCreate, then replaced on every onCreate.
	 */
	public static InfoHandler messageHandler = null;
	public HeatGridView overlayView = null;
	public BottomBarView bottomBar = null;
	public TextView jackLeftText;
	public TextView jackRightText;
	public TextView footLeftText;
	public TextView footRightText;
	public ImageView jackLeftIcon;
	public ImageView jackRightIcon;
	public ImageView footLeftIcon;
	public ImageView footRightIcon;
	/**
	 * Slot index 0 to 3 of the last tapped icon or label, static so it outlives the finished
	 * activity; it is separate from DeviceListActivity.selectedAccuIndex.
	 */
	public static int selectedAccuIndex = 0;

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_info_main);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    	// Created after setContentView but before the HeatGridView, which receives it.
    	messageHandler = new InfoHandler();

        RelativeLayout layout = this.findViewById(R.id.RelativeLayout_Info_Main);
        bottomBar = new BottomBarView(this, 1, 1);
        layout.addView(bottomBar);
    	overlayView = new HeatGridView(this, messageHandler);
        layout.addView(overlayView);

        // get new handles
        jackLeftText = findViewById(R.id.TextView_Accu_Jacke_Links);
        jackRightText = findViewById(R.id.TextView_Accu_Jacke_Rechts);
        footLeftText = findViewById(R.id.TextView_Accu_Fuss_Links);
        footRightText = findViewById(R.id.TextView_Accu_Fuss_Rechts);
        jackLeftIcon = findViewById(R.id.ImageView_Accu_Jacke_Links);
        jackRightIcon = findViewById(R.id.ImageView_Accu_Jacke_Rechts);
        footLeftIcon = findViewById(R.id.ImageView_Accu_Fuss_Links);
        footRightIcon = findViewById(R.id.ImageView_Accu_Fuss_Rechts);
        // Each slot's icon and text share one action, so a tap on either finishes with the same
        // index and result 10.
        jackLeftIcon.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				selectedAccuIndex = 0;
				finishWithCode(10);
			}
		});
        jackLeftText.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				selectedAccuIndex = 0;
				finishWithCode(10);
			}
		});
        jackRightIcon.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				selectedAccuIndex = 1;
				finishWithCode(10);
			}
		});
        jackRightText.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				selectedAccuIndex = 1;
				finishWithCode(10);
			}
		});
        footLeftIcon.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				selectedAccuIndex = 2;
				finishWithCode(10);
			}
		});
        footLeftText.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				selectedAccuIndex = 2;
				finishWithCode(10);
			}
		});
        footRightIcon.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				selectedAccuIndex = 3;
				finishWithCode(10);
			}
		});
        footRightText.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				selectedAccuIndex = 3;
				finishWithCode(10);
			}
		});
        
    	updateViews();
	}


	/**
	 * Unlike the DeviceListActivity version, this touches no scan switch and reloads nothing.
	 */
	public void finishWithCode(int code) 
	{
        setResult(code);
        finish();
	}

	@Override protected void onResume()
	{
		super.onResume();
		// Resetting returning to 0 here means the next onPause clears the current activity, unless
		// returning is set to a non-zero value in between.
		MeActivity.returning = 0;
		MainActivity.setCurrentActivity(this);
	}

	@Override protected void onPause()
	{
		// When returning is non-zero at pause time, this activity stays registered as current with
		// MainActivity.
		if (MeActivity.returning == 0)
		{
			MainActivity.setCurrentActivity(null);
		}
		super.onPause();
	}
	
	@Override protected void onStop()
	{
		super.onStop();
	}
	
	@Override protected void onDestroy()
	{
		super.onDestroy();
	}		

	/**
	 * Called from onCreate and on message 14. Every accuDevAddrs and accuDevNames entry for slots
	 * 0 to 3 must be non-null, because isEmpty and contains are called on each one.
	 */
	public void updateViews()
	{
		LinearLayout jacketLayout = findViewById(R.id.LinearLayout_Jacke_);
		// A group is hidden only when both of its slots are empty. Example: slot 0 empty and slot
		// 1 set keeps the jacket group visible, with only the right label shown.
		if (SettingsActivity.accuDevAddrs[0].isEmpty() && SettingsActivity.accuDevAddrs[1].isEmpty()) 
		{
			jacketLayout.setVisibility(View.INVISIBLE);
		}
		else 
		{
			jacketLayout.setVisibility(View.VISIBLE);
		}
		LinearLayout footLayout = findViewById(R.id.LinearLayout_Fuss);
		if (SettingsActivity.accuDevAddrs[2].isEmpty() && SettingsActivity.accuDevAddrs[3].isEmpty()) 
		{
			footLayout.setVisibility(View.INVISIBLE);
		}
		else 
		{
			footLayout.setVisibility(View.VISIBLE);
		}
		if (!SettingsActivity.accuDevAddrs[0].isEmpty())
		{
			jackLeftText.setVisibility(View.VISIBLE);
		}
		else
		{
			jackLeftText.setVisibility(View.INVISIBLE);
		}
		if (!SettingsActivity.accuDevAddrs[1].isEmpty())
		{
			jackRightText.setVisibility(View.VISIBLE);
		}
		else
		{
			jackRightText.setVisibility(View.INVISIBLE);
		}
		if (!SettingsActivity.accuDevAddrs[2].isEmpty())
		{
			footLeftText.setVisibility(View.VISIBLE);
		}
		else
		{
			footLeftText.setVisibility(View.INVISIBLE);
		}
		if (!SettingsActivity.accuDevAddrs[3].isEmpty())
		{
			footRightText.setVisibility(View.VISIBLE);
		}
		else
		{
			footRightText.setVisibility(View.INVISIBLE);
		}
		// A name containing "LA" selects the insole text; any other name, including an empty one,
		// selects the plain text.
		if (SettingsActivity.accuDevNames[0].contains("LA")) 
		{
			jackLeftText.setText(R.string.lithium_pack_rcb1200_insole);
		} 
		else 
		{
			jackLeftText.setText(R.string.lithium_pack_rcb1200);
		}
		if (SettingsActivity.accuDevNames[1].contains("LA")) 
		{
			jackRightText.setText(R.string.lithium_pack_rcb1200_insole);
		} 
		else 
		{
			jackRightText.setText(R.string.lithium_pack_rcb1200);
		}
		if (SettingsActivity.accuDevNames[2].contains("LA")) 
		{
			footLeftText.setText(R.string.lithium_pack_rcb1200_insole);
		} 
		else 
		{
			footLeftText.setText(R.string.lithium_pack_rcb1200);
		}
		if (SettingsActivity.accuDevNames[3].contains("LA")) 
		{
			footRightText.setText(R.string.lithium_pack_rcb1200_insole);
		} 
		else 
		{
			footRightText.setText(R.string.lithium_pack_rcb1200);
		}
		// A pack's icon is shown only while it is connected, regardless of whether the slot
		// has an address.
		if (MainActivity.connectionStates[0] != BluetoothProfile.STATE_DISCONNECTED)
		{
			jackLeftIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			jackLeftIcon.setVisibility(View.INVISIBLE);
		}
		if (MainActivity.connectionStates[1] != BluetoothProfile.STATE_DISCONNECTED)
		{
			jackRightIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			jackRightIcon.setVisibility(View.INVISIBLE);
		}
		if (MainActivity.connectionStates[2] != BluetoothProfile.STATE_DISCONNECTED)
		{
			footLeftIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			footLeftIcon.setVisibility(View.INVISIBLE);
		}
		if (MainActivity.connectionStates[3] != BluetoothProfile.STATE_DISCONNECTED)
		{
			footRightIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			footRightIcon.setVisibility(View.INVISIBLE);
		}		
	}	
}
