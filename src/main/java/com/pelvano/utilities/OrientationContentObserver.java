/*
 * Re-applies the lockable landscape orientation whenever observed content changes, using the
 * context and activity captured at construction.
 */
package com.pelvano.utilities;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

public class OrientationContentObserver extends ContentObserver {

    /*
        LOCK/UNLOCK ORIENTATION VIA OBSERVER
     */
    private Context context = null;
    private Activity activity = null;

    public OrientationContentObserver(Handler h, Context ctx, Activity act) {
        super(h);

        context = ctx;
        activity = act;

    }

    @Override
    public void onChange(boolean selfChange) {

        OrientationUtils.setLockableLandscapeOrientation(context, activity);

    }
}
