package com.melnerio.offcard.crypto;

import com.melnerio.offcard.crypto.paddings.IPaddedDataIterator;
import com.melnerio.offcard.crypto.paddings.PaddedDataIterator;
import com.melnerio.offcard.crypto.paddings.TwoRangeDataIterator;
import com.melnerio.offcard.util.Bytes;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides access to cryptographic functions including some executed in
 * "software only" (e.g. several MAC algorithms).  The crypto service provider
 * to be used can be specified.
 */
class CryptoAdapter {
    
    /**
     * Every MAC variant takes key, iv and data; a null iv means a zero IV, and CMac ignores iv.
     */
    public interface IMacAlgorithm {
        Bytes mac(final Bytes key, final Bytes iv, final Bytes data);
    }

    private Provider _cryptoServiceProvider;
    private Random _randomGenerator;

    /**
     * CBC MAC through the provider's Cipher. Padding the provider cannot do comes from the padded
     * data iterator, and the MAC is the last cipher block.
     */
    public class ProviderMac implements IMacAlgorithm {
        
        private CipherTransformation _cipherTrafo;
        private IPaddedDataIterator _paddingIterator;

        public ProviderMac(final CipherTransformation macTrafo) {
            // The iterator is chosen from the requested MAC padding. Line 64 then gives the cipher
            // the engine padding the iterator reports, so the iterator decides what the provider
            // pads.
            _paddingIterator = PaddedDataIterator.create(macTrafo.getPadding());
            _cipherTrafo = (CipherTransformation)macTrafo.clone();
            // When isAlgorithm matches, the name is set to exactly AES, DES or DESede.
            // getSecretKeySpec expands 16-byte keys only on an exact "DESede" match.
            if (macTrafo.isAlgorithm("AES")) {
                _cipherTrafo.setAlgorithm("AES");
            }
            if (macTrafo.isAlgorithm("DES")) {
                _cipherTrafo.setAlgorithm("DES");
            }
            if (macTrafo.isAlgorithm("DESede")) {
                _cipherTrafo.setAlgorithm("DESede");
            }
            _cipherTrafo.setPadding(_paddingIterator.getEnginePadding());
        }

        public Bytes mac(final Bytes key, final Bytes iv, final Bytes data) {

            // CryptoProviderException and IllegalArgumentException are rethrown before the generic
            // catch so they are not wrapped again. Remaining checked JCE exceptions become
            // IllegalArgumentException.
            try {
                // lookup the crypto service provider and instantiate Cipher
                Cipher cipher = getCipherInstance(_cipherTrafo.toString());
                java.security.Key macKey = getSecretKeySpec(_cipherTrafo.getAlgorithm(), key); 

                cipher.init(Cipher.ENCRYPT_MODE, macKey, getIvParameterSpec(cipher, iv));

                int blockSize = cipher.getBlockSize();
                // Cipher reports 0 for algorithms that are not block ciphers; the padding iterator
                // needs a positive block length.
                if (blockSize <= 0) {
                    throw new CryptoProviderException("unsupported blocksize: " + Integer.toString(blockSize));
                }

                // The iterator is a field reset on every call, so one ProviderMac must not run two
                // mac calls at the same time.
                _paddingIterator.init(data, blockSize);
                byte[] buffer = null;
                while (_paddingIterator.hasNext()) {
                    Bytes current = _paddingIterator.next();
                    // hasNext is asked again after next so the final chunk goes through doFinal,
                    // which flushes buffered input and applies any engine padding. Output of the
                    // earlier update calls is discarded.
                    if (_paddingIterator.hasNext()) {
                        // this block is not the last one to be processed
                        cipher.update(current.getInternalBuffer(true), 0, current.getLength());
                    } else {
                        buffer = cipher.doFinal(current.getInternalBuffer(true), 0, current.getLength());
                    }
                }
                // for MACs, only the last block should count
                if (buffer.length > blockSize) {
                    // doFinal may return more than one block; the MAC is the trailing blockSize
                    // bytes, e.g. bytes 16..23 of a 24-byte DES result.
                    final byte[] macValue = new byte[blockSize];
                    System.arraycopy(buffer, buffer.length - blockSize, macValue, 0, blockSize);
                    buffer = macValue;
                }
                return new Bytes(buffer);
            } catch (CryptoProviderException cpe) {
                // threw in getCipherInstance() - pass on
                throw cpe;
            } catch (IllegalArgumentException iae) {
                // threw in getIvParameterSpec() - pass on
                throw iae;
            } catch (Exception e) {
                // InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, ShortBufferException
                throw new IllegalArgumentException(e);
            }
        }
    } // ProviderMac

    public class CMac implements IMacAlgorithm {
        /**
         * CMac always uses AES/CBC/NoPadding and pads by itself; the macTrafo handed to the
         * constructor does not change this.
         */
        private CipherTransformation _cipherTrafo = new CipherTransformation("AES", "CBC", "NoPadding");

        public CMac(final CipherTransformation macTrafo) {
        }

        public Bytes mac(final Bytes key, final Bytes iv, final Bytes data) {
            try {
                // lookup the crypto service provider and instantiate Cipher
                Cipher cipher = getCipherInstance(_cipherTrafo.toString());

                int blockSize = cipher.getBlockSize();
                if (blockSize <= 0) {
                    throw new CryptoProviderException("unsupported blocksize: " + Integer.toString(blockSize));
                }

                // now calculate L := CIPHER(K, 0b), K1 and K2
                java.security.Key macKey = getSecretKeySpec(_cipherTrafo.getAlgorithm(), key); 

                cipher.init(Cipher.ENCRYPT_MODE, macKey, getIvParameterSpec(cipher, null));
                // L is the encryption of one all-zero block under the MAC key. With a zero IV and
                // NoPadding, this CBC call equals the raw block cipher output.
                Bytes dataL = new Bytes(cipher.doFinal(new byte[blockSize]));
                Bytes subKey1 = getSubKey(dataL, blockSize);

                // now calculate the MAC; firstly, process all full-sized blocks

                cipher.init(Cipher.ENCRYPT_MODE, macKey, getIvParameterSpec(cipher, null));
                // The full-block prefix stops one byte early so the final block is never empty for
                // non-empty data. With block size 16, 32 bytes give 16, leaving a full 16-byte
                // last block that takes K1. 33 bytes give 32, leaving a 1-byte last block that
                // takes K2. Empty data gives 0 because Java truncates -1/16 toward zero, so a
                // single padded block is MACed.
                int unpaddedLength = (data.getLength() - 1) / blockSize * blockSize;
                if (unpaddedLength > 0) {
                    cipher.update(data.getInternalBuffer(true), 0,  unpaddedLength);
                }

                // finally process the last block

                Bytes padding = new Bytes(data, unpaddedLength, -1);
                // Only a complete final block is XORed with K1. A shorter or empty one gets 0x80,
                // is brought to the block size and is XORed with K2, which is derived from K1 by a
                // second doubling.
                if (padding.getLength() == blockSize) {
                    padding.xor(subKey1);
                } else {
                    padding.append(0x80);
                    padding.setLength(blockSize);
                    Bytes subKey2 = getSubKey(subKey1, blockSize);
                    padding.xor(subKey2);
                }
                byte[] buffer = cipher.doFinal(padding.getInternalBuffer(true), 0, padding.getLength());

                // for MACs, only the last block should count
                if (buffer.length > blockSize) {
                    final byte[] macValue = new byte[blockSize];
                    System.arraycopy(buffer, buffer.length - blockSize, macValue, 0, blockSize);
                    buffer = macValue;
                }
                return new Bytes(buffer);
            } catch (CryptoProviderException cpe) {
                // threw in getCipherInstance() - pass on
                throw cpe;
            } catch (IllegalArgumentException iae) {
                // threw in getIvParameterSpec() - pass on
                throw iae;
            } catch (Exception e) {
                // InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, ShortBufferException
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Doubles a block for CMAC subkey derivation. It shifts the whole block left by one bit,
         * keeps exactly blockSize bytes and XORs in Rb when the bit shifted out was set. It is
         * called with L to get K1 and with K1 to get K2.
         */
        private Bytes getSubKey(final Bytes dataL, final int blockSize) {
            // let's go bitwise...
            BigInteger l = dataL.toBigInteger(false);
            l = l.shiftLeft(1);
            Bytes l1 = new Bytes(l, false);
            // shiftLeft on a value whose top bit is set grows by one byte. Dropping the leading
            // byte discards the bit that left the block, e.g. 16 bytes become 17 and are cut back
            // to 16.
            if (l1.getLength() > blockSize) {
                // remove the leading byte following from shifting
                l1.remove(0, l1.getLength() - blockSize);
            }
            // Conversion through BigInteger loses leading zero bytes, so an input starting with
            // zero bytes comes back shorter. It must be refilled on the left to stay aligned with
            // Rb and with the data block it is XORed into.
            if (l1.getLength() < blockSize) {
                // append leading zeroes for stuffing this up to blocksize
                l1.insert(0, blockSize - l1.getLength(), 0);
            }
            // The bit is tested on dataL, the value before shifting, so the condition follows the
            // bit that was pushed out.
            if (dataL.getBit(0, true)) {
                l1.xor(getRb(blockSize));
            }
            return l1;
        }

        private Bytes getRb(final int blockSize) {
            final Bytes rb = new Bytes(blockSize);
            // Rb is all zero bytes except the last, which is 27 (0x1B) for 8-byte blocks and 135
            // (0x87) for any other size. CMac always runs AES here, so its 16-byte blocks take
            // 135.
            rb.set(rb.getLength() - 1, blockSize == 8 ? 27 : 135);
            return rb;
        }
    } // Cmac

    /**
     * Single-DES CBC MAC under K, followed by one more DES encryption of the result under K''.
     */
    public class Iso97971Alg2Mac implements IMacAlgorithm {
        private CipherTransformation _cipherTrafo;

        public Iso97971Alg2Mac(final CipherTransformation macTrafo) {
            _cipherTrafo = new CipherTransformation("DES", "CBC", macTrafo.getPadding());
        }

        public Bytes mac(final Bytes key, final Bytes iv, final Bytes data) {
            try {
                // firstly calculate DES mac according to CBC/Padding with the left half of the key
                Bytes keyK = null;
                Bytes keyKsss = null;
                if (key.getLength() == 8) {
                    keyK = key;
                    keyKsss = new Bytes(8);
                    for (int i = 0; i < 8; i++) {
                        // For an 8-byte key, K'' is K with the upper four bits of every byte
                        // inverted and the lower four kept, e.g. 0x12 becomes 0xE2.
                        keyKsss.set(i, (~key.get(i) & 0xf0) | (key.get(i) & 0x0f));
                    }
                } else if (key.getLength() == 16) {
                    keyK = key.getLeft(8);
                    // A 16-byte key supplies K from its left half and K'' from its right half
                    // directly.
                    keyKsss = key.getRight(8);
                } else {
                    throw new IllegalArgumentException("invalid key size");
                }
                IMacAlgorithm internalMac = new ProviderMac(_cipherTrafo);
                // ProviderMac trims its output to one DES block, so singleMac fits the
                // ECB/NoPadding step below.
                Bytes singleMac = internalMac.mac(keyK, iv, data);

                // now encipher with the SSS variant of the key
                CipherTransformation finalTrafo = new CipherTransformation("DES", "ECB", "NoPadding");
                Cipher cipher = getCipherInstance(finalTrafo.toString());
                java.security.Key encKey = getSecretKeySpec(finalTrafo.getAlgorithm(), keyKsss); 

                cipher.init(Cipher.ENCRYPT_MODE, encKey, getIvParameterSpec(cipher, null));
                byte[] macValue = cipher.doFinal(singleMac.getInternalBuffer(true), 0, singleMac.getLength());
                return new Bytes(macValue);
            } catch (CryptoProviderException cpe) {
                // threw in getCipherInstance() - pass on
                throw cpe;
            } catch (IllegalArgumentException iae) {
                // threw in getIvParameterSpec() - pass on
                throw iae;
            } catch (Exception e) {
                // InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, ShortBufferException
                throw new IllegalArgumentException(e);
            }
        }
    } // Iso97971Alg2Mac

    /**
     * DES CBC MAC under key bytes 0..7, then DES decryption of the result under bytes 8..15. It
     * finishes with DES encryption under bytes 0..7 for a 16-byte key or bytes 16..23 for a
     * 24-byte key.
     */
    public class Iso97971Alg3Mac implements IMacAlgorithm {

        private CipherTransformation _cipherTrafo;

        public Iso97971Alg3Mac(final CipherTransformation macTrafo) {
            _cipherTrafo = new CipherTransformation("DES", "CBC", macTrafo.getPadding());
        }

        public Bytes mac(final Bytes key, final Bytes iv, final Bytes data) {

            try {
                // firstly calculate DES mac according to CBC/Padding with the left half of the key
                int keyLength = key.getLength();
                // Only 16 and 24 bytes are accepted; an 8-byte key would leave no middle key for
                // the decrypt step.
                if (keyLength != 16 && keyLength != 24) {
                    throw new IllegalArgumentException("invalid key size");
                }

                IMacAlgorithm internalMac = new ProviderMac(_cipherTrafo);
                Bytes singleMac = internalMac.mac(key.getLeft(8), iv, data);

                // decipher the MAC using the middle key
                CipherTransformation finalTrafo = new CipherTransformation("DES", "ECB", "NoPadding");
                Cipher cipher = getCipherInstance(finalTrafo.toString());
                java.security.Key decKey = getSecretKeySpec(finalTrafo.getAlgorithm(), key.getMid(8, 8)); 

                // One Cipher object is reused for the decrypt and encrypt steps; ECB takes no IV,
                // so the parameter spec is null here.
                cipher.init(Cipher.DECRYPT_MODE, decKey, getIvParameterSpec(cipher, null));
                byte[] macValue = cipher.doFinal(singleMac.getInternalBuffer(true), 0, singleMac.getLength());

                // now encipher again
                java.security.Key encKey;
                if (keyLength == 16) {
                    encKey = getSecretKeySpec(finalTrafo.getAlgorithm(), key.getLeft(8));
                } else {
                    encKey = getSecretKeySpec(finalTrafo.getAlgorithm(), key.getMid(16, 8));
                }

                cipher.init(Cipher.ENCRYPT_MODE, encKey, getIvParameterSpec(cipher, null));
                macValue = cipher.doFinal(macValue);
                return new Bytes(macValue);
            } catch (CryptoProviderException cpe) {
                // threw in getCipherInstance() - pass on
                throw cpe;
            } catch (IllegalArgumentException iae) {
                // threw in getIvParameterSpec() - pass on
                throw iae;
            } catch (Exception e) {
                // InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, ShortBufferException
                throw new IllegalArgumentException(e);
            }
        }
    } // Iso97971Alg3Mac

    /**
     * CBC MAC under K with an extra DES step under K'' between the two data ranges and a final DES
     * step under K' on the last block.
     */
    public class Iso97971Alg4Mac implements IMacAlgorithm {
    
        private CipherTransformation _cipherTrafo;

        public Iso97971Alg4Mac(final CipherTransformation macTrafo) {
            _cipherTrafo = new CipherTransformation("DES", "CBC", macTrafo.getPadding());
        }

        public Bytes mac(final Bytes key, final Bytes iv, final Bytes data) {

            try {
                // first we perform a CBC enciphering using the left part of the key 
                Bytes keyK = null;
                Bytes keyKs = null;
                Bytes keyKss = null;
                if (key.getLength() == 16) {
                    keyK = key.getLeft(8);
                    keyKs = key.getRight(8);
                    keyKss = new Bytes(8);
                    for (int i = 0; i < 8; i++) {
                        // For a 16-byte key, K'' is derived from K' the same way as in
                        // Iso97971Alg2Mac: upper four bits of each byte inverted, lower four kept.
                        keyKss.set(i, (~keyKs.get(i) & 0xf0) | (keyKs.get(i) & 0x0f));
                    }
                } else if (key.getLength() == 24) {
                    keyK = key.getLeft(8);
                    keyKs = key.getMid(8, 8);
                    // A 24-byte key supplies K, K' and K'' as three consecutive 8-byte parts.
                    keyKss = key.getRight(8);
                } else {
                    throw new IllegalArgumentException("invalid key size");
                }

                CipherTransformation trafo = new CipherTransformation("DES", "CBC", "NoPadding");
                Cipher cipher = getCipherInstance(trafo.toString());
                java.security.Key encKey = getSecretKeySpec(trafo.getAlgorithm(), keyK); 
                cipher.init(Cipher.ENCRYPT_MODE, encKey, getIvParameterSpec(cipher, iv));

                int blockSize = cipher.getBlockSize();
                if (blockSize <= 0) {
                    throw new CryptoProviderException("unsupported blocksize: " + Integer.toString(blockSize));
                }

                // The iterator yields the padded data as two ranges. Blocks of the first are
                // chained under K from the caller's iv; blocks of the second are chained under K
                // starting from the K''-enciphered first result.
                TwoRangeDataIterator paddingIterator = new TwoRangeDataIterator(
                    PaddedDataIterator.create(_cipherTrafo.getPadding()), 8);
                paddingIterator.init(data, blockSize);
                byte[] buffer = null;
                // As in ProviderMac, only the last chunk of a range goes through doFinal, so
                // buffered blocks are flushed there.
                while (paddingIterator.hasNextFirst()) {
                    Bytes.Range range = paddingIterator.nextFirst();
                    if (paddingIterator.hasNextFirst()) {
                        // this block is not the last one to be processed
                        cipher.update(range.getContainer().getInternalBuffer(true), range.getIndex(), range.getCurrentLength());
                    } else {
                        buffer = cipher.doFinal(range.getContainer().getInternalBuffer(true), range.getIndex(), range.getCurrentLength());
                    }
                }

                // the intermediate result is enciphered in ECB mode with key K''
                trafo.setMode("ECB");
                cipher = getCipherInstance(trafo.toString());
                encKey = getSecretKeySpec(trafo.getAlgorithm(), keyKss); 
                cipher.init(Cipher.ENCRYPT_MODE, encKey, getIvParameterSpec(cipher, null));
                // The first-range result is enciphered under K'' and then becomes the IV of the
                // second CBC pass, where getIvParameterSpec requires exactly one block.
                buffer = cipher.doFinal(buffer);

                // encipher the remaining data in CBC mode with key K, using the previous result as initial vector
                trafo.setMode("CBC");
                cipher = getCipherInstance(trafo.toString());
                encKey = getSecretKeySpec(trafo.getAlgorithm(), keyK); 
                cipher.init(Cipher.ENCRYPT_MODE, encKey, getIvParameterSpec(cipher, new Bytes(buffer)));
                // If the second range yields no chunks, buffer still holds the K''-enciphered
                // value, and that value is what gets enciphered under K' below.
                while (paddingIterator.hasNextSecond()) {
                    Bytes.Range range = paddingIterator.nextSecond();
                    if (paddingIterator.hasNextSecond()) {
                        // this block is not the last one to be processed
                        cipher.update(range.getContainer().getInternalBuffer(true), range.getIndex(), range.getCurrentLength());
                    } else {
                        buffer = cipher.doFinal(range.getContainer().getInternalBuffer(true), range.getIndex(), range.getCurrentLength());
                    }
                }

                // for MACs, only the last block should count
                if (buffer.length > blockSize) {
                    byte[] secondHalfBuffer = new byte[blockSize];
                    System.arraycopy(buffer, buffer.length - blockSize, secondHalfBuffer, 0, blockSize);
                    buffer = secondHalfBuffer;
                }

                // finally it is once more enciphered in ECB mode with key K'
                trafo.setMode("ECB");
                cipher = getCipherInstance(trafo.toString());
                encKey = getSecretKeySpec(trafo.getAlgorithm(), keyKs); 
                cipher.init(Cipher.ENCRYPT_MODE, encKey, getIvParameterSpec(cipher, null));
                buffer = cipher.doFinal(buffer);
                return new Bytes(buffer);
            } catch (CryptoProviderException cpe) {
                // threw in getCipherInstance() - pass on
                throw cpe;
            } catch (IllegalArgumentException iae) {
                // threw in getIvParameterSpec() - pass on
                throw iae;
            } catch (Exception e) {
                // InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, ShortBufferException
                throw new IllegalArgumentException(e);
            }
        }
    } // Iso97971Alg4Mac
    
    /**
     * Constructs a <code>CryptoAdapter</code> for executing cryptographic
     * methods using the default crypto service provider
     */
    CryptoAdapter() {
        // Random bytes always come from this SecureRandom, independent of the provider chosen by
        // setCryptoServiceProvider.
        _randomGenerator = new SecureRandom();
    }

    /**
     * Executes a cipher decipher operation
     * 
     * @param transformation Transformation to be applied:
     *    transformation := algorithm[/mode[/padding]]
     * @param key The secret key to be used (shall match the algorithm)
     * @param iv Initial vector (length must match the block size of the algorithm), can be <code>null</code>
     * @param data The data to be deciphered
     * @return The clear text
     * 
     *    PADDINGS:
     *    NoPadding -> padding has to be done manually...
     *    PKCS5Padding -> is also used for PKCS#7 etc. see RFC5652 6.3:
     *       "Some content-encryption algorithms assume the
     *        input length is a multiple of k octets, where k > 1, and
     *        let the application define a method for handling inputs
     *        whose lengths are not a multiple of k octets.  For
     *        such algorithms, the method shall be to pad the input at
     *        the trailing end with k - (l mod k) octets all having
     *        value k - (l mod k), where l is the length of the
     *        input.  In other words, the input is padded at the
     *        trailing end with one of the following strings:
     *        ...
     *       This padding method is well-defined if and only if k < 256."
     *    ISO9797-1M1Padding -> is padding with x'00 bytes to length of multiple of blocklength
     *    ISO9797-1M2Padding -> is padding with x'80 and remaining x'00 bytes corresponding to ISO/IEC 9797-1 Padding Method 2
     */
    Bytes decipher(final String transformation, final Bytes key, final Bytes iv, final Bytes data) {

        try {
            // lookup the crypto service provider and instantiate Cipher, Key and Iv
            CipherTransformation cipherTrafo = new CipherTransformation(transformation);
            CipherTransformation cipherImpl = cipherTrafo;
            // M1 and M2 are not provider paddings, so the provider runs with NoPadding on a clone,
            // while cipherTrafo keeps the requested padding for the checks after decryption. The
            // data must then be a whole number of blocks, or doFinal fails and surfaces as
            // IllegalArgumentException.
            if (cipherTrafo.isPadding("ISO9797-1M1Padding") || cipherTrafo.isPadding("ISO9797-1M2Padding")) {
                cipherImpl = (CipherTransformation)cipherTrafo.clone();
                cipherImpl.setPadding("NoPadding");
            }
    
            Cipher cipher = getCipherInstance(cipherImpl.toString());
            java.security.Key cipherKey = getSecretKeySpec(cipherImpl.getAlgorithm(), key); 

            cipher.init(Cipher.DECRYPT_MODE, cipherKey, getIvParameterSpec(cipher, iv));

            int blockSize = cipher.getBlockSize();
            if (blockSize <= 0) {
                throw new CryptoProviderException("unsupported blocksize: " + Integer.toString(blockSize));
            }
            Bytes result = new Bytes(cipher.doFinal(data.getInternalBuffer(true), 0, data.getLength()));

            // Only M2 is stripped; for M1 the trailing zero bytes stay in the returned clear text.
            if (cipherTrafo.isPadding("ISO9797-1M2Padding")) {
                // this is a potentially time consuming special case
                // because we possibly have to look for the padding sequence...
                int length = result.getLength();

                int index = result.lastIndexOf(0x80);
                // The result is rejected if no 0x80 exists, the clear text is shorter than one
                // block, or the last 0x80 lies more than one block from the end. With block size 8
                // and 16 bytes, 0x80 at index 10 leaves 6 bytes to strip. At index 7 the distance
                // is 9, and the result is rejected.
                if (index < 0 || length < blockSize || length - index > blockSize) {
                    // the padding sequence is not found or padding is definitely not in a separate last block
                    throw new IllegalArgumentException("inconsistent padding after deciphering - probably wrong key data");
                }
                // Strips the 0x80 marker and everything after it.
                result.remove(index, -1);
            }
            return result;
        } catch (CryptoProviderException cpe) {
            // threw in getCipherInstance() - pass on
            throw cpe;
        } catch (IllegalArgumentException iae) {
            // threw in getIvParameterSpec() - pass on
            throw iae;
        } catch (Exception e) {
            // InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, ShortBufferException
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Executes a public key decryption operation
     *
     * @param transformation Transformation to be applied:
     *    transformation := algorithm[/mode[/padding]]
     * @param key The private key to be applied (shall match the algorithm)
     * @param data The data to be deciphered
     * @return The clear text
     */
    Bytes decipher(final String transformation, final IPrivateKey key, final Bytes data) {
    
        try {
            Cipher cipher = getCipherInstance(transformation);
            java.security.Key cipherKey = getPrivateKey(key); 
            cipher.init(Cipher.DECRYPT_MODE, cipherKey);
            return new Bytes(cipher.doFinal(data.getInternalBuffer(true), 0, data.getLength()));
       } catch (CryptoProviderException cpe) {
            // threw in getCipherInstance() or getPrivateKey() - pass on
            throw cpe;
       } catch (IllegalArgumentException iae) {
            // threw e.g. in getPrivateKey() - pass on
            throw iae;
       } catch (Exception e) {
            // InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, ShortBufferException
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Executes a cipher encipher operation
     * 
     * @param transformation Transformation to be applied:
     *    transformation := algorithm[/mode[/padding]]
     * @param key The secret key to be used (shall match the algorithm)
     * @param iv Initial vector (length must match the block size of the algorithm), can be <code>null</code>
     * @param data The data to be enciphered (exact block length for padding type NoPadding)
     * @return The ciphered text
     *
     *    PADDINGS:
     *    NoPadding -> padding has to be done manually
     *    PKCS5Padding -> is also used for PKCS#7 etc. see RFC5652 6.3:
     *       "Some content-encryption algorithms assume the
     *        input length is a multiple of k octets, where k > 1, and
     *        let the application define a method for handling inputs
     *        whose lengths are not a multiple of k octets.  For
     *        such algorithms, the method shall be to pad the input at
     *        the trailing end with k - (l mod k) octets all having
     *        value k - (l mod k), where l is the length of the
     *        input.  In other words, the input is padded at the
     *        trailing end with one of the following strings:
     *        ...
     *       This padding method is well-defined if and only if k < 256."
     *    ISO9797-1M1Padding -> is padding with x'00 bytes to length of multiple of blocklength
     *    ISO9797-1M2Padding -> is padding with x'80 and remaining x'00 bytes corresponding to ISO/IEC 9797-1 Padding Method 2
     */
    Bytes encipher(final String transformation, final Bytes key, final Bytes iv, final Bytes data) {
    
        try {
            // lookup the crypto service provider and instantiate Cipher, Key and Iv
            CipherTransformation cipherTrafo = new CipherTransformation(transformation);
            CipherTransformation cipherImpl = cipherTrafo;
            if (cipherTrafo.isPadding("ISO9797-1M1Padding") || cipherTrafo.isPadding("ISO9797-1M2Padding")) {
                // for M1/M2 paddings we perform the padding ourselves
                cipherImpl = (CipherTransformation)cipherTrafo.clone();
                cipherImpl.setPadding("NoPadding");
            }
    
            Cipher cipher = getCipherInstance(cipherImpl.toString());
            java.security.Key cipherKey = getSecretKeySpec(cipherImpl.getAlgorithm(), key); 

            cipher.init(Cipher.ENCRYPT_MODE, cipherKey, getIvParameterSpec(cipher, iv));

            int blockSize = cipher.getBlockSize();
            if (blockSize <= 0) {
                throw new CryptoProviderException("unsupported blocksize: " + Integer.toString(blockSize));
            }

            if (cipherTrafo.isPadding("ISO9797-1M1Padding")) {
                // for special mode ISO9797-1M1 (zero byte padding to length of multiple of
                // block size) we perform a manual processing here
                int paddingSize = (blockSize - data.getLength() % blockSize) % blockSize;
                // Long arithmetic keeps length plus padding from wrapping past Integer.MAX_VALUE
                // before getOutputSize sees it.
                if ((long)data.getLength() + paddingSize > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("input data too long");
                }
                // The output is sized for data plus padding. update writes from offset 0 and
                // doFinal continues at cursor; setLength then trims to the bytes actually
                // produced.
                Bytes output = new Bytes(cipher.getOutputSize(data.getLength() + paddingSize));
                int cursor = cipher.update(data.getInternalBuffer(true), 0, data.getLength(), output.getInternalBuffer(true));

                // the zero padding bytes are enciphered together with the remaining data
                cursor += cipher.doFinal(new byte[paddingSize], 0, paddingSize, output.getInternalBuffer(true), cursor);
                return output.setLength(cursor);
            } else if (cipherTrafo.isPadding("ISO9797-1M2Padding")) {
                // for special mode ISO9797-1M2 we perform a manual processing here
                int paddingSize = blockSize - data.getLength() % blockSize;
                if ((long)data.getLength() + paddingSize > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("input data too long");
                }
                Bytes output = new Bytes(cipher.getOutputSize(data.getLength() + paddingSize));
                int cursor = cipher.update(data.getInternalBuffer(true), 0, data.getLength(), output.getInternalBuffer(true));

                byte[] padding = new byte[paddingSize];
                // New Java arrays are zero-filled, so only the marker byte needs setting.
                padding[0] = (byte)0x80;

                // the padding bytes are enciphered together with the remaining data
                cursor += cipher.doFinal(padding, 0, paddingSize, output.getInternalBuffer(true), cursor);
                return output.setLength(cursor);
            }
            return new Bytes(cipher.doFinal(data.getInternalBuffer(true), 0, data.getLength()));
        } catch (CryptoProviderException cpe) {
            // threw in getCipherInstance() - pass on
            throw cpe;
        } catch (IllegalArgumentException iae) {
            // threw in getIvParameterSpec() - pass on
            throw iae;
        } catch (Exception e) {
            // InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, ShortBufferException
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Executes a public key encryption operation
     *
     * @param transformation Transformation to be used (details depend on the crypto service provider)
     * Ex.: "RSA/None/PKCS1Padding", "RSA/ECB/PKCS1Padding", "RSA/None/OAEPWithSHA-256AndMGF1Padding"
     * @param key The public key to be applied (shall match the algorithm)
     * @param data The data to be enciphered
     * @return The ciphered text
     */
    Bytes encipher(final String transformation, final IPublicKey key, final Bytes data) {
    
        try {
            // lookup the crypto service provider and instantiate Cipher
            Cipher cipher = getCipherInstance(transformation);
            java.security.Key cipherKey = getPublicKey(key); 
            cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
    
            return new Bytes(cipher.doFinal(data.getInternalBuffer(true), 0, data.getLength()));
        } catch (CryptoProviderException cpe) {
    
            // threw in getCipherInstance() or getPublicKey() - pass on
            throw cpe;
        } catch (IllegalArgumentException iae) {
    
            // threw e.g. in getPublicKey() - pass on
            throw iae;
        } catch (Exception e) {
    
            // InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, ShortBufferException
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Generates a key pair
     * 
     * @param algorithm Key type identifier (e.g. "RSA")
     * @param keySize Length of the key in bits
     * @param name String identifying the key pair (such String will be stored as Id in the key pair object)
     * @return The key pair
     */
    IKeyPair generateKeyPair(final String algorithm, final int keySize, final String name) {

        try {
            // lookup the crypto service provider and instantiate KeyPairGenerator
            KeyPairGenerator generator = getKeyPairGeneratorInstance(algorithm);
    
            // Initialize the key generator and generate Key.
            generator.initialize(keySize);
            KeyPair kp = generator.generateKeyPair();
            // CRT keys are checked first so their factors are kept; a plain RSA key keeps only
            // modulus and exponents. A key pair of any other algorithm is generated and then
            // rejected.
            if (kp.getPrivate() instanceof RSAPrivateCrtKey) {
                final RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey)kp.getPrivate();
                return new RsaCrtKey(new Bytes(crtKey.getModulus(), false), new Bytes(crtKey.getPublicExponent(), false),
                    new Bytes(crtKey.getPrivateExponent(), false), new Bytes(crtKey.getPrimeP(), false),
                    new Bytes(crtKey.getPrimeQ(), false), new Bytes(crtKey.getPrimeExponentP(), false),
                    new Bytes(crtKey.getPrimeExponentQ(), false), null, new Bytes(crtKey.getCrtCoefficient(),
                    false), name);
            }
            else if (kp.getPrivate() instanceof RSAPrivateKey && kp.getPublic() instanceof RSAPublicKey) {
                final RSAPrivateKey privateKey = (RSAPrivateKey)kp.getPrivate();
                final RSAPublicKey publicKey = (RSAPublicKey)kp.getPublic();
                return new RsaKeyPair(new Bytes(privateKey.getModulus(), false), new Bytes(publicKey.getPublicExponent(), false),
                    new Bytes(privateKey.getPrivateExponent(), false), name);
            }
            else {
                throw new CryptoProviderException("unsupported key type");
            }
        } catch (CryptoProviderException cpe) {
    
            // threw in getKeyPairGeneratorInstance() or unsupported key type - pass on
            throw cpe;
        } catch (Exception e) {
    
            // InvalidParameterException
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @see javax.crypto.Cipher#getInstance(java.lang.String, java.security.Provider)
     */
    private Cipher getCipherInstance(final String transformation) {

        try {
            // Without an attached provider, the JCA picks the first registered provider supporting
            // the transformation; the other getInstance helpers behave the same.
            if (_cryptoServiceProvider == null) {
                return Cipher.getInstance(transformation);
            } else {
                return Cipher.getInstance(transformation, _cryptoServiceProvider);
            }
        } catch (Exception e) {
            // catch type NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
            throw new CryptoProviderException("cipher transformation " + transformation + " not supported by "
                + "the used crypto provider(s)", e);
        }
    }
    
    /**
     * return the name of the attached {@link java.security.Provider} instance, if any.
     * @return the provider name or an empty string if no provider is attached
     */
    String getCryptoServiceProvider(){
        // An empty string stands for no attached provider, the same value setCryptoServiceProvider
        // accepts to reset.
        if(_cryptoServiceProvider != null){
            return _cryptoServiceProvider.getName();
        }else{
            return "";
        }
    }
    
    /**
     * @see java.security.MessageDigest#getInstance(java.lang.String, java.security.Provider)
     */
    private MessageDigest getDigestInstance(final String algorithm) {
        try {
            if (_cryptoServiceProvider == null) {
                return MessageDigest.getInstance(algorithm);
            } else {
                return MessageDigest.getInstance(algorithm, _cryptoServiceProvider);
            }
        } catch (Exception e) {
            // catch type NoSuchAlgorithmException, NoSuchProviderException
            throw new CryptoProviderException("message digest algorithm " + algorithm + " not supported by the "
                + "used crypto provider(s)", e);
        }
    }

    /**
     * Retrieves an IvParameterSpec object according to the Iv field
     */
    private IvParameterSpec getIvParameterSpec(final Cipher cipher, final Bytes iv) {

        // firstly check whether there is a transformation with ECB
        CipherTransformation trafo = new CipherTransformation(cipher.getAlgorithm());
        // ECB must not get an IV: a non-null iv is rejected and null is handed to init.
        // Cipher.getAlgorithm returns the transformation string given to getInstance, so the mode
        // here is the one that was requested.
        if (trafo.isMode("ECB")) {
            if (iv != null) {
                throw new IllegalArgumentException("initialization vector for ECB not supported");
            }
            return null;
        }

        int blockSize = cipher.getBlockSize();
        // A given IV must be exactly one block. A null IV becomes an all-zero block, which the MAC
        // classes rely on to chain from zero.
        if (iv != null) {
            if (iv.getLength() != blockSize) {
                throw new IllegalArgumentException("illegal initialization vector length");
            }
            return new IvParameterSpec(iv.getInternalBuffer(true), 0, blockSize);
        } else {
            return new IvParameterSpec(new byte[blockSize]);
        }
    }

    /**
     * @see java.security.KeyFactory#getInstance(java.lang.String, java.security.Provider)
     */
    private KeyFactory getKeyFactoryInstance(final String algorithm) {
        try {
            if (_cryptoServiceProvider == null) {
                return KeyFactory.getInstance(algorithm);
            } else {
                return KeyFactory.getInstance(algorithm, _cryptoServiceProvider);
            }
        } catch (Exception e) {
            // catch type NoSuchAlgorithmException, NoSuchProviderException
            throw new CryptoProviderException("key factory algorithm " + algorithm + " not supported by the "
                + "used crypto provider(s)", e);
        }
    }

    /**
     * @see java.security.KeyPairGenerator#getInstance(java.lang.String , java.security.Provider )
     */
    private KeyPairGenerator getKeyPairGeneratorInstance(final String algorithm) {
        try {
            if (_cryptoServiceProvider == null) {
                return KeyPairGenerator.getInstance(algorithm);
            } else {
                return KeyPairGenerator.getInstance(algorithm, _cryptoServiceProvider);
            }
        } catch (Exception e) {
            // catch type NoSuchAlgorithmException, NoSuchProviderException
            throw new CryptoProviderException("key pair generator algorithm " + algorithm + " not supported by "
                + "the used crypto provider(s)", e);
        }
    }

    /**
     * Creates an {@link IMacAlgorithm} instance matching to specified MAC algorithm
     * @param macTrafo MAC transformation to be applied, details depend on the MAC algorithm and crypto service provider
     * @return {@link IMacAlgorithm} instance
     */
    private IMacAlgorithm getMacAlgorithm(final CipherTransformation macTrafo) {
        // AESCMAC is chosen whatever the mode. The three ISO/IEC 9797-1 classes are chosen only
        // with mode CBC; every other combination, including those names with another mode, falls
        // through to ProviderMac.
        if (macTrafo.isAlgorithm("AESCMAC")) {
            return new CMac(macTrafo);
        }
        if (macTrafo.isMode("CBC")) {
            if (macTrafo.isAlgorithm("ISO9797-1Alg2Mac")) {
                return new Iso97971Alg2Mac(macTrafo);
            } else if (macTrafo.isAlgorithm("ISO9797-1Alg3Mac")) {
                return new Iso97971Alg3Mac(macTrafo);
            } else if (macTrafo.isAlgorithm("ISO9797-1Alg4Mac")) {
                return new Iso97971Alg4Mac(macTrafo);
            }
        }
        return new ProviderMac(macTrafo);
    }

    /**
     * Converts the native key agnostic IPrivateKey type to a native Key type
     */
    private PrivateKey getPrivateKey(final IPrivateKey key) {
       
        // we simply assume that the crypto service provider
        // supports this type of encoding...
        try {
            KeyFactory kf = getKeyFactoryInstance(key.getAlgorithm());
            KeySpec keySpec = (KeySpec)key.getKeySpec("Private");
            return kf.generatePrivate(keySpec);
        } catch (CryptoProviderException cpe) {
            // pass on to caller
            throw cpe;
        } catch (InvalidKeySpecException ikse) {
            // A rejected key spec is a data problem and becomes IllegalArgumentException. Any
            // other failure, such as the KeySpec cast, becomes CryptoProviderException.
            throw new IllegalArgumentException(ikse);
        } catch (Exception e) {
            throw new CryptoProviderException(e);
        }
    }

    /**
     * Converts the native key agnostic IPublicKey type to a native Key type
     */
    private PublicKey getPublicKey(final IPublicKey key) {
    
        // we simply assume that the crypto service provider
        // supports this type of encoding...
        try {
            KeyFactory kf = getKeyFactoryInstance(key.getAlgorithm());
            KeySpec keySpec = (KeySpec)key.getKeySpec("Public");
            return kf.generatePublic(keySpec);
        } catch (CryptoProviderException cpe) {
            // pass on to caller
            throw cpe;
        } catch (InvalidKeySpecException ikse) {
            throw new IllegalArgumentException(ikse);
        } catch (Exception e) {
            throw new CryptoProviderException(e);
        }
    }

    /**
     * Fills the assigned Bytes object with random bytes
     */
    void getRandom(final Bytes randomBytes) {

        // maybe it is possible to directly store in the internal buffer - check first
        if (randomBytes.getLength() == randomBytes.getInternalBuffer(true).length) {
            _randomGenerator.nextBytes(randomBytes.getInternalBuffer(true));
        } else {
            final byte[] buffer = new byte[randomBytes.getLength()];
            _randomGenerator.nextBytes(buffer);
            randomBytes.setInternalBuffer(buffer);
        }
    }

    /**
     * Returns a random vector having the specified length
     */
    Bytes getRandom(final int length) {

        // Checked before allocating; a length of 0 yields an empty Bytes.
        if (length < 0) {
            throw new IllegalArgumentException("negative number of random bytes");
        }
        final byte[] buffer = new byte[length];
        _randomGenerator.nextBytes(buffer);
        return new Bytes(buffer);
    }

    /**
     * helper routine for retrieving SecretKey instances that also works in special cases requiring key
     * data manipulations like the algorithm DESede and a 16-byte key value (-> reuse leftmost 8 bytes
     * as rightmost key part)
     * @param algorithm the key algorithm
     * @param key the key value
     * @return the secret key specification
     */
    private SecretKeySpec getSecretKeySpec(final String algorithm, final Bytes key) {
        // A 16-byte DESede key is expanded to K1|K2|K1, i.e. bytes 0..15 followed by bytes 0..7
        // again, 24 bytes in all. Other algorithms and lengths are passed on unchanged.
        if (algorithm.equals("DESede") && key.getLength() == 16) {
            Bytes edeKey = new Bytes(0, 24);
            edeKey.assign(key);
            edeKey.append(key, 0, 8);
            return new SecretKeySpec(edeKey.getInternalBuffer(), 0, edeKey.getLength(), algorithm);
        }
        return new SecretKeySpec(key.toByteArray(), algorithm);
    }

   /**
     * @see java.security.Signature#getInstance(java.lang.String, java.security.Provider)
     */
    private Signature getSignatureInstance(final String algorithm) {

        try {
            if (_cryptoServiceProvider == null) {
                return Signature.getInstance(algorithm);
            } else {
                return Signature.getInstance(algorithm, _cryptoServiceProvider);
            }
        } catch (Exception e) {
            // catch type NoSuchAlgorithmException, NoSuchProviderException
            throw new CryptoProviderException("signature algorithm " + algorithm + " not supported by the "
                + "used crypto provider(s)", e);
        }
    }

    /**
     * Executes a hash algorithm (message digest) operation
     *
     * @param algorithm Algorithm to be applied:
     *    Ex: "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512"
     * @param data The data to be hashed
     * @return The digest value
     */
    Bytes hash(final String algorithm, final Bytes data) {

        try {
            final MessageDigest md = getDigestInstance(algorithm);
            // Only the first getLength bytes of the internal buffer are hashed.
            md.update(data.getInternalBuffer(), 0, data.getLength());
            return new Bytes(md.digest());
        } catch (CryptoProviderException cpe) {
    
            // threw in getDigestInstance() - pass on
            throw cpe;
        } catch (IllegalArgumentException iae) {
    
            // pass on
            throw iae;
        } catch (Exception e) {
    
            // NoSuchAlgorithmException
            throw new IllegalArgumentException(e);
       }
    }

    /**
     * Executes a MAC algorithm (cipher based) operation
     * 
     * @param transformation
     *            Transformation to be applied: transformation :=
     *            algorithm/mode/padding, mode shall be CBC. Padding ISO9797-1Alg2Padding etc.
     *            require custom processing and are not passed to the crypto service provider.
     * @param key The secret key to be used (shall match the algorithm)
     * @param iv Initial vector (length must match the block size of the algorithm), can be null
     * @param data The data to be MACed
     * @return The MAC value
     */
    Bytes mac(final String transformation, final Bytes key, final Bytes iv, final Bytes data) {

        // get the matching MAC calculation implementation
        IMacAlgorithm macAlgo = getMacAlgorithm(new CipherTransformation(transformation));
        // A fresh algorithm object is made per call, so ProviderMac's iterator state is never
        // shared between calls made through here.
        return macAlgo.mac(key, iv, data);
    }

    /**
     * Sets the crypto service provider to be used for any functions executed through this object
     * @param provider Name of an available and registered CSP (dynamic or static) 
     * @throws NoSuchProviderException if the named provider is not available
     */
    void setCryptoServiceProvider(final String provider) throws NoSuchProviderException {
        // null or an empty name resets to the JCA default provider order. An unknown name throws
        // and leaves the current provider as it was.
        if (provider != null && provider.length() > 0) {
            final Provider csp = Security.getProvider(provider);
            if (csp == null) {
                throw new NoSuchProviderException("crypto service provider '" + provider + "' not available");
            }
            _cryptoServiceProvider = csp;
        } else {
            _cryptoServiceProvider = null;
        }
    }

    /**
     * Executes a signature creation operation for the assigned algorithm
     *
     * @param algorithm Signature algorithm to be applied, e.g. "SHA1withRSA", "SHA256withRSA", "NONEwithRSA"
     * @param signatureKey Key matching to the assigned algorithm
     * @param data The data to be signed
     * @return The signature value
     */

    Bytes sign(final String algorithm, final IPrivateKey signatureKey, final Bytes data) {

        try {
            // InvalidKeyException is caught ahead of the generic Exception so a key that does not
            // fit the algorithm gets its own message.
            final Signature si = getSignatureInstance(algorithm);
            si.initSign(getPrivateKey(signatureKey));
            si.update(data.getInternalBuffer(), 0, data.getLength());
            return new Bytes(si.sign());
       } catch (CryptoProviderException cpe) {
    
            // threw in getSignatureInstance() or getPrivateKey() - pass on
            throw cpe;
       } catch (IllegalArgumentException iae) {

            // threw e.g. in getPrivateKey() - pass on
            throw iae;
       } catch (InvalidKeyException ike) {

            // is thrown when the key type is not accepted for the signature algorithm
            throw new IllegalArgumentException("algorithm and key type incompatible or not supported", ike);
       } catch (Exception e) {

            // catch type NoSuchAlgorithmException, SignatureException
            throw new IllegalArgumentException(e);
       }
    }

    /**
     * Executes a signature verification operation for the assigned signature algorithm
     *
     * @param algorithm Signature algorithm to be applied, e.g. "SHA1withRSA", "SHA256withRSA", "NONEwithRSA"
     * @param key Key matching to the assigned algorithm
     * @param data The data to be verified
     * @param signature The signature value to be verified
     * @return <code>true</code> if signature is valid <code>false</code> if signature is not valid
     */
    boolean verify(final String algorithm, final IPublicKey key, final Bytes data, final Bytes signature) {

        try {
            final Signature si = getSignatureInstance(algorithm);
            si.initVerify(getPublicKey(key));
            si.update(data.getInternalBuffer(), 0, data.getLength());
            // A mismatching signature returns false. A malformed one makes verify throw
            // SignatureException, which comes out as IllegalArgumentException.
            return si.verify(signature.getInternalBuffer(), 0, signature.getLength());
       } catch (CryptoProviderException cpe) {
    
            // threw in getSignatureInstance() or getPublicKey() - pass on
            throw cpe;
       } catch (IllegalArgumentException iae) {
    
            // threw e.g. in getPublicKey() - pass on
            throw iae;
       } catch (InvalidKeyException ike) {
    
            // is thrown when the key type is not accepted for the signature algorithm
            throw new IllegalArgumentException("algorithm and key type incompatible or not supported", ike);
       } catch (Exception e) {
    
            // catch type NoSuchAlgorithmException, SignatureException
            throw new IllegalArgumentException(e);
       }
    }
}
