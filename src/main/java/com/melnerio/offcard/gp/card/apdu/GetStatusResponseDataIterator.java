/*
 * Routes GET STATUS response parsing to one of two delegates: one reads information-data blocks
 * and the other reads registry-data TLVs. Every iterator call is forwarded to whichever delegate
 * is current. Both delegates share the APDU builder. When the builder or its properties change,
 * updateCurrentIterator rereads a flag from the current GP version's properties to pick the
 * delegate.
 */
package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.util.Bytes;

public class GetStatusResponseDataIterator implements IGetStatusResponseIterator
{
    private final IGetStatusResponseIterator _infoIterator;
    private final IGetStatusResponseIterator _regIterator;
    private IGetStatusResponseIterator _iterator;

    public GetStatusResponseDataIterator()
    {
        super();
        _infoIterator = new GetStatusResponseInformationDataIterator();
        _regIterator = new GetStatusResponseRegistryDataIterator();
        // Starts with the information-data parser until a version property selects registry data.
        _iterator = _infoIterator;
    }

    public int getFormat()
    {
        return _iterator.getFormat();
    }

    public GpVersion getGpVersion()
    {
        return _iterator.getGpVersion();
    }

    public boolean hasNext()
    {
        return _iterator.hasNext();
    }

    public void init(Bytes responseData, ICardComponent.IStatusSubset subset)
    {
        // Only the current delegate receives the data, so the delegate must be chosen before init.
        _iterator.init(responseData, subset);
    }

    public ICardComponentProperties next()
    {
        return _iterator.next();
    }

    public void setApduBuilder(IGpApduBuilder apduBuilder)
    {
        _infoIterator.setApduBuilder(apduBuilder);
        _regIterator.setApduBuilder(apduBuilder);
        // Switches only after both delegates hold the builder, so getGpVersion reports the new
        // builder's version.
        updateCurrentIterator();
    }

    public void updateProperties()
    {
        _infoIterator.updateProperties();
        _regIterator.updateProperties();
        updateCurrentIterator();
    }

    public void updateCurrentIterator()
    {
        // The false default keeps the information-data format when the property is absent.
        if (getGpVersion().getProperties().getBooleanProperty(
            "Cmd.GetStatus.P2RegistryData", false))
            _iterator = _regIterator;
        else
            _iterator = _infoIterator;
    }

}
