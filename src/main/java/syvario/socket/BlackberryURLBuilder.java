/*
 * Builds URLs exactly as the base builder does, then appends the static suffix sDeviceURL at the
 * very end and prints the result.
 */
package syvario.socket;

import syvario.beans.CodeElementList;

public class BlackberryURLBuilder extends HttpURLBuilder {
    
    public static String sDeviceURL=";interface=wifi";
    

  public String createHttpURL(String sIP,String sBaseURL,String sHttpAction,CodeElementList celParameters) {        
    String sURL = super.createHttpURL(sIP,sBaseURL,sHttpAction,celParameters);
    sURL += sDeviceURL;
    System.out.println("url:" + sURL);
    return sURL;
  }
  
}
