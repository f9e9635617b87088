package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;

/**
 * Holds the Continuous Processing mode.
 * 
 * <p>
 * The mode is either requested by OPEN, in which case a timeout value is held,
 * or it is requested for an application, in which case continuous processing
 * is either enabled or disabled.
 */
public class ContinuousProcessing implements IBytesSerializable {

	/**
	 * @return Value of the Continuous Processing is valid for OPEN Command
	 */
	public boolean isRequestedByOpen() {
		return requestedByOpen;
	}

	/**
	 * @return Value of the Timeout Value, used when the Continuous Processing is requested by OPEN
	 */
	public int getTimeoutValue() {
		return timeoutValue;
	}

	/**
	 * @return Value of the State of the Continuous Processing, enabled or disabled
	 *
	 */
	public boolean isEnabledContinuousProcessing() {
		return enableContinuousProcessing;
	}

	/**
	 * @param requestedByOpen Value of the Continuous Processing is valid for OPEN Command
	 */
	public void setRequestedByOpen(boolean requestedByOpen) {
		this.requestedByOpen = requestedByOpen;
	}

	/**
	 * @param timeoutValue Value of the Timeout Value, from 0 up to 65535
	 */
	public void setTimeoutValue(int timeoutValue) {
		// Accepts 0 through 65535 inclusive, the range the two-byte form written by toBytes can
		// hold.
		if (timeoutValue <= MAX_TIMEOUT_VALUE && timeoutValue >=0)
			this.timeoutValue = timeoutValue;
		else
			throw new IllegalArgumentException("Illegal parameter - must be > 0 and smaller " + MAX_TIMEOUT_VALUE);
	}

	/**
	 * @param enableContinuousProcessing Value of the State of the Continuous Processing
	 */
	public void enableContinuousProcessing(boolean enableContinuousProcessing) {
		this.enableContinuousProcessing = enableContinuousProcessing;
	}

	/**
	 * Default constructor
	 */
	public ContinuousProcessing() {
		timeoutValue = 0;
		requestedByOpen = false;
		enableContinuousProcessing = false;
	}

	/**
	 * Creates an object from data whose format was created using <code>toBytes()</code>.
	 * 
	 * @param data Byte Value of the Continuous Processing
	 */
	public ContinuousProcessing(Bytes data) {
		assign(data);
	}

	/**
	 * Assigns a byte array to the object. The format must be the same as is created using <code>toBytes()</code>.
	 * One byte holds the application state (1 = disabled, 2 = enabled), two bytes hold the timeout value for OPEN.
	 * @param data The data to the assign
	 */
	public void assign(Bytes data) {
		// Clearing first means null or empty data leaves timeout 0 and the application state
		// disabled. requestedByOpen is not touched by clear and keeps its earlier value in that
		// case.
		clear();
		if (data == null || data.isEmpty())
			return;
		// Only two encodings exist: one byte for the application state, two bytes for an OPEN
		// timeout.
		if (data.getLength() > 2)
			throw new IllegalArgumentException("Illegal parameter");
		if (data.getLength() == 1) {
			// 1 means disabled and 2 means enabled. Any other byte is rejected, not treated as a
			// default.
			switch (data.get(0)) {
			case 1:
				enableContinuousProcessing = false;
				break;
			case 2:
				enableContinuousProcessing = true;
				break;
			default:
				throw new IllegalArgumentException("Illegal parameter");
			}
			requestedByOpen = false;
			timeoutValue = 0;
		} else {
			// A two-byte value always means an OPEN request, so the application state is forced
			// off.
			requestedByOpen = true;
			enableContinuousProcessing = false;
			timeoutValue = data.toInt();
		}
	}

	/**
	 * Clears the timeout value and the enabled state.
	 */
	public void clear() {
		timeoutValue = 0;
		enableContinuousProcessing = false;
	}

	/**
	 * Determines if any data is contained.
	 * 
	 * @return <code>true</code> if not data is contained, <code>false</code> otherwise. 
	 */
	public boolean isEmpty() {
		// Emptiness depends on the mode: an OPEN request with timeout 0, or an application request
		// that is not enabled.
		if (requestedByOpen && (timeoutValue == 0))
			return true;
		if (!requestedByOpen && !enableContinuousProcessing)
			return true;
		return false;
	}

	/**
	 * Creates a byte array holding the Continuous Processing value.
	 * 
	 * @return The data object
	 */
	public Bytes toBytes() {
		Bytes value = new Bytes();

		if (requestedByOpen) {
			// An OPEN request with timeout 0 produces no bytes at all.
			if (timeoutValue != 0) {
				value.setLength(2);
				value.setLong(0, timeoutValue, 2);
			}
		} else {
			// The application state is always written as one byte, 2 for enabled and 1 for
			// disabled, which is what assign expects.
			if (enableContinuousProcessing)
				value.append(2);
			else
				value.append(1);
		}
		return value;
	}

	/**
	 * Creates a human readable string from the data object.
	 * 
	 * @return The string.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("Continuous Processing value: \r\n");
		if (requestedByOpen) {
			sb.append("for OPEN \r\n");
			sb.append("Timeout: \r\n" + getTimeoutValue());
		}
		else {
			sb.append("for Application \r\n");
			sb.append("Continuous processing is \r\n");
			if (enableContinuousProcessing)
				sb.append("enabled: \r\n");
			else
				sb.append("disabled: \r\n");	
		}

		return sb.toString();
	}

	private boolean requestedByOpen;
	private int timeoutValue;
	private boolean enableContinuousProcessing;
	/**
	 * 65535 is the largest value that fits the two bytes written by toBytes.
	 */
	private int MAX_TIMEOUT_VALUE = 65535;
}
