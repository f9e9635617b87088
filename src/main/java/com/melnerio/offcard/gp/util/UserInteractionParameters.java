/*
 * Holds and converts a flat sequence of TLV elements. These are a display control template under
 * the two-byte tag 7F20, a head AID under A0, five AID lists under A1 to A5, and raw values under
 * A6, 87 and 88. Inside A0 to A5, each AID sits in its own 4F TLV. assign clears all state, parses
 * the input against the ten known tags, passes each element to its setter, and rejects any other
 * tag. toBytes writes each non-empty field in the fixed order 7F20, A0, A1 to A5, A6, 87, 88. The
 * two static helpers at the end convert between a run of 4F TLVs and an Aid array in both
 * directions. Fields start as empty objects, and clear empties them in place rather than replacing
 * them.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.ByteTag;
import com.melnerio.offcard.util.tlv.BytesTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.IGenericTlvParser;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

import java.util.ArrayList;

public class UserInteractionParameters implements IBytesSerializable {
    /**
     * These are two one-byte values meant for the 88 element. Neither setDisplayRequiredIndicator
     * nor toBytes checks the stored value against them.
     */
    public interface DisplayRequiredIndicators {
        Bytes REQUIRED = new Bytes("01");
        Bytes NOT_REQUIRED = new Bytes("00");
    }

    /**
     * 7F20 needs two bytes, so it uses BytesTag; the others are single-byte ByteTags. All tags are
     * static and shared by every instance, each fixed to ByteLengthCodec.
     */
    private static final ITag DctTag = new BytesTag(new Bytes("7F 20")).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag HeadApplTag = new ByteTag(0xA0).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag AddGalTag = new ByteTag(0xA1).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag RemGalTag = new ByteTag(0xA2).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag AddCrelTag = new ByteTag(0xA3).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag RemCrelTag = new ByteTag(0xA4).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag ResApplTag = new ByteTag(0xA5).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag ApplDiscDTag = new ByteTag(0xA6).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag ApplFamTag = new ByteTag(0x87).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag DisplayTag = new ByteTag(0x88).setLengthCodec(ByteLengthCodec.getInstance());

    /**
     * No field is null after construction, so isEmpty, clear and toBytes call methods on them
     * directly. An empty value means the element is absent.
     */
    private DisplayControlTemplate displayControlTemplate = new DisplayControlTemplate();
    private Aid headApplication = new Aid();
    /**
     * These raw lists hold Aid objects. The array getters copy them into new arrays, so changing a
     * returned array does not change the list.
     */
    private ArrayList aidsAddToGroupList = new ArrayList();
    private ArrayList aidsRemoveFromGroupList = new ArrayList();
    private ArrayList aidsAddToCrelList = new ArrayList();
    private ArrayList aidsRemoveFromCrelList = new ArrayList();
    private ArrayList policyRestrictedApplications = new ArrayList();
    private Bytes applicationDiscretionaryData = new Bytes();
    private Bytes applicationFamily = new Bytes();
    private Bytes displayRequiredIndicator = new Bytes();

    /**
     * Inside A0 to A5, each AID is wrapped in its own 4F TLV. 4F is not among the top-level Tags.
     */
    private static final ITag aidTag = new ByteTag(0x4F).setLengthCodec(ByteLengthCodec.getInstance());

    public UserInteractionParameters() {
        //noop
    }

    public UserInteractionParameters(Bytes bytes) {
        this();
        assign(bytes);
    }

    private static final ITag[] Tags =
            {DctTag,
                    HeadApplTag,
                    AddGalTag,
                    RemGalTag,
                    AddCrelTag,
                    RemCrelTag,
                    ResApplTag,
                    ApplDiscDTag,
                    ApplFamTag,
                    DisplayTag
            };

    public DisplayControlTemplate getDisplayControlTemplate() {
        return displayControlTemplate;
    }

    public Aid getHeadApplication() {
        return headApplication;
    }

    /**
     * The array passed in is sized to the list, so toArray fills and returns it. The cast is
     * needed because the list is raw.
     */
    public Aid[] getAidsAddToGroupList() {
        return (Aid[]) aidsAddToGroupList.toArray(new Aid[aidsAddToGroupList.size()]);
    }

    public Aid[] getAidsRemoveFromGroupList() {
        return (Aid[]) aidsRemoveFromGroupList.toArray(new Aid[aidsRemoveFromGroupList.size()]);
    }

    public Aid[] getAidsAddToCrelList() {
        return (Aid[]) aidsAddToCrelList.toArray(new Aid[aidsAddToCrelList.size()]);
    }

    public Aid[] getAidsRemoveFromCrelList() {
        return (Aid[]) aidsRemoveFromCrelList.toArray(new Aid[aidsRemoveFromCrelList.size()]);
    }

    public Aid[] getPolicyRestrictedApplications() {
        return (Aid[]) policyRestrictedApplications.toArray(new Aid[policyRestrictedApplications.size()]);
    }

    public Bytes getApplicationDiscretionaryData() {
        return applicationDiscretionaryData;
    }

    public Bytes getApplicationFamily() {
        return applicationFamily;
    }

    public Bytes getDisplayRequiredIndicator() {
        return displayRequiredIndicator;
    }

    public void setDisplayControlTemplate(DisplayControlTemplate displayControlTemplate) {
        this.displayControlTemplate = displayControlTemplate;
    }

    public void setHeadApplication(Aid headApplication) {
        this.headApplication = headApplication;
    }

    public void setAidsAddToGroupList(Aid[] aidsAddToGroupList) {
        // The setter refills the existing list instead of replacing it, so the list object stays
        // the same. A second call discards the earlier entries.
        this.aidsAddToGroupList.clear();
        Util.append(this.aidsAddToGroupList, aidsAddToGroupList);
    }

    public void setAidsRemoveFromGroupList(Aid[] aidsRemoveFromGroupList) {
        this.aidsRemoveFromGroupList.clear();
        Util.append(this.aidsRemoveFromGroupList, aidsRemoveFromGroupList);
    }

    public void setAidsAddToCrelList(Aid[] aidsAddToCrelList) {
        this.aidsAddToCrelList.clear();
        Util.append(this.aidsAddToCrelList, aidsAddToCrelList);
    }

    public void setAidsRemoveFromCrelList(Aid[] aidsRemoveFromCrelList) {
        this.aidsRemoveFromCrelList.clear();
        Util.append(this.aidsRemoveFromCrelList, aidsRemoveFromCrelList);
    }

    public void setPolicyRestrictedApplications(Aid[] policyRestrictedApplications) {
        this.policyRestrictedApplications.clear();
        Util.append(this.policyRestrictedApplications, policyRestrictedApplications);
    }

    public void setApplicationDiscretionaryData(Bytes applicationDiscretionaryData) {
        this.applicationDiscretionaryData = applicationDiscretionaryData;
    }

    public void setApplicationFamily(Bytes applicationFamily) {
        this.applicationFamily = applicationFamily;
    }

    public void setDisplayRequiredIndicator(Bytes displayRequiredIndicator) {
        this.displayRequiredIndicator = displayRequiredIndicator;
    }

    public void assign(Bytes bytes) {
        // clear empties the currently held objects themselves. An Aid, Bytes or template shared
        // through a getter or setter is emptied along with them.
        clear();
        if (bytes != null && !bytes.isEmpty()) {
            try {
                // The extra ByteTag is handed to the parser alongside Tags. Any element that
                // matches none of the ten tags reaches the final else and is rejected.
                IGenericTlvParser parser = new PrototypeGenericTlvParser(Tags, new ByteTag().setLengthCodec(ByteLengthCodec.getInstance()));
                GenericTlv[] tlvArray = parser.createTlvs(bytes);
                for (int ii = 0; ii < tlvArray.length; ii++) {
                    GenericTlv tmpTlv = tlvArray[ii];
                    ITag tmpTag = tmpTlv.getTag();

                    // A new template is parsed and then swapped in, replacing the object that
                    // clear had emptied.
                    if (DctTag.equals(tmpTag)) {
                        DisplayControlTemplate dct = new DisplayControlTemplate();
                        dct.assign(tmpTlv.getValue());
                        setDisplayControlTemplate(dct);
                    } else if (HeadApplTag.equals(tmpTag)) {
                        // The A0 value is parsed as 4F TLVs and only the first one is used. Extra
                        // AIDs are ignored, and an A0 with no 4F inside leaves the head
                        // application empty.
                        IGenericTlvParser tmpParser = new PrototypeGenericTlvParser(aidTag);
                        GenericTlv[] innerTlvs = tmpParser.createTlvs(tmpTlv.getValue());
                        if (innerTlvs.length > 0) {
                            Aid aid = new Aid(innerTlvs[0].getValue());
                            setHeadApplication(aid);
                        }
                    } else if (AddGalTag.equals(tmpTag)) {
                        // For example, an A1 value made of two 4F TLVs gives a two-element array,
                        // in input order. A repeated A1 replaces the earlier list, because the
                        // setter clears it first.
                        Aid[] aids = GetAidsFromValue(tmpTlv.getValue());
                        setAidsAddToGroupList(aids);
                    } else if (RemGalTag.equals(tmpTag)) {
                        Aid[] aids = GetAidsFromValue(tmpTlv.getValue());
                        setAidsRemoveFromGroupList(aids);
                    } else if (AddCrelTag.equals(tmpTag)) {
                        Aid[] aids = GetAidsFromValue(tmpTlv.getValue());
                        setAidsAddToCrelList(aids);
                    } else if (RemCrelTag.equals(tmpTag)) {
                        Aid[] aids = GetAidsFromValue(tmpTlv.getValue());
                        setAidsRemoveFromCrelList(aids);
                    } else if (ResApplTag.equals(tmpTag)) {
                        Aid[] aids = GetAidsFromValue(tmpTlv.getValue());
                        setPolicyRestrictedApplications(aids);
                    } else if (ApplDiscDTag.equals(tmpTag)) {
                        // The TLV value is stored as is, so clear on a later assign empties that
                        // same Bytes object.
                        setApplicationDiscretionaryData(tmpTlv.getValue());
                    } else if (ApplFamTag.equals(tmpTag)) {
                        setApplicationFamily(tmpTlv.getValue());
                    } else if (DisplayTag.equals(tmpTag)) {
                        setDisplayRequiredIndicator(tmpTlv.getValue());
                    } else
                        throw new IllegalArgumentException("Illegal User Interaction Parameters field");
                }
            } catch (IllegalArgumentException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalArgumentException("Illegal User Interaction Parameters field");

            }
        }
    }

    public void clear() {
        displayControlTemplate.clear();
        headApplication.empty();
        aidsAddToGroupList.clear();
        aidsRemoveFromGroupList.clear();
        aidsAddToCrelList.clear();
        aidsRemoveFromCrelList.clear();
        policyRestrictedApplications.clear();
        applicationDiscretionaryData.empty();
        applicationFamily.empty();
        displayRequiredIndicator.empty();
    }

    public boolean isEmpty() {
        // This is true only when all ten fields are empty. In exactly that state, toBytes returns
        // zero bytes.
        if (displayControlTemplate.isEmpty() &&
                headApplication.isEmpty() &&
                aidsAddToGroupList.isEmpty() &&
                aidsRemoveFromGroupList.isEmpty() &&
                aidsAddToCrelList.isEmpty() &&
                aidsRemoveFromCrelList.isEmpty() &&
                policyRestrictedApplications.isEmpty() &&
                applicationDiscretionaryData.isEmpty() &&
                applicationFamily.isEmpty() &&
                displayRequiredIndicator.isEmpty())
            return true;
        else
            return false;
    }

    @Override
    public Bytes toBytes() {
        // Output order is fixed and does not depend on input order. So assign followed by toBytes
        // can reorder elements, for example 88 before A1 in the input comes out as A1 then 88.
        Bytes bytes = new Bytes();
        if (!displayControlTemplate.isEmpty()) {
            GenericTlv dct = new GenericTlv(DctTag, displayControlTemplate.toBytes());
            bytes.append(dct.toBytes());
        }
        if (!headApplication.isEmpty()) {
            // The head AID is wrapped twice: first in a 4F TLV, then in A0. This mirrors the 4F
            // lookup that assign performs inside A0.
            GenericTlv tlv = new GenericTlv(aidTag, headApplication.toBytes());
            GenericTlv head = new GenericTlv(HeadApplTag, tlv.toBytes());
            bytes.append(head.toBytes());
        }
        if (!aidsAddToGroupList.isEmpty()) {
            // The getter builds a fresh array from the list, and GetAidTlvsFromValue turns it into
            // back-to-back 4F TLVs for the A1 value.
            GenericTlv addToGr = new GenericTlv(AddGalTag, GetAidTlvsFromValue(getAidsAddToGroupList()));
            bytes.append(addToGr.toBytes());
        }
        if (!aidsRemoveFromGroupList.isEmpty()) {
            GenericTlv addToGr = new GenericTlv(RemGalTag, GetAidTlvsFromValue(getAidsRemoveFromGroupList()));
            bytes.append(addToGr.toBytes());
        }
        if (!aidsAddToCrelList.isEmpty()) {
            GenericTlv addToGr = new GenericTlv(AddCrelTag, GetAidTlvsFromValue(getAidsAddToCrelList()));
            bytes.append(addToGr.toBytes());
        }
        if (!aidsRemoveFromCrelList.isEmpty()) {
            GenericTlv addToGr = new GenericTlv(RemCrelTag, GetAidTlvsFromValue(getAidsRemoveFromCrelList()));
            bytes.append(addToGr.toBytes());
        }
        if (!policyRestrictedApplications.isEmpty()) {
            GenericTlv addToGr = new GenericTlv(ResApplTag, GetAidTlvsFromValue(getPolicyRestrictedApplications()));
            bytes.append(addToGr.toBytes());
        }
        if (!applicationDiscretionaryData.isEmpty()) {
            // A6, 87 and 88 are written from their raw Bytes with no inner structure added.
            GenericTlv addToGr = new GenericTlv(ApplDiscDTag, getApplicationDiscretionaryData());
            bytes.append(addToGr.toBytes());
        }
        if (!applicationFamily.isEmpty()) {
            GenericTlv addToGr = new GenericTlv(ApplFamTag, getApplicationFamily());
            bytes.append(addToGr.toBytes());
        }
        if (!displayRequiredIndicator.isEmpty()) {
            GenericTlv addToGr = new GenericTlv(DisplayTag, getDisplayRequiredIndicator());
            bytes.append(addToGr.toBytes());
        }
        return bytes;
    }

    @Override
    public String toString() {
        // Each present field gives one line ending in \r\n. The exception is the template, which
        // gets a header line followed by its own toString. Lists print through ArrayList.toString,
        // as bracketed, comma-separated Aid strings.
        StringBuffer sb = new StringBuffer();
        if (!displayControlTemplate.isEmpty())
            sb.append("Display Control Template (7F20): ").append("\r\n").append(displayControlTemplate.toString());
        if (!headApplication.isEmpty())
            sb.append("Head Application (A0): ").append(headApplication.toString()).append("\r\n");
        if (!aidsAddToGroupList.isEmpty())
            sb.append("Add to Group Authorization List (A1): ").append(aidsAddToGroupList.toString()).append("\r\n");
        if (!aidsRemoveFromGroupList.isEmpty())
            sb.append("Remove from Group Authorization List (A2): ").append(aidsRemoveFromGroupList.toString()).append("\r\n");
        if (!aidsAddToCrelList.isEmpty())
            sb.append("Add to CREL List (A3): ").append(aidsAddToCrelList.toString()).append("\r\n");
        if (!aidsRemoveFromCrelList.isEmpty())
            sb.append("Remove from CREL List (A4): ").append(aidsRemoveFromCrelList.toString()).append("\r\n");
        if (!policyRestrictedApplications.isEmpty())
            sb.append("Policy Restricted Applications (A5): ").append(policyRestrictedApplications.toString()).append("\r\n");
        if (!applicationDiscretionaryData.isEmpty())
            sb.append("Application discretionary data (A6): ").append(applicationDiscretionaryData.toString()).append("\r\n");
        if (!applicationFamily.isEmpty())
            sb.append("Application Family (87): ").append(applicationFamily.toString()).append("\r\n");
        if (!displayRequiredIndicator.isEmpty())
            sb.append("Display Required Indicator (88): ").append(displayRequiredIndicator.toString()).append("\r\n");
        return sb.toString();
    }

    public static Aid[] GetAidsFromValue(Bytes input) {
        // A parser built only on 4F turns each element's value into an Aid, in input order. When
        // called from assign, any exception it throws ends up as an IllegalArgumentException.
        IGenericTlvParser parser = new PrototypeGenericTlvParser(aidTag);
        GenericTlv[] tlvs = parser.createTlvs(input);

        Aid[] aids = new Aid[tlvs.length];
        for (int ii = 0; ii < tlvs.length; ii++) {
            GenericTlv tlv = tlvs[ii];
            aids[ii] = new Aid(tlv.getValue());
        }
        return aids;
    }

    /**
     * This is the inverse of GetAidsFromValue. Each Aid becomes a 4F TLV, and the TLVs are
     * concatenated. An empty array gives empty Bytes, which only happens when callers reach this
     * with an empty list, since toBytes skips empty lists.
     */
    public static Bytes GetAidTlvsFromValue(Aid[] aids) {
        Bytes result = new Bytes();
        for (int ii = 0; ii < aids.length; ii++) {
            GenericTlv tlv = new GenericTlv(aidTag, aids[ii].toBytes());
            result.append(tlv.toBytes());
        }
        return result;
    }
}
