/*
 * Sends bike registration, PIN recovery and per-bike value uploads to a web service through a
 * RoboSpice SpiceManager, and keeps unsent kilometer, fault and calibration values in
 * SharedPreferences so later calls resend them. The constructor stores the context and itself in
 * static fields, so it must run before sharedWebServicesConnector or any cache access.
 * setSpiceManager must be called before requests can go out: without it, saveBike and forgotPin
 * report failure at once and saveValue only stores values locally. Each value upload merges the
 * cached backlog with the new value and sends them all. A listener then clears the cache on
 * success, or writes the whole merged list back on failure.
 */
package it.zalvanex.bikeplus.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.pelvano.utilities.ISO8601DateParser;

import it.zalvanex.bikeplus.model.webservices.datamodel.CommonResponse;
import it.zalvanex.bikeplus.model.webservices.datamodel.ValuesRequestParams;
import it.zalvanex.bikeplus.model.webservices.requests.AddBikeRequest;
import it.zalvanex.bikeplus.model.webservices.requests.AddCalibrationsRequest;
import it.zalvanex.bikeplus.model.webservices.requests.AddFaultsRequest;
import it.zalvanex.bikeplus.model.webservices.requests.AddKilometerRequest;
import it.zalvanex.bikeplus.model.webservices.requests.ForgotPinRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WebServicesConnector
{

    private static final String TAG = WebServicesConnector.class.getSimpleName();
    
    public static final String  APP_URL_PROTOCOL	= "https://";
    public static final String  APP_URL_BASE	= "webservices.example";


    /**
     * Names of the three SharedPreferences files, one per value type; inside each, a bike's data
     * sits under the keys MAC + "_values" and MAC + "_datetimes" as newline-joined strings.
     */
    public static final String SHARED_PREFERENCES_KILOMETERS = "bikeplus.save_on_server_values.kilometers";
    public static final String SHARED_PREFERENCES_FAULTS = "bikeplus.save_on_server_values.faults";
    public static final String SHARED_PREFERENCES_CALIBRATIONS = "bikeplus.save_on_server_values.calibrations";

	private static WebServicesConnector instance = null;
	private SpiceManager spiceManager = null;
	/**
	 * Static so the cache helpers reach the context given to the latest constructor call.
	 */
	private static Context mContext = null;

    /**
     * Overwritten by every request just before execute and passed as its RoboSpice cache key with
     * a one-minute expiry; only the latest key is kept.
     */
    private String lastRequestCacheKey = "";

    /**
     * Replaced by each constructor call, so getAPIUrl reflects the path of the most recently built
     * connector.
     */
    public static String APP_API_PATH = "/api/bikeplus/";
	
	/**
	 * Each call replaces the shared instance, context and API path, so sharedWebServicesConnector
	 * returns only the last-built connector.
	 */
	public WebServicesConnector(final Context context, String api_path)
	{
        mContext = context;
        instance = this;
        APP_API_PATH = api_path;
	}

	public void setSpiceManager(SpiceManager spiceMgr)
	{
		this.spiceManager = spiceMgr;
	}

    /**
     * Returns null until the constructor has run at least once.
     */
    public static WebServicesConnector sharedWebServicesConnector()
    {
        return instance;
    }


    /**
     * The callback gets onSuccess only when the response's error flag is false. It gets onFailure
     * on a transport error, on an error response, or at once when no SpiceManager is set.
     */
    public void saveBike(Bikes bike, final Callback callback)
    {
        Log.d(TAG, "Save bike: " + bike.BikeName + "," + bike.MAC + "," + bike.Email);

        AddBikeRequest addBike = new AddBikeRequest(bike);
        lastRequestCacheKey = addBike.createCacheKey();
        if (spiceManager != null)
            spiceManager.execute(addBike, lastRequestCacheKey, DurationInMillis.ONE_MINUTE, new CommonRequestListener(callback));
        else
            callback.onFailure();
    }



    /**
     * Same flow and callback rules as saveBike, for a PIN recovery request built from the bike's
     * MAC address.
     */
    public void forgotPin(String macAddress, final Callback callback)
    {
        Log.d(TAG, "Forgot PIN");

        ForgotPinRequest forgotRequest = new ForgotPinRequest(macAddress);
        lastRequestCacheKey = forgotRequest.createCacheKey();
        if (spiceManager != null)
            spiceManager.execute(forgotRequest, lastRequestCacheKey, DurationInMillis.ONE_MINUTE, new CommonRequestListener(callback));
        else
            callback.onFailure();
    }




    public void saveKilometerValue(String macAddress, String kilometer)
    {
        saveValue(macAddress, kilometer, "kilometers");
    }


    public void saveFaultsValue(String macAddress, String faults)
    {
        saveValue(macAddress, faults, "faults");
    }

    public void saveCalibration(String macAddress)
    {
        // Always sends "1", so each calibration adds one entry with its own timestamp to the
        // calibration backlog.
        saveValue(macAddress, "1", "calibration");
    }

    /**
     * Resends the cached backlog of all three types for the current bike from BikePlusModel, in
     * the order kilometers, faults, calibration. The empty value means nothing new is appended,
     * and a type with no backlog just has its cache cleared.
     */
    public void synchValues()
    {
        for (int i =0; i<3; i++)
        {
            String type = "";
            switch (i)
            {
                case 0: type = "kilometers"; break;
                case 1: type = "faults"; break;
                case 2: type = "calibration"; break;
            }
            
            saveValue(BikePlusModel.actualBike.MAC, "", type);
        }
    }


    /**
     * type is matched case-insensitively, and any other type returns without touching cache or
     * network. Example: cached kilometers "120" and "135" plus new "150" sends three values with
     * three datetimes. On success the key pair is removed; on failure or an error response all
     * three are stored again, replacing the old two. A null or empty value with no backlog sends
     * nothing and clears the cache.
     */
    private void saveValue(String macAddress, String value, String type)
    {
        String sharedPreferencesName;
        if (type.equalsIgnoreCase("kilometers"))
            sharedPreferencesName = SHARED_PREFERENCES_KILOMETERS;
        else if (type.equalsIgnoreCase("faults"))
            sharedPreferencesName = SHARED_PREFERENCES_FAULTS;
        else if (type.equalsIgnoreCase("calibration"))
            sharedPreferencesName = SHARED_PREFERENCES_CALIBRATIONS;
        else
            return;


        // Either list is null when nothing is stored for this MAC.
        Pair<List<String>, List<String>> cachedValues = getValuesAndDatetimesFromCache(macAddress, sharedPreferencesName);
        ArrayList<String> values = new ArrayList<>();
        if (cachedValues.first != null)
            values.addAll(cachedValues.first);


        ArrayList<String> datetimes = new ArrayList<>();
        if (cachedValues.second != null)
            datetimes.addAll(cachedValues.second);


        // Only a non-empty value is appended, together with the current time formatted by
        // ISO8601DateParser in the default locale, so the two lists grow in step.
        if ((value != null) && (!value.isEmpty()))
        {
            values.add(value);
            datetimes.add(ISO8601DateParser.toString(new Date(), Locale.getDefault()));
        }


        // values is never null here; the size check alone decides between sending and clearing.
        if ((values != null) && (values.size() > 0))
        {
            ValuesRequestParams params = new ValuesRequestParams();
            params.setValues(values);
            params.setDateTimes(datetimes);
            params.setMAC(macAddress);
            Log.d(TAG, "params: " + params);


            // A second dispatch on type picks the request class; all three are built from the same
            // params and supply their own cache key.
            SpringAndroidSpiceRequest<CommonResponse> request;
            if (type.equalsIgnoreCase("kilometers"))
            {
                request = new AddKilometerRequest(params);
                lastRequestCacheKey = ((AddKilometerRequest) request).createCacheKey();
            }
            else if (type.equalsIgnoreCase("faults"))
            {
                request = new AddFaultsRequest(params);
                lastRequestCacheKey = ((AddFaultsRequest) request).createCacheKey();
            }
            else if (type.equalsIgnoreCase("calibration"))
            {
                request = new AddCalibrationsRequest(params);
                lastRequestCacheKey = ((AddCalibrationsRequest) request).createCacheKey();
            }
            else
                return;


            // The listener gets the merged lists so it can write them back if the send fails.
            // Without a SpiceManager they are stored directly, so the next saveValue or
            // synchValues call resends them.
            if (spiceManager != null)
                spiceManager.execute(request, lastRequestCacheKey, DurationInMillis.ONE_MINUTE, new SaveValuesRequestListener(values, datetimes, macAddress, sharedPreferencesName));
            else
                saveValuesInCache(macAddress, values, datetimes, sharedPreferencesName);
        }
        else
            clearValueInCache(macAddress, sharedPreferencesName);
    }


    /**
     * Replaces both stored lists, each kept as one string of lines, so repeated values and their
     * order stay as sent. commit writes synchronously.
     */
    private void saveValuesInCache(String macAddress, ArrayList<String> values, ArrayList<String> datetimes, String sharedPreferencesName)
    {
        SharedPreferences keyValues = mContext.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor keyValuesEditor = keyValues.edit();

        // A value containing a newline would read back as several entries, since the reader splits
        // on "\n".
        keyValuesEditor.putString(macAddress + "_values", TextUtils.join("\n", values));
        keyValuesEditor.putString(macAddress + "_datetimes", TextUtils.join("\n", datetimes));
        keyValuesEditor.commit();
    }


    /**
     * Each side is null when its key is absent. The lists come from Arrays.asList and are
     * fixed-size, which is why saveValue copies them into ArrayLists before appending.
     */
    private Pair<List<String>, List<String>> getValuesAndDatetimesFromCache(String macAddress, String sharedPreferencesName)
    {
        SharedPreferences keyValues = mContext.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);

        String valuesLines = keyValues.getString(macAddress + "_values", null);

        String datetimesLines = keyValues.getString(macAddress + "_datetimes", null);

        return new Pair<>(valuesLines == null ? null : Arrays.asList(valuesLines.split("\n")), datetimesLines == null ? null : Arrays.asList(datetimesLines.split("\n")));
    }


    /**
     * Putting null removes the key, so a later read returns null.
     */
    private void clearValueInCache(String macAddress, String sharedPreferencesName)
    {
        SharedPreferences keyValues = mContext.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor keyValuesEditor = keyValues.edit();

        keyValuesEditor.putString(macAddress + "_values", null);
        keyValuesEditor.putString(macAddress + "_datetimes", null);
        keyValuesEditor.commit();
    }



    /**
     * Completion handler for value uploads; it holds the exact lists that were sent, so the
     * outcome decides whether the cache is cleared or rewritten with them.
     */
    private class SaveValuesRequestListener implements RequestListener<CommonResponse>
    {
        private ArrayList<String> values = null;
        private ArrayList<String> datetimes = null;
        private String macAddress = null;
        private String sharedPreferencesName = null;

        public SaveValuesRequestListener(ArrayList<String> values, ArrayList<String> datetimes, String macAddress, String sharedPreferencesName)
        {
            this.values = values;
            this.datetimes = datetimes;
            this.macAddress = macAddress;
            this.sharedPreferencesName = sharedPreferencesName;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException)
        {
            Log.e("ws_test", "request failure: " + spiceException, spiceException);
            // Rewrites rather than appends, so the cache then holds exactly the backlog that was
            // sent.
            saveValuesInCache(macAddress, values, datetimes, sharedPreferencesName);
        }

        @Override
        public void onRequestSuccess(CommonResponse response)
        {
            Log.d("ws_test", "request success: " + response);
            Log.d("ws_test", "request success isError: " + response.isError());
            Log.d("ws_test", "request success message: " + response.getErrorMessage());
            // A reply that carries the error flag is treated like a network failure, and the
            // values are kept for a later retry.
            if (response.isError())
                saveValuesInCache(macAddress, values, datetimes, sharedPreferencesName);
            else
                clearValueInCache(macAddress, sharedPreferencesName);
        }
    }



    /**
     * Returns only the host name, without protocol or API path.
     */
    public static String getAppUrl()
	{
		return APP_URL_BASE;
	}
	
	public static String getAPIUrl()
	{
		return APP_URL_PROTOCOL + APP_URL_BASE + APP_API_PATH;
	}


	// ===========================================================
	// Interfaces
	// ===========================================================

	public static interface Callback
	{
		/**
		 * Called by CommonRequestListener on request failure or an error response, and directly by
		 * saveBike and forgotPin when no SpiceManager is set.
		 */
		public void onFailure();

		/**
		 * Called only when the response's error flag is false.
		 */
		public void onSuccess();
	}

	// ===========================================================
	// Private classes
	// ===========================================================

	private class CommonRequestListener implements RequestListener<CommonResponse>
	{
		private Callback callback;

		public CommonRequestListener(final Callback callback)
		{
			this.callback = callback;
		}

        @Override
		public void onRequestFailure(SpiceException spiceException)
		{
			this.callback.onFailure();
		}

        @Override
		public void onRequestSuccess(final CommonResponse response)
		{
			Log.d(TAG, "response: " + response);
			// The server's error message is only logged; the callback receives no details.
			if (response.isError()) {
                Log.d(TAG, "Errore: "+response.getErrorMessage());
				this.callback.onFailure();
            }
			else
				this.callback.onSuccess();
		}
	}
	
}
