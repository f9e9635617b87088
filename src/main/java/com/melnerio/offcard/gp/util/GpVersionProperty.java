/*
 * Holds the string keys of the GlobalPlatform version properties, plus integer constants for
 * GlobalPlatform versions. Both getPropertyNames methods read this class's public fields by
 * reflection and gather every String value into a sorted array with no duplicates. The integer
 * version constants are never returned, because only String values are kept. The card-type
 * overload also drops eight RSA-related keys when the card type id ends with SmartsimV34 or
 * SmartsimV35. Nothing is shared between calls: each call builds a new set and a new array.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.gp.card.GpCardType;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;

/**
 * Names of the GlobalPlatform version properties and the GlobalPlatform version constants.
 *
 */
public abstract class GpVersionProperty {
    /**
     * Key of the version property itself. The int constants below encode a version as
     * major*1000000 + minor*10000 + patch*100, so v2.1.1 gives 2000000 + 10000 + 100 = 2010100 and
     * v2.2 gives 2020000. Plain integer comparison therefore follows version order while minor and
     * patch stay below 100.
     */
    public static final String VERSION = "Version";

    // v2.0.1
    public static final int GP_V201 = 2000100;

    // v2.1
    public static final int GP_V21 = 2010000;

    // v2.1.1
    public static final int GP_V211 = 2010100;

    // v2.2
    public static final int GP_V22 = 2020000;

    // v2.3
    public static final int GP_V23 = 2030000;

    /**
     * Keys are dotted paths, and a sub-key extends its parent's text (Cmd.Delete, then
     * Cmd.Delete.Key, then Cmd.Delete.Key.AllVersions). In the sorted result, a parent therefore
     * comes directly before the sub-keys that share its prefix.
     */
    public static final String CMD_APDU_MAXDATASIZE = "Cmd.Apdu.MaxDataSize";

    public static final String CMD_CHANGEPIN = "Cmd.ChangePin";

    public static final String CMD_DELETE = "Cmd.Delete";

    public static final String CMD_DELETE_P1CHAINING = "Cmd.Delete.P1Chaining";

    public static final String CMD_DELETE_KEY = "Cmd.Delete.Key";

    public static final String CMD_DELETE_KEY_ALLVERSIONS = "Cmd.Delete.Key.AllVersions";

    public static final String CMD_DELETE_MULTIPLE = "Cmd.Delete.Multiple";

    public static final String CMD_DELETE_RELATED = "Cmd.Delete.Related";

    public static final String CMD_GETDATA = "Cmd.GetData";

    public static final String CMD_GETDATA_FREESPACE = "Cmd.GetData.FreeSpace";

    public static final String CMD_GETDATA_FREESPACE_SET = "Cmd.GetData.FreeSpace.Set";

    public static final String CMD_GETDATA_KEYINFO = "Cmd.GetData.KeyInfo";

    public static final String CMD_GETDATA_KEYINFO_P1CHAINING = "Cmd.GetData.KeyInfo.P1Chaining";

    public static final String CMD_GETFREESPACE = "Cmd.GetFreeSpace";

    public static final String CMD_GETSTATUS = "Cmd.GetStatus";

    public static final String CMD_GETSTATUS_P1ISD = "Cmd.GetStatus.P1Isd";

    public static final String CMD_GETSTATUS_P1APPLETS = "Cmd.GetStatus.P1Applets";

    public static final String CMD_GETSTATUS_P1PACKAGES = "Cmd.GetStatus.P1Packages";

    public static final String CMD_GETSTATUS_P1PACKAGESAPPLETCLASSES = "Cmd.GetStatus.P1PackagesAppletClasses";

    public static final String CMD_GETSTATUS_P2DATA = "Cmd.GetStatus.P2Data";

    /**
     * The string value spells out RegistryData even though the constant name abbreviates it.
     * Lookups that work from the string must use the value, not the constant name.
     */
    public static final String CMD_GETSTATUS_P2REGDATA = "Cmd.GetStatus.P2RegistryData";

    public static final String CMD_GETSTATUS_ASSOCIATEDSD = "Cmd.GetStatus.AssociatedSd";

    public static final String CMD_GETSTATUS_PACKAGEVERSION = "Cmd.GetStatus.PackageVersion";

    public static final String CMD_GETSTATUS_SCPREGDATA = "Cmd.GetStatus.ScpRegData";

    public static final String CMD_GETSTATUS_SEARCHCRITERIA_SET = "Cmd.GetStatus.SearchCriteria.Set";

    public static final String CMD_INITIALIZEUPDATE = "Cmd.InitializeUpdate";

    public static final String CMD_INITIALIZEUPDATE_P2KID = "Cmd.InitializeUpdate.P2Kid";

    public static final String CMD_INSTALL = "Cmd.Install";

    public static final String CMD_INSTALL_VERSION = "Cmd.Install.Version";

    public static final String CMD_INSTALL_P1LOAD = "Cmd.Install.P1Load";

    public static final String CMD_INSTALL_P1INSTALL = "Cmd.Install.P1Install";

    public static final String CMD_INSTALL_P1MAKESELECTABLE = "Cmd.Install.P1MakeSelectable";

    public static final String CMD_INSTALL_P1INSTALLMAKESELECTABLE = "Cmd.Install.P1InstallMakeSelectable";

    public static final String CMD_INSTALL_P1EXTRADITION = "Cmd.Install.P1Extradition";

    public static final String CMD_INSTALL_P1PERSONALIZATION = "Cmd.Install.P1Personalization";

    public static final String CMD_INSTALL_P1REGISTRYUPDATE = "Cmd.Install.P1RegistryUpdate";

    public static final String CMD_INSTALL_LOAD_LFDBH_ALWAYS = "Cmd.Install.Load.Lfdbh.Always";

    public static final String CMD_INSTALL_TOKEN = "Cmd.Install.Token";

    /**
     * This RSA-related key is not among the eight compared in getPropertyNames(GpCardType), so it
     * is still returned for SmartsimV34/V35 card types.
     */
    public static final String CMD_RSA_KEY_LENGTH = "Cmd.Rsa.KeyLength";

    /**
     * One of the eight keys that getPropertyNames(GpCardType) leaves out when the card type id
     * ends with SmartsimV34 or SmartsimV35.
     */
    public static final String CMD_INSTALL_TOKEN_RSA = "Cmd.Install.Token.Rsa";

    public static final String CMD_INSTALL_TOKEN_DES = "Cmd.Install.Token.Des";

    public static final String CMD_INSTALL_GP201_TOKENCALC_LC = "Cmd.Install.Gp201.TokenCalc.Lc";

    public static final String CMD_INSTALL_GP201_TOKENCALC_GP211 = "Cmd.Install.Gp201.TokenCalcGp211";

    public static final String CMD_INSTALL_INSTALL_A0 = "Cmd.Install.Install.A0";

    public static final String CMD_INSTALL_INSTALL_A1 = "Cmd.Install.Install.A1";

    public static final String CMD_INSTALL_INSTALL_NATIVE = "Cmd.Install.Install.Native";

    public static final String CMD_INSTALL_INSTALL_B0 = "Cmd.Install.Install.B0";

    public static final String CMD_INSTALL_INSTALL_GP22_B0 = "Cmd.Install.Install.GP22.B0";

    public static final String CMD_INSTALL_INSTALL_82 = "Cmd.Install.Install.82";

    public static final String CMD_INSTALL_INSTALL_83 = "Cmd.Install.Install.83";

    public static final String CMD_INSTALL_INSTALL_B1 = "Cmd.Install.Install.B1";

    public static final String CMD_INSTALL_INSTALL_CA = "Cmd.Install.Install.Ca";

    public static final String CMD_INSTALL_INSTALL_EA = "Cmd.Install.Install.Ea";

    public static final String CMD_INSTALL_INSTALL_FE = "Cmd.Install.Install.Fe";

    public static final String CMD_INSTALL_REGISTRYUPDATE_FE = "Cmd.Install.RegistryUpdate.Fe";

    public static final String CMD_INSTALL_REGISTRYUPDATE_A0 = "Cmd.Install.RegistryUpdate.A0";

    public static final String CMD_INSTALL_REGISTRYUPDATE_A1 = "Cmd.Install.RegistryUpdate.A1";

    public static final String CMD_INSTALL_REGISTRYUPDATE_82 = "Cmd.Install.RegistryUpdate.82";

    public static final String CMD_INSTALL_REGISTRYUPDATE_83 = "Cmd.Install.RegistryUpdate.83";

    public static final String CMD_INSTALL_REGISTRYUPDATE_OPEN = "Cmd.Install.RegistryUpdate.Open";

    public static final String CMD_LOAD = "Cmd.Load";

    public static final String CMD_LOAD_C4LENGTH82 = "Cmd.Load.C4Length82";

    public static final String CMD_LOAD_CONFIDENTIAL_DES = "Cmd.Load.Confidential.Des";

    public static final String CMD_LOAD_CONFIDENTIAL_AES = "Cmd.Load.Confidential.Aes";

    public static final String CMD_LOAD_DAP = "Cmd.Load.Dap";

    public static final String CMD_LOAD_DAP_DES = "Cmd.Load.Dap.Des";

    public static final String CMD_LOAD_DAP_DES_FULL = "Cmd.Load.Dap.Des.Full";

    public static final String CMD_LOAD_DAP_DES_RETAIL = "Cmd.Load.Dap.Des.Retail";

    /**
     * Also excluded for SmartsimV34/V35 card types by the equalsIgnoreCase chain in
     * getPropertyNames(GpCardType).
     */
    public static final String CMD_LOAD_DAP_RSA = "Cmd.Load.Dap.Rsa";

    public static final String CMD_PUTDATA = "Cmd.PutData";

    public static final String CMD_PUTKEY = "Cmd.PutKey";

    public static final String CMD_PUTKEY_P1CHAINING = "Cmd.PutKey.P1Chaining";

    public static final String CMD_PUTKEY_P2MULTIPLEDES = "Cmd.PutKey.P2MultipleDes";

    public static final String CMD_PUTKEY_AESKCVPATTERN = "Cmd.PutKey.AesKcvPattern";

    public static final String CMD_PUTKEY_DESID = "Cmd.PutKey.DesId";

    public static final String CMD_PUTKEY_RSAVISA201 = "Cmd.PutKey.RsaVisa201";

    public static final String CMD_PUTKEY_STATICDEK = "Cmd.PutKey.StaticDek";

    public static final String CMD_PUTKEY_KEYSET_KI = "Cmd.PutKey.KeySet.Ki";

    public static final String CMD_PUTKEY_KEYSET_KV_MIN = "Cmd.PutKey.KeySet.Kv.Min";

    public static final String CMD_PUTKEY_KEYSET_GENERIC = "Cmd.PutKey.KeySet.Generic";

    public static final String CMD_PUTKEY_KEYSET_GENERIC_KI = "Cmd.PutKey.KeySet.Generic.Ki";

    public static final String CMD_PUTKEY_KEYSET_SC_3AES = "Cmd.PutKey.KeySet.Sc.3Aes";

    public static final String CMD_PUTKEY_KEYSET_SC_3AES_KI = "Cmd.PutKey.KeySet.Sc.3Aes.Ki";

    public static final String CMD_PUTKEY_KEYSET_SC_3DES = "Cmd.PutKey.KeySet.Sc.3Des";

    public static final String CMD_PUTKEY_KEYSET_SC_3DES_KI = "Cmd.PutKey.KeySet.Sc.3Des.Ki";

    public static final String CMD_PUTKEY_KEYSET_SC_DESMASTER = "Cmd.PutKey.KeySet.Sc.DesMaster";

    public static final String CMD_PUTKEY_KEYSET_SC_DESMASTER_KI = "Cmd.PutKey.KeySet.Sc.DesMaster.Ki";

    public static final String CMD_PUTKEY_KEYSET_DAP_DES = "Cmd.PutKey.KeySet.Dap.Des";

    public static final String CMD_PUTKEY_KEYSET_DAP_DES_FULL = "Cmd.PutKey.KeySet.Dap.Des.Full";

    public static final String CMD_PUTKEY_KEYSET_DAP_DES_FULL_KV = "Cmd.PutKey.KeySet.Dap.Des.Full.Kv";

    public static final String CMD_PUTKEY_KEYSET_DAP_DES_FULL_KI = "Cmd.PutKey.KeySet.Dap.Des.Full.Ki";

    public static final String CMD_PUTKEY_KEYSET_DAP_DES_RETAIL = "Cmd.PutKey.KeySet.Dap.Des.Retail";

    public static final String CMD_PUTKEY_KEYSET_DAP_DES_RETAIL_KV = "Cmd.PutKey.KeySet.Dap.Des.Retail.Kv";

    public static final String CMD_PUTKEY_KEYSET_DAP_DES_RETAIL_KI = "Cmd.PutKey.KeySet.Dap.Des.Retail.Ki";

    public static final String CMD_PUTKEY_KEYSET_ETSI_DAP_DES = "Cmd.PutKey.KeySet.Etsi.Dap.Des";

    public static final String CMD_PUTKEY_KEYSET_ETSI_DAP_DES_KV = "Cmd.PutKey.KeySet.Etsi.Dap.Des.Kv";

    public static final String CMD_PUTKEY_KEYSET_ETSI_DAP_DES_KI = "Cmd.PutKey.KeySet.Etsi.Dap.Des.Ki";

    /**
     * This key and its Kv and Ki variants are all excluded for SmartsimV34/V35 card types.
     */
    public static final String CMD_PUTKEY_KEYSET_DAP_RSA = "Cmd.PutKey.KeySet.Dap.Rsa";

    public static final String CMD_PUTKEY_KEYSET_DAP_RSA_KV = "Cmd.PutKey.KeySet.Dap.Rsa.Kv";

    public static final String CMD_PUTKEY_KEYSET_DAP_RSA_KI = "Cmd.PutKey.KeySet.Dap.Rsa.Ki";

    /**
     * Not in the exclusion list, so it is kept for every card type, SmartsimV34/V35 included.
     */
    public static final String CMD_PUTKEY_KEYSET_RSA_PRIVATE_CRT = "Cmd.PutKey.KeySet.Rsa.Private.Crt";

    /**
     * This key and its Kv and Ki variants are excluded for SmartsimV34/V35 card types.
     */
    public static final String CMD_PUTKEY_KEYSET_DM_RSA = "Cmd.PutKey.KeySet.Dm.Rsa";

    public static final String CMD_PUTKEY_KEYSET_DM_RSA_KV = "Cmd.PutKey.KeySet.Dm.Rsa.Kv";

    public static final String CMD_PUTKEY_KEYSET_DM_RSA_KI = "Cmd.PutKey.KeySet.Dm.Rsa.Ki";

    /**
     * Not matched by the exclusion chain, because equalsIgnoreCase compares whole strings and not
     * prefixes, so it is kept for SmartsimV34/V35.
     */
    public static final String CMD_PUTKEY_KEYSET_DM_RSA_NOT_GP = "Cmd.PutKey.KeySet.Dm.Rsa.NotGp";

    public static final String CMD_PUTKEY_KEYSET_DM_DES = "Cmd.PutKey.KeySet.Dm.Des";

    public static final String CMD_PUTKEY_KEYSET_DM_DES_KV = "Cmd.PutKey.KeySet.Dm.Des.Kv";

    public static final String CMD_PUTKEY_KEYSET_DM_DES_KI = "Cmd.PutKey.KeySet.Dm.Des.Ki";

    /**
     * The three DM RSA receipt keys are not in the exclusion list, so they are returned for every
     * card type.
     */
    public static final String CMD_PUTKEY_KEYSET_DM_RSA_RECEIPT_DES = "Cmd.PutKey.KeySet.Dm.Rsa.Receipt.Des";

    public static final String CMD_PUTKEY_KEYSET_DM_RSA_RECEIPT_DES_KV = "Cmd.PutKey.KeySet.Dm.Rsa.Receipt.Des.Kv";

    public static final String CMD_PUTKEY_KEYSET_DM_RSA_RECEIPT_DES_KI = "Cmd.PutKey.KeySet.Dm.Rsa.Receipt.Des.Ki";

    public static final String CMD_PUTKEY_KEYSET_RECEIPT_DES = "Cmd.PutKey.KeySet.Receipt.Des";

    public static final String CMD_PUTKEY_KEYSET_RECEIPT_DES_KV = "Cmd.PutKey.KeySet.Receipt.Des.Kv";

    public static final String CMD_PUTKEY_KEYSET_RECEIPT_DES_KI = "Cmd.PutKey.KeySet.Receipt.Des.Ki";

    public static final String CMD_PUTKEY_KEYSET_OTA = "Cmd.PutKey.KeySet.Ota";

    public static final String CMD_PUTKEY_KEYSET_OTA_KI = "Cmd.PutKey.KeySet.Ota.Ki";

    public static final String CMD_PUTKEY_KEYSET_CONFLOAD_DES = "Cmd.PutKey.KeySet.ConfLoad.Des";

    public static final String CMD_PUTKEY_KEYSET_CONFLOAD_DES_KV = "Cmd.PutKey.KeySet.ConfLoad.Des.Kv";

    public static final String CMD_PUTKEY_KEYSET_CONFLOAD_DES_KI = "Cmd.PutKey.KeySet.ConfLoad.Des.Ki";

    public static final String CMD_PUTKEY_KEYSET_CONFLOAD_AES = "Cmd.PutKey.KeySet.ConfLoad.Aes";

    public static final String CMD_PUTKEY_KEYSET_CONFLOAD_AES_KV = "Cmd.PutKey.KeySet.ConfLoad.Aes.Kv";

    public static final String CMD_PUTKEY_KEYSET_CONFLOAD_AES_KI = "Cmd.PutKey.KeySet.ConfLoad.Aes.Ki";

    public static final String CMD_PUTKEY_KEYSET_DEK_AES = "Cmd.PutKey.KeySet.Dek.Aes";

    public static final String CMD_PUTKEY_KEYSET_DEK_AES_KV = "Cmd.PutKey.KeySet.Dek.Aes.Kv";

    public static final String CMD_PUTKEY_KEYSET_DEK_AES_KI = "Cmd.PutKey.KeySet.Dek.Aes.Ki";

    public static final String CMD_PUTKEY_KEYSET_DEK_DES = "Cmd.PutKey.KeySet.Dek.Des";

    public static final String CMD_PUTKEY_KEYSET_DEK_DES_KV = "Cmd.PutKey.KeySet.Dek.Des.Kv";

    public static final String CMD_PUTKEY_KEYSET_DEK_DES_KI = "Cmd.PutKey.KeySet.Dek.Des.Ki";

    public static final String CMD_SELECT = "Cmd.Select";

    public static final String CMD_SELECT_ISD = "Cmd.Select.Isd";

    public static final String CMD_SETSTATUS = "Cmd.SetStatus";

    public static final String CMD_SETSTATUS_P2SDPERSONALIZED = "Cmd.SetStatus.P2SdPersonalized";

    public static final String CMD_STOREDATA = "Cmd.StoreData";

    public static final String CMD_STOREDATA_BER = "Cmd.StoreData.Ber";

    public static final String CMD_STOREDATA_DGI = "Cmd.StoreData.Dgi";

    public static final String CMD_STOREDATA_BERVIADGI = "Cmd.StoreData.BerViaDgi";

    public static final String CMD_STOREDATA_P1BER = "Cmd.StoreData.P1Ber";

    public static final String CMD_STOREDATA_P1DGI = "Cmd.StoreData.P1Dgi";

    public static final String CMD_STOREDATA_BER_DEFAULT = "Cmd.StoreData.Ber.Default";

    public static final String CMD_STOREDATA_DGI_DEFAULT = "Cmd.StoreData.Dgi.Default";

    public static final String CMD_STOREDATA_BER_SET = "Cmd.StoreData.Ber.Set";

    public static final String CMD_STOREDATA_DGI_SET = "Cmd.StoreData.Dgi.Set";

    public static final String CMD_UNBLOCKPIN = "Cmd.UnblockPin";

    public static final String HTTP_RAM = "Http.Ram";

    public static final String LCS_VERSION = "Lcs.Version";

    public static final String LCS_SPECIFIC_SET = "Lcs.Specific.Set";

    public static final String OTA_GETRESPONSE = "Ota.GetResponse";

    public static final String OTA_KV_SET = "Ota.Kv.Set";

    public static final String OTA_RAM = "Ota.Ram";

    public static final String OTA_RAM_GETSTATUS_SW6310 = "Ota.Ram.GetStatus.Sw6310";

    public static final String OTA_RAM_PUTKEY_ACTIVATION_RSP = "Ota.Ram.PutKey.Activation.Rsp";

    public static final String PRIVILEGES_VERSION = "Privileges.Version";

    public static final String PRIVILEGES_GP22_ISD_IMPLICIT = "Privileges.Gp22.Isd.Implicit";

    public static final String PRIVILEGES_APPL_SET = "Privileges.Appl.Set";

    public static final String PRIVILEGES_SD_SET = "Privileges.Sd.Set";

    public static final String SCP = "Scp";

    public static final String SCP_VERSION = "Scp.Version";

    public static final String SCP_PROTOCOL = "Scp.Protocol";

    public static final String SCP_OPTION = "Scp.Option";

    public static final String SCP_KEYSET_3AES = "Scp.KeySet.3Aes";

    public static final String SCP_KEYSET_3DES = "Scp.KeySet.3Des";

    public static final String SCP_KEYSET_DESMASTER = "Scp.KeySet.DesMaster";

    public static final String SCP_KEYSET_DESMASTER_SET = "Scp.KeySet.DesMaster.Set";

    public static final String SD_HIERARCHY_VERSION = "Sd.Hierarchy.Version";

    /**
     * Because the TreeSet orders by String natural order, which is case-sensitive and goes by
     * character code, the key declared after this one ("BerLengthCodec") comes first in both
     * results: 'B' sorts before 'C'.
     */
    public static final String VERSION_INFO = "Version.Info";

    // available for every card type
    public static final String BER_LENGTH_CODEC = "BerLengthCodec";


	/**
	 * Gets the property names, leaving out the RSA related ones for Smartsim V34/V35 card types.
	 *
	 * @param cardType the card type
	 * @return the property names
	 */
	public static String[] getPropertyNames(GpCardType cardType){
        // A TreeSet is needed because getFields returns fields in no specified order; the set
        // gives ascending lexical order and silently absorbs duplicate values.
        Set<String> keys = new TreeSet<>();
        // getFields returns only public fields, including inherited public ones. Every key here is
        // public static, so each one is visited.
        Field[] fields = GpVersionProperty.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            try {
                // Passing null as the instance works only because these fields are static. Any
                // failure here, or later in the try block, falls through to the catch and the
                // field is skipped.
                Object o = fields[i].get(null);
                // The GP_V* int constants come back boxed as Integer, fail this test and are never
                // added, so the result holds only property keys.
                if(o instanceof String){
                	// The id is read again for each String field. If cardType is null, or getId
                	// returns null, the NullPointerException is caught below for every field and
                	// the method returns an empty array. endsWith is case-sensitive, so an id
                	// ending in "smartsimv34" is not filtered.
                	if(cardType.getId().endsWith("SmartsimV34") || cardType.getId().endsWith("SmartsimV35")){
                        // Smartsim V34/V35: leave out the RSA related properties
                		if(((String)o).equalsIgnoreCase(CMD_PUTKEY_KEYSET_DAP_RSA) ||
                    			((String)o).equalsIgnoreCase(CMD_PUTKEY_KEYSET_DAP_RSA_KI) ||
                    			((String)o).equalsIgnoreCase(CMD_PUTKEY_KEYSET_DAP_RSA_KV) ||
                    			((String)o).equalsIgnoreCase(CMD_PUTKEY_KEYSET_DM_RSA) ||
                    			((String)o).equalsIgnoreCase(CMD_PUTKEY_KEYSET_DM_RSA_KI) ||
                    			((String)o).equalsIgnoreCase(CMD_PUTKEY_KEYSET_DM_RSA_KV) ||
                    			((String)o).equalsIgnoreCase(CMD_LOAD_DAP_RSA) || 
                    			((String)o).equalsIgnoreCase(CMD_INSTALL_TOKEN_RSA) ){
                			// Skipping before the add below leaves the key out of the result. The
                			// eight compared strings are distinct and all declared here, so a
                			// SmartsimV35 id yields exactly eight fewer names than
                			// getPropertyNames().
                			continue;
                		}
                	}
                	// A String field that passed the card-type check, or any String field for
                	// other card types, lands here. TreeSet.add keeps its sorted order and ignores
                	// a repeated value.
                	keys.add((String)o);
                }else{
                	// Non-String fields, which here are the int version constants, are dropped
                	// without error.
                	continue;
                }
            } catch (Exception e) {
                // Reflection errors and the card-type NullPointerException are swallowed, so a
                // failing field only goes missing from the result and the caller gets no signal.
                continue;
            }
        }
        // The array is sized to the set, so toArray fills it exactly in ascending order; for
        // example, "BerLengthCodec" is at index 0 and "Cmd.Apdu.MaxDataSize" follows it.
        return keys.toArray(new String[keys.size()]);
	}
	
	/**
	 * Gets the property names.
	 *
	 * @return the property names
	 */
	public static String[] getPropertyNames(){
        // Same walk as the card-type overload but with no filter, so this result is always a
        // superset of that one for any card type.
        Set<String> keys = new TreeSet<>();
        Field[] fields = GpVersionProperty.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            try {
                // The static-field read takes no instance; the int version constants are boxed
                // here and rejected by the instanceof test.
                Object o = fields[i].get(null);
                if(o instanceof String){
                	// Every String constant is kept, the RSA-related keys included.
                	keys.add((String)o);
                }else{
                	continue;
                }
            } catch (Exception e) {
                // A field that cannot be read is skipped silently rather than failing the whole
                // call.
                continue;
            }
        }
        // Returns a new sorted array on each call, so callers may change it without affecting
        // later calls.
        return keys.toArray(new String[keys.size()]);
	}

}
