/*
 * Shows a PIN entry screen and hands the typed PIN back to the caller as the activity result. The
 * intent extras "macAddress", "buttonString", "mode" and "previousPinError" configure the screen
 * in onCreate. In "check_inapp_pin" mode the PIN is compared with the current bike's PIN before it
 * is returned; in any other mode it is returned unchecked. The back control returns
 * RESULT_CANCELED. The forgot button sends the stored MAC address to the web service's forgotPin
 * request and shows a progress dialog until a callback arrives. Both the sign-in and back paths
 * close through finish, which adds a slide transition.
 */
package com.pridavan.flyklysmartwheel.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.flyklysmartwheel.R;
import com.pelvano.utilities.Utils;

import it.zalvanex.bikeplus.model.BikePlusModel;
import it.zalvanex.bikeplus.model.WebServicesConnector;

import roboguice.inject.InjectView;

import ua.org.pritavia.zvalidations.Field;
import ua.org.pritavia.zvalidations.Form;
import ua.org.pritavia.zvalidations.validations.NotEmpty;

public class PinRequestActivity extends BaseActivity {

    @InjectView(R.id.pinrequest_edittext)
    EditText pinEditText=null;

    @InjectView(R.id.pinrequest_forgot_btn)
    Button forgotBtn=null;

    @InjectView(R.id.pinrequest_signin_btn_lbl)
    TextView signInButtonLbl= null;

    @InjectView(R.id.pinrequest_signin_btn_layout)
    FrameLayout signInButtonLayout= null;

    @InjectView(R.id.pinrequestpage_back_btn_layout)
    FrameLayout backButtonLayout= null;

    @InjectView(R.id.pinrequestpage_back_btn_img)
    ImageView backButtonImg= null;

    @InjectView(R.id.pinrequest_errorpin_lbl)
    TextView errorPinLbl= null;

    /**
     * Holds the "macAddress" extra, or the current bike's MAC when that extra is empty; forgotPin
     * sends this value.
     */
    private String macAddress="";

    /**
     * Holds the "mode" extra; "check_inapp_pin" (in any letter case) makes sign-in verify the PIN
     * locally, and any other value returns the PIN without checking it.
     */
    private String mode="";

    /**
     * Holds only the non-empty rule for the PIN field; isValid must pass before sign-in acts.
     */
    private Form form=null;

    /**
     * Created on the UI thread when a forgot-PIN request starts; either web service callback
     * dismisses it and sets it back to null.
     */
    private ProgressDialog progressDialog=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_request);
        analyticsScreenName="PinRequestPage";
        // isEmpty is called directly on the extra, so the caller must always put "macAddress",
        // even as an empty string.
        macAddress=getIntent().getStringExtra("macAddress");
        if(macAddress.isEmpty() && BikePlusModel.actualBike!=null)
            macAddress=BikePlusModel.actualBike.getMAC();
        // An empty "buttonString" keeps the label from the layout; this extra must also be
        // present.
        String buttonString=getIntent().getStringExtra("buttonString");
        if(!buttonString.isEmpty())
            signInButtonLbl.setText(buttonString);
        // Not checked here, but the sign-in handler calls equalsIgnoreCase on it, so the "mode"
        // extra must be present.
        mode=getIntent().getStringExtra("mode");

        // Only "true" in any letter case shows the wrong-PIN label on entry; any other value hides
        // it.
        if(getIntent().getStringExtra("previousPinError").equalsIgnoreCase("true"))
            errorPinLbl.setVisibility(View.VISIBLE);
        else
            errorPinLbl.setVisibility(View.GONE);

        pinEditText.setTypeface(mediumFace);
        forgotBtn.setTypeface(mediumFace);
        signInButtonLbl.setTypeface(mediumFace);

        form=new Form(this);
        form.addField(Field.using(pinEditText).validate(NotEmpty.build(this)));

        // Presses are handled by hand. On touch-down the label turns black. On touch-up it turns
        // blue again, and the button acts only if the finger is still over the layout, so dragging
        // off the button cancels the press.
        signInButtonLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()== MotionEvent.ACTION_DOWN) {
                    signInButtonLbl.setTextColor(Color.BLACK);
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    signInButtonLbl.setTextColor(getResources().getColor(R.color.pridavan_light_blue));
                    // Because of &&, form.isValid runs only when the release point is accepted by
                    // Utils.isPointInsideView; an empty PIN fails validation and nothing happens.
                    if(Utils.isPointInsideView(event.getX(),event.getY(),signInButtonLayout) && form.isValid()) {

                        // Compares without regard to case, so a typed "ab12" matches a stored
                        // "AB12". This branch reads BikePlusModel.actualBike without a null check,
                        // so a current bike must exist.
                        if(mode.equalsIgnoreCase("check_inapp_pin")) {

                            if (pinEditText.getText().toString().equalsIgnoreCase(BikePlusModel.actualBike.getPIN())) {
                                Intent data = new Intent();
                                data.putExtra("pin", pinEditText.getText().toString());
                                setResult(Activity.RESULT_OK, data);
                                finish();
                            } else {
                                // On a mismatch the screen stays open for another try. It shows
                                // the error label, shakes the field and shows a toast.
                                errorPinLbl.setVisibility(View.VISIBLE);
                                Animation shake= AnimationUtils.loadAnimation(PinRequestActivity.this,R.anim.shake);
                                pinEditText.startAnimation(shake);
                                Toast.makeText(getApplicationContext(), getString(R.string.insertpin_error_message), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {

                            // Outside check mode the PIN is passed back exactly as typed, and the
                            // caller is responsible for checking it.
                            Intent data = new Intent();
                            data.putExtra("pin", pinEditText.getText().toString());
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        }
                    }
                }
                // Returning true consumes the touch-down, which keeps the later touch-up coming to
                // this listener.
                return true;
            }
        });

        backButtonLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()== MotionEvent.ACTION_DOWN) {
                    backButtonImg.setImageResource(R.drawable.ic_action_back_selected);
                } else if(event.getAction()== MotionEvent.ACTION_UP) {
                    backButtonImg.setImageResource(R.drawable.ic_action_back);
                    if(Utils.isPointInsideView(event.getX(),event.getY(),backButtonLayout)) {
                        back();
                    }
                }

                return true;
            }
        });

        forgotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button only closes the dialog; the send button starts the forgot-PIN
                // request.
                new AlertDialog.Builder(PinRequestActivity.this).setTitle(R.string.alertdialog_forgot_pin_request_title).setMessage(R.string.alertdialog_forgot_pin_request_message).setIcon(R.drawable.ic_action_accounts).setNegativeButton(R.string.alertdialog_answer_cancel, null).setPositiveButton(R.string.alertdialog_forgot_pin_send_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This click already runs on the UI thread, so runOnUiThread runs the
                        // Runnable at once and the progress dialog is up before forgotPin is
                        // called.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog=new ProgressDialog(PinRequestActivity.this);
                                progressDialog.setMessage(getString(R.string.alertdialog_webservices_generic_progress));
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                            }
                        });
                        // Each callback moves its work onto the UI thread with runOnUiThread
                        // before it touches any dialog.
                        WebServicesConnector.sharedWebServicesConnector().forgotPin(macAddress, new WebServicesConnector.Callback() {
                            @Override
                            public void onSuccess() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The progress dialog is dismissed only if it still exists
                                        // and the activity is not finishing. The success alert is
                                        // shown in either case.
                                        if (progressDialog != null && !isFinishing()) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }
                                        new AlertDialog.Builder(PinRequestActivity.this).setTitle(R.string.alertdialog_fogot_pin_success_title).setMessage(R.string.alertdialog_fogot_pin_success_message).show();
                                    }
                                });
                            }

                            @Override
                            public void onFailure() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null && !isFinishing()) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }
                                        // A failure gets the generic web service error alert, and
                                        // the PIN screen stays open.
                                        new AlertDialog.Builder(PinRequestActivity.this).setTitle(R.string.alertdialog_webservices_generic_error_title).setMessage(R.string.alertdialog_webservices_generic_error_message).show();
                                    }
                                });

                            }
                        });
                    }
                }).show();
            }
        });

    }

    /**
     * The sign-in and back paths both call this method, so both close with the left-to-right slide
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_enter_from_left_to_right, R.anim.slide_exit_from_left_to_right);
    }

    /**
     * Returns RESULT_CANCELED with an empty intent, so the caller gets no "pin" extra.
     */
    private void back() {
        Intent data = new Intent();
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

}
