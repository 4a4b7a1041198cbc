/*
 * Extends the shared application class with a lazily created analytics tracker and with settings
 * kept in one private SharedPreferences file. The settings are a unit-of-measure string and six
 * integer bike settings selected by enum. The unit getter writes the kilometer unit as the default
 * on first read, and the speed and distance labels are derived from it. Each integer setting maps
 * its enum value to its own key and default, so reading an unset setting returns the default
 * without storing it. Millisecond timeout constants for various waits are also declared here.
 */
package com.pridavan.flyklysmartwheel.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.pridavan.flyklysmartwheel.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import it.zalvanex.bikeplus.model.BikePlusApplication;

public class PridaVanApplication extends BikePlusApplication  {

    private static final String TAG = PridaVanApplication.class.getSimpleName();


    @Override
    public void onCreate() {
        super.onCreate();

    }

    /*
     * GOOGLE ANALYTICS
     */
    //Analytics tracker
    public static int GENERAL_TRACKER = 0;
    /**
     * Created on the first getTracker call and reused afterwards.
     */
    Tracker mTracker = null;

    private String getGoogleAnalyticsMonitorId() {
        return "UA-00000000-0";
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker.
     */
    synchronized public Tracker getTracker() {

        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getGoogleAnalyticsMonitorId());
        }
        return mTracker;
    }

    /*
        UNITS
     */

    public String getVelocityUm() {

        String um = getUmPreference();

        // Only the kilometer unit, compared case-insensitively, maps to the km/h label. Every
        // other stored value, including an unexpected one, maps to the settingspage_um_mih label.
        if (um.equalsIgnoreCase(getString(R.string.settingspage_um_km))) {
            um = getString(R.string.settingspage_um_kmh);
        } else {
            um = getString(R.string.settingspage_um_mih);
        }

        return um;
    }

    /**
     * Returns the stored unit string unchanged, so the distance label is the preference value
     * itself.
     */
    public String getDistanceUm() {

        String um = getUmPreference();

        return um;
    }

    /**
     * An empty stored value counts as unset. The kilometer unit is then written back with a
     * synchronous commit and returned, so later reads find it stored.
     */
    public String getUmPreference() {
        SharedPreferences keyValues = getSharedPreferences(PRIDAVAN_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        String um = keyValues.getString(PRIDAVAN_VELOCITY_UM_SHARED_PREFERENCES, "");

        if (um.isEmpty()) {
            um = getString(R.string.settingspage_um_km);
            SharedPreferences.Editor keyValuesEditor = keyValues.edit();
            keyValuesEditor.putString(PRIDAVAN_VELOCITY_UM_SHARED_PREFERENCES, um);
            keyValuesEditor.commit();
        }

        return um;
    }

    /**
     * Stores the string as given, without checking it. Any value other than the km label makes
     * getVelocityUm report the mile-based label, and an empty string makes the next
     * getUmPreference reset to kilometers.
     */
    public void setUmPreference(String um) {
        SharedPreferences keyValues = getSharedPreferences(PRIDAVAN_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor keyValuesEditor = keyValues.edit();
        keyValuesEditor.putString(PRIDAVAN_VELOCITY_UM_SHARED_PREFERENCES, um);
        keyValuesEditor.commit();
    }

    /*
    SETTINGS
    */

    public enum PridaVanPreferences {
        TOP_BOOST_SPEED,
        ASSIST_LEVEL,
        BRAKE,
        CIRCUMFERENCE,
        FRONT_RING_GEAR,
        REAR_RING_GEAR
    }

    private static final String PRIDAVAN_SHARED_PREFERENCES = "pridavan.preferences";
    private static final String PRIDAVAN_VELOCITY_UM_SHARED_PREFERENCES = "pridavan.velocityum.preference";
    private static final String PRIDAVAN_TOP_BOOST_SPEED_SHARED_PREFERENCES = "pridavan.top_boost_speed.preference";
    private static final String PRIDAVAN_ASSIST_LEVEL_SHARED_PREFERENCES = "pridavan.assist_level.preference";
    private static final String PRIDAVAN_BRAKE_SHARED_PREFERENCES = "pridavan.brake.preference";
    private static final String PRIDAVAN_CIRCUMFERENCE_SHARED_PREFERENCES = "pridavan.cirfcumference.preference";
    private static final String PRIDAVAN_FRONT_RING_GEAR_SHARED_PREFERENCES = "pridavan.frontringgear.preference";
    private static final String PRIDAVAN_REAR_RING_GEAR_SHARED_PREFERENCES = "pridavan.rearringgear.preference";

    private static final int PRIDAVAN_TOP_BOOST_SPEED_DEFAULT_VALUE = 20;
    private static final int PRIDAVAN_ASSIST_LEVEL_DEFAULT_VALUE = 70;
    private static final int PRIDAVAN_BRAKE_DEFAULT_VALUE = 100;
    private static final int PRIDAVAN_CIRCUMFERENCE_DEFAULT_VALUE = 2000;
    private static final int PRIDAVAN_FRONT_RING_GEAR_DEFAULT_VALUE = 0;
    private static final int PRIDAVAN_REAR_RING_GEAR_DEFAULT_VALUE = 0;

    /**
     * Reads the integer stored under the enum's key. When the key is absent, the per-setting
     * default is returned: for example, CIRCUMFERENCE gives 2000 and FRONT_RING_GEAR gives 0 until
     * a value is stored.
     */
    public int getPreference(PridaVanPreferences preference) {

        SharedPreferences keyValues = getSharedPreferences(PRIDAVAN_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        String key = keyForPreference(preference);
        int value = keyValues.getInt(key, defaultValueForPreference(preference));

        return value;
    }

    /**
     * commit() writes synchronously on the calling thread, so getPreference sees the new value
     * once this returns.
     */
    public void setPreference(PridaVanPreferences preference, int value) {

        SharedPreferences keyValues = getSharedPreferences(PRIDAVAN_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor keyValuesEditor = keyValues.edit();
        String key = keyForPreference(preference);
        keyValuesEditor.putInt(key, value);
        keyValuesEditor.commit();
    }


    /**
     * The key strings are what gets persisted. Changing one leaves values already stored under the
     * old key unreadable.
     */
    private String keyForPreference(PridaVanPreferences preference) {
        String key = "";
        switch (preference) {
            case TOP_BOOST_SPEED:
                key = PRIDAVAN_TOP_BOOST_SPEED_SHARED_PREFERENCES;
                break;
            case ASSIST_LEVEL:
                key = PRIDAVAN_ASSIST_LEVEL_SHARED_PREFERENCES;
                break;
            case BRAKE:
                key = PRIDAVAN_BRAKE_SHARED_PREFERENCES;
                break;
            case CIRCUMFERENCE:
                key = PRIDAVAN_CIRCUMFERENCE_SHARED_PREFERENCES;
                break;
            case FRONT_RING_GEAR:
                key = PRIDAVAN_FRONT_RING_GEAR_SHARED_PREFERENCES;
                break;
            case REAR_RING_GEAR:
                key = PRIDAVAN_REAR_RING_GEAR_SHARED_PREFERENCES;
                break;
        }

        return key;
    }

    /**
     * Defaults are used only when reading and are never written to storage, unlike the unit
     * preference default.
     */
    private int defaultValueForPreference(PridaVanPreferences preference) {
        int value = 0;
        switch (preference) {
            case TOP_BOOST_SPEED:
                value = PRIDAVAN_TOP_BOOST_SPEED_DEFAULT_VALUE;
                break;
            case ASSIST_LEVEL:
                value = PRIDAVAN_ASSIST_LEVEL_DEFAULT_VALUE;
                break;
            case BRAKE:
                value = PRIDAVAN_BRAKE_DEFAULT_VALUE;
                break;
            case CIRCUMFERENCE:
                value = PRIDAVAN_CIRCUMFERENCE_DEFAULT_VALUE;
                break;
            case FRONT_RING_GEAR:
                value = PRIDAVAN_FRONT_RING_GEAR_DEFAULT_VALUE;
                break;
            case REAR_RING_GEAR:
                value = PRIDAVAN_REAR_RING_GEAR_DEFAULT_VALUE;
                break;

        }

        return value;
    }

    /*
        INACTIVITY PARAMETER MILLISECONDS
     */

    public static final int MILLIS_TIMEOUT_TO_WAIT_ENTER_SERVICE = 3000;
    public static final int MILLIS_TIMEOUT_TO_CHANGE_FAULTS_IMAGE = 2000;
    public static final int MILLIS_TIMEOUT_TO_LOCK_GESTURE = 2000;
    public static final int MILLIS_TIMEOUT_TO_UNLOCK_GESTURE = 1500;
    public static final int MILLIS_TIMEOUT_TO_CHECK_UNLOCK = 2000;
    public static final int MILLIS_TIMEOUT_TO_CHECK_LOCK_MULTIPLE_TIMES = 500;
    public static final int MILLIS_TIMEOUT_TO_CHECK_BIKE_MODE = 10000;


}
