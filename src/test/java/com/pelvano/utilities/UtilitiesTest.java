/*
 * Robolectric tests on AppTestHost for the utilities: the reachability probe against local sockets
 * and with no network, the landscape mode following the auto-rotate setting, two reachability
 * receivers, and a scaling layout checked after its first draw.
 */
package com.pelvano.utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvano.utilities.customgui.ScalingLinearLayout;
import com.pridavan.flyklysmartwheel.AppTestHost;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UtilitiesTest extends AppTestHost {

    /**
     * Runs one probe and returns the word its callback recorded; a pass also records whether it
     * arrived on the main looper.
     */
    private String reachability(String host, int port) {
        final List<String> outcome = new ArrayList<String>();
        new ReachabilityTest(app, host, port, new ReachabilityTest.Callback() {
            @Override
            public void onReachabilityTestPassed() {
                outcome.add(Looper.myLooper() == Looper.getMainLooper() ? "passed" : "passed off the main thread");
            }

            @Override
            public void onReachabilityTestFailed() {
                outcome.add("failed");
            }
        }).execute();
        // The list fills only in onPostExecute, so the read below depends on this condition.
        idleUntil("the reachability outcome", () -> !outcome.isEmpty());
        return outcome.get(0);
    }

    @Test
    public void anOpenPortIsReachableAndAClosedOneIsNot() throws Exception {
        // Port 0 lets the system pick a free port; the listener stays open while the probe
        // connects.
        try (ServerSocket open = new ServerSocket(0)) {
            assertEquals("passed", reachability("127.0.0.1", open.getLocalPort()));
        }
        int closed;
        // Binding and closing at once leaves a port with no listener, so the connection is refused
        // and the probe fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals("failed", reachability("127.0.0.1", closed));
    }

    @Test
    public void withoutANetworkNothingIsReachable() throws Exception {
        // With no active network isConnected is false, so the probe fails even though the port is
        // open.
        shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try (ServerSocket open = new ServerSocket(0)) {
            assertEquals("failed", reachability("127.0.0.1", open.getLocalPort()));
        }
    }

    @Test
    public void theLandscapeFollowsTheSensorOnlyWhileAutoRotateIsOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // Each observer reads the setting when onChange runs: 1 must give SENSOR_LANDSCAPE and 0
        // plain LANDSCAPE, the same choice OrientationUtils makes.
        new OrientationContentObserver(new Handler(), app, activity).onChange(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        new it.pelvano.utilities.OrientationContentObserver(new Handler(), app, activity).onChange(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void bothReceiversTellTheirDelegateWhetherTheServerAnswersOnPort80() {
        final List<ReachabilityTest.ReachabilityStatus> statuses = new ArrayList<ReachabilityTest.ReachabilityStatus>();
        // Each receiver is driven by a connectivity broadcast passed straight to onReceive;
        // waiting after each one keeps the statuses in call order.
        new SpecificReachabilityTesterReceiver("webservices.example", new SpecificReachabilityTesterReceiver.SpecificReachabilityTesterInterface() {
            @Override
            public void setWebServerReachable(ReachabilityTest.ReachabilityStatus status) {
                statuses.add(status);
            }
        }).onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil("the first outcome", () -> statuses.size() == 1);
        new it.pelvano.utilities.SpecificReachabilityTesterReceiver("127.0.0.2", new it.pelvano.utilities.SpecificReachabilityTesterReceiver.SpecificReachabilityTesterInterface() {
            @Override
            public void setWebServerReachable(ReachabilityTest.ReachabilityStatus status) {
                statuses.add(status);
            }
        }).onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil("the second outcome", () -> statuses.size() == 2);
        assertEquals(ReachabilityTest.ReachabilityStatus.REACHABLE, statuses.get(0));
        assertEquals(ReachabilityTest.ReachabilityStatus.UNREACHABLE, statuses.get(1));
    }

    @Test
    public void theScalingLayoutScalesItselfAndItsChildrenOnItsFirstDraw() {
        ScalingLinearLayout layout = new ScalingLinearLayout(app);
        TextView label = new TextView(app);
        // Fixed 100 by 50 params, 10 px text and 4 px padding make the scaled values exact.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10);
        label.setPadding(4, 4, 4, 4);
        layout.addView(label, new LinearLayout.LayoutParams(100, 50));
        layout.onFinishInflate();
        // Measured at 100 x 50 after inflation, laid out at twice that
        layout.layout(0, 0, 200, 100);
        layout.draw(new Canvas());
        // A factor of 2 in both directions: width 100 x 2 = 200, padding 4 x 2 = 8, text 10 x
        // min(2, 2) = 20 px.
        assertEquals(2f, layout.getScaleX(), 0.01f);
        assertEquals(200, label.getLayoutParams().width);
        assertEquals(8, label.getPaddingLeft());
        assertEquals(20f, label.getTextSize(), 0.01f);
    }
}
