/*
 * Builds Forms of EditTexts with chained validations and checks three things: the error each field
 * shows, that a field's checks stop at its first failure, and that a later isValid clears errors
 * from fields that now pass.
 */
package ua.org.pritavia.zvalidations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.pridavan.flyklysmartwheel.AppTestHost;

import org.junit.Test;

import ua.org.pritavia.zvalidations.validations.IsEmail;
import ua.org.pritavia.zvalidations.validations.NotEmpty;
import ua.org.pritavia.zvalidations.validations.Validation;

public class FormTest extends AppTestHost {

    @Test
    public void eachFieldShowsItsFirstFailureAndLaterChecksClearThem() {
        EditText name = new EditText(app);
        EditText email = new EditText(app);
        // A one-element array, so the anonymous Validation can count its calls through a captured
        // final reference.
        final int[] rangeChecks = {0};
        Form form = new Form(app);
        // This validation always fails, so the count shows whether it ran.
        form.addField(Field.using(name).validate(NotEmpty.build(app)).validate(new Validation() {
            @Override
            public ValidationResult validate(Field field) {
                rangeChecks[0]++;
                return ValidationResult.buildFailed(field.getTextView(), "too long");
            }
        }));
        form.addField(Field.using(email).validate(NotEmpty.build(app)).validate(IsEmail.build(app)));

        email.setText("not an address");
        assertFalse(form.isValid());
        assertEquals(app.getString(R.string.zvalidations_empty), name.getError().toString());
        assertEquals(app.getString(R.string.zvalidations_not_email), email.getError().toString());
        // The empty name failed NotEmpty, so the counting check never ran.
        assertEquals(0, rangeChecks[0]);

        name.setText("x");
        email.setText("rider@example.com");
        assertFalse(form.isValid());
        // With NotEmpty passing, the second check runs once and its message replaces the earlier
        // error.
        assertEquals("too long", name.getError().toString());
        // The email now passes both checks, so its old error is cleared.
        assertNull(email.getError());
        assertEquals(1, rangeChecks[0]);
    }

    @Test
    public void aFormWhoseFieldsAllPassIsValid() {
        EditText email = new EditText(app);
        email.setText("rider@example.com");
        Form form = new Form(app);
        form.addField(Field.using(email).validate(NotEmpty.build(app)).validate(IsEmail.build(app)));
        assertTrue(form.isValid());
        assertNull(email.getError());
    }
}
