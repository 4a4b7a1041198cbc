/*
 * Stand-in for the Crashlytics SDK, which no registry serves: start() only notes that crash
 * reporting was asked for; nothing is collected or sent.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
    public static void start(Context context) {
        Log.d("Crashlytics", "crash reporting stand-in started for " + context.getPackageName());
    }
}
