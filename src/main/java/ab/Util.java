package ab;

/**
 * String and byte helpers shared by the ab classes.
 */
public class Util implements Constants
{
	/**
	 * The strings joined by single blanks; null gives "".
	 */
	public static String stringArrayToString(String[] sa)
	{
		return sa == null ? "" : String.join(" ", sa);
	}

	/**
	 * The first n bytes as two lower-case hex digits each, e.g. "aeaeaeae0003".
	 */
	public static String toHexFromByteArray(byte[] by, int n)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++)
			sb.append(String.format("%02x", by[i] & 0xff));
		return sb.toString();
	}

	public static short makeShort(byte byHi, byte byLo)
	{
		// byLo is masked so its sign cannot fill the high bits. For example, 0x01 and 0xff give
		// 0x01ff, which is 511.
		return (short) ((byHi << 8) | (byLo & 0xff));
	}

	/**
	 * s followed by blanks up to cWidth characters; a longer s is returned whole.
	 */
	public static String strStr(String s, int cWidth)
	{
		StringBuffer sb = new StringBuffer(s);
		while (sb.length() < cWidth)
			sb.append(' ');
		return sb.toString();
	}

	/**
	 * i right-aligned in cWidth characters, e.g. strInt(12, 5) is "   12".
	 */
	public static String strInt(int i, int cWidth)
	{
		String s = Integer.toString(i);
		while (s.length() < cWidth)
			s = " " + s;
		return s;
	}

	public static int getStringHash(String s)
	{
		// String.hashCode is fixed by the Java spec, so the same text hashes alike on every JVM.
		return s.hashCode();
	}
}
