/*
 * Queues byte blocks in arrival order for OTA callbacks. Every method locks this object, so one
 * instance can be filled and drained from different threads.
 */
package com.melnerio.offcard.terminal.ota;

import com.melnerio.offcard.util.Bytes;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * SyncCallBackCache is a synchronized data cache which can be used
 * as callback handler for OTA communication.
 */
public class SyncCallBackCache implements ICallBack
{
    LinkedList cache = new LinkedList();
    
    @Override
    public synchronized boolean add(Bytes data)
    {
        return this.cache.add(data);
    }
    
    @Override
    public synchronized Bytes remove()
    {
        // An empty queue yields null rather than an exception.
        Bytes first = null;
        
        try
        {
            first = (Bytes)this.cache.removeFirst();
        }
        catch (NoSuchElementException e)
        {
            // ignore and return null
        }
        
        return first;
    }
    
    @Override
    public synchronized Bytes[] toArrayAndClear()
    {
        // The snapshot and the clear run under one hold of the lock, so no entry added in between
        // is lost.
        Bytes[] currentData = toArray();
        this.clear();
        return currentData;
    }
    
    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.ota.ICallBack#toArray()
     */
    @Override
    public synchronized Bytes[] toArray()
    {
        // A typed Bytes array, empty when the queue is empty.
        Bytes[] currentData = (Bytes[])this.cache.toArray(new Bytes[0]);
        return currentData;
    }

    @Override
    public synchronized void clear()
    {
        this.cache.clear();
    }
}
