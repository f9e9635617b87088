package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.IXmlNsSerializable;

import java.io.Serializable;

/**
 * Contract shared by all key sets. clone must make a deep copy, so secret key objects are never
 * shared between copies. getAid may return null when no AID is associated. getEncoded and
 * getEncodedNoChaining both produce PUT KEY data, the latter without chaining. The confidential
 * flag controls whether key values may appear in toString. toSourceCode must generate code that
 * rebuilds an identical object.
 */
public interface IGpKeySet extends IXmlNsSerializable,
                                   Cloneable,
                                   Serializable
{
   /**
    * Makes a (deep) copy of this key set.
    * @return Returns a copy of this key set.
    */
   Object clone();


   /**
    * Returns the AID associated with this key set.
    * @return Returns the AID associated with this key set or {@code null}.
    */
   Aid getAid();


   /**
    * Returns the encoded key set for being put by {@code encoder}.
    * @param encoder PUT KEY data encoder.
    * @return Returns the encoded PUT KEY data.
    */
   IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder);


   /**
    * Returns the encoded key set for being put by {@code encoder}, without
    * chaining.
    * @param encoder PUT KEY data encoder.
    * @return Returns the encoded PUT KEY data.
    */
   IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder);


   /**
    * Returns the key set version.
    * @return Returns the key set version.
    */
   int getKeySetVersion();


   /**
    * Returns the name.
    * @return Returns the name.
    */
   String getName();


   /**
    * Returns the index of this key set.
    * @return Returns the index of this key set.
    */
   int getKeyIndex();


   /**
    * Returns {@code true} if this key set is flagged as confidential.
    * @return Returns {@code true} if this key set is flagged as confidential,
    * {@code false} otherwise.
    */
   boolean isConfidential();


   /**
    * Returns {@code true} if this key set is flagged as default key set.
    * @return Returns {@code true} if this key set is flagged as default key set,
    * {@code false} otherwise.
    */
   boolean isDefault();


   /**
    * Associates an AID with this key set.
    * @param aid AID to be associated with this key set or {@code null}.
    */
   void setAid(Aid aid);


   /**
    * Flags this key set as default key set.
    * @param isDefault If {@code true} this key set is marked as default key set.
    */
   void setDefault(boolean isDefault);


   /**
    * Sets the index of this key set.
    * @param index Index of this key set.
    */
   void setKeyIndex(int index);


   /**
    * Sets the key set version.
    * @param version Key set version.
    */
   void setKeySetVersion(int version);


   /**
    * Sets the name.
    * @param name Name.
    */
   void setName(String name);


   /**
    * Generates Java source code that constructs an object identical with this
    * object.
    * @param context Context of code generation.
    */
   void toSourceCode(ICodeGenerationContext context);


   /**
    * Returns a string representation of this object.
    * @return Returns a string representation of this object.
    */
   String toString();
}
