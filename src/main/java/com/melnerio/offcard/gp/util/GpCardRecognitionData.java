/*
 * Parses a card recognition data object (tag 73, optionally wrapped in a tag 66 object) into its
 * child data objects, reads the OID each one carries, and flags and decodes those under the Gp OID
 * arcs. Both constructors reduce their input to the tag 73 object and then call parse, which fills
 * every field once; the getters only return what parse stored. Children 06, 60, 63 and 64 are
 * required and throw IllegalArgumentException when absent, while 65 and 66 are optional. toString
 * walks the children in their encoded order and prints one CRLF-terminated line per child from the
 * parsed fields.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Oid;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.TlvIterator;

public class GpCardRecognitionData
{
	private static final Tag CdTag = new Tag( "66" );
	private static final Tag CrdTag = new Tag( "73" );
	private static final Tag OidTag = new Tag( "06" );
	private static final Tag ApplicationTag0 = new Tag( "60" );
	private static final Tag ApplicationTag3 = new Tag( "63" );
	private static final Tag ApplicationTag4 = new Tag( "64" );
	private static final Tag ApplicationTag5 = new Tag( "65" );
	/**
	 * Same tag value as CdTag; inside the tag 73 object it marks the card/chip details child,
	 * while the constructor treats it on the outer object as a wrapper.
	 */
	private static final Tag ApplicationTag6 = new Tag( "66" );

	public static final Oid GpOid = new Oid( "1 2 840 114283" );
	public static final Oid Gp1Oid = new Oid( "1 2 840 114283 1" );
	public static final Oid Gp2Oid = new Oid( "1 2 840 114283 2" );
	public static final Oid Gp3Oid = new Oid( "1 2 840 114283 3" );
	public static final Oid Gp4Oid = new Oid( "1 2 840 114283 4" );

	/**
	 * The tag 73 object that all parsing and output read from; in the Tlv constructor it is a
	 * clone rather than the caller's instance.
	 */
	private Tlv _cardRecognitionData;

	private Tlv _tagAllocationAuthority;
	private Tlv _cardManagementTypeVersion;
	private Tlv _cardIdentificationScheme;
	private Tlv _secureChannelProtocol;
	private Tlv _cardConfigurationDetails;
	private Tlv _cardChipDetails;
	
	private Oid _tagAllocationAuthorityOid;
	private Oid _cardManagementTypeVersionOid;
	private Oid _cardIdentificationSchemeOid;
	private Oid _secureChannelProtocolOid;
	private Oid _cardConfigurationDetailsOid;
	private Oid _cardChipDetailsOid;
	
	private boolean _gpTagAllocationAuthority;
	private boolean _gpCardManagementType;
	private boolean _gpCardIdentificationScheme;
	private boolean _gpSecureChannelProtocol;
	
	/**
	 * -1 means the component is absent or the OID is not under Gp2Oid; toString prints a component
	 * only if it and every earlier component are >= 0.
	 */
	private int _majorVersion = -1;
	private int _minorVersion = -1;
	private int _minorSubVersion = -1;
	
	/**
	 * -1 follows the same rule as the version fields, here for arcs after Gp4Oid.
	 */
	private int _secureChannelProtocolIdentifier = -1;
	private int _secureChannelProtocolImplementationOption = -1;

	public GpCardRecognitionData( Bytes data )
	{
		this._gpCardIdentificationScheme = false;
		this._gpSecureChannelProtocol = false;
		
		// No tag check here; parse rejects anything whose tag is not 73.
		this._cardRecognitionData = Tlv.create( data );
		
		parse();
	}

	public GpCardRecognitionData( Tlv data )
	{
		this._gpCardIdentificationScheme = false;
		this._gpSecureChannelProtocol = false;
		
		// A tag 66 input is unwrapped to its tag 73 child, and a missing child throws here before
		// parse runs; any other tag is passed to parse unchanged and checked there.
		if( CdTag.equals( data.getTag() ) )
		{
			Tlv cardRecognitionData = data.findChild( CrdTag, false );
			
			if( cardRecognitionData == null )
			{
				throw new IllegalArgumentException( "card recognition data tag not found" );
			}
			this._cardRecognitionData = (Tlv) cardRecognitionData.clone();
		}
		else
		{
			this._cardRecognitionData = (Tlv) data.clone();
		}
		parse();
	}

	public Tlv getTagAllocationAuthority()
	{
		return this._tagAllocationAuthority;
	}

	public Tlv getCardManagementTypeVersion()
	{
		return this._cardManagementTypeVersion;
	}

	public Tlv getCardIdentificationScheme()
	{
		return this._cardIdentificationScheme;
	}

	public Tlv getSecureChannelProtocol()
	{
		return this._secureChannelProtocol;
	}

	public Tlv getCardConfigurationDetails()
	{
		return this._cardConfigurationDetails;
	}

	public Tlv getCardChipDetails()
	{
		return this._cardChipDetails;
	}

	public Oid getTagAllocationAuthorityOid()
	{
		return this._tagAllocationAuthorityOid;
	}

	public Oid getCardManagementTypeVersionOid()
	{
		return this._cardManagementTypeVersionOid;
	}

	public Oid getCardIdentificationSchemeOid()
	{
		return this._cardIdentificationSchemeOid;
	}

	public Oid getSecureChannelProtocolOid()
	{
		return this._secureChannelProtocolOid;
	}

	public Oid getCardConfigurationDetailsOid()
	{
		return this._cardConfigurationDetailsOid;
	}

	public Oid getCardChipDetailsOid()
	{
		return this._cardChipDetailsOid;
	}
	
	public boolean isGpAuthority()
	{
		return this._gpTagAllocationAuthority;
	}

	public boolean isGpCardManagementType()
	{
		return this._gpCardManagementType;
	}
	
	public int getMajorVersion()
	{
		return this._majorVersion;
	}

	public int getMinorVersion()
	{
		return this._minorVersion;
	}

	public int getMinorSubVersion()
	{
		return this._minorSubVersion;
	}

	public boolean isGpCardIdentificationScheme()
	{
		return this._gpCardIdentificationScheme;
	}

	public boolean isGpSecureChannelProtocol()
	{
		return this._gpSecureChannelProtocol;
	}

	public int getSecureChannelProtocolIdentifier()
	{
		return _secureChannelProtocolIdentifier;
	}

	public int getSecureChannelProtocolImplementationOption()
	{
		return _secureChannelProtocolImplementationOption;
	}



	private void parse()
	{
		// Guards both constructors, so every later lookup runs on a tag 73 object.
		if( !CrdTag.equals( this._cardRecognitionData.getTag() ) )
		{
			throw new IllegalArgumentException( "illegal tag" );
		}
		
		this._tagAllocationAuthority = this._cardRecognitionData.findChild( OidTag, false );
		if( this._tagAllocationAuthority == null )
		{
			throw new IllegalArgumentException( "tag allocation authority OID missing" );
		}
		// Unlike the 60 and 64 children, the authority OID is the 06 child itself, so its value is
		// read directly.
		this._tagAllocationAuthorityOid = new Oid( this._tagAllocationAuthority );
		// Exact match only; an OID with extra arcs after Gp1Oid leaves the flag false and is
		// printed as a plain OID.
		if( Gp1Oid.equals( this._tagAllocationAuthorityOid ) )
		{
			this._gpTagAllocationAuthority = true;
		}

		this._cardManagementTypeVersion = this._cardRecognitionData.findChild( ApplicationTag0, false );
		if( this._cardManagementTypeVersion == null )
		{
			throw new IllegalArgumentException( "card management type and version missing" );
		}
		// The OID inside 60 is optional; without it the OID stays null, the flag stays false, the
		// versions stay -1, and toString prints the raw child as proprietary.
		Tlv oid = this._cardManagementTypeVersion.findChild( OidTag, false );
		if( oid != null )
		{
			this._cardManagementTypeVersionOid = new Oid( oid );
			if( this._cardManagementTypeVersionOid.startsWith( Gp2Oid ) )
			{
				this._gpCardManagementType = true;
				// Trailing arcs after the prefix are read in order as major, minor, sub-version;
				// e.g. "1 2 840 114283 2 2 1 1" has offset 5 and yields 2, 1, 1, while "1 2 840
				// 114283 2 2" yields major 2 and leaves the other two at -1.
				int offset = Gp2Oid.getValues().length;
				if( this._cardManagementTypeVersionOid.getValues().length > offset )
				{
					this._majorVersion = this._cardManagementTypeVersionOid.getValues()[offset++];
				}
				if( this._cardManagementTypeVersionOid.getValues().length > offset )
				{
					this._minorVersion = this._cardManagementTypeVersionOid.getValues()[offset++];
				}
				if( this._cardManagementTypeVersionOid.getValues().length > offset )
				{
					this._minorSubVersion = this._cardManagementTypeVersionOid.getValues()[offset++];
				}
			}
		}

		this._cardIdentificationScheme = this._cardRecognitionData.findChild( ApplicationTag3, false );
		if( this._cardIdentificationScheme == null )
		{
			throw new IllegalArgumentException( "card identification scheme missing" );
		}
		oid = this._cardIdentificationScheme.findChild( OidTag, false );
		if( oid != null )
		{
			this._cardIdentificationSchemeOid = new Oid( oid );
			// Exact match, like the authority check; no arcs are read from this OID.
			if( Gp3Oid.equals( this._cardIdentificationSchemeOid ) )
			{
				this._gpCardIdentificationScheme = true;
			}
		}

		this._secureChannelProtocol = this._cardRecognitionData.findChild( ApplicationTag4, false );
		if( this._secureChannelProtocol == null )
		{
			throw new IllegalArgumentException( "secure channel protocol missing" );
		}
		oid = this._secureChannelProtocol.findChild( OidTag, false );
		if( oid != null )
		{
			this._secureChannelProtocolOid = new Oid( oid );
			if( this._secureChannelProtocolOid.startsWith( Gp4Oid ) )
			{
				this._gpSecureChannelProtocol = true;
				// Same scheme as the version arcs: "1 2 840 114283 4 2 85" gives identifier 2 and
				// implementation option 85; a shorter OID leaves the missing values at -1.
				int offset = Gp4Oid.getValues().length;
				if( this._secureChannelProtocolOid.getValues().length > offset )
				{
					this._secureChannelProtocolIdentifier = this._secureChannelProtocolOid.getValues()[offset++];
				}
				if( this._secureChannelProtocolOid.getValues().length > offset )
				{
					this._secureChannelProtocolImplementationOption = this._secureChannelProtocolOid.getValues()[offset++];
				}
			}
		}

		// Optional child; when absent both it and its OID stay null, and toString has no child to
		// print for it.
		this._cardConfigurationDetails = this._cardRecognitionData.findChild( ApplicationTag5, false );
		if( this._cardConfigurationDetails != null )
		{
			this._cardConfigurationDetailsOid = Oid.create( this._cardConfigurationDetails.findChild( OidTag, false ) );
		}

		this._cardChipDetails = this._cardRecognitionData.findChild( ApplicationTag6, false );
		if( this._cardChipDetails != null )
		{
			this._cardChipDetailsOid = Oid.create( this._cardChipDetails.findChild( OidTag, false ) );
		}
	}

	/**
	 * Encodes only the tag 73 object, so a tag 66 wrapper given to the constructor is not part of
	 * the result.
	 */
	public Bytes toBytes()
	{
		return this._cardRecognitionData.toBytes();
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		TlvIterator iter = this._cardRecognitionData.iterator();
		// Lines follow the children's encoded order, not the order of the fields, and a child with
		// any other tag is printed as proprietary information.
		while( iter.hasNext( false ) )
		{
			Tlv child = iter.getNext( false );
			
			if( OidTag.equals( child.getTag() ) )
			{
				sb.append( "Tag allocation authority:     " );
				// Uses the fields parsed from the first 06 child rather than reading this child
				// again.
				if( this._gpTagAllocationAuthority )
				{
					sb.append( "GlobalPlatform 1" );
				}
				else
				{
					sb.append( this._tagAllocationAuthorityOid.toString() );
				}
			}
			else if( ApplicationTag0.equals( child.getTag() ) )
			{
				sb.append( "Card management type/version: " );
				if( this._gpCardManagementType )
				{
					sb.append( "GlobalPlatform 2 / " );
					// Each component is nested under the one before, so major 2, minor 1,
					// sub-version -1 prints "2.1", and a missing major prints nothing after the
					// prefix.
					if( this._majorVersion >= 0 )
					{
						sb.append(this._majorVersion);
						if( this._minorVersion >= 0 )
						{
							sb.append('.').append( this._minorVersion);
							if( this._minorSubVersion >= 0 )
							{
								sb.append('.').append( this._minorSubVersion);
							}
						}
					}
				}
				else if( this._cardManagementTypeVersionOid != null )
				{
					sb.append( this._cardManagementTypeVersionOid.toString() );
				}
				else
				{
					sb.append( "proprietary: " ).append( this._cardManagementTypeVersion.toString() );
				}
			}
			else if( ApplicationTag3.equals( child.getTag() ) )
			{
				sb.append( "Card identification scheme:   " );
				if( this._gpCardIdentificationScheme )
				{
					sb.append( "GlobalPlatform 3" );
				}
				else if( this._cardIdentificationSchemeOid != null )
				{
					sb.append( this._cardIdentificationSchemeOid.toString() );
				}
				else
				{
					sb.append( "proprietary: " ).append( this._cardIdentificationScheme.toString() );
				}
			}
			else if( ApplicationTag4.equals( child.getTag() ) )
			{
				sb.append( "Secure channel protocol:      " );
				if( this._gpSecureChannelProtocol )
				{
					sb.append( "GlobalPlatform 4" );
					if( this._secureChannelProtocolIdentifier >= 0 )
					{
						// The identifier is written through a one-byte Bytes value's toString; the
						// implementation option is shown only when an identifier exists.
						sb.append( " SCP" ).append( new Bytes( 1 ).assign( this._secureChannelProtocolIdentifier ).toString() );

						if( this._secureChannelProtocolImplementationOption >= 0 )
						{
							sb.append( " i=" ).append( new Bytes( 1 ).assign( this._secureChannelProtocolImplementationOption ).toString() );
						}
					}
				}
				else if( this._secureChannelProtocolOid != null )
				{
					sb.append( this._secureChannelProtocolOid.toString() );				
				}
				else
				{
					sb.append( "proprietary: " ).append( this._secureChannelProtocol.toString() );
				}
			}
			else if( ApplicationTag5.equals( child.getTag() ) )
			{
				sb.append( "Card configuration details:   " );
				// Falls back to the raw child only when no OID could be built from it.
				if( this._cardConfigurationDetailsOid != null )
				{
					sb.append( this._cardConfigurationDetailsOid.toString() );
				}
				else
				{
					sb.append( "proprietary: " ).append( this._cardConfigurationDetails.toString() );
				}
			}
			else if( ApplicationTag6.equals( child.getTag() ) )
			{
				sb.append( "Card/chip details:            " );
				if( this._cardChipDetailsOid != null )
				{
					sb.append( this._cardChipDetailsOid.toString() );
				}
				else
				{
					sb.append( "proprietary: " ).append( this._cardChipDetails.toString() );
				}
			}
			else
			{
				sb.append( "Proprietary information:      " ).append( child.toString() );
			}
			// CRLF ends every line, including the last.
			sb.append( "\r\n" );
		}
		
		return sb.toString();
	}
}
