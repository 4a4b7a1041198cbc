/*
 * Broadcast receiver that, on each broadcast, runs a ReachabilityTest against a fixed URL on port
 * 80 and reports REACHABLE or UNREACHABLE to a delegate. The two-argument constructor sets the URL
 * and delegate once; the no-argument constructor leaves the URL empty and the delegate null, so
 * results are only logged.
 */
package it.pelvano.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvano.utilities.ReachabilityTest;

public class SpecificReachabilityTesterReceiver extends BroadcastReceiver{

	private String urlToTest = "";
	private SpecificReachabilityTesterInterface delegate = null;
	
	public SpecificReachabilityTesterReceiver()
	{
		
	}
	
	public SpecificReachabilityTesterReceiver(String urlToTest, SpecificReachabilityTesterInterface delegate)
	{
		this.urlToTest = urlToTest;
		this.delegate = delegate;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("ReachabilityTest", "url: " + this.urlToTest);
		// The result comes back through one of the two callbacks below, each mapped to a
		// ReachabilityStatus value.
		new ReachabilityTest(context,this.urlToTest, 80, new ReachabilityTest.Callback() {
		   @Override public void onReachabilityTestPassed() {
		      Log.d("ReachabilityTest","server reachable");
			   if(delegate != null) {
				   delegate.setWebServerReachable(ReachabilityTest.ReachabilityStatus.REACHABLE);
			   }
		   }
		   @Override public void onReachabilityTestFailed() {
		      Log.d("ReachabilityTest","server unreachable");
			   if(delegate != null) {
				   delegate.setWebServerReachable(ReachabilityTest.ReachabilityStatus.UNREACHABLE);
			   }
		   }
		}).execute();
	}

	/*
	 * INTERFACE
	 */
	public interface SpecificReachabilityTesterInterface
	{
		public void setWebServerReachable(ReachabilityTest.ReachabilityStatus status);
	}


}
