package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;

// -----------------------------------------------------------------------------
public class RsaCrtKey extends RsaKey implements IRsaCrtKey
{
	private static final long serialVersionUID = 4848659727125340735L;

	public interface Xml
	{
		XmlElementName ElementName = new XmlElementName("RsaCrtKey");
		
		/**
		 * The loading constructor looks children up by ComponentName strings, while saveXml writes
		 * them under these names, so each pair must stay spelled identically.
		 */
		String ModulusElementName = "Modulus";
		String PublicExponentElementName = "PublicExponent";
		String PrivateExponentElementName = "PrivateExponent";
		String PrimePElementName = "PrimeP";
		String PrimeQElementName = "PrimeQ";
		String PrimeExponentPElementName = "PrimeExponentP";
		String PrimeExponentQElementName = "PrimeExponentQ";
		String InversePElementName = "InverseP";
		String InverseQElementName = "InverseQ";
	}
	
	//	-----------------------------------------------------------------------------
	/**
	 * Names of the components of an RSA-CRT key.
	 */
	public static abstract class ComponentName
	{
		/**
		 * These strings must equal the matching Xml element names, because AllowedComponentNames
		 * is filled from the Xml constants but checked against these.
		 */
		public static final String InverseP = "InverseP";
		public static final String InverseQ = "InverseQ";
		public static final String Modulus = "Modulus";
		public static final String PrimeExponentP = "PrimeExponentP";
		public static final String PrimeExponentQ = "PrimeExponentQ";
		public static final String PrimeP = "PrimeP";
		public static final String PrimeQ = "PrimeQ";
		public static final String PrivateExponent = "PrivateExponent";
		public static final String PublicExponent = "PublicExponent";
	}

	/**
	 * Any GenericKey component whose name is not in this set is rejected as surplus by the
	 * GenericKey constructor.
	 */
	private static final Set AllowedComponentNames = new HashSet();
	public static final String KeyType = "RSA-CRT";
	private Bytes _inverseP;
	private Bytes _inverseQ;
	/**
	 * Cached private key spec, built once from the (possibly derived) components and never
	 * rebuilt.
	 */
	private Object _keySpec;
	private Bytes _primeExponentP;
	private Bytes _primeExponentQ;

	private Bytes _primeP;
	private Bytes _primeQ;
	private Bytes _privateExponent;
	private Bytes _publicExponent;
	/**
	 * Transient, so it is null after deserialisation and is rebuilt lazily by getRsaPublicKey.
	 */
	private transient RsaPublicKey _publicKey;

	static
	{
		AllowedComponentNames.add(Xml.ModulusElementName);
		AllowedComponentNames.add(Xml.PublicExponentElementName);
		AllowedComponentNames.add(Xml.PrivateExponentElementName);
		AllowedComponentNames.add(Xml.PrimePElementName);
		AllowedComponentNames.add(Xml.PrimeQElementName);
		AllowedComponentNames.add(Xml.PrimeExponentPElementName);
		AllowedComponentNames.add(Xml.PrimeExponentQElementName);
		AllowedComponentNames.add(Xml.InversePElementName);
		AllowedComponentNames.add(Xml.InverseQElementName);
	}

	//	-------------------------------------------------------------------------
	/**
	 * Creates a new instance of the <code>RsaCrtKey</code> class.
	 *
	 * @param publicExponent the public exponent
	 * @param primeP         prime p
	 * @param primeQ         prime q
	 */
	public RsaCrtKey(Bytes publicExponent, Bytes primeP, Bytes primeQ)
	{
		// Only e, p and q are given, so n, d, the prime exponents and both inverses are derived on
		// first access.
		this(null, publicExponent, null, primeP, primeQ, null, null, null, null);
	}

	//	-------------------------------------------------------------------------
	/**
	 * Creates a new instance of the <code>RsaCrtKey</code> class.
	 *
	 * @param primeP         prime p
	 * @param primeQ         prime q
	 * @param primeExponentP prime exponent p
	 * @param primeExponentQ prime exponent q
	 */
	public RsaCrtKey(Bytes primeP,
							Bytes primeQ,
							Bytes primeExponentP,
							Bytes primeExponentQ)
	{
		// With neither e nor d, d is recombined from dp and dq, and e is then derived from d.
		this(null, null, null, primeP, primeQ, primeExponentP, primeExponentQ, null, null);
	}

	//	-------------------------------------------------------------------------
	/**
	 * Creates a new instance of the <code>RsaCrtKey</code> class.
	 *
	 * @param primeP         prime p
	 * @param primeQ         prime q
	 * @param primeExponentP prime exponent p
	 * @param primeExponentQ prime exponent q
	 * @param crtCoefficient crt coefficient
	 */
	public RsaCrtKey(Bytes primeP,
							Bytes primeQ,
							Bytes primeExponentP,
							Bytes primeExponentQ,
							Bytes crtCoefficient)
	{
		// The CRT coefficient is stored as inverseQ (q^-1 mod p); inverseP stays null and is
		// derived when needed.
		this(null, null, null, primeP, primeQ, primeExponentP, primeExponentQ, null, crtCoefficient);
	}

	//	-------------------------------------------------------------------------
	/**
	 * Creates a new instance of the <code>RsaCrtKey</code> class.
	 *
	 * @param modulus             modulus
	 * @param publicExponent      public exponent
	 * @param privateExponent     private exponent
	 * @param primeP              prime p
	 * @param primeQ              prime q
	 * @param primeExponentP      prime exponent p
	 * @param primeExponentQ      prime exponent q
	 * @param crtCoefficient      crt coefficient
	 */
	public RsaCrtKey(Bytes modulus,
							Bytes publicExponent,
							Bytes privateExponent,
							Bytes primeP,
							Bytes primeQ,
							Bytes primeExponentP,
							Bytes primeExponentQ,
							Bytes crtCoefficient)
	{
		this(modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP,
				primeExponentQ, null, crtCoefficient);
	}

	//	-------------------------------------------------------------------------
	/**
	 * Creates a new instance of the <code>RsaCrtKey</code> class.
	 *
	 * @param modulus             modulus
	 * @param publicExponent      public exponent
	 * @param privateExponent     private exponent
	 * @param primeP              prime p
	 * @param primeQ              prime q
	 * @param primeExponentP      prime exponent p
	 * @param primeExponentQ      prime exponent q
	 * @param inverseP            inverse of p (mod q)
	 * @param inverseQ            inverse of q (mod p)
	 */
	public RsaCrtKey(Bytes modulus,
							Bytes publicExponent,
							Bytes privateExponent,
							Bytes primeP,
							Bytes primeQ,
							Bytes primeExponentP,
							Bytes primeExponentQ,
							Bytes inverseP,
							Bytes inverseQ)
	{
		// check parameters
		if (publicExponent == null && privateExponent == null
				&& (primeExponentP == null || primeExponentQ == null))
		{
			// At least e, d, or both dp and dq must be present, otherwise no getter can derive the
			// private exponent and getPrimeExponentP/getPrivateExponent would call each other
			// without end.
			throw new NullPointerException();
		}

		// Without n both primes are required; with n one prime is enough, since the other is n
		// divided by it. With neither n nor both primes, getPrimeP and getPrimeQ would recurse
		// into each other.
		if (modulus == null)
		{
			if (primeP == null || primeQ == null) throw new NullPointerException();
		}
		else if (primeP == null && primeQ == null) throw new NullPointerException();

		// assign members
		_modulus = getOptionalRestrictedValue(modulus, true, true);
		_publicExponent = getOptionalRestrictedValue(publicExponent, true, true);
		_privateExponent = getOptionalRestrictedValue(privateExponent, true, true);
		_primeP = getOptionalRestrictedValue(primeP, true, true);
		_primeQ = getOptionalRestrictedValue(primeQ, true, true);
		_primeExponentP = getOptionalRestrictedValue(primeExponentP, true, true);
		_primeExponentQ = getOptionalRestrictedValue(primeExponentQ, true, true);
		_inverseP = getOptionalRestrictedValue(inverseP, true, true);
		_inverseQ = getOptionalRestrictedValue(inverseQ, true, true);
	}

	//	-------------------------------------------------------------------------
	/**
	 * Creates a new instance of the <code>RsaCrtKey</code> class.
	 *
	 * @param modulus             modulus
	 * @param publicExponent      public exponent
	 * @param privateExponent     private exponent
	 * @param primeP              prime p
	 * @param primeQ              prime q
	 * @param primeExponentP      prime exponent p
	 * @param primeExponentQ      prime exponent q
	 * @param inverseP            inverse of p (mod q)
	 * @param inverseQ            inverse of q (mod p)
	 * @param name                the name of the key
	 */
	public RsaCrtKey(Bytes modulus,
							Bytes publicExponent,
							Bytes privateExponent,
							Bytes primeP,
							Bytes primeQ,
							Bytes primeExponentP,
							Bytes primeExponentQ,
							Bytes inverseP,
							Bytes inverseQ,
							String name)
	{
		this(modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP,
				primeExponentQ, inverseP, inverseQ);

		// The name is assigned after the nine-component constructor, which has already checked and
		// stored the components.
		_name = Util.assign(name);
	}

	//	-------------------------------------------------------------------------
	/**
	 * Creates an instance of the <code>RsaCrtKey</code> class from the supplied
	 * XML element.
	 * 
	 * @param element
	 *          the XML element to load the object from as a DOM element.
	 * @throws XmlLoadException if an error occurs during deserialisation of the XML element.
	 */
	public RsaCrtKey(Element element) throws XmlLoadException
	{
		// Absent child elements leave the field null; the checks below then apply the same rules
		// as the nine-component constructor.
		try
		{
			// load the components
			_modulus = getOptionalElementValue(element, ComponentName.Modulus);
			_publicExponent = getOptionalElementValue(element, ComponentName.PublicExponent);
			_privateExponent = getOptionalElementValue(element, ComponentName.PrivateExponent);
			_primeP = getOptionalElementValue(element, ComponentName.PrimeP);
			_primeQ = getOptionalElementValue(element, ComponentName.PrimeQ);
			_primeExponentP = getOptionalElementValue(element, ComponentName.PrimeExponentP);
			_primeExponentQ = getOptionalElementValue(element, ComponentName.PrimeExponentQ);
			_inverseP = getOptionalElementValue(element, ComponentName.InverseP);
			_inverseQ = getOptionalElementValue(element, ComponentName.InverseQ);
			_name = element.getAttribute("Name");

			// verify the components
			if (_publicExponent == null && _privateExponent == null
					&& (_primeExponentP == null || _primeExponentQ == null))
			{
				throw new XmlLoadException(
					"none of the key parameters e, d, d mod(p-1) and d mod(q-1) available", null);
			}

			// Same rule as in the constructor: without n both primes are needed, with n at least
			// one.
			if (_modulus == null)
			{
				if (_primeP == null || _primeQ == null)
				{
					throw new XmlLoadException(
						"two of the key parameters n, p, q not available", null);
				}
			}
			else if (_primeP == null && _primeQ == null)
			{
				throw new XmlLoadException(
					"two of the key parameters n, p, q not available", null);
			}
		}
		catch (XmlLoadException e)
		{
			// Rethrown as is, so that the checks' own messages are not wrapped by the general
			// handler below.
			throw e;
		}
		catch (Exception e)
		{
			throw new XmlLoadException(this, e);
		}
	}

	//	-------------------------------------------------------------------------
	/**
	 * Creates a new instance of the <code>RsaCrtKey</code> class.
	 *
	 * @param key
	 *          generic RSA-CRT key
	 */
	public RsaCrtKey(GenericKey key)
	{
		// check parameters
		key.assertKey(KeyType, null, null);

		// Only the presence of component names is checked here, not their values.
		Set componentNames = key._components.keySet();
		Iterator iter = componentNames.iterator();

		while (iter.hasNext())
		{
			String componentName = (String)iter.next();

			if (AllowedComponentNames.contains(componentName) == false)
			{
				throw new InvalidDataException("surplus component: " + componentName);
			}
		}

		// Mirrors the constructor's rule: without a modulus both primes are required, with one at
		// least one prime.
		if (componentNames.contains(ComponentName.Modulus) == false)
		{
			if (componentNames.contains(ComponentName.PrimeP) == false)
			{
				throw new InvalidDataException("missing prime p");
			}
			else if (componentNames.contains(ComponentName.PrimeQ) == false)
			{
				throw new InvalidDataException("missing prime q");
			}
		}
		else if (componentNames.contains(ComponentName.PrimeP) == false &&
						 componentNames.contains(ComponentName.PrimeQ) == false)
		{
			throw new InvalidDataException("missing primes");
		}

		// Without e and d, both prime exponents are needed to recombine d.
		if (componentNames.contains(ComponentName.PublicExponent) == false &&
				componentNames.contains(ComponentName.PrivateExponent) == false)
		{
			if (componentNames.contains(ComponentName.PrimeExponentP) == false)
			{
				throw new InvalidDataException("missing prime exponent P");
			}
			else if (componentNames.contains(ComponentName.PrimeExponentQ) == false)
			{
				throw new InvalidDataException("missing prime exponent Q");
			}
		}

		// assign members
		_modulus = getOptionalRestrictedValue(key.getComponentValue(ComponentName.Modulus), true, true);
		// All components go through the optional variant, so absent ones stay null and are
		// derived later.
		_publicExponent = getOptionalRestrictedValue(key.getComponentValue(ComponentName.PublicExponent), true, true);
		_privateExponent = getOptionalRestrictedValue(key.getComponentValue(ComponentName.PrivateExponent), true, true);
		_primeP = getOptionalRestrictedValue(key.getComponentValue(ComponentName.PrimeP), true, true);
		_primeQ = getOptionalRestrictedValue(key.getComponentValue(ComponentName.PrimeQ), true, true);
		_primeExponentP = getOptionalRestrictedValue(key.getComponentValue(ComponentName.PrimeExponentP), true, true);
		_primeExponentQ = getOptionalRestrictedValue(key.getComponentValue(ComponentName.PrimeExponentQ), true, true);
		_inverseP = getOptionalRestrictedValue(key.getComponentValue(ComponentName.InverseP), true, true);
		_inverseQ = getOptionalRestrictedValue(key.getComponentValue(ComponentName.InverseQ), true, true);
		_name = key.getName();
	}

	//	-------------------------------------------------------------------------
	/**
	 * Clones this object.
	 * 
	 * @return A deep copy of this object.
	 */
	@Override
	public Object clone()
	{
		// The Bytes components and the cached public key are cloned individually; _keySpec is
		// carried over by super.clone.
		RsaCrtKey key = (RsaCrtKey)super.clone();
		
		if (_publicExponent != null) key._publicExponent = (Bytes)_publicExponent.clone();
		if (_privateExponent != null) key._privateExponent = (Bytes)_privateExponent.clone();
		if (_primeP != null) key._primeP = (Bytes)_primeP.clone();
		if (_primeQ != null) key._primeQ = (Bytes)_primeQ.clone();
		if (_primeExponentP != null) key._primeExponentP = (Bytes)_primeExponentP.clone();
		if (_primeExponentQ != null) key._primeExponentQ = (Bytes)_primeExponentQ.clone();
		if (_inverseP != null) key._inverseP = (Bytes)_inverseP.clone();
		if (_inverseQ != null) key._inverseQ = (Bytes)_inverseQ.clone();
		// Only a public key that has already been built is copied; otherwise the clone builds its
		// own on first use.
		if (_publicKey != null) key._publicKey = (RsaPublicKey)_publicKey.clone();

		return key;
	}

	//	-------------------------------------------------------------------------
	/**
	 * Generates Java source code for this object.
	 * 
	 * @param component The component for which to generate the source code.
	 * @param context The current code generation context.
	 * @param next Value indicating if this component is followed by a further component.
	 * @return The Java source code for this object.
	 */
	private String componentToSourceCode(Bytes component, ICodeGenerationContext context, boolean next)
	{
		// Each component is emitted on its own indented line; an absent component becomes the
		// literal null, so the generated call keeps its argument positions.
		StringBuffer sb = new StringBuffer();

		sb.append(context.getIndent(2));

		if (component != null)
		{
			sb.append(component.toSourceCode(context));
		}
		else
		{
			sb.append("null");
		}

		// A comma and line break follow every argument except the last.
		if (next)
		{
			sb.append(",\r\n");
		}

		return sb.toString();
	}

	//	-------------------------------------------------------------------------
	@Override
	public Bytes getInverseP()
	{
		if (_inverseP == null)
		{
			// Example: p = 11, q = 13 gives 11^-1 mod 13 = 6, since 11 * 6 = 66 = 5 * 13 + 1.
			// BigInteger.modInverse throws ArithmeticException if p and q are not coprime.
			BigInteger pinv = getPrimeP().toBigInteger(false).modInverse(getPrimeQ().toBigInteger(false));
			_inverseP = getRestrictedValue(new Bytes(pinv, false), false, false);
		}
		return _inverseP;
	}

	//	-------------------------------------------------------------------------
	@Override
	public Bytes getInverseQ()
	{
		if (_inverseQ == null)
		{
			// Example: q = 13, p = 11 gives 13^-1 mod 11 = 6, since 13 * 6 = 78 = 7 * 11 + 1.
			BigInteger qinv = getPrimeQ().toBigInteger(false).modInverse(getPrimeP().toBigInteger(false));
			_inverseQ = getRestrictedValue(new Bytes(qinv, false), false, false);
		}
		return _inverseQ;
	}

	//	-------------------------------------------------------------------------
	@Override
	public Object getKeySpec(String type)
	{
		// The type "Public" is matched case-insensitively and answered by the public key; any
		// other type yields the private CRT spec.
		if ("Public".equalsIgnoreCase(type))
		{
			return getRsaPublicKey().getKeySpec(type);
		}

		if (_keySpec == null)
		{
			// inverseQ (q^-1 mod p) is passed as the CRT coefficient. Deriving any missing
			// component here also fills its field.
			_keySpec = Legacy.createRsaCrtPrivateKeySpec(getModulus(),
				getPublicExponent(), getPrivateExponent(), getPrimeP(), getPrimeQ(),
				getPrimeExponentP(), getPrimeExponentQ(), getInverseQ());
		}

		return _keySpec;
	}

	//	-------------------------------------------------------------------------
	/**
	 * Determines the key type of this key object.
	 * 
	 * @return The key type of this key object.
	 */
	@Override
	public String getKeyType()
	{
		return KeyType;
	}

	//	-------------------------------------------------------------------------
	/**
	 * Gets a restricted value of an optional component of this object.
	 * 
	 * @param element The source element with child elements representing the components.
	 * @param name The name of the component to return.
	 * @return The value of the desired component of this object.
	 * @throws XmlLoadException 
	 */
	private Bytes getOptionalElementValue(Element element, String name) throws XmlLoadException
	{
		// Returns null when the child is missing, so absent components stay null and are derived
		// later.
		Element child = Util.Dom.getElementByTagNameNs(element, name);

		if (child == null)
		{
			return null;
		}

		return getRestrictedValue(new Bytes(child), false, true);
	}

	//	-------------------------------------------------------------------------
	@Override
	public Bytes getModulus()
	{
		if (_modulus == null)
		{
			// Example: p = 11, q = 13 gives n = 143. The result is cached, so later calls do not
			// recompute it.
			BigInteger m = getPrimeP().toBigInteger(false).multiply(getPrimeQ().toBigInteger(false));
			_modulus = getRestrictedValue(new Bytes(m, false), false, false);
		}
		return _modulus;
	}

	//	-------------------------------------------------------------------------
	@Override
	public Bytes getPrimeExponentP()
	{
		if (_primeExponentP == null)
		{
			// d mod p - 1 = d mod(p-1)
			BigInteger p1 = getPrimeP().toBigInteger(false).subtract(BigInteger.valueOf(1));
			// Example: d = 43, p = 11 gives dp = 43 mod 10 = 3. If d is also missing it is derived
			// from e first.
			BigInteger dp = getPrivateExponent().toBigInteger(false).mod(p1);
			_primeExponentP = getRestrictedValue(new Bytes(dp, false), false, false);
		}

		return _primeExponentP;
	}

	//	-------------------------------------------------------------------------
	@Override
	public Bytes getPrimeExponentQ()
	{
		if (_primeExponentQ == null)
		{
			BigInteger q1 = getPrimeQ().toBigInteger(false).subtract(BigInteger.valueOf(1));
			BigInteger dq = getPrivateExponent().toBigInteger(false).mod(q1);
			_primeExponentQ = getRestrictedValue(new Bytes(dq, false), false, false);
		}

		return _primeExponentQ;
	}

	//	-------------------------------------------------------------------------
	@Override
	public Bytes getPrimeP()
	{
		if (_primeP == null)
		{
			// Exact only when n really is p * q; integer division silently truncates otherwise.
			// Example: 143 / 13 = 11.
			BigInteger p = getModulus().toBigInteger(false).divide(getPrimeQ().toBigInteger(false));
			_primeP = getRestrictedValue(new Bytes(p, false), false, false);
		}

		return _primeP;
	}

	//	-------------------------------------------------------------------------
	@Override
	public Bytes getPrimeQ()
	{
		if (_primeQ == null)
		{
			BigInteger q = getModulus().toBigInteger(false).divide(getPrimeP().toBigInteger(false));
			_primeQ = getRestrictedValue(new Bytes(q, false), false, false);
		}

		return _primeQ;
	}

	//	-------------------------------------------------------------------------
	@Override
	public Bytes getPrivateExponent()
	{
		if (_privateExponent == null)
		{
			// Both branches work modulo lcm(p-1, q-1) rather than (p-1)(q-1), so d can be smaller
			// than a d taken modulo phi(n).
			BigInteger p1 = getPrimeP().toBigInteger(false).subtract(BigInteger.valueOf(1));
			BigInteger q1 = getPrimeQ().toBigInteger(false).subtract(BigInteger.valueOf(1));
			BigInteger gcd = p1.gcd(q1);
			BigInteger d = null;

			if (_publicExponent != null)
			{
				// calculate the private exponent using
				// multiplicative modular inverse
				//
				//   d = e^-1 mod lcm(p-1, q-1)
				//
				//   where
				//
				//   lcm(p-1, q-1) = (p-1) * (q-1) / gcd(p-1,q-1)
				//
				BigInteger e = getPublicExponent().toBigInteger(false);
				// Example: p = 11, q = 13, e = 7: gcd(10, 12) = 2, lcm = 60, d = 7^-1 mod 60 = 43.
				// Taken modulo phi = 120, d would be 103. modInverse throws ArithmeticException if
				// e and the lcm are not coprime.
				BigInteger lcm = p1.multiply(q1).divide(gcd);
				d = e.modInverse(lcm);
			}
			else
			{
				// Only reached when e is absent; the constructor checks then guarantee that dp and
				// dq are present if d is missing.
				BigInteger dp = getPrimeExponentP().toBigInteger(false);
				BigInteger dq = getPrimeExponentQ().toBigInteger(false);

				// stage 1: x = ((p-1)/g)^-1 mod ((q-1)/g), where g = gcd(p-1,q-1)
				BigInteger m1 = p1.divide(gcd);
				BigInteger m2 = q1.divide(gcd);
				// Example: m1 = 10 / 2 = 5, m2 = 12 / 2 = 6, x = 5^-1 mod 6 = 5.
				BigInteger x = m1.modInverse(m2);

				// stage 2: combine d mod(p-1) and d mod(q-1) into
				//          d mod lcm(p-1, q-1)
				BigInteger w0 = dq.subtract(dp).mod(q1);
				// The division is exact only if dp and dq come from the same d, since both then
				// agree modulo gcd. Example: w0 = (7 - 3) mod 12 = 4, w1 = 2.
				BigInteger w1 = w0.divide(gcd);
				BigInteger w2 = w1.multiply(x).mod(m2);

				// Example: w2 = 2 * 5 mod 6 = 4, d = 3 + 4 * 10 = 43, which matches 7^-1 mod 60.
				d = dp.add(w2.multiply(p1));
			}

			_privateExponent = getRestrictedValue(new Bytes(d, false), false, false);
		}

		return _privateExponent;
	}

	//	-------------------------------------------------------------------------
	@Override
	public IPrivateKey getPrivateKey()
	{
		return getRsaPrivateKey();
	}

	//	-------------------------------------------------------------------------
	@Override
	public Bytes getPublicExponent()
	{
		if (_publicExponent == null)
		{
			// Inverts d modulo lcm(p-1, q-1). Example: d = 43, lcm = 60 gives e = 7.
			BigInteger d = getPrivateExponent().toBigInteger(false);
			BigInteger p1 = getPrimeP().toBigInteger(false).subtract(BigInteger.valueOf(1));
			BigInteger q1 = getPrimeQ().toBigInteger(false).subtract(BigInteger.valueOf(1));
			BigInteger gcd = p1.gcd(q1);
			BigInteger lcm = p1.multiply(q1).divide(gcd);
			BigInteger e = d.modInverse(lcm);
			_publicExponent = getRestrictedValue(new Bytes(e, false), false, false);
		}
		return _publicExponent;
	}

	//	-------------------------------------------------------------------------
	@Override
	public IPublicKey getPublicKey()
	{
		return getRsaPublicKey();
	}

	//	-------------------------------------------------------------------------
	@Override
	public IRsaPrivateKey getRsaPrivateKey()
	{
		// This key object itself serves as the private key.
		return this;
	}

	//	-------------------------------------------------------------------------
	@Override
	public IRsaPublicKey getRsaPublicKey()
	{
		if (_publicKey == null)
		{
			// Built from the possibly derived modulus and public exponent and then cached, so
			// later changes to this key do not reach it.
			_publicKey = new RsaPublicKey(getModulus(), getPublicExponent(), _name);
		}

		return _publicKey;
	}

	//	-------------------------------------------------------------------------
	/**
	 * Converts this key to a generic key.
	 * 
	 * @return A generic key holding all components of this key.
	 */
	@Override
	public GenericKey toGenericKey()
	{
		// Every getter is called, so all nine components are derived and cached before being
		// handed over.
		TreeMap components = new TreeMap();
		components.put(ComponentName.Modulus, getModulus());
		components.put(ComponentName.PublicExponent, getPublicExponent());
		components.put(ComponentName.PrivateExponent, getPrivateExponent());
		components.put(ComponentName.PrimeP, getPrimeP());
		components.put(ComponentName.PrimeQ, getPrimeQ());
		components.put(ComponentName.PrimeExponentP, getPrimeExponentP());
		components.put(ComponentName.PrimeExponentQ, getPrimeExponentQ());
		components.put(ComponentName.InverseP, getInverseP());
		components.put(ComponentName.InverseQ, getInverseQ());

		return new GenericKey(KeyType, components, _name);
	}

	//	-------------------------------------------------------------------------
	@Override
	public Element saveXml(Element parent, String namespaceUri, String prefix, String localName)
		throws XmlSaveException
	{
		// Components are saved through their getters, so the XML always holds all nine components,
		// including derived ones.
		try
		{
			// create the root element
			Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);

			// store the components
			getModulus().saveXml(element, namespaceUri, prefix, Xml.ModulusElementName);
			getPublicExponent().saveXml(element, namespaceUri, prefix, Xml.PublicExponentElementName);
			getPrivateExponent().saveXml(element, namespaceUri, prefix, Xml.PrivateExponentElementName);
			getPrimeP().saveXml(element, namespaceUri, prefix, Xml.PrimePElementName);
			getPrimeQ().saveXml(element, namespaceUri, prefix, Xml.PrimeQElementName);
			getPrimeExponentP().saveXml(element, namespaceUri, prefix, Xml.PrimeExponentPElementName);
			getPrimeExponentQ().saveXml(element, namespaceUri, prefix, Xml.PrimeExponentQElementName);
			getInverseP().saveXml(element, namespaceUri, prefix, Xml.InversePElementName);
			getInverseQ().saveXml(element, namespaceUri, prefix, Xml.InverseQElementName);

			// store the name of this key as an attribute
			Util.Dom.setAttribute(element, "Name", _name);
			
			// add the element to the parent element
			parent.appendChild(element);
			return element;
		}
		catch (XmlSaveException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new XmlSaveException(this, e);
		}
	}

	//	-------------------------------------------------------------------------
	@Override
	public String toSourceCode(ICodeGenerationContext context)
	{
		String className = context.addImport(getClass());

		StringBuffer sb = new StringBuffer();

		// constructor call with opening parenthesis
		sb.append("new ").append(className).append("(\r\n");

		// components
		sb.append(componentToSourceCode(_modulus, context, true));
		// The order must match the nine-component constructor (n, e, d, p, q, dp, dq, inverseP,
		// inverseQ). Raw fields are used, so derived values are not emitted.
		sb.append(componentToSourceCode(_publicExponent, context, true));
		sb.append(componentToSourceCode(_privateExponent, context, true));
		sb.append(componentToSourceCode(_primeP, context, true));
		sb.append(componentToSourceCode(_primeQ, context, true));
		sb.append(componentToSourceCode(_primeExponentP, context, true));
		sb.append(componentToSourceCode(_primeExponentQ, context, true));
		sb.append(componentToSourceCode(_inverseP, context, true));
		sb.append(componentToSourceCode(_inverseQ , context, false));

		// closing parenthesis
		sb.append(")");

		return sb.toString();
	}

	//	-------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		BasicBytesFormatter formatter = new BasicBytesFormatter();
		formatter.setBytesPerLine(16);
		formatter.setLineSeparator("\r\n");

		StringBuffer sb = new StringBuffer(super.toString());

		// Only components already present are printed; this does not trigger any derivation.
		if (_publicExponent != null)
		{
			sb.append("Public exponent:\r\n");
			sb.append(_publicExponent.toString(formatter)).append("\r\n");
		}

		if (_privateExponent != null)
		{
			sb.append("Private exponent:\r\n");
			sb.append(_privateExponent.toString(formatter)).append("\r\n");
		}
		if (_primeP != null)
		{
			sb.append("Prime p:\r\n");
			sb.append(_primeP.toString(formatter)).append("\r\n");
		}
		if (_primeQ != null)
		{
			sb.append("Prime q:\r\n");
			sb.append(_primeQ.toString(formatter)).append("\r\n");
		}
		if (_primeExponentP != null)
		{
			sb.append("Prime exponent d mod (p-1):\r\n");
			sb.append(_primeExponentP.toString(formatter)).append("\r\n");
		}
		if (_primeExponentQ != null)
		{
			sb.append("Prime exponent d mod (q-1):\r\n");
			sb.append(_primeExponentQ.toString(formatter)).append("\r\n");
		}
		if (_inverseP != null)
		{
			sb.append("Inverse of p (mod q):\r\n");
			sb.append(_inverseP.toString(formatter)).append("\r\n");
		}
		if (_inverseQ != null)
		{
			sb.append("Inverse of q (mod p):\r\n");
			sb.append(_inverseQ.toString(formatter)).append("\r\n");
		}
		return sb.toString();
	}
}
