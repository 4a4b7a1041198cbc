/*
 * Form.isValid calls clear once, then showErrorMessage once for each failing field.
 */
package ua.org.pritavia.zvalidations;

/**
 * Shows the failures of a form's validation, and clears them before the next one.
 */
public interface ValidationFailedRenderer {
    public void showErrorMessage(ValidationResult result);

    public void clear();
}
