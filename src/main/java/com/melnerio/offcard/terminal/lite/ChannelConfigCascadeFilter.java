package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.util.Util;

/**
 * This class is used in order to build cascade filters for channel configurations.<br>
 * <p>
 * The result of a cascade filter is the result of the last filter in a sequence of filters.
 */
public class ChannelConfigCascadeFilter implements IChannelConfigFilter
{
    /* members */
    private final IChannelConfigFilter [] _filters;

    /**
      * The standard constructor.
      *
      * @param filters the filters to apply in sequence.
      */
    public ChannelConfigCascadeFilter(IChannelConfigFilter [] filters) 
    {
        Util.assertParameter(filters);
        // The array is kept without copying, so later changes to it by the caller change the
        // filter sequence.
        _filters = filters;
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelConfigFilter#match(com.melnerio.offcard.terminal.lite.IChannelConfig[])
     */
    public IChannelConfig [] match(IChannelConfig [] input)
    {
        IChannelConfig [] filteredConfigs = input;
        for (int i = 0; i < _filters.length; i++)
        {
            // Each filter receives the previous filter's output. With no filters, the input array
            // itself is returned.
            filteredConfigs = _filters[i].match(filteredConfigs);
        }
        return filteredConfigs;
    }
}
