/*
 * Builds the world a Robolectric test of the app runs in, so that subclasses only drive pages and
 * check outcomes. Before each test it pairs the bike, gives the app an accelerometer, clears the
 * static model state left by earlier tests and binds the app's two services to instances built
 * here. Every RFCOMM socket the app opens is joined to `bike` through `BikeLinkShadow`, and
 * `toApp` keeps the latest socket's feed. Pages are opened with `open` or `follow` and closed with
 * `returnResult`, which keeps Android's pause, stop and restart order. `tearDownHost` lets the
 * app's own timers run out before the next test starts.
 */
package com.pridavan.flyklysmartwheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.pridavan.flyklysmartwheel.activities.BaseActivity;
import com.pridavan.flyklysmartwheel.activities.ConnectPageActivity;
import com.pridavan.flyklysmartwheel.activities.DeviceListActivity;
import com.pridavan.flyklysmartwheel.model.PridaVanApplication;

import it.zalvanex.bikeplus.bluetooth.BluetoothService;
import it.zalvanex.bikeplus.bluetooth.BluetoothSimpleDevice;
import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.model.BikePlusApplication;
import it.zalvanex.bikeplus.model.BikePlusModel;
import it.zalvanex.bikeplus.model.Bikes;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.model.DemoModeService;
import it.zalvanex.bikeplus.model.enumeratives.AuthenticationProcessStatus;
import it.zalvanex.bikeplus.model.enumeratives.LockStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import stubs.bike.BikeStandIn;
import stubs.webservice.WebServiceStandIn;

/**
 * What Android and the world around the phone do for the app under test: Bluetooth on with the
 * bike paired, the bike stand-in on the other end of the socket the app opens, an accelerometer,
 * the app's services handed to bindService, the web service stand-in on this machine, activities
 * moved through their lifecycle and their results handed back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestHost {

    protected static final String BIKE_ADDRESS = "00:06:66:62:71:B5";
    /**
     * The same address as BIKE_ADDRESS without colons, the form stored in Bikes.MAC and matched by
     * phoneKnowsTheBike.
     */
    protected static final String BIKE_MAC = "0006666271B5";
    protected static final String BIKE_NAME = "PridaVan 01";

    /**
     * Static, so one process serves every test class in the run; startWebService only launches it
     * while this is null.
     */
    private static Process webService = null;
    protected static BikeStandIn bike;
    /** What the app reads from the latest socket it created, written as the bike's link. */
    protected static OutputStream toApp;
    /** When set, creating a socket to the bike fails with it, as when Bluetooth goes off. */
    protected static IOException socketFailure;

    /**
     * The Robolectric application of this test, cast to the app's own class so the tests can reach
     * its preferences.
     */
    protected PridaVanApplication app;
    protected BluetoothDevice device;
    /**
     * Every controller opened in this test, in order; tearDownHost looks here for a BaseActivity
     * whose timer must stop.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    /**
     * Parents that follow stopped; returnResult restarts only these, since a parent under a
     * translucent child was only paused.
     */
    private final List<ActivityController<?>> stopped = new ArrayList<ActivityController<?>>();

    /** Makes the bike stand-in the other end of each RFCOMM socket the app creates. */
    @Implements(BluetoothDevice.class)
    public static class BikeLinkShadow extends ShadowBluetoothDevice {
        /**
         * The device the app called createRfcommSocket on; the reflector needs it to run the
         * framework's own method.
         */
        @RealObject BluetoothDevice realDevice;

        @Implementation
        public BluetoothSocket createRfcommSocket(int channel) throws IOException {
            if (socketFailure != null) {
                throw socketFailure;
            }
            // Through the @Direct reflector the framework's createRfcommSocket runs instead of
            // this shadow again, which would recurse; the socket it returns gets Robolectric's
            // socket shadow and its streams.
            BluetoothSocket socket = reflector(DeviceReflector.class, realDevice).createRfcommSocket(channel);
            // Bytes written to this feeder are what the app reads from the socket, so tests can
            // also write frames straight to the app.
            toApp = shadowOf(socket).getInputStreamFeeder();
            // BikeStandIn gets both ends: it writes to the app through the feeder and reads what
            // the app sends from the sink.
            bike.attach(toApp, shadowOf(socket).getOutputStreamSink());
            return socket;
        }
    }

    /**
     * Lets BikeLinkShadow call the framework method it shadows.
     */
    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createRfcommSocket(int channel);
    }

    /**
     * The web service stand-in runs as a process of its own, as the real service does. It listens
     * before the application is created, which tests reachability in onCreate.
     */
    @BeforeClass
    public static void startWebService() throws Exception {
        if (webService == null) {
            // Starts the same JVM with this test's classpath, so WebServiceStandIn runs from the
            // test classes with the keystore path as its only argument.
            webService = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-cp", System.getProperty("java.class.path"), WebServiceStandIn.class.getName(),
                    "stubs/standins/webservices.p12").redirectErrorStream(true).start();
            // Blocks until the process prints its first line; with redirectErrorStream an early
            // error is read here and the assertion fails with it.
            String ready = new BufferedReader(new InputStreamReader(webService.getInputStream())).readLine();
            // Any first line other than "ready" fails the class before any test runs.
            assertEquals("ready", ready);
        }
    }

    /** The web service goes down: its stand-in's process ends, until startWebService again. */
    protected static void stopWebService() throws Exception {
        // Closing the process's input is the signal it ends on; waitFor holds until it has ended,
        // so the next start will not find the old one still running.
        webService.getOutputStream().close();
        webService.waitFor();
        webService = null;
    }

    /** What the web service stand-in holds: bikes, mails and values; clear forgets it first. */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> webServiceState(boolean clear) {
        try {
            // No port is given, so the default HTTP port of this machine is used; the path is
            // either clear or state.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1/standin/" + (clear ? "clear" : "state")).openConnection();
            // The JSON reply is read as a plain map, so tests index into it by key; an IOException
            // becomes unchecked so callers need no throws clause.
            return new ObjectMapper().readValue(connection.getInputStream(), Map.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void setUpHost() {
        app = (PridaVanApplication) RuntimeEnvironment.getApplication();
        // Both the newer Bluetooth permissions and the older ones are granted, so the app's checks
        // pass whichever it uses.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(BIKE_ADDRESS);
        shadowOf(device).setName(BIKE_NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The bike is the only bonded device, which is why pickTheBike waits for a paired list of
        // exactly one item.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // An accelerometer is registered so the app finds one when it asks the sensor manager.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // BikeStandIn gets a callback that broadcasts the bike's link dropping, so the app hears
        // it as it would from Android when the bike ends the link.
        bike = new BikeStandIn(new Runnable() {
            @Override
            public void run() {
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
        });
        // Clearing the web service's state makes each test start from an empty server.
        webServiceState(true);
        // Socket failures set by an earlier test must not leak, since the field is static.
        socketFailure = null;

        // The app's model lives in static fields and singletons that survive between tests in one
        // Robolectric process, so each is reset here before any page opens.
        DataModel.destroyIstance();
        BikePlusModel.destroyIstance();
        BikePlusModel.mService = null;
        BikePlusModel.actualBike = null;
        BikePlusModel.DEBUG_GUI = false;
        // Resets the count of demo mode clicks kept in a static field of ConnectPageActivity, read
        // by reflection.
        ReflectionHelpers.setStaticField(ConnectPageActivity.class, "enableDemoModeClickedTimes", 0);
        BikePlusModel.actualAuthenticationProcessStatus = AuthenticationProcessStatus.UNKNOWN_STATUS;
        BikePlusModel.actualLockProcessStatus = LockStatus.BIKE_UNLOCKED;
        Commander.clearQueue();

        // Services are built and created here; the app's bindService for their intents gets these
        // binders, since Robolectric does not start services on binding.
        BluetoothService bluetooth = Robolectric.buildService(BluetoothService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothService.class),
                new ComponentName(app, BluetoothService.class), bluetooth.onBind(null));
        JacksonSpringAndroidSpiceService spice = Robolectric.buildService(JacksonSpringAndroidSpiceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, JacksonSpringAndroidSpiceService.class),
                new ComponentName(app, JacksonSpringAndroidSpiceService.class), spice.onBind(null));
        // Runs anything queued on the main looper by the setup before the test starts.
        idle();
    }

    @After
    public void tearDownHost() {
        // Stops the alive timer through the first BaseActivity opened and looks no further.
        for (ActivityController<?> controller : opened) {
            if (controller.get() instanceof BaseActivity) {
                ((BaseActivity) controller.get()).stopSayAppIsAliveTimer();
                break;
            }
        }
        // Communication is turned off and the command queue emptied before the link ends, so
        // nothing queued is sent into a socket that is going.
        Commander.enableCommunication(false);
        Commander.clearQueue();
        DemoModeService.instance().stopDemoThread();
        bike.detach();
        if (BikePlusModel.mService != null) {
            BikePlusModel.mService.disconnectDevice();
        }
        // The app's own timers of a step (3 s at most) run out before the next test starts, and
        // the animations they start end: one left running would stall the next test's animations
        if (!opened.isEmpty()) {
            long end = System.currentTimeMillis() + 3100;
            while (System.currentTimeMillis() < end) {
                step();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        BikePlusModel.mService = null;
        BikePlusModel.DEBUG_GUI = false;
        // The app's process ends with the test: its request manager lets go of this test's service
        BikePlusApplication.stopSpiceManager();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main thread until the condition holds, failing after a while. */
    protected void idleUntil(String what, BooleanSupplier condition) {
        // The limit is 15 s of real time, since app threads and the bike run on real threads; the
        // failure message adds the authentication status and the bike's received commands.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; auth " + BikePlusModel.actualAuthenticationProcessStatus + ", bike received " + bike.received);
            }
            // Between checks both clocks move 20 ms, so timers posted on the main thread fire and
            // real threads get time to run.
            step();
        }
    }

    /** Real threads and the main thread's clock move on together, then the main thread idles. */
    private void step() {
        // SystemClock.sleep under Robolectric moves the main looper's clock; Thread.sleep lets
        // real threads run, so both are needed.
        SystemClock.sleep(20);
        sleep(20);
        idle();
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * setup runs create, start, postCreate, resume and visible; the controller is recorded for
     * tearDownHost.
     */
    protected <T extends Activity> ActivityController<T> open(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        opened.add(controller);
        return controller;
    }

    /**
     * Opens the activity that from started once it has, as Android would: from is paused, and
     * stopped too unless the new one is translucent.
     */
    protected <T extends Activity> ActivityController<T> follow(final ActivityController<?> from, Class<T> activityClass, boolean translucent) {
        final ShadowActivity shadow = shadowOf(from.get());
        // Waits by peeking, so the intent stays in the queue; getNextStartedActivity then takes
        // it, and the next follow on the same page sees only later starts.
        idleUntil(activityClass.getSimpleName() + " started", () -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        // The started intent's class name must match, so the wrong page opening fails here, not
        // later.
        assertEquals(activityClass.getName(), next.getComponent().getClassName());
        from.pause();
        if (!translucent) {
            from.stop();
            stopped.add(from);
        }
        return open(activityClass, next);
    }

    /** Hands the finished child's result back to the parent, which comes to the front again. */
    protected void returnResult(ActivityController<?> parent, final ActivityController<?> child) {
        // Waits because pages usually finish after the bike answers on another thread.
        idleUntil(child.get().getClass().getSimpleName() + " finished", () -> child.get().isFinishing());
        // The shadow is taken before destroy, and its result code and intent are read only after
        // the child is gone.
        ShadowActivity shadowChild = shadowOf(child.get());
        child.pause().stop().destroy();
        if (stopped.remove(parent)) {
            parent.restart();
        }
        // The child's own intent is handed back, so the parent's shadow matches it to the request
        // it started and calls onActivityResult.
        shadowOf(parent.get()).receiveResult(child.getIntent(), shadowChild.getResultCode(), shadowChild.getResultIntent());
        parent.resume();
        idle();
    }

    /** A finger put down on the view at x, y and lifted after holdMillis. */
    protected void touch(View view, float x, float y, long holdMillis) {
        // Down comes at event time 0 and up at holdMillis, so the view sees a press as long as the
        // hold.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMillis > 0) {
            // The hold passes in real time, then the main looper idles so whatever the press
            // posted can run.
            sleep(holdMillis);
            idle();
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, holdMillis, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    protected String text(ActivityController<?> page, int id) {
        return ((TextView) page.get().findViewById(id)).getText().toString();
    }

    protected void touch(View view, long holdMillis) {
        // Touches at 2, 2, inside the view.
        touch(view, 2, 2, holdMillis);
    }

    protected void tap(View view) {
        touch(view, 0);
    }

    /** The bike registered with this PIN, on itself and the server, and stored by this phone. */
    protected void bikeKnownToThisPhone(String pin) {
        // Registers the PIN and name on BikeStandIn, then stores the bike in this phone's shared
        // preferences keyed by BIKE_MAC.
        bike.register(pin, BIKE_NAME);
        Bikes known = new Bikes();
        known.MAC = BIKE_MAC;
        known.PIN = pin;
        known.BikeName = BIKE_NAME;
        known.saveIntoSharedPreferences(app);
    }

    protected boolean phoneKnowsTheBike() {
        // Only the MAC is set, so the lookup is by MAC alone.
        Bikes stored = new Bikes();
        stored.MAC = BIKE_MAC;
        return stored.isAlreadySaveIntoSharedPreferences(app);
    }

    protected ActivityController<ConnectPageActivity> openConnectPage() {
        // The package's launch intent opens the launcher page, as the home screen would.
        ActivityController<ConnectPageActivity> connect = open(ConnectPageActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The page is only usable once the service bind has reached BikePlusModel.mService.
        idleUntil("the Bluetooth service bound", () -> BikePlusModel.mService != null);
        return connect;
    }

    /** The user taps connect, picks the bike among the paired ones, and the link comes up. */
    protected ActivityController<ConnectPageActivity> connectToBike() {
        return connectToBike(false);
    }

    /** With scan, the user first scans and the adapter's discovery finds the bike in range. */
    protected ActivityController<ConnectPageActivity> connectToBike(boolean scan) {
        ActivityController<ConnectPageActivity> connect = openConnectPage();
        connectFrom(connect, scan);
        return connect;
    }

    /** On the connect page the user taps connect, picks the bike, and the link comes up. */
    protected void connectFrom(ActivityController<ConnectPageActivity> connect, boolean scan) {
        // pickTheBike leaves the device list open; returnResult waits for it to finish and hands
        // its result to the connect page.
        returnResult(connect, pickTheBike(connect, scan));
    }

    /** On the connect page the user taps connect and picks the bike in the device list. */
    protected ActivityController<DeviceListActivity> pickTheBike(ActivityController<ConnectPageActivity> connect, boolean scan) {
        tap(connect.get().findViewById(R.id.connectpage_connect_btn_layout));
        // Opened as translucent, so the connect page is only paused and no restart is needed on
        // return.
        ActivityController<DeviceListActivity> list = follow(connect, DeviceListActivity.class, true);
        final ListView paired = (ListView) list.get().findViewById(R.id.devicelist_paireddevices_list);
        // Waits for the list to show the single bonded device with a non-null item.
        idleUntil("the paired bike listed", () -> paired.getAdapter().getCount() == 1 && paired.getAdapter().getItem(0) != null);
        if (scan) {
            list.get().findViewById(R.id.devicelist_scan_btn).performClick();
            // The scan button has to start the adapter's discovery; the broadcasts below stand in
            // for what Android sends while it runs.
            assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            idle();
            // After discovery found the bonded bike, the list's first entry is marked as in range.
            assertTrue(((BluetoothSimpleDevice) paired.getAdapter().getItem(0)).isVisibleInBluetoothRange);
        }
        // Picks row 0 with a view built from the adapter, which starts the connection.
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        return list;
    }
}
