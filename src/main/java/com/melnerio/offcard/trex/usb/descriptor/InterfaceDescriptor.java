/*
 * Parses a USB interface descriptor: the constructor reads seven single-byte fields from offsets 2
 * to 8 and then runs doContentCheck. Validation covers the length match, descriptor type 0x04, a
 * minimum of 9 bytes, and the class, subclass and protocol codes. Those codes are checked through
 * USBUtil name lookups, and getPrintable uses the same lookups to label them. A lookup result
 * beginning with "==> WARNING: " counts as an unlisted code and becomes an error message.
 */
package com.melnerio.offcard.trex.usb.descriptor;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.usb.USBUtil;

public class InterfaceDescriptor extends BaseDescriptor {

    short bInterfaceNumber = 0x00;
    short bAlternateSettings = 0x00;
    short bNumEndpoints = 0x00;
    short bInterfaceClass = 0x00;
    short bInterfaceSubClass = 0x00;
    short bInterfaceProtocol = 0x00;
    short iInterface = 0x00;

    public InterfaceDescriptor(SCData desc) {
        super(desc);
        bInterfaceNumber = this.getByte(2);
        bAlternateSettings = this.getByte(3);
        bNumEndpoints = this.getByte(4);
        bInterfaceClass = this.getByte(5);
        bInterfaceSubClass = this.getByte(6);
        bInterfaceProtocol = this.getByte(7);
        iInterface =  this.getByte(8);
        // Runs only after all fields are read, because the class checks use the parsed class,
        // subclass and protocol.
        contentValid = doContentCheck();
    }

    @Override
    public String getPrintable() {
        // The lookups are nested: the subclass name depends on the class, and the protocol name on
        // both class and subclass.
        String className =  USBUtil.getBaseClassName(bInterfaceClass);
        String subclassName = USBUtil.getSubClassName(bInterfaceClass, bInterfaceSubClass);
        String protName =  USBUtil.getProtocolName(bInterfaceClass, bInterfaceSubClass, bInterfaceProtocol);

        StringBuilder sb = new StringBuilder(512);
        sb.append("\n    === INTERFACE DESCRIPTOR ===");
        sb.append("\n    Length of Descriptor = " + byte2hex(getDescriptorLength()));
        sb.append("\n    Descriptor Type = " + byte2hex(getDescriptorType()));
        sb.append("\n    Interface Number = " + byte2hex(getInterfaceNumber()));
        sb.append("\n    Alternate Settings = " + byte2hex(getAlternateSettings()));
        sb.append("\n    Number of Endpoints = " + byte2hex(getNumEndpoints()));
        sb.append("\n    Interface Class = " + byte2hex(getInterfaceClass()) + ", " + className);
        sb.append("\n    Interface Subclass = " + byte2hex(getInterfaceSubClass()) + ", " + subclassName);
        sb.append("\n    Interface Protocol = " + byte2hex(getInterfaceProtocol()) + ", " + protName);
        sb.append("\n    Interface String Index = " + byte2hex(getIInterface()));
        return sb.toString();
    }

    public short getAlternateSettings() {
        return bAlternateSettings;
    }

    public short getInterfaceClass() {
        return bInterfaceClass;
    }

    public short getInterfaceNumber() {
        return bInterfaceNumber;
    }

    public short getInterfaceProtocol() {
        return bInterfaceProtocol;
    }

    public short getInterfaceSubClass() {
        return bInterfaceSubClass;
    }

    public short getNumEndpoints() {
        return bNumEndpoints;
    }

    public short getIInterface() {
        return iInterface;
    }

    @Override
    protected boolean doContentCheck() {
        // Same pattern as the other descriptors: start valid, report each failing rule through
        // addErrorMessage, and return contentValid at the end.
        contentCheckDone = true;
        contentValid = true;
        String em = "";

        // ** length = number of indicated bytes == number of bytes received
        em =  String.format("Length error: number of indicated bytes (value=%d) != number of bytes received (value=%d)",  bLength, bData.length);
        if (!lengthCheck()) {
           addErrorMessage(em);
        }

        em =  String.format("Descriptor type (value=0x%02X) is not INTERFACE (0x04)",  bDescriptorType);
        if (bDescriptorType != 0x04) {
           addErrorMessage(em);
        }

        // bLength = Size of this descriptor in bytes
        em = String.format("Length of Descriptor (value=0x%02X) is not > 0x08", bLength);
        // Uses getLength() rather than bLength; 9 bytes is the smallest length that passes,
        // covering offsets 0 to 8 read by the constructor.
        if (getLength() < 9) {
           addErrorMessage(em);
        }

        // if(bInterfaceClass=0 THEN bInterfaceSubClass=0
        if (bInterfaceClass == 0) {
            // For class 0 the only rule is subclass 0; the USB-IF lookups and the combination
            // check run only for a nonzero class.
            em =  String.format("Interface Sub Class (value=0x%02X) is not 0x00 for Interface Class = 0",
                    bInterfaceSubClass);
            if (bInterfaceSubClass != 0) {
                addErrorMessage(em);
            }
        } else {
            em =  String.format("Interface Device class 0x%02X must be listed in USB-IF", bInterfaceClass);
            // Each USBUtil lookup marks an unknown code by starting its text with the "==>
            // WARNING: " prefix.
            if (USBUtil.getBaseClassName(bInterfaceClass).startsWith("==> WARNING: ")) {
                addErrorMessage(em);
            }

            em =  String.format("Interface Device sub class 0x%02X for device class 0x%02x must be listed in USB-IF",
                    bInterfaceSubClass, bInterfaceClass);
            if (USBUtil.getSubClassName(bInterfaceClass, bInterfaceSubClass).startsWith("==> WARNING: ")) {
                addErrorMessage(em);
            }

            em =  String.format("Interface Device protocol 0x%02X for sub class 0x%02X, device class 0x%02X not listed in USB-IF",
                    bInterfaceProtocol, bInterfaceSubClass, bInterfaceClass);
            if (USBUtil.getProtocolName(bInterfaceClass, bInterfaceSubClass, bInterfaceProtocol).startsWith("==> WARNING: ")) {
                addErrorMessage(em);
            }
            // Adds the USBUtil combination check for class and subclass.
            checkClassAndSubClass(bInterfaceClass, bInterfaceSubClass);
        }

        return contentValid;
    }

    /**
     * If the text from USBUtil.checkClassAndSubClass starts with the warning prefix, that text
     * itself becomes the error message and false is returned; otherwise the method returns true.
     */
    private  boolean checkClassAndSubClass(short bPInterfaceClass, short bPInterfaceSubClass){
        String classSubClass = USBUtil.checkClassAndSubClass(bPInterfaceClass, bPInterfaceSubClass);
        if (classSubClass.startsWith("==> WARNING: ")) {
        addErrorMessage(classSubClass);
            return false;
        }
        return true;
    }
}
