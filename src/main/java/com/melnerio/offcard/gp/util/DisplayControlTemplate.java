package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.ByteTag;
import com.melnerio.offcard.util.tlv.BytesTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.IGenericTlvParser;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

/**
 * This object represents the Display Control Template, holding the
 * URL (5F50), the application image (5F44) with its encoding format (53)
 * and the display message (5F45).
 */
public class DisplayControlTemplate implements IBytesSerializable {
	
	/**
	 *  Returns the URL specified within the application
	 *
	 * @return uniformResourceLocator
	 */
	public Bytes getUniformResourceLocator() {
		return uniformResourceLocator;
	}

	/**
	 * Returns the Application Image (5F44) as specified within the Application
	 *
	 * @return the Application Image
	 */
	public Bytes getApplicationImage() {
		return applicationImage;
	}

	/**
	 * Returns the ImageEncodingFormat
	 *
	 * @return the Image Encoding Format
	 * Must be one of the following:
	 * <li>01h - JPEG</li>
	 * <li>02h - JPEG2000</li>
	 * <li>03h - GIF</li>
	 * <li>04h - PNG8</li>
	 * <li>05h - PNG24</li>
	 * <li>06h - BMP</li>
	 * @see ImageEncodingFormat
	 */
	public Bytes getImageEncodingFormat() {
		return imageEncodingFormat;
	}
	
	/**
	 * Returns the Display Message (5F45) value
	 *
	 * @return the Display Message value
	 */
	public Bytes getDisplayMessage() {
		return displayMessage;
	}

	/**
	 * Returns the Display Message Format (first byte of 5F45)
	 *
	 * @return the Display Message Format
	 * @see DisplayMessageFormat
	 */
	public int getDisplayMessageFormat() {
		return displayMessageFormat;
	}




	/**
	 * Sets the URL specified within the application
	 * @param uniformResourceLocator
	 */
	public void setUniformResourceLocator(Bytes uniformResourceLocator) {
		// Setters store the reference as given. None of the fields may be null, because isEmpty,
		// toBytes and toString call getLength on them.
		this.uniformResourceLocator = uniformResourceLocator;
	}

	/**
	 * Sets the Application Image (5F44) as specified within the Application
	 * @param applicationImage
	 */
	public void setApplicationImage(Bytes applicationImage) {
		this.applicationImage = applicationImage;
	}

	/**
	 * Sets the ImageEncodingFormat
	 *
	 * @param imageEncodingFormat the Image Encoding Format
	 *
	 *
	 * Must be one of the following:
	 * <li>01h - JPEG</li>
	 * <li>02h - JPEG2000</li>
	 * <li>03h - GIF</li>
	 * <li>04h - PNG8</li>
	 * <li>05h - PNG24</li>
	 * <li>06h - BMP</li>
	 *
	 * @see ImageEncodingFormat
	 */
	public void setImageEncodingFormat(Bytes imageEncodingFormat) {
		this.imageEncodingFormat = imageEncodingFormat;
	}

	/**
	 * Sets the Display Message (5F45) value
	 * 
	 * @param displayMessage
	 */
	public void setDisplayMessage(Bytes displayMessage) {
		this.displayMessage = displayMessage;
	}

	/**
	 * Sets the Display Message Format (first byte of 5F45)
	 * @param displayMessageFormat
	 */
	public void setDisplayMessageFormat(int displayMessageFormat) {
		this.displayMessageFormat = displayMessageFormat;
	}




	/**
	 * Creates an empty template.
	 */
	public DisplayControlTemplate() {
		this.clear();
	}

	/**
	 * Creates an object from data whose format was created using <code>toBytes()</code>
	 * @param data The data for object creation
	 */
	public DisplayControlTemplate(Bytes data) {
		this.assign(data);
	}

	/**
	 * Clearing first means any field missing from data stays empty after the parse. Null or empty
	 * data gives an empty template.
	 */
	public void assign(Bytes data) {
		this.clear();

		if (data == null || data.isEmpty())
			return;

		try {
			ByteLengthCodec lc = ByteLengthCodec.getInstance();
			ITag defaultTag = new ByteTag().setLengthCodec(lc);
			// The parser is given the six known tags, so nested TLVs inside 6D and 67 are
			// available through getChildren. Unknown tags get the default single-byte tag and are
			// then rejected below.
			IGenericTlvParser parser = new PrototypeGenericTlvParser(Tags, defaultTag);
			GenericTlv[] tlvParsedQueue = parser.createTlvs(data);
			for (int i=0;i<tlvParsedQueue.length;i++)
			{
				GenericTlv tlv = tlvParsedQueue[i];  
				ITag tag = tlv.getTag();
				// If a tag occurs more than once, the later occurrence overwrites the earlier one.
				if(tag5F50.equals(tag))
				{
					this.uniformResourceLocator = tlv.getValue();
				}
				else if(tag6D.equals(tag))
				{
					assign6DTlvs(tlv.getChildren());
				}
				else if(tag5F45.equals(tag))
				{
					// first byte is the format, the rest is the message
					Bytes val5F45 = tlv.getValue();
					// Example: value 01 41 42 gives format 1 (ASCII) and message 41 42. An empty
					// 5F45 leaves both at their cleared defaults.
					if(!val5F45.isEmpty())
					{
						this.displayMessage = val5F45.getRight(val5F45.getLength()-1);
						this.displayMessageFormat = val5F45.get(0);
					}
					
				}
				else
					throw new IllegalArgumentException("illegal display control template field");
				
			}
		}
		catch (IllegalArgumentException e) {
			throw e; 
		} catch (Exception e) {
			// Any other parse failure is reported as the same IllegalArgumentException, so callers
			// only deal with one exception type.
			throw new IllegalArgumentException("illegal display control template field"); 
		}

	}
	/**
	 * Inside 6D only 5F44 and 67 are allowed, and inside 67 only 53. This is the nesting toBytes
	 * produces: 6D { 5F44, 67 { 53 } }.
	 */
	private void assign6DTlvs(GenericTlv[] tlvs)
	{
		for (int i=0;i<tlvs.length;i++)
		{
			GenericTlv tlv = tlvs[i];  
			ITag tag = tlv.getTag();
			if(tag5F44.equals(tag))
				this.applicationImage= tlv.getValue();
			else if(tag67.equals(tag))
			{
				GenericTlv[] inner67Tlv = tlv.getChildren();
				for(int j=0;j<inner67Tlv.length;j++)
				{
					GenericTlv atlv = inner67Tlv[j];
					ITag atag = atlv.getTag();
					if(tag53.equals(atag))
						this.imageEncodingFormat = atlv.getValue();		
					else
						throw new IllegalArgumentException("illegal display control template field");
				}
			}
			else
				throw new IllegalArgumentException("illegal display control template field");
		}
	}
	
	public void clear()  {
		this.uniformResourceLocator = new Bytes();
		this.applicationImage = new Bytes();
		this.imageEncodingFormat = new Bytes();
		this.displayMessage = new Bytes();
		this.displayMessageFormat = 0;
	}

	/**
	 * The format counts too, so a template with only a format set is not empty.
	 */
	public boolean isEmpty() 
	{
		return (this.uniformResourceLocator.getLength() == 0 &&
				this.applicationImage.getLength()==0 && 
				this.imageEncodingFormat.getLength()==0  &&
				this.displayMessage.getLength() ==0  && 
				this.displayMessageFormat == 0 );
	}

	/**
	 * The output order is always 5F50, then 6D, then 5F45. Each one is written only when its
	 * content is non-empty.
	 */
	public Bytes toBytes()  {

		GenericTlv tlv5F50 ;
		GenericTlv tlv5F44 ;
		GenericTlv tlv53 ;
		GenericTlv tlv5F45 ;

		GenericTlv tlv6D=null;
		GenericTlv tlv67=null;

		Bytes data = new Bytes();  // Overall return Array
		if(this.getUniformResourceLocator().getLength()!=0)
		{
			tlv5F50 = new GenericTlv(tag5F50, this.getUniformResourceLocator());
			data.append(tlv5F50.toBytes());
		}
		// 6D is created by whichever of the image or the encoding format comes first. The image is
		// always placed before 67.
		if(this.getApplicationImage().getLength()!=0) // Application Image inside 6D
		{
			tlv5F44 = new GenericTlv(tag5F44,this.getApplicationImage());
			if(tlv6D==null) 
				tlv6D = new GenericTlv(tag6D,tlv5F44);
		}
		if(this.getImageEncodingFormat().getLength()!=0) // Image Encoding Format inside 67 inside 6D
		{
			tlv53 = new GenericTlv(tag53,this.getImageEncodingFormat());
			tlv67 = new GenericTlv(tag67);
			tlv67.appendChild(tlv53);
			if(tlv6D==null) 
				tlv6D = new GenericTlv(tag6D,tlv67);
			else  
				tlv6D.appendChild(tlv67);

		}
		if (tlv6D !=null)
		{
			data.append(tlv6D.toBytes());
		}
		// The format byte is written only together with a non-empty message. A format on its own
		// is never emitted.
		if (this.getDisplayMessage().getLength()!=0)
		{
			Bytes v5F45 = new Bytes();
			v5F45.append( this.getDisplayMessageFormat() );
			v5F45.append(this.getDisplayMessage());
			tlv5F45 = new GenericTlv(tag5F45, v5F45);
			data.append(tlv5F45.toBytes());
		}
		return data;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		if (this.uniformResourceLocator.getLength() != 0)
			sb.append("Uniform Resource Locator (5F50): ").append(
					this.uniformResourceLocator.toString()).append("\r\n");

		if (this.applicationImage.getLength() != 0)
			sb.append("Application Image (5F44): ").append(
					this.applicationImage.toString()).append("\r\n");

		if (this.imageEncodingFormat.getLength() != 0)
			sb.append("ImageEncoding Format (53): ").append(
					this.imageEncodingFormat.toString()).append("\r\n");
		
		if (this.displayMessageFormat != 0)
			sb.append("Display Message Format (5F45): ").append( new Integer (this.displayMessageFormat).toString()).append("\r\n");
		
		if (this.displayMessage.getLength()!= 0)
			sb.append("Display Message (5F45): ").append(
					this.displayMessage.toString()).append("\r\n");		
		
		return sb.toString();
	}
	
	
	
	/**
	 * The Image Encoding format  Bytes 
	 * 
	 */
	public interface ImageEncodingFormat {
		public static final Bytes JPG = new Bytes("01");
		public static final Bytes JPG2000 = new Bytes("02");
		public static final Bytes GIF = new Bytes("03");
		public static final Bytes PNG8 = new Bytes("04");
		public static final Bytes PNG24 = new Bytes("05");
		public static final Bytes BMP = new Bytes("06");
	}

	/**
	 * The Display Message Format Bytes 
	 */
	public interface DisplayMessageFormat {
		public static final int ASCII = 1;
		public static final int BCD = 2;
		public static final int HEX = 3;
		public static final int UTF8 = 4;
	}
	
	
	private Bytes uniformResourceLocator;	  
	private Bytes applicationImage; 	
	private Bytes imageEncodingFormat; 	
	private Bytes displayMessage;
	private int displayMessageFormat;
	
	
	private static final  ITag tag5F50 = 
		new BytesTag(new Bytes("5F 50")).setLengthCodec(ByteLengthCodec.getInstance());
	/**
	 * 6D and 67 are built with the extra true argument. These are the two tags whose children
	 * assign reads.
	 */
	private static final  ITag tag6D = 
		new ByteTag(0x6D,true).setLengthCodec(ByteLengthCodec.getInstance());  
	private static final  ITag tag5F44 =
		new BytesTag(new Bytes("5F 44")).setLengthCodec(ByteLengthCodec.getInstance());
	private static final  ITag tag67 =
		new ByteTag(0x67,true).setLengthCodec(ByteLengthCodec.getInstance());
	private static final  ITag tag53 =
		new ByteTag(0x53).setLengthCodec(ByteLengthCodec.getInstance());
	private static final  ITag tag5F45 =
		new BytesTag(new Bytes("5F 45")).setLengthCodec(ByteLengthCodec.getInstance());
	/**
	 * This list is the parser's set of recognized tags. A tag added to the template must be added
	 * here, or assign will reject it.
	 */
	private static final  ITag[] Tags = new ITag[] { tag5F50,tag6D,tag5F45,tag67,tag53,tag5F44};

}
