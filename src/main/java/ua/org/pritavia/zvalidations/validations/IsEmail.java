/*
 * Passes the field's current text to Utils.isValidEmail; the failure message is read from
 * resources once, when build is called, and every later check reuses it.
 */
package ua.org.pritavia.zvalidations.validations;

import android.content.Context;

import com.pelvano.utilities.Utils;

import ua.org.pritavia.zvalidations.Field;
import ua.org.pritavia.zvalidations.R;
import ua.org.pritavia.zvalidations.ValidationResult;

/**
 * Fails on a field whose text is not an e-mail address.
 */
public class IsEmail implements Validation {

    private final String message;

    private IsEmail(String message) {
        this.message = message;
    }

    public static Validation build(Context context) {
        return new IsEmail(context.getString(R.string.zvalidations_not_email));
    }

    @Override
    public ValidationResult validate(Field field) {
        // The text is read at each call, so it is checked as it stands when the form is validated.
        if (!Utils.isValidEmail(field.getTextView().getText().toString())) {
            return ValidationResult.buildFailed(field.getTextView(), message);
        }
        return ValidationResult.buildSuccess(field.getTextView());
    }
}
