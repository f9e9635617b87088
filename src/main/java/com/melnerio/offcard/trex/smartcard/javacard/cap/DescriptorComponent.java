package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

/**
 * Holds the descriptor component as raw bytes, with no extra parsing.
 */
public final class DescriptorComponent
    extends Component
{
    DescriptorComponent(byte[] component, Version format)
    {
        super(component, format);
    }
}
