package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.ifdsim.api.Ifdsim;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.Terminal;
import com.melnerio.ifdsim.api.TestCard;
import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.ByteSession;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.logging.NotLogged;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * This class is a {@link com.melnerio.offcard.trex.core.data.ByteSession} implementation for
 * IFDSIM. It sends terminal commands to an IFDSIM object as defined by {@link com.melnerio.ifdsim.api.Terminal}.
 * Commands are converted to {@link SCData} before sending.
 *
 * @see IFDSIMMultiInterfaceTerminal#toSCData(ByteCommand)
 */
public class IFDSIMTerminalSession extends ByteSession {

    /**
     * The managing terminal.
     */
    private IFDSIMMultiInterfaceTerminal terminal;

    /**
     * The card to use to send commands.
     */
    private Card card;


    public IFDSIMTerminalSession(IFDSIMMultiInterfaceTerminal terminal, Card card) {
        this.terminal = terminal;
        setCard(card);
    }

    /**
     * A null card disconnects without any version check. Otherwise the check below runs first, and
     * a rejected card leaves the previous card in place.
     */
    synchronized void setCard(Card card) {
        // null value: disconnect
        if (card == null) {
            this.card = null;
            return;
        }
        final Ifdsim.Version version = terminal.getIFDSIMVersion();

        // versions >= 4.70: terminal commands for all cards
        // older versions: only for test cards
        if (!((Object) card instanceof TestCard) && version.major <= 4 && (version.major != 4 || version.minor < 70)) {
            throw new UnsupportedOperationException("cannot send terminal commands for " +
                    card.getClass().getSimpleName() + " in IFDSIM version " +
                    version.major + '.' + version.minor);
        }
        this.card = card;
    }

    /**
     * Returns an IFDSIM {@link Terminal} object of given type
     * or {@code null} if this session is disconnected.
     *
     * @param type the type to cast the object to
     * @param <T> the type
     * @return the terminal object
     */
    @NotLogged
    public synchronized <T extends Terminal> T getTerminalAs(Class<T> type) {
        // A TestCard supplies the terminal through its own field, and any other card through
        // Card.terminal. The cast throws ClassCastException if the terminal is not of the given
        // type.
        return card != null ? type.cast((Object) card instanceof TestCard ? ((TestCard) (Object) card).terminal : card.terminal) : null;
    }

    void setPhysicalInterfaceID(int id) {
        physicalInterfaceID = id;
    }

    /**
     * Connect and disconnect are not supported; the connection state changes only through setCard.
     */
    @Override
    protected ByteResponse connectRaw() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void disconnectRaw() {
        throw new UnsupportedOperationException();
    }

    @NotLogged
    @Override
    public synchronized boolean isConnected() {
        return card != null;
    }

    @Override
    protected synchronized ByteResponse resetRaw() throws IOException {
        Terminal terminal = null;
        if (card != null) {
            try {
                terminal = (Object) card instanceof TestCard ? ((TestCard) (Object) card).terminal : card.terminal;
                // Rebooting returns nothing, so no response is reported. On failure, the
                // terminal's toString is fetched through the invoker for the message.
                IFDSIMInvoker.invoke(terminal, null, "reboot");
                // no result
                return null;
            } catch (RuntimeException rx) {
                throw new IOException("failed to reset terminal (" +
                        IFDSIMInvoker.invoke(terminal, String.class, "toString") + ')', rx);
            }
        } else
            throw new IOException("terminal is not connected");
    }

    @Override
    protected synchronized ByteResponse transmitRaw(ByteCommand command) throws IOException {
        ByteResponse result = null;
        if (card != null) {
            try {
                final Timing timing = new Timing(TimeUnit.MICROSECONDS);
                SCData data = IFDSIMMultiInterfaceTerminal.toSCData(command);
                timing.start();
                // The timing covers only the send call, not the conversion to and from SCData.
                data = IFDSIMInvoker.invoke((Object) card instanceof TestCard ? ((TestCard) (Object) card).terminal : card.terminal, SCData.class, "send", data);
                timing.stop();
                result = new ByteResponse(timing, IFDSIMMultiInterfaceTerminal.toByteArray(data));
            } catch (RuntimeException rx) {
                throw new IOException("failed to send terminal command " + command, rx);
            }
        }else
            throw new IOException("terminal is not connected");
        return result;
    }
}
