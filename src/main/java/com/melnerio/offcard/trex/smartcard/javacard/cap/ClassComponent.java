/*
 * Wraps a class component's bytes and format version, handing both to Component.
 */
package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

public final class ClassComponent
    extends Component
{
    ClassComponent(byte[] component, Version format)
    {
        super(component, format);
    }
}
