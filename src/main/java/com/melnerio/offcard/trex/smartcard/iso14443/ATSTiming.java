package com.melnerio.offcard.trex.smartcard.iso14443;

import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class ATSTiming extends Timing {

	/**
	 * Timing keeps its start and stop times in fields that are read and written by reflection.
	 * Renaming them in Timing breaks loading this class.
	 */
	private static final Field TIMING_START_TIME = Reflector.getAccessibleField(Timing.class, "startTime");
	private static final Field TIMING_STOP_TIME = Reflector.getAccessibleField(Timing.class, "stopTime");

	
	public ATSTiming() {
		this(TimeUnit.MILLISECONDS);
	}
	
	public ATSTiming(TimeUnit unit) {
		// A total of -1 means no timing is known, and toString then prints "n/a".
		this(-1, unit, false);
	}
	
	public ATSTiming(long total, TimeUnit unit, boolean precise) {
		super(total, unit, precise);
	}

	
	/** Gets the ATS transmission time as a human-readable string.
	 * @return the time as a human-readable string
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("ATS transmission time");
		if (totalTimeNanos >= 0) {
			result.append(" (")
				  .append(preciseTiming ? "precise" : "imprecise")
				  .append(") [").append(logTimeUnitToString()).append("]: ")
				  .append(String.format("%1$05d", convertTimeRounded(totalTimeNanos, TimeUnit.NANOSECONDS, getLogTimeUnit())));
		} else {
			result.append(": n/a");
		}
		return result.toString();
	}

	
	/** Merges this ATSTiming with another, returning the result.
	 * @param timing timing value to merge with
	 * @return the merged timing
	 * @exception IllegalArgumentException if <code>timing</code> is of a type not mergeable with ATSTiming
	 */
	@Override
	public ATSTiming merge(Timing timing) {
		if (!(timing instanceof ATSTiming)) throw new IllegalArgumentException("cannot merge with timing of type " + ClassUtil.getSimpleClassName(timing.getClass()));

		ATSTiming atrTiming = (ATSTiming) timing;
		final ATSTiming result;
		long thisStart, thisStop;
		// Each timing's monitor is held on its own, never both at once, while its start and stop are read.
		synchronized (this) {
			thisStart = ((Long) Reflector.getField(TIMING_START_TIME, this)).longValue();
			thisStop = ((Long) Reflector.getField(TIMING_STOP_TIME, this)).longValue();
		}
		synchronized (timing) {
			long otherStart = ((Long) Reflector.getField(TIMING_START_TIME, atrTiming)).longValue();
			long otherStop = ((Long) Reflector.getField(TIMING_STOP_TIME, atrTiming)).longValue();
			// timing may be imprecise, so big start/stop numbers may have already wrapped over MAX_LONG
			long minStart = Math.min(thisStart, otherStart);
			long minStop = Math.min(thisStop, otherStop);
			// A negative start counts as invalid, so the larger start is taken instead.
			long newStart = minStart >= 0 ? minStart : Math.max(thisStart, otherStart);
			long newStop = Math.max(thisStop, otherStop);
			long newTotal;
			if (minStop >= 0) {
				// we have valid precise timing
				newTotal = newStop - newStart;
				// A negative difference (overflow) is clamped to Long.MAX_VALUE.
				if (newTotal < 0) newTotal = Long.MAX_VALUE;
			} else {
				// we have no precise timing (at least one of the timings was imprecise)
				newTotal = newStop = -1;
			}

			// The result is precise only if both inputs are precise. The total is converted from
			// nanoseconds into this object's unit.
			result = new ATSTiming(newTotal < 0 ? -1 : timeUnit.convert(newTotal, TimeUnit.NANOSECONDS), timeUnit, preciseTiming & atrTiming.preciseTiming);
			Reflector.setField(TIMING_START_TIME, result, Long.valueOf(newStart));
			Reflector.setField(TIMING_STOP_TIME, result, Long.valueOf(newStop));
		}
		return result;
	}
}
