/*
 * Builds the data field of GlobalPlatform INSTALL commands (for load, install, alias install, make
 * selectable, extradition, personalization and registry update) and the delegated management
 * tokens that go with them, all from a loosely typed parameter map. Each command first gets a
 * tokenless InstallData from a getTokenless* method. If a key set is given,
 * getTokenCalculationData or getLoadTokenCalculationData puts a three-byte header in front of that
 * data, the key set signs the result, and the token is appended as the last length-prefixed field.
 * The load path also computes the Load File Data Block Hash and any DAP blocks, and it writes the
 * resulting load file data back into the caller's map. Encoding variants are chosen by flags that
 * only updateProperties reads from the GP version properties; until it runs they all stay false.
 */
package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.keysets.DapIterator;
import com.melnerio.offcard.gp.keysets.EtsiDesDapKeySet;
import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.gp.keysets.IGpConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.IGpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.IGpTokenParameter;
import com.melnerio.offcard.gp.util.AdditionalContactlessParameters;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.GpVersionProperty;
import com.melnerio.offcard.gp.util.ICapFile;
import com.melnerio.offcard.gp.util.InstallParametersField;
import com.melnerio.offcard.gp.util.LoadParametersField;
import com.melnerio.offcard.gp.util.RegistryUpdateParametersField;
import com.melnerio.offcard.gp.util.UiccSystemSpecificInstallParameters;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.tlv.BerLengthCodec;

import java.util.Map;

public class InstallDataEncoder extends GpApduDataCodec implements IInstallDataEncoder {

	/**
	 * Names of the two hash algorithms accepted for the Load File Data Block Hash; createLoadToken
	 * and encodeInstallForLoadData reject any other string and default to SHA1 when none is given.
	 */
	public static class LoadFileDataBlockHash {
		
		public final static String Sha1 = "SHA1";
		public final static String Sha256 = "SHA256";
		
	}

	/**
	 * A byte buffer built by appending, in call order, one length-prefixed field per addParameter
	 * call. So the order of addParameter calls is the field order of the INSTALL data.
	 */
	public static class InstallData extends Bytes {

		private static final long serialVersionUID = -7148352723844161461L;

		/**
		 * Fits a value into exactly length bytes, right-aligned: null gives an all-zero block of
		 * that length, a shorter value is left-padded with zeros, and a longer one is accepted
		 * only if its extra leading bytes are all zero.
		 */
		public static Bytes formatParameter(Bytes parameter, int length) {
			if (parameter == null)
				return new Bytes(length);
			if (parameter.getLength() == length)
				return parameter;
			// Example: the value 01 02 with length 4 is placed at offset 2 of a fresh 4-byte
			// block, which gives 00 00 01 02.
			if (parameter.getLength() < length) {
				Bytes formattedParameter = new Bytes(length);
				formattedParameter.set(length - parameter.getLength(), parameter);
				return formattedParameter;
			}
			// Example: 00 00 01 02 with length 2 passes this check and returns the right two
			// bytes, 01 02, while 00 07 01 02 throws because byte 1 is not zero.
			for (int i = 0; i < parameter.getLength() - length; i++) {
				if (parameter.get(i) != 0)
					throw new IllegalArgumentException("parameter too large.");
			}
			return parameter.getRight(length);
		}

		/**
		 * Always returns an encoding for the given GP version; when the map has no privileges, a
		 * default GpPrivileges object is encoded instead.
		 */
		public static Bytes getApplicationPrivileges(Map parameters, GpVersion version) {
			GpPrivileges privileges = (GpPrivileges) parameters.get("Application Privileges");
			if(privileges == null)
				privileges = new GpPrivileges();
			return privileges.getEncoding(version);
		}
		
		/**
		 * Same lookup as above, but with mandatory false a missing entry returns null, which
		 * addParameter then writes as a single zero length byte rather than a default privilege
		 * encoding.
		 */
		public static Bytes getApplicationPrivileges(Map parameters, GpVersion version, boolean mandatory) {
			GpPrivileges privileges = (GpPrivileges) parameters.get("Application Privileges");
			if(privileges == null) {
				if(mandatory)
					privileges = new GpPrivileges();
				else
					return null;
			}
			return privileges.getEncoding(version);
		}
		
		/**
		 * The field is first built from the whole map by its constructor, then each known tagged
		 * entry found in the map is set on it. Only presence of a key is tested, so a key mapped
		 * to null is still passed on to the setter.
		 */
		public static Bytes getInstallParameters(Map parameters) {
			InstallParametersField field = new InstallParametersField(parameters);
			if (parameters.containsKey("Application specific install parameter (C9)"))
				field.setApplicationSpecificParameters(
						(Bytes) parameters.get("Application specific install parameter (C9)"));
			if (parameters.containsKey("Volatile data space limit (C7)"))
				field.setVolatileMemoryQuota((Bytes) parameters.get("Volatile data space limit (C7)"));
			if (parameters.containsKey("Non volatile data space limit (C8)"))
				field.setNonVolatileMemoryQuota((Bytes) parameters.get("Non volatile data space limit (C8)"));
			if (parameters.containsKey("Alias AIDs (4F)"))
				field.setAliasAid((Bytes) parameters.get("Alias AIDs (4F)"));
			if (parameters.containsKey("GSM specific install parameters (CA)"))
				field.setGsmSpecificParameters((IBytesSerializable) parameters.get("GSM specific install parameters (CA)"));
			if (parameters.containsKey("Contactless Protocol Parameters (A0)"))
				field.setContactlessProtocolParameters((IBytesSerializable) parameters.get("Contactless Protocol Parameters (A0)"));
			if (parameters.containsKey("User Interface Parameters (A1)"))
				field.setUserInteractionParameters((IBytesSerializable) parameters.get("User Interface Parameters (A1)"));
			if (parameters.containsKey("NFC specific install parameters (FE)"))
				field.setNfcSpecificParameters((IBytesSerializable) parameters.get("NFC specific install parameters (FE)"));
			if (parameters.containsKey("OTA security context (B0)")) {
				// either additional contactless parameters or a raw OTA security context.
				if(parameters.get("OTA security context (B0)") instanceof AdditionalContactlessParameters)
					field.setAdditionalContactlessParameters((AdditionalContactlessParameters) parameters.get("OTA security context (B0)"));
				else
					field.setOtaSecurityContext((Bytes) parameters.get("OTA security context (B0)"));					
			}
			// Only the presence of this key matters; its value is never read.
			if (parameters.containsKey("Register with BIP controller (B1)"))
				field.setRegisterWithBipController(true);
			if (parameters.containsKey("UICC system specific install parameters (EA)")) {
				// The Applet Instance AID is handed to the field only when UICC system specific
				// parameters are present.
				field.setAppletInstanceAid((Aid) parameters.get("Applet Instance AID"));
				IBytesSerializable sa = (IBytesSerializable) parameters.get("UICC system specific install parameters (EA)");
				// The ETSI DES DAP key set is injected into the UICC parameters object before that
				// object is set on the field, so the toolkit parameters carry it when they are
				// serialized.
				if(sa instanceof UiccSystemSpecificInstallParameters && parameters.get("ETSI DES DAP Key") != null) {
					((UiccSystemSpecificInstallParameters)sa).setToolkitParametersDapKeySet((EtsiDesDapKeySet) parameters.get("ETSI DES DAP Key"));
				}
				field.setUiccSystemSpecificParameters(sa);
			}
			if (parameters.containsKey("Cumulative Granted Volatile Memory (82)"))
				field.setCumulativeGrantedVolatileMemory((Bytes) parameters.get("Cumulative Granted Volatile Memory (82)"));
			if (parameters.containsKey("Cumulative Granted Non Volatile Memory (83)"))
				field.setCumulativeGrantedNonVolatileMemory((Bytes) parameters.get("Cumulative Granted Non Volatile Memory (83)"));
			// Order of precedence: fields built from the map, then a ready-made "Install
			// parameters field" entry, then the encoding of the empty field. Unlike load
			// parameters, this never returns null.
			if (! field.isEmpty())
				return field.toBytes();
			
			// if no explicit install parameter field is given, try the pre-designed one.
			if(parameters.containsKey("Install parameters field"))
				return (Bytes) parameters.get("Install parameters field");
			
			return field.toBytes(); // return a (empty) default install parameter field.
		}		
		
		/**
		 * Only the C6, C7 and C8 limits are read. Returns null when none of them and no ready-made
		 * "Load parameters field" entry is present.
		 */
		public static Bytes getLoadParameters(Map parameters) {
			LoadParametersField field = new LoadParametersField();
			if(parameters.containsKey("Non volatile code space limit (C6)"))
				field.setNonVolatileCodeLimit((Bytes) parameters.get("Non volatile code space limit (C6)"));
			if (parameters.containsKey("Volatile data space limit (C7)"))
				field.setVolatileDataLimit((Bytes) parameters.get("Volatile data space limit (C7)"));
			if (parameters.containsKey("Non volatile data space limit (C8)"))
				field.setNonVolatileDataLimit((Bytes) parameters.get("Non volatile data space limit (C8)"));

			if(! field.isEmpty())
				return field.toBytes();
			
			// if no explicit load parameter field is given, try the pre-designed one.
			if(parameters.containsKey("Load parameters field"))
				return (Bytes) parameters.get("Load parameters field");
			
			// Callers pass this to addParameter as an optional field, so a null here becomes a
			// single zero length byte in the INSTALL data.
			return null;
		}
		
		/**
		 * Returns the encoding of the field when it is not empty, otherwise a ready-made "Registry
		 * update parameters field" entry if the map has one, otherwise the value captured when NFC
		 * parameters were set, which stays null when that key is absent.
		 */
		public static Bytes getRegistryUpdateParameters(Map parameters) {
			Bytes registryUpdateParameters = null;
			RegistryUpdateParametersField field = new RegistryUpdateParametersField(parameters);
			if(parameters.containsKey("Contactless Protocol Parameters (A0)"))
				field.setContactlessProtocolParameters((IBytesSerializable) parameters.get("Contactless Protocol Parameters (A0)"));
			if (parameters.containsKey("User Interface Parameters (A1)"))
				field.setUserInteractionParameters((IBytesSerializable) parameters.get("User Interface Parameters (A1)"));
			if (parameters.containsKey("NFC specific install parameters (FE)")) {
				field.setNfcSpecificParameters((IBytesSerializable) parameters.get("NFC specific install parameters (FE)"));
				// This snapshot is taken before the memory entries are set, and it is returned
				// only if the field reports empty at the end and no ready-made field is present.
				registryUpdateParameters = field.toBytes();
			}
			if(parameters.containsKey("Cumulative Granted Volatile Memory (82)"))
				field.setCumulativeGrantedVolatileMemory((Bytes) parameters.get("Cumulative Granted Volatile Memory (82)"));
			if(parameters.containsKey("Cumulative Granted Non Volatile Memory (83)"))
				field.setCumulativeGrantedNonVolatileMemory((Bytes) parameters.get("Cumulative Granted Non Volatile Memory (83)"));
			if(! field.isEmpty())
				return field.toBytes();

			// if no explicit registry update parameter field is given, try the pre-designed one.
			if(parameters.containsKey("Registry update parameters field"))
				registryUpdateParameters = (Bytes) parameters.get("Registry update parameters field");		

			return registryUpdateParameters;
		}
		
		/**
		 * When true, addParameter writes lengths through BerLengthCodec, so fields may exceed 255
		 * bytes; otherwise each length is one byte.
		 */
		boolean _berLengthCoding = false;

		public InstallData() {
		}

		public InstallData(boolean berLengthCoding) {
			_berLengthCoding = berLengthCoding;
		}

		/**
		 * Appends one field: a length followed by the value. A null or zero-length value becomes a
		 * lone zero byte and throws only when mandatory is true. Returns this so calls can be
		 * chained.
		 */
		public InstallData addParameter(Bytes parameter, boolean mandatory) {
			if (parameter == null || parameter.getLength() == 0) {
				if(mandatory)
					throw new IllegalArgumentException("Mandatory parameter not available for INSTALL command");
				append(0);				
			} else {
				// Example: a 5-byte AID is written as the length 05 and then the five AID bytes in
				// both modes; the two modes differ only in how larger lengths are written.
				if(_berLengthCoding) {
					append(BerLengthCodec.getInstance().lengthToBytes(parameter.getLength()));
					append(parameter);
				}
				else {
					// In single-byte length mode a 256-byte value throws here instead of writing a
					// truncated length.
					if (parameter.getLength() > 0xFF)
						throw new IllegalArgumentException("Install parameter too large");
					append(parameter.getLength());
					append(parameter);
				}
			}
			return this;
		}

	}
	
	// control variables set from the GP version properties.
	protected boolean _c4length82 = false;
	/**
	 * When true, encodeInstallForLoadData computes the load file hash and builds the load file
	 * data from DAP blocks plus the C4 TLV even when no DAP and no load token are given.
	 */
	protected boolean _forceLoadFileDap = false;
	/**
	 * Set when the configured INSTALL version is lower than GP_V21. It switches off hashing of the
	 * DAP input and changes how token data and the load file hash are computed.
	 */
	protected boolean _gp201 = false;
	/**
	 * When true in GP 2.0.1 mode, the Lc placed in token calculation data is the tokenless data
	 * length alone, without the token length additions.
	 */
	protected boolean _gp201TokenCalculationLc = false;
	/**
	 * When true in GP 2.0.1 mode, the load and install token calculation data use the GP 2.1.1
	 * layout and Lc.
	 */
	protected boolean _gp201TokenCalculationGp211 = false;
	/**
	 * When true, the Package AID field of install and alias install data may be empty.
	 */
	protected boolean _nativeInstall = false;

	/**
	 * Builds the same tokenless extradition data as encodeInstallForExtraditionData and signs it
	 * with the key set under "Extradition token", which must be present and of key set type.
	 */
	@Override
	public GpToken createInstallForExtraditionToken(Map extraditionParameters) {
		InstallData installData = getTokenlessInstallForExtraditionData(extraditionParameters);
		IGpDelegatedManagementKeySet keySet = getDelegatedManagementKeySet(extraditionParameters.get("Extradition token"));
		// 0x10 is the value written into byte 0 of the token header for extradition; the install,
		// make selectable and registry update paths below pass their own values in the same place.
		Bytes tokenCalculationData = getTokenCalculationData(0x10, installData, keySet.getGeneratedTokenLength());
		return keySet.createToken(tokenCalculationData);
	}

	@Override
	public GpToken createInstallForInstallToken(Map installParameters, boolean makeSelectable) {
		InstallData installData = getTokenlessInstallForInstallData(installParameters);
		// Unlike the encode methods, a GpToken value here fails the key set cast and throws,
		// because a token can only be created from a key set.
		IGpDelegatedManagementKeySet keySet = getDelegatedManagementKeySet(installParameters.get("Install token"));
		Bytes tokenCalculationData = getTokenCalculationData(makeSelectable ? 0xC : 0x4, installData,
				keySet.getGeneratedTokenLength());
		return keySet.createToken(tokenCalculationData);
	}

	@Override
	public GpToken createInstallForMakeSelectableToken(Map makeSelectableParameters) {
		InstallData installData = getTokenlessInstallForMakeSelectableData(makeSelectableParameters);
		IGpDelegatedManagementKeySet keySet = getDelegatedManagementKeySet(makeSelectableParameters.get("Install token"));
		Bytes tokenCalculationData = getTokenCalculationData(0x8, installData, keySet.getGeneratedTokenLength());
		return keySet.createToken(tokenCalculationData);
	}

	@Override
	public GpToken createInstallForRegistryUpdateToken(Map registryParameters) {
		InstallData installData = getTokenlessInstallForRegistryUpdateData(registryParameters);
		IGpDelegatedManagementKeySet keySet = getDelegatedManagementKeySet(registryParameters.get("Registry update token"));
		Bytes tokenCalculationData = getTokenCalculationData(0x40, installData, keySet.getGeneratedTokenLength());
		return keySet.createToken(tokenCalculationData);
	}

	/**
	 * Computes the load token the same way encodeInstallForLoadData does when it has a key set,
	 * but always builds the DAP block and C4 data and requires a key set under "Load token".
	 */
	@Override
	public GpToken createLoadToken(Map loadParameters) {
		
		// Extract {CapFile, LoadFileData} from given Load Parameters.
		ICapFile capFile = (ICapFile) loadParameters.get("CapFile");
		if (capFile == null)
			throw new IllegalArgumentException("Mandatory CAP file parameter not available for INSTALL command");
		Tlv loadDataTlv = capFile.getLoadData();
		
		Bytes loadFileDap = null, loadFileData = null;
		
		// get Load File Data Block Hash algorithm to be used.
		String lfdbh =  (String)loadParameters.get("Load File Data Block Hash Algo"); 
		// A missing algorithm defaults to SHA1; names are matched exactly, so "sha1" is rejected.
		if (lfdbh == null)
			lfdbh = "SHA1";
		else if (!lfdbh.equals("SHA1") && !lfdbh.equals("SHA256"))
			throw new IllegalArgumentException("wrong load file data block hash algorithm");		
		
		// Calculate Load File Data Block Hash.
		DapIterator iter = new DapIterator(loadParameters.get("DAP"));
		Bytes dapCalculationData = loadDataTlv.getValue();
		// In GP 2.0.1 mode the DAP blocks are computed over the raw C4 value; otherwise they are
		// computed over its hash, and that hash is also the Load File Data Block Hash.
		if (!_gp201)
			dapCalculationData = Cryptography.getInstance().hash(lfdbh, loadDataTlv.getValue());
		
		loadFileData = new Bytes();
		while (iter.hasNext()) 
			loadFileData.append(iter.nextDapBlock(dapCalculationData));
		// Forces a three-byte length form after tag C4. Example: a 300-byte value (0x012C) is
		// encoded as C4 82 01 2C followed by the 300 bytes, where the default TLV encoding is used
		// otherwise.
		if (_c4length82) {
			Bytes c4Value = loadDataTlv.getValue();
			Bytes c4Bytes = new Bytes(4, c4Value.getLength()+4);
			c4Bytes.set(0, 0xC4);
			c4Bytes.set(1, 0x82);
			c4Bytes.set(2, (c4Value.getLength()>>8) & 0xFF);
			c4Bytes.set(3, (c4Value.getLength()) & 0xFF);
			c4Bytes.append(c4Value);
			loadFileData.append(c4Bytes);
		} else
			loadFileData.append(loadDataTlv.toBytes());
		// In GP 2.0.1 mode the Load File Data Block Hash is
		// SHA1(DapBlock(s)+loadDataTlv(!) ).
		if (_gp201)
			loadFileDap = Cryptography.getInstance().hash("SHA1", loadFileData);
		else
			loadFileDap = dapCalculationData;
		
		// Create the Install.Load token.
		IGpDelegatedManagementKeySet keySet = getDelegatedManagementKeySet(loadParameters.get("Load token"));
		// The hash passed in is the GP 2.0.1 SHA1 over DAP blocks and C4 data, or otherwise the
		// hash of the C4 value alone.
		Bytes tokenCalculationData = getLoadTokenCalculationData(loadParameters, loadFileDap,
				keySet.getGeneratedTokenLength());
		return keySet.createToken(tokenCalculationData);
	}

	/**
	 * The token field is taken as is from a GpToken, computed from a key set over the
	 * already-built tokenless data, or left empty when no token parameter is given.
	 */
	@Override
	public Bytes encodeInstallForExtraditionData(Map extraditionParameters) {
		InstallData installData = getTokenlessInstallForExtraditionData(extraditionParameters);
		Bytes extraditionToken = null;
		IGpTokenParameter tokenParameter = (IGpTokenParameter) extraditionParameters.get("Extradition token");
		// The token must be computed before addParameter below appends it, since the token
		// calculation covers only the tokenless fields.
		if (tokenParameter instanceof GpToken) {
			extraditionToken = ((GpToken) tokenParameter).toBytes();
		} else if (tokenParameter instanceof IGpDelegatedManagementKeySet) {
			IGpDelegatedManagementKeySet keySet = (IGpDelegatedManagementKeySet) tokenParameter;
			Bytes tokenCalculationData = getTokenCalculationData(0x10, installData, keySet.getGeneratedTokenLength());
			extraditionToken = keySet.createToken(tokenCalculationData).toBytes();
		} else {
			if (tokenParameter != null)
				throw new IllegalArgumentException("unsupported install token parameter value type");
		}
		// Written as an optional field, so with no token the data ends in a single zero length
		// byte.
		installData.addParameter(extraditionToken, false);
		return installData;
	}

	/**
	 * Same token handling as extradition. The P1 value in the token header depends on
	 * makeSelectable: 0xC when true, 0x4 when false.
	 */
	@Override
	public Bytes encodeInstallForInstallData(Map installParameters, boolean makeSelectable) {
		InstallData installData = getTokenlessInstallForInstallData(installParameters);
		Bytes installToken = null;
		IGpTokenParameter tokenParameter = (IGpTokenParameter) installParameters.get("Install token");
		if (tokenParameter instanceof GpToken) {
			installToken = ((GpToken) tokenParameter).toBytes();
		} else if (tokenParameter instanceof IGpDelegatedManagementKeySet) {
			IGpDelegatedManagementKeySet keySet = (IGpDelegatedManagementKeySet) tokenParameter;
			Bytes tokenCalculationData = getTokenCalculationData(makeSelectable ? 0xC : 0x4, installData,
					keySet.getGeneratedTokenLength());
			installToken = keySet.createToken(tokenCalculationData).toBytes();
		} else {
			if (tokenParameter != null)
				throw new IllegalArgumentException("unsupported install token parameter value type");
		}
		installData.addParameter(installToken, false);
		return installData;
	}

	/**
	 * Like encodeInstallForInstallData, but the third field is the "Alias AIDs" entry instead of
	 * the Applet Instance AID, and the token is computed over that data.
	 */
	@Override
	public Bytes encodeInstallForInstallAliasData(Map installParameters, boolean makeSelectable) {
		InstallData installAlilasData = getTokenlessInstallForInstallAliasAID(installParameters);
		Bytes installToken = null;
		IGpTokenParameter tokenParameter = (IGpTokenParameter) installParameters.get("Install token");
		if (tokenParameter instanceof GpToken) {
			installToken = ((GpToken) tokenParameter).toBytes();
		} else if (tokenParameter instanceof IGpDelegatedManagementKeySet) {
			IGpDelegatedManagementKeySet keySet = (IGpDelegatedManagementKeySet) tokenParameter;
			Bytes tokenCalculationData = getTokenCalculationData(makeSelectable ? 0xC : 0x4, installAlilasData,
					keySet.getGeneratedTokenLength());
			installToken = keySet.createToken(tokenCalculationData).toBytes();
		} else {
			if (tokenParameter != null)
				throw new IllegalArgumentException("unsupported install token parameter value type");
		}
		installAlilasData.addParameter(installToken, false);
		return installAlilasData;
	}

	/**
	 * Two paths: with a "confidentialFile" entry, the INSTALL data is built directly and that file
	 * is wrapped for loading; otherwise the CAP file's C4 load data drives hash, DAP, token and
	 * optional confidential enciphering. Both paths write "loadFileData" into the given map, so
	 * the map must accept put.
	 */
	@Override
	public Bytes encodeInstallForLoadData(Map parameters) {
		
		InstallData data = null;
		
		Bytes confidentialFile = (Bytes) parameters.get("confidentialFile");
		// In this path no hash, DAP or token is computed: fields three and five are written empty,
		// and the package AID is read from the "packageAid" entry instead of a CAP file.
		if (confidentialFile != null) {
			Tlv d4Tlv = Tlv.create("D4", confidentialFile);
			// The confidential file becomes the load file data as a single D4 TLV.
			parameters.put("loadFileData", d4Tlv.toBytes());
			
			// This path always uses one-byte lengths and ignores the BerLengthCodec property.
			data = new InstallData();
			data.addParameter((Bytes)parameters.get("packageAid"), true);
			data.addParameter((Bytes)parameters.get("Security Domain AID"), false);
			data.addParameter(null, false);
			data.addParameter(InstallData.getLoadParameters(parameters), false);
			data.addParameter(null, false);
			

		}
		else {
					
			// Extract {CapFile, LoadFileData} from given Load Parameters.
			ICapFile capFile = (ICapFile) parameters.get("CapFile");
			if (capFile == null)
				throw new IllegalArgumentException("Mandatory CAP file parameter not available for INSTALL command");
			Tlv loadDataC4Tlv = capFile.getLoadData();
			Bytes loadDataC4TlvValue = loadDataC4Tlv.getValue();
			Bytes loadDataC4TlvBytes = null;
			
			
			// Encode the C4 TLV with a fixed two-byte length (C4 82 xx xx).
			if (_c4length82) {
				loadDataC4TlvBytes = new Bytes(4, loadDataC4TlvValue.getLength()+4);
				loadDataC4TlvBytes.set(0, 0xC4);
				loadDataC4TlvBytes.set(1, 0x82);
				loadDataC4TlvBytes.set(2, (loadDataC4TlvValue.getLength()>>8) & 0xFF);
				loadDataC4TlvBytes.set(3, (loadDataC4TlvValue.getLength()) & 0xFF);
				loadDataC4TlvBytes.append(loadDataC4TlvValue);
			}
			else // default. 
				loadDataC4TlvBytes = loadDataC4Tlv.toBytes();
			
			// Do we have to force a "Load File Data Block Hash"?			
			Boolean b = (Boolean)parameters.get("Force load file data block hash");
			// A missing flag counts as false.
			boolean forceLFDBH = (b==null ? false : b.booleanValue());
			IGpTokenParameter tokenParameter = (IGpTokenParameter) parameters.get("Load token");
			Bytes loadFileDap = null, loadFileData = null, loadToken = null; 
			
			// get Load File Data Block Hash algorithm to be used.
			String lfdbh =  (String)parameters.get("Load File Data Block Hash Algo"); 
			if (lfdbh == null)
				lfdbh = "SHA1";
			else if (!lfdbh.equals("SHA1") && !lfdbh.equals("SHA256"))
				throw new IllegalArgumentException("wrong load file data block hash algorithm");
			
			DapIterator iter = new DapIterator(parameters.get("DAP"));
			// The hash and DAP-prefixed load file data are built when any DAP is given, a token
			// parameter is present, or either force flag is set; otherwise the load file data is
			// just the C4 TLV and the hash field stays empty.
			if (iter.hasNext() || tokenParameter != null || _forceLoadFileDap ||  forceLFDBH) {
				Bytes dapCalculationData = loadDataC4TlvValue;
				// In GP 2.0.1 mode the DAP blocks cover the raw C4 value, while other modes hash
				// it with the chosen algorithm first.
				if (!_gp201)
					dapCalculationData = Cryptography.getInstance().hash(lfdbh, loadDataC4TlvValue);
				
				loadFileData = new Bytes();
				while (iter.hasNext()) 
					loadFileData.append(iter.nextDapBlock(dapCalculationData));
				loadFileData.append(loadDataC4TlvBytes);
				
				// In GP 2.0.1 mode the Load File Data Block Hash is
				// SHA1(DapBlock(s)+loadDataTlv(!) ).
				if (_gp201) {
					// In GP 2.0.1 mode DAP blocks alone do not produce a hash field; it is
					// computed only when a token or a force flag needs it.
					if (tokenParameter != null || this._forceLoadFileDap || forceLFDBH)
						loadFileDap = Cryptography.getInstance().hash("SHA1", loadFileData);
				} else
					loadFileDap = dapCalculationData;
				
				// Create Install.Load Token value and encode it into InstallData structure if present.
				if (tokenParameter instanceof GpToken) {
					loadToken = ((GpToken) tokenParameter).toBytes();
				} else if (tokenParameter instanceof IGpDelegatedManagementKeySet) {
					IGpDelegatedManagementKeySet keySet = (IGpDelegatedManagementKeySet) tokenParameter;
					Bytes tokenCalculationData = getLoadTokenCalculationData(parameters, loadFileDap, keySet.getGeneratedTokenLength());
					loadToken = keySet.createToken(tokenCalculationData).toBytes();
				} else {
					if (tokenParameter != null)
						throw new IllegalArgumentException("unsupported load token parameter value type");
				}			
			
			} else { // Means: LoadFileDataBlock is the C4TLV!!
				// No hash and no token in this case, so both of those INSTALL fields are written
				// as empty.
				loadFileData = loadDataC4TlvBytes;
			}
			
			// Do confidential loading finally.
			IGpConfidentialLoadingKeySet clKeySet = (IGpConfidentialLoadingKeySet)parameters.get("Confidential loading key set");
			// Enciphering runs last, over the whole load file data including any DAP blocks.
			if (clKeySet != null) {
				loadFileData = clKeySet.encipherLoadFile(loadFileData);
			}



			// Both results are written into the caller's map; "Load token value" may be null.
			parameters.put("loadFileData", loadFileData);
			parameters.put("Load token value", loadToken);
			
			// The length coding here comes from the GP version property "BerLengthCodec", not from
			// the "BER Length Codec" map entry used by the install and registry update paths.
			boolean berLenCodec = getGpVersion().getProperties().getBooleanProperty("BerLengthCodec", false);
			data = new InstallData(berLenCodec);
			data.addParameter(capFile.getPackageAid(), true);
			data.addParameter((Bytes)parameters.get("Security Domain AID"), false);
			// Field order is package AID, security domain AID, hash, load parameters and token;
			// the package AID comes from the CAP file and is mandatory.
			data.addParameter(loadFileDap, false);
			data.addParameter(InstallData.getLoadParameters(parameters), false);
			data.addParameter(loadToken, false);
			
		}
		
		return data;

	}

	/**
	 * Same token handling as the other encoders, using 0x8 in the token header and only the Applet
	 * Instance AID and privileges as non-empty tokenless fields.
	 */
	@Override
	public Bytes encodeInstallForMakeSelectableData(Map makeSelectableParameters) {
		InstallData installData = getTokenlessInstallForMakeSelectableData(makeSelectableParameters);
		Bytes installToken = null;
		IGpTokenParameter tokenParameter = (IGpTokenParameter) makeSelectableParameters.get("Install token");
		if (tokenParameter instanceof GpToken) {
			installToken = ((GpToken) tokenParameter).toBytes();
		} else if (tokenParameter instanceof IGpDelegatedManagementKeySet) {
			IGpDelegatedManagementKeySet keySet = (IGpDelegatedManagementKeySet) tokenParameter;
			Bytes tokenCalculationData = getTokenCalculationData(0x8, installData, keySet.getGeneratedTokenLength());
			installToken = keySet.createToken(tokenCalculationData).toBytes();
		} else {
			if (tokenParameter != null)
				throw new IllegalArgumentException("unsupported install token parameter value type");
		}
		installData.addParameter(installToken, false);
		return installData;
	}

	/**
	 * Personalization takes no token, so an empty token field is always appended.
	 */
	@Override
	public Bytes encodeInstallForPersonalizationData(Map personalizationParameters) {
		InstallData installData = getTokenlessInstallForPersonalizationData(personalizationParameters);
		installData.addParameter(null, false);
		return installData;
	}

	/**
	 * Same token handling as the other encoders, using 0x40 in the token header and the "Registry
	 * update token" entry.
	 */
	@Override
	public Bytes encodeInstallForRegistryUpdateData(Map registryParameters) {
		InstallData installData = getTokenlessInstallForRegistryUpdateData(registryParameters);
		Bytes registryUpdateToken = null;
		IGpTokenParameter tokenParameter = (IGpTokenParameter) registryParameters.get("Registry update token");
		if (tokenParameter instanceof GpToken) {
			registryUpdateToken = ((GpToken) tokenParameter).toBytes();
		} else if (tokenParameter instanceof IGpDelegatedManagementKeySet) {
			IGpDelegatedManagementKeySet keySet = (IGpDelegatedManagementKeySet) tokenParameter;
			Bytes tokenCalculationData = getTokenCalculationData(0x40, installData, keySet.getGeneratedTokenLength());
			registryUpdateToken = keySet.createToken(tokenCalculationData).toBytes();
		} else {
			if (tokenParameter != null)
				throw new IllegalArgumentException("unsupported registry update token parameter value type");
		}
		installData.addParameter(registryUpdateToken, false);
		return installData;
	}

	/**
	 * Converts a missing value and a value of the wrong type into IllegalArgumentException, so
	 * callers see one exception type for bad parameters.
	 */
	protected IGpDelegatedManagementKeySet getDelegatedManagementKeySet(Object parameterValue) {
		if (parameterValue == null)
			throw new IllegalArgumentException("missing delegated management key set parameter value");
		try {
			return (IGpDelegatedManagementKeySet) parameterValue;
		} catch (ClassCastException e) {
			throw new IllegalArgumentException("invalid delegated management key set parameter value");
		}
	}

	/**
	 * Returns three header bytes (0x2 at byte 0, Lc at byte 2) followed by tokenless load data.
	 * The CAP file must be in the map, since its package AID is read without a null check.
	 */
	protected Bytes getLoadTokenCalculationData(Map loadParameters, Bytes loadFileDap, int tokenLength) {
		int lc = 0;
		InstallData tokenlessInstalldata = new InstallData();
		// GP 2.0.1 layout: the load parameters come before the hash, and the hash is appended raw
		// with no length byte.
		if(_gp201 && ! _gp201TokenCalculationGp211) {
			tokenlessInstalldata.addParameter(((ICapFile)loadParameters.get("CapFile")).getPackageAid(), true);
			tokenlessInstalldata.addParameter((Bytes) loadParameters.get("Security Domain AID"), false);
			tokenlessInstalldata.addParameter(InstallData.getLoadParameters(loadParameters), false);
			tokenlessInstalldata.append(loadFileDap);
			lc = tokenlessInstalldata.getLength();
			// Example: 30 bytes of tokenless data and an 8-byte token give Lc 30 + 8 + 2 = 40;
			// with the Lc flag set, Lc stays 30.
			if(!_gp201TokenCalculationLc) {
				lc += tokenLength+2;
			}
		} else {
			// The GP 2.1.1 layout uses the same field order as the INSTALL data in
			// encodeInstallForLoadData, hash before load parameters, without the token, and Lc is
			// just its length.
			tokenlessInstalldata.addParameter(((ICapFile)loadParameters.get("CapFile")).getPackageAid(), true);
			tokenlessInstalldata.addParameter((Bytes) loadParameters.get("Security Domain AID"), false);
			tokenlessInstalldata.addParameter(loadFileDap, false);
			tokenlessInstalldata.addParameter(InstallData.getLoadParameters(loadParameters), false);
			lc = tokenlessInstalldata.getLength();
		}
		Bytes tokenCalculationData = new Bytes(3, 0xFF);
		tokenCalculationData.set(0, 0x2);
		tokenCalculationData.set(2, lc);
		tokenCalculationData.append(tokenlessInstalldata);
		return tokenCalculationData;
	}

	/**
	 * Returns three header bytes with instructionP1 at byte 0 and Lc at byte 2, followed by the
	 * tokenless data. Byte 1 is not set here.
	 */
	protected Bytes getTokenCalculationData(int instructionP1, Bytes tokenlessInstallData, int tokenLength) {
		int lc = tokenlessInstallData.getLength(); 
		// Example: in GP 2.0.1 mode with neither token calculation flag set, 20 bytes of data and
		// an 8-byte token give Lc 20 + 8 + 1 = 29; in all other cases Lc is 20.
		if(_gp201 && ! _gp201TokenCalculationGp211 && ! _gp201TokenCalculationLc) {
			lc += tokenLength+1;
		} 
		Bytes tokenCalculationData = new Bytes(3, 0xFF);
		tokenCalculationData.set(0, instructionP1);
		tokenCalculationData.set(2, lc);
		tokenCalculationData.append(tokenlessInstallData);
		return tokenCalculationData;
	}

	/**
	 * Five fields: security domain AID (mandatory), empty, Applet Instance AID (mandatory), empty,
	 * empty. The token field is added by the caller.
	 */
	protected InstallData getTokenlessInstallForExtraditionData(Map extraditionParameters) {
		InstallData installData = new InstallData();
		installData.addParameter((Bytes) extraditionParameters.get("Security Domain AID"), true);
		installData.addParameter(null, false);
		installData.addParameter((Bytes) extraditionParameters.get("Applet Instance AID"), true);
		installData.addParameter(null, false);
		installData.addParameter(null, false);
		return installData;
	}

	/**
	 * Length coding follows the "BER Length Codec" map entry; a missing or false entry gives
	 * one-byte lengths.
	 */
	protected InstallData getTokenlessInstallForInstallData(Map installParameters) {
		Boolean berLengthCodecObj = (Boolean) installParameters.get("BER Length Codec");
		boolean berLengthCodec = berLengthCodecObj != null && berLengthCodecObj.booleanValue() == true;
		InstallData installData = new InstallData(berLengthCodec);
		// The Package AID may be empty only when the native install property is set. Privileges
		// and install parameters are never null here, so those fields always pass the mandatory
		// check unless their encoding is empty.
		installData.addParameter((Bytes) installParameters.get("Package AID"), !_nativeInstall);
		installData.addParameter((Bytes) installParameters.get("Applet Class AID"), true);
		installData.addParameter((Bytes) installParameters.get("Applet Instance AID"), true);
		installData.addParameter(InstallData.getApplicationPrivileges(installParameters, getGpVersion()), true);
		installData.addParameter(InstallData.getInstallParameters(installParameters), true);		
		return installData;
	}

	/**
	 * Same layout as install data, except that the third field holds the "Alias AIDs" entry.
	 */
	protected InstallData getTokenlessInstallForInstallAliasAID(Map installParameters) {
		Boolean berLengthCodecObj = (Boolean) installParameters.get("BER Length Codec");
		boolean berLengthCodec = berLengthCodecObj != null && berLengthCodecObj.booleanValue() == true;
		InstallData installAliasData = new InstallData(berLengthCodec);
		installAliasData.addParameter((Bytes) installParameters.get("Package AID"), !_nativeInstall);
		installAliasData.addParameter((Bytes) installParameters.get("Applet Class AID"), true);
		// The alias AIDs are read from the "Alias AIDs" key, which differs from the "Alias AIDs
		// (4F)" key that getInstallParameters reads.
		installAliasData.addParameter((Bytes) installParameters.get("Alias AIDs"), true);
		installAliasData.addParameter(InstallData.getApplicationPrivileges(installParameters, getGpVersion()), true);
		installAliasData.addParameter(InstallData.getInstallParameters(installParameters), true);		
		return installAliasData;

	}	
	
	
	
	/**
	 * Only the Applet Instance AID and privileges are filled; privileges fall back to the default
	 * encoding when absent.
	 */
	protected InstallData getTokenlessInstallForMakeSelectableData(Map makeSelectableParameters) {
		InstallData installData = new InstallData();
		installData.addParameter(null, false);
		installData.addParameter(null, false);
		installData.addParameter((Bytes) makeSelectableParameters.get("Applet Instance AID"), true);
		installData.addParameter(InstallData.getApplicationPrivileges(makeSelectableParameters, getGpVersion()), true);
		installData.addParameter(null, false);
		return installData;
	}

	/**
	 * Everything but the Applet Instance AID is empty.
	 */
	protected InstallData getTokenlessInstallForPersonalizationData(Map personalizationParameters) {
		InstallData installData = new InstallData();
		installData.addParameter(null, false);
		installData.addParameter(null, false);
		installData.addParameter((Bytes) personalizationParameters.get("Applet Instance AID"), true);
		installData.addParameter(null, false);
		installData.addParameter(null, false);
		return installData;
	}

	/**
	 * Every field is optional here, so any missing entry becomes a single zero length byte.
	 */
	protected InstallData getTokenlessInstallForRegistryUpdateData(Map registryParameters) {
		Boolean berLengthCodecObj = (Boolean) registryParameters.get("BER Length Codec");
		boolean berLengthCodec = berLengthCodecObj != null && berLengthCodecObj.booleanValue() == true;
		InstallData installData = new InstallData(berLengthCodec);
		installData.addParameter((Bytes) registryParameters.get("Security Domain AID"), false);
		installData.addParameter(null, false);
		installData.addParameter((Bytes) registryParameters.get("Applet Instance AID"), false);
		// Uses the variant that returns null for missing privileges, so absent privileges are
		// written empty rather than as a default encoding.
		installData.addParameter(InstallData.getApplicationPrivileges(registryParameters, getGpVersion(), false), false);
		installData.addParameter(InstallData.getRegistryUpdateParameters(registryParameters), false);
		return installData;
	}

	/**
	 * updateProperties overwrites this flag, so a value set here is kept only until the next
	 * updateProperties call.
	 */
	@Override
	public void setTokenCalculationLc(boolean tokenCalculationLc) {
		_gp201TokenCalculationLc = tokenCalculationLc;
	}

	/**
	 * Reads all encoding flags from the current GP version properties; each missing property falls
	 * back to false, and the install version falls back to GP_V211.
	 */
	@Override
	public void updateProperties() {
		_c4length82 = getGpVersion().getProperties().getBooleanProperty("Cmd.Load.C4Length82", false);
		int versionEncoding = getGpVersion().getProperties().getIntProperty("Cmd.Install.Version", GpVersionProperty.GP_V211);
		// Example: any configured version below GP_V21 turns on GP 2.0.1 mode, while the default
		// GP_V211 leaves it off.
		_gp201 = (versionEncoding<GpVersionProperty.GP_V21 ? true : false);
		_gp201TokenCalculationLc = getGpVersion().getProperties().getBooleanProperty("Cmd.Install.Gp201.TokenCalc.Lc", false);
		_gp201TokenCalculationGp211 = getGpVersion().getProperties().getBooleanProperty("Cmd.Install.Gp201.TokenCalcGp211", false);
		_forceLoadFileDap = getGpVersion().getProperties().getBooleanProperty("Cmd.Install.Load.Lfdbh.Always", false);
		_nativeInstall = getGpVersion().getProperties().getBooleanProperty("Cmd.Install.Install.Native", false);
	}

}
