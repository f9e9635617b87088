/*
 * Declares an iterator over GET STATUS response bytes: init takes the response data and a status
 * subset, then hasNext and next yield component properties one entry at a time.
 */
package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.util.Bytes;

public interface IGetStatusResponseIterator {

    boolean hasNext();

    ICardComponentProperties next();

    void init(Bytes getStatusResponseData, ICardComponent.IStatusSubset statusSubset);

    int getFormat();

    void setApduBuilder(IGpApduBuilder apduBuilder);

    GpVersion getGpVersion();

    void updateProperties();
}
