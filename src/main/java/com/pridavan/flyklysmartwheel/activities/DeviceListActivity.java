/*
 * Shown as a dialog-style screen, this activity lets the user pick a Bluetooth device and connect
 * through a bound BluetoothService. Once the bind completes, paired devices whose names start with
 * the required prefix fill one list. Discovery results arrive as broadcasts and fill a second
 * list. A click validates the address, stores it in Commander and asks the service to connect. The
 * DEVICE_CONNECTED or DEVICE_NOT_CONNECTED broadcast then either returns the address and name to
 * the caller or shows a failure toast. The service reference, the adapters and the chosen device
 * are shared between the click listener, the receiver and the timer.
 */
package com.pridavan.flyklysmartwheel.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.flyklysmartwheel.R;
import com.pridavan.flyklysmartwheel.customgui.DevicesAdapter;

import it.zalvanex.bikeplus.bluetooth.BluetoothService;
import it.zalvanex.bikeplus.bluetooth.BluetoothServiceInterface;
import it.zalvanex.bikeplus.bluetooth.BluetoothSimpleDevice;
import it.zalvanex.bikeplus.bluetooth.protocol.Commander;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.activity.RoboActivity;

/**
 * This Activity appears as a dialog. It lists any paired devices and devices
 * detected in the area after discovery. When a device is chosen by the user,
 * the MAC address of the device is sent back to the parent Activity in the
 * result Intent.
 */
public class DeviceListActivity extends RoboActivity {

	private final static String TAG = "DeviceListActivity";

	/**
	 * Extra keys exposed for callers; the result intent built in closeScanActivityWithSuccess puts
	 * its values under the literal keys "address" and "name".
	 */
	public static String EXTRA_DEVICE_CONNECTED_ADDRESS = "device_address";
	public static String EXTRA_DEVICE_CONNECTED_NAME = "device_name";

	// Member fields
	private BluetoothServiceInterface mService;
	/**
	 * Kept so the same intent is used for bindService; unbinding relies on conn alone.
	 */
	private Intent serviceIntent;
	/**
	 * A single field holds whichever progress dialog was shown last, so showing a new one replaces
	 * the reference and dismissDialog only affects the latest.
	 */
	private ProgressDialog dialog;
	/**
	 * One receiver instance is registered for all six actions and unregistered once in onDestroy.
	 */
	private ServiceReceiver mReceiver;

	/**
	 * Devices already paired with the phone, plus a placeholder entry when none match the name
	 * prefix.
	 */
	private DevicesAdapter mAlreadyAuthDevicesArrayAdapter;

	/**
	 * Devices found by the current discovery run; cleared before each scan.
	 */
	private DevicesAdapter mOtherDevicesArrayAdapter;

	// UI elements
	ListView pairedDevicesList = null;

	ListView othersDevicesList = null;

	TextView pairedTitleLbl = null;

	TextView othersTitleLbl = null;

	Button cancelBtn = null;

	Button scanBtn = null;

	LinearLayout containerLists = null;

	/**
	 * Guards onDestroy so unbind and unregister run once, and only if onCreate reached the bind.
	 */
	private boolean serviceBinded = false;

	/**
	 * Set by the item click and read later when DEVICE_CONNECTED arrives, to report which device
	 * was connected.
	 */
	private BluetoothSimpleDevice deviceWhichTryToConnectTo = null;

	/**
	 * mService stays null until onServiceConnected runs, so the paired list is filled only after
	 * the asynchronous bind completes.
	 */
	ServiceConnection conn = new ServiceConnection() {
		public synchronized void onServiceConnected(
				ComponentName name, IBinder service) {

			mService = ((BluetoothServiceInterface) service);

			// Retrieve paired devices
			retrievePairedDevices();

		}

		public synchronized void onServiceDisconnected(
				ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup the window
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_device_list);

		// Uses the same device-list layout as the custom title feature value.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_device_list);

		// Find UI elements
		pairedDevicesList = (ListView) findViewById(R.id.devicelist_paireddevices_list);
		othersDevicesList = (ListView) findViewById(R.id.devicelist_otherdevices_list);

		pairedTitleLbl = (TextView) findViewById(R.id.devicelist_pairedtitle_label);
		othersTitleLbl = (TextView) findViewById(R.id.devicelist_othertitle_label);

		cancelBtn = (Button) findViewById(R.id.devicelist_cancel_btn);
		scanBtn = (Button) findViewById(R.id.devicelist_scan_btn);

		containerLists = (LinearLayout) findViewById(R.id.devicelist_container_lists_layout);

		// Set the font of texts
		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/HouschkaPro-Medium.otf");
		pairedTitleLbl.setTypeface(face);
		othersTitleLbl.setTypeface(face);
		cancelBtn.setTypeface(face);

		scanBtn.setTypeface(face);

		// The discovered-devices list and its title are visible from the start; the scan button
		// sets them visible again before each run.
		othersDevicesList.setVisibility(View.VISIBLE);
		othersTitleLbl.setVisibility(View.VISIBLE);

		scanBtn.setOnClickListener(new View.OnClickListener() {

			// Request discover from BluetoothService
			@Override
			public void onClick(View v) {

				othersDevicesList.setVisibility(View.VISIBLE);
				othersTitleLbl.setVisibility(View.VISIBLE);

				// Clearing before startDiscovery keeps a repeated scan from listing the same
				// device twice.
				mOtherDevicesArrayAdapter.clear();

				mService.startDiscovery();
			}
		});

		// Cancel button -> Dismiss this dialog!
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Resets the service state before closing, so an abandoned selection does not
				// leave it mid-discovery or mid-connection.
				mService.resetServiceStatus();
				finish();
			}
		});

		// Initialize array adapters. One for already paired devices and
		// one for newly discovered devices
		mAlreadyAuthDevicesArrayAdapter = new DevicesAdapter(this,
				new ArrayList<BluetoothSimpleDevice>());

		mOtherDevicesArrayAdapter = new DevicesAdapter(this,
				new ArrayList<BluetoothSimpleDevice>());

		// Instance handler for all pressed item of list!
		ClickedOnDeviceItemListener clickedOnDeviceItemListener = new ClickedOnDeviceItemListener();

		// Set up the ListView for paired devices
		pairedDevicesList.setAdapter(mAlreadyAuthDevicesArrayAdapter);
		pairedDevicesList.setOnItemClickListener(clickedOnDeviceItemListener);

		// Set up the ListView for newly discovered devices
		othersDevicesList.setAdapter(mOtherDevicesArrayAdapter);
		othersDevicesList.setOnItemClickListener(clickedOnDeviceItemListener);

		// Bind Bluetooth service to send commands!
		serviceIntent = new Intent(this.getApplicationContext(),
				BluetoothService.class);
		bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
		// The flag is set right after bindService is called, without waiting for
		// onServiceConnected.
		serviceBinded = true;

		// Register for broadcasts when a device is discovered
		mReceiver = new ServiceReceiver();
		// Action strings are plain literals, so they must match exactly what BluetoothService
		// broadcasts.
		IntentFilter filter = new IntentFilter("DEVICE_FOUND");
		registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery begins
		filter = new IntentFilter("BEGIN_SCAN");
		registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery finish
		filter = new IntentFilter("END_SCAN");
		registerReceiver(mReceiver, filter);

		// Register for broadcasts when connection to a device has succeed
		filter = new IntentFilter("DEVICE_CONNECTED");
		registerReceiver(mReceiver, filter);

		// Register for broadcasts when connection to a device has failed
		filter = new IntentFilter(
				"DEVICE_NOT_CONNECTED");
		registerReceiver(mReceiver, filter);
		
		// Register for broadcasts when a device is disconnected
		filter = new IntentFilter(
				"DEVICE_DISCONNECTED");
		registerReceiver(mReceiver, filter);
		
		//Clear the array of visible devices
		mOtherDevicesArrayAdapter.clear();
		
		// Runs once on a Timer thread after 200 ms and starts discovery only when the paired list
		// has more than one entry. With a single matching paired device, or none (only the
		// placeholder, count 1), no automatic scan happens. It also relies on the bind having
		// completed by then.
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){
		    @Override
		    public void run(){
		    	
		    	if(mAlreadyAuthDevicesArrayAdapter.getCount() > 1) {
		    	
			    	//Start discovery automaticaly
					mService.startDiscovery();
		    	}
		}}, 200);
	}

	/**
	 * Send back a result to caller with name and address of device
	 * */
	
	public void closeScanActivityWithSuccess(String address, String name) {
		
		// Stop discovery and close this activity!
		mService.stopDiscovery();

		// Create the result Intent and include the MAC address
		Intent i = new Intent();
		// Colons are stripped from the address before returning it, so "00:11:22:AA:BB:CC" becomes
		// "001122AABBCC".
		i.putExtra("address",
				address.replace(":", ""));
		// RESULT_FIRST_USER signals a successful connection to the caller; other exits such as
		// cancel or back set no result here.
		i.putExtra("name", name);

		// Set result and finish this Activity!
		setResult(Activity.RESULT_FIRST_USER, i);

		//Close this activity with success of device connection!
		DeviceListActivity.this.finish();
	}
	
	/**
	 * Leaves the activity open after a failed connection, so the user can pick another device;
	 * discovery is stopped and the service reset first.
	 */
	public void closeScanActivityOnFailure() {

		// Stop discovery and reset the service
		mService.stopDiscovery();
		mService.resetServiceStatus();
		
		Toast mToast = Toast.makeText(
				getApplicationContext(),
				getResources()
						.getString(
								R.string.devicelist_connectionfailedmessage_dialog),
				Toast.LENGTH_SHORT);
		// The 100, 100 offsets shift the toast from its gravity position.
		mToast.setGravity(Gravity.FILL_HORIZONTAL, 100, 100);
		mToast.show();
	}

	/**
	 * When isSearchProgress is true, pText is ignored and the fixed scan message is shown with a
	 * Cancel button. Otherwise a non-cancelable indeterminate spinner shows pText. Both are built
	 * inside runOnUiThread, so it can be called from any thread.
	 */
	private void showProgressDialog(final String pText, final boolean isSearchProgress) {

		Log.d(TAG, "showProgressDialog with text: " + pText);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (isSearchProgress) {

					dialog = new ProgressDialog(DeviceListActivity.this);
					dialog.setMessage(getString(R.string.devicelist_scaninprogress_message));
					dialog.setCancelable(false);
					
					// Cancel stops discovery, resets the service state and closes the dialog,
					// since the dialog itself cannot be dismissed with back.
					dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel",
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {

									mService.stopDiscovery();
									mService.resetServiceStatus();
									
									dismissDialog();
								}
							});
					dialog.show();

				}

				else {
					
					dialog = ProgressDialog.show(DeviceListActivity.this, "", pText, true);
				}
			}
		});
	}

	/**
	 * Only cancels when the dialog is actually showing, so repeated END_SCAN or connection
	 * broadcasts do nothing harmful after the first.
	 */
	private void dismissDialog() {

		if (dialog != null && dialog.isShowing()) {

			Log.d(TAG, "dismissDialog");

			dialog.cancel();
		}
	}

	/**
	 * This method takes paired devices stored into mService.
	 */
	private void retrievePairedDevices() {

		// Other paired Bluetooth devices are dropped here. Only names starting with the fixed
		// prefix are added, and the list is then sorted.
		Set<BluetoothDevice> pairedDevices = mService.getPairedDevices();

		// If there are paired devices, add each one to the ArrayAdapter
		// Keep only PridaVan devices and not other paired bt devices!
		int bikePlusPairedDevices = 0;
		
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {

				if ((device.getName() != null) && (device.getName().startsWith("PridaVan"))) {

					mAlreadyAuthDevicesArrayAdapter
							.add(new BluetoothSimpleDevice(device.getName(),
									device.getAddress(), false));
					bikePlusPairedDevices++;
				}
			}

			// Sort the device list!
			mAlreadyAuthDevicesArrayAdapter.sort();
		}

		// With no match, the placeholder has an empty address, which fails the address pattern on
		// click and so cannot start a connection.
		if (bikePlusPairedDevices == 0) {
			mAlreadyAuthDevicesArrayAdapter.add(new BluetoothSimpleDevice(
					getResources().getString(
							R.string.devicelist_noauthdevicefound_message), "",
					false));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Discovery is stopped before unbinding because mService is unusable afterwards; the null
		// check covers a destroy before the bind completed.
		if (serviceBinded) {
			// Make sure we're not doing discovery anymore
			if (mService != null) {
				mService.stopDiscovery();
			}

			if (conn != null) {
				unbindService(conn);
			}

			if (mReceiver != null) {
				unregisterReceiver(mReceiver);
			}

			serviceBinded = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Leaving the screen for any reason ends it, so returning requires launching it again and
		// rebinding the service.
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns back!
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		// Back is passed to the default handling and then resets the service state. Other keys
		// return false without calling super.
		boolean ret = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Return to connection screen!
			super.onKeyDown(keyCode, ev);

			mService.resetServiceStatus();

			ret = true;
		}
		return ret;
	}

	private class ServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Each action is tested with its own if, so a broadcast is matched against every
			// branch; only one can equal it.
			String action = intent.getAction();
			Log.d(TAG, "action: " + action);

			// When discovery finds a device
			if (action.equals("DEVICE_FOUND")) {

				String deviceName = intent
						.getStringExtra("EXTRA_DEVICE_NAME");
				String deviceAddress = intent
						.getStringExtra("EXTRA_DEVICE_ADDRESS");
				boolean isBonded = intent.getBooleanExtra(
						"EXTRA_DEVICE_BONDED", false);

				// Update the list with device alteady bonded!
				if (isBonded) {

					Log.d(TAG, "Paired device found: " + deviceName + " / "
							+ deviceAddress);

					// A paired device found in range only updates an entry already in the list;
					// paired addresses absent from it are not added.
					if ((deviceName != null)
							&& (deviceName.startsWith("PridaVan"))) {

						// Check if we already have a device in visibility
						// list!
						for (int i = 0; i < mAlreadyAuthDevicesArrayAdapter
								.getCount(); i++) {

							BluetoothSimpleDevice targetDevice = mAlreadyAuthDevicesArrayAdapter.getItem(i);

							// Addresses are compared ignoring case. The matching entry is marked
							// visible, renamed, then removed and re-added, so the adapter notices
							// the change before sorting.
							if (targetDevice.macAddress
									.equalsIgnoreCase(deviceAddress)) {

								// The devices is present: Remove and add!
								targetDevice.isVisibleInBluetoothRange = true;
								targetDevice.name = deviceName;

								mAlreadyAuthDevicesArrayAdapter
										.remove(targetDevice);
								mAlreadyAuthDevicesArrayAdapter
										.add(targetDevice);

								break;
							}
						}
					}

					mAlreadyAuthDevicesArrayAdapter.sort();
				}

				// Update the list with un-connected devices
				else {

					Log.d(TAG, "New device found: " + deviceName + " / "
							+ deviceAddress);

					// Unnamed devices are listed as "No name" whatever they are, while named ones
					// are kept only with the required prefix.
					if (deviceName == null) {
						mOtherDevicesArrayAdapter.add(new BluetoothSimpleDevice(
								"No name", deviceAddress, true));
					}

					else if ((deviceName != null)
							&& (deviceName.startsWith("PridaVan"))) {

						mOtherDevicesArrayAdapter
								.add(new BluetoothSimpleDevice(deviceName,
										deviceAddress, true));
					}

					mOtherDevicesArrayAdapter.sort();
				}
			}

			// Scanning has begin
			if (action.equals("BEGIN_SCAN")) {

				showProgressDialog(
						getResources().getString(
								R.string.devicelist_scaninprogress_message),
						true);

				// The button label changes while scanning, but its click handler still clears the
				// list and calls startDiscovery.
				scanBtn.setText(getResources().getString(
						R.string.devicelist_scan_button_stop_message));
			}

			// Scanning has finished!
			if (action.equals("END_SCAN")) {

				dismissDialog();

				scanBtn.setText(getResources().getString(
						R.string.devicelist_scan_button));

				// If we didn't find any device near us, display a dummy
				// one saying no devices found!
				if (mOtherDevicesArrayAdapter.getCount() == 0) {

					// A placeholder with an empty address is added when nothing was found, so the
					// list is never blank after a scan.
					mOtherDevicesArrayAdapter.add(new BluetoothSimpleDevice(
							getResources().getString(
									R.string.devicelist_nodevicefound_message),
							"", false));
				}

				// Emulate the repainting!
				containerLists.invalidate();
			}

			// Connection has succeeded!
			if (action.equals("DEVICE_CONNECTED")) {

				dismissDialog();

				// Falls back to empty address and name when no device was clicked, so the caller
				// may receive an empty result.
				closeScanActivityWithSuccess(
						deviceWhichTryToConnectTo != null ? deviceWhichTryToConnectTo.macAddress: "",
						deviceWhichTryToConnectTo != null ? deviceWhichTryToConnectTo.name : ""
					);
			}

			// Connection has failed!
			if (action.equals("DEVICE_NOT_CONNECTED")) {

				dismissDialog();
				// The connecting spinner is closed first, then discovery is stopped, the service
				// reset and a failure toast shown.
				closeScanActivityOnFailure();
			}
			
			// Device is disconnected: nothing to do
			if (action.equals("DEVICE_DISCONNECTED")) {
			
				
			}
		}
	}

	/**
	 * Child class to handle clicking of single items selecting from adapding.
	 */
	private class ClickedOnDeviceItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> av, View v, int position,
				long id) {

			Log.d(TAG,
					"Stato del servizio bluetooth: "
							+ mService.getServiceStatus());

			Log.d("Clicked on", "AdapterView: '" + av + "', View: v: '" + v
					+ ", arg2: " + position + ", arg3 " + id);

			// Check if we clicked from the "paired device" or from the "open"
			// one.
			if (av == othersDevicesList) {

				// The list view that fired the click decides which adapter the position refers to.
				deviceWhichTryToConnectTo = mOtherDevicesArrayAdapter
						.getItem(position);

			}

			// If we clicked into the already connected device list
			else {

				deviceWhichTryToConnectTo = mAlreadyAuthDevicesArrayAdapter
						.getItem(position);
			}

			// Assure to have only a valid mac address!
			if (!deviceWhichTryToConnectTo.macAddress
					.matches("^([0-9A-F]{2}[:-]){5}([0-9A-F]{2})$")) {

				// Reached when the address fails the six uppercase pairs pattern, e.g. placeholder
				// entries with an empty address or "00:11:22:aa:bb:cc" written in lower case.
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.devicelist_notvalidbtdevice_error),
						Toast.LENGTH_SHORT).show();
			}

			else {

				// Assure to not contact not valid device!
				if (!deviceWhichTryToConnectTo.name
						.equalsIgnoreCase(getString(R.string.devicelist_noauthdevicefound_message)) || !deviceWhichTryToConnectTo.name
						.equalsIgnoreCase(getString(R.string.devicelist_nodevicefound_message))) {

					// Set the commander adress for next connection!
					Commander.MAC_ADDRESS = deviceWhichTryToConnectTo.macAddress;

					// The address goes into Commander.MAC_ADDRESS just before this. The spinner
					// cannot be cancelled and stays until a DEVICE_CONNECTED or
					// DEVICE_NOT_CONNECTED broadcast dismisses it.
					showProgressDialog(getResources().getString(
							R.string.devicelist_connectionmessage_progressbar),
							false);

					// Start connection with bonded device!
					mService.connectDevice(
							deviceWhichTryToConnectTo.macAddress,
							deviceWhichTryToConnectTo.name);
				}

			}

		}
	}
}
