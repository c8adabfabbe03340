/*
 * Sends the application's server requests. Each method packs its parameters as CodeElement
 * key/value pairs in a fresh CodeElementList and passes them to HttpConnect with one of its URL
 * constants. Blocking calls wait in getHttpResponse and parse a reply starting with "<event>"
 * through XmlParse.parseEvent into a Hashtable, returning null otherwise. The boolean calls reduce
 * the reply to a success flag through checkResponse. Non-blocking calls either start an
 * HttpConnect with a listener or go through HttpConnectionMan. One lazily created instance is
 * shared, and its synchronized methods run one request at a time.
 */
package syvario.common;

import ab.Log;

import java.io.IOException;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import syvario.beans.CodeElement;
import syvario.beans.CodeElementList;
import syvario.message.MessageSignal;
import syvario.socket.HttpConnect;
import syvario.socket.HttpConnectionMan;

public class ApplicationBean  {
    /**
     * The lazy singleton; getInstance is synchronized, so threads share one instance.
     */
    private static ApplicationBean instance = null;
    /**
     * Single listener slot: adding replaces any previous listener rather than keeping several.
     */
    private AddContactListener acl;


    public interface AddContactListener {
        public void onContactAdded(String sResponse, String sContactID);
    }
    
    /**
     * Synchronized on the class, so two first callers cannot create two instances.
     */
    public static synchronized ApplicationBean getInstance() {
        if(instance == null) {
            instance = new ApplicationBean();
        }
        return instance;
    }

    public synchronized void addNewContactAddedListener(AddContactListener aclInput) {
        acl = aclInput;
    }

    /**
     * Clears the slot. A handler that already read the old reference may still call it once.
     */
    public synchronized void removeNewContactAddedListener() {
        acl = null;
    }

    public synchronized void addContact(CodeElement ceEntity)  {
        CodeElementList cel = new CodeElementList  ();
        // The key goes in the code slot and the value in the name slot, so the contact's code is
        // sent as contactid and its name as contactname.
        cel.addCodeElement(new CodeElement  ("contactid", ceEntity.getCode()));
        cel.addCodeElement(new CodeElement  ("contactname", ceEntity.getName()));
        // The handler gets the added contact's code as its id.
        HttpConnect ht = new HttpConnect(HttpConnect.urlAddToContacts, cel, new AddContactHandler(ceEntity.getCode()));
        // Returns before the server replies. The reply reaches the registered AddContactListener,
        // if any, and errors are dropped.
        ht.start();
    }

    /**
     * Get the complete list of buddies
     * @return  Hashtable loaded with values read off the response from server.
     */
    public synchronized Hashtable getBuddies() {
        String sData = null;
        CodeElementList cel = new CodeElementList();
        HttpConnect ht = new HttpConnect(HttpConnect.urlGetBuddies, cel, null);
        // Blocks while holding the instance lock, so other synchronized requests wait for this
        // reply.
        sData = ht.getHttpResponse();
        logVerbose("getBuddies: "+sData);
        // Only a reply starting exactly with "<event>" is parsed. Leading whitespace or any other
        // reply makes the caller get null.
        if(sData.startsWith("<event>")) {
            return (new XmlParse ()).parseEvent(sData);
        }
        return null;

    }
    
    /**
     * Make an HTTP request to Ping and return updated values from server for
     * the user's info.
     * @return  Hashtable loaded with values read off the response from server.
     */
    public synchronized Hashtable httpPing() {
        String sData = null;
        // Ping carries no parameters, only an empty list.
        HttpConnect ht = new HttpConnect(HttpConnect.urlPing, new CodeElementList (), null);
        sData = ht.getHttpResponse();
        logVerbose("http ping: " + sData);
        if(sData.startsWith("<event>")) {
            return (new XmlParse ()).parseEvent(sData);
        }
        return null;

    }

    public synchronized Hashtable sharedConfig() {
        String sData = null;
        CodeElementList cel = new CodeElementList();
        HttpConnect ht = new HttpConnect(HttpConnect.urlSharedConfig, cel, null);
        sData = ht.getHttpResponse();
        logVerbose(sData);
        if(sData.startsWith("<event>")) {
            return (new XmlParse ()).parseEvent(sData);
        }
        return null;

    }

    public synchronized Hashtable manualBYODConfig() {
        String sData = null;
        CodeElementList cel = new CodeElementList();
        HttpConnect ht = new HttpConnect(HttpConnect.urlManualBYODConfig, cel, null);
        sData = ht.getHttpResponse();
        logVerbose(sData);
        if(sData.startsWith("<event>")) {
            return (new XmlParse ()).parseEvent(sData);
        }
        return null;

    }

     public synchronized Hashtable search(String sSearch) {
        String sData = null;
        /* input values */
        CodeElementList cel = new CodeElementList();
        // The search text is sent unchanged under the key searchstring.
        cel.addCodeElement(new CodeElement ("searchstring", sSearch));
        HttpConnect ht = new HttpConnect(HttpConnect.urlGetUsersGroupsABEPhoneNo,cel,null);
        sData = ht.getHttpResponse();
        logVerbose(sData);
        if(sData.startsWith("<event>")) {
            return (new XmlParse ()).parseEvent(sData);
        }
        return null;
    }

    /**
     * Add a contact using http
     * @param sContactId id of the contact to add.
     * @return hashtable loaded with values read off of the response
     * from server.
     */
    public synchronized Hashtable addToContacts(String sContactId) {
        // Blocking counterpart of addContact. It sends only contactid and returns the parsed event
        // instead of notifying a listener.
        String sData = null;

        /* input values */
        CodeElementList cel = new CodeElementList();
        cel.addCodeElement(new CodeElement("contactid", sContactId));
        HttpConnect ht = new HttpConnect(HttpConnect.urlAddToContacts,cel,null);
        sData = ht.getHttpResponse();
        logVerbose(sData);
        if(sData.startsWith("<event>")) {
            return (new XmlParse ()).parseEvent(sData);
        }
        return null;
    }

    public synchronized Hashtable deleteContact(String sContactId) {
        String sData = null;

        /* input values */
        CodeElementList cel = new CodeElementList();
        // Same request shape as addToContacts, sent to the delete URL.
        cel.addCodeElement(new CodeElement("contactid", sContactId));
        HttpConnect ht = new HttpConnect(HttpConnect.urlDeleteContact,cel,null);
        sData = ht.getHttpResponse();
        logVerbose(sData);
        if(sData.startsWith("<event>")) {
            return (new XmlParse ()).parseEvent(sData);
        }
        return null;
    }

    /**
     * Send message using http
     * @param sUserId user id of the recipient.
     * @param sMessage text message.
     * @return hashtable loaded with values read off of the response
     * from server.
     */
    public synchronized Hashtable sendMessage(String sUserId, String sMessage) {
        // Unlike sendMessageRequest, this returns the parsed event table rather than a success
        // flag and makes no isReady check.
        String sData = null;

        /* input values */
        CodeElementList cel = new CodeElementList();
        cel.addCodeElement(new CodeElement ("recipient", sUserId));
        cel.addCodeElement(new CodeElement ("message", sMessage));
        HttpConnect ht = new HttpConnect(HttpConnect.urlSendMessage,cel,null);
        sData = ht.getHttpResponse();
        logVerbose(sData);
        if(sData.startsWith("<event>")) {
            return (new XmlParse ()).parseEvent(sData);
        }
        return null;
    }


    /*****************************************************************
    * validateLogin
    *      send the login credentials to the server.
    * @param String sUserName - username
    * @param String sPassword - clear text of the password
    * @return Hashtable loaded with values read off the response from server.
   *****************************************************************/
    public synchronized Hashtable validateLogin(String sUserName, String sPassword) {
        String sData;
        Hashtable h;

		/* input values */
		CodeElementList cel = new CodeElementList  ();
		cel.addCodeElement(new CodeElement  ("loginname",sUserName));
		cel.addCodeElement(new CodeElement  ("password",sPassword));
		HttpConnect ht = new HttpConnect(HttpConnect.urlValidateLogin,cel,null);
		sData = ht.getHttpResponse();
		logVerbose("validateLogin: "+sData);
		// An "<event>" reply is returned as parsed. Any other reply is read as a single login row,
		// whose version and userid are logged at level 3.
		if(sData.startsWith("<event>")) {
		    h = (new XmlParse ()).parseEvent(sData);
		}
		else {
            h = (new XmlParse ()).parseSingleRow(sData, "login");
            log ("validateLogin: Server Version " 
                        + h.get("version")
                        + ", userid "
                        + h.get("userid"));
        }
        
        return h;
    }


    /*
     * Assume that the recipient is singular for sending out the message.
     */
    public synchronized boolean sendMessageRequest(String sRecipient, String sMessage, StringBuffer sbErrorMessage) {
        String sResponse = null;

        /* input values */
        CodeElementList cel = new CodeElementList();
        cel.addCodeElement(new CodeElement ("recipient", sRecipient));
        cel.addCodeElement(new CodeElement ("message", sMessage));
        // The readiness check comes before any network call. When it fails, the reason goes into
        // sbErrorMessage and false is returned.
        if(!HttpConnect.isReady()) {
            sbErrorMessage.append("Not ready for requests");
            return false;
        }
        HttpConnect ht = new HttpConnect(HttpConnect.urlSendMessage,cel,null);
        sResponse = ht.getHttpResponse();
        // True only when the status parsed from the reply reports success.
        return checkResponse(sResponse, sbErrorMessage);
    }

    /**
     *
     * @param iSeqNo message identifier
     * @param sResponse response text
     * @param sbErrorMessage receives the error message on failure
     * @return true if the server reported success
     */
    public boolean sendMessageResponse(int iSeqNo, String sResponse, StringBuffer sbErrorMessage) {
        // Not synchronized, unlike sendMessageRequest, so it does not wait for another request
        // that holds the instance lock.
        if(!HttpConnect.isReady()) {
            sbErrorMessage.append("Not ready for requests");
            return false;
        }
        CodeElementList cel = new CodeElementList();
        cel.addCodeElement( new CodeElement("seqno", String.valueOf(iSeqNo)));
        cel.addCodeElement( new CodeElement("response", sResponse));
        HttpConnect ht = new HttpConnect(HttpConnect.urlSendMessageResponse, cel, null);
        // The parameter sResponse is reused to hold the server's reply once the request has been
        // built from it.
        sResponse = ht.getHttpResponse();
        return checkResponse(sResponse, sbErrorMessage);
    }

    /**
     * Returns false on three paths: getOperationStatus throws, returns null, or reports failure.
     * Only the last appends the server's message, so a caller can get false with an empty buffer.
     */
    public boolean checkResponse (String sResponse, StringBuffer sbErrorMessage) {
        MessageSignal.OperationStatusSignal oss;
        try {
            oss = HttpConnect.getOperationStatus(sResponse);
        } catch(Exception ex) {
            return false;
        }
        if(oss == null) {
            return false;
        }

        if(oss.isSuccess()) {
            return true;
        }

        sbErrorMessage.append(oss.getErrorMessage());
        return false;

    }

    public void sendPing() {
        // The request passes null parameters and a handler that ignores both data and errors.
        HttpConnect ht = new HttpConnect(HttpConnect.urlPing,
                                                                        null,
                                                                        new NoResponseExpectedHandler());
        ht.start();
    }
    
    /**
     * Captures the contact code when the request is made, so the listener learns which contact
     * each reply belongs to.
     */
    class AddContactHandler implements HttpConnect.WebServiceListener {
        String sSelectedCode;
        AddContactHandler(String sSelectedCode) {
            this.sSelectedCode = sSelectedCode;
        }                                    
        
        /**
         * iAction is ignored, and the raw reply text goes to the listener unparsed.
         */
        public void processHttpData(int iAction, String sData) {
            // Reads acl once without the lock, so a listener removed concurrently may still be
            // called once.
            AddContactListener aclNow = acl;
            if(aclNow != null) {
                aclNow.onContactAdded(sData, sSelectedCode);
            }
        }
        public void processError(int iAction, String sMessage) {
            /// noop
        }
                                            
    }

	/**
	 * Shared do-nothing listener for requests whose replies and failures are ignored.
	 */
	class NoResponseExpectedHandler implements HttpConnect.WebServiceListener {

		public void processHttpData(int iAction, String sData) {
			// expected no response
		}

		public void processError(int iAction, String sMessage) {
			// ignore error
		}

	}

   public synchronized void changeMessageStatusASyncRequest(final int iSeqNo,final int iStatus,final boolean bSet) {
  // Returns without sending when HttpConnect is not ready, and the caller gets no signal of it.
  if(!HttpConnect.isReady()){
            return;
        }
        /* input values */
        CodeElementList cel = new CodeElementList();
        cel.addCodeElement(new CodeElement ("seqno", String.valueOf(iSeqNo)));
        cel.addCodeElement(new CodeElement ("status", String.valueOf(iStatus)));
        // bSet is sent as the text "true" or "false".
        cel.addCodeElement(new CodeElement ("set", String.valueOf(bSet)));
        // Handed to the HttpConnectionMan singleton, and the method returns without waiting for
        // the reply.
        HttpConnectionMan.getInstance().executeHttp(HttpConnect.urlChangeMessageStatus, cel, new NoResponseExpectedHandler ());
	}

    /**
     * Unlike the non-blocking variant, this makes no isReady check before sending.
     */
    public synchronized boolean changeMessageStatusSyncRequest(int iSeqNo, int iStatus, boolean bSet, StringBuffer sbErrorMessage) {
        String sResponse = null;
        /* input values */
        CodeElementList cel = new CodeElementList();
        cel.addCodeElement(new CodeElement ("seqno", String.valueOf(iSeqNo)));
        cel.addCodeElement(new CodeElement ("status", String.valueOf(iStatus)));
        cel.addCodeElement(new CodeElement ("set", String.valueOf(bSet)));
        HttpConnect ht = new HttpConnect(HttpConnect.urlChangeMessageStatus, cel, null);
        sResponse = ht.getHttpResponse();
        return checkResponse(sResponse, sbErrorMessage);
    }

    public synchronized void changeMultiMessageStatusASyncRequest(final String[] ssSeqNo, final int iStatus, final boolean bSet) {
        /* input values */
        CodeElementList cel = new CodeElementList();

        // Each sequence number becomes its own seqno element, so {"4","9"} gives two seqno entries
        // followed by status and set. An empty array sends only status and set.
        for(int i = 0; i < ssSeqNo.length; i++) {
            cel.addCodeElement(new CodeElement ("seqno", ssSeqNo[i]));
        }
        cel.addCodeElement(new CodeElement ("status", String.valueOf(iStatus)));
        cel.addCodeElement(new CodeElement ("set", String.valueOf(bSet)));
        HttpConnectionMan.getInstance().executeHttp(HttpConnect.urlChangeMessageStatus, cel, new NoResponseExpectedHandler ());
    }

    // log at log level 3
    private void log(String sText) {
        Log.log (3, sText);
    }

    // log at log level 4
    private void logVerbose(String sText) {
        Log.log (4, sText);
    }

    // log at log level 5
    private void logFull(String sText) {
        Log.log (5, sText);
    }
    
    /**
     * Static holder for cluster status. getPrintString reports the three cached fields, while
     * getCurrentIP and getClusterList read the SYVARIO_SERVER_IP_ADDRESS environment variable
     * instead of them.
     */
    public static class SyvarioStatus {
        static String sClusterList = "";
        static String sCurrentIP = "";
        static boolean bVGWConnected = false;
        public static final String fnVStatus ="vstatus.xml";

        public synchronized static boolean isVGWConnected () {
        	// Prints the status summary to standard output on every call before returning the
        	// flag.
        	System.out.println(getPrintString());
            return bVGWConnected;
        }

        public synchronized static String getCurrentIP () {
            // Returns the environment value, not sCurrentIP, or null when the variable is not set.
            return System.getenv("SYVARIO_SERVER_IP_ADDRESS");
        }


        public synchronized static String getClusterList () {
        	// Reads the same variable as getCurrentIP, so both return the same value.
        	return System.getenv("SYVARIO_SERVER_IP_ADDRESS");
        }
        
        /**
         * Summary of the cluster status for logging.
         */
        public static String getPrintString() {
        	
        	return "SyvarioStatus-> ClusterList:" + sClusterList + "-- CurrentIP: " + sCurrentIP
        	+ "-- isVGWConnected: " + bVGWConnected;
      	}
        
        /**
         * @param parser Kxml parser loaded with partially consumed xml
         * @throws XmlPullParserException
         * @throws IOException
         */
        private static void populate(KXmlParser parser)
            throws XmlPullParserException, IOException {
            while(parser.getEventType() != XmlPullParser.END_TAG)
            {
                if(parser.getEventType() == XmlPullParser.END_DOCUMENT)
                {
                    return;
                } 
                else if(parser.getEventType() == XmlPullParser.START_TAG  && parser.getName().equals("config"))
                {
                    parser.require(XmlPullParser.START_TAG, null, "config");
                    String sName;
                    while((parser.nextTag() == XmlPullParser.START_TAG))
                    {
                        sName = parser.getName();
                        if(sName.equals("serverip")) {
                            sCurrentIP = parser.nextText();
                        }
                        else if(sName.equals("servernames")) {
                            sClusterList = parser.nextText();
                        }
                        else if(sName.equals("isconnected")) {
                            bVGWConnected = Util.getBoolean(parser.nextText(), false);
                        }
                        else
                            break;
                        
                        parser.require(XmlPullParser.END_TAG, null, sName);
                    }
                    parser.require(XmlPullParser.END_TAG, null, "config");
                   return;
                }
                else {
                    parser.nextTag();
                }
            }
        }

    }
}
