package com.pridavan.flyklysmartwheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.pridavan.flyklysmartwheel.activities.ConnectPageActivity;
import com.pridavan.flyklysmartwheel.activities.DashboardPageActivity;
import com.pridavan.flyklysmartwheel.activities.PinRequestActivity;
import com.pridavan.flyklysmartwheel.activities.RegistrationPageActivity;


import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebServiceJobsTest extends AppTestHost {

    private void type(ActivityController<?> page, int id, String text) {
        ((EditText) page.get().findViewById(id)).setText(text);
    }

    private AlertDialog dialogTitled(final int title) {
        idleUntil("the dialog " + app.getString(title), () -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && app.getString(title).equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString()));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void aNewBikeIsRegisteredOnTheBikeAndOnTheServer() {
        ActivityController<ConnectPageActivity> connect = connectToBike();
        ActivityController<RegistrationPageActivity> registration = follow(connect, RegistrationPageActivity.class, false);
        type(registration, R.id.registrationpage_name_edittext, "My wheel");
        type(registration, R.id.registrationpage_email_edittext, "rider@example.com");
        type(registration, R.id.registrationpage_email_confirmation_edittext, "rider@example.com");
        type(registration, R.id.registrationpage_pin_edittext, "2468");
        type(registration, R.id.registrationpage_pin_confirmation_edittext, "2468");
        tap(registration.get().findViewById(R.id.registrationpage_register_btn_layout));
        returnResult(connect, registration);

        dialogTitled(R.string.auth_registration_success_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        follow(connect, DashboardPageActivity.class, false);
        assertEquals("2468", bike.pin);
        assertEquals("My wheel", bike.name);
        assertTrue(bike.serverRegistered);
        Map<String, Object> registered = (Map<String, Object>) ((Map<?, ?>) webServiceState(false).get("bikes")).get(BIKE_MAC);
        assertTrue(registered.values().containsAll(Arrays.asList("rider@example.com", "2468", "My wheel")));
        assertTrue(phoneKnowsTheBike());
    }

    private ActivityController<PinRequestActivity> pinPageOfARegisteredBike() {
        bike.register("2468", BIKE_NAME);
        return follow(connectToBike(), PinRequestActivity.class, false);
    }

    private void askForThePin(ActivityController<PinRequestActivity> pinPage) {
        pinPage.get().findViewById(R.id.pinrequest_forgot_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aForgottenPinIsMailedForABikeTheServerKnows() throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1/api/pridavan/AddBike").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("{\"MAC\":\"" + BIKE_MAC + "\",\"PIN\":\"2468\",\"Email\":\"rider@example.com\"}").getBytes());
        assertEquals(200, post.getResponseCode());

        askForThePin(pinPageOfARegisteredBike());
        dialogTitled(R.string.alertdialog_fogot_pin_success_title);
        assertEquals(Arrays.asList("rider@example.com: 2468"), webServiceState(false).get("mails"));
    }

    @Test
    public void aForgottenPinOfABikeTheServerDoesNotKnowFails() {
        askForThePin(pinPageOfARegisteredBike());
        dialogTitled(R.string.alertdialog_webservices_generic_error_title);
        assertTrue(((List<?>) webServiceState(false).get("mails")).isEmpty());
    }

    @Test
    public void kilometresAndFaultsAreUploadedFromTheFrames() {
        bike.totalKmTenths = 1000;
        bike.faults1 = 1 << 4;
        bikeKnownToThisPhone("2468");
        follow(connectToBike(), DashboardPageActivity.class, false);
        idleUntil("the uploads received", () -> ((Map<?, ?>) webServiceState(false).get("values")).size() == 2);
        Map<?, ?> values = (Map<?, ?>) webServiceState(false).get("values");
        assertEquals(Arrays.asList("100"), values.get(BIKE_MAC + "/AddKilometer"));
        assertEquals(Arrays.asList("00100300"), values.get(BIKE_MAC + "/AddFaults"));
    }
}
