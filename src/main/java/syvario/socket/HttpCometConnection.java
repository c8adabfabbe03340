/*
 * Keeps one long-lived POST connection to the comet service open on a background thread and passes
 * each pushed event to Ab.getBadge().serverPushRx. connect stops any previous listener and starts
 * a new HttpListener, and stop ends it. The listener inflates each chunk it reads from the stream
 * and parses it into a Hashtable with XmlParse. On an I/O failure it moves through the profile's
 * IP list; otherwise it marks the connection lost and waits ten seconds before reconnecting.
 * Stopping works through a synchronized flag that the worker loops check.
 */
package syvario.socket;

import ab.Ab;
import ab.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import syvario.beans.CodeElementList;
import syvario.common.Util;
import syvario.common.SyvarioProfile;
import syvario.common.XmlParse;
import syvario.message.MessageSignal;

public class HttpCometConnection {
    
    private HttpListener ltResponseListener;    
    
    private HttpURLBuilder hub = HttpURLBuilder.createHttpURLBuilder();
    
    /**
     * Already ends in '?' because run passes an empty action, so createHttpURL adds no formAction
     * or parameters of its own.
     */
    public static String sBaseURL = "/console/CometService?";
    
    public void stop() {
      if (ltResponseListener!=null) {
        ltResponseListener.stopThread();
        ltResponseListener = null;
        logMessage(Thread.currentThread(),"Stopped response listener");
      }
    }
    
    
    private void logMessage(Thread t,String sMessage) {          
          Log.log(3,"HttpCometConnection", "[" + t.getName() + "] " + sMessage);
    }
    
    
    /**
     * The old listener is told to stop and replaced at once; its thread can still finish its
     * current pass, but only the new one is referenced afterwards.
     */
    public void connect(CodeElementList celParameters) {
       Log.log(4,"HttpCometConnection","Stop()");
      stop();
      Log.log(4,"HttpCometConnection","Connect()");
      
      ltResponseListener = new HttpListener(celParameters);
      ltResponseListener.start();
    }
    
   
    
    /**
     * Shared base for push threads: it holds the connection, its streams and the stop flag that
     * stopThread and closeConnection act on.
     */
    private abstract class HttpConnectionThread extends Thread {
      
      
      protected boolean bStop = false;
      protected String sURL;
      protected HttpURLConnection hc;
      protected DataInputStream is;
      protected OutputStream os;
      protected CodeElementList celParameters;
      protected KXmlParser parser;
      protected String sIP;

     
      
      HttpConnectionThread(CodeElementList celParameters) {
        this.celParameters = celParameters;
        parser = new KXmlParser();      
      }
      
      abstract public void send(MessageSignal ms);
      
      
      
      
      /**
       * The flag is set under the thread's lock, and the streams are closed from a new thread so
       * the caller does not wait on closing I/O.
       */
      protected synchronized void stopThread() {
          bStop = true;
          new Thread(new Runnable() {
            public void run() {
              closeConnection();
            }
          }).start();
        }
        
        protected synchronized boolean isStopped() {
          return bStop;
      }
      
      
      
      
     
      public class RetryImmediateException extends Exception {      
        public RetryImmediateException(String sMessage) {
          super(sMessage);          
        }
      }
      public class RetryException extends Exception {      
        public RetryException(String sMessage) {
          super(sMessage);          
        }
      }
      
      protected void closeConnection() {
        logMessage(Thread.currentThread(),"Closing Connection");
        
        if(is != null) {
           try {
             is.close();
           } catch (IOException ioe) {}
        }
 
        if(os != null) {
          try {
            os.close();
          } catch (IOException ioe) {}
        }

        if(hc != null) {
          hc.disconnect();
          hc = null;
        }              
    }
      
    }
    
   
    
    
    
    class HttpListener extends HttpConnectionThread {

      /**
       * Counts consecutive IP failovers in connectNextIP and returns to zero once every IP has
       * been tried.
       */
      int iConnectAttempts;
     
      HttpListener(CodeElementList celParameters) {
        super(celParameters);
      }
      
     
      public void send(MessageSignal msTemp) {}
      
      @Override
      public void run() {
    	  // The IP is read once here, and later passes get a new IP only through connectNextIP.
    	  // With no current IP the thread ends without connecting.
    	  sIP = SyvarioProfile.getInstance().getCurrentIP();
          if (Util.isNull(sIP)) {
            return;
          }
        while(!isStopped()) {
          try {
            
            sURL = hub.createHttpURL(sIP, sBaseURL, "", celParameters);
            logMessage(Thread.currentThread(),
                       "Creating a push connection: " + sURL);
            
            hc = HttpHelper.open(sURL,0,HttpConnect.htTimeout);            
            hc.setRequestMethod("POST");            
            hc.setRequestProperty("Connection","Keep-Alive");
            hc.setRequestProperty("User-Agent","Syvario Smartphone");
            hc.setRequestProperty("Content-Type",
                                  "application/x-www-form-urlencoded");
                                   
            // Any status other than 200 becomes an IOException, so it takes the IP failover path
            // below.
            int iResponse = hc.getResponseCode();
            if(iResponse != HttpURLConnection.HTTP_OK) {
              throw new IOException("HTTP response code: " + iResponse);
            } 
            logMessage(Thread.currentThread(),"- Opening inputStream ");
                                       
            InputStream input = hc.getInputStream();
            is = new DataInputStream(input);
            // Reads pushed events for as long as the connection lasts. Each chunk is inflated,
            // parsed to a Hashtable and handed to the badge, and a read or parse failure leaves
            // this loop through the catches below.
            while (!isStopped()) {
            byte[] byInflated = Util.streamToInflatedBytes(is);
            String sInflated = new String(byInflated);
            Hashtable hEvent = new XmlParse().parseEvent(sInflated);
            Log.log(4,"Comet data rx: " + sInflated);
            Log.log(4,"Comet data rx: " + hEvent);
            
            Ab.getBadge().serverPushRx(hEvent);
            }
            
          } catch(XmlPullParserException xe) {
            logMessage(Thread.currentThread(),"XML event parse error- (Code related issue) " + 
                       xe.getMessage());
            xe.printStackTrace();       
            closeConnection();
          } 
            
          catch(IOException ioe) {
            logMessage(Thread.currentThread()," [" + sIP + "] " + ioe.getClass().getName() + ": " +
                       ioe.getMessage());            
            logMessage(Thread.currentThread(),"IO Stream closed connection terminated on server");
            closeConnection();
            // Tries the next IP after a short pause while untried IPs remain; once all of them
            // have failed, control falls through to the lost-connection wait.
            if(connectNextIP()) {
              
              Util.sleepFor(300);
              continue;
            }
          } catch (RetryImmediateException e) {
            logMessage(Thread.currentThread(),e.getMessage());
            closeConnection();
            continue;
          } catch (RetryException e) {
            logMessage(Thread.currentThread(),e.getMessage());
            closeConnection();
            SyvarioProfile.getInstance().changeState(SyvarioProfile.ConnectionState.csLostConnection,"");
            Util.sleepFor(10 * 1000);
          } catch(Exception e) {

            logMessage(Thread.currentThread(),e.getMessage());               
            closeConnection();
          }
          
          // Reached after a stop, a parse error, an exhausted IP list or another failure. It marks
          // the profile as lost and waits ten seconds before the stop flag is checked again.
          SyvarioProfile.getInstance().changeState(SyvarioProfile.ConnectionState.csLostConnection,"");
          Util.sleepFor(10 * 1000);
        }
      }
      
      
      /**
       * Moves the profile to its next IP and reports whether another try is allowed. With three
       * IPs, attempts 1 and 2 return true, and attempt 3 resets the count to 0 and returns false.
       */
      private boolean connectNextIP() {           
         sIP = SyvarioProfile.getInstance().getNextIP();                  
         iConnectAttempts++;
         if (iConnectAttempts < SyvarioProfile.getInstance().getIPCount()) {
           return true;
         }   
         iConnectAttempts = 0;
         return false;
      }
      
      
      /**
       * Turns control signals into exceptions: code 12 with subtype 0 becomes an IOException, 18 a
       * RetryImmediateException, and 21 sets the profile to not connected and throws
       * RetryException. Other codes pass through, and a null signal throws a plain Exception.
       */
      private void handleSpecialCases(MessageSignal ms) throws Exception{
        if (ms == null) {throw new Exception("Unexpected Data send from server");}
        switch (ms.getCode()) {
        case 12 : {
          if (ms.getSubtype() == 0) { // General message error
          throw new IOException("Received Server Error:" + ms.toXML());
          }          
        } break;
        case 18 : {
          throw new RetryImmediateException("Server is going to close due to inactivity");
        }
        case 21: {
          // Put the app in a state where it retries to register with the server
          SyvarioProfile.getInstance().setConnectionState(SyvarioProfile.ConnectionState.csNotConnected, "Connecting...");                   
          
          throw new RetryException("Trying to register with server");
        }
        default: break;
        }        
      }
      
      
      /**
       * Walks parser events until an END_TAG ends the loop and returns early at END_DOCUMENT. Each
       * complete event element is checked by handleSpecialCases and then dispatched on its own
       * thread.
       */
      protected void readXMLData() throws XmlPullParserException, IOException, Exception {             
        logMessage(Thread.currentThread(),"Reading XML Data");
        
        MessageSignal ms = null;
        for(int iType = parser.getEventType(); iType != XmlPullParser.END_TAG;
            iType = parser.next()) {
            
          //====EMPTY SERVER RESPONSE=========
          if(iType == XmlPullParser.END_DOCUMENT) {
            return;
          }
           
          if(iType == XmlPullParser.START_TAG &&
             parser.getName().equals("event")) {
            ms = MessageSignal.readXML(parser);            
          }
          
          // The type is read again after a possible readXML call, so the closing event tag is seen
          // where the parser now stands.
          iType = parser.getEventType();
          if(iType == XmlPullParser.END_TAG &&
             parser.getName().equals("event")) {
                            
            //Dispatch the parsed Message
            logMessage(Thread.currentThread()," Done Reading event - " + ms.getName());
            
            handleSpecialCases(ms);            
            
            // The handler runs on a new thread so this reader does not wait on it.
            final MessageSignal msDispatch = ms;
            new Thread(new Runnable() {
              public void run() {
                msDispatch.dispatch();
              }
            }).start();
          }
        }
      }
      
    }
    

}
