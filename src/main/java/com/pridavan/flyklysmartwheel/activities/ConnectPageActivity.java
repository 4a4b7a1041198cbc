/*
 * Runs the start screen for a bike: it binds the Bluetooth service, connects to or disconnects
 * from a bike, and then authenticates it or registers it before it opens the dashboard. A connect
 * tap turns Bluetooth on or asks the service to connect. A chosen device sets the shared status to
 * CHECK_REGISTERED_FIRMWARE_SIDE, and from then on each dataReceivedNotification call moves that
 * status forward. The values it reads are the faults2 flags and the command feedback in DataModel.
 * Registered bikes get their PIN from local preferences or from the PIN page. New bikes go through
 * the registration page, a PIN write, a name write, a web server save and a final confirm from the
 * bike. The static BikePlusModel.mService and BikePlusModel.actualAuthenticationProcessStatus are
 * shared with the rest of the app, and each step arms a Timer that fails it if the status has not
 * moved on.
 */
package com.pridavan.flyklysmartwheel.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.pridavan.flyklysmartwheel.R;
import com.pelvano.utilities.ReachabilityTest;
import com.pelvano.utilities.Utils;

import it.zalvanex.bikeplus.bluetooth.BluetoothConstants;
import it.zalvanex.bikeplus.bluetooth.BluetoothService;
import it.zalvanex.bikeplus.bluetooth.BluetoothServiceInterface;
import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.model.BikePlusApplication;
import it.zalvanex.bikeplus.model.BikePlusModel;
import it.zalvanex.bikeplus.model.Bikes;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.enumeratives.AuthenticationProcessStatus;

import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

/**
 * The String fields hold the bike being authenticated. The device picker sets name and address,
 * either dialog sets the PIN, and the registration page sets the bike name and email. Later steps
 * of dataReceivedNotification and bikeAuthenticated read them, so they must stay set across the
 * separate callbacks.
 */
public class ConnectPageActivity extends BaseActivity implements Observer {
    private static final String TAG = "ConnectPageActivity";
    /**
     * Gates only some of the debug logs; many Log.d calls in the class run whatever its value.
     */
    private static final boolean D = true;
    /**
     * Taps needed before demo mode turns on. With the counter starting at 0, taps one to five only
     * raise it to 5, and the sixth tap enables demo mode.
     */
    private static final int TOTAL_TIMES_NUMBER_TO_ENABLE_DEMO_MODE = 5;
    /**
     * Static, so taps add up across every instance of this screen for the life of the process, not
     * just the current one.
     */
    private static int enableDemoModeClickedTimes = 0;

    /**
     * A new receiver is created on every onStart, and onStop unregisters it.
     */
    protected ServiceReceiver mServiceReceiver;

    /**
     * These start as empty strings rather than null, so bikeAuthenticated can call isEmpty on
     * registrationBikeName when no registration took place.
     */
    private String deviceName = "";
    private String deviceAddress = "";
    private String devicePin = "";
    private String registrationBikeName = "";
    private String registrationEmailAddress = "";

    /**
     * Set by the first back press and cleared again by a background thread after 2000 ms (see
     * onKeyDown).
     */
    private boolean firstTimeBackPressed = false;
    /**
     * True from the bindService call in onStart until onDestroy unbinds.
     */
    private boolean ServiceBounded = false;

    protected Intent serviceIntent;
    /**
     * Written by ServiceReceiver on each broadcast; it holds the last action received.
     */
    private String action = null;

    // Intent request codes
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request codes that select the branch in onActivityResult. REQUEST_ENABLE_BT is shared by the
     * system enable dialog and by a result code for a chosen device.
     */
    private static final int PINREQUESTDIALOG_REQUEST_CODE = 465378;
    private static final int REGISTRATION_REQUEST_CODE = 4765;
    private static final int BLUETOOTH = 0;

    /**
     * The view fields are filled by view injection. onCreate touches them only after
     * setContentView has run.
     */
    @InjectView(R.id.connectpage_connect_btn_layout)
    FrameLayout connectButtonLayout = null;

    @InjectView(R.id.connectpage_btn_lbl)
    TextView connectButtonLbl = null;

    @InjectView(R.id.connectpage_logo_img)
    ImageView logoImg = null;

    @InjectView(R.id.connectpage_debug_enabler_btn)
    Button debugEnablerButton = null;

    @InjectView(R.id.connectpage_included_progresslayout)
    RelativeLayout progressLayout = null;

    /**
     * Publishes the bound service in the static BikePlusModel.mService, so every screen reads the
     * same instance. It hands the service hRefresh and asks for its status right away.
     * Disconnection sets the field back to null, which is why callers check mService before they
     * use it.
     */
    ServiceConnection conn = new ServiceConnection() {
        // Both callbacks are synchronized on this anonymous connection object, so a connect and a
        // disconnect cannot interleave their writes to mService.
        public synchronized void onServiceConnected(ComponentName className, IBinder service) {
            BikePlusModel.mService = (BluetoothServiceInterface) service;
            BikePlusModel.mService.setView(hRefresh);
            BikePlusModel.mService.getServiceStatus();
        }

        public synchronized void onServiceDisconnected(ComponentName className) {
            BikePlusModel.mService = null;
        }
    };


    @SuppressLint("HandlerLeak")
    final Handler hRefresh = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    return;
            }
        }

    };

    /**
     * Hides the progress overlay and sets up the connect button with its own touch handling. It
     * also wires the demo-mode button and schedules a fade-in for the button 2 s after creation.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);
        setContentView(R.layout.activity_connect);

        progressLayout.setVisibility(View.GONE);
        analyticsScreenName = "ConnectPage";

        connectButtonLbl.setTypeface(mediumFace);
        // Layout and label start fully transparent so the FadeIn scheduled below has something to
        // animate from.
        connectButtonLayout.setAlpha(0);
        connectButtonLbl.setAlpha(0);

        // A touch listener is used rather than a click listener. ACTION_DOWN darkens the label as
        // press feedback. ACTION_UP puts back the colour that fits the current connection state
        // and calls connectButtonClick only if the finger lifts inside the button, so dragging off
        // the button cancels the tap. Returning true keeps the whole gesture in this listener.
        connectButtonLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    connectButtonLbl.setTextColor(Color.BLACK);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (BikePlusModel.mService != null && (BikePlusModel.mService.getServiceStatus() == BluetoothConstants.STATUS_CONNECTED || BikePlusModel.mService.getServiceStatus() == BluetoothConstants.STATUS_TRANSFER_DATA)) {
                        connectButtonLbl.setTextColor(getResources().getColor(R.color.pridavan_disconnect_btn));
                    } else {
                        connectButtonLbl.setTextColor(getResources().getColor(R.color.pridavan_battery_light_blue));

                    }

                    if (Utils.isPointInsideView(event.getX(), event.getY(), connectButtonLayout)) {
                        connectButtonClick(connectButtonLayout);
                    }
                }
                return true;
            }
        });

        analyticsScreenName = "ConnectPage";

        // SET UP APP
        BluetoothService.setMainActivity(this);
        BluetoothService.setChooseDeviceActivityClass(DeviceListActivity.class);

        debugEnablerButton.setEnabled(true);

        // Each tap counts toward demo mode through enableDemoMode; nothing else happens on a
        // single tap.
        debugEnablerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableDemoMode(debugEnablerButton);
            }
        });

        // TimerTask runs on the timer's own thread, so the animation is posted back with
        // runOnUiThread. Both views fade in over 1000 ms once the 2000 ms delay has passed.
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        YoYo.with(Techniques.FadeIn).duration(1000).playOn(connectButtonLayout);
                        YoYo.with(Techniques.FadeIn).duration(1000).playOn(connectButtonLbl);
                    }
                });
            }
        }, 2000);
    }

    /**
     * Registers the broadcast receiver, binds the service once per instance and starts the spice
     * manager. Each of the seven filters registers the same receiver instance, and a single
     * unregisterReceiver call in onStop removes all of them.
     */
    public void onStart() {
        super.onStart();
        Log.d("StartPage", "ON START");

        mServiceReceiver = new ServiceReceiver();

        IntentFilter filter1 = new IntentFilter(
                "BLUETOOTH_ON");
        registerReceiver(mServiceReceiver, filter1);
        IntentFilter filter2 = new IntentFilter(
                "DEVICE_CONNECTED");
        registerReceiver(mServiceReceiver, filter2);
        IntentFilter filter3 = new IntentFilter(
                "DEVICE_DISCONNECTED");
        registerReceiver(mServiceReceiver, filter3);
        IntentFilter filter4 = new IntentFilter(
                "BLUETOOTH_OFF");
        registerReceiver(mServiceReceiver, filter4);
        IntentFilter filter5 = new IntentFilter(
                "TRANSFER_DATA_START");
        registerReceiver(mServiceReceiver, filter5);
        IntentFilter filter6 = new IntentFilter(
                "TRANSFER_DATA_STOP");
        registerReceiver(mServiceReceiver, filter6);
        IntentFilter filter7 = new IntentFilter(
                "EXTRA_DEVICE_NAME");
        registerReceiver(mServiceReceiver, filter7);

        if (ServiceBounded == false) {
            if (D) {
                Log.d("StartPage", "ON BIND");
            }
            serviceIntent = new Intent(getApplicationContext(), BluetoothService.class);
            // ServiceBounded keeps this instance to a single bind until onDestroy unbinds.
            bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
            ServiceBounded = true;
        }

        // Binding is asynchronous, so on the first start mService is usually still null here and
        // onServiceConnected asks for the status instead. This branch covers returns to the screen
        // while the service is already connected.
        if (BikePlusModel.mService != null) {
            if (D) {
                Log.d("StartPage", "mService NOT NULL");
            }
            BikePlusModel.mService.getServiceStatus();
        }

        // Started on every onStart but stopped only in onDestroy.
        BikePlusApplication.startSpiceManager((BikePlusApplication) this.getApplication());
    }

    /**
     * Broadcasts that arrive while another screen is in front are not seen here. The service
     * binding stays in place until onDestroy.
     */
    public void onStop() {
        super.onStop();
        if (D) Log.d(TAG, "ON STOP");
        unregisterReceiver(mServiceReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a device is connected or transferring: offer to disconnect
        if (BikePlusModel.mService != null && (BikePlusModel.mService.getServiceStatus() == BluetoothConstants.STATUS_CONNECTED || BikePlusModel.mService.getServiceStatus() == BluetoothConstants.STATUS_TRANSFER_DATA)) {
            connectButtonLbl.setText(R.string.connectpage_disconnect_btn);
            connectButtonLbl.setTextColor(getResources().getColor(R.color.pridavan_disconnect_btn));
        } else {
            connectButtonLbl.setText(R.string.connectpage_connect_btn);
            connectButtonLbl.setTextColor(getResources().getColor(R.color.pridavan_battery_light_blue));
        }
    }

    /**
     * Ends the whole session in order: unbind, unregister, disconnect the device, stop the spice
     * manager, destroy the model, stop the keep-alive timer and clear the command queue.
     */
    public void onDestroy() {
        super.onDestroy();
        if (D) Log.d(TAG, "ON DESTROY");
        if (ServiceBounded) {
            unbindService(conn);
            try {
                // onStop has normally unregistered the receiver already, and Android throws on a
                // second unregister, so any exception is swallowed here.
                unregisterReceiver(mServiceReceiver);
            } catch (Exception e) {
            }
            ServiceBounded = false;
        }
        // Unbinding does not trigger onServiceDisconnected, so mService is normally still set here
        // and the device can still be told to disconnect.
        if (BikePlusModel.mService != null) {
            BikePlusModel.mService.disconnectDevice();
        }
        BikePlusApplication.stopSpiceManager();
        BikePlusModel.destroyIstance();
        stopSayAppIsAliveTimer();
        Commander.clearQueue();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // Bluetooth was just turned on. If the model already reports a Bluetooth
                // connection the dashboard opens; otherwise the service is asked to connect.
                if (resultCode == Activity.RESULT_OK) {
                    BluetoothService.setMainActivity(this);
                    Log.d(TAG, "ON CONNECT CLICK");

                    if (BikePlusModel.instance().getBTState()) {
                        Log.d(TAG, "CONNECTED");
                        Intent intent = new Intent(this, DashboardPageActivity.class);

                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_enter_from_right_to_left, R.anim.slide_exit_from_right_to_left);
                    } else {
                        Log.d(TAG, "NOT CONNECTED");
                        if (BikePlusModel.mService != null) {
                            Log.d(TAG, "CONNECT");
                            BikePlusModel.mService.connectDevice();
                        }
                    }

                } else if (resultCode == Activity.RESULT_FIRST_USER) { // a device was chosen and connected
                    // Kept in fields because later steps use the address for the preference
                    // lookup, the PIN page and the stored bike, and use the name as the fallback
                    // bike name.
                    deviceName = data.getStringExtra("name");
                    deviceAddress = data.getStringExtra("address");
                    Log.d("Authentication", "[ConnectPageActivity] Connected bt device " + deviceName + "," + deviceAddress);
                    // The status is set before communication is enabled, so the first data
                    // notification goes to the firmware-side check in dataReceivedNotification.
                    BikePlusModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.CHECK_REGISTERED_FIRMWARE_SIDE;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    Commander.enableCommunication(true);

                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Every step uses the same timeout pattern. It sets
                            // actualAuthenticationProcessStatus and schedules a check that fails
                            // the step only if the status still holds that value when the timer
                            // fires. Any progress, or stopAuthenticationProcessWithMessage
                            // resetting to UNKNOWN_STATUS, disarms the check; the Timer ends once
                            // it has run.
                            t.cancel();
                            if (BikePlusModel.actualAuthenticationProcessStatus == AuthenticationProcessStatus.CHECK_REGISTERED_FIRMWARE_SIDE) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Acts only if the overlay is still showing, so no error
                                        // dialog appears once another path has already hidden it.
                                        if (progressLayout.getVisibility() == View.VISIBLE) {
                                            progressLayout.setVisibility(View.GONE);
                                            stopAuthenticationProcessWithMessage(R.string.auth_no_communication_error);
                                        }
                                    }
                                });
                            }
                        }
                    }, AuthenticationProcessStatus.TIMEOUT_CHECKING_REGISTERED_FIRMWARE_SIDE);
                }
                break;
            case REGISTRATION_REQUEST_CODE:
                // The registration page returned a name, an email and a PIN, and the PIN is
                // written to the bike first.
                if (resultCode == Activity.RESULT_OK) {
                    registrationBikeName = data.getStringExtra("name");
                    registrationEmailAddress = data.getStringExtra("email");
                    devicePin = data.getStringExtra("pin");

                    // Keep-alive is suspended and the command queue emptied before registerPin, so
                    // the PIN command is the only one queued. The same sequence is repeated before
                    // registerBikeName in dataReceivedNotification.
                    BikePlusModel.instance().setMustSendSayAppIsAlive(false);
                    Commander.clearQueue();
                    Commander.registerPin(devicePin);

                    BikePlusModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.SAVING_PIN_INTO_BIKE;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    // stopAuthenticationProcessWithMessage posts its own UI work, so it can be
                    // called straight from this timer thread.
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (BikePlusModel.actualAuthenticationProcessStatus == AuthenticationProcessStatus.SAVING_PIN_INTO_BIKE) {
                                stopAuthenticationProcessWithMessage(R.string.auth_error_during_save_pin);
                            }
                        }
                    }, AuthenticationProcessStatus.TIMEOUT_REGISTER_PIN);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    connectButtonLbl.setText(R.string.connectpage_connect_btn);
                    connectButtonLbl.setTextColor(getResources().getColor(R.color.pridavan_battery_light_blue));
                    disconnect();
                }
                break;
            case PINREQUESTDIALOG_REQUEST_CODE:
                // A PIN entered on the PIN page starts a new authentication round with that PIN.
                if (resultCode == Activity.RESULT_OK) {
                    devicePin = data.getStringExtra("pin");
                    authenticate(devicePin);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    connectButtonLbl.setText(R.string.connectpage_connect_btn);
                    connectButtonLbl.setTextColor(getResources().getColor(R.color.pridavan_battery_light_blue));
                    disconnect();

                }
                break;
        }
    }

    /**
     * Back must be pressed twice within 2000 ms to exit. A press at 0 ms shows the toast, and a
     * second press at 1500 ms calls exitApp. A second press at 2500 ms finds the flag cleared and
     * only shows the toast again. Other keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) { // BACK PRESSED
            if (this.firstTimeBackPressed == false) { // FIRST TIME
                this.firstTimeBackPressed = true;
                Toast.makeText(this.getApplicationContext(),
                        "Touch another time to exit", Toast.LENGTH_SHORT).show();
                Thread thr = new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(2000);
                            firstTimeBackPressed = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                thr.start();
            } else {
                exitApp();
                this.firstTimeBackPressed = false;
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Handles a button tap in three ways: disconnect when connected or transferring, go straight
     * to the dashboard in demo mode, or start a connection.
     */
    public void connectButtonClick(View v) {
        if (BikePlusModel.mService != null && (BikePlusModel.mService.getServiceStatus() == BluetoothConstants.STATUS_CONNECTED || BikePlusModel.mService.getServiceStatus() == BluetoothConstants.STATUS_TRANSFER_DATA)) {
            disconnect();
            connectButtonLbl.setText(R.string.connectpage_connect_btn);
            connectButtonLbl.setTextColor(getResources().getColor(R.color.pridavan_light_blue));
        } else {
            // In demo mode the dashboard opens without any Bluetooth connection or authentication.
            if (BikePlusModel.DEBUG_GUI) {
                Intent intent = new Intent(this, DashboardPageActivity.class);

                startActivity(intent);
                overridePendingTransition(R.anim.slide_enter_from_right_to_left, R.anim.slide_exit_from_right_to_left);
            } else {
                // With no Bluetooth connection reported, an adapter that is off is first turned on
                // through the system dialog, whose result arrives under REQUEST_ENABLE_BT. An
                // adapter that is already on gets a fresh model instance before the service
                // connects.
                if (!BikePlusModel.instance().getBTState()) {
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        Log.d("StartPage", "* BT NOT ENABLED, ENABLING *");
                        Intent enableIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                    } else {
                        BikePlusModel.destroyIstance();
                        if (BikePlusModel.mService != null)
                            BikePlusModel.mService.connectDevice();
                    }
                } else {
                    // The model reports a connection while the service is neither connected nor
                    // transferring. The service is stopped and the device disconnected, each in
                    // its own try so that a failure in one still lets the other run.
                    try {
                        stopService(serviceIntent);
                    } catch (Exception er) {
                        er.printStackTrace();
                    }

                    try {
                        BikePlusModel.mService.disconnectDevice();
                    } catch (Exception er) {
                        er.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Opens the dashboard only while the model reports a Bluetooth connection; otherwise it does
     * nothing.
     */
    public void goMainPage(View view) {
        if (BikePlusModel.instance().getBTState()) {
            Intent intent = new Intent(this, DashboardPageActivity.class);

            startActivity(intent);
            overridePendingTransition(R.anim.slide_enter_from_right_to_left, R.anim.slide_exit_from_right_to_left);
        }
    }

    /**
     * After the counted taps, the sixth tap turns on DEBUG_GUI and fills actualBike with fixed
     * demo values. Once DEBUG_GUI is true, later taps only reach the empty else path.
     */
    public void enableDemoMode(View view) {
        if (enableDemoModeClickedTimes < TOTAL_TIMES_NUMBER_TO_ENABLE_DEMO_MODE) {
            enableDemoModeClickedTimes++;
        } else {
            if (BikePlusModel.DEBUG_GUI == false) {
                BikePlusModel.DEBUG_GUI = true;
                BikePlusModel.actualBike = new Bikes();
                BikePlusModel.actualBike.MAC = "0006666271B5";
                BikePlusModel.actualBike.BikeName = "DEMOBike";
                BikePlusModel.actualBike.Email = "info@demo.example";
                BikePlusModel.actualBike.PIN = "9876";
                Toast.makeText(getApplicationContext(), getString(R.string.connectpage_demo_mode_enabled), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles the custom broadcasts registered in onStart. BLUETOOTH_ON, BLUETOOTH_OFF and
     * EXTRA_DEVICE_NAME are registered but match none of the branches below.
     */
    private class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (action.equals("DEVICE_CONNECTED")) {
                Log.d("ConnectPageActivity", "BroadcastReceiver: ACTION_DEVICE_CONNECTED");
                // Only DEVICE_CONNECTED acts, by starting transmission. Its errors are only logged,
                // and the other actions are only logged too.
                int result = BikePlusModel.mService.startTransmission();
                if (result == BluetoothConstants.ERROR_CONNECTION)
                    Log.d("ConnectPageActivity", "BroadcastReceiver: ERROR_CONNECTION");

                if (result == BluetoothConstants.ERROR_TRANSMISSION)
                    Log.d("ConnectPageActivity", "BroadcastReceiver: ERROR_TRANSMISSION");
            }
            if (action.equals("DEVICE_DISCONNECTED")) {
                Log.d("ConnectPageActivity", "BroadcastReceiver: ACTION_DEVICE_DISCONNECTED");
            }
            if (action.equals("TRANSFER_DATA_START")) {
                Log.d("ConnectPageActivity", "BroadcastReceiver: ACTION_TRANSFER_DATA_START");
            }
            if (action.equals("TRANSFER_DATA_STOP")) {
                Log.d("ConnectPageActivity", "BroadcastReceiver: ACTION_TRANSFER_DATA_STOP");
            }
        }
    }

    @Override
    public void dataReceivedNotification() {
        super.dataReceivedNotification();
        switch (BikePlusModel.actualAuthenticationProcessStatus) {
            case CHECK_REGISTERED_FIRMWARE_SIDE:
                // The keep-alive timer starts once the first data arrives under the firmware-side
                // check.
                startSayAppIsAliveTimer();
                // Both faults2 flags set means the bike is already registered. The same two flags
                // are the ones the name and server-registration steps wait for. The length check
                // guards the index reads. A registered bike whose MAC is in local preferences
                // authenticates with the stored PIN; otherwise the user is asked for one.
                if (DataModel.instance().getFaults2().length >= 2 && DataModel.instance().getFaults2()[0] && DataModel.instance().getFaults2()[1]) {
                    Bikes bike = new Bikes();
                    bike.MAC = deviceAddress;
                    if (bike.isAlreadySaveIntoSharedPreferences(getBaseContext())) {
                        automaticAuthentication();
                    } else {
                        manualAuthentication(false);
                    }
                } else {
                    // An unregistered bike can be registered only when it is standing still and
                    // the web server is reachable. Each of the other outcomes ends the attempt
                    // with its own message.
                    if (DataModel.instance().getBikespeed() > 0) {
                        stopAuthenticationProcessWithMessage(R.string.auth_register_not_moving);
                    } else {
                        if (BikePlusApplication.isWebServerReachable() == ReachabilityTest.ReachabilityStatus.REACHABLE) {
                            registerConnectedBike();
                        } else {
                            // Reachability is asked for again here. If that second call returns a
                            // value this switch does not list, the status stays
                            // CHECK_REGISTERED_FIRMWARE_SIDE and the next data notification runs
                            // the whole check again.
                            switch (BikePlusApplication.isWebServerReachable()) {
                                case UNKNOWN:
                                    stopAuthenticationProcessWithMessage(R.string.auth_register_unknown_server_reachability);
                                    break;
                                case UNREACHABLE:
                                    stopAuthenticationProcessWithMessage(R.string.auth_register_disconnected_network);
                                    break;
                            }
                        }
                    }
                }
                break;
            case WAITING_FOR_BIKE_AUTH_RESPONSE:
                // Feedback 0 means the bike accepted the PIN. The bike is then stored under its
                // address with the picker name, so the next connection to this address
                // authenticates automatically. Any other feedback leaves the status waiting, and
                // the timer in authenticate reopens the PIN page.
                if (DataModel.instance().getCommandFeedback2() == 0) {
                    Bikes bike = new Bikes();
                    bike.MAC = deviceAddress;
                    bike.BikeName = deviceName;
                    bike.PIN = devicePin;
                    bike.saveIntoSharedPreferences(getBaseContext());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressLayout.setVisibility(View.GONE);
                        }
                    });
                    bikeAuthenticated();
                }
                break;
            case SAVING_PIN_INTO_BIKE:
                // The bike echoes the saved PIN as a number. A PIN of "0420" parses to 420, so
                // leading zeros still match an echo of 420.
                if (DataModel.instance().getCommandFeedback2() == Integer.parseInt(devicePin)) {
                    Log.d("Registration", "Received same registering PIN into CommandFeedback2: (" + DataModel.instance().getCommandFeedback2() + " - " + devicePin + ")");

                    BikePlusModel.instance().setMustSendSayAppIsAlive(false);
                    Commander.clearQueue();
                    Commander.registerBikeName(registrationBikeName);

                    // From here the name write has TIMEOUT_REGISTER_NAME to be confirmed before
                    // the attempt fails.
                    BikePlusModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.SAVING_NAME_INTO_BIKE;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (BikePlusModel.actualAuthenticationProcessStatus == AuthenticationProcessStatus.SAVING_NAME_INTO_BIKE) {
                                stopAuthenticationProcessWithMessage(R.string.auth_error_during_save_name);
                            }
                        }
                    }, AuthenticationProcessStatus.TIMEOUT_REGISTER_NAME);
                }
                break;
            case SAVING_NAME_INTO_BIKE:
                Log.d("RegistrationTest", "cmFdb2: " + DataModel.instance().getCommandFeedback2() + ", faults2[0]: " + DataModel.instance().getFaults2()[0]);
                // Feedback 1 with faults2[0] set confirms the name write. Keep-alive sending is
                // switched back on here after being suspended for the PIN and name writes. The
                // bike is then stored locally before the server call, so a server failure still
                // leaves the local record.
                if (DataModel.instance().getCommandFeedback2() == 1 && DataModel.instance().getFaults2()[0]) {
                    // The status moves on before the server call, so further data notifications
                    // while the request is in flight no longer match this case and cannot start a
                    // second save.
                    BikePlusModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.SAVING_ON_BIKEPLUS_WEBSERVER;

                    BikePlusModel.instance().setMustSendSayAppIsAlive(true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    final Bikes bike = new Bikes();
                    bike.MAC = deviceAddress;
                    bike.BikeName = registrationBikeName;
                    bike.PIN = devicePin;
                    bike.Email = registrationEmailAddress;
                    bike.saveIntoSharedPreferences(getBaseContext());

                    // The server save, and the bike confirmation that follows it, run only outside
                    // demo mode.
                    if (BikePlusModel.DEBUG_GUI == false) {
                        WebServicesConnector.sharedWebServicesConnector().saveBike(bike, new WebServicesConnector.Callback() {
                            @Override
                            public void onSuccess() {
                                // After the server accepts the bike, the bike is told it is
                                // server-registered. It has 5 s to confirm through feedback 0 and
                                // faults2[1] (handled in the next case).
                                Commander.tellsTheBikeThatIsServerRegistered();

                                // The status is set after the command is queued and the overlay is
                                // hidden, so only the confirm case below or the timeout can
                                // follow.
                                BikePlusModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.SAVING_BIKE_REGISTERED_ON_WEBSERVER_INTO_BIKE;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressLayout.setVisibility(View.GONE);
                                    }
                                });
                                Timer t = new Timer();
                                t.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (BikePlusModel.actualAuthenticationProcessStatus == AuthenticationProcessStatus.SAVING_BIKE_REGISTERED_ON_WEBSERVER_INTO_BIKE) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    stopAuthenticationProcessWithMessage(R.string.auth_error_during_save_server_registered);
                                                }
                                            });
                                        }
                                    }
                                }, AuthenticationProcessStatus.TIMEOUT_SERVER_REGISTERED_CONFIRM);
                            }

                            @Override
                            public void onFailure() {
                                stopAuthenticationProcessWithMessage(R.string.auth_server_registration_generic_error);
                            }
                        });
                    }
                }
                break;
            case SAVING_BIKE_REGISTERED_ON_WEBSERVER_INTO_BIKE:
                if (DataModel.instance().getCommandFeedback2() == 0 && DataModel.instance().getFaults2()[1]) {
                    // AUTHENTICATED is set at once, which disarms the confirm timeout while the
                    // success dialog waits. The dashboard opens only when the user taps OK.
                    // isFinishing keeps the dialog from being shown on a screen that is closing.
                    BikePlusModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.AUTHENTICATED;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                new AlertDialog.Builder(ConnectPageActivity.this)
                                        .setTitle(R.string.auth_registration_success_title)
                                        .setMessage(R.string.auth_registration_success_message)
                                        .setNegativeButton(R.string.alertdialog_answer_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                bikeAuthenticated(true);
                                            }
                                        }).show();
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * Stops the service and disconnects the device, each in its own try so that a failure, such as
     * a null mService, still reaches finish. onDestroy then does the rest of the teardown.
     */
    private void exitApp() {
        try {
            stopService(serviceIntent);
        } catch (Exception er) {
            er.printStackTrace();
        }
        try {
            BikePlusModel.mService.disconnectDevice();
        } catch (Exception er) {
            er.printStackTrace();
        }
        finish();
    }

    /**
     * Ends the current attempt: it disconnects, then on the UI thread hides the overlay, resets
     * the label and shows the error dialog if the screen is not finishing. The status reset at the
     * end runs right away, before the posted UI work, and disarms any pending step timeout.
     */
    private void stopAuthenticationProcessWithMessage(final int stringId) {
        disconnect();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.GONE);
                if (!ConnectPageActivity.this.isFinishing()) {

                    connectButtonLbl.setText(R.string.connectpage_connect_btn);
                    connectButtonLbl.setTextColor(getResources().getColor(R.color.pridavan_battery_light_blue));
                    disconnect();

                    new AlertDialog.Builder(ConnectPageActivity.this).setTitle(R.string.auth_error_title).setMessage(stringId)
                            .setNegativeButton(R.string.alertdialog_answer_ok, null).show();
                }
            }
        });
        BikePlusModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.UNKNOWN_STATUS;
    }

    /**
     * The REGISTRATION status stops both the data handling and the firmware-check timeout from
     * acting while the registration page is open. Its result comes back under
     * REGISTRATION_REQUEST_CODE in onActivityResult.
     */
    private void registerConnectedBike() {
        BikePlusModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.REGISTRATION;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.GONE);
                Intent intent = new Intent(ConnectPageActivity.this, RegistrationPageActivity.class);

                startActivityForResult(intent, REGISTRATION_REQUEST_CODE);
                ConnectPageActivity.this.overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Opens the PIN page and returns its result under PINREQUESTDIALOG_REQUEST_CODE.
     * previousPinError is sent as the string "true" or "false", along with the bike address and
     * empty buttonString and mode extras.
     */
    private void manualAuthentication(final boolean previousPinError) {
        BikePlusModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.MANUAL_AUTHENTICATION;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.GONE);
                Intent intent = new Intent(ConnectPageActivity.this, PinRequestActivity.class);
                intent.putExtra("previousPinError", previousPinError ? "true" : "false");
                intent.putExtra("macAddress", deviceAddress);
                intent.putExtra("buttonString", "");
                intent.putExtra("mode", "");
                startActivityForResult(intent, PINREQUESTDIALOG_REQUEST_CODE);
                overridePendingTransition(R.anim.slide_enter_from_right_to_left, R.anim.slide_exit_from_right_to_left);
            }
        });
    }

    private void automaticAuthentication() {
        BikePlusModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.AUTOMATIC_AUTHENTICATION;
        Bikes bike = new Bikes();
        // The PIN comes from preferences keyed by the connected MAC. The firmware-side check has
        // already confirmed that an entry for it exists.
        bike.retrieveFromSharedPreferences(getBaseContext(), deviceAddress);
        // The stored PIN is kept in devicePin, so a successful response stores the same PIN again
        // along with the bike.
        devicePin = bike.PIN;
        authenticate(devicePin);
    }

    /**
     * The PIN is sent before the status becomes WAITING_FOR_BIKE_AUTH_RESPONSE. Only that status
     * lets the feedback case in dataReceivedNotification accept the reply.
     */
    private void authenticate(String pin) {
        Commander.sendPinForAuthentication(pin);

        BikePlusModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.WAITING_FOR_BIKE_AUTH_RESPONSE;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.VISIBLE);
            }
        });
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // If the bike does not answer within 3 s, the PIN dialog reopens with
                // previousPinError set. A wrong PIN loops here until the user cancels, and
                // cancelling disconnects (see onActivityResult).
                t.cancel();
                if (BikePlusModel.actualAuthenticationProcessStatus == AuthenticationProcessStatus.WAITING_FOR_BIKE_AUTH_RESPONSE) {
                    manualAuthentication(true);
                }
            }
        }, AuthenticationProcessStatus.TIMEOUT_CHECKING_PIN);
    }

    /**
     * Entry point for the plain PIN path, which passes false.
     */
    private void bikeAuthenticated() {
        this.bikeAuthenticated(false);
    }

    /**
     * Sets AUTHENTICATED and puts the connected bike in the shared actualBike. It then syncs
     * values through the web services connector, hides the overlay and opens the dashboard.
     */
    private void bikeAuthenticated(boolean showOnRegistration) {
        BikePlusModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.AUTHENTICATED;
        Bikes bike = new Bikes();
        bike.MAC = deviceAddress;
        bike.PIN = devicePin;
        // After a registration the name typed by the user is used. Otherwise registrationBikeName
        // is still "", so the name from the device picker is used instead.
        bike.BikeName = registrationBikeName.isEmpty() ? deviceName : registrationBikeName;
        bike.Email = registrationEmailAddress;
        BikePlusModel.actualBike = bike;
        WebServicesConnector.sharedWebServicesConnector().synchValues();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.GONE);
            }
        });
        Intent intent = new Intent(ConnectPageActivity.this, DashboardPageActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_enter_from_right_to_left, R.anim.slide_exit_from_right_to_left);
    }
}
