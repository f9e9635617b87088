/*
 * Models application specific parameters as tagged fields and converts between them and a sequence
 * of byte-length TLVs. assign clears all state, parses the data with a prototype parser restricted
 * to the eight known tags and routes each TLV into a field. It mostly goes through the setters, so
 * their length checks also apply during parsing. toBytes writes the fields back in a fixed tag
 * order, and toString lists the same fields for display. Unset values are null, except the SCP
 * list, which is emptied, and a flag that marks the presence of tag 84.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.ByteTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.IGenericTlvParser;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Object representation for Application specific parameters.
 * 
 */
public class ApplicationSpecificParameters implements IBytesSerializable
{
	/**
	 * Raw list of Bytes entries, each exactly 2 bytes; every tag 81 TLV adds one entry, so this is
	 * the only field that keeps repeated tags.
	 */
	protected List identifierAndOptionList;
	protected Bytes acceptExtraditionOperation;
	protected Bytes acceptDeletionOperation;
	/**
	 * Tag 84 carries no value, so its presence is stored as this flag rather than as Bytes.
	 */
	protected boolean lcsTransitionToPersonalized;
	protected Bytes casdCapabilityInformation;
	protected Bytes acceptAssociatedExtraditionOperation;
	protected Bytes acceptAssociatedCounterOperation;
	protected Bytes acceptAssociatedMVNBlockSize;

	private static final ITag tag81 = new ByteTag(0x81).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag tag82 = new ByteTag(0x82).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag tag83 = new ByteTag(0x83).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag tag84 = new ByteTag(0x84).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag tag86 = new ByteTag(0x86).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag tag87 = new ByteTag(0x87).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag tagF0 = new ByteTag(0xF0).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag tagF2 = new ByteTag(0xF2).setLengthCodec(ByteLengthCodec.getInstance());

	/**
	 * Tags handed to the parser as prototypes; a parsed tag outside these falls to the final else
	 * in assign and is rejected.
	 */
	private static final ITag[] Tags =
	{
		tag81,
		tag82,
		tag83,
		tag84,
		tag86,
		tag87,
		tagF0,
		tagF2 
	};

	
	public ApplicationSpecificParameters()
	{
	    this.clear();
	}
	
	public ApplicationSpecificParameters(Bytes data)
	{
	    this.assign( data );
	}
	
	/**
	 * Replaces the current contents with the parsed data; empty data leaves the object cleared.
	 * Tags other than 81 may appear more than once, and then the last occurrence wins because each
	 * goes through a setter that overwrites.
	 */
	public void assign(Bytes data) {
	    
	    clear();
	    	
	    if( data.isEmpty() )
	    {
	    	return;
	    }
	
	    try 
	    {
	    	IGenericTlvParser parser = new PrototypeGenericTlvParser( Tags,
	                                new ByteTag().setLengthCodec(ByteLengthCodec.getInstance()) );
			GenericTlv[] tlvs = parser.createTlvs( data );
	
			for ( int ii = 0; ii < tlvs.length; ++ii )
			{
			    GenericTlv tlv = tlvs[ii];
			    ITag tag = tlv.getTag();
			   
			    if( tag81.equals( tag ) ) {
				// Each SCP identifier and option pair must be exactly 2 bytes; the same rule is
				// enforced again in toBytes and setIdentifierAndOptionArray.
				if( tlv.getValue().getLength() != 2 ) {
				    throw new IllegalArgumentException( "value fo tag '81' has wrong length" );
				}
				identifierAndOptionList.add( tlv.getValue() );
			    } else if( tag82.equals( tag ) ) {
				// A length failure thrown by a setter here passes out unchanged through the first
				// catch below.
				setAcceptExtraditionOperation( tlv.getValue() );
			    } else if( tag83.equals( tag ) ) {
				setAcceptDeletionOperation( tlv.getValue() );
			    } else if( tag84.equals( tag ) ) {
				// Tag 84 is a pure marker, so its TLV length must be zero.
				if( tlv.getValue().getLength() != 0 ) {
				    throw new IllegalArgumentException( "value fo tag '84' has wrong length" );
				}
				this.setLcsTransitionToPersonalized( true );
			    } else if( tag86.equals( tag ) ) {
				setCasdCapabilityInformation( tlv.getValue() );
			    } else if( tag87.equals( tag ) ) {
				setAcceptAssociatedExtraditionOperation( tlv.getValue() );
			    } else if( tagF0.equals( tag ) ) {
				setAcceptAssociatedCounterOperation( tlv.getValue() );
			    } else if( tagF2.equals( tag ) ) {
				setAcceptAssociatedMVNBlockSize( tlv.getValue() );
			    } else {
				throw new IllegalArgumentException( "wrong TLV in application specific parameters" );
			    }
			}
	    }
	    catch( IllegalArgumentException e ) 
	    {
	    	throw e;
	    }
	    catch( Exception e ) {
	    	throw new IllegalArgumentException( "Illegal application specific parameters" );
	    }
	}

	public void clear() {
	    // Each call allocates a new empty list; the other fields go back to null, which isEmpty
	    // and toBytes treat as absent.
	    identifierAndOptionList = new ArrayList();
	    acceptExtraditionOperation = null;
	    acceptDeletionOperation = null;
	    lcsTransitionToPersonalized = false;
	    casdCapabilityInformation = null;
	    acceptAssociatedExtraditionOperation = null;
	    acceptAssociatedCounterOperation = null;
	    acceptAssociatedMVNBlockSize = null;
	}

	/**
	 * True only when no field is set; toString uses it to decide whether to print the heading.
	 */
	public boolean isEmpty() {
	    return
		identifierAndOptionList.size() <= 0 &&
		acceptExtraditionOperation == null &&
		acceptDeletionOperation == null &&
		!lcsTransitionToPersonalized &&
		casdCapabilityInformation == null &&
		acceptAssociatedExtraditionOperation == null &&
		acceptAssociatedCounterOperation == null &&
		acceptAssociatedMVNBlockSize == null;
	}

	/**
	 * Output order is fixed regardless of the order in which assign read the tags: all tag 81
	 * entries in list order, then 82, 83, 84, 86, 87, F0 and F2. For example, input with tag 83
	 * before tag 81 is written back with 81 first.
	 */
	public Bytes toBytes() {
	    
	    Bytes bytes = new Bytes();

	    for( int i = 0; i < identifierAndOptionList.size(); ++i ) 
	    {
		    Bytes b = (Bytes)identifierAndOptionList.get( i );

		// Entries added straight to the protected list skip the setters, so the 2-byte length is
		// checked again before encoding.
		if( b.getLength() != 2 ) {
		    throw new IllegalArgumentException( "value fo tag '81' has wrong length" );
		}
		
		GenericTlv tlv81 = new GenericTlv( tag81, b );
		bytes.append( tlv81.toBytes() );
	    }
	    if( acceptExtraditionOperation != null ) {
		GenericTlv tlv82 = new GenericTlv( tag82, acceptExtraditionOperation );
		bytes.append( tlv82.toBytes() );
	    }
	    if( acceptDeletionOperation != null ) {
		GenericTlv tlv83 = new GenericTlv( tag83, acceptDeletionOperation );
		bytes.append( tlv83.toBytes() );
	    }
	    if( isLcsTransitionToPersonalized() ) {
		// Built with the tag alone, giving the empty-valued TLV that assign requires for tag 84.
		GenericTlv tlv84 = new GenericTlv( tag84 );
		bytes.append( tlv84.toBytes() );
	    }
	    if( casdCapabilityInformation != null ) {
		GenericTlv tlv86 = new GenericTlv( tag86, casdCapabilityInformation );
		bytes.append( tlv86.toBytes() );
	    }
	    if( acceptAssociatedExtraditionOperation != null ) {
		GenericTlv tlv87 = new GenericTlv( tag87, acceptAssociatedExtraditionOperation );
		bytes.append( tlv87.toBytes() );
	    }
	    if( acceptAssociatedCounterOperation != null ) {
		GenericTlv tlvF0 = new GenericTlv( tagF0, acceptAssociatedCounterOperation );
		bytes.append( tlvF0.toBytes() );
	    }
	    if( acceptAssociatedMVNBlockSize != null ) {
		GenericTlv tlvF2 = new GenericTlv( tagF2, acceptAssociatedMVNBlockSize );
		bytes.append( tlvF2.toBytes() );
	    }
	    
	    return bytes;
	}
	
	public String toString() {
	    
	    String indent = "    ";
	    String nl = "\r\n";
	    
	    StringBuffer sb = new StringBuffer();
	    
	    if( !this.isEmpty() ) {
	    	sb.append( "Application Specific Parameters:\r\n" );
	    }
	    if( identifierAndOptionList.size() > 0 ) {
	    	sb.append( indent );
	    	sb.append( "SCP Identifier and Implementation Option i (81): " );
	    	// Prints the list through its own toString, so all entries appear on one line.
	    	sb.append( identifierAndOptionList );
	    	sb.append( nl );
	    }
	    if( acceptExtraditionOperation != null ) {
	    	sb.append( indent );
			sb.append( "Accept Extradition of Applets/Packages to this SD (82): " );
			sb.append( acceptExtraditionOperation );
			sb.append( nl );
	    }
	    if( acceptDeletionOperation != null ) {
	    	sb.append( indent );
			sb.append( "Accept Deletion of Associated Applets/Packages (83): " );
			sb.append( acceptDeletionOperation );
			sb.append( nl );
	    }
	    if( isLcsTransitionToPersonalized() ) {
	    	sb.append( indent );
			sb.append( "LCS Transition to PERSONALIZED (84 00)" );
			sb.append( nl );
	    }
	    if( casdCapabilityInformation != null ) {
	    	sb.append( indent );
			sb.append( "CASD Capability Information (86): " );
			sb.append( casdCapabilityInformation );
			sb.append( nl );
	    }
	    if( acceptAssociatedExtraditionOperation != null ) {
	    	sb.append( indent );
			sb.append( "Accept Extradition of Associated Applets/Packages (87): " );
			sb.append( acceptAssociatedExtraditionOperation );
			sb.append( nl );
	    }
	    if( acceptAssociatedCounterOperation != null ) {
	    	sb.append( indent );
			sb.append( "Accept Counter of Associated Applets/Packages (F0): " );
			sb.append( acceptAssociatedCounterOperation );
			sb.append( nl );
	    }
	    if( acceptAssociatedMVNBlockSize != null ) {
	    	sb.append( indent );
			sb.append( "Accept MVN Block Size of Associated Applets/Packages (F2): " );
			sb.append( acceptAssociatedMVNBlockSize );
			sb.append( nl );
	    }

	    return sb.toString();
	}

	
	public Bytes getAcceptExtraditionOperation() {
	    return acceptExtraditionOperation;
	}

	public Bytes getAcceptAssociatedExtraditionOperation() {
	    return acceptAssociatedExtraditionOperation;
	}

	public Bytes getAcceptAssociatedCounterOperation() {
	    return acceptAssociatedCounterOperation;
	}

	public Bytes getAcceptAssociatedMVNBlockSize() {
	    return acceptAssociatedMVNBlockSize;
	}
	
	public Bytes getAcceptDeletionOperation() {
	    return acceptDeletionOperation;
	}

	public Bytes getCasdCapabilityInformation() {
	    return casdCapabilityInformation;
	}

	public boolean isLcsTransitionToPersonalized() {
	    return lcsTransitionToPersonalized;
	}

	/**
	 * The setters below accept null to remove a field; the extradition, deletion and associated
	 * extradition values may be at most 2 bytes, while CASD capability information must be exactly
	 * 2.
	 */
	public void setAcceptAssociatedExtraditionOperation( Bytes acceptAssociatedExtraditionOperation ) {
		if (acceptAssociatedExtraditionOperation != null && acceptAssociatedExtraditionOperation.getLength()>2) {
			throw new IllegalArgumentException( "accept extradition operation has wrong length" );	    	
	    }
	    this.acceptAssociatedExtraditionOperation = acceptAssociatedExtraditionOperation;
	}
	
	public void setAcceptAssociatedCounterOperation( Bytes acceptAssociatedCounterOperation ) {
	    // No length check is applied to the counter or MVN block size values.
	    this.acceptAssociatedCounterOperation = acceptAssociatedCounterOperation;
	}
	
	public void setAcceptAssociatedMVNBlockSize( Bytes acceptAssociatedMVNBlockSize ) {
	    this.acceptAssociatedMVNBlockSize = acceptAssociatedMVNBlockSize;
	}
	
	public void setAcceptExtraditionOperation( Bytes acceptExtraditionOperation ) {
	    if( acceptExtraditionOperation != null && acceptExtraditionOperation.getLength() > 2 ) {
	    	throw new IllegalArgumentException( "accept extradition operation has wrong length" );
	    }
	    this.acceptExtraditionOperation = acceptExtraditionOperation;
	}
	
	public void setAcceptDeletionOperation( Bytes acceptDeletionOperation ) {
	    if( acceptDeletionOperation != null && acceptDeletionOperation.getLength() > 2 ) {
	    	throw new IllegalArgumentException( "accept deletion operation has wrong length" );
	    }
	    this.acceptDeletionOperation = acceptDeletionOperation;
	}
	
	public void setLcsTransitionToPersonalized( boolean lcsTransitionToPersonalized ) {
	    this.lcsTransitionToPersonalized = lcsTransitionToPersonalized;
	}
	
	public void setCasdCapabilityInformation( Bytes casdCapabilityInformation ) {
	    if( casdCapabilityInformation != null && casdCapabilityInformation.getLength() != 2 ) {
	    	throw new IllegalArgumentException( "CASD capability information has wrong length" );
	    }
	    this.casdCapabilityInformation = casdCapabilityInformation;
	}
	
	/**
	 * Returns null rather than an empty array when no pairs are held.
	 */
	public Bytes[] getIdentifierAndOptionArray() {
	    if( identifierAndOptionList.size() <= 0 ) {
	    	return null;
	    }
	    return (Bytes[])identifierAndOptionList.toArray(new Bytes[identifierAndOptionList.size()]);
	}

	/**
	 * Concatenates the pairs in list order, so two entries give one 4-byte value; returns null
	 * when the list is empty.
	 */
	public Bytes getIdentifierAndOptionValues() {
	    Bytes b = null;
	    for( int i = 0; i < identifierAndOptionList.size(); ++i ) {
		if( i == 0 ) {
		    b = new Bytes();
		}
		b.append( ((Bytes)identifierAndOptionList.get( i )));
	    }
	    return b;
	}

	/**
	 * Clears first, then validates each entry while adding it, so a wrong-length entry throws
	 * after earlier entries are already stored; a null array just empties the list.
	 */
	public void setIdentifierAndOptionArray( Bytes[] identifierAndOptionArray ) {
	    identifierAndOptionList.clear();
	    if( identifierAndOptionArray != null ) {
		for( int i = 0; i < identifierAndOptionArray.length; ++i ) {
		    if( identifierAndOptionArray[i].getLength() != 2 ) {
			throw new IllegalArgumentException( "wrong length of SCP identifier and implementation option value" );
		    }
		    identifierAndOptionList.add( identifierAndOptionArray[i] );
		}
	    }
	}
	
	public void setIdentifierAndOptionValues( Bytes identifierAndOptionValues ) {
		    identifierAndOptionList.clear();
	    if( identifierAndOptionValues == null ) {
	    	return;
	    	
	    }
	    // The value must split into whole 2-byte pairs; null, handled above, empties the list.
	    if( identifierAndOptionValues.getLength() % 2 != 0 ) {
	    	throw new IllegalArgumentException( "wrong length of SCP identifier and implementation option value" );
	    }
	    // Steps two bytes at a time: a 6-byte value gives pairs at offsets 0, 2 and 4, stored as
	    // three entries.
	    for( int i = 0; i < identifierAndOptionValues.getLength() - 1; i += 2 ) {
	    	identifierAndOptionList.add( identifierAndOptionValues.getMid( i, 2 ) );
	    }
	}
}
