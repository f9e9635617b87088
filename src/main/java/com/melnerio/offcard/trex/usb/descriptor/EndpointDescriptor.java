/*
 * Parses a USB endpoint descriptor from raw descriptor bytes, exposes its address, attributes, max
 * packet size and interval, and validates them against endpoint rules. Both constructors read the
 * fields first and then run doContentCheck, storing its result in contentValid. The one-argument
 * form runs only the general checks. The four-argument form also stores bcdUSB, derives a speed
 * category from port speed, descriptor type and bcdUSB, and sets doAdditionalContentCheck so the
 * category-specific packet-size and interval checks run. getPrintable renders the parsed fields,
 * decoding transfer type and direction through the same bit helpers the checks use.
 */
package com.melnerio.offcard.trex.usb.descriptor;

import com.melnerio.ifdsim.api.SCData;

public class EndpointDescriptor extends BaseDescriptor {

    short bEndpointAdress = 0x00;
    short bmAttributes = 0x00;
    int wMaxPacketSize = 0x00;
    short bIntervall = 0x00;
    /**
     * Stays 0 under the one-argument constructor; it is only compared inside the additional
     * checks.
     */
    int bcdUSB = 0x00;
    /**
     * 0xFF lies outside CV_LOW..CV_HIGH, so if no branch in the four-argument constructor assigns
     * a category, every switch on it in doContentCheck matches no case and those packet-size and
     * interval checks are skipped.
     */
    int category = 0xFF;
    /**
     * Gates the category-dependent block of doContentCheck; only the four-argument constructor
     * sets it.
     */
    boolean doAdditionalContentCheck = false;
    /**
     * Speed categories; CV_FULL_1X and CV_FULL_2X split full speed on bcdUSB below 0x0200 versus
     * 0x0200 and above.
     */
    private static final int CV_LOW = 0x00;
    private static final int CV_FULL_1X = 0x01;
    private static final int CV_FULL_2X = 0x02;
    private static final int CV_HIGH = 0x03;
    /**
     * Returned by getDirection, decided only by bit 7 of the endpoint address.
     */
    public static final int EP_DIRECTION_OUT = 0x00;
    public static final int EP_DIRECTION_IN = 0x01;

    public EndpointDescriptor(SCData desc) {
        super(desc);
        // Fields must be parsed before the check because doContentCheck tests the parsed values;
        // here bcdUSB and category keep their defaults.
        initFields();
        contentValid = doContentCheck();
    }

    public EndpointDescriptor(SCData desc, int bcdUSB, short usbPortSpeed, int descriptorType) {
        super(desc);
        initFields();
        this.bcdUSB = bcdUSB;
        // Only types 0x01 to 0x04 pass; any other value aborts construction with a
        // DescriptorParseException before any field check runs.
        if (descriptorType != 0x01
                && descriptorType != 0x02
                && descriptorType != 0x03
                && descriptorType != 0x04) {
            throw new DescriptorParseException("Wrong Configuration Descriptor type!", 2);
        }

        // Port speed 0 gives CV_LOW for any type. Port speed 1 with type 0x02 splits on bcdUSB,
        // e.g. 0x0110 gives CV_FULL_1X and 0x0200 gives CV_FULL_2X. Port speed 2 gives CV_HIGH for
        // type 0x02 and CV_FULL_2X otherwise. Port speed 1 with type 0x01, 0x03 or 0x04, or any
        // other port speed, leaves category at 0xFF.
        if (usbPortSpeed == 0){
            category = CV_LOW;
        }
        if (usbPortSpeed == 1){
            if (descriptorType == 0x07){
                category = CV_HIGH;
            }
            if (descriptorType == 0x02){
                if (bcdUSB < 0x0200){
                    category = CV_FULL_1X;
                }else {
                    category = CV_FULL_2X;
                }
            }
        }
        if (usbPortSpeed == 2){
            if (descriptorType == 0x02){
                category = CV_HIGH;
            }else {
                category = CV_FULL_2X;
            }
        }

        // Must be set before doContentCheck so the category block runs; bcdUSB and category are
        // final by now.
        doAdditionalContentCheck = true;
        contentValid = doContentCheck();
    }

    /**
     * Fixed offsets: byte 2 address, byte 3 attributes, offset 4 read as one short for max packet
     * size, byte 6 interval.
     */
    private void initFields() {
        bEndpointAdress = this.getByte(2);
        bmAttributes = this.getByte(3);
        wMaxPacketSize = this.getShort(4);
        bIntervall = this.getByte(6);
    }

    @Override
    public String getPrintable() {
        StringBuilder sb = new StringBuilder(512);
        sb.append("\n    === ENDPOINT DESCRIPTOR ===");
        sb.append("\n    Length of Descriptor = " + byte2hex(getDescriptorLength()));
        sb.append("\n    Descriptor Type = " + byte2hex(getDescriptorType()));
        sb.append("\n    Endpoint adress = " + byte2hex(getEndpointAdress()));
        sb.append("\n    Attributes = " + byte2hex(getAttributes()));
        String transferType =  "Transfer Type = " + byte2hex(getTransferType());
        // Control is printed without a direction suffix; the other three types append (IN) or
        // (OUT). The masked transfer type can only be 0 to 3, so one case always matches.
        switch (getTransferType()) {
            case 0x00:
                transferType += " ==> Control";
                break;
            case 0x02:
                transferType += " ==> Bulk";
                if(getDirection() == EP_DIRECTION_IN) {
                    transferType+="(IN)";
                } else {
                    transferType+="(OUT)";
                }
                break;
            case 0x03:
                transferType += " ==> Interrupt";
                if(getDirection() == EP_DIRECTION_IN) {
                    transferType+="(IN)";
                } else {
                    transferType+="(OUT)";
                }
                break;
            case 0x01:
                transferType += " ==> Isochronous";
                if(getDirection() == EP_DIRECTION_IN) {
                    transferType+="(IN)";
                } else {
                    transferType+="(OUT)";
                }
                break;
        }
        sb.append("\n        "+transferType);
        sb.append("\n    Max Packet Size = " + short2hex(getMaxPacketSize()));
        sb.append("\n    Intervall = " + byte2hex(getIntervall()));
        return sb.toString();
    }

    public short getEndpointAdress() {
        return bEndpointAdress;
    }

    public short getIntervall() {
        return bIntervall;
    }

    public short getAttributes() {
        return bmAttributes;
    }

    public int getMaxPacketSize() {
        return wMaxPacketSize;
    }

    public short getTransferType() {
        // Bits 0&1 => transfertype
        int attributes = bmAttributes;
        // Keeps bits 0-1 only, e.g. bmAttributes 0x0D gives 0x01 (isochronous) and 0x03 gives 0x03
        // (interrupt).
        attributes &= 0x03;
        return (short) attributes;
    }

    public boolean isControlTransfer() {
        return (getTransferType() == 0x00);
    }

    public boolean isIsochronousTransfer() {
        return (getTransferType() == 0x01);
    }

    public boolean isBulkTransfer() {
        return (getTransferType() == 0x02);
    }

    public boolean isInterruptTransfer() {
        return (getTransferType() == 0x03);
    }

    /**
 Retval:     EP_DIRECTION_OUT ==> bEndpointAdress = xx00
            EP_DIRECTION_IN  ==> bEndpointAdress = xx80
     **/
    public short getDirection() {
        // Only bit 7 matters, e.g. address 0x81 masks to 0x80 and yields EP_DIRECTION_IN, while
        // 0x02 masks to 0x00 and yields EP_DIRECTION_OUT.
        switch (bEndpointAdress & 0x80) {
            case 0x00:
                return EP_DIRECTION_OUT;
            case 0x80:
                return EP_DIRECTION_IN;
            default:
                return -1;
        }
    }

    @Override
    protected boolean doContentCheck() {
        // Resets contentValid to true and marks the check as done. Each rule below formats its
        // message first and passes it to addErrorMessage only when the rule fails. The result is
        // whatever contentValid holds after all rules have run.
        contentCheckDone = true;
        contentValid = true;
        String em = "";

        // ** length = number of indicated bytes == number of bytes received
        em =  String.format("Length error: number of indicated bytes (value=%d) != number of bytes received (value=%d)",  bLength, bData.length);
        // lengthCheck compares the declared bLength with the number of bytes actually held in
        // bData.
        if (!lengthCheck()) {
           addErrorMessage(em);
        }

        // ** bLength >= 0x07 **
        em = "bLength < 0x07";
        em =  String.format("Length of Descriptor (value=0x%02X) is not >= 0x07",  bLength);
        // A declared length below 7, e.g. 0x06, is reported.
        if (bLength < 0x07) {
           addErrorMessage(em);
        }

        // bDescriptorType must be ENDPOINT (0x05)
        em = "Descriptor type not ENDPOINT";
        em =  String.format("Descriptor type (value=0x%02X) is not ENDPOINT (0x05)",  bDescriptorType);

        if (bDescriptorType != 0x05) {
           addErrorMessage(em);
        }


       // Endpoint address must not be 0x00|0x80
       em = String.format("Endpoint address (value=0x%02X) has to be not 0x00|0x80", getEndpointAdress());
       // 0x00 and 0x80 both mean endpoint number 0, OUT and IN respectively, and both are
       // rejected.
       if (getEndpointAdress() == 0x00 || getEndpointAdress() == 0x80) {
           addErrorMessage(em);
       }

       // Bit6|Bit7 = 0x00
       em = String.format("Bits D6-D7 of Attributes (value=0x%02X) are not 0x00",  (bmAttributes & 0xC0)>>6);
       // 0xC0 selects bits 6-7; the message shows them shifted down, e.g. 0x43 reports 0x01.
       if ((bmAttributes & 0xC0) != 0) {
           addErrorMessage(em);
       }

       // Bits 13-15 of Value must be 0
       em = String.format("Bits D13-D15 of MaxPacketSize (value=0x%04X) are not 0x0000",  (wMaxPacketSize & 0xE000)>>13);
       // 0xE000 selects bits 13-15, e.g. 0x2040 fails and reports 0x01.
       if ((wMaxPacketSize & 0xE000) != 0) {
           addErrorMessage(em);
       }

        // Everything below depends on bcdUSB and category, so it runs only after the four-argument
        // constructor.
        if(doAdditionalContentCheck){
            // ** Bit2-5 = 0x00 **
            em = String.format("Bits D2-D5 of Attributes (value=0x%02X) are not 0x00",  bmAttributes);
            // Bits 2-5 are tolerated only for isochronous endpoints with bcdUSB 0x0200 or higher.
            // For example, 0x05 passes at 0x0200 but is reported at 0x0110. For every other
            // transfer type, any of these bits being set is reported.
            if ((bmAttributes & 0x3C) != 0 &&
                (bcdUSB < 0x0200 || !isIsochronousTransfer()) ) {
                addErrorMessage(em);
            }

            // ** Bits 11-12 of MaxPacketSize must be 0, except High Speed isochronous and interrupt
            em = String.format("Bits D11-D12 of MaxPacketSize (value=0x%04X) are not 0x0000",  (wMaxPacketSize & 0x1800)>>11);
            // Under CV_HIGH, bits 11-12 (0x1800) are accepted for isochronous and interrupt
            // endpoints and reported for control and bulk. Under any other category, including
            // 0xFF, any set bit is reported.
            if ((wMaxPacketSize & 0x1800) != 0) {
                if (category == CV_HIGH){
                    if (isControlTransfer() || isBulkTransfer()){
                        addErrorMessage(em);
                    }
                }else {
                    addErrorMessage(em);
                }
            }
            // Control endpoints: low speed needs exactly 8, full speed one of 8, 16, 32 or 64, and
            // high speed exactly 64.
            if (isControlTransfer()){
                switch (category){
                case CV_LOW:
                    em = String.format("MaxPacketSize (value=0x%04X) is not 0x08",  wMaxPacketSize);
                    if (wMaxPacketSize != 0x08) {
                        addErrorMessage(em);
                    }
                    break;
                case CV_FULL_1X:
                case CV_FULL_2X:
                    em = String.format("MaxPacketSize (value=0x%04X) is not 0x08|0x10|0x20|0x40",  wMaxPacketSize);
                    if (wMaxPacketSize != 0x08 && wMaxPacketSize != 0x10 && wMaxPacketSize != 0x20 && wMaxPacketSize != 0x40) {
                        addErrorMessage(em);
                    }
                    break;
                case CV_HIGH:
                    em = String.format("MaxPacketSize (value=0x%04X) is not 0x40",  wMaxPacketSize);
                    if (wMaxPacketSize != 0x40) {
                        addErrorMessage(em);
                    }
                    break;
                }
            }

            // Bulk at low speed is always reported; full speed allows 8, 16, 32 or 64, and high
            // speed requires exactly 0x200 (512).
            if(isBulkTransfer()){
                switch (category){
                    case CV_LOW:
                        em = "Illegal Low Speed for Bulk Transfer";
                        addErrorMessage(em);
                        break;
                    case CV_FULL_1X:
                    case CV_FULL_2X:
                        em = String.format("MaxPacketSize (value=0x%04X) is not 0x08|0x10|0x20|0x40",  wMaxPacketSize);
                        if (wMaxPacketSize != 0x08 && wMaxPacketSize != 0x10 && wMaxPacketSize != 0x20 && wMaxPacketSize != 0x40) {
                            addErrorMessage(em);
                        }
                        break;
                    case CV_HIGH:
                        em = String.format("MaxPacketSize (value=0x%04X) is not 0x200",  wMaxPacketSize);
                        if (wMaxPacketSize != 0x200) {
                            addErrorMessage(em);
                        }
                        break;
                }
            }

            // Interrupt: low speed needs an interval above 9 and at most 8 bytes. Full speed needs
            // a nonzero interval and at most 64 bytes. High speed needs an interval of 1 to 15 and
            // at most 0x400 bytes.
            if(isInterruptTransfer()){
                switch (category){
                    case CV_LOW:
                        em = String.format("Intervall (value=0x%02X) is not > 0x09",  bIntervall);
                        if (bIntervall <= 0x09) {
                            addErrorMessage(em);
                        }

                        em = String.format("MaxPacketSize (value=0x%04X) is not < 0x09",  wMaxPacketSize);
                        if (wMaxPacketSize > 0x08) {
                            addErrorMessage(em);
                        }
                        break;

                    case CV_FULL_1X:
                    case CV_FULL_2X:
                        em = String.format("Intervall (value=0x%02X) has to be greater 0x00",  bIntervall);
                        if (bIntervall == 0x00) {
                            addErrorMessage(em);
                        }

                        em = String.format("MaxPacketSize (value=0x%04X) is not <= 0x40",  wMaxPacketSize);
                        if (wMaxPacketSize > 0x40) {
                            addErrorMessage(em);
                        }
                        break;

                    case CV_HIGH:
                        em = String.format("Intervall (value=0x%02X) is not in interval [1..15]",  bIntervall);
                        if (bIntervall < 1 || bIntervall > 15) {
                            addErrorMessage(em);
                        }

                        em = String.format("MaxPacketSize (value=0x%04X) is not <= 0x400",  wMaxPacketSize);
                        if (wMaxPacketSize > 0x400) {
                            addErrorMessage(em);
                        }
                        break;
                }
            }

            // Isochronous at low speed is always reported. Full speed with bcdUSB below 0x0200
            // needs an interval of exactly 1; full speed from 0x0200 and high speed allow 1 to 16.
            // The size limit is 1023 for full speed and 0x400 (1024) for high speed.
            if(isIsochronousTransfer()){
                switch (category){
                    case CV_LOW:
                        em = "Illegal Low Speed for Isochronous Transfer";
                        addErrorMessage(em);
                        break;

                    case CV_FULL_1X:
                        em = String.format("Intervall (value=0x%02X) is not 0x01",  bIntervall);
                        if (bIntervall != 0x01) {
                            addErrorMessage(em);
                        }

                        em = String.format("MaxPacketSize (value=0x%04X) is not < 0x400",  wMaxPacketSize);
                        if (wMaxPacketSize > 1023) {
                            addErrorMessage(em);
                        }
                        break;

                    case CV_FULL_2X:
                        em = String.format("Intervall (value=0x%02X) is not in interval [1..16]",  bIntervall);
                        if (bIntervall < 1 || bIntervall > 16) {
                            addErrorMessage(em);
                        }

                        em = String.format("MaxPacketSize (value=0x%04X) is not < 0x400",  wMaxPacketSize);
                        if (wMaxPacketSize > 1023) {
                            addErrorMessage(em);
                        }
                        break;

                    case CV_HIGH:
                        em = String.format("Intervall (value=0x%02X) is not in interval [1..16]",  bIntervall);
                        if (bIntervall < 1 || bIntervall > 16) {
                            addErrorMessage(em);
                        }

                        em = String.format("MaxPacketSize (value=0x%04X) is not < 0x400",  wMaxPacketSize);
                        if (wMaxPacketSize > 0x400) {
                            addErrorMessage(em);
                        }
                        break;
                }
            }
        }

        return contentValid;
    }
}
