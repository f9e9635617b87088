/*
 * Parses a 10-byte USB device qualifier descriptor from an SCData response and checks it against
 * fixed rules, adding a message for each rule that fails. The constructor reads bytes 2 through 9
 * in order, stores the port speed and then runs doContentCheck, whose packet-size tests depend on
 * that speed. getPrintable formats the same fields, naming the class, subclass and protocol
 * through USBUtil.
 */
package com.melnerio.offcard.trex.usb.descriptor;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.usb.USBUtil;

public class DeviceQualifierDescriptor extends BaseDescriptor {
   

   
   /**
    * The 8-bit fields are held in short and the 16-bit bcdUSB in int, so unsigned values stay
    * non-negative.
    */
   int bcdUSB = 0;
   short bDeviceClass = 0;
   short bDeviceSubClass = 0;
   short bDeviceProtocol = 0;
   short bMaxPacketSize = 0;
   short bNumConfig = 0;
   short bReserved = 0;
   
    /**
     * @param desc
     * @param usbPortSpeed
     */
    public DeviceQualifierDescriptor(SCData desc, final short usbPortSpeed) {
        super(desc);
        // Offset 2 follows the length and type bytes. bcdUSB takes bytes 2-3 and the six
        // single-byte fields take 4-9, which gives the 10 bytes the length check expects.
        int byteCounter = 2;
        
        this.bcdUSB             = this.getShort(byteCounter);      byteCounter += 2;
        this.bDeviceClass       = this.getByte(byteCounter);       byteCounter++;
        this.bDeviceSubClass    = this.getByte(byteCounter);       byteCounter++;
        this.bDeviceProtocol    = this.getByte(byteCounter);       byteCounter++;
        this.bMaxPacketSize     = this.getByte(byteCounter);       byteCounter++;
        this.bNumConfig         = this.getByte(byteCounter);       byteCounter++;
        this.bReserved          = this.getByte(byteCounter);       byteCounter++;
        
        // The speed is set before doContentCheck because its packet-size rules branch on
        // bDeviceSpeed. Unlike the device descriptor, this class has no constructor without a
        // speed.
        this.bDeviceSpeed = usbPortSpeed;
             
        this.contentValid = this.doContentCheck();

        
    }
    
    
 @Override
 public String getPrintable() {

      
       // The subclass and protocol lookups take the class, and the class and subclass, as context,
       // as getPrintable does for the device descriptor.
       String deviceClassName  = USBUtil.getBaseClassName(this.bDeviceClass);
       String subClassName     = USBUtil.getSubClassName(this.bDeviceClass,this.bDeviceSubClass); 
       String  protName     = USBUtil.getProtocolName(this.bDeviceClass,this.bDeviceSubClass,this.bDeviceProtocol);
       StringBuilder sb = new StringBuilder(512);
      
       sb.append("\n    === DEVICE QUALIFIER DESCRIPTOR ===");
       sb.append("\n    Length of Descriptor = " + byte2hex(this.getDescriptorLength()) );           
       sb.append("\n    Descriptor Type = " + byte2hex(this.getDescriptorType()) );      
       sb.append("\n    Spec Version = " + this.short2hex(this.getUSB()));          
       sb.append("\n    Device Class = " + byte2hex(this.getDeviceClass()) ); 
       sb.append(", "+deviceClassName);
       sb.append("\n    Device Sub Class = " + byte2hex(this.getDeviceSubClass()));  
       sb.append(", "+subClassName);
       sb.append("\n    Device Protocoll = " + byte2hex(this.getDeviceProtocol())); 
       sb.append(", "+protName);
       sb.append("\n    MaxPacketSize = " + byte2hex(this.getMaxPacketSize())); 
       
       sb.append("\n    Number of Configurations = " + byte2hex(this.getNumConfig()));
       sb.append("\n    Reserved = " + byte2hex(this.getReserved()));
       
       return sb.toString();
   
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
    * @return the bReserved
    */
   public short getReserved() {
       return this.bReserved;
   }


 
   @Override 
   protected boolean doContentCheck() {
     // Starts from valid, and each rule that fails adds a message. The method returns contentValid
     // after all the rules have run.
     this.contentCheckDone = true;
     this.contentValid = true;
     //Informationsspeicher f ung. Tests
     String em;
     

     // TestSpec Version High Byte
     em=String.format("Spec Version: High byte (value=0x%02X) is not 0x02",this.getHighByte(this.bcdUSB));
     // The major version must be exactly 2 and there is no minor-version rule, so bcdUSB 0x0110
     // fails here even though the device descriptor accepts it.
     if(this.getHighByte(this.bcdUSB) != 2) this.addErrorMessage(em);
     
     
     // Test Length
     em=String.format("Length of Descriptor (value=0x%02X) is not 0x0A", this.bLength);
     // The length must be 10 bytes (0x0A), which matches the two header bytes plus the eight bytes
     // the constructor reads.
     if(this.bLength != 10) this.addErrorMessage(em);

     
     // Test Descriptor Type
     em="Wrong Descriptor Type ";
     em=String.format("Descriptor type (value=0x%02X) is not DEVICE QUALIFIER (0x06)",this.bDescriptorType);
     // Type 6 is required here, where the device descriptor requires type 1.
     if(this.bDescriptorType != 6) this.addErrorMessage(em);
     
     // Test Device Sub Class for Device Class = 0
     if (this.bDeviceClass == 0) {
         em = String.format(
                 "Device Sub Class (value=0x%02X) is not 0x00 for Device Class = 0", this.bDeviceSubClass);
         if (this.bDeviceSubClass != 0)
             this.addErrorMessage(em);
     }
     
     
     // Test Max Packet Size for High Speed
    if(this.bDeviceSpeed == 2){
      // Speed 2 accepts 8, 16, 32 or 64, while speed 1 accepts only 64, the reverse of the device
      // descriptor's rules. Speed 0, or any value other than 1 or 2, skips both tests.
      em=String.format("MaxPacketSize for High Speed (value=0x%02X) is not [0x08|0x10|0x20|0x40]",this.bMaxPacketSize);
      if( this.bMaxPacketSize != 8 && this.bMaxPacketSize != 16 && this.bMaxPacketSize != 32 && this.bMaxPacketSize != 64)  this.addErrorMessage(em);
    }
     // Test MaxPacketSize for Full Speed
     em=String.format("MaxPacketSize for Full Speed (value=0x%02X) is not 0x40", this.bMaxPacketSize);
    if(this.bDeviceSpeed == 1 && this.bMaxPacketSize != 64)  this.addErrorMessage(em);

    
    // Test Number of configurations > 0
    em=String.format("Number of Configurations (value=0x%02X) must be greater than 0", this.bNumConfig);
    // bNumConfig comes from a single byte, so zero is the only value that fails.
    if(this.bNumConfig == 0) this.addErrorMessage(em);
    
    // Test Reserved = 0x00    
    em=String.format("Reserved (value=0x%02X) is not 0", this.bReserved);
    // The last byte is reserved and must be zero; any other value adds a message.
    if(this.bReserved != 0) this.addErrorMessage(em);

    // Test Device class is a valid name
    em="Device class name must be listed in USB-IF";
    String deviceClassName  = USBUtil.getBaseClassName(this.bDeviceClass);
    // An unknown class is detected by the warning prefix on the looked-up name. No
    // class-and-subclass table check is applied to this descriptor.
    if(deviceClassName.startsWith("==> WARNING: ")     ) this.addErrorMessage(em);
    
    
     
     return this.contentValid;
  }
   
   
}
