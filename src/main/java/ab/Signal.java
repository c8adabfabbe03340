/*
 * Base class for messages written as a signature int followed by a code. Event wraps a signal with
 * the stream it arrived on, so dispatching it on the Q thread calls that stream's receiveSignal.
 */
package ab;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Signal
{
	public static final int iSignalSignature = 0xAEAEAEAE;
	int iSignature = iSignalSignature;
	int iCode;

	public Signal(int iCode)
	{
		this.iCode = iCode;
		Debug.assertx(iCode != 1);
	}

	public int getCode() {
		return iCode;
	}

	public void write(DataOutputStream s) throws IOException
	{
		s.writeInt(iSignature);
		// writeShort keeps only the low 16 bits of the code.
		s.writeShort(iCode);
	}

	public static class Event extends Q.Event
	{
		protected Signal s;
		protected SignalStream ss;

		public Event(
			Signal s,
			SignalStream ss)
		{
			this.s = s;
			this.ss = ss;
		}

		public void dispatch()
		{
			ss.receiveSignal(s);
		}

		public String toString()
		{
			return "Signal.Event: " + s;
		}
	}
}
