package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.CommandTimings;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;

import java.util.concurrent.TimeUnit;

/** A special timing implementation that is used in conjunction with IFDSIM timings. */
class IFDSIMISO7816APDUTiming extends APDUTiming {

	/**
	 * Stops this timing instance and applies the IFDSIM APDU time values if applicable.
	 * @param timing the command (APDU) timings
	 * @param terminal internal value as provided by IFDSIM card instance
	 * @param protocol internal value as provided by IFDSIM card instance
	 */
	synchronized void stop(CommandTimings timing, int terminal, int protocol) {
		// The host-measured times stay in place when IFDSIM reports no positive value at all.
		super.stop();
		int send = timing.sendingTime;
		int work = timing.workingTime;
		int recv = timing.receivingTime;

		if ((send > 0) || (work > 0) || (recv > 0)) {
			// IFDSIM gets unstable duration values on some occasions. filter large values here
			if ((protocol == 0) && (terminal == 0) && (work > 16777100) && (work < 16777799)) {
				// filtered out
			}
			else {
				// packet times
				this.preciseTiming = true;
		    	// Each value is in microseconds and replaces its part only if positive, e.g. 1500
		    	// becomes 1500000 ns.
		    	if (send > 0)
		    		this.commandTimeNanos = TimeUnit.NANOSECONDS.convert(send, TimeUnit.MICROSECONDS);

				// card processing
		    	if (work > 0)
		    		this.processingTimeNanos = TimeUnit.NANOSECONDS.convert(work, TimeUnit.MICROSECONDS);
				
		    	// secondary packet times
		    	if (recv > 0)
	    			this.responseTimeNanos = TimeUnit.NANOSECONDS.convert(recv, TimeUnit.MICROSECONDS);
			}
			// Runs even when the values were filtered out.
			updateTotalTime();
		}
	}
}
