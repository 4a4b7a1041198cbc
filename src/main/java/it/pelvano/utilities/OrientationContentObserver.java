/*
 * Content observer that reapplies the lockable landscape orientation to the given activity,
 * through OrientationUtils, each time the watched content changes.
 */
package it.pelvano.utilities;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.pelvano.utilities.OrientationUtils;

public class OrientationContentObserver extends ContentObserver {

    private Context context = null;
    private Activity activity = null;

    public OrientationContentObserver(Handler handler, Context context, Activity activity) {
        super(handler);
        this.context = context;
        this.activity = activity;
    }
    @Override
    public void onChange(boolean selfChange) {
        // selfChange is ignored, so every change notification triggers the call with the stored
        // context and activity.
        OrientationUtils.setLockableLandscapeOrientation(this.context,this.activity);
    }

}
