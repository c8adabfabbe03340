/*
 * Runs one web-service call on its own thread and reports the result to a WebServiceListener.
 * getHttpResponse POSTs to the service URL for the action named by ssActions[iAction], trying each
 * profile IP in turn, and returns the inflated UTF-8 reply. Replies that hold an operationstatus
 * or error tag are parsed into a MessageSignal. A successful status or a plain reply goes to
 * processHttpData, and a failed status goes to processError. A session cookie taken from responses
 * is kept in a static field and sent by every instance; setting a ReleaseConnectionListener before
 * start lets a pool count the connection as freed.
 */
package syvario.socket;

import ab.Arguments;
import ab.Debug;
import ab.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import syvario.SyvarioMessageHandler;
import syvario.beans.CodeElement;
import syvario.beans.CodeElementList;
import syvario.common.Util;
import syvario.common.SyvarioProfile;
import syvario.message.MessageSignal;

public class HttpConnect extends Thread {
  
  public static String sBaseURL = "/console/SmartphoneService";
  /**
   * Six thousand, passed as the timeout to HttpHelper.open here and in HttpCometConnection.
   */
  public static final int htTimeout = 6 * 1000;
  
  /**
   * Set true whenever a connection opens and set false by handleSystemError.
   */
  public static boolean isConnected = true;
  
  //Keep all the actions at one place.
  
  public static final int urlGetUsersGroupsABEPhoneNo = 0;
  public static final int urlGetEntityDetails = 1;
  public static final int urlGetSites = 2;
  public static final int urlGetBuddies = 3;
  public static final int urlAddToContacts = 4;
  public static final int urlGetUserInfo = 5;
  public static final int urlSendMessage = 6;
  public static final int urlChangeMessageStatus = 7;
  public static final int urlSendMessageResponse = 8;
  public static final int urlPing = 9;
  public static final int urlDeleteContact = 10;
  public static final int urlCallContact = 11;
  public static final int urlCallHistory = 12;
  public static final int urlValidateLogin = 13;
  public static final int urlSharedConfig = 14;
  public static final int urlManualBYODConfig = 15;
  
  
    /**
     * Indexed by the url constants above, so their order must match: urlPing is 9, and
     * ssActions[9] is "ping".
     */
    public static String[] ssActions = {"getUsersGroupsABEPhoneNo",
                                 "getEntityDetails","getSites",
                                 "getBuddies","addToContacts",
                                 "getUserInfo", "sendMessage",
                                 "changeMessageStatus", "sendMessageResponse",
                                 "ping","deleteContact","callContact", "callHistory",
                                 "validateLogin", "sharedConfig", "manualBYODConfig"};
  
  
  
// Variables
  WebServiceListener wsl;
  
  ReleaseConnectionListener rcl;
  
  String sURL;
  
  int iAction;
  
  String sData;
  
  CodeElementList celParameters;
  
  HttpURLBuilder hub;
  
  KXmlParser parser;
  
  Random r;
  
  HttpURLConnection hc = null;
  
  InputStream in = null;

  /**
   * Shared by every instance and read or written only through the synchronized accessors below.
   */
  private static String sSessionIDCookie;
  
  
  public HttpConnect(int iAction,CodeElementList celParameters, WebServiceListener wsl) {              
    this.iAction = iAction;
    this.celParameters = celParameters;
    this.wsl = wsl;
    hub = HttpURLBuilder.createHttpURLBuilder();
    r = new SecureRandom();
  }
  
  
  //Listener to be called back after the operation is completed
  public void setWebServiceListener(WebServiceListener wsl) {
    this.wsl = wsl;
  }
  
  public void setReleaseConnectionListener(ReleaseConnectionListener rcl) {
    this.rcl = rcl;
  }
  
  private boolean isPing() {
    return iAction == urlPing;
  }
  
  /**
   * Stops without a request when the profile is not ready, except for pings, which go out
   * regardless.
   */
  public void run() {
    try {
      if(!(isReady() || isPing())) {
        return ;
      }
      
      // get the data here. The falure is dispached right away
      // on a same threads context
   
      sData = getHttpResponse();
      Log.log(4,"reply: " + sData);
      
      // A null reply, or one with an operationstatus or error tag after its first character, is
      // parsed for a status; other replies go straight to handleData. For a null reply
      // getOperationStatus returns null, so nothing is reported.
      if((sData == null) || (sData.indexOf("<operationstatus>") > 0) || (sData.indexOf("<error>") > 0)) {
        
        MessageSignal.OperationStatusSignal oss = getOperationStatus(sData);
          
        if(oss == null) {
          return;
        }
           
        if(oss.isSuccess()) {
          handleData(sData);
        } else {
          handleError(oss.getErrorMessage());
        }
      } else {
        handleData(sData);
      }
    } catch(Exception e) {
      logMessage(Thread.currentThread(), "Error in HttpConnect");
      e.printStackTrace();
    }
  }
  /**
   * Returns the signal only when the first event has code 20. Code 12 is handled as a system error
   * and, like any other code or an empty reply, yields null.
   */
  public static MessageSignal.OperationStatusSignal getOperationStatus(String sData)
		throws XmlPullParserException, IOException {
	  if (sData == null) {
		  return null;
	  }
	  
	  KXmlParser parser = Util.createParser(sData);
      MessageSignal ms = readXMLData(parser);
      if (ms == null) {
        return null;
      }
        switch (ms.getCode()) {
          case 20: {
            return (MessageSignal.OperationStatusSignal)ms;
          }
          
          case 12:
        	handleSystemError(((MessageSignal.ErrorSignal)ms).getErrorMessage());
           break;
        }
        return null;
  }
  
  
  /**
   * Scans forward to the first event element and returns it once its closing tag is reached.
   * Reaching END_DOCUMENT first means an empty reply and gives null.
   */
  protected static  MessageSignal readXMLData(KXmlParser parser)
		throws XmlPullParserException, IOException {
	MessageSignal ms = null;
	for(int iType = parser.getEventType();
	    iType != XmlPullParser.END_TAG;
	    iType = parser.next()) {
	    
	  //====EMPTY SERVER RESPONSE=========
	  if(iType == XmlPullParser.END_DOCUMENT) {
	    return null;
	  }
	   
	  if(iType == XmlPullParser.START_TAG && parser.getName().equals("event")) {
	    ms = MessageSignal.readXML(parser);
	    System.out.println("Read event-" + ms.getName());
	  }
	  // The type is re-read after readXML so that the loop stops on the event's closing tag rather
	  // than reading past it.
	  iType = parser.getEventType();
	  if(iType == XmlPullParser.END_TAG &&
	     parser.getName().equals("event")) {
	    break;
	  }
	}
	System.out.println("Done processing ");
	return ms;
  }
  
  private class ProcessError implements Runnable {
    
    public void run() {
      
      if(wsl != null) {
        wsl.processError(iAction, sData);
      }
    }
  }

  public static synchronized boolean isReady() {
      SyvarioProfile p = SyvarioProfile.getInstance();
      if(p.isEmptyProfile() ||
          !p.isActive()) {
        return false;
      }
      return true;
  }
  
/**
 * Tries the current IP first and moves to the next one after each IOException, allowing one
 * attempt per IP in the profile. On success it returns the inflated body decoded as UTF-8. When
 * every IP fails it reports a system error, asks SyvarioMessageHandler to reconnect and returns
 * null; any other exception goes to handleError and also returns null.
 */
public String getHttpResponse() {
    
    String sData = null;
    int iConnectAttempts = 0;
    byte[] byIncomingData;
    boolean bNoAuth = Arguments.get().isNoAuthentication();
    String sIP = SyvarioProfile.getInstance().getCurrentIP();
    while(true) {
      try {         
          sURL = hub.createHttpURL(sIP, sBaseURL, ssActions[iAction],celParameters);                    
          hc = HttpHelper.open(sURL, 0, htTimeout);
          isConnected = true;
          hc.setRequestMethod("POST");
          
          // Sends the cookie saved from any earlier response, so that requests share one server
          // session.
          if (getSessionCookie() != null) {
            hc.setRequestProperty("Cookie", getSessionCookie());
          }
          
          // Auth headers are skipped when no-authentication is set, and for validateLogin itself.
          if (!bNoAuth) {
            if (iAction != urlValidateLogin) {
              Authenticate authenticate = new Authenticate(HttpConnect.ssActions[iAction]);
              authenticate.populate(hc);
            }
          }
          
          
          // A non-200 status is thrown as an IOException so that it triggers the next-IP retry.
          int iResponse = hc.getResponseCode();
          if(iResponse != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP error response code: " + iResponse);
          }
  
          InputStream input = hc.getInputStream();          
          in = new DataInputStream(input);         
      
        setSessionCookie(hc);
        
        //TODO: Do not create bytes if it is a ping
        int length = hc.getContentLength();
        // With a known length, exactly that many bytes are read; with -1, Util.streamToBytes reads
        // the stream instead.
        if (length != -1) {
          byIncomingData = readBytes((DataInputStream) in, length);
        } else {
          byIncomingData = Util.streamToBytes(in);
        }
        in.close();
        sData = new String(Util.inflatedBytes(byIncomingData), "UTF-8");
        break;

       
      } catch(IOException ce) {
        Log.log(3,"IOException: " + ce.getMessage());
        if ("Connection refused: connect".equals(ce.getMessage())) {
          Debug.failQuick("FAILURE Syvario Http Server is not available");
        }
        closeConnection();        
        sIP = SyvarioProfile.getInstance().getNextIP();         
        iConnectAttempts++;
        // Example with two IPs: the first failure moves to IP two and retries, and the second
        // makes the count 2 and gives up.
        if (iConnectAttempts < SyvarioProfile.getInstance().getIPCount()) {
          continue;  
        }
        handleSystemError("HttpServer is down...");        
        SyvarioMessageHandler.reconnect();
        return null;
      } catch(Exception e) {
        handleError(e.getMessage());
        return sData;                
      } finally {
        // Runs after every attempt, closing the connection and calling the release listener, which
        // in HttpConnectionMan frees a slot.
        closeConnection();
        if(rcl != null) {
          rcl.release();
        }
      }
    } 
    return sData;
  }
     

    
    /**
     * Reads exactly length bytes in chunks of at most 4096. For 10000 that is 4096, 4096 and 1808
     * when each read fills its request, and a stream that ends early throws EOFException.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int remaining = length;
      while (remaining > 0) {
        int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
        if (n < 0) {
          throw new EOFException();
        }
        out.write(buffer, 0, n);
        remaining -= n;
      }
      return out.toByteArray();
    }

    protected void closeConnection() {
      if(in != null) {
        try {
          in.close();
        } catch (IOException ioe) {}
      }

      if(hc != null) {
        hc.disconnect();
        hc = null;
      }
    }

  
  
  /**
   * Keeps only the part before the first ';', so "ID=abc; Path=/" is stored as "ID=abc". A
   * response without Set-Cookie leaves the saved cookie unchanged.
   */
  public static void setSessionCookie(HttpURLConnection hc) throws IOException {
    String cookie = hc.getHeaderField("Set-Cookie");
    
    if (cookie != null) {
      int semicolon = cookie.indexOf(';');
      setSessionCookie(semicolon >= 0 ? cookie.substring(0, semicolon) : cookie);
      Log.log(4,"sSessionIDCookie " + getSessionCookie());
    }
  }
  
  private static synchronized void setSessionCookie(String sNewSessionID) {
    sSessionIDCookie = sNewSessionID;
  }
  
  public static synchronized String getSessionCookie() {
    return sSessionIDCookie;
  }
 
  public void handleError(String sMessage) {
    if(sMessage == null) {return;}
    if(wsl != null) {        
      wsl.processError(iAction, sMessage);
    }
  }
  
  public void handleData(String sData) {            
    if(wsl != null) {
      wsl.processHttpData(iAction, sData);
    }      
  }
  
 
  // Right away mark the syvario items to be disconnected.       
  public static void handleSystemError(String sMessage) {
    // Clears the static connected flag and moves the shared profile to lost connection with this
    // message.
    HttpConnect.isConnected = false;
    SyvarioProfile.getInstance().changeState(SyvarioProfile.ConnectionState.csLostConnection, sMessage);
  }
  
  private void logMessage(Thread t,String sMessage) {
    Util.logMessage("HttpConnect","[" + t.getName() + "] " + sMessage);
  }
   
  public static HttpArguments createHttpArguments(String sURL,CodeElementList celParameters) {
    return new HttpArguments(sURL,celParameters);
  }
  
  
  
  /**
   * A null parameter list is replaced by an empty one, so getArgument always has a list to read.
   */
  public static class HttpArguments {
    
    String sURL;
    CodeElementList celParameters;
    
    public HttpArguments(String sURL,CodeElementList celParameter) {
      this.sURL = sURL;
      this.celParameters = celParameter;
      if (celParameter == null) {
        this.celParameters = new CodeElementList();
      }
    }
    
    public CodeElement getArgument(int i) {
      return celParameters.elementAt(i);
    }
    
  }
  
  public interface WebServiceListener {
    public void processHttpData(int iAction,String sData);
    public void processError(int iAction,String sError);
  }
  
  public interface ReleaseConnectionListener {
    public void release();
  }
   
  /**
   * Builds the per-request auth headers. The nonce comes from the instance's SecureRandom, and the
   * timestamp is fixed when this object is created.
   */
  private class Authenticate {

    String sNonce;
    String sTimestamp = new Date(System.currentTimeMillis()).toString();
    String sUserName;
    String sFormAction;
    
    Authenticate(String sFormAction) {
      
      sNonce = String.valueOf(r.nextLong());
      sUserName = SyvarioProfile.getInstance().getUserID();                  
      this.sFormAction = sFormAction;
    }

    String getAuthHeader() {
      return SyvarioProfile.getInstance().getAuthenticationInfo(sFormAction,sNonce,sTimestamp);
    }

    /**
     * Adds nothing when the profile needs no authentication or when getAuthHeader gives a value
     * that Util.isNull rejects. Otherwise the header, user, nonce and timestamp are sent together.
     */
    void populate(HttpURLConnection hc) throws IOException {
      if (!SyvarioProfile.getInstance().isAuthRequired(
            )) {return;}
      String sAuthHeader = getAuthHeader();
      if(Util.isNull(sAuthHeader)) {return;}
      hc.setRequestProperty("Authorization", sAuthHeader);
      hc.setRequestProperty("user", sUserName);
      hc.setRequestProperty("nonce", sNonce);
      hc.setRequestProperty("authdatetime", sTimestamp);
    }
  }
}
