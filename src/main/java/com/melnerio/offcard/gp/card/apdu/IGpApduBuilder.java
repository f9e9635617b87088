package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.IGpKeySet;
import com.melnerio.offcard.gp.util.DataGrouping;
import com.melnerio.offcard.gp.util.GpSecurityDomainManagementData;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;

import java.util.Map;

/**
 * Builds command APDUs for GlobalPlatform card content management. The nested classes hold the
 * header byte values the builders use. Methods returning arrays produce sequences that have to be
 * sent in the returned order, because later commands continue a chain or key update started by
 * earlier ones.
 */
public interface IGpApduBuilder
{
	// command APDU definitions
	
	/**
	 * Cla
	 * 
	 * Class byte definitions
	 */
	abstract class Cla
	{
		/**
		 * Base class byte for GlobalPlatform commands. Both values have the high bit set, which
		 * ISO 7816-4 reserves for proprietary classes.
		 */
		public static final int Gp = 0x80;
		/**
		 * Kept apart from Gp so commands that need this class byte don't reuse 0x80 by mistake.
		 */
		public static final int Proprietary = 0x90;
	}
	
	/**
	 * Ins
	 * 
	 * Instruction byte definitions
	 */
	abstract class Ins
	{
		/**
		 * Instruction bytes, placed in the INS position of the command header. Each value must
		 * stay unique, since the card selects the command by this byte alone.
		 */
		public static final int Delete = 0xE4;
		public static final int ExternalAuthenticate = 0x82;
		public static final int GetData = 0xCA;
		public static final int GetFreeSpace = 0x38;
		public static final int GetStatus = 0xF2;
		public static final int InitializeUpdate = 0x50;
		public static final int Install = 0xE6;
		public static final int Load = 0xE8;
		public static final int PinChangeUnblock = 0x24;
		public static final int PutData = 0xDA;
		public static final int PutKey = 0xD8;
		public static final int SetStatus = 0xF0;
		public static final int StoreData = 0xE2;
	}
	
	/**
	 * GetStatus
	 * 
	 * GET STATUS definitions
	 */
	abstract class GetStatus
	{
		/**
		 * Subset
		 * 
		 * Subset of GET STATUS command
		 */
		public abstract static class Subset
		{
			/**
			 * Subset selectors for GET STATUS. Each value is a single distinct bit, so no two
			 * subsets share a bit pattern.
			 */
			public static final int IssuerSecurityDomain	= 0x80;
			public static final int Applets					= 0x40;
			public static final int Packages				= 0x20;
			public static final int PackagesAppletClasses	= 0x10;
		}
		
		/**
		 * Chaining
		 * 
		 * 1st or next GET STATUS command in a chain of APDUs
		 */
		public abstract static class Chaining
		{
			/**
			 * Chaining selectors for GET STATUS. FirstAll must start a listing; Next only
			 * continues a listing the card has already begun returning.
			 */
			public static final int FirstAll	= 0x00;
			/**
			 * Only the lowest bit is used here. This leaves room for the Format values in the same
			 * parameter byte.
			 */
			public static final int Next		= 0x01;
		}
		
		/**
		 * Format
		 *
		 * GET STATUS phase 2 response format
		 */
		public abstract static class Format
		{
			/**
			 * Response format selectors. They use the bit above the chaining bit, so both can be
			 * ORed into one byte, e.g. RegistryData | Next gives 0x03.
			 */
			public static final int InformationData = 0x00;
			public static final int RegistryData	= 0x02;
		}
	}

	/**
	 * getSecurityDomainManagementData
	 *
	 * Returns the set management data of the ISD
	 * 
	 * @return The management data.
	 */
	abstract GpSecurityDomainManagementData getSecurityDomainManagementData();

	/**
	 * setSecurityDomainManagementData
	 *
	 * Sets the set management data of the ISD
	 * 
	 * @param mgmtData The management data
	 */
	abstract void setSecurityDomainManagementData(GpSecurityDomainManagementData mgmtData);

	/**
	 * getInitializeUpdateApdu
	 *
	 * Creates an INITIALIZE UPDATE command APDU
	 * 
	 * @param keyVersionNumber The key version number of the secure channel key set to apply
	 * @param keyIndex The index of the secure channel key within the key set
	 * @param hostChallenge The optional host challenge, random data supplied by the HOST
	 * 
	 * @return The APDU
	 */
	abstract CommandApdu getInitializeUpdateApdu(int keyVersionNumber, int keyIndex, Bytes hostChallenge);
	
	/**
	 * getExternalAuthenticateApdu
	 * 
	 * Creates an EXTERNAL AUTHENTICATE command APDU
	 * 
	 * @param securityLevel The requested security level
	 * @param cardCryptogram The cryptogram to be sent to the Card
	 * 
	 * @return The APDU
	 */
	abstract CommandApdu getExternalAuthenticateApdu(GpSecureChannel.SecurityLevel securityLevel, Bytes cardCryptogram);
	
	/**
	 * getGetStatusApdu
	 * 
	 * Creates a GET STATUS command APDU
	 * 
	 * The command APDU may be a single command APDU or the first APDU of an APDU chain.
	 * 
	 * @param subset Subset identifier [optional parameter]
	 * @param registryFormat Registry data format to use in phase 2 [optional parameter]
	 * @param searchCriteria Search criteria BER-TLV data [optional parameter]
	 * 
	 * @return The APDU
	 */
	abstract CommandApdu getGetStatusApdu(int subset, int registryFormat, Bytes searchCriteria);
	
	/**
	 * getGetStatusResponseIterator
	 * 
	 * Iterator used for parsing response data
	 * 
	 * @return The iterator instance
	 */
	abstract IGetStatusResponseIterator getGetStatusResponseIterator();
	
	/**
	 * getPutKeyApdus
	 * 
	 * Creates a sequence of PUT KEY command APDUs
	 * 
	 * The command APDUs must be sent in sequence in order to update the key
	 * 
	 * @param oldKeyVersionNumber Key version number of the key to be replaced, 0 for new keys
	 * @param newKeySet The new key set
	 * 
	 * @return The APDU(s)
	 */
	abstract CommandApdu[] getPutKeyApdus(int oldKeyVersionNumber, IGpKeySet newKeySet);
	
	/**
	 * getPutKeyApduOneChain
	 * 
	 * Creates a PUT KEY command APDU sending all key data in a single chain.
	 * @param oldKeyVersionNumber
	 * @param newKeySet
	 * @return 
	 */	
	abstract CommandApdu getPutKeyApduOneChain(int oldKeyVersionNumber, IGpKeySet newKeySet);
	
	/**
	 * Undocumented query. Implementations decide what it reports, so check the implementing class
	 * before relying on it for PUT KEY sequencing.
	 */
	abstract boolean isMultipleKey();
	
	/**
	 * getPutKeyApdu
	 * 
	 * Creates a PUT KEY command APDU which updates a key set with the supplied one
	 * @param chaining Flag to indicate if intermediate keys should be chained
	 * @param oldKeyVersionNumber The version of the key set being replaced
	 * @param keySet The key set
	 * @return 
	 */
	abstract CommandApdu getPutKeyApdu(boolean chaining, int oldKeyVersionNumber, IGpKeySet keySet);

	
	/**
	 * getPinChangeApdu
	 * 
	 * Creates a PIN CHANGE/UNBLOCK command APDU
	 * 
	 * @param pinData PIN data according to the key information 'pin' data type definition
	 * @param pinEncipherKey Encipher key information of key within GP loaded key set
	 * @return The APDU
	 */
	abstract CommandApdu getPinChangeApdu(Bytes pinData, int pinEncipherKey);
	
	/**
	 * getPinUnblockApdu
	 * @return 
	 */
	abstract CommandApdu getPinUnblockApdu();
	
	/**
	 * getSelectApdu
	 * 
	 * Creates a SELECT command APDU in search mode
	 * 
	 * @param selector Selector
	 * @param next Indicates if this is the first search (false) or a subsequent search (true)
	 * 
	 * @return The APDU 
	 */
	abstract CommandApdu getSelectApdu(Bytes selector, boolean next);
	
	/**
	 * getStoreDataApdus
	 * 
	 * Creates one or multiple STORE DATA command APDU
	 * 
	 * If the data exceeds what fits into a single APDU, multiple APDUs will be generated using command chaining.
	 * 						  
	 * @param data The data
	 * 
	 * @return A list of APDUs
	 */
	abstract CommandApdu[] getStoreDataApdus(Bytes data);
	
	/**
	 * getStoreDataApdus
	 * 
	 * Creates STORE DATA command APDUs for a TLV data object
	 * 
	 * @param data The TLV data object
	 * 
	 * @return A list of APDUs
	 */
	abstract CommandApdu[] getStoreDataApdus(Tlv data);
	
	/**
	 * getStoreDataApdus
	 * 
	 * Creates STORE DATA command APDUs for a list of TLV data objects
	 * 
	 * @param data The TLV data objects
	 * 
	 * @return A list of APDUs
	 */
	abstract CommandApdu[] getStoreDataApdus(Tlv[] data);
	
	/**
	 * getLoadApdus
	 * 
	 * Creates command APDUs enclosing load file literal data in Bytes
	 * 
	 * @param loadfile
	 * @return 
	 */
	abstract CommandApdu[] getLoadApdus(Bytes loadfile);
	
	/**
	 * getStoreDataApdu
	 * 
	 * Creates a STORE DATA command APDU
	 * 
	 * The command APDU may be a single command APDU or a part of an APDU chain.
	 * 
	 * @param pp Parameter byte with P1=0
	 * @param blocknum Block number within store data chain
	 * @param data The block data. 
	 * 
	 * @return The APDU
	 */
	abstract CommandApdu getStoreDataApdu(int pp, int blocknum, Bytes data);
	
	/**
	 * getStoreDataApdu
	 * 
	 * Creates a STORE DATA command APDU with an expected return value with specified length
	 * @param pp
	 * @param blocknum
	 * @param data
	 * @param expectLength
	 * @return 
	 */
	abstract CommandApdu getStoreDataApdu(int pp, int blocknum, Bytes data, int expectLength);
	
	/**
	 * getStoreDataApdus
	 * 
	 * Creates one or multiple STORE DATA command APDU
	 * 
	 * If the data exceeds what fits into a single APDU, multiple APDUs will be generated using command chaining.
	 * 						  
	 * @param pp Parameter byte with P1=0
	 * @param data The data
	 * @param le
	 * @return 
	 */
	abstract CommandApdu[] getStoreDataApdus(int pp, Bytes data, int le);
	
	/**
	 * getStoreDataApdus
	 * Generic method for grouping data objects into chained APDU blocks with 
	 * given properties.
	 * @param data
	 * @param chaining
	 * @return 
	 */
	abstract CommandApdu[] getStoreDataApdus(DataGrouping[] data, boolean chaining);
	
		
	/**
	 * getMaxDataLength
	 * 
	 * Returns the maximum data length that is supported for each command APDU.
	 * 
	 * @return The maximum data length, in bytes.
	 */
	abstract int getMaxDataLength();

	/**
	 * getPlainMaxDataLength
	 * 
	 * Returns the maximum data length that is supported for sending commands without secure messaging.
	 * 
	 * @return The maximum data length, in bytes.
	 */
	abstract int getPlainMaxDataLength();
	
	/**
	 * setGetStatusResponseIterator
	 * 
	 * Sets the iterator used for parsing GET STATUS response data
	 * 
	 * @param iterator The iterator
	 */
	abstract void setGetStatusResponseIterator(IGetStatusResponseIterator iterator);
	
	/**
	 * getSetStatusApdu
	 * 
	 * Creates a SET STATUS command APDU
	 * 
	 * @param lifeCycleState The life cycle state to set
	 * @param applet The applet AID [optional parameter]
	 * 
	 * @return The APDU
	 */
	abstract CommandApdu getSetStatusApdu(IGpLifeCycleState lifeCycleState, Bytes applet);
	
	/**
	 * getInstallForLoadApdu
	 * 
	 * Creates an INSTALL [for load] command APDU
	 * 
	 * @param parameters Data required for the command
	 * 
	 * <table>
	 *  <tr>
	 * 		<td>Field</td>
	 * 		<td>Required</td>
	 * 		<td>Type</td>
	 * 		<td>Description</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>load_file_aid</td>
	 * 		<td>+</td>
	 * 		<td>Bytes</td>
	 * 		<td>The AID of the load file package</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>security_domain_aid</td>
	 * 		<td>+</td>
	 * 		<td>Bytes</td>
	 * 		<td>The AID of the security domain</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>installation_parameters</td>
	 * 		<td>(+)</td>
	 * 		<td>Bytes</td>
	 * 		<td>GP Security Domain Management Data</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>token</td>
	 * 		<td>(+)</td>
	 * 		<td>Bytes</td>
	 * 		<td>The token from the receipt <br/>[only if security_domain_aid is specified]</td>
	 * 	</tr>
	 * </table>
	 * 
	 * @return The APDU
	 */
	abstract CommandApdu getInstallForLoadApdu(Map parameters);
	
	/**
	 * getInstallForLoadApdu
	 * 
	 * Creates an INSTALL [for load] command APDU
	 * 
	 * @param parameters
	 * @param blockLoad
	 * 
	 * @return The APDU
	 */
	abstract CommandApdu[] getInstallForLoadApdu(Map parameters, boolean blockLoad);
	
	/**
	 * getInstallForInstallApdu
	 * 
	 * Creates an INSTALL [for install] command APDU
	 * 
	 * @param parameters Data required for the command
	 * 
	 * <table>
	 *  <tr>
	 * 		<td>Field</td>
	 * 		<td>Required</td>
	 * 		<td>Type</td>
	 * 		<td>Description</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>load_file_aid</td>
	 * 		<td rowspan="2">+</td>
	 * 		<td>Bytes</td>
	 * 		<td>The AID of the load file package (applet module)</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>module_aid</td>
	 * 		<td>Bytes</td>
	 * 		<td>The AID of the applet module to instantiate</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>instance_aid</td>
	 * 		<td>+</td>
	 * 		<td>Bytes</td>
	 * 		<td>The AID of the applet instance</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>priviledges</td>
	 * 		<td>(+)</td>
	 * 		<td>Bytes</td>
	 * 		<td>GP Card Privileges</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>install_parameter</td>
	 * 		<td>(+)</td>
	 * 		<td>Bytes</td>
	 * 		<td>Installation data</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>install_token</td>
	 * 		<td>(+)</td>
	 * 		<td>Bytes</td>
	 * 		<td>The token from the receipt</td>
	 * 	</tr>
	 * </table>
	 * 
	 * @param makeSelectable Controls if the applet shall be made selectable
	 * 
	 * @return The APDU
	 */
	abstract CommandApdu getInstallForInstallApdu(Map parameters, boolean makeSelectable);
	
	/**
	 * Array-returning overload of getInstallForInstallApdu with an added chaining flag. Callers
	 * receive all resulting APDUs and must send them in order.
	 */
	abstract CommandApdu[] getInstallForInstallApdu(Map parameters, boolean chaining, boolean makeSelectable);

	/**
	 * getInstallForInstallApdus
	 * 
	 * Creates an INSTALL [for install] command APDU
	 * 
	 * @param mapPara Data required for the command
	 * 
	 * <table>
	 *  <tr>
	 * 		<td>Field</td>
	 * 		<td>Required</td>
	 * 		<td>Type</td>
	 * 		<td>Description</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>load_file_aid</td>
	 * 		<td rowspan="2">+</td>
	 * 		<td>Bytes</td>
	 * 		<td>The AID of the load file package (applet module)</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>module_aid</td>
	 * 		<td>Bytes</td>
	 * 		<td>The AID of the applet module to instantiate</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>instance_aid</td>
	 * 		<td>+</td>
	 * 		<td>Bytes</td>
	 * 		<td>The AID of the applet instance</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>priviledges</td>
	 * 		<td>(+)</td>
	 * 		<td>Bytes</td>
	 * 		<td>GP Card Privileges</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>install_parameter</td>
	 * 		<td>(+)</td>
	 * 		<td>Bytes</td>
	 * 		<td>Installation data</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>install_token</td>
	 * 		<td>(+)</td>
	 * 		<td>Bytes</td>
	 * 		<td>The token from the receipt [only if security_domain_aid is specified]</td>
	 * 	</tr>
	 * </table>
	 * 
	 * @return The APDU
	 */
	abstract CommandApdu[] getInstallForInstallApdus(Map mapPara, boolean blockLoad);

	/**
	 * getInstallForInstallAliasApdus
	 * 
	 * Creates an INSTALL [for install] command APDU
	 * 
	 * @param mapPara Data required for the command
	 * 
	 * <table>
	 *  <tr>
	 * 		<td>Field</td>
	 * 		<td>Required</td>
	 * 		<td>Type</td>
	 * 		<td>Description</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>load_file_aid</td>
	 * 		<td rowspan="2">+</td>
	 * 		<td>Bytes</td>
	 * 		<td>The AID of the load file package (applet module)</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>module_aid</td>
	 * 		<td>Bytes</td>
	 * 		<td>The AID of the applet module to instantiate</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>instance_aid</td>
	 * 		<td>+</td>
	 * 		<td>Bytes</td>
	 * 		<td>The AID of the applet instance</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>priviledges</td>
	 * 		<td>(+)</td>
	 * 		<td>Bytes</td>
	 * 		<td>GP Card Privileges</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>install_parameter</td>
	 * 		<td>(+)</td>
	 * 		<td>Bytes</td>
	 * 		<td>Installation data</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>install_token</td>
	 * 		<td>(+)</td>
	 * 		<td>Bytes</td>
	 * 		<td>The token from the receipt [only if security_domain_aid is specified]</td>
	 * 	</tr>
	 * </table>
	 * 
	 * @return The APDU
	 */
	abstract CommandApdu[] getInstallForInstallAliasApdus(Map mapPara, boolean block);

	/**
	 * getInstallForExtraditionApdu
	 * 
	 * Creates an INSTALL [for extradition] command APDU
	 * 
	 * @param parameters Data required for the command
	 * 
	 * <table>
	 *  <tr>
	 * 		<td>Field</td>
	 * 		<td>Required</td>
	 * 		<td>Type</td>
	 * 		<td>Description</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>security_domain_aid</td>
	 * 		<td>+</td>
	 * 		<td>Bytes</td>
	 * 		<td>The AID of the security domain</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>issuer_identification</td>
	 * 		<td>+</td>
	 * 		<td>Bytes</td>
	 * 		<td>The issuer ID field</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>token</td>
	 * 		<td>(+)</td>
	 * 		<td>Bytes</td>
	 * 		<td>The token from the receipt <br/>[only if security_domain_aid is specified]</td>
	 * 	</tr>
	 * </table>
	 *
	 * @return The APDU
	 */
	abstract CommandApdu getInstallForExtraditionApdu(Map parameters);
	
	/**
	 * getInstallForExtraditionApdu
	 * 
	 * Creates an INSTALL [for extradition] command APDU
	 * 
	 * @param data
	 * @param block
	 *
	 * @return The APDU
	 */	
	abstract CommandApdu[] getInstallForExtraditionApdu(Map data, boolean block);
	
	/**
	 * getInstallForRegistryUpdateApdu
	 * 
	 * Creates an INSTALL [for registry update] command APDU
	 * 
	 * @param parameters Data required for the command
	 * 
	 * <table>
	 *  <tr>
	 * 		<td>Field</td>
	 * 		<td>Required</td>
	 * 		<td>Type</td>
	 * 		<td>Description</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>security_domain_aid</td>
	 * 		<td>+</td>
	 * 		<td>Bytes</td>
	 * 		<td>The AID of the security domain</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>holder_aid</td>
	 * 		<td>+</td>
	 * 		<td>Bytes</td>
	 * 		<td>The AID of the holder of the associated security domain</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>associated_sd_aid</td>
	 * 		<td>(+)</td>
	 * 		<td>Bytes</td>
	 * 		<td>The AID of the associated security domain, <br/>required for registry update</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>system_specific_parameters</td>
	 * 		<td>(+)</td>
	 * 		<td>Bytes</td>
	 * 		<td>-</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>system_specific_privileges</td>
	 * 		<td>(+)</td>
	 * 		<td>Bytes</td>
	 * 		<td>-</td>
	 * 	</tr>
	 * </table>
	 *
	 * @return The APDU
	 */
	abstract CommandApdu getInstallForRegistryUpdateApdu(Map parameters);
	
	/**
	 * getInstallForRegistryUpdateApdu
	 * 
	 * Creates an INSTALL [for registry update] command APDU
	 * 
	 * @param data
	 * @param block
	 * 
	 * @return The APDU
	 */
	abstract CommandApdu[] getInstallForRegistryUpdateApdu(Map data, boolean block);
	
	/**
	 * getInstallForMakeSelectableApdu
	 * 
	 * Creates an INSTALL [for make selectable] command APDU
	 * 
	 * @param parameters Data required for the command
	 * 
	 * <table>
	 *  <tr>
	 * 		<td>Field</td>
	 * 		<td>Required</td>
	 * 		<td>Type</td>
	 * 		<td>Description</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>applet_aid</td>
	 * 		<td>-</td>
	 * 		<td>Bytes</td>
	 * 		<td>The AID of the applet instance</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>element_aid</td>
	 * 		<td rowspan="2">-</td>
	 * 		<td>Bytes</td>
	 * 		<td>The AID of the package or applet module, <br/>if not specified, the applet instance is made selectable</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>load_file_aid</td>
	 * 		<td>Bytes</td>
	 * 		<td>The AID of a package beloning to the load file the element_aid refers to, <br/>required if any of element_aid, applet_aid refers to a package or module</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>make_selectable_parameters</td>
	 * 		<td>-</td>
	 * 		<td>Bytes</td>
	 * 		<td>The installation parameters to pass if the applet is to be made selectable</td>
	 * 	</tr>
	 * </table>
	 *
	 * @return The APDU
	 */
	abstract CommandApdu getInstallForMakeSelectableApdu(Map parameters);
	
	/**
	 * getInstallForMakeSelectableApdu
	 * 
	 * Creates an INSTALL [for make selectable] command APDU
	 * 
	 * @param data
	 * @param block
	 * 
	 * @return The APDU
	 */
	abstract CommandApdu[] getInstallForMakeSelectableApdu(Map data, boolean block);
	
	/**
	 * getInstallForPersonalizationApdu
	 * 
	 * Creates an INSTALL [for personalization] command APDU
	 * 
	 * @param parameters Data required for the command
	 * 
	 * <table>
	 *  <tr>
	 * 		<td>Field</td>
	 * 		<td>Required</td>
	 * 		<td>Type</td>
	 * 		<td>Description</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>applet_aid</td>
	 * 		<td>+</td>
	 * 		<td>Bytes</td>
	 * 		<td>The AID of the applet instance</td>
	 * 	</tr>
	 *  <tr>
	 * 		<td>personalization_data</td>
	 * 		<td>+</td>
	 * 		<td>Bytes</td>
	 * 		<td>The personalization data</td>
	 * 	</tr>
	 * 
	 * </table>
	 *
	 * @return The APDU
	 */
	abstract CommandApdu getInstallForPersonalizationApdu(Map parameters);
	
	/**
	 * getInstallForPersonalizationApdu
	 * 
	 * Creates an INSTALL [for personalization] command APDU
	 * 
	 * @param data
	 * @param block
	 * 
	 * @return The APDU
	 */
	abstract CommandApdu[] getInstallForPersonalizationApdu(Map data, boolean block);
	
	/**
	 * getPutKeyDataEncoder
	 * 
	 * Returns the data encoder instance for encoding of PUT KEY data objects 
	 * 
	 * The returned encoder instance may be used directly.
	 * 
	 * @return The encoder instance
	 */
	abstract IPutKeyDataEncoder getPutKeyDataEncoder();

	/**
	 * setPutKeyDataEncoder
	 * 
	 * Sets the data encoder instance for encoding of PUT KEY data objects
	 * 
	 * @param encoder The encoder instance
	 */
	abstract void setPutKeyDataEncoder(IPutKeyDataEncoder encoder);

	/**
	 * getInstallDataEncoder
	 * 
	 * Returns the data encoder instance for encoding of GP installation data objects 
	 * 
	 * The returned encoder instance may be used directly.
	 * 
	 * @return The encoder instance
	 */
	abstract IInstallDataEncoder getInstallDataEncoder();
	
	/**
	 * setInstallDataEncoder
	 * 
	 * Sets the data encoder instance for encoding of GP installation data objects
	 * 
	 * @param encoder The encoder instance
	 */
	abstract void setInstallDataEncoder(IInstallDataEncoder encoder);
	
	/**
	 * getStoreDataEncoder
	 * 
	 * Returns the data encoder instance for encoding of data objects to be enclosed in STORE DATA command APDUs
	 * 
	 * The returned encoder instance may be used directly.
	 * 
	 * @return The encoder instance
	 */
	abstract IStoreDataEncoder getStoreDataEncoder();

	/**
	 * setStoreDataEncoder
	 * 
	 * Sets the data encoder instance for encoding of data objects to be enclosed in STORE DATA command APDUs
	 * 
	 * @param encoder The encoder instance
	 */
	abstract void setStoreDataEncoder(IStoreDataEncoder encoder);

	/**
	 * getGetDataApdu
	 * 
	 * Creates a GET DATA command APDU
	 * @param tag Tag to get
	 * @return The APDU
	 */
	public abstract CommandApdu getGetDataApdu(Tag tag);
	
	/**
	 * getPutDataApdu
	 * 
	 * Creates a PUT DATA command APDU
	 * 
	 * @param data BER-TLV data object
	 * 
	 * @return The APDU
	 */
	abstract CommandApdu getPutDataApdu(Tlv data);

	/**
	 * getGpVersion
	 * @return 
	 */
	public abstract GpVersion getGpVersion();

	/**
	 * setVersion
	 * @param gpVersion
	 */
	public abstract void setVersion(GpVersion gpVersion);

	/**
	 * setMaxDataLength
	 *
	 * Sets the maximum data length that is supported for each command APDU.
	 * @param dataSize
	 */
	public abstract void setMaxDataLength(int dataSize);

	/**
	 * setMaxSecureDataLength
	 * Sets the maximum data length that is supported for each command APDU with secure messaging. 
	 * 
	 * @param smCapdu
	 */
	public abstract void setMaxSecureDataLength(int smCapdu);

	/**
	 * getGetFreeSpaceApdu
	 * Creates a GET FREE SPACE command APDU
	 * @param mres
	 * @return
	 */
	public abstract CommandApdu getGetFreeSpaceApdu(IGpIssuerSecurityDomain.MemoryResource mres);
	
	/**
	 * getMaxSecureDataLength
	 * 
	 * Returns the maximum data length that is supported for each command APDU with secure messaging. 
	 * 
	 * @return The maximum data length, in bytes.
	 */
	public abstract int getMaxSecureDataLength();
	
	/**
	 * Single-APDU and chaining variants for deleting keys. The chaining variant returns an array
	 * that must be sent in sequence.
	 */
	abstract CommandApdu getDeleteKeyApdu(int keyType, int lengthOfData);
	
	abstract CommandApdu[] getDeleteKeyApdu(boolean chaining, int keyType, int lengthOfData);
	
	/**
	 * DELETE builders taking raw bytes, a single TLV or a TLV list. Each form returns one APDU;
	 * the overloads that start with a chaining flag return an ordered array instead.
	 */
	abstract CommandApdu getDeleteApdu(Bytes data, boolean appAndRelated);
	
	abstract CommandApdu getDeleteApdu(Tlv data, boolean appAndRelated);
	
	abstract CommandApdu getDeleteApdu(Tlv[] data, boolean appAndRelated);
	
	abstract CommandApdu[] getDeleteApdu(boolean chaining, Bytes data, boolean appAndRelated);
	
	abstract CommandApdu[] getDeleteApdu(boolean chaining, Tlv data, boolean appAndRelated);
	
	abstract CommandApdu[] getDeleteApdu(boolean chaining, Tlv[] data, boolean appAndRelated);
	
	/**
	 * DELETE builders for card components, given one or several byte strings. Variants with a Map
	 * also pass ownerPriviledges, and variants starting with a chaining flag return an ordered
	 * array of APDUs.
	 */
	abstract CommandApdu getDeleteCardComponentApdu(Bytes data, boolean appAndRelated);
	
	abstract CommandApdu getDeleteCardComponentApdu(Bytes data, boolean appAndRelated, Map ownerPriviledges);
	
	abstract CommandApdu getDeleteCardComponentApdu(Bytes[] data, boolean appAndRelated);
	
	abstract CommandApdu getDeleteCardComponentApdu(Bytes[] data, boolean appAndRelated, Map ownerPriviledges);
	
	abstract CommandApdu[] getDeleteCardComponentApdu(boolean chaining, Bytes data, boolean appAndRelated);
	
	abstract CommandApdu[] getDeleteCardComponentApdu(boolean chaining, Bytes data, boolean appAndRelated, Map ownerPriviledges);
	
	abstract CommandApdu[] getDeleteCardComponentApdu(boolean chaining, Bytes[] data, boolean appAndRelated);
	
	abstract CommandApdu[] getDeleteCardComponentApdu(boolean chaining, Bytes[] data, boolean appAndRelated, Map ownerPriviledges);

}
