/*
 * Parses a Java Card CAP file, a ZIP archive of binary components, into typed read-only views, and
 * derives from them a load file data block, a SHA-1 hash and an XML form. Each public constructor
 * first runs the private one, which fills the per-component load settings, then passes the archive
 * bytes to unzipAndParseComponents. That method maps entry names to component names and hands the
 * result to assignComponentCache, which builds each known component by reflection in a fixed
 * order. Component constructors walk their bytes with a one-element int array used as a shared
 * cursor, so a nested reader advances it for its caller. The Class and Directory readers read the
 * already built Header component, and the Method reader reads the Descriptor component.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.BytesReadOnlyRestriction;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;

/**
 * Parser implementation of {@link ICapFileParser}
 */
public class CapFileParser implements ICapFileParser
{

	/**
	 * Maximum allowed size of a .cap file in bytes
	 */
	public static int MaxCapFileSize = 16_777_216; // 16 MB

	/**
	 * Applet list: one count byte at the start of the body, then one variable-length entry per
	 * applet, read in sequence through the shared cursor.
	 */
	private class AppletComponent extends Component implements IAppletComponent
	{

		private class AppletItem implements IAppletItem
		{

			private Aid aid;

			private int installMethodOffset;

			public Aid getAid()
			{
				return aid;
			}

			public int getInstallMethodOffset()
			{
				return installMethodOffset;
			}

			/**
			 * Each entry is a length byte, that many AID bytes and a two-byte install method
			 * offset, so a 7-byte AID makes a 10-byte entry. The cursor is left just past the
			 * entry, ready for the next one.
			 */
			public AppletItem(Bytes content, int[] offset)
			{
				int length = content.get(offset[0]++);
				aid = new Aid(content.getMid(offset[0], length));
				offset[0] += length;
				installMethodOffset = content.getInt(offset[0], 2);
				offset[0] += 2;
			}
		}

		private IAppletItem[] applets;

		public AppletComponent(Bytes content, String filename)
		{
			super(content, filename);
			// Every component constructor rejects content whose first byte is not the tag it
			// expects, so a misnamed archive entry fails here with InvalidDataException.
			if(tag != 3)
			{
				throw new InvalidDataException("Inconsistent tag in Applet Component: " + tag);
			}

			// Bytes 0 to 2 hold the tag and the size already read by Component, so the body, and
			// every cursor in this file, starts at 3.
			int[] offset = {3};
			applets = new IAppletItem[content.get(offset[0]++)];
			for(int i = 0; i < applets.length; i++)
			{
				applets[i] = new AppletItem(content, offset);
			}
		}

		public IAppletItem[] getApplets()
		{
			return applets;
		}

		public int getCount()
		{
			return applets.length;
		}

	}

	/**
	 * Holds the class and interface records of the package. Each record is also kept in a map
	 * under its body-relative offset, so references found elsewhere can be resolved with getClass
	 * and getInterface.
	 */
	private class ClassComponent extends Component implements IClassComponent
	{

		private class ClassInfo implements IClassInfo
		{

			private class ImplementedInterfaceInfo implements IImplementedInterfaceInfo
			{

				private IClassRef implementedInterface;

				private int[] index;

				public int getCount()
				{
					return index.length;
				}

				public int[] getIndex()
				{
					return index;
				}

				public IClassRef getInterface()
				{
					return implementedInterface;
				}

				/**
				 * A two-byte class reference, a count byte and one byte per index entry.
				 */
				public ImplementedInterfaceInfo(Bytes content, int[] offset)
				{
					implementedInterface = new ClassRef(content, offset);
					index = new int[content.get(offset[0]++)];
					for(int i = 0; i < index.length; i++)
					{
						index[i] = content.get(offset[0]++);
					}
				}
			}

			private class RemoteInterfaceInfo implements IRemoteInterfaceInfo
			{

				private class RemoteMethodInfo implements IRemoteMethodInfo
				{

					private int remoteMethodHash;

					private int signatureOffset;

					private int virtualMethodToken;

					public int getRemoteMethodHash()
					{
						return remoteMethodHash;
					}

					public int getSignatureOffset()
					{
						return signatureOffset;
					}

					public int getVirtualMethodToken()
					{
						return virtualMethodToken;
					}

					/**
					 * Five bytes per method: a two-byte hash, a two-byte signature offset and a
					 * one-byte token.
					 */
					public RemoteMethodInfo(Bytes content, int[] offset)
					{
						remoteMethodHash = content.getInt(offset[0], 2);
						offset[0] += 2;
						signatureOffset = content.getInt(offset[0], 2);
						offset[0] += 2;
						virtualMethodToken = content.get(offset[0]++);
					}
				}

				private String className;

				private String hashModifier;

				private IClassRef[] remoteInterfaces;

				private IRemoteMethodInfo[] remoteMethods;

				public String getClassName()
				{
					return className;
				}

				public String getHashModifier()
				{
					return hashModifier;
				}

				public int getRemoteInterfacesCount()
				{
					return remoteInterfaces.length;
				}

				public IClassRef[] getRemoteInterfaces()
				{
					return remoteInterfaces;
				}

				public IRemoteMethodInfo[] getRemoteMethods()
				{
					return remoteMethods;
				}

				public int getRemoteMethodsCount()
				{
					return remoteMethods.length;
				}

				/**
				 * Read in this order: the method count and the methods, a length-prefixed hash
				 * modifier, a length-prefixed class name, then a count byte followed by that many
				 * class references.
				 */
				public RemoteInterfaceInfo(Bytes content, int[] offset)
				{
					remoteMethods = new IRemoteMethodInfo[content.get(offset[0]++)];
					for(int i = 0; i < remoteMethods.length; i++)
					{
						remoteMethods[i] = new RemoteMethodInfo(content, offset);
					}
					// Java evaluates the arguments left to right. The start is therefore computed
					// from the old cursor plus one before the length byte is consumed, and both
					// equal the first string byte. The cursor moves past the string only
					// afterwards, by the slice length.
					Bytes hash = content.getMid(offset[0] + 1, content.get(offset[0]++));
					try
					{
						hashModifier = hash.toString("UTF-8");
					}
					catch(RuntimeException e)
					{
						// A decoding failure is rethrown as InvalidDataException, so malformed
						// text fails the parse like any other malformed input.
						throw new InvalidDataException(e.getMessage());
					}
					offset[0] += hash.getLength();
					Bytes name = content.getMid(offset[0] + 1, content.get(offset[0]++));
					try
					{
						// Slashes in the stored name become dots, giving the dotted form used
						// everywhere else in this parser.
						className = name.toString("UTF-8").replace('/', '.');
					}
					catch(RuntimeException e)
					{
						throw new InvalidDataException(e.getMessage());
					}
					offset[0] += name.getLength();
					// The array is typed ClassRef[] but is exposed through the IClassRef[] getter.
					remoteInterfaces = new ClassRef[content.get(offset[0]++)];
					for(int i = 0; i < remoteInterfaces.length; i++)
					{
						remoteInterfaces[i] = new ClassRef(content, offset);
					}
				}
			}

			private int declaredInstanceSize;

			private int firstReferenceToken;

			private IImplementedInterfaceInfo[] interfaces;

			private int flags;

			private boolean isRemote;

			private boolean isShareable;

			private int packageMethodTableBase;

			private int[] packageVirtualMethodTable;

			private int publicMethodTableBase;

			private int[] publicVirtualMethodTable;

			private int referenceCount;

			private IRemoteInterfaceInfo remoteClassInterfaces;

			private IClassRef superClassRef;

			private int classOffset;

			public int getDeclaredInstanceSize()
			{
				return declaredInstanceSize;
			}

			public int getFirstReferenceToken()
			{
				return firstReferenceToken;
			}

			public int getInterfacesCount()
			{
				return interfaces.length;
			}

			public IImplementedInterfaceInfo[] getInterfaces()
			{
				return interfaces;
			}

			public int getPackageMethodTableBase()
			{
				return packageMethodTableBase;
			}

			public int getPackageMethodTableCount()
			{
				return packageVirtualMethodTable.length;
			}

			public int[] getPackageVirtualMethodTable()
			{
				return packageVirtualMethodTable;
			}

			public int getPublicMethodTableBase()
			{
				return publicMethodTableBase;
			}

			public int getPublicMethodTableCount()
			{
				return publicVirtualMethodTable.length;
			}

			public int[] getPublicVirtualMethodTable()
			{
				return publicVirtualMethodTable;
			}

			public int getReferenceCount()
			{
				return referenceCount;
			}

			public int getClassOffset()
			{
				return classOffset;
			}

			public IRemoteInterfaceInfo getRemoteInterfaces()
			{
				return remoteClassInterfaces;
			}

			public IClassRef getSuperClassRef()
			{
				return superClassRef;
			}

			public boolean isRemote()
			{
				return isRemote;
			}

			public boolean isShareable()
			{
				return isShareable;
			}

			public int getFlags()
			{
				return flags;
			}

			/**
			 * classOffset is the cursor minus 3, that is, the position within the body after tag
			 * and size; a record starting at content byte 20 is registered under 17. The first
			 * byte holds flags in its high nibble and the interface count in its low nibble: 0x22
			 * gives flags 2, which is remote here, and two interfaces.
			 */
			public ClassInfo(Bytes content, int[] offset)
			{
				classOffset = offset[0] - 3;
				flags = getHighNibble(content.get(offset[0]));
				isShareable = getFlag(flags, 4);
				isRemote = getFlag(flags, 2);
				int interfaceCount = getLowNibble(content.get(offset[0]++));
				superClassRef = new ClassRef(content, offset);
				declaredInstanceSize = content.get(offset[0]++);
				firstReferenceToken = content.get(offset[0]++);
				referenceCount = content.get(offset[0]++);
				publicMethodTableBase = content.get(offset[0]++);
				int publicMethodTableCount = content.get(offset[0]++);
				packageMethodTableBase = content.get(offset[0]++);
				int packageMethodTableCount = content.get(offset[0]++);
				// The public table entries come before the package table entries, two bytes each.
				// The interface records follow only after both tables, which is why the interface
				// count read above is kept until then.
				publicVirtualMethodTable = new int[publicMethodTableCount];
				for(int i = 0; i < publicMethodTableCount; i++)
				{
					publicVirtualMethodTable[i] = content.getInt(offset[0], 2);
					offset[0] += 2;
				}
				packageVirtualMethodTable = new int[packageMethodTableCount];
				for(int i = 0; i < packageMethodTableCount; i++)
				{
					packageVirtualMethodTable[i] = content.getInt(offset[0], 2);
					offset[0] += 2;
				}
				interfaces = new IImplementedInterfaceInfo[interfaceCount];
				for(int i = 0; i < interfaceCount; i++)
				{
					interfaces[i] = new ImplementedInterfaceInfo(content, offset);
				}
				// Remote interface data follows only for classes with the remote flag; for all
				// other classes remoteClassInterfaces stays null.
				if(isRemote)
				{
					remoteClassInterfaces = new RemoteInterfaceInfo(content, offset);
				}
			}

		}

		private class InterfaceInfo implements IInterfaceInfo
		{

			private String interfaceName;

			private boolean isRemote;

			private boolean isShareable;

			private IClassRef[] superinterfaces;

			private int flags;

			private int interfaceOffset;

			public int getInterfaceCount()
			{
				return superinterfaces.length;
			}

			public String getInterfaceName()
			{
				return interfaceName;
			}

			public IClassRef[] getSuperinterfaces()
			{
				return superinterfaces;
			}

			public boolean isRemote()
			{
				return isRemote;
			}

			public boolean isShareable()
			{
				return isShareable;
			}

			public int getFlags()
			{
				return flags;
			}

			public int getInterfaceOffset()
			{
				return interfaceOffset;
			}

			/**
			 * Uses the same offset rule as ClassInfo. The low nibble of the first byte counts the
			 * superinterfaces, each a two-byte class reference.
			 */
			public InterfaceInfo(Bytes content, int[] offset)
			{
				interfaceOffset = offset[0] - 3;
				flags = getHighNibble(content.get(offset[0]));
				isShareable = getFlag(flags, 4);
				isRemote = getFlag(flags, 2);
				superinterfaces = new ClassRef[getLowNibble(content.get(offset[0]++))];
				for(int i = 0; i < superinterfaces.length; i++)
				{
					superinterfaces[i] = new ClassRef(content, offset);
				}
				// A name is stored only for remote interfaces, so interfaceName stays null for all
				// others.
				if(isRemote)
				{
					// name bytes follow the length byte
					Bytes name = content.getMid(offset[0] + 1, content.get(offset[0]++));
					// Moves past the name bytes; the length byte was already consumed inside the
					// getMid arguments above.
					offset[0] += name.getLength();
					try
					{
						interfaceName = name.toString("UTF-8").replace('/', '.');
					}
					catch(RuntimeException e)
					{
						throw new InvalidDataException(e.getMessage());
					}
				}
			}

		}

		private IInterfaceInfo[] classInterfaces;

		private IClassInfo[] classes;

		/**
		 * Maps an Integer body offset to its ClassInfo. It is filled by the constructor, and an
		 * offset that does not start a class record gives null.
		 */
		private Map classOffsetMap = new HashMap();

		private ITypeDescriptor[] signaturePool;

		private int signaturePoolLength;

		/**
		 * Same scheme as classOffsetMap, for interface records.
		 */
		private Map interfaceOffsetMap = new HashMap();

		public ClassComponent(Bytes content, String filename)
		{
			super(content, filename);
			if (tag != 6)
			{
				throw new InvalidDataException("Inconsistent tag in Class Component: " + tag);
			}
			int[] offset = { 3 };

			IHeaderComponent header = CapFileParser.this.getHeaderComponent();
			// The signature pool exists only for format 2.2 and later: 2.1 and 1.x skip it, while
			// 2.2 and 3.0 read it. The same version test selects the directory layout.
			if ((header.getMajorVersion() > 2) || ((header.getMajorVersion() == 2) && (header.getMinorVersion() > 1)))
			{
				// The pool body begins at byte 5, which is 3 header bytes plus this 2-byte length.
				// Descriptors are therefore read until the cursor reaches length plus 5; a length
				// of 12 stops the loop once the cursor is at 17 or beyond.
				signaturePoolLength = content.getInt(offset[0], 2);
				offset[0] += 2;
				ArrayList tmpSignaturePool = new ArrayList();
				while (offset[0] < (signaturePoolLength + 5))
				{
					tmpSignaturePool.add(new TypeDescriptor(content, offset));
				}
				signaturePool = (ITypeDescriptor[]) tmpSignaturePool.toArray(new ITypeDescriptor[tmpSignaturePool.size()]);
			}
			else
			{
				signaturePool = new ITypeDescriptor[0];
			}

			ArrayList tmpInterfaces = new ArrayList();
			ArrayList tmpClasses = new ArrayList();
			// Records run to the end of the component with no count of their own, so the loop
			// depends on every record advancing the cursor.
			while (offset[0] < content.getLength())
			{
				// Bit 8 in the high nibble of the first byte marks an interface record; any other
				// value is parsed as a class.
				if (getFlag(getHighNibble(content.get(offset[0])), 8))
				{
					InterfaceInfo ii = new InterfaceInfo(content, offset);
					tmpInterfaces.add(ii);
					interfaceOffsetMap.put(new Integer(ii.getInterfaceOffset()), ii);
				}
				else
				{
					ClassInfo ci = new ClassInfo(content, offset);
					tmpClasses.add(ci);
					classOffsetMap.put(new Integer(ci.getClassOffset()), ci);
				}
			}
			// Interfaces and classes are collected separately, each keeping the order it has in
			// the component.
			classInterfaces = (IInterfaceInfo[]) tmpInterfaces.toArray(new IInterfaceInfo[tmpInterfaces.size()]);
			classes = (IClassInfo[]) tmpClasses.toArray(new IClassInfo[tmpClasses.size()]);
		}

		public IClassInfo[] getClasses()
		{
			return classes;
		}

		public int getClassesCount()
		{
			return classes.length;
		}

		public IInterfaceInfo[] getInterfaces()
		{
			return classInterfaces;
		}

		public int getInterfacesCount()
		{
			return classInterfaces.length;
		}

		public ITypeDescriptor[] getSignaturePool()
		{
			return signaturePool;
		}

		public int getSignaturePoolCount()
		{
			return signaturePool.length;
		}

		/**
		 * offset is body-relative, the same value ClassInfo stores in classOffset; an offset that
		 * matches no record gives null.
		 */
		public IClassInfo getClass(int offset)
		{
			return (IClassInfo) classOffsetMap.get(new Integer(offset));
		}

		public IInterfaceInfo getInterface(int offset)
		{
			return (IInterfaceInfo) interfaceOffsetMap.get(new Integer(offset));
		}

	}

	/**
	 * A two-byte reference that is either an internal offset or an external package and class
	 * token pair. Its form is chosen by the top bit of the first byte.
	 */
	private static class ClassRef implements IClassRef
	{

		private int classToken;

		private int internalClassRef;

		private boolean isInternal;

		private int packageToken;

		public int getClassToken()
		{
			return classToken;
		}

		public int getInternalClassRef()
		{
			return internalClassRef;
		}

		public int getPackageToken()
		{
			return packageToken;
		}

		public boolean isInternal()
		{
			return isInternal;
		}

		public ClassRef(Bytes content, int[] offset)
		{
			// High bit clear means an internal reference holding the whole 16-bit value: bytes
			// 0x00 0x2A give internalClassRef 42, with both tokens set to -1. High bit set means
			// external: bytes 0x81 0x05 give package token 1, once the high bit is masked off, and
			// class token 5, with internalClassRef -1. Both forms consume exactly two bytes.
			if ((content.getInt(offset[0], 2) & 32768) == 0)
			{
				isInternal = true;
				internalClassRef = content.getInt(offset[0], 2);
				offset[0] += 2;
				packageToken = -1;
				classToken = -1;
			}
			else
			{
				isInternal = false;
				packageToken = content.get(offset[0]++) & 127;
				classToken = content.get(offset[0]++);
				internalClassRef = -1;
			}
		}

		/**
		 * Builds an external reference from four nibbles starting at index: two form the package
		 * token, masked to 7 bits, and two form the class token. Nibbles 8,1,0,3 give package 1
		 * and class 3. The index is left on the last nibble read, not past it, because the loop in
		 * TypeDescriptor increments it once more.
		 */
		public ClassRef(int[] nibbles, int[] index)
		{
			isInternal = false;
			packageToken = ((nibbles[index[0]++] << 4) | nibbles[index[0]++]) & 127;
			classToken = (nibbles[index[0]++] << 4) | nibbles[index[0]];
		}
	}

	/**
	 * Base type of every component. It keeps the whole byte block, header included, and provides
	 * the flag and nibble helpers that all the readers use. Custom components are instances of
	 * this class itself.
	 */
	private static class Component implements IComponent
	{

		/**
		 * True only when every bit of mask is set in flags, so a multi-bit mask needs all of its
		 * bits.
		 */
		public static boolean getFlag(int flags, int mask)
		{
			return (flags & mask) == mask;
		}

		/**
		 * For 0xA3 this returns 10 and getLowNibble returns 3.
		 */
		public static int getHighNibble(int x)
		{
			return (x & 0xf0) >> 4;
		}

		public static int getLowNibble(int x)
		{
			return x & 0x0f;
		}

		protected Bytes content;

		protected int size;

		protected int tag;

		protected String filename;

		public Bytes getContent()
		{
			return content;
		}

		public int getSize()
		{
			return size;
		}

		public int getTag()
		{
			return tag;
		}

		public String getFilename()
		{
			return filename;
		}

		/**
		 * Byte 0 is the tag and bytes 1 and 2 are the body size. getContent returns the full block
		 * including these three bytes, which is what the hash and the load data concatenate.
		 */
		public Component(Bytes content, String filename)
		{
			this.content = content;
			tag = content.get(0);
			size = content.getInt(1, 2);
			this.filename = filename;
		}

	}

	/**
	 * A per-component switch that decides whether getLoadData appends that component to the load
	 * file data block.
	 */
	private static class ComponentSettings
	{

		private boolean _load;

		boolean getLoadOption()
		{
			return _load;
		}

		void setLoadOption(boolean load)
		{
			_load = load;
		}

		private ComponentSettings(boolean load)
		{
			_load = load;
		}

	}

	private class ConstantPoolComponent extends Component implements IConstantPoolComponent
	{

		private IConstantRef[] constantPool;

		public IConstantRef[] getConstantPool()
		{
			return constantPool;
		}

		public int getCount()
		{
			return constantPool.length;
		}

		/**
		 * A two-byte count follows the header, then that many entries, each selected by its first
		 * byte. Every entry type reads exactly four bytes: the tag plus three.
		 */
		public ConstantPoolComponent(Bytes content, String filename)
		{
			super(content, filename);
			if (tag != 5)
			{
				throw new InvalidDataException("Inconsistent tag in Constant Pool Component: " + tag);
			}

			int[] offset = { 3 };
			// The count is two bytes wide, unlike most other counts in this file, which are single
			// bytes.
			constantPool = new IConstantRef[content.getInt(offset[0], 2)];
			offset[0] += 2;
			for (int i = 0; i < constantPool.length; i++)
			{
				int cptag = content.get(offset[0]);
				// continue skips the throw below, so only tags 1 to 6 are accepted; any other tag
				// stops parsing with InvalidDataException.
				switch (cptag)
				{
					case 1:
						constantPool[i] = new ConstantClassRef(content, offset);
						continue;
					case 2:
						constantPool[i] = new ConstantInstanceFieldRef(content, offset);
						continue;
					case 3:
						constantPool[i] = new ConstantVirtualMethodRef(content, offset);
						continue;
					case 4:
						constantPool[i] = new ConstantSuperMethodRef(content, offset);
						continue;
					case 5:
						constantPool[i] = new ConstantStaticFieldRef(content, offset);
						continue;
					case 6:
						constantPool[i] = new ConstantStaticMethodRef(content, offset);
						continue;
				}
				throw new InvalidDataException("unsupported constant pool tag: " + Integer.toString(cptag));
			}
		}

	}

	/**
	 * Holds class, field and method descriptors and the type descriptor block. As a side effect of
	 * parsing, it builds the method offset map that MethodComponent needs later.
	 */
	private class DescriptorComponent extends Component implements IDescriptorComponent
	{

		private IClassDescriptorInfo[] classes;

		private ITypeDescriptorInfo types;

		/**
		 * Filled by MethodDescriptorInfo while the classes are read. MethodComponent takes
		 * bytecode lengths from this map, so it must be complete before the Method component is
		 * parsed.
		 */
		private Map methodOffsetMap = new HashMap();

		public DescriptorComponent(Bytes content, String filename)
		{
			super(content, filename);
			if (tag != 11)
			{
				throw new InvalidDataException("Inconsistent tag in Descriptor Component: " + tag);
			}
			int[] offset = { 3 };
			// A count byte of classes comes first; the type descriptor block then runs from where
			// the classes end to the end of the component.
			classes = new ClassDescriptorInfo[content.get(offset[0]++)];
			for (int i = 0; i < classes.length; i++)
			{
				classes[i] = new ClassDescriptorInfo(content, offset);
			}
			types = new TypeDescriptorInfo(content, offset);

		}

		public int getClassCount()
		{
			return classes.length;
		}

		public IClassDescriptorInfo[] getClasses()
		{
			return classes;
		}

		public ITypeDescriptorInfo getTypes()
		{
			return types;
		}

		/**
		 * @return method descriptors keyed by their method component offset
		 */
		public Map getMethodOffsetMap()
		{
			return methodOffsetMap;
		}

		private class ClassDescriptorInfo implements IClassDescriptorInfo
		{

			private class FieldDescriptorInfo implements IFieldDescriptorInfo
			{

				private ClassRef instanceFieldClass;

				private int instanceFieldToken;

				private boolean isPrimitive;

				private int primitiveType;

				private int referenceType;

				private IStaticRef staticField;

				private int fieldToken;

				private int fieldFlags;

				private boolean fieldIsFinal;

				private boolean isPrivate;

				private boolean isProtected;

				private boolean fieldIsPublic;

				private boolean isStatic;

				public IClassRef getInstanceFieldClass()
				{
					return instanceFieldClass;
				}

				public int getInstanceFieldToken()
				{
					return instanceFieldToken;
				}

				public int getPrimitiveType()
				{
					return primitiveType;
				}

				public int getReferenceType()
				{
					return referenceType;
				}

				public IStaticRef getStaticField()
				{
					return staticField;
				}

				public int getToken()
				{
					return fieldToken;
				}

				public boolean isPrimitive()
				{
					return isPrimitive;
				}

				public int getFlags()
				{
					return fieldFlags;
				}

				public boolean isFinal()
				{
					return fieldIsFinal;
				}

				public boolean isPrivate()
				{
					return isPrivate;
				}

				public boolean isProtected()
				{
					return isProtected;
				}

				public boolean isPublic()
				{
					return fieldIsPublic;
				}

				public boolean isStatic()
				{
					return isStatic;
				}

				/**
				 * Layout: token, flags, then either a three-byte static reference when flag bit 8
				 * is set, or a two-byte class reference plus a one-byte instance token. A two-byte
				 * type always closes the entry.
				 */
				public FieldDescriptorInfo(Bytes content, int[] offset)
				{
					fieldToken = content.get(offset[0]++);
					fieldFlags = content.get(offset[0]++);
					fieldIsPublic = getFlag(fieldFlags, 1);
					isPrivate = getFlag(fieldFlags, 2);
					isProtected = getFlag(fieldFlags, 4);
					isStatic = getFlag(fieldFlags, 8);
					fieldIsFinal = getFlag(fieldFlags, 16);
					// Only one of staticField and instanceFieldClass is set; the other stays null.
					if (isStatic())
					{
						staticField = new StaticRef(content, offset);
					}
					else
					{
						instanceFieldClass = new ClassRef(content, offset);
						instanceFieldToken = content.get(offset[0]++);
					}
					// high bit set marks a primitive type
					isPrimitive = ((content.getInt(offset[0], 2) & 32768) == 32768);
					// For example, 0x8002 is primitive type 2, while 0x0040 is a reference type
					// value of 64. Either way the entry ends two bytes later.
					if (isPrimitive)
					{
						primitiveType = content.getInt(offset[0], 2) & 32767;
						offset[0] += 2;
					}
					else
					{
						referenceType = content.getInt(offset[0], 2);
						offset[0] += 2;
					}
				}

			}

			private class MethodDescriptorInfo implements IMethodDescriptorInfo
			{

				private int bytecodeCount;

				private int exceptionHandlerCount;

				private int exceptionHandlerIndex;

				private int methodOffset;

				private int methodToken;

				private int typeOffset;

				private boolean isInit;

				private int methodFlags;

				private boolean methodIsAbstract;

				private boolean methodIsFinal;

				private boolean isPrivate;

				private boolean isProtected;

				private boolean methodIsPublic;

				private boolean isStatic;

				public int getBytecodeCount()
				{
					return bytecodeCount;
				}

				public int getExceptionHandlerCount()
				{
					return exceptionHandlerCount;
				}

				public int getExceptionHandlerIndex()
				{
					return exceptionHandlerIndex;
				}

				public int getMethodOffset()
				{
					return methodOffset;
				}

				public int getToken()
				{
					return methodToken;
				}

				public int getTypeOffset()
				{
					return typeOffset;
				}

				public boolean isInit()
				{
					return isInit;
				}

				public int getFlags()
				{
					return methodFlags;
				}

				public boolean isAbstract()
				{
					return methodIsAbstract;
				}

				public boolean isFinal()
				{
					return methodIsFinal;
				}

				public boolean isPrivate()
				{
					return isPrivate;
				}

				public boolean isProtected()
				{
					return isProtected;
				}

				public boolean isPublic()
				{
					return methodIsPublic;
				}

				public boolean isStatic()
				{
					return isStatic;
				}

				/**
				 * Each method entry is twelve bytes: token, flags, then five two-byte values in
				 * the order read below. The map is passed in because it belongs to the enclosing
				 * DescriptorComponent.
				 */
				public MethodDescriptorInfo(Bytes content, int[] offset, Map methodOffsetMap)
				{
					methodToken = content.get(offset[0]++);
					methodFlags = content.get(offset[0]++);
					methodIsPublic = getFlag(methodFlags, 1);
					isPrivate = getFlag(methodFlags, 2);
					isProtected = getFlag(methodFlags, 4);
					isStatic = getFlag(methodFlags, 8);
					methodIsFinal = getFlag(methodFlags, 16);
					methodIsAbstract = getFlag(methodFlags, 64);
					isInit = getFlag(methodFlags, 128);
					methodOffset = content.getInt(offset[0], 2);
					offset[0] += 2;
					typeOffset = content.getInt(offset[0], 2);
					offset[0] += 2;
					bytecodeCount = content.getInt(offset[0], 2);
					offset[0] += 2;
					exceptionHandlerCount = content.getInt(offset[0], 2);
					offset[0] += 2;
					exceptionHandlerIndex = content.getInt(offset[0], 2);
					offset[0] += 2;
					// Entries with offset 0 are left out of the shared map, so MethodComponent
					// finds nothing under 0. A later entry with the same offset replaces the
					// earlier one.
					if (methodOffset != 0) methodOffsetMap.put(new Integer(methodOffset), this);
				}

			}

			private IClassRef thisClassRef;

			private IClassRef[] interfaces;

			private IFieldDescriptorInfo[] fields;

			private int token;

			private int flags;

			private boolean isAbstract;

			private boolean isFinal;

			private boolean isInterface;

			private boolean isPublic;

			private IMethodDescriptorInfo[] methods;

			public IFieldDescriptorInfo[] getFields()
			{
				return fields;
			}

			public int getFieldsCount()
			{
				return fields.length;
			}

			public int getInterfaceCount()
			{
				return interfaces.length;
			}

			public IClassRef[] getInterfaces()
			{
				return interfaces;
			}

			public IMethodDescriptorInfo[] getMethods()
			{
				return methods;
			}

			public int getMethodsCount()
			{
				return methods.length;
			}

			public IClassRef getThisClassRef()
			{
				return thisClassRef;
			}

			public int getToken()
			{
				return token;
			}

			public int getFlags()
			{
				return flags;
			}

			public boolean isAbstract()
			{
				return isAbstract;
			}

			public boolean isFinal()
			{
				return isFinal;
			}

			public boolean isInterface()
			{
				return isInterface;
			}

			public boolean isPublic()
			{
				return isPublic;
			}

			/**
			 * All three counts are read before any items, so the interface references, field
			 * entries and method entries follow back to back in that order.
			 */
			public ClassDescriptorInfo(Bytes content, int[] offset)
			{
				token = content.get(offset[0]++);
				flags = content.get(offset[0]++);
				isPublic = getFlag(flags, 1);
				isFinal = getFlag(flags, 16);
				isInterface = getFlag(flags, 64);
				isAbstract = getFlag(flags, 128);
				thisClassRef = new ClassRef(content, offset);
				// The interface count is one byte, while the field and method counts are two bytes
				// each.
				interfaces = new ClassRef[content.get(offset[0]++)];
				fields = new IFieldDescriptorInfo[content.getInt(offset[0], 2)];
				offset[0] += 2;
				methods = new IMethodDescriptorInfo[content.getInt(offset[0], 2)];
				offset[0] += 2;
				for (int i = 0; i < interfaces.length; i++)
				{
					interfaces[i] = new ClassRef(content, offset);
				}
				for (int i = 0; i < fields.length; i++)
				{
					fields[i] = new FieldDescriptorInfo(content, offset);
				}
				for (int i = 0; i < methods.length; i++)
				{
					methods[i] = new MethodDescriptorInfo(content, offset, methodOffsetMap);
				}
			}

		}

		private class TypeDescriptorInfo implements ITypeDescriptorInfo
		{

			private int[] constantPoolTypes;

			private ITypeDescriptor[] typeDesc;

			public int getConstantPoolCount()
			{
				return constantPoolTypes.length;
			}

			public int[] getConstantPoolTypes()
			{
				return constantPoolTypes;
			}

			public ITypeDescriptor[] getTypeDesc()
			{
				return typeDesc;
			}

			public int getTypeDescCount()
			{
				return typeDesc.length;
			}

			/**
			 * A two-byte count of constant pool type values, two bytes each, then packed type
			 * descriptors until the end of the component, with no count of their own.
			 */
			public TypeDescriptorInfo(Bytes content, int[] offset)
			{
				constantPoolTypes = new int[content.getInt(offset[0], 2)];
				offset[0] += 2;
				for (int i = 0; i < constantPoolTypes.length; i++)
				{
					constantPoolTypes[i] = content.getInt(offset[0], 2);
					offset[0] += 2;
				}
				ArrayList tmpTypeDesc = new ArrayList();
				// Each TypeDescriptor consumes at least its count byte, so the loop always
				// progresses and stops at the component end.
				while (offset[0] < content.getLength())
				{
					tmpTypeDesc.add(new TypeDescriptor(content, offset));
				}
				typeDesc = (ITypeDescriptor[]) tmpTypeDesc.toArray(new ITypeDescriptor[tmpTypeDesc.size()]);
			}
		}

	}

	/**
	 * Accepts two tags. Under tag 219 the body starts with a length-prefixed AID and a minor and a
	 * major version, and class and method locations are lowered by 3. Names in every nested entry
	 * are resolved through the strings table, which is read before any class.
	 */
	private class DebugComponent extends Component implements IDebugComponent
	{

		private class ClassDebugInfo implements IClassDebugInfo
		{

			private class FieldDebugInfo implements IFieldDebugInfo
			{

				private int fieldNameIndex;

				private String fieldName;

				private int descriptorIndex;

				private boolean fieldIsPublic;

				private boolean isPrivate;

				private boolean isProtected;

				private boolean isStatic;

				private boolean fieldIsFinal;

				private boolean isToken;

				private int token;

				private boolean isLocation;

				private int fieldLocation;

				private boolean isConstValue;

				private long constValue;

				private int fieldFlags;

				public int getNameIndex()
				{
					return fieldNameIndex;
				}

				public String getName()
				{
					return fieldName;
				}

				public boolean isPublic()
				{
					return fieldIsPublic;
				}

				public boolean isPrivate()
				{
					return isPrivate;
				}

				public boolean isProtected()
				{
					return isProtected;
				}

				public boolean isStatic()
				{
					return isStatic;
				}

				public boolean isFinal()
				{
					return fieldIsFinal;
				}

				public boolean isToken()
				{
					return isToken;
				}

				public int getToken()
				{
					return token;
				}

				public boolean isLocation()
				{
					return isLocation;
				}

				public int getLocation()
				{
					return fieldLocation;
				}

				public boolean isConst()
				{
					return isConstValue;
				}

				public long getConst()
				{
					return constValue;
				}

				public int getFlags()
				{
					return fieldFlags;
				}

				public int getDescriptorIndex()
				{
					return descriptorIndex;
				}

				/**
				 * Every field entry is ten bytes: name index, descriptor index and flags, two
				 * bytes each, then a four-byte part whose meaning depends on the flags. The name
				 * lookup indexes stringsTable directly, so an index past its end throws.
				 */
				public FieldDebugInfo(Bytes content, int[] offset, String[] stringsTable)
				{
					fieldNameIndex = content.getInt(offset[0], 2);
					offset[0] += 2;
					fieldName = stringsTable[fieldNameIndex];
					descriptorIndex = content.getInt(offset[0], 2);
					offset[0] += 2;
					fieldFlags = content.getInt(offset[0], 2);
					fieldIsPublic = getFlag(fieldFlags, 1);
					isPrivate = getFlag(fieldFlags, 2);
					isProtected = getFlag(fieldFlags, 4);
					isStatic = getFlag(fieldFlags, 8);
					fieldIsFinal = getFlag(fieldFlags, 16);
					offset[0] += 2;
					// The branch chosen here decides which of isConstValue, isLocation and isToken
					// is set; exactly one of them is true per field.
					if (isStatic)
					{
						// A static final field whose descriptor string does not start with '['
						// carries a four-byte constant. Every other static field skips two bytes
						// and reads a two-byte location, so both branches use four bytes.
						if (fieldIsFinal && (!fieldIsFinal || stringsTable[descriptorIndex].charAt(0) != '['))
						{
							isConstValue = true;
							constValue = content.getLong(offset[0], 4);
							offset[0] += 4;
						}
						else
						{
							isLocation = true;
							offset[0] += 2;
							fieldLocation = content.getInt(offset[0], 2);
							offset[0] += 2;
						}
					}
					else
					{
						// Instance fields skip three bytes and keep only the last one as the
						// token, again four bytes in all.
						isToken = true;
						offset[0] += 3;
						token = content.get(offset[0]++);
					}
				}

			}

			private class MethodDebugInfo implements IMethodDebugInfo
			{

				private class LineInfo implements ILineInfo
				{

					private int startPc;

					private int endPc;

					private int sourceLine;

					public int getStartPc()
					{
						return startPc;
					}

					public int getEndPc()
					{
						return endPc;
					}

					public int getSourceLine()
					{
						return sourceLine;
					}

					/**
					 * Six bytes: start pc, end pc and source line, two bytes each.
					 */
					private LineInfo(Bytes content, int[] offset)
					{
						startPc = content.getInt(offset[0], 2);
						offset[0] += 2;
						endPc = content.getInt(offset[0], 2);
						offset[0] += 2;
						sourceLine = content.getInt(offset[0], 2);
						offset[0] += 2;
					}
				}

				private class VariableInfo implements IVariableInfo
				{

					private int index;
					private int variableNameIndex;
					private String variableName;
					private int variableDescriptorIndex;
					private int startPc;
					private int length;

					public int getIndex()
					{
						return index;
					}

					public int getNameIndex()
					{
						return variableNameIndex;
					}

					public String getName()
					{
						return variableName;
					}

					public int getDescriptorIndex()
					{
						return variableDescriptorIndex;
					}

					public int getStartPc()
					{
						return startPc;
					}

					public int getLength()
					{
						return length;
					}

					/**
					 * Nine bytes: a one-byte index and four two-byte values. The name is resolved
					 * at once through stringsTable, while the descriptor stays an index.
					 */
					private VariableInfo(Bytes content, int[] offset, String[] stringsTable)
					{
						index = content.get(offset[0]++);
						variableNameIndex = content.getInt(offset[0], 2);
						offset[0] += 2;
						variableName = stringsTable[variableNameIndex];
						variableDescriptorIndex = content.getInt(offset[0], 2);
						offset[0] += 2;
						startPc = content.getInt(offset[0], 2);
						offset[0] += 2;
						length = content.getInt(offset[0], 2);
						offset[0] += 2;
					}
				}

				private int methodNameIndex;

				private String methodName;

				private int descriptorIndex;

				private String descriptorName;

				private boolean methodIsPublic;

				private boolean isPrivate;

				private boolean isProtected;

				private boolean isStatic;

				private boolean methodIsFinal;

				private boolean isNative;

				private boolean methodIsAbstract;

				private int methodLocation;

				private int headerSize;
				private int bodySize;

				private IVariableInfo[] variableTable;
				private ILineInfo[] lineTable;

				private int methodFlags;

				public int getNameIndex()
				{
					return methodNameIndex;
				}

				public String getName()
				{
					return methodName;
				}

				public int getDescriptorIndex()
				{
					return descriptorIndex;
				}

				public String getDescriptor()
				{
					return descriptorName;
				}

				public boolean isPublic()
				{
					return methodIsPublic;
				}

				public boolean isPrivate()
				{
					return isPrivate;
				}

				public boolean isProtected()
				{
					return isProtected;
				}

				public boolean isStatic()
				{
					return isStatic;
				}

				public boolean isFinal()
				{
					return methodIsFinal;
				}

				public boolean isNative()
				{
					return isNative;
				}

				public boolean isAbstract()
				{
					return methodIsAbstract;
				}

				public int getLocation()
				{
					return methodLocation;
				}

				public int getHeaderSize()
				{
					return headerSize;
				}

				public int getBodySize()
				{
					return bodySize;
				}

				public int getVariableCount()
				{
					return variableTable.length;
				}

				public int getLineCount()
				{
					return lineTable.length;
				}

				public IVariableInfo[] getVariableTable()
				{
					return variableTable;
				}

				public ILineInfo[] getLineTable()
				{
					return lineTable;
				}

				public int getFlags()
				{
					return methodFlags;
				}

				/**
				 * Reads the fixed fields and both counts first; the variable entries follow, then
				 * the line entries. Name and descriptor both come from stringsTable.
				 */
				public MethodDebugInfo(Bytes content, int[] offset, String[] stringsTable)
				{
					methodNameIndex = content.getInt(offset[0], 2);
					offset[0] += 2;
					descriptorIndex = content.getInt(offset[0], 2);
					offset[0] += 2;
					methodName = stringsTable[methodNameIndex];
					descriptorName = stringsTable[descriptorIndex];
					methodFlags = content.getInt(offset[0], 2);
					methodIsPublic = getFlag(methodFlags, 1);
					isPrivate = getFlag(methodFlags, 2);
					isProtected = getFlag(methodFlags, 4);
					isStatic = getFlag(methodFlags, 8);
					methodIsFinal = getFlag(methodFlags, 16);
					isNative = getFlag(methodFlags, 256);
					methodIsAbstract = getFlag(methodFlags, 1024);
					offset[0] += 2;
					methodLocation = content.getInt(offset[0], 2);
					offset[0] += 2;
					// getTag is the enclosing component's tag, so the 219 layout shifts every
					// method location by 3.
					if (getTag() == 219) { methodLocation += -3; }
					// Applied after the shift, so an abstract method always reports location 0
					// whatever was stored.
					if (isAbstract()) { methodLocation = 0; }
					headerSize = content.get(offset[0]++);
					bodySize = content.getInt(offset[0], 2);
					offset[0] += 2;
					variableTable = new IVariableInfo[content.getInt(offset[0], 2)];
					offset[0] += 2;
					lineTable = new ILineInfo[content.getInt(offset[0], 2)];
					offset[0] += 2;
					for (int i=0; i<variableTable.length; i++)
					{
						variableTable[i] = new VariableInfo(content, offset, stringsTable);
					}
					for (int i=0; i<lineTable.length; i++)
					{
						lineTable[i] = new LineInfo(content, offset);
					}
				}
			}

			private int nameIndex;

			private String name;

			private boolean isPublic;

			private boolean isFinal;

			private boolean isRemote;

			private boolean isInterface;

			private boolean isAbstract;

			private boolean isShareable;

			private int location;

			private int superclassNameIndex;

			private int sourceFileIndex;

			private int[] interfaceNamesIndexes;

			private IFieldDebugInfo[] fields;

			private IMethodDebugInfo[] methods;

			private int flags;

			public int getNameIndex()
			{
				return nameIndex;
			}

			public String getName()
			{
				return name;
			}

			public boolean isPublic()
			{
				return isPublic;
			}

			public boolean isFinal()
			{
				return isFinal;
			}

			public boolean isRemote()
			{
				return isRemote;
			}

			public boolean isInterface()
			{
				return isInterface;
			}

			public boolean isAbstract()
			{
				return isAbstract;
			}

			public boolean isShareable()
			{
				return isShareable;
			}

			public int getLocation()
			{
				return location;
			}

			public int getSuperclassNameIndex()
			{
				return superclassNameIndex;
			}

			public int getSourceFileIndex()
			{
				return sourceFileIndex;
			}

			public int getInterfaceCount()
			{
				return interfaceNamesIndexes.length;
			}

			public int getFieldCount()
			{
				return fields.length;
			}

			public int getMethodCount()
			{
				return methods.length;
			}

			public int[] getInterfaceNamesIndexes()
			{
				return interfaceNamesIndexes;
			}

			public IFieldDebugInfo[] getFields()
			{
				return fields;
			}

			/**
			 * Linear search that returns the first method whose name and descriptor both match
			 * exactly, or null. The name is compared as stored, with slashes kept.
			 */
			public IMethodDebugInfo getMethod(String methodName, String descriptor)
			{
				for (int i = 0; i < methods.length; i++)
				{
					if ((methods[i].getName().equals(methodName)) && (methods[i].getDescriptor().equals(descriptor)))
					{
						return methods[i];
					}
				}
				return null;
			}

			public IMethodDebugInfo[] getMethods()
			{
				return methods;
			}

			public int getFlags()
			{
				return flags;
			}

			/**
			 * Class flag bits differ from the field and method ones, for example 1024 marks an
			 * abstract class but an abstract method. Interface names are kept only as two-byte
			 * string indexes.
			 */
			public ClassDebugInfo(Bytes content, int[] offset, String[] stringsTable)
			{
				nameIndex = content.getInt(offset[0], 2);
				offset[0] += 2;
				name = stringsTable[nameIndex].replace('/', '.');
				flags = content.getInt(offset[0], 2);
				offset[0] += 2;
				isPublic = getFlag(flags, 1);
				isFinal = getFlag(flags, 16);
				isRemote = getFlag(flags, 32);
				isInterface = getFlag(flags, 512);
				isAbstract = getFlag(flags, 1024);
				isShareable = getFlag(flags, 2048);
				location = content.getInt(offset[0], 2);
				offset[0] += 2;
				// Same 219 shift as for method locations, so class and method locations stay in
				// the same frame.
				if (getTag() == 219) { location += -3; }
				superclassNameIndex = content.getInt(offset[0], 2);
				offset[0] += 2;
				sourceFileIndex = content.getInt(offset[0], 2);
				offset[0] += 2;
				interfaceNamesIndexes = new int[content.get(offset[0]++)];
				fields = new IFieldDebugInfo[content.getInt(offset[0], 2)];
				offset[0] += 2;
				methods = new IMethodDebugInfo[content.getInt(offset[0], 2)];
				offset[0] += 2;
				for (int i = 0; i < interfaceNamesIndexes.length; i++)
				{
					interfaceNamesIndexes[i] = content.getInt(offset[0], 2);
					offset[0] += 2;
				}
				for (int i = 0; i < fields.length; i++)
				{
					fields[i] = new FieldDebugInfo(content, offset, stringsTable);
				}
				for (int i = 0; i < methods.length; i++)
				{
					methods[i] = new MethodDebugInfo(content, offset, stringsTable);
				}
			}

		}

		private String[] StringsTable;

		private int packageNameIndex;

		private IClassDebugInfo[] classes;

		private Aid componentAid;

		public String[] getStringsTable()
		{
			return StringsTable;
		}

		public int getStringCount()
		{
			return StringsTable.length;
		}

		public int getPackageNameIndex()
		{
			return packageNameIndex;
		}

		public String getPackageName()
		{
			return StringsTable[packageNameIndex].replace('/', '.');
		}

		/**
		 * Slashes in the query become dots before comparing against the already converted class
		 * names, so both spellings find the same class; null if none matches.
		 */
		public IClassDebugInfo getClass(String name)
		{
			String canonic = name.replace('/', '.');
			for (int i = 0; i < classes.length; i++)
			{
				if (classes[i].getName().equals(canonic))
				{
					return classes[i];
				}
			}
			return null;
		}

		public int getClassCount()
		{
			return classes.length;
		}

		public IClassDebugInfo[] getClasses()
		{
			return classes;
		}

		public Aid getComponentAid()
		{
			return componentAid;
		}

		/**
		 * The strings table must be fully read before any class entry, because every nested
		 * constructor resolves indexes through it.
		 */
		public DebugComponent(Bytes content, String filename)
		{
			super(content, filename);
			if (tag != 12 && tag != 219)
			{
				throw new InvalidDataException("Inconsistent tag in Debug Component: " + tag);
			}
			int[] offset = { 3 };
			// The AID length byte is read twice, once for getMid and once to move past the AID and
			// its length byte; a length of 5 moves the cursor from 3 to 9.
			if (tag == 219)
			{
				// alternative tag carries component AID and version first
				componentAid = new Aid(content.getMid(offset[0] + 1, content.get(offset[0])));
				offset[0] += content.get(offset[0]) + 1;
				minorVersion = content.get(offset[0]++);
				majorVersion = content.get(offset[0]++);
			}
			// Each string is a two-byte length followed by that many UTF-8 bytes; a decoding
			// failure becomes InvalidDataException.
			StringsTable = new String[content.getInt(offset[0], 2)];
			offset[0] += 2;
			for (int i = 0; i < StringsTable.length; i++)
			{
				int nameLength = content.getInt(offset[0], 2);
				offset[0] += 2;
				Bytes name = content.getMid(offset[0], nameLength);
				try
				{
					StringsTable[i] = name.toString("UTF-8");
				}
				catch(RuntimeException e)
				{
					throw new InvalidDataException(e.getMessage());
				}
				offset[0] += nameLength;
			}
			// After the strings come the package name index and a two-byte class count.
			packageNameIndex = content.getInt(offset[0], 2);
			offset[0] += 2;
			classes = new IClassDebugInfo[content.getInt(offset[0], 2)];
			offset[0] += 2;
			for (int i = 0; i < classes.length; i++)
			{
				classes[i] = new ClassDebugInfo(content, offset, StringsTable);
			}

		}

		/**
		 * Field initializers run before the constructor body, so the body's assignments are kept;
		 * -1 remains only under tag 12, where no version is read.
		 */
		private int minorVersion = -1;

		private int majorVersion = -1;

		public int getMinorVersion()
		{
			return minorVersion;
		}

		public int getMajorVersion()
		{
			return majorVersion;
		}
	}

	private class DirectoryComponent extends Component implements IDirectoryComponent
	{

		private class CustomComponentInfo implements ICustomComponentInfo
		{

			private Aid aid;

			private int customComponentSize;

			private int componentTag;

			public Aid getAid()
			{
				return aid;
			}

			public int getComponentTag()
			{
				return componentTag;
			}

			public int getSize()
			{
				return customComponentSize;
			}

			/**
			 * A tag byte, a two-byte size, a length byte and that many AID bytes.
			 */
			public CustomComponentInfo(Bytes content, int[] offset)
			{
				componentTag = content.get(offset[0]++);
				customComponentSize = content.getInt(offset[0], 2);
				offset[0] += 2;
				int aidLength = content.get(offset[0]++);
				aid = new Aid(content.getMid(offset[0], aidLength));
				offset[0] += aidLength;
			}
		}

		private int appletCount;

		private ICustomComponentInfo[] customComponentInfos;

		private int importCount;

		private int staticFieldArrayInitCount;

		private int staticFieldArrayInitSize;

		private int staticFieldImageSize;

		private int[] componentSizes;

		public int getAppletCount()
		{
			return appletCount;
		}

		public ICustomComponentInfo[] getCustomComponentInfo()
		{
			return customComponentInfos;
		}

		public int getCustomCount()
		{
			return customComponentInfos.length;
		}

		public int getImportCount()
		{
			return importCount;
		}

		public int getStaticFieldArrayInitCount()
		{
			return staticFieldArrayInitCount;
		}

		public int getStaticFieldArrayInitSize()
		{
			return staticFieldArrayInitSize;
		}

		public int getStaticFieldImageSize()
		{
			return staticFieldImageSize;
		}

		public int[] getComponentSizes()
		{
			return componentSizes;
		}

		/**
		 * The number of size entries depends on the header version, so the Header component must
		 * already be registered when this runs.
		 */
		public DirectoryComponent(Bytes content, String filename)
		{
			super(content, filename);
			if (tag != 2)
			{
				throw new InvalidDataException("Inconsistent tag in Directory Component: " + tag);
			}

			int[] offset = { 3 };
			// Format 2.2 and later lists 12 component sizes, while 2.1 and earlier list 11; every
			// field after them shifts accordingly.
			IHeaderComponent header = CapFileParser.this.getHeaderComponent();
			if ((header.getMajorVersion() > 2) || ((header.getMajorVersion() == 2) && (header.getMinorVersion() > 1)))
			{
				componentSizes = new int[12];
			}
			else
			{
				componentSizes = new int[11];
			}
			for (int i = 0; i < componentSizes.length; i++)
			{
				componentSizes[i] = content.getInt(offset[0], 2);
				offset[0] += 2;
			}
			staticFieldImageSize = content.getInt(offset[0], 2);
			offset[0] += 2;
			staticFieldArrayInitCount = content.getInt(offset[0], 2);
			offset[0] += 2;
			staticFieldArrayInitSize = content.getInt(offset[0], 2);
			offset[0] += 2;
			// The import and applet counts are one byte each, followed by a count byte of custom
			// component entries.
			importCount = content.get(offset[0]++);
			appletCount = content.get(offset[0]++);
			customComponentInfos = new ICustomComponentInfo[content.get(offset[0]++)];
			for (int i = 0; i < customComponentInfos.length; i++)
			{
				customComponentInfos[i] = new CustomComponentInfo(content, offset);
			}
		}

	}

	private class ExportComponent extends Component implements IExportComponent
	{

		private class ClassExportInfo implements IClassExportInfo
		{

			private int classOffset;

			private int[] staticFieldOffsets;

			private int[] staticMethodOffsets;

			public int getClassOffset()
			{
				return classOffset;
			}

			public int getStaticFieldCount()
			{
				return staticFieldOffsets.length;
			}

			public int[] getStaticFieldOffsets()
			{
				return staticFieldOffsets;
			}

			public int getStaticMethodCount()
			{
				return staticMethodOffsets.length;
			}

			public int[] getStaticMethodOffsets()
			{
				return staticMethodOffsets;
			}

			/**
			 * A two-byte class offset and two count bytes, then all static field offsets followed
			 * by all static method offsets, two bytes each.
			 */
			public ClassExportInfo(Bytes content, int[] offset)
			{
				classOffset = content.getInt(offset[0], 2);
				offset[0] += 2;
				staticFieldOffsets = new int[content.get(offset[0]++)];
				staticMethodOffsets = new int[content.get(offset[0]++)];
				for (int i = 0; i < staticFieldOffsets.length; i++)
				{
					staticFieldOffsets[i] = content.getInt(offset[0], 2);
					offset[0] += 2;
				}
				for (int i = 0; i < staticMethodOffsets.length; i++)
				{
					staticMethodOffsets[i] = content.getInt(offset[0], 2);
					offset[0] += 2;
				}
			}
		}

		private IClassExportInfo[] classExports;

		public int getClassCount()
		{
			return classExports.length;
		}

		public IClassExportInfo[] getClassExports()
		{
			return classExports;
		}

		/**
		 * A count byte of class export entries, each read in sequence through the shared cursor.
		 */
		public ExportComponent(Bytes content, String filename)
		{
			super(content, filename);
			if (tag != 10)
			{
				throw new InvalidDataException("Inconsistent tag in Export Component: " + tag);
			}

			int[] offset = { 3 };
			classExports = new IClassExportInfo[content.get(offset[0]++)];
			for (int i = 0; i < classExports.length; i++)
			{
				classExports[i] = new ClassExportInfo(content, offset);
			}
		}

	}

	/**
	 * Supplies the version that other readers use to choose their layout, the package AID, and an
	 * optional package name.
	 */
	private class HeaderComponent extends Component implements IHeaderComponent
	{

		private long magic;

		private int majorVersion;

		private int minorVersion;

		private IPackageInfo packageInfo;

		private String packageName = "";

		private int flags;

		private boolean hasApplet;

		private boolean hasExport;

		private boolean usesInt;

		public long getMagic()
		{
			return magic;
		}

		public int getMajorVersion()
		{
			return majorVersion;
		}

		public int getMinorVersion()
		{
			return minorVersion;
		}

		public IPackageInfo getPackageInfo()
		{
			return packageInfo;
		}

		public String getPackageName()
		{
			return packageName;
		}

		public int getFlags()
		{
			return flags;
		}

		public boolean hasApplet()
		{
			return hasApplet;
		}

		public boolean hasExport()
		{
			return hasExport;
		}

		public boolean usesInt()
		{
			return usesInt;
		}

		public HeaderComponent(Bytes content, String filename)
		{
			super(content, filename);
			if (tag != 1)
			{
				throw new InvalidDataException("Inconsistent tag in Header Component: " + tag);
			}
			// Layout: four magic bytes, minor version, major version, flags, package info, then an
			// optional name.
			int[] offset = { 3 };
			magic = content.getLong(offset[0], 4);
			offset[0] += 4;
			// minor version of the converter precedes the major version
			minorVersion = content.get(offset[0]++);
			majorVersion = content.get(offset[0]++);
			flags = content.get(offset[0]++);
			usesInt = getFlag(flags, 1);
			hasExport = getFlag(flags, 2);
			hasApplet = getFlag(flags, 4);
			packageInfo = new PackageInfo(content, offset);
			// The package name is optional and is read only if bytes remain after the package
			// info. Otherwise packageName stays empty, and assignComponentCache uses the name
			// derived from the archive path or the file name.
			if (offset[0] < content.getLength())
			{
				int nameLength = content.get(offset[0]++);
				Bytes name = content.getMid(offset[0], nameLength);
				try
				{
					packageName = name.toString("UTF-8").replace('/', '.');
				}
				catch(RuntimeException e)
				{
					throw new InvalidDataException(e.getMessage());
				}
				offset[0] += nameLength;
			}

		}

	}

	private class ImportComponent extends Component implements IImportComponent
	{

		private IPackageInfo[] packages;

		public int getCount()
		{
			return packages.length;
		}

		public IPackageInfo[] getPackages()
		{
			return packages;
		}

		/**
		 * A count byte followed by that many package entries, read through the shared PackageInfo
		 * reader.
		 */
		public ImportComponent(Bytes content, String filename)
		{
			super(content, filename);
			if (tag != 4)
			{
				throw new InvalidDataException("Inconsistent tag in Import Component: " + tag);
			}
			int[] offset = { 3 };
			packages = new IPackageInfo[content.get(offset[0]++)];
			for (int i = 0; i < packages.length; i++)
			{
				packages[i] = new PackageInfo(content, offset);
			}
		}

	}

	private class MethodComponent extends Component implements IMethodComponent
	{

		private class ExceptionHandlerInfo implements IExceptionHandlerInfo
		{

			private int activeLength;

			private int catchTypeIndex;

			private int handlerOffset;

			private int startOffset;

			private boolean stopBit;

			public int getActiveLength()
			{
				return activeLength;
			}

			public int getCatchTypeIndex()
			{
				return catchTypeIndex;
			}

			public int getHandlerOffset()
			{
				return handlerOffset;
			}

			public int getStartOffset()
			{
				return startOffset;
			}

			public boolean hasStopBit()
			{
				return stopBit;
			}

			/**
			 * Eight bytes: start offset, a word that combines stop bit and active length, handler
			 * offset and catch type index.
			 */
			public ExceptionHandlerInfo(Bytes content, int[] offset)
			{
				startOffset = content.getInt(offset[0], 2);
				offset[0] += 2;
				// The top bit is the stop bit and the low 15 bits are the active length, so 0x8010
				// gives stop bit set and length 16.
				stopBit = getFlag(content.getInt(offset[0], 2), 32768);
				activeLength = content.getInt(offset[0], 2) & 0x7FFF;
				offset[0] += 2;
				handlerOffset = content.getInt(offset[0], 2);
				offset[0] += 2;
				catchTypeIndex = content.getInt(offset[0], 2);
				offset[0] += 2;
			}

		}

		private class MethodInfo implements IMethodInfo
		{

			private Bytes bytecodes;

			private int maxLocals;

			private int maxStack;

			private boolean isAbstract;

			private int nargs;

			private int methodOffset;

			private int byteCodeOffset;

			private int flags;

			public Bytes getBytecodes()
			{
				return bytecodes;
			}

			public boolean isAbstract()
			{
				return isAbstract;
			}

			public int getMaxLocals()
			{
				return maxLocals;
			}

			public int getMaxStack()
			{
				return maxStack;
			}

			public int getNargs()
			{
				return nargs;
			}

			public int getMethodOffset()
			{
				return methodOffset;
			}

			public int getByteCodeOffset()
			{
				return byteCodeOffset;
			}

			public int getFlags()
			{
				return flags;
			}

			/**
			 * The bytecode length is not stored in this component. It is taken from the descriptor
			 * entry registered under this method's body-relative offset, so the Descriptor
			 * component must be parsed first and must hold an entry for every method.
			 */
			public MethodInfo(Bytes content, int[] offset)
			{
				IDescriptorComponent.IMethodDescriptorInfo mdi = (IDescriptorComponent.IMethodDescriptorInfo) ((DescriptorComponent) CapFileParser.this.getDescriptorComponent()).getMethodOffsetMap().get(new Integer(offset[0] - 3));
				int byteCount = mdi.getBytecodeCount();
				methodOffset = offset[0] - 3;
				// flags
				flags = getHighNibble(content.get(offset[0]));
				isAbstract = getFlag(flags, 4);
				// Bit 8 of the high nibble marks the four-byte extended header: the flags byte,
				// then full bytes for max stack, nargs and max locals.
				if (getFlag(flags, 8))
				{
					// extended header: skip flags byte
					offset[0]++;
					maxStack = content.get(offset[0]++);
					nargs = content.get(offset[0]++);
					maxLocals = content.get(offset[0]++);
				}
				else
				{
					// The compact header is two bytes: the first packs flags and max stack, the
					// second packs nargs and max locals. Bytes 0x02 0x31 give max stack 2, nargs 3
					// and max locals 1.
					maxStack = getLowNibble(content.get(offset[0]++));
					nargs = getHighNibble(content.get(offset[0]));
					maxLocals = getLowNibble(content.get(offset[0]++));
				}
				// Body-relative like methodOffset, but pointing past the header to the first
				// bytecode.
				byteCodeOffset = offset[0] - 3;
				bytecodes = content.getMid(offset[0], byteCount);
				offset[0] += byteCount;
			}

		}

		private IExceptionHandlerInfo[] exceptionHandlers;

		private IMethodInfo[] methods;

		private Map methodOffsetMap = new HashMap();

		public IExceptionHandlerInfo[] getExceptionHandlers()
		{
			return exceptionHandlers;
		}

		public int getHandlerCount()
		{
			return exceptionHandlers.length;
		}

		public IMethodInfo[] getMethods()
		{
			return methods;
		}

		public IMethodInfo getMethod(int offset)
		{
			return (IMethodInfo) methodOffsetMap.get(new Integer(offset));
		}

		public int getMethodCount()
		{
			return methods.length;
		}

		public MethodComponent(Bytes content, String filename)
		{
			super(content, filename);
			if (tag != 7)
			{
				throw new InvalidDataException("Inconsistent tag in Method Component: " + tag);
			}

			int[] offset = { 3 };
			exceptionHandlers = new IExceptionHandlerInfo[content.get(offset[0]++)];
			for (int i = 0; i < exceptionHandlers.length; i++)
			{
				exceptionHandlers[i] = new ExceptionHandlerInfo(content, offset);
			}
			List methodsTemp = new ArrayList();
			// Methods run to the end of the component with no count; each is registered by its
			// offset so getMethod can find it.
			while (offset[0] < content.getLength())
			{
				MethodInfo mi = new MethodInfo(content, offset);
				methodsTemp.add(mi);
				methodOffsetMap.put(new Integer(mi.getMethodOffset()), mi);
			}
			methods = (MethodInfo[]) methodsTemp.toArray(new MethodInfo[methodsTemp.size()]);
		}

	}

	private static class PackageInfo implements IPackageInfo
	{

		private Aid aid;

		private int majorVersion;

		private int minorVersion;

		public Aid getAid()
		{
			return aid;
		}

		public int getMajorVersion()
		{
			return majorVersion;
		}

		public int getMinorVersion()
		{
			return minorVersion;
		}

		/**
		 * Minor version precedes major, then a length-prefixed AID. Header and Import both use
		 * this reader.
		 */
		public PackageInfo(Bytes content, int[] offset)
		{
			minorVersion = content.get(offset[0]++);
			majorVersion = content.get(offset[0]++);
			int length = content.get(offset[0]++);
			aid = new Aid(content.getMid(offset[0], length));
			offset[0] += length;
		}
	}

	private class ReflocationComponent extends Component implements IReflocationComponent
	{

		private int[] offsetsToByte2Indices;

		private int[] offsetsToByteIndices;

		public int getByte2IndexCount()
		{
			return offsetsToByte2Indices.length;
		}

		public int getByteIndexCount()
		{
			return offsetsToByteIndices.length;
		}

		public int[] getOffsetsToByte2Indices()
		{
			return offsetsToByte2Indices;
		}

		public int[] getOffsetsToByteIndices()
		{
			return offsetsToByteIndices;
		}

		public ReflocationComponent(Bytes content, String filename)
		{
			super(content, filename);
			if (tag != 9)
			{
				throw new InvalidDataException("Inconsistent tag in Reflocation Component: " + tag);
			}
			// A plain int cursor is used because no nested reader shares it. Two lists follow,
			// each a two-byte count with one byte per entry.
			int offset = 3;
			offsetsToByteIndices = new int[content.getInt(offset, 2)];
			offset += 2;
			for (int i = 0; i < offsetsToByteIndices.length; i++)
			{
				offsetsToByteIndices[i] = content.get(offset++);
			}
			offsetsToByte2Indices = new int[content.getInt(offset, 2)];
			offset += 2;
			for (int i = 0; i < offsetsToByte2Indices.length; i++)
			{
				offsetsToByte2Indices[i] = content.get(offset++);
			}
		}

	}

	private class StaticFieldComponent extends Component implements IStaticFieldComponent
	{

		private class ArrayInitInfo implements IArrayInitInfo
		{

			private int type;

			private int[] values;

			public int getCount()
			{
				return values.length;
			}

			public int getType()
			{
				return type;
			}

			public int[] getValues()
			{
				return values;
			}

			/**
			 * The stored two-byte value counts bytes, not elements, and is divided by the element
			 * size for the type.
			 */
			public ArrayInitInfo(Bytes content, int[] offset)
			{
				type = content.get(offset[0]++);
				int[] typeLengths = { 1, 1, 2, 4 };
				// Types 2 and 3 take one byte, type 4 two and type 5 four; type 4 with 6 bytes
				// gives three values. A type outside 2 to 5 indexes outside typeLengths and
				// throws, which parseStandardComponent reports as an invocation exception.
				values = new int[content.getInt(offset[0], 2) / typeLengths[type - 2]];
				offset[0] += 2;
				for (int i = 0; i < values.length; i++)
				{
					values[i] = content.getInt(offset[0], typeLengths[type - 2]);
					offset[0] += typeLengths[type - 2];
				}
			}
		}

		private IArrayInitInfo[] arrayInit;

		private int defaultValueCount;

		private int imageSize;

		private int[] nonDefaultValues;

		private int referenceCount;

		public IArrayInitInfo[] getArrayInit()
		{
			return arrayInit;
		}

		public int getArrayInitCount()
		{
			return arrayInit.length;
		}

		public int getDefaultValueCount()
		{
			return defaultValueCount;
		}

		public int getImageSize()
		{
			return imageSize;
		}

		public int getNonDefaultValueCount()
		{
			return nonDefaultValues.length;
		}

		public int[] getNonDefaultValues()
		{
			return nonDefaultValues;
		}

		public int getReferenceCount()
		{
			return referenceCount;
		}

		public StaticFieldComponent(Bytes content, String filename)
		{
			super(content, filename);
			if (tag != 8)
			{
				throw new InvalidDataException("Inconsistent tag in Static Field Component: " + tag);
			}

			// Layout: image size, reference count, array init count and entries, default value
			// count, then the non-default value bytes.
			int[] offset = { 3 };
			imageSize = content.getInt(offset[0], 2);
			offset[0] += 2;
			referenceCount = content.getInt(offset[0], 2);
			offset[0] += 2;
			arrayInit = new IArrayInitInfo[content.getInt(offset[0], 2)];
			offset[0] += 2;
			for (int i = 0; i < arrayInit.length; i++)
			{
				arrayInit[i] = new ArrayInitInfo(content, offset);
			}
			defaultValueCount = content.getInt(offset[0], 2);
			offset[0] += 2;
			nonDefaultValues = new int[content.getInt(offset[0], 2)];
			offset[0] += 2;
			for (int i = 0; i < nonDefaultValues.length; i++)
			{
				// Non-default values are kept one byte per entry, without grouping by field.
				nonDefaultValues[i] = content.get(offset[0]++);
			}
		}

	}

	private static class StaticRef implements IStaticRef
	{

		private int classToken;

		private boolean isInternal;

		private int offset;

		private int packageToken;

		private int token;

		public int getClassToken()
		{
			return classToken;
		}

		public int getOffset()
		{
			return offset;
		}

		public int getPackageToken()
		{
			return packageToken;
		}

		public int getToken()
		{
			return token;
		}

		public boolean isInternal()
		{
			return isInternal;
		}

		/**
		 * Three bytes either way. A clear top bit in the first byte means that byte is skipped and
		 * the next two form an internal offset, with all tokens -1.
		 */
		public StaticRef(Bytes content, int[] offset)
		{
			// A set top bit means package token in the low 7 bits, then class token and member
			// token, with offset -1.
			if ((content.get(offset[0]) & 0x80) == 0)
			{
				isInternal = true;
				offset[0]++;
				this.offset = content.getInt(offset[0], 2);
				offset[0] += 2;
				packageToken = -1;
				classToken = -1;
				token = -1;
			}
			else
			{
				isInternal = false;
				packageToken = content.get(offset[0]++) & 0x7f;
				classToken = content.get(offset[0]++);
				token = content.get(offset[0]++);
				this.offset = -1;
			}
		}
	}

	private static class TypeDescriptor implements ITypeDescriptor
	{

		private int nibbleCount;

		private ITypeDescriptor.IDescriptorType[] type;

		public int getTypeCount()
		{
			return type.length;
		}

		public ITypeDescriptor.IDescriptorType[] getTypes()
		{
			return type;
		}

		/**
		 * Nibbles are packed two per byte, high first: even indexes read the high nibble without
		 * advancing, odd ones read the low nibble and advance.
		 */
		public TypeDescriptor(Bytes content, int[] offset)
		{
			nibbleCount = content.get(offset[0]++);
			int[] nibbles = new int[nibbleCount];
			for (int i = 0; i < nibbleCount; i++)
			{
				if (i % 2 == 0)
				{
					nibbles[i] = Component.getHighNibble(content.get(offset[0]));
				}
				else
				{
					nibbles[i] = Component.getLowNibble(content.get(offset[0]++));
				}
			}
			// With an odd count such as 3, the last nibble was read from a byte that was not
			// passed, so the cursor skips that byte; 2 bytes are used for 3 nibbles.
			if (nibbleCount % 2 == 1)
			{
				offset[0]++;
			}

			ArrayList tmpType = new ArrayList();
			int[] i = { 0 };
			// The loop index is held in an array so DescriptorType can consume the extra nibbles
			// of a class reference and leave the loop on the right nibble.
			for (i[0] = 0; i[0] < nibbleCount; i[0]++)
			{
				int typeDescriptorNibble = nibbles[i[0]];
				switch (typeDescriptorNibble)
				{
				// PrimitiveType
					case 1: // Void
					{
						tmpType.add(DescriptorType.voidType);
						break;
					}
					case 2: // Boolean
					{
						tmpType.add(DescriptorType.booleanType);
						break;
					}
					case 3: // Byte
					{
						tmpType.add(DescriptorType.byteType);
						break;
					}
					case 4: // Short
					{
						tmpType.add(DescriptorType.shortType);
						break;
					}
					case 5: // Int
					{
						tmpType.add(DescriptorType.intType);
						break;
					}
					case 6: // ClassRef
					{
						// Types 6 and 14 are followed by four nibbles of class reference, so such
						// a type uses five nibbles: 6,8,1,0,3 gives type 6, package 1 and class 3.
						tmpType.add(new DescriptorType(nibbles, i));
						break;
					}
					case 10: // boolean array reference
					{
						tmpType.add(DescriptorType.arrayBooleanType);
						break;
					}
					case 11: // byte array reference
					{
						tmpType.add(DescriptorType.arrayByteType);
						break;
					}
					case 12: // short array reference
					{
						tmpType.add(DescriptorType.arrayShortType);
						break;
					}
					case 13: // int array reference
					{
						tmpType.add(DescriptorType.arrayIntType);
						break;
					}
					case 14: // other array reference
					{
						tmpType.add(new DescriptorType(nibbles, i));
						break;
					}
					default:
					{
						throw new InvalidDataException("unsupported type descriptor nibble: " + Integer.toString(typeDescriptorNibble));
					}
				}
			}
			type = (ITypeDescriptor.IDescriptorType[]) tmpType.toArray(new ITypeDescriptor.IDescriptorType[tmpType.size()]);
		}

	}

	/**
	 * Element and attribute names shared by saveXml and the Element constructor.
	 */
	public interface Xml
	{

		/**
		 * local name of top XML-element
		 */
		public static final XmlElementName ElementName = new XmlElementName("CapFile");

		/**
		 * specific name value of this class
		 */
		public static final String SpecificNameValue = "CapFileParser";

		/**
		 * name of child XML-element containing original binary content base64-encoded
		 */
		public static final String ContentElementName = "Content";

		/**
		 * name of child XML-element containing hash of original binary content
		 */
		public static final String CapFileHashElementName = "CapFileHash";

		/**
		 * name of attribute to hold uri
		 */
		public static final String UriAttributeName = "Uri";

		/**
		 * name of attribute to hold descriptive name
		 */
		public static final String NameAttributeName = "Name";

		/**
		 * name of ContentUpdate attribute in the XML element
		 */
		public static final String ContentUpdateAttributeName = "ContentUpdate";

	}

	private static class ConstantClassRef extends ConstantRef implements IConstantPoolComponent.IConstantClassRef
	{

		private IClassRef classRef;

		public IClassRef getClassRef()
		{
			return classRef;
		}

		/**
		 * Tag and two-byte class reference, then one more byte is skipped so the entry is four
		 * bytes like every other constant pool entry.
		 */
		public ConstantClassRef(Bytes content, int[] offset)
		{
			super(content, offset);
			classRef = new ClassRef(content, offset);
			// The skipped byte is not stored.
			offset[0]++;
		}
	}

	/**
	 * Uses the class reference plus token layout of ConstantMethodRef unchanged; only the
	 * interface it exposes differs.
	 */
	private static class ConstantInstanceFieldRef extends ConstantMethodRef implements IConstantPoolComponent.IConstantInstanceFieldRef
	{

		public ConstantInstanceFieldRef(Bytes content, int[] offset)
		{
			super(content, offset);
		}

	}

	private static class ConstantMethodRef extends ConstantRef implements IConstantPoolComponent.IConstantFieldOrMethodRef
	{

		private IClassRef classRef;

		private int token;

		public IClassRef getClassRef()
		{
			return classRef;
		}

		public int getToken()
		{
			return token;
		}

		/**
		 * Tag, two-byte class reference and one-byte token, four bytes in all.
		 */
		public ConstantMethodRef(Bytes content, int[] offset)
		{
			super(content, offset);
			classRef = new ClassRef(content, offset);
			token = content.get(offset[0]++);
		}

	}

	private static class ConstantRef implements IConstantPoolComponent.IConstantRef
	{

		private int tag;

		public int getTag()
		{
			return tag;
		}

		public ConstantRef(Bytes content, int[] offset)
		{
			tag = content.get(offset[0]++);
		}

	}

	private static class ConstantStaticFieldRef extends ConstantStaticRef implements IConstantPoolComponent.IConstantStaticFieldRef
	{

		public ConstantStaticFieldRef(Bytes content, int[] offset)
		{
			super(content, offset);
		}

	}

	private static class ConstantStaticMethodRef extends ConstantStaticRef implements IConstantPoolComponent.IConstantStaticMethodRef
	{

		public ConstantStaticMethodRef(Bytes content, int[] offset)
		{
			super(content, offset);
		}

	}

	private static class ConstantStaticRef extends ConstantRef implements IConstantPoolComponent.IConstantStaticRef
	{

		private IStaticRef staticRef;

		public IStaticRef getStaticRef()
		{
			return staticRef;
		}

		/**
		 * Tag followed by a three-byte StaticRef, again four bytes.
		 */
		public ConstantStaticRef(Bytes content, int[] offset)
		{
			super(content, offset);
			staticRef = new StaticRef(content, offset);
		}

	}

	private static class ConstantSuperMethodRef extends ConstantMethodRef implements IConstantPoolComponent.IConstantSuperMethodRef
	{

		public ConstantSuperMethodRef(Bytes content, int[] offset)
		{
			super(content, offset);
		}

	}

	private static class ConstantVirtualMethodRef extends ConstantMethodRef implements IConstantPoolComponent.IConstantVirtualMethodRef
	{

		public ConstantVirtualMethodRef(Bytes content, int[] offset)
		{
			super(content, offset);
		}

	}

	/**
	 * Shared instances for types without a class reference, whose classRef is null. TypeDescriptor
	 * reuses them rather than creating new ones.
	 */
	private static class DescriptorType implements ITypeDescriptor.IDescriptorType
	{

		private static final ITypeDescriptor.IDescriptorType arrayBooleanType = new DescriptorType(10);

		private static final ITypeDescriptor.IDescriptorType arrayByteType = new DescriptorType(11);

		private static final ITypeDescriptor.IDescriptorType arrayIntType = new DescriptorType(13);

		private static final ITypeDescriptor.IDescriptorType arrayShortType = new DescriptorType(12);

		private static final ITypeDescriptor.IDescriptorType booleanType = new DescriptorType(2);

		private static final ITypeDescriptor.IDescriptorType byteType = new DescriptorType(3);

		private static final ITypeDescriptor.IDescriptorType intType = new DescriptorType(5);

		private static final ITypeDescriptor.IDescriptorType shortType = new DescriptorType(4);

		private static final ITypeDescriptor.IDescriptorType voidType = new DescriptorType(1);

		private IClassRef classRef;

		private int typeValue;

		public IClassRef getClassRef()
		{
			return classRef;
		}

		public int getTypeValue()
		{
			return typeValue;
		}

		public DescriptorType(int value)
		{
			this.typeValue = value;
			this.classRef = null;
		}

		/**
		 * Consumes the type nibble, then the four nibbles that ClassRef reads.
		 */
		public DescriptorType(int[] nibbles, int[] index)
		{
			this.typeValue = nibbles[index[0]++];
			classRef = new ClassRef(nibbles, index);
		}

	}

	/**
	 * The constructors of non-static inner classes take the enclosing CapFileParser as a hidden
	 * first parameter, hence its place first here and this passed first to newInstance.
	 */
	private static final Class[] ComponentConstructorParameters = { CapFileParser.class, Bytes.class, String.class };

	/**
	 * Maps each standard component id to the class that parseStandardComponent builds for it.
	 */
	private static final Map _componentImplementation = new HashMap();

	static
	{
		_componentImplementation.put(ICapFile.ComponentId.Header, HeaderComponent.class);
		_componentImplementation.put(ICapFile.ComponentId.Directory, DirectoryComponent.class);
		_componentImplementation.put(ICapFile.ComponentId.Import, ImportComponent.class);
		_componentImplementation.put(ICapFile.ComponentId.Applet, AppletComponent.class);
		_componentImplementation.put(ICapFile.ComponentId.Class, ClassComponent.class);
		_componentImplementation.put(ICapFile.ComponentId.Method, MethodComponent.class);
		_componentImplementation.put(ICapFile.ComponentId.StaticField, StaticFieldComponent.class);
		_componentImplementation.put(ICapFile.ComponentId.Export, ExportComponent.class);
		_componentImplementation.put(ICapFile.ComponentId.ConstantPool, ConstantPoolComponent.class);
		_componentImplementation.put(ICapFile.ComponentId.Reflocation, ReflocationComponent.class);
		_componentImplementation.put(ICapFile.ComponentId.Descriptor, DescriptorComponent.class);
		_componentImplementation.put(ICapFile.ComponentId.Debug, DebugComponent.class);
	}

	/**
	 * Raw archive bytes of the last parse. isStale and reload compare the file against it, and
	 * saveXml writes it out base64 encoded.
	 */
	private Bytes _binaryCache = new Bytes();

	/**
	 * standard components (excepting unknown custom components)
	 */
	private Map _standardComponents = new HashMap();

	/**
	 * custom components (excepting standard components)
	 */
	private Map _customComponents = new HashMap();

	/**
	 * A TreeMap keyed by ComponentId, so iteration follows the ids' natural order; this order sets
	 * the sequence of components in getLoadData. It holds all twelve standard ids from
	 * construction on.
	 */
	private TreeMap _componentSettings = new TreeMap();

	/**
	 * Stays null unless set or read from XML, in which case saveXml writes no attribute.
	 */
	private ICapFile.CapContentUpdateMode _contentUpdateMode;

	/**
	 * buffered version used for latest stale comparison
	 */
	private Bytes _staleStamp = new Bytes();

	/**
	 * Empty when built from bytes; it is then used only as the fallback source of the package
	 * name.
	 */
	private String _filename = "";

	private String _name = "";

	private Aid _packageAid = new Aid();

	/**
	 * Hash over all default standard components, made read-only after each parse and returned by
	 * getCapFileHash(null).
	 */
	private Bytes _hash;

	/**
	 * @return aids of contained applets, never null
	 */
	public Aid[] getAppletAids()
	{
		// Returns an empty array rather than null when no applet component was parsed; the order
		// follows the applet component.
		if (getAppletComponent() == null) return new Aid[0];
		Aid[] aids = new Aid[getAppletComponent().getApplets().length];
		for (int i = 0; i < aids.length; i++)
			aids[i] = getAppletComponent().getApplets()[i].getAid();
		return aids;
	}

	/**
	 * @return applet component or null if not available
	 */
	public IAppletComponent getAppletComponent()
	{
		return (IAppletComponent) getComponent(ICapFile.ComponentId.Applet);
	}

	/**
	 * @param ids zero or more components, in arbitrary order, may be null
	 * @return hash of given components or hash of all standard components if ids are null, multiple
	 *         occurrences of a component id are ignored, never null
	 */
	public Bytes getCapFileHash(ICapFile.ComponentId[] ids)
	{
		// Only the default set uses the cached value; explicit ids are always hashed anew.
		if (ids == null && _hash != null) return _hash;
		Set components = new TreeSet(); // natural (standard) ascending order to ensure a canonical output
		if (ids != null)
			Util.append(components, ids);
		else // use all standard component ids
		{
			// Descriptor and Debug are not in the default set, so changes to them leave the
			// default hash unchanged.
			components.add(ICapFile.ComponentId.Header);
			components.add(ICapFile.ComponentId.Directory);
			components.add(ICapFile.ComponentId.Applet);
			components.add(ICapFile.ComponentId.Import);
			components.add(ICapFile.ComponentId.ConstantPool);
			components.add(ICapFile.ComponentId.Class);
			components.add(ICapFile.ComponentId.Method);
			components.add(ICapFile.ComponentId.StaticField);
			components.add(ICapFile.ComponentId.Reflocation);
			components.add(ICapFile.ComponentId.Export);
		}
		// Capacity is computed up front from the same set. Each present component's full content,
		// including its three header bytes, is then appended in ascending id order, and missing
		// ids add nothing.
		Bytes data = new Bytes(0, getHashDataSize(components));
		for (Iterator iter = components.iterator(); iter.hasNext();)
		{
			ICapFile.ComponentId id = (ICapFile.ComponentId) iter.next();
			if (_standardComponents.containsKey(id.getName())) // ignore components not parsed
				data.append(((Component) _standardComponents.get(id.getName())).getContent());
		}
		// The hash goes through the shared Cryptography instance by algorithm name.
		return Cryptography.getInstance().hash("SHA1", data);
	}

	/**
	 * @return class component or null if not available
	 */
	public IClassComponent getClassComponent()
	{
		return (IClassComponent) getComponent(ICapFile.ComponentId.Class);
	}

	/**
	 * @param id id of component to get
	 * @return component or null if not available
	 */
	public IComponent getComponent(ICapFile.ComponentId id)
	{
		return (IComponent) _standardComponents.get(id.getName());
	}

	/**
	 * @return constant pool component or null if not available
	 */
	public IConstantPoolComponent getConstantPoolComponent()
	{
		return (IConstantPoolComponent) getComponent(ICapFile.ComponentId.ConstantPool);
	}

	/**
	 * @see ICapFile#getContentUpdateMode()
	 */
	public ICapFile.CapContentUpdateMode getContentUpdateMode()
	{
		return _contentUpdateMode;
	}

	/**
	 * @return never null but custom components may be not available at all
	 */
	public IComponent[] getCustomComponents()
	{
		Collection customs = _customComponents.values();
		// Built from the HashMap values, so the order is not tied to the archive order.
		return (IComponent[]) customs.toArray(new IComponent[customs.size()]);
	}

	/**
	 * @param entryName zip entry name
	 * @return component name at index 0, package name derived from the header path at index 1 (or null)
	 */
	private String[] entryToComponentName(String entryName) {
		// Compares the lowercased file part of the entry with each known id name. On a match, only
		// the header also yields a package name taken from its path.
		String[] names = new String[2];
		String normalizedEntryName = Util.getFileName(entryName).toLowerCase();
		for (Iterator iter = _componentSettings.keySet().iterator(); iter.hasNext();) {
			ICapFile.ComponentId id = (ICapFile.ComponentId) iter.next();
			if (normalizedEntryName.equals(id.getName())) {
				names[0] = id.getName();
				if (id == ICapFile.ComponentId.Header) {
					// The prefix is the entry name minus as many trailing characters as the header
					// name has. 'a/b/javacard/' becomes 'a.b', 'a/b/' also becomes 'a.b', and a
					// header at the archive root gives an empty string. Backslashes count as
					// separators and the result is lowercased.
					int pNameLength = entryName.length() - ICapFile.ComponentId.Header.getName().length();
					String pName = entryName.substring(0, pNameLength).replace('\\', '/').toLowerCase();
					if (pName.endsWith("/javacard/"))
						pName = pName.substring(0, pName.length() - 10);
					else if (pName.endsWith("/"))
						pName = pName.substring(0, pName.length() - 1);
					names[1] = pName.replace('/', '.');
				}
				return names;
			}
		}
		// Unknown .cap entries keep only their lowercased file name, so equal names in different
		// folders share one key and the later one wins. Other entries keep the full path as given.
		if (normalizedEntryName.endsWith(".cap")) {
			names[0] = normalizedEntryName;
		} else {
			names[0] = entryName;
		}
		return names;
	}

	/**
	 * @return debug component or null if not available
	 */
	public IDebugComponent getDebugComponent()
	{
		return (IDebugComponent) getComponent(ICapFile.ComponentId.Debug);
	}

	/**
	 * @return descriptor component or null if not available
	 */
	public IDescriptorComponent getDescriptorComponent()
	{
		return (IDescriptorComponent) getComponent(ICapFile.ComponentId.Descriptor);
	}

	/**
	 * @return directory component or null if not available
	 */
	public IDirectoryComponent getDirectoryComponent()
	{
		return (IDirectoryComponent) getComponent(ICapFile.ComponentId.Directory);
	}

	/**
	 * @return export component or null if not available
	 */
	public IExportComponent getExportComponent()
	{
		return (IExportComponent) getComponent(ICapFile.ComponentId.Export);
	}

	/**
	 * @see ICapFile#getFileName()
	 */
	public String getFileName()
	{
		return _filename;
	}

	/**
	 * @param components to perform hash on, without duplicates and in ascending order
	 * @return sum of components sizes
	 */
	private int getHashDataSize(Set components)
	{
		// Sums in a long so that the check below can catch totals above Integer.MAX_VALUE before
		// the cast.
		long size = 0;
		for (Iterator iter = components.iterator(); iter.hasNext();)
		{
			ICapFile.ComponentId id = (ICapFile.ComponentId) iter.next();
			// ignore components not parsed
			if (_standardComponents.containsKey(id.getName()))
				size += ((Component) _standardComponents.get(id.getName())).getContent().getLength();
		}
		if (size > Integer.MAX_VALUE) throw new InvalidDataException("cap file data out of supported bounds");
		return (int) size;
	}

	/**
	 * @return header component or null if not available
	 */
	public IHeaderComponent getHeaderComponent()
	{
		return (IHeaderComponent) getComponent(ICapFile.ComponentId.Header);
	}

	/**
	 * @return import component or null if not available
	 */
	public IImportComponent getImportComponent()
	{
		return (IImportComponent) getComponent(ICapFile.ComponentId.Import);
	}

	/**
	 * @return load file data block (tag C4) built from all components selected for loading
	 */
	public Tlv getLoadData()
	{
		// Walks the settings in id order and appends the full content of each present component
		// whose load option is set. A missing id that is mandatory for load throws, even though
		// getLoadDataSize would already have thrown.
		Bytes loadDataValue = new Bytes(0, getLoadDataSize());
		for (Iterator iter = _componentSettings.keySet().iterator(); iter.hasNext();)
		{
			ICapFile.ComponentId id = (ICapFile.ComponentId) iter.next();
			if (_standardComponents.containsKey(id.getName()))
			{
				if (((ComponentSettings) _componentSettings.get(id)).getLoadOption())
					loadDataValue.append(((Component) _standardComponents.get(id.getName())).getContent());
			}
			else
			{
				if (id.isMandatoryForLoad()) throw new InvalidDataException("Mandatory component '" + id.getName() + "' missing");
			}
		}
		// The value is wrapped under tag C4.
		Tlv loadData = Tlv.create("C4", loadDataValue);
		return loadData;
	}

	private int getLoadDataSize()
	{
		// Applies the same mandatory check as getLoadData, so a missing component fails before any
		// buffer is allocated.
		long size = 0;
		for (Iterator iter = _componentSettings.keySet().iterator(); iter.hasNext();)
		{
			ICapFile.ComponentId id = (ICapFile.ComponentId) iter.next();
			if (_standardComponents.containsKey(id.getName()))
			{
				// count only components selected for loading
				if (((ComponentSettings) _componentSettings.get(id)).getLoadOption())
					size += ((Component) _standardComponents.get(id.getName())).getContent().getLength();
			}
			else
			{
				if (id.isMandatoryForLoad()) throw new InvalidDataException("Mandatory component '" + id.getName() + "' missing");
			}
		}
		if (size > Integer.MAX_VALUE) throw new InvalidDataException("load data out of supported bounds");
		// Reserves one byte for the tag and room for the length field on top of the value size;
		// the second bound check covers this addition.
		size += 1 + Tlv.getLengthSize((int) size);
		if (size > Integer.MAX_VALUE) throw new InvalidDataException("load data out of supported bounds");
		return (int) size;
	}

	/**
	 * @see ICapFile#getLoadOption(ICapFile.ComponentId)
	 */
	public boolean getLoadOption(ICapFile.ComponentId id)
	{
		return ((ComponentSettings) _componentSettings.get(id)).getLoadOption();
	}

	/**
	 * @return method component or null if not available
	 */
	public IMethodComponent getMethodComponent()
	{
		return (IMethodComponent) getComponent(ICapFile.ComponentId.Method);
	}

	/**
	 * @return package aid, never null
	 */
	public Aid getPackageAid()
	{
		return _packageAid;
	}

	/**
	 * @return package name of the package aid
	 */
	public String getPackageName()
	{
		return _packageAid.getName();
	}

	/**
	 * @return reflocation component or null if not available
	 */
	public IReflocationComponent getReflocationComponent()
	{
		return (IReflocationComponent) getComponent(ICapFile.ComponentId.Reflocation);
	}

	/**
	 * @return static field component or null if not available
	 */
	public IStaticFieldComponent getStaticFieldComponent()
	{
		return (IStaticFieldComponent) getComponent(ICapFile.ComponentId.StaticField);
	}

	/**
	 * @see ICapFile#hasComponent(ICapFile.ComponentId)
	 */
	public boolean hasComponent(ICapFile.ComponentId id)
	{
		// True only for parsed standard components; custom components are not covered.
		return getComponent(id) != null;
	}

	/**
	 * Compares the file system content with the cached binary content.
	 *
	 * @param stamp if true, a detected change is reported only once
	 * @return true if the file content differs, false otherwise or on error
	 */
	public boolean isStale(boolean stamp)
	{
		try
		{
			// The file is read again in full, with the same size cap as the initial read.
			Bytes fileSystemContent = Util.readFile(CapFilePathBuilder.createFullPath(_filename), 1, MaxCapFileSize);

			// With stamp, a change is reported once. New content X returns true and is remembered,
			// a later call still seeing X returns false, and a return to the cached content clears
			// the memory, so X is reported again afterwards.
			if(stamp)
			{
				if (fileSystemContent.equals(_binaryCache)) // no changes compared to cached content
				{
					_staleStamp = null;
					return false;
				}
				if (fileSystemContent.equals(_staleStamp)) // change already reported
					return false;
				_staleStamp = fileSystemContent; // remember reported change
				return true;
			}
			else
			{
				// Without stamp, every difference returns true, and the stamp memory is cleared.
				_staleStamp = null;
				return !fileSystemContent.equals(_binaryCache);
			}
		}
		catch (Exception e)
		{
			// Any read error, such as a missing file, counts as not stale.
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void loadXml(Element element) throws XmlLoadException
	{
		// property assignment is done in constructor
		throw new XmlLoadException("assignment from XML not supported for unmodifiable class", null);
	}

	/**
	 * parse local cap file
	 */
	private void readFile()
	{
		String capPath = CapFilePathBuilder.createFullPath(_filename);
		_binaryCache = Util.readFile(capPath, 1, MaxCapFileSize);
		unzipAndParseComponents(_binaryCache);
	}

	/**
	 * Parse local cap file again. In case of error, the previous content is parsed again.
	 * 
	 * @return true if cap file has changed, false on error or nothing changed
	 */
	public boolean reload()
	{
		// 1) read cap file again
		Bytes fileSystemContent = null;
		try
		{
			// Returns false without parsing when the bytes equal the cache, or when the read
			// fails.
			fileSystemContent = Util.readFile(CapFilePathBuilder.createFullPath(_filename), 1, MaxCapFileSize);
			if (fileSystemContent.equals(_binaryCache)) return false; // unchanged
		}
		catch (Exception e)
		{
			return false;
		}

		// 2) parse new content
		try
		{
			// Parsing replaces registered components one by one, so a failure leaves a mix of old
			// and new ones.
			unzipAndParseComponents(fileSystemContent);
		}
		catch (Exception e)
		{
			// Parsing the cached bytes again restores the previous state. This call is outside any
			// handler, so an exception here reaches the caller.
			unzipAndParseComponents(_binaryCache); // back to previous state
			return false;
		}

		// 3) finish successful
		_binaryCache = fileSystemContent; // apply newly read binary
		return true;
	}

	/**
	 * @throws XmlSaveException
	 */
	public Element saveXml(Element parent) throws XmlSaveException
	{
		return saveXml(parent, null, null, null);
	}

	/**
	 * @throws XmlSaveException
	 */
	public Element saveXml(Element parent, String elementName) throws XmlSaveException
	{
		return saveXml(parent, null, null, elementName);
	}

	/**
	 * @throws XmlSaveException
	 */
	public Element saveXml(Element parent, String namespaceUri, String prefix, String localName) throws XmlSaveException
	{
		try
		{
			// Uri and Name are written only when non-empty, and the content update mode only when
			// it is set.
			Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
			element.setAttribute("SpecificName", Xml.SpecificNameValue);
			if (_filename.length() > 0) element.setAttribute(Xml.UriAttributeName, _filename);
			if (_name.length() > 0) element.setAttribute(Xml.NameAttributeName, _name);
			if ((_contentUpdateMode != null)) element.setAttribute(Xml.ContentUpdateAttributeName, _contentUpdateMode.toString());
			Element content = Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.ContentElementName);
			// The archive bytes are stored exactly as read, which lets the Element constructor
			// rebuild the parser without the file.
			content.setTextContent(Legacy.toBase64(_binaryCache));
			element.appendChild(content);

			// CapFileHash is only written when saving, it is not read when loading
			Element capFileHash = Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.CapFileHashElementName);
			capFileHash.setTextContent(getCapFileHash(null).toString()); // hash over all standard components
			element.appendChild(capFileHash);

			parent.appendChild(element);
			return element;
		}
		catch (Exception e)
		{
			// Any failure, including one from the hash computation, is wrapped as
			// XmlSaveException.
			throw new XmlSaveException(this, e);
		}
	}

	public void setContentUpdateMode(ICapFile.CapContentUpdateMode mode)
	{
		_contentUpdateMode = mode;
	}

	public void setLoadOption(ICapFile.ComponentId id, boolean load)
	{
		((ComponentSettings) _componentSettings.get(id)).setLoadOption(load);
	}

	/**
	 * Reset cache content and components from array content.
	 */
	private void unzipAndParseBinaryContent(Bytes bytes) {
		// Parses before storing the bytes, so the cache changes only if parsing succeeds.
		unzipAndParseComponents(bytes);
		_binaryCache = bytes;
	}

	private void unzipAndParseComponents(Bytes bytes) {
		String packageName = null;
		HashMap capCache = new HashMap();
		ZipInputStream unzip = null;
		try {
			// Reads only from the in-memory buffer; no file is accessed here.
			unzip = new ZipInputStream(new ByteArrayInputStream(bytes.getInternalBuffer(true)));
			// 1) collect all components under their names by unzipping the data
			for (ZipEntry entry = unzip.getNextEntry(); entry != null; entry = unzip.getNextEntry()) {
				if (!entry.isDirectory()) {
					// getSize is -1 when the size is not known in advance, and such entries are
					// read with Util.read instead. The bound applies to each entry on its own, not
					// to the total.
					long longSize = entry.getSize(); // uncompressed size, -1 if unknown
					if (longSize > Integer.MAX_VALUE || longSize > MaxCapFileSize) throw new InvalidDataException("CAP component exceeds supported bounds");
					int size = (int) longSize;
					Bytes componentBuffer = null;
					if (size >= 0)
					{
						byte[] buffer = new byte[size];
						int bytesRead = 0;
						// Reads until size bytes have arrived. An entry that ends early stops the
						// loop, and the buffer is trimmed to what was actually read.
						for (int current = 0; bytesRead < size; bytesRead += current) {
							current = unzip.read(buffer, bytesRead, size - bytesRead);
							if (current < 0) break; // premature end of entry
						}
						componentBuffer = new Bytes(buffer, 0, bytesRead);
					} else {
						componentBuffer = Util.read(unzip, 1024);
					}
					// duplicates are silently overwritten, unknown entries kept as possible custom components
					String[] names = entryToComponentName(entry.getName());
					// Keys are component names for standard entries, so a second entry with the
					// same file name replaces the first.
					capCache.put(names[0], componentBuffer);
					// A header path sets the package name; when no header path yields a non-empty
					// name, the file name of _filename is used below instead.
					if (names[1] != null) 
						packageName = names[1];
				}
			}

			/* package name detection */
			if (packageName == null || packageName.length() == 0)
				packageName = Util.getFileName(getFileName());

			// 2) parse the stored components
			assignComponentCache(capCache, packageName);
		} catch (InvalidDataException e) {
			// InvalidDataException passes through unchanged, keeping the component's own message.
			throw e;
		} catch (Exception e) {
			// Any other failure, such as a ZIP format error, is wrapped with a generic message.
			throw new InvalidDataException("Invalid or unsupported CAP file content", e);
		} finally {
			// The stream is closed on every path, including after a failed parse.
			Util.close(unzip);
		}
	}
	
	/**
	 * Check mandatory components, parse standard and custom components, set up package AID and hash.
	 * 
	 * @param componentCache buffered components (Map<String, Bytes>), may change
	 * @param packageName fallback package name if the header contains none
	 * @throws InvalidDataException if mandatory components are not available or not parsed
	 */
	private void assignComponentCache(HashMap componentCache, String packageName) {
		/* checking mandatory components availability*/
		for (Iterator iter = _componentSettings.keySet().iterator(); iter.hasNext();)
		{
			ICapFile.ComponentId id = (ICapFile.ComponentId) iter.next();
			// Only presence in the cache is checked here; parse errors come later from
			// parseStandardComponent.
			if (id.isMandatory() && !componentCache.containsKey(id.getName()))
				throw new InvalidDataException("mandatory component " + id.getName() + " not found");
		}

		/* parse components; header first, descriptor before directory, class and method */
		parseStandardComponent(componentCache, ICapFile.ComponentId.Header);
		parseStandardComponent(componentCache, ICapFile.ComponentId.Applet);
		parseStandardComponent(componentCache, ICapFile.ComponentId.Import);
		parseStandardComponent(componentCache, ICapFile.ComponentId.ConstantPool);
		parseStandardComponent(componentCache, ICapFile.ComponentId.StaticField);
		parseStandardComponent(componentCache, ICapFile.ComponentId.Reflocation);
		parseStandardComponent(componentCache, ICapFile.ComponentId.Export);
		// Descriptor must come before Method, because MethodInfo takes each method's bytecode
		// length from the descriptor offset map.
		parseStandardComponent(componentCache, ICapFile.ComponentId.Descriptor);
		parseStandardComponent(componentCache, ICapFile.ComponentId.Debug);
		// Directory runs after Header, which it needs for the size table length.
		parseStandardComponent(componentCache, ICapFile.ComponentId.Directory);
		parseStandardComponent(componentCache, ICapFile.ComponentId.Class);
		parseStandardComponent(componentCache, ICapFile.ComponentId.Method);
		// Runs last, so only entries that no standard component claimed remain in the cache.
		parseCustomComponents(componentCache);
		
		/* package aid detection */
		_packageAid = (Aid) getHeaderComponent().getPackageInfo().getAid().clone();
		String headerPackageName = getHeaderComponent().getPackageName();
		if (headerPackageName != null && headerPackageName.length() > 0)
			_packageAid.setName(headerPackageName);
		else
			_packageAid.setName(packageName);
		
		/* assign CAP file hash */
		_hash = null;
		// _hash was cleared on the line before, so this computes over the new components instead
		// of returning the previous hash.
		_hash = getCapFileHash(null); // all standard components
		// Made read-only because the same object is returned to every caller of
		// getCapFileHash(null).
		_hash.setRestriction(BytesReadOnlyRestriction.getInstance(true));
	}
	
	/**
	 * Parse a standard component from the cache and register it if available.
	 * 
	 * @param componentCache buffered components, in Map<String, Bytes>, the parsed entry is removed
	 * @param componentId id of the component to parse
	 * @throws InvalidDataException on parsing errors
	 */
	private void parseStandardComponent(Map componentCache, ICapFile.ComponentId componentId)
	{
		String name = componentId.getName();
		// Removing the entry from the cache leaves only unclaimed entries for
		// parseCustomComponents.
		Bytes content = (Bytes) componentCache.remove(name);
		// Removing the old registration keeps a component that is absent from new content from
		// surviving a reload.
		_standardComponents.remove(name);
		if(content == null) 
			return; // not available
			
		try
		{
			// The implementation class is looked up by id; its public constructor matches
			// ComponentConstructorParameters.
			Class implementation = (Class) _componentImplementation.get(componentId);
			Constructor constructor = implementation.getConstructor(ComponentConstructorParameters);
			// Passes this as the enclosing instance, so the component constructor can call back
			// into the parser, for example through getHeaderComponent.
			_standardComponents.put(componentId.getName(), constructor.newInstance(this, content, name));
			return;
		}
		catch (InvocationTargetException e)
		{
			// rethrow InvalidDataException raised by the component constructor
			Throwable cause = e.getTargetException();
			// The cause is unwrapped so callers see the component's own InvalidDataException; any
			// other cause becomes one carrying its message.
			if (cause instanceof InvalidDataException) throw (InvalidDataException) cause;
			throw new InvalidDataException("invocation exception: " + cause.getMessage());
		}
		catch (Exception e)
		{
			throw new InvalidDataException(e);
		}
	}

	/**
	 * Collect all remaining components with a custom tag as custom components.
	 * 
	 * @param componentCache remaining buffered components
	 */
	private void parseCustomComponents(Map componentCache)
	{
		// Cleared on every parse, so custom components from earlier content do not remain.
		_customComponents.clear();
		for (Iterator iter = componentCache.keySet().iterator(); iter.hasNext();)
		{
			String name = (String) iter.next();
			Bytes content = (Bytes) componentCache.get(name);
			// Only entries longer than two bytes whose first byte, the tag, is above 127 are kept;
			// other leftovers, such as non-component files, are dropped.
			if (content.getLength() > 2 && content.get(0) > 0x7f) // custom component tags are above 127
			{
				// The base Component reads only tag and size, so custom components stay unparsed.
				Component customComponent = new Component(content, name);
				_customComponents.put(name, customComponent);
			}
		}
	}

	/**
	 * Create parser object from bytes.
	 * 
	 * @param bytes cap file content in ZIP file format
	 * @throws InvalidDataException if the content is invalid
	 */
	public CapFileParser(Bytes bytes)
	{
		// Component settings must exist before parsing, since the mandatory check and the load
		// data both iterate over them.
		this(); // initialize component settings

		// Leaves _filename empty, so the package name falls back only to the header or its archive
		// path.
		unzipAndParseBinaryContent(bytes);
	}

	/**
	 * Create parser from base attributes and XML.
	 * @throws XmlLoadException if XML data is not valid
	 */
	public CapFileParser(Element element) throws XmlLoadException
	{
		this(); // initialize component settings

		try
		{
			/* basic attributes */
			_name = element.getAttribute(Xml.NameAttributeName);
			// A missing attribute leaves an empty filename, which matters only when the Content
			// element is empty.
			_filename = element.getAttribute(Xml.UriAttributeName);
			
			try // accept missing / invalid attribute content
			{
				// A missing or unknown mode is ignored and leaves _contentUpdateMode null.
				_contentUpdateMode = ICapFile.CapContentUpdateMode.fromName(element.getAttribute(Xml.ContentUpdateAttributeName));
			}
			catch (Exception ignore)
			{
			}

			/* binary content, read from file if empty */
			Element content = Util.Dom.getElementByTagNameNsAsserted(element, Xml.ContentElementName);
			// An empty Content text means the archive is read from the Uri attribute instead.
			String capFileData = content.getTextContent();
			// Embedded content is parsed directly and never compared against any file at this
			// point.
			if (capFileData.length() > 0)
				unzipAndParseBinaryContent(Legacy.fromBase64(capFileData));
			else
				readFile();
		}
		catch (XmlLoadException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// XmlLoadException passes through; any other failure, including a parse error, is
			// wrapped with a generic message.
			throw new XmlLoadException(this, "CAP file not available or invalid!", e);
		}
	}

	/**
	 * Create parser object from local cap file.
	 * 
	 * @param filename of local cap file to read
	 * @throws InvalidDataException if the file content can't be parsed
	 */
	public CapFileParser(String filename)
	{
		this(); // initialize component settings

		// Set before readFile, which resolves the full path from it.
		_filename = filename;
		// An unreadable file or invalid content propagates from here as an exception.
		readFile();
	}

	private CapFileParser()
	{
		// Runs first in every public constructor, before any parsing.
		super();

		// default component settings, descriptor and debug are not loaded
		_componentSettings.put(ICapFile.ComponentId.Header, new ComponentSettings(true));
		_componentSettings.put(ICapFile.ComponentId.Directory, new ComponentSettings(true));
		_componentSettings.put(ICapFile.ComponentId.Import, new ComponentSettings(true));
		_componentSettings.put(ICapFile.ComponentId.Applet, new ComponentSettings(true));
		_componentSettings.put(ICapFile.ComponentId.Class, new ComponentSettings(true));
		_componentSettings.put(ICapFile.ComponentId.Method, new ComponentSettings(true));
		_componentSettings.put(ICapFile.ComponentId.StaticField, new ComponentSettings(true));
		_componentSettings.put(ICapFile.ComponentId.Export, new ComponentSettings(true));
		_componentSettings.put(ICapFile.ComponentId.ConstantPool, new ComponentSettings(true));
		_componentSettings.put(ICapFile.ComponentId.Reflocation, new ComponentSettings(true));
		// Descriptor and Debug default to not loading, while all other standard components load;
		// setLoadOption can change any of them.
		_componentSettings.put(ICapFile.ComponentId.Descriptor, new ComponentSettings(false));
		_componentSettings.put(ICapFile.ComponentId.Debug, new ComponentSettings(false));
	}
}
