package syvario.common;

import ab.Queue;

/**
 * Queue thread for posting events asynchronously.
 */
public class Q extends Thread {

	protected static final int cInitCapacity = 200;

	public abstract static class Event {
		private Event evNext;
		public abstract void dispatch ();

		/**
		 * Return the number of milliseconds after which this event should
		 * be flagged for logging a warning for taking too long to run.
		 * The default is one minute.
		 *
		 * If you override this, also override isLogLongDispatchTime() to
		 * return "false" when you log that the event took too long to run.
		 *
		 * @see #isLogLongDispatchTime
		 */
		public long getTimeoutMillis() {
			return cTimeoutMillis;
		}

		/**
		 * Return whether to log the fact that this Event took too long to
		 * execute (based on what was returned by getTimeoutMillis).
		 *
		 * The default returns "true", you would override this to return
		 * "false" if you don't want to hear about it.
		 */
		public boolean isLogLongDispatchTime() {
			return true;
		}

		/**
		 * Log the fact that not only did we exceed getTimeoutMillis, but
		 * that we're done.
		 */
		 public void log() {
		 	// For the base class just be silent
		 }
	}

	protected Queue	q;
	protected Event ev;
	protected static final long cTimeoutMillis = 60 * 1000;

	public Q (String sName) {
		this(sName, cInitCapacity);
	}

	public Q (String sName, int cInitCapacity) {
		super (sName);
		q = new Queue (cInitCapacity);
	}

	public synchronized void post (Event evPost) {

		// Waking only on the change from 0 to 1 relies on a single dispatcher thread that drains
		// the queue before it waits again.
		q.enqueueObject (evPost);

		// Wake the dispatcher when the queue goes from empty to non-empty
		if (q.size() == 1)
			notify ();
	}

	@Override
	public void run () {
		while (true) {
			try {
				ev = dequeue ();
				ev.dispatch ();
			}
			catch (InterruptedException e) {
				break;
			}
			catch (Exception e) {
				// A failing event is logged and the loop goes on. Only an interrupt stops the
				// thread.
				System.out.println ("Exception during Q dispatch of event: " + ev);
				e.printStackTrace ();
			}
		}
	}

	protected synchronized Event dequeue ()
	throws InterruptedException {
		// Nothing in the queue, just wait, again if woken without a post
		while (q.size() == 0)
			wait ();
		return (Event)q.dequeueObject ();
	}

	public Event getCurrentEvent() {
		return ev;
	}

	public synchronized int size() {
		return q.size();
	}
}
