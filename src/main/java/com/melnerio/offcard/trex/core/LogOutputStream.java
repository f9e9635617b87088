package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.logging.LogEvent;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

/** An output stream writing to TRex logging.
 * Each line written to the stream produces a log entry.
 */
final class LogOutputStream extends OutputStream {
	/** The default buffer size. */
	private static final int DEFAULT_BUFFER_SIZE = 1024;

	/** The context to log to. */
	private TestContext context;

	/** Whether to log incoming lines as errors. */
	private boolean logAsError;

	/** The buffer to collect data in. */
	private byte[] buffer;

	/** The current fill level of the buffer. */
	private int count;

	/** The class to use as caller class for logging
	 * (if null, the caller is determined from the stack). */
	private Class<?> callerClass;

	/** The caller's method to use for logging
	 * (if null, the caller is determined from the stack). */
	private String callerMethod;

	/** Creates an output stream writing to a test context's log.
	 * @param ctxt the test context to write to
	 * @param logError whether log entries shall be treated as <b>error</b>
	 *   (as opposed to <i>info</i>)
	 */
	LogOutputStream(TestContext ctxt, boolean logError) {
		if (ctxt == null) throw new NullPointerException();
		this.context = ctxt;
		this.logAsError = logError;
		this.buffer = new byte[DEFAULT_BUFFER_SIZE];
		this.count = 0;
		this.callerClass = null;
		this.callerMethod = null;
	}

	/** Adds a byte to the buffer, and
	 * outputs a line if the byte represents <tt>'\n'</tt>.
	 */
	@Override
	public synchronized void write(int b) {
		byte val = (byte)b;
		// The count is advanced first, so the buffer doubles once the new count exceeds its
		// length. For example, the 1025th byte grows 1024 to 2048.
		int prevCount = this.count++;
		int len = this.buffer.length;
		if (count > len) {
			this.buffer = Arrays.copyOf(this.buffer, len << 1);
		}
		this.buffer[prevCount] = val;
		// The newline byte itself sits at prevCount. logBuffer decodes only the bytes before it.
		if (val == '\n') logBuffer(prevCount);
	}

	/** Adds several bytes to the buffer, and
	 * outputs the lines completed by a <tt>'\n'</tt>.
	 */
	@Override
	public synchronized void write(byte[] b, int off, int len) {
		// The off+len < 0 test catches int overflow of the sum.
		if ( off < 0 ||
			 off >= b.length ||
			 len < 0 ||
			 off+len > b.length ||
			 off+len < 0 )                    // check for overflow
		{
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) return;

		int prevCount = this.count;
		this.count += len;
		if (this.count > this.buffer.length) {
			// Growing to the larger of double the size and the needed count lets a large chunk fit
			// with a single copy.
			this.buffer = Arrays.copyOf(this.buffer,
				Math.max(this.buffer.length << 1, this.count));
		}
		System.arraycopy(b, off, this.buffer, prevCount, len);
		// logBuffer handles any further lines itself
		for (int i = prevCount-1; ++i < this.count; ) {
			if (this.buffer[i] == '\n') {
				logBuffer(i);
				return;
			}
		}
	}

	/** Closes the stream, logging any pending data as a final line. */
	@Override
	public void close() {
		// A pending partial line is flushed by appending a newline. An empty buffer logs nothing.
		if (this.count > 0) this.write('\n');
	}

	/** Sets the class and method name of the caller to get logged.
	 * If <b>clazz</b> is <code>null</code>, the caller is determined
	 * from the stack as the caller of {@link PrintStream}.
	 * @param clazz the caller's class (may be <code>null</code>)
	 * @param method the name of the caller's class's method
	 *   (may only be <code>null</code> if <b>clazz</b> is <code>null</code>)
	 */
	void setCallerClassAndMethod(Class<?> clazz, String method) {
		// method may be null only together with clazz.
		if ((method == null) && (clazz != null)) throw new NullPointerException();
		this.callerClass = clazz;
		this.callerMethod = method;
	}

	/** Extracts the buffer portion containing the next
	 * line, and logs it via the TRex logger.<br>
	 * The data written to an OutputStream is often bytes
	 * representing a text of some encoding. Messages such
	 * as <tt>"Retrying in 16 seconds...\n"</tt> often result
	 * from a <pre>System.out.printf()</pre> operation.
	 * For such operations, we are interested in the text, with
	 * the machine-local encoding. Hence, the <code>String(byte[])</code>
	 * constructor with the <u>default character encoding</u> is used.
	 * @param newLinePos the offset of the <tt>'\n'</tt> ending the line
	 */
	@SuppressFBWarnings(
		value = "DM_DEFAULT_ENCODING",
		justification = "platform default character encoding is OK")
	private void logBuffer(int newLinePos) {
		// try to decode the line in any case
		String msg = new String(this.buffer, 0, newLinePos++);

		// ensure capacity for continued text and skip the line
		int pos = -1;
		// Moves the bytes after the newline to the front, leaving room for at least 1024 bytes.
		// For example, with count 30 and the newline at 9, the message is bytes 0 to 8, the buffer
		// keeps 20 bytes in 1024, and count becomes 20.
		this.buffer = Arrays.copyOfRange(this.buffer, newLinePos,
			Math.max(this.count, newLinePos+DEFAULT_BUFFER_SIZE));
		this.count -= newLinePos;

		// The finally block keeps later lines logged even when the assertion below is thrown.
		try {
			// log if anything to log
			if ((msg.length() > 0) && (msg.trim().length() > 0)) {
				Class<?> caller = this.callerClass;
				String method = this.callerMethod;
				if (caller == null) {
					// Without a preset caller, the logged caller is the code that called
					// PrintStream.
					ClassUtil.Caller caller_ = ClassUtil.getCallerClassAndMethod(PrintStream.class, true);
					caller = caller_.clazz;
					method = caller_.methodName;
				}
				TRexLogger.LOGGER.logp(this.logAsError ? LogEvent.ERROR : LogEvent.INFO, caller, method, msg);
				if (this.logAsError) {

					// ensure errors in the stream are seen
					{
						// An error line marks the running test as FAILED_INTERNAL.
						TestElementAnchor currentTest = this.context.getCurrentTest();
						if (context.getCurrentTest() != null) {
							currentTest.updateState(TestState.FAILED_INTERNAL);
						}
					}

					// an assertion error notifies the developer if assertions are enabled
					try {
						//noinspection ConstantConditions,AssertWithSideEffects
						assert false : msg;
					} catch (AssertionError ae) {
						// cleanup: remove the stream internals from the stack
						String name = PrintStream.class.getName();
						StackTraceElement[] stackItems = ae.getStackTrace();
						ArrayList<StackTraceElement> newStack = new ArrayList<StackTraceElement>();
						// Keeps the frames from the bottom of the stack up to the first
						// PrintStream frame, so the trace starts at the printing code. If no
						// PrintStream frame exists, all frames are kept.
						for (int current = stackItems.length-1; current >= 0; --current) {
							if (name.equals(stackItems[current].getClassName())) break;
							newStack.add(0, stackItems[current]);
						}
						ae.setStackTrace(newStack.toArray(new StackTraceElement[newStack.size()]));
						throw ae;
					}
				}
			}
		} finally {
			// log the next line, which in turn handles the following ones
			while (++pos < this.count) {
				// pos starts at -1, so the scan begins at 0. Each recursive call logs one line, so
				// the recursion depth equals the number of buffered lines.
				if (this.buffer[pos] == '\n') {
					logBuffer(pos);
					break;
				}
			}
		}
	}
}
