/*
 * Collects a name, an email address and a PIN for registration, with the email and PIN each typed
 * twice. The values are returned to the caller as the result extras "name", "email" and "pin". A
 * Form built in onCreate holds the rules for every field. The register control finishes with
 * RESULT_OK only when the whole form validates. The on-screen back control and the system back
 * button both return RESULT_CANCELED through back(). The first email field starts filled from
 * AccountPicker.
 */
package com.pridavan.flyklysmartwheel.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridavan.flyklysmartwheel.R;
import com.pelvano.utilities.AccountPicker;
import com.pelvano.utilities.Utils;

import roboguice.inject.InjectView;

import ua.org.pritavia.zvalidations.Field;
import ua.org.pritavia.zvalidations.Form;
import ua.org.pritavia.zvalidations.ValidationResult;
import ua.org.pritavia.zvalidations.validations.IsEmail;
import ua.org.pritavia.zvalidations.validations.NotEmpty;
import ua.org.pritavia.zvalidations.validations.Validation;

public class RegistrationPageActivity extends BaseActivity {



    @InjectView(R.id.registrationpage_back_btn_layout)
    FrameLayout backButtonLayout= null;
    @InjectView(R.id.registrationpage_back_btn_img)
    ImageView backButtonImg= null;

    @InjectView(R.id.registrationpage_actionbar_logo_img)
    ImageView actionBarLogoImg= null;

    @InjectView(R.id.registrationpage_name_edittext)
    EditText nameEditText=null;

    @InjectView(R.id.registrationpage_email_edittext)
    EditText emailAddressEditText=null;

    @InjectView(R.id.registrationpage_email_confirmation_edittext)
    EditText emailAddressConfirmEditText=null;

    @InjectView(R.id.registrationpage_pin_edittext)
    EditText pinEditText=null;

    @InjectView(R.id.registrationpage_pin_confirmation_edittext)
    EditText pinConfirmEditText=null;

    @InjectView(R.id.registrationpage_register_btn_layout)
    FrameLayout registerButtonLayout= null;
    @InjectView(R.id.registrationpage_register_btn_lbl)
    TextView registerButtonLbl= null;

    /**
     * Holds the validators for all five input fields; the register handler checks isValid before
     * returning anything.
     */
    Form form=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        analyticsScreenName="RegistrationPage";

        form=new Form(this);

        form.addField(Field.using(nameEditText).validate(NotEmpty.build(this)));
        form.addField(Field.using(emailAddressEditText).validate(NotEmpty.build(this)).validate(IsEmail.build(this)));
        form.addField(Field.using(emailAddressConfirmEditText).validate(NotEmpty.build(this)).validate(IsEmail.build(this)).validate(new Validation() {
            @Override
            public ValidationResult validate(Field fld) {
                boolean result=emailAddressEditText.getText().toString().equalsIgnoreCase(emailAddressConfirmEditText.getText().toString());
                ValidationResult valResult;
                if(result) {
                    valResult=ValidationResult.buildSuccess(emailAddressConfirmEditText);
                }
                else {
                    valResult=ValidationResult.buildFailed(emailAddressConfirmEditText, getString(R.string.registrationpage_email_confirm_isnt_same));
                }
                return valResult;
            }
        }));
        form.addField(Field.using(pinEditText).validate(NotEmpty.build(this)));
        // The PIN confirmation also ignores case, so "ab12" and "AB12" pass as equal. Only the
        // first PIN box's text is returned.
        form.addField(Field.using(pinConfirmEditText).validate(NotEmpty.build(this)).validate(new Validation() {
            @Override
            public ValidationResult validate(Field fld) {
                boolean result=pinEditText.getText().toString().equalsIgnoreCase(pinConfirmEditText.getText().toString());
                ValidationResult valResult;
                if(result) {
                    valResult=ValidationResult.buildSuccess(pinConfirmEditText);
                }
                else {
                    valResult=ValidationResult.buildFailed(pinConfirmEditText,getString(R.string.registrationpage_pin_confirm_isnt_same));
                }
                return valResult;
            }
        }));

        nameEditText.setTypeface(mediumFace);
        emailAddressEditText.setTypeface(mediumFace);
        emailAddressConfirmEditText.setTypeface(mediumFace);
        pinEditText.setTypeface(mediumFace);
        pinConfirmEditText.setTypeface(mediumFace);
        registerButtonLbl.setTypeface(mediumFace);

        // Only the first email box is filled in. The confirmation box starts empty, so the user
        // still has to type the address again to pass its rule.
        emailAddressEditText.setText(AccountPicker.getEmail(this));


        // Touch-down shows the selected arrow; touch-up restores it and goes back only if the
        // finger is still over the layout. Returning true keeps the touch-up coming to this
        // listener.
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

        // Turns the label black on touch-down and blue again on touch-up. Registration runs only
        // when the release is still over the button.
        registerButtonLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()== MotionEvent.ACTION_DOWN) {
                    registerButtonLbl.setTextColor(Color.BLACK);
                } else if(event.getAction()== MotionEvent.ACTION_UP) {
                    registerButtonLbl.setTextColor(getResources().getColor(R.color.pridavan_light_blue));

                    // Because of &&, validation runs only when the release point is accepted; if
                    // any rule fails, the activity stays open.
                    if(Utils.isPointInsideView(event.getX(),event.getY(),registerButtonLayout) && form.isValid()) {

                        // The confirmation fields are used only for validation; the caller
                        // receives just the name, the first email and the first PIN.
                        Intent data=new Intent();
                        data.putExtra("name",nameEditText.getText().toString());
                        data.putExtra("email",emailAddressEditText.getText().toString());
                        data.putExtra("pin",pinEditText.getText().toString());
                        setResult(RESULT_OK,data);
                        finish();
                    }
                }

                return true;
            }
        });

    }

    /**
     * Sends the system back button through back(), so the caller gets the same RESULT_CANCELED as
     * from the on-screen control.
     */
    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Returns RESULT_CANCELED with an empty intent, so the caller gets none of the entered values.
     */
    private void back() {
        Intent data=new Intent();
        setResult(RESULT_CANCELED,data);
        finish();
    }

}
