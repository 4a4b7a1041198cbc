/*
 * Checks only the text's length, with a failure message read from resources once, at build time.
 */
package ua.org.pritavia.zvalidations.validations;

import android.content.Context;

import ua.org.pritavia.zvalidations.Field;
import ua.org.pritavia.zvalidations.R;
import ua.org.pritavia.zvalidations.ValidationResult;

/**
 * Fails on a field with no text.
 */
public class NotEmpty implements Validation {

    private final String message;

    private NotEmpty(String message) {
        this.message = message;
    }

    public static Validation build(Context context) {
        return new NotEmpty(context.getString(R.string.zvalidations_empty));
    }

    @Override
    public ValidationResult validate(Field field) {
        // Only length 0 fails: a text made of spaces passes.
        if (field.getTextView().getText().toString().isEmpty()) {
            return ValidationResult.buildFailed(field.getTextView(), message);
        }
        return ValidationResult.buildSuccess(field.getTextView());
    }
}
