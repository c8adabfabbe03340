package ab;

import java.util.Hashtable;

import syvario.common.ApplicationBean;
import syvario.common.SyvarioProfile;

/** This class is the driver for the HTTP API test
 */
public class HttpClient implements Constants
{
    ApplicationBean appBean;

	/**
	 * Logs in when in HTTP mode, then performs the HTTP API calls of the command file
	 * over and over, waiting between calls.
	 * 
	 * @param a arguments, needed for: server address, mode, user, password and http wait time
	 * @param cfh the commands to perform
	 */
	public void go(Arguments a, CmdFileHttp cfh)
    {
        try
        {
		    int n = 0;
            long msWait = a.getHttpWaitMillis();
            int nCmds = cfh.getNumberCmds();
            appBean = ApplicationBean.getInstance();
            // The profile is keyed by the server's numeric address, not its host name.
            SyvarioProfile.init(a.getServerIPAddress().getHostAddress());

            // Only mode 4 logs in; other modes call the API without a session.
            if(a.getMode() == 4)
            {
                log("-http user " + a.getUser());
                @SuppressWarnings("unchecked")
                Hashtable hValues = appBean.validateLogin(a.getUser(), a.getPassword());
                logVerbose("hValues " + hValues);
                // An empty answer means an HTTP server replied without Syvario data behind it.
                if(hValues.size() == 0)
                    Debug.failQuick("FAILURE: Http Server available, but not Syvario Server");
                // An eventid in the login reply signals an error; its message is in the
                // operationstatus table.
                if(hValues.get("eventid") != null)
                {
                    @SuppressWarnings("unchecked")
		            Hashtable<String,String> htPS = (Hashtable<String,String>)hValues.get("operationstatus");
                    String sError = htPS.get("errormessage");
                    Debug.failQuick("FAILURE: validateLogin -- " + sError);
                }
                log("-http test userid " + hValues.get("userid"));
                SyvarioProfile.getInstance().changeState(
                                                                            (String)hValues.get("userid"),
                                                                            a.getUser(),
                                                                            (String)hValues.get("encpassword"),
                                                                            "", "", "",
                                                                            true
                                                                            );
            }
            // Loops forever; the run ends only through an exception, which calls failQuick.
            for(;;)
            {
                log("**** -http repeat # " + n++ + " ****");
                for(int i=0; i < nCmds; i++)
                {
                    // An unknown command returns null, which is skipped without a message.
                    Hashtable ht = doHttpCmd(cfh.get(i));
                    if(ht != null)
                    {
                        @SuppressWarnings("unchecked")
		                Hashtable<String,String> htPS = (Hashtable<String,String>)ht.get("operationstatus");
                        // Each reply is assumed to carry an operationstatus table; without one
                        // this throws and the run ends.
                        String sError = htPS.get("errormessage");
                        log("==>> " + sError);
                    }
                    // The wait comes after every command, including the last one of a repeat.
                    Thread.sleep(msWait);
                }
            }
        }
        catch(Exception e)
        {
            Debug.failQuick("PROBLEM: " + e);
        }
    }

	/**
	 * Execute the HTTP API call based on the current command
	 * 
     * @param ch -- the command to perform
	 * @return the data fields of the returned xml entry, or null for an unknown command
     *
	 */
    Hashtable doHttpCmd(CmdHttp ch) throws Exception
    {
        String sCmd = ch.getCmd();
        Hashtable htResult = null;
        log(ch.toString());

        if(sCmd.equals("getbuddies"))
            htResult = doGetBuddies(ch);
        else if(sCmd.equals("search"))
            htResult = doGetUsersGroupsABEPhoneNo(ch);
        else if(sCmd.equals("manualbyodconfig"))
            htResult = doManualBYODConfig(ch);
        else if(sCmd.equals("sharedconfig"))
            htResult = doSharedConfig(ch);
        else if(sCmd.equals("addbuddy"))
            htResult = doAddBuddy(ch);
        else if(sCmd.equals("deletebuddy"))
            htResult = doDeleteBuddy(ch);
        else if(sCmd.equals("sendtext") || sCmd.equals("sendmessage"))
            htResult = doSendText(ch);
        return(htResult);
    }

    private Hashtable doGetBuddies(CmdHttp ch)
    {
        return appBean.getBuddies();
    }

    private Hashtable doGetUsersGroupsABEPhoneNo(CmdHttp ch)
    {
        return appBean.search(ch.getParameter(0));
    }

    private Hashtable doManualBYODConfig(CmdHttp ch)
    {
        return appBean.manualBYODConfig();
    }

    private Hashtable doSharedConfig(CmdHttp ch)
    {
        return appBean.sharedConfig();
    }

    private Hashtable doAddBuddy(CmdHttp ch)
    {
        return appBean.addToContacts(ch.getParameter(0));
    }

    private Hashtable doDeleteBuddy(CmdHttp ch)
    {
        return appBean.deleteContact(ch.getParameter(0));
    }

    private Hashtable doSendText(CmdHttp ch)
    {
        return appBean.sendMessage(ch.getParameter(0), ch.getParameter(1));
    }

    private void log(String sText)
    {
        Log.log(3, sText);
    }

    private void logVerbose(String sText)
    {
        Log.log(4, sText);
    }

    private void logFull(String sText)
    {
        Log.log(5, sText);
    }
}
