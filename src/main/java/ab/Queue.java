package ab;

import java.util.ArrayDeque;

/**
 * First-in first-out queue of objects. Not synchronized: its owners lock around it.
 */
public class Queue
{
	private ArrayDeque<Object> adObjects;

	public Queue(int cInitCapacity)
	{
		adObjects = new ArrayDeque<Object>(cInitCapacity);
	}

	public void enqueueObject(Object o)
	{
		// ArrayDeque rejects null, so enqueueObject(null) throws. A null from dequeueObject or
		// getOldestObject therefore always means the queue is empty.
		adObjects.addLast(o);
	}

	/**
	 * Removes and returns the oldest object, or null when empty.
	 */
	public Object dequeueObject()
	{
		return adObjects.pollFirst();
	}

	/**
	 * The oldest object, left in place, or null when empty.
	 */
	public Object getOldestObject()
	{
		return adObjects.peekFirst();
	}

	public int size()
	{
		return adObjects.size();
	}

	/**
	 * Removes every object.
	 */
	public void empty()
	{
		adObjects.clear();
	}
}
