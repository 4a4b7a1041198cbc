/*
 * Sets up app-wide services when the process starts. It registers the web services connector with
 * the API path and the shared SpiceManager. It then runs an asynchronous ReachabilityTest on port
 * 80, whose callbacks record the server status in a static field. It also keeps the current
 * activity in a static field that other classes read.
 */
package it.zalvanex.bikeplus.model;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.pelvano.utilities.ReachabilityTest;

public class BikePlusApplication extends Application{

	private static final String APP_API_PATH ="/api/pridavan/";
	
	/**
	 * One static manager serves the whole process. startSpiceManager and stopSpiceManager check
	 * isStarted, so repeated calls do not start or stop it twice.
	 */
	protected static SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
	private static Activity actualActivity = null;
	
	/**
	 * Stays UNKNOWN until one of the test callbacks runs.
	 */
	private static ReachabilityTest.ReachabilityStatus webServerReachable = ReachabilityTest.ReachabilityStatus.UNKNOWN;
	
	@Override
	public void onCreate(){
		super.onCreate();
		// The instance is not kept; the next line reaches the connector only through
		// sharedWebServicesConnector().
		new WebServicesConnector(this, APP_API_PATH);
		WebServicesConnector.sharedWebServicesConnector().setSpiceManager(spiceManager);
		Log.d("ReachabilityTest", "url: " + WebServicesConnector.getAppUrl());
		
		new ReachabilityTest(this.getApplicationContext(), WebServicesConnector.getAppUrl(), 80, new ReachabilityTest.Callback(){
			@Override
			public void onReachabilityTestPassed() {
				Log.d("ReachabilityTest", "server reachable");
				webServerReachable = ReachabilityTest.ReachabilityStatus.REACHABLE;
			}

			@Override
			public void onReachabilityTestFailed() {
				Log.d("ReachabilityTest", "server unreachable");
				webServerReachable = ReachabilityTest.ReachabilityStatus.UNREACHABLE;
			}
		}).execute();
	}
	
	public static Activity getActualActivity() {
		return actualActivity;
	}

	/**
	 * BackgroundRecognizer reads this activity's simple class name to decide whether to send
	 * commands and whether to redirect to the dashboard.
	 */
	public static void setActualActivity(Activity actualActivity) {
		Log.d("Background test", "The last activity was " + BikePlusApplication.actualActivity + ", the new one is " + actualActivity);
		BikePlusApplication.actualActivity = actualActivity;
	}

	public static ReachabilityTest.ReachabilityStatus isWebServerReachable() {
		return webServerReachable;
	}

	public static void setWebServerReachable(
			ReachabilityTest.ReachabilityStatus webServerReachable) {
		BikePlusApplication.webServerReachable = webServerReachable;
	}
	
	public boolean isConnectedToInternet(){
		return ReachabilityTest.isConnected(this.getApplicationContext());
	}
	
	 public static void startSpiceManager(BikePlusApplication application){
	    	if (!spiceManager.isStarted()) {
	        	spiceManager.start(application);
	    	}
	    }
	    
	    public static void stopSpiceManager(){
	    	if (spiceManager.isStarted()) {
	            spiceManager.shouldStop();
	        }
	    }
}
