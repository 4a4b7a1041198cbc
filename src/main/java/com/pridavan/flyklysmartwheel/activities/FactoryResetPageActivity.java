/*
 * Shows a PIN prompt that factory-resets the current bike once the typed text matches its stored
 * PIN and the user confirms. On reset, the saved bike is deleted from shared preferences, a reset
 * command is sent, and a progress overlay is shown that swallows all touch input. A one-shot
 * 20-second timer then shows a communication error dialog unless deviceDisconnected or onDestroy
 * cancels it first. A separate "forgot" flow asks the web service connector to handle a forgotten
 * PIN for the bike's MAC, with a progress dialog kept up until the success or failure callback
 * arrives.
 */
package com.pridavan.flyklysmartwheel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.flyklysmartwheel.R;
import com.pelvano.utilities.Utils;

import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.model.BikePlusModel;
import it.zalvanex.bikeplus.model.WebServicesConnector;

import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

import ua.org.pritavia.zvalidations.Field;
import ua.org.pritavia.zvalidations.Form;
import ua.org.pritavia.zvalidations.validations.NotEmpty;

public class FactoryResetPageActivity extends BaseActivity {
    @InjectView(R.id.factoryresetpage_back_btn_layout) FrameLayout backButtonLayout = null;
    @InjectView(R.id.factoryresetpage_back_btn_img) ImageView backButtonImg = null;
    @InjectView(R.id.factoryresetpage_confirm_btn_layout) FrameLayout confirmButtonLayout = null;
    @InjectView(R.id.factoryresetpage_confirm_btn_lbl) TextView confirmButtonLbl = null;
    @InjectView(R.id.factoryresetpage_cancel_btn_layout) FrameLayout cancelButtonLayout = null;
    @InjectView(R.id.factoryresetpage_cancel_btn_lbl) TextView cancelButtonLbl = null;
    @InjectView(R.id.factoryresetpage_edittext) EditText pinEditText = null;
    @InjectView(R.id.factoryresetpage_forgot_btn) Button forgotBtn = null;
    @InjectView(R.id.factoryresetpage_message_lbl) TextView messageLbl = null;
    /**
     * Its visibility is the switch that makes dispatchTouchEvent drop every touch while a reset is
     * pending.
     */
    @InjectView(R.id.factoryresetpage_included_progresslayout) RelativeLayout progressLayout = null;

    /**
     * Holds a NotEmpty rule on the PIN field.
     */
    private Form form = null;
    private ProgressDialog progressDialog = null;
    /**
     * Created only by the confirm dialog's yes handler, and cancelled by deviceDisconnected (which
     * also nulls it) and by onDestroy.
     */
    private Timer checkCommunicationErrorDuringFactoryReset = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_reset);
        analyticsScreenName = "FactoryResetPage";

        this.form = new Form(this);
        this.form.addField(Field.using(pinEditText).validate(NotEmpty.build(this)));

        this.messageLbl.setTypeface(this.demiBoldFace);
        this.pinEditText.setTypeface(this.mediumFace);
        this.forgotBtn.setTypeface(this.lightFace);
        this.cancelButtonLbl.setTypeface(this.mediumFace);
        this.confirmButtonLbl.setTypeface(this.mediumFace);

        // ACTION_DOWN shows the pressed image, and ACTION_UP restores it and acts only if the
        // release point is still inside the layout, so dragging off the button before lifting does
        // nothing.
        this.backButtonLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    backButtonImg.setImageResource(R.drawable.ic_action_back_selected);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    backButtonImg.setImageResource(R.drawable.ic_action_back);
                    if (Utils.isPointInsideView(event.getX(), event.getY(), backButtonLayout)) {
                        back();
                    }
                }
                // Returning true claims the gesture, which is what makes the later ACTION_UP reach
                // this listener.
                return true;
            }
        });

        // Same press-and-release pattern as the back button, but the feedback is the label turning
        // gray while pressed.
        this.cancelButtonLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cancelButtonLbl.setTextColor(Color.GRAY);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    cancelButtonLbl.setTextColor(Color.BLACK);
                    if (Utils.isPointInsideView(event.getX(), event.getY(), cancelButtonLayout)) {
                        back();
                    }
                }
                return true;
            }
        });

        // The label turns black while pressed and returns to the light blue colour on release;
        // confirm() runs only for a release inside the layout.
        this.confirmButtonLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    confirmButtonLbl.setTextColor(Color.BLACK);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    confirmButtonLbl.setTextColor(getResources().getColor(R.color.pridavan_light_blue));
                    if (Utils.isPointInsideView(event.getX(), event.getY(), confirmButtonLayout)) {
                        confirm();
                    }
                }
                return true;
            }
        });

        this.forgotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works in two steps: this dialog asks first, and only its positive button shows
                // progress and calls the web service.
                new AlertDialog.Builder(FactoryResetPageActivity.this)
                        .setTitle(R.string.alertdialog_forgot_pin_request_title)
                        .setMessage(R.string.alertdialog_forgot_pin_request_message)
                        .setIcon(R.drawable.ic_action_accounts)
                .setNegativeButton(R.string.alertdialog_answer_cancel, null)
                .setPositiveButton(R.string.alertdialog_forgot_pin_send_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The click handler already runs on the UI thread, so runOnUiThread
                        // executes this at once and the progress dialog is up before forgotPin is
                        // called.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog = new ProgressDialog(FactoryResetPageActivity.this);
                                progressDialog.setMessage(getString(R.string.alertdialog_webservices_generic_progress));
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                            }
                        });

                        // Needs BikePlusModel.actualBike to be set, since its MAC is read here.
                        // Each callback moves its dialog work onto the UI thread with
                        // runOnUiThread.
                        WebServicesConnector.sharedWebServicesConnector().forgotPin(BikePlusModel.actualBike.getMAC(), new WebServicesConnector.Callback() {
                            @Override
                            public void onSuccess() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The dialogs are dismissed and shown only while the
                                        // activity is not finishing; onDestroy dismisses the
                                        // progress dialog otherwise.
                                        if (progressDialog != null && !isFinishing()) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }

                                        if (!isFinishing()) {
                                            new AlertDialog.Builder(FactoryResetPageActivity.this)
                                                    .setTitle(R.string.alertdialog_fogot_pin_success_title)
                                                    .setMessage(R.string.alertdialog_fogot_pin_success_message)
                                                    .show();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure() {
                                // Mirrors the success path: the progress dialog is closed first,
                                // then the generic web service error is shown instead of the
                                // success message.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null && !isFinishing()) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }

                                        if (!isFinishing()) {
                                            new AlertDialog.Builder(FactoryResetPageActivity.this)
                                                    .setTitle(R.string.alertdialog_webservices_generic_error_title)
                                                    .setMessage(R.string.alertdialog_webservices_generic_error_message)
                                                    .show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }).show();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after every finish(), including back() and the cancel button, so each exit from
        // this page slides from left to right.
        overridePendingTransition(R.anim.slide_enter_from_left_to_right, R.anim.slide_exit_from_left_to_right);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false means no view receives the event, so buttons and the PIN field are inert
        // until the overlay is hidden again.
        if (progressLayout.getVisibility() == View.VISIBLE) {
            // progress is showing, block any input
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * The error timer and the progress dialog go with the page.
     */
    @Override
    public void onDestroy() {
        // Cancelling the timer stops its task from trying to build a dialog for a destroyed
        // activity. A progress dialog that onSuccess or onFailure skipped because the page was
        // finishing is dismissed here.
        super.onDestroy();
        if (checkCommunicationErrorDuringFactoryReset != null)
            checkCommunicationErrorDuringFactoryReset.cancel();
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void back() {
        finish();
    }

    private void confirm() {
        // The check passes when there is no bike and DEBUG_GUI is on, or when the typed text
        // equals the stored PIN exactly. For example, with a PIN of "1234", typing "1234 " with a
        // trailing space fails the equals test and falls to the shake branch.
        if ((BikePlusModel.actualBike == null && BikePlusModel.DEBUG_GUI) || pinEditText.getText().toString().equals(BikePlusModel.actualBike.PIN)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.factoryresetpage_confirm_title)
                    .setMessage(R.string.factoryresetpage_confirm_message)
                    .setNegativeButton(R.string.alertdialog_answer_no, null)
                    .setPositiveButton(R.string.alertdialog_answer_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The overlay goes up before anything is sent, so no second tap can
                            // start another reset.
                            progressLayout.setVisibility(View.VISIBLE);
                            // The null check covers the DEBUG_GUI case, where confirm() can be
                            // reached with no bike set.
                            if (BikePlusModel.actualBike != null) {
                                BikePlusModel.actualBike.deleteFromSharedPreferences(getBaseContext());
                            }
                            // No reply is awaited here; the timer below is the only failure path
                            // this page handles.
                            Commander.factoryReset();

                            // One-shot delay of 20000 ms, that is 20 seconds. If neither
                            // deviceDisconnected nor onDestroy has cancelled the timer by then,
                            // the overlay is hidden and the error dialog appears.
                            checkCommunicationErrorDuringFactoryReset = new Timer();
                            checkCommunicationErrorDuringFactoryReset.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Hiding the overlay re-enables touch input through
                                            // dispatchTouchEvent.
                                            progressLayout.setVisibility(View.GONE);
                                            new AlertDialog.Builder(FactoryResetPageActivity.this)
                                                    .setTitle(R.string.alertdialog_communication_error_title)
                                                    .setMessage(R.string.alertdialog_communication_error_message)
                                                    .show();
                                        }
                                    });
                                }
                            }, 20000);
                        }
                    }).show();
        } else {
            // On a wrong PIN the page stays open: the field shakes and a short toast explains the
            // error.
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            pinEditText.startAnimation(shake);
            Toast.makeText(getApplicationContext(), getString(R.string.insertpin_error_message), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void deviceDisconnected() {
        super.deviceDisconnected();
        // Cancelling here means a disconnect during the reset never leads to the communication
        // error dialog. Nulling the field leaves onDestroy nothing to cancel.
        if (this.checkCommunicationErrorDuringFactoryReset != null) {
            this.checkCommunicationErrorDuringFactoryReset.cancel();
            this.checkCommunicationErrorDuringFactoryReset = null;
        }
    }
}
