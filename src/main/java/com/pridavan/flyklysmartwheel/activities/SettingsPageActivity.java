/*
 * Settings screen that lets the rider choose km/h or mph and set top boost speed, assist level and
 * brake on three seek bars, then sends those values to the bike through Commander. Saving runs a
 * small state machine held in savingProcessStatus. save() checks that the bike is stopped, stores
 * the unit preference, shows a progress overlay that blocks touches, asks for service mode and
 * arms a timeout timer. dataReceivedNotification() watches command feedback 3. A value of 21, 22
 * or 23 while STARTED cancels the timer and sends the scaled values, and leaving that set after
 * VALUES_SENDED stores the raw seek values and closes the screen. If the timer fires first, the
 * state resets, normal mode is requested and an error dialog appears.
 */
package com.pridavan.flyklysmartwheel.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pridavan.flyklysmartwheel.R;
import com.pridavan.flyklysmartwheel.customgui.SegmentedGroup;
import com.pridavan.flyklysmartwheel.model.PridaVanApplication;
import com.pelvano.utilities.MathUtils;
import com.pelvano.utilities.Utils;

import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.model.BikePlusModel;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.model.DemoModeService;

import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

public class SettingsPageActivity extends BaseActivity {

    private static final String TAG = SettingsPageActivity.class.getSimpleName();

    @InjectView(R.id.settingspage_back_layout) FrameLayout backButtonLayout = null;
    @InjectView(R.id.settingspage_back_img) ImageView backButtonImg = null;

    @InjectView(R.id.settingspage_factoryreset_btn) Button factoryResetBtn = null;
    @InjectView(R.id.settingspage_eolsettings_btn) Button eolSettingsBtn = null;

    @InjectView(R.id.settingspage_velocity_um_title_lbl) TextView velocityUmTitleLbl = null;
    @InjectView(R.id.settingspage_segmentedgroup) SegmentedGroup umSegmentedGroup = null;
    @InjectView(R.id.settingspage_kmh_choice) RadioButton kmChoice = null;
    @InjectView(R.id.settingspage_mph_choice) RadioButton miChoice = null;

    @InjectView(R.id.settingspage_topboostspeed_title_lbl) TextView topBoostSpeedTitleLbl = null;
    @InjectView(R.id.settingspage_topboostspeed_um_lbl) TextView topBoostSpeedUmLbl = null;
    @InjectView(R.id.settingspage_topboostspeed_value_lbl) TextView topBoostSpeedValueLbl = null;
    @InjectView(R.id.settingspage_topboostspeed_seekbar) SeekBar topBoostSpeedSeekValue = null;

    @InjectView(R.id.settingspage_assistlevel_title_lbl) TextView assistLevelTitleLbl = null;
    @InjectView(R.id.settingspage_assistlevel_um_lbl) TextView assistLevelUmLbl = null;
    @InjectView(R.id.settingspage_assistlevel_value_lbl) TextView assistLevelValueLbl = null;
    @InjectView(R.id.settingspage_assistlevel_seekbar) SeekBar assistLevelSeekValue = null;

    @InjectView(R.id.settingspage_brake_title_lbl) TextView brakeTitleLbl = null;
    @InjectView(R.id.settingspage_brake_um_lbl) TextView brakeUmLbl = null;
    @InjectView(R.id.settingspage_brake_value_lbl) TextView brakeValueLbl = null;
    @InjectView(R.id.settingspage_brake_seekbar) SeekBar brakeSeekValue = null;

    @InjectView(R.id.settingspage_save_btn_layout) FrameLayout saveButtonLayout = null;
    @InjectView(R.id.settingspage_save_btn_lbl) TextView saveButtonLbl = null;

    /**
     * Visibility of this overlay also decides, in dispatchTouchEvent, whether the screen accepts
     * any touch.
     */
    @InjectView(R.id.settingspage_included_progresslayout) RelativeLayout progressLayout = null;
    /**
     * Written both by the timer thread (reset on timeout) and by dataReceivedNotification, so it
     * decides which incoming feedback is acted on.
     */
    private SavingProcessStatus savingProcessStatus = SavingProcessStatus.UNKNOWN;
    private Timer waitForEnterServiceTimer = null;

    /**
     * Matched in onActivityResult to recognise the result coming back from the PIN screen.
     */
    private static final int PINREQUESTDIALOG_REQUEST_CODE = 465378;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        analyticsScreenName = "SettingsPage";

        // Font
        velocityUmTitleLbl.setTypeface(demiBoldFace);
        kmChoice.setTypeface(mediumFace);
        miChoice.setTypeface(mediumFace);

        topBoostSpeedTitleLbl.setTypeface(demiBoldFace);
        topBoostSpeedValueLbl.setTypeface(demiBoldFace);
        topBoostSpeedUmLbl.setTypeface(lightFace);

        assistLevelTitleLbl.setTypeface(demiBoldFace);
        assistLevelValueLbl.setTypeface(demiBoldFace);
        assistLevelUmLbl.setTypeface(lightFace);

        brakeTitleLbl.setTypeface(demiBoldFace);
        brakeValueLbl.setTypeface(demiBoldFace);
        brakeUmLbl.setTypeface(lightFace);

        saveButtonLbl.setTypeface(mediumFace);
        factoryResetBtn.setTypeface(lightFace);
        eolSettingsBtn.setTypeface(lightFace);

        // Read preference
        boolean kmSelected = ((PridaVanApplication)getApplication()).getUmPreference().equalsIgnoreCase(getString(R.string.settingspage_um_km));
        // kmSelected is true only when the stored unit string equals the km string, ignoring case;
        // any other stored value checks the miles button.
        kmChoice.setChecked(kmSelected);
        miChoice.setChecked(!kmSelected);
        topBoostSpeedUmLbl.setText(kmSelected ? R.string.settingspage_um_kmh : R.string.settingspage_um_mih);
        // Both radio buttons share this listener, so it fires twice per switch (one unchecks, one
        // checks); reading kmChoice instead of isChecked gives the same label either time, and the
        // unit is only persisted later in save().
        RadioButton.OnCheckedChangeListener oncheckedChangeListener = new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsPageActivity.this.topBoostSpeedUmLbl.setText(SettingsPageActivity.this.kmChoice.isChecked() ? R.string.settingspage_um_kmh : R.string.settingspage_um_mih);
                SettingsPageActivity.this.updateTopBoostSpeedValueLbl();
            }
        };
        kmChoice.setOnCheckedChangeListener(oncheckedChangeListener);
        miChoice.setOnCheckedChangeListener(oncheckedChangeListener);

        // Initialize all variables
        topBoostSpeedSeekValue.setOnSeekBarChangeListener(new SettingsSeekChangeListener(topBoostSpeedValueLbl));
        // Listeners are attached before setProgress below, so a restored value that differs from
        // the current progress already updates its label through onProgressChanged.
        assistLevelSeekValue.setOnSeekBarChangeListener(new SettingsSeekChangeListener(assistLevelValueLbl));
        brakeSeekValue.setOnSeekBarChangeListener(new SettingsSeekChangeListener(brakeValueLbl));

        // The top boost progress is kept in km/h; updateTopBoostSpeedValueLbl converts it for
        // display when miles is chosen.
        topBoostSpeedSeekValue.setProgress(((PridaVanApplication)getApplication()).getPreference(PridaVanApplication.PridaVanPreferences.TOP_BOOST_SPEED));
        updateTopBoostSpeedValueLbl();

        assistLevelSeekValue.setProgress(((PridaVanApplication)getApplication()).getPreference(PridaVanApplication.PridaVanPreferences.ASSIST_LEVEL));
        // The label is set explicitly because setProgress does not call the listener when the
        // progress is unchanged, e.g. a stored 0 on a bar already at 0.
        assistLevelValueLbl.setText("" + ((PridaVanApplication)getApplication()).getPreference(PridaVanApplication.PridaVanPreferences.ASSIST_LEVEL));

        brakeSeekValue.setProgress(((PridaVanApplication)getApplication()).getPreference(PridaVanApplication.PridaVanPreferences.BRAKE));
        brakeValueLbl.setText("" + ((PridaVanApplication)getApplication()).getPreference(PridaVanApplication.PridaVanPreferences.BRAKE));

        // Back button
        backButtonLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press feedback swaps the image on down and restores it on up; back() runs only
                // if the finger lifts inside the layout, so sliding off cancels. Returning true
                // consumes the whole gesture so the up event still arrives.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    backButtonImg.setImageResource(R.drawable.dashboardpage_unselected_gear);
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    backButtonImg.setImageResource(R.drawable.dashboardpage_selected_gear);
                    if(Utils.isPointInsideView(event.getX(), event.getY(), backButtonLayout)) {
                        back();
                    }
                }
                return true;
            }
        });

        // Save button
        saveButtonLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same press pattern as the back button: black text while pressed, save() only
                // when released inside the layout.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    saveButtonLbl.setTextColor(Color.BLACK);
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    saveButtonLbl.setTextColor(getResources().getColor(R.color.pridavan_light_blue));
                    if(Utils.isPointInsideView(event.getX(), event.getY(), saveButtonLayout)) {
                        save();
                    }
                }
                return true;
            }
        });

        // Factory reset button
        factoryResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Factory reset opens directly, with no PIN step.
                startActivity(new Intent(SettingsPageActivity.this, FactoryResetPageActivity.class));
                overridePendingTransition(R.anim.slide_enter_from_right_to_left, R.anim.slide_exit_from_right_to_left);
            }
        });

        // EOL settings button
        eolSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PIN screen is started for a result; only RESULT_OK in onActivityResult leads
                // on to the end-of-line settings page.
                Intent intent = new Intent(SettingsPageActivity.this, PinRequestActivity.class);
                intent.putExtra("macAddress","");
                intent.putExtra("previousPinError","false");
                intent.putExtra("buttonString", getString(R.string.settingspage_pinrequest_btn_title));
                intent.putExtra("mode", "check_inapp_pin");
                startActivityForResult(intent, PINREQUESTDIALOG_REQUEST_CODE);
                overridePendingTransition(R.anim.slide_enter_from_right_to_left, R.anim.slide_exit_from_right_to_left);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // The fade transition is applied on every finish, including the one that ends a successful
        // save.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the progress overlay is shown, touch events are dropped by returning false, so
        // back, save and the seek bars cannot be used mid-save.
        return (progressLayout.getVisibility() == View.VISIBLE) ? false : super.dispatchTouchEvent(ev) ;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the PIN request code is handled; a cancelled or failed PIN leaves the user on this
        // page.
        switch(requestCode) {
            case PINREQUESTDIALOG_REQUEST_CODE:
                if(resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "ok!");
                    startActivity(new Intent(SettingsPageActivity.this, EndOfLineSettingsPageActivity.class));
                    overridePendingTransition(R.anim.slide_enter_from_right_to_left, R.anim.slide_exit_from_right_to_left);
                }
                break;
        }
    }

    private void back() {
        finish();
    }

    private void save() {
        // Saving proceeds only when the reported speed is exactly 0; any other speed shows the
        // velocity error dialog instead.
        if(DataModel.instance().getBikespeed() == 0) {
            if (kmChoice.isChecked()) {
                ((PridaVanApplication) getApplication()).setUmPreference(getString(R.string.settingspage_um_km));
            } else {
                ((PridaVanApplication) getApplication()).setUmPreference(getString(R.string.settingspage_um_mi));
            }
            // The overlay is shown before the service request so no touch can start a second save
            // while waiting.
            progressLayout.setVisibility(View.VISIBLE);
            Commander.enterService();
            // The state is set after the request; dataReceivedNotification ignores feedback 21 to
            // 23 until the state is STARTED.
            savingProcessStatus = SavingProcessStatus.STARTED;

            // DEMO
            if (BikePlusModel.DEBUG_GUI)
                DemoModeService.instance().demoThread().setCommandFeedback3(21);

            // If no service-mode feedback cancels this timer within
            // MILLIS_TIMEOUT_TO_WAIT_ENTER_SERVICE, run() executes on the Timer's background
            // thread.
            waitForEnterServiceTimer = new Timer();
            waitForEnterServiceTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Annullo l'attesa
                    savingProcessStatus = SavingProcessStatus.UNKNOWN;
                    // The state is reset before leaving service mode so late feedback cannot
                    // trigger sending values; view changes are then posted to the UI thread.
                    Commander.enterNormalMode();
                    SettingsPageActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is skipped if the activity is already finishing, since a
                            // dialog cannot be shown over a closing activity.
                            if(!SettingsPageActivity.this.isFinishing()) {
                                // Nascondo progress
                                SettingsPageActivity.this.progressLayout.setVisibility(View.GONE);

                                // DIALOG errore di comunicazione
                                new AlertDialog.Builder(SettingsPageActivity.this)
                                        .setTitle(R.string.alertdialog_communication_error_title)
                                        .setMessage(R.string.alertdialog_communication_error_message)
                                        .show();
                            }
                        }
                    });
                }
            }, PridaVanApplication.MILLIS_TIMEOUT_TO_WAIT_ENTER_SERVICE);

        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dashboardpage_velocity_error_title)
                    .setMessage(R.string.dashboardpage_velocity_error_message)
                    .show();
        }
    }

    @Override
    public void dataReceivedNotification() {
        super.dataReceivedNotification();
        // Feedback 21, 22 or 23 is taken as service mode reached; values are sent only once
        // because the state moves on to VALUES_SENDED below.
        if(savingProcessStatus == SavingProcessStatus.STARTED && (DataModel.instance().getCommandFeedback3() == 21 ||
                                                                  DataModel.instance().getCommandFeedback3() == 22 ||
                                                                  DataModel.instance().getCommandFeedback3() == 23)) {
            // Entro in service mode!
            // Annullo l'attesa
            if(waitForEnterServiceTimer != null) {
                // Cancelling the timer stops the timeout path from resetting the state and showing
                // the error after a good reply.
                waitForEnterServiceTimer.cancel();
                waitForEnterServiceTimer = null;
            }
            Log.d(TAG, "Invio topBoostSpeed: " + topBoostSpeedSeekValue.getProgress() + ", brake: " + brakeSeekValue.getProgress() + ", assistLevel: " + assistLevelSeekValue.getProgress());
            // Ten slots, the last seven zero. Top boost is scaled by 25/15 in integer math with
            // the multiply first: 15 gives 375/15 = 25, 10 gives 250/15 = 16. Brake is sent raw;
            // assist is scaled by 0.7 and truncated: 10 gives 7, 5 gives 3.
            int[] values = {topBoostSpeedSeekValue.getProgress()*25/15, brakeSeekValue.getProgress(), (int)(assistLevelSeekValue.getProgress()*0.7),0,0,0,0,0,0,0};
            Commander.sendValuesEffective(1, values);
            // The save completes on the first later data whose feedback 3 is outside 21 to 23.
            savingProcessStatus = SavingProcessStatus.VALUES_SENDED;

            // DEMO
            if (BikePlusModel.DEBUG_GUI)
                DemoModeService.instance().demoThread().setCommandFeedback3(0);

        } else if(savingProcessStatus == SavingProcessStatus.VALUES_SENDED && (DataModel.instance().getCommandFeedback3() != 21 &&
                                                                               DataModel.instance().getCommandFeedback3() != 22 &&
                                                                               DataModel.instance().getCommandFeedback3() != 23) ) {
            // The raw seek values are stored, not the scaled ones sent to the bike, so onCreate
            // can restore the bars directly.
            Log.d(TAG, "Invio parametri completato");
            // Salvo in memoria interna
            ((PridaVanApplication)getApplication()).setPreference(PridaVanApplication.PridaVanPreferences.TOP_BOOST_SPEED, topBoostSpeedSeekValue.getProgress());
            ((PridaVanApplication)getApplication()).setPreference(PridaVanApplication.PridaVanPreferences.ASSIST_LEVEL, assistLevelSeekValue.getProgress());
            ((PridaVanApplication)getApplication()).setPreference(PridaVanApplication.PridaVanPreferences.BRAKE, brakeSeekValue.getProgress());

            // back
            finish();

            // finish() does not end this method, so the state is still reset afterwards and later
            // notifications do nothing.
            savingProcessStatus = SavingProcessStatus.UNKNOWN;
        }
    }

    /**
     * Miles are shown as the km/h progress times the conversion factor, rounded to the nearest
     * integer; km/h shows the progress unchanged.
     */
    private void updateTopBoostSpeedValueLbl() {
        if(miChoice.isChecked()) {
            float miValue = topBoostSpeedSeekValue.getProgress()*MathUtils.KILOMETERS_TO_MILES_FACTOR;
            topBoostSpeedValueLbl.setText("" + Math.round(miValue));
        } else {
            topBoostSpeedValueLbl.setText("" + topBoostSpeedSeekValue.getProgress());
        }
    }

    /**
     * Mirrors one seek bar's progress into its value label; onCreate creates one per bar.
     */
    private class SettingsSeekChangeListener implements SeekBar.OnSeekBarChangeListener {

        TextView lblToUpdate = null;

        SettingsSeekChangeListener(TextView toUpdate) {
            lblToUpdate = toUpdate;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(lblToUpdate != null) {
                // The identity check picks out the top boost label; in miles it recomputes from
                // the seek bar, which already holds the new progress, so the converted value is
                // shown rather than raw km/h.
                if(lblToUpdate == topBoostSpeedValueLbl && miChoice.isChecked()) {
                    updateTopBoostSpeedValueLbl();
                } else {
                    lblToUpdate.setText("" + progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    }

    // ==============
    // Enum
    // ==============
    private enum SavingProcessStatus {
        /**
         * UNKNOWN is idle, STARTED waits for service-mode feedback and VALUES_SENDED waits for
         * that feedback to clear.
         */
        UNKNOWN,
        STARTED,
        VALUES_SENDED
    }
}
