package ab;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** <p>Abstraction of Mac Addresses to provide ease of use and functionality
 * that is not inherent to the byte[] data type
 */
public class MACAddr
{
    /**
     * Holds exactly 6 bytes; the byte[] constructor keeps the caller's array without copying or
     * checking its length.
     */
    private byte   by[];  // byte[0..5]

    /**
     * All zeros; toHexString maps it to "", which fromHexString maps back to this same instance.
     */
    public static final MACAddr maNull = new MACAddr();

    public MACAddr()
    {
        by = new byte[6];
    }

    public MACAddr(int b0, int b1, int b2, int b3, int b4, int b5)
    {
        by = new byte[6];

        by[ 0 ] = (byte)b0;
        by[ 1 ] = (byte)b1;
        by[ 2 ] = (byte)b2;
        by[ 3 ] = (byte)b3;
        by[ 4 ] = (byte)b4;
        by[ 5 ] = (byte)b5;
    }

    public MACAddr(byte[] by)
    {
        // A shorter array makes equals and write throw; later changes to the array show through
        // here.
        this.by = by;
    }

    public boolean isNull()
    {
        return(equals(maNull));
    }

    public byte[] getBytes()
    {
        return(by);
    }

    /**
     * <p>Read 6 bytes from <code>DataInputStream s</code> into a new MACAddr.</p>
     *
     * @param s a <code>DataInputStream</code>
     *
     * @return a new <code>MACaddr</code>
     *
     * @exception IOException
     */
    public static MACAddr read(DataInputStream s) throws IOException
    {
        MACAddr ma = new MACAddr();

        // readFully waits for all 6 bytes, however the stream delivers them.
        s.readFully(ma.getBytes(), 0, 6);
        return(ma);
    }

    /**
     * <p>Write 6 bytes to <code>DataOutputStream</code> <code>s</code> from
     * this <code>MACaddress</code>.</p>
     *
     * @param s a <code>DataOutputStream</code>
     *
     * @exception IOException
     */
    public void write(DataOutputStream s) throws IOException
    {
        s.write(getBytes(), 0, 6);
    }

    /**
     * <p>Read an array of MACAddrs. This method assumes that an Int which
     * contains the number of MACaddresses is in the stream.</p>
     *
     * @param s a <code>DataInputStream</code>
     *
     * @return  a new <code>MACaddr[]</code>
     *
     * @exception IOException
     */
    public static MACAddr[] readArray(DataInputStream s) throws IOException
    {
        int c = s.readInt();
        // A negative count throws NegativeArraySizeException; a huge one allocates that many
        // slots.
        MACAddr ma[] = new MACAddr[ c ];

        for(int i = 0; i < c; i++)
            ma[ i ] = read(s);

        return(ma);
    }

    /**
     * <p>Write an array of MACAddrs to a <code>DataOutputStream</code> <code>s</code>.
     * This method writes an Int which contains the number of MACaddresses to the stream
     * before writing the addresses themselves.</p>
     *
     * @param s a <code>DataOutputStream</code>
     * @param ma an array of <code>MACAddr</code>
     *
     * @exception IOException
     */
    public static void writeArray(DataOutputStream s, MACAddr ma[])
        throws IOException
    {
        s.writeInt(ma.length);

        for(int i = 0; i < ma.length; i++)
            ma[ i ].write(s);
    }

    /**
     * <p>Creates a hex <code>String</code> from this <code>MACAddr</code>.</p>
     *
     * @return a string like "a4be127ec391" of length 12 chars, or "" for the null address.
     */
    public String toHexString()
    {
        // The zero address gives "" instead of "000000000000", so toString and hashCode share that
        // form.
        if(isNull())
            return("");

        String s = "";

        Debug.assertx(by.length == 6);

        for(int i = 0; i < 6; i++)
        {
            // Bytes become 0..255 so that 0xa4 prints as "a4" and not as a negative value.
            String sHex = Integer.toHexString(byteToInt(by[ i ]));

            // Pads single digits, for example 0x0c becomes "0c".
            while(sHex.length() < 2)
                sHex = "0" + sHex;

            s += sHex;
        }
        return(s);
    }

    /**
     * <p>Converts a <code>String</code> of hex bytes into a <code>MACAddr</code>.</p>
     *
     * @param s a String of hex bytes (a4be127ec391 for example). If String is "" the null MACAddr is returned.
     *
     * @return a new <code>MACAddr</code>, or <code>null</code> if <code>s</code> is not valid
     */
    public static MACAddr fromHexString(String s)
    {
        if(s.equals(""))
            return(maNull);

        if(!isValidHex(s))
            return(null);

        byte[] by = new byte[ 6 ];

        for(int i = 0; i < 6; i++)
        {
            try
            {
                by[ i ] = intToByte(Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16));
            }
            catch(Exception e)
            {
                Debug.fail(e);
            }
        }
        return(new MACAddr(by));
    }

    /**
     * <p>Tests the validity of a candidate hex <code>String</code> for representing a MACaddr.</p>
     *
     * @param s a String like a4be127ec391
     *
     * @return <code>true</code> if the string is exactly 12 characters, each a hex digit
     * ignoring case; otherwise <code>false</code>
     */
    public static boolean isValidHex(String s)
    {
        if(s.length() != 12)
            return(false);

        for(int i = 0; i < 12; i++)
        {
            if(Character.digit(s.charAt(i), 16) < 0)
                return(false);
        }
        return(true);
    }

    private static int byteToInt(byte by)
    {
        return((by < 0) ? 256 + by : by);
    }

    private static byte intToByte(int i)
    {
        // For example, 200 becomes -56, the same bit pattern.
        return((byte)(i <= 127 ? i : i - 256));
    }

    //---------- These methods support the use of MacAddr in data structures ----

    /**
     * <p>Returns the same value a <code>toHexString</code></p>.
     *
     * @return the hex string
     */
    @Override
    public String toString()
    {
        return(toHexString());
    }

    /**
     * <p>Returns a hash code for this <code>MACAddr</code>.</p>
     *
     * @return a hash code value for the the hex string representation
     * of this mac address.
     */
    @Override
    public int hashCode()
    {
        return(toString().hashCode());
    }

    /**
     * <p>Tests the equality of this address to a candidate object.</p>
     *
     * @param o <Object> to be tested; must be a <code>MACAddr</code>.
     *
     * @return <code>true</code> if <code>o</code> is byte-wise equal in value with this one; otherwise
     * <code>false</code>.
     */
    @Override
    public boolean equals(Object o)
    {
        if(!(o instanceof MACAddr))
            return(false);
        byte[] by = ((MACAddr)o).by;

        for(int i = 0; i < 6; i++)
            if(this.by[ i ] != by[ i ])
                return(false);
        return(true);
    }

    /**
     * <p>Increment this mac address by a given amount.
     * This address is left as it is.</p>
     *
     * @param n is the amount of the increment
     *
     * @return a <code>MACAddr<code> set to the incremented value
     */
    public MACAddr increment(int n)
    {
        MACAddr maResult = this;

        // Each step builds a new address from the last one; n <= 0 returns this one.
        for(int i = 0; i < n; i++)
            maResult = increment(maResult);

        return(maResult);
    }
    /**
     * <p>Increment the final byte of a mac address, carrying into the higher bytes,
     * and return the incremented value.</p>
     *
     * <p>The returned MACAddr has its own bytes, so <code>ma</code> is left as it is.
     * An address of all 0xff bytes wraps around to all zeros.</p>
     *
     * @param ma is the mac address which is incremented
     *
     * @return a MACAddr holding the incremented value
     *
     */
    public static MACAddr increment(MACAddr ma)
    {
        MACAddr maResult = new MACAddr(ma.by.clone());

        for(int i = 5; i >= 0; i--)
        {
            int n = byteToInt(maResult.by[ i ]) + 1;

            // For example ...00ff becomes ...0100: the ff wraps to 00 and the carry moves one byte
            // left.
            if(n <= 255)
            {
                maResult.by[ i ] = intToByte(n);
                break;
            }
            else
            {
                n = 0;
                maResult.by[ i ] = 0;
            }
        }
        return(maResult);
    }

    public static void main(String[] args)
    {
        // Usage: a 12-digit hex address, then the increment count.
        MACAddr ma = MACAddr.fromHexString(args[ 0 ]).increment(Integer.parseInt(args[ 1 ]));
        System.out.println(ma);
    }
}
