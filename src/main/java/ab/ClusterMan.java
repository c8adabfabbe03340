/*
 * Keeps track of which of one or two configured servers is current, and switches between them in
 * turn. start reads the server addresses from Arguments, records how many there are, hashes their
 * joined host strings and selects the first one. setNextServerIPAddr moves round-robin to the next
 * server and selects it. start has to run before the other methods, because they rely on the
 * fields it fills.
 */
package ab;

import java.net.InetAddress;

//################################################################################################

public class ClusterMan implements Constants
{
    Arguments       arguments;
    Badge           badge;
    /**
     * Hash of sServerNames, so it changes whenever the server list changes.
     */
    int             iHash;
    /**
     * One host address, or two joined by a comma.
     */
    String          sServerNames;
    InetAddress     inaMaster;
    int             nServers;
    int             iServer;                                            // always points to current server
                                                                        // 0 is the primary when using more than one server
//========================================================================================
    ClusterMan (Badge badge)
    {
        this.badge = badge;

    } // Constructor

//========================================================================================
    void start ()
    {
        arguments = Arguments.get ();

        if (arguments.getServerIPAddress2 () == null)
            startOneServer ();
        else
            startTwoServers ();

        iHash = Util.getStringHash (sServerNames);

        setCurrentServer ();

    } // start

//========================================================================================
    int getServerNamesHash ()
    {
        return iHash;

    } // getServerNamesHash

//========================================================================================
    InetAddress getServerIPAddress ()
    {
        return inaMaster;

    } // getServerIPAddress

//========================================================================================
    void setNextServerIPAddr ()
    {
        // With two servers the index goes 0, 1, 0; with one it stays 0. Before start, nServers is
        // 0 and the modulo throws ArithmeticException.
        iServer = ++iServer % nServers;

        setCurrentServer ();

    } // setNextServerIPAddr

//========================================================================================
    private void startOneServer ()
    {
        sServerNames = arguments.getServerIPAddress ().getHostAddress ();
        nServers = 1;

    } // startOneServer

//========================================================================================
    private void startTwoServers ()
    {
        sServerNames = arguments.getServerIPAddress ().getHostAddress () + "," +
                       arguments.getServerIPAddress2 ().getHostAddress ();
        nServers = 2;

    } // startTwoServers

//================================================================================================
    private void setCurrentServer ()
    {
        // Index 0 picks the first address, and any other index picks the second.
        if (iServer == 0) inaMaster = arguments.getServerIPAddress ();
        else inaMaster = arguments.getServerIPAddress2 ();
        Log.log (3, badge, "Current Server is " + inaMaster.getHostAddress());

    } // setCurrentServer

} // class ClusterMan
