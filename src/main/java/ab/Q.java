package ab;

/** <p>A thread that dispatches posted events one at a time, in the order they were posted.</p>
 *
 * <p>Any thread may post an Event. This thread dequeues each event, calls its
 * <code>dispatch</code> method, and then waits for the next one. It stops when it is interrupted
 * while waiting.</p>
 *
 */
public class Q extends Thread
{
    // protected data:

    protected static final int cInitCapacity = 20;
    protected Queue q = new Queue(cInitCapacity);
    protected Event ev;

    /** <p>All events dispatched by this class must extend this class and override
    * <code>dispatch</code>.</p>
    */
    public abstract static class Event
    {
        /** Link to the next event. */

        private Event evNext;

        /** <p>Performs this event's task. Subclasses must override it; the default fails.</p>
        */

        public void dispatch()
        {
            // Events that do not override dispatch end the run here.
            Debug.fail();   // client responsibility to override derived class
        }
    }

    // methods:

    /**
     * <p>creates a new Q with the given name for this thread</p>
     *
     * @param sName is the String name of the Q
     *
     */
    public Q(String sName)
    {
        super(sName);
    }

    /** <p>Posts the event to the queue for dispatching.</p>
    * <p>If the queue was empty before, the waiting dispatch thread is notified.</p>
    *
    * @param evPost Event to enqueue.
    */
    public synchronized void post(Event evPost)
    {
        q.enqueueObject(evPost);

        // Notify only on the change from empty; the thread waits only when the queue is empty, so
        // later posts need no wakeup.
        if(q.size() == 1)
            notify();
    }

    /** <p>dispatches events</p>
    * <p>This method runs continuously until interrupted. It takes one event at a time
    * from the queue and calls its <code>dispatch</code> method. An exception during
    * dispatch is reported with <code>Debug.fail</code>.</p>
    *
    */
    @Override
    public void run()
    {
        for(; ; )
        {
            try
            {
                ev = dequeue();
                ev.dispatch();
            }
            catch(InterruptedException e)
            {
                // An interrupt while waiting is the only normal way to stop; an interrupt during
                // dispatch is seen at the next wait.
                return;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Debug.fail("Exception " + e + " during Q dispatch of event: " + ev);
            }
        }
    }

    /** <p>Removes an event from the queue for dispatching,
    * or waits for a post to occur if the queue is empty.</p>
    *
    * @return the dequeued Event.
    * @exception InterruptedException if this thread is interrupted while waiting.
    */
    synchronized protected Event dequeue() throws InterruptedException
    {
        // A loop, as wait may also return without a post.
        while(q.size() == 0)
            wait();

        return((Event)q.dequeueObject());
    }

    /** <p>Returns the current event.</p>
    *
    *@return the Event that is being or was last dispatched, or null
    *if no Event has yet been dispatched.
    *
    */
    public Event getCurrentEvent()
    {
        // Read from other threads without synchronization, so the value seen may be stale.
        return(ev);
    }
}
