/*
 * Sends and receives signals as UDP datagrams. The constructor binds one socket to the receive
 * port on the badge's configured address. sendSignal serializes a Signal and sends it to the send
 * port of a given host. run loops over incoming datagrams, has the subclass's readSignal decode
 * each one, checks for leftover bytes, and posts the result. Calling close() makes the blocked
 * receive throw, and run then returns quietly.
 */
package ab;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public abstract class UDPSignalStream extends SignalStream implements Constants
    {
    /**
     * Receive buffer size in bytes; DatagramSocket.receive drops whatever part of a longer
     * datagram does not fit.
     */
    static final int nMaxSignalStream = 464;
    static final int cSignalTxPort = 5002;

    private int iSendPort;
    private int iReceivePort;
    private DatagramSocket so;

    public UDPSignalStream(String sThread, Badge b, int iSendPort, int iReceivePort)
	{
	super(sThread, b);
	this.iSendPort = iSendPort;
	this.iReceivePort = iReceivePort;
	try
	    {		
	    // If binding fails the error is logged and Debug.fail is called; the socket field is then
	    // never assigned.
	    so = new DatagramSocket(iReceivePort, 
				    b.getBadgeConfig().getInetAddr());
	    }
	catch(Exception e)
	    {
	    Log.log(3, "Can't construct datagram socket for " + 
		    b.getBadgeConfig().getInetAddr() + ":" + iReceivePort);
	    Log.log(3, "Exception thrown: " + e);
	    Debug.fail();
	    }
	}

    public void close()
	{
	so.close();
	}

    public void sendSignal(Signal si, InetAddress ina)
	{
	try
	    {
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    DataOutputStream os = new DataOutputStream(bos);
            si.write(os);
	    byte bySignal[] = bos.toByteArray();
	    if (Log.isLogLevelPrinted(5))
                Log.log(5, b, "TX: " + Util.toHexFromByteArray(bySignal, bySignal.length));
	    // The destination port is always iSendPort, never the port this stream listens on.
	    so.send(new DatagramPacket(bySignal, bySignal.length, ina, iSendPort));
	    }
	catch(IOException e)
	    {
	    // Send errors are reported through postFailed instead of being thrown to the caller.
	    postFailed(e);
	    }
	}
	
    public void run()
	{
	byte byRx[] = null;
	DatagramPacket dpRx = null;
	try
	    {
	    byRx = new byte[nMaxSignalStream];
	    while(true)
		{
		// The buffer is reused, but the packet is rebuilt each time because receive shrinks a
		// packet's length to the last datagram's size.
		dpRx = new DatagramPacket(byRx, nMaxSignalStream);
		so.receive(dpRx);
                if (Log.isLogLevelPrinted(5))
                    Log.log(5, b, "RX: " + Util.toHexFromByteArray(byRx, dpRx.getLength()));
                // The stream is limited to the received length, so readSignal cannot read stale
                // bytes left by an earlier, longer datagram.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(byRx, 0, dpRx.getLength()));
		try 
		    {
		    // A null result means the subclass skipped the datagram, so nothing is checked or
		    // posted.
		    Signal s = readSignal(dis, dpRx.getAddress());
		    if (null != s)
			{
			validateCheckSum(dis, byRx, dpRx.getLength());
			postSignal(s);
			}
		    } catch(Exception e)
			{
			// A bad datagram is only logged, and the loop goes on to the next one.
			Log.log(3, b, "Corrupt signal exception: " + e
				+ " - data: " + Util.toHexFromByteArray(byRx, dpRx.getLength()) + "\n");
			e.printStackTrace();
			}
		}
	    }
	catch(Exception e)
	    {	
            // A socket its owner has closed ends the loop without failing; any other receive error
            // closes the socket and calls Debug.fail.
            if(so != null && so.isClosed())
                return;				// closed by its owner
            if(so != null)
                so.close();
	    Debug.fail(e);
	    }
	}

    protected abstract Signal readSignal(DataInputStream dis, InetAddress ina) throws IOException;

    private void validateCheckSum(DataInputStream dis, byte[] by, int nBytes) throws IOException
	{
	// Only the count of unread bytes is checked: zero or one leftover byte passes silently. Two or
	// more are logged, for example 2 left when readSignal consumes 8 of 10 bytes.
	if (dis.available() == 0)
	    return;

	if (dis.available() > 1)
	    {
	    Log.log(3, b, "Excess bytes at end of signal - data: " + Util.toHexFromByteArray(by, nBytes) + "\n");
	    return;
	    }
	}

    public String toString()
	{ return "UDPSignalStream. Send Port: " + iSendPort + " Receive Port: " + iReceivePort; }
    }
