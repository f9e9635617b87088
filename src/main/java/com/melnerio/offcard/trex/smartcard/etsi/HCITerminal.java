/*
 * Abstract terminal that builds HCISession objects for a test context, with static lookups by type
 * or alias that delegate to the generic Terminal lookups, passing HCITerminal.class as the
 * expected class.
 */
package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Terminal;

/**
 * Terminal creating {@link HCISession} instances.
 * 
 * @see HCISession
 */
public abstract class HCITerminal<TS extends Session<TC, TR, TI>, TC extends DataUnit, TR extends Response<TR, ?>, TI>
  extends Terminal<HCISession, HCICommand, HCIResponse, Object, TS, TC, TR, TI>
{
  protected HCITerminal(String subtype)
  {
    super(subtype);
  }

  /**
   * Subclasses must return an HCISession here, whatever session type TS they bind.
   */
  @Override
  public abstract HCISession createSession(TestContext context);

  public static final HCITerminal<?, ?, ?, ?> getInstance(String type)
  {
    return Terminal.getInstance(type, HCITerminal.class);
  }

  public static final HCITerminal<?, ?, ?, ?> getInstanceByAlias(String alias)
  {
    // Same as getInstance, but resolves the terminal through an alias name.
    return Terminal.getInstanceByAlias(alias, HCITerminal.class);
  }
}
