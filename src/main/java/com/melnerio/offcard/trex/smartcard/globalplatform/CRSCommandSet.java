package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.CommandSet;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816CommandSet;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;

import java.io.IOException;
import java.util.Arrays;

/**
 * Command set for the Contactless Registry Service (CRS).
 */
public class CRSCommandSet extends ISO7816CommandSet implements Configurable {
    /**
     * The package AID. The two AID defaults below equal this value with one extra 0x00 byte
     * appended.
     */
    private static final byte[] DEFAULT_PACKAGE_AID = {(byte) 0xA0, 0x00, 0x00, 0x01, 0x51, 0x43, 0x52, 0x53};
    /**
     * Default for both the executable module AID and the application AID.
     */
    private static final byte[] DEFAULT_CRS_AID = {(byte) 0xA0, 0x00, 0x00, 0x01, 0x51, 0x43, 0x52, 0x53, 0x00};

    public static enum SelectionPriority implements ByteSequence {
        /**
         * Bit 0x80 separates the lowest/reset actions from the highest/volatile ones. The value is
         * stored as a byte, so 0x81 and 0x82 become negative.
         */
        HIGHEST_PRIORITY(1, "assign highest"),
        LOWEST_PRIORITY(0x81, "assign lowest"),
        VOLATILE_PRIORITY(2, "assign volatile"),
        RESET_VOLATILE_PRIORITY(0x82, "reset volatile")
        ;

        private final byte priority;
        final String description;

        private SelectionPriority(int priority, String desc) {
            this.priority = (byte)priority;
            this.description = desc;
        }

        public final byte byteValue() {
            return this.priority;
        }

        public final byte[] toByteArray() {
            return new byte[] {this.priority};
        }

        public final int getLength() {
            return 1;
        }

        /**
         * Resolve a {@link SelectionPriority} from its flags byte.
         *
         * @param priority the 8 bit priority flags.
         *
         * @return the resulting SelectionPriority, or <code>null</code> if none matches.
         */
        public static SelectionPriority getSelectionPriority(int priority) {
            for(SelectionPriority result : SelectionPriority.values()) {
                // Both sides are compared as bytes, so 0x81 and -127 resolve to the same constant.
                // Any value not listed gives null, and setStatus then logs it as an unknown
                // action.
                if(result.priority == (byte)priority) {
                    return result;
                }
            }
            return null;
        }
    }

    private ConfigSection commandSetConfiguration;

    private AID executableLoadFileAID;
    private AID executableModuleAID;
    private AID applicationAID;

    /**
     * Fixed for the life of the instance. When false, getStatus and setStatus return the first
     * response as received, whatever its status word.
     */
    private final boolean handleMoreData; 

    @NotLogged
    public CRSCommandSet(boolean handleMoreData) {
        this.handleMoreData = handleMoreData;
    }

    @NotLogged
    public AID getExecutableLoadFileAID() {
        return this.executableLoadFileAID;
    }

    public void setExecutableLoadFileAID(@LogFormat(format=Form.HEX_2_DIGIT) byte[] aid) {
        try {
            // A non-null aid must be valid, or its IllegalArgumentException propagates. A null aid
            // takes the configured value. If that value is invalid, the built-in default is used.
            // Passing null needs configure() to have run first, because the stored section is
            // read.
            this.executableLoadFileAID = new AID(aid != null ? aid :
                this.commandSetConfiguration.getValue("ExecutableLoadFileAID", DEFAULT_PACKAGE_AID));
        } catch (IllegalArgumentException iax) {
            if (aid != null) {
                throw iax;
            }
            this.executableLoadFileAID = new AID(DEFAULT_PACKAGE_AID);
        }
    }

    public void setExecutableLoadFileAID(@LogFormat(format=Form.HEX_2_DIGIT) ByteSequence aid) {
        try {
            this.executableLoadFileAID = new AID(aid != null ? aid.toByteArray() :
                this.commandSetConfiguration.getValue("ExecutableLoadFileAID", DEFAULT_PACKAGE_AID));
        } catch (IllegalArgumentException iax) {
            if (aid != null) {
                throw iax;
            }
            this.executableLoadFileAID = new AID(DEFAULT_PACKAGE_AID);
        }
    }

    @NotLogged
    public AID getExecutableModuleAID() {
        return this.executableModuleAID;
    }

    public void setExecutableModuleAID(@LogFormat(format=Form.HEX_2_DIGIT) byte[] aid) {
        try {
            this.executableModuleAID = new AID(aid != null ? aid :
                this.commandSetConfiguration.getValue("ExecutableModuleAID", DEFAULT_CRS_AID));
        } catch (IllegalArgumentException iax) {
            if (aid != null) {
                throw iax;
            }
            this.executableModuleAID = new AID(DEFAULT_CRS_AID);
        }
    }

    public void setExecutableModuleAID(@LogFormat(format=Form.HEX_2_DIGIT) ByteSequence aid) {
        try {
            this.executableModuleAID = new AID(aid != null ? aid.toByteArray() :
                this.commandSetConfiguration.getValue("ExecutableModuleAID", DEFAULT_CRS_AID));
        } catch (IllegalArgumentException iax) {
            if (aid != null) {
                throw iax;
            }
            this.executableModuleAID = new AID(DEFAULT_CRS_AID);
        }
    }

    @NotLogged
    public AID getApplicationAID() {
        return this.applicationAID;
    }

    public void setApplicationAID(@LogFormat(format=Form.HEX_2_DIGIT) byte[] aid) {
        try {
            this.applicationAID = new AID(aid != null ? aid :
                this.commandSetConfiguration.getValue("ApplicationAID", DEFAULT_CRS_AID));
        } catch (IllegalArgumentException iax) {
            if (aid != null) {
                throw iax;
            }
            this.applicationAID = new AID(DEFAULT_CRS_AID);
        }
    }

    public void setApplicationAID(@LogFormat(format=Form.HEX_2_DIGIT) ByteSequence aid) {
        try {
            this.applicationAID = new AID(aid != null ? aid.toByteArray() :
                this.commandSetConfiguration.getValue("ApplicationAID", DEFAULT_CRS_AID));
        } catch (IllegalArgumentException iax) {
            if (aid != null) {
                throw iax;
            }
            this.applicationAID = new AID(DEFAULT_CRS_AID);
        }
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.trex.core.Configurable#configure(
     *  com.melnerio.offcard.trex.core.ConfigSection,
     *  com.melnerio.offcard.trex.core.Configuration)
     */
    @Override
    @NotLogged
    public void configure(ConfigSection mySection, Configuration allConfig) {
        // The passed section is replaced by the "CommandSet/CRSCommandSet" section of the whole
        // configuration. It is kept so that later setter calls with null can read from it.
        this.commandSetConfiguration = mySection = allConfig.getSection(CommandSet.class.getSimpleName()
            + "/" + CRSCommandSet.class.getSimpleName());
        // Each AID falls back to its default on its own, so one bad entry does not reset the other
        // two.
        try {
            this.executableLoadFileAID = new AID(
                mySection.getValue("ExecutableLoadFileAID", DEFAULT_PACKAGE_AID));
        } catch (IllegalArgumentException iax) {
            this.executableLoadFileAID = new AID(DEFAULT_PACKAGE_AID);
        }
        try {
            this.executableModuleAID = new AID(
                mySection.getValue("ExecutableModuleAID", DEFAULT_CRS_AID));
        } catch (IllegalArgumentException iax) {
            this.executableModuleAID = new AID(DEFAULT_CRS_AID);
        }
        try {
            this.applicationAID = new AID(
                mySection.getValue("ApplicationAID", DEFAULT_CRS_AID));
        } catch (IllegalArgumentException iax) {
            this.applicationAID = new AID(DEFAULT_CRS_AID);
        }
    }

    /**
     * Get a List of all CRS packages, applications and executable modules.
     *
     * @param session        the {@link APDUSession}.
     * @param P1             the apdu parameter 1 flags. Bit 0x40 requests applications.
     * @param P2             the apdu parameter 2 flags. Bit 0x01 set requests the next occurrence,
     *                       cleared requests the first or all occurrences.
     * @param data An array with additional data. Can be <code>null</code> respectively 0-length.
     *
     * @return the GET STATUS {@link APDUResponse}, including the remaining response data if more data
     *      handling is enabled.
     *
     * @throws IOException thrown on low level I/O problem.
     */
    public APDUResponse getStatus(APDUSession session,
        @LogFormat(prefix="P1=", format=Form.HEX_2_DIGIT) int P1,
        @LogFormat(prefix="P2=", format=Form.HEX_2_DIGIT) int P2,
        @LogFormat(prefix="CDATA=", format=Form.HEX_2_DIGIT) byte[] data)
            throws IOException {
        // The name is only used for logging. Bit 0x01 of P2 and bit 0x40 of P1 do not change the
        // command bytes.
        String name = "GET STATUS [" + (((P2 & 0x01) == 0) ? "first/all" : "next") +
                (((P1 & 0x40) == 0) ? "" : ", applications") + ']' ;
        APDUResponse response;
        APDUCommand command;
        // An Le of 0x100 asks for up to 256 response bytes.
        response = session.transmit(command = new APDUCommand(name, 0x80, 0xF2, P1, P2, 0x100, data));
        return this.handleMoreData ? this.handleMoreData(session, command, response) : response;
    }

    /**
     * Send a SET STATUS command to the CRS.
     *
     * @param session   the {@link APDUSession}.
     * @param P1        the status control first parameter:
     *                  <ul><li>0x01 - contactless activation/deactivation of applications</li>
     *                  <li>0x02 - selection priority setting or resetting</li>
     *                  <li>0x04 - global enabling/disabling of interfaces</li>
     *                  <li>0x80 - return remaining response data</li>
     *                  </ul>
     *
     * @param P2        Depends of the first parameter.
     * @param tlvConfig The TLV encoded command data. The content depends on the first parameter.
     *
     * @return the SET STATUS {@link APDUResponse}, including the remaining response data if more data
     *          handling is enabled.
     *
     * @throws IOException thrown on low level I/O problem.
     */
    public APDUResponse setStatus(APDUSession session, 
        @LogFormat(prefix="P1=", format=Form.HEX_2_DIGIT) int P1,
        @LogFormat(prefix="P2=", format=Form.HEX_2_DIGIT) int P2,
        @LogFormat(prefix="CDATA=", format=Form.HEX_2_DIGIT) byte[] tlvConfig) 
        throws IOException {
        StringBuilder name = new StringBuilder("SET STATUS");
        APDUResponse response;
        APDUCommand command;

        // P1 and P2 are compared as bytes, so 0x80 and -128 both match. An unknown P1 leaves the
        // plain name, and the command is still sent.
        switch((byte)P1) {
            case 0x01:
                // contactless activation/deactivation of applications
                name.append(" [contactless ");
                switch((byte)P2) {
                    case 0x01: name.append("activation"); break;
                    case 0x00: name.append("deactivation"); break;
                    default: name.append("<unknown action>"); break;
                }
                name.append(" of application(s)]");
                break;
            case 0x02:
                // order selection priority of applications
                SelectionPriority priority = SelectionPriority.getSelectionPriority(P2);
                if(priority != null) {
                    name.append(" [").append(priority.description).append(" selection priority]");
                } else {
                    name.append(" [<unknown priority-order-action>]");
                }
                break;
            case 0x04:
                // global state of the interfaces

                name.append(" [");
                switch((byte)P2) {
                    case (byte)0x80:
                         name.append("enable");
                        break;
                    case 0x00:
                        name.append("disable");
                        break;
                    default: name.append("<unknown action>"); break;
                }
                
                // Interface details are logged only when P2 is enable or disable and the data is
                // exactly the single TLV 80 01 xx. For example, 80 01 40 gives "enable
                // proximity-based interface". In this branch tlvConfig must not be null, because
                // its length is read.
                if((P2 == 0x00 || (byte)P2 == (byte)0x80) && tlvConfig.length == 3 
                     && tlvConfig[0] == (byte)0x80 && tlvConfig[1] == 0x01) {    
                    if(tlvConfig[2] == 0x00){
                         name.append(" no interface");
                    }  
                    // Value bits: 0x80 is the contact interface, 0x40 the proximity interface, and
                    // 0x3F any other interface. A value of 0xC0 logs both, and the trailing comma
                    // is then dropped.
                    if((tlvConfig[2] & 0x80) != 0){
                         name.append(" contact-based interface,");
                    }
                    if((tlvConfig[2] & 0x40) != 0){
                        name.append(" proximity-based interface,");
                    }
                    if((tlvConfig[2] & 0x3F) != 0){
                    name.append(" other interface(s),");
                    }
                    if(name.charAt(name.length() - 1) == ',') {
                        name.deleteCharAt(name.length()-1);
                    }
                }
                name.append(']');
                break;
            case (byte)0x80:
                name.append(" [remaining response data]");
                break;
        }
        response = session.transmit(command = new APDUCommand(
            name.toString(), 0x80, 0xF0, P1, P2, 0x100, tlvConfig));
        return this.handleMoreData ? this.handleMoreData(session, command, response) : response;
    }

    public APDUResponse getData(APDUSession session,
        @LogFormat(prefix="P1=", format=Form.HEX_2_DIGIT) int P1,
        @LogFormat(prefix="P2=", format=Form.HEX_2_DIGIT) int P2)
        throws IOException {
        StringBuilder name = new StringBuilder("GET DATA");

        // The tag is P1 and P2 joined. P1=0x00 and P2=0xA5 give 0x00A5, which matches the case
        // below. Other tags are still sent, just without a descriptive name.
        int tag = (((P1 & 0xFF) << 8)|(P2 & 0xFF));
        switch(tag) {
        // TODO: add other data tags
            case 0xA5:
                name.append(" [FCI proprietary template (version number & global update counter)]");
                break;
        }
        return session.transmit(new APDUCommand(name.toString(), 0x80, 0xCA, P1, P2, 0x100));
    }

    /**
     * Get Data (Tag 'A5'). Returns the CRS related Data.
     *
     * @param session        the {@link APDUSession}.
     *
     * @see #getData(APDUSession, int, int)
     *
     * @return the {@link APDUResponse} to {@link #getData(APDUSession, int, int)} with P1=0x00
     * and P2=0xA5.
     *
     * @throws IOException thrown on low level I/O problem.
     */
    public APDUResponse getData(APDUSession session) throws IOException {
        return this.getData(session, 0x00, 0xA5);
    }

    public APDUResponse selectCRS(APDUSession session) throws IOException {
        // The application AID must have been set by configure() or a setter before this call.
        return super.select(session, 0x04, 0x00, this.applicationAID.toByteArray(), 0x00);
    }

    /**
     * Get the CRS Version (request: P1=0x00, P2=0xA5, data=[]).
     *
     * @param session        the {@link APDUSession}.
     *
     * @see #getData(APDUSession)
     *
     * @return the two byte CRS version number.
     *
     * @throws IOException thrown on low level I/O problem.
     */
    public int getVersion(APDUSession session) throws IOException {
        // The response must be OK and parse as TLVs. They are wrapped in a constructed TLV with
        // tag 0x20 so that the A5 template can be searched. Inside it, tag 9F08 must hold exactly
        // 2 bytes. For example, 01 02 gives 258.
        TLV[] tlv = this.getData(session).checkOK().checkTLVs(0).getTLVs(0);
        TLV crsData = new TLV(0x20, TLV.Type.BER_TLV, new Object[] {tlv})
            .checkAnyTLV(0xA5).find(0xA5).checkAnyTLV(0x9F08).find(0x9F08).checkValueLength(2);
        return new Bytes(crsData.getValue()).getShortUnsigned(0);
    }

    /**
     * Get the Global update counter. The global update counter can be used for determining whether
     * the configuration appears the same as it did on the last activation/selection of the receiving CRE.
     * The Global update counter specifies the number of commands that have successfully updated (which includes changing
     * the value to the same value) the contents of CRS, since the last activation/selection of the CRE.
     *
     * @param session        the {@link APDUSession}.
     *
     * @see #getData(APDUSession)
     *
     * @return the two byte Global Update Counter.
     *
     * @throws IOException thrown on low level I/O problem.
     */
    public int getGlobalUpdateCounter(APDUSession session) throws IOException {
        // Same path as getVersion, but reads tag 80 inside A5. It must hold exactly 2 bytes, read
        // unsigned, so the range is 0..65535.
        TLV[] tlv = this.getData(session).checkOK().checkTLVs(0).getTLVs(0);
        TLV globalUpdateCounter = new TLV(0x20, TLV.Type.BER_TLV, new Object[] {tlv})
            .checkAnyTLV(0xA5).find(0xA5).checkAnyTLV(0x80).find(0x80).checkValueLength(2);
        return new Bytes(globalUpdateCounter.getValue()).getShortUnsigned(0);
    }

    /**
     * Enable the contactless interface. Setting the global state commands allows the CRS owner to
     * globally enable or disable the contactless interface(s).
     *
     * @param session        the {@link APDUSession}.
     *
     * @see #setStatus(APDUSession, int, int, byte[])
     *
     * @return the {@link APDUResponse} to
     * {@link #setStatus(APDUSession, int, int, byte[])} with P1=0x04, P2=0x80 and
     * CDATA=800140 to enable contactless interface.
     *
     * @throws IOException thrown on low level I/O problem.
     */
    public APDUResponse enableContactlessInterface(APDUSession session) throws IOException {
        // CDATA is 80 01 40: tag 80, length 1, value 0x40 (the proximity interface bit).
        return this.setStatus(session, 0x04, 0x80, new TLV(0x80, new byte[] {0x40},
                TLV.Type.BER_TLV).toByteArray());
    }

    /**
     * Disable the contactless interface. Setting the global state commands allows the CRS owner to
     * globally enable or disable the contactless interface(s).
     *
     * @param session        the {@link APDUSession}.
     *
     * @see #setStatus(APDUSession, int, int, byte[])
     *
     * @return the {@link APDUResponse} to
     * {@link #setStatus(APDUSession, int, int, byte[])} with P1=0x04, P2=0x00 and
     * CDATA=800140 to disable contactless interface.
     *
     * @throws IOException thrown on low level I/O problem.
     */
    public APDUResponse disableContactlessInterface(APDUSession session) throws IOException {
        return this.setStatus(session, 0x04, 0x00, new TLV(0x80, new byte[] {0x40},
                TLV.Type.BER_TLV).toByteArray());
    }

    /**
     * Activate one or more applications on the contactless interface. Setting the application state in contactless
     * cards commands allows the CRS owner to enable or disable the contactless interface(s) of the applications within
     * CRS.
     *
     * @param session        the {@link APDUSession}.
     * @param applications the {@link AID}s to activate.
     *
     * @see #setStatus(APDUSession, int, int, byte[])
     *
     * @return the {@link APDUResponse} to
     * {@link #setStatus(APDUSession, int, int, byte[])} with P1=0x01, P2=0x01 and
     * CDATA holding one '4F' TLV per application.
     *
     * @throws IOException thrown on low level I/O problem.
     */
    public APDUResponse activate(APDUSession session, AID... applications) throws IOException {
        Bytes aids = new Bytes();
        // Each AID becomes its own 4F TLV, and the TLVs are concatenated in argument order. With
        // no AIDs the data field is empty.
        for(AID aid : applications) {
            aids.append(new TLV(0x4F, aid, TLV.Type.BER_TLV));
        }
        return this.setStatus(session, 0x01, 0x01, aids.toByteArray());
    }

    /**
     * Deactivate one or more applications on the contactless interface. Setting the application state in contactless
     * cards commands allows the CRS owner to enable or disable the contactless interface(s) of the applications within
     * CRS.
     *
     * @param session        the {@link APDUSession}.
     * @param applications the {@link AID}s to deactivate.
     *
     * @see #setStatus(APDUSession, int, int, byte[])
     *
     * @return the {@link APDUResponse} to
     * {@link #setStatus(APDUSession, int, int, byte[])} with P1=0x01, P2=0x00 and
     * CDATA holding one '4F' TLV per application.
     *
     * @throws IOException thrown on low level I/O problem.
     */
    public APDUResponse deactivate(APDUSession session, AID... applications) throws IOException {
        Bytes aids = new Bytes();
        for(AID aid : applications) {
            aids.append(new TLV(0x4F, aid, TLV.Type.BER_TLV));
        }
        return this.setStatus(session, 0x01, 0x00, aids.toByteArray());
    }

    /**
     * Assigns the selection priority of one or more applications. Setting the application selection priority
     * commands allows the CRS owner to assign, reset, or reset all the values of selection priority applications.
     *
     * @param session        the {@link APDUSession}.
     * @param priority the {@link SelectionPriority} to assign.
     * @param applications the {@link AID}s to assign the  {@link SelectionPriority}.
     *
     * @see #setStatus(APDUSession, int, int, byte[])
     *
     * @return the {@link APDUResponse} to
     * {@link #setStatus(APDUSession, int, int, byte[])} with P1=0x02, P2=priority and
     * CDATA holding one '4F' TLV per application.
     *
     * @throws IOException thrown on low level I/O problem.
     */
    public APDUResponse assignSelectionPriority(APDUSession session,
        SelectionPriority priority, AID... applications) 
        throws IOException {
        Bytes aids = new Bytes();
        for(AID aid : applications) {
            aids.append(new TLV(0x4F, aid, TLV.Type.BER_TLV));
        }
        // The priority byte is sent as P2. For example, LOWEST_PRIORITY sends P2=0x81.
        return this.setStatus(session, 0x02, priority.priority, aids.toByteArray());
    }

    /**
     * Handles SW '61XX', '6CXX' and '6310' by fetching the remaining response data and appending it
     * to the data already received.
     *
     * @return the APDUResponse
     *
     * @throws IOException
     *             the iO exception
     */
    private APDUResponse handleMoreData(APDUSession session, APDUCommand command, APDUResponse response)
        throws IOException {
        APDUResponse result = response;

        // Handle SW 0x61XX
        if(response.getSW1() == 0x61) {
            int le = response.getSW2() & 0xFF;
            APDUResponse additionalData = this.getResponse(session, 0x00, 0x00, le);
            result = this.handleMoreData(session, command, additionalData);
        }
        // Handle SW 0x6cXX'
        else if(response.getSW1() == 0x6c) {
            int newle = response.getSW2() & 0xFF;
            APDUCommand repeatCommand = new APDUCommand(
                    command.getName() + " -> " + "Le=" + newle, command.getCLA(),
                    command.getINS(), command.getP1(), command.getP2(), newle, command.getDataField());
            APDUResponse repeatedResponse = session.transmit(repeatCommand);
            result = this.handleMoreData(session, command, repeatedResponse);
        }
        // Handle SW 0x6310
        else if(response.getSW() == 0x6310 && response.getDataFieldLength() == 0) {
            APDUResponse additionalData = this.getResponse(session, 0x00, 0x00, 0x100);
            if(0x6c == additionalData.getSW1()) {
                additionalData = this.getResponse(session, 0x00, 0x00, additionalData.getSW2() & 0xFF);
            }
            // repeat with added data from remaining response - data (maybe empty).
            result = this.handleMoreData(session, command, new APDUResponse(additionalData.getTiming(),
                0x6310, additionalData.getDataField()));
        }
        // Handle SW 0x6310 with already set data
        else if(response.getSW() == 0x6310) {
            // 6310 with data means more entries follow. SET STATUS is continued with P1=0x80
            // (remaining response data). GET STATUS is repeated with P2 bit 0x01 set (next
            // occurrence). These calls run more-data handling again, because this method is only
            // reached when it is enabled. Any other INS throws an exception.
            switch (command.getINS()) {
                case (byte)0xF0:
                    result = this.setStatus(session, 0x80, 0x00, null);
                    break;
                case (byte)0xF2:
                    result = this.getStatus(session, command.getP1(), command.getP2() | 0x01, command.getDataField());
                    break;
                default:
                    throw new IllegalStateException("cannot handle SW=6310 on " + command);
            }
        }
        // Prepend the data already received to the additionally fetched response.
        int orglen;
        // Runs only when a further response was fetched and the first one carried data. The
        // complete byte form of the fetched response (getLength and toByteArray, not just its data
        // field) goes after the original data. For example, 10 data bytes plus a 22-byte response
        // give 32 bytes.
        if(result != response && (orglen = response.getDataFieldLength()) > 0) {
            int newlen = result.getLength();
            byte[] combinedResponse = Arrays.copyOf(response.getDataField(), orglen + newlen);
            System.arraycopy(result.toByteArray(), 0, combinedResponse, orglen, newlen);
            result = new APDUResponse(
                response.getTiming().merge(result.getTiming()), combinedResponse);
        }
        return result;
    }
}
