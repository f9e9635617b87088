/*
 * Adapts the inherited Gp201 issuer security domain for SmartCafe Expert 64k cards, which need a
 * different put-key encoding of delegated management key sets. The constructor clones the
 * inherited version's properties and changes command options, including enabling a DES receipt key
 * in the delegated management key set. It then installs a new GpVersion and replaces the APDU
 * builder's put-key data encoder with the nested encoder. That encoder writes the key set version,
 * an A1-tagged RSA public key field and the encrypted receipt key, in that order.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.crypto.IRsaPublicKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.gp.card.apdu.PutKeyDataEncoder;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IProperties;
import com.melnerio.offcard.util.InvalidDataException;

public class SmartCafeExpert64kIssuerSecurityDomain  extends Gp201IssuerSecurityDomain {

    /**
     * The nested class is static and public, so it can be created without a domain instance; the
     * constructor below installs a new one on its builder.
     */
    public static class SmartCafe64kPutKeyDataEncoder extends PutKeyDataEncoder {

        /**
         * Returns an encoded RSA delegated management (Receipt Generation) key
         * set.
         */
        @Override
        public IPutKeyDataEncoder.EncodedKeyData encodeDelegatedManagementKeySet(GpDelegatedManagementKeySet keySet) {

            // This is checked before anything is encoded, so a key set without a receipt key fails
            // with InvalidDataException instead of producing a partial field.
            if (keySet.getReceiptKeyValue() == null) {
                throw new InvalidDataException("receipt key not available");
            }

            IRsaPublicKey key;

            try{
                // A non-RSA key makes this cast throw ClassCastException. That exception is turned
                // into InvalidDataException, so callers see one exception type for both bad-input
                // cases.
                key = (IRsaPublicKey) keySet.getDelegatedManagementKey();
            }catch (ClassCastException e){
                throw new InvalidDataException("RSA delegated management key set does not include a public key");
            }

            Bytes encoded = new Bytes();
            encoded.append(assertKeySetVersion(keySet));
            encoded.append(getDelegatedManagementRsaKeyDataField(key.getModulus(),key.getPublicExponent()));
            encoded.append( getEncryptedKeyDataField(keySet.getReceiptKeyValue()) );
            return new IPutKeyDataEncoder.EncodedKeyData(true,encoded);
        }


        /**
         * Returns a key data field containing the specified delegated management
         * (Receipt Generation) RSA modulus and public exponent.
         */
        protected Bytes getDelegatedManagementRsaKeyDataField(Bytes modulus, Bytes publicExponent) {
            // Each length must fit the single byte appended for it below. An empty exponent is
            // rejected, while an empty modulus passes this check.
            if (modulus.getLength() > 255 || publicExponent.getLength() > 255 || publicExponent.isEmpty()) {
                throw new IllegalArgumentException("key length out of range");
            }

            // tag A1, total length, then length-prefixed modulus and exponent
            Bytes keyDataField = new Bytes();
            keyDataField.append(0xa1);
            // The total counts the two inner length bytes plus both values. For example, a
            // 128-byte modulus and a 3-byte exponent give 2 + 128 + 3 = 133, so the field reads A1
            // 85 80 <modulus> 03 <exponent>, 135 bytes in all.
            keyDataField.append(2 + modulus.getLength() + publicExponent.getLength());
            keyDataField.append(modulus.getLength());
            keyDataField.append(modulus);
            keyDataField.append(publicExponent.getLength());
            keyDataField.append(publicExponent);
            return keyDataField;
        }
    }

    /**
     * Creates support for issuer security domains on SmartCafe Expert 64k
     * cards.
     */
    public SmartCafeExpert64kIssuerSecurityDomain(IChannel channel, Aid m_ssdAid) {
        super(channel, m_ssdAid);

        IProperties properties = (IProperties) getGpVersion().getProperties().clone();

        properties.setBooleanProperty("Cmd.GetFreeSpace", true);

        properties.setBooleanProperty("Cmd.Install.Token", false);

        properties.setBooleanProperty("Cmd.Install.Token.Rsa", false);

        properties.setBooleanProperty("Cmd.Install.Install.Ca", false);

        properties.setBooleanProperty("Cmd.Install.Install.Ea", false);

        properties.setBooleanProperty("Cmd.PutKey.P2MultipleDes", true);

        properties.setHexIntProperty("Cmd.PutKey.DesId", 0x81);

        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);

        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);

        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);

        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);

        // Plain Dm.Rsa is switched off, while the receipt-carrying variant below is switched on
        // and the separate Receipt.Des key further down is switched off.
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);

        // Delegated management key set carries a DES receipt key
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa.Receipt.Des", true);
        // This class uses 0x77 here, where the other issuer classes set 0x71 on the Receipt.Des Kv
        // property.
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Dm.Rsa.Receipt.Des.Kv", 0x77);

        properties.setHexIntProperty("Cmd.PutKey.KeySet.Dm.Rsa.Receipt.Des.Ki", 0x01);

        properties.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);

        properties.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);

        properties.setBooleanProperty("Cmd.PutKey.KeySet.Ota", false);

        properties.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);

        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dek.Des", false);

        GpVersion expertGpVersion = new GpVersion(properties);
        getApduBuilder().setVersion(expertGpVersion);
        // This runs after setVersion and swaps in the nested encoder, so delegated management key
        // sets are encoded with the A1 layout above.
        getApduBuilder().setPutKeyDataEncoder(new SmartCafe64kPutKeyDataEncoder());
    }
}
