package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession.ResetType;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * A special timing class representing the ATR transmission time.<br>
 * In addition to the normal ATR timing, the RESET type (cold or warm) is kept
 * for later evaluation.
 * 
 */
public class ATRTiming extends Timing
{
    /**
     * Handles to the start and stop fields of Timing, looked up once so merge can read and set
     * them directly.
     */
    private static final Field TIMING_START_TIME = Reflector.getAccessibleField(Timing.class, "startTime");
    private static final Field TIMING_STOP_TIME = Reflector.getAccessibleField(Timing.class, "stopTime");

    /**
     * Shared lock taken before the monitors of both timings in merge, so they are always acquired
     * in the same order.
     */
    private static final Object MERGE_LOCK = new Object();

    /**
     * The RESET type.
     */
    protected ResetType resetType;


    /**
     * Constructor. Will use milliseconds as time unit when logging.
     */
    public ATRTiming()
    {
        this(TimeUnit.MILLISECONDS);
    }


    /**
     * Constructor.
     *
     * @param logUnit The time unit to use when logging this time.
     */
    public ATRTiming(TimeUnit logUnit)
    {
        this(-1, logUnit, false, null);
    }


    /**
     * Constructor.
     *
     * @param totalTime The total transmission time in <code>logUnit</code>,
     * may be -1 ("n/a").
     *
     * @param logUnit The time unit to use when logging this time.
     *
     * @param preciseTime Whether timings were obtained with precise or
     * imprecise timers.
     *
     * @param resetType The current RESET type. Must not be <code>null</code>
     * if <code>totalTime</code> is >= 0.
     */
    public ATRTiming(long totalTime, TimeUnit logUnit, boolean preciseTime, ResetType resetType)
    {
        super(totalTime, logUnit, preciseTime);
        // A measured time requires a reset type. An n/a timing (-1) may have none.
        if (totalTime >= 0 && resetType == null)
            throw new NullPointerException("need a reset type");
        this.resetType = resetType;
    }
    

    /**
     * Returns the reset type.
     *
     * @return The reset type.
     */
    public ResetType getResetType()
    {
        return this.resetType;
    }


    @Override
    public boolean equals(Object obj)
    {
        // The cast runs only after super.equals returned true, because && short-circuits.
        return super.equals(obj) && this.getResetType() == ((ATRTiming)obj).getResetType();
    }


    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder("ATR transmission time");

        if (this.totalTimeNanos >= 0)
        {
            // Any reset type other than COLD_RESET prints as "warm".
            result.append(" (").append(this.resetType == ResetType.COLD_RESET ? "cold" : "warm").append(", ").append(
                  this.preciseTiming ? "precise" : "imprecise").append(") [").append(this.logTimeUnitToString()).append("]: ")
                  .append(String.format("%1$05d", convertTimeRounded(this.totalTimeNanos, TimeUnit.NANOSECONDS, this.getLogTimeUnit())));
        }
        else
            result.append(": n/a");

        return result.toString();
    }


    /**
     * Always throws an {@link UnsupportedOperationException} because the ATR
     * timing must be stopped with a reset type. Use
     * {@link #stop(com.melnerio.offcard.trex.smartcard.iso7816.APDUSession.ResetType)} instead
     * to stop ATR timing.
     */
    @Override
    public final void stop()
    {
        // Forces callers onto stop(ResetType), so a stopped ATR timing always carries a reset
        // type.
        throw new UnsupportedOperationException("cannot stop ATR timing without reset type");
    }


    @Override
    public ATRTiming merge(Timing timing)
    {
        if (!(timing instanceof ATRTiming))
            throw new IllegalArgumentException("cannot merge with timing of type "+ClassUtil.getSimpleClassName(timing.getClass()));
        ATRTiming atrTiming = (ATRTiming)timing;
        ATRTiming result;
        synchronized (MERGE_LOCK)
        {
        synchronized (this)
        {
        synchronized (timing)
        {
            // Timings with different reset types are never merged, so the result has a single,
            // shared reset type.
            if (this.resetType != atrTiming.resetType)
                throw new IllegalArgumentException("cannot merge ATR timings with different reset types");
            // use reflection to avoid warnings/fallback to synchronized getter
            long thisStart = (Long)Reflector.getField(TIMING_START_TIME, this);
            long thisStop = (Long)Reflector.getField(TIMING_STOP_TIME, this);
            long otherStart = (Long)Reflector.getField(TIMING_START_TIME, atrTiming);
            long otherStop = (Long)Reflector.getField(TIMING_STOP_TIME, atrTiming);
            // Same interval rule as in APDUTiming.merge. A negative start is unset, and a negative
            // stop makes the total n/a.
            long minStart = Math.min(thisStart, otherStart);
            long minStop = Math.min(thisStop, otherStop);
            long newStart = minStart >= 0 ? minStart : Math.max(thisStart, otherStart);
            long newStop = Math.max(thisStop, otherStop);
            long newTotal;
            if (minStop >= 0)
            {
                newTotal = newStop - newStart;
                if (newTotal < 0) // overflow
                    newTotal = Long.MAX_VALUE;
            }
            else
                newTotal = newStop = -1;
            // TimeUnit.convert truncates, so 1,999,999 ns becomes 1 in MILLISECONDS. The result is
            // precise only if both inputs were.
            result = new ATRTiming(newTotal >= 0 ? this.timeUnit.convert(newTotal, TimeUnit.NANOSECONDS) : -1, this.timeUnit, this.preciseTiming & atrTiming.preciseTiming, this.resetType);
            // use reflection to get around final fields
            Reflector.setField(TIMING_START_TIME, result, newStart);
            Reflector.setField(TIMING_STOP_TIME, result, newStop);
        }
        }
        }
        return result;
    }


    /**
     * Stops the timing and sets the reset type.
     *
     * @param resetType The reset type, must not be <code>null</code>.
     */
    public synchronized void stop(ResetType resetType)
    {
        // Null is rejected before super.stop, so a refused call leaves the timing running.
        if (resetType == null)
            throw new NullPointerException();
        super.stop();
        this.resetType = resetType;
    }
}
