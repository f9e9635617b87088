/*
 * Filters channel configs by name: match combines Legacy.match of the config name against the
 * stored pattern with the exclude flag by XOR, so exclude=true accepts exactly the names that do
 * not match.
 */
package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;

public class RegexChannelConfigFilter extends ChannelConfigFilter
{
    //
    // private
    //
    private final boolean _exclude;
    private final String _pattern;

    //
    // public
    //
    public RegexChannelConfigFilter(String pattern, boolean exclude)
    {
		_pattern = Util.assign(pattern);
		_exclude = exclude;
    }

    @Override
    protected boolean match(final IChannelConfig channelConfig)
    {
		return (Legacy.match(channelConfig.getName(), _pattern) ^ _exclude);
    }
}
