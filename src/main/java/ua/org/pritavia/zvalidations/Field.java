/*
 * Pairs an EditText with an ordered list of Validation objects; callers chain validate(Validation)
 * after using(), and Form calls the package-private validate() to get one ValidationResult per
 * field.
 */
package ua.org.pritavia.zvalidations;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import ua.org.pritavia.zvalidations.validations.Validation;

/**
 * An EditText with its validations, run in the order they were added.
 */
public class Field {

    private final EditText textView;
    private final List<Validation> validations = new ArrayList<Validation>();

    private Field(EditText textView) {
        this.textView = textView;
    }

    public static Field using(EditText textView) {
        return new Field(textView);
    }

    public Field validate(Validation validation) {
        validations.add(validation);
        // Returning this lets calls chain, as in Field.using(text).validate(a).validate(b).
        return this;
    }

    public EditText getTextView() {
        return textView;
    }

    /**
     * The first failure, so that a later validation never sees what an earlier one refused;
     * a success when all pass.
     */
    ValidationResult validate() {
        for (Validation validation : validations) {
            ValidationResult result = validation.validate(this);
            if (!result.isValid()) {
                return result;
            }
        }
        // Also the result when no validation was added.
        return ValidationResult.buildSuccess(textView);
    }
}
