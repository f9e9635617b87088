package com.melnerio.offcard.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Read write lock. This class is fully thread safe.
 */
public class ReadWriteLock
{
    /**
     * Implementation detail.
     *
     */
    class Accessor
    {
        /**
         * Counts nested lock calls by the same thread. The entry leaves the queue only when this
         * drops back to zero.
         */
        int _count; // reenter counter
        boolean _isWriter;
        Thread _thread;

        Accessor(Thread addThread, boolean addIsWriter)
        {
            _thread = addThread;
            _isWriter = addIsWriter;
            _count = 0;
        }
    }

    /**
     * Holds one entry per thread in arrival order. Readers ahead of the first writer hold the
     * lock, and a writer holds it only at position 0.
     */
    private final ArrayList _queue;

    public ReadWriteLock()
    {
        _queue = new ArrayList();
    }

    /**
     * Implementation detail.
     * 
     * @return the first writer position if available, otherwise
     *         Integer.MAX_VALUE
     */
    private int firstWriter()
    {
        int result = 0;

        for (Iterator it = _queue.iterator(); it.hasNext();result++)
        {
            Accessor accessor = (Accessor)it.next();

            if (accessor._isWriter)
            {
                return result;
            }
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Implementation detail.
     * 
     * @param thread
     *            thread reference
     * @return the queue position of thread, otherwise -1
     */
    private int getIndex(Thread thread)
    {
        int result = 0;

        for (Iterator it = _queue.iterator(); it.hasNext();result++)
        {
            Accessor accessor = (Accessor)it.next();

            if (accessor._thread == thread)
            {
                return result;
            }
        }

        return -1;
    }

    /**
     * Lock read access. Blocks until the read access is granted.
     * 
     * @remarks A read access blocks other write accesses but concurrent read
     *          accesses are allowed.
     */
    public synchronized void lockRead()
    {
        Thread thread = Thread.currentThread();
        int index = getIndex(thread);
        Accessor accessor;

        // A thread that is already queued re-enters through its existing entry. A writer taking a
        // read lock keeps its write entry at position 0.
        if (index < 0)
        {
            accessor = new Accessor(thread, false);
            _queue.add(accessor);
        }
        else
        {
            accessor = (Accessor)_queue.get(index);
        }

        for (;;)
        {
            index = getIndex(thread);

            // Example: queue [R1, W, R2] gives first writer 1. R1 at 0 proceeds; R2 at 2 waits
            // until W unlocks. New readers therefore queue behind a waiting writer.
            if (index <= firstWriter())
            {
                break;
            }

            try
            {
                // wait releases the monitor. Every exception, interruption included, is ignored,
                // and the loop rechecks the position after each notifyAll.
                this.wait();
            }
            catch (Exception e)
            {
            }
        }

        ++accessor._count;
    }

    /**
     * Lock write access. Blocks until write access is granted.
     * 
     * @remarks A write access blocks other accesses and is a total mutex. This
     *          method only inspects first position of the queue.
     */
    public synchronized void lockWrite()
    {
        Thread thread = Thread.currentThread();
        int index = getIndex(thread);
        Accessor accessor;

        if (index < 0)
        {
            // link writer at queue end
            accessor = new Accessor(thread, true);
            _queue.add(accessor);
        }
        else
        {
            // upgrading a read access to a write access is rejected
            accessor = (Accessor)_queue.get(index);

            if (!accessor._isWriter)
            {
                // A reader asking for write access would wait for position 0 behind its own read
                // hold, so the request is refused.
                throw new IllegalMonitorStateException("upgrade reader to writer");
            }
        }

        // wait until the accessor gets top of the queue
        for (;;)
        {
            index = getIndex(thread);

            // Every entry ahead of this writer, reader or writer, must unlock first.
            if (index == 0)
            {
                break;
            }

            try
            {
                this.wait();
            }
            catch (Exception e)
            {
            }
        }

        ++accessor._count;
    }

    /**
     * Unlocks the previous lock.
     */
    public synchronized void unlock()
    {
        Thread thread = Thread.currentThread();
        int index = getIndex(thread);

        // Threads behind the first writer are still waiting and hold nothing. Index equal to the
        // first writer is the writer itself.
        if ((index < 0) || (index > firstWriter()))
        {
            throw new IllegalMonitorStateException("lock not held");
        }

        Accessor accessor = (Accessor)_queue.get(index);
        --accessor._count;

        if (accessor._count == 0)
        {
            _queue.remove(index);
            // notifyAll, because several readers or a writer may all become eligible at once.
            this.notifyAll();
        }
    }
}
