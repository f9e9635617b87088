/*
 * Loads and saves a set of GlobalPlatform-style key sets held in one file, keeping them in a
 * GpKeyRepository that callers read through getRepository. A load first tries the current
 * namespaced XML format validated against a schema. If that fails it tries an older XML layout,
 * and then a JLoad file, which is either binary (chosen by a two-byte magic number) or a text
 * properties file. Each fallback replaces the repository only when it succeeds; when all fail, the
 * first XML error is rethrown. Saving always writes the current XML format to the same file name,
 * so a file loaded in an older format comes back in the new one.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.OffcardConfig;
import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.crypto.IKey;
import com.melnerio.offcard.crypto.IRsaKey;
import com.melnerio.offcard.crypto.RsaCrtKey;
import com.melnerio.offcard.crypto.RsaKeyPair;
import com.melnerio.offcard.crypto.RsaPrivateKey;
import com.melnerio.offcard.crypto.RsaPublicKey;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ConstructedTlv;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.PrimitiveTlv;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;
import com.melnerio.offcard.util.XmlSchema;
import com.melnerio.offcard.util.XmlSchemaBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GpKeyFile
{
   /**
    * Default namespace of the root element written by save, and the first half of its
    * xsi:schemaLocation value.
    */
   public static final String NamespaceUri="http://www.gi-de.com/offcard/gpkeyfile/1.0";
   /**
    * Schema validating current-format files, built together with CommonTypes.xsd in getSchema and
    * named in the schemaLocation of saved files.
    */
   public static final String SchemaFilename="GpKeyFile.xsd"; //$NON-NLS-1$ 
   /**
    * Reads JLoad key files: load picks the encrypted binary parser from the first two file bytes
    * and otherwise treats the whole file as a properties text file.
    */
   private static class JLoadFormatParser
   {
      /**
       * Two-byte values compared with the start of the file to pick an encrypted-format parser;
       * any other value sends the file to the text parser.
       */
      interface MagicNumbers
      {
         public static final Bytes V11Gp=new Bytes("00 FF"); //$NON-NLS-1$
         public static final Bytes V11Visa=new Bytes("00 FE"); //$NON-NLS-1$
         public static final Bytes V13=new Bytes("0F F0"); //$NON-NLS-1$
      }
      /**
       * Has no parser for this format: every call throws, so such a file ends the fallback chain
       * in GpKeyFile.load, which then rethrows the original XML error.
       */
      private static class EncV11FormatParser
      {
         static GpKeyRepository load(InputStream is, boolean isVisa) throws IOException
         {
            throw new InvalidDataException("JLoad V1.1 encryption format not supported");
         }
      }
      /**
       * Decrypts and verifies the binary content, splits it into flat TLVs and builds up to four
       * key sets (GP secure channel, Visa secure channel, DAP, delegated management), each one
       * independently.
       */
      private static class EncV13FormatParser
      {
         /**
          * Tag values of the flat TLVs inside the decrypted content; the first seven are built
          * from hex strings, the rest from numbers.
          */
         interface Tags
         {
            public static final Tag KdcEnc=new Tag("01"); //$NON-NLS-1$
            public static final Tag KdcMac=new Tag("02"); //$NON-NLS-1$
            public static final Tag KdcKek=new Tag("03"); //$NON-NLS-1$
            public static final Tag MasterKey=new Tag("04"); //$NON-NLS-1$
            public static final Tag MasterKeyType=new Tag("05"); //$NON-NLS-1$
            public static final Tag KeySet=new Tag("06"); //$NON-NLS-1$
            public static final Tag KeyIndex=new Tag("07"); //$NON-NLS-1$
            public static final Tag DapType=new Tag(0x11, 0, false);
            public static final Tag DapKey=new Tag(0x12, 0, false);
            public static final Tag DapMod=new Tag(0x14, 0, false);
            public static final Tag DapExp=new Tag(0x13, 0, false);
            public static final Tag TokenModulus=new Tag(0x17, 0, false);
            public static final Tag TokenPrivExp=new Tag(0x15, 0, false);
            public static final Tag TokenPubExp=new Tag(0x16, 0, false);
            public static final Tag ReceiptKey=new Tag(0x18, 0, false);            
         }
         /**
          * One-byte master key type values; the value Cdk04 is mapped to
          * VisaSecureChannelKeySet.Type.Cmk, and any other value yields no Visa key set.
          */
         interface MasterKeyTypes
         {
            public static final Bytes Kmc=new Bytes("00"); //$NON-NLS-1$
            public static final Bytes Cdk04=new Bytes("02"); //$NON-NLS-1$
            public static final Bytes Isk=new Bytes("03"); //$NON-NLS-1$
         }
         /**
          * One-byte DAP type values choosing between the two DES algorithms and RSA; an absent or
          * unknown value yields no DAP key set.
          */
         interface DapKeyTypes
         {
            public static final Bytes DesRetail=new Bytes("00"); //$NON-NLS-1$
            public static final Bytes DesEde=new Bytes("01"); //$NON-NLS-1$
            public static final Bytes Rsa=new Bytes("02"); //$NON-NLS-1$
         }
         /**
          * Holds the fixed file keys that protect the binary format, one for decryption and one
          * for MAC checking.
          */
         private static class JLoadKeyFileDecryptor
         {
            private static final Bytes FileEncKey=new Bytes("<FILE_ENC_KEY>"); //$NON-NLS-1$
            private static final Bytes FileMacKey=new Bytes("<FILE_MAC_KEY>"); //$NON-NLS-1$
            /**
             * The last 8 bytes of the content are a MAC and the rest is ciphertext. The ciphertext
             * is decrypted with the encryption key, the plaintext is enciphered again with the
             * same key, and the MAC key computes a retail MAC over that result. The plaintext is
             * returned only when this MAC equals the stored one; otherwise an
             * IllegalArgumentException is thrown, and GpKeyFile.load reports it as the original
             * XML error.
             */
            static Bytes decryptV13(Bytes content)
            {
               // get mac
               Bytes mac=content.getRight(8);
               // decrypt content
               Bytes cipherData=content.getLeft(content.getLength()-8);
               Bytes plainData=Cryptography.getInstance().decipher("DESede/CBC/ISO9797-1M1Padding", FileEncKey, null, cipherData); //$NON-NLS-1$
               // calculate verification mac
               Bytes verificationData=Cryptography.getInstance().encipher("DESede/CBC/ISO9797-1M1Padding", FileEncKey, null, plainData); //$NON-NLS-1$
               Bytes verificationMac=Cryptography.getInstance().mac("RetailDES/CBC/ISO9797-1M1Padding", FileMacKey, null, verificationData); //$NON-NLS-1$
               // validate mac
               if(!mac.equals(verificationMac)) throw new IllegalArgumentException("invalid MAC");
               return plainData;
            }
         }
         /**
          * Returns the value of the first matching child, or null when the tag is absent; a null
          * then makes the later key set constructors or type comparisons skip that key set.
          */
         static Bytes getBytesValue(Tlv tlv, Tag tag)
         {
            Tlv child=tlv.findChild(tag, false);
            if(child!=null) return child.getValue();
            else return null;
         }
         /**
          * Receives the stream already positioned after the magic number. Each key family is
          * parsed inside its own try block, so a missing or malformed family is silently left out
          * without affecting the others. The repository is returned even when it is empty; the
          * text parser instead throws in that case.
          */
         static GpKeyRepository load(InputStream is) throws IOException
         {
            Bytes content=JLoadKeyFileDecryptor.decryptV13(Util.read(is, 1024));
            // parse content
            ArrayList keyList=new ArrayList();
            // One-element array used as a moving offset: each PrimitiveTlv constructor call parses
            // at init[0] and moves it past the parsed TLV.
            int[] init={0};
            int length=content.getLength();
            try
            {
               // Parsing ends at the end of the content or at the first TLV that fails. TLVs
               // parsed before that point are kept, so bytes after the last valid TLV (for example
               // padding) do not abort the load.
               while(init[0]<length)
               {
                  keyList.add(new PrimitiveTlv(content, init));
               }
            }
            catch(Exception ignore)
            {
               // stop parsing at the first invalid TLV
            }
            // Wraps the flat TLV list in one constructed TLV so that getBytesValue can find each
            // value with findChild.
            ConstructedTlv keyTlv=new ConstructedTlv(new Tag("20"), (Tlv[])keyList.toArray(new Tlv[keyList.size()])); //$NON-NLS-1$
            // iterate through all decoded TLV objects
            GpKeyRepository repository=new GpKeyRepository();
            // The key set version is taken only from a one-byte KeySet value; an absent value or
            // one of any other length leaves it at 0, and every key set built below gets this
            // version.
            int keySetVersion=0;
            Bytes ksvData=getBytesValue(keyTlv, Tags.KeySet);
            if((ksvData!=null)&&(ksvData.getLength()==1)) keySetVersion=ksvData.get(0);
            // - GP secure channel keys
            try
            {
               // Needs the ENC, MAC and KEK values; if the constructor rejects a missing (null)
               // value, the exception is swallowed and no GP secure channel set is added.
               GpSecureChannelKeySet keySet=new GpSecureChannelKeySet(getBytesValue(keyTlv, Tags.KdcEnc), getBytesValue(keyTlv, Tags.KdcMac), getBytesValue(keyTlv, Tags.KdcKek));
               keySet.setConfidential();
               keySet.setKeySetVersion(keySetVersion);
               repository.add(keySet);
            }
            catch(Exception ignored)
            {
            }
            // - Visa secure channel keys
            try
            {
               // The master key type decides whether a Visa set is built at all; with no
               // MasterKeyType tag, mktValue is null, no comparison matches, and the set is
               // skipped.
               Bytes mktValue=getBytesValue(keyTlv, Tags.MasterKeyType);
               VisaSecureChannelKeySet.Type masterKeyType=null;
               if(MasterKeyTypes.Kmc.equals(mktValue)) masterKeyType=VisaSecureChannelKeySet.Type.Kmc;
               else if(MasterKeyTypes.Cdk04.equals(mktValue)) masterKeyType=VisaSecureChannelKeySet.Type.Cmk;
               else if(MasterKeyTypes.Isk.equals(mktValue)) masterKeyType=VisaSecureChannelKeySet.Type.Isk;
               if(masterKeyType!=null)
               {
                  VisaSecureChannelKeySet keySet=new VisaSecureChannelKeySet(getBytesValue(keyTlv, Tags.MasterKey), masterKeyType);
                  keySet.setConfidential();
                  keySet.setKeySetVersion(keySetVersion);
                  repository.add(keySet);
               }
            }
            catch(Exception ignored)
            {
            }
            // - GP DAP verification keys
            try
            {
               // The DES variants share the DapKey value and differ only in the algorithm passed;
               // RSA reads a modulus and an exponent instead.
               IGpDapVerificationKeySet dapKeySet=null;
               Bytes dktValue=getBytesValue(keyTlv, Tags.DapType);
               if(DapKeyTypes.DesEde.equals(dktValue))
               {
                  dapKeySet=new GpDesDapVerificationKeySet(IGpDapVerificationKeySet.DapAlgorithm.DesEde, getBytesValue(keyTlv, Tags.DapKey));
                  ((GpDesDapVerificationKeySet)dapKeySet).setConfidential();
               }
               else if(DapKeyTypes.DesRetail.equals(dktValue))
               {
                  dapKeySet=new GpDesDapVerificationKeySet(IGpDapVerificationKeySet.DapAlgorithm.DesRetail, getBytesValue(keyTlv, Tags.DapKey));
                  ((GpDesDapVerificationKeySet)dapKeySet).setConfidential();
               }
               else if(DapKeyTypes.Rsa.equals(dktValue))
               {
                  Bytes modulus=getBytesValue(keyTlv, Tags.DapMod);
                  Bytes exponent=getBytesValue(keyTlv, Tags.DapExp);
                  // The exponent's length decides the key kind: up to 4 bytes (for example 01 00
                  // 01, three bytes) gives a public key, while a longer one (such as a 128-byte
                  // value) is taken as a private exponent. A missing exponent throws here, and the
                  // DAP set is then dropped.
                  if(exponent.getLength()>4) dapKeySet=new GpRsaDapVerificationKeySet(new RsaPrivateKey(modulus, exponent));
                  else dapKeySet=new GpRsaDapVerificationKeySet(new RsaPublicKey(modulus, exponent));
                  ((GpRsaDapVerificationKeySet)dapKeySet).setConfidential();
               }
               if(dapKeySet!=null) repository.add(dapKeySet);
            }
            catch(Exception ignored)
            {
            }
            // - GP delegated management keys
            try
            {
               // A non-empty modulus is required. Both exponents give a key pair, only the public
               // exponent gives a public key, and only the private one gives a private key; with
               // neither, no set is built. The receipt key may be null.
               GpDelegatedManagementKeySet dmKeySet=null;
               Bytes modulus=getBytesValue(keyTlv, Tags.TokenModulus);
               if((modulus!=null)&&!modulus.isEmpty())
               {
                  IRsaKey rsaKey=null;
                  Bytes publicExponent=getBytesValue(keyTlv, Tags.TokenPubExp);
                  Bytes privateExponent=getBytesValue(keyTlv, Tags.TokenPrivExp);
                  if((publicExponent!=null)&&!publicExponent.isEmpty())
                  {
                     if((privateExponent!=null)&&!privateExponent.isEmpty()) rsaKey=new RsaKeyPair(modulus, publicExponent, privateExponent);
                     else rsaKey=new RsaPublicKey(modulus, publicExponent);
                  }
                  else
                  {
                     if((privateExponent!=null)&&!privateExponent.isEmpty()) rsaKey=new RsaPrivateKey(modulus, privateExponent);
                  }
                  if(rsaKey!=null)
                  {
                     dmKeySet=new GpDelegatedManagementKeySet(rsaKey, getBytesValue(keyTlv, Tags.ReceiptKey));
                     dmKeySet.setConfidential();
                  }
               }
               if(dmKeySet!=null) repository.add(dmKeySet);
            }
            catch(Exception ignored)
            {
            }
            return repository;
         }
      }
      /**
       * Parses a properties file holding hex key values under case-insensitive names and builds
       * the same four key set families as the binary parser, without marking them confidential.
       */
      private static class TextFormatParser
      {
         /**
          * Property names are matched case-insensitively by getStringProperty, so for example
          * KDCENC and kdcenc are treated the same.
          */
         interface PropertyKeys
         {
            public static final String KeySet="keyset"; //$NON-NLS-1$
            public static final String KdcEnc="kdcenc";             //$NON-NLS-1$
            public static final String KdcMac="kdcmac";             //$NON-NLS-1$
            public static final String KdcKek="kdckek";             //$NON-NLS-1$
            public static final String Master="master";             //$NON-NLS-1$
            public static final String MkType="mktype";             //$NON-NLS-1$
            public static final String KeyIndex="keyindex";         //$NON-NLS-1$
            public static final String DapType="daptype";           //$NON-NLS-1$
            public static final String DapKey="dapkey";             //$NON-NLS-1$
            public static final String DapMod="dapmod";             //$NON-NLS-1$
            public static final String DapExp="dapexp";             //$NON-NLS-1$
            public static final String TokenModulus="tokenmodulus"; //$NON-NLS-1$
            public static final String TokenPrivExp="tokenprivexp"; //$NON-NLS-1$
            public static final String TokenPubExp="tokenpubexp";   //$NON-NLS-1$
            public static final String ReceiptKey="receiptkey";     //$NON-NLS-1$
         }
         /**
          * Text master key types; both cdk and cdk04 map to VisaSecureChannelKeySet.Type.Cmk, and
          * values are compared ignoring case.
          */
         interface MasterKeyTypes
         {
            public static final String Kmc="kmc"; //$NON-NLS-1$
            public static final String Cdk02="cdk02"; //$NON-NLS-1$
            public static final String Cdk04="cdk04"; //$NON-NLS-1$
            public static final String Cdk="cdk"; //$NON-NLS-1$
            public static final String Isk="isk"; //$NON-NLS-1$
         }
         /**
          * Text DAP type values, compared ignoring case; any other value yields no DAP key set.
          */
         interface DapKeyTypes
         {
            public static final String DesEde="dap_full_tripledes"; //$NON-NLS-1$
            public static final String DesRetail="dap_retail_tripledes"; //$NON-NLS-1$
            public static final String Rsa="dap_rsa"; //$NON-NLS-1$
         }
         /**
          * Returns null for a missing property; otherwise the string is converted by the Bytes
          * string constructor, the same one used for the hex constants above.
          */
         private static Bytes getBytesProperty(Properties properties, String key)
         {
            String value=getStringProperty(properties, key);
            if(value==null) return null;
            else return new Bytes(value);
         }
         /**
          * Scans every key and returns the value of the first one equal to key ignoring case.
          * Properties iteration order is unspecified, so if two keys differ only in case, which
          * one wins is not defined.
          */
         private static String getStringProperty(Properties properties, String key)
         {
            Iterator iter=properties.keySet().iterator();
            while(iter.hasNext())
            {
               String propertyKey=(String)iter.next();
               if(key.equalsIgnoreCase(propertyKey)) return properties.getProperty(propertyKey);
            }
            return null;
         }
         static GpKeyRepository load(String filename) throws IOException
         {
            // load properties
            Properties props=new Properties();
            // The stream is closed in the finally block whether or not Properties.load succeeds; a
            // load failure still propagates as an IOException.
            InputStream stream=new FileInputStream(filename);
            try
            {
               props.load(stream);
            }
            finally
            {
               Util.close(stream);
            }
            // analyze properties
            GpKeyRepository repository=new GpKeyRepository();
            int keySetVersion=0;
            Bytes ksvData=getBytesProperty(props, PropertyKeys.KeySet);
            // Same one-byte rule as the binary parser: a keyset value that decodes to exactly one
            // byte sets the version, and anything else leaves 0.
            if((ksvData!=null)&&(ksvData.getLength()==1)) keySetVersion=ksvData.get(0);
            // - GP secure channel keys
            try
            {
               // A missing kdcenc, kdcmac or kdckek property gives null; if the constructor throws
               // on it, the GP set is silently skipped.
               GpSecureChannelKeySet keySet=new GpSecureChannelKeySet(getBytesProperty(props, PropertyKeys.KdcEnc), getBytesProperty(props, PropertyKeys.KdcMac), getBytesProperty(props, PropertyKeys.KdcKek));
               keySet.setKeySetVersion(keySetVersion);
               repository.add(keySet);
            }
            catch(Exception ignored)
            {
            }
            // - Visa secure channel keys
            try
            {
               // mktype selects the Visa set type; without it, or with an unlisted value, no Visa
               // set is created and master is never read.
               VisaSecureChannelKeySet.Type masterKeyType=null;
               String mktValue=getStringProperty(props, PropertyKeys.MkType);
               if(MasterKeyTypes.Kmc.equalsIgnoreCase(mktValue)) masterKeyType=VisaSecureChannelKeySet.Type.Kmc;
               else if(MasterKeyTypes.Cdk.equalsIgnoreCase(mktValue)) masterKeyType=VisaSecureChannelKeySet.Type.Cmk;
               else if(MasterKeyTypes.Cdk04.equalsIgnoreCase(mktValue)) masterKeyType=VisaSecureChannelKeySet.Type.Cmk;
               else if(MasterKeyTypes.Isk.equalsIgnoreCase(mktValue)) masterKeyType=VisaSecureChannelKeySet.Type.Isk;
               if(masterKeyType!=null)
               {
                  VisaSecureChannelKeySet keySet=new VisaSecureChannelKeySet(getBytesProperty(props, PropertyKeys.Master), masterKeyType);
                  keySet.setKeySetVersion(keySetVersion);
                  repository.add(keySet);
               }
            }
            catch(Exception ignored)
            {
            }
            // - GP DAP verification keys
            try
            {
               // As in the binary parser, daptype selects the algorithm, and a missing or unknown
               // type simply yields no DAP set.
               IGpDapVerificationKeySet dapKeySet=null;
               String dktValue=getStringProperty(props, PropertyKeys.DapType);
               if(DapKeyTypes.DesEde.equalsIgnoreCase(dktValue)) dapKeySet=new GpDesDapVerificationKeySet(IGpDapVerificationKeySet.DapAlgorithm.DesEde, getBytesProperty(props, PropertyKeys.DapKey));
               else if(DapKeyTypes.DesRetail.equalsIgnoreCase(dktValue)) dapKeySet=new GpDesDapVerificationKeySet(IGpDapVerificationKeySet.DapAlgorithm.DesRetail, getBytesProperty(props, PropertyKeys.DapKey));
               else if(DapKeyTypes.Rsa.equalsIgnoreCase(dktValue))
               {
                  Bytes modulus=getBytesProperty(props, PropertyKeys.DapMod);
                  Bytes exponent=getBytesProperty(props, PropertyKeys.DapExp);
                  // Same length rule as the binary parser: an exponent longer than 4 bytes makes a
                  // private key, otherwise a public key; a missing dapexp throws and drops only
                  // the DAP set.
                  if(exponent.getLength()>4) dapKeySet=new GpRsaDapVerificationKeySet(new RsaPrivateKey(modulus, exponent));
                  else dapKeySet=new GpRsaDapVerificationKeySet(new RsaPublicKey(modulus, exponent));
               }
               if(dapKeySet!=null) repository.add(dapKeySet);
            }
            catch(Exception ignored)
            {
            }
            // - GP delegated management keys
            try
            {
               // Same exponent combination rules as the binary parser; tokenmodulus must be
               // present and non-empty before anything else is read.
               GpDelegatedManagementKeySet dmKeySet=null;
               Bytes modulus=getBytesProperty(props, PropertyKeys.TokenModulus);
               if((modulus!=null)&&!modulus.isEmpty())
               {
                  IRsaKey rsaKey=null;
                  Bytes publicExponent=getBytesProperty(props, PropertyKeys.TokenPubExp);
                  Bytes privateExponent=getBytesProperty(props, PropertyKeys.TokenPrivExp);
                  if((publicExponent!=null)&&!publicExponent.isEmpty())
                  {
                     if((privateExponent!=null)&&!privateExponent.isEmpty()) rsaKey=new RsaKeyPair(modulus, publicExponent, privateExponent);
                     else rsaKey=new RsaPublicKey(modulus, publicExponent);
                  }
                  else
                  {
                     if((privateExponent!=null)&&!privateExponent.isEmpty()) rsaKey=new RsaPrivateKey(modulus, privateExponent);
                  }
                  if(rsaKey!=null)
                  {
                     dmKeySet=new GpDelegatedManagementKeySet(rsaKey, getBytesProperty(props, PropertyKeys.ReceiptKey));
                  }
               }
               if(dmKeySet!=null) repository.add(dmKeySet);
            }
            catch(Exception ignored)
            {
            }
            // Any file that is not a key properties file ends up here with no key sets, and the
            // exception lets GpKeyFile.load move past this format.
            if(repository.isEmpty()) throw new IOException("no valid key set");
            return repository;
         }
      }
      /**
       * Decides the JLoad format from the first two bytes and returns the parsed repository;
       * exceptions from any parser propagate to the caller.
       */
      static GpKeyRepository load(String filename) throws IOException
      {
         // check magic number for encrypted JLoad files
         FileInputStream fis=null;
         try
         {
            fis=new FileInputStream(filename);
            byte[] magicNumber={ 0, 0 };
            // A file shorter than two bytes returns a count below 2 and falls through to the text
            // parser.
            int len=fis.read(magicNumber);
            if(len==2)
            {
               Bytes magicBytes=new Bytes(magicNumber);
               // The binary parsers continue reading the same stream right after the magic number,
               // so the magic bytes are never part of the decrypted content.
               if(MagicNumbers.V13.equals(magicBytes)) return EncV13FormatParser.load(fis);
               if(MagicNumbers.V11Visa.equals(magicBytes)) return EncV11FormatParser.load(fis, true);
               if(MagicNumbers.V11Gp.equals(magicBytes)) return EncV11FormatParser.load(fis, false);
            }
         }
         finally
         {
            // Runs after a binary parser has returned, so the stream is closed only after parsing
            // finishes; the text path reopens the file by name.
            Util.close(fis);
         }
         // not an encrypted JLoad file, try text file
         return TextFormatParser.load(filename);
      }


   }
   /**
    * Reads the older XML layout in which each KeySet element names its key set class in
    * SpecificName and carries Key elements built from named KeyComponent values.
    */
   private static class DeprecatedFormatParser
   {
      public static final String DeprecatedSchemaFilename="DeprecatedGpKeyFile.xsd"; //$NON-NLS-1$ 
      private XmlSchema _schema;
      DeprecatedFormatParser()
      {
         _schema=null;
      }
      /**
       * Builds the schema once and caches it. If either schema file fails to load, the builder is
       * cleared, the error is rethrown and _schema stays null, so the next call tries again.
       */
      private XmlSchema getSchema() throws XmlLoadException
      {
         if(_schema==null)
         {
            XmlSchemaBuilder factory=new XmlSchemaBuilder();
            try
            {
               factory.add(OffcardConfig.class, "CommonTypes.xsd"); //$NON-NLS-1$
               factory.add(getClass(), DeprecatedSchemaFilename);
            }
            catch(XmlLoadException e)
            {
               factory.clear();
               throw e;
            }
            _schema=factory.createSchema();
         }
         return _schema;
      }
      /**
       * Validates the file against the older schema, then turns each KeySet element into one key
       * set in document order. Any failure aborts the whole load with an XmlLoadException, so no
       * partial repository is returned.
       */
      GpKeyRepository load(String filename) throws XmlLoadException
      {
         Document document=Util.Dom.loadDocument(filename, getSchema());
         GpKeyRepository repository=new GpKeyRepository();
         Element[] ksElements=Util.Dom.getElementsByTagNameNs(document.getDocumentElement(), "KeySet"); //$NON-NLS-1$
         for(int i=0;i<ksElements.length;i++)
         {
            IGpKeySet keySet=null;
            // common attributes
            int version=Util.Dom.getAttributeValue(ksElements[i], "Version", 16, 0); //$NON-NLS-1$
            int index=Util.Dom.getAttributeValue(ksElements[i], "Index", 16, 0); //$NON-NLS-1$
            Aid aid=new Aid(ksElements[i].getAttribute("Aid")); //$NON-NLS-1$
            String name=ksElements[i].getAttribute("Name"); //$NON-NLS-1$
            // iterate through <Key> sub elements
            IKey[] keys=loadKeys(ksElements[i]);
            // create key set
            String specificName=ksElements[i].getAttribute("SpecificName"); //$NON-NLS-1$
            try
            {
               // SpecificName selects the key set class, and each branch first checks how many
               // keys the element has before casting them.
               if("GpSecureChannelBaseKeySet".equals(specificName)) //$NON-NLS-1$
               {
                  assertKeyNumber(keys, 1, 1);
                  DesEdeKey key=(DesEdeKey)keys[0];
                  keySet=new GpSecureChannelBaseKeySet(key.getValue());
               }
               else if("GpSecureChannelKeySet".equals(specificName)) //$NON-NLS-1$
               {
                  // ENC and MAC keys are looked up by exact name. A missing one makes getKey
                  // return null and then throws a NullPointerException, which the generic catch
                  // below reports as an invalid key set type. DataEncryptionKey is optional.
                  assertKeyNumber(keys, 2, 3);
                  Bytes encKeyValue=((DesEdeKey)getKey(keys, "SecureChannelEncKey")).getValue(); //$NON-NLS-1$
                  Bytes macKeyValue=((DesEdeKey)getKey(keys, "SecureChannelMacKey")).getValue(); //$NON-NLS-1$
                  DesEdeKey dataEncKey=(DesEdeKey)getKey(keys, "DataEncryptionKey"); //$NON-NLS-1$
                  Bytes dataEncKeyValue=null;
                  if(dataEncKey!=null) dataEncKeyValue=dataEncKey.getValue();
                  keySet=new GpSecureChannelKeySet(encKeyValue, macKeyValue, dataEncKeyValue);
               }
               else if("VisaSecureChannelKeySet".equals(specificName)) //$NON-NLS-1$
               {
                  assertKeyNumber(keys, 1, 1);
                  DesEdeKey key=(DesEdeKey)keys[0];
                  // The Visa type and, below, the DES DAP algorithm are derived from the key's
                  // Name attribute, not from a separate attribute.
                  keySet=new VisaSecureChannelKeySet(key.getValue(), VisaSecureChannelKeySet.Type.from(key.getName()));
               }
               else if("GpDesDapVerificationKeySet".equals(specificName)) //$NON-NLS-1$
               {
                  assertKeyNumber(keys, 1, 1);
                  DesEdeKey key=(DesEdeKey)keys[0];
                  keySet=new GpDesDapVerificationKeySet((IGpDapVerificationKeySet.DesDapAlgorithm)IGpDapVerificationKeySet.DapAlgorithm.from(key.getName()), key.getValue());
               }
               else if("GpRsaDapVerificationKeySet".equals(specificName)) //$NON-NLS-1$
               {
                  assertKeyNumber(keys, 1, 1);
                  keySet=new GpRsaDapVerificationKeySet((IRsaKey)keys[0]);
               }
               else if("GpDelegatedManagementKeySet".equals(specificName)) //$NON-NLS-1$
               {
                  assertKeyNumber(keys, 1, 2);
                  // The keys are picked by type, not by name: the first RSA-type key is the
                  // delegated management key and the first DESede key, if any, is the receipt key.
                  IRsaKey dmKey=(IRsaKey)getKey(keys, IRsaKey.class);
                  DesEdeKey receiptKey=(DesEdeKey)getKey(keys, DesEdeKey.class);
                  Bytes receiptKeyValue=null;
                  if(receiptKey!=null) receiptKeyValue=receiptKey.getValue();
                  keySet=new GpDelegatedManagementKeySet(dmKey, receiptKeyValue);
               }
               else if("GpReceiptKeySet".equals(specificName)) //$NON-NLS-1$
               {
                  assertKeyNumber(keys, 1, 1);
                  DesEdeKey key=(DesEdeKey) keys[0];
                  keySet=new GpReceiptKeySet(key.getValue());
               }
               else
               {
                  throw new XmlLoadException("unsupported key set: "+specificName, null); //$NON-NLS-1$
               }
            }
            catch(XmlLoadException e)
            {
               // Rethrown unchanged so that the count checks and the unsupported-type message keep
               // their own text; only other failures such as casts or null keys are wrapped below.
               throw e;
            }
            catch(Exception e)
            {
               throw new XmlLoadException("invalid key set type", e); //$NON-NLS-1$
            }
            // add to key repository
            keySet.setKeySetVersion(version);
            // Reached only when a key set was built; version, index, AID and name come from the
            // KeySet element's attributes and are applied to every key set type.
            keySet.setKeyIndex(index);
            keySet.setAid(aid);
            keySet.setName(name);
            repository.add(keySet);
         }
         return repository;
      }
      /**
       * Builds one key per Key element, in document order, with the key type chosen by
       * SpecificName. Component values are looked up by name, so a missing component is passed to
       * the constructor as null.
       */
      private IKey[] loadKeys(Element ksElement) throws XmlLoadException
      {
         Element[] keyElements=Util.Dom.getElementsByTagNameNs(ksElement, "Key"); //$NON-NLS-1$
         IKey[] keys=new IKey[keyElements.length];
         for(int i=0; i<keyElements.length;i++)
         {
            IKey key=null;
            // common attributes
            String name=keyElements[i].getAttribute("Name"); //$NON-NLS-1$
            // iterare through <KeyComponent> sub elements
            Map keyComponents=loadKeyComponents(keyElements[i]);
            // create key
            String specificName=keyElements[i].getAttribute("SpecificName"); //$NON-NLS-1$
            if("DESede".equals(specificName)) //$NON-NLS-1$
            {
               // A DESede key takes its value from the component stored under the empty name.
               key=new DesEdeKey((Bytes)keyComponents.get(""), name); //$NON-NLS-1$
            }
            else if("RSA".equals(specificName)) //$NON-NLS-1$
            {
               key=new RsaKeyPair((Bytes)keyComponents.get("Modulus"), (Bytes)keyComponents.get("PublicExponent"), (Bytes)keyComponents.get("PrivateExponent"), name); //$NON-NLS-1$
            }
            else if("RSA-Public".equals(specificName)) //$NON-NLS-1$
            {
               key=new RsaPublicKey((Bytes)keyComponents.get("Modulus"), (Bytes)keyComponents.get("PublicExponent"), name); //$NON-NLS-1$
            }
            else if("RSA-Private".equals(specificName)) //$NON-NLS-1$
            {
               key=new RsaPrivateKey((Bytes)keyComponents.get("Modulus"), (Bytes)keyComponents.get("PrivateExponent"), name); //$NON-NLS-1$
            }
            else if("RSA-CRT".equals(specificName)) //$NON-NLS-1$
            {
               key=new RsaCrtKey((Bytes)keyComponents.get("Modulus"), (Bytes)keyComponents.get("PublicExponent"), (Bytes)keyComponents.get("PrivateExponent"), (Bytes)keyComponents.get("PrimeP"), (Bytes)keyComponents.get("PrimeQ"), (Bytes)keyComponents.get("PrimeExponentP"), (Bytes)keyComponents.get("PrimeExponentQ"), (Bytes)keyComponents.get("InverseP"), (Bytes)keyComponents.get("InverseQ"), name); //$NON-NLS-1$
            }
            else
            {
               // Any unknown key type aborts the whole file load, not just this key set.
               throw new XmlLoadException("invalid key type", null); //$NON-NLS-1$
            }
            // store in array
            keys[i]=key;
         }
         return keys;
      }
      /**
       * Maps each KeyComponent's Name attribute to its byte value; if two components share a name,
       * the later one replaces the earlier.
       */
      private Map loadKeyComponents(Element keyElement) throws XmlLoadException
      {
         Map components=new HashMap();
         Element[] kcElements=Util.Dom.getElementsByTagNameNs(keyElement, "KeyComponent"); //$NON-NLS-1$
         for(int i=0;i<kcElements.length;i++)
         {
            // common attributes
            String name=kcElements[i].getAttribute("Name"); //$NON-NLS-1$
            // load Bytes
            components.put(name, new Bytes(kcElements[i]));
         }
         return components;
      }
      /**
       * Checks that the key count lies in the range min to max; for example, with bounds 2 and 3,
       * a set with one key fails as missing keys and one with four fails as too many.
       */
      private void assertKeyNumber(IKey[] keys, int min, int max) throws XmlLoadException
      {
         if(keys.length<min) throw new XmlLoadException("mandatory keys missing", null); //$NON-NLS-1$
         if(keys.length>max) throw new XmlLoadException("too many keys specified", null); //$NON-NLS-1$
      }
      /**
       * Exact, case-sensitive name match that returns the first hit; null means no key has that
       * name.
       */
      private IKey getKey(IKey[] keys, String name)
      {
         for(int i=0;i<keys.length;i++)
         {
            if(name.equals(keys[i].getName())) return keys[i];
         }
         return null;
      }
      /**
       * Returns the first key whose runtime class is the given class or a subtype of it, so
       * interface types such as IRsaKey match every implementing key class.
       */
      private IKey getKey(IKey[] keys, Class clazz)
      {
         for(int i=0;i<keys.length;i++)
         {
            if(clazz.isAssignableFrom(keys[i].getClass())) return keys[i];
         }
         return null;
      }
   }
   /**
    * Created lazily by getDeprecatedFormatParser so that its schema is built only when the current
    * format fails.
    */
   private DeprecatedFormatParser _deprectatedParser;
   protected String _filename;
   protected GpKeyRepository _repository;
   private XmlSchema _schema;
   /**
    * Starts with an empty repository; nothing is read until load is called.
    */
   public GpKeyFile(String filename)
   {
      _deprectatedParser=null;
      _filename=Util.assign(filename);
      _repository=new GpKeyRepository();
      _schema=null;
   }
   private DeprecatedFormatParser getDeprecatedFormatParser()
   {
      if(_deprectatedParser==null) _deprectatedParser=new DeprecatedFormatParser();
      return _deprectatedParser;
   }
   public String getName()
   {
      return _filename;
   }
   public GpKeyRepository getRepository()
   {
      return _repository;
   }
   /**
    * Same lazy, retry-on-failure caching as the deprecated parser's schema, but with the current
    * schema file.
    */
   private XmlSchema getSchema() throws XmlLoadException
   {
      if(_schema==null)
      {
         XmlSchemaBuilder factory=new XmlSchemaBuilder();
         try
         {
            factory.add(OffcardConfig.class, "CommonTypes.xsd"); //$NON-NLS-1$
            factory.add(getClass(), SchemaFilename);
         }
         catch(XmlLoadException e)
         {
            factory.clear();
            throw e;
         }
         _schema=factory.createSchema();
      }
      return _schema;
   }
   /**
    * Tries the formats from newest to oldest. A failed attempt leaves _repository as it was, and
    * only the exception from the first (current XML) attempt is ever thrown, so errors from the
    * fallback parsers are not reported.
    */
   public void load() throws XmlLoadException
   {
      try
      {
         // load XML
         Document document=Util.Dom.loadDocument(_filename, getSchema());
         _repository.loadXml(document.getDocumentElement());
      }
      catch(XmlLoadException e)
      {
         // load deprecated format
         try
         {
            // The fallback parsers return a new repository that replaces the current one instead
            // of being merged into it.
            _repository=getDeprecatedFormatParser().load(_filename);
         }
         catch(Exception eOldXml)
         {
            // load JLoad format
            try
            {
               // Any exception here, including a failed MAC check or an empty text file, makes the
               // load fail.
               _repository=JLoadFormatParser.load(_filename);
            }
            catch(Exception eText)
            {
               // if format was neither one of these then throw original XML format exception
               throw e;
            }
         }
      }
   }
   /**
    * Always writes the current XML format, whatever format the file was loaded from, replacing the
    * content of the file named by _filename.
    */
   public void save() throws XmlSaveException
   {
      try
      {
         // initialize XML document
         Document document=Util.Dom.createDocument();
         // The repository builds the KeySets root element in the namespace; the element created
         // here is only passed to it and is never added to the document.
         Element element=_repository.saveXml(document.createElement("Helper"), NamespaceUri, "", "KeySets"); //$NON-NLS-1$ //$NON-NLS-2$
         element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", NamespaceUri); //$NON-NLS-1$ //$NON-NLS-2$
         element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance"); //$NON-NLS-1$ //$NON-NLS-2$ 
         // Points schemaLocation at the namespace and schema file name, the same schema load
         // validates against.
         element.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation", NamespaceUri+" "+SchemaFilename); //$NON-NLS-1$ //$NON-NLS-2$
         document.appendChild(element);
         // save to file
         Util.Dom.saveDocument(document, _filename);
      }
      catch(XmlLoadException e)
      {
         // An XmlLoadException here is reported as failing to create the DOM, XmlSaveExceptions
         // pass through unchanged, and any other exception is wrapped as a DOM construction
         // failure.
         throw new XmlSaveException("failed to instantiate DOM", e); //$NON-NLS-1$
      }
      catch(XmlSaveException e)
      {
         throw e;
      }
      catch(Exception e)
      {
         throw new XmlSaveException("failed to construct DOM", e); //$NON-NLS-1$
      }
   }
   /**
    * Changes only the target of later load and save calls; the repository already loaded is kept.
    */
   public void setName(String filename)
   {
      _filename=Util.assign(filename);
   }
}
