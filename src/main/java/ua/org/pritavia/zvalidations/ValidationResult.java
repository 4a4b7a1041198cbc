/*
 * An immutable result that can be built only through buildSuccess and buildFailed, since the
 * constructor is private; it keeps the EditText so a renderer can show the message on the field it
 * belongs to.
 */
package ua.org.pritavia.zvalidations;

import android.widget.EditText;

/**
 * The outcome of one validation of a field: a success, or a failure with its message.
 */
public class ValidationResult {

    private final EditText textView;
    private final boolean valid;
    private final String message;

    private ValidationResult(EditText textView, boolean valid, String message) {
        this.textView = textView;
        this.valid = valid;
        this.message = message;
    }

    public static ValidationResult buildSuccess(EditText textView) {
        return new ValidationResult(textView, true, null);
    }

    public static ValidationResult buildFailed(EditText textView, String message) {
        return new ValidationResult(textView, false, message);
    }

    public boolean isValid() {
        return valid;
    }

    public EditText getTextView() {
        return textView;
    }

    public String getMessage() {
        // Null for a success.
        return message;
    }
}
