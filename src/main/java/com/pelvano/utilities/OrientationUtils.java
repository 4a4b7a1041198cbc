/*
 * Reads the system auto-rotate setting once and requests the matching landscape mode on the
 * activity; a later change to the setting has no effect until this is called again.
 */
package com.pelvano.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.provider.Settings;

public class OrientationUtils {

    /**
     * Landscape that follows the sensor while the system's auto-rotate is on, fixed landscape while
     * it is off.
     */
    public static void setLockableLandscapeOrientation(Context context, Activity activity) {
        // A missing setting reads as 0, so it counts as off.
        boolean autoRotate = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        activity.setRequestedOrientation(autoRotate ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
}
