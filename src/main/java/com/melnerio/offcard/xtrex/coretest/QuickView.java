package com.melnerio.offcard.xtrex.coretest;

import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestAcceptor;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.core.logging.TRexHandler;
import com.melnerio.offcard.trex.core.logging.TRexLogRecord;
import com.melnerio.offcard.trex.core.monitor.TestController;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * Provides a handler for TRex logging ({@link TRexLogRecord}s) which also acts
 * as a {@link TestController}. Instead of printing the log records it shows a
 * graphical overview of the test execution: the current test element, the
 * progress, an estimation of the remaining time, statistics of test cases and
 * test scenarios, thrown exceptions and acceptor decisions. The test can be
 * paused, continued or terminated from the dialog. The options chosen in the
 * dialog are stored in a <code>.QuickView</code> properties file in the
 * wrapper class directory.
 */
public class QuickView extends TRexHandler implements TestController {

	static private final File WRAPPER_CLASS_DIR =
		(File)Reflector.getField(
			Reflector.getAccessibleField(LogWrapper.class, "WRAPPER_CLASS_DIR"),
			null);

	static private final String TEST_SET_SCENARIO_NAME_PREFIX =
		((String)Reflector.getField(
			Reflector.getAccessibleField(TRex.class, "TEST_SET_SCENARIO_NAME_PREFIX"),
			null)).replace('$', '.');

	/** Displayed elements for the current test element. */
	static enum DisplayElement {
		/** The "simple" element name without additional package information. */
		SIMPLE_NAME { public String toString() { return "Simple Name"; } },
		/** The full element name. */
		FULL_NAME { public String toString() { return "Full Name"; } },
		/** The element ID. */
		ID { public String toString() { return "ID"; } },
		/** The short element ID. */
		SHORT_ID { public String toString() { return "Short ID"; } };
	}

	/** Formatter for date related timestamps (excluding durations). */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
		"EE, yyyy-MMM-dd ('KW' ww) HH:mm:ss.SSSZ (z)");
	/** Formatter for durations. */
	private static final SimpleDateFormat DURATION_FORMAT = new SimpleDateFormat(
		"'Duration':   D 'days' H 'hours' m 'minutes' s 'seconds' S 'milliseconds'");
	/** Formatter for day/hour/minute estimations. */
	private static final SimpleDateFormat ESTIMATION_FORMAT_DAYS =
		new SimpleDateFormat("'estimated' D 'days' HH 'hours' mm 'minutes remaining'");
	/** Formatter for hour/minute estimations. */
	private static final SimpleDateFormat ESTIMATION_FORMAT_HOURS =
		new SimpleDateFormat("'estimated' H 'hours' mm 'minutes remaining'");
	/** Formatter for minute estimations. */
	private static final SimpleDateFormat ESTIMATION_FORMAT_MINUTES =
		new SimpleDateFormat("'estimated' m 'minutes remaining'");

	static {
		TimeZone utc = TimeZone.getTimeZone("GMT+0000");
		DURATION_FORMAT.setTimeZone(utc);
		ESTIMATION_FORMAT_DAYS.setTimeZone(utc);
		ESTIMATION_FORMAT_HOURS.setTimeZone(utc);
		ESTIMATION_FORMAT_MINUTES.setTimeZone(utc);
	}

	/** The context of the test which is currently executed. */
	private volatile TestContext context = null;
	/** The currently executed test element. */
	private volatile TestElementAnchor currentElement;
	/** The displayed names for the current test element in all <code>DisplayElement</code> configurations. */
	private volatile Map<DisplayElement, String> currentDisplayNames =
		Collections.synchronizedMap(new EnumMap<DisplayElement, String>(DisplayElement.class));
	/** The path of the current test set, or an empty string (never <code>null</code>). */
	private volatile String currentTestSet = "";
	/** The total number of test elements (multiplied with 2 for the two separate steps of starting/finished). */
	private volatile int totalTestElements = 1;
	/** The number of started test elements. */
	private volatile int startedTestElements = 0;
	/** The number of finished test elements. */
	private volatile int finishedTestElements = 0;
	/** The current percentage of the test progress (used to display progress in the dialog title). */
	private volatile int percentage = 0;
	/** A map which tracks whether the started test elements have finished. */
	private volatile Map<TestElementAnchor, Boolean> elementTracker =
		Collections.synchronizedMap(new HashMap<TestElementAnchor, Boolean>());
	/** The current date/time value at test start. */
	private volatile Date startTimeAndDate;
	/** The current date/time value at test end. */
	private volatile Date endTimeAndDate;
	/** The next time (in milliseconds) to display a new estimation until the end of the test time. */
	private long nextEstimation;
	/** The total duration of test pauses (which shall not be considered for the total duration of a test). */
	private volatile long pauseDuration = 0;
	/** The last thrown exception which was displayed in order to avoid repeated display of the same exception. */
	private volatile Throwable lastThrown;

	/** The graphical top level representation of the QuickView. */
	private volatile JFrame frame;
	/** The label containing the current test element. */
	private volatile JLabel currentTestCase;
	/** The progress bar visualizing the current test progress. */
	private volatile JProgressBar progress;
	/** The label displaying the estimated remaining duration of the test. */
	private volatile JLabel remaining;
	/** The statistics of test cases. */
	private volatile TestElementStatistics testCaseStatistics;
	/** The statistics of test scenarios. */
	private volatile TestElementStatistics testScenarioStatistics;
	/** The options of TRex test execution. */
	private volatile Options options;
	/** The area which shows the current log and monitor messages. */
	private volatile JTextArea messages;
	/** The pause/continue button of the dialog below the message area. */
	private volatile JButton pauseContinue;
	/** The action performed when pause/continue is initiated. */
	private ActionListener pauseContinueListener;
	/** A value which indicates whether the test is currently paused. */
	private volatile boolean paused;
	/** The button which clears the message area. */
	private volatile JButton clearMessages;
	/** The cleanup & exit button of the dialog below the message area. */
	private volatile JButton cleanupAndExit;
	/** The action performed when initiating cleanup & exit. */
	private ActionListener cleanupAndExitListener;
	/** The exit button of the dialog below the message area. */
	private volatile JButton exit;
	/** The action performed for immediate exit when pressing the exit button. */
	private ActionListener exitListener;
	/** A value which indicates that the closing of the dialog has been requested. */
	private volatile boolean closeRequested = false;
	/** A value which indicates that the test shall exit. */
	private volatile boolean doExit = false;
	/** The small TRex icon being shown in every confirmation query dialog. */
	private volatile ImageIcon trexIcon;

	/** The log record queue to be processed in sequence. */
	private LogRecordQueue queue = new LogRecordQueue();

	/**
	 * Creates a new instance of this class.
	 */
	public QuickView() {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@SuppressFBWarnings(
					value = "DM_DEFAULT_ENCODING",
					justification = "platform default character encoding is OK")
				public void run() {
					// Use the platform look & feel
					try {
						String className = UIManager.getSystemLookAndFeelClassName();
						UIManager.setLookAndFeel(className);
					} catch (Exception ignored) {
						// Ignore, look & feel doesn't matter
					}

					JPanel total = new JPanel(new BorderLayout());
					Box top = new Box(BoxLayout.Y_AXIS);
					Box box = new Box(BoxLayout.X_AXIS);
					Box bottom = new Box(BoxLayout.Y_AXIS);

					frame = new JFrame("TRex Quick View");
					frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
					total.setBorder(new EmptyBorder(16, 16, 16, 16));

					JLabel label = new JLabel("Current Test Element: ", SwingConstants.LEFT);
					label.setBorder(new EmptyBorder(2, 4, 2, 4));
					box.add(label);
					JPanel panel = new JPanel(new BorderLayout());
					panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
					Box current = new Box(BoxLayout.X_AXIS);
					current.add(Box.createHorizontalStrut(4));
					currentTestCase = new JLabel(" ", SwingConstants.LEFT);
					current.add(currentTestCase);
					current.add(Box.createHorizontalGlue());
					panel.add(current);
					box.add(panel);
					top.add(box);
					top.add(Box.createVerticalStrut(4));
					progress = new JProgressBar(0);
					top.add(progress);
					top.add(Box.createVerticalStrut(4));
					box = new Box(BoxLayout.X_AXIS);
					box.add(Box.createHorizontalGlue());
					remaining = new JLabel(" ", SwingConstants.RIGHT);
					remaining.setBorder(new EmptyBorder(2, 4, 2, 4));
					box.add(remaining);
					top.add(box);
					top.add(Box.createVerticalStrut(4));
					box = new Box(BoxLayout.X_AXIS);
					testCaseStatistics = new TestElementStatistics("Test Cases");
					box.add(testCaseStatistics);
					box.add(Box.createHorizontalStrut(8));
					testScenarioStatistics = new TestElementStatistics("Test Scenarios");
					box.add(testScenarioStatistics);
					box.add(Box.createHorizontalStrut(8));
					options = new Options();
					options.displayTestElement.comboBox.addItemListener(new ItemListener() {
						public void itemStateChanged(ItemEvent e) {
							if (e.getID() == ItemEvent.ITEM_STATE_CHANGED &&
								e.getStateChange() == ItemEvent.SELECTED &&
								currentElement != null) {
								currentTestCase.setText(currentDisplayNames.get(
									options.displayTestElement.comboBox.getSelectedItem()));
							}
						}
					});
					box.add(options);
					for (int i = 0 ; i < 64 ; i++) {
						box.add(Box.createHorizontalGlue());
					}
					top.add(box);
					top.add(Box.createVerticalStrut(4));
					total.add(top, BorderLayout.NORTH);

					messages = new JTextArea(20, 100);
					messages.setEditable(false);
					Font font = messages.getFont();
					Font mono = new Font("Monospaced", font.getStyle(), font.getSize());
					messages.setFont(mono);
					JScrollPane scrollPane = new JScrollPane(messages);
					scrollPane.setColumnHeaderView(new JLabel("  Messages", SwingConstants.LEFT));
					total.add(scrollPane, BorderLayout.CENTER);

					bottom.add(Box.createVerticalStrut(4));
					box = new Box(BoxLayout.X_AXIS);
					JButton btn1 = new JButton("Pause");
					JButton btn2 = new JButton("Continue");
					JButton btn3 = new JButton("Clear Message Area");
					JButton btn4 = new JButton("Cleanup & Exit");
					JButton btn5 = new JButton("Exit");
					Dimension optimal = btn1.getPreferredSize();
					optimal = new Dimension(
						Math.max(optimal.width, btn2.getPreferredSize().width),
						Math.max(optimal.height, btn2.getPreferredSize().height));
					optimal = new Dimension(
						Math.max(optimal.width, btn3.getPreferredSize().width),
						Math.max(optimal.height, btn3.getPreferredSize().height));
					optimal = new Dimension(
						Math.max(optimal.width, btn4.getPreferredSize().width),
						Math.max(optimal.height, btn4.getPreferredSize().height));
					optimal = new Dimension(
						Math.max(optimal.width, btn5.getPreferredSize().width),
						Math.max(optimal.height, btn5.getPreferredSize().height));
					paused = false;
					pauseContinue = btn1;
					pauseContinue.setPreferredSize(optimal);
					pauseContinue.addActionListener(pauseContinueListener = new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							if (e.getID() == ActionEvent.ACTION_PERFORMED) {
								synchronized (pauseContinue) {
									pauseContinue.setText(paused ? "Pause" : "Continue");
									cleanupAndExit.setEnabled(!paused);
									exit.setEnabled(!paused);
									if (!(paused = !paused)) {
										pauseContinue.notifyAll();
									}
								}
							}
						}
					});
					box.add(pauseContinue);
					box.add(Box.createHorizontalStrut(8));
					clearMessages = btn3;
					clearMessages.setPreferredSize(optimal);
					clearMessages.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							if (e.getID() == ActionEvent.ACTION_PERFORMED) {
								messages.setText("");
							}
						}
					});
					box.add(clearMessages);
					box.add(Box.createHorizontalGlue());
					cleanupAndExit = btn4;
					cleanupAndExit.setPreferredSize(optimal);
					cleanupAndExit.setEnabled(false);
					cleanupAndExit.addActionListener(cleanupAndExitListener = new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							if (e.getID() == ActionEvent.ACTION_PERFORMED) {
								closeRequested = doExit = true;
								if (paused) {
									pauseContinueListener.actionPerformed(e);
								}
							}
						}
					});
					box.add(cleanupAndExit);
					box.add(Box.createHorizontalStrut(8));
					exit = btn5;
					exit.setPreferredSize(optimal);
					exit.setEnabled(false);
					exit.addActionListener(exitListener = new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							if (e.getID() == ActionEvent.ACTION_PERFORMED) {
								closeRequested = doExit = true;
								if (paused) {
									pauseContinueListener.actionPerformed(e);
								}
								if (clearMessages.isEnabled()) {
									// The test is still running, terminate it
									new Thread("QuickView terminator") {
										public void run() {
											getTestContext().terminateTestRun("QuickView", "user request", null);
										}
									}.start();
								}
							}
						}
					});
					box.add(exit);
					bottom.add(box);
					total.add(bottom, BorderLayout.SOUTH);

					trexIcon = new ImageIcon(getClass().getResource("/img/trex_small.gif"));

					frame.add(total);
					frame.pack();
					frame.setLocationRelativeTo(null);
					frame.addWindowListener(new WindowListener() {
						public void windowActivated(WindowEvent e) {
							// Nothing to do
						}
						public void windowClosed(WindowEvent e) {
							// Nothing to do
						}
						public void windowClosing(WindowEvent e) {
							StringBuilder message = new StringBuilder();
							message.append("<html>Would you like to<ul><li>")
								.append("Close the Quick View Window but Continue to Execute the Test,</li><li>")
								.append("Finish the Current Test Element, then Cleanup &amp; Exit the Test,</li><li>")
								.append("Exit the Test immediately?</li></ul></html>");
							switch (JOptionPane.showOptionDialog(
								frame, new JLabel(message.toString()), "TRex Quick View",
								JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, trexIcon,
								new Object[] {"Close & Continue", "Cleanup & Exit", "Exit"}, null)) {
							case JOptionPane.CLOSED_OPTION: // Nothing to do
								break;
							case 0: // Close & Continue
								closeRequested = true;
								frame.setVisible(false);
								break;
							case 1: // Cleanup & Exit
								cleanupAndExitListener.actionPerformed(new ActionEvent(this,
									ActionEvent.ACTION_PERFORMED, "Cleanup & Exit"));
								break;
							case 2: // Exit
								exitListener.actionPerformed(new ActionEvent(this,
									ActionEvent.ACTION_PERFORMED, "Exit"));
								break;
							}
						}
						public void windowDeactivated(WindowEvent e) {
							// Nothing to do
						}
						public void windowDeiconified(WindowEvent e) {
							// Nothing to do
						}
						public void windowIconified(WindowEvent e) {
							// Nothing to do
						}
						public void windowOpened(WindowEvent e) {
							// Nothing to do
						}
					});

					testCaseStatistics.warning.setChecked(true);
					testCaseStatistics.failed.setChecked(true);

					options.exitWhenFinished.setChecked(true);
					options.listConfiguration.setChecked(true);
					options.listAcceptors.setChecked(true);
					options.listExceptions.setChecked(true);

					Properties props = new Properties();
					FileReader reader = null;
					try {
						reader = new FileReader(new File(WRAPPER_CLASS_DIR,
							".QuickView"));
						props.load(reader);
					} catch (IllegalArgumentException iax) {
						// Ignore, will be recreated when the dialog is closed
					} catch (IOException iox) {
						// Ignore, will be created when the dialog is closed
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException ignored) {
								// Ignore, cannot be handled
							}
						}
					}
					testCaseStatistics.skipped.setChecked(
						Boolean.parseBoolean(props.getProperty("TestCase.ListSkipped", "false")));
					testCaseStatistics.passed.setChecked(
						Boolean.parseBoolean(props.getProperty("TestCase.ListPassed", "false")));
					testCaseStatistics.warning.setChecked(
						Boolean.parseBoolean(props.getProperty("TestCase.ListWarning", "true")));
					testCaseStatistics.failed.setChecked(
						Boolean.parseBoolean(props.getProperty("TestCase.ListFailed", "true")));

					testScenarioStatistics.skipped.setChecked(
						Boolean.parseBoolean(props.getProperty("TestSceanrio.ListSkipped", "false")));
					testScenarioStatistics.passed.setChecked(
						Boolean.parseBoolean(props.getProperty("TestSceanrio.ListPassed", "false")));
					testScenarioStatistics.warning.setChecked(
						Boolean.parseBoolean(props.getProperty("TestSceanrio.ListWarning", "false")));
					testScenarioStatistics.failed.setChecked(
						Boolean.parseBoolean(props.getProperty("TestSceanrio.ListFailed", "false")));

					options.exitWhenFinished.setChecked(
						Boolean.parseBoolean(props.getProperty("Options.ExitWhenFinished", "true")));
					options.listConfiguration.setChecked(
						Boolean.parseBoolean(props.getProperty("Options.ListConfiguration", "true")));
					options.listAcceptors.setChecked(
						Boolean.parseBoolean(props.getProperty("Options.ListAcceptors", "true")));
					options.listExceptions.setChecked(
						Boolean.parseBoolean(props.getProperty("Options.ListExceptions", "true")));
					options.displayTestElement.setSelectedItem(DisplayElement.valueOf(
						props.getProperty("Options.DisplayTestElement", DisplayElement.SIMPLE_NAME.name())));
				}
			});
		} catch (InterruptedException ix) {
			// Ignore, shall not be handled as error
		} catch (InvocationTargetException itx) {
			Throwable cause = itx.getCause();
			throw (cause instanceof RuntimeException
					? (RuntimeException)cause
					: new IllegalStateException(cause));
		}
		// Start the log record handler thread once the GUI has been created
		new Thread("QuickView log record handler") {
			public void run() {
				TRexLogRecord record;
				while ((record = queue.remove()) != null) {
					try {
						final Throwable thrown = record.getThrown();
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								if (thrown != null && options.listExceptions.isChecked() &&
										lastThrown != thrown) {
									lastThrown = thrown;
									// Don't list exceptions marked as not logged
									if (!thrown.getClass().isAnnotationPresent(NotLogged.class)) {
										// Defer printing the stack trace
										SwingUtilities.invokeLater(new Runnable() {
											public void run() {
												StringWriter sw = new StringWriter();
												PrintWriter pw = new PrintWriter(sw);
												lastThrown.printStackTrace(pw);
												pw.close();
												messages.append('\n' + sw.toString());
											}
										});
									}
								}
							}
						});
					} catch (InterruptedException ix) {
						// Ignore, shall not be handled as error
					} catch (InvocationTargetException itx) {
						Throwable cause = itx.getCause();
						throw (cause instanceof RuntimeException
								? (RuntimeException)cause
								: new IllegalStateException(cause));
					}
					updateTimeEstimation();
				}
			}
		}.start();
	}

	// Inherited from TRexHandler
	public void publish(TRexLogRecord record) {
		if (context != null) {
			// Not via LogRecordQueue
			updateCurrentTestElement();
		}
		if (record != null) {
			queue.add(record);
		}
		// Block the publishing thread while the test is paused
		synchronized (pauseContinue) {
			while (paused) {
				try {
					endTimeAndDate = new Date();
					pauseContinue.wait();
					pauseDuration += System.currentTimeMillis() - endTimeAndDate.getTime();
				} catch (InterruptedException ix) {
					// Ignore, shall not be handled as error
				}
			}
		}
	}

	// Inherited from TRexHandler
	public void flush() {
		// Nothing to do
	}

	// Inherited from TRexHandler
	public void close() {
		// Nothing to do
	}

	// Inherited from TestMonitor
	public void init(TestElementAnchor root, final String testRunID) {
		final int[] counters = new int[] { 0, 0 };

		// Make sure the test context is available here
		context = getTestContext();
		startTimeAndDate = new Date();
		nextEstimation = startTimeAndDate.getTime() + 2 * 60 * 1000;
		countTestElements(counters, root);
		totalTestElements = 2 * (counters[0] + counters[1]);
		finishedTestElements = startedTestElements = 0;
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					testCaseStatistics.notExecuted.setCounter(counters[0]);
					testScenarioStatistics.notExecuted.setCounter(counters[1]);
					progress.setMaximum(totalTestElements);
					messages.append("Test Started: " +
						DATE_FORMAT.format(startTimeAndDate) + '\n');
					messages.append("Test Run ID:  " + context.getTestRunID() + '\n');
					frame.setVisible(true);
					if (options.listConfiguration.isChecked()) {
						StringBuilder dump = new StringBuilder();
						getConfiguration().dump(dump);
						messages.append("\n----  Test Configuration  ----\n" +
							dump.toString() + "----  End  Configuration  ----\n");
					}
				}
			});
		} catch (InterruptedException ix) {
			// Ignore, shall not be handled as error
		} catch (InvocationTargetException itx) {
			Throwable cause = itx.getCause();
			throw (cause instanceof RuntimeException
					? (RuntimeException)cause
					: new IllegalStateException(cause));
		}
	}

	// Inherited from TestMonitor
	public void exit(TestElementAnchor root) {
		endTimeAndDate = new Date();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String ended = "Test Ended: " +
					DATE_FORMAT.format(endTimeAndDate);
				String duration = shrink(DURATION_FORMAT.format(
					new Date(31449600000L // 364 days offset, day 365 stands for 0 days
						+ endTimeAndDate.getTime() - startTimeAndDate.getTime())).replace("365 days", "0 days"));
				currentTestCase.setText("  <<  " + ended + "  >>  ");
				remaining.setText(" ");
				pauseContinue.setEnabled(false);
				clearMessages.setEnabled(false);
				cleanupAndExit.setEnabled(false);
				exit.setEnabled(true);
				messages.append('\n' + ended + '\n');
				if (pauseDuration == 0) {
					messages.append(duration + '\n');
				} else {
					messages.append(duration + " (including pauses)\n");
					messages.append(shrink(DURATION_FORMAT.format(
						new Date(31449600000L // 364 days offset, day 365 stands for 0 days
								+ endTimeAndDate.getTime() - startTimeAndDate.getTime() - pauseDuration)).replace("365 days", "0 days")) +
									" (excluding pauses)\n");
				}
				if (options.exitWhenFinished.checkBox.isSelected()) {
					closeRequested = true;
				}
			}
		});
		while (!closeRequested) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException ix) {
				// Ignore, shall not be handled as error
			}
		}
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@SuppressFBWarnings(
					value = {
						"RV_RETURN_VALUE_IGNORED_BAD_PRACTICE",
						"DM_DEFAULT_ENCODING",
					},
					justification = "failed directroy creation is only a problem of " +
							"file creation later fails too (which causes an error); " +
							"platform default character encoding is OK")
				public void run() {
					frame.setVisible(false);
					// Terminate the log record handler thread
					queue.add(null);
					Properties props = new Properties();
					FileWriter writer = null;
					props.setProperty("TestCase.ListSkipped",
						Boolean.toString(testCaseStatistics.skipped.isChecked()));
					props.setProperty("TestCase.ListPassed",
						Boolean.toString(testCaseStatistics.passed.isChecked()));
					props.setProperty("TestCase.ListWarning",
						Boolean.toString(testCaseStatistics.warning.isChecked()));
					props.setProperty("TestCase.ListFailed",
						Boolean.toString(testCaseStatistics.failed.isChecked()));
					props.setProperty("TestSceanrio.ListSkipped",
						Boolean.toString(testScenarioStatistics.skipped.isChecked()));
					props.setProperty("TestSceanrio.ListPassed",
						Boolean.toString(testScenarioStatistics.passed.isChecked()));
					props.setProperty("TestSceanrio.ListWarning",
						Boolean.toString(testScenarioStatistics.warning.isChecked()));
					props.setProperty("TestSceanrio.ListFailed",
						Boolean.toString(testScenarioStatistics.failed.isChecked()));
					props.setProperty("Options.ExitWhenFinished",
						Boolean.toString(options.exitWhenFinished.isChecked()));
					props.setProperty("Options.ListConfiguration",
						Boolean.toString(options.listConfiguration.isChecked()));
					props.setProperty("Options.ListAcceptors",
						Boolean.toString(options.listAcceptors.isChecked()));
					props.setProperty("Options.ListExceptions",
						Boolean.toString(options.listExceptions.isChecked()));
					props.setProperty("Options.DisplayTestElement",
						options.displayTestElement.getSelectedItem().name());
					try {
						if (!WRAPPER_CLASS_DIR.exists()) {
							WRAPPER_CLASS_DIR.mkdirs();
						}
						writer = new FileWriter(
							new File(WRAPPER_CLASS_DIR, ".QuickView"), false);
						props.store(writer, " !!! DO NOT EDIT !!!");
					} catch (IOException iox) {
						// Ignore, will be created next time
					} finally {
						if (writer != null) {
							try {
								writer.close();
							} catch (IOException ignored) {
								// Ignore, cannot be handled
							}
						}
					}
				}
			});
		} catch (InterruptedException ix) {
			// Ignore, shall not be handled as error
		} catch (InvocationTargetException itx) {
			Throwable cause = itx.getCause();
			throw (cause instanceof RuntimeException
					? (RuntimeException)cause
					: new IllegalStateException(cause));
		}
	}

	// Inherited from TestMonitor
	@SuppressFBWarnings(
		value = { "VO_VOLATILE_INCREMENT", },
		justification = "not an issue, monitor method invocations are " +
				"synchronized by TestContext")
	public void starting(TestElementAnchor element) {
		if (!element.isSynthetic() && !element.isTestPreparation() &&
				!elementTracker.containsKey(element)) {
			elementTracker.put(element, false);
			startedTestElements++;
			updateProgressAndCounters(element, false);
		}
		updateCurrentTestElement();
		if (element.getElementName().startsWith(TEST_SET_SCENARIO_NAME_PREFIX)) {
			currentTestSet = element.getElementName().
				substring(TEST_SET_SCENARIO_NAME_PREFIX.length()).replace('.', '/');
			updateFrameTitle();
		}
	}

	// Inherited from TestMonitor
	@SuppressFBWarnings(
		value = { "VO_VOLATILE_INCREMENT", },
		justification = "not an issue, monitor method invocations are " +
				"synchronized by TestContext")
	public void finished(TestElementAnchor element) {
		if (!element.isSynthetic() && !element.isTestPreparation() &&
				!elementTracker.get(element).booleanValue()) {
			elementTracker.put(element, true);
			finishedTestElements++;
			updateProgressAndCounters(element, true);
		}
	}

	// Inherited from TestMonitor
	@SuppressFBWarnings(
		value = { "VO_VOLATILE_INCREMENT", },
		justification = "not an issue, monitor method invocations are " +
				"synchronized by TestContext")
	public void skipped(TestElementAnchor element) {
		if (!element.isSynthetic() && !element.isTestPreparation()) {
			if (!elementTracker.containsKey(element)) {
				elementTracker.put(element, false);
				startedTestElements++;
			}
			if (!elementTracker.get(element).booleanValue()) {
				elementTracker.put(element, true);
				finishedTestElements++;
			}
			updateProgressAndCounters(element, true);
		}
	}

	// Inherited from TestMonitor
	public void accepted(final TestElementAnchor element,
			final Annotation criteria, final boolean accepted) {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					if (options.listAcceptors.isChecked()) {
						String elementName = element.getPlainElementName();
						try {
							elementName = ClassUtil.getSimpleClassName(
								ClassUtil.getClass(elementName));
						} catch (ClassNotFoundException cnfx) {
							// Do the name manipulation without the class
							elementName = elementName.replace('$', '.');
							if (elementName.indexOf('.') > 0) {
								elementName = elementName.substring(
									elementName.lastIndexOf('.') + 1);
							}
						}
						messages.append('\n' + elementName + ' ' +
							(accepted ? "accepted" : "rejected") +
							": " + LogUtil.toString(criteria) + '\n');
					}
				}
			});
		} catch (InterruptedException ix) {
			// Ignore, shall not be handled as error
		} catch (InvocationTargetException itx) {
			Throwable cause = itx.getCause();
			throw (cause instanceof RuntimeException
					? (RuntimeException)cause
					: new IllegalStateException(cause));
		}
	}

	// Inherited from TestMonitor
	public void startingMethod(TestElementAnchor element, TestMonitor.Method method) {
		// Nothing to do
	}

	// Inherited from TestMonitor
	public void finishedMethod(TestElementAnchor element, TestMonitor.Method method) {
		// Nothing to do
	}

	// Inherited from TestMonitor
	public void stateChanged(TestElementAnchor element, TestMonitor.Method method) {
		// Nothing to do
	}

	// Inherited from TestController
	public boolean allowExecution(TestElementAnchor element) {
		return !doExit;
	}

	// Inherited from TestController
	public boolean considerAcceptorAnnotation(
			TestAcceptor<?> acceptor, Annotation criteria, TestElementAnchor element,
			boolean accepted) {
		// We are purely monitoring here, so don't suppress anything
		return true;
	}

	/**
	 * Performs recursive counting of test cases and test scenarios. The caller
	 * is responsible for ensuring the proper size of the <code>counters</code>
	 * array.
	 * @param counters
	 *            an array of test case and test scenario counters (at
	 *            respective positions of zero and one which will be incremented
	 *            accordingly)
	 * @param tea
	 *            the root test element anchor.
	 */
	private void countTestElements(int[] counters, TestElementAnchor tea) {
		if (!tea.isSynthetic()) {
			if (tea.isTestCase()) {
				counters[0]++;
			} else if (tea.isTestScenario()) {
				counters[1]++;
			}
		}
		for (TestElementAnchor element : tea) {
			countTestElements(counters, element);
		}
	}

	/**
	 * Updates the display names of the currently executed test element if it
	 * has changed.
	 */
	private void updateCurrentTestElement() {
		TestElementAnchor executing = context.getCurrentTest();
		if (currentElement != executing) {
			currentElement = executing;
			for (DisplayElement display : DisplayElement.values()) {
				currentDisplayNames.put(display, displayName(currentElement, display));
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					currentTestCase.setText(currentDisplayNames.get(
						options.displayTestElement.getSelectedItem()));
				}
			});
		}
	}

	/**
	 * Updates the title of the main QuickView frame.
	 */
	private void updateFrameTitle() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				boolean hasTestSet = currentTestSet.length() > 0;
				frame.setTitle(percentage + "%  " +
					(hasTestSet ? currentTestSet : "") + (hasTestSet ? "  -  " : "") +
					"TRex Quick View");
			}
		});
	}

	/**
	 * Updates the progress bar and the relevant statistics.
	 * @param element
	 *            the test element which passed the relevant state.
	 * @param finished
	 *            indicates whether the test element finished or simply started.
	 */
	@SuppressWarnings("boxing")
	private void updateProgressAndCounters(TestElementAnchor element,
			boolean finished) {
		try {
			final TestState state = element.getState();
			final String name = displayName(element,
				options.displayTestElement.getSelectedItem());
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					progress.setValue(startedTestElements + finishedTestElements);
					int newPercentage;
					if (totalTestElements > 0) {
						newPercentage = ((startedTestElements + finishedTestElements) *
							20 / totalTestElements) * 5;
						if (percentage != newPercentage) {
							percentage = newPercentage;
							updateFrameTitle();
						}
					}
					if (finished) {
						if (element.isTestCase()) {
							updateCounters(testCaseStatistics, element, name, state);
						} else if (element.isTestScenario()) {
							updateCounters(testScenarioStatistics, element, name, state);
						}
					}
				}
			});
		} catch (InterruptedException ix) {
			// Ignore, shall not be handled as error
		} catch (InvocationTargetException itx) {
			Throwable cause = itx.getCause();
			throw (cause instanceof RuntimeException
					? (RuntimeException)cause
					: new IllegalStateException(cause));
		}
	}

	/**
	 * Returns the display name of a test element.
	 * @param element
	 *            the test element.
	 * @param display
	 *            the displayed representation.
	 * @return the display name of the test element.
	 */
	private static String displayName(TestElementAnchor element, DisplayElement display) {
		switch (display) {
		case FULL_NAME:
			return element.getElementName();
		case ID:
			return element.getElementID();
		case SHORT_ID:
			return element.getElementShortID();
		default:
			String simpleName = element.getPlainElementName().replace('$', '.');
			if (simpleName.indexOf('.') > 0) {
				simpleName = simpleName.substring(simpleName.lastIndexOf('.') + 1);
			}
			return simpleName + element.getElementName().substring(
				element.getPlainElementName().length());
		}
	}

	/**
	 * Updates a single set of test element statistics.
	 * @param statistics
	 *            the set of statistics to be updated.
	 * @param element
	 *            the respective test element.
	 * @param name
	 *            the display name of the test element.
	 * @param state
	 *            the final state of the test element.
	 */
	@SuppressWarnings("boxing")
	private void updateCounters(TestElementStatistics statistics,
			TestElementAnchor element, String name, TestState state) {
		statistics.notExecuted.setCounter(statistics.notExecuted.getCounter() - 1);
		if (state.hasFailed()) {
			statistics.failed.setCounter(statistics.failed.getCounter() + 1);
			printElementStateIfChecked(statistics.failed, element, name, state);
		} else if (state.hasWarned()) {
			statistics.warning.setCounter(statistics.warning.getCounter() + 1);
			printElementStateIfChecked(statistics.warning, element, name, state);
		} else if (state.hasPassed()) {
			statistics.passed.setCounter(statistics.passed.getCounter() + 1);
			printElementStateIfChecked(statistics.passed, element, name, state);
		} else if (state.isNotExecuted()) {
			statistics.skipped.setCounter(statistics.skipped.getCounter() + 1);
			printElementStateIfChecked(statistics.skipped, element, name, state);
		}
	}

	/**
	 * Prints a result message if the List option of the counter is active.
	 * @param counter
	 *            the statistics counter.
	 * @param element
	 *            the respective test element.
	 * @param name
	 *            the display name of the test element.
	 * @param state
	 *            the final state of the test element.
	 */
	private void printElementStateIfChecked(CheckedCounter counter,
			TestElementAnchor element, String name, TestState state) {
		if (counter.isChecked()) {
			messages.append('\n' + state.name() + ": " + name + '\n');
		}
	}

	/**
	 * Updates the time estimation field.
	 */
	private void updateTimeEstimation() {
		if (System.currentTimeMillis() >= nextEstimation) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (startedTestElements > 0) {
						long elapsedTime = System.currentTimeMillis() -
							startTimeAndDate.getTime() - pauseDuration;
						long executedElements = (long)startedTestElements + finishedTestElements;
						long remainingElements = totalTestElements - executedElements;
						long estimatedTimeToEnd = executedElements > 0
							? (elapsedTime * remainingElements) / executedElements
							: 0;
						if (estimatedTimeToEnd < 60000) {
							remaining.setText(" ");
						} else if (estimatedTimeToEnd < 3600000) {
							remaining.setText(ESTIMATION_FORMAT_MINUTES.format(
								new Date(31449600000L // 364 days offset, day 365 stands for 0 days
									+ estimatedTimeToEnd)).replace("365", "0"));
						} else if (estimatedTimeToEnd < 86400000) {
							remaining.setText(ESTIMATION_FORMAT_HOURS.format(
								new Date(31449600000L // 364 days offset, day 365 stands for 0 days
									+ estimatedTimeToEnd)).replace("365", "0"));
						} else {
							remaining.setText(ESTIMATION_FORMAT_DAYS.format(
								new Date(31449600000L // 364 days offset, day 365 stands for 0 days
									+ estimatedTimeToEnd)).replace("365", "0"));
						}
					}
				}
			});
			nextEstimation += 30000;
		}
	}

	/**
	 * Looks for time stamps with empty high level time portions and reduces
	 * them to the actually relevant portion.
	 * @param duration
	 *            the duration to be optimized in terms of its space effort and
	 *            readability.
	 * @return the optimized duration string.
	 */
	private static String shrink(String duration) {
		int index;
		if ((index = duration.indexOf(" 0 days")) >= 0) {
			duration = duration.substring(0, index) + duration.substring(
				index + " 0 days".length());
			if ((index = duration.indexOf(" 0 hours")) >= 0) {
				duration = duration.substring(0, index) + duration.substring(
					index + " 0 hours".length());
				if ((index = duration.indexOf(" 0 minutes")) >= 0) {
					duration = duration.substring(0, index) + duration.substring(
						index + " 0 minutes".length());
					if ((index = duration.indexOf(" 0 seconds")) >= 0) {
						duration = duration.substring(0, index) + duration.substring(
							index + " 0 seconds".length());
					}
				}
			}
		}
		return duration;
	}

	/**
	 * Presents the test element statistics for test cases or test scenarios
	 * in the dialog, one counter per result state, each with a <i>List</i>
	 * checkbox.
	 */
	static final class TestElementStatistics extends Box {
		static final long serialVersionUID = -6918966041156233106L;
		/** The number of initialized but not executed test elements. */
		CheckedCounter notExecuted = new CheckedCounter(
			null, "Not Executed");
		/** The number of skipped test elements. */
		CheckedCounter skipped = new CheckedCounter(
			new Color(128, 128, 255), "Skipped");
		/** The number of passed test elements. */
		CheckedCounter passed = new CheckedCounter(
			new Color(0, 224, 0), "Passed");
		/** The number of elements which passed but issued a warning. */
		CheckedCounter warning = new CheckedCounter(
			new Color(224, 224, 0), "Warning");
		/** The number of failed test elements. */
		CheckedCounter failed = new CheckedCounter(
			new Color(255, 96, 96), "Failed");

		/**
		 * Create a new instance of class <code>TestElementStatistics</code>.
		 * @param title
		 *            the title of the statistics element to be displayed in
		 *            Swing frame.
		 */
		@SuppressWarnings("boxing")
		TestElementStatistics(String title) {
			super(BoxLayout.Y_AXIS);
			setBorder(new CompoundBorder(new EmptyBorder(2, 2, 2, 2),
				new CompoundBorder(new EtchedBorder(EtchedBorder.LOWERED),
					new EmptyBorder(4, 4, 4, 4))));

			Box inner = new Box(BoxLayout.X_AXIS);
			JLabel label = new JLabel(title, SwingConstants.CENTER);
			Font font = label.getFont();
			int size = font.getSize();
			Font big = new Font(font.getName(), font.getStyle(), size + size / 2);
			inner.add(Box.createHorizontalGlue());
			label.setFont(big);
			inner.add(label);
			inner.add(Box.createHorizontalGlue());
			add(inner);

			inner = new Box(BoxLayout.X_AXIS);
			inner.add(Box.createHorizontalStrut(2));
			inner.add(new JLabel("List", SwingConstants.CENTER));
			inner.add(Box.createHorizontalStrut(2));
			inner.add(Box.createHorizontalGlue());
			add(inner);
			add(notExecuted);
			add(skipped);
			add(passed);
			add(warning);
			add(failed);
		}
	}

	/**
	 * Provides a panel line with a number and a corresponding label for the
	 * statistics widget ({@link QuickView.TestElementStatistics}) and a
	 * checkbox with an associated listener for storing the user input. When a
	 * non-<code>null</code> background color is given, the line shows that
	 * color while the counter is greater than zero.
	 */
	static final class CheckedCounter extends Box {
		static final long serialVersionUID = -1585692444667409366L;
		/** The specified background color for the case non-zero. */
		private Color backColor = null;
		/** The original background color used for the case zero.  */
		private Color originalBackground;
		/** The checkbox of the counter element. */
		private JCheckBox checkBox = new JCheckBox();
		/** The counter to be displayed. */
		private JLabel counter = new JLabel(String.format("%1$6d", 0), SwingConstants.RIGHT);
		/** The state of the checkbox of the counter. */
		private volatile boolean checked = false;
		/** The content of the counter. */
		private volatile int countValue = 0;

		/**
		 * Constructs a new instance of this class.
		 * @param background
		 *            the background color to be used for a non-zero counter,
		 *            or <code>null</code> for a counter without color and
		 *            with a disabled checkbox.
		 * @param label
		 *            the label to be displayed.
		 */
		CheckedCounter(Color background, String label) {
			super(BoxLayout.X_AXIS);

			Font font = counter.getFont();
			Font mono = new Font("Monospaced", font.getStyle(), font.getSize());
			if (background != null) {
				originalBackground = getBackground();
				backColor = background;
				setOpaque(true);
				checkBox.setOpaque(true);
			} else {
				checkBox.setEnabled(false);
			}
			add(Box.createHorizontalStrut(4));
			checkBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (e.getID() == ActionEvent.ACTION_PERFORMED) {
						synchronized (checkBox) {
							checked = checkBox.isSelected();
						}
					}
				}
			});
			add(checkBox);
			add(Box.createHorizontalStrut(4));
			counter.setFont(mono);
			add(counter);
			add(Box.createHorizontalStrut(8));
			add(new JLabel(label, SwingConstants.LEFT));
			add(Box.createHorizontalStrut(4));
			add(Box.createHorizontalGlue());
		}

		/**
		 * Queries whether the checkbox is in checked state in order to adapt
		 * the individual test state message list accordingly.
		 * @return <code>true</code> if in checked state,
		 *         <code>false</code> otherwise.
		 */
		boolean isChecked() {
			return checked;
		}

		/**
		 * Sets a new checked state of the element.
		 * @param checked
		 *            <code>true</code> if the element shall be checked,
		 *            <code>false</code> otherwise.
		 */
		void setChecked(boolean checked) {
			this.checked = checked;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					synchronized (checkBox) {
						checkBox.setSelected(CheckedCounter.this.checked);
					}
				}
			});
		}

		/**
		 * Returns the value of this counter element.
		 * @return the current counter value.
		 */
		int getCounter() {
			return countValue;
		}

		/**
		 * Sets a new current counter value also adapting the background
		 * color accordingly.
		 * @param value
		 *            the new counter value.
		 */
		void setCounter(int value) {
			this.countValue = value;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					counter.setText(String.format("%1$6d", countValue));
					if (backColor != null) {
						Color bg = countValue > 0 ? backColor : originalBackground;
						if (getBackground() != bg) {
							setBackground(bg);
							checkBox.setBackground(bg);
						}
					}
				}
			});
		}
	}

	/**
	 * Represents the current options with individual check boxes to enable or
	 * disable the specific option when the test is executed (self termination,
	 * configuration listing, acceptor listing, exception listing). In addition
	 * a combo box selects the displayed representation of the currently
	 * executed test element.
	 */
	final static class Options extends Box {
		static final long serialVersionUID = -6688606463659066170L;
		/** The label of the "exit when finished" flag. */
		CheckedLabel exitWhenFinished =
			new CheckedLabel("Exit When Finished");
		/** The label of the "list configuration" flag. */
		CheckedLabel listConfiguration =
			new CheckedLabel("List Configuration");
		/** The label of the "list acceptor annotations" flag. */
		CheckedLabel listAcceptors =
			new CheckedLabel("List Acceptor Annotations");
		/** The label of the "list exceptions" flag. */
		CheckedLabel listExceptions =
			new CheckedLabel("List Exceptions");
		/** The selection of the representation of the current test element. */
		LabeledCombo<DisplayElement> displayTestElement =
			new LabeledCombo<DisplayElement>(
				"Display Test Element", DisplayElement.values());

		/**
		 * Creates a new instance of this class.
		 */
		Options() {
			super(BoxLayout.Y_AXIS);
			setBorder(new EmptyBorder(8, 8, 8, 8));
			Box inner = new Box(BoxLayout.X_AXIS);
			JLabel label = new JLabel("Options", SwingConstants.CENTER);
			Font font = label.getFont();
			int size = font.getSize();
			Font big = new Font(font.getName(), font.getStyle(), size + size / 2);
			inner.add(Box.createHorizontalGlue());
			label.setFont(big);
			inner.add(label);
			inner.add(Box.createHorizontalGlue());
			add(inner);
			add(exitWhenFinished);
			add(listConfiguration);
			add(listAcceptors);
			add(listExceptions);
			add(displayTestElement);
			add(Box.createVerticalGlue());
		}
	}

	/**
	 * Encapsulates a checkbox with an associated checkbox listener for properly
	 * storing the user input in a thread safe manner.
	 */
	final static class CheckedLabel extends Box {
		static final long serialVersionUID = 8653492816270046905L;
		/** The checkbox of the checked label. */
		JCheckBox checkBox = new JCheckBox();
		/** The state of the checkbox. */
		private volatile boolean checked = false;

		/**
		 * Constructs a new instance of this class.
		 * @param label
		 *            the label to be displayed.
		 */
		CheckedLabel(String label) {
			super(BoxLayout.X_AXIS);
			add(Box.createHorizontalStrut(4));
			checkBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (e.getID() == ActionEvent.ACTION_PERFORMED) {
						synchronized (checkBox) {
							checked = checkBox.isSelected();
						}
					}
				}
			});
			add(checkBox);
			add(Box.createHorizontalStrut(8));
			add(new JLabel(label, SwingConstants.LEFT));
			add(Box.createHorizontalStrut(4));
			add(Box.createHorizontalGlue());
		}

		/**
		 * Queries whether the checkbox is in checked state.
		 * @return <code>true</code> if in checked state,
		 *         <code>false</code> otherwise.
		 */
		boolean isChecked() {
			return checked;
		}

		/**
		 * Sets a new checked state of the element.
		 * @param checked
		 *            <code>true</code> if the element shall be checked,
		 *            <code>false</code> otherwise.
		 */
		void setChecked(boolean checked) {
			this.checked = checked;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					synchronized (checkBox) {
						checkBox.setSelected(CheckedLabel.this.checked);
					}
				}
			});
		}
	}

	/**
	 * Encapsulates a combo box with an associated item listener for properly
	 * storing the user input in a thread safe manner.
	 */
	final static class LabeledCombo<E extends Enum<?>> extends Box {
		static final long serialVersionUID = 4269847250604064949L;
		/** The combo box to be displayed. */
		JComboBox<E> comboBox = new JComboBox<E>();
		/** The selected element of the combo box. */
		private volatile E selected;

		/**
		 * Constructs a new instance of this class.
		 * @param label
		 *            the label of the combo box.
		 * @param items
		 *            the combo elements to be listed.
		 */
		@SuppressWarnings("unchecked")
		LabeledCombo(String label, E[] items) {
			super(BoxLayout.X_AXIS);
			add(Box.createHorizontalStrut(4));
			add(new JLabel(label, SwingConstants.LEFT));
			add(Box.createHorizontalStrut(8));
			comboBox = new JComboBox<E>(items);
			comboBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getID() == ItemEvent.ITEM_STATE_CHANGED &&
							e.getStateChange() == ItemEvent.SELECTED) {
						synchronized (comboBox) {
							selected = (E)comboBox.getSelectedItem();
						}
					}
				}
			});
			add(comboBox);
			add(Box.createHorizontalStrut(4));
			add(Box.createHorizontalGlue());
		}

		/**
		 * Returns the selected element.
		 * @return the selected element.
		 */
		E getSelectedItem() {
			return selected;
		}

		/**
		 * Sets a new selected element.
		 * @param item
		 *            the element to be selected.
		 */
		void setSelectedItem(E item) {
			this.selected = item;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					synchronized (comboBox) {
						comboBox.setSelectedItem(selected);
					}
				}
			});
		}
	}

	/**
	 * A private synchronized ring buffer queue for log records which grows
	 * when it is full.
	 */
	final static class LogRecordQueue {
		/** A queue of log records to be processed. */
		private TRexLogRecord[] queue = new TRexLogRecord[16];
		/** The index of the next entry to write and the index of the oldest entry. */
		private int newest, oldest = 0;

		/**
		 * Constructs a new instance of this class.
		 */
		LogRecordQueue() {
			newest = 0;
		}

		/**
		 * Adds a new element to the queue in a synchronized manner. A
		 * <code>null</code> value, which causes the queue management thread to
		 * terminate, is permitted as well.
		 * @param record
		 *            the element to be added.
		 */
		synchronized void add(TRexLogRecord record) {
			if ((newest + 1) % queue.length == oldest) {
				queue = Arrays.copyOf(queue, queue.length + 16);
				if (oldest > 0) {
					System.arraycopy(queue, oldest, queue, oldest + 16,
						queue.length - 16 - oldest);
					oldest += 16;
				}
			}
			queue[newest++] = record;
			newest %= queue.length;
			notify();
		}

		/**
		 * Removes the current oldest element from the queue. If none is
		 * available the method waits for one to become available. This method
		 * is provided to be used by the log record queue management thread
		 * only.
		 * @return the oldest element of the queue, or <code>null</code>.
		 */
		synchronized TRexLogRecord remove() {
			while (oldest == newest) {
				try {
					wait();
				} catch (InterruptedException ix) {
					// Ignore, shall not be handled as error
				}
			}
			try {
				return queue[oldest++];
			} finally {
				oldest %= queue.length;
			}
		}
	}
}
