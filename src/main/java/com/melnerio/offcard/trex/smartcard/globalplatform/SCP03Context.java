/*
 * Holds the keys and shared state of one SCP03 secure channel and installs its transformers into a
 * SecureChannelAPDUSession. The full constructor creates one 16-byte MAC chaining value, shared by
 * the command MAC and response MAC transformers. It also creates one counter, shared by the
 * command and response encryption transformers, so each response is checked and decrypted against
 * the state left by the command before it. setSession must be called once before getSecurityLevel
 * or setSecurityLevel, which read and rewrite the session's transformer lists to match one of
 * seven levels. The DEK encrypts sensitive data, and clone gives an unbound copy with its own
 * state.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.AutoResponseHandler;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.LogicalChannelTransformer;
import com.melnerio.offcard.xtrex.util.mutable.MutableLong;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SCP03Context implements SecureChannelContextX {
   /**
    * Shared by all instances and advanced only while holding the class lock, so each context gets
    * a distinct number for toString.
    */
   private static int instanceCounter =  0;
   private int instanceNumber;
   private SecureChannelAPDUSession secureChannelSession;
   private SCP03MACTransformer macTransformer;
   private SCP03EncryptTransformer encTransformer;
   private Key dekKey;
   private SCP03MACResponseTransformer macRespTransformer;
   private SCP03EncryptResponseTransformer encRespTransformer;
   private AutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> autoResponseHandler;
   /**
    * One array handed to both MAC transformers. It is written in place and never replaced, so both
    * keep seeing the current value.
    */
   private byte[] macChainingValue;
   /**
    * One counter object handed to both encryption transformers. The command side increments it and
    * the response side only reads it.
    */
   private MutableLong commandCounter;
   /**
    * Values stored by setSessionInformation, keyed by type. The stored arrays are private copies.
    */
   private Map<SCSessionInfoType, byte[]> sessionInfo;

   /**
    * Leaves the response transformer fields, the chaining value array and the counter unset
    * (null).
    */
   @Deprecated
public SCP03Context(SCP03MACTransformer macTrafo, SCP03EncryptTransformer encTrafo, byte[] dekkey) {
      // getClass() is called only so that a null argument throws NullPointerException before any
      // field is assigned.
      macTrafo.getClass();
      encTrafo.getClass();
      synchronized(this.getClass()) {
         this.instanceNumber = ++instanceCounter;
      }

      this.secureChannelSession = null;
      this.macTransformer = macTrafo;
      this.encTransformer = encTrafo;
      this.setDEKKey(dekkey);
      this.autoResponseHandler = new SCP03AutoResponseHandler();
      this.sessionInfo = new EnumMap(SCSessionInfoType.class);
   }

   public SCP03Context(SCP03MACTransformer macTrafo, SCP03EncryptTransformer encTrafo, byte[] dekkey, SCP03MACResponseTransformer macRespTrafo, SCP03EncryptResponseTransformer encRespTrafo) {
      macTrafo.getClass();
      encTrafo.getClass();
      macRespTrafo.getClass();
      encRespTrafo.getClass();
      synchronized(this.getClass()) {
         this.instanceNumber = ++instanceCounter;
      }

      this.secureChannelSession = null;
      this.macTransformer = macTrafo;
      this.encTransformer = encTrafo;
      this.setDEKKey(dekkey);
      this.macRespTransformer = macRespTrafo;
      this.encRespTransformer = encRespTrafo;
      this.autoResponseHandler = new SCP03AutoResponseHandler();
      this.sessionInfo = new EnumMap(SCSessionInfoType.class);
      // 16 bytes: one AES block, and the length of the full CMAC that each command MAC stores here
      // as the next chaining value.
      this.macChainingValue = new byte[16];
      this.commandCounter = new MutableLong(0L);
      // Wiring the same array and counter into the command and response sides ties each response
      // check to the state of the command it answers.
      this.macTransformer.setMacChainingValueStorageArray(this.macChainingValue);
      this.encTransformer.setCounterStorage(this.commandCounter);
      this.macRespTransformer.setMacChainingValueStorageArray(this.macChainingValue);
      this.encRespTransformer.setCounterStorage(this.commandCounter);
   }

   public synchronized byte[] getSessionMACKey() {
      return this.macTransformer.getKey();
   }

   public synchronized void setSessionMACKey(byte[] macKey) {
      this.macTransformer.setKey(macKey);
   }

   /**
    * Returns a copy, so callers cannot alter the live chaining value through the result.
    */
   public synchronized byte[] getSessionMACchainingValue() {
      return Arrays.copyOf(this.macChainingValue, this.macChainingValue.length);
   }

   /**
    * Copies exactly 16 bytes into the shared array in place, so both MAC transformers see the new
    * value. A shorter array throws IndexOutOfBoundsException, and extra bytes are ignored.
    */
   public synchronized void setSessionMACchainingValue(byte[] value) {
      System.arraycopy(value, 0, this.macChainingValue, 0, this.macChainingValue.length);
   }

   public synchronized byte[] getSessionENCKey() {
      return this.encTransformer.getKey();
   }

   public synchronized void setSessionENCKey(byte[] encKey) {
      this.encTransformer.setKey(encKey);
   }

   public synchronized long getSessionENCCounter() {
      return this.encTransformer.getCounter();
   }

   public synchronized void setSessionENCCounter(long counter) {
      this.encTransformer.setCounter(counter);
   }

   public synchronized byte[] getDEKKey() {
      return this.dekKey.getEncoded();
   }

   public synchronized void setDEKKey(byte[] dekkey) {
      dekkey.getClass();
      // Wraps the raw bytes as an AES key without checking their length. A bad length only shows
      // up when encryptSensitiveData initialises the cipher.
      this.dekKey = new SecretKeySpec(dekkey, "AES");
   }

   /**
    * Binds this context to a session and swaps any SCP03 MAC or encrypt transformers (command and
    * response) already in the session for this context's own instances. Other transformers keep
    * their relative order.
    * Binding a second session throws.
    */
   public synchronized void setSession(SecureChannelAPDUSession session) {
      if (this.secureChannelSession != null) {
         throw new IllegalStateException("context already in use by " + this.secureChannelSession.toString());
      } else {
         session.getClass();
         this.secureChannelSession = session;
         ArrayList<com.melnerio.offcard.trex.core.data.Transformer<APDUCommand>> cmdTrafos = new ArrayList();
         Iterator itTrafos = session.commandTransformers();

         while(itTrafos.hasNext()) {
            Transformer<APDUCommand> cmdTrafo = (Transformer)itTrafos.next();
            // Each transformer is removed as it is read and collected in order, with any SCP03 MAC
            // or encrypt transformer replaced by this context's instance.
            session.removeCommandTransformer(cmdTrafo);
            if (cmdTrafo instanceof SCP03MACTransformer) {
               cmdTrafos.add(this.macTransformer);
            } else if (cmdTrafo instanceof SCP03EncryptTransformer) {
               cmdTrafos.add(this.encTransformer);
            } else {
               cmdTrafos.add(cmdTrafo);
            }
         }

         // Command transformers are appended back in the order collected, keeping their original
         // sequence.
         Iterator itCmdTrafos = cmdTrafos.iterator();

         while(itCmdTrafos.hasNext()) {
            Transformer<APDUCommand> cmdTrafo = (Transformer)itCmdTrafos.next();
            session.addCommandTransformer(cmdTrafo);
         }

         ArrayList<com.melnerio.offcard.trex.core.data.Transformer<APDUResponse>> rspTrafos = new ArrayList();
         Iterator itRspTrafos = session.responseTransformers();

         while(itRspTrafos.hasNext()) {
            Transformer<APDUResponse> rspTrafo = (Transformer)itRspTrafos.next();
            session.removeResponseTransformer(rspTrafo);
            if (rspTrafo instanceof SCP03MACResponseTransformer) {
               rspTrafos.add(this.macRespTransformer);
            } else if (rspTrafo instanceof SCP03EncryptResponseTransformer) {
               rspTrafos.add(this.encRespTransformer);
            } else {
               rspTrafos.add(rspTrafo);
            }
         }

         // addResponseTransformer puts each one in front, so they are added back last first.
         for (int i = rspTrafos.size() - 1; i >= 0; --i) {
            session.addResponseTransformer(rspTrafos.get(i));
         }

      }
   }

   /**
    * Returns 3, matching the 03 in SCP03.
    */
   public byte getID() {
      return 3;
   }

   /**
    * Derives the level from which SCP03 pieces the bound session currently holds, not from a
    * stored field. The session is read without a null check, so setSession must have been called
    * first.
    */
   public synchronized SecurityLevel getSecurityLevel() {
      boolean hasMacTrafo = this.secureChannelSession.getCommandTransformer(SCP03MACTransformer.class) != null;
      boolean hasEncTrafo = this.secureChannelSession.getCommandTransformer(SCP03EncryptTransformer.class) != null;
      boolean hasAutoRespHdlr = this.secureChannelSession.getAutoResponseHandler(SCP03AutoResponseHandler.class) != null;
      boolean hasMacRespTrafo = this.secureChannelSession.getResponseTransformer(SCP03MACResponseTransformer.class) != null;
      boolean hasEncRespTrafo = this.secureChannelSession.getResponseTransformer(SCP03EncryptResponseTransformer.class) != null;
      SecurityLevel result;
      // Every accepted combination includes the auto response handler. For example, command MAC
      // plus response MAC with neither encryptor reads as FULLY_SIGNED.
      if (hasAutoRespHdlr && hasMacTrafo && hasEncTrafo && hasMacRespTrafo && hasEncRespTrafo) {
         result = SecurityLevel.FULLY_ENCRYPTED;
      } else if (hasAutoRespHdlr && hasMacTrafo && hasEncTrafo && hasMacRespTrafo && !hasEncRespTrafo) {
         result = SecurityLevel.ENCRYPTED_RESPONSE_SIGNED;
      } else if (hasAutoRespHdlr && hasMacTrafo && !hasEncTrafo && hasMacRespTrafo && !hasEncRespTrafo) {
         result = SecurityLevel.FULLY_SIGNED;
      } else if (hasAutoRespHdlr && hasMacTrafo && hasEncTrafo && !hasMacRespTrafo && !hasEncRespTrafo) {
         result = SecurityLevel.ENCRYPTED;
      } else if (hasAutoRespHdlr && hasMacTrafo && !hasEncTrafo && !hasMacRespTrafo && !hasEncRespTrafo) {
         result = SecurityLevel.SIGNED;
      } else if (hasAutoRespHdlr && !hasMacTrafo && !hasEncTrafo && !hasMacRespTrafo && !hasEncRespTrafo) {
         result = SecurityLevel.AUTHENTICATED;
      } else {
         // Any other partial mix, such as an encryptor without the command MAC, is rejected. Only
         // the case with none of the five pieces maps to NO_SECURITY.
         if (hasAutoRespHdlr || hasMacTrafo || hasEncTrafo || hasMacRespTrafo || hasEncRespTrafo) {
            throw new IllegalStateException("current security level not detectable, " + this.secureChannelSession.toString() + " seems to be corrupt");
         }

         result = SecurityLevel.NO_SECURITY;
      }

      return result;
   }

   public synchronized void setSecurityLevel(SecurityLevel level) {
      // All SCP03 pieces are removed first, so switching level leaves no stale transformer and the
      // result matches a combination getSecurityLevel accepts.
      this.secureChannelSession.removeCommandTransformers(SCP03MACTransformer.class);
      this.secureChannelSession.removeCommandTransformers(SCP03EncryptTransformer.class);
      this.secureChannelSession.removeResponseTransformers(SCP03MACResponseTransformer.class);
      this.secureChannelSession.removeResponseTransformers(SCP03EncryptResponseTransformer.class);
      this.secureChannelSession.removeAutoResponseHandlers(SCP03AutoResponseHandler.class);
      switch (level) {
         case NO_SECURITY:
            break;
         case AUTHENTICATED:
            this.secureChannelSession.insertAutoResponseHandlerBefore(this.autoResponseHandler, (Class<SCP03AutoResponseHandler>)null);
            break;
         case SIGNED:
            this.secureChannelSession.insertCommandTransformerAfter(this.macTransformer, LogicalChannelTransformer.class);
            this.secureChannelSession.insertAutoResponseHandlerBefore(this.autoResponseHandler, (Class<SCP03AutoResponseHandler>)null);
            break;
         case ENCRYPTED:
            // The encryptor goes right after the logical channel transformer, and the MAC
            // transformer right after the encryptor. The order of these two calls fixes their
            // relative position.
            this.secureChannelSession.insertCommandTransformerAfter(this.encTransformer, LogicalChannelTransformer.class);
            this.secureChannelSession.insertCommandTransformerAfter(this.macTransformer, SCP03EncryptTransformer.class);
            this.secureChannelSession.insertAutoResponseHandlerBefore(this.autoResponseHandler, (Class<SCP03AutoResponseHandler>)null);
            break;
         case FULLY_SIGNED:
            this.secureChannelSession.insertCommandTransformerAfter(this.macTransformer, LogicalChannelTransformer.class);
            this.secureChannelSession.addResponseTransformer(this.macRespTransformer);
            this.secureChannelSession.insertAutoResponseHandlerBefore(this.autoResponseHandler, (Class<SCP03AutoResponseHandler>)null);
            break;
         case ENCRYPTED_RESPONSE_SIGNED:
            this.secureChannelSession.insertCommandTransformerAfter(this.encTransformer, LogicalChannelTransformer.class);
            this.secureChannelSession.insertCommandTransformerAfter(this.macTransformer, SCP03EncryptTransformer.class);
            this.secureChannelSession.addResponseTransformer(this.macRespTransformer);
            this.secureChannelSession.insertAutoResponseHandlerBefore(this.autoResponseHandler, (Class<SCP03AutoResponseHandler>)null);
            break;
         case FULLY_ENCRYPTED:
            this.secureChannelSession.insertCommandTransformerAfter(this.encTransformer, LogicalChannelTransformer.class);
            this.secureChannelSession.insertCommandTransformerAfter(this.macTransformer, SCP03EncryptTransformer.class);
            // The response MAC transformer is added first so that the decryptor can be inserted
            // after it.
            this.secureChannelSession.addResponseTransformer(this.macRespTransformer);
            this.secureChannelSession.insertResponseTransformerAfter(this.encRespTransformer, SCP03MACResponseTransformer.class);
            this.secureChannelSession.insertAutoResponseHandlerBefore(this.autoResponseHandler, (Class<SCP03AutoResponseHandler>)null);
            break;
         default:
            throw new IllegalStateException("failed to establish secure channel (unknown security level: " + level + ")");
      }

   }

   /**
    * Encrypts with the DEK in AES-CBC under an all-zero IV, after zero-padding the selected range
    * to whole blocks. A new Cipher is created on each call, so no cipher state carries between
    * calls.
    */
   public synchronized byte[] encryptSensitiveData(byte[] data, int offset, int length) {
      try {
         Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
         cipher.init(Cipher.ENCRYPT_MODE, this.dekKey, new IvParameterSpec(new byte[16]));
         // length + 15 & -16 rounds up to a multiple of 16: 20 bytes become 32, 16 stay 16, 0
         // stays 0. The copy fills the added bytes with zeros.
         return cipher.doFinal(Arrays.copyOf(Arrays.copyOfRange(data, offset, offset + length), length + 15 & -16));
      } catch (GeneralSecurityException gsx) {
         throw new IllegalStateException(gsx);
      }
   }

   /**
    * Copies each mutable part so the clone has its own state, and leaves the clone unbound so it
    * can be given its own session.
    */
   public synchronized SCP03Context clone() throws CloneNotSupportedException {
      SCP03Context result = (SCP03Context)super.clone();
      synchronized(this.getClass()) {
         result.instanceNumber = ++instanceCounter;
      }

      result.secureChannelSession = null;
      result.macTransformer = this.macTransformer.clone();
      result.encTransformer = this.encTransformer.clone();
      result.dekKey = ClassUtil.clone(this.dekKey);
      result.macRespTransformer = this.macRespTransformer.clone();
      result.encRespTransformer = this.encRespTransformer.clone();
      result.autoResponseHandler = this.autoResponseHandler.clone();
      result.sessionInfo = new EnumMap<SCSessionInfoType, byte[]>(this.sessionInfo);
      result.macChainingValue = Arrays.copyOf(this.macChainingValue, this.macChainingValue.length);
      // The clone's counter starts from this context's current counter value.
      result.commandCounter = new MutableLong(this.encTransformer.getCounter());
      // Points the cloned transformers at the clone's own array and counter, replacing whatever
      // storage the transformer copies carried over.
      result.macTransformer.setMacChainingValueStorageArray(result.macChainingValue);
      result.encTransformer.setCounterStorage(result.commandCounter);
      result.macRespTransformer.setMacChainingValueStorageArray(result.macChainingValue);
      result.encRespTransformer.setCounterStorage(result.commandCounter);
      return result;
   }

   /**
    * Wraps the stored array in a Bytes. Returns null when nothing was stored for the type.
    */
   public ByteSequence getSessionInformation(SCSessionInfoType type) {
      byte[] result = this.sessionInfo.get(type);
      return result != null ? new Bytes(result) : null;
   }

   /**
    * A null info removes the entry. Otherwise a copy is stored, so later changes to the caller's
    * array are not seen.
    */
   void setSessionInformation(SCSessionInfoType type, byte... info) {
      if (info == null) {
         this.sessionInfo.remove(type);
      } else {
         this.sessionInfo.put(type, Arrays.copyOf(info, info.length));
      }

   }

   public boolean requiresExplicitKeyPlainLength() {
      return true;
   }

   public String toString() {
      return "SCP03Context#" + this.instanceNumber;
   }
}
