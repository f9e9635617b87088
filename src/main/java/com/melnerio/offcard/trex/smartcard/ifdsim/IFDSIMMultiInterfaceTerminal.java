/*
 * Connects test runs to an IFDSIM simulator process and hands out its virtual cards (PC/SC, ISO
 * 7816, ISO 14443, USB, socket, network, SWP, OSCI) to terminal sessions. configure must run
 * first: it fixes the start mode, the kill command and the journal settings. getVirtualCard calls
 * connect, which attaches to a running simulator or starts one, then creates or looks up the card
 * and caches it by a derived key; deleteVirtualCard undoes this and disconnects once no cards
 * remain. Newer simulators are driven through a per-terminal instance object, while older ones use
 * a static API that several terminals share through static process IDs and a connection counter.
 * The nested JournalMonitor listens to test progress and writes comment blocks into the simulator
 * journal of every connected terminal.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.ifdsim.api.Ifdsim;
import com.melnerio.ifdsim.api.IfdsimInstance;
import com.melnerio.ifdsim.api.IfdsimJournal;
import com.melnerio.ifdsim.api.IfdsimJournalInstance;
import com.melnerio.ifdsim.api.Iso14443Card;
import com.melnerio.ifdsim.api.Iso7816Card;
import com.melnerio.ifdsim.api.NetworkCard;
import com.melnerio.ifdsim.api.OsciCard;
import com.melnerio.ifdsim.api.Protocols;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.SocketCard;
import com.melnerio.ifdsim.api.SwpCard;
import com.melnerio.ifdsim.api.TestCard;
import com.melnerio.ifdsim.api.UsbCard;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.MultiInterfaceTerminal;
import com.melnerio.offcard.trex.core.data.NoResponse;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.core.monitor.AbstractTestMonitor;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;
import com.melnerio.offcard.xtrex.util.Executor;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A multi-interface terminal whose cards live in an IFDSIM process; the generic
 * createTerminalSession is refused, and sessions are opened per card through the package-private
 * overload.
 */
@SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", justification = "failed directroy creation is only a problem of file creation later fails too (which causes an error)")
public class IFDSIMMultiInterfaceTerminal
  extends MultiInterfaceTerminal<Session<DataUnit,NoResponse,Object>,DataUnit,NoResponse,Object>
  implements Configurable
{

  /**
   * How the terminal obtains a simulator process; read from the StartIFDSIM key with NEVER as the
   * default.
   */
  enum StartMode {

    /**
     * Attach to a simulator that is already running and use card indices that already exist there,
     * without creating or deleting cards.
     */
    NEVER,
    /**
     * Reuse one simulator process across connects: the first connect attaches or starts it, later
     * connects reconnect to the remembered instance number.
     */
    ONCE,
    /**
     * Start a fresh simulator process on every connect and stop it again on the last disconnect.
     */
    ON_CONNECT
  }

  /**
   * Journal files written by writeJournal; each selected format adds one file with its own
   * extension (.jou, .txt, .html).
   */
  enum JournalFormat {
    BINARY,
    TEXT,
    HTML
  }

  /**
   * Test monitor registered once for the whole test run; it turns element starts, method starts
   * and failures into journal comment blocks for the terminals that currently save a journal.
   */
  final static class JournalMonitor
    extends AbstractTestMonitor
  {

    /**
     * Terminals connected with SaveJournal set; connect adds them and disconnect removes them.
     */
    private Set<IFDSIMMultiInterfaceTerminal> activeTerminals = new HashSet<IFDSIMMultiInterfaceTerminal>();

    /**
     * Terminals that have not yet received the header of the element and method already running
     * when they connected; init consumes entries from here.
     */
    private Set<IFDSIMMultiInterfaceTerminal> notInitializedTerminals = new HashSet<IFDSIMMultiInterfaceTerminal>();

    /**
     * Element whose start was last seen by stateChanged; finished resets it to null.
     */
    private TestElementAnchor currentElement = null;

    /**
     * Method reported by startingMethod; finishedMethod resets it to null.
     */
    private TestMonitor.Method currentMethod = null;

    /**
     * Remembers the element that last got an "ERROR / FAILED" comment, so repeated failure state
     * changes of one element write it only once.
     */
    private TestElementAnchor lastFailedElement = null;

    /**
     * Adds a terminal to both sets, so the next init for it replays the current element and method
     * header.
     */
    @SuppressWarnings({
              "synthetic-access",
              "unused"
    })
    void addTerminal(IFDSIMMultiInterfaceTerminal terminal)
    {
      this.activeTerminals.add(terminal);
      this.notInitializedTerminals.add(terminal);
    }

    /**
     * Drops the terminal from both sets; removing an absent terminal has no effect.
     */
    void removeTerminal(IFDSIMMultiInterfaceTerminal terminal)
    {
      this.activeTerminals.remove(terminal);
      this.notInitializedTerminals.remove(terminal);
    }

    /**
     * Called from getCardFromIFDSIM after each card lookup; only the first call after addTerminal
     * writes anything for a given terminal.
     */
    void init(IFDSIMMultiInterfaceTerminal terminal)
    {
      // Headers are built up front from the current element and method, and stay null when nothing
      // is running.
      String type =
                (this.currentElement != null ? (this.currentElement.isTestCase() ? "TestCase" : (this.currentElement.isTestScenario() ? "TestScenario"
                          : "TestPreparation")) : null);
      String id = (this.currentElement != null ? type + "ID:      " + this.currentElement.getElementID() : null);
      String shortId =
                (this.currentElement != null ? type + "ShortID: " + this.currentElement.getElementShortID() : null);
      String name =
                (this.currentElement != null ? type + "Name:    " + this.currentElement.getElementName() : null);
      String step =
                (this.currentMethod != null ? Character.toUpperCase(this.currentMethod.toString().charAt(0))
                          + this.currentMethod.toString().substring(1) : null);

      // Only a terminal that is both pending and active gets the replayed header; a pending
      // terminal that is no longer active is merely dropped from the pending set below.
      if (this.notInitializedTerminals.contains(terminal))
      {
        if (this.activeTerminals.contains(terminal))
        {
          // A non-null instance object means this terminal has its own journal; otherwise the
          // shared static journal is used.
          if (terminal.ifdsimInstance != null)
          {
            if (this.currentElement != null)
            {
              writeJournalComments(terminal.ifdsimInstance, id, shortId, name);
            }
            if (this.currentMethod != null)
            {
              writeJournalComments(terminal.ifdsimInstance, step);
            }
          }
          else
          {
            // With the shared static journal one write serves every terminal, so the loop below
            // clears every other pending terminal without an instance object to avoid writing the
            // same header twice.
            if (this.currentElement != null)
            {
              writeJournalComments(new String[]
              {
                id,
                shortId,
                name
              });
            }
            if (this.currentMethod != null)
            {
              writeJournalComments(new String[]
              {
                step
              });
            }
            // workaround to avoid comments will not be written if ifdsimInstance is set for some
            // terminals but null for others. workaround does not fix the problem completely, only if
            // the terminal is not initialized for the next element comments will be written.
            for (Iterator<IFDSIMMultiInterfaceTerminal> iterator = this.notInitializedTerminals.iterator(); iterator
                      .hasNext();)
            {
              // Iterator.remove is used because the set is changed while being walked.
              if (iterator.next().ifdsimInstance == null)
              {
                iterator.remove();
              }
            }
          }
        }
        // Marks this terminal as initialized whatever branch ran above.
        this.notInitializedTerminals.remove(terminal);
      }
    }

    /**
     * Clearing the element stops init and the failure branch from referring to an element that has
     * ended.
     */
    @Override
    public void finished(TestElementAnchor element)
    {
      this.currentElement = null;
    }

    /**
     * Writes the name of the test method being started into the journal of every active terminal.
     */
    @Override
    @SuppressWarnings({
                "javadoc",
                "synthetic-access",
                "cast"
    })
    public void startingMethod(TestElementAnchor element,
                               TestMonitor.Method method)
    {
      // Synthetic elements are ignored here and in stateChanged, so they neither write comments
      // nor replace the remembered method.
      if (!element.isSynthetic())
      {
        this.currentMethod = method;
        // Only the first character is upper-cased; the rest of the method's toString is kept
        // unchanged.
        String comment = Character.toUpperCase(method.toString().charAt(0)) + method.toString().substring(1);
        // With no active terminal the method is still remembered, so a terminal connecting later
        // gets it through init.
        if (this.activeTerminals.size() > 0)
        {
          // workaround to avoid comments will not be written if ifdsimInstance is set for some
          // terminals but null for others. this code relies on the assumption, that if at least
          // one terminal has a null instance, all the others must have null instances too.
          if ((this.activeTerminals.iterator().next()).ifdsimInstance == null)
          {
            writeJournalComments(new String[]
            {
              comment
            });
          }
          else
          {
            // Each terminal with its own instance object gets the comment in its own journal.
            for (IFDSIMMultiInterfaceTerminal terminal : this.activeTerminals)
            {
              writeJournalComments(terminal.ifdsimInstance, comment);
            }
          }
        }
      }
    }

    /**
     * Clearing the method keeps init from replaying a method that has already finished.
     */
    @Override
    public void finishedMethod(TestElementAnchor element,
                               TestMonitor.Method method)
    {
      this.currentMethod = null;
    }

    /**
     * Reacts to two kinds of state change: an element starting to execute, and an element that has
     * failed.
     */
    @Override
    @SuppressWarnings({
                "javadoc",
                "synthetic-access"
    })
    public void stateChanged(TestElementAnchor element,
                             TestMonitor.Method method)
    {
      TestState state = element.getState();

      if (!element.isSynthetic())
      {
        // Both the reported state and the element itself must be executing before the element
        // counts as current.
        if (state.isExecuting() && element.isExecuting())
        {
          // Remembered so that terminals connecting during this element get its header from init.
          this.currentElement = element;
          // The type word prefixes each header; for example a test case with ID 12 gives
          // "TestCaseID:      12", padded to line up with the ShortID and Name lines.
          String type =
                    (element.isTestCase() ? "TestCase" : (element.isTestScenario() ? "TestScenario"
                              : "TestPreparation"));
          String id = type + "ID:      " + element.getElementID();
          String shortId = type + "ShortID: " + element.getElementShortID();
          String name = type + "Name:    " + element.getElementName();
          // workaround to avoid comments will not be written if ifdsimInstance is set for some terminals but
          // null for others. this code relies on the assumption, that if at least one terminal has a null instance,
          // all the others must have null instances too.
          if (this.activeTerminals.size() > 0)
          {
            // The first element of the HashSet decides which journal is used; its order is not
            // defined.
            if ((this.activeTerminals.iterator().next()).ifdsimInstance == null)
            {
              writeJournalComments(new String[]
              {
                id,
                shortId,
                name
              });
            }
            else
            {
              for (IFDSIMMultiInterfaceTerminal terminal : this.activeTerminals)
              {
                writeJournalComments(terminal.ifdsimInstance, id, shortId, name);
              }
            }
          }
        }
        else if (state.hasFailed())
        {
          // Failures while finding, creating, accepting, configuring, initializing or
          // parameterizing an element, or because a child failed, are passed over; only the
          // remaining failure states write an error marker.
          switch (state)
          {
            case FAILED_NOT_FOUND:
            case FAILED_CREATE:
            case FAILED_ACCEPTOR:
            case FAILED_CONFIGURE:
            case FAILED_INIT:
            case FAILED_CHILD_FAILED:
            case FAILED_PARAMETERIZATION:
            case FAILED_PARAMETER_FILTER:
              break;
            default:
              // Requires a current element, so a failure reported after finished has reset it
              // writes nothing.
              if ((this.lastFailedElement != element) && (this.currentElement != null))
              {
                // workaround to avoid comments will not be written if ifdsimInstance is set for
                // some terminals but null for others. this code relies on the assumption, that if
                // at least one terminal has a null instance, all the others must have null
                // instances too.
                if (this.activeTerminals.size() > 0)
                {
                  if ((this.activeTerminals.iterator().next()).ifdsimInstance == null)
                  {
                    writeJournalComments(new String[]
                    {
                      "ERROR / FAILED"
                    });
                  }
                  else
                  {
                    for (IFDSIMMultiInterfaceTerminal terminal : this.activeTerminals)
                    {
                      writeJournalComments(terminal.ifdsimInstance, "ERROR / FAILED");
                    }
                  }
                }
                // Recording the element makes later failure reports for the same element skip the
                // marker.
                this.lastFailedElement = element;
              }
              break;
          }
        }
      }
    }

    /**
     * Writes one comment block to the shared static journal: an empty line, each comment framed by
     * "**", and a closing empty line.
     */
    private void writeJournalComments(String... comments)
    {
      // Locking on IFDSIMInvoker.class keeps concurrent blocks from interleaving, as long as other
      // journal writers use the same lock.
      synchronized (IFDSIMInvoker.class)
      {
        IfdsimJournal.addComment("  ");
        for (String comment : comments)
        {
          IfdsimJournal.addComment("  **  " + comment + "  **");
        }
        IfdsimJournal.addComment("  ");
      }
    }

    /**
     * Same block layout as above, written to the journal bound to the given simulator instance
     * object.
     */
    private void writeJournalComments(Object ifdsimInstance,
                                      String... comments)
    {
      // The journal wrapper is created outside the lock; only the writes are serialized.
      IfdsimJournalInstance journal =
                IFDSIMInvoker.create(IfdsimJournalInstance.class, ifdsimInstance);
      synchronized (IFDSIMInvoker.class)
      {
        journal.addComment("  ");
        for (String comment : comments)
        {
          journal.addComment("  **  " + comment + "  **");
        }
        journal.addComment("  ");
      }
    }

  }

  /**
   * Pairs a card object from the simulator with its index there; the index may later be lowered by
   * deleteVirtualCard.
   */
  static final class VirtualCard
  {

    Card card;

    int index;

    /**
     * card.getClass() throws NullPointerException for a null card, so no VirtualCard can hold a
     * null card.
     */
    VirtualCard(Card card,
                int index)
    {
      card.getClass();

      this.card = card;
      this.index = index;
    }

  }

  /**
   * Directory taken by reflection from a static field of LogWrapper; the bin folder for kill.exe
   * and the workspace files are placed in it.
   */
  private static final File WRAPPER_CLASS_DIR = (File) Reflector.getField(Reflector.getAccessibleField(LogWrapper.class,
            "WRAPPER_CLASS_DIR"), null);

  /**
   * Fixed content written to every new workspace file by createWorkspace.
   */
  private static final byte[] IFDSIM_WORKSPACE_DATA = { 7, 73, 70, 68, 83, 73, 77, 32, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0 };

  /**
   * Classpath resource that configure copies out when no usable kill command is configured.
   */
  private static final String ORIGINAL_KILL_EXE = "/bin/kill.exe";

  /**
   * Command prefix to which a process ID is appended to end a simulator process; it is static, so
   * the last configure call sets it for all terminals.
   */
  private static String executableKillExe;

  /**
   * Reflective handle to ConfigSection.getClassPath(ClassLoader), used to find the directory
   * holding the simulator library.
   */
  private static final java.lang.reflect.Method CONFIG_SECTION_GET_CLASS_PATH =
            Reflector.getAccessibleMethod(ConfigSection.class, "getClassPath", ClassLoader.class);

  /**
   * Source of instanceNumber; incremented under the class lock in the constructor.
   */
  private static volatile int instanceCounter = 0;

  /**
   * Shared counter that gives card names unique letter-only suffixes in createVirtualCard.
   */
  private static volatile int virtualCardCounter = 0;

  /**
   * Process ID of the simulator reached through the static Ifdsim API, shared by all terminals; -1
   * means no static connection exists yet.
   */
  private static volatile long ifdsimClassProcessID = -1;

  /**
   * Number of terminals sharing the static connection; the static disconnect or stop happens only
   * when it drops to zero.
   */
  private static volatile int ifdsimConnectCount = 0;

  /**
   * The single monitor created by the static initializer and used by every terminal.
   */
  private static JournalMonitor journalMonitor = null;

  /**
   * Per-terminal simulator instance object, set only for simulator versions from 4.90 on; null
   * means calls go to the static Ifdsim class.
   */
  protected Object ifdsimInstance = null;

  /**
   * Distinct number per terminal object, used in journal file names for ONCE and ON_CONNECT.
   */
  private int instanceNumber;

  /**
   * Processes started by this terminal; the first start registers the stop hook and the value
   * becomes part of ON_CONNECT journal names.
   */
  private int processCount;

  @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written once before it is ever read")
  private StartMode startIFDSIM;

  private boolean minimized;

  private String workspacePath = null;

  private long processID = -1;

  /**
   * Simulator instance number passed to connect and the version queries; -1 after the process is
   * stopped.
   */
  private int instanceNo = -1;

  /**
   * Guards against connecting twice; also checked by the shutdown hook and writeJournal before
   * touching the simulator.
   */
  private volatile boolean ifdsimConnected = false;

  /**
   * Last logged version text, so the version is logged again only when it changes.
   */
  private String ifdsimVersion = null;

  @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written once before it is ever read")
  private boolean saveJournal;

  /**
   * Makes the NEVER-mode shutdown hook that saves the journal register only once per terminal.
   */
  private boolean journalHookAdded = false;

  /**
   * After configure, the journal path with directory resolved and extension stripped; writeJournal
   * adds suffixes and extensions.
   */
  private File journalFile;

  @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written once before it is ever read")
  private Set<JournalFormat> journalFormats;

  /**
   * Cards handed out, keyed as derived in getVirtualCard; LinkedHashMap keeps insertion order, so
   * close deletes the oldest card first.
   */
  private Map<Long,VirtualCard> virtualCards = new LinkedHashMap<Long,VirtualCard>();

  /**
   * Last terminal version text per requested card class, filled by getCardFromIFDSIM.
   */
  private Map<Class<? extends Card>,String> terminalVersions = new HashMap<Class<? extends Card>,String>();

  /**
   * Objects to terminate before a card is deleted; each list holds no duplicates.
   */
  private Map<Card,CopyOnWriteArrayList<Terminatable>> terminatables =
            new HashMap<Card,CopyOnWriteArrayList<Terminatable>>();

  /**
   * Runs once per class load: registers the journal monitor with the current test run and makes
   * sure the bin directory exists.
   */
  static
  {
    TRex.getCurrentTestRun().getContext().addTestMonitor(journalMonitor = new JournalMonitor());

    File bin_dir = new File(WRAPPER_CLASS_DIR, "bin");
    if (!bin_dir.exists())
    {
      bin_dir.mkdirs();
    }
  }

  /**
   * Looks the version up by the card's runtime class; an empty string is returned when none was
   * stored.
   */
  String getTerminalVersion(Card card)
  {
    String result = this.terminalVersions.get(card.getClass());
    return result != null ? result : "";
  }

  protected IFDSIMMultiInterfaceTerminal(@LogFormat(prefix = "subtype=")
  String subtype)
  {
    super(subtype);

    // The class lock keeps concurrently constructed terminals from getting the same number; the
    // first terminal gets 1.
    synchronized (IFDSIMMultiInterfaceTerminal.class)
    {
      this.instanceNumber = ++instanceCounter;
    }
  }

  final StartMode getStartIFDSIM()
  {
    return this.startIFDSIM;
  }

  /**
   * Records that terminatable must be ended when card is deleted.
   */
  final synchronized void register(Card card,
                                   Terminatable terminatable)
  {
    // Both getClass calls throw NullPointerException on null arguments before any map is changed.
    card.getClass();
    terminatable.getClass();

    CopyOnWriteArrayList<Terminatable> list = this.terminatables.get(card);
    if (list == null)
    {
      this.terminatables.put(card, list = new CopyOnWriteArrayList<Terminatable>());
    }

    // addAllAbsent adds the object only if it is not already in the list, so registering twice is
    // harmless.
    list.addAllAbsent(Arrays.asList(new Terminatable[]
    {
      terminatable
    }));
  }

  /**
   * Removes the terminatable from every card's list and drops any list that becomes empty, so the
   * map never keeps empty entries.
   */
  final synchronized void unregister(Terminatable terminatable)
  {
    CopyOnWriteArrayList<Terminatable> list;
    Iterator<Card> iterator = this.terminatables.keySet().iterator();

    while (iterator.hasNext())
    {
      list = this.terminatables.get(iterator.next());
      list.remove(terminatable);

      if (list.isEmpty())
      {
        iterator.remove();
      }
    }
  }

  /**
   * Reads this terminal's settings; it must run before connect, which switches on startIFDSIM.
   */
  @Override
  @NotLogged
  public void configure(ConfigSection mySection,
                        Configuration allConfig)
  {
    File kill_exe;
    FileOutputStream out;
    InputStream in;
    byte[] buffer;

    this.startIFDSIM = mySection.getValue("StartIFDSIM", StartMode.NEVER);
    // Default is the taskkill command taking a PID; a process ID is appended after a space when
    // killing.
    executableKillExe = mySection.getValue("KillIFDSIM", "taskkill /pid");
    // An empty or missing value, or plain "kill.exe" in any case, selects the bundled kill.exe
    // instead.
    if ((executableKillExe == null) || executableKillExe.isEmpty()
              || executableKillExe.toLowerCase().equals("kill.exe"))
    {
      File bin_dir = new File(WRAPPER_CLASS_DIR, "bin");
      in = IFDSIMMultiInterfaceTerminal.class.getResourceAsStream(ORIGINAL_KILL_EXE);
      kill_exe = new File(bin_dir, "kill.exe");
      out = null;
      // Copies in 64 KiB chunks until read returns -1.
      buffer = new byte[65536];
      // The absolute path of the copied file becomes the kill command, so later kills run the
      // copy.
      executableKillExe = kill_exe.getAbsolutePath();

      try
      {
        out = new FileOutputStream(kill_exe);

        for (int length; (length = in.read(buffer)) > -1;)
        {
          out.write(buffer, 0, length);
        }
      }
      catch (NullPointerException npx)
      {
        throw new IllegalStateException("unable to locate " + ORIGINAL_KILL_EXE, npx);
      }
      catch (IOException iox)
      {
        throw new IllegalStateException("failed to copy " + ORIGINAL_KILL_EXE + " to "
                  + executableKillExe, iox);
      }
      finally
      {
        // The copy is removed when the JVM exits, whether or not copying worked.
        kill_exe.deleteOnExit();
        if (in != null)
        {
          try
          {
            in.close();
          }
          catch (IOException iiox)
          {
            // ignore
          }
        }
        if (out != null)
        {
          try
          {
            out.close();
          }
          catch (IOException iiox)
          {
            // ignore
          }
        }
      }
    }
    // The window is minimized unless ShowWindow is true.
    this.minimized = !mySection.getValue("ShowWindow", false);
    this.saveJournal = mySection.getValue("SaveJournal", false);
    this.journalFile = mySection.getValue("JournalFile", new File("TRexIFDSIMjournal"));
    // EnumSet.copyOf removes duplicate formats; an empty list makes it throw
    // IllegalArgumentException, so at least one format must be given.
    this.journalFormats =
              EnumSet.copyOf(Arrays.asList(mySection.getValue("JournalFormats",
                        new JournalFormat[] { JournalFormat.TEXT }, new char[0])));
    // Normalizes the journal path only when journals are saved; for example "logs/run.txt" becomes
    // the canonical "logs" directory plus the base name "run".
    if (this.saveJournal)
    {
      File directory = this.journalFile.getParentFile();
      String filename = this.journalFile.getName();
      // lastIndexOf finds only the final dot, so "a.b.txt" keeps "a.b"; a name without a dot is
      // kept whole.
      int index = filename.lastIndexOf('.');

      if (directory == null)
      {
        // plain file name: use the current working directory
        directory = new File("");
      }
      // If the canonical path cannot be resolved, the absolute path is used instead.
      try
      {
        directory = directory.getCanonicalFile();
      }
      catch (IOException iox)
      {
        directory = directory.getAbsoluteFile();
      }
      if (index >= 0)
      {
        filename = filename.substring(0, index);
      }

      this.journalFile = new File(directory, filename);
      // A missing directory only logs a warning; saving the journal fails later.
      if (!directory.isDirectory())
      {
        LogUtil.logWarning("directory of JournalFile does not exist (" + directory + ')');
      }
    }
  }

  /**
   * Deletes every remaining card, then closes the base terminal; errors are swallowed so closing
   * always finishes.
   */
  @Override
  public synchronized void close()
  {
    if (!isClosed())
    {
      try
      {
        // deleteVirtualCard removes the entry from the map before any step that can fail, so each
        // pass shrinks the map and the loop ends.
        while (!this.virtualCards.isEmpty())
        {
          try
          {
            deleteVirtualCard((this.virtualCards.values().iterator().next()).card);
          }
          catch (Exception x)
          {
            // ignore
          }
        }
      }
      finally
      {
        try
        {
          super.close();
        }
        catch (Exception x)
        {
          // ignore
        }
        // Cleared after super.close, so nothing is left even if deletion failed part way.
        this.virtualCards.clear();
        this.terminalVersions.clear();
      }
    }
  }

  /**
   * Joins all stored terminal versions with a comma and newline; HashMap order decides the
   * sequence, and no versions gives an empty string.
   */
  @Override
  @NotLogged
  public synchronized String getTerminalVersion()
  {
    if (this.isClosed())
    {
      throw new IllegalStateException(this.toString() + " is closed");
    }
    else
    {
      StringBuilder version = new StringBuilder();

      for (Iterator<String> iterator = this.terminalVersions.values().iterator(); iterator
                .hasNext();)
      {
        version.append(iterator.next());
        if (iterator.hasNext())
        {
          version.append(",\n");
        }
      }
      return version.toString();
    }
  }

  /**
   * Sessions need a concrete card, so only the overload taking a Card is supported.
   */
  @Override
  public Session<DataUnit,NoResponse,Object> createTerminalSession(TestContext context)
  {
    throw new UnsupportedOperationException("cannot create terminal session for "
              + ClassUtil.getSimpleClassName(this.getClass()));
  }

  /**
   * Opens a session through the test context for one card of this terminal; refused once the
   * terminal is closed.
   */
  @SuppressWarnings("hiding")
  synchronized IFDSIMTerminalSession createTerminalSession(TestContext context,
                                                           Card card)
  {
    if (this.isClosed())
    {
      throw new IllegalStateException(this.toString() + " is closed");
    }
    else
    {
      return context.createSession(IFDSIMTerminalSession.class, this, card);
    }
  }

  /**
   * Returns the cached card for the given indices, or creates and caches it; on any failure the
   * simulator processes are killed, the terminal is closed and an IOException is thrown.
   */
  final synchronized <C extends Card> C getVirtualCard(Class<C> clazz,
                                                       int terminalIndex,
                                                       String terminalName,
                                                       int protocolIndex,
                                                       int virtualCardIndex) throws IOException
  {
    VirtualCard virtualCard = null;
    Throwable error = null;

    // Connecting comes first, because creating cards and reading versions need a live simulator.
    this.connect();
    try
    {
      long virtualCardKey;
      switch (this.startIFDSIM)
      {
        case NEVER:
          // key = (0x5643 * 2^48) + index
          virtualCardKey = 0x5643000000000000L | (virtualCardIndex & 0x00000000FFFFFFFFL);
          // For example index 3 gives key 0x5643000000000003; deleteVirtualCard checks the 0x5643
          // prefix to leave such cards in the simulator.
          if ((virtualCard = this.virtualCards.get(virtualCardKey)) == null)
          {
            virtualCard = new VirtualCard(getCardFromIFDSIM(virtualCardIndex, clazz), virtualCardIndex);
            this.virtualCards.put(virtualCardKey, virtualCard);
          }
          break;

        case ONCE:
        case ON_CONNECT:
          // Creating cards by terminal name requires simulator version 5.30 or later.
          Ifdsim.Version version = this.getIFDSIMVersion();
          boolean useName;

          useName = version.major > 5 || (version.major == 5 && version.minor >= 30);
          // When names are used, the name's hashCode stands in for the terminal index in the key,
          // so cards asked for by the same name share one key.
          if (useName && (terminalName != null))
          { // ensure use of name lookup
            useName = true;
            terminalIndex = terminalName.hashCode();
          }
          else
          {
            useName = false;
          }

          // key = ((0x54000000 ^ ti) * 2^32) + (0x50000000 ^ pi)
          // ti can be negative (hashCode for string), so only its lower 32 bits are used
          virtualCardKey =
            (((0x54000000L ^ (terminalIndex & 0x00000000FFFFFFFFL)) << 32) | (0x50000000 ^ protocolIndex));
          // For example terminal index 1 and protocol 2 give key 0x5400000150000002; a key already
          // present reuses its card instead of creating another.
          if ((virtualCard = this.virtualCards.get(virtualCardKey)) == null)
          {
            // The new card's index comes from the simulator and replaces the virtualCardIndex
            // argument.
            virtualCardIndex =
              (useName ? this.createVirtualCard(terminalName, protocolIndex) : this.createVirtualCard(terminalIndex,
                        protocolIndex));
            virtualCard = new VirtualCard(getCardFromIFDSIM(virtualCardIndex, clazz), virtualCardIndex);
            this.virtualCards.put(virtualCardKey, virtualCard);
          }
          break;

        default:
          throw new IllegalStateException("unknown StartIFDSIM mode: " + this.startIFDSIM.name());
      }
    }
    catch (Exception rx)
    {
      error = rx;
    }
    catch (Error rx)
    {
      error = rx;
    }
    // Both Exception and Error land here, so any failure takes the kill-and-close path.
    if (error != null)
    {
      LogUtil.logInfo("Some major IFDSIM problem occured while trying to access the virtual card: " + terminalName
                + "/ " + terminalIndex + "/ " + protocolIndex + ". Shutting down to avoid deadlock situation.");
      // try to close IFDSIM
      if (this.processID > 0)
      {
        // Kills this terminal's process, then the static-connection process if it differs, so no
        // simulator is left running.
        Executor.execute(executableKillExe + ' ' + this.processID, null);
      }
      if ((this.ifdsimClassProcessID != this.processID) && (this.ifdsimClassProcessID > 0))
      {
        Executor.execute(executableKillExe + ' ' + this.ifdsimClassProcessID, null);
      }
      // clear all journalMonitor activeTerminals
      journalMonitor.activeTerminals.clear();
      // close runs before the IOException is thrown; the terminal cannot be used after this.
      this.close();
      throw new IOException("failed to access virtual card " + virtualCardIndex, error);
    }
    else
    {
      return clazz.cast(virtualCard.card);
    }
  }

  /**
   * Tears a card down in order: terminatables, deactivation, journal save, simulator deletion,
   * index adjustment, then disconnect; it keeps going after failures and throws the first error
   * collected.
   */
  final synchronized void deleteVirtualCard(Card card) throws IOException
  {
    VirtualCard virtualCard;
    CopyOnWriteArrayList<Terminatable> list;
    long virtualCardKey = -1;
    IOException iox = null;

    card.getClass();
    // Searches by identity; if the card is not in the map the key stays -1, remove finds nothing,
    // and an IllegalArgumentException follows.
    for (Map.Entry<Long,VirtualCard> entry : this.virtualCards.entrySet())
    {
      if (entry.getValue().card == card)
      {
        virtualCardKey = entry.getKey();
      }
    }
    // Removal happens before anything can fail, so the card is forgotten even if later steps
    // throw.
    virtualCard = this.virtualCards.remove(virtualCardKey);

    if (virtualCard == null)
    {
      throw new IllegalArgumentException("the virtual card of type " + card.getClass().getSimpleName()
                + " is not associated with this terminal");
    }
    else
    {
      if ((list = this.terminatables.get(card)) != null)
      {
        while (list.size() > 0)
        {
          // Each object is removed before terminate is called, so it is never terminated twice.
          list.remove(0).terminate();
        }
        this.terminatables.remove(card);
      }
      try
      {
        // Only an activated card is deactivated; a failure is kept as the first error and teardown
        // continues.
        if (IFDSIMInvoker.<Boolean> invoke(card,
                  Boolean.class, "isActivated").booleanValue())
        {
          IFDSIMInvoker.invoke(card, null, "deactivate");
        }
      }
      catch (RuntimeException rx)
      {
        iox = new IOException("failed to " + "deactivate virtual card " + virtualCard.index, rx);
      }
      // The journal is saved before the card is deleted, while the simulator still holds its
      // trace.
      if (this.saveJournal && this.ifdsimConnected)
      {
        this.writeJournal();
      }
      // virtual cards with key prefix 0x5643 (taken from an already running IFDSIM) are not deleted
      // 22083 == 0x5643
      if ((virtualCardKey >> 48 & 0xffff) != 22083 && this.ifdsimConnected)
      {
        try
        {
          // Deletion goes to the terminal's own instance object if it has one, otherwise to the
          // static API.
          if (this.ifdsimInstance != null)
          {
            IFDSIMInvoker.invoke(this.ifdsimInstance, null, "deleteCard", virtualCard.index);
          }
          else
          {
            IFDSIMInvoker.invoke(Ifdsim.class, null, "deleteCard", virtualCard.index);
          }
          // Indices above the deleted one are lowered by one, so stored indices stay contiguous;
          // for example after deleting index 1, a card at index 3 is then addressed as 2.
          for (VirtualCard entry : this.virtualCards.values())
          {
            if (entry.index > virtualCard.index)
            {
              entry.index--;
            }
          }
        }
        catch (RuntimeException rx)
        {
          if (iox == null)
          {
            iox = new IOException("failed to " + "delete virtual card " + virtualCard.index, rx);
          }
        }
      }
      // disconnect only acts once no cards remain; its error is kept only when no earlier one
      // exists.
      try
      {
        this.disconnect();
      }
      catch (IOException disconnectException)
      {
        if (iox == null)
        {
          iox = disconnectException;
        }
      }
      if (iox != null)
      {
        throw iox;
      }
    }
  }

  /**
   * Asks the simulator for its version through the instance object or the static API; most
   * version-dependent branches in this class use it.
   */
  Ifdsim.Version getIFDSIMVersion()
  {
    if (this.isClosed())
    {
      throw new IllegalStateException(this.toString() + " is closed");
    }
    else
    {
      return IFDSIMInvoker.invoke(this.ifdsimInstance == null ? Ifdsim.class : this.ifdsimInstance,
                Ifdsim.Version.class, "getVersion");
    }
  }

  /**
   * Attaches to a simulator that is already running, always as instance number 0.
   */
  private synchronized void connectToExistingIFDSIM()
  {
    // Another terminal already holds the static connection.
    if (this.ifdsimClassProcessID != -1)
    {
      Ifdsim.Version version = this.getIFDSIMVersion();

      // From version 4.90 on each terminal gets its own instance object and connection; cards
      // cached under the old connection are dropped first.
      if ((version.major > 4) || ((version.major == 4) && (version.minor >= 90)))
      {
        this.virtualCards.clear();
        this.ifdsimInstance = IFDSIMInvoker.create(IfdsimInstance.class);
        this.processID =
                  IFDSIMInvoker.<Long> invoke(this.ifdsimInstance,
                            Long.class, "connect", this.instanceNo = 0).longValue();
      }
      else
      {
        // Older versions share the static connection, so only the counter grows.
        this.processID = this.ifdsimClassProcessID;
        this.ifdsimConnectCount++;
      }
    }
    else
    {
      this.virtualCards.clear();
      // First static connection: its process ID is stored both per terminal and in the shared
      // field, and the counter starts at 1.
      this.ifdsimClassProcessID =
                this.processID =
                          IFDSIMInvoker.<Long> invoke(Ifdsim.class,
                                    Long.class, "connect", this.instanceNo = 0).longValue();
      this.ifdsimConnectCount = 1;
    }
    this.ifdsimConnected = true;
  }

  /**
   * Does nothing when already connected; otherwise, under the class lock, it prepares the
   * workspace, connects by start mode, sets send-cancel parameters, logs the version and joins the
   * journal monitor.
   */
  private synchronized void connect() throws IOException
  {
    if (this.isClosed())
    {
      throw new IllegalStateException(this.toString() + " is closed");
    }
    else if (!this.ifdsimConnected)
    {
      String verStr;

      try
      {
        // Class-wide lock, because the static connection fields and counters are shared by all
        // terminals.
        synchronized (IFDSIMMultiInterfaceTerminal.class)
        {
          // The workspace file is created once per terminal and only for modes that may start a
          // simulator.
          if (this.workspacePath == null)
          {
            // initialized at first connect
            switch (this.startIFDSIM)
            {
              case ONCE:
              case ON_CONNECT:
                this.workspacePath = this.createWorkspace();
                break;

              default:
                break;
            }
          }
          switch (this.startIFDSIM)
          {
            case NEVER:
              // NEVER never starts a process; failure to attach surfaces as an exception.
              this.connectToExistingIFDSIM();
              if (this.saveJournal && !this.journalHookAdded)
              {
                this.journalHookAdded = true;
                // Saves the journal at JVM exit if the terminal is still connected then.
                Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

                  @Override
                  public void run()
                  {
                    if (IFDSIMMultiInterfaceTerminal.this.ifdsimConnected)
                    {
                      IFDSIMMultiInterfaceTerminal.this.writeJournal();
                    }
                  }

                }));
              }
              break;

            case ONCE:
              this.virtualCards.clear();
              // A processID of -1 means no process is known yet: try an existing simulator and
              // start one if that throws.
              if (this.processID == -1)
              {
                try
                {
                  this.connectToExistingIFDSIM();
                }
                catch (Throwable t)
                {
                  this.startAndConnectToIFDSIM();
                }
              }
              else
              {
                // A process is already known, so this reconnects to the remembered instance
                // number.
                if (this.ifdsimInstance != null)
                {
                  IFDSIMInvoker.invoke(this.ifdsimInstance, null, "connect", this.instanceNo);
                }
                else
                {
                  IFDSIMInvoker.invoke(Ifdsim.class, null, "connect", this.instanceNo);
                  this.ifdsimConnectCount++;
                }
              }
              this.ifdsimConnected = true;
              break;

            case ON_CONNECT:
              this.virtualCards.clear();
              this.startAndConnectToIFDSIM();
              break;

            default:
              throw new IllegalStateException("unknown StartIFDSIM mode: " + this.startIFDSIM.name());
          }

          // Version info is read per instance number and logged as "version (module)" whenever it
          // differs from the last logged text.
          if (this.ifdsimInstance != null)
          {
            IFDSIMInvoker.invoke(this.ifdsimInstance, null, "setSendCancelParams", true, 1800000);
            verStr =
                      IFDSIMInvoker.invoke(this.ifdsimInstance, String.class, "getInstanceVersionInfo",
                                this.instanceNo) + " ("
                                + IFDSIMInvoker.invoke(this.ifdsimInstance, String.class, "getInstanceModuleInfo",
                                          this.instanceNo) + ')';
          }
          else
          {
            IFDSIMInvoker.invoke(Ifdsim.class, null, "setSendCancelParams", true, 1800000);
            verStr =
                      IFDSIMInvoker.invoke(Ifdsim.class, String.class, "getInstanceVersionInfo",
                                this.instanceNo) + " ("
                                + IFDSIMInvoker.invoke(Ifdsim.class, String.class, "getInstanceModuleInfo",
                                          this.instanceNo) + ')';
          }
          if (!verStr.equals(this.ifdsimVersion))
          {
            LogUtil.logInfo("IFDSIM Version   : " + (this.ifdsimVersion = verStr));
          }
          if (this.saveJournal)
          {
            IFDSIMMultiInterfaceTerminal.journalMonitor.addTerminal(this);
          }
        }
      }
      catch (RuntimeException rx)
      {
        // Failures from reflective invocation are unwrapped to their cause; an IOException cause
        // is rethrown as is, anything else is wrapped.
        Throwable cause = rx instanceof InvocationException ? (Exception) rx.getCause() : rx;

        throw cause instanceof IOException ? (IOException) cause : new IOException("failed to connect to IFDSIM",
                  cause);
      }
    }
  }

  /**
   * Disconnects only when no cards remain; while cards exist the call does nothing.
   */
  private synchronized void disconnect() throws IOException
  {
    if (this.isClosed())
    {
      throw new IllegalStateException(this.toString() + " is closed");
    }
    else
    {
      if (this.virtualCards.isEmpty() && this.ifdsimConnected)
      {
        if (this.saveJournal)
        {
          IFDSIMMultiInterfaceTerminal.journalMonitor.removeTerminal(this);
        }
        // A processID of -1 means there is no connection to release.
        if (this.processID != -1)
        {
          try
          {
            switch (this.startIFDSIM)
            {
              case NEVER:
              case ONCE:
                if (this.ifdsimInstance != null)
                {
                  IFDSIMInvoker.invoke(this.ifdsimInstance, null, "disconnect");
                }
                else
                {
                  // The static connection is counted; only the terminal that brings the count to
                  // zero disconnects it and clears the shared process ID.
                  synchronized (IFDSIMMultiInterfaceTerminal.class)
                  {
                    if (--this.ifdsimConnectCount == 0)
                    {
                      IFDSIMInvoker.invoke(Ifdsim.class, null, "disconnect");
                      this.ifdsimClassProcessID = -1;
                    }
                  }
                }
                break;

              case ON_CONNECT:
                // ON_CONNECT started its own process, so disconnecting also stops it.
                this.disconnectAndStopIFDSIM();
                break;

              default:
                throw new IllegalStateException("unknown StartIFDSIM mode: " + this.startIFDSIM.name());
            }
          }
          catch (RuntimeException rx)
          {
            throw new IOException("failed to disconnect from IFDSIM process", rx);
          }
          finally
          {
            // The flag is cleared even if the disconnect call threw.
            this.ifdsimConnected = false;
          }
        }
      }
    }
  }

  /**
   * Writes a new workspace file for the simulator to open, named from the TRex class name and
   * System.nanoTime with an .ifd extension; it is deleted when the JVM exits.
   */
  private String createWorkspace() throws IOException
  {
    File workspace =
              new File(IFDSIMMultiInterfaceTerminal.WRAPPER_CLASS_DIR, TRex.class.getSimpleName()
                        + System.nanoTime() + ".ifd");
    FileOutputStream out = null;

    try
    {
      out = new FileOutputStream(workspace);
      out.write(IFDSIM_WORKSPACE_DATA);
    }
    catch (IOException iox)
    {
      // The message tells whether opening the file or writing to it failed, based on whether the
      // stream was opened.
      throw new IOException(
                "failed to " + (out == null ? "create" : "write") + " IFDSIM workspace file "
                          + workspace.getAbsolutePath(), iox);
    }
    finally
    {
      workspace.deleteOnExit();
      if (out != null)
      {
        try
        {
          out.close();
        }
        catch (IOException iiox)
        {
          // ignore
        }
      }
    }
    return workspace.getAbsolutePath();
  }

  protected void startAndConnectToIFDSIM()
  {
    // Only the first entry of a semicolon-separated class path is used; its directory is searched
    // for the setup script.
    String classpath =
              (String) Reflector.invoke(CONFIG_SECTION_GET_CLASS_PATH, null, Ifdsim.class.getClassLoader());
    int index = classpath.indexOf(';');

    if (index > 0)
    {
      classpath = classpath.substring(0, index);
    }

    File setupFile = new File(new File(classpath).getParent(), "_Setup_IFDSIM.bat");

    // The setup batch file runs through cmd.exe only if it exists.
    if (setupFile.isFile())
    {
      // run the IFDSIM setup script found next to the IFDSIM library
      Executor.execute("cmd.exe /C \"" + setupFile.getPath() + '"', null);
    }

    // With a static connection already open, version 4.90 or later starts a separate process
    // through a new instance object; older versions reuse the shared process.
    if (this.ifdsimClassProcessID != -1)
    {
      Ifdsim.Version version = this.getIFDSIMVersion();

      if ((version.major > 4) || ((version.major == 4) && (version.minor >= 90)))
      {
        this.ifdsimInstance = IFDSIMInvoker.create(IfdsimInstance.class);
        // The workspace path is passed as the start argument, with " /Minimized" added when
        // ShowWindow is false.
        this.processID =
                  IFDSIMInvoker.<Long> invoke(this.ifdsimInstance,
                            Long.class, "startProcessAndConnect",
                            this.workspacePath + (this.minimized ? " /Minimized" : "")).longValue();
      }
      else
      {
        this.processID = this.ifdsimClassProcessID;
        this.ifdsimConnectCount++;
      }
    }
    else
    {
      this.ifdsimClassProcessID =
                this.processID =
                          IFDSIMInvoker.<Long> invoke(Ifdsim.class, Long.class,
                                    "startProcessAndConnect",
                                    this.workspacePath + (this.minimized ? " /Minimized" : "")).longValue();
      this.ifdsimConnectCount = 1;
    }
    LogUtil.logInfo("IFDSIM process ID/ class process: " + this.processID + "/ " + this.ifdsimClassProcessID);
    this.ifdsimConnected = true;
    this.processCount++;
    // The stop hook is registered only on this terminal's first start.
    if (this.processCount == 1)
    {
      Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

        @Override
        public void run()
        {
          // Setting the shared count to zero makes disconnectAndStopIFDSIM stop the process
          // unconditionally at JVM exit.
          IFDSIMMultiInterfaceTerminal.ifdsimConnectCount = 0;
          IFDSIMMultiInterfaceTerminal.this.disconnectAndStopIFDSIM();
        }

      }));
    }
    // Walks instance numbers downward and keeps the last match, so the lowest instance number
    // whose process ID matches becomes instanceNo.
    for (int i = IFDSIMInvoker.<Integer> invoke(Ifdsim.class, Integer.class, "getInstanceCount").intValue(); i >= 0; i--)
    {
      if (this.processID == IFDSIMInvoker.<Long> invoke(Ifdsim.class,
                Long.class, "getInstanceProcessId", i).longValue())
      {
        this.instanceNo = i;
      }
    }
  }

  /*
   * Disconnect from IFDSIM and immediate close the GUI application. If there are still IFDSIM processes
   * after shutdown, try to close these.
   */

  protected synchronized void disconnectAndStopIFDSIM()
  {
    // Records whether a stop was requested or the process was found still running; only then are
    // kill commands sent.
    boolean shutdown = false;

    synchronized (IFDSIMMultiInterfaceTerminal.class)
    {
      try
      {
        // An instance object is always stopped; the static process only when the count is already
        // zero or this call takes it to zero.
        if (this.ifdsimInstance != null)
        {
          try
          {
            shutdown = true;
            if (this.ifdsimConnected)
            {
              IFDSIMInvoker.invoke(this.ifdsimInstance, null, "disconnectAndStopProcess");
            }
            else
            {
              IFDSIMInvoker.invoke(this.ifdsimInstance, null, "stopProcess", this.processID);
            }
          }
          finally
          {
            this.ifdsimInstance = null;
            this.instanceNo = -1;
            this.ifdsimConnected = false;
          }
        }
        else if ((this.ifdsimConnectCount == 0) || (--this.ifdsimConnectCount == 0))
        {
          // Disconnects and stops the process if connected, otherwise stops it by process ID.
          try
          {
            shutdown = true;
            if (this.ifdsimConnected)
            {
              IFDSIMInvoker.invoke(Ifdsim.class, null, "disconnectAndStopProcess");
            }
            else
            {
              IFDSIMInvoker.invoke(Ifdsim.class, null, "stopProcess", this.processID);
            }
            this.ifdsimClassProcessID = -1;
          }
          finally
          {
            this.instanceNo = -1;
            this.ifdsimConnected = false;
          }
        }
        // When no stop was requested, tasklist is asked whether the process still exists; a match
        // on the PID framed by spaces counts as running.
        if (!shutdown && this.processID > 0)
        {
          String result = Executor.execute("tasklist /FI \"PID eq " + this.processID + "\"", null);

          shutdown =
                    (result != null) && result.contains(" " + this.processID + " ");
        }
        if (!shutdown && this.ifdsimClassProcessID > 0)
        {
          String result =
                    Executor.execute("tasklist /FI \"PID eq " + this.ifdsimClassProcessID + "\"", null);

          shutdown =
                    (result != null) && result.contains(" " + this.ifdsimClassProcessID + " ");
        }
        if (shutdown)
        {
          // Waits about 100 ms on the class monitor, which releases the lock, before the kill
          // commands are sent.
          long waitUntil = System.currentTimeMillis() + 100;

          while (System.currentTimeMillis() < waitUntil)
          {
            try
            {
              IFDSIMMultiInterfaceTerminal.class.wait(100);
            }
            catch (InterruptedException ix)
            {
              // just continue redudant waiting
            }
          }

          // The kill runs even after a normal stop, to catch processes that did not exit.
          Executor.execute(IFDSIMMultiInterfaceTerminal.executableKillExe + ' ' + this.processID, null);
          try
          {
            IFDSIMMultiInterfaceTerminal.class.wait(100);
          }
          catch (InterruptedException ix)
          {
            // just continue redudant waiting
          }
          if ((this.ifdsimClassProcessID != this.processID) && (this.ifdsimClassProcessID > 0))
          {
            Executor.execute(IFDSIMMultiInterfaceTerminal.executableKillExe + ' ' + this.ifdsimClassProcessID, null);
          }
        }
      }
      finally
      {
        // Both IDs are reset whatever happened, so later connects start from a clean state.
        this.processID = this.ifdsimClassProcessID = -1;
      }
    }
  }

  /**
   * Saves the journal in each configured format; nothing is saved when not connected.
   */
  private synchronized void writeJournal()
  {
    String filename = this.journalFile.getPath();

    // Distinct names keep terminals and processes from overwriting each other: ONCE adds "_" and
    // instanceNumber, ON_CONNECT also adds the process count formatted by StringUtil.toString with
    // 4 as its second argument.
    switch (this.startIFDSIM)
    {
      case ONCE:
        filename += "_" + this.instanceNumber;
        break;

      case ON_CONNECT:
        filename += "_" + this.instanceNumber + "_" + StringUtil.toString(this.processCount, 4);
        break;

      default:
        break;
    }
    if (this.ifdsimConnected)
    {
      // A terminal with its own instance object saves its own journal; otherwise the shared static
      // journal is saved.
      if (this.ifdsimInstance != null)
      {
        IfdsimJournalInstance journal =
                  IFDSIMInvoker.create(IfdsimJournalInstance.class, this.ifdsimInstance);

        if (this.journalFormats.contains(JournalFormat.BINARY))
        {
          IFDSIMInvoker.invoke(journal, null, "save", filename + ".jou");
        }
        if (this.journalFormats.contains(JournalFormat.TEXT))
        {
          IFDSIMInvoker.invoke(journal, null, "saveAsText", filename + ".txt");
        }
        if (this.journalFormats.contains(JournalFormat.HTML))
        {
          IFDSIMInvoker.invoke(journal, null, "saveAsHtml", filename + ".html");
        }
      }
      else
      {
        if (this.journalFormats.contains(JournalFormat.BINARY))
        {
          IFDSIMInvoker.invoke(IfdsimJournal.class, null, "save", filename + ".jou");
        }
        if (this.journalFormats.contains(JournalFormat.TEXT))
        {
          IFDSIMInvoker.invoke(IfdsimJournal.class, null, "saveAsText", filename + ".txt");
        }
        if (this.journalFormats.contains(JournalFormat.HTML))
        {
          IFDSIMInvoker.invoke(IfdsimJournal.class, null, "saveAsHtml", filename + ".html");
        }
      }
    }
  }

  /**
   * Fetches the simulator's card object at an index for the requested card class, checking the
   * version each type needs; an unsupported type or version ends in UnsupportedOperationException.
   */
  private <C extends Card> C getCardFromIFDSIM(int index,
                                               Class<C> clazz)
  {
    C result = null;
    Ifdsim.Version version = this.getIFDSIMVersion();

    // PC/SC, ISO 14443, ISO 7816 and USB cards need version 4.60 or later.
    if ((version.major > 4) || ((version.major == 4) && (version.minor >= 60)))
    {
      if (clazz == Card.class)
      {
        result = clazz.cast(IFDSIMInvoker.invoke(this.ifdsimInstance == null ? Ifdsim.class : this.ifdsimInstance,
                  Card.class, "getPCSCVirtualCard", index));
      }
      else if (clazz == Iso14443Card.class)
      {
        result = clazz.cast(IFDSIMInvoker.invoke(this.ifdsimInstance == null ? Ifdsim.class : this.ifdsimInstance,
                  Iso14443Card.class, "get14443VirtualCard", index));
      }
      else if (clazz == Iso7816Card.class)
      {
        result = clazz.cast(IFDSIMInvoker.invoke(this.ifdsimInstance == null ? Ifdsim.class : this.ifdsimInstance,
                  Iso7816Card.class, "get7816VirtualCard", index));
        // Automatic IFS setting is switched on for T=1 on every ISO 7816 card fetched.
        IFDSIMInvoker.invoke(((Iso7816Card) result).T1.settings, null, "setAutosetIFS", true);
      }
      else if (clazz == UsbCard.class)
      {
        result = clazz.cast(IFDSIMInvoker.invoke(this.ifdsimInstance == null ? Ifdsim.class : this.ifdsimInstance,
                  UsbCard.class, "getUsbVirtualCard", index));
      }
    }
    // Socket cards need 4.70, network cards 4.80, SWP and OSCI cards 4.90.
    if (((version.major > 4) || ((version.major == 4) && (version.minor >= 70))) && (clazz == SocketCard.class))
    {
      result = clazz.cast(IFDSIMInvoker.invoke(this.ifdsimInstance == null ? Ifdsim.class : this.ifdsimInstance,
                SocketCard.class, "getSocketVirtualCard", index));
    }
    if (((version.major > 4) || ((version.major == 4) && (version.minor >= 80))) && (clazz == NetworkCard.class))
    {
      result = clazz.cast(IFDSIMInvoker.invoke(this.ifdsimInstance == null ? Ifdsim.class : this.ifdsimInstance,
                NetworkCard.class, "getNetworkVirtualCard", index));
    }
    if ((version.major > 4) || ((version.major == 4) && (version.minor >= 90)))
    {
      if (clazz == SwpCard.class)
      {
        result =
                  clazz.cast(IFDSIMInvoker.invoke(
                            this.ifdsimInstance == null ? Ifdsim.class : this.ifdsimInstance, SwpCard.class,
                            "getSwpVirtualCard", index));
        // An SWP card gets hciDeactivation called right after it is fetched.
        IFDSIMInvoker.invoke(result, null, "hciDeactivation");
      }
      else if (clazz == OsciCard.class)
      {
        result =
                  clazz.cast(IFDSIMInvoker.invoke(
                            this.ifdsimInstance == null ? Ifdsim.class : this.ifdsimInstance, OsciCard.class,
                            "getOsciVirtualCard", index));
      }
    }
    if (((version.major > 5) || ((version.major == 5) && (version.minor >= 50))) && (clazz == null))
    {
      result =
                clazz.cast(IFDSIMInvoker.invoke(this.ifdsimInstance == null ? Ifdsim.class : this.ifdsimInstance,
                          (Class<?>) null, "getSpiVirtualCard", index));
    }

    // A null result means no branch matched the class and version pair.
    if (result == null)
    {
      throw new UnsupportedOperationException("cannot handle cards of type " + clazz.getSimpleName()
                + " (or card type is not available for IFDSIM version " + Integer.valueOf(version.major) + '.'
                + Integer.valueOf(version.minor) + ')');
    }
    // log the terminal version whenever it changes
    if (((Object) result instanceof TestCard) || (version.major > 4) || ((version.major == 4) && (version.minor >= 70)))
    {
      // The terminal description is logged and stored only when it differs from the one stored for
      // the same class.
      String verStr =
                IFDSIMInvoker.invoke((Object) result instanceof TestCard ? ((TestCard) (Object) result).terminal
                          : result.terminal, String.class, "toString");

      if ((verStr != null) && !verStr.equals(this.terminalVersions.get(clazz)))
      {
        LogUtil.logInfo("terminal version : " + verStr);
        this.terminalVersions.put(clazz, verStr);
      }
    }
    // Gives a journal-saving terminal the header of the running element and method through the
    // monitor's init.
    if (this.saveJournal)
    {
      IFDSIMMultiInterfaceTerminal.journalMonitor.init(this);
    }
    return result;
  }

  /**
   * Creates a card on a terminal given by index and returns the index the simulator assigns.
   */
  private int createVirtualCard(int terminalIndex,
                                int protocolIndex)
  {
    String uniqueIndex;

    synchronized (IFDSIMMultiInterfaceTerminal.class)
    {
      int index;

      // The shared counter is advanced until its base-36 form has letters only; for example 1 to 9
      // ("1" to "9") are skipped, 10 gives "a", and 36 ("10") is skipped.
      while ((uniqueIndex =
                Integer.toString(index = (++virtualCardCounter & 0x7FFFFFFF), Character.MAX_RADIX))
                .split("[0-9]", -1).length != 1)
      {
        // skip counter values whose Base36 form contains a digit
      }
      // Upper-cased, so the first name produced is "TRexVirtualCardA".
      uniqueIndex = uniqueIndex.toUpperCase();
    }
    return IFDSIMInvoker.<Integer> invoke(this.ifdsimInstance == null ? Ifdsim.class : this.ifdsimInstance,
              Integer.class,
              "createCard", protocolIndex, "", terminalIndex,
              TRex.class.getSimpleName() + "VirtualCard" + uniqueIndex, Integer.valueOf(1)).intValue();
  }

  /**
   * Same naming as the index variant, but the card is created on a terminal given by name, the
   * form used from simulator version 5.30 on.
   */
  private int createVirtualCard(String terminalName,
                                int protocolIndex)
  {
    String uniqueIndex;

    synchronized (IFDSIMMultiInterfaceTerminal.class)
    {
      int index;

      while ((uniqueIndex =
                Integer.toString(index = (++virtualCardCounter & 0x7FFFFFFF), Character.MAX_RADIX))
                .split("[0-9]", -1).length != 1)
      {
        // skip counter values whose Base36 form contains a digit
      }
      uniqueIndex = uniqueIndex.toUpperCase();
    }
    return IFDSIMInvoker.<Integer> invoke(this.ifdsimInstance == null ? Ifdsim.class : this.ifdsimInstance,
              Integer.class,
              "createCard", protocolIndex, "", terminalName, TRex.class.getSimpleName() + "VirtualCard"
                        + uniqueIndex).intValue();
  }

  /**
   * Transform SCData to byte array preserving original values as byte.
   * 
   * @param scdata
   *          the data to be transformed
   * @return the byte array, might be empty if scdata has zero length
   */
  public static byte[] toByteArray(SCData scdata)
  {
    // Each short is cut to its low 8 bits; for example 0x00FF becomes byte -1.
    short[] source = IFDSIMInvoker.invoke(scdata, short[].class, "toShortArray");
    int length = source.length;
    byte[] result = new byte[length];

    for (int i = 0; i < length; i++)
    {
      result[i] = (byte) source[i];
    }
    return result;
  }

  /**
   * Transform byte array to SCData without conversion negative byte value become positive short value
   * 
   * @param bytes
   *          the data to be transformed
   * @return the SCData, might be empty if bytes has zero length
   */
  public static SCData toSCData(byte[] bytes)
  {
    int len = bytes.length;
    short[] dst = new short[len];

    for (int i = 0; i < len; i++)
    {
      // Masking with 0xFF keeps the unsigned value, so byte -1 becomes 255.
      dst[i] = (short) (bytes[i] & 0xFF);
    }
    return IFDSIMInvoker.create(SCData.class, new Object[]
    {
      dst
    });
  }

  /**
   * Transform byte sequence to SCData without conversion negative byte value become positive short value
   * 
   * @param bytes
   *          the data to be transformed
   * @return the SCData, might be empty if bytes has zero length
   */
  public static SCData toSCData(ByteSequence bytes)
  {
    // Converts through the byte array form, so the same unsigned mapping applies.
    return IFDSIMMultiInterfaceTerminal.toSCData(bytes.toByteArray());
  }

  /**
   * Get IFDSIM protocol for text value of the given key. Allowed values are all fields of
   * {@link Protocols interface Protocols}.
   * 
   * @param section
   *          section in configuration to get the value for the key
   * @param key
   *          key of the protocol name
   * @param defaultProtocol
   *          default value for protocol name
   * @return matching IFDSIM protocol constant from {@link Protocols}
   */
  static int getIFDSIMProtocol(ConfigSection section,
                               String key,
                               String defaultProtocol)
  {
    try
    {
      String protocol = section.getValue(key, defaultProtocol);
      // The configured name is looked up as a static field of Protocols and its int value is
      // returned; a null name gives -1.
      return protocol != null ? ((Integer) Reflector.getField(
                Reflector.getAccessibleField(Protocols.class, protocol), null)).intValue() : -1;
    }
    catch (IllegalStateException isx)
    {
      // create list of all allowed protocol names to use for exception message
      StringBuilder message =
                new StringBuilder("no valid 'Protocol' defined in configuration section [");

      // The message lists the name of every static final int field of Protocols.
      Field[] fields = Protocols.class.getFields();

      message.append(section.getName()).append("], must be one of ");
      for (Field field : fields)
      {
        if ((field.getType() == Integer.TYPE) && Modifier.isStatic(field.getModifiers())
                  && Modifier.isFinal(field.getModifiers()))
        {
          message.append(field.getName()).append(", ");
        }
      }
      // Drops the trailing ", " left after the last name.
      message.setLength(message.length() - 2);
      throw new IllegalArgumentException(message.toString());
    }
  }

  /**
   * Get name of IFDSIM protocol constant for protocol number. For allowed protocol values see
   * {@link Protocols interface Protocols}.
   * 
   * @param protocol
   *          IFDSIM protocol constant value from {@link Protocols}
   * 
   * @return matching name of IFDSIM protocol constant from {@link Protocols}
   */
  static String getIFDSIMProtocolName(int protocol)
  {
    Field[] fields = Protocols.class.getFields();

    for (Field field : fields)
    {
      // Only static final int fields are compared, and the first one whose value equals protocol
      // is returned.
      if ((field.getType() == Integer.TYPE) && Modifier.isStatic(field.getModifiers())
                && Modifier.isFinal(field.getModifiers())
                && (((Integer) Reflector.getField(field, null)).intValue() == protocol))
      {
        return field.getName();
      }
    }
    // No matching constant gives null.
    return null;
  }

}
