/*
 * Delivers events to a Q after a delay. addTimer and removeTimer may be called from any thread.
 * They change the heap and the map under the fhTimers lock and notify it, so the run loop
 * recomputes its wait. The loop posts every expired timer, then sleeps until the earliest expiry
 * or the next notify.
 */
package ab;

import java.util.HashMap;
import java.util.LinkedList;

public class TimerQ extends Thread 
{
	private Q q;
	/**
	 * Maps each event to its timer so removeTimer can delete it; re-adding the same event
	 * replaces its old timer.
	 */
	private HashMap<Q.Event, Timer> hmTimers;
	private FibonacciHeap fhTimers;
	/**
	 * Touched only by the run thread, which lets posting happen outside the lock.
	 */
	private LinkedList<Timer> llExpiredTimers;

	private static class Timer extends FibonacciHeap.Node 
	{
	    Q.Event ev;

	    Timer(Q.Event ev, long iExpire) 
	    {
	        super(iExpire);
	        this.ev = ev;
	    }
	}

	public TimerQ(Q q)
	{
		super("TimerQ");
		this.q = q;
		fhTimers = new FibonacciHeap();
		hmTimers = new HashMap<Q.Event, Timer>();
		llExpiredTimers = new LinkedList<Timer>();
	}

	public void addTimer(long cMillis, Q.Event ev)
	{
		synchronized (fhTimers) 
		{
			long iExpire = System.currentTimeMillis() + cMillis;
	        Timer t = new Timer(ev, iExpire);
			// Re-adding an event replaces its pending timer, so each event has at most one timer.
			Timer tOld = hmTimers.put(ev, t);
			if (tOld != null)
				fhTimers.delete(tOld);
	        fhTimers.insert(t, iExpire);
			fhTimers.notify();
		}
	}

	public boolean removeTimer(Q.Event ev)
	{
		if (ev == null) {
			return false;
		}
		synchronized (fhTimers) 
		{
			Timer t = hmTimers.remove(ev);
			if (t != null) 
			{
				fhTimers.delete(t);
				fhTimers.notify();
				return true;
			} 
			else
			{
				return false;
			}
		} 
	}
	 
	private void postAnyExpiredTimers(long lCurrentTime)
	{
		synchronized (fhTimers) 
		{
			// Pops every timer whose expiry is at or before the time sampled at the top of the
			// loop.
			for (Timer t = (Timer) fhTimers.min(); 
				t != null && (t.getKey() <= lCurrentTime);
				t = (Timer) fhTimers.min()) 
			{
        		t = (Timer) fhTimers.deleteMin();
				// Dropping the map entry stops a later addTimer of the same event from deleting an
				// already-fired node.
				hmTimers.remove(t.ev);
				llExpiredTimers.add(t);
			}
		}
		// The following processing happens outside the timer lock to avoid potential deadlock on addTimer/removeTimer
		while (!llExpiredTimers.isEmpty())
		{
			Timer t = llExpiredTimers.remove();
			q.post(t.ev);
		}
	}
	
	private void waitForExpiredTimers(long lCurrentTime) throws InterruptedException 
	{
		synchronized (fhTimers) 
		{
			Timer t = (Timer) fhTimers.min();
			if (t != null) 
			{
	            long lWaitTime = t.getKey() - lCurrentTime;
	            // wait(0) would block indefinitely, so an overdue timer skips the wait and the
	            // loop runs again at once.
	            if (lWaitTime > 0) {
	            	// Returns early when a notify arrives. The loop then rereads the clock and
	            	// rechecks the heap.
	            	fhTimers.wait(lWaitTime);
	            }
	        } 
			else 
			{
	            fhTimers.wait();
	        }
		}
	}

	@Override
	public void run() 
	{
		try
		{
			// Top of the main loop. Repeat forever.
			while (true)
			{
				long lCurrentTime = System.currentTimeMillis();
				postAnyExpiredTimers(lCurrentTime);
				waitForExpiredTimers(lCurrentTime);
			}
		}
		catch (InterruptedException e)
		{
			// An interrupt ends the thread.
			Debug.fail(e);
		}
	}
}
