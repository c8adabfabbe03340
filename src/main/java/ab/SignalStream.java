/*
 * Thread base class tied to one badge's Q. Subclasses hand decoded signals to postSignal, so
 * receiveSignal runs on the Q thread. Failures are posted only when getFailEvent is overridden.
 */
package ab;

import java.io.IOException;

public abstract class SignalStream extends Thread
{
	protected Badge b;
	protected Q q;

	public SignalStream(String sThread, Badge b)
	{
		super(sThread);
		this.b = b;
		this.q = b.getQ();
	}

	protected void postSignal(Signal si)
	{
		Debug.assertx(si != null);
		q.post(new Signal.Event(si, this));
	}

	protected void postFailed(IOException e)
	{
		Q.Event evFail = getFailEvent(e);
		if (evFail != null) {
			q.post(evFail);
		}
	}

	protected Q.Event getFailEvent(IOException e)
	{
		// Returning null means postFailed posts nothing.
		return null;
	};

	public abstract void receiveSignal(Signal s);
}
