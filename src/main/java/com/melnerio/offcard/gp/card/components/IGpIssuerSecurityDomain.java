/*
 * Declares the issuer security domain operations beyond those of a plain security domain, plus
 * MemoryResource, a closed set of memory kinds whose free space can be queried. Each
 * MemoryResource carries a display name used by from and toString, an optional GET DATA tag, an
 * integer coding and a label. Only Eeprom, TransientCod and TransientCor have tags; the others
 * hold null. GpIssuerSecurityDomain.getFreeSpace can therefore report those others only through
 * its dedicated GET FREE SPACE path.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpCardRecognitionData;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Tag;

public abstract interface IGpIssuerSecurityDomain extends IGpSecurityDomain
{
  public abstract void changePin(String newPin, int retryLimit)
    throws TerminalException;

  public abstract GpCardRecognitionData getCardRecognitionData()
    throws TerminalException;

  public abstract Aid getDefaultAid();

  public abstract int getFreeSpace(MemoryResource resource)
    throws TerminalException;

  public abstract IGpSecurityDomain[] getSecurityDomains()
    throws TerminalException;

  public abstract void setStatus(IGpLifeCycleState status)
    throws TerminalException;

  public abstract void setStatus(IGpLifeCycleState status, Bytes aid)
    throws TerminalException;

  public abstract void unblockPin()
    throws TerminalException;

  /**
   * The private constructor and public constants make the nine instances the only ones, so
   * comparing by identity is enough.
   */
  public static final class MemoryResource
  {
    /**
     * The tag is null here and for the other resources without a GET DATA tag.
     */
    public static final MemoryResource BiggestConsecutiveEepromBlock = new MemoryResource("biggest consecutive EEPROM block", null, 16, "Biggest free NVM block");

    public static final MemoryResource Eeprom = new MemoryResource("EEPROM", new Tag("C6"), 0, "Free NVM");

    public static final MemoryResource TransientCod = new MemoryResource("transient COD", new Tag("C5"), 1, "Free RAM COD");

    public static final MemoryResource TransientCor = new MemoryResource("transient COR", new Tag("C7"), 17, "Free RAM COR");

    public static final MemoryResource Oht = new MemoryResource("OHT", null, 2, "Free OHT");

    public static final MemoryResource Huaa = new MemoryResource("HUAA", null, 32, "Total HUAA");

    public static final MemoryResource MaximumHufs = new MemoryResource("maximum HUFs", null, 33, "Maximum HUFs");

    public static final MemoryResource Hufs = new MemoryResource("HUFs", null, 34, "Used HUFs");

    public static final MemoryResource CommitBuffer = new MemoryResource("commit buffer", null, 48, "Total commit buffer");
    private String _resource;
    private String _label;
    private Tag _tag;
    private int _coding;

    private MemoryResource(String resource, Tag tag, int coding, String label)
    {
      this._resource = resource;
      this._tag = tag;
      this._coding = coding;
      this._label = label;
    }

    /**
     * Matches the display name, not the label or the field name. from("EEPROM") returns Eeprom,
     * while from("Free NVM") or null throws IllegalArgumentException.
     */
    public static MemoryResource from(String resource) {
      if (BiggestConsecutiveEepromBlock.toString().equals(resource)) {
        return BiggestConsecutiveEepromBlock;
      }
      if (Eeprom.toString().equals(resource)) {
        return Eeprom;
      }
      if (TransientCod.toString().equals(resource)) {
        return TransientCod;
      }
      if (TransientCor.toString().equals(resource)) {
        return TransientCor;
      }
      if (Oht.toString().equals(resource)) {
        return Oht;
      }
      if (Huaa.toString().equals(resource)) {
        return Huaa;
      }
      if (MaximumHufs.toString().equals(resource)) {
        return MaximumHufs;
      }
      if (Hufs.toString().equals(resource)) {
        return Hufs;
      }
      if (CommitBuffer.toString().equals(resource)) {
        return CommitBuffer;
      }

      throw new IllegalArgumentException("invalid memory resource");
    }

    /**
     * Fixed per resource; the nine constants all use different values.
     */
    public int getCoding() {
      return this._coding;
    }

    public String getLabel() {
      return this._label;
    }

    /**
     * May be null; callers must check, as getFreeSpace does before building its tag set.
     */
    public Tag getTag() {
      return this._tag;
    }

    public String toString() {
      return this._resource;
    }
  }
}
