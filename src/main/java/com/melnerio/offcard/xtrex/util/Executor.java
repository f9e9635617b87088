package com.melnerio.offcard.xtrex.util;

import com.melnerio.offcard.trex.core.logging.LogUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Small utility class to execute a system command.
 * <p>
 * The command is executed via an <code>exec</code> call and
 * its output and error buffers yielded as result. Neither input nor output of
 * the real process is copied to the corresponding std streams.
 */
public class Executor {

	/**
	 * Reader thread that starts itself in its constructor and copies every byte of the stream into
	 * an in-memory buffer until getBuffer() stops it or the stream ends.
	 */
	static final class InputBuffer extends Thread {
		private volatile boolean terminate;
		private BufferedInputStream reader;
		private ByteArrayOutputStream buffer;
		
		InputBuffer(String name, InputStream in) {
			super();
			this.reader=new BufferedInputStream(in);
			this.buffer=new ByteArrayOutputStream(8*1024);;
			this.setName(name);
			// This calls super.start() directly because the overridden start() below always
			// throws.
			super.start();
		}
		
		@Override
		public void start() {
			// The thread is already running once construction finishes, so any further start
			// request is rejected.
			throw new UnsupportedOperationException();
		}
		
		@Override @SuppressFBWarnings(value = {"DM_DEFAULT_ENCODING", "DE_MIGHT_IGNORE"}, justification = "platform default character encoding is OK; do not bother users with exceptions when closing streams")
		public void run() {
			try {
				while (!terminate) {
					// When nothing is available the loop yields instead of blocking in read(), so
					// the terminate flag set by getBuffer() can still end it.
					if (reader.available()>0) {
						final int character=reader.read();
						if (character==-1) {
							terminate=true;
							continue;
						}
						
						buffer.write(character);
					}
					else {
						Thread.yield();
					}
				}
			}
			catch (java.io.IOException iox) {
				// A read failure becomes part of the captured text, so the caller reads the stack
				// trace as if it were output.
				PrintWriter exceptionPrinter=new PrintWriter(buffer);
				iox.printStackTrace(exceptionPrinter);
				exceptionPrinter.close();
			}
			finally {
				try { buffer.close(); } catch (IOException iox) { }
				try { reader.close(); } catch (IOException iox) { }
			}
		}
		
		/**
		 * Determines if this thread is still running and if necessary
		 * requests termination and waits for the thread to die.
		 */
		@SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "platform default character encoding is OK")
		BufferedReader getBuffer() {
			// This waits up to 1 s per round and sets terminate after the first round, so bytes
			// still unread at that point are left out. Interrupts are swallowed and the wait
			// simply continues.
			while (this.isAlive()) {
				try {
					this.join(1000);
					terminate=true;
				}
				catch (InterruptedException ix) { }
			}
			
			try {
				//TODO - need to check character encoding - default should be JVM - so this might be inconsistent
				return new BufferedReader(new java.io.InputStreamReader(new java.io.ByteArrayInputStream(buffer.toByteArray())));
			}
			finally {
				// Both fields are cleared here, so getBuffer() may be called only once. A second
				// call fails on the null buffer.
				reader=null;
				buffer=null;
			}
		}
	}
	
	private Executor() {
		super();
	}
	
	/**
	 * Executes the specified String as system command using the Runtime class.
	 * 
	 * @param command
	 *            the command to execute
	 * @param result
	 *            return value if the command returned an error
	 * 
	 * @return the result of the execute call
	 * 
	 * @see Runtime#exec(String)
	 */
	@SuppressFBWarnings(value = "REC_CATCH_EXCEPTION", justification = "here OK that catch all also catches runtime exceptions")
	public static String execute(final String command, String result) {
		final StringBuilder buffer=new StringBuilder();
		// This takes the first word of the trimmed command and uses it only to name the reader
		// threads. For example, " ls -l " gives "ls". A null command throws here, outside the try.
		final String cmd=command.trim().indexOf(' ')>0?command.trim().substring(0,command.trim().indexOf(' ')):command.trim();
		
		LogUtil.logInfo("Exec: " + command);
		
		try {
			final Process process=Runtime.getRuntime().exec(command);
			final InputBuffer procOut=new InputBuffer(cmd+" Output Buffer",process.getInputStream());
			final InputBuffer procErr=new InputBuffer(cmd+" Error Buffer",process.getErrorStream());
			// Both reader threads already drain the pipes while the process runs, so a full pipe
			// cannot stall waitFor().
			final int exitCode;
			try {
				exitCode=process.waitFor();	// We really need to wait to read out the stdout / stderr!
			}
			catch (Exception x) {
				procOut.terminate=true;
				procErr.terminate=true;
				throw x;
			}
			
			String line;
			BufferedReader reader;
			
			reader=procOut.getBuffer();
			try {
				// Lines are rejoined with '\n' and no trailing newline, whatever terminators the
				// process wrote.
				while ((line=reader.readLine())!=null) {
					if (buffer.length()>0)
						buffer.append('\n');
					buffer.append(line);
				}
			}
			finally {
				reader.close();
			}
			
			reader=procErr.getBuffer();
			try {
				line=reader.readLine();
				
				// Output replaces the default only when the exit code is 0 and stderr produced no
				// line at all. Even one blank stderr line keeps the default.
				if ((line==null)&&(exitCode==0))
					result=buffer.toString();
			}
			finally {
				reader.close();
			}
		}
		catch (Exception x) { }
		
		return result;
	}
	
	
    @SuppressFBWarnings(value = "REC_CATCH_EXCEPTION", justification = "here OK that catch all also catches runtime exceptions")
	public static String execute(final String[] cmdArgs, String result)
    {
      StringBuilder buffer = new StringBuilder();
      try
      {
        String line;
        Process process = Runtime.getRuntime().exec(cmdArgs);
        // An empty or null cmdArgs fails inside the try, so it also yields the default result.
        InputBuffer procOut = new InputBuffer(cmdArgs[0] + " Output Buffer", process.getInputStream());
        InputBuffer procErr = new InputBuffer(cmdArgs[0] + " Error Buffer", process.getErrorStream());

        int exitCode;
        try
        {
          exitCode = process.waitFor();
        }
        catch (Exception x)
        {
          procOut.terminate = true;
          procErr.terminate = true;
          throw x;
        }


        BufferedReader reader = procOut.getBuffer();

        try
        {
          while ((line = reader.readLine()) != null)
          {
            if (buffer.length() > 0) {
              buffer.append('\n');
            }
            buffer.append(line);
          }
        }
        finally
        {
          reader.close();
        }
        reader = procErr.getBuffer();
        try
        {
          line = reader.readLine();
          if ((line == null) && (exitCode == 0)) {
            result = buffer.toString();
          }
        }
        finally
        {
          reader.close();
        }
      }
      catch (Exception x)
      {
      }
      return result;
    }	
}
