package com.melnerio.offcard.trex.usb.descriptor;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.usb.descriptor.specific.ClassSpecificDescriptor;
import com.melnerio.offcard.trex.usb.descriptor.specific.HidDescriptor;
import com.melnerio.offcard.trex.usb.descriptor.specific.SmartCardDescriptor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides an USB descriptor representing a configuration descriptor.<br>
 * It inherits from the base descriptor class. 
 */
public class ConfigurationDescriptor extends BaseDescriptor
{
    // ---------------------------------------------------------------------------
    // Variables
    // ---------------------------------------------------------------------------
    /**
     * The total length of all configuration descriptors which are grouped into this configuration.
     */
    int wTotalLength = 0;

    /**
     * the number of interaces which are defined by this configuration.
     */
    short bNumInterfaces = 0;

    /**
     * The unique value which identifies this configuration.
     */
    short bConfigurationValue = 0;

    /**
     * String descriptor which informs about nature of this configuration.
     */
    short iConfiguration = 0;

    /**
     * Bitmap field of several attributes.
     */
    short bmAttributes = 0;

    /**
     * Maximum power the device will drain from the bus in this configuration.
     */
    short maxPower = 0;    

    /**
     * Type of configuration descriptor. Specifies if it is an full speed or high speed conf descriptor.
     */
    int configDescType = 0;

    /**
     * Port speed of the USB device which is tested.
     */
    @SuppressFBWarnings(value="URF_UNREAD_FIELD", justification = "keep for future extensions")
    short usbPortSpeed = 0;

    /**
     * Descriptor bcdUSB taken from the device descriptor.
     */
    int bcdUSB = 0;
    
    /**
     * Number of interface descriptors.
     */
    int nrOfInterfaceDesc = 0;

    /**
     * Number of endpoint descriptors per interface.
     */
    int[] nrOfEndpoints = new int[1024];
    
    /**
     * Index of the current interface descriptor.
     */
    int interfaceIndex = 0;
    
    /**
     * Reference to all descriptors belonging to this configuration.<br>
     * e.g. interface, endpoint and class specific descriptor(s).<br>
     */
    private List<BaseDescriptor> descriptors;

    // ---------------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------------
    /**
     * Constructor which deserialzes the passed binary configuration descriptor to an object oriented representation.
     *  
     * @param desc          SCData object for configuration descriptor Data which has to be parsed.
     */
    public ConfigurationDescriptor(SCData desc, int bcdUSB, short usbPortSpeed, int confDescType)
    {
        // The base constructor is called without a check. The overriding doContentCheck reads
        // fields and the descriptor list that are only set below, so it runs at the end of this
        // constructor instead.
        super(desc);

        String em = "";

        descriptors = new ArrayList<BaseDescriptor>();

        // Copy content from 'bData' to explicit elements for configuration descriptor
        wTotalLength = getShort(2);
        // Layout: bytes 2-3 wTotalLength (little endian), then 4 interfaces, 5 configuration
        // value, 6 string index, 7 attributes, 8 max power. At least 9 bytes are required,
        // otherwise getShort or getByte fails.
        bNumInterfaces = getByte(4);
        bConfigurationValue = getByte(5);
        iConfiguration = getByte(6);
        bmAttributes = getByte(7);
        maxPower = getByte(8);
        this.bcdUSB = bcdUSB;
        this.usbPortSpeed = usbPortSpeed;
        this.configDescType = confDescType;

        // instantiate the other descriptors, such as interface, endpoint and
        // class descriptors.
        short index = 0;
        short count = 0;
        short type = 0;
        int lastInterfaceClass = 0;
        int lastInterfaceSubClass = 0;
        int lastInterfaceProtocol = 0;
        
        // Types 1 and 2 denote a configuration and 3 and 4 an other speed configuration, as
        // checked in doContentCheck. Only types 2 and 4 reject a block longer than wTotalLength; a
        // shorter block is accepted.
        switch(confDescType)
        {
        case 2:
        case 4:
            if (wTotalLength < desc.size())
            {
                em = String.format("ConfigurationDescriptor Parse error: wTotalLength (value=%d) != received size (value=%d)", wTotalLength, desc.size());
                throw new DescriptorParseException(em, -1);
            }
            break;
        }

        // parse all descriptors in configuration descriptor
        while (index < desc.size())
        {
            // Every sub descriptor starts with its own length byte. The first one, at index 0, is
            // this configuration header itself.
            count = desc.getByte(index);

            // check if length of this descriptor doesn't overnun received length
            if ((index + count) > desc.size())
            {
                // A declared length that runs past the received data is a parse error rather than
                // a truncated read.
                em = "ConfigurationDescriptor Parse error: wrong length specified or received.";
                throw new DescriptorParseException(em, DescriptorParseException.ERROR_WRONG_LENGTH);
            }

            SCData scData = desc.mid(index, count);
            
            // check if sc data is big enough
            if (scData.size() <= 1)
            {
                em = "ConfigurationDescriptor Parse error: length of descriptor has to be greater 1";
                throw new DescriptorParseException(em, DescriptorParseException.ERROR_WRONG_LENGTH);
            }

            type = scData.getByte(1);

            switch (type)
            {
            // The configuration header was already parsed from bData above, so it is not added to
            // the list.
            case 0x02: // configuration descriptor
            case 0x07: // other speed configuration descriptor
                break;

            case 0x04: // interface descriptor
                InterfaceDescriptor ifDesc = new InterfaceDescriptor(scData);
                descriptors.add(ifDesc);
                // Every interface descriptor is counted, alternate settings included.
                // interfaceIndex is raised before its endpoints are read, so the first interface's
                // endpoints land in nrOfEndpoints[1]; slot 0 only counts endpoints seen before any
                // interface. More than 1023 interfaces would overrun the array.
                nrOfInterfaceDesc++;
                interfaceIndex++;
                
                // Class-specific descriptors that follow are interpreted against the most recent
                // interface.
                lastInterfaceClass = ifDesc.getInterfaceClass();
                lastInterfaceSubClass = ifDesc.getInterfaceSubClass();
                lastInterfaceProtocol = ifDesc.getInterfaceProtocol();
                break;

            case 0x05: // endpoint descriptor
                // The endpoint receives bcdUSB, port speed and configuration type for its own
                // checks.
                EndpointDescriptor epDesc = new EndpointDescriptor(scData, bcdUSB, usbPortSpeed, confDescType);
                descriptors.add(epDesc);
                // The endpoint is counted against the interface parsed most recently.
                nrOfEndpoints[interfaceIndex]++;
                break;

            default:
                // check if it is a valid descriptor type
                if (ClassSpecificDescriptor.isDeviceDescriptorValid(lastInterfaceClass, type))
                {
                	// verbose descriptor creation according to classes
                	if (lastInterfaceClass == 0x03) // HID class
                	{
                		// For HID and smart card interfaces only type 0x21 is built; other types
                		// accepted for these classes are not added to the list.
                		if (type == 0x21) // HID descriptor
                		{
                			HidDescriptor hidDesc = new HidDescriptor(scData);
                			descriptors.add(hidDesc);
                		}
                	}
                	else if (lastInterfaceClass == 0x0B) // smart card class
                	{
                		if (type == 0x21) // SmartCard class descriptor
                		{
                			SmartCardDescriptor scDesc = null;
                			// Protocols 1 and 2 use the constructor variant taking 2; all other
                			// protocols use the plain one.
                			if ((lastInterfaceProtocol == 1) || (lastInterfaceProtocol == 2))
                			{
                				scDesc = new SmartCardDescriptor(scData, 2);
                			}
                			else
                			{
                				scDesc = new SmartCardDescriptor(scData);
                			}
                			descriptors.add(scDesc);
                		}
                	}
                	else
                	{
                		ClassSpecificDescriptor specDesc = new ClassSpecificDescriptor(lastInterfaceClass, scData);
                		descriptors.add(specDesc);
                	}
                }
                else
                {
                    // Unknown types do not stop parsing. They are reported on stderr and kept as a
                    // BaseDescriptor that is checked immediately.
                    String s = String.format("Unknown Descriptor type 0x%02X for Interface Class 0x%02X", type, lastInterfaceClass);
                    System.err.println(s);
                    BaseDescriptor bDesc = new BaseDescriptor(scData, true);
                    descriptors.add(bDesc);
                }
                break;
                
            }

            // Advances by the sub descriptor's own length byte, which was validated above.
            index += count;
        }

        // The check runs once the whole list is built, since it counts interfaces and endpoints
        // from it. It also sets contentCheckDone, so isContentValid returns this cached result.
        contentValid = doContentCheck();
    }

    /**
     * <b>Overwrites:</b> {@linkplain BaseDescriptor#getPrintable()}<br>
     * {@inheritDoc}
     * <br>
     * Prints all information which is stored within a configuration descriptor and all contained sub descriptors.
     * 
     * @return Full configuration descriptor as printable string.
     */
    @Override
    public String getPrintable()
    {
        String title = "CONFIGURATION DESCRIPTOR";

        if (getDescriptorType() == 0x07)
        {
            title = "OTHER SPEED CONFIGURATION DESCRIPTOR";
        }

        StringBuilder sb = new StringBuilder(512);
        sb.append("\n    === " + title + " ===");

        sb.append("\n    Length of Descriptor = " + byte2hex(getDescriptorLength()));
        sb.append("\n    Descriptor Type = " + byte2hex(getDescriptorType()));

        sb.append("\n    Total length of all Descriptors = " + short2hex(getTotalLength()));
        sb.append("\n    Number of Interfaces = " + byte2hex(getNumInterfaces()));
        sb.append("\n    Configuration value = " + byte2hex(getConfigurationValue()));
        sb.append("\n    String Index for Configuration = " + byte2hex(getIConfiguration()));
        sb.append("\n    Attributes = " + byte2hex(getAttributes()));
        sb.append("\n        SelfPoweredDevice = " + isSelfPowered());
        sb.append("\n        Remote-Wakeup = " + isRemoteWakeup());
        // MaxPower is in 2 mA units, e.g. 0x32 (50) gives 100mA.
        sb.append("\n    Max Power = " + byte2hex(getMaxPower()) + " ==> " + (getMaxPower() * 2) + "mA");
        
        if (nrOfInterfaceDesc > 0)
        {
            sb.append("\n    Number of Interface Descriptors = " + nrOfInterfaceDesc);        	
        }

        int i = 1;
        for (BaseDescriptor desc : getDescriptors())
        {
            sb.append(desc.getPrintable());
            if (desc instanceof InterfaceDescriptor)
            {
                // i starts at 1 to match the parser's numbering, so the k-th interface's endpoint
                // count is in nrOfEndpoints[k].
                sb.append("\n    Number of Endpoit Descriptors for Interface[" + i + "] = " + nrOfEndpoints[i]);
                i++;
            }
        }

        return sb.toString();
    }

    /**
     * get the bConfigurationValue.
     * @return bConfigurationValue as readable short value
     */
    public short getConfigurationValue()
    {
        return bConfigurationValue;
    }

    /**
     * get the configuration's attributes.
     * 
     * @return bmAttributes as short value 
     */
    public short getAttributes()
    {
        return bmAttributes;
    }

    /**
     * get the number of interfaces.
     * 
     * @return bNumInterfaces as short value 
     */
    public short getNumInterfaces()
    {
        return bNumInterfaces;
    }

    /**
     * Gets a list of all contained descriptors.<br>
     * The order of occurance is kept.
     * @return list of BaseDescriptor
     */
    public List<BaseDescriptor> getDescriptors()
    {
        return descriptors;
    }

    /**
     * get the Index of iConfiguration.
     */
    public short getIConfiguration()
    {
        return iConfiguration;
    }

    /**
     * get the Max Power.
     */
    public short getMaxPower()
    {
        return maxPower;
    }

    /**
     * Get total length of all descriptors.
     */
    public int getTotalLength()
    {
        return wTotalLength;
    }

    /**
     * Evaluate if bmAttributes represents additional self powered device.
     * Information is under spec located at D6.
     * @return boolean indicating wether device is additional self powered or not
     */
    public boolean isSelfPowered()
    {
        boolean b = false;

        // Self powered is bit D6 (0x40) of bmAttributes.
        if ((this.getAttributes() & 0x40) > 0)
        {
            b = true;
        }
        return b;            
    }

    /**
     * Evaluate if bmAttributes represents a device with Remote-Wakeup capability.
     * Information is under spec located at D5.
     * @return boolean indicating wether device has remote wakeup capability
     */
    public boolean isRemoteWakeup()
    {
        boolean b = false;

        // Remote wakeup is bit D5 (0x20) of bmAttributes.
        if ((this.getAttributes() & 0x20) > 0)
        {
            b = true;
        }
        return b;            
    }

    /**
     * Checks the fields of the configuration descriptor and, for types other than 1 and 3,
     * all contained sub descriptors.
     *  
     * @return contentValid of type boolean
     */
    @Override
    protected boolean doContentCheck()
    {
        String em = "";
        contentCheckDone = true;
        // Starts valid; every addErrorMessage call clears it. Each message is formatted up front
        // but only added when its condition fails.
        contentValid = true;

        // check 'Length of descriptor == 9 Fix'
        em = String.format("Length of Descriptor (value=0x%02X) is not 0x09", bLength);
        // bLength is the fixed 9-byte header length, not the block size. The base rule bLength ==
        // bData.length is therefore not applied here.
        if (bLength != 9) addErrorMessage(em);
        
        // check 'Descriptor Type' and 'Device Speed'
        if ((configDescType == 1) || (configDescType == 2))
        {
            em = String.format("Descriptor type (value=0x%02X) is not CONFIGURATION (0x02)", bDescriptorType);
            if (bDescriptorType != 0x02) addErrorMessage(em);
        }
        
        if ((configDescType == 3) || (configDescType == 4))
        {
            em = String.format("Descriptor type (value=0x%02X) is not OTHERSPEED CONFIGURATION (0x07)", bDescriptorType);
            if (bDescriptorType !=  0x07) addErrorMessage(em);
        }
        
        // check 'Number of Interfaces' parameters
        em = String.format("Number of Interfaces (value=0x%02X) must be greater than 0", bNumInterfaces);
        if (bNumInterfaces == 0) addErrorMessage(em);

        // check 'Configuration Value' parameters
        em = String.format("Configuration Value (value=0x%02X) must be greater than 0", bConfigurationValue);
        if (bConfigurationValue == 0) addErrorMessage(em);


        // check 'bmAttributes' parameters
        // Reserved bits D0 - D4 in the configuration descriptor's bmAttributes field
        em = String.format("Bits D0-D4 of Attributes (value=0x%02X) is not 0x00", bmAttributes & 0x1f);
        if ((bmAttributes & 0x1f) > 0) addErrorMessage(em);

        // Reserved bit D7 in the configuration descriptor's bmAttributes field
        em = String.format("Bit D7 of Attributes (value=0x%01X) is not 0x1", (bmAttributes & 0x80) >> 7);
        // D7 must be set only when bcdUSB is above 0x0100, e.g. 0x0200. For 0x0100 and below it is
        // not checked.
        if ((bcdUSB > 0x0100) && ((bmAttributes & 0x80) == 0)) addErrorMessage(em);        

        em = "Device with MaxPower = 0 must be self powered";
        // check that if configuration descriptor has MaxPower = 0 the configuration is additional self powered = 1
        if (getMaxPower() == 0x00) 
        {
            // A configuration that draws no bus power must set the self powered bit.
            if (!isSelfPowered()) addErrorMessage(em);
        }

        // sub descriptors are not checked for configuration types 1 and 3
        if ((configDescType == 1) || (configDescType == 3))
        {
            // Types 1 and 3 return before any sub descriptor is checked or counted.
            return contentValid;
        }
        
        int ifDescCnt = 0;
        int epDescCnt = 0;
        int expEpDescCnt = 0;
        
        // check if content of all sub descriptors is valid
        for (BaseDescriptor descriptor : descriptors)
        {
            // Each sub descriptor's messages are added as one entry starting with ", ", which
            // getErrorMessages outputs unchanged.
            if (!descriptor.isContentValid())
            {
                addErrorMessage(descriptor.getErrorMessages());
            }

            if (descriptor instanceof InterfaceDescriptor)
            {
                // for each interface found check if declared number of endpoints is equal to number of endpoints found
                InterfaceDescriptor id = (InterfaceDescriptor) descriptor;

                // Expected endpoints are summed over all interfaces, alternates included. Only
                // alternate setting 0 counts towards the interface total.
                expEpDescCnt += id.getNumEndpoints();

                if (id.getAlternateSettings() == 0x00)
                {
                    ifDescCnt++;
                }
            }
            else if (descriptor instanceof EndpointDescriptor)
            {
                epDescCnt++;
            }
        }
        
        // Mandatory bulk endpoint(s) for mass storage.
        boolean bBulkIn = false;
        boolean bBulkOut = false;
        int iDescriptorCounter = 0;
        for (int iCntr = 0; iCntr < descriptors.size(); iCntr++)
        {
            BaseDescriptor descriptor = descriptors.get(iCntr);
            if (descriptor instanceof InterfaceDescriptor)
            {
                iDescriptorCounter++;
                InterfaceDescriptor id = (InterfaceDescriptor) descriptor;
                // For a mass storage interface, the endpoints following it are scanned up to the
                // next interface descriptor.
                if (id.getInterfaceClass() == 0x08) // mass storage class
                {
                    // Reset per interface so one interface's endpoints cannot satisfy another.
                    bBulkIn = bBulkOut = false;
                    iCntr++;
                    while (iCntr < descriptors.size())
                    {
                        descriptor = descriptors.get(iCntr);
                        if (descriptor instanceof EndpointDescriptor)
                        {
                            EndpointDescriptor ed = (EndpointDescriptor) descriptor;
                            if (ed.getTransferType() == 2) // bulk transfer
                            {
                                if (ed.getDirection() == 0) // OUT
                                    bBulkOut = true;
                                else if (ed.getDirection() == 1) // IN
                                    bBulkIn = true;
                                
                                if (bBulkIn && bBulkOut)
                                {
                                    // Leaves the scan early; the outer loop then continues after
                                    // this endpoint.
                                    break;
                                }
                            }
                        }
                        else if (descriptor instanceof InterfaceDescriptor)
                        {
                            // step back so the outer loop checks this interface too
                            iCntr--;
                            break;  // ensure endpoints belong to this mass storage interface (no fallthru)
                        }
                        iCntr++;
                    }
                    if (!(bBulkIn && bBulkOut))
                    {
                        // The interface number is the 1-based position among all interface
                        // descriptors, alternate settings included.
                        addErrorMessage(String.format("Mass Storage Interface (Interface %d) does not define at least one Bulk In/Out Endpoints", iDescriptorCounter));
                    }
                }
            }
        }

        // Interface count in the configuration descriptor.
        em = String.format("Number of Interfaces found (value=%d) != Number of Interfaces in Descriptor (value=%d)", ifDescCnt, bNumInterfaces);
        // Compared against bNumInterfaces, which counts only alternate setting 0 interfaces.
        if (ifDescCnt != bNumInterfaces) addErrorMessage(em);

        // Endpoint count in the configuration descriptor.
        em = String.format("Number of Endpoints found (value=%d) != Number of Endpoints in Descriptor (value=%d)", epDescCnt, expEpDescCnt);
        if (epDescCnt != expEpDescCnt) addErrorMessage(em);        

        return contentValid;
    }
}
