/*
 * Uploads kilometer readings, wrapped in ValuesRequestParams, to the AddKilometer web service with
 * a POST and returns the server's CommonResponse. Its cache key is random for every call.
 */
package it.zalvanex.bikeplus.model.webservices.requests;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.webservices.datamodel.CommonResponse;
import it.zalvanex.bikeplus.model.webservices.datamodel.ValuesRequestParams;

public class AddKilometerRequest extends SpringAndroidSpiceRequest<CommonResponse> {

  private static final String METHOD_NAME = "AddKilometer";
    
  private static final String TAG = AddKilometerRequest.class.getSimpleName();
  
  private ValuesRequestParams params;
  
  public AddKilometerRequest(ValuesRequestParams params) {
    super(CommonResponse.class);
    this.params = params;
  }
  
  @Override
  public CommonResponse loadDataFromNetwork() throws Exception {
    // Called without arguments, format returns the joined base URL and method name as is, as long
    // as that text holds no percent sign.
    String url = String.format(WebServicesConnector.getAPIUrl() + METHOD_NAME);
    
    Log.d(TAG, "url for webservice: " + url);
    
    // The whole params object, with its values, date-times and MAC, is sent as the POST body.
    return getRestTemplate().postForObject(url,params, CommonResponse.class);
  }

  public String createCacheKey() {
    // The random part means two kilometer uploads never produce the same key.
    return "addKilometer." + Math.random();
  }
}
