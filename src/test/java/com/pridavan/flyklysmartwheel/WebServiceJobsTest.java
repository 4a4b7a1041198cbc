package com.pridavan.flyklysmartwheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.pelvano.utilities.ReachabilityTest.ReachabilityStatus;
import com.pridavan.flyklysmartwheel.activities.ConnectPageActivity;
import com.pridavan.flyklysmartwheel.activities.DashboardPageActivity;
import com.pridavan.flyklysmartwheel.activities.PinRequestActivity;
import com.pridavan.flyklysmartwheel.activities.RegistrationPageActivity;

import it.zalvanex.bikeplus.model.BikePlusApplication;
import it.zalvanex.bikeplus.model.BikePlusModel;
import it.zalvanex.bikeplus.model.WebServicesConnector;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebServiceJobsTest extends AppTestHost {

    /**
     * Sets the text directly on the EditText found by id, with no key events.
     */
    private void type(ActivityController<?> page, int id, String text) {
        ((EditText) page.get().findViewById(id)).setText(text);
    }

    /**
     * The dialog follows background work, so this waits until the newest dialog is an AlertDialog
     * whose title matches the string resource, then returns it. The instanceof check also keeps
     * the cast from failing while some other kind of dialog is the latest.
     */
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
        // Passes the registration page's result back to the connect page, which then shows the
        // success dialog taken below.
        returnResult(connect, registration);

        dialogTitled(R.string.auth_registration_success_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        follow(connect, DashboardPageActivity.class, false);
        assertEquals("2468", bike.pin);
        assertEquals("My wheel", bike.name);
        assertTrue(bike.serverRegistered);
        // The server's bike entry is keyed by BIKE_MAC; only its values are compared, so field
        // names and order do not matter.
        Map<String, Object> registered = (Map<String, Object>) ((Map<?, ?>) webServiceState(false).get("bikes")).get(BIKE_MAC);
        assertTrue(registered.values().containsAll(Arrays.asList("rider@example.com", "2468", "My wheel")));
        assertTrue(phoneKnowsTheBike());
    }

    private ActivityController<PinRequestActivity> pinPageOfARegisteredBike() {
        // A bike already registered on the wheel sends the connect flow to the PIN page instead of
        // registration.
        bike.register("2468", BIKE_NAME);
        return follow(connectToBike(), PinRequestActivity.class, false);
    }

    private void askForThePin(ActivityController<PinRequestActivity> pinPage) {
        // The forgot button opens a confirmation dialog, and its positive button asks for the PIN
        // to be mailed.
        pinPage.get().findViewById(R.id.pinrequest_forgot_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aForgottenPinIsMailedForABikeTheServerKnows() throws Exception {
        // Posts the bike to the web service first, so the server knows the MAC, PIN and email it
        // must mail.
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
        // No AddBike post came first, so the server has no email for this bike and records no
        // mail.
        assertTrue(((List<?>) webServiceState(false).get("mails")).isEmpty());
    }

    @Test
    public void kilometresAndFaultsAreUploadedFromTheFrames() {
        // 1000 tenths is 100.0 km, the "100" mark expected below; 1 << 4 makes faults1 0x0010, the
        // "0010" that leads "00100300".
        bike.totalKmTenths = 1000;
        bike.faults1 = 1 << 4;
        bikeKnownToThisPhone("2468");
        follow(connectToBike(), DashboardPageActivity.class, false);
        theMarkAndTheFaultsReceived("00100300");
    }

    /** The web service stand-in received the 100 km mark once, and these faults. */
    private void theMarkAndTheFaultsReceived(String... faults) {
        // Frames keep arriving, so this waits for both keys, BIKE_MAC/AddKilometer and
        // BIKE_MAC/AddFaults, before comparing; each maps to the list of values posted under it.
        idleUntil("the uploads received", () -> ((Map<?, ?>) webServiceState(false).get("values")).size() == 2);
        Map<?, ?> values = (Map<?, ?>) webServiceState(false).get("values");
        assertEquals(Arrays.asList("100"), values.get(BIKE_MAC + "/AddKilometer"));
        assertEquals(Arrays.asList(faults), values.get(BIKE_MAC + "/AddFaults"));
    }

    /** A test that stopped the web service leaves it listening again for the next. */
    @After
    public void webServiceBack() throws Exception {
        startWebService();
    }

    /** The phone's connectivity changes, and the manifest's receiver tests the server anew. */
    private void connectivityChangedAndServerFound(ReachabilityStatus status) {
        // sendBroadcast returns before the receiver runs, so this waits for the status the
        // receiver sets.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil("the server found " + status, () -> BikePlusApplication.isWebServerReachable() == status);
    }

    @Test
    public void aNewBikeIsNotRegisteredWhileTheServerIsFoundUnreachable() throws Exception {
        stopWebService();
        connectivityChangedAndServerFound(ReachabilityStatus.UNREACHABLE);
        connectToBike();
        AlertDialog error = dialogTitled(R.string.auth_error_title);
        assertEquals(app.getString(R.string.auth_register_disconnected_network), shadowOf(error).getMessage().toString());
        assertEquals(23, BikePlusModel.mService.getServiceStatus());

        // Brings the reachability that BikePlusApplication reports back to REACHABLE before the
        // test ends.
        startWebService();
        connectivityChangedAndServerFound(ReachabilityStatus.REACHABLE);
    }

    private String kept(String kind) {
        // Each kind is its own preferences file; this bike's cache sits under BIKE_MAC + "_values"
        // and reads null when nothing is kept.
        return app.getSharedPreferences(kind, Context.MODE_PRIVATE).getString(BIKE_MAC + "_values", null);
    }

    @Test
    public void uploadsThatFailAreKeptAndSentOnTheNextAuthentication() throws Exception {
        stopWebService();
        bike.totalKmTenths = 1000;
        bike.faults1 = 1 << 4;
        bikeKnownToThisPhone("2468");
        ActivityController<ConnectPageActivity> connect = connectToBike();
        ActivityController<DashboardPageActivity> dashboard = follow(connect, DashboardPageActivity.class, false);
        // With the server stopped, both uploads fail and are written to these caches instead.
        idleUntil("the kilometres kept", () -> kept(WebServicesConnector.SHARED_PREFERENCES_KILOMETERS) != null);
        idleUntil("the faults kept", () -> kept(WebServicesConnector.SHARED_PREFERENCES_FAULTS) != null);
        assertEquals("100", kept(WebServicesConnector.SHARED_PREFERENCES_KILOMETERS));
        assertEquals("00100300", kept(WebServicesConnector.SHARED_PREFERENCES_FAULTS));
        // Faults that change and change back are all kept, in order
        bike.faults1 = 1 << 5;
        // 1 << 5 gives "0020", so the second entry is "00200300", on its own line.
        idleUntil("the second faults kept", () -> kept(WebServicesConnector.SHARED_PREFERENCES_FAULTS).split("\n").length == 2);
        bike.faults1 = 1 << 4;
        // The third entry equals the first, so the wait ends on any change from the two-line
        // string; the assert then shows the repeat was appended, not merged.
        idleUntil("the third faults kept", () -> !"00100300\n00200300".equals(kept(WebServicesConnector.SHARED_PREFERENCES_FAULTS)));
        assertEquals("00100300\n00200300\n00100300", kept(WebServicesConnector.SHARED_PREFERENCES_FAULTS));

        // With the server back, the user leaves the dashboard, disconnects and connects again
        startWebService();
        dashboard.get().onBackPressed();
        returnResult(connect, dashboard);
        tap(connect.get().findViewById(R.id.connectpage_connect_btn_layout));
        // Authenticating again sends the caches: the kilometre mark once, and the three fault
        // strings in their cached order.
        connectFrom(connect, false);
        theMarkAndTheFaultsReceived("00100300", "00200300", "00100300");
        // Entries are removed once sent, so both reads return null.
        idleUntil("the cache emptied", () -> kept(WebServicesConnector.SHARED_PREFERENCES_KILOMETERS) == null
                && kept(WebServicesConnector.SHARED_PREFERENCES_FAULTS) == null);
    }
}
