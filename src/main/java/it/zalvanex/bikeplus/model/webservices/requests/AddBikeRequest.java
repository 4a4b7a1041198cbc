/*
 * Posts a Bikes object to the AddBike web service and returns the server's CommonResponse. The
 * RoboSpice framework runs the request by calling loadDataFromNetwork and may use createCacheKey
 * to identify it.
 */
package it.zalvanex.bikeplus.model.webservices.requests;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import it.zalvanex.bikeplus.model.Bikes;
import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.webservices.datamodel.CommonResponse;

public class AddBikeRequest extends SpringAndroidSpiceRequest<CommonResponse> {

  private static final String METHOD_NAME = "AddBike";
    
  private static final String TAG = AddBikeRequest.class.getSimpleName();
  
  private Bikes bike;
  
  public AddBikeRequest(Bikes bike) {
    super(CommonResponse.class);
    this.bike = bike;
  }

  @Override
  public CommonResponse loadDataFromNetwork() throws Exception {
    // No separator is inserted, so the result of getAPIUrl must already end with whatever the
    // method name needs in front of it.
    String url = WebServicesConnector.getAPIUrl() + METHOD_NAME;
    
    Log.d(TAG, "url for webservice: " + url);
    
    // RestTemplate serializes the bike as the request body and converts the reply to
    // CommonResponse; any failure leaves this method as an exception.
    return getRestTemplate().postForObject(url, bike, CommonResponse.class);
  }

  public String createCacheKey() {
    // Requests for the same MAC and PIN produce the same key.
    return "addbike." + bike.MAC + "." + bike.PIN;
  }
}
