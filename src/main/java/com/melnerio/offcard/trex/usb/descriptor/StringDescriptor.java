package com.melnerio.offcard.trex.usb.descriptor;

import com.melnerio.offcard.trex.usb.USBResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Encapsulates the USB string or language descriptor.
 *
 */
public class StringDescriptor extends BaseDescriptor {

    /**
     * Index 0 selects language-descriptor handling in parsing, printing and checking.
     */
    public static final int LANGUAGE_DESCRIPTOR = 0;
    String value = "";
    int index = 0;

    @SuppressFBWarnings(value = "URF_UNREAD_FIELD", justification = "keep for future extensions")
    int languageID = 0;

    /** Construct a StringDescriptor. The content of the descriptor is contained in the
     *  usb response object, and the index gives the index value of the string.
     * @param response the transfered descriptor data
     * @param index    the index of the string descriptor
     */
    public StringDescriptor(USBResponse response, int index) {
        // Index decides how the payload after the 2-byte header is decoded.
        super(response);

        StringBuilder sb = new StringBuilder();
        if (index == LANGUAGE_DESCRIPTOR) {
            // It's a language descriptor.
            for (int i = 2; i < getLength(); i += 2) {
                sb.append(short2hex(getShort(i)) + "  ");
            }
            value = sb.toString();
        } else {
            // It's a string descriptor
            for (int i = 2; i < getLength(); i += 2) {
                char ch = (char)getShort(i);
                if (Character.isISOControl(ch)) {
                    sb.append(String.format("(\\u%04X)", getShort(i)));
                } else {
                    sb.append(String.format("%c", getShort(i)));
                }
            }
        }
        value = sb.toString();
        this.index = index;
        // doContentCheck sets contentValid itself, so its return value is not needed here.
        doContentCheck();
    }

    @Override
    public String getPrintable() {
        if (this.index == LANGUAGE_DESCRIPTOR) {
            return getPrintableLangDesc();
        } else {
            return getPrintableStringDesc();
        }
    }

    private String getPrintableLangDesc() {
        StringBuilder sb = new StringBuilder(512);
        sb.append("\n    === LANGUAGE DESCRIPTOR ===");
        sb.append("\n    Length of Descriptor = " + byte2hex(getDescriptorLength()));
        sb.append("\n    Descriptor Type = " + byte2hex(getDescriptorType()));
        sb.append("\n    Language(s) = " + this.value);

        return sb.toString();
    }

    private String getPrintableStringDesc() {
        StringBuilder sb = new StringBuilder(512);
        sb.append("\n    === STRING DESCRIPTOR(" + this.index + ") ===");
        sb.append("\n    Length of Descriptor = " + byte2hex(getDescriptorLength()));
        sb.append("\n    Descriptor Type = " + byte2hex(getDescriptorType()));
        sb.append("\n    Value = " + this.value);

        return sb.toString();
    }

    public String getValue() {
        return value;
    }

    @Override
    protected boolean doContentCheck() {
        contentCheckDone = true;
        contentValid = true;
        String em ="";

        // bDescriptorType must be 0x03
        em =  String.format("Descriptor type (value=0x%02X) is not STRING (0x03)", bDescriptorType);
        if (bDescriptorType != 0x03) {
           addErrorMessage(em);
        }

        // ** length = number of indicated bytes == number of bytes received
        em =  String.format("Length error: number of indicated bytes (value=%d) != number of bytes received (value=%d)",  bLength, bData.length);
        if (!lengthCheck()) {
           addErrorMessage(em);
        }

        // A language descriptor needs at least 4 bytes (header plus one ID) and an even length so
        // IDs are whole. A string descriptor needs only the 2-byte header, so an empty string
        // passes.
        if (index == LANGUAGE_DESCRIPTOR) {
            // Language descriptor
            // At least one language ID
            em =  String.format("Length of Descriptor (value=0x%02X) is not >= 0x04",  bLength);
            if (bLength < 0x04) {
                addErrorMessage(em);
            }

            // Not a multiple of 2
            em =  String.format("Length of Descriptor (value=0x%02X) is not a multiple of 2", bLength);
            if (bLength%2 != 0) {
                addErrorMessage(em);
            }

        } else {
            // String descriptor
            em =  String.format("Length of Descriptor (value=0x%02X) is not >= 0x02",  bLength);
            if (bLength < 0x02) {
                addErrorMessage(em);
            }
        }

        return contentValid;
    }
}
