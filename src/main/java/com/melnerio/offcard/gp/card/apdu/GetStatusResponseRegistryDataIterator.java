/*
 * Parses a GET STATUS response in registry-data format. init splits the response into top-level
 * TLVs, and each one must carry tag E3 and describes one component. createProperties groups the
 * nested TLVs of the current entry by tag. It then replaces the raw values of known tags with
 * decoded AIDs, privileges and life cycle state, and passes the whole map to
 * CardComponentProperties. Tags it does not handle stay in the map as arrays of raw values.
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
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.TlvIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class GetStatusResponseRegistryDataIterator extends
    GetStatusResponseIterator
{
    private static final Tag RegistryDataTag = new Tag("E3");

    /**
     * Filled by init, which must run before iteration starts.
     */
    private Tlv[] _registryData = null;
    private int _nextTlv = 0;

    protected boolean hasNextProperties()
    {
        return _nextTlv < _registryData.length;
    }

    protected ICardComponentProperties nextProperties()
    {
        if (_nextTlv == _registryData.length)
        {
            throw new NoSuchElementException();
        }
        // A top-level TLV with any other tag stops iteration with an exception rather than being
        // skipped.
        if (!RegistryDataTag.equals(_registryData[_nextTlv].getTag()))
        {
            throw new InvalidDataException("inconsistent GET STATUS response");
        }
        ICardComponentProperties properties = createProperties();
        // Advances only after decoding, because createProperties reads _registryData[_nextTlv].
        _nextTlv += 1;
        return properties;
    }

    protected ICardComponentProperties createProperties()
    {
        Map listMap = new HashMap();
        TlvIterator tlvIter = _registryData[_nextTlv].iterator();
        // Values of a repeated tag are gathered in order of appearance, so a tag such as the
        // applet class AID can carry several values.
        while (tlvIter.hasNext(false))
        {
            Tlv property = tlvIter.getNext(false);
            Tag key = property.getTag();
            if (listMap.containsKey(key))
            {
                ((List) listMap.get(key)).add(property.getValue());
            }
            else
            {
                ArrayList list = new ArrayList();
                list.add(property.getValue());
                listMap.put(key, list);
            }
        }

        // Turns each list into a Bytes array; the steps below then overwrite the entries of known
        // tags with decoded objects.
        Map canonicMap = new HashMap();
        Iterator iter = listMap.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            List value = (List) entry.getValue();
            canonicMap.put(entry.getKey(), value.toArray(new Bytes[value.size()]));
        }

        Bytes[] propertiesList = (Bytes[]) canonicMap.get(ICardComponentProperties.TagId.ComponentAid); 
        if (propertiesList != null)
        {
            // Single-valued tags use only their first occurrence.
            Aid componentAid = new Aid(propertiesList[0]);
            canonicMap.put(ICardComponentProperties.TagId.ComponentAid, componentAid);
        }
        
        propertiesList = (Bytes[]) canonicMap.get(ICardComponentProperties.TagId.Privileges);
        GpPrivileges privileges = null;
        if (propertiesList != null)
        {
            // An empty privileges value still yields a default GpPrivileges object in the map.
            if (!propertiesList[0].isEmpty())
            {
                privileges = createGpPrivileges(propertiesList[0]);
            }
            else
            {
                privileges = new GpPrivileges();
            }
            canonicMap.put(ICardComponentProperties.TagId.Privileges, privileges);
        }
        else
        {
            // With no privileges tag, the default object only serves the type decision below and
            // is not stored in the map.
            privileges = new GpPrivileges();
        }

        propertiesList = (Bytes[]) canonicMap.get(ICardComponentProperties.TagId.LifeCycleState);
        if (propertiesList != null)
        {
            ICardComponent.Type type = _subset.getType();
            // As in the information format, the security domain privilege switches the type used
            // to interpret the life cycle byte.
            if (_subset.getType() == ICardComponent.Type.Applet
                && privileges.isSecurityDomain())
            {
                type = ICardComponent.Type.SecurityDomain;
            }
            int firstByte = propertiesList[0].get(0);
            IGpLifeCycleState lifeCycleState = GpLifeCycleState.from(firstByte, type, _apduBuilder.getGpVersion());
            canonicMap.put(ICardComponentProperties.TagId.LifeCycleState, lifeCycleState);
    
            // An optional second byte gives the contactless activation state, which is stored
            // under a string key rather than a tag.
            if (propertiesList[0].getLength() > 1)
            {
                int secondByte = propertiesList[0].get(1);
                GpLifeCycleState.ContactlessActivationState contactlessActivationState =
                    GpLifeCycleState.ContactlessActivationState.from(secondByte);
                canonicMap.put("ContactlessActivationState", contactlessActivationState);
            }
        }

        propertiesList = (Bytes[]) canonicMap.get(ICardComponentProperties.TagId.AppletClassAid);
        if (propertiesList != null)
        {
            // Keeps every occurrence, one Aid per value.
            Aid[] appletClassAids = new Aid[propertiesList.length]; 
            for (int i = 0; i < propertiesList.length; i++)
            {
                appletClassAids[i] = new Aid(propertiesList[i]);
            }
            canonicMap.put(ICardComponentProperties.TagId.AppletClassAid, appletClassAids);
        }

        propertiesList = (Bytes[]) canonicMap.get(ICardComponentProperties.TagId.AssociatedSdAid);
        if (propertiesList != null)
        {
            Aid associatedSdAid = new Aid(propertiesList[0]); 
            canonicMap.put(ICardComponentProperties.TagId.AssociatedSdAid, associatedSdAid);
        }

        propertiesList = (Bytes[]) canonicMap.get(ICardComponentProperties.TagId.PackageAid);
        if (propertiesList != null)
        {
            Aid packageAid = new Aid(propertiesList[0]); 
            canonicMap.put(ICardComponentProperties.TagId.PackageAid, packageAid);
        }

        // Depending on the key, map values are now an Aid, an Aid array, GpPrivileges, a life
        // cycle state, the contactless state or raw Bytes arrays.
        return new CardComponentProperties(canonicMap, _apduBuilder
            .getGpVersion());
    }

    public int getFormat()
    {
        return IGpApduBuilder.GetStatus.Format.RegistryData;
    }

    public void init(Bytes responseData, ICardComponent.IStatusSubset subset)
    {
        super.init(responseData, subset);
        _nextTlv = 0;
        // Parses after super.init has reset the cache and subset, and restarts at the first TLV.
        _registryData = Tlv.createTlvs(responseData);
    }

    /**
     * No builder-dependent settings exist here, so this does nothing.
     */
    public void updateProperties()
    {
    }
}
