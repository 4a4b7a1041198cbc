/*
 * Shared base for the app's screens that loads four typefaces from assets when created and offers
 * a recursive walk that applies one typeface to every text view under the content root. When the
 * inherited device-disconnected callback fires, it shows a toast and, unless the current activity
 * is the connect page, returns the user there. On every resume it sends a screen view to Google
 * Analytics, but only when Google Play services is available.
 */
package com.pridavan.flyklysmartwheel.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.flyklysmartwheel.R;
import com.pridavan.flyklysmartwheel.model.PridaVanApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import it.zalvanex.bikeplus.BikePlusBaseActivity;

public class BaseActivity extends BikePlusBaseActivity {
	
	private static final String TAG = BaseActivity.class.getSimpleName();
	
	/**
	 * All four typefaces stay null until onCreate runs, so subclasses should read them only after
	 * calling super.onCreate.
	 */
	protected Typeface lightFace = null;
	protected Typeface mediumFace = null;
	protected Typeface demiBoldFace= null;
	protected Typeface boldFace = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Load the fonts of the application
		lightFace = Typeface.createFromAsset(getAssets(), "fonts/HouschkaPro-Light.otf");
		mediumFace = Typeface.createFromAsset(getAssets(), "fonts/HouschkaPro-Medium.otf");
		demiBoldFace = Typeface.createFromAsset(getAssets(), "fonts/HouschkaPro-DemiBold.otf");
		boldFace = Typeface.createFromAsset(getAssets(), "fonts/HouschkaPro-Bold.otf");
	}
	
	public void overrideAllFontsOfActivity(Typeface font) {

		// android.R.id.content is the parent of the layout set with setContentView, so this only
		// reaches views once the content view has been set.
		overrideFonts(getWindow().getDecorView().findViewById(android.R.id.content), font);
	}

	/**
	 * Walks the tree depth-first; ViewGroup is tested first so containers are descended into
	 * rather than styled.
	 */
	public void overrideFonts(View v, Typeface font) {

		try {

			if (v instanceof ViewGroup) {

				ViewGroup vg = (ViewGroup) v;

				for (int i = 0; i < vg.getChildCount(); i++) {

					View child = vg.getChildAt(i);

					overrideFonts(child, font);

				}

			} else if (v instanceof TextView) {

				((TextView) v).setTypeface(font);

			} else if (v instanceof EditText) {

				((EditText) v).setTypeface(font);
				
			} else if (v instanceof Button) {
				
				((Button) v).setTypeface(font);
			}

		} catch (Exception ex) {
			
			// Each recursive call has its own try, so an exception in one child is logged at debug
			// level and swallowed while its siblings are still processed.
			Log.d(TAG, ex.toString(), ex);
		}
	}
	
	@Override
	public void deviceDisconnected() {
		super.deviceDisconnected();
		
		Toast.makeText(getApplicationContext(), getString(R.string.generic_device_disconnected_toast_message), Toast.LENGTH_SHORT).show();
		
		// The check compares the simple class name of the activity the application reports as
		// current, ignoring case, so the connect page does not relaunch itself.
		if(!PridaVanApplication.getActualActivity().getClass().getSimpleName().equalsIgnoreCase("ConnectPageActivity")) {
		
			//PridaVan: when device is disconnected, clear back stack and return to connect page
			Intent returnToConnectPage = new Intent(getApplicationContext(), ConnectPageActivity.class);
			// With CLEAR_TOP, if a connect page already exists in the task, every activity above
			// it is finished instead of stacking a new copy on top.
			returnToConnectPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(returnToConnectPage);
		}
	}
	
	@Override
	public void resumeFromBackground(boolean returnToDashboard) {
		super.resumeFromBackground(returnToDashboard);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		 // Get tracker.
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
	        // analyticsScreenName is not declared here, so it comes from the inherited class; it
	        // is both logged and set on the application's tracker before the hit is sent.
	        Log.d(TAG, "Send Google Analytics tracking screen name '" + analyticsScreenName + "'");
	        Tracker t = ((PridaVanApplication) getApplication()).getTracker();
	        // Set screen name.
	        t.setScreenName(analyticsScreenName);
	        // Send a screen view.
	        t.send(new HitBuilders.AppViewBuilder().build());
        }
	}
}
