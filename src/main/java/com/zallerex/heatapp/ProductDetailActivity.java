/*
 * Shows the battery pack picked in the device list and runs its firmware update. On each start,
 * refreshDeviceInfo reads the pack's name and version from SettingsActivity's static arrays into
 * fields. checkFirmwareUpdate then asks a server, in a background task, whether an update exists;
 * that task stores the download URL and shows the update button. Clicking the button downloads the
 * firmware to a temp file, stops BLE scanning, and schedules the DFU service start together with a
 * timeout. dfuListener's callbacks drive one shared progress dialog, one automatic retry and the
 * final dialogs, and each outcome re-enables scanning through MainActivity.bleConnection.
 */
package com.zallerex.heatapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallerex.heatapp.image.BitmapLoader;
import com.zallerex.heatapp.service.DfuService;
import com.zallerex.heatappbasic.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailActivity extends Activity {
	private static final String TAG = ProductDetailActivity.class.getSimpleName();

	/**
	 * Looked up in refreshDeviceInfo rather than onCreate, so it stays null until onStart has run
	 * once.
	 */
	private TextView versionText;
	private TextView statusText;
	/**
	 * Also assigned in refreshDeviceInfo; onDestroy recycles whatever bitmap it holds.
	 */
	private ImageView batteryImage;
	/**
	 * Hidden from onCreate until FirmwareCheckTask reports an available update.
	 */
	private Button updateButton;

	public BottomBarView topBar;
	public BottomBarView bottomBar;
	/**
	 * Receives messageHandler, whose messages either refresh the pack details or finish this
	 * activity with a result code.
	 */
	public HeatGridView overlayView = null;

	private String deviceName;
	/**
	 * Holds the first ';'-separated field of the stored version string, or the localized "unknown"
	 * text. onDfuCompleted replaces it with latestVersion.
	 */
	private String installedVersion;
	/**
	 * Parsed from updateUrl only when an update is reported, so it stays null otherwise.
	 */
	private String latestVersion;
	/**
	 * Set on each update click from accuDevAddrs for the selected index, and reused when a retry
	 * rebuilds the DFU starter.
	 */
	private String deviceAddress;
	/**
	 * Written by FirmwareCheckTask on its worker thread; it may be empty when the server response
	 * has no update entry.
	 */
	private String updateUrl;

	/**
	 * Created lazily and reused for every DFU run, so its settings are reapplied each time it is
	 * shown.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Allows exactly one automatic restart after a DFU error. It is reset on every update click.
	 */
	private boolean retried = false;
	/**
	 * Set by either cancel button. startDfuService checks it, so delayed starts and retries queued
	 * before the cancel do nothing.
	 */
	private boolean cancelled;
	/**
	 * Kept so the error callback can restart with the same file. It is assigned before the
	 * readability check, so it can hold an unreadable file.
	 */
	private File firmwareFile;

	/**
	 * Runs on the main thread and carries both the delayed DFU start and timeoutRunnable.
	 * removeCallbacks(timeoutRunnable) drops only the timeout, never a pending start.
	 */
	private final Handler timeoutHandler = new Handler();
	/**
	 * Fires 90000 ms after the scheduled start time, and only acts if the DFU service is still
	 * running then.
	 */
	private final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (isDfuServiceRunning()) {
				Log.w(TAG, "DFU timed out. Stopping...");
				dismissProgressDialog();
				abortDfuService();
				cancelDfuNotification();
			}
		}
	};

	// Receives the progress events of the DFU service.
	private final a.a.a.a.b dfuListener = new a.a.a.a.c() {
		@Override
		public void a(String deviceAddress) {
			// Passing -1 switches the dialog to indeterminate mode; see updateProgressStatus.
			updateProgressMessage(-1, R.string.dfu_status_connect);
		}

		@Override
		public void b(String deviceAddress) {
			updateProgressMessage(-1, R.string.dfu_status_start);
		}

		@Override
		public void c(String deviceAddress) {
			updateProgressMessage(-1, R.string.dfu_status_setting_dfu_mode);
		}

		@Override
		public void a(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int totalParts) {
			// The percentage drives the bar and the message text alike, so 42 shows the bar at 42
			// and the text "42%".
			updateProgressStatus(percent, String.format(Locale.getDefault(), "%d%%", percent));
		}

		@Override
		public void d(String deviceAddress) {
			updateProgressMessage(-1, R.string.dfu_status_validate);
		}

		@Override
		public void e(String deviceAddress) {
			updateProgressMessage(-1, R.string.dfu_status_disconnect);
		}

		@Override
		public void f(String deviceAddress) {
			// The timeout is removed first so it cannot abort a run that has already finished.
			timeoutHandler.removeCallbacks(timeoutRunnable);
			updateProgressMessage(100, R.string.dfu_status_completed);

            // The success dialog, pack-state reset and notification cancel run 200 ms later on a
            // fresh main-thread Handler.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onDfuCompleted();
                    cancelDfuNotification();
                }
            }, 200);
		}

		@Override
		public void g(final String deviceAddress) {
			// Same pattern as the completion path: clear the timeout, show the status, then clean
			// up 200 ms later.
			timeoutHandler.removeCallbacks(timeoutRunnable);
			updateProgressMessage(-1, R.string.dfu_status_aborted);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onDfuAborted();
					cancelDfuNotification();
				}
			}, 200);
		}

		@Override
		public void a(String deviceAddress, int error, int errorType, String message) {
			Log.w(TAG, "DFU failed with error " + error);

			timeoutHandler.removeCallbacks(timeoutRunnable);

			// The first failure after a click restarts with the same firmwareFile. A second
			// failure unlocks the pack, closes the progress dialog and reports the error.
			if (!retried) {
				Log.d(TAG, "Retrying...");
				retried = true;
				startDfuService(firmwareFile);
			} else {
				setDeviceLocked(false);
				dismissProgressDialog();

				// Error 4102 gets the dialog with the instructions link; every other code shows
				// the message passed to this callback.
				switch (error) {
					case 4102:
						showMissingDfuServiceDialog();
						break;
					default:
						showErrorDialog(message);
				}

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						cancelDfuNotification();
					}
				}, 200);

				// Turns scanning back on; onFirmwareDownloaded turned it off before the DFU
				// started.
				MainActivity.bleConnection.setScanning(true, true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_product_detail);
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);

		// Created on the main thread, so messages from the overlay are handled there.
		final MessageHandler messageHandler = new MessageHandler();

		final RelativeLayout layout = findViewById(R.id.RelativeLayout_ProductDetail);
		topBar = new BottomBarView(this, 7, 0);
		layout.addView(topBar);
		bottomBar = new BottomBarView(this, 1, 1);
		layout.addView(bottomBar);

		overlayView = new HeatGridView(this, messageHandler);
		layout.addView(overlayView);

		TextView linkText = findViewById(R.id.textView_link_lenz);
		// The link text is underlined by hand and opens the browser when clicked.
		SpannableString spanString = new SpannableString("www.vendor.example");
		spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
		linkText.setText(spanString);
		linkText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.vendor.example/"));
				startActivity(i);
			}
		});

		updateButton = findViewById(R.id.button_firmware_update);
		updateButton.setVisibility(View.INVISIBLE);

		statusText = findViewById(R.id.text_view_firmware_info);
		// Placeholder text shown until FirmwareCheckTask calls back.
		statusText.setText(R.string.checking_for_firmware_updates);
	}


	/**
	 * Resolves the selected pack's address, aborts any DFU service still running, and resets the
	 * retry and file state. It then picks a path from the installed version: "2.0.3" reduces to
	 * "203", which does not start with "1", so the download begins at once. "1.4" reduces to "14",
	 * so the instructions dialog comes first.
	 */
	public void onFirmwareUpdateClicked(View view) {
		final int accuIndex = DeviceListActivity.selectedAccuIndex;
		deviceAddress = SettingsActivity.accuDevAddrs[accuIndex];

		cancelled = false;
		if (isDfuServiceRunning()) {
			abortDfuService();
		}

		retried = false;
		firmwareFile = null;
		if (needsDfuMode()) {
			new FirmwareDownloadTask(this).execute(updateUrl);
		} else {
			showDfuModeInstructions();
		}
	}

	private void showDfuModeInstructions() {
		// Building a dialog for a destroyed activity would fail, so the method returns early
		// instead.
		if (isDestroyed()) {
			return;
		}

		// Three strings are joined by blank lines and parsed as HTML. LinkMovementMethod, set once
		// the dialog is shown, makes the link string clickable.
		String messageHtml = String.format("%1$s<br /><br />%2$s<br /><br />%3$s",
				getString(R.string.note_firmware_update_necessary),
				getString(R.string.message_set_dfu_mode),
				getString(R.string.dfu_mode_video_link));

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.firmware_update)
				.setMessage(Html.fromHtml(messageHtml))
				.setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Continue starts the same download as the direct path. Cancel only closes
						// the dialog.
						new FirmwareDownloadTask(ProductDetailActivity.this).execute(updateUrl);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();

		((TextView) dialog.findViewById(android.R.id.message))
				.setMovementMethod(LinkMovementMethod.getInstance());
	}

	// Asks the DFU service to abort.
	private void abortDfuService() {
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
		Intent abort = new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION");
		abort.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_ACTION", 2);
		bm.sendBroadcast(abort);
	}

	/**
	 * Runs on the main thread after a download. All BLE connections are closed and scanning stops
	 * before the file is checked, so that also happens when the error dialog appears.
	 */
	private void onFirmwareDownloaded(File file) {
		MainActivity.bleConnection.disconnectAll();
		MainActivity.bleConnection.setScanning(false, true);

		firmwareFile = file;
		if (file == null || !file.canRead()) {
			Log.e(TAG, "Could not read file " + file);
			showErrorDialog(getString(R.string.error_message_firmware_file_not_readable));
			return;
		}

		// Clears a timeout left from an earlier run before a new one is scheduled.
		timeoutHandler.removeCallbacks(timeoutRunnable);

		// When the installed version does not start with "1", the pack is locked and the start
		// waits 90000 ms, with the timeout at 180000 ms. Otherwise the start waits 1000 ms, with
		// the timeout at 91000 ms.
		if (needsDfuMode()) {
			updateProgressStatus(-1, getString(R.string.dfu_status_setting_dfu_mode));
			setDeviceLocked(true);
			scheduleDfuStart(file, 90000);
		} else {
			updateProgressMessage(-1, R.string.message_dfu_status_start);
			scheduleDfuStart(file, 1000);
		}
	}

	/**
	 * Posts the start at delay and the timeout check at delay + 90000 on the same handler. For
	 * example, a delay of 1000 starts at 1 s and checks at 91 s.
	 */
	private void scheduleDfuStart(final File file, int delay) {
		timeoutHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startDfuService(file);
			}
		}, delay);
		timeoutHandler.postDelayed(timeoutRunnable, delay + 90000);
	}

	private void startDfuService(File file) {
		// Drops starts after a user cancel, and retries when no file was ever stored.
		if (cancelled || file == null) {
			return;
		}

		// deviceAddress must already hold the selected pack's address, which
		// onFirmwareUpdateClicked sets.
		final a.a.a.a.d starter = new a.a.a.a.d(deviceAddress)
				.a("DfuTarg")
				.a(false)
				.a(4, file.getPath());
		starter.a(this, DfuService.class);
	}

	private void setDeviceLocked(boolean locked) {
		// Passes the flag for the currently selected index. true is sent only on the 90000 ms
		// path; false on completion, abort, final failure and cancel.
		MainActivity.bleConnection.setDeviceEnabled(DeviceListActivity.selectedAccuIndex, locked);
	}

	/**
	 * Not cancelable by back or outside touch, so the neutral button is the only way for the user
	 * to close it.
	 */
	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}

		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setTitle(R.string.title_dfu_status);
		progressDialog.setMessage(getString(R.string.message_dfu_status_start));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Abort, notification cancel and unlock happen only when the service is
						// found running; the dialog closes either way.
						if (isDfuServiceRunning()) {
							cancelled = true;
							abortDfuService();
							cancelDfuNotification();
							setDeviceLocked(false);
						}
						progressDialog.dismiss();
					}
				});
		progressDialog.show();
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private void updateProgressMessage(int percent, int statusResId) {
		updateProgressStatus(percent, getString(statusResId));
	}

	private void updateProgressStatus(int percent, String status) {
		// Re-shows the dialog whenever it is missing or hidden, so any callback after onPause
		// dismissed it brings it back.
		if (progressDialog == null || !progressDialog.isShowing()) {
			showProgressDialog();
		}

		// -1 means no known percentage; any other value sets the bar, which has a maximum of 100.
		if (percent == -1) {
			progressDialog.setIndeterminate(true);
		} else {
			progressDialog.setIndeterminate(false);
			progressDialog.setProgress(percent);
		}
		progressDialog.setMessage(status);
	}

	private void cancelDfuNotification() {
		final NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling by id when no such notification is posted has no effect, so repeated calls
		// are harmless.
		nm.cancel(283);
	}

	private void showErrorDialog(String message) {
		if (isDestroyed()) {
			return;
		}

		new AlertDialog.Builder(this)
				.setTitle(R.string.error_title_firmware_update)
				.setMessage(message)
				.setNeutralButton(R.string.close, null)
				.show();
	}

	private void showMissingDfuServiceDialog() {
		if (isDestroyed()) {
			return;
		}

		// Two strings are joined by a blank line; the link is made clickable after show(), as in
		// the instructions dialog.
		String messageHtml = String.format("%1$s<br /><br />%2$s",
				getString(R.string.error_dfu_service_not_found),
				getString(R.string.dfu_mode_video_link));

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.hint)
				.setMessage(Html.fromHtml(messageHtml))
				.setNeutralButton(R.string.close, null)
				.show();

		((TextView) dialog.findViewById(android.R.id.message))
				.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * No timeout removal here; the abort callback has already done it before posting this.
	 */
	private void onDfuAborted() {
		setDeviceLocked(false);
		dismissProgressDialog();
		MainActivity.bleConnection.setScanning(true, true);
	}

	private void onDfuCompleted() {
		setDeviceLocked(false);
		// Repeated from the completion callback so this method also stands alone.
		timeoutHandler.removeCallbacks(timeoutRunnable);
		dismissProgressDialog();

		if (!isDestroyed()) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.title_firmware_update_successful)
						.setMessage(R.string.message_firmware_update_successful)
				.setNeutralButton(R.string.close, null)
				.show();
		}

		updateButton.setVisibility(View.INVISIBLE);

		// latestVersion was parsed from updateUrl by FirmwareCheckTask.
		installedVersion = latestVersion;
		versionText.setText(String.format(getString(R.string.firmware_version_format_string), installedVersion));
		statusText.setText(R.string.firmware_up_to_date);

		// Keep the previous device name and clear the stored name and version information.
		int accuIndex = DeviceListActivity.selectedAccuIndex;
		// refreshDeviceInfo then shows the "unknown" version text until new data arrives. It also
		// falls back to accuDevNamesOld when the cleared name fails bleConnection's name check.
		SettingsActivity.accuDevFirmwareVersions[accuIndex] = null;
		String accuName = SettingsActivity.accuDevNames[accuIndex];
		// Only a non-empty name is saved, so a second completion cannot overwrite the saved name
		// with "".
		if (accuName != null && !accuName.isEmpty()) {
			SettingsActivity.accuDevNamesOld[accuIndex] = accuName;
		}
		SettingsActivity.accuDevNames[accuIndex] = "";

		MainActivity.bleConnection.setScanning(true, true);

		// applyDefaults runs only while a MainActivity instance exists.
		if (MainActivity.instance != null) {
			MainActivity.instance.applyDefaults();
		}
	}

	public class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// 14 refreshes the details. 1, 2, 3, 4 and 6 finish with the same code, 5 finishes
			// with 4, and any other code is ignored.
			switch (msg.what) {
				case 14:
					refreshDeviceInfo();
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
					finishWithResult(msg.what);
					break;
				case 5:
					finishWithResult(4);
					break;
			}
		}

	}

	public void finishWithResult(int result) {
		// setResult comes before finish so the caller receives the code.
		setResult(result);
		finish();
	}

    /**
     * Re-reads the views on every call. It then fills the image, name and part numbers from
     * two-letter codes in the device name.
     */
    public void refreshDeviceInfo() {
		Resources res = getResources();
		int accuIndex = DeviceListActivity.selectedAccuIndex;
		batteryImage = findViewById(R.id.imageView_Accu);
        TextView accuText = findViewById(R.id.textView_Accu);
        TextView partNrText = findViewById(R.id.TextView_Part_Nr);
		versionText = findViewById(R.id.text_view_firmware_version);

		// Falls back to the saved older name when the current one fails bleConnection's name
		// check.
		deviceName = SettingsActivity.accuDevNames[accuIndex];
		if (!MainActivity.bleConnection.isLenzDeviceName(deviceName)) {
			deviceName = SettingsActivity.accuDevNamesOld[accuIndex];
		}
		// With a null name nothing is updated, and installedVersion keeps its earlier value, which
		// is null on the first run.
		if (deviceName != null) {
			// The branches are tested in order, so a name containing both "LB" and "LA" gets the
			// first branch.
			if (deviceName.contains("LB") || deviceName.contains("LD")) {
                BitmapLoader.loadBitmapInto(res, batteryImage, R.drawable.rcb_1200);
                accuText.setText(R.string.lithium_pack_rcb1200);
                partNrText.setText(getResources().getString(R.string.str_part_nr) + "\n" + "EU/US: 1330" + "\n" + "EU/US/UK/AUS: 1331");

            } else if (deviceName.contains("LC") || deviceName.contains("LE")) {
                BitmapLoader.loadBitmapInto(res, batteryImage, R.drawable.rcb_1800);
                accuText.setText(R.string.lithium_pack_rcb1800);
                partNrText.setText(getResources().getString(R.string.str_part_nr) + "\n" + "EU/US: 1340" + "\n" + "EU/US/UK/AUS: 1341");

            } else if (deviceName.contains("LA")) {
                BitmapLoader.loadBitmapInto(res, batteryImage, R.drawable.rcb_1200insole);
                accuText.setText(R.string.lithium_pack_rcb1200_insole);
                partNrText.setText(getResources().getString(R.string.str_part_nr) + "\n" + "EU/US: 1700" + "\n" + "EU/US/UK/AUS: 1701");
			} else {
				Log.w(TAG, "Unexpected device name: " + deviceName);
                batteryImage.setImageDrawable(null);
				accuText.setText(R.string.unknown);
				partNrText.setText(null);
			}
			String firmwareVersion = SettingsActivity.accuDevFirmwareVersions[accuIndex];
			if (firmwareVersion == null) {
				installedVersion = getString(R.string.unknown);
			} else {
				// "1.2.3;x" gives "1.2.3". ";;" splits to an empty array because trailing empty
				// parts are removed, so it gives "unknown".
				String[] parts = firmwareVersion.split(";");
				installedVersion = parts.length == 0 ? getString(R.string.unknown) : parts[0];
			}

			if (versionText != null) {
				versionText.setText(String.format(getString(R.string.firmware_version_format_string), installedVersion));
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start, so returning to this screen refreshes the data and checks for
		// updates again.
		refreshDeviceInfo();
		checkFirmwareUpdate();
	}

    /**
     * Missing data shows a dialog whose close button finishes with result 2. A name that fails the
     * code check shows "up to date" without asking the server. Otherwise the server is queried
     * with the first two characters of the name.
     */
    private void checkFirmwareUpdate() {
		if (!isDestroyed() && isDeviceInfoMissing()) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.error_title_no_device_data)
				.setMessage(R.string.error_message_no_device_data)
				.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishWithResult(2);
					}
				})
				.show();
		} else if (!isSupportedDeviceName(deviceName)) {
			showUpToDate();
		} else {
			new FirmwareCheckTask(deviceName.substring(0, 2), installedVersion).execute();
		}
	}

	private boolean isSupportedDeviceName(String deviceName) {
		return isDeviceCodeValid(deviceName);
	}

	private boolean isDeviceCodeValid(String deviceName) {
		// Needs at least 7 characters, with "14" at indices 4 and 5. For example, "ABCD14E" passes
		// and is queried as device "AB".
		return deviceName != null
				&& deviceName.length() > 6
				&& deviceName.substring(4, 6).equals("14");
	}

	private void showUpToDate() {
		statusText.setText(R.string.firmware_up_to_date);
		updateButton.setVisibility(View.INVISIBLE);
	}

    /**
     * Yields null on any I/O or JSON failure, and true or false otherwise. onPostExecute runs on
     * the main thread, where updateUrl is read.
     */
    private class FirmwareCheckTask extends AsyncTask<Void, Void, Boolean> {
        private final String currentVersion;
        private final String deviceCode;

        public FirmwareCheckTask(String deviceCode, String currentVersion) {
            this.deviceCode = deviceCode;
            this.currentVersion = currentVersion;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            Boolean updateAvailable = null;

            BufferedReader in = null;
            try {
                URL url = new URL(String.format("https://www.firmware-server.example/heat/api/getFirmware?device=%s&version=%s", deviceCode, currentVersion));
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                // Both connecting and reading give up after 5 seconds and raise an IOException,
                // which leads to the communication-error path.
                connection.setReadTimeout(5000);
                connection.setConnectTimeout(5000);
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                // Only the first line of the response is parsed as JSON.
                String response = in.readLine();
                Log.d(TAG, response);

                JSONObject jsonObject = new JSONObject(response);
                // A missing status or code makes getString throw, so the result is null; the
                // update entry is optional.
                String status = jsonObject.getString("status");
                String code = jsonObject.getString("code");
                updateUrl = jsonObject.optString("update");

                // true only when status is "ok" and code is "OK_UPDATE_AVAILABLE" together.
                updateAvailable = "ok".equals(status) && "OK_UPDATE_AVAILABLE".equals(code);
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Could not get firmware information from server.\n" + e.getMessage(), e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) { /* Ignore */ }
                }
            }

            return updateAvailable;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onFirmwareCheckResult(result);
        }

        protected void onFirmwareCheckResult(Boolean updateAvailable) {
            // A null result shows the error text and dialog and leaves the button as it was.
            if (updateAvailable == null) {
                statusText.setText(R.string.error_title_communication_error);
                showCommunicationError();
            } else {
                updateButton.setVisibility(updateAvailable ? View.VISIBLE : View.INVISIBLE);
                statusText.setText(updateAvailable ? R.string.firmware_update_available : R.string.firmware_up_to_date);

                if (updateAvailable) {
                    latestVersion = extractVersion(updateUrl);
                }
            }
        }

        /**
         * Takes the text between the last '_' and the last ".hex". "pack_2.1.0.hex" gives "2.1.0";
         * if either marker is absent, null is returned.
         */
        private String extractVersion(String updateUrl) {
            String version = null;

            int startIndex = updateUrl.lastIndexOf("_");
            int endIndex = updateUrl.lastIndexOf(".hex");
            if (startIndex != -1 && endIndex != -1) {
                version = updateUrl.substring(startIndex + 1, endIndex);
            }

            return version;
        }

    }

	private void showCommunicationError() {
		if (isDestroyed()) {
			return;
		}

		new AlertDialog.Builder(this)
				.setTitle(R.string.error_title_communication_error)
				.setMessage(R.string.error_message_communication_error)
				.setNeutralButton(R.string.close, null)
				.show();
	}

	private boolean isDeviceInfoMissing() {
		// True when the name or the installed version is null or empty, which is always the case
		// before any data has been stored.
		return deviceName == null || deviceName.isEmpty()
				|| installedVersion == null || installedVersion.isEmpty();
	}

    @Override
    protected void onPause() {
        super.onPause();
        // The progress dialog is dismissed on pause; the next status update reopens it.
        MainActivity.setCurrentActivity(null);

        a.a.a.a.e.b(this, dfuListener);
        dismissProgressDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.setCurrentActivity(this);

        a.a.a.a.e.a(this, dfuListener);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Frees the bitmap that refreshDeviceInfo loaded into the image view.
		BitmapLoader.recycleBitmap(batteryImage);
	}

	private boolean isDfuServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Compares the class name of every running service with DfuService and stops at the first
		// match.
		for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (DfuService.class.getName().equals(serviceInfo.service.getClassName())) {
				Log.d(TAG, "isDfuServiceRunning(): true");
				return true;
			}
		}
		Log.d(TAG, "isDfuServiceRunning(): false");
		return false;
	}

	private boolean needsDfuMode() {
		// "2.0.3" gives "203", so this returns true; "1.4" gives "14", so it returns false.
		return !extractDigits(installedVersion).startsWith("1");
	}

	private String extractDigits(String version) {
		// Removes every run of non-digits, so "v1.4-b" becomes "14".
		return version.replaceAll("\\D+", "");
	}

	/**
	 * Downloads one URL to a temp file. A partial wake lock is held from onPreExecute until the
	 * task finishes or is cancelled.
	 */
	private class FirmwareDownloadTask extends AsyncTask<String, Integer, File> {
		private final ProgressDialog downloadDialog;
		private Context context;
		private WakeLock wakeLock;

		public FirmwareDownloadTask(Context context) {
			this.context = context;

			// The dialog is built in the constructor, so the task must be created on the main
			// thread.
			downloadDialog = new ProgressDialog(context);
			downloadDialog.setMessage(getString(R.string.message_downloading));
			downloadDialog.setIndeterminate(true);
			downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadDialog.setCancelable(false);
			downloadDialog.setCanceledOnTouchOutside(false);

			downloadDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Setting cancelled also blocks any later startDfuService.
							// cancel(true) routes the result to onCancelled instead of
							// onPostExecute.
							cancelled = true;
							cancel(true);
							downloadDialog.dismiss();
						}
					});
		}

		@Override
		protected void onPreExecute() {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ProductDetailActivity.class.getName());
			wakeLock.acquire();

			downloadDialog.show();
		}

		@Override
		protected File doInBackground(String... filePaths) {
			// Exactly one URL is required; anything else throws on the worker thread.
			if (filePaths == null || filePaths.length != 1) {
				throw new IllegalArgumentException("DownloadFileTask requires exactly one URL");
			}

			HttpURLConnection connection = null;
			InputStream input = null;
			OutputStream output = null;
			File outputFile = null;
			try {
                URL url = new URL(filePaths[0]);
                connection = (HttpURLConnection)url.openConnection();
                connection.connect();

				// A non-200 response returns null, which leads to the communication-error dialog.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}

				// This is -1 when the server sends no length, so progress is skipped in that case.
				int fileLength = connection.getContentLength();
				input = connection.getInputStream();
				// The file gets the ".hex" suffix that the DFU starter is given.
				outputFile = File.createTempFile("device-firmware", ".hex");
				output = new FileOutputStream(outputFile);

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// Cancellation is checked after each chunk of up to 4096 bytes, so it stops
					// within one read.
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					if (fileLength > 0) // only if total length is known
						publishProgress((int) (total / fileLength));
					output.write(data, 0, count);
				}
				Log.d(TAG, "Successfully downloaded file " + outputFile.getAbsolutePath());
			} catch (IOException e) {
                // Any I/O failure returns null; the finally block still closes the streams and
                // disconnects.
                outputFile = null;
				Log.e(TAG, "Error downloading file.", e);
			} finally {
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException ignored) {
				}

				if (connection != null) {
					connection.disconnect();
				}
			}

			return outputFile;
		}

		@Override
		protected void onPostExecute(File result) {
            onDownloadFinished(result);
		}

		@Override
		protected void onCancelled(File result) {
			// Only the wake lock needs releasing here; the cancel button has already dismissed the
			// dialog.
			wakeLock.release();
		}

        protected void onDownloadFinished(File result) {
            // The wake lock is released before any UI work. A null result covers non-200
            // responses, cancellation and I/O errors alike.
            wakeLock.release();
			if (downloadDialog != null && downloadDialog.isShowing()) {
				downloadDialog.dismiss();
			}

			if (result == null) {
				showCommunicationError();
			} else {
				onFirmwareDownloaded(result);
			}
        }

    }

}
