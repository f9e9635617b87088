package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Oid;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.TlvIterator;

/**
 * The class <code>GpSecurityDomainManagementData</code> is used to process the management data of GlobalPlatform security
 * domains.
 * <p>
 * The object provides no methods to change the management data after it has been created.
 * </p>
 */
public class GpSecurityDomainManagementData {
    /**
     * The tag of the GlobalPlatform management data.
     */
    private static final Tag TemplateTag = new Tag("73");
    
    /**
     * The tag of an OID.
     */
    private static final Tag OidTag = new Tag("06");
    
    /**
     * The application tag of the card management type and version information.
     */
    private static final Tag ApplicationTag0 = new Tag("60");
    
    /**
     * The application tag of the card identification scheme information.
     */
    private static final Tag ApplicationTag3 = new Tag("63");
    
    /**
     * The application tag of the secure channel protocol information.
     */
    private static final Tag ApplicationTag4 = new Tag("64");
    
    /**
     * The application tag of the card configuration details information.
     */
    private static final Tag ApplicationTag5 = new Tag("65");
    
    /**
     * The application tag of the card/chip details information.
     */
    private static final Tag ApplicationTag6 = new Tag("66");
    
    /**
     * The root OID of GlobalPlatform.
     */
    public static final Oid GpOid = new Oid("1 2 840 114283"); 
    
    /**
     * The OID of the GlobalPlatform tag allocation authority.
     */
    public static final Oid Gp1Oid = new Oid("1 2 840 114283 1");
    
    /**
     * The OID prefix of the GlobalPlatform card management type and version.
     */
    public static final Oid Gp2Oid = new Oid("1 2 840 114283 2");
    
    /**
     * The OID of the GlobalPlatform card identification scheme.
     */
    public static final Oid Gp3Oid = new Oid("1 2 840 114283 3");
    
    /**
     * The OID prefix of the GlobalPlatform secure channel protocol.
     */
    public static final Oid Gp4Oid = new Oid("1 2 840 114283 4");
    
    /**
     * The complete management data.
     */
    private Tlv _managementData;
    
    /**
     * The object with the tag allocation authority information.
     */
    private Tlv _tagAllocationAuthority;
    
    /**
     * The object with the card management type and version information.
     */
    private Tlv _cardManagementTypeVersion;
    
    /**
     * The object with the card identification scheme information.
     */
    private Tlv _cardIdentificationScheme;
    
    /**
     * The object with the secure channel protocol information.
     */
    private Tlv _secureChannelProtocol;
    
    /**
     * The object with the card configuration details.
     */
    private Tlv _cardConfigurationDetails;
    
    /**
     * The object with the card/chip details.
     */
    private Tlv _cardChipDetails;
    
    /**
     * The OID of <code>_tagAllocationAuthority</code>, if available, or <code>null</code> otherwise.
     */
    private Oid _tagAllocationAuthorityOid;
    
    /**
     * The OID of <code>_cardManagementTypeVersion</code>, if available, or <code>null</code> otherwise.
     */
    private Oid _cardManagementTypeVersionOid;
    
    /**
     * The OID of <code>_cardIdentificationScheme</code>, if available, or <code>null</code> otherwise.
     */
    private Oid _cardIdentificationSchemeOid;
    
    /**
     * The OID of <code>_secureChannelProtocol</code>, if available, or <code>null</code> otherwise.
     */
    private Oid _secureChannelProtocolOid;
    
    /**
     * The OID of <code>_cardConfigurationDetails</code>, if available, or <code>null</code> otherwise.
     */
    private Oid _cardConfigurationDetailsOid;
    
    /**
     * The OID of <code>_cardChipDetails</code>, if available, or <code>null</code> otherwise.
     */
    private Oid _cardChipDetailsOid;
    
    /**
     * <code>true</code> if the GlobalPlatform 1 tag allocation authority is used, or <code>false</code> otherwise.
     */
    private boolean _gpTagAllocationAuthority;
    
    /**
     * <code>true</code> if the GlobalPlatform 2 card management type is used, or <code>false</code> otherwise.
     */
    private boolean _gpCardManagementType;
    
    /**
     * The major version number, or -1 if not available.
     */
    private int _majorVersion = -1;
    
    /**
     * The minor version number, or -1 if not available.
     */
    private int _minorVersion = -1;
    
    /**
     * The minor sub-version number, or -1 if not available.
     */
    private int _minorSubVersion = -1;
    
    /**
     * <code>true</code> if the GlobalPlatform 3 card identification scheme is supported, or <code>false</code> otherwise.
     */
    private boolean _gpCardIdentificationScheme = false;
    
    /**
     * <code>true</code> if the GlobalPlatform 4 secure channel protocol is supported, or <code>false</code> otherwise.
     */
    private boolean _gpSecureChannelProtocol = false;
    
    /**
     * The secure channel protocol identifier, or -1 if not available.
     */
    private int _secureChannelProtocolIdentifier = -1;
    
    /**
     * The secure channel protocol implementation option, or -1 if not available.
     */
    private int _secureChannelProtocolImplementationOption = -1;
    
    /**
     * Creates an object with the given management data and fills all member variables accordingly.
     * 
     * @param data  A byte string that represents a BER-TLV object with the management data.
     * 
     * @throws IllegalArgumentException  Thrown if <code>data</code> has illegal format or contains incorrect or incomplete information.
     */
    public GpSecurityDomainManagementData( Bytes data ) {
        // Format errors in the byte string surface from Tlv.create before parse runs. A wrong
        // outer tag is only detected afterwards, in parse.
        _managementData = Tlv.create( data );
        parse();
    }
    
    /**
     * Creates an object with the given management data and fills all member variables accordingly.
     * 
     * @param data  The management data.
     * 
     * @throws IllegalArgumentException  Thrown if <code>data</code> contains incorrect or incomplete information.
     */
    public GpSecurityDomainManagementData( Tlv data ) {
        // The caller's object is cloned so that the parsed fields and toBytes work on this
        // object's own copy rather than on the caller's instance.
        _managementData = (Tlv)data.clone();
        parse();
    }
    
    /**
     * Returns the tag allocation authority information.
     * 
     * @return  The tag allocation authority information if available, or <code>null</code> otherwise.
     */
    public Tlv getTagAllocationAuthority() {
        return _tagAllocationAuthority;
    }
    
    /**
     * Returns the card management type and version information.
     * 
     * @return  The card management type and version information if available, or <code>null</code> otherwise.
     */
    public Tlv getCardManagementTypeVersion() {
        return _cardManagementTypeVersion;
    }
    
    /**
     * Returns the card identification scheme information.
     * 
     * @return  The card identification scheme information if available, or <code>null</code> otherwise.
     */
    public Tlv getCardIdentificationScheme() {
        return _cardIdentificationScheme;
    }
    
    /**
     * Returns the secure channel protocol information.
     * 
     * @return  The secure channel protocol information if available, or <code>null</code> otherwise.
     */
    public Tlv getSecureChannelProtocol() {
        return _secureChannelProtocol;
    }
    
    /**
     * Returns the card configuration details.
     * 
     * @return  The card configuration details if available, or <code>null</code> otherwise.
     */
    public Tlv getCardConfigurationDetails() {
        return _cardConfigurationDetails;
    }
    
    /**
     * Returns the card/chip details.
     * 
     * @return  The card/chip details if available, or <code>null</code> otherwise.
     */
    public Tlv getCardChipDetails() {
        return _cardChipDetails;
    }
    
    /**
     * Returns the OID for the tag allocation authority.
     * 
     * @return  The OID for the tag allocation authority if available, or <code>null</code> otherwise.
     */
    public Oid getTagAllocationAuthorityOid() {
        return _tagAllocationAuthorityOid;
    }
    
    /**
     * Returns the OID for the card management type and version information.
     * 
     * @return  The OID for the card management type and version information if available, or <code>null</code> otherwise.
     */
    public Oid getCardManagementTypeVersionOid() {
        return _cardManagementTypeVersionOid;
    }
    
    /**
     * Returns the OID for the card identification scheme information.
     * 
     * @return  The OID for the card identification scheme information if available, or <code>null</code> otherwise.
     */
    public Oid getCardIdentificationSchemeOid() {
        return _cardIdentificationSchemeOid;
    }
    
    /**
     * Returns the OID for the secure channel protocol information.
     * 
     * @return  The OID for the secure channel protocol information if available, or <code>null</code> otherwise.
     */
    public Oid getSecureChannelProtocolOid() {
        return _secureChannelProtocolOid;
    }
    
    /**
     * Returns the OID for the card configuration details.
     * 
     * @return  The OID for the card configuration details if available, or <code>null</code> otherwise.
     */
    public Oid getCardConfigurationDetailsOid() {
        return _cardConfigurationDetailsOid;
    }
    
    /**
     * Returns the OID for the card/chip details.
     * 
     * @return  The OID for the card/chip details if available, or <code>null</code> otherwise.
     */
    public Oid getCardChipDetailsOid() {
        return _cardChipDetailsOid;
    }
    
    /**
     * Checks if the tag allocation authority information indicates a GlobalPlatform 1 security domain.
     * 
     * @return  <code>true</code> if the information indicates a GlobalPlatform 1 security domain, or <code>false</code> otherwise.
     */
    public boolean isGpAuthority() {
        return _gpTagAllocationAuthority;
    }
    
    /**
     * Checks if the card management type and version information indicates a GlobalPlatform 2 security domain.
     * 
     * @return  <code>true</code> if the information indicates a GlobalPlatform 2 security domain, or <code>false</code> otherwise.
     */
    public boolean isGpCardManagementType() {
        return _gpCardManagementType;
    }
    
    /**
     * Returns the major version number of the card management type and version information.
     * 
     * @return  The major version number of the card management type and version information if available, or -1 otherwise.
     */
    public int getMajorVersion() {
        return _majorVersion;
    }
    
    /**
     * Returns the minor version number of the card management type and version information.
     * 
     * @return  The minor version number of the card management type and version information if available, or -1 otherwise.
     */
    public int getMinorVersion() {
        return _minorVersion;
    }
    
    /**
     * Returns the minor sub-version number of the card management type and version information.
     * 
     * @return  The minor sub-version number of the card management type and version information if available, or -1 otherwise.
     */
    public int getMinorSubVersion() {
        return _minorSubVersion;
    }
 
    /**
     * Checks if the card identification scheme information indicates that the GlobalPlatform 3 standard is used.
     * 
     * @return  <code>true</code> if the information indicates that the GlobalPlatform 3 standard is used,
     *          or <code>false</code> otherwise.
     */
    public boolean isGpCardIdentificationScheme() {
        return _gpCardIdentificationScheme;
    }
        
    /**
     * Checks if the secure channel protocol information indicates that the GlobalPlatform 4 standard is used.
     * 
     * @return  <code>true</code> if the information indicates that the GlobalPlatform 4 standard is used, or <code>false</code> otherwise.
     */
    public boolean isGpSecureChannelProtocol() {
        return _gpSecureChannelProtocol;
    }
    
    /**
     * Returns the secure channel protocol identifier.
     * 
     * @return  The secure channel protocol identifier if available, or -1 otherwise.
     */
    public int getSecureChannelProtocolIdentifier() {
        return _secureChannelProtocolIdentifier;
    }
    
    /**
     * Returns the secure channel protocol implementation option.
     * 
     * @return  The secure channel protocol implementation option if available, or -1 otherwise.
     */
    public int getSecureChannelProtocolImplementationOption() {
        return _secureChannelProtocolImplementationOption;
    }
    
    /**
     * Processes the management data and fills all member variables accordingly.
     * 
     * @throws IllegalArgumentException  Thrown if the management data has illegal format or contains incorrect or incomplete information.
     */
    private void parse() {
        // Check the template tag
        if (!TemplateTag.equals(_managementData.getTag()))
            throw new IllegalArgumentException( "illegal tag" );
            
        // Tag allocation authority
        _tagAllocationAuthority = _managementData.findChild( OidTag, false );
        // The OID child is the only mandatory element of the template, and its absence makes
        // construction fail. A non-GlobalPlatform OID is accepted; only _gpTagAllocationAuthority
        // stays false.
        if (null == _tagAllocationAuthority)
            throw new IllegalArgumentException( "tag allocation authority OID missing" );
            
        // Check for the tag allocation authority OID
        // 1 2 840 114283 1
        _tagAllocationAuthorityOid = new Oid( _tagAllocationAuthority );
        
        // This needs an exact match, so an OID with extra components after this one does not count
        // as GlobalPlatform 1.
        if (Gp1Oid.equals( _tagAllocationAuthorityOid ))
            _gpTagAllocationAuthority = true;
            
        // Card management type and version
        _cardManagementTypeVersion = _managementData.findChild( ApplicationTag0, false );
        if (null != _cardManagementTypeVersion) {
            Tlv oid = _cardManagementTypeVersion.findChild( OidTag, false );
            // A template without an OID child is kept, but its OID stays null, and toString then
            // prints it as proprietary content.
            if (null != oid) {
                // Check for the card management type version OID
                // 1 2 840 114283 2 <major> [<minor> [<minorsub>]]
                _cardManagementTypeVersionOid = new Oid( oid );
                
                // A prefix match is used here, unlike the exact match for the tag allocation
                // authority, because the version numbers are appended to the prefix. An OID that
                // equals the prefix exactly still sets the flag but leaves all three version
                // fields at -1.
                if (_cardManagementTypeVersionOid.startsWith( Gp2Oid )) {
                    _gpCardManagementType = true;
                    
                    // The version components start right after the prefix. For "1 2 840 114283 2 2
                    // 1 1" the prefix has 5 values, so major = values[5] = 2, minor = values[6] =
                    // 1 and minor sub-version = values[7] = 1. Any components after the third are
                    // ignored.
                    int offset = Gp2Oid.getValues().length;
                    // Each step reads one component only if the OID is long enough, so a shorter
                    // OID leaves the later fields at -1. A minor version can never be set without
                    // a major version, and toString relies on that nesting.
                    if (_cardManagementTypeVersionOid.getValues().length > offset)
                        _majorVersion = _cardManagementTypeVersionOid.getValues()[ offset++ ];
                    if (_cardManagementTypeVersionOid.getValues().length > offset)
                        _minorVersion = _cardManagementTypeVersionOid.getValues()[ offset++ ];
                    if (_cardManagementTypeVersionOid.getValues().length > offset)
                        _minorSubVersion = _cardManagementTypeVersionOid.getValues()[ offset++ ];
                }
            }
        }
        
        // Card identification scheme
        _cardIdentificationScheme = _managementData.findChild( ApplicationTag3, false );
        if (null != _cardIdentificationScheme) {
            Tlv oid = _cardIdentificationScheme.findChild( OidTag, false );
            if (null != oid) {
                // Check for the card identification scheme OID
                // 1 2 840 114283 3
                _cardIdentificationSchemeOid = new Oid( oid );
                
                // This needs an exact match as well; the card identification scheme OID carries no
                // trailing components.
                if (Gp3Oid.equals( _cardIdentificationSchemeOid )) {
                    _gpCardIdentificationScheme = true;
                }
            }
        }
        
        // Secure channel protocol
        _secureChannelProtocol = _managementData.findChild( ApplicationTag4, false );
        if (null != _secureChannelProtocol) {
            Tlv oid = _secureChannelProtocol.findChild( OidTag, false );
            if (null != oid) {
                // Check for the secure channel protocol OID
                // 1 2 840 114283 4 <scp> [<i>]
                _secureChannelProtocolOid = new Oid( oid );
                
                // A prefix match is used because the protocol identifier and option follow the
                // prefix. An OID outside this prefix is still stored in _secureChannelProtocolOid,
                // and toString prints it as is.
                if (_secureChannelProtocolOid.startsWith( Gp4Oid )) {
                    _gpSecureChannelProtocol = true;
                    
                    // This follows the same scheme as the version numbers. For "1 2 840 114283 4 2
                    // 85" the offset is 5, so the identifier is 2 and the implementation option is
                    // 85. Without a sixth value both stay -1.
                    int offset = Gp4Oid.getValues().length;
                    if (_secureChannelProtocolOid.getValues().length > offset)
                        _secureChannelProtocolIdentifier = _secureChannelProtocolOid.getValues()[ offset++ ];
                    if (_secureChannelProtocolOid.getValues().length > offset)
                        _secureChannelProtocolImplementationOption = _secureChannelProtocolOid.getValues()[ offset++ ];
                }
            }
        }
        
        // Card configuration details
        _cardConfigurationDetails = _managementData.findChild( ApplicationTag5, false );
        if (null != _cardConfigurationDetails) {
            // Check for the card configuration details OID
            _cardConfigurationDetailsOid = Oid.create( _cardConfigurationDetails.findChild( OidTag, false ) );
        }
        
        // Card/chip details
        _cardChipDetails = _managementData.findChild( ApplicationTag6, false );
        if (null != _cardChipDetails) {
            // Check for the card/chip details OID
            _cardChipDetailsOid = Oid.create( _cardChipDetails.findChild( OidTag, false ) );
        }
    }
    
    /**
     * Returns the GlobalPlatform security domain management data as a byte string.
     * 
     * @return  A byte string that represents a BER-TLV object with the complete security domain management data.
     */
    public Bytes toBytes() {
        // This returns the complete stored template, including children that parse does not
        // interpret.
        return _managementData.toBytes();
    }
    
    /**
     * Converts the GlobalPlatform security domain management data into a human readable text.
     * 
     * @return  The GlobalPlatform security domain management data as a text.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        TlvIterator iter = _managementData.iterator();
        // The children are printed in their encoded order, not in a fixed order. A tag that occurs
        // more than once is printed once per occurrence, each time with the values parse stored
        // for that tag.
        while (iter.hasNext( false )) {
            Tlv child = iter.getNext( false );
            
            // Every OID child at this level is printed from the tag allocation authority fields,
            // whatever its own value is.
            if (OidTag.equals( child.getTag() )) {
                // Tag allocation authority OID
                sb.append( "Tag allocation authority:     " );
                
                if (_gpTagAllocationAuthority){
                    sb.append( "GlobalPlatform 1" );
                } else
                    sb.append( _tagAllocationAuthorityOid.toString() );
                    
                // Every line ends with CR LF, whatever the platform's line separator is.
                sb.append( "\r\n" );
            } else if (ApplicationTag0.equals( child.getTag() )) {
                // Card management type and version
                sb.append( "Card management type/version: " );
                
                if (_gpCardManagementType) {
                    sb.append( "GlobalPlatform 2 / " );
                    
                    // The version numbers are printed only as far as they were present, for
                    // example "2", "2.1" or "2.1.1". A missing level suppresses all deeper ones.
                    if (_majorVersion >= 0) {
                        sb.append( _majorVersion );
                        
                        if (_minorVersion >= 0) {
                            sb.append( '.' ).append( _minorVersion );
                            
                            if (_minorSubVersion >= 0) {
                                sb.append( '.' ).append( _minorSubVersion );
                            }
                        }
                    }
                }
                else if (null != _cardManagementTypeVersionOid)
                    sb.append( _cardManagementTypeVersionOid.toString() );
                else
                    sb.append( "proprietary: " ).append( _cardManagementTypeVersion.toString() );
                
                sb.append( "\r\n" );
            } else if (ApplicationTag3.equals( child.getTag() )) {
                // Card identification scheme
                sb.append( "Card identification scheme:   " );
                
                if (_gpCardIdentificationScheme)
                    sb.append( "GlobalPlatform 3" );
                else if (null != _cardIdentificationSchemeOid)
                    sb.append( _cardIdentificationSchemeOid.toString() );
                else
                    sb.append( "proprietary: " ).append( _cardIdentificationScheme.toString() );
                
                sb.append( "\r\n" );
            } else if (ApplicationTag4.equals( child.getTag() )) {
                // Secure channel protocol
                sb.append( "Secure channel protocol:      " );
                
                if (_gpSecureChannelProtocol) {
                    sb.append( "GlobalPlatform 4" );
                    
                    if (_secureChannelProtocolIdentifier >= 0) {
                        // The identifier and the option are rendered through a one-byte Bytes
                        // object rather than as decimal numbers. The option is printed only when
                        // an identifier is present.
                        sb.append( " SCP" ).append( new Bytes( 1 ).assign( _secureChannelProtocolIdentifier ).toString() );
                        
                        if (_secureChannelProtocolImplementationOption >= 0)
                            sb.append( " i=" ).append( new Bytes( 1 ).assign( _secureChannelProtocolImplementationOption ).toString() );
                    }
                } else if (null != _secureChannelProtocolOid)
                    sb.append( _secureChannelProtocolOid.toString() );
                else
                    sb.append( "proprietary: " ).append( _secureChannelProtocol.toString() );
                
                sb.append( "\r\n" );
            } else if (ApplicationTag5.equals( child.getTag() )) {
                // Card configuration details
                sb.append( "Card configuration details:   " );
                if (null != _cardConfigurationDetailsOid)
                    sb.append( _cardConfigurationDetailsOid.toString() );
                else
                    sb.append( "proprietary: " ).append( _cardConfigurationDetails.toString() );
                
                sb.append( "\r\n" );
            } else if (ApplicationTag6.equals( child.getTag() )) {
                // Card/chip details
                sb.append( "Card/chip details:            " );
                if (null != _cardChipDetailsOid)
                    sb.append( _cardChipDetailsOid.toString() );
                else
                    sb.append( "proprietary: " ).append( _cardChipDetails.toString() );
                
                sb.append( "\r\n" );
            } else
                sb.append( "Proprietary information:      " ).append( child.toString() ).append( "\r\n" );
        }
        
        return sb.toString();
    }
}
