package com.melnerio.offcard.trex.smartcard.iso7816;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * An abstract base implementation for command part transmitters. Base classes
 * will most likely add their own command data constructor, if required.
 *
 */
public abstract class AbstractCommandPartTransmitter implements CommandPartTransmitter
{
    /**
     * The INS to transmit. If -1, use the INS of the original command.
     */
    protected int INS;

    /**
     * The P1 to transmit. If -1, use the P1 of the original command.
     */
    protected int P1;

    /**
     * The P2 to transmit. If -1, use the P2 of the original command.
     */
    protected int P2;

    /**
     * The LE to transmit. If -1, use the LE of the original command.
     */
    protected int LE;


    /**
     * Constructor, allows to redefine the INS, P1, P2 and LE bytes of the first
     * part of the transmission.
     *
     * @param INS the INS for the first part, or -1 to keep the original one.
     * 
     * @param P1 the P1 for the first part, or -1 to keep the original one.
     * 
     * @param P2 the P2 for the first part, or -1 to keep the original one.
     * 
     * @param LE the LE for the first part, or -1 to keep the original one.
     */
    @SuppressFBWarnings(value="URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification="keep for future extensions")
    public AbstractCommandPartTransmitter(int INS, int P1, int P2, int LE)
    {
        // Values are stored as given, with no range check. -1 marks "keep the original byte"; any
        // other value is kept unchanged too.
        this.INS = INS;
        this.P1 = P1;
        this.P2 = P2;
        this.LE = LE;
    }
}
