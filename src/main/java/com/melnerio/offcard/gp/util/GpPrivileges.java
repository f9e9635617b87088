/*
 * Models the privileges of a card component as a set of application privilege flags plus at most
 * one security domain privilege combination. It converts them between a raw byte encoding, XML
 * elements, display strings and generated Java source. Each privilege constant carries a byte
 * number and a bit mask, and one shared comparator sorts every set here by byte, then by
 * descending mask. Decoding tests each application privilege's bits in its byte and masks the
 * security domain bits to look up one predefined combination. Encoding ORs the same bits back into
 * three bytes and trims them to one where the version or the original input requires it.
 * Version-dependent choices come from the Privileges.Version property, compared with the
 * GpVersionProperty thresholds, while other Privileges properties supply supported sets and
 * implicit issuer security domain bits.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.gp.card.GpCardType;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.open.GpEnvironment;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 *
 * Global Platform privileges.
 *
 */
public class GpPrivileges implements IXmlNsSerializable, Serializable
{
    /**
     * Holds the default element name that saveXml hands to Util.Dom.createElementNs.
     */
    public static interface Xml
    {
        XmlElementName ElementName = new XmlElementName("Privileges");
    }


    /**
     * Orders privileges by byte number, then by descending byte encoding.
     */
	private static class GpPrivilegeComparator implements Comparator, Serializable {
		
		private static final long serialVersionUID = 2779635493049726132L;

		/**
		 * Privileges in a lower byte come first, and within one byte the larger mask comes first.
		 * Two privileges with the same byte number and mask compare as 0, so a TreeSet using this
		 * comparator keeps only the first of them.
		 */
		@Override
		public int compare(Object arg0, Object arg1)
    	{
            // Only GpPrivilege objects can be compared; anything else fails the cast with
            // ClassCastException.
            GpPrivilege p1 = (GpPrivilege)arg0;
            GpPrivilege p2 = (GpPrivilege)arg1;
    		int n = p1.getByteNumber() - p2.getByteNumber();
    		if (n != 0)
    		{
    			return n;
    		}
    		// The reversed subtraction gives descending masks: comparing CardLock (0x10) with
    		// CardTerminate (0x08), both in byte 0, yields 0x08 - 0x10 = -8, so CardLock sorts
    		// first.
    		return (p2.getByteEncoding() - p1.getByteEncoding());
    	}

        /**
         * The comparator holds no state and every instance orders alike, so any two instances
         * report equal; sorted sets built with separate instances, for example after
         * deserialization, then count as sharing one ordering.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof GpPrivilegeComparator)
            {
                return true;
            }
            return super.equals(obj);
        }
    }

    /** generated <code>serialVersionUID</code> */
	private static final long serialVersionUID = 1925300319761925682L;

    /**
     * Shared by every TreeSet in this file, including the registry of application privilege
     * constants and each instance's application privileges.
     */
    private static GpPrivilegeComparator _comparator = new GpPrivilegeComparator();


    /**
     * Gets the application privileges that are supported by the specified Global Platform version.
     * 
     * @param version
     *            The Global Platform version
     * @return The supported application privileges.
     */
    public static ApplicationPrivilege[] getSupportedApplicationPrivileges(GpVersion version)
    {
        // The property is a per-byte bit mask of supported application privileges; without it, the
        // one-byte mask 00 yields an empty result.
        Bytes encoding = version.getProperties()
                                .getBytesProperty("Privileges.Appl.Set", new Bytes("00"));

        Set set = new TreeSet(_comparator);
        Iterator iter = ApplicationPrivilege.iterator();
        while (iter.hasNext())
        {
            ApplicationPrivilege privilege = (ApplicationPrivilege)iter.next();
            int byteNumber = privilege.getByteNumber();
            // A privilege is supported only when its byte exists in the mask and all of its bits
            // are set there. With mask 1E FF, the four byte-0 privileges (0x10, 0x08, 0x04, 0x02)
            // and all seven byte-1 privileges pass, while the byte-2 ones are skipped because the
            // mask has only two bytes.
            if ((byteNumber < encoding.getLength()) &&
                ((encoding.get(byteNumber) & privilege.getByteEncoding()) == privilege.getByteEncoding()))
            {
                set.add(privilege);
            }
        }
        // The array follows comparator order: byte 0 first, and higher bits first within a byte.
        return (ApplicationPrivilege[])set.toArray(new ApplicationPrivilege[set.size()]);
    }


    /**
     * Gets the security domain privileges that are supported by the specified Global Platform version.
     * @param version
     *              The Global Platform version
     * @return The supported security domain privileges
     */
    public static SecurityDomainPrivileges[] getSupportedSecurityDomainPrivileges(GpVersion version)
    {
        // The property lists hex encodings separated by colons, one per supported security domain
        // combination.
        String[] encodings =
            Legacy.split(version.getProperties().getStringProperty("Privileges.Sd.Set", ""), ":");
        SecurityDomainPrivileges[] privs = new SecurityDomainPrivileges[encodings.length];
        for (int i = 0; i < encodings.length; i++)
        {
            // Each entry is decoded against the version. An entry with no security domain bits
            // puts null in the array, and one whose masked bits match no combination throws
            // IllegalArgumentException.
            privs[i] = SecurityDomainPrivileges.from(new Bytes(encodings[i]), version);
        }
        return privs;
    }


    /**
     * Global Platform privilege.
     */
    public static class GpPrivilege implements Serializable {

        /** generated <code>serialVersionUID</code> */
		private static final long serialVersionUID = -180242149933785869L;

        /**
         * The combined display name; for multi-name privileges, the non-null names joined with a
         * slash.
         */
        private String _name;
        /**
         * Names indexed by version band (before 2.1, before 2.2, from 2.2 on). It is null for
         * single-name privileges, which makes toString(GpVersion) fall back to _name.
         */
        private String[] _names;
        /**
         * Bit mask of the privilege within its byte.
         */
        private int _byteEncoding;
        /**
         * Zero-based index of the byte that holds this privilege's bits.
         */
        private int _byteNumber;


        private GpPrivilege(String name, int byteEncoding, int byteNumber)
        {
            _name = name;
            _byteEncoding = byteEncoding;
            _byteNumber = byteNumber;
        }


        /**
         * names[0] must be present, since it starts both the combined name and the version table.
         * Each later null entry reuses the previous entry for that version and stays out of the
         * combined name.
         */
        private GpPrivilege(String[] names, int byteEncoding, int byteNumber)
        {
            StringBuffer sb = new StringBuffer(names[0]);
            _names = new String[names.length];
            _names[0] = names[0];
            for (int i = 1; i < names.length; i++)
            {
                if (names[i] != null)
                {
                    sb.append("/").append(names[i]);
                    _names[i] = names[i];
                }
                else
                {
                    _names[i] = _names[i - 1];
                }
            }
            _name = sb.toString();
            _byteEncoding = byteEncoding;
            _byteNumber = byteNumber;
        }


        /**
         * Gets the privileges byte encoding.
         * 
         * @return Byte encoding.
         */
        public int getByteEncoding()
        {
            return _byteEncoding;
        }


        /**
         * Gets the privileges byte number.
         * 
         * @return Byte number.
         */
        public int getByteNumber()
        {
            return _byteNumber;
        }


        @Override
        public String toString()
        {
            return _name;
        }


        /**
         * Picks the name for the version band given by the version's Privileges.Version property.
         * From 2.2 on, index 2 is read, so a multi-name privilege needs at least three entries.
         */
        public String toString(GpVersion version)
        {
            if ((_names == null) || (version == null))
            {
                return _name;
            }
            // Versions without the property are treated as 2.1.1, which selects index 1.
            int versionEncoding =
                version.getProperties().getIntProperty("Privileges.Version", GpVersionProperty.GP_V211);
            // Below 2.1 the first name applies, below 2.2 the second, and from 2.2 on the third:
            // CvmManagement shows PIN Change, then CVM Management, then CVM Management again.
            if (versionEncoding < GpVersionProperty.GP_V21)
            {
                return _names[0];
            }
            else if (versionEncoding < GpVersionProperty.GP_V22)
            {
                return _names[1];
            }
            else
            {
                if (versionEncoding >= GpVersionProperty.GP_V22)
                {
                    return _names[2];
                }
                return _name;
            }
        }
    }


    /**
     * Application privilege.
     */
    public static class ApplicationPrivilege extends GpPrivilege {

        /** generated <code>serialVersionUID</code> */
		private static final long serialVersionUID = 4251403128675094048L;

        /**
         * Local name of the empty element that stands for this privilege in XML; from(Element)
         * matches on it rather than on the display name.
         */
        private String _xmlElementName;

        /**
         * Declared before the constants, so it already exists when their constructors add to it;
         * placed below them, it would still be null during class initialization.
         */
        private static final SortedSet _set = new TreeSet(_comparator);

        /**
         * Each constant registers itself in _set while being built. Its byte number and mask must
         * differ from every other constant's, or the comparator treats the two as one and the
         * registry silently drops the later one.
         */
        public static final ApplicationPrivilege CardLock =
            new ApplicationPrivilege("Card Lock", 0x10, 0, "CardLock");
        public static final ApplicationPrivilege CardTerminate =
            new ApplicationPrivilege("Card Terminate", 0x8,
                                     0, "CardTerminate");
        /**
         * Gives the combined name Default Selected/Card Reset and the version table Default
         * Selected, Default Selected, Card Reset.
         */
        public static final ApplicationPrivilege DefaultSelected =
            new ApplicationPrivilege(new String[] { "Default Selected",
                                                    null,
                                                    "Card Reset" }, 0x4,
                                     0, "DefaultSelected");
        /**
         * Gives the combined name PIN Change/CVM Management. The issuer security domain filter in
         * the GpPrivileges constructor compares against this exact string, as it does for Default
         * Selected/Card Reset.
         */
        public static final ApplicationPrivilege CvmManagement =
            new ApplicationPrivilege(new String[] { "PIN Change",
                                                    "CVM Management",
                                                    null }, 0x2, 0, "PinChangeCvmManagement");
        public static final ApplicationPrivilege TrustedPath =
            new ApplicationPrivilege("Trusted Path", 0x80, 1, "TrustedPath");
        public static final ApplicationPrivilege TokenVerification =
            new ApplicationPrivilege("Token Verification",
                                     0x20, 1, "TokenVerification");
        public static final ApplicationPrivilege GlobalDelete =
            new ApplicationPrivilege("Global Delete", 0x10,
                                     1, "GlobalDelete");
        public static final ApplicationPrivilege GlobalLock =
            new ApplicationPrivilege("Global Lock", 0x8, 1, "GlobalLock");
        public static final ApplicationPrivilege GlobalRegistry =
            new ApplicationPrivilege("Global Registry", 0x4,
                                     1, "GlobalRegistry");
        public static final ApplicationPrivilege FinalApplication =
            new ApplicationPrivilege("Final Application", 0x2,
                                     1, "FinalApplication");
        public static final ApplicationPrivilege GlobalService =
            new ApplicationPrivilege("Global Service", 0x1, 1, "GlobalService");
        public static final ApplicationPrivilege ReceiptGeneration =
            new ApplicationPrivilege("Receipt Generation", 0x80, 2, "ReceiptGeneration");
        public static final ApplicationPrivilege GlobalActivation =
            new ApplicationPrivilege("Ciphered Load File Data Block",
                                     0x40, 2, "GlobalActivation");
        public static final ApplicationPrivilege ContactlessActivation =
            new ApplicationPrivilege("Contactless Activation",
                                     0x20, 2, "ContactlessActivation");
        public static final ApplicationPrivilege ContactlessSelfActivation =
            new ApplicationPrivilege("Contactless Self Activation",
                                     0x10, 2, "ContactlessSelfActivation");

        /**
         * Searches the registry linearly for the constant whose XML element name equals the
         * element's local name, and throws XmlLoadException when none matches.
         */
        private static ApplicationPrivilege from(Element element) throws XmlLoadException
        {
            for (Iterator iter = iterator(); iter.hasNext();)
            {
                ApplicationPrivilege privilege = (ApplicationPrivilege)iter.next();
                if (privilege.getXmlElementName().equals(Util.Dom.getLocalName(element)))
                {
                    return privilege;
                }
            }
            throw new XmlLoadException("illegal application privilege element name: " +
                                       Util.Dom.getLocalName(element),
                                       null);
        }


        /**
         * Iterates in comparator order, which is also the order in which the constructors and
         * getSupportedApplicationPrivileges test the privileges.
         */
        private static Iterator iterator()
        {
            return _set.iterator();
        }


        /**
         * Registers the constant in the comparator-ordered registry as soon as it is built; the
         * array constructor below does the same.
         */
        private ApplicationPrivilege(String name, int byteEncoding, int byteNumber, String xmlElementName)
        {
            super(name, byteEncoding, byteNumber);
            _xmlElementName = xmlElementName;
            _set.add(this);
        }


        private ApplicationPrivilege(String[] names, int byteEncoding, int byteNumber, String xmlElementName)
        {
            super(names, byteEncoding, byteNumber);
            _xmlElementName = xmlElementName;
            _set.add(this);
        }


        private String getXmlElementName()
        {
            return _xmlElementName;
        }


        /**
         * Appends one empty element named after this privilege to parent; any failure, including
         * one during element creation, is wrapped in XmlSaveException.
         */
        private Element saveXml(Element parent, String namespaceUri, String prefix)
            throws XmlSaveException
        {
            try
            {
                Element element =
                    Util.Dom.createElementNs(parent, namespaceUri, prefix, _xmlElementName);
                parent.appendChild(element);
                return element;
            }
            catch (Exception e)
            {
                throw new XmlSaveException(this, e);
            }
        }
    }


    /**
     * Security domain privilege.
     */
    public static class SecurityDomainPrivilege extends GpPrivilege {

        /** generated <code>serialVersionUID</code> */
		private static final long serialVersionUID = 1579338646073912964L;

        /** Security domain */
        public static final SecurityDomainPrivilege SecurityDomain =
            new SecurityDomainPrivilege("Security Domain", 0x80, 0);
        /** DAP verification */
        public static final SecurityDomainPrivilege DapVerification =
            new SecurityDomainPrivilege("DAP Verification", 0x40, 0);
        /** Mandated DAP verification */
        public static final SecurityDomainPrivilege MandatedDapVerification =
            new SecurityDomainPrivilege("Mandated DAP Verification", 0x1, 0);
        /** Delegated management */
        public static final SecurityDomainPrivilege DelegatedManagement =
            new SecurityDomainPrivilege("Delegated Management", 0x20, 0);
        /** Authorized management */
        public static final SecurityDomainPrivilege AuthorizedManagement =
            new SecurityDomainPrivilege("Authorized Management", 0x40, 1);


        /**
         * The security domain privileges use bits 0x80, 0x40, 0x20 and 0x01 in byte 0 and 0x40 in
         * byte 1, the same bits that SecurityDomainPrivileges._encodingMask keeps.
         */
        private SecurityDomainPrivilege(String name, int byteEncoding, int byteNumber)
        {
            super(name, byteEncoding, byteNumber);
        }
    }


    /**
     * Class security domain privileges.
     */
    public static class SecurityDomainPrivileges implements Serializable {

        /** generated <code>serialVersionUID</code> */
        private static final long serialVersionUID = 790661490656239412L;

        /**
         * Registry of the predefined combinations, filled by the constructor. Lookups iterate it
         * in unspecified hash order, which has no effect on results because the XML names and the
         * per-version encoding patterns are distinct across all nine constants.
         */
        private static final Set _set = new HashSet();

        /**
         * Member privileges, with SecurityDomain first in every constant; both toString methods
         * rely on index 0 existing.
         */
        private SecurityDomainPrivilege[] _privileges;

        private String _xmlElementName;
        /**
         * Encoding patterns are 24-bit values with byte 0 in the top eight bits, so Security
         * Domain (0x80 in byte 0) is 0x800000. _encoding201 applies below version 2.1 and
         * _encoding211 to every later version.
         */
        private int _encoding201;
        private int _encoding211;

        /**
         * Keeps only security domain bits: E1 in byte 0 (0x80, 0x40, 0x20, 0x01), 40 in byte 1 and
         * nothing in byte 2. Application bits that share these bytes are thus removed before a
         * pattern is compared.
         */
        private static final int _encodingMask = 0xe14000;

        /**
         * Both patterns of the plain combination are 0x800000.
         */
        public static final SecurityDomainPrivileges SecurityDomain =
            new SecurityDomainPrivileges(new SecurityDomainPrivilege[] { SecurityDomainPrivilege.SecurityDomain },
                                         "SecurityDomain", 0x800000, 0x800000);
        public static final SecurityDomainPrivileges SecurityDomainDapVerification =
            new SecurityDomainPrivileges(new SecurityDomainPrivilege[] { SecurityDomainPrivilege.SecurityDomain,
                                                                         SecurityDomainPrivilege.DapVerification },
                                         "DapVerification", 0xC00000, 0xc00000);
        public static final SecurityDomainPrivileges SecurityDomainMandatedDapVerification =
            new SecurityDomainPrivileges(new SecurityDomainPrivilege[] { SecurityDomainPrivilege.SecurityDomain,
                                                                         SecurityDomainPrivilege.MandatedDapVerification },
                                         "MandatedDapVerification", 0xC10000, 0x810000);
        /**
         * Below 2.1 some patterns differ: delegated management is 0x200000 instead of 0xA00000,
         * and mandated DAP verification is 0x810000 instead of 0xC10000.
         */
        public static final SecurityDomainPrivileges SecurityDomainDelegatedManagement =
            new SecurityDomainPrivileges(new SecurityDomainPrivilege[] { SecurityDomainPrivilege.SecurityDomain,
                                                                         SecurityDomainPrivilege.DelegatedManagement },
                                         "DelegatedManagement", 0xA00000, 0x200000);
        public static final SecurityDomainPrivileges SecurityDomainDelegatedManagementDapVerification =
            new SecurityDomainPrivileges(new SecurityDomainPrivilege[] { SecurityDomainPrivilege.SecurityDomain,
                                                                         SecurityDomainPrivilege.DelegatedManagement,
                                                                         SecurityDomainPrivilege.DapVerification },
                                         "DelegatedManagementDapVerification", 0xE00000, 0x600000);
        public static final SecurityDomainPrivileges SecurityDomainDelegatedManagementMandatedDapVerification =
            new SecurityDomainPrivileges(new SecurityDomainPrivilege[] { SecurityDomainPrivilege.SecurityDomain,
                                                                         SecurityDomainPrivilege.DelegatedManagement,
                                                                         SecurityDomainPrivilege.MandatedDapVerification },
                                         "DelegatedManagementMandatedDapVerification", 0xE10000, 0x210000);
        public static final SecurityDomainPrivileges SecurityDomainAuthorizedManagement =
            new SecurityDomainPrivileges(new SecurityDomainPrivilege[] { SecurityDomainPrivilege.SecurityDomain,
                                                                         SecurityDomainPrivilege.AuthorizedManagement },
                                         "AuthorizedManagement", 0x804000, 0x804000);
        public static final SecurityDomainPrivileges SecurityDomainAuthorizedManagementDapVerification =
            new SecurityDomainPrivileges(new SecurityDomainPrivilege[] { SecurityDomainPrivilege.SecurityDomain,
                                                                         SecurityDomainPrivilege.AuthorizedManagement,
                                                                         SecurityDomainPrivilege.DapVerification },
                                         "AuthorizedManagementDapVerification", 0xC04000, 0xc04000);
        public static final SecurityDomainPrivileges SecurityDomainAuthorizedManagementMandatedDapVerification =
            new SecurityDomainPrivileges(new SecurityDomainPrivilege[] { SecurityDomainPrivilege.SecurityDomain,
                                                                         SecurityDomainPrivilege.AuthorizedManagement,
                                                                         SecurityDomainPrivilege.MandatedDapVerification },
                                         "AuthorizedManagementMandatedDapVerification", 0xC14000, 0x814000);

        /**
         * Reads the SecurityDomain wrapper element written by saveXml. No child means plain
         * Security Domain and exactly one child names the combination; more than one child, or an
         * unknown name, throws XmlLoadException.
         */
        private static SecurityDomainPrivileges from(Element element) throws XmlLoadException
        {
            Element[] childs = Util.Dom.getChildElements(element);
            if (childs.length == 0)
            {
                return SecurityDomain;
            }
            if (childs.length > 1)
            {
                throw new XmlLoadException("illegal security domain privileges", null);
            }
            Iterator iter = _set.iterator();
            while (iter.hasNext())
            {
                SecurityDomainPrivileges privileges = (SecurityDomainPrivileges)iter.next();
                if (privileges.getXmlElementName().equals(Util.Dom.getLocalName(childs[0])))
                {
                    return privileges;
                }
            }
            throw new XmlLoadException("illegal security domain privileges", null);
        }


        /**
         * Turns a raw encoding into a combination by masking it and comparing the result with each
         * constant's pattern for the version. At 2.1.1, C1 00 00 masks to 0xC10000, which is
         * Security Domain with Mandated DAP Verification; below 2.1, 81 00 00 gives 0x810000 and
         * the same combination.
         */
        private static SecurityDomainPrivileges from(Bytes encoding, GpVersion version)
        {
            int encodingPattern;
            // Shorter input is copied and set to a length of three before conversion, so that byte
            // 0 lands in the top eight bits of the pattern.
            if (encoding.getLength() < 3)
            {
                Bytes tmp = (Bytes)encoding.clone();
                tmp.setLength(3);
                encodingPattern = tmp.toInt() & _encodingMask;
            }
            else
            {
                encodingPattern = encoding.toInt() & _encodingMask;
            }
            // No security domain bits means the component is not a security domain, and callers
            // store the null as that state.
            if (encodingPattern == 0)
            {
                return null;
            }

            for (Iterator iter = _set.iterator(); iter.hasNext();)
            {
                SecurityDomainPrivileges privileges = (SecurityDomainPrivileges)iter.next();
                if (privileges.getEncodingPattern(version) == encodingPattern)
                {
                    return privileges;
                }
            }
            // Bits are present but form no known combination for this version; 0x810000 at 2.1.1
            // is one such case.
            throw new IllegalArgumentException("illegal security domain privilege encoding");
        }


        /**
         * The argument order is the 2.1.1 pattern, then the 2.0.1 pattern, which is the reverse of
         * the field declarations.
         */
        private SecurityDomainPrivileges(SecurityDomainPrivilege[] privileges, String xmlElementName, int encoding211, int encoding201)
        {
            _privileges = privileges;
            _xmlElementName = xmlElementName;
            _encoding211 = encoding211;
            _encoding201 = encoding201;
            _set.add(this);
        }


        /**
         * Three-byte form of the pattern for the version, used by GpPrivileges.getEncoding as the
         * base into which application bits are ORed.
         */
        private Bytes getEncoding(GpVersion version)
        {
            return new Bytes((long)getEncodingPattern(version), 3);
        }


        private int getEncodingPattern(GpVersion version)
        {
            int versionEncoding =
                version.getProperties().getIntProperty("Privileges.Version", GpVersionProperty.GP_V211);

            // Uses the same version property and default as elsewhere, so a version without the
            // property gets _encoding211.
            return versionEncoding < GpVersionProperty.GP_V21 ? _encoding201 : _encoding211;
        }


        private String getXmlElementName()
        {
            return _xmlElementName;
        }


        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode()
        {
            // Built from the members in order; the members do not override hashCode in this file,
            // so the value rests on their object identities.
            final int PRIME = 37;
            int hash = 17;
            for (int i = 0; i < _privileges.length; i++)
            {
                hash = PRIME * hash + _privileges[i].hashCode();
            }
            return hash;
        }


        /**
         * Returns <code>true</code> when this secuity domain privileges
         * contain the specified privilege.
         * 
         * @param privilege The <code>SecurityDomainPrivilege</code> to check
         * @return <code>true</code> when the security domain privileges contain
         * the specified <code>SecurityDomainPrivilege</code>.
         */
        public boolean hasPrivilege(SecurityDomainPrivilege privilege)
        {
            // Compared by reference, which works because members are always the shared constants.
            for (int i = 0; i < _privileges.length; i++)
            {
                if (privilege == _privileges[i])
                {
                    return true;
                }
            }
            return false;
        }


        /**
         * Gets all privileges that are in this combination.
         * 
         * @return All privileges in this combination.
         */
        public SecurityDomainPrivilege[] getPrivileges()
        {
            // Returns a copy, so callers cannot reorder or replace the members of a shared
            // constant.
            return _privileges.clone();
        }


        /**
         * Writes a wrapper element named after the plain SecurityDomain constant. Combinations
         * with more than one member add a child named after the combination, which from(Element)
         * reads back.
         */
        private Element saveXml(Element parent, String namespaceUri, String prefix)
        throws XmlSaveException
        {
            try
            {
                Element element =
                    Util.Dom.createElementNs(parent, namespaceUri, prefix, SecurityDomain.getXmlElementName());
                if (_privileges.length > 1)
                {
                    Element child =
                        Util.Dom.createElementNs(element, namespaceUri, prefix, _xmlElementName);
                    element.appendChild(child);
                }
                parent.appendChild(element);
                return element;
            }
            catch (Exception e)
            {
                throw new XmlSaveException(this, e);
            }
        }


        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            // Joins the members as the first, then "with", then the rest separated by "and":
            // Security Domain with Delegated Management and DAP Verification.
            StringBuffer sb = new StringBuffer();
            sb.append(_privileges[0]);
            if (_privileges.length > 1)
            {
                sb.append(" with ");
                for (int i = 1; i < _privileges.length - 1; i++)
                {
                    sb.append(_privileges[i].toString());
                    sb.append(" and ");
                }
                sb.append(_privileges[_privileges.length - 1].toString());
            }
            return sb.toString();
        }


        /**
         * Gets the string representation of these security domain privileges
         * depending on the specified version.
         * 
         * @param version The Global Platform version
         * @return The string representation
         */
        public String toString(GpVersion version)
        {
            // Same layout as toString(), with each member named for the given version.
            StringBuffer sb = new StringBuffer();
            sb.append(_privileges[0].toString(version));
            if (_privileges.length > 1)
            {
                sb.append(" with ");
                for (int i = 1; i < _privileges.length - 1; i++)
                {
                    sb.append(_privileges[i].toString(version));
                    sb.append(" and ");
                }
                sb.append(_privileges[_privileges.length - 1].toString(version));
            }
            return sb.toString();
        }
    }


    /**
     * The single security domain combination, or null when the component is not a security domain.
     */
    private SecurityDomainPrivileges _securityDomainPrivileges;
    /**
     * Application privileges sorted by the shared comparator, which also fixes their order in XML,
     * strings and generated code.
     */
    private SortedSet _applicationPrivileges;

    /**
     * Length of the byte encoding this object was built from: 1 or 3 from the byte constructor, 0
     * otherwise. A value of 1 makes getEncoding return one byte even from 2.2 on.
     */
    private int _encodingLength;


    /**
     * Creates an empty Global Platform privileges without any privileges
     * assigned.
     */
    public GpPrivileges()
    {
        // Only the set is created, so the combination stays null and _encodingLength stays 0; the
        // object holds no privileges and isSecurityDomain returns false.
        _applicationPrivileges = new TreeSet(_comparator);
    }


    /**
     * Creates the Global Platform privileges with the specified byte encoding.
     * @param encoding The byte encoding (1 byte for
     *        &lt;Global Platform 2.2,
     * 1 or 3 bytes for &gt;&#61;Global Platform 2.2).
     * @param version The Global Platform version
     */
    public GpPrivileges(Bytes encoding, GpVersion version)
    {
        // Without a component type, the issuer security domain handling never applies.
        this(encoding, version, (ICardComponent.Type)null);
    }


    /**
     * Creates the Global Platform privileges with the specified byte encoding.
     * @param encoding The byte encoding (1 byte length for
     *        &lt;Global Platform 2.2,
     *                 1 or 3 bytes length for &gt;&#61;Global Platform 2.2).
     * @param version The Global Platform version
     * @param type The card component type.
     */
    public GpPrivileges(Bytes encoding, GpVersion version, ICardComponent.Type type)
    {
        super();
        // The card type is consulted only when the component is an issuer security domain.
        GpCardType cardType = GpEnvironment.getCardType();
        // Versions without the property count as 2.1.1, so three-byte input is rejected for them.
        int versionEncoding =
            version.getProperties().getIntProperty("Privileges.Version", GpVersionProperty.GP_V211);

        // One byte is always accepted, and three bytes only from version 2.2 on. Any other length,
        // or three bytes below 2.2, throws IllegalArgumentException.
        if ((encoding.getLength() != 1) &&
            ((versionEncoding < GpVersionProperty.GP_V22) || (encoding.getLength() != 3)))
        {
            throw new IllegalArgumentException("illegal encoding length");
        }
        // Records the input length of 1 or 3 even when the encoding is lengthened below, so
        // getEncoding reproduces the original length.
        _encodingLength = encoding.getLength();
        Bytes normalizedEncoding = encoding;
        // From 2.2 on, a one-byte issuer security domain encoding is lengthened to three bytes and
        // ORed with the Privileges.Gp22.Isd.Implicit bits, which default to 00 00 00. Because
        // _encodingLength stays 1, getEncoding later drops bytes 1 and 2 again.
        if ((versionEncoding >= GpVersionProperty.GP_V22) && (_encodingLength == 1) &&
            (type == ICardComponent.Type.IssuerSecurityDomain))
        {
            normalizedEncoding = (Bytes)encoding.clone();
            normalizedEncoding.setLength(3);
            Bytes implicitEncoding =
                version.getProperties()
                       .getBytesProperty("Privileges.Gp22.Isd.Implicit", new Bytes("00 00 00"));
            normalizedEncoding.or(implicitEncoding);
        }

        // Created here because the default constructor, which otherwise creates the set, is not
        // called.
        _applicationPrivileges = new TreeSet(_comparator);
        for (Iterator iter = ApplicationPrivilege.iterator(); iter.hasNext();)
        {
            ApplicationPrivilege privilege = (ApplicationPrivilege)iter.next();
            int byteNumber = privilege.getByteNumber();
            // Privileges whose byte lies beyond the encoding are never granted, so with a one-byte
            // encoding only the four byte-0 application privileges can appear.
            if (byteNumber < normalizedEncoding.getLength())
            {
                // Issuer security domains go through the card-type exceptions described below;
                // every other type uses the plain bit test.
                if (type == ICardComponent.Type.IssuerSecurityDomain)
                {
                    // A privilege enters the issuer security domain set either because its bits
                    // are set or because the card type forces it. The names compared are the
                    // combined display names, so renaming a constant changes this outcome.
                    if (((normalizedEncoding.get(byteNumber) & privilege.getByteEncoding()) == privilege.getByteEncoding())
                        ||
                        ((cardType.getId().equalsIgnoreCase("SmartsimV34") ||
                          cardType.getId().equalsIgnoreCase("SmartsimV35")) &&
                         (privilege.toString().equals("Token Verification") ||
                          privilege.toString().equals("Receipt Generation") ||
                          privilege.toString().equals("Default Selected/Card Reset"))))
                    {
                        /*
                         * On SmartsimV34/V35 cards the ISD always gets Token Verification,
                         * Receipt Generation and Default Selected/Card Reset.
                         */
                        if (cardType.getId().equalsIgnoreCase("SmartsimV34") ||
                            cardType.getId().equalsIgnoreCase("SmartsimV35"))
                        {
                            /*
                             * On these cards the ISD never gets Card Lock or
                             * PIN Change/CVM Management.
                             */
                            if (!(privilege.toString().equals("PIN Change/CVM Management") ||
                                  privilege.toString().equals("Card Lock")))
                            {
                                _applicationPrivileges.add(privilege);
                            }
                        }
                        else
                        {
                            _applicationPrivileges.add(privilege);
                        }
                    }
                }
                else
                {
                    // Granted only when all bits of the privilege's mask are set in its byte.
                    // Encoding 9E grants Card Lock, Card Terminate, Default Selected and PIN
                    // Change/CVM Management, since 0x9E contains 0x10, 0x08, 0x04 and 0x02.
                    if ((normalizedEncoding.get(byteNumber) & privilege.getByteEncoding()) ==
                        privilege.getByteEncoding())
                    {
                        _applicationPrivileges.add(privilege);
                    }
                }
            }
        }
        // The same normalized encoding yields the security domain combination. For 9E the masked
        // pattern 0x800000 gives plain Security Domain, while an encoding without any security
        // domain bit leaves the field null.
        _securityDomainPrivileges = SecurityDomainPrivileges.from(normalizedEncoding, version);
    }

    
    /**
     * Starts from the empty state and then reads the element, so _encodingLength stays 0.
     */
    public GpPrivileges(Element element) throws XmlLoadException
    {
        this();
        loadXml(element);
    }
    
    
    /**
     * Creates Global Platform privileges with the specified application privileges
     * @param applicationPrivileges The application privileges
     */
    public GpPrivileges(ApplicationPrivilege[] applicationPrivileges)
    {
        this(applicationPrivileges, null);
    }


    /**
     * Creates Global Platform privileges with the specified application and
     * security domain privileges.
     * 
     * @param applicationPrivileges The application privileges
     * @param securityDomainPrivileges The security domain privileges
     */
    public GpPrivileges(ApplicationPrivilege[] applicationPrivileges,
                        SecurityDomainPrivileges securityDomainPrivileges)
    {
        // The combination is stored as given, including null. A null array leaves the set empty,
        // and duplicate entries collapse in the sorted set.
        _securityDomainPrivileges = securityDomainPrivileges;
        _applicationPrivileges = new TreeSet(_comparator);
        if (applicationPrivileges != null)
        {
            for (int i = 0; i < applicationPrivileges.length; i++)
            {
                _applicationPrivileges.add(applicationPrivileges[i]);
            }
        }
    }


    /**
     * Creates Global Platform privileges with the specified security domain
     * privilege.
     * 
     * @param securityDomainPrivileges The security domain privilege
     */
    public GpPrivileges(SecurityDomainPrivileges securityDomainPrivileges)
    {
        // Delegates with no application privileges.
        this(null, securityDomainPrivileges);
    }


    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof GpPrivileges))
        {
            return false;
        }
        GpPrivileges privileges = (GpPrivileges)obj;
        // Combinations are compared by reference, since each is a shared constant; _encodingLength
        // plays no part in equality.
        if (_securityDomainPrivileges != privileges._securityDomainPrivileges)
        {
            return false;
        }
        // Set equality relies on the comparator, so both sides match when they hold the same
        // byte-and-mask pairs.
        if (!_applicationPrivileges.equals(privileges._applicationPrivileges))
        {
            return false;
        }
        return true;
    }


    /**
     * Gets the applications privileges.
     * 
     * @return The applications privileges.
     */
    public ApplicationPrivilege[] getApplicationPrivileges()
    {
        // Returns a new array in comparator order.
        return (ApplicationPrivilege[])_applicationPrivileges.toArray(new ApplicationPrivilege[_applicationPrivileges.size()]);
    }


    /**
     * Gets the byte encoding of this Global Platform privileges.
     * @param version The Global Platform version
     * @return The byte encoding: 1 byte for &lt; Global Platform 2.2
     * or when created from a 1 byte encoding, otherwise 3 bytes.
     */
    public Bytes getEncoding(GpVersion version)
    {
        // Starts from the combination's three-byte pattern for the version, or from a fresh
        // three-byte value when there is no combination, and then ORs in every application
        // privilege's bits.
        Bytes encoding = null;
        if (_securityDomainPrivileges != null)
        {
            encoding = _securityDomainPrivileges.getEncoding(version);
        }
        else
        {
            encoding = new Bytes(3);
        }
        for (Iterator iter = _applicationPrivileges.iterator(); iter.hasNext();)
        {
            ApplicationPrivilege privilege = (ApplicationPrivilege)iter.next();
            int byteNumber = privilege.getByteNumber();
            // At 2.1.1, Security Domain with Delegated Management gives A0 00 00, and Card Lock
            // ORs 0x10 into byte 0 to make B0 00 00. Below 2.1 the base is 20 00 00 and the result
            // is 30 00 00.
            encoding.set(byteNumber, encoding.get(byteNumber) | privilege.getByteEncoding());
        }
        int versionEncoding =
            version.getProperties().getIntProperty("Privileges.Version", GpVersionProperty.GP_V211);
        // Below 2.2, or when the object was built from one byte, only byte 0 is kept, so
        // application privileges in bytes 1 and 2 do not appear; B0 00 00 becomes B0.
        if ((versionEncoding < GpVersionProperty.GP_V22) || (_encodingLength == 1))
        {
            encoding.setLength(1);
        }

        return encoding;
    }


    public SecurityDomainPrivileges getSecurityDomainPrivileges()
    {
        return _securityDomainPrivileges;
    }


    /**
     * Gets all privileges that are in this combination.
     * 
     * @return All privileges in this combination.
     */
    public GpPrivilege[] getPrivileges()
    {
        // Merges both kinds into one array ordered by byte and descending mask, so byte-0
        // privileges of both kinds interleave: Security Domain (0x80) precedes Card Lock (0x10),
        // which precedes Mandated DAP Verification (0x01).
        SortedSet set = new TreeSet(_comparator);
        set.addAll(_applicationPrivileges);
        if (_securityDomainPrivileges != null)
        {
            GpPrivilege[] sdPrivileges = _securityDomainPrivileges.getPrivileges();
            for (int i = 0; i < sdPrivileges.length; i++)
            {
                set.add(sdPrivileges[i]);
            }
        }
        return (GpPrivilege[])set.toArray(new GpPrivilege[set.size()]);
    }


    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int PRIME = 37;
        int hash = 17;
        // Combines the set's hash with the combination's hash, using 0 when there is no
        // combination.
        hash = PRIME * hash + _applicationPrivileges.hashCode();
        hash = PRIME * hash + ((_securityDomainPrivileges != null) ? _securityDomainPrivileges.hashCode()
                                                                   : 0);
        return hash;
    }


    /**
     * Returns <code>true</code> when this Global Platform privileges contain the
     * specified application privilege.
     * 
     * @param privilege
     *              The <code>ApplicationPrivilege</code> to check
     * @return <code>true</code> when the Global Platform privileges contain the
     * specified <code>ApplicationPrivilege</code>.
     */
    public boolean hasPrivilege(ApplicationPrivilege privilege)
    {
        // Membership is decided by the comparator, that is, by byte number and mask.
        return _applicationPrivileges.contains(privilege);
    }


    /**
     * Returns <code>true</code> when this Global Platform privileges contain the
     * specified security domain privilege.
     * 
     * @param privilege The <code>SecurityDomainPrivilege</code> to check
     * @return <code>true</code> when the Global Platform privileges contain the specified <code>SecurityDomainPrivilege</code>.
     */
    public boolean hasPrivilege(SecurityDomainPrivilege privilege)
    {
        // Without a combination, no security domain privilege is held.
        if (_securityDomainPrivileges == null)
        {
            return false;
        }
        return _securityDomainPrivileges.hasPrivilege(privilege);
    }


    /**
     * Returns <code>true</code> when the Global Platform Privileges has a
     * security domain privilege assigned.
     * 
     * @return <code>true</code> when the Global Platform Privileges has a
     * security domain privilege assigned.
     */
    public boolean isSecurityDomain()
    {
        // Any combination counts, even plain Security Domain; application privileges play no part.
        return (_securityDomainPrivileges != null);
    }


    @Override
    public void loadXml(Element element) throws XmlLoadException
    {
        try
        {
            // All state is reset first, so a reused object keeps nothing from earlier loads, and
            // an element without children yields no privileges. _encodingLength becomes 0, which
            // lets getEncoding return three bytes from 2.2 on.
            _securityDomainPrivileges = null;
            _applicationPrivileges.clear();
            _encodingLength = 0;
            Element[] childs = Util.Dom.getChildElements(element);
            if (childs.length == 0)
            {
                return;
            }
            int i = 0;
            // Only the first child may be the security domain wrapper. A wrapper at any other
            // position is rejected as an unknown application privilege.
            if (SecurityDomainPrivileges.SecurityDomain.getXmlElementName()
                                                       .equals(Util.Dom.getLocalName(childs[i])))
            {
                _securityDomainPrivileges = SecurityDomainPrivileges.from(childs[i++]);
            }
            while (i < childs.length)
            {
                // Every remaining child must name an application privilege; repeated names
                // collapse in the sorted set.
                _applicationPrivileges.add(ApplicationPrivilege.from(childs[i++]));
            }
        }
        catch (Exception e)
        {
            // Every failure, including the XmlLoadException thrown by the lookups, is wrapped once
            // more with this object.
            throw new XmlLoadException(this, e);
        }
    }


    @Override
    public Element saveXml(Element parent) throws XmlSaveException
    {
        // Delegates with no namespace, prefix or local name.
        return saveXml(parent, null, null, null);
    }


    @Override
    public Element saveXml(Element parent, String elementName) throws XmlSaveException
    {
        // Delegates with no namespace or prefix and the given element name.
        return saveXml(parent, null, null, elementName);
    }


    @Override
    public Element saveXml(Element parent, String namespaceUri, String prefix, String localName)
        throws XmlSaveException
    {
        try
        {
            // Xml.ElementName is handed to Util.Dom.createElementNs along with the requested local
            // name.
            Element element =
                Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
            // The combination is written first because loadXml checks only the first child for the
            // wrapper.
            if (_securityDomainPrivileges != null)
            {
                _securityDomainPrivileges.saveXml(element, namespaceUri, prefix);
            }
            // Application privileges follow in comparator order, each as an empty element.
            for (Iterator iter = _applicationPrivileges.iterator(); iter.hasNext();)
            {
                ApplicationPrivilege privilege = (ApplicationPrivilege)iter.next();
                privilege.saveXml(element, namespaceUri, prefix);
            }
            parent.appendChild(element);
            return element;
        }
        catch (XmlSaveException e)
        {
            // Errors from the nested writers pass through unchanged, and anything else is wrapped.
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlSaveException(this, e);
        }
    }


    /**
     * Adds source code that creates an object equal to this object to the specified context.
     * @param context The source code generation context
     */
    public void toSourceCode(ICodeGenerationContext context)
    {
        // Builds one statement that recreates this object through the public constructors,
        // importing each referenced class through the context.
        String pClassName = context.addImport(getClass());
        StringBuffer sb = new StringBuffer();
        sb.append(pClassName).append(" ").append(context.getVariable()).append(" = new ");
        sb.append(pClassName).append("(");
        // For Card Lock plus plain Security Domain, the statement assigns new GpPrivileges(new
        // ApplicationPrivilege[] { ApplicationPrivilege.CardLock },
        // SecurityDomainPrivileges.SecurityDomain) to the context's variable, with line breaks
        // around the array entries. The constant names come from Util.getStaticFieldName, and with
        // neither part the call has no arguments.
        if (!_applicationPrivileges.isEmpty())
        {
            String apClassName = context.addImport(ApplicationPrivilege.class);
            sb.append("new ").append(apClassName).append("[] {\r\n");
            for (Iterator iter = _applicationPrivileges.iterator(); iter.hasNext();)
            {
                ApplicationPrivilege ap = (ApplicationPrivilege)iter.next();
                sb.append(context.getIndent(2)).append(apClassName).append(".").append(Util.getStaticFieldName(ap));
                if (iter.hasNext())
                {
                    sb.append(",\r\n");
                }
                else
                {
                    sb.append("\r\n");
                }
            }
            sb.append("}");
            // The separator is needed only when a combination follows the array.
            if (_securityDomainPrivileges != null)
            {
                sb.append(", ");
            }
        }
        // With no application privileges, this alone selects the constructor that takes a
        // SecurityDomainPrivileges.
        if (_securityDomainPrivileges != null)
        {
            String sdpClassName = context.addImport(SecurityDomainPrivileges.class);
            sb.append(sdpClassName).append(".").append(Util.getStaticFieldName(_securityDomainPrivileges));
        }
        sb.append(");");
        context.addCodeFragment(sb.toString());
    }


    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // "None" stands for an object with neither a combination nor application privileges.
        if ((_securityDomainPrivileges == null) && (_applicationPrivileges.isEmpty()))
        {
            return "None";
        }
        StringBuffer sb = new StringBuffer();
        if (_securityDomainPrivileges != null)
        {
            sb.append(_securityDomainPrivileges.toString());
            if (!_applicationPrivileges.isEmpty())
            {
                sb.append(", ");
            }
        }
        // Application privileges follow in comparator order, separated by commas. For 9E decoded
        // at 2.1.1, the result is Security Domain, Card Lock, Card Terminate, Default
        // Selected/Card Reset, PIN Change/CVM Management.
        for (Iterator iter = _applicationPrivileges.iterator(); iter.hasNext();)
        {
            sb.append(((ApplicationPrivilege)iter.next()).toString());
            if (iter.hasNext())
            {
                sb.append(", ");
            }
        }
        return sb.toString();
    }


    /**
     * Gets the string representation of this Global Platform privileges
     * depending on the specified version.
     * 
     * @param version The Global Platform version
     * @return The string representation of this Global Platform privileges
     */
    public String toString(GpVersion version)
    {
        // Same layout as toString(), with every name chosen for the version; below 2.1, Default
        // Selected/Card Reset prints as Default Selected.
        if ((_securityDomainPrivileges == null) && (_applicationPrivileges.isEmpty()))
        {
            return "None";
        }
        StringBuffer sb = new StringBuffer();
        if (_securityDomainPrivileges != null)
        {
            sb.append(_securityDomainPrivileges.toString(version));
            if (!_applicationPrivileges.isEmpty())
            {
                sb.append(", ");
            }
        }
        for (Iterator iter = _applicationPrivileges.iterator(); iter.hasNext();)
        {
            ApplicationPrivilege privilege = (ApplicationPrivilege)iter.next();
            sb.append(privilege.toString(version));
            if (iter.hasNext())
            {
                sb.append(", ");
            }
        }
        return sb.toString();
    }
}
