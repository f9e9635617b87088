/*
 * Provides a security domain profile and supplementary security domain install data for this card.
 * The constructor clones the Gp201SecurityDomain base version properties. It disables INSTALL and
 * its options, DAP on LOAD and several key set types, sets the DAP verification key versions, and
 * then installs the new GpVersion on the APDU builder. The nested ISsdInstallData class keeps a C9
 * value of zero or two bytes. Its second byte selects the DAP algorithm, which in turn picks the
 * default key version and the package and class AIDs. getSsdInstallData returns a new instance on
 * each call, so that state belongs to one caller.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.keysets.IGpDapVerificationKeySet.DapAlgorithm;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IProperties;

/**
 * SmartCafe Expert 2.0 security domain implementation.
 */
public class SmartCafeExpert20SecurityDomain extends Gp201SecurityDomain
{
    /**
     * SsdInstallData for SmartCafe Expert 2.0.
     */
    public static ISsdInstallData getSsdInstallData()
    {
        return new SmartCafeExpert20SsdInstallData();
    }

    /**
     * Holds the C9 data used for a supplementary security domain; both setters leave the stored
     * value at either zero or two bytes.
     */
    public static class SmartCafeExpert20SsdInstallData implements ISsdInstallData
    {
        private Bytes _c9Data = new Bytes(0, 2);

        @Override
        public DapAlgorithm getDapAlgorithm()
        {
            // Anything other than exactly two bytes, including the empty state left by
            // setC9Data(null), yields null.
            if (_c9Data.getLength() != 2)
            {
                return null;
            }
            // The second byte chooses the algorithm, so 03 01 gives DesRetail and 03 02 gives Rsa,
            // and the first byte is not checked. Because setDefaultC9Data(DesEde) also stores 03
            // 01, that value reads back here as DesRetail.
            switch (_c9Data.get(1))
            {
                case 0x01:
                    return DapAlgorithm.DesRetail;
                case 0x02:
                    return DapAlgorithm.Rsa;
                default:
                    return null;
            }
        }

        @Override
        public int getDapVerificationKeySetVersion()
        {
            // No key version is held in this data, so -1 is returned whatever the C9 contents are.
            return -1;
        }

        @Override
        public int getDefaultDapVerificationKeySetVersion(DapAlgorithm dapAlgorithm)
        {
            // These numbers match the Dap.Des.Retail.Kv, Dap.Rsa.Kv and Dap.Des.Full.Kv properties
            // set in the constructor; a null or any other algorithm gives -1.
            if (dapAlgorithm == DapAlgorithm.DesRetail)
            {
                return 0x72;
            }
            else if (dapAlgorithm == DapAlgorithm.Rsa)
            {
                return 0x73;
            }
            else if (dapAlgorithm == DapAlgorithm.DesEde)
            {
                return 0x74;
            }
            else
            {
                return -1;
            }
        }

        @Override
        public Bytes getC9Data()
        {
            // Returns the result of clone() rather than the field itself.
            return (Bytes)_c9Data.clone();
        }

        @Override
        public Aid getClassAid(DapAlgorithm dapAlgorithm)
        {
            // Only Rsa selects the first AID, and any other value, null included, falls through to
            // the second. Each class AID is the matching package AID from getPackageAid with one
            // extra byte.
            if (dapAlgorithm == DapAlgorithm.Rsa)
            {
                return new Aid("A0 00 00 00 03 53 50 41");
            }
            return new Aid("A0 00 00 00 03 53 44 41");
        }

        @Override
        public Aid getPackageAid(DapAlgorithm dapAlgorithm)
        {
            // Uses the same Rsa-versus-everything-else split as getClassAid.
            if (dapAlgorithm == DapAlgorithm.Rsa)
            {
                return new Aid("A0 00 00 00 03 53 50");
            }
            return new Aid("A0 00 00 00 03 53 44");
        }

        @Override
        public boolean reauthenticate()
        {
            // Always false, whatever the stored C9 data is.
            return false;
        }

        @Override
        public void setDefaultC9Data(DapAlgorithm dapAlgorithm)
        {
            // Rsa stores 03 02 and both DES variants store 03 01; a null or other algorithm
            // empties the data, after which getDapAlgorithm returns null.
            if (dapAlgorithm == DapAlgorithm.Rsa)
            {
                _c9Data.assign("03 02");
            }
            else if (dapAlgorithm == DapAlgorithm.DesRetail ||
                     dapAlgorithm == DapAlgorithm.DesEde)
            {
                _c9Data.assign("03 01");
            }
            else
            {
                _c9Data.empty();
            }
        }

        @Override 
        public void setC9Data(Bytes c9Data)
        {
            // A null argument clears the data instead of being rejected.
            if (c9Data == null)
            {
                _c9Data.empty();
            }
            else
            {
                // Only lengths 0 and 2 pass. For example, a 1 or 3 byte value throws before
                // assign, so the current data stays unchanged.
                if (c9Data.getLength()!=0 && c9Data.getLength()!= 2)
                {
                    throw new IllegalArgumentException("illegal data length");
                }
                // The content is assigned into the existing field rather than replacing the field
                // reference.
                _c9Data.assign(c9Data);
            }
        } 
    }

    /**
     * Builds the profile in the required order: base constructor, clone of the base properties,
     * overrides, then a new GpVersion on the APDU builder.
     */
    public SmartCafeExpert20SecurityDomain(IChannel channel, Aid aid)
    {
        super(channel, aid);

        final GpVersion originalVersion = getGpVersion();
        // Edits below go to this clone, not to the object returned by
        // originalVersion.getProperties().
        final IProperties properties = (IProperties)originalVersion.getProperties().clone();
        properties.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);
        properties.setBooleanProperty("Cmd.Delete.Multiple", false);
        properties.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
        // INSTALL is switched off as a whole, and its token, P1 option and install variants are
        // also each set false.
        properties.setBooleanProperty("Cmd.Install", false);
        properties.setBooleanProperty("Cmd.Load.Dap", false);
        properties.setBooleanProperty("Cmd.Load.Dap.Des", false);
        properties.setBooleanProperty("Cmd.Load.Dap.Des.Full", false);
        properties.setBooleanProperty("Cmd.Load.Dap.Des.Retail", false);
        properties.setBooleanProperty("Cmd.Load.Dap.Rsa", false);
        properties.setBooleanProperty("Cmd.Install.Token", false);
        properties.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        properties.setBooleanProperty("Cmd.Install.P1MakeSelectable", false);
        properties.setBooleanProperty("Cmd.Install.P1InstallMakeSelectable", false);
        properties.setBooleanProperty("Cmd.Install.P1Extradition", false);
        properties.setBooleanProperty("Cmd.Install.P1Personalization", false);
        properties.setBooleanProperty("Cmd.Install.Install.Ca", false);
        properties.setBooleanProperty("Cmd.Install.Install.Ea", false);
        properties.setBooleanProperty("Cmd.Load.C4Length82", true);
        properties.setHexIntProperty("Cmd.PutKey.DesId", 0x81);
        properties.setBooleanProperty("Cmd.PutKey.RsaVisa201", true);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Ki", 1);
        // Sets DAP key versions 0x74 for full DES, 0x72 for retail DES and 0x73 for RSA, each with
        // key identifier 1; getDefaultDapVerificationKeySetVersion returns the same numbers.
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Full.Kv", 0x74);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Full.Ki", 1);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Retail.Kv", 0x72);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Retail.Ki", 1);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Rsa.Kv", 0x73);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Rsa.Ki", 1);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Ota", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dek.Des", false);

        // This is the only SET STATUS key this profile overrides.
        properties.setBooleanProperty("Cmd.SetStatus.P2SdPersonalized", false);

        GpVersion version = new GpVersion(properties);
        getApduBuilder().setVersion(version);
    }
}
