package ab;

import java.net.Inet4Address;
import java.net.InetAddress;

/** <p>This class contains basic network utility functions which
 * cannot be accomplished with java.net.InetAddress</p>
 *
 */
public class NetworkMan
{
    /**
     * <p>Converts a signed byte value to its equivalent unsigned int.</p>
     *
     * @param by
     *
     * @return the unsigned value
     */
    private static int toUnsigned(byte by)
    {
        return((by < 0) ? by + 256 : by);
    }

    /**
     * <p>Converts a signed int value to its equivalent unsigned long.</p>
     *
     * @param i
     *
     * @return the unsigned value
     */
    private static long toUnsigned(int i)
    {
        // For example -1 becomes 4294967295.
        return((i < 0) ? i + (1L << 32) : i);
    }

    /**
     * <p>Converts an unsigned int value to its equivalent signed byte.</p>
     *
     * @param i
     *
     * @return the signed byte
     */
    private static byte toByte(int i)
    {
        return((byte)((i > 127) ? i - 256 : i));
    }

    /**
     * <p>Increment an InetAddress by a given amount.</p>
     *
     * <p>A carry out of the highest byte is dropped.</p>
     *
     * @param ina the InetAddress to increment
     * @param c the amount of the increment
     *
     * @return the result of the addition, or <code>null</code> if no address could be made from it
     */
    public static InetAddress incInetAddr(InetAddress ina, int c)
    {
        InetAddress inaResult = null;
        byte        byaAddress[];
        int         i;

        byaAddress = ina.getAddress();
        for(i = byaAddress.length - 1; c > 0 && i >= 0; i--, c = c >> 8)
        {
            c += toUnsigned(byaAddress[ i ]);
            // A negative c never enters the loop, so the address is returned unchanged.
            byaAddress[ i ] = toByte(c % 256);
        }
        try
        {
            inaResult = InetAddress.getByAddress(byaAddress);
        }
        catch(Exception e)
        {
            Debug.fail(); // unexpected
        }
        return(inaResult);
    }

    /**
     * <p>Returns the int representation of an <code>InetAddr</code>.</p>
     *
     * <p><b>Restrictions</b> -- This method currently works ONLY for IP4 addresses (4 byte IP addresses).
     * For an Inet6Address it returns <code>0</code>.</p>
     *
     * @param ina the address to convert.
     *
     * @return an int representation of the address.
     */
    public static int getIPAddr(InetAddress ina)
    {
        if(ina instanceof Inet4Address)
        {
            byte[] by = ina.getAddress();

            Debug.assertx(by.length == 4);
            // Bytes are made unsigned before shifting; the top byte may still make the int
            // negative, e.g. 192.x.x.x.
            return((toUnsigned(by[ 0 ]) << 24) | (toUnsigned(by[ 1 ]) << 16) |
                   (toUnsigned(by[ 2 ]) << 8) | toUnsigned(by[ 3 ]));
        }
        else
        {
            // IPv6 addresses all map to 0, so they cannot be told apart.
            return(0);
        }
    }
}
