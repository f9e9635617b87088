package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

/**
 * Holds the static field component as raw bytes, with no parsing.
 */
public final class StaticFieldComponent
    extends Component
{
    StaticFieldComponent(byte[] component, Version format)
    {
        super(component, format);
    }
}
