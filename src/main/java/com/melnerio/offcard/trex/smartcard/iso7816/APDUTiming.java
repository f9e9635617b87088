package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * A special timing class capable of holding various timings related to APDU
 * transmission, split into command, processing and response time. Internally
 * all times are kept in nanoseconds.
 */
public class APDUTiming extends Timing
{
    /**
     * Handles to the start and stop fields of Timing, looked up once per class. The constructor
     * and merge use them to write values they cannot assign directly.
     */
    private static final Field TIMING_START_TIME = Reflector.getAccessibleField(Timing.class, "startTime");
    private static final Field TIMING_STOP_TIME = Reflector.getAccessibleField(Timing.class, "stopTime");

    /**
     * The command time measured in nanos.
     */
    protected long commandTimeNanos;

    /**
     * The processing time (the time the card needed to compute a response)
     * measured in nanos.
     */
    protected long processingTimeNanos;

    /**
     * The response time measured in nanos.
     */
    protected long responseTimeNanos;


    /**
     * Constructor. Will use milliseconds as time unit when logging.
     */
    public APDUTiming()
    {
        this(TimeUnit.MILLISECONDS);
    }


    /**
     * Constructor.
     *
     * @param logUnit The time unit to use when logging this time.
     */
    public APDUTiming(TimeUnit logUnit)
    {
        this(-1, logUnit, false);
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
     */
    public APDUTiming(long totalTime, TimeUnit logUnit, boolean preciseTime)
    {
        super(totalTime, logUnit, preciseTime);
        // With only a total known, the whole time is attributed to processing. Command and
        // response stay -1 (n/a).
        this.processingTimeNanos = totalTimeNanos;
        this.responseTimeNanos = this.commandTimeNanos = -1;
    }


    /**
     * Constructor.
     *
     * @param commandTime The time needed for transmitting the command APDU in
     * <code>logUnit</code>, may be -1 ("n/a").
     *
     * @param processingTime The time needed for processing by the card in
     * <code>logUnit</code>, may be -1 ("n/a").
     *
     * @param responseTime The time needed for transmitting the response APDU in
     * <code>logUnit</code>, may be -1 ("n/a").
     *
     * @param logUnit The time unit to use when logging this time.
     *
     * @param preciseTime Whether timings were obtained with precise or
     * imprecise timers.
     */
    public APDUTiming(long commandTime, long processingTime, long responseTime, TimeUnit logUnit, boolean preciseTime)
    {
        super(-1, logUnit, preciseTime);
        // Each part is converted to nanoseconds, and a negative input maps to -1 (n/a). For
        // example, commandTime 3 in MILLISECONDS gives 3,000,000 ns. A non-negative input whose
        // converted value comes out negative is clamped to Long.MAX_VALUE.
        this.commandTimeNanos = commandTime >= 0 ? TimeUnit.NANOSECONDS.convert(commandTime, logUnit) : -1;
        if (commandTime >= 0 && this.commandTimeNanos < 0)
            this.commandTimeNanos = Long.MAX_VALUE;
        this.processingTimeNanos = processingTime >= 0 ? TimeUnit.NANOSECONDS.convert(processingTime, logUnit) : -1;
        if (processingTime >= 0 && this.processingTimeNanos < 0)
            this.processingTimeNanos = Long.MAX_VALUE;
        this.responseTimeNanos = responseTime >= 0 ? TimeUnit.NANOSECONDS.convert(responseTime, logUnit) : -1;
        if (responseTime >= 0 && this.responseTimeNanos < 0)
            this.responseTimeNanos = Long.MAX_VALUE;
        // The total is the sum of the known parts. For example, C 2 ms, P n/a and R 1 ms give
        // 3,000,000 ns.
        this.updateTotalTime();
        if (totalTimeNanos >= 0)
        {
            // Synthesizes start and stop so the base fields agree with the computed total. The
            // interval ends now and reaches back totalTimeNanos.
            long stop = System.nanoTime();
            long start = stop - totalTimeNanos;
            // merge reads a negative start as unset, so the interval is shifted to begin at 0
            // instead, keeping its length.
            if (start < 0)
            {
                start = 0;
                stop = totalTimeNanos;
            }
            // use reflection to get around final fields
            Reflector.setField(TIMING_START_TIME, this, start);
            Reflector.setField(TIMING_STOP_TIME, this, stop);
        }
    }


    /**
     * Returns the command time in the timing's time unit. If no command time
     * is known, -1 (n/a) is returned.
     *
     * @return The command time.
     */
    public long getCommandTime()
    {
        return this.getCommandTimeAs(this.timeUnit);
    }


    /**
     * Returns the command time in the given time unit. If no command time is
     * known, -1 (n/a) is returned.
     *
     * @return The command time.
     */
    public synchronized long getCommandTimeAs(TimeUnit targetUnit)
    {
        // The -1 marker is returned as is rather than converted, so n/a never turns into a rounded
        // value.
        return this.commandTimeNanos >= 0 ? convertTimeRounded(this.commandTimeNanos, TimeUnit.NANOSECONDS, targetUnit) : -1;
    }


    /**
     * Returns the processing time (the time the card needed to compute a
     * response) measured in the timing's time unit.
     *
     * @return The processing time, may be -1 if no time is known.
     */
    public long getProcessingTime()
    {
        return this.getProcessingTimeAs(this.timeUnit);
    }


    /**
     * Returns the processing time (the time the card needed to compute a
     * response) measured in the given time unit.
     *
     * @return The processing time, may be -1 if no time is known.
     */
    public synchronized long getProcessingTimeAs(TimeUnit targetUnit)
    {
        return this.processingTimeNanos >= 0 ? convertTimeRounded(this.processingTimeNanos, TimeUnit.NANOSECONDS, targetUnit) : -1;
    }


    /**
     * Returns the response time in the timing's time unit. If no response time
     * is known, -1 (n/a) is returned.
     *
     * @return The response time.
     */
    public long getResponseTime()
    {
        return this.getResponseTimeAs(this.timeUnit);
    }


    /**
     * Returns the response time in the given time unit. If no response time is
     * known, -1 (n/a) is returned.
     *
     * @return The response time.
     */
    public synchronized long getResponseTimeAs(TimeUnit targetUnit)
    {
        return this.responseTimeNanos >= 0 ? convertTimeRounded(this.responseTimeNanos, TimeUnit.NANOSECONDS, targetUnit) : -1;
    }


    /**
     * Equality compares total and all three parts in nanoseconds. Log unit, precision flag and the
     * start/stop instants are not compared.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean result = obj instanceof APDUTiming;
        if (result)
        {
            APDUTiming other = (APDUTiming)obj;
            result = this.getTotalTimeAs(TimeUnit.NANOSECONDS) == other.getTotalTimeAs(TimeUnit.NANOSECONDS)
                     && this.getCommandTimeAs(TimeUnit.NANOSECONDS) == other.getCommandTimeAs(TimeUnit.NANOSECONDS)
                     && this.getProcessingTimeAs(TimeUnit.NANOSECONDS) == other.getProcessingTimeAs(TimeUnit.NANOSECONDS)
                     && this.getResponseTimeAs(TimeUnit.NANOSECONDS) == other.getResponseTimeAs(TimeUnit.NANOSECONDS);
        }
        return result;
    }


    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder("elapsed APDU time");
        // A total of -1 means n/a; only the marker text is printed then.
        if (this.totalTimeNanos != -1)
        {
            TimeUnit logUnit = this.getLogTimeUnit();
            result.append(" (").append(this.preciseTiming ? "precise" : "imprecise").append(") [").append(this.logTimeUnitToString())
                  .append("]: ").append(String.format("%1$05d",
                  convertTimeRounded(this.totalTimeNanos, TimeUnit.NANOSECONDS, logUnit)));
            // The C/P/R breakdown is printed only when it adds information. An imprecise timing
            // whose processing equals the total, as set by stop or the total-only constructor,
            // shows the total alone.
            if (this.commandTimeNanos >= 0 || this.responseTimeNanos >= 0 ||
                   (this.processingTimeNanos >= 0 && (this.preciseTiming || this.processingTimeNanos != this.totalTimeNanos)))
            {
                // Known parts are zero-padded to five digits in the log unit, so 12 ms prints as
                // 00012. Unknown parts print as '-'.
                result.append(" (C: ").append(this.commandTimeNanos >= 0 ? String.format("%1$05d",
                                convertTimeRounded(this.commandTimeNanos, TimeUnit.NANOSECONDS, logUnit)) : '-').append(
                              ", P: ").append(this.processingTimeNanos >= 0 ? String.format("%1$05d",
                                convertTimeRounded(this.processingTimeNanos, TimeUnit.NANOSECONDS, logUnit)) : '-').append(
                              ", R: ").append(this.responseTimeNanos >= 0 ? String.format("%1$05d",
                                convertTimeRounded(this.responseTimeNanos, TimeUnit.NANOSECONDS, logUnit)) : '-').append(')');
            }
        }
        else
            result.append(": n/a");
        return result.toString();
    }


    @Override
    public synchronized void stop()
    {
        super.stop();
        this.processingTimeNanos = this.totalTimeNanos; // if processing time is unknown, assume the whole time was spent processing
        this.responseTimeNanos = this.commandTimeNanos = -1;
    }


    @Override
    public APDUTiming merge(Timing timing)
    {
        // Only APDUTiming instances can be merged. A null argument fails with a
        // NullPointerException while building the message.
        if (!(timing instanceof APDUTiming))
            throw new IllegalArgumentException("cannot merge with timing of type "+ClassUtil.getSimpleClassName(timing.getClass()));
        APDUTiming result;
        long thisStart, thisStop;
        // Each timing's monitor is held on its own, never both at once, while its start and stop are read.
        synchronized (this)
        {
            // use reflection to avoid warnings/fallback to synchronized getter
            thisStart = (Long)Reflector.getField(TIMING_START_TIME, this);
            thisStop = (Long)Reflector.getField(TIMING_STOP_TIME, this);
        }
        synchronized (timing)
        {
            long otherStart = (Long)Reflector.getField(TIMING_START_TIME, timing);
            long otherStop = (Long)Reflector.getField(TIMING_STOP_TIME, timing);
            // The merged interval runs from the earliest valid start to the latest stop. A
            // negative start counts as unset, and the other start is taken then. For example,
            // [100,200] and [150,400] give start 100, stop 400 and total 300 ns.
            long minStart = Math.min(thisStart, otherStart);
            long minStop = Math.min(thisStop, otherStop);
            long newStart = minStart >= 0 ? minStart : Math.max(thisStart, otherStart);
            long newStop = Math.max(thisStop, otherStop);
            long newTotal;
            // If either stop is negative, one timing was not stopped, and total and stop both
            // become -1.
            if (minStop >= 0)
            {
                newTotal = newStop - newStart;
                if (newTotal < 0) // overflow
                    newTotal = Long.MAX_VALUE;
            }
            else
                newTotal = newStop = -1;
            // The result is imprecise, and its total is rounded into this timing's unit. Its
            // breakdown attributes everything to processing, and the synthesized start/stop are
            // then overwritten with the merged ones.
            result = new APDUTiming(newTotal >= 0 ? convertTimeRounded(newTotal, TimeUnit.NANOSECONDS, this.timeUnit) : -1, this.timeUnit, false);
            // use reflection to get around final fields
            Reflector.setField(TIMING_START_TIME, result, newStart);
            Reflector.setField(TIMING_STOP_TIME, result, newStop);
        }
        return result;
    }


    /**
     * Recomputes the total time as the sum of the known command, processing
     * and response times.
     */
    protected final synchronized void updateTotalTime()
    {
        // With all parts unknown the total is n/a. Otherwise unknown parts count as 0, and each
        // addition saturates at Long.MAX_VALUE.
        if (this.commandTimeNanos < 0 && this.processingTimeNanos < 0 && this.responseTimeNanos < 0)
            this.totalTimeNanos = -1;
        else
        {
            this.totalTimeNanos = this.commandTimeNanos >= 0 ? this.commandTimeNanos : 0;
            if (this.processingTimeNanos >= 0)
            {
                this.totalTimeNanos += this.processingTimeNanos;
                if (this.totalTimeNanos < 0) // overflow?
                    this.totalTimeNanos = Long.MAX_VALUE;
            }
            if (this.responseTimeNanos >= 0)
            {
                this.totalTimeNanos += this.responseTimeNanos;
                if (this.totalTimeNanos < 0) // overflow?
                    this.totalTimeNanos = Long.MAX_VALUE;
            }
        }
    }
}
