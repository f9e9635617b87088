/*
 * Base for GET STATUS response iterators. Subclasses decode one component at a time through
 * hasNextProperties and nextProperties. This class adds the iterator contract and subset filtering
 * on top of them. hasNext decodes ahead and caches the result so that next can return it. For the
 * Applets and SecurityDomains subsets, it skips entries whose privileges show the other kind of
 * component. init must run before iterating, and it clears the cache.
 */
package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.util.Bytes;

import java.util.NoSuchElementException;

public abstract class GetStatusResponseIterator extends GpApduDataCodec
    implements IGetStatusResponseIterator
{
    /**
     * Privileges are interpreted with the builder's GP version and the subset's component type, so
     * a builder must be set.
     */
    protected GpPrivileges createGpPrivileges(Bytes data)
    {
        return new GpPrivileges(data, _apduBuilder.getGpVersion(), _subset
            .getType());
    }

    protected Bytes _data = null;
    protected ICardComponent.IStatusSubset _subset = null;
    /**
     * Component decoded by hasNext but not yet handed out by next.
     */
    private ICardComponentProperties _nextProperties = null;

    public void init(Bytes responseData, ICardComponent.IStatusSubset subset)
    {
        _nextProperties = null;
        _data = responseData;
        _subset = subset;
    }

    public boolean hasNext()
    {
        // Entries without privileges pass both filtered subsets, since their kind cannot be told.
        if (_subset == ICardComponent.Subset.Applets)
        {
            while (hasNextProperties())
            {
                _nextProperties = nextProperties();
                if (_nextProperties.getPrivileges() == null)
                {
                    return true;
                }
                if (!_nextProperties.getPrivileges().isSecurityDomain())
                {
                    return true;
                }
            }
            // Drops the last rejected entry so that next cannot return it.
            _nextProperties = null;
            return false;
        }
        else if (_subset == ICardComponent.Subset.SecurityDomains)
        {
            while (hasNextProperties())
            {
                _nextProperties = nextProperties();
                if (_nextProperties.getPrivileges() == null)
                {
                    return true;
                }
                if (_nextProperties.getPrivileges().isSecurityDomain())
                {
                    return true;
                }
            }
            _nextProperties = null;
            return false;
        }
        else
        {
            if (hasNextProperties())
            {
                _nextProperties = nextProperties();
                return true;
            }
            return false;
        }
    }

    public ICardComponentProperties next()
    {
        // Returns the entry cached by a preceding hasNext; otherwise it decodes one through
        // hasNext, so next also works when hasNext was not called.
        ICardComponentProperties ret = _nextProperties;
        if (ret != null)
        {
            _nextProperties = null;
            return ret;
        }
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
        ret = _nextProperties;
        _nextProperties = null;
        return ret;
    }

    protected abstract boolean hasNextProperties();

    protected abstract ICardComponentProperties nextProperties();

}
