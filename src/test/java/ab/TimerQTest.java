/*
 * Checks that TimerQ passes timed events to a running Q in order of expiry, with equal delays in
 * the order added, and that removed timers never fire.
 */
package ab;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class TimerQTest
{
	@Test
	void timersFireInExpiryOrderAndRemovedOnesNever() throws Exception
	{
		// Synchronized because dispatch adds from the queue's thread while the test thread reads.
		List<String> lFired = Collections.synchronizedList(new ArrayList<String>());
		class Named extends Q.Event
		{
			String sName;
			Named(String sName) { this.sName = sName; }
			public void dispatch() { lFired.add(sName); }
		}
		Q q = new Q("Q");
		q.start();
		TimerQ tq = new TimerQ(q);
		tq.start();
		Named evRemoved = new Named("x");
		tq.addTimer(400, new Named("d"));
		tq.addTimer(100, new Named("a"));
		tq.addTimer(250, new Named("b"));
		tq.addTimer(150, evRemoved);
		tq.addTimer(250, new Named("c"));
		assertTrue(tq.removeTimer(evRemoved));
		assertFalse(tq.removeTimer(evRemoved));
		// an event added again has only its new timer, which removeTimer cancels
		Named evAgain = new Named("y");
		tq.addTimer(100, evAgain);
		tq.addTimer(300, evAgain);
		assertTrue(tq.removeTimer(evAgain));
		// 800 ms outlasts the latest timer, at 400 ms.
		Thread.sleep(800);
		assertEquals(List.of("a", "b", "c", "d"), lFired);
	}
}
