/*
 * A reentrant lock built on this object's monitor: tryLock claims or re-enters ownership and
 * counts nested holds, lock waits until tryLock succeeds, and unlock drops one hold, waking one
 * waiter when the count reaches zero.
 */
package com.melnerio.offcard.util;

public class Mutex {
    protected int _count = 0;
    protected Thread _owner = null;

    public synchronized Thread getOwner() {
        return _owner;
    }

    public synchronized void lock() {
        while(!tryLock()) {
            try {
                // wait releases the monitor so the owner can enter unlock; the loop retries
                // tryLock after each wake.
                wait();
            }
            catch (Exception ex) {}
        }
    }

    public synchronized boolean tryLock() {
        if(_owner == null) {
            _owner = Thread.currentThread();
            _count = 1;
        }
        else if (_owner == Thread.currentThread()) {
            _count++;
        }
        else {
            return false;
        }
        return true;
    }

    public synchronized void unlock() {
        // A call from a thread that is not the owner changes nothing.
        if (_owner == Thread.currentThread()) {
            _count--;
            if(_count == 0) {
                _owner = null;
                notify();
            }
        }
    }
}
