/*
 * Robolectric tests from the launcher onward: the connect page's fade-in, the demo reached through
 * a hidden button, the accelerometer driving the demo's speed and distance, and a lock and unlock
 * in demo mode. demoDashboard serves the last two and returns a dashboard already showing demo
 * data.
 */
package com.pridavan.flyklysmartwheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.pridavan.flyklysmartwheel.activities.ConnectPageActivity;
import com.pridavan.flyklysmartwheel.activities.DashboardPageActivity;
import com.pridavan.flyklysmartwheel.activities.LockPageActivity;

import it.zalvanex.bikeplus.model.BikePlusModel;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.model.DemoModeService;
import it.zalvanex.bikeplus.model.enumeratives.LockStatus;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

public class AppStartTest extends AppTestHost {

    @Test
    public void theLauncherOpensTheConnectPageWhoseButtonFadesIn() {
        ActivityController<ConnectPageActivity> connect = openConnectPage();
        View button = connect.get().findViewById(R.id.connectpage_connect_btn_layout);
        // The button starts fully transparent, so the fade-in is what brings it to 1.
        assertEquals(0f, button.getAlpha(), 0f);
        idleUntil("the connect button faded in", () -> button.getAlpha() == 1f);
    }

    /** The hidden button tapped six times, then connect: the dashboard opens on the demo. */
    private ActivityController<DashboardPageActivity> demoDashboard() {
        ActivityController<ConnectPageActivity> connect = openConnectPage();
        View enabler = connect.get().findViewById(R.id.connectpage_debug_enabler_btn);
        // Five taps must not switch the demo on yet; the sixth does, and shows a toast.
        for (int i = 0; i < 5; i++) {
            enabler.performClick();
        }
        assertEquals(false, BikePlusModel.DEBUG_GUI);
        enabler.performClick();
        assertEquals(app.getString(R.string.connectpage_demo_mode_enabled), ShadowToast.getTextOfLatestToast());
        tap(connect.get().findViewById(R.id.connectpage_connect_btn_layout));
        ActivityController<DashboardPageActivity> dashboard = follow(connect, DashboardPageActivity.class, false);
        // Returning only after demo data has arrived means callers read values the demo has
        // already set.
        idleUntil("demo data shown", () -> DataModel.someDataArrived);
        return dashboard;
    }

    @Test
    public void theSixthTapOnTheHiddenButtonStartsTheDemoThatTheAccelerometerDrives() {
        ActivityController<DashboardPageActivity> dashboard = demoDashboard();
        // Held level for 3 s or more: 35 km/h over that time adds a kilometre to the demo's 48
        long since = System.currentTimeMillis();
        // The condition reads the system clock, so real time must pass, not only looper time.
        idleUntil("3 s held level", () -> System.currentTimeMillis() > since + 3000);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Gravity on the z axis alone, as for a device lying flat.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, 9.81f}).build());
        idleUntil("speed and distance shown", () -> text(dashboard, R.id.dashboardpage_velocity_value_lbl).equals("35")
                && text(dashboard, R.id.dashboardpage_distance_value_lbl).equals("49"));

        // Leaving the dashboard ends the demo, and the accelerometer with it
        DemoModeService.DemoDataThread demo = DemoModeService.instance().demoThread();
        // Back, as Android takes it on a screen above the connect page
        dashboard.get().finish();
        // The thread was taken before finish, so this checks the listener the running demo had
        // registered.
        assertFalse(shadowOf(sensors).hasListener(demo));
    }

    @Test
    public void theDemoLocksAndUnlocksWithoutABike() {
        ActivityController<DashboardPageActivity> dashboard = demoDashboard();
        // The lock page follows the press on the lock button, and the status is already
        // BIKE_LOCKED with no bike connected.
        touch(dashboard.get().findViewById(R.id.dashboardpage_lock_btn_layout), 2100);
        ActivityController<LockPageActivity> lock = follow(dashboard, LockPageActivity.class, false);
        assertEquals(LockStatus.BIKE_LOCKED, BikePlusModel.actualLockProcessStatus);
        touch(lock.get().findViewById(R.id.lockview_lock_img), 1600);
        // The dashboard must stay open after the lock page returns to it.
        returnResult(dashboard, lock);
        assertEquals(LockStatus.BIKE_UNLOCKED, BikePlusModel.actualLockProcessStatus);
        assertFalse(dashboard.get().isFinishing());
    }
}
