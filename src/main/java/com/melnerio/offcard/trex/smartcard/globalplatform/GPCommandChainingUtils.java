package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;

/**
 * The Class GPCommandChainingUtils.
 */
final class GPCommandChainingUtils {
    /**
     * The Enum CommandChainingType. <b>Defines which command chaining type is currently used.
     * </b>
     */
    enum CommandChainingType {
        /** The standard type of command chaining defined in GP 2.2.1 */
        GP221,
        /**
         * The type of command chaining defined in Amendment E: Enhanced Contactless Features.
         */
        GP221_AMENDMENT_E
    };

    /** The Constant COMMAND_CHAINING_TYPE. */
    private static final CommandChainingType COMMAND_CHAINING_TYPE = TRex.getCurrentTestRun().getConfiguration()
            .getSection("Specifications/GlobalPlatform").getValue("CommandChainingType",
                    CommandChainingType.GP221);

    /**
     * <b> Private constructor, the class only has static members.</b>
     */
    private GPCommandChainingUtils() {
    }

    /**
     * <b> Query if Command Chaining Enhancement(Amendment E) is enabled on the command set.
     * </b>
     *
     * @return true, if set use command chaining amendement e
     */
    static boolean useAmendementECommandChaining() {
        // The type is read only once, when the class loads, from the current test run's
        // "Specifications/GlobalPlatform" section, with GP221 as the default. Later configuration
        // changes do not affect it.
        return GPCommandChainingUtils.COMMAND_CHAINING_TYPE == CommandChainingType.GP221_AMENDMENT_E;
    }

    /**
     * <b> Checks if command chaining is supported for the INS of the given APDU. </b>
     *
     * @param apdu
     *            a {@link APDUCommand}
     * @return true, if is command chaining enabled in passed INS field of APDU command
     */
    static boolean isCommandChainingEnabledINS(APDUCommand apdu) {
        // INS is masked so that it compares against the unsigned constants. Only these three
        // instructions allow chaining.
        switch(apdu.getINS() & 0xFF) {
            case 0xD8: // PUT KEY
            case 0xE4: // DELETE
            case 0xE6: // INSTALL
                return true;

            default:
                return false;
        }
    }
}
