/*
 * Asks the ForgotPIN web service, by GET with the bike's MAC as a query parameter, to handle a
 * forgotten PIN, returning the server's CommonResponse.
 */
package it.zalvanex.bikeplus.model.webservices.requests;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.webservices.datamodel.CommonResponse;

public class ForgotPinRequest extends SpringAndroidSpiceRequest<CommonResponse> {

  private static final String METHOD_NAME = "ForgotPIN";
    
  private static final String TAG = ForgotPinRequest.class.getSimpleName();
  
  private String macAddress;
  
  public ForgotPinRequest(String macAddress) {
    super(CommonResponse.class);
    this.macAddress = macAddress;
  }

  @Override
  public CommonResponse loadDataFromNetwork() throws Exception {
    // The MAC fills the %s placeholder, so a MAC of 00:11 gives a URL ending in
    // ForgotPIN?mac=00:11.
    String url = String.format(WebServicesConnector.getAPIUrl() + METHOD_NAME+"?mac=%s",macAddress);
    
    Log.d(TAG, "url for webservice: " + url);
    
    // A GET carries no body; the MAC travels only in the query string.
    return getRestTemplate().getForObject(url, CommonResponse.class);
  }

  public String createCacheKey() {
    // Repeated requests for the same MAC share this key.
    return "forgotPIN." + macAddress;
  }
}
