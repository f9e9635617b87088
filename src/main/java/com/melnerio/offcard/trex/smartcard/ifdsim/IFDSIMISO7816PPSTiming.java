package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.CommandTimings;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** A special timing implementation that is used in conjunction with IFDSIM timings for PPS sessions. */
class IFDSIMISO7816PPSTiming extends Timing {

	/**
	 * Reflective handles on Timing's start and stop fields, resolved once per class; merge reads
	 * and writes them directly.
	 */
	private static final Field TIMING_START_TIME = Reflector.getAccessibleField(Timing.class, "startTime");
	private static final Field TIMING_STOP_TIME = Reflector.getAccessibleField(Timing.class, "stopTime");

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("elapsed PPS time");
		// A negative total means no measurement. The value is zero-padded to five digits, e.g. 42
		// prints as 00042.
		if (totalTimeNanos >= 0)
			result.append(" (").append((preciseTiming) ? "precise" : "imprecise").append(") [").append(logTimeUnitToString()).append("]: ").append(String.format("%1$05d", convertTimeRounded(totalTimeNanos, TimeUnit.NANOSECONDS, getLogTimeUnit())));
		else
			result.append(": n/a");
		return result.toString();
	}
	
	/**
	 * Aggregates another timing instance with this instance. The result is a new timing instance that spans
	 * the start and stop times of both timings.
	 * @param timing the other timing instance
	 * @return a new timing instance with overall duration values
	 */
	@Override
	public IFDSIMISO7816PPSTiming merge(Timing timing) {
		// Only timings of this type can be merged; a null argument fails on getClass.
		if (!(timing instanceof IFDSIMISO7816PPSTiming))
			throw new IllegalArgumentException("cannot merge with timing of type " + ClassUtil.getSimpleClassName(timing.getClass()));

		IFDSIMISO7816PPSTiming result;
		long thisStart, thisStop;
		// Each timing's monitor is held on its own, never both at once, while its start and stop are read.
		synchronized (this) {
			thisStart = (Long) Reflector.getField(TIMING_START_TIME, this);
			thisStop = (Long) Reflector.getField(TIMING_STOP_TIME, this);
		}
		synchronized (timing) {
			long otherStart = (Long) Reflector.getField(TIMING_START_TIME, timing);
			long otherStop = (Long) Reflector.getField(TIMING_STOP_TIME, timing);
			long minStart = Math.min(thisStart, otherStart);
			long minStop = Math.min(thisStop, otherStop);
			// A negative start counts as unset: the smaller start is used if it is set, otherwise
			// the larger one, e.g. -1 and 100 give 100.
			long newStart = (minStart >= 0) ? minStart : Math.max(thisStart, otherStart);
			long newStop = Math.max(thisStop, otherStop);
			long newTotal;

			// If either timing was never stopped, the merged stop and total are -1.
			if (minStop >= 0) {
				newTotal = newStop - newStart;
				// A negative span from overflow or a stop before the start is reported as
				// Long.MAX_VALUE.
				if (newTotal < 0)
					newTotal = Long.MAX_VALUE;
			}
			else {
				newStop = -1;
				newTotal = -1;
			}

			result = new IFDSIMISO7816PPSTiming();
			result.totalTimeNanos = newTotal;
			Reflector.setField(TIMING_START_TIME, result, newStart);
			Reflector.setField(TIMING_STOP_TIME, result, newStop);
		}
		return result;
	}

	
	/**
	 * Stops this timing instance.
	 * @param timing the command (APDU) timings
	 */
	synchronized void stop(CommandTimings timing) {
		stop();
		// The IFDSIM working time replaces the measured total only if positive, e.g. 250 µs gives
		// 250000 ns.
		if (timing.workingTime > 0) {
			this.preciseTiming = true;
			this.totalTimeNanos = TimeUnit.NANOSECONDS.convert(timing.workingTime, TimeUnit.MICROSECONDS);
		}
	}
}
