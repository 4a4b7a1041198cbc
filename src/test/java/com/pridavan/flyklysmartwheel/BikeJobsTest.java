/*
 * Scenario tests that drive the app's pages as a user would and check what reaches the bike and
 * what the pages and stored preferences show. Each builds on AppTestHost: a page opens with open
 * or follow, its controls are tapped or held, and the bike's answers arrive on real threads, so
 * checks wait with idleUntil. The bike's fields are set before connecting to choose the frames it
 * sends, and its record of received commands and values shows what the app sent. Most tests start
 * from dashboard(), with the bike already known to the phone under PIN.
 */
package com.pridavan.flyklysmartwheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.pridavan.flyklysmartwheel.activities.ConnectPageActivity;
import com.pridavan.flyklysmartwheel.activities.DashboardPageActivity;
import com.pridavan.flyklysmartwheel.activities.EndOfLineSettingsPageActivity;
import com.pridavan.flyklysmartwheel.activities.FactoryResetPageActivity;
import com.pridavan.flyklysmartwheel.activities.LockPageActivity;
import com.pridavan.flyklysmartwheel.activities.PinRequestActivity;
import com.pridavan.flyklysmartwheel.activities.SettingsPageActivity;
import com.pridavan.flyklysmartwheel.model.PridaVanApplication.PridaVanPreferences;

import it.zalvanex.bikeplus.model.BikePlusModel;
import it.zalvanex.bikeplus.model.DataModel;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BikeJobsTest extends AppTestHost {

    private static final String PIN = "4321";

    /**
     * The bike is stored on the phone first, so after connecting the app goes straight to the
     * dashboard rather than the PIN page.
     */
    private ActivityController<DashboardPageActivity> dashboard() {
        bikeKnownToThisPhone(PIN);
        return follow(connectToBike(), DashboardPageActivity.class, false);
    }

    private void enterPin(ActivityController<PinRequestActivity> page, String pin) {
        ((EditText) page.get().findViewById(R.id.pinrequest_edittext)).setText(pin);
        // The field is filled before the tap, since the sign-in tap reads it.
        tap(page.get().findViewById(R.id.pinrequest_signin_btn_layout));
    }

    private ActivityController<SettingsPageActivity> settings(ActivityController<DashboardPageActivity> dashboard) {
        tap(dashboard.get().findViewById(R.id.dashboardpage_settings_btn_layout));
        return follow(dashboard, SettingsPageActivity.class, false);
    }

    private void clickPositive() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void pickingTheBikeAScanFoundConnectsAndItsFramesReachTheModel() {
        // A charge of 77 differs from the 80 other tests see, so reading 77 in the model proves a
        // frame from this link was parsed.
        bike.soc = 77;
        connectToBike(true);
        // Also the status framesThatArriveTogether and aLinkLostElsewhere keep while linked.
        assertEquals(22, BikePlusModel.mService.getServiceStatus());
        idleUntil("a frame parsed", () -> DataModel.instance().getSoc() == 77);
    }

    @Test
    public void aSocketThatCannotBeMadeIsToldAsAFailedConnection() {
        // BikeLinkShadow throws this on the app's next socket, before any link exists.
        socketFailure = new IOException("Bluetooth is off");
        pickTheBike(openConnectPage(), false);
        idleUntil("the failure told", () -> app.getString(R.string.devicelist_connectionfailedmessage_dialog).equals(ShadowToast.getTextOfLatestToast()));
        // The status after a failed socket is the same as after the disconnect tap.
        assertEquals(23, BikePlusModel.mService.getServiceStatus());
    }

    @Test
    public void framesThatArriveTogetherWithNoiseBetweenThemAreAllParsed() throws Exception {
        connectToBike();
        idleUntil("a frame parsed", () -> DataModel.instance().getSoc() == 80);
        // Detaching stops the bike writing on its own, and the pause lets frames already on their
        // way be read, so only the write below reaches the app.
        bike.detach();
        sleep(300);
        String first = bike.frame();
        bike.soc = 66;
        // Two frames in one write with a line break between them: the second, with charge 66, has
        // to be split out and parsed too.
        toApp.write((first + "\r\n" + bike.frame()).getBytes("US-ASCII"));
        idleUntil("the second frame parsed", () -> DataModel.instance().getSoc() == 66);
    }

    @Test
    public void aBikeRegisteredOnThisPhoneAuthenticatesWithItsStoredPin() {
        dashboard();
        // The stored PIN is sent with AU, with no PIN page shown.
        assertTrue(bike.hasReceived("AU" + PIN));
        assertEquals(BIKE_MAC, BikePlusModel.actualBike.MAC);
    }

    @Test
    public void aBikeUnknownToThisPhoneAsksForThePinUntilItIsRight() {
        bike.register(PIN, BIKE_NAME);
        ActivityController<ConnectPageActivity> connect = connectToBike();
        ActivityController<PinRequestActivity> pinPage = follow(connect, PinRequestActivity.class, false);
        // The error label is hidden on the first ask.
        assertEquals(View.GONE, pinPage.get().findViewById(R.id.pinrequest_errorpin_lbl).getVisibility());
        enterPin(pinPage, "1111");
        // A wrong PIN finishes the PIN page, and the connect page opens it again, this time with
        // the error label shown.
        returnResult(connect, pinPage);

        pinPage = follow(connect, PinRequestActivity.class, false);
        assertTrue(bike.hasReceived("AU1111"));
        assertEquals(View.VISIBLE, pinPage.get().findViewById(R.id.pinrequest_errorpin_lbl).getVisibility());
        enterPin(pinPage, PIN);
        returnResult(connect, pinPage);
        // The right PIN leads to the dashboard and stores the bike on this phone.
        follow(connect, DashboardPageActivity.class, false);
        assertTrue(phoneKnowsTheBike());
    }

    @Test
    public void theDashboardShowsTheFramesAndPutsTheBikeInMode2() {
        // 153 tenths is 15.3, shown as 15; a negative power is shown with its sign.
        bike.speedTenths = 153;
        bike.motorPower = -120;
        bike.soc = 64;
        // Fault bit 2 is expected to show the battery warning icon.
        bike.faults1 = 1 << 2;
        ActivityController<DashboardPageActivity> dashboard = dashboard();
        // Checks the mode the app sets on the bike.
        idleUntil("mode 2 asked", () -> bike.mode == 2);
        idleUntil("the frames shown", () -> text(dashboard, R.id.dashboardpage_velocity_value_lbl).equals("15"));
        assertEquals("123", text(dashboard, R.id.dashboardpage_distance_value_lbl));
        assertEquals("64%", text(dashboard, R.id.dashboardpage_battery_level_lbl));
        assertEquals("-120W", text(dashboard, R.id.dashboardpage_motorpower_value_lbl));
        ImageView warning = (ImageView) dashboard.get().findViewById(R.id.dashboardpage_warning_icon_img);
        idleUntil("the battery fault shown", () -> Integer.valueOf(R.drawable.dashboardpage_warning_battery).equals(warning.getTag()));

        app.setUmPreference(app.getString(R.string.settingspage_um_mi));
        dashboard.pause().resume();
        // After the unit switch, resuming redraws in miles: at 0.621 miles to the kilometre, 123
        // is about 76.4 and 15.3 about 9.5, and the page shows 76 and 9, so whole units with the
        // fraction dropped.
        idleUntil("miles shown", () -> text(dashboard, R.id.dashboardpage_distance_value_lbl).equals("76"));
        assertEquals("mi", text(dashboard, R.id.dashboardpage_distance_um_lbl));
        assertEquals("9", text(dashboard, R.id.dashboardpage_velocity_value_lbl));

        // The fault icons stop turning with the dashboard
        dashboard.pause().stop().destroy();
        // The tag is cleared after destroy; if the icons kept turning it would be set again within
        // the 2.5 s waited below.
        warning.setTag(null);
        long destroyed = System.currentTimeMillis();
        idleUntil("two turns' time", () -> System.currentTimeMillis() > destroyed + 2500);
        assertNull(warning.getTag());
    }

    @Test
    public void holdingTheLockButtonLocksAStillBikeAndOpensTheLockPage() {
        ActivityController<DashboardPageActivity> dashboard = dashboard();
        idleUntil("mode 2", () -> bike.mode == 2);
        // Held 2100 ms, long enough to lock: the bike gets LR0708 and LK, and mode 9 follows.
        touch(dashboard.get().findViewById(R.id.dashboardpage_lock_btn_layout), 2100);
        ActivityController<LockPageActivity> lock = follow(dashboard, LockPageActivity.class, false);
        assertTrue(bike.hasReceived("LR0708"));
        assertTrue(bike.hasReceived("LK"));
        assertEquals(9, bike.mode);
        // The lock page shows 30 in its hours field.
        idleUntil("the time left shown", () -> text(lock, R.id.lockview_hours_lbl).equals("30"));
    }

    @Test
    public void aMovingOrFlatBikeIsNotLocked() {
        // 50 tenths is 5.0, so the bike moves and the hold is refused with the speed toast.
        bike.speedTenths = 50;
        ActivityController<DashboardPageActivity> dashboard = dashboard();
        idleUntil("speed shown", () -> text(dashboard, R.id.dashboardpage_velocity_value_lbl).equals("5"));
        touch(dashboard.get().findViewById(R.id.dashboardpage_lock_btn_layout), 2100);
        assertEquals(app.getString(R.string.dashboardpage_velocity_error_message), ShadowToast.getTextOfLatestToast());

        bike.speedTenths = 0;
        // Stopped but at 20% charge, the hold is refused with the low charge toast.
        bike.soc = 20;
        idleUntil("charge shown", () -> text(dashboard, R.id.dashboardpage_battery_level_lbl).equals("20%"));
        touch(dashboard.get().findViewById(R.id.dashboardpage_lock_btn_layout), 2100);
        assertEquals(app.getString(R.string.dashboardpage_lock_soc_error_toast_message), ShadowToast.getTextOfLatestToast());
        // Waits 300 ms of real time so a command sent late would have reached the bike; neither
        // refusal sends LR or opens another page.
        sleep(300);
        assertFalse(bike.received.stream().anyMatch(command -> command.startsWith("LR")));
        assertNull(shadowOf(dashboard.get()).peekNextStartedActivity());
    }

    /**
     * A press the system cancels, then a wait longer than the 2100 ms hold that locks, so a hold
     * timer left running would have fired.
     */
    private void pressAndCancel(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 2, 2, 0));
        sleep(2100);
    }

    @Test
    public void aTapAfterAHoldTheSystemCancelledNeitherLocksNorUnlocks() {
        ActivityController<DashboardPageActivity> dashboard = dashboard();
        idleUntil("mode 2", () -> bike.mode == 2);
        View lockButton = dashboard.get().findViewById(R.id.dashboardpage_lock_btn_layout);
        pressAndCancel(lockButton);
        // A plain tap after the cancelled press must not count as the end of a hold.
        tap(lockButton);
        sleep(300);
        assertFalse(bike.received.stream().anyMatch(command -> command.startsWith("LR")));

        touch(lockButton, 2100);
        ActivityController<LockPageActivity> lock = follow(dashboard, LockPageActivity.class, false);
        View lockImage = lock.get().findViewById(R.id.lockview_lock_img);
        pressAndCancel(lockImage);
        // The same check on the lock page's image: no UL after a cancelled press and a tap.
        touch(lockImage, 0);
        sleep(300);
        assertFalse(bike.hasReceived("UL"));
    }

    @Test
    public void holdingTheLockImageUnlocksAndTheDashboardIsBack() {
        ActivityController<DashboardPageActivity> dashboard = dashboard();
        idleUntil("mode 2", () -> bike.mode == 2);
        touch(dashboard.get().findViewById(R.id.dashboardpage_lock_btn_layout), 2100);
        ActivityController<LockPageActivity> lock = follow(dashboard, LockPageActivity.class, false);
        // Held 1600 ms, which is enough to unlock; the lock page finishes and the dashboard comes
        // back in mode 2.
        touch(lock.get().findViewById(R.id.lockview_lock_img), 1600);
        returnResult(dashboard, lock);
        assertTrue(bike.hasReceived("UL"));
        assertEquals(2, bike.mode);
        assertFalse(dashboard.get().isFinishing());
    }

    @Test
    public void savingSettingsSendsTheScaledValuesAndStoresThem() {
        ActivityController<SettingsPageActivity> settings = settings(dashboard());
        ((SeekBar) settings.get().findViewById(R.id.settingspage_topboostspeed_seekbar)).setProgress(15);
        ((SeekBar) settings.get().findViewById(R.id.settingspage_brake_seekbar)).setProgress(60);
        ((SeekBar) settings.get().findViewById(R.id.settingspage_assistlevel_seekbar)).setProgress(50);
        ((RadioButton) settings.get().findViewById(R.id.settingspage_mph_choice)).setChecked(true);
        tap(settings.get().findViewById(R.id.settingspage_save_btn_layout));
        idleUntil("settings saved", () -> settings.get().isFinishing());
        assertTrue(bike.hasReceived("SV"));
        assertEquals(1, bike.lastValuesType);
        assertEquals(Arrays.toString(new int[] {25, 60, 35, 0, 0, 0, 0, 0, 0, 0}), Arrays.toString(bike.lastValues));
        assertEquals(15, app.getPreference(PridaVanPreferences.TOP_BOOST_SPEED));
        assertEquals(60, app.getPreference(PridaVanPreferences.BRAKE));
        assertEquals(50, app.getPreference(PridaVanPreferences.ASSIST_LEVEL));
        assertEquals("mi", app.getUmPreference());
    }

    @Test
    public void settingsAreNotSavedWhileTheBikeMoves() {
        bike.speedTenths = 80;
        ActivityController<DashboardPageActivity> dashboard = dashboard();
        // At 8.0 the save tap shows a dialog and sends no SV.
        idleUntil("speed shown", () -> text(dashboard, R.id.dashboardpage_velocity_value_lbl).equals("8"));
        ActivityController<SettingsPageActivity> settings = settings(dashboard);
        tap(settings.get().findViewById(R.id.settingspage_save_btn_layout));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(bike.hasReceived("SV"));
    }

    private ActivityController<EndOfLineSettingsPageActivity> endOfLineSettings() {
        ActivityController<SettingsPageActivity> settings = settings(dashboard());
        // The end of line page sits behind a PIN page that asks for the bike's PIN.
        settings.get().findViewById(R.id.settingspage_eolsettings_btn).performClick();
        ActivityController<PinRequestActivity> pinPage = follow(settings, PinRequestActivity.class, false);
        enterPin(pinPage, PIN);
        returnResult(settings, pinPage);
        return follow(settings, EndOfLineSettingsPageActivity.class, false);
    }

    @Test
    public void endOfLineSettingsBehindThePinAreCheckedSentAndStored() {
        ActivityController<EndOfLineSettingsPageActivity> eol = endOfLineSettings();

        EditText circumference = (EditText) eol.get().findViewById(R.id.endoflinesetuppage_circumference_value_edittext);
        EditText front = (EditText) eol.get().findViewById(R.id.endoflinesetuppage_front_ring_gear_value_edittext);
        EditText rear = (EditText) eol.get().findViewById(R.id.endoflinesetuppage_rear_ring_gear_value_edittext);
        // An empty circumference and a front gear of 101 each get their own error, the valid rear
        // field none, and no SV reaches the bike.
        circumference.setText("");
        front.setText("101");
        tap(eol.get().findViewById(R.id.endoflinesetuppage_save_btn_layout));
        assertEquals(app.getString(R.string.zvalidations_empty), circumference.getError().toString());
        assertEquals(app.getString(R.string.endoflinesetuppage_front_ring_gear_exceeded_limits), front.getError().toString());
        assertNull(rear.getError());
        sleep(300);
        assertFalse(bike.hasReceived("SV"));

        circumference.setText("2096");
        front.setText("44");
        rear.setText("11");
        tap(eol.get().findViewById(R.id.endoflinesetuppage_save_btn_layout));
        idleUntil("end of line settings saved", () -> eol.get().isFinishing());
        assertEquals(2, bike.lastValuesType);
        // Type 2 values: a circumference of 2096 is sent as 20 and 96, 20 × 100 + 96, with front
        // 44 and rear 11 as entered.
        assertEquals(Arrays.toString(new int[] {20, 44, 11, 96, 0, 0, 0, 0, 0, 0}), Arrays.toString(bike.lastValues));
        assertEquals(2096, app.getPreference(PridaVanPreferences.CIRCUMFERENCE));
        assertEquals(44, app.getPreference(PridaVanPreferences.FRONT_RING_GEAR));
        assertEquals(11, app.getPreference(PridaVanPreferences.REAR_RING_GEAR));
    }

    /** The communication error, shown once the page's wait for the wheel ran out, then closed. */
    private void communicationErrorShown() {
        // Waits for the dialog with the communication error title, then dismisses it so the next
        // save can show it again.
        idleUntil("the communication error", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && app.getString(R.string.alertdialog_communication_error_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    @Test
    public void endOfLineSettingsTheWheelConfirmsTooLateAreNeitherSentNorStored() {
        ActivityController<EndOfLineSettingsPageActivity> eol = endOfLineSettings();
        // The stored circumference is read first, to show later that the failed saves left it
        // alone.
        int circumference = app.getPreference(PridaVanPreferences.CIRCUMFERENCE);
        ((EditText) eol.get().findViewById(R.id.endoflinesetuppage_circumference_value_edittext)).setText("2111");
        View save = eol.get().findViewById(R.id.endoflinesetuppage_save_btn_layout);

        // Service mode confirmed only after the wait ran out
        bike.unanswered = "SV";
        tap(save);
        communicationErrorShown();
        bike.unanswered = "NM";
        // The answer that the wait missed comes late; 600 ms on, no values have reached the bike.
        bike.feedback3 = 21;
        sleep(600);
        idle();
        assertNull(bike.lastValues);

        // The values sent, and confirmed only after the wait ran out
        bike.feedback3 = 0;
        // This time SV is answered and VA is not: the values are sent, yet the page stays open and
        // the preference keeps its old value.
        bike.unanswered = "VA";
        tap(save);
        communicationErrorShown();
        sleep(600);
        idle();
        assertTrue(bike.received.stream().anyMatch(command -> command.startsWith("VA")));
        assertFalse(eol.get().isFinishing());
        assertEquals(circumference, app.getPreference(PridaVanPreferences.CIRCUMFERENCE));
    }

    @Test
    public void factoryResetWithTheRightPinForgetsTheBikeAndReturnsToTheConnectPage() {
        ActivityController<SettingsPageActivity> settings = settings(dashboard());
        settings.get().findViewById(R.id.settingspage_factoryreset_btn).performClick();
        ActivityController<FactoryResetPageActivity> reset = follow(settings, FactoryResetPageActivity.class, false);
        EditText pin = (EditText) reset.get().findViewById(R.id.factoryresetpage_edittext);
        View confirm = reset.get().findViewById(R.id.factoryresetpage_confirm_btn_layout);

        // A wrong PIN gives the PIN error toast and starts an animation on the field.
        pin.setText("0000");
        tap(confirm);
        assertEquals(app.getString(R.string.insertpin_error_message), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(pin).getAnimations().isEmpty());

        pin.setText(PIN);
        tap(confirm);
        // The right PIN asks for confirmation; after it the bike gets FR and drops the link, the
        // phone forgets the bike and the connect page is started.
        clickPositive();
        idleUntil("the bike reset", () -> !bike.isLinked());
        assertTrue(bike.hasReceived("FR"));
        assertFalse(phoneKnowsTheBike());
        idleUntil("the connect page opened", () -> shadowOf(reset.get()).peekNextStartedActivity() != null);
        assertEquals(ConnectPageActivity.class.getName(), shadowOf(reset.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theConnectButtonOfAConnectedBikeDisconnects() {
        ActivityController<ConnectPageActivity> connect = connectToBike();
        // A second tap on connect while linked disconnects and puts the button's label back to
        // connect.
        tap(connect.get().findViewById(R.id.connectpage_connect_btn_layout));
        assertEquals(23, BikePlusModel.mService.getServiceStatus());
        assertEquals(app.getString(R.string.connectpage_connect_btn), text(connect, R.id.connectpage_btn_lbl));
    }

    @Test
    public void aLinkLostElsewhereReturnsToTheConnectPage() {
        ActivityController<DashboardPageActivity> dashboard = dashboard();
        // Another device's link and a scan started elsewhere leave the bike's link alone
        android.bluetooth.BluetoothDevice headset = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        app.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, headset));
        app.sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        idle();
        assertEquals(22, BikePlusModel.mService.getServiceStatus());
        assertNull(shadowOf(dashboard.get()).peekNextStartedActivity());

        // Detached first, so the bike's link is really gone when its own drop is broadcast.
        bike.detach();
        app.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device));
        idleUntil("the connect page opened", () -> shadowOf(dashboard.get()).peekNextStartedActivity() != null);
        assertEquals(ConnectPageActivity.class.getName(), shadowOf(dashboard.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.generic_device_disconnected_toast_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceOnTheConnectPageLeavesTheApp() {
        ActivityController<ConnectPageActivity> connect = openConnectPage();
        // The first back leaves the page open; the second, right after it, finishes it.
        connect.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(connect.get().isFinishing());
        connect.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(connect.get().isFinishing());
    }
}
