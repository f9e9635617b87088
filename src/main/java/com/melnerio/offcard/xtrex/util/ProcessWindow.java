package com.melnerio.offcard.xtrex.util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A Swing window to display the stdout/stderr of a process.
 */
public class ProcessWindow {
	/**
	 * These fields are volatile because they are set and cleared on the event thread and read by
	 * the cleanup thread.
	 */
	private volatile Process proc;
	private volatile JFrame window;
	private volatile JTextArea stdout;
	private volatile JTextArea stderr;
	private volatile Thread out;
	private volatile Thread err;
	
	/**
	 * Creates a window to display process output and asynchronously
	 * waits for process completion to close the window. Output thread
	 * resources get cleared-up after 10 seconds of process completion.
	 * 
	 * @param process Process object to display the output of
	 */
	public ProcessWindow(Process process) {
		this(process,null);
	}
	
	/**
	 * Creates a window to display process output and asynchronously
	 * waits for process completion to close the window. Output thread
	 * resources get cleared-up after 10 seconds of process completion.
	 * 
	 * @param process Process object to display the output of
	 * @param title Title of the output window
	 */
	public ProcessWindow(Process process,String title) {
		this(process,title,10000);
	}
	
	/**
	 * Creates a window to display process output. If 
	 * <code>cleanupDelay</code> is equal or greater than zero, the
	 * process completion is waited for asynchronously and the window
	 * and output thread resources get cleared-up after <code>cleanupDelay</code> 
	 * milliseconds of process completion. If <code>cleanupDelay</code> 
	 * is negative, manual cleanup will be necessary.
	 * 
	 * @param process Process object to display the output of
	 * @param title Title of the output window
	 * @param cleanupDelay Length of the cleanup delay after process completion
	 */
	public ProcessWindow(final Process process,final String title,final long cleanupDelay) {
		try {
			// The UI is built synchronously on the event thread, so this constructor must not
			// itself be called from the event thread.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					proc=process;
					
					window=new JFrame(title);
					stdout=new JTextArea(25,80);
					stderr=new JTextArea(2,80);
					
					JSplitPane splitPane=new JSplitPane(JSplitPane.VERTICAL_SPLIT,true,new JScrollPane(stdout),new JScrollPane(stderr));
					splitPane.setResizeWeight(0.875);
					splitPane.setOneTouchExpandable(true);
					window.add(splitPane,BorderLayout.CENTER);

					final ActionListener killer=new ActionListener() { @Override
  public void actionPerformed(ActionEvent e) {
						// The window's close button also routes here, so closing always asks the
						// same confirmation before killing.
						if (JOptionPane.showConfirmDialog(window,"Really kill process?",window.getTitle(),JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION)
							kill();
					} };
					
					JPanel panel=new JPanel();
					panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
					
					JButton kill=new JButton("Kill...");
					kill.addActionListener(killer);
					panel.add(kill);
					panel.add(Box.createHorizontalGlue());
					
					panel.add(Box.createHorizontalStrut(8));
					JButton clearstd=new JButton("Clear Output");
					clearstd.addActionListener(new ActionListener() { @Override
  public void actionPerformed(ActionEvent e) { stdout.setText(null); } });
					panel.add(clearstd);
					
					panel.add(Box.createHorizontalStrut(8));
					JButton clearerr=new JButton("Clear Errors");
					clearerr.addActionListener(new ActionListener() { @Override
  public void actionPerformed(ActionEvent e) { stderr.setText(null); } });
					panel.add(clearerr);
					
					window.add(panel,BorderLayout.SOUTH);
					
					try {
						// Input sets its text area through invokeLater. This runnable is still on
						// the event thread, so that setup runs after it finishes and before any
						// queued line reaches the area.
						out=new Input("ProcessWindow Output Buffer",process.getInputStream(),stdout);
					}
					catch (IOException iox) {
						stderr.append(stackTrace2String(iox));
						
						SwingUtilities.invokeLater(new Runnable() { @Override
  public void run() {
							stderr.setCaretPosition(stderr.getText().length());
						} });
					}
					
					try {
						err=new Input("ProcessWindow Error Buffer",process.getErrorStream(),stderr);
					}
					catch (IOException iox) { 
						stderr.append(stackTrace2String(iox));
						
						SwingUtilities.invokeLater(new Runnable() { @Override
  public void run() {
							stderr.setCaretPosition(stderr.getText().length());
						} });
					}
					
					window.pack();
					// Closing does nothing by itself; the window listener below decides whether to
					// kill.
					window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
					
					window.addWindowListener(new WindowListener() { @Override
  public void windowOpened(WindowEvent e) { }
					
					@Override
  public void windowClosing(WindowEvent e) { killer.actionPerformed(null); }
					
					@Override
  public void windowClosed(WindowEvent e) { }					
					@Override
  public void windowIconified(WindowEvent e) { }
					@Override
  public void windowDeiconified(WindowEvent e) { }					
					@Override
  public void windowActivated(WindowEvent e) { }
					@Override
  public void windowDeactivated(WindowEvent e) { } });

					// A negative delay starts no cleanup thread, so the window stays until kill()
					// is called.
					if (cleanupDelay>=0) {
						Thread cleanup=new Thread(new Runnable() { @Override
  public void run() {
							try {
								final int exitCode=proc.waitFor();
								// Joining both readers ensures every output line has been queued
								// before the exit code is appended.
								out.join();
								err.join();
								
								final JTextArea target=exitCode==0?stdout:stderr;
								SwingUtilities.invokeLater(new Runnable() { @Override
  public void run() { target.append("\nprocess exit code: "+exitCode); } });
								
								Thread.sleep(cleanupDelay);
								
								SwingUtilities.invokeLater(new Runnable() { @Override
  public void run() {
								window.setVisible(false);
								window.dispose();
								
								// After this point the instance holds only nulls, so show(),
								// hide() and kill() can no longer be used.
								proc=null;
								window=null;
								stdout=stderr=null;
								out=err=null;
								} });
							}
							catch (InterruptedException ix) { }
						} });
						// Daemon, so a pending cleanup delay does not keep the JVM alive.
						cleanup.setDaemon(true);
						cleanup.setName("ProcessWindow Cleanup");
						cleanup.start();
					}
				}
			});
		}
		catch (InterruptedException ix) { }
		catch (InvocationTargetException itx) {
			Throwable cause=itx.getCause();
			// Failures in the UI setup are rethrown unwrapped when they are runtime exceptions;
			// checked ones are wrapped in IllegalStateException.
			throw cause instanceof RuntimeException?(RuntimeException)cause:new IllegalStateException(cause);
		}			
	}
	
	/**
	 * Displays the monitor window.
	 */
	public void show() {
		SwingUtilities.invokeLater(new Runnable() { @Override
  public void run() { window.setVisible(true); } });
	}
	
	/**
	 * Hides the monitor window.
	 */
	public void hide() {
		SwingUtilities.invokeLater(new Runnable() { @Override
  public void run() { window.setVisible(false); } });
	}
	
	/**
	 * Kills the monitored process and closes the output window.
	 */
	public void kill() {
		try {
			Runnable closer=new Runnable() { @Override
  public void run() { window.setVisible(false); window.dispose(); proc.destroy(); } };
			if (SwingUtilities.isEventDispatchThread())
				closer.run();
			else
				SwingUtilities.invokeAndWait(closer);
		}
		catch (InterruptedException ix) { }
		catch (InvocationTargetException itx) {
			Throwable cause=itx.getCause();
			throw cause instanceof RuntimeException?(RuntimeException)cause:new IllegalStateException(cause);
		}			
	}

	@SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "platform default character encoding is OK")
	private static String stackTrace2String(final Throwable t) {
		final StringBuilder result=new StringBuilder();
	
		final ByteArrayOutputStream baos=new ByteArrayOutputStream(8*1024);
		final PrintStream ps=new PrintStream(baos); 
		t.printStackTrace(ps);
		ps.close();
		
		try {
			final BufferedReader br=new BufferedReader(new InputStreamReader(new ByteArrayInputStream(baos.toByteArray())));
			String line;
			while ((line=br.readLine())!=null)
				result.append(line).append('\n');
			br.close();
		}
		catch (final IOException iox) {
			result.append(iox.toString()); 
		}
		
		return result.toString();
	}
	
	/**
	 * Inner class so a read failure can be written to the enclosing window's stderr area.
	 */
	class Input extends Thread {
		private BufferedReader reader;
		private volatile JTextArea text;
		
		@SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "platform default character encoding is OK")
		Input(String name,InputStream is,final JTextArea ta) throws IOException {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					ta.setEditable(false);  
					ta.setFont(new Font("Lucida Console", Font.PLAIN, 12));

					text=ta;  
				}
			});
			
			reader=new BufferedReader(new InputStreamReader(is));
			
			setDaemon(true);
			setName(name);
			
			start();
		}
		
		@Override
		public void run() {
			try {
				String line;
				// readLine() blocks until the process closes the stream. Each line is handed to
				// the event thread in order.
				while ((line=reader.readLine())!=null) {
					final String currentLine=line;
					
					SwingUtilities.invokeLater(new Runnable() { @Override
  public void run() {
						text.append(currentLine+'\n');
						text.setCaretPosition(text.getText().length());  
					} });
				}
			}
			catch (final Throwable failure) {
				SwingUtilities.invokeLater(new Runnable() { @Override
  public void run() {
					stderr.append(stackTrace2String(failure));
					stderr.setCaretPosition(stderr.getText().length());
				}});
			}
			finally {
				try { reader.close(); } catch (IOException iox) { }
			}
		}
	}
}
