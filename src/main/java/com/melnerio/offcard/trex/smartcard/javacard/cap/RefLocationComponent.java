package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

/**
 * Holds the reference location component as raw bytes, with no parsing.
 */
public final class RefLocationComponent
    extends Component
{
    RefLocationComponent(byte[] component, Version format)
    {
        super(component, format);
    }
}
