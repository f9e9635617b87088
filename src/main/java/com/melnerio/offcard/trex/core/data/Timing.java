package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.internal.ClassUtil;

import java.util.concurrent.TimeUnit;

/**
 * A thread-safe lightweight timer based on {@link System#nanoTime()}.
 */
public class Timing implements Comparable<Timing> {
    /**
     * Sentinel for unset start, stop and total values. The code tests with "< 0" rather than
     * equality, so any negative value counts as unset.
     */
    public static final long NOT_SET = -1L;
    // time unit used for reporting the total time of this timing instance
    protected final TimeUnit timeUnit;
    /**
     * These fields are volatile so the unsynchronized getters see values written by the
     * synchronized start, stop and merge.
     */
    protected volatile boolean preciseTiming; // true if the timing was measured precisely
    private volatile long startTime;
    private volatile long stopTime;
    protected volatile long totalTimeNanos; // elapsed time in nanos
    /**
     * Shared by all instances. Null means each instance prints in its own time unit (see
     * getLogTimeUnit).
     */
    private static TimeUnit logTimeUnit = TimeUnit.MILLISECONDS;
    private static final String LOG_TIME_UNIT = "LogTimeUnit";

    static {
        try {
            ConfigSection logging =
                TRex.getCurrentTestRun().getConfiguration().getSection("Logging");
            // "DEFAULT" selects the per-instance unit; otherwise the configured unit is used, with
            // milliseconds as fallback. If the configuration cannot be read, milliseconds stay in
            // effect.
            logTimeUnit = "DEFAULT".equals(logging.getValue(LOG_TIME_UNIT, "")) ?
                null : logging.getValue(LOG_TIME_UNIT, TimeUnit.MILLISECONDS);
        } catch (RuntimeException rx) {
            //ignored, TRex might not be initialized
        }
    }

    /**
     * Creates a timing object with time unit {@code MILLISECONDS}
     * and no measurement performed so far.
     */
    public Timing() {
        this(TimeUnit.MILLISECONDS);
    }

    /**
     * Creates a timing object with no measurement performed so far.
     *
     * @param timeUnit Das Ziel-Zeitmaß, für das Aufrufen der in dieser Klasse
     * gekapselten Zeit-Werte.
     */
    public Timing(TimeUnit timeUnit) {
        this(NOT_SET, timeUnit, false);
    }

    /**
     * Creates a timing object with the given total time.
     * A negative total time means that no measurement has been performed so far.
     *
     * @param totalTime Measured total Time in dieser {@code timeUnit}
     * @param timeUnit Das Ziel-Zeitmaß, für das Aufrufen der in dieser Klasse
     * gekapselten Zeit-Werte.
     * @param precise Ob die timing measurements hochgenau gemessen wurden
     */
    public Timing(long totalTime, TimeUnit timeUnit, boolean precise) {
        // Fails with NullPointerException on a null unit before any field is assigned.
        timeUnit.getClass(); // check null
        // For example, 5 ms becomes 5_000_000 ns; any negative total stores NOT_SET.
        this.totalTimeNanos =
                        totalTime >= 0L ? TimeUnit.NANOSECONDS.convert(totalTime, timeUnit) :
                            NOT_SET;
        if (totalTime >= 0L && this.totalTimeNanos < 0L) { // overflow check
            this.totalTimeNanos = Long.MAX_VALUE;
        }
        this.timeUnit = timeUnit;
        this.preciseTiming = precise;
        // set some default timing in case measurements are feed back via totalTime only
        if (totalTime >= 0L) {
            // The synthesized start and stop let merge combine timings created from a total: a
            // total of 5 ms gives start = now - 5_000_000. Because stop is set, start() then
            // always throws on such an instance.
            stopTime = System.nanoTime();
            startTime = stopTime - this.totalTimeNanos;
            // nanoTime may be small or negative. A negative start would read as NOT_SET, so the
            // span is moved to 0..total.
            if (startTime < 0L) {
                startTime = 0;
                stopTime = this.totalTimeNanos; // at least keep total time
            }
        } else {
            stopTime = NOT_SET;
            startTime = NOT_SET;
        }
    }

    /**
     * Returns true if the timing was measured precisely.
     * @return if precise timing
     */
    public final boolean isPrecise() {
        return this.preciseTiming;
    }

    /**
     * Returns the total elapsed time.
     * If no measurement has taken place yet, then the return value is -1.
     *
     * @return total elapsed time in the time unit of this timing
     *
     * @see #getTimeUnit()
     */
    public long getTotalTime() {
        return getTotalTimeAs(this.timeUnit);
    }

    /**
     * Returns the total elapsed time as specific {@code desiredTimeUnit}
     * @param desiredTimeUnit desired time unit
     * @return total elapsed time, -1 if not measured yet
     */
    public long getTotalTimeAs(TimeUnit desiredTimeUnit) {
        // Rounds half up instead of truncating: 1_500_000 ns is 2 ms and 1_499_999 ns is 1 ms.
        return this.totalTimeNanos >= 0L ?
            convertTimeRounded(this.totalTimeNanos, TimeUnit.NANOSECONDS, desiredTimeUnit) :
            NOT_SET;
    }

    /**
     * Returns the time unit used for reporting all times.
     * @return time unit
     *
     * @see #getTotalTime()
     */
    public final TimeUnit getTimeUnit() {
        return this.timeUnit;
    }

    /**
     * Returns the time unit used for printing.
     * @return time unit for printing
     */
    public final TimeUnit getLogTimeUnit() {
        return logTimeUnit != null ? logTimeUnit : this.timeUnit;
    }

    @Override
    public int compareTo(Timing timing) {
        // Unset timings compare as -1, so they sort before every measured one, including a zero
        // duration.
        long thisTotal = this.getTotalTimeAs(TimeUnit.NANOSECONDS);
        long otherTotal = timing.getTotalTimeAs(TimeUnit.NANOSECONDS);
        return thisTotal == otherTotal ? 0 : (thisTotal < otherTotal ? -1 : 1);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only the exact class and the rounded nanosecond total. Precision and
        // start/stop times are ignored, which matches hashCode.
        return obj != null &&
                        this.getClass() == obj.getClass() &&
                        this.getTotalTimeAs(TimeUnit.NANOSECONDS) == ((Timing)obj).getTotalTimeAs(TimeUnit.NANOSECONDS);
    }

    @Override
    public final int hashCode() {
        long val = this.getTotalTimeAs(TimeUnit.NANOSECONDS);
        // Folds the 64-bit total into 32 bits; an unset timing (-1) hashes to 0.
        return (int)(val >> 32) ^ (int)val; // keep it simple
    }

    /**
     * Returns a flat representation for this timing following the schema:
     * <pre>
     * {@code
     *  elapsed time (<i>precision</i>) [<i>timeunit</i>]: <i>value</i>
     * }
     * </pre>
     * with value padded to at least five digits in the log time unit,
     * or {@code elapsed time: n/a} if no timing is available.
     * @return textual total timer value
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("elapsed time");
        // For example, 42 ms imprecise prints "elapsed time (imprecise) [ms]: 00042".
        if (this.totalTimeNanos >= 0L) {
            result.append(" (")
                  .append(this.preciseTiming ? "precise" : "imprecise")
                  .append(") [").append(logTimeUnitToString()).append("]: ")
                  .append(String.format("%1$05d",
                                        convertTimeRounded(this.totalTimeNanos, TimeUnit.NANOSECONDS, getLogTimeUnit())));
        } else {
            result.append(": n/a");
        }
        return result.toString();
    }

    /**
     * Start timing, calling {@link System#nanoTime()}.
     *
     * @exception IllegalStateException thrown when timer has already been stopped
     */
    public synchronized void start() {
        // Calling start again before stop just restarts the measurement. A timing created with a
        // total counts as stopped.
        if (this.stopTime < 0L) {
            this.startTime = System.nanoTime();
        } else {
            throw new IllegalStateException("timer cannot be started again once it has been stopped");
        }
    }

    /**
     * Stop timing, calling {@link System#nanoTime()}.
     * Must be run only once.
     *
     * @exception IllegalStateException thrown when timer has not been started or has already been stopped
     */
    public synchronized void stop() {
        // The started check comes first, so stop on a fresh timing reports "not started" rather
        // than "already stopped".
        if (this.startTime < 0L) {
            throw new IllegalStateException("timer has not been started before stopping");
        } else if (this.stopTime > 0L) {
            throw new IllegalStateException("timer has already been stopped");
        } else {
            this.stopTime = System.nanoTime();
            this.totalTimeNanos = this.stopTime - this.startTime;
            // A measured interval is always marked imprecise. Only timings built by the total-time
            // constructor, or merges of two precise ones, are precise.
            this.preciseTiming = false; // we don't know
            // A negative difference is clamped to Long.MAX_VALUE so the total never reads as
            // NOT_SET.
            if (this.totalTimeNanos < 0L) { // overflow check
                this.totalTimeNanos = Long.MAX_VALUE;
            }
        }
    }

    /**
     * Merges this timing with an additional timing; the resulting overall time spans
     * from the earliest start time to the latest stop time.
     * Neither of the merged timings is changed. The result is precise only if both
     * merged timings are precise.
     *
     * @param additionalTiming the additional timing object
     * @return the merged timing object
     *
     * @exception UnsupportedOperationException thrown when this timing is not exactly of type {@code Timing}
     * @exception IllegalArgumentException thrown when the additional timing is not exactly of type {@code Timing}
     */
    public Timing merge(Timing additionalTiming) {
        // The argument's fields are copied under its own lock first, so the two locks are never
        // held together.
        long otherStartTime;
        long otherStopTime;
        boolean otherPreciseTiming;
        synchronized (additionalTiming) {
            otherStartTime = additionalTiming.startTime;
            otherStopTime = additionalTiming.stopTime;
            otherPreciseTiming = additionalTiming.preciseTiming;
        }
        synchronized (this) {
            // Both operands must be exactly Timing. The checks run under this timing's lock,
            // before any field of this timing is read.
            if (this.getClass() != Timing.class) { // refuse merging of subclass instances
                throw new UnsupportedOperationException("cannot merge timing of type " +
                                                        ClassUtil.getSimpleClassName(this.getClass()));
            } else if (additionalTiming.getClass() != Timing.class) { // ensure *exact* same type
                throw new IllegalArgumentException("cannot merge with timing of type " +
                                                   ClassUtil.getSimpleClassName(additionalTiming.getClass()));
            }
            // The result takes this timing's unit, not the argument's.
            Timing result = new Timing(this.timeUnit);
            long minStartTime = Math.min(this.startTime, otherStartTime);
            long minStopTime = Math.min(this.stopTime, otherStopTime);
            // This picks the earliest start that is set. With starts 100 and NOT_SET, min gives
            // -1, so max picks 100.
            result.startTime =
                    minStartTime >= 0L ? minStartTime : Math.max(this.startTime, otherStartTime);
            result.stopTime = Math.max(this.stopTime, otherStopTime);
            // Spans 100..300 and 50..200 merge to 50..300 with a total of 250. If either input is
            // unstopped, the result has no stop time and no total, though its start may be set.
            if (minStopTime >= 0L) { // i.e. both not NOT_SET
                result.totalTimeNanos = result.stopTime - result.startTime;
                if (result.totalTimeNanos < 0L) { // overflow check
                    result.totalTimeNanos = Long.MAX_VALUE;
                }
            } else {
                result.stopTime = NOT_SET;
                result.totalTimeNanos = NOT_SET;
            }
            result.preciseTiming = this.preciseTiming & otherPreciseTiming;
            return result;
        }
    }

    protected final String logTimeUnitToString() {
        return timeUnitToString(getLogTimeUnit());
    }

    /**
     * converts time unit enumeration to string as used for printing.
     * @param timeUnit time unit to print
     * @return string repr. of time unit for reporting
     */
    public static final String timeUnitToString(TimeUnit timeUnit) {
        switch (timeUnit) {
            case NANOSECONDS: return "ns";
            case MICROSECONDS: return "micros";
            case MILLISECONDS: return "ms";
            case SECONDS: return "s";
            case MINUTES: return "min";
            case HOURS: return "h";
            case DAYS: return "d";
            default: return timeUnit.toString();
        }
    }

    /**
     * Convenience method in order to closer specify rounding when converting the initially measured time.
     * E.g. measured time is 1ns, then
     * <ul>
     * <li>1ns</li>
     * <li>0µs due to rounding</li>
     * </ul>
     *
     * and with measured time 5ms:
     * <ul>
     * <li>5000000ns</li>
     * <li>5000µs</li>
     * <li>5ms</li>
     * <li>0s</li>
     * </ul>
     *
     * Java's conversion method {@linkplain TimeUnit#convert(long, TimeUnit)} truncates the resulting value,
     * this method ensures that the source value will be rounded so that arithmetic comparison of
     * various timing objects with varying unit will be closer to the common denominator.
     *
     * @param sourceDuration duration long value in defined source unit
     * @param sourceUnit source unit of init value
     * @param destinationUnit destination unit converted to
     * @return Measured time value rounded to the given time unit.
     */
    public static final long convertTimeRounded(long sourceDuration, TimeUnit sourceUnit,
                                                TimeUnit destinationUnit) {
        long result;
        // Relies on the TimeUnit constants being declared from NANOSECONDS to DAYS, so a higher
        // ordinal is coarser.
        if (destinationUnit.ordinal() > sourceUnit.ordinal()) {
            // destination granularity coarser than source, rounding via immediate finer value necessary
            TimeUnit nextFinerGranularity = TimeUnit.values()[destinationUnit.ordinal() - 1];
            long finer = nextFinerGranularity.convert(sourceDuration, sourceUnit);
            long point5destination = nextFinerGranularity.convert(1, destinationUnit) / 2;
            long totalFiner = finer + point5destination;
            // finer may already be saturated at Long.MAX_VALUE by convert, and adding half would
            // wrap it negative.
            if (totalFiner < 0L) { // overflow check
                totalFiner = Long.MAX_VALUE;
            }
            result = destinationUnit.convert(totalFiner, nextFinerGranularity);
        } else { // destination has same or finer granularity, direct conversion
            // TimeUnit.convert saturates at Long.MAX_VALUE here instead of overflowing.
            result = destinationUnit.convert(sourceDuration, sourceUnit);
        }
        return result;
    }
}
