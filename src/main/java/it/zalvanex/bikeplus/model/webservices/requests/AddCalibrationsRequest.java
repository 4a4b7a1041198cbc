/*
 * Posts a ValuesRequestParams of calibration values to the AddCalibrations web service and returns
 * the parsed CommonResponse. Each instance gets its own random cache key.
 */
package it.zalvanex.bikeplus.model.webservices.requests;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.webservices.datamodel.CommonResponse;
import it.zalvanex.bikeplus.model.webservices.datamodel.ValuesRequestParams;

public class AddCalibrationsRequest extends SpringAndroidSpiceRequest<CommonResponse> {

  private static final String METHOD_NAME = "AddCalibrations";
    
  private static final String TAG = AddCalibrationsRequest.class.getSimpleName();
  
  private ValuesRequestParams params;
  
  public AddCalibrationsRequest(ValuesRequestParams params) {
    super(CommonResponse.class);
    this.params = params;
  }
  
  @Override
  public CommonResponse loadDataFromNetwork() throws Exception {
    // Format receives no arguments, so it returns the concatenated URL unchanged as long as the
    // URL contains no percent sign.
    String url = String.format(WebServicesConnector.getAPIUrl() + METHOD_NAME);
    
    Log.d(TAG, "url for webservice: " + url);
    
    // The params object becomes the POST body; the reply is converted to CommonResponse.
    return getRestTemplate().postForObject(url,params, CommonResponse.class);
  }

  public String createCacheKey() {
    // Math.random gives a different key on each call, so no two calibration requests share a key.
    return "addCalibrations." + Math.random();
  }
}
