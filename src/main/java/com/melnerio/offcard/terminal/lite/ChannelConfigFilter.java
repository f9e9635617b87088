package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is an abstract base class for implementing channel configuration filters.<br>
 * <p>
 * A derived class must provide an implementation of the pure virtual <b>match</b> method.<br>
 * All configurations for which this method returns true remain after the filtering.<br>
 * Configurations for which the result is false are filtered.
 * <p>
 * This implementation of <b>match</b> returns an array of <code>IChannelConfig</code> objects.
 */
public abstract class ChannelConfigFilter implements IChannelConfigFilter
{
    /**
     * This method must be implemented by a subclass.<br>
     * It must either return <i>true</i>, if the passed <code>IChannelConfig</code> object should not be filtered,<br>
     * or it must return <i>false</i> if the object should be filtered.
     *
     * @param config the configuration to check.
     * @return <i>true</i> if the configuration remains, <i>false</i> otherwise.
     */
    protected abstract boolean match(IChannelConfig config);

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelConfigFilter#match(com.melnerio.offcard.terminal.lite.IChannelConfig[])
     */
    public IChannelConfig [] match(IChannelConfig [] input)
    {
        List filteredConfigs = new ArrayList();
        // Matching configurations keep their original order. A null input array throws
        // NullPointerException here.
        for (int i = 0; i < input.length; i++)
        {
            if (match(input[i]) == true)
            {
                filteredConfigs.add(input[i]);
            }
        }
        // Passes the input's runtime element type, so the result can be built with the same array
        // type as the input.
        return (IChannelConfig [])Util.toArray(filteredConfigs, input.getClass().getComponentType());
    }
}
