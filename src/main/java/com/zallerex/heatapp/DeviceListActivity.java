/*
 * Lets the user assign found Bluetooth packs to up to four slots (two in the basic flavor) and
 * then returns to its caller with a result code. Slot data lives in the static arrays of
 * SettingsActivity, which other screens share; every button, dialog choice and timer tick edits
 * those arrays or re-reads them through updateViews. A repeating ScanTimer posts message 14 to the
 * static ScanHandler every two seconds. The same handler is handed to the HeatGridView and turns
 * messages 1 to 4 into a finish with that code. The scan switch starts and stops scanning through
 * MainActivity.bleConnection, and every exit path unchecks it first.
 */
package com.zallerex.heatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zallerex.heatappbasic.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends Activity
{
	private static final String TAG = DeviceListActivity.class.getSimpleName();
	/**
	 * Handles messages on the thread that created it, the UI thread in onCreate, so updateViews
	 * may touch views here. Messages 12 and 14 only refresh the screen. Messages 1 to 4 stop
	 * scanning and finish with the message code as the result code, so a message with what 3 ends
	 * the activity with result 3.
	 */
	public class ScanHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 12)
			{
				updateViews();
			}
			
			// timer tick
			if (msg.what == 14)
			{
				updateViews();
			}
			
			if (msg.what == 1)
			{
				stopScanAndFinish(1);
			}
			if (msg.what == 2)
			{
				stopScanAndFinish(2);
			}
			if (msg.what == 3)
			{
				stopScanAndFinish(3);
			}
			if (msg.what == 4)
			{
				stopScanAndFinish(4);
			}
		}
	}
	/**
	 * Static so the timer and the HeatGridView reach the same handler; each run of onCreate
	 * replaces it with a new one.
	 */
	public static ScanHandler messageHandler;
	
	/**
	 * Used as a repeating tick: the interval equals the whole duration, so onTick has nothing to
	 * do. onFinish posts a refresh and then restarts the timer, which gives one message 14 about
	 * every 2000 ms until onDestroy cancels it.
	 */
	public class ScanTimer extends CountDownTimer
	{
		ScanTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}
		public void onTick(long millisUntilFinished)
		{
		}
		public void onFinish()
		{
			messageHandler.sendMessage(Message.obtain(messageHandler, 14));
			start();	// NOTE: restart timer
		}
	}
	/**
	 * True while the scan switch is on; only the switch listener and onPause change it.
	 */
	public boolean scanning = false;
	public HeatGridView overlayView = null;
	public BottomBarView bottomBar = null;
	public ScanTimer scanTimer = null;
    private Switch scanSwitch;
	private ProgressBar progressBar;
	/**
	 * Slot index 0 to 3 set by an info button just before the activity finishes with code 10;
	 * being static, it stays readable after the activity is gone.
	 */
	public static int selectedAccuIndex = 0;

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        // Must exist before the HeatGridView below, which receives it.
        messageHandler = new ScanHandler();
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_device_list);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        RelativeLayout layout = this.findViewById(R.id.RelativeLayout_StartWizAccu);

        bottomBar = new BottomBarView(this, 1, 1);
        layout.addView(bottomBar);
    	overlayView = new HeatGridView(this, messageHandler);
        layout.addView(overlayView);

        // Add buttons open the device picker for their slot: slots 0 and 1 in every flavor, slots
        // 2 and 3 only in the full flavor.
        this.findViewById(R.id.button_Akku1_Add).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showDevicePicker(0);
			}
		});
        this.findViewById(R.id.button_Akku2_Add).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showDevicePicker(1);
			}
		});
        if (BuildFlavor.isFullBuild()) {
	        this.findViewById(R.id.button_Akku3_Add).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					showDevicePicker(2);
				}
			});
	        this.findViewById(R.id.button_Akku4_Add).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					showDevicePicker(3);
				}
			});
        } else {
        	((TextView) this.findViewById(R.id.TextView_Jacke_Links_Name)).setText(R.string.str_left);
        	((TextView) this.findViewById(R.id.TextView_Jacke_Rechts_Name)).setText(R.string.str_right);
        	// Basic flavor: the third and fourth rows and their separators are removed from the
        	// layout, which is why their buttons get no listeners above or below.
        	findViewById(R.id.layout_left_foot).setVisibility(View.GONE);
        	findViewById(R.id.separator_3).setVisibility(View.GONE);
        	findViewById(R.id.layout_right_foot).setVisibility(View.GONE);
        	findViewById(R.id.separator_4).setVisibility(View.GONE);
        }
        
        // Info buttons record their slot in selectedAccuIndex and finish with result 10;
        // updateViews shows them only for slots that hold an address.
        this.findViewById(R.id.button_Akku1_Info).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				selectedAccuIndex = 0;
				finishWithCode(10);
			}
		});
        this.findViewById(R.id.button_Akku2_Info).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				selectedAccuIndex = 1;
				finishWithCode(10);
			}
		});
        if (BuildFlavor.isFullBuild()) {
	        this.findViewById(R.id.button_Akku3_Info).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					selectedAccuIndex = 2;
					finishWithCode(10);
				}
			});
	        this.findViewById(R.id.button_Akku4_Info).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					selectedAccuIndex = 3;
					finishWithCode(10);
				}
			});
        }
        
        // Delete buttons empty their slot through clearAccuSlot.
        this.findViewById(R.id.button_Akku1_Del).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				clearAccuSlot(0);
			}
		});
        this.findViewById(R.id.button_Akku2_Del).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				clearAccuSlot(1);
			}
		});
        if (BuildFlavor.isFullBuild()) {
	        this.findViewById(R.id.button_Akku3_Del).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					clearAccuSlot(2);
				}
			});
	        this.findViewById(R.id.button_Akku4_Del).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					clearAccuSlot(3);
				}
			});
        }
        
		progressBar = findViewById(R.id.progressBar);
		scanSwitch = findViewById(R.id.switch_StartScan);
		// The listener fires for user taps and also for the setChecked(false) calls in onPause,
		// stopScanAndFinish and finishWithCode. CompoundButton calls it only when the checked
		// state actually changes.
		scanSwitch.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		        {
		        	if (scanSwitch.isChecked())
		        	{
		        		scanning = true;
		        		progressBar.setVisibility(View.VISIBLE);
		        		// Existing connections are dropped before scanning starts.
		        		MainActivity.bleConnection.disconnectAll();
		        		MainActivity.bleConnection.setScanning(true, true, true);
		        	}
		        	else
		        	{
		        		scanning = false;
		        		MainActivity.bleConnection.setScanning(false, true);
		        		progressBar.setVisibility(View.INVISIBLE);
		        	}
		        	updateViews();
		        }
		    }
		);
        
    	// Save takes a path chosen by build flavor; a build that is neither full nor basic throws.
    	this.findViewById(R.id.button_Save).setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v)
			{
				if (BuildFlavor.isFullBuild()) {
					saveAndFinish();
				} else if (BuildFlavor.isBasicBuild()) {
					saveOrFinish();
				} else {
					throw new IllegalStateException("No build flavor specified.");
				}
			}
    	});
    	
    	Button buttonFAQ = this.findViewById(R.id.button_faq);
    	// Only the full flavor shows the FAQ button, which opens a web page in an external viewer.
    	buttonFAQ.setVisibility(BuildFlavor.isFullBuild() ? View.VISIBLE : View.GONE);
    	buttonFAQ.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/de/faq/app"));
				startActivity(intent);
			}
		});

        // First refresh, so the screen is filled without waiting for the first two-second tick.
        updateViews();
        
        scanTimer = new ScanTimer(2000/*ms*/, 2000/*ms*/);
        scanTimer.start();
	}

	/**
	 * Clears slot accuIndex. It closes the slot's GATT client if one exists and blanks the name,
	 * old name, address and firmware entries. It writes empty strings rather than null, because
	 * updateViews and showDevicePicker call length() on these entries. It then persists and
	 * refreshes. Saving is skipped when MainActivity.settings is null, and the blanked values then
	 * stay in memory only.
	 */
	private void clearAccuSlot(int accuIndex)
	{
        BluetoothGatt gatt = MainActivity.gatts[accuIndex];
        if (gatt != null)
        {
        	gatt.close();
        }
        SettingsActivity.accuDevNames[accuIndex] = "";
        SettingsActivity.accuDevNamesOld[accuIndex] = "";
        SettingsActivity.accuDevAddrs[accuIndex] = "";
        SettingsActivity.accuDevFirmwareVersions[accuIndex] = "";
        if (MainActivity.settings != null) {
        	MainActivity.settings.saveSettings();
        }
        updateViews();
	}
	
	/**
	 * Full-flavor save: sets both output levels to 1, clears the first-start and registration
	 * flags, persists and finishes with 100.
	 */
	private void saveAndFinish() {
		SettingsActivity.stufeOutJacket = 1;
		SettingsActivity.stufeOutFoot   = 1;
		SettingsActivity.firstStart = false;
		SettingsActivity.registrationOk = false;
		MainActivity.settings.saveSettings();
		finishWithCode(100);
	}
	
	/**
	 * Basic-flavor save: sets the output level to 1 and clears the first-start flag. It finishes
	 * with 100 when email registration is done. Otherwise it sets showMeMenu and finishes with
	 * 200. Both paths save after the flags change.
	 */
	private void saveOrFinish() {
		SettingsActivity.stufeOut = 1;
		SettingsActivity.firstStart = false;
		if (SettingsActivity.emailRegistrationOk) {
			MainActivity.settings.saveSettings();
			finishWithCode(100);
		} else {
			SettingsActivity.showMeMenu = true;
			MainActivity.settings.saveSettings();
			finishWithCode(200);
		}
	}

	/**
	 * Unchecking the switch stops any running scan through the switch listener before the activity
	 * ends. Settings are then reloaded through MainActivity.settings, and the handler's message
	 * code becomes the result code.
	 */
	private void stopScanAndFinish(int resultCode) 
	{
		((Switch) this.findViewById(R.id.switch_StartScan)).setChecked(false);
		MainActivity.settings.loadSettings();
        
        setResult(resultCode);
        finish();
	}
	
	/**
	 * Same exit as stopScanAndFinish, but without reloading settings.
	 */
	private void finishWithCode(int code) 
	{
		((Switch) this.findViewById(R.id.switch_StartScan)).setChecked(false);
        
        setResult(code);
        finish();
	}

	@Override protected void onResume()
	{
		super.onResume();
        MainActivity.setCurrentActivity(this);
	}

	/**
	 * Stops scanning when the screen is left. Unchecking the switch triggers its listener. The
	 * extra setScanning call also stops a scan that MainActivity reports as active when the switch
	 * is already off.
	 */
	@Override protected void onPause()
	{
		scanning = false;
        scanSwitch.setChecked(false);
		if (MainActivity.scanActive) MainActivity.bleConnection.setScanning(false, true);
        MainActivity.setCurrentActivity(null);
		super.onPause();
	}    
	
    /**
     * Refreshes the slot display whenever an activity started for a result returns.
     */
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
         super.onActivityResult(requestCode, resultCode, data);
         updateViews();
    }

	/**
	 * NO_HISTORY keeps the started activity off the back stack once the user leaves it; its result
	 * still arrives in onActivityResult.
	 */
	void launchActivity(Class<?> activity, int requestCode)
	{
		Intent intent = new Intent(this, activity);
        // NOTE --- no history...
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Builds a pick list of found packs for slot accuIndex, and does nothing unless the scan
	 * switch is on. The four lists run in parallel: each accepted device adds one entry to every
	 * list, so the dialog position which indexes the same device in names and addresses.
	 */
	private void showDevicePicker(final int accuIndex) 
	{
		final List<Integer> icons = new ArrayList<Integer>();
		final List<String> names = new ArrayList<String>();
		final List<String> addresses = new ArrayList<String>();
		final List<String> menuItems = new ArrayList<String>();
		if (((Switch) this.findViewById(R.id.switch_StartScan)).isChecked())
		{
			// In the basic flavor, once two or more of the four slots hold an address, the
			// settings are saved and a popup is launched with request code 18 instead of the
			// picker.
			if (BuildFlavor.isBasicBuild()) {
				int pairedAccus = 0;
				for (int i = 0; i < 4; i++) {
					if (SettingsActivity.accuDevAddrs[i].length() > 0) pairedAccus++;
				}
				if (pairedAccus >= 2) {
					MainActivity.settings.saveSettings();
			        launchActivity(PopupActivity.class, 18);
			        return;
				}
			} 

			// collect found devices of known types that are not assigned yet
			for (int x = 0; x < MainActivity.foundDevices.size(); x++) 
			{
				BluetoothDevice device = MainActivity.foundDevices.get(x);
				String devNameStr = device.getName();
				String devAddrStr = device.getAddress();
				if (null != devNameStr && null != devAddrStr) 
				{
					// Only names with 'L' at index 0 and 'P' at index 2 count.
					if (devNameStr.length() > 2 && devNameStr.charAt(0) == 'L' && devNameStr.charAt(2) == 'P') 
					{
						// check if address is already in list
						int check = 0;
						// A device is skipped if its address contains any non-empty stored
						// address. The length test matters because every string contains the empty
						// string, so without it an empty slot would reject every device. Example:
						// if slot 1 holds device A's address, A is logged as existing and left
						// out.
						for (int k = 0; k < 4; k++) 
						{
							if (devAddrStr.contains(SettingsActivity.accuDevAddrs[k]) 
								&& SettingsActivity.accuDevAddrs[k].length() > 0) 
							{
								check = 1;
								break;
							}
						}
						if (check == 0)
						{
							// The name decides the menu label and icon, and the checks run in this
							// order, so a name that holds a first-branch code and also "LA" lands
							// in the first branch. Names that match none of the codes are logged
							// and left out.
							if (devNameStr.contains("LB") || devNameStr.contains("LD"))
							{
								menuItems.add("rcB 1200");
								icons.add(R.drawable.icon_1200rcb);
								names.add(devNameStr);
								addresses.add(devAddrStr);
							}
							else if (devNameStr.contains("LC") || devNameStr.contains("LE"))
							{
								menuItems.add("rcB 1800");
								icons.add(R.drawable.icon_1800rcb);
								names.add(devNameStr);
								addresses.add(devAddrStr);
							}
							else if (devNameStr.contains("LA"))
							{
								menuItems.add("rcB 1200 insole");
								icons.add(R.drawable.icon_1200rcbinsole);
								names.add(devNameStr);
								addresses.add(devAddrStr);
							} 
							else
							{
								Log.w(TAG, "Unexpected device name: " + devNameStr);
							}
						}
						else
						{
							Log.d(TAG, "Device already exists: " + devAddrStr);
						}
					}
				}
			}
			// When no device qualifies, a toast is shown instead of the dialog.
			if (menuItems.size() == 0)
			{
				String title = getResources().getString(R.string.str_no_more_accus);
				ToastHelper.show(this, title);
				return;
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.select_device);
				builder.setAdapter(new IconListAdapter(this, menuItems, icons), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Choosing an entry writes its name and address into the slot, overwriting
						// any earlier value, then persists if settings exist and refreshes.
						SettingsActivity.accuDevNames[accuIndex] = names.get(which);
						SettingsActivity.accuDevAddrs[accuIndex] = addresses.get(which);
						if (MainActivity.settings != null) MainActivity.settings.saveSettings();
						updateViews();
						dialog.dismiss();
					}
				});
				// The dialog's only button dismisses it without changing the slot.
				builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				AlertDialog selectDialog = builder.create();
				selectDialog.show();
			}
		}
	}
    
    /**
     * Re-reads the shared slot arrays and the found-device list, then sets every label and
     * visibility. It runs on each timer tick, so slot changes appear within about two seconds.
     * Every slot entry it reads must be non-null.
     */
    private void updateViews() 
    {
		// Labels show the stored name, or the old name as a fallback, not the address.
		showAddress(this.findViewById(R.id.textView_Dev_Addr_Jacke_Links), 0);
		showAddress(this.findViewById(R.id.textView_Dev_Addr_Jacke_Rechts), 1);
		if (BuildFlavor.isFullBuild()) {
			showAddress(this.findViewById(R.id.textView_Dev_Addr_Fuss_Links), 2);
			showAddress(this.findViewById(R.id.textView_Dev_Addr_Fuss_Rechts), 3);
		}
		
		ImageView iv1 = this.findViewById(R.id.imageView_Accu1);
		if (SettingsActivity.accuDevAddrs[0].length() > 0) 
		{
			iv1.setVisibility(View.VISIBLE);
		}
		else 
		{
			iv1.setVisibility(View.INVISIBLE);
		}
		ImageView iv2 = this.findViewById(R.id.imageView_Accu2);
		if (SettingsActivity.accuDevAddrs[1].length() > 0) 
		{
			iv2.setVisibility(View.VISIBLE);
		}
		else 
		{
			iv2.setVisibility(View.INVISIBLE);
		}
		if (BuildFlavor.isFullBuild()) {
			ImageView iv3 = this.findViewById(R.id.imageView_Accu3);
			if (SettingsActivity.accuDevAddrs[2].length() > 0) 
			{
				iv3.setVisibility(View.VISIBLE);
			}
			else 
			{
				iv3.setVisibility(View.INVISIBLE);
			}
			ImageView iv4 = this.findViewById(R.id.imageView_Accu4);
			if (SettingsActivity.accuDevAddrs[3].length() > 0) 
			{
				iv4.setVisibility(View.VISIBLE);
			}
			else 
			{
				iv4.setVisibility(View.INVISIBLE);
			}
		}
		
		// Counts every found device whose name passes the same pattern test as the picker,
		// including devices already assigned to a slot. Example: if three matching devices are
		// found and one of them is in slot 0, the count shows 3 while the picker lists 2.
		int cntDevices = 0;
		for (int x = 0; x < MainActivity.foundDevices.size(); x++) 
		{
			BluetoothDevice device = MainActivity.foundDevices.get(x);
			
			String devNameStr = device.getName();
			String devAddrStr = device.getAddress();
			if (null != devNameStr && null != devAddrStr)
			{
				if (devNameStr.length() > 2 && devNameStr.charAt(0) == 'L' && devNameStr.charAt(2) == 'P') 
				{
					cntDevices++;
				}
			}
			else
			{
				Log.d(TAG, "Device name: " + devNameStr + ", device address: " + devAddrStr);
			}
		}
		// Local lookup of the same switch that the scanSwitch field holds.
		Switch scanSwitch = this.findViewById(R.id.switch_StartScan);
		if (scanSwitch.isChecked()) 
		{
			scanSwitch.setText(R.string.scanning);
			String strCnt = String.format(this.getString(R.string.str_akku_search_count), cntDevices);
			((TextView) this.findViewById(R.id.TextView_Devices)).setText(strCnt);
			this.findViewById(R.id.TextView_Devices).setVisibility(View.VISIBLE);
		}
		else 
		{
			scanSwitch.setText(R.string.start_scan);
			this.findViewById(R.id.TextView_Devices).setVisibility(View.INVISIBLE);
		}
		
		ImageButton ib1 = this.findViewById(R.id.button_Akku1_Info);
		if (SettingsActivity.accuDevAddrs[0].length() > 0) 
		{
			ib1.setVisibility(View.VISIBLE);
		}
		else 
		{
			ib1.setVisibility(View.INVISIBLE);
		}
		ImageButton ib2 = this.findViewById(R.id.button_Akku2_Info);
		if (SettingsActivity.accuDevAddrs[1].length() > 0) 
		{
			ib2.setVisibility(View.VISIBLE);
		}
		else 
		{
			ib2.setVisibility(View.INVISIBLE);
		}
		if (BuildFlavor.isFullBuild()) {
			ImageButton ib3 = this.findViewById(R.id.button_Akku3_Info);
			if (SettingsActivity.accuDevAddrs[2].length() > 0) 
			{
				ib3.setVisibility(View.VISIBLE);
			}
			else 
			{
				ib3.setVisibility(View.INVISIBLE);
			}
			ImageButton ib4 = this.findViewById(R.id.button_Akku4_Info);
			if (SettingsActivity.accuDevAddrs[3].length() > 0) 
			{
				ib4.setVisibility(View.VISIBLE);
			}
			else 
			{
				ib4.setVisibility(View.INVISIBLE);
			}
		}
    }
    
    /**
     * Example: an empty name with old name "X" shows "X", and a name "Y" shows "Y" whatever the
     * old name is.
     */
    private void showAddress(TextView textview, int accuIndex)
    {
    	String name = SettingsActivity.accuDevNames[accuIndex];
    	String oldName = SettingsActivity.accuDevNamesOld[accuIndex];
    	// fall back to the old name only when no current name is set
    	textview.setText((name == null || name.isEmpty()) && oldName != null && !oldName.isEmpty() ? oldName : name);
    }

	/**
	 * Cancelling stops the self-restarting timer, which would otherwise keep posting to the static
	 * handler after the activity is gone.
	 */
	@Override protected void onDestroy()
	{
		super.onDestroy();
		scanTimer.cancel();
	}		
}
