/*
 * Holds one bike's MAC, email, PIN and name and persists them in the default SharedPreferences.
 * Each key is the MAC plus a suffix such as _pin. retrieveFromSharedPreferences sets the MAC and
 * loads the rest, and save and delete write or remove the same keys. The existence check looks
 * only at the stored PIN.
 */
package it.zalvanex.bikeplus.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;

public class Bikes {

	public String MAC="";
	public String Email="";
	public String PIN="";
	public String BikeName="";
	
	public String getMAC() {
		return MAC;
	}
	public void setMAC(String mAC) {
		MAC = mAC;
	}
	public String getEmail() {
		return Email;
	}
	public void setEmail(String email) {
		Email = email;
	}
	public String getPIN() {
		return PIN;
	}
	public void setPIN(String pIN) {
		PIN = pIN;
	}
	public String getBikeName() {
		return BikeName;
	}
	public void setBikeName(String bikeName) {
		BikeName = bikeName;
	}
	
	/**
	 * Set all data by MAC into shared pref
	 * @param baseContext
	 * @param macAddres
	 */
	public void retrieveFromSharedPreferences(Context baseContext, String macAddres){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(baseContext);
		// The MAC is assigned before the reads because every key is built from it.
		MAC = macAddres;
		// Missing keys yield empty strings rather than null.
		PIN = sharedPreferences.getString(MAC+"_pin", "");
		Email = sharedPreferences.getString(MAC+"_email", "");
		BikeName = sharedPreferences.getString(MAC+"_name", "");
	}
	
	/**
	 * Keys come from the current MAC, so it must be set before saving, or the values land under
	 * another bike's keys.
	 */
	public void saveIntoSharedPreferences(Context baseContext){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(baseContext);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(MAC+"_pin", PIN);
		editor.putString(MAC+"_email", Email);
		editor.putString(MAC+"_name", BikeName);
		// commit writes synchronously and returns only after the preferences are stored.
		editor.commit();
	}
	
	/**
	 * Delete a bike from shared pref
	 * @param baseContext
	 */
	public void deleteFromSharedPreferences(Context baseContext){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(baseContext);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(MAC+"_pin");
		editor.remove(MAC+"_email");
		editor.remove(MAC+"_name");
		// Also removes a registration date key, which this class never writes.
		editor.remove(MAC+"_reg_date");
		editor.commit();
	}
	
	/**
	 * Bike not exists into shared prefs ==> return false
	 * @param baseContext
	 * @return true or false in base of exists
	 */
	public boolean isAlreadySaveIntoSharedPreferences(Context baseContext){
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(baseContext);

		Map<String, ?> prefsMap = sharedPreferences.getAll();
		// Logs every stored key for debugging and has no effect on the result.
		for(Map.Entry<String, ?> entry : prefsMap.entrySet()){
			Log.d("sharedPrefs", " shared key: '" + entry.getKey() + "'");
		}

		String pin = sharedPreferences.getString(MAC+"_pin", "");

		Log.d("bikes", "pin saved for mac address: " + MAC + " - isEmpty: "+pin.isEmpty());
		// Saved means a non-empty PIN, so a bike stored with an empty PIN counts as not saved.
		return !pin.isEmpty();
	}
}
