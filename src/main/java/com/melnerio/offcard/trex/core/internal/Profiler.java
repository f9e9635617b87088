/*
 * Writes, for each thread that calls trace, the current call stack as one line into a text file of
 * its own, kept in a "-Profiler-" subdirectory of the directory held in LogWrapper's
 * WRAPPER_CLASS_DIR field. The static initializer creates that directory or deletes the plain
 * files already in it, and registers a shutdown hook that closes every open writer. trace opens a
 * file the first time a thread key is seen and appends the text built by invocationStackToString.
 * Both trace and the hook take the class lock before touching the writer map.
 */
package com.melnerio.offcard.trex.core.internal;

import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashMap;

/**
 * Profiling utility for T-REX. It creates one log file per thread containing
 * the invocation stack of every trace call.
 */
@SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE",
                    justification = "file deletion & failed directroy creation is only a problem of "
                                    + "file creation later fails too (which causes an error)")
public final class Profiler {
	private static final File LOG_DIR =
	                                    new File((File) Reflector.getField(Reflector.getAccessibleField(LogWrapper.class, "WRAPPER_CLASS_DIR"),
	                                                                       null), "-Profiler-");
	/**
	 * Counts the files opened so far; it is raised before each open, so a failed open still uses
	 * up a number.
	 */
	private static int threadNumber;
	private static final HashMap<String, PrintWriter> logFiles;

	static {
		//delete all log files on a new run !
		if (!LOG_DIR.exists()) {
			LOG_DIR.mkdirs();
		} else {
			for (File file : LOG_DIR.listFiles()) {
				if (file.isFile()) {
					file.delete();
				}
			}
		}

		// The hook reads logFiles only when it runs at JVM shutdown, by which time the map
		// assigned below exists.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				synchronized (Profiler.class) {
					for (PrintWriter pw : logFiles.values()) {
						pw.close();
					}
				}
			}
		});
		threadNumber = 0;
		logFiles = new HashMap<String, PrintWriter>();
	}

	private Profiler() {
		throw new UnsupportedOperationException();
	}

	@SuppressFBWarnings(value = "DM_DEFAULT_ENCODING",
	                    justification = "platform default character encoding is OK")
	public static final synchronized void trace() {
		try {
			Thread thread = Thread.currentThread();
			// Name, id and identity hash together form the key, so two threads that share a name
			// still get separate files.
			String tname = thread.getName() + " (" + thread.getId() + '~' + StringUtil.toHexString(System.identityHashCode(thread), 8) + ')';

			PrintWriter out = logFiles.get(tname);
			if (out == null) {
				try {
					int ext = ++threadNumber;
					// Pads the number to three digits: ext 7 gives Profiler007.txt and 42 gives
					// Profiler042.txt; from 1000 on the first part grows, so 1234 gives
					// Profiler1234.txt.
					out = new PrintWriter(new File(LOG_DIR, "Profiler" + ext / 100 + ext % 100 / 10 + ext % 10 + ".txt"));
					out.println();
					out.println(tname);
					out.println();
					logFiles.put(tname, out);
				} catch (FileNotFoundException fnfx) {
				}
			}

			if (out != null) {
				out.println(invocationStackToString());
				out.flush();
			}
		} catch (RuntimeException rx) {
		}
	}

	private static final String invocationStackToString() {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stackTrace = new Throwable().getStackTrace();
		if (stackTrace != null && stackTrace.length > 2) {
			// Starts at 2 to drop the frames of this method and of trace; the frames are appended
			// with no separator between them.
			for (int i = 2; i < stackTrace.length; i++) {
				sb.append(stackTrace[i].getFileName() != null ? stackTrace[i].getFileName() : "?").append(':').append(stackTrace[i].getLineNumber() > 0 ? (Integer) stackTrace[i].getLineNumber() : "?").append('(').append(stackTrace[i].getMethodName() != null ? stackTrace[i].getMethodName() : "?").append(')');
			}
		}
		return sb.toString();
	}
}
