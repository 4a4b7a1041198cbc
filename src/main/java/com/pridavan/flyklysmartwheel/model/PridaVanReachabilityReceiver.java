/*
 * When a broadcast arrives, tests whether the application's web service host answers. The result
 * is recorded in the application's shared reachability status instead of being passed to a
 * delegate.
 */
package com.pridavan.flyklysmartwheel.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvano.utilities.ReachabilityTest;

import it.zalvanex.bikeplus.model.WebServicesConnector;

public class PridaVanReachabilityReceiver extends BroadcastReceiver {

    private final static String TAG = PridaVanReachabilityReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // The URL is fetched again on each broadcast, so a changed app URL is used by the next
        // test.
        String urlToTest = WebServicesConnector.getAppUrl();
        int port = 80;
        // Every broadcast starts a new test on port 80. The outcome is stored as a static status
        // on PridaVanApplication.
        new ReachabilityTest(context, urlToTest, port, new ReachabilityTest.Callback() {

            @Override
            public void onReachabilityTestFailed() {

                Log.d(TAG, "server unreachable");
                // Logs use the class's simple name as the tag, unlike the fixed tag in the
                // utilities receiver.
                PridaVanApplication.setWebServerReachable(ReachabilityTest.ReachabilityStatus.UNREACHABLE);


            }

            @Override
            public void onReachabilityTestPassed() {

                Log.d(TAG, "server reachable");
                PridaVanApplication.setWebServerReachable(ReachabilityTest.ReachabilityStatus.REACHABLE);

            }
        }).execute();

    }

}
