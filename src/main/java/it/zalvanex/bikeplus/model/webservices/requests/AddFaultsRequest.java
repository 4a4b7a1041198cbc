/*
 * Sends fault values, as a ValuesRequestParams, to the AddFaults web service by POST and hands
 * back the CommonResponse the server returns. The cache key is randomized per instance.
 */
package it.zalvanex.bikeplus.model.webservices.requests;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.webservices.datamodel.CommonResponse;
import it.zalvanex.bikeplus.model.webservices.datamodel.ValuesRequestParams;

public class AddFaultsRequest extends SpringAndroidSpiceRequest<CommonResponse> {

  private static final String METHOD_NAME = "AddFaults";
    
  private static final String TAG = AddFaultsRequest.class.getSimpleName();
  
  private ValuesRequestParams params;
  
  public AddFaultsRequest(ValuesRequestParams params) {
    super(CommonResponse.class);
    this.params = params;
  }
  
  @Override
  public CommonResponse loadDataFromNetwork() throws Exception {
    // With no format arguments this only yields the base URL joined to the method name, provided
    // no percent sign appears in it.
    String url = String.format(WebServicesConnector.getAPIUrl() + METHOD_NAME);
    
    Log.d(TAG, "url for webservice: " + url);
    
    // Serializes params as the request body and maps the response onto CommonResponse.
    return getRestTemplate().postForObject(url,params, CommonResponse.class);
  }

  public String createCacheKey() {
    // A fresh random suffix on every call keeps each fault upload's key distinct.
    return "addFaults." + Math.random();
  }
}
