/*
 * Parses an 18-byte USB device descriptor response into typed fields and then checks those fields
 * against the rules in doContentCheck, adding a message for each rule that fails. The constructor
 * reads bytes 2 through 17 in a fixed order, since BaseDescriptor holds the length and type bytes.
 * It then stores the port speed and only after that runs doContentCheck, because the
 * speed-dependent tests read bDeviceSpeed. doContentCheck calls checkClassAndSubClass to add the
 * class-specific subclass rules. getPrintable renders the same fields as text, with class,
 * protocol and vendor names looked up in USBUtil.
 */
package com.melnerio.offcard.trex.usb.descriptor;

import com.melnerio.offcard.trex.usb.USBResponse;
import com.melnerio.offcard.trex.usb.USBUtil;

public class DeviceDescriptor extends BaseDescriptor {
     
     // bLength and bDescriptorType are held in BaseDescriptor
     int bcdUSB = 0; // int 16 
     /**
      * Each 8-bit field is held in a short and each 16-bit field in an int, so an unsigned value
      * such as 0xFF or 0xFFFF fits without turning negative, as it would in a Java byte or short.
      */
     short bDeviceClass = 0; // byte 8
     short bDeviceSubClass = 0; // byte 8
     short bDeviceProtocol = 0; // byte 8
     short bMaxPacketSize = 0; // short 8
     int idVendor = 0; // int 16
     int idProduct = 0; // int 16
     int bcdDevice =0; // int 16
     short iManufacturer = 0; // int 8
     short iProduct = 0; // int 8
     short iSerialNumber = 0; // int 8
     short bNumConfig = 0; // int 8
     

    /**
     * usbPortSpeed selects the speed-dependent checks. The values 0, 1 and 2 trigger the low, full
     * and high speed rules in doContentCheck, and any other value skips them.
     */
    public DeviceDescriptor(final USBResponse desc, final short usbPortSpeed) {
     
     super(desc);
     
     // Reading starts at offset 2 because bytes 0 and 1 are the length and type. Each read
     // advances the counter by the width of its field: bcdUSB sits at 2-3, the four single-byte
     // fields at 4-7, idVendor, idProduct and bcdDevice at 8-13, and the three string indexes and
     // the configuration count at 14-17. That adds up to the 18 bytes the length check expects.
     int byteCounter = 2;
      
     this.bcdUSB             = this.getShort(byteCounter);      byteCounter += 2;
     this.bDeviceClass       = this.getByte(byteCounter);       byteCounter++;
     this.bDeviceSubClass    = this.getByte(byteCounter);       byteCounter++;
     this.bDeviceProtocol    = this.getByte(byteCounter);       byteCounter++;
     this.bMaxPacketSize     = this.getByte(byteCounter);       byteCounter++;
     
     this.idVendor           = this.getShort(byteCounter);      byteCounter += 2;
     this.idProduct          = this.getShort(byteCounter);      byteCounter += 2;
     this.bcdDevice          = this.getShort(byteCounter);      byteCounter += 2;
     this.iManufacturer      = this.getByte(byteCounter);       byteCounter++;
     this.iProduct           = this.getByte(byteCounter);       byteCounter++;
     this.iSerialNumber      = this.getByte(byteCounter);       byteCounter++;
     this.bNumConfig         = this.getByte(byteCounter);       byteCounter++;
     
     // The speed must be stored before the content check runs, because the check branches on
     // bDeviceSpeed; if it were set afterwards, the speed rules would not see this port speed.
     this.bDeviceSpeed =  usbPortSpeed;
          
     // Validation runs once, during construction, and its result is stored in contentValid.
     this.contentValid = this.doContentCheck();
     
   }
 
    
     /**
      * Passes 255 as the speed, which matches none of the values 0, 1 or 2 tested in
      * doContentCheck. With this constructor every speed-dependent rule is skipped and only the
      * speed-independent checks apply.
      */
     public DeviceDescriptor(final USBResponse desc) {
         this(desc, (short) 255);
     }
     
     
     // Konstruktor zum Einlesen eines Device Descriptor, welcher evtl 
     // nur 8 bytes lang ist statt 18 bytes.
     // Mögliche Inhalte:
     // 0 0x08 (mindest 8)
     // 1 Descriptor type
     // 2,3 USB spec version
     // 4 Device class
     // 5 Device sub class
     // 6 device protocol
     // 7 max packet size
     // Der restliche Inhalt ist nicht definiert
     public static DeviceDescriptor parseShortDeviceConstructor(final USBResponse desc) {
     	
    	 // ShortDeviceDescriptor versuchen zu lesen. Eigentlich dasselbe
    	 DeviceDescriptor shortDevDesc = new DeviceDescriptor(desc);
    	 // Re-reads offsets 2 to 7, the part that is defined even in an 8-byte response, on the
    	 // object built by the full constructor. The other fields keep whatever that constructor
    	 // read. Its content check has already run against the 18-byte rules, so a response with
    	 // bLength 8 already carries the length message.
    	 shortDevDesc.bcdUSB             = shortDevDesc.getShort(2); 
    	 shortDevDesc.bDeviceClass       = shortDevDesc.getByte(4);  
    	 shortDevDesc.bDeviceSubClass    = shortDevDesc.getByte(5);  
    	 shortDevDesc.bDeviceProtocol    = shortDevDesc.getByte(6);  
    	 shortDevDesc.bMaxPacketSize     = shortDevDesc.getByte(7);
    	 
    	 return shortDevDesc;
     }
    
     
     @Override
     public String getPrintable() {
     
        // Lookups are done first. The subclass and protocol names take the class, and the class
        // and subclass, as context for the lookup.
        String companyName   = USBUtil.getCompanyName(this.idVendor);
        
        String deviceClassName  = USBUtil.getBaseClassName(this.bDeviceClass);
        String subClassName     = USBUtil.getSubClassName(this.bDeviceClass,this.bDeviceSubClass); 
        String  protName     = USBUtil.getProtocolName(this.bDeviceClass,this.bDeviceSubClass,this.bDeviceProtocol);
        // Single-byte fields are formatted with byte2hex and 16-bit fields with short2hex; class,
        // subclass, protocol and vendor are each followed by their looked-up name.
        StringBuilder sb = new StringBuilder(512);
       
        sb.append("\n    === DEVICE DESCRIPTOR ===");
        sb.append("\n    Length of Descriptor = "+byte2hex(this.getDescriptorLength()));
        sb.append("\n    Descriptor Type = " + byte2hex(this.getDescriptorType()));
        sb.append("\n    Spec Version = " + this.short2hex(this.getUSB()));
        sb.append("\n    Device Class = " + byte2hex(this.getDeviceClass()));
        sb.append(", "+deviceClassName);
        sb.append("\n    Device Sub Class = " + byte2hex(this.getDeviceSubClass()));  
        sb.append(", "+subClassName);
        sb.append("\n    Device Protocoll = " + byte2hex(this.getDeviceProtocol())); 
        sb.append(", "+protName);
        sb.append("\n    MaxPacketSize = " + byte2hex(this.getMaxPacketSize()) );
        
        sb.append("\n    ID of Vendor= " + this.short2hex(this.getIdVendor()) +", "+companyName);
        sb.append("\n    ID of Product= "+this.short2hex(this.getIdProduct()));
        
        sb.append("\n    Device Release = "+this.short2hex(this.getDeviceRelease()));
        sb.append("\n    Index of Manufacturer String = " + byte2hex(this.getIManufacturer()));
        sb.append("\n    Index of Product String = " + byte2hex(this.getIProduct()));
        sb.append("\n    Index of SerialNumber String = " + byte2hex(this.getISerialNumber()));
        sb.append("\n    Number of Configurations = " + byte2hex(this.getNumConfig()));
        return sb.toString();
   
     }
     
    
     /**
      * @return the bcdDevice
      */
     public int getDeviceRelease() {
         return this.bcdDevice;
     }
   
     /**
      * @return the bcdUSB
      */
     public int getUSB() {
         return this.bcdUSB;
     }

    
     /**
      * @return the bDeviceClass
      */
     public short getDeviceClass() {
         return this.bDeviceClass;
     }

    
     /**
      * @return the bDeviceProtocol
      */
     public short getDeviceProtocol() {
         return this.bDeviceProtocol;
     }

    
     /**
      * @return the bDeviceSubClass
      */
     public short getDeviceSubClass() {
         return this.bDeviceSubClass;
     }

    
     /**
      * @return the bMaxPacketSize
      */
     public short getMaxPacketSize() {
         return this.bMaxPacketSize;
     }

       /**
      * @return the bNumConfig
      */
    public short getNumConfig() {
        return this.bNumConfig;
    }

  
    /**
     * @return the idProduct
     */
    public int getIdProduct() {
        return this.idProduct;
    }

  
    /**
     * @return the idVendor
     */
    public int getIdVendor() {
        return this.idVendor;
    }
 
    
    /**
     * @return the iManufacturer
     */
    public short getIManufacturer() {
        return this.iManufacturer;
    }
  
    /**
     * @return the iProduct
     */
    public short getIProduct() {
        return this.iProduct;
    }
 
    /**
     * @return the iSerialNumber
     */
    public short getISerialNumber() {
        return this.iSerialNumber;
    }
    
    
    
  @Override
  protected boolean doContentCheck() {
    
     // Marks the check as done and starts from valid. Each failed rule below adds a message
     // through addErrorMessage, and the method returns contentValid as it stands after all the
     // rules have run.
     this.contentCheckDone = true;
     this.contentValid = true;
     String em;
     
     // Test Length
     em=String.format("Length of Descriptor (value=0x%02X) is not 0x12", this.bLength);
     // A full device descriptor is 18 bytes (0x12), which matches the two header bytes plus the 16
     // bytes the constructor reads.
     if(this.bLength != 18) this.addErrorMessage(em);
     
     // Test Descriptor Type
     em=String.format("Descriptor type (value=0x%02X) != DEVICE (0x01)", this.bDescriptorType);
     if(this.bDescriptorType != 1) this.addErrorMessage(em);
     
     // SpecVersion: USB major version (1 | 2)
     em=String.format("SpecVersion: USB major version (value=0x%02X) is not [0x01|0x02]", this.getHighByte(this.bcdUSB));
     // For example, bcdUSB 0x0210 has major version 2 and passes, while 0x0300 has major version 3
     // and adds this message.
     if(this.getHighByte(this.bcdUSB) != 1 && this.getHighByte(this.bcdUSB) != 2) this.addErrorMessage(em);
     
     // This rule applies only at speed 2 (high speed). A major version of 1 passes the general
     // check above but fails here, for example bcdUSB 0x0110 on a high-speed port.
     if (this.bDeviceSpeed == 2) {
        // SpecVersion: USB major version for high speed = 2
         em = String.format(
                 "SpecVersion: USB major version for High Speed (value=0x%02X) is not 0x02",
                 this.getHighByte(this.bcdUSB));
         if (this.getHighByte(this.bcdUSB) != 2)
             this.addErrorMessage(em);
     }
     // For major version 1 the minor byte may be 0x00, 0x01 or 0x10, so 0x0110 passes while 0x0120
     // adds a message. Major version 2 has no minor-version rule.
     if (this.getHighByte(this.bcdUSB) == 1) {
        // SpecVersion: minor version (0x00 | 0x01 | 0x10) for major version 1 
         em = String.format(
                 "SpecVersion: USB minor version for major version = 1 (value=0x%02X) is not [0x00|0x01|0x10]",
                 this.getLowByte(this.bcdUSB));
         if (this.getLowByte(this.bcdUSB) != 0 && this.getLowByte(this.bcdUSB) != 1 && this.getLowByte(this.bcdUSB) != 16 )
             this.addErrorMessage(em);
     }
    
     
     // Device Sub Class for Device Class = 0 must be 0
     if (this.bDeviceClass == 0) {
         // Class 0 is also in the first group of checkClassAndSubClass, so a nonzero subclass with
         // class 0 produces two messages, one here and one there.
         em = String.format(
                 "Device Sub Class (value=0x%02X) is not 0x00 for Device Class = 0", this.bDeviceSubClass);
         if (this.bDeviceSubClass != 0)
             this.addErrorMessage(em);
     }
     
     // Test Max Packet Size for Low Speed
    if(this.bDeviceSpeed == 0){
         // Speed 0 allows only 8, speed 1 allows 8, 16, 32 or 64, and speed 2 allows only 64. With
         // speed 255 from the one-argument constructor, none of these three blocks runs.
         em=String.format("MaxPacketSize for Low Speed (value=0x%02X) is not 0x08",this.bMaxPacketSize);
         if(this.bMaxPacketSize != 0x08) this.addErrorMessage(em);
     }
     // Test MaxPacketSize for Full Speed
     if(this.bDeviceSpeed == 1){
         em=String.format("MaxPacketSize for Full Speed (value=0x%02X) is not [0x08|0x10|0x20|0x40]",this.bMaxPacketSize);
         if( this.bMaxPacketSize != 8 && this.bMaxPacketSize != 16 && this.bMaxPacketSize != 32 && this.bMaxPacketSize != 64)  this.addErrorMessage(em);
     }
     // Test MaxPacketSize for High Speed
    if(this.bDeviceSpeed == 2){
         em=String.format("MaxPacketSize for High Speed (value=0x%02X) is not 0x40",this.bMaxPacketSize);
         if( this.bMaxPacketSize != 64)  this.addErrorMessage(em);
     }
     
    
    // Number of configurations >= 1
    em=String.format("Number of Configurations (value=0x%02X) must be greater than 0", this.bNumConfig);
    // bNumConfig comes from a single byte, so zero is the only value that fails.
    if(this.bNumConfig == 0) this.addErrorMessage(em);
    
    // Vendor Id
    em=String.format("Company name (ID of Vendor=0x%04X) must be listed in USB-IF", this.idVendor);
    // An unlisted vendor is detected by the returned name starting with the warning prefix, not by
    // a separate lookup result; the product ID is not checked at all.
    String companyName   = USBUtil.getCompanyName(this.idVendor);
    if(companyName.startsWith("==> WARNING: ")     ) this.addErrorMessage(em);
    
    // ProductId  hexwert egal
    
    // Device class
    em="Device class name must be listed in USB-IF";
    String deviceClassName  = USBUtil.getBaseClassName(this.bDeviceClass);
    // The class name is tested the same way, by the warning prefix on the name that USBUtil
    // returns.
    if(deviceClassName.startsWith("==> WARNING: ")     ) this.addErrorMessage(em);
    
    // Device Class + SubClass
    this.checkClassAndSubClass(this.bDeviceClass, this.bDeviceSubClass);
    
    
    
     // The boolean result of checkClassAndSubClass is ignored above; that method contributes only
     // through the messages it adds.
     return this.contentValid;
  }
 
  /**
 * @param bPDeviceClass 
 * @param bPDeviceSubClass 
 * @return true bei ok sonst false und evtl ein Fehlereintrag
   */
  private boolean checkClassAndSubClass(final short bPDeviceClass, final short bPDeviceSubClass) {
	// Classes fall into groups. Classes 0, 2 and 9 need subclass 0. The run of classes from 1 to
	// 0xFE is rejected whatever the subclass. Classes 0xDC, 0xE0 and 0xEF each allow a small set
	// of subclasses. Each rejection adds exactly one message and returns false at once.
	switch(bPDeviceClass){
   case 0:
   case 2:
	   // CDC-Control
   case 9:
	   // HUB
	   // SubClass muss 0 sein
      if(bPDeviceSubClass !=0 ) {
   		this.addErrorMessage(String.format("DeviceSubClass (value=0x%02X) != 0x00 not allowed for %s", bPDeviceSubClass, USBUtil.getBaseClassName(bPDeviceClass)) );
   		return false;  
      }
	   break;
   case 1:
	   // Audio
	case 3:
	   // Human Interface Device
	case 5:
	   // Physical
	case 6:
	   // Image
	case 7:
	   // Printer
	case 8:
	  // Mass Storage
	case 0x0A:
	  // CDC Data
	case 0x0B:
	case 0x0D:
	case 0x0E:
	// Every class in this fall-through run is rejected regardless of subclass; for example, class
	// 3 with subclass 1 still fails.
	case 0xFE:
	  // Applic
	  // kann nicht im DeviceDescriptor stehen
      this.addErrorMessage("DeviceClass "+USBUtil.getBaseClassName(bPDeviceClass)+ " not allowed in DeviceDescriptor" );
      return false;
	// Class 0xDC accepts only subclass 1, so subclass 0 or 2 adds a message.
	case 0xDC:
      // Diagnostic
	   if(bPDeviceSubClass !=1 )  {
	   	this.addErrorMessage(String.format("DeviceSubClass (value=0x%02X) != 0x01 not allowed for %s", bPDeviceSubClass, USBUtil.getBaseClassName(bPDeviceClass)) );
	   	return false;
	   }
	   break;
	// USBUtil.isInSet tests the subclass against the allowed values. Class 0xE0 accepts 1 or 2, so
	// subclass 3 fails, and class 0xEF below accepts 1, 2 or 3.
	case 0xE0:
	   // Wireless	subclass 1 od 2
	   if(!USBUtil.isInSet(bPDeviceSubClass,1,2))  {
	   	this.addErrorMessage(String.format("DeviceSubClass (value=0x%02X) !=0x01|0x02 not allowed for %s", bPDeviceSubClass, USBUtil.getBaseClassName(bPDeviceClass)) );
	   	return false;
	   }
	   break;
	case 0xEF:
	  // Man spec	sub 1,2,3
	  if(!USBUtil.isInSet(bPDeviceSubClass,1,2,3))  {
	      this.addErrorMessage(String.format("DeviceSubClass (value=0x%02X) != 0x01|0x02|0x03 not allowed for %s",bPDeviceSubClass, USBUtil.getBaseClassName(bPDeviceClass)) );
	      return false;
      }
	  break;
	// Any class not listed, such as 0xFF, returns true with no message.
	default:
	  break;
	} // switch Class

	return true;
   } // of checkclassandsubclass
   
}
