/*
 * Base class that holds the APDU builder supplying the GP version used in decoding. setApduBuilder
 * stores the builder and then calls updateProperties so that subclasses can refresh
 * version-dependent settings.
 */
package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.util.GpVersion;

public abstract class GpApduDataCodec
{
    protected IGpApduBuilder _apduBuilder;

    public GpApduDataCodec()
    {
        super();
    }

    public GpVersion getGpVersion()
    {
        if (_apduBuilder != null)
            return _apduBuilder.getGpVersion();
        // Reports V211 while no builder is set.
        return GpVersion.V211;
    }

    public void setApduBuilder(IGpApduBuilder apduBuilder)
    {
        _apduBuilder = apduBuilder;
        updateProperties();
    }

    public abstract void updateProperties();
}
