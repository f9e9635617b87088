package com.melnerio.offcard.trex.smartcard.iso7816;

/**
 * This class specifies the life cycle status of a card or a card application.
 */
public class LifeCycleStatus
{
  /** Life cycle state as enumerated value.
   **/
  public static enum STATE
  {
    /**
     * Each constant overrides toString with a readable label for printing the state.
     */
    NOT_SET
    {
      @Override
      public String toString() { return "No information given"; }
    },
    /** creation state. **/
    CREATION
    {
      @Override
      public String toString() { return "Creation State"; }
    },
    /** initialization state. **/
    INITIALISATION
    {
      @Override
      public String toString() { return "Initialisation State"; }
    },
    /**  activated operational state. **/
    OPERATIONAL_ACTIVATED
    {
      @Override
      public String toString() { return "Operational State (activated)"; }
    },
    /**  deactivated operational state. **/
    OPERATIONAL_DEACTIVATED
    {
      @Override
      public String toString() { return "Operational State (deactivated)"; }
    },
    /**  termination state. **/
    TERMINATION
    {
      @Override
      public String toString() { return "Termination State"; }
    },
    /**  proprietary values. **/
    PROPRIETARY
    {
      @Override
      public String toString() { return "Proprietary"; }
    },
    /**  reserved values without defined meaning. **/
    RFU
    {
      @Override
      public String toString() { return "Not defined"; }
    };

    /**
     * Maps a life cycle status value to its enumerated state.
     *
     * @param value  life cycle status value
     *
     * @return the corresponding state
     */
    public static STATE valueOf(final int value)
    {
      // Values 4 to 7 are operational, with the lowest bit choosing activated (5, 7) or
      // deactivated (4, 6). 2 and 8 to 11 are RFU, 12 to 15 termination. Any other value, negative
      // or above 15, counts as proprietary, NON_EXISTING_INDICATOR included.
      switch (value)
      {
        case 0: return NOT_SET;
        case 1: return CREATION;
        case 3: return INITIALISATION;
        case 4:
        case 6: return OPERATIONAL_DEACTIVATED;
        case 5:
        case 7: return OPERATIONAL_ACTIVATED;
        case 12:
        case 13:
        case 14:
        case 15: return TERMINATION;
        case 2:
        case 8:
        case 9:
        case 10:
        case 11: return RFU;
        default: return PROPRIETARY;
      }
    }
  } // end: enum STATE

  /** Value used when no life cycle status value is given.
   */
  public static final int NON_EXISTING_INDICATOR = -1;

  /** Enumerated life cycle state of this instance. */
  private STATE status = null;

  /** Given life cycle status value, or the non-existing indicator. */
  private int value = NON_EXISTING_INDICATOR;



  /**
   * Kept private so every instance is built from a state or a value.
   */
  @SuppressWarnings("unused")
  private LifeCycleStatus() {}

  /**
   * Constructor which assigns a value parameter.
   *
   * @param value  life cycle status value
   */
  public LifeCycleStatus(final int value) {
    this.value = value;
    this.status = STATE.valueOf(value);
  }

  /**
   * Leaves the value at NON_EXISTING_INDICATOR, since no raw status value is given.
   */
  public LifeCycleStatus(final STATE status) {
    this.status = status;
  }

  public STATE
  getStatus() {
    return this.status;
  }

  public int
  getValue() {
    return this.value;
  }
}
