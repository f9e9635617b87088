/*
 * Walks a GET STATUS response laid out as consecutive blocks. Each block holds an AID length, the
 * AID, a life cycle byte and a privileges byte. For the packages-with-applet-classes subset, a
 * block also holds a count of class AIDs, each preceded by its length. getBlockLength measures the
 * block at _nextBlock and hasNextProperties checks that it fits in the data. createProperties
 * decodes the block before nextProperties advances past it, and the base class then filters the
 * results by subset.
 */
package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.card.components.CardComponentProperties;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.util.GpLifeCycleState;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

import java.util.NoSuchElementException;

public class GetStatusResponseInformationDataIterator extends
    GetStatusResponseIterator
{
    /**
     * Offset of the next unread block in _data; init resets it to 0.
     */
    private int _nextBlock = 0;

    public void init(Bytes responseData, ICardComponent.IStatusSubset subset)
    {
        super.init(responseData, subset);
        _nextBlock = 0;
    }

    protected boolean hasNextProperties()
    {
        // Data that is consumed exactly ends iteration; leftover bytes too short for a whole block
        // raise InvalidDataException instead of being ignored.
        if (_nextBlock == _data.getLength())
        {
            return false;
        }
        if (_nextBlock + getBlockLength() <= _data.getLength())
        {
            return true;
        }
        // For example, with 10 bytes, _nextBlock 6 and an AID length byte of 2, the block needs 5
        // bytes; 6 + 5 > 10, so this throws.
        throw new InvalidDataException("inconsistent GET STATUS response");
    }

    protected ICardComponentProperties nextProperties()
    {
        if (_nextBlock == _data.getLength())
        {
            throw new NoSuchElementException();
        }
        // Checks the bounds again so that a call which skips hasNextProperties cannot read past
        // the end.
        int blockLength = getBlockLength();
        if (_nextBlock + blockLength > _data.getLength())
        {
            throw new InvalidDataException("inconsistent GET STATUS response");
        }
        ICardComponentProperties properties = createProperties();
        // Advances only after decoding, because createProperties reads from _nextBlock.
        _nextBlock += blockLength;
        return properties;
    }

    protected ICardComponentProperties createProperties()
    {
        int offset = _nextBlock;
        int aidLength = _data.get(offset++);
        Aid componentAid = new Aid(_data, offset, aidLength);
        offset += aidLength;
        // The privileges byte follows the life cycle byte, hence offset + 1.
        GpPrivileges privileges = createGpPrivileges(_data
            .getMid(offset + 1, 1));

        ICardComponent.Type type = _subset.getType();
        // An applet that holds the security domain privilege has its life cycle byte interpreted
        // by GpLifeCycleState.from under the security domain type.
        if (_subset.getType() == ICardComponent.Type.Applet
            && privileges.isSecurityDomain())
        {
            type = ICardComponent.Type.SecurityDomain;
        }
        IGpLifeCycleState lifeCycleState = GpLifeCycleState.from(_data
            .get(offset), type, _apduBuilder.getGpVersion());

        Aid[] appletClassAids = null;
        if (_subset == ICardComponent.Subset.PackagesAppletClasses)
        {
            // Skips the life cycle and privileges bytes to reach the class AID count.
            offset += 2;
            int numberOfAids = _data.get(offset++);
            appletClassAids = new Aid[numberOfAids];
            for (int i = 0; i < numberOfAids; i++)
            {
                aidLength = _data.get(offset++);
                appletClassAids[i] = new Aid(_data, offset, aidLength);
                offset += aidLength;
            }
        }
        else
        {
            // Other subsets carry no class AIDs, so an empty array is passed rather than null.
            appletClassAids = new Aid[0];
        }

        return new CardComponentProperties(componentAid, lifeCycleState,
            privileges, appletClassAids, _apduBuilder.getGpVersion());
    }

    public int getFormat()
    {
        return IGpApduBuilder.GetStatus.Format.InformationData;
    }

    protected int getBlockLength()
    {
        // Adds one length byte, the life cycle byte and the privileges byte to the AID; an 8-byte
        // AID gives 11.
        int blockLength = _data.get(_nextBlock) + 3;
        if (_subset != ICardComponent.Subset.PackagesAppletClasses)
        {
            return blockLength;
        }

        // Adds the count byte, then each class AID with its length byte; class AIDs of 5 and 6
        // bytes add 1 + 6 + 7 = 14.
        int numberOfAids = _data.get(_nextBlock + blockLength);
        blockLength += 1;
        for (int i = 0; i < numberOfAids; i++)
        {
            blockLength += _data.get(_nextBlock + blockLength) + 1;
        }
        return blockLength;
    }

    /**
     * Nothing in this parser depends on builder properties, so there is nothing to refresh.
     */
    public void updateProperties()
    {
    }
}
