/*
 * Adapts a GlobalPlatform security domain so that its command profile follows the card's own
 * configuration data. After each select, until the _isConfigured flag is set, select asks for tag
 * CB through the overridden getData. An answer of at least two bytes goes to
 * getConfiguredGpVersion, which picks a GP 2.0.1 or GP 2.1.1 base from one bit of the second byte
 * and installs the edited profile on the APDU builder. A failed request also sets the flag, so the
 * version already on the builder stays in place; setProperties applies its GP version only while
 * the flag is still false. The nested install-data class keeps the C9 install parameters and reads
 * the DAP algorithm and key version from bytes 4 and 5.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.keysets.IGpDapVerificationKeySet.DapAlgorithm;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IProperties;
import com.melnerio.offcard.util.Tag;

public class SmartCafeExpertTeSecurityDomain extends GpSecurityDomain
{
    /**
     * Holds the C9 install parameters. A default value is the two configuration bytes followed by
     * 6F 03, an algorithm code and a key version, which makes six bytes.
     */
    public static class SmartCafeExpertTeSsdInstallData implements ISsdInstallData
    {
        private Bytes _c9Data = new Bytes(0, 6);
        /**
         * Two configuration bytes that prefix every default C9 value; fixed once by the
         * constructor.
         */
        private Bytes _defaultConfigData = new Bytes(2);

        public SmartCafeExpertTeSsdInstallData(Bytes defaultConfigData)
        {
            // The length is checked so that every default C9 value comes out at exactly six bytes.
            if (defaultConfigData.getLength() != 2)
                throw new IllegalArgumentException("default configuration data must be 2 bytes long");
            _defaultConfigData.assign(defaultConfigData);
        }

        //----- ISsdInstallData interface --------------------------------------

        @Override
        public DapAlgorithm getDapAlgorithm()
        {
            // The setters leave the data at length 0, 1 or 6, so this test returns null for an
            // empty or one-byte value.
            if (_c9Data.getLength() < 6)
                return null;

            // Byte 4 holds the algorithm code. Example: setDefaultC9Data(Rsa) with configuration
            // bytes C0 24 gives C0 24 6F 03 02 73; byte 4 is 02, which maps to Rsa.
            switch (_c9Data.get(4))
            {
                case 1:
                    return DapAlgorithm.DesRetail;
                case 2:
                    return DapAlgorithm.Rsa;
                case 3:
                    return DapAlgorithm.DesEde;
                default:
                    return null;
            }
        }

        @Override
        public int getDapVerificationKeySetVersion()
        {
            // Only a full six-byte value carries a key version; anything else gives -1.
            if (_c9Data.getLength() != 6)
                return -1;
            // Byte 5 holds the key version; in default data it equals
            // getDefaultDapVerificationKeySetVersion for the same algorithm, for example 0x73 for
            // Rsa.
            return _c9Data.get(5);
        }

        @Override
        public int getDefaultDapVerificationKeySetVersion(
            DapAlgorithm dapAlgorithm)
        {
            // These values are the last bytes appended by setDefaultC9Data, so the defaults and
            // the C9 data agree.
            if (dapAlgorithm == DapAlgorithm.DesRetail)
                return 0x72;
            else if (dapAlgorithm == DapAlgorithm.Rsa)
                return 0x73;
            else if (dapAlgorithm == DapAlgorithm.DesEde)
                return 0x74;
            else
                return -1;
        }

        @Override
        public Bytes getC9Data()
        {
            return (Bytes)_c9Data.clone();
        }

        @Override
        public Aid getClassAid(
            DapAlgorithm dapAlgorithm)
        {
            // Rsa gets its own AID; DesRetail, DesEde and null all share the other one. Each
            // package AID below is the matching class AID without its last byte.
            if (dapAlgorithm == DapAlgorithm.Rsa)
                return new Aid("A0 00 00 00 03 53 50 41");
            else
                return new Aid("A0 00 00 00 03 53 44 41");
        }

        @Override
        public Aid getPackageAid(
            DapAlgorithm dapAlgorithm)
        {
            if (dapAlgorithm == DapAlgorithm.Rsa)
                return new Aid("A0 00 00 00 03 53 50");
            else
                return new Aid("A0 00 00 00 03 53 44");
        }

        @Override
        public void setDefaultC9Data(
            DapAlgorithm dapAlgorithm)
        {
            // A null or unknown algorithm empties the data, and getDapAlgorithm then returns null.
            if (dapAlgorithm == DapAlgorithm.DesRetail)
                _c9Data.assign(_defaultConfigData).append(new Bytes("6F 03 01 72"));
            else if (dapAlgorithm == DapAlgorithm.Rsa)
                _c9Data.assign(_defaultConfigData).append(new Bytes("6F 03 02 73"));
            else if (dapAlgorithm == DapAlgorithm.DesEde)
                _c9Data.assign(_defaultConfigData).append(new Bytes("6F 03 03 74"));
            else
                _c9Data.empty();
        }

        @Override
        public boolean reauthenticate()
        {
            // Always true, whatever the C9 data holds.
            return true;
        }

        @Override
        public void setC9Data(
            Bytes c9Data)
        {
            // Null empties the data, and lengths 0, 1 and 6 are stored as given. Any other length
            // throws, so the data never takes a length the readers above do not expect.
            if (c9Data == null)
                _c9Data.empty();
            else if (c9Data.getLength() == 0 ||
                     c9Data.getLength() == 1 ||
                     c9Data.getLength() == 6)
                _c9Data.assign(c9Data);
            else
                throw new IllegalArgumentException("illegal data length");
        }
    }

    /**
     * Tag CB: select requests this data to pick the profile, and getData recognises it in answers.
     */
    private static final Tag ConfigurationTag = new Tag("CB");

    /**
     * Becomes true once tag CB has reconfigured the builder or the request failed. This stops
     * repeat requests on later selects and stops setProperties and later tag CB answers from
     * overriding the version.
     */
    protected boolean _isConfigured = false;

    public SmartCafeExpertTeSecurityDomain(
        IChannel channel,
        Aid      selectAid)
    {
        super(channel, selectAid);
    }

    @Override
    public Bytes getData(
            Tag tag)
    throws TerminalException
    {
        // The data is always fetched and returned unchanged; reconfiguration is only a side effect
        // for tag CB.
        Bytes data = super.getData(tag);
        // Only tag CB with at least 2 bytes reconfigures, and only while not configured. A shorter
        // answer leaves the flag false, so the next select asks again.
        if (!_isConfigured && ConfigurationTag.equals(tag) && (data.getLength() >= 2))
        {
            // Once configured, a later tag CB answer with different bytes does not change the
            // version.
            getApduBuilder().setVersion(getConfiguredGpVersion(data));
            _isConfigured = true;
        }
        return data;
    }

    @Override
    public Bytes select()
    throws TerminalException
    {
        // The superclass select runs first, so the tag CB request goes to the domain that has just
        // been selected.
        Bytes fci = super.select();
        if (!_isConfigured)
        {
            // Request the configuration (tag CB) to determine the GP version.
            try
            {
                // This goes through the override above, which installs the version; the returned
                // bytes are not needed here.
                getData(ConfigurationTag);
            }
            catch (Exception ignore)
            {
                // Any exception sets the flag and is swallowed, so select still returns the FCI,
                // later selects stop asking and the builder keeps its current version.
                _isConfigured = true;
            }
        }
        return fci;
    }

    @Override
    public void setProperties(
        ICardComponentProperties properties)
    {
        // The properties are always stored, even once configured; only their GP version is ignored
        // then. Null is accepted and changes nothing on the builder.
        _properties = properties;
        // Unless configured via tag CB, use the GP version of the given properties.
        if (!_isConfigured && (properties != null) && (properties.getGpVersion() != null))
            getApduBuilder().setVersion(properties.getGpVersion());
    }

    /**
     * Any caller can use this to build a version from tag CB bytes. Input shorter than two bytes
     * falls through to the GP 2.1.1 branch.
     */
    public GpVersion getConfiguredGpVersion(
        Bytes data)
    {
        IProperties props = null;
        // Only bit 0x08 of the second byte decides the branch: a second byte of 0x08 or 0x0C
        // selects the GP 2.0.1 base, while 0x04 or 0x00 selects GP 2.1.1.
        if ( (data.getLength()>=2) && ((data.get(1) & 0x08) == 0x08) )
        {
            // The GP 2.0.1 branch changes token calculation, the PUT KEY DES identifier, RSA key
            // format and C4 length coding, and it sets the same DAP key versions (0x72, 0x73,
            // 0x74) as the install data defaults.
            props = (IProperties)GpVersion.V201.getProperties().clone();
            props.setBooleanProperty("Cmd.Delete.Key.AllVersions",                  false);
            props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid",                  false);
            props.setBooleanProperty("Cmd.Install.Gp201.TokenCalcGp211",            true);
            props.setBooleanProperty("Cmd.Install.Install.Ca",                      false);
            props.setBooleanProperty("Cmd.Install.Install.Ea",                      false);
            props.setBooleanProperty("Cmd.Load.C4Length82",                         true);
            props.setHexIntProperty("Cmd.PutKey.DesId",                             0x81);
            props.setBooleanProperty("Cmd.PutKey.RsaVisa201",                       true);
            props.setHexIntProperty("Cmd.PutKey.KeySet.Ki",                         0x01);
            props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Full.Kv",            0x74);
            props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Full.Ki",            0x01);
            props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Retail.Kv",          0x72);
            props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Retail.Ki",          0x01);
            props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Rsa.Kv",                 0x73);
            props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Rsa.Ki",                 0x01);
            props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa",                    false);
            props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa.NotGp",              true);
            props.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des",              false);
            props.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des",               false);
            props.setBooleanProperty("Cmd.SetStatus.P2SdPersonalized",              false);
        }
        else 
        {
            // The GP 2.1.1 branch turns key deletion, OTA, ConfLoad and DEK key sets off while
            // keeping the same DAP key versions.
            props = (IProperties)GpVersion.V211.getProperties().clone();
            props.setBooleanProperty("Cmd.Delete.Key",                              false);
            props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid",                  false);
            props.setBooleanProperty("Cmd.Install.P1Personalization",               false);
            props.setBooleanProperty("Cmd.Install.Install.Ca",                      false);
            props.setBooleanProperty("Cmd.Install.Install.Ea",                      false);
            props.setBooleanProperty("Cmd.Load.C4Length82",                         true);
            props.setHexIntProperty("Cmd.PutKey.KeySet.Ki",                         0x01);
            props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Full.Kv",            0x74);
            props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Full.Ki",            0x01);
            props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Retail.Kv",          0x72);
            props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Retail.Ki",          0x01);
            props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Rsa.Kv",                 0x73);
            props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Rsa.Ki",                 0x01);
            props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa",                    false);
            props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa.NotGp",              true);
            props.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des",              false);
            props.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des",               false);
            props.setBooleanProperty("Cmd.PutKey.KeySet.Ota",                       false);
            props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des",              false);
            props.setBooleanProperty("Cmd.PutKey.KeySet.Dek.Des",                   false);
            props.setBooleanProperty("Cmd.SetStatus.P2SdPersonalized",              false);

            // STORE DATA uses DGI, with BER carried through DGI. The setting for the tags in the
            // DGI list is given as one colon-separated string.
            props.setBooleanProperty("Cmd.StoreData.Ber",                           false);
            props.setBooleanProperty("Cmd.StoreData.Dgi",                           true);
            props.setBooleanProperty("Cmd.StoreData.BerViaDgi",                     true);
            props.setStringProperty("Cmd.StoreData.Dgi.Set",                        "CF:9F66:9F67:9F70:9F7F");
            props.setBooleanProperty("Cmd.StoreData.Ber.Default",                   true);
        }
        return new GpVersion(props);
    }
}
