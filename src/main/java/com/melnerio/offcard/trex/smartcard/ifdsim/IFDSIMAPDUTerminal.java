package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Factory;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.MultiInterfaceTerminal;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base class for IFDSIM APDU terminal implementations.
 * This terminal is based on {@link com.melnerio.ifdsim.api.Card} and hence must be used only with
 * any of its subclasses.
 *
 * Terminal sessions are linked to the current virtual card <br/>
 * see: {@link IFDSIMTerminalSession#setPhysicalInterfaceID(int)}.
 *
 * @param <C> the Java class the terminal can handle (must be an instance of or a subclass of
 * {@link com.melnerio.ifdsim.api.Card})
 */
public abstract class IFDSIMAPDUTerminal<C extends Card>
    extends APDUTerminal<IFDSIMTerminalSession, ByteCommand, ByteResponse, ByteResponse>
        implements Configurable {

    private Class<C> cardType;
    /**
     * Either a parent of its own, obtained from Factory, or one shared with other terminals.
     * parentTerminalIsShared tells which.
     */
    protected IFDSIMMultiInterfaceTerminal parentTerminal;
    private boolean parentTerminalIsShared;

    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "multi-threaded terminal usage without proper synchronization makes no sense")
    private int ifdsimTerminalIndex;
    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "multi-threaded terminal usage without proper synchronization makes no sense")
    private String ifdsimTerminalName;
    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "multi-threaded terminal usage without proper synchronization makes no sense")
    private int ifdsimProtocol;
    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "multi-threaded terminal usage without proper synchronization makes no sense")
    private int virtualCardIndex;
    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "multi-threaded terminal usage without proper synchronization makes no sense")
    private C card = null;

    /**
     * Soft references let sessions that are no longer used be collected. Cleared entries are
     * removed whenever the list is walked. The list becomes null once the terminal is closed.
     */
    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "multi-threaded terminal usage without proper synchronization makes no sense")
    private ArrayList<SoftReference<IFDSIMTerminalSession>> terminalSessions = new ArrayList<>();

    /**
     * A value of 0 means no ID has been assigned yet. Both IDs are assigned lazily, on the first
     * session of their kind.
     */
    volatile int interfaceID = 0;
    private volatile int terminalInterfaceID = 0;

    /**
     * Constructor
     *
     * @param cardType class of the Card to be used by this concrete terminal
     * @param subtype  subtype of this terminal
     */
    protected IFDSIMAPDUTerminal(@LogFormat(prefix = "cardType=") Class<C> cardType,
                                 @LogFormat(prefix = "subtype=") String subtype) {
        super(subtype);
        String terminalName = ClassUtil.getSimpleClassName(this.getClass());

        if (cardType == null) {
            throw new IllegalArgumentException(terminalName + " requires a card type");
        }

        if (subtype == null || subtype.length() == 0) {
            throw new IllegalArgumentException(terminalName + " requires a subtype");
        }

        this.cardType = cardType;
        // The Factory key is the simple class name, '|' and the subtype; for example
        // "IFDSIMAPDUGateTerminal|A". Because this parent is not shared, configure() also
        // configures it.
        this.parentTerminal = Factory.getInstance(IFDSIMMultiInterfaceTerminal.class, terminalName + '|' + subtype);
        this.parentTerminalIsShared = false;
    }

    /**
     * Another constructor. It may only be called from
     * {@link MultiInterfaceTerminal}{@code .createSingleInterfaceTerminal()}.
     *
     * @param cardType class of the Card to be used by this concrete terminal
     * @param subtype  subtype of this terminal
     * @param parent   {@link IFDSIMMultiInterfaceTerminal}
     */
    protected IFDSIMAPDUTerminal(@LogFormat(prefix = "parent=") IFDSIMMultiInterfaceTerminal parent,
                                 @LogFormat(prefix = "cardType=") Class<C> cardType,
                                 @LogFormat(prefix = "subtype=") String subtype) {
        super(subtype);

        if (parent == null) {
            throw new NullPointerException();
        }

        if (cardType == null) {
            throw new IllegalArgumentException(ClassUtil.getSimpleClassName(this.getClass()) + " requires a card type");
        }
        if (subtype == null || subtype.length() == 0) {
            throw new IllegalArgumentException(ClassUtil.getSimpleClassName(this.getClass()) + " requires a subtype");
        }

        boolean calledFromCreateSingleInterfaceTerminal = false;
        // The constructor is accepted only if MultiInterfaceTerminal.createSingleInterfaceTerminal
        // is on the call stack. Both the exact class name and the method name must match.
        for (StackTraceElement ste : new Throwable().getStackTrace()) {
            if (MultiInterfaceTerminal.class.getName().equals(ste.getClassName())
                && "createSingleInterfaceTerminal".equals(ste.getMethodName())) {
                calledFromCreateSingleInterfaceTerminal = true;
            }
        }
        if (!calledFromCreateSingleInterfaceTerminal) {
            throw new UnsupportedOperationException(ClassUtil.getSimpleClassName(this.getClass()) + " must be created using " + MultiInterfaceTerminal.class.getSimpleName() + ".createSingleInterfaceTerminal()");
        }

        this.cardType = cardType;
        this.parentTerminal = parent;
        // A shared parent is not configured by this terminal's configure().
        this.parentTerminalIsShared = true;
    }


    final IFDSIMMultiInterfaceTerminal.StartMode getStartIFDSIM() {
        return this.parentTerminal.getStartIFDSIM();
    }

    /**
     * Get a handle to a virtual IFDSIM card.
     * If {@code doConnect} is true and a card object is not yet available, it will be created.
     * Any open sessions are linked to the (newly) created card object.
     *
     * @param doConnect indicates, whether a virtual card must be created, if none exists
     * @return the virtual IFDSIM card
     * @throws IOException if an error occurs
     */
    final synchronized C getVirtualCard(boolean doConnect) throws IOException {
        // A closed terminal raises IllegalStateException, not IOException.
        if (isClosed()) {
            throw new IllegalStateException(this.toString() + " is closed");
        }
        // The card is created only on request, and only once. Every live session is then linked to
        // it, and collected entries are dropped.
        if (this.card == null && doConnect) {
            this.card = parentTerminal.getVirtualCard(this.cardType, this.ifdsimTerminalIndex, this.ifdsimTerminalName, this.ifdsimProtocol, this.virtualCardIndex);
            Iterator<SoftReference<IFDSIMTerminalSession>> it = terminalSessions.iterator();
            SoftReference<IFDSIMTerminalSession> ref;
            IFDSIMTerminalSession session;
            while (it.hasNext()) {
                if ((session = (ref = it.next()).get()) == null) {
                    it.remove();
                } else {
                    session.setCard(this.card);
                }
            }
            terminalSessions.trimToSize();
        }
        return this.card;
    }

    /**
     * Delete a virtual IFDSIM card.
     * All sessions associated to this card are unlinked from it, then the card is deleted by the parent terminal.
     *
     * @throws IOException if an error occurs
     */
    final synchronized void deleteVirtualCard() throws IOException {
        // A closed terminal raises IllegalStateException, not IOException.
        if (isClosed()) {
            throw new IllegalStateException(this.toString() + " is closed");
        }
        // Sessions are unlinked before the parent deletes the card. The finally block clears the
        // card even if that deletion fails.
        try {
            Iterator<SoftReference<IFDSIMTerminalSession>> it = terminalSessions.iterator();
            SoftReference<IFDSIMTerminalSession> ref;
            IFDSIMTerminalSession session;
            while (it.hasNext()) {
                if ((session = (ref = it.next()).get()) == null) {
                    it.remove();
                } else {
                    session.setCard(null);
                }
            }
            terminalSessions.trimToSize();
            parentTerminal.deleteVirtualCard(this.card);
        } finally {
            this.card = null;
        }
    }

    /**
     * Configure IFDSIMAPDUTerminal.
     *
     * @param mySection the IFDSIMAPDUTerminal configuration section
     * @param allConfig the configuration database
     */
    @NotLogged
    @Override
    public void configure(ConfigSection mySection, Configuration allConfig) {
        // The subtype section is named "<section>/<subtype>"; for example, section "Terminal" with
        // subtype "A" gives "Terminal/A".
        ConfigSection subTypeSection = allConfig.getSection(mySection.getName() + '/' + this.getSubType());

        if (!parentTerminalIsShared) {
            parentTerminal.configure(mySection, allConfig);
        }

        // IFDSIMAPDUTerminal
        this.virtualCardIndex = mySection.getValue("VirtualCardIndex", -1);
        // subtype section
        this.ifdsimTerminalIndex          = subTypeSection.getValue("TerminalIndex", -1);
        this.ifdsimTerminalName           = subTypeSection.getValue("TerminalName", (String)null);
        this.ifdsimProtocol               = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocol(subTypeSection, "Protocol", null);
    }

    /**
     * Closes the terminal together with its parent terminal.
     */
    @Override
    public synchronized void close() {
        // The parent is closed as well, so every terminal on that parent reports closed through
        // isClosed().
        if (!this.isClosed()) {
            parentTerminal.close();
            this.card = null;
            Iterator<SoftReference<IFDSIMTerminalSession>> it = terminalSessions.iterator();
            SoftReference<IFDSIMTerminalSession> ref;
            IFDSIMTerminalSession session;
            while (it.hasNext()) {
                if ((session = (ref = it.next()).get()) != null) {
                    session.setCard(null);
                }
            }
            terminalSessions.clear();
            // After this the list is null. The other methods first call isClosed(), which throws
            // or returns early before the list is touched.
            terminalSessions = null;
        }
    }

    /**
     * Checks, whether this terminal is closed.
     */
    @NotLogged
    @Override
    public boolean isClosed() {
        boolean result;
        // The closed state comes only from the parent. When the parent was closed elsewhere, the
        // card and sessions are released on the first check. The null test covers a list already
        // cleared by close().
        if (result = parentTerminal.isClosed()) {
            if (card != null) {
                this.card = null;
            }
            if (terminalSessions != null) {
                Iterator<SoftReference<IFDSIMTerminalSession>> it = terminalSessions.iterator();
                SoftReference<IFDSIMTerminalSession> ref;
                IFDSIMTerminalSession session;
                while (it.hasNext()) {
                    if ((session = (ref = it.next()).get()) != null) {
                        session.setCard(null);
                    }
                }
                terminalSessions.clear();
                terminalSessions = null;
            }
        }
        return result;
    }

    /**
     * Returns the terminal version reported by the parent terminal for the current card.
     */
    @Override
    @NotLogged
    public synchronized String getTerminalVersion() {
        if (isClosed()) {
            throw new IllegalStateException(this.toString() + " is closed");
        }
        // The card may still be null here if no connection has been made.
        return parentTerminal.getTerminalVersion(this.card);
    }

    /**
     * Creates a new terminal session for the given context. An {@link IFDSIMTerminalSession} is
     * created by the parent terminal for the current virtual card and registered with this terminal.
     */
    @Override
    public synchronized IFDSIMTerminalSession createTerminalSession(TestContext context) {
        if (isClosed()) {
            throw new IllegalStateException(this.toString() + " is closed");
        }
        // The session gets the current card, which may be null. getVirtualCard(true) links it to
        // the card once the card exists.
        IFDSIMTerminalSession result = parentTerminal.createTerminalSession(context, this.card);
        if (terminalInterfaceID == 0) {
            terminalInterfaceID = Session.createUniquePhysicalInterfaceID();
        }
        result.setPhysicalInterfaceID(this.terminalInterfaceID);
        // Collected sessions are removed after each addition, so the list does not grow with dead
        // references.
        terminalSessions.add(new SoftReference<IFDSIMTerminalSession>(result));
        Iterator<SoftReference<IFDSIMTerminalSession>> it = terminalSessions.iterator();
        SoftReference<IFDSIMTerminalSession> ref;
        while (it.hasNext()) {
            if ((ref = it.next()).get() == null) {
                it.remove();
            }
        }
        terminalSessions.trimToSize();
        return result;
    }

    /**
     * Get the parent terminal
     * @return the parent terminal instance
     */
    public synchronized IFDSIMMultiInterfaceTerminal getParentTeminal() {
        return parentTerminal;
    }
}
