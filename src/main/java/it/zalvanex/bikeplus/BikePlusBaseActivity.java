/*
 * Base activity that keeps the screen on, watches for Bluetooth ACL disconnection and relays its
 * pause, resume and stop events to BackgroundRecognizer. While started, it observes DataModel;
 * each update may upload the bike's total kilometres at a multiple of 50 and any changed non-zero
 * fault string through WebServicesConnector. SharedPreferences keyed by the bike's MAC remember
 * the last value sent, so the same value is not sent twice. A static timer shared by all instances
 * sends an app-alive command while a model flag allows it. disconnect() tears down the receiver,
 * timer, command queue and device connection, then resets the model.
 */
package it.zalvanex.bikeplus;

import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import it.zalvanex.bikeplus.bluetooth.GenericBluetoothBroadcastReceiver;
import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.model.BackgroundRecognizer;
import it.zalvanex.bikeplus.model.BikePlusApplication;
import it.zalvanex.bikeplus.model.BikePlusModel;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.enumeratives.AuthenticationProcessStatus;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.activity.RoboActivity;

public class BikePlusBaseActivity extends RoboActivity implements Observer, GenericBluetoothBroadcastReceiver.GenericBluetoothDisconnectionInterface, BackgroundRecognizer.BackgroundRecognizerDelegate {

    // LOGCAT TAG
    private static final String TAG = BikePlusBaseActivity.class.getSimpleName();
    // Shared Preferences Identifier
    private static final String LAST_KILOMETERS_SAVED_SHARED_PREFERENCES = "bikeplus.lastkilometerssaved";
    // Shared Preferences Identifier
    private static final String LAST_FAULTS_SAVED_SHARED_PREFERENCES = "bikeplus.lastfaultsssaved";
    // Timer that triggers "say-app-is-alive" message and his duration
    private static Timer sayAppIsAliveTimer = null;
    /**
     * The alive timer period is 2 * 1000 = 2000 ms, and the first tick runs at once because the
     * delay is 0.
     */
    private static final int MILLIS_TO_SEND_SAY_APP_IS_ALIVE_TIMER = 2 * 1000; // in milliseconds


    /**
     * Registered in onCreate and unregistered in onDestroy or disconnect(); both unregister calls
     * swallow exceptions, so running both does not crash.
     */
    protected GenericBluetoothBroadcastReceiver bluetoothDisconnectionReceiver = null;
    public String analyticsScreenName = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stop sleep time
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // register Connection Intent receiver channel - ACTION_ACL_DISCONNECTED
        final IntentFilter connectionFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        this.bluetoothDisconnectionReceiver = new GenericBluetoothBroadcastReceiver(this, this);
        registerReceiver(this.bluetoothDisconnectionReceiver, connectionFilter);

        // Registers this activity to receive resumeFromBackground callbacks from the recognizer.
        BackgroundRecognizer.instance().setDelegate(this);
    }


    @Override
    public void onDestroy () {
        // unregister Connection Intent receiver channel - ACTION_ACL_DISCONNECTED
        try {
            // Exceptions are swallowed because disconnect() may already have unregistered the
            // receiver.
            unregisterReceiver(this.bluetoothDisconnectionReceiver);
        } catch (Exception e) {}

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Added here and removed in onStop, so update() only runs between onStart and onStop.
        DataModel.instance().addObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Background recognizer answers
        BackgroundRecognizer.instance().setEventHappensForBaseActivity(BackgroundRecognizer.ActivityEventForBackgroundRecognizer.ON_STOP, this);

        DataModel.instance().deleteObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this as the current activity before the recognizer is told about the resume.
        BikePlusApplication.setActualActivity(this);

        // Background recognizer answers
        BackgroundRecognizer.instance().setEventHappensForBaseActivity(BackgroundRecognizer.ActivityEventForBackgroundRecognizer.ON_RESUME, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Background recognizer answers
        BackgroundRecognizer.instance().setEventHappensForBaseActivity(BackgroundRecognizer.ActivityEventForBackgroundRecognizer.ON_PAUSE, this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // The data argument is ignored; every notification reruns both save checks.
        this.dataReceivedNotification();
    }

    public void dataReceivedNotification() {
        // Nothing is saved in GUI debug mode or when no bike is selected; actualBike.MAC is the
        // preference key below.
        if(!BikePlusModel.DEBUG_GUI && BikePlusModel.actualBike != null) {

            // Save the kilometers every 50 km
            Log.d("ws_test_km", "total km: " + DataModel.instance().getTotalkm() + " %50 = " + DataModel.instance().getTotalkm() % 50);
            // Passes only when the remainder is below 0.5: 100.3 km leaves 0.3, which rounds to 0,
            // and lastKm becomes "100"; 100.5 leaves 0.5, rounds to 1 and is skipped.
            if(DataModel.instance().getTotalkm() > 0
                    && Math.round(DataModel.instance().getTotalkm() % 50) == 0) {
                String lastKm = ""+Math.round(DataModel.instance().getTotalkm());

                Log.d("ws_test_km", "total km > 0 && % 50 = 0, lastKm: " + lastKm );

                SharedPreferences keyValues = getSharedPreferences(LAST_KILOMETERS_SAVED_SHARED_PREFERENCES, MODE_PRIVATE);
                Log.d("ws_test_km","last km saved: " + keyValues.getString(BikePlusModel.actualBike.MAC,"0"));

                // Many updates arrive while the total stays inside the window, so an equal stored
                // string means this mark was already sent. The default "0" matches only a total
                // rounding to 0.
                if(!keyValues.getString(BikePlusModel.actualBike.MAC, "0").equalsIgnoreCase(lastKm)) {
                    Log.d("ws_test_km", "total km != previous last km saved");

                    // Nothing the upload call returns is checked; the value is recorded as sent
                    // right after it.
                    WebServicesConnector.sharedWebServicesConnector().saveKilometerValue(BikePlusModel.actualBike.MAC, lastKm);
                    SharedPreferences.Editor keyValuesEditor = keyValues.edit();
                    keyValuesEditor.putString(BikePlusModel.actualBike.MAC, lastKm);
                    // commit() writes synchronously on whatever thread delivered the update.
                    keyValuesEditor.commit();


                }
            }


            // Save the faults when they change
            String faults = DataModel.instance().getFaultsString();
            Log.d("ws_test_faults", "Faults string: " + faults);
            // An empty string or eight zeros is skipped, so a return to no faults is never
            // uploaded and the stored value keeps the last non-zero string.
            if(!faults.isEmpty()
                    && !faults.equalsIgnoreCase("00000000")) {
                Log.d("ws_test_faults", "Faults string is not empty && ! 00000000");


                SharedPreferences keyValues = getSharedPreferences(LAST_FAULTS_SAVED_SHARED_PREFERENCES, MODE_PRIVATE);
                // The default "" never equals a non-empty fault string, so the first faults seen
                // for a bike are uploaded; the comparison ignores case.
                if(!(keyValues.getString(BikePlusModel.actualBike.MAC, "").equalsIgnoreCase(faults))) {
                    Log.d("ws_test_faults","Faults string is different than previous!");

                    WebServicesConnector.sharedWebServicesConnector().saveFaultsValue(BikePlusModel.actualBike.MAC, faults);
                    SharedPreferences.Editor keyValuesEditor = keyValues.edit();
                    keyValuesEditor.putString(BikePlusModel.actualBike.MAC, faults);
                    keyValuesEditor.commit();
                }
            }
        }
    }


    public void disconnect()
    {
        try {
            // This swallows the exception a second unregister would throw if onDestroy runs later.
            unregisterReceiver(this.bluetoothDisconnectionReceiver);
        } catch (Exception e){}
        // The alive timer is stopped and the command queue cleared and disabled before the device
        // is disconnected.
        this.stopSayAppIsAliveTimer();
        Commander.clearQueue();
        Commander.enableCommunication(false);

        // Disconnect bike
        if(BikePlusModel.mService != null) {
            BikePlusModel.mService.disconnectDevice();
        }

        BikePlusModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.UNKNOWN_STATUS;

        // Runs last, after mService has been used to disconnect and the authentication status has
        // been reset.
        BikePlusModel.destroyIstance();
    }

    @Override
    public void deviceDisconnected() {

    }

    // START Manage "Say App Is Alive" timer

    /**
     * Start the timer that forces the application to ask to the bike a response to
     * prevent its entering in safe-mode
     */
    public void startSayAppIsAliveTimer() {
        // The flag is set even when the timer already runs, so a repeat start re-enables sending
        // without creating a second timer.
        BikePlusModel.instance().setMustSendSayAppIsAlive(true);
        // The timer is static and shared by all activity instances; the null check keeps a second
        // schedule from starting.
        if (BikePlusBaseActivity.sayAppIsAliveTimer == null) {
            BikePlusBaseActivity.sayAppIsAliveTimer  = new Timer();
            BikePlusBaseActivity.sayAppIsAliveTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Checked on every tick on the Timer's own thread, so sending can pause
                    // through the model without cancelling the timer.
                    if(BikePlusModel.instance().mustSendSayAppIsAlive()) {
                        Commander.sayAppAlive();
                    }
            }
            }, 0, MILLIS_TO_SEND_SAY_APP_IS_ALIVE_TIMER);
        }
    }

    /**
     * Stop the timer that forces the application to ask to the bike a response to
     * prevent its entering in safe-mode
     */
    public void stopSayAppIsAliveTimer() {
        if (BikePlusBaseActivity.sayAppIsAliveTimer != null) {
            // A cancelled java.util.Timer cannot be rescheduled, so the field is nulled to let the
            // next start create a new one.
            BikePlusBaseActivity.sayAppIsAliveTimer.cancel();
            BikePlusBaseActivity.sayAppIsAliveTimer = null;

        }
    }
    // END Manage "Say App Is Alive" timer


    @Override
    public void resumeFromBackground(boolean returnToDashboard) {

    }

}
