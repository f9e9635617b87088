/*
 * Holds a TLV-coded contactless parameter block made of up to eight top-level one-byte tags (80,
 * 81, A2, 83, 84, A5, 86, 87), each decoded into its own component object. assign clears all
 * components, splits the input into TLVs and hands each value to the matching component's
 * constructor. toBytes walks the components in a fixed tag order and wraps each non-empty one back
 * into a TLV. The A2 value carries a list of profile TLVs, which the two static helpers split into
 * and rebuild from ContactlessProtocolParametersProfile objects. Setters and getters hand
 * components over by reference, except the profile list, which is copied in and out.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.ByteTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.IGenericTlvParser;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

import java.util.ArrayList;

/**
 * Represents the Contact-less Protocol Parameters structure
 */
public class ContactlessProtocolParameters implements IBytesSerializable {

    /**
     * All eight tags use ByteLengthCodec for their length field; a tag added here also needs a
     * branch in assign, since assign throws for any tag it has no branch for.
     */
    private static final ITag tag80 = new ByteTag(0x80).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag tag81 = new ByteTag(0x81).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag tagA2 = new ByteTag(0xA2).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag tag83 = new ByteTag(0x83).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag tag84 = new ByteTag(0x84).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag tagA5 = new ByteTag(0xA5).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag tag86 = new ByteTag(0x86).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag tag87 = new ByteTag(0x87).setLengthCodec(ByteLengthCodec.getInstance());

    /**
     * Prototype tags handed to the TLV parser in assign.
     */
    private static final ITag[] Tags = new ITag[]{
            tag80,
            tag81,
            tagA2,
            tag83,
            tag84,
            tagA5,
            tag86,
            tag87
    };

    /**
     * Assigned protocols
     */
    private AssignedProtocols assignedProtocols;

    /**
     * Left null by the no-argument constructor; only assign or the setter fill it.
     */
    private InitialContactlessActivationState initialContactlessActivationState;

    /**
     * Raw list of ContactlessProtocolParametersProfile objects; it is created once in the
     * constructor and afterwards only cleared or refilled, never set to null, which clear, isEmpty
     * and the profile getter rely on.
     */
    private ArrayList contactlessProtocolParametersProfile;

    /**
     * Recognition Algorithm Parameter
     */
    private RecognitionAlgorithm recognitionAlgorithm;

    /**
     * Continuous processing setting
     */
    private ContinuousProcessing continuousProcessing;

    /**
     * Replaced by a new object built from the A5 value when assign meets that tag.
     */
    private CommunicationInterfaceAccessParameters communicationInterfaceAccessParameters;

    /**
     * ISO/IEC 14443-3 Type A related Data
     */
    private ProtocolDataTypeA protocolDataTypeA;

    /**
     * ISO/IEC 14443-3 Type B related Data
     */
    private ProtocolDataTypeB protocolDataTypeB;

    /**
     * Every component except the activation state starts as an empty object, so the getters of a
     * new instance return objects rather than null.
     */
    public ContactlessProtocolParameters() {
        assignedProtocols = new AssignedProtocols();
        contactlessProtocolParametersProfile = new ArrayList();
        recognitionAlgorithm = new RecognitionAlgorithm();
        continuousProcessing = new ContinuousProcessing();
        communicationInterfaceAccessParameters = new CommunicationInterfaceAccessParameters();
        protocolDataTypeA = new ProtocolDataTypeA();
        protocolDataTypeB = new ProtocolDataTypeB();
    }

    /**
     * Constructor
     *
     * @param data TLV coded data to assign
     */
    public ContactlessProtocolParameters(Bytes data) {
        // this() must run first because assign calls clear, which calls clear() on the profile
        // list created there; the empty components made by this() are then set to null by that
        // clear.
        this();
        assign(data);
    }

    public AssignedProtocols getAssignedProtocols() {
        return assignedProtocols;
    }

    public InitialContactlessActivationState getInitialContactlessActivationState() {
        return initialContactlessActivationState;
    }

    public ContactlessProtocolParametersProfile[] getContactlessProtocolParametersProfile() {
        // Returns a new array filled from the list, so changing the array does not change this
        // object's profiles; the cast is needed because the raw list's toArray is typed as
        // Object[].
        return (ContactlessProtocolParametersProfile[]) contactlessProtocolParametersProfile.toArray(new ContactlessProtocolParametersProfile[contactlessProtocolParametersProfile.size()]);
    }

    public ContinuousProcessing getContinuousProcessing() {
        return continuousProcessing;
    }

    public CommunicationInterfaceAccessParameters getCommunicationInterfaceAccessParameters() {
        return communicationInterfaceAccessParameters;
    }

    public RecognitionAlgorithm getRecognitionAlgorithm() {
        return recognitionAlgorithm;
    }

    public ProtocolDataTypeA getProtocolDataTypeA() {
        return protocolDataTypeA;
    }

    public ProtocolDataTypeB getProtocolDataTypeB() {
        return protocolDataTypeB;
    }

    public void setAssignedProtocols(AssignedProtocols assignedProtocols) {
        this.assignedProtocols = assignedProtocols;
    }

    public void setInitialContactlessActivationState(InitialContactlessActivationState initialContactlessActivationState) {
        this.initialContactlessActivationState = initialContactlessActivationState;
    }

    /**
     * Replaces rather than appends: the list is emptied before Util.append adds the given
     * profiles.
     */
    public void setContactlessProtocolParametersProfile(ContactlessProtocolParametersProfile[] contactlessProtocolParametersProfileList) {
        contactlessProtocolParametersProfile.clear();
        Util.append(contactlessProtocolParametersProfile, contactlessProtocolParametersProfileList);
    }

    public void setContinuousProcessing(ContinuousProcessing continuousProcessing) {
        this.continuousProcessing = continuousProcessing;
    }

    public void setCommunicationInterfaceAccessParameters(CommunicationInterfaceAccessParameters communicationInterfaceAccessParameters) {
        this.communicationInterfaceAccessParameters = communicationInterfaceAccessParameters;
    }

    public void setRecognitionAlgorithm(RecognitionAlgorithm recognitionAlgorithm) {
        this.recognitionAlgorithm = recognitionAlgorithm;
    }

    public void setProtocolDataTypeA(ProtocolDataTypeA protocolDataTypeA) {
        this.protocolDataTypeA = protocolDataTypeA;
    }

    public void setProtocolDataTypeB(ProtocolDataTypeB protocolDataTypeB) {
        this.protocolDataTypeB = protocolDataTypeB;
    }

    /**
     * Rebuilds the object from TLV data; null or empty input leaves every component null and the
     * profile list empty, because clear runs first.
     */
    public void assign(Bytes data) {
        clear();
        if (data != null && !data.isEmpty()) {
            IGenericTlvParser parser = null;
            try {
                parser = new PrototypeGenericTlvParser(Tags);
                GenericTlv[] tlvs = parser.createTlvs(data);
                // TLVs are handled in input order, so if a tag repeats, the later occurrence
                // overwrites the earlier component; for A2 the profile list is replaced as well,
                // since the setter clears it first.
                for (int i = 0; i < tlvs.length; i++) {
                    GenericTlv tlv = tlvs[i];
                    ITag tag = tlv.getTag();
                    if (tag80.equals(tag)) {
                        assignedProtocols = new AssignedProtocols(tlv.getValue());
                    } else if (tag81.equals(tag)) {
                        initialContactlessActivationState = new InitialContactlessActivationState(tlv.getValue());
                    } else if (tagA2.equals(tag)) {
                        // The A2 value is itself a sequence of profile TLVs; each one is parsed
                        // separately into one profile.
                        ContactlessProtocolParametersProfile[] profiles = GetProfilesFromValue(tlv.getValue());
                        setContactlessProtocolParametersProfile(profiles);
                    } else if (tag83.equals(tag)) {
                        recognitionAlgorithm = new RecognitionAlgorithm(tlv.getValue());
                    } else if (tag84.equals(tag)) {
                        continuousProcessing = new ContinuousProcessing(tlv.getValue());
                    } else if (tagA5.equals(tag)) {
                        communicationInterfaceAccessParameters = new CommunicationInterfaceAccessParameters(tlv.getValue());
                    } else if (tag86.equals(tag)) {
                        protocolDataTypeA = new ProtocolDataTypeA(tlv.getValue());
                    } else if (tag87.equals(tag)) {
                        protocolDataTypeB = new ProtocolDataTypeB(tlv.getValue());
                    } else {
                        // Any tag without a branch here aborts the whole assign; components filled
                        // by earlier TLVs keep their new values.
                        throw new IllegalArgumentException("illegal install parameters field");
                    }
                }
            } catch (IllegalArgumentException e) {
                // Rethrown unchanged so messages from component constructors and the else branch
                // reach the caller; any other exception from parsing is replaced by a generic
                // IllegalArgumentException below.
                throw e;
            } catch (Exception e) {
                throw new IllegalArgumentException("illegal install parameter field");
            }
        }
    }

    /**
     * Sets every component to null rather than to an empty object, so after clear all getters
     * except the profile one return null.
     */
    public void clear() {
        assignedProtocols = null;
        initialContactlessActivationState = null;
        contactlessProtocolParametersProfile.clear();
        recognitionAlgorithm = null;
        continuousProcessing = null;
        communicationInterfaceAccessParameters = null;
        protocolDataTypeA = null;
        protocolDataTypeB = null;
    }

    /**
     * True only when all components are null and the profile list is empty; an empty but non-null
     * component counts as content here, so an instance made by the no-argument constructor is not
     * empty.
     */
    public boolean isEmpty() {
        return assignedProtocols == null
                && initialContactlessActivationState == null
                && contactlessProtocolParametersProfile.isEmpty()
                && recognitionAlgorithm == null
                && continuousProcessing == null
                && communicationInterfaceAccessParameters == null
                && protocolDataTypeA == null
                && protocolDataTypeB == null;
    }

    /**
     * Output order is fixed to 80, 81, A2, 83, 84, A5, 86, 87, whatever order the input to assign
     * had; null components produce no TLV, and neither do empty ones except the tag 81 component.
     */
    @Override
    public Bytes toBytes() {
        Bytes bytes = new Bytes();
        if (assignedProtocols != null) {
            if (!assignedProtocols.isEmpty()) {
                bytes.append(new GenericTlv(tag80, assignedProtocols.toBytes()).toBytes());
            }
        }
        // Tag 81 has no isEmpty check, so any non-null activation state is written whenever it is
        // non-null.
        if (initialContactlessActivationState != null) {
            bytes.append(new GenericTlv(tag81, initialContactlessActivationState.toBytes()).toBytes());
        }
        if (contactlessProtocolParametersProfile != null) {
            if (!contactlessProtocolParametersProfile.isEmpty()) {
                // The A2 value is the concatenation of each profile's own TLV encoding, the
                // inverse of GetProfilesFromValue; a profile with any empty part adds no bytes to
                // it.
                bytes.append(new GenericTlv(tagA2, GetProfileTlvsFromValue(getContactlessProtocolParametersProfile())).toBytes());
            }
        }

        if (recognitionAlgorithm != null) {
            if (!recognitionAlgorithm.isEmpty()) {
                bytes.append(new GenericTlv(tag83, recognitionAlgorithm.toBytes()).toBytes());
            }
        }
        if (continuousProcessing != null) {
            if (!continuousProcessing.isEmpty()) {
                bytes.append(new GenericTlv(tag84, continuousProcessing.toBytes()).toBytes());
            }
        }
        if (communicationInterfaceAccessParameters != null) {
            if (!communicationInterfaceAccessParameters.isEmpty()) {
                // What goes inside A5 depends on that object's requestedBySD flag: when it is
                // false only its tag 82 entry is written.
                bytes.append(new GenericTlv(tagA5, communicationInterfaceAccessParameters.toBytes()).toBytes());
            }
        }
        if (protocolDataTypeA != null) {
            if (!protocolDataTypeA.isEmpty()) {
                bytes.append(new GenericTlv(tag86, protocolDataTypeA.toBytes()).toBytes());
            }
        }
        if (protocolDataTypeB != null) {
            if (!protocolDataTypeB.isEmpty()) {
                bytes.append(new GenericTlv(tag87, protocolDataTypeB.toBytes()).toBytes());
            }
        }
        return bytes;
    }

    /**
     * Concatenates each non-null component's text with no separators of its own; the profile list
     * goes through ArrayList.toString, so its entries appear in brackets separated by commas.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (assignedProtocols != null) {
            sb.append(assignedProtocols.toString());
        }
        if (initialContactlessActivationState != null) {
            sb.append(initialContactlessActivationState.toString());
        }
        if (contactlessProtocolParametersProfile != null) {
            sb.append(contactlessProtocolParametersProfile.toString());
        }
        if (recognitionAlgorithm != null) {
            sb.append(recognitionAlgorithm.toString());
        }
        if (continuousProcessing != null) {
            sb.append(continuousProcessing.toString());
        }
        if (communicationInterfaceAccessParameters != null) {
            sb.append(communicationInterfaceAccessParameters.toString());
        }
        if (protocolDataTypeA != null) {
            sb.append(protocolDataTypeA.toString());
        }
        if (protocolDataTypeB != null) {
            sb.append(protocolDataTypeB.toString());
        }
        return sb.toString();
    }

    /**
     * Parses the value of tag A2 into one profile per contained TLV
     */
    public static ContactlessProtocolParametersProfile[] GetProfilesFromValue(Bytes value) {
        // The parser gets a plain ByteTag prototype rather than the length-coded tags above.
        IGenericTlvParser parser = new PrototypeGenericTlvParser(new ByteTag());
        GenericTlv[] tlvs = parser.createTlvs(value);
        ContactlessProtocolParametersProfile profile = null;
        ContactlessProtocolParametersProfile[] result = new ContactlessProtocolParametersProfile[tlvs.length];
        for (int ii = 0; ii < tlvs.length; ii++) {
            // Each TLV is re-encoded with toBytes so the profile constructor can parse the
            // complete tag, length and value itself; for example a value holding two TLVs yields a
            // two-element array.
            profile = new ContactlessProtocolParametersProfile(tlvs[ii].toBytes());
            result[ii] = profile;
        }
        return result;
    }

    /**
     * Concatenates the TLV encodings of the given profiles
     */
    public static Bytes GetProfileTlvsFromValue(ContactlessProtocolParametersProfile[] profiles) {
        // Profiles with an empty tag, identifier tag or identifier value contribute nothing, since
        // their toBytes returns empty Bytes; the array must not contain null entries, as each one
        // is dereferenced.
        Bytes result = new Bytes();
        for (int ii = 0; ii < profiles.length; ii++) {
            result.append(profiles[ii].toBytes());
        }
        return result;
    }

}
