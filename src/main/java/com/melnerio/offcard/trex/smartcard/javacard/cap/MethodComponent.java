package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

/**
 * Holds the method component as raw bytes, with no extra parsing.
 */
public final class MethodComponent
    extends Component
{
    MethodComponent(byte[] component, Version format)
    {
        super(component, format);
    }
}
