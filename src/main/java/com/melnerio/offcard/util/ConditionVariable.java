/*
 * Provides wait, signal and broadcast on this object's monitor for threads that own a Mutex, with
 * a default mutex bound at construction. A waiting thread fully releases the mutex, counting how
 * many times it held it, waits, and then locks it again the same number of times. Each operation
 * first checks that the calling thread owns the mutex.
 */
package com.melnerio.offcard.util;

public class ConditionVariable
{
    private final Mutex _mutex;

    public ConditionVariable()
    {
        this(new Mutex());
    }

    public ConditionVariable(Mutex mutex)
    {
        _mutex = mutex;
    }

    public void broadcast()
    {
        broadcast(_mutex);
    }

    public synchronized void broadcast(Mutex mutex)
    {
        if (mutex.getOwner() != Thread.currentThread())
            throw new IllegalMonitorStateException("current thread not owner of mutex");
        notifyAll();
    }

    public void conditionWait() throws InterruptedException
    {
        conditionWait(_mutex, 0);
    }

    public void conditionWait(int timeout) throws InterruptedException
    {
        conditionWait(_mutex, timeout);
    }

    public void conditionWait(Mutex mutex) throws InterruptedException
    {
        conditionWait(mutex, 0);
    }

    public void conditionWait(Mutex mutex, int timeout) throws InterruptedException
    {
        int count = 0;
        InterruptedException iex = null;
        synchronized (this)
        {
            // Releasing the mutex and starting to wait both happen inside this monitor, and signal
            // and broadcast need the same monitor, so a notify cannot fall between them and be
            // lost.
            if (mutex.getOwner() != Thread.currentThread())
                throw new IllegalMonitorStateException("current thread not owner of mutex");
            while (mutex.getOwner() == Thread.currentThread())
            {
                ++count;
                mutex.unlock();
            }
            try
            {
                // A timeout of zero or less waits without limit; otherwise the timeout is in
                // milliseconds.
                if (timeout <= 0)
                    wait();
                else
                    wait(timeout);
            }
            catch (InterruptedException ex)
            {
                iex = ex;
            }
        }
        // Relocking happens outside the monitor, so a waiter blocked on the mutex does not hold
        // the monitor that the mutex owner needs in order to signal. An interruption is rethrown
        // only after the mutex is held again.
        for (; count > 0; --count)
            mutex.lock();
        if (iex != null)
            throw iex;
    }

    public void signal()
    {
        signal(_mutex);
    }

    public synchronized void signal(Mutex mutex)
    {
        if (mutex.getOwner() != Thread.currentThread())
            throw new IllegalMonitorStateException("current thread not owner of mutex");
        notify();
    }

}
