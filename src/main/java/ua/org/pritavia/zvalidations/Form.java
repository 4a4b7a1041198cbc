/*
 * Holds fields in the order they were added and reports whether all of them pass, using the one
 * renderer built from the constructor's Context.
 */
package ua.org.pritavia.zvalidations;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates all its fields at once, showing each failure on its field.
 */
public class Form {

    private final List<Field> fields = new ArrayList<Field>();
    private final ValidationFailedRenderer renderer;

    public Form(Context context) {
        renderer = new TextViewValidationFailedRenderer(context);
    }

    public void addField(Field field) {
        fields.add(field);
    }

    public boolean isValid() {
        // Clearing first removes the messages left by the previous check.
        renderer.clear();
        boolean valid = true;
        // Every field is checked, with no stop at the first failure, so each failing field gets
        // its message; an empty form is valid.
        for (Field field : fields) {
            ValidationResult result = field.validate();
            if (!result.isValid()) {
                renderer.showErrorMessage(result);
                valid = false;
            }
        }
        return valid;
    }
}
