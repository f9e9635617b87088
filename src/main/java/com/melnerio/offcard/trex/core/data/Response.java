package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;

/**
 * A <B>Response</B> is the term for the data received from a target as a result of a TRex command.
 *
 * <P>
 * A Response holds the timing data belonging to it and can be marked as transformed.
 * </P>
 *
 * <P>
 * In addition, some generic check methods are provided here, which assert that the
 * response matches expected data or timing.
 * </P>
 *
 * <HR>
 *
 * @param <R>
 *        the concrete (local) Response type.
 * @param <T>
 *        the concrete Response {@link Timing} type.
 */
public abstract class Response<R extends Response<R, T>, T extends Timing>
  extends DataUnit {

	/**
	 * The timing part of the full set of response data.
	 */
	protected final T timing;

	/**
	 * Constructs a Response object.
	 *
	 * @param timing
	 *        the timing values belonging to the response;
	 *        <CODE><B>null</B></CODE> is <I>not</I> accepted.
	 *
	 * @throws NullPointerException
	 *         in case <CODE>timing</CODE> was <CODE><B>null</B></CODE>
	 */
	protected Response(T timing) {
		super();
		timing.getClass(); // throws NullPointerException on null
		this.timing = timing;
		this.isTransformed = false;
	}

	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Retrieves the response timing object associated with this response.
	 *
	 * @return the T-timing object associated with this response.
	 */
	public T getTiming() { return timing; }

	/**
	 * Identifies if this Response instance has been marked as transformed.
	 * 
	 * @return <CODE><B>true</B></CODE> if the Response has undergone a transformation;
	 *         <CODE><B>false</B></CODE> else.
	 *
	 * @see #setTransformed()
	 */
	public final boolean isTransformed() {
		return isTransformed;
	}

	/**
	 * Marks this Response as processed by a transformer.
	 * 
	 * @return this
	 */
	public final R setTransformed() {
		this.isTransformed = true;
		// The unchecked cast holds only when R is the concrete class itself, as in class X extends
		// Response<X, T>. Otherwise the caller gets a ClassCastException where the result is used
		// as R.
		@SuppressWarnings("unchecked")
                final R result = (R)this;
                return result;
	}

	/** true if the response was actually transformed */
	private boolean isTransformed;

	/////////////////////////////////////////////////////////////////////////////
	//
	// response evaluation
	//
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Checks that this response signals successful processing.
	 *
	 * @return this Response as a convenience.
	 *         The return value's only purpose is chaining with other of these methods.
	 *
	 * @throws AssertionError
	 *         in case what is expected does not match
	 */
	public abstract R checkOK();

	/**
	 * Verifies that this response's data matches exactly the expected data.
	 *
	 * @param expected
	 *        the data that is expected from the response.
	 *
	 * @return this Response as a convenience.
	 *         The return value's only purpose is chaining with other of these methods.
	 *
	 * @throws AssertionError
	 *         in case what is expected does not match
	 */
	public R checkExact(byte... expected) {
		// A null expected array throws NullPointerException once the data differ, since its length
		// is read below.
		byte[] mydata = toByteArray();
		boolean match = Arrays.equals(mydata,expected);
		if (!match) {
			// idx becomes the first differing index, or the shorter length when one array is a
			// prefix of the other. Example: data 01 02 03 against 01 05 gives 1; data 01 02
			// against 01 02 03 gives 2.
			int idx, minlen = Math.min(mydata.length,expected.length);
			for (idx = 0; idx < minlen; idx++) {
				if (mydata[idx] != expected[idx]) break;
			}
			// This is a Java assert: with assertions disabled (no -ea), a mismatch is not reported
			// and the method returns normally. When assertions are enabled it always fails here,
			// since match is false.
			assert match : toString() + " differs from expected " + StringUtil.toHexString(expected,2) + ", first difference at index " + idx;
		}
		@SuppressWarnings("unchecked")
                final R result = (R)this;
		return result;
	}

	/**
	 * Verifies that this response's data matches exactly the expected data.
	 *
	 * @param expected
	 *        the data that is expected from the response.
	 *
	 * @return this Response as a convenience.
	 *         The return value's only purpose is chaining with other of these methods.
	 *
	 * @throws AssertionError
	 *         in case what is expected does not match
	 */
	public R checkExact(ByteSequence expected) { return checkExact(expected.toByteArray()); }

	/**
	 * Verifies that this response's data matches exactly the expected data.
	 *
	 * @param expected
	 *        the data that is expected from the response, as parsed by
	 *        <CODE>StringUtil.parseByteArray</CODE>.
	 *
	 * @return this Response as a convenience.
	 *         The return value's only purpose is chaining with other of these methods.
	 *
	 * @throws AssertionError
	 *         in case what is expected does not match
	 */
	public R checkExact(String expected) { return checkExact(StringUtil.parseByteArray(expected)); }

	/**
	 * Verifies that this response's data matches exactly the data of another response;
	 * timing is not compared.
	 *
	 * @param expected
	 *        the response whose data is expected.
	 *
	 * @return this Response as a convenience.
	 *         The return value's only purpose is chaining with other of these methods.
	 *
	 * @throws AssertionError
	 *         in case what is expected does not match
	 */
	public R checkExact(R expected) { return checkExact(expected.toByteArray()); }

	/**
	 * Verifies that this response's timing exceeds (or exactly meets) the expected response timing
	 * (<CODE>this &ge; expected</CODE>).
	 *
	 * @param expected
	 *        the reference timing to compare to
	 *
	 * @return this Response as a convenience.
	 *         The return value's only purpose is chaining with other of these methods.
	 *
	 * @throws AssertionError
	 *         in case what is expected does not match
	 *
	 * @see #checkMaxTiming(Timing)
	 */
	public R checkMinTiming(T expected) {
		T myTiming = getTiming();
		// Equal timings pass, and the order is the one given by Timing's compareTo. As with
		// checkExact, the check only happens when assertions are enabled.
		assert myTiming.compareTo(expected) >= 0 : myTiming.toString() + " is less than " + expected.toString();
		@SuppressWarnings("unchecked")
                final R result = (R)this;
                return result;
	}

	/**
	 * Verifies that this response's timing is below (or exactly as) the expected response maximum timing
	 * (<CODE>this &le; expected</CODE>).
	 *
	 * @param expected
	 *        the reference timing to compare to
	 *
	 * @return this Response as a convenience.
	 *         The return value's only purpose is chaining with other of these methods.
	 *
	 * @throws AssertionError
	 *         in case what is expected does not match
	 *
	 * @see #checkMinTiming(Timing)
	 */
	public R checkMaxTiming(T expected) {
		T myTiming = getTiming();
		// Equal timings pass here too; the failure message is built only when the assertion fails.
		assert myTiming.compareTo(expected) <= 0 : myTiming.toString() + " is greater than " + expected.toString();
		@SuppressWarnings("unchecked")
                final R result = (R)this;
                return result;
	}

}
