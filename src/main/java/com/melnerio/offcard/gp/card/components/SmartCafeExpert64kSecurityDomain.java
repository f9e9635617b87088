/*
 * Adjusts the command settings of a Gp201SecurityDomain for one card type and supplies matching
 * install data for supplementary security domains. The constructor takes the properties of the
 * parent's current GP version and edits a clone of them. It wraps that clone in a new GpVersion
 * and hands it to the APDU builder, together with a put-key data encoder taken from the issuer
 * security domain class. The nested install-data class keeps a C9 buffer of 0, 2 or 3 bytes: byte
 * 1 selects the DAP algorithm and byte 2 the DAP verification key set version. Its getters decode
 * whatever setC9Data or setDefaultC9Data stored last.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.keysets.IGpDapVerificationKeySet.DapAlgorithm;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IProperties;

public class SmartCafeExpert64kSecurityDomain extends Gp201SecurityDomain
{
    public static class SmartCafeExpert64kSsdInstallData implements ISsdInstallData
    {
        private Bytes _c9Data = new Bytes(0, 3);

        //----- ISsdInstallData interface --------------------------------------

        @Override
        public DapAlgorithm getDapAlgorithm()
        {
            // Byte 1 holds the algorithm code, so buffers of 0 or 1 bytes have none. For example
            // "03 02 73" yields Rsa, while "03 00" falls to the default branch and yields null.
            if (_c9Data.getLength() < 2)
                return null;

            switch (_c9Data.get(1))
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
            // Only a full 3-byte buffer carries a version: "03 01 72" yields 0x72, while the
            // 2-byte "03 00" stored for an unknown algorithm yields -1.
            if (_c9Data.getLength() != 3)
                return -1;
            return _c9Data.get(2);
        }

        @Override
        public int getDefaultDapVerificationKeySetVersion(
            DapAlgorithm dapAlgorithm)
        {
            // These are the values setDefaultC9Data writes into byte 2 and the constructor sets as
            // the Kv of each DAP key set.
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
            // Hands out a clone rather than the internal buffer.
            return (Bytes)_c9Data.clone();
        }

        @Override
        public Aid getClassAid(
            DapAlgorithm dapAlgorithm)
        {
            // Only Rsa gets the first AID; DesRetail, DesEde, null and any other value get the
            // second, and getPackageAid splits the same way.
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
            // Each known algorithm stores 3 bytes whose bytes 1 and 2 round-trip through
            // getDapAlgorithm and getDapVerificationKeySetVersion. A null or unlisted algorithm
            // stores 2 bytes, for which those getters report null and -1.
            if (dapAlgorithm == DapAlgorithm.DesRetail)
                _c9Data.assign("03 01 72");
            else if (dapAlgorithm == DapAlgorithm.Rsa)
                _c9Data.assign("03 02 73");
            else if (dapAlgorithm == DapAlgorithm.DesEde)
                _c9Data.assign("03 03 74");
            else
                _c9Data.assign("03 00");
        }

        @Override
        public boolean reauthenticate()
        {
            return false;
        }

        @Override
        public void setC9Data(
            Bytes c9Data)
        {
            // Null clears the buffer and lengths 0, 2 and 3 are copied as given. Any other length,
            // such as 1 or 4, throws IllegalArgumentException before the stored buffer is touched.
            if (c9Data == null)
                _c9Data.empty();
            else if (c9Data.getLength() == 0 ||
                     c9Data.getLength() == 2 ||
                     c9Data.getLength() == 3)
                _c9Data.assign(c9Data);
            else
                throw new IllegalArgumentException("illegal data length");
        }
    }

    public SmartCafeExpert64kSecurityDomain(
        IChannel channel,
        Aid      selectAid)
    {
        super(channel, selectAid);
        // Starts from whatever GpVersion the parent reports at this point, so settings not
        // overridden below are inherited from it.
        IProperties props = (IProperties) getGpVersion().getProperties().clone();

        props.setBooleanProperty("Cmd.Install.Install.Ca", false);
        props.setBooleanProperty("Cmd.Install.Install.Ea", false);

        props.setBooleanProperty("Cmd.PutKey.P2MultipleDes", true);

        props.setHexIntProperty("Cmd.PutKey.DesId", 0x81);

        props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Full.Kv",    0x74);
        props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Full.Ki",    0x01);
        props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Retail.Kv",  0x72);
        props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Retail.Ki",  0x01);
        props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Rsa.Kv",         0x73);
        props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Rsa.Ki",         0x01);

        props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa",            false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des",      false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des",       false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Ota",               false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des",      false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dek.Des",           false);
        props.setBooleanProperty("Cmd.SetStatus.P2SdPersonalized",      false);


        // Setting the new version on the APDU builder after super() has run replaces the version
        // the parent constructor left there.
        GpVersion version = new GpVersion(props);

        getApduBuilder().setVersion(version);

        // Put-key payloads are encoded by the encoder nested in the issuer security domain class
        // instead of the builder's previous one.
        getApduBuilder().setPutKeyDataEncoder(
            new SmartCafeExpert64kIssuerSecurityDomain.SmartCafe64kPutKeyDataEncoder());
    }

    /** Returns the SSD install data adapted to an SCE 64k card.
     */
    public static ISsdInstallData getSsdInstallData()
    {
        // Each call returns a fresh instance, so C9 settings made on one instance do not reach
        // another.
        return new SmartCafeExpert64kSsdInstallData();
    }
}
