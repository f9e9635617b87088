package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.card.securechannel.IGpSecureChannelInfo;
import com.melnerio.offcard.httpota.IHttpParameters;
import com.melnerio.offcard.util.Bytes;

/**
 * Secure messaging for OTA requires to cache currently used
 * keys and resulting key derivations, which were transmitted with
 * earlier commands.
 *
 */
public class GpKeySetCache {
  private IGpSecureChannelKeySet _keySet;
  private IGpSecureChannelKeySet _derivedKeySet;
  private IGpDataEncryptionKeySet _staticDek;
  private IGpSecureChannelInfo _secureChannelInfo;
  private OtaKeySet _otaKeySet;
  private OtaParameters _otaParameters;
  private IHttpParameters _httpParameters;
  private boolean _hasGpScp;
  private boolean _hasOta;
  private boolean _hasHttp;

  // Which kind of cached record was updated most recently.
  private static final int RECENT_NONE = 0;
  private static final int RECENT_SCP = 1;
  private static final int RECENT_OTA = 2;
  private static final int RECENT_HTTP = 3;
  /**
   * Tracks the kind of record updated last. The clear methods move it to another kind that is
   * still cached.
   */
  private int recent = RECENT_NONE;
 

  /**
   * Clears all fields.
   */
  public void clear() {
    // The order does not matter for the result. With all three cached, clearGp sets recent to OTA,
    // clearOta to HTTP, and clearHttp to none, because both other flags are then false.
    clearGp();
    clearOta();
    clearHttp();
  }

  /**
   * Clears the GlobalPlatform fields.
   */
  public void clearGp() {
    _keySet = null;
    _derivedKeySet = null;
    _staticDek = null;
    _secureChannelInfo = null;
    _hasGpScp = false;
    // Resets recent even if it was not SCP. For example, if HTTP was recent and OTA is also
    // cached, clearing GP makes OTA recent.
    clearRecentGpScp();
  }

  /**
   * Clears the OTA fileds.
   */
  public void clearOta() {
    _otaKeySet = null;
    _otaParameters = null;
    _hasOta = false;
    clearRecentOta();
  }

  /**
   * Clears the HTTP fileds.
   */
  public void clearHttp() {
    _httpParameters = null;
    _hasHttp = false;
    clearRecentHttp();
  }

  /**
   * Resets <code>recent</code> attribute.
   */
  public void clearRecentGpScp() {
    // Falls back in a fixed order, OTA before HTTP, not by which was updated later.
    if (_hasOta) {
      recent = RECENT_OTA;
    } else if (_hasHttp) {
      recent = RECENT_HTTP;
    } else {
      recent = RECENT_NONE;
    }
  }

  /**
   * Resets <code>recent</code> attribute.
   */
  public void clearRecentOta() {
    if (_hasGpScp) {
      recent = RECENT_SCP;
    } else if (_hasHttp) {
      recent = RECENT_HTTP;
    } else {
      recent = RECENT_NONE;
    }
  }

  /**
   * Resets <code>recent</code> attribute.
   */
  public void clearRecentHttp() {
    if (_hasGpScp) {
      recent = RECENT_SCP;
    } else if (_hasOta) {
      recent = RECENT_OTA;
    } else {
      recent = RECENT_NONE;
    }
  }

  /**
   * Resets <code>recent</code> attribute forcibly.
   */
  public void clearRecent() {
    // Leaves the has flags and the cached records untouched.
    recent = RECENT_NONE;
  }

  /**
   * Gets the data encryption key set, if the transformer which
   * uses this cache is configured to perform data encryption
   * instead of command encryption and returns it.
   */
  public IGpDataEncryptionKeySet getDataEncKeySet() {
    return _staticDek;
  }

  /**
   * Gets the data encryption key set, if the
   * transformer which uses this cache is configured to perform data
   * encryption instead of command encryption.
   * @return The data encryption key set, 
   * or <code>null</code> if the cache was updated with a
   * different type of key set.
   */
  public GpDataEncryptionKeySet getDataEncryptionKeySet() {
    // Returns null when the cached key set is another IGpDataEncryptionKeySet implementation.
    return _staticDek instanceof GpDataEncryptionKeySet ? (GpDataEncryptionKeySet) _staticDek : null;
  }

  /**
   * Gets the dervied key set.
   * @return The derived key set.
   */
  public IGpSecureChannelKeySet getDerivedKeySet() {
    return _derivedKeySet;
  }

  /**
   * Gets the HTTP parameters.
   * 
   */
  public IHttpParameters getHttpParameters() {
    return _httpParameters;
  }

  /**
   * Gets the key set.
   * @return The key set.
   */
  public IGpSecureChannelKeySet getKeySet() {
    return _keySet;
  }

  /**
   * Gets the key set version number of the derived keys.
   * @return The key set version number of the derived keys.
   */
  public int getKeySetVersion() {
    if (_derivedKeySet == null) {
      // -1 means no derived key set is cached.
      return -1;
    }
    return _derivedKeySet.getKeySetVersion();
  }

  /**
   * Gets the OTA key set.
   * @return The OTA key set.
   */
  public OtaKeySet getOtaKeySet() {
    return _otaKeySet;
  }

  /**
   * Gets the OTA Parameters.
   * @return The OTA Parameters.
   */
  public OtaParameters getOtaParameters() {
    return _otaParameters;
  }

  /**
   * Gets the Secure Channel Info.
   * @return The Secure Channel Info.
   */
  public IGpSecureChannelInfo getSecureChannelInfo() {
    return _secureChannelInfo;
  }

  /**
   * Tests whether there is an GP secure channel key set and a secure
   * channel info cached.
   * @return True if there is an GP secure channel key set and a
   * secure channel info cached. Otherwise false.
   */
  public boolean hasGpScp() {
    return _hasGpScp;
  }

  /**
   * Tests whether there is an OTA key set and an OTA parameter containsr
   * cached.
   * @return True if there is an OTA key set and an OTA parameter
   * contains cached. Otherwise false.
   */
  public boolean hasOta() {
    return _hasOta;
  }

  /**
   * Tests whether there are HTTP parameters cached.
   * @return True if there are HTTP parameters cached. Otherwise false.
   */
  public boolean hasHttp() {
    return _hasHttp;
  }

  /**
   * Tests whether the cached key set in use is the default key set.
   * @return True if the cached key set in use is the default key set.
   */
  public boolean isDefault() {
    if (_derivedKeySet == null) {
      return false;
    }
    return _derivedKeySet.isDefault();
  }

  /**
   * Test whether a GlobalPlatform secure channel record present in OTA
   * communication is recent.
   * @return True if a GP secure channel record present in the OTA
   * communication is recent. Otherwise false.
   */
  public boolean isRecentGpScp() {
    return (recent == RECENT_SCP);
  }

  /**
   * Test whether an OTA record present in the OTA communication is recent.
   * @return True if an OTA record present in the OTA communication is
   * recent. Otherwise false.
   */
  public boolean isRecentOta() {
    return (recent == RECENT_OTA);
  }

  /**
   * Test whether an HTTP record present in the OTA communication is recent.
   * @return True if an HTTP record present in the OTA communication is
   * recent. Otherwise false.
   */
  public boolean isRecentHttp() {
    return (recent == RECENT_HTTP);
  }

  /**
   * Updates the cache with a data encryption key set for GP key based
   * data encryption.
   * @param staticDek The data encryption keyset.
   */
  public void update(IGpDataEncryptionKeySet staticDek) {
    // Sets neither a has flag nor recent. Only clearGp or clear drops it.
    _staticDek = staticDek;
  }

  /**
   * Updates the cache with the cipher key set used to compute the
   * secure channel keys.
   * @param keySet The key set used to compute the secure channel keys.
   * @param derivedKeySet The secure channel keys.
   */
  public void update(IGpSecureChannelKeySet keySet,
      IGpSecureChannelKeySet derivedKeySet) {
    // Unlike the three-argument overload, this leaves recent and the cached secure channel info
    // unchanged. hasGpScp can therefore be true while the info is null or from an earlier update.
    _keySet = keySet;
    _derivedKeySet = derivedKeySet;
    _hasGpScp = true;
  }

  /**
   * Updates the cache with the cipher key set used to compute the
   * secure channel keys, the secure channel keys, and secure channel info.
   * @param keySet The key set used to compute the secure channel keys
   * @param derivedKeySet The secure channel keys.
   * @param secureChannelInfo The secure channel info.
   */
  public void update(IGpSecureChannelKeySet keySet,
      IGpSecureChannelKeySet derivedKeySet,
      IGpSecureChannelInfo secureChannelInfo) {
    _keySet = keySet;
    _derivedKeySet = derivedKeySet;
    _secureChannelInfo = secureChannelInfo;
    _hasGpScp = true;
    recent = RECENT_SCP;
  }

  /**
   * Updates the cache with the OTA cipher key set used to compute the
   * secure channel keys and the Ota parameters.
   * @param keySet The OTA key set used to compute the
   * secure channel keys.
   * @param parameters The OTA parameters.
   */
  public void update(OtaKeySet keySet, OtaParameters parameters) {
    _otaKeySet = keySet;
    _otaParameters = parameters;
    _hasOta = true;
    recent = RECENT_OTA;
  }

  /**
   * Updates the cache with an HTTP parameters.
   * @param parameters The HTTP parameters.
   */
  public void update(IHttpParameters parameters) {
    _httpParameters = parameters;
    _hasHttp = true;
    recent = RECENT_HTTP;
  }

  /**
   * Replaces the cipher, check and data encryption key values of the
   * cached OTA key set, if any. <code>null</code> entries leave the
   * respective key unchanged.
   * @param replacementKeys replacement keys.
   *
   */
  public void update(Bytes[] replacementKeys) {
    // Does nothing without a cached OTA key set. Otherwise the array needs at least three entries:
    // cipher, check, then data encryption key. The cached OtaKeySet is changed in place, so every
    // holder of that reference sees the new values.
    if (_otaKeySet != null) {
      if (replacementKeys[0] != null) {
        _otaKeySet.setCipherKeyValue(replacementKeys[0]);
      }
      if (replacementKeys[1] != null) {
        _otaKeySet.setCheckKeyValue(replacementKeys[1]);
      }
      if (replacementKeys[2] != null) {
        _otaKeySet.setDataEncKeyValue(replacementKeys[2]);
      }
    }
  }
}
