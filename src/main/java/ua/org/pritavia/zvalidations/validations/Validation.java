/*
 * Field.validate runs each one in order and stops at the first failing result.
 */
package ua.org.pritavia.zvalidations.validations;

import ua.org.pritavia.zvalidations.Field;
import ua.org.pritavia.zvalidations.ValidationResult;

public interface Validation {
    public ValidationResult validate(Field field);
}
