/*
 * Pauses a test run at chosen log sequence numbers and asks the user, through an AWT or Swing
 * dialog, whether to step, continue or end the run. As a test monitor it records the current test
 * element and method in starting and startingMethod. As a log handler, publish inspects each
 * SEQUENCE_NUMBER record, decides whether to stop, shows the dialog and maps the chosen button
 * onto the doStep and doExit flags. allowExecution then reports doExit to the test controller.
 * configure must run before publish or starting, since it creates the set of stop numbers both
 * read.
 */
package com.melnerio.offcard.xtrex.coretest;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TestAcceptor;
import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.TRexHandler;
import com.melnerio.offcard.trex.core.logging.TRexLogRecord;
import com.melnerio.offcard.trex.core.monitor.TestController;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class CoreDebugHandler extends TRexHandler implements Configurable, TestController
{
	/**
	 * Selects which dialog publish shows; configure reads it from the Visualization setting with
	 * AWT passed as the default.
	 */
	enum Visualization {AWT, SWING};

	/**
	 * True while in step mode: publish then stops at every sequence number, not only at the listed
	 * ones.
	 */
	private volatile boolean doStep;
	/**
	 * Set when the user picks either exit button; nothing here resets it, so allowExecution
	 * refuses everything afterwards.
	 */
	private volatile boolean doExit = false;
	/**
	 * Sequence numbers, compared as strings, at which publish stops even when not stepping.
	 */
	private Set<String> stopAtSequenceNumbers;
	/**
	 * Set by init, so starting only considers detaching this monitor once the run has been
	 * initialised.
	 */
	private boolean initialized = false;
	private volatile ImageIcon trexIcon;
	@SuppressFBWarnings(
		value="IS2_INCONSISTENT_SYNC",
		justification="value is written once before it is ever read")
	private Visualization visualization;
	/**
	 * Last element and method reported by the monitor callbacks; publish describes them in the
	 * dialog.
	 */
	private volatile TestElementAnchor currentTest = null;
	private volatile TestMonitor.Method currentMethod = null;
	/**
	 * Index of the button chosen in the last dialog, or JOptionPane.CLOSED_OPTION when the Swing
	 * dialog was closed; the Swing path writes it on the event thread, hence volatile.
	 */
	private volatile int action;

	
	/**
	 * Loads the icon shared by both dialogs on the event dispatch thread and waits for it; a
	 * RuntimeException raised there is rethrown unchanged, any other cause wrapped in
	 * IllegalStateException.
	 */
	public CoreDebugHandler()
	{
		try
		{
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					trexIcon = new ImageIcon(this.getClass().getResource("/img/trex_small.gif"));
				}
			});
		}
		catch (InterruptedException ix) {}
		catch (InvocationTargetException itx)
		{
			Throwable cause = itx.getCause();
			throw (cause instanceof RuntimeException)
				? (RuntimeException) cause : new IllegalStateException(cause);
		}
	}


	@Override
	public void configure(ConfigSection mySection, Configuration allConfig)
	{
		// When true, the run starts in step mode, so the first sequence number logged already
		// opens the dialog.
		doStep = mySection.getValue(
			"StopAtFirstSequenceNumber", false);
		// Copied into a HashSet for fast lookups in publish; an empty list means there are no
		// fixed stop points.
		stopAtSequenceNumbers = new HashSet<>(
			Arrays.asList(mySection.getValue(
				"StopAtSequenceNumbers", new String[]{}, new char[]{})));
		visualization = mySection.getValue(
			"Visualization", Visualization.AWT);
	}

	@Override
	public synchronized void publish(TRexLogRecord record)
	{
		// Only sequence-number events can stop the run; parameter 0 holds the number, parameter 1
		// the action shown in brackets after the method.
		if (record != null
		&&  record.getEvent() == LogEvent.SEQUENCE_NUMBER)
		{
			final String seqNo = (String) record.getParameters()[0];
			// Example: with StopAtSequenceNumbers holding "12" and stepping off, record "12" opens
			// the dialog while "11" and "13" pass straight through.
			if (this.doStep || stopAtSequenceNumbers.contains(seqNo))
			{
				try
				{
					// Reads test case, then scenario, and otherwise preparation, followed by the
					// element state in brackets.
					final String typeAndState = "Test "
						+ (currentTest.isTestCase() ? "Case"
						:  currentTest.isTestScenario() ? "Scenario" : "Preparation")
						+ " [" + currentTest.getState() + ']';
					final String id = currentTest.getElementID();
					final String shortId = currentTest.getElementShortID();
					final String name = currentTest.getElementName();
					// Concatenating with "" turns a null currentMethod into the text "null"
					// instead of throwing.
					final String methodAndAction = "" + currentMethod
						+ "() [" + record.getParameters()[1] + ']';

					switch (this.visualization)
					{
						case AWT:
						{
							// show blocks this logging thread until a button is pressed or the
							// window is closed.
							action = new AWTDialog(
								typeAndState, id, shortId, name, methodAndAction, seqNo).show();
							break;
						}
						case SWING:
						{
							// The option dialog runs on the event dispatch thread while publish
							// waits here for the answer.
							SwingUtilities.invokeAndWait(new Runnable()
							{
								public void run()
								{
									String prefix = seqNo;
									String hash = "";
									String postfix = "";
									StringBuilder message = new StringBuilder();
									int index;
									// Splits at the first '#' after position 0 so the parts can be
									// coloured separately: "4#2" gives prefix "4", hash "#",
									// postfix "2", while "#2" or "42" stay whole in prefix.
									if ((index = prefix.indexOf('#')) > 0)
									{	//split sequence number
										hash = "#";
										postfix = prefix.substring(index + 1);
										prefix = prefix.substring(0, index);
									}
									message
										.append("<html><table border=0>")
										.append("<tr><td align=right><font color=gray size=-2>Type [State]:</font></td><td>").append(typeAndState).append("</td></tr>")
										.append("<tr><td align=right><font color=gray size=-2>ID:</font></td><td>").append(id).append("</td></tr>")
										.append("<tr><td align=right><font color=gray size=-2>Short ID:</font></td><td>").append(shortId).append("</td></tr>")
										.append("<tr><td align=right><font color=gray size=-2>Name:</font></td><td>").append(name).append("</td></tr>")
										.append("<tr><td align=right><font color=gray size=-2>Method [Action]:</font></td><td>").append(methodAndAction).append("</td></tr>")
										.append("<tr><td align=right><font color=gray size=-2>Stoppend at<br>Sequence Number:</font></td><td><font color=olive size=+2>").append(prefix)
										.append("</font><font color=navy size=+2>").append(hash)
										.append("</font><font color=blue size=+2>").append(postfix)
										.append("</font></td></tr>")
										.append("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>")
										.append("</table></html>");

									// The returned index is the position in the options array, the
									// same numbering the AWT buttons use: 0 Step, 1 Continue, 2
									// Cleanup & Exit, 3 Exit.
									action = JOptionPane.showOptionDialog(
										null, new JLabel(message.toString()),
										"TRex - " + CoreDebugHandler.class.getSimpleName(),
										JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
										trexIcon, new Object[] {
											"<html>Step (&rarr; next Sequence Number)</html>",
											"Continue Test",
											"Cleanup & Exit Test",
											"Exit Test"},
											null);
								}
							});
							break;
						}
					}
					switch (action)
					{
						// Closing the dialog counts as Continue, so the run goes on with stepping
						// switched off.
						case JOptionPane.CLOSED_OPTION:
						case 1:
						{	//Continue
							doStep = false;
							break;
						}
						case 0:
						{	//Step
							doStep = true;
							break;
						}
						// Only blocks further execution through allowExecution; unlike case 3, the
						// run is not terminated here.
						case 2:
						{	//Cleanup & Exit
							doStep = false;
							doExit = true;
							break;
						}
						// Besides blocking execution, this also asks the test context to terminate
						// the run, naming this handler and the reason.
						case 3:
						{	//Exit
							doStep = false;
							doExit = true;
							getTestContext().terminateTestRun(
								"CoreDebugHandler", "user request", null);
							break;
						}
					}
				}
				catch (InterruptedException ix) {}
				catch (InvocationTargetException itx)
				{
					Throwable cause = itx.getCause();
					throw (cause instanceof RuntimeException)
						? (RuntimeException) cause : new IllegalStateException(cause);
				}
			}
		}
	}

	@Override
	public void flush() {/*no buffer*/}

	@Override
	public void close() {/*nothing to close*/}


	@Override
	public void init(TestElementAnchor root, String testRunID)
	{
		this.initialized = true;
	}

	@Override
	public void exit(TestElementAnchor root) {/*do nothing*/}


	@Override
	public void starting(TestElementAnchor element)
	{
		// With no stop numbers and stepping off, nothing can ever open the dialog, since doStep
		// only turns true from configure or a dialog answer, so the handler removes itself;
		// currentTest is still recorded afterwards.
		if (initialized
		&&  this.stopAtSequenceNumbers.size() == 0
		&&  !this.doStep)
		{	//nothing to do
			getTestContext().removeTestMonitor(this);
		}
		currentTest = element;
	}

	@Override
	public void finished(TestElementAnchor element) {/*do nothing*/}

	@Override
	public void skipped(TestElementAnchor element) {/*do nothing*/}

	@Override
	public void accepted(TestElementAnchor element,
		Annotation criteria, boolean accepted) {/*do nothing*/}

	@Override
	public void startingMethod(TestElementAnchor element, TestMonitor.Method method)
	{
		// Keeps currentTest pointing at the element whose method is running, so the dialog
		// describes the element that logged the sequence number.
		currentTest = element;
		currentMethod = method;
	}

	@Override
	public void finishedMethod(TestElementAnchor element, TestMonitor.Method method) {/*do nothing*/}

	@Override
	public void stateChanged(TestElementAnchor element, TestMonitor.Method method) {/*do nothing*/}


	@Override
	public boolean allowExecution(TestElementAnchor element)
	{
		// True until an exit button is chosen; from then on every element is refused.
		return !doExit;
	}


	@Override
	public boolean considerAcceptorAnnotation(
		TestAcceptor<?> acceptor, Annotation criteria,
		TestElementAnchor element, boolean accepted)
	{
		return true;
	}



	/**
	 * Builds an AWT dialog for one stop and turns a button press into an int through wait and
	 * notify on this object, using the same 0 to 3 numbering as the Swing options.
	 */
	class AWTDialog
	{

		/**
		 * A null owner gives a parentless, modeless dialog, so show has to wait for the answer
		 * itself.
		 */
		private Dialog dialog = new Dialog((Frame) null,
			"TRex - " + CoreDebugHandler.class.getSimpleName());
		/**
		 * -1 while waiting; the listeners set 0 to 3 on the event thread, hence volatile.
		 */
		private volatile int pressed;

		AWTDialog(String testTypeAndState, String id, String shortId,
					String name, String methodAndAction, String sequenceNumber)
		{
			dialog.addWindowListener(new WindowListener()
			{
				@Override
				public void windowActivated(WindowEvent e) {}

				@Override
				public void windowClosed(WindowEvent e) {}

				@Override
				public void windowClosing(WindowEvent e)
				{
					// Closing the window answers Continue (1), matching how the Swing path treats
					// CLOSED_OPTION.
					synchronized (AWTDialog.this)
					{
						AWTDialog.this.pressed = 1;
						AWTDialog.this.notify();
					}
				}

				@Override
				public void windowDeactivated(WindowEvent e) {}

				@Override
				public void windowDeiconified(WindowEvent e) {}

				@Override
				public void windowIconified(WindowEvent e) {}

				@Override
				public void windowOpened(WindowEvent e) {}
			});

			Panel info = new Panel(new GridBagLayout());
			// The image occupies column 0 across 7 rows; each caption and value pair then fills
			// columns 1 and 2 of one row.
			GridBagConstraints gbc = new GridBagConstraints(
				0,0, 1,7, 0,0, GridBagConstraints.NORTH,
				GridBagConstraints.NONE, new Insets(0,0,0,0), 0,0);
			Color gray = new Color(128, 128, 128);
			Label stateLeft = new Label("Type [State]: ", Label.RIGHT);
			Label idLeft = new Label("ID: ", Label.RIGHT);
			Label shortIdLeft = new Label("Short ID: ", Label.RIGHT);
			Label nameLeft = new Label("Name: ", Label.RIGHT);
			Label methodLeft = new Label("Method [Action]: ", Label.RIGHT);
			Label stoppedLeft = new Label("Stopped at  ", Label.RIGHT);
			Label seqNoLeft = new Label("Sequence Number: ", Label.RIGHT);
			Label seqNoRight = new Label(sequenceNumber, Label.LEFT);
			Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT, 8, 16));
			Button step = new Button("Step (to next Sequence Number)");
			Button cont = new Button("Continue Test");
			Button cleanExit = new Button("Cleanup & Exit Test");
			Button exit = new Button("Exit Test");


			Canvas image = new Canvas()
			{
				private static final long serialVersionUID = -1L;
				public Dimension getPreferredSize()
				{
					return new Dimension(
						trexIcon.getIconWidth()+8, trexIcon.getIconHeight()+8);
				}
				public void paint(Graphics g)
				{
					g.drawImage(trexIcon.getImage(), 8, 8, trexIcon.getImageObserver());
				}
			};
			info.add(image, gbc);
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.BASELINE_TRAILING;
			gbc.gridheight = 1;
			stateLeft.setForeground(gray);
			info.add(stateLeft, gbc);
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.BASELINE_LEADING;
			info.add(new Label(testTypeAndState, Label.LEFT), gbc);
			gbc.gridx--;
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.BASELINE_TRAILING;
			idLeft.setForeground(gray);
			info.add(idLeft, gbc);
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.BASELINE_LEADING;
			info.add(new Label(id, Label.LEFT), gbc);
			gbc.gridx--;
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.BASELINE_TRAILING;
			shortIdLeft.setForeground(gray);
			info.add(shortIdLeft, gbc);
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.BASELINE_LEADING;
			info.add(new Label(shortId, Label.LEFT), gbc);
			gbc.gridx--;
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.BASELINE_TRAILING;
			nameLeft.setForeground(gray);
			info.add(nameLeft, gbc);
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.BASELINE_LEADING;
			info.add(new Label(name, Label.LEFT), gbc);
			gbc.gridx--;
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.BASELINE_TRAILING;
			methodLeft.setForeground(gray);
			info.add(methodLeft, gbc);
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.BASELINE_LEADING;
			info.add(new Label(methodAndAction, Label.LEFT), gbc);
			gbc.gridx--;
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.BASELINE_TRAILING;
			stoppedLeft.setForeground(gray);
			info.add(stoppedLeft, gbc);
			// The two-line caption sits in rows 5 and 6 of column 1, and the sequence number to
			// its right spans both rows through gridheight 2.
			gbc.gridy++;
			seqNoLeft.setForeground(gray);
			info.add(seqNoLeft, gbc);
			gbc.gridx++;
			gbc.gridy--;
			gbc.gridheight++;
			gbc.anchor = GridBagConstraints.BASELINE_LEADING;
			info.add(seqNoRight, gbc);
			gbc.gridx--;
			// A blank label in row 7 adds space below the table.
			gbc.gridy += 2;
			gbc.anchor = GridBagConstraints.BASELINE_TRAILING;
			info.add(new Label(" ", Label.RIGHT), gbc);
			dialog.add(info, BorderLayout.CENTER);

			step.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (e.getID() == ActionEvent.ACTION_PERFORMED)
					{
						synchronized (AWTDialog.this)
						{
							AWTDialog.this.pressed = 0;
							AWTDialog.this.notify();
						}
					}
				}
			});
			buttons.add(step);
			cont.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (e.getID() == ActionEvent.ACTION_PERFORMED)
					{
						synchronized (AWTDialog.this)
						{
							AWTDialog.this.pressed = 1;
							AWTDialog.this.notify();
						}
					}
				}
			});
			buttons.add(cont);
			cleanExit.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (e.getID() == ActionEvent.ACTION_PERFORMED)
					{
						synchronized (AWTDialog.this)
						{
							AWTDialog.this.pressed = 2;
							AWTDialog.this.notify();
						}
					}
				}
			});
			buttons.add(cleanExit);
			exit.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (e.getID() == ActionEvent.ACTION_PERFORMED)
					{
						synchronized (AWTDialog.this)
						{
							AWTDialog.this.pressed = 3;
							AWTDialog.this.notify();
						}
					}
				}
			});
			buttons.add(exit);
			dialog.add(buttons, BorderLayout.SOUTH);

			dialog.pack();
			// Sizes derive from stateLeft's font: captions 2 points smaller, the sequence number
			// 10 points larger; the second pack recomputes the layout for them.
			Font small = stateLeft.getFont();
			Font big = small.deriveFont(small.getSize2D() + 10);
			small = small.deriveFont(small.getSize2D() - 2);
			stateLeft.setFont(small);
			idLeft.setFont(small);
			shortIdLeft.setFont(small);
			nameLeft.setFont(small);
			methodLeft.setFont(small);
			stoppedLeft.setFont(small);
			seqNoLeft.setFont(small);
			seqNoRight.setFont(big);
			dialog.pack();
			Dimension ddim = dialog.getSize();
			Dimension sdim = Toolkit.getDefaultToolkit().getScreenSize();
			// Centres the dialog on screen, clamped at 0 so a dialog larger than the screen keeps
			// its top-left corner visible.
			dialog.setLocation(
				Math.max(0, (sdim.width - ddim.width) / 2),
				Math.max(0, (sdim.height - ddim.height) / 2));
		}

		/**
		 * Synchronized so wait shares this object's monitor with the listeners' notify; pressed is
		 * reset before showing, and the loop waits again after a wake-up or interrupt until a
		 * listener has set 0 to 3.
		 */
		synchronized int show()
		{
			pressed = -1;
			dialog.setVisible(true);
			while (pressed == -1)
			{
				try { wait(); } catch (InterruptedException ix) {}
			}
			dialog.setVisible(false);
			// The dialog is disposed after a single answer, so each stop builds a new AWTDialog.
			dialog.dispose();
			return pressed;
		}

	}


}
