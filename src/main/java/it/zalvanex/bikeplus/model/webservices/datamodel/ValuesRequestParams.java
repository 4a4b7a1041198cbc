/*
 * Holds the body posted by the calibration, fault and kilometer requests: a list of values, a list
 * of date-time strings and a MAC string, all starting as null until their setters are called.
 */
package it.zalvanex.bikeplus.model.webservices.datamodel;

import java.util.ArrayList;
import java.util.Iterator;

public class ValuesRequestParams {
  
  private ArrayList<String> Values = null;
  private ArrayList<String> DateTimes = null;
  private String MAC = null;
  
  public ArrayList<String> getValues() {
    return Values;
  }
  public void setValues(ArrayList<String> values) {
    Values = values;
  }
  public ArrayList<String> getDateTimes() {
    return DateTimes;
  }
  public void setDateTimes(ArrayList<String> dateTimes) {
    DateTimes = dateTimes;
  }
  public String getMAC() {
    return MAC;
  }
  public void setMAC(String mAC) {
    MAC = mAC;
  } 
      
  @Override
  public String toString() {  
    // Each element is wrapped in quotes and followed by a comma, so a list holding a and b prints
    // as "a","b",. Both lists must be set first, since they start as null and the loops iterate
    // them directly.
    String out = "ValuesRequestParams: \n{\n  Values: [\n";
    for(String s : Values) {
      out += "\""+s+"\",";
    }
    out += "\n],\nDatetimes: [\n";
    for(String s : DateTimes) {
      out += "\""+s+"\",";
    }
    out += "\n],\nMAC: \"" + MAC + "\"\n}";
    
    return out;
  }
}
