/*
 * Builds service URLs from the profile's host and port, a base path, an optional form action and
 * the request parameters. createHttpURLBuilder supplies the builder that HttpConnect and
 * HttpCometConnection use, and subclasses such as BlackberryURLBuilder extend createHttpURL.
 * Parameter values are percent-escaped by encode for a fixed set of characters.
 */
package syvario.socket;

import ab.Log;

import syvario.beans.CodeElement;
import syvario.beans.CodeElementList;
import syvario.common.Util;
import syvario.common.SyvarioProfile;

public abstract class HttpURLBuilder {
  
  //Constants start with s-String i-Integer hs-Hashtable
  //ht-HashTable v-Vector b-Boolean l-Long
  //d-double

  public static final String sProtocol = "http://";
  
  public static final boolean bCompressResponse = true;


  /**
   * Gives the port suffix for URLs: a missing profile port gives ":8080", exactly "80" gives none,
   * and any other value is trimmed and prefixed, so "8443" gives ":8443".
   */
  public static String getPort() {

    String sPort = SyvarioProfile.SystemInfo.getPort();

    if(sPort == null) {
      sPort = ":8080";
    } else {
      if(sPort.equals("80")) {
        sPort = "";
      } else {
        sPort = ":" + sPort.trim();
      }
    }
    return sPort;
  }
  
  public static String getProtocol() {
    
    String sSSL = new String();
    if(Util.isNull(sSSL)) {
      return sProtocol;
    }    
   
    if(sSSL.toLowerCase().equals("true")) {
      return "https://";
    }
    return sProtocol;    
  }
  
  public String createHttpURL(String sIP,String sBaseURL,
                             String sHttpAction,CodeElementList celParameters)
  {        
    // With host "host", no profile port and action "ping", the URL is the protocol plus
    // "host:8080/console/SmartphoneService?formAction=ping", followed by the parameters. An empty
    // action adds no query at all.
    String sURL = getProtocol() + sIP + getPort() + sBaseURL;
    
    if(celParameters == null) {
      celParameters = new CodeElementList();
    }
    
    if (!Util.isNull(sHttpAction)) {
      sURL += "?formAction="+sHttpAction;
      String sParameters = getPostParameters(celParameters);
      sURL += sParameters;
    }         
    
    Log.log(4,sURL);
    return sURL;
  }    
  
  /**
   * Appends user, site, compressresponse and appid elements to the list passed in, which changes
   * the caller's list. It then writes every element as "&code=name", escaping only the name.
   */
  public String getPostParameters(CodeElementList celParameters) {
	if (celParameters == null) {
      celParameters = new CodeElementList();
    }
	
	// add common parameters here which would be sent to
    // the http server for each and every request
    celParameters.addCodeElement(SyvarioProfile.getInstance().getUserIdElement());    
    celParameters.addCodeElement(SyvarioProfile.getInstance().getSiteElement());
    celParameters.addCodeElement(new CodeElement("compressresponse", String.valueOf(bCompressResponse)));
    celParameters.addCodeElement(new CodeElement("appid", "VB"));         
    
	StringBuffer sbURL = new StringBuffer();
	
	for (int i=0; i<celParameters.size(); i++) {
      CodeElement ce = celParameters.elementAt(i);
      sbURL.append("&").append(ce.getCode());
      sbURL.append("=").append(encode(ce.getName()));      
    }    
	return sbURL.toString();
  }
  
  
  
  
  
  public static HttpURLBuilder createHttpURLBuilder() {    
    return new MidletURLBuilder();
  }
  
  /**
   * Percent-escapes only the listed characters and copies all others, so "a b/c" becomes
   * "a%20b%2Fc". A null argument throws NullPointerException.
   */
  public String encode(String sUrl)
  {        
    StringBuffer urlOK = new StringBuffer();
    for (int i=0; i<sUrl.length(); i++)
    {
      char ch = sUrl.charAt(i);
      switch (ch)
      {
        case '<':
          urlOK.append("%3C");
          break;
        case '>':
          urlOK.append("%3E");
          break;
        case '/':
          urlOK.append("%2F");
          break;
        case ' ':
          urlOK.append("%20");
          break;
        case ':':
          urlOK.append("%3A");
          break;
        case '-':
          urlOK.append("%2D");
          break;
        case '=':
          urlOK.append("%3D");
          break;
        case '&':
          urlOK.append("%26");
          break;
        case '+':
          urlOK.append("%2B");
          break;
        case '#':
          urlOK.append("%23");
          break;
        case '%':
          urlOK.append("%25");
          break;
        default:
          urlOK.append(ch);
      }
    }
    return urlOK.toString();
  }
  
  
  
}
