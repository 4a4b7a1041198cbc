/*
 * On each broadcast, starts a reachability test on port 80 against the URL given at construction.
 * It logs the result and passes it to an optional delegate as REACHABLE or UNREACHABLE.
 */
package com.pelvano.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SpecificReachabilityTesterReceiver extends BroadcastReceiver {



    /**
     * With this constructor the URL stays empty and the delegate null, so results are only logged.
     */
    public SpecificReachabilityTesterReceiver() {
        super();

    }

    public SpecificReachabilityTesterReceiver(String urlToTestString, SpecificReachabilityTesterInterface del) {
        super();
        urlToTest = urlToTestString;
        delegate = del;
    }

    private String urlToTest = "";

    private SpecificReachabilityTesterInterface delegate = null;

    /**
     * Receives the outcome of each test started by onReceive.
     */
    public interface SpecificReachabilityTesterInterface {
        public void setWebServerReachable(ReachabilityTest.ReachabilityStatus status);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("ReachabilityTest", "url: " + urlToTest);
        int port = 80;
        new ReachabilityTest(context, urlToTest, port, new ReachabilityTest.Callback() {

            @Override
            public void onReachabilityTestFailed() {

                Log.d("ReachabilityTest", "server unreachable");

                // A null delegate is allowed; the outcome is then only logged.
                if (delegate != null) {
                    delegate.setWebServerReachable(ReachabilityTest.ReachabilityStatus.UNREACHABLE);
                }

            }

            @Override
            public void onReachabilityTestPassed() {

                Log.d("ReachabilityTest", "server reachable");
                if (delegate != null) {
                    delegate.setWebServerReachable(ReachabilityTest.ReachabilityStatus.REACHABLE);
                }

            }
        }).execute();

    }

}
