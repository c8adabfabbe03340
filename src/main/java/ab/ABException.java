package ab;

/**
 * Unchecked, so that it can be thrown from methods that declare only IOException; the message is
 * the reason that gets logged.
 */
public class ABException extends RuntimeException
{
	public ABException(String sMessage)
	{
		super(sMessage);
	}

	/**
	 * Callers that need a value after this must still return one, as getNumber does.
	 */
	public static void raise(String sMessage)
	{
		throw new ABException(sMessage);
	}
}
