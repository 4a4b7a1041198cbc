/*
 * Probes a host and port from an AsyncTask: doInBackground checks for an active network and then
 * opens and closes one socket, and onPostExecute turns the Boolean into one call on Callback.
 * AsyncTask executes an instance at most once, so each probe needs a new object.
 */
package com.pelvano.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tries a TCP connection to host:port off the main thread and reports the outcome on the main
 * thread: passed when it connects within the timeout; failed when it is refused, times out, or
 * the device has no network.
 */
public class ReachabilityTest extends AsyncTask<Void, Void, Boolean> {

    private static final int TIMEOUT_MILLIS = 5000;

    public enum ReachabilityStatus {
        UNKNOWN,
        REACHABLE,
        UNREACHABLE
    }

    public interface Callback {
        public void onReachabilityTestPassed();

        public void onReachabilityTestFailed();
    }

    private final Context context;
    private final String host;
    private final int port;
    private final Callback callback;

    public ReachabilityTest(Context context, String host, int port, Callback callback) {
        this.context = context;
        this.host = host;
        this.port = port;
        this.callback = callback;
    }

    /**
     * A null ConnectivityManager and a null active network both count as no connection, so the
     * probe returns false without opening a socket.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager == null ? null : manager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (!isConnected(context)) {
            return false;
        }
        Socket socket = new Socket();
        try {
            // The InetSocketAddress is built here on the worker thread, so resolving a host name
            // never blocks the UI; an unknown host, a refusal and the 5000 ms timeout all end in
            // the catch.
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                // Runs after both returns, so the socket is closed whatever happened; a failure
                // while closing is ignored.
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean reachable) {
        // Runs on the main thread; doInBackground only ever returns true or false, so the unboxing
        // never meets null.
        if (reachable) {
            callback.onReachabilityTestPassed();
        } else {
            callback.onReachabilityTestFailed();
        }
    }
}
