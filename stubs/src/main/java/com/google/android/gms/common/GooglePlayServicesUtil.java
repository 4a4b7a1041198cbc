/*
 * Stand-in for Google Play services' availability check, which no registry serves: Play services
 * count as present, so the analytics stand-in runs.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // Ignores the context; the real check inspects the device.
        return ConnectionResult.SUCCESS;
    }
}
