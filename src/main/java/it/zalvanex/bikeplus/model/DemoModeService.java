/*
 * Produces simulated ride data for a demo. A background thread pushes a snapshot of battery
 * charge, speed, distance, power, temperature, mode feedback and timed alarm flags to DataModel
 * every 500 ms. The same thread object is registered as an accelerometer listener and turns phone
 * tilt into speed, slope and motor power. One lazily created service instance controls the thread
 * through static state, so at most one thread is held at a time. Callers start it with a Context
 * and may pause and resume it, which also unregisters and re-registers the sensor. After a stop,
 * the next start builds a fresh thread with fresh counters.
 */
package it.zalvanex.bikeplus.model;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import it.zalvanex.bikeplus.model.enumeratives.BikePlusMode;

public class DemoModeService
{
    private static DemoModeService _instance                      = null;

    /**
     * Static, so every handle to the service sees the same thread; null means no demo was started
     * or it was stopped.
     */
    private static DemoDataThread _demoDataThread = null;

    /**
     * Pause between passes of the run loop, in milliseconds. With charge dropping one point per
     * pass, a full cycle from 100 to 0 lasts about 50 seconds.
     */
    private static final int MILLIS_TO_SLEEP = 500;


    public static DemoModeService instance()
    {
        if (_instance == null)
        {
            _instance = new DemoModeService();
        }
        return _instance;
    }

    private DemoModeService()
    {
    }

    public DemoDataThread demoThread()
    {
        return _demoDataThread;
    }

    /**
     * Does nothing while a thread is already held, so repeated calls never start a second one. The
     * constructor registers the accelerometer before start() runs the loop.
     */
    public void startDemoThread(Context context)
    {
        if (_demoDataThread == null)
        {
            _demoDataThread = new DemoDataThread(context);
            _demoDataThread.start();
        }
    }

    /**
     * This clears the run flag, unregisters the accelerometer and lets go of the thread, so the
     * next start creates a new one. The loop exits after its current pass, which may include a
     * 500 ms sleep.
     */
    public void stopDemoThread()
    {
        if (_demoDataThread != null)
        {
            _demoDataThread.terminate();
            _demoDataThread.stopSensorListener();
            _demoDataThread = null;
        }
    }

    /**
     * Keeps the thread and all its counters, but the loop stops publishing data and the sensor
     * stops updating speed until resumeDemoThread is called. Does nothing if no thread exists.
     */
    public void pauseDemoThread()
    {
        if (_demoDataThread != null)
        {
            _demoDataThread.setPaused(true);
            _demoDataThread.stopSensorListener();
        }
    }

    /**
     * Clears the pause flag and registers the listener again. The distance added by the next
     * sensor event covers all the time since the last accepted reading, which includes the paused
     * span unless setLastUpdate moved it.
     */
    public void resumeDemoThread()
    {
        if (_demoDataThread != null)
        {
            _demoDataThread.setPaused(false);
            _demoDataThread.resumeSensorListener();
        }
    }


    /**
     * Zeroes only the trip distance; totalKm keeps its value.
     */
    public void resetPartialKm()
    {
        if (_demoDataThread != null)
        {
            _demoDataThread.resetPartialKm();
        }
    }

    /**
     * Combines the publishing loop with the sensor listener: sensor callbacks write speed, slope,
     * motor power and both distances into the same fields the loop reads and publishes.
     */
    public class DemoDataThread extends Thread implements SensorEventListener
    {
        /**
         * Volatile because the service sets these flags from another thread while run() polls them
         * on every pass.
         */
        volatile boolean   _running  = true;
        volatile boolean   _paused   = false;
        SensorManager sensorManager = null;
        Sensor accelerometer        = null;
        /**
         * Time of the last accepted accelerometer reading. It gates the 100 ms throttle and sets
         * the interval used for each distance increment.
         */
        private long lastUpdate     = 0;
        private int soc             = 100;
        private float slope         = 0;
        private float bikeSpeed     = 0;
        private float partialKm     = 0;
        private int cyclistPower    = 0;
        private int motorPower      = 0;
        private int temperature     = 0;
        /**
         * The odometer starts at 48 rather than zero.
         */
        private float totalKm       = 48;
        private int bikeMode        = 0;
        private int commandFeedback1 = 0;
        private int commandFeedback2 = 0;
        private int commandFeedback3 = 0;

        /**
         * Registering here means accelerometer events start updating speed and distance as soon as
         * the object is built, before run() begins publishing.
         */
        public DemoDataThread(Context context)
        {
            lastUpdate = System.currentTimeMillis();

            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        }

        @Override
        public void run()
        {
            super.run();
            this._running = true;

            // Reference point for the alarm schedule below. It is never reset, so the sequence
            // plays once per thread.
            long startTime = System.currentTimeMillis();

            // While paused the whole body is skipped, so nothing is published and no sleep
            // happens.
            while (_running)
            {
                if (!_paused)
                {

                    // soc is an int, so subtracting 0.05 gives a double that the cast truncates:
                    // 100 becomes 99.95 and then 99, so charge drops one point per pass. At 1 the
                    // result is 0, which wraps back to 100.
                    soc = (int) (soc-0.05);
                    if (soc <= 0) {
                        soc = 100;
                    }

                    // In locked mode the feedback follows charge above 20: soc 50 gives (50-20)*30
                    // = 900, and 20 or less gives 0. Outside locked mode the last value, possibly
                    // set through setCommandFeedback1, is left alone.
                    if (bikeMode == BikePlusMode.BIKEPLUS_MODE_LOCKED.getValue()) {

                        if (soc > 20) {
                            commandFeedback1 = (soc-20) * 30;
                        } else {
                            commandFeedback1 = 0;
                        }

                    }

                    //simula una sequenza di attivazione errori
                    boolean[]bmsError = new boolean[16];
                    // Error i is on while elapsed time is strictly between 10000 + 4000*i and
                    // 12000 + 4000*i ms, giving one two-second flag per four seconds; for example,
                    // index 3 is on from 22 to 24 s. Each comparison reads the clock again.
                    bmsError[0] = (System.currentTimeMillis()-startTime > 10000 && System.currentTimeMillis()-startTime < 12000);
                    bmsError[1] = (System.currentTimeMillis()-startTime > 14000 && System.currentTimeMillis()-startTime < 16000);
                    bmsError[2] = (System.currentTimeMillis()-startTime > 18000 && System.currentTimeMillis()-startTime < 20000);
                    bmsError[3] = (System.currentTimeMillis()-startTime > 22000 && System.currentTimeMillis()-startTime < 24000);
                    bmsError[4] = (System.currentTimeMillis()-startTime > 26000 && System.currentTimeMillis()-startTime < 28000);
                    bmsError[5] = (System.currentTimeMillis()-startTime > 30000 && System.currentTimeMillis()-startTime < 32000);
                    bmsError[6] = (System.currentTimeMillis()-startTime > 34000 && System.currentTimeMillis()-startTime < 36000);
                    bmsError[7] = (System.currentTimeMillis()-startTime > 38000 && System.currentTimeMillis()-startTime < 40000);
                    bmsError[8] = (System.currentTimeMillis()-startTime > 42000 && System.currentTimeMillis()-startTime < 44000);
                    bmsError[9] = (System.currentTimeMillis()-startTime > 46000 && System.currentTimeMillis()-startTime < 48000);
                    bmsError[10] = (System.currentTimeMillis()-startTime > 50000 && System.currentTimeMillis()-startTime < 52000);
                    bmsError[11] = (System.currentTimeMillis()-startTime > 54000 && System.currentTimeMillis()-startTime < 56000);
                    bmsError[12] = (System.currentTimeMillis()-startTime > 58000 && System.currentTimeMillis()-startTime < 60000);
                    bmsError[13] = (System.currentTimeMillis()-startTime > 62000 && System.currentTimeMillis()-startTime < 64000);
                    bmsError[14] = (System.currentTimeMillis()-startTime > 66000 && System.currentTimeMillis()-startTime < 68000);
                    bmsError[15] = (System.currentTimeMillis()-startTime > 70000 && System.currentTimeMillis()-startTime < 72000);

                    boolean[] bmsWarning = new boolean[8];
                    // Warnings continue the same pattern after the last error window: index i is
                    // on between 74000 + 4000*i and 76000 + 4000*i ms. After 104 s every flag
                    // stays off.
                    bmsWarning[0] = (System.currentTimeMillis()-startTime > 74000 && System.currentTimeMillis()-startTime < 76000);
                    bmsWarning[1] = (System.currentTimeMillis()-startTime > 78000 && System.currentTimeMillis()-startTime < 80000);
                    bmsWarning[2] = (System.currentTimeMillis()-startTime > 82000 && System.currentTimeMillis()-startTime < 84000);
                    bmsWarning[3] = (System.currentTimeMillis()-startTime > 86000 && System.currentTimeMillis()-startTime < 88000);
                    bmsWarning[4] = (System.currentTimeMillis()-startTime > 90000 && System.currentTimeMillis()-startTime < 92000);
                    bmsWarning[5] = (System.currentTimeMillis()-startTime > 94000 && System.currentTimeMillis()-startTime < 96000);
                    bmsWarning[6] = (System.currentTimeMillis()-startTime > 98000 && System.currentTimeMillis()-startTime < 100000);
                    bmsWarning[7] = (System.currentTimeMillis()-startTime > 102000 && System.currentTimeMillis()-startTime < 104000);

                    // A fixed status string, passed unchanged on every pass.
                    String mainFullStatus = "00000000";

                    // Temperature is derived from speed alone: 35 gives 71, 30 gives 66, and
                    // anything under 28 gives 0.
                    if(bikeSpeed >= 33) {
                        temperature = 71;
                    } else if (bikeSpeed >= 28) {
                        temperature = 66;
                    } else {
                        temperature = 0;
                    }

                    // The argument order must match setData's parameter order. All arguments
                    // except bmsError, bmsWarning and mainFullStatus are the thread's current
                    // fields, and some of those are written by the sensor callback.
                    DataModel.instance().setData( soc, slope, bikeSpeed, partialKm, cyclistPower, motorPower, temperature, totalKm, bikeMode, commandFeedback1,
                            bmsError, bmsWarning, commandFeedback2, commandFeedback3, mainFullStatus);

                    try
                    {
                        // An interrupt only cuts the sleep short; the loop then checks _running
                        // again, so terminate() is what ends it.
                        Thread.sleep(DemoModeService.MILLIS_TO_SLEEP);
                    } catch (InterruptedException e)
                    {
                    }
                }
            }
        }

        public void terminate()
        {
            this._running = false;
        }

        public void setPaused(boolean value)
        {
            this._paused = value;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {

            Sensor mySensor = sensorEvent.sensor;

            if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                long curTime = System.currentTimeMillis();

                // Readings closer than 100 ms to the last accepted one are dropped, which also
                // keeps the time step used for distance above 100 ms.
                if ((curTime - lastUpdate) > 100) {

                    float x = sensorEvent.values[0];
                    float y = sensorEvent.values[1];

                    //simulo la velocita
                    if (Math.abs(x) >= 0 && Math.abs(x) <= 7) {
                        // The flatter the device on the x axis, the higher the speed: x = 0 gives
                        // 35, |x| = 3.5 gives 17.5, and |x| of 7 or more gives 0.
                        bikeSpeed = ((7 - Math.abs(x)) / 7) * 35;
                    } else {
                        bikeSpeed = 0;
                    }
                    //simulo anche salita e discesa
                    if (y >= -7 && y <= 7) {
                        // y in [-7, 7] maps linearly and is floored: y = 3.5 gives motor power 75
                        // and slope 15, and y = -3.5 gives -75 and -15. Beyond that range both
                        // clamp to ±150 and ±30. Slope is floored to a whole number before it is
                        // stored in the float.
                        motorPower = (int) Math.floor((y * 150) / 7);
                        slope = (int) Math.floor((y * 30) / 7);
                    } else {
                        if (y < 0) {
                            motorPower = -150;
                            slope = -30;
                        } else {
                            motorPower = 150;
                            slope = 30;
                        }
                    }

                    // Distance grows by speed times elapsed ms divided by 100000. At speed 35 over
                    // 200 ms, 35 * 0.002 = 0.07 is added to both counters.
                    partialKm = partialKm + bikeSpeed * ((curTime - lastUpdate) / 100000f);
                    totalKm = totalKm + bikeSpeed * ((curTime - lastUpdate) / 100000f);

                    // Updated only for accepted readings, so the next interval is measured from
                    // here.
                    lastUpdate = curTime;

                }

            }
        }

        /**
         * Unregisters this listener from all its sensors; both pause and stop call it.
         */
        public void stopSensorListener() {
            sensorManager.unregisterListener(this);
        }

        public void resumeSensorListener() {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }

        public void resetPartialKm() {
            partialKm = 0;
        }

        /**
         * Moves the reference time used by the throttle and by the next distance increment.
         */
        public void setLastUpdate(long lastUpdate) {
            this.lastUpdate = lastUpdate;
        }

        /**
         * These setters write fields the loop publishes on its next pass. bikeSpeed and motorPower
         * are overwritten again by the next accepted sensor reading.
         */
        public void setBikeSpeed(float bikeSpeed) {
            this.bikeSpeed = bikeSpeed;
        }

        public void setCyclistPower(int cyclistPower) {
            this.cyclistPower = cyclistPower;
        }

        public void setMotorPower(int motorPower) {
            this.motorPower = motorPower;
        }

        /**
         * bikeMode decides whether commandFeedback1 is recomputed from charge on each pass.
         */
        public void setBikeMode(int bikeMode) {
            this.bikeMode = bikeMode;
        }

        public void setCommandFeedback1(int commandFeedback1) {
            this.commandFeedback1 = commandFeedback1;
        }

        public void setCommandFeedback2(int commandFeedback2) {
            this.commandFeedback2 = commandFeedback2;
        }

        public void setCommandFeedback3(int commandFeedback3) {
            this.commandFeedback3 = commandFeedback3;
        }


    }
}
