package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;

import java.util.Map;

/**
 * A CAP file parsed into all its components (Java Card 2.1/2.2: Header, Directory, Applet, Import,
 * ConstantPool, Class, Method, StaticField, ReferenceLocation, Export, Descriptor, Debug) and
 * custom components. The nested interfaces describe the parsed structures.
 */
public interface ICapFileParser extends ICapFile
{
	public IAppletComponent getAppletComponent();
	public IClassComponent getClassComponent();
	public IComponent getComponent(ICapFile.ComponentId id);
	public IConstantPoolComponent getConstantPoolComponent();
	public IComponent[] getCustomComponents();
	public IDebugComponent getDebugComponent();
	public IDescriptorComponent getDescriptorComponent();
	public IDirectoryComponent getDirectoryComponent();
	public IExportComponent getExportComponent();
	public IHeaderComponent getHeaderComponent();
	public IImportComponent getImportComponent();
	public IMethodComponent getMethodComponent();
	public IReflocationComponent getReflocationComponent();
	public IStaticFieldComponent getStaticFieldComponent();
	public boolean hasComponent(ICapFile.ComponentId id);

	/**
	 * A component of the CAP file: tag, size, raw content and the file name in the zip.
	 */
	public interface IComponent
	{
		public Bytes getContent();
		public int getSize();
		public int getTag();
		public String getFilename();
	}

	/**
	 * Header component (tag 1).
	 */
	public interface IHeaderComponent extends IComponent
	{
		public long getMagic();
		public int getMajorVersion();
		public int getMinorVersion();
		public IPackageInfo getPackageInfo();
		public String getPackageName();
		public int getFlags();
		public boolean hasApplet();
		public boolean hasExport();
		public boolean usesInt();
	}

	/**
	 * A package: AID and version (Header and Import components).
	 */
	public interface IPackageInfo
	{
		public Aid getAid();
		public int getMajorVersion();
		public int getMinorVersion();
	}

	/**
	 * Directory component (tag 2).
	 */
	public interface IDirectoryComponent extends IComponent
	{
		public int getAppletCount();
		public ICustomComponentInfo[] getCustomComponentInfo();
		public int getCustomCount();
		public int getImportCount();
		public int getStaticFieldArrayInitCount();
		public int getStaticFieldArrayInitSize();
		public int getStaticFieldImageSize();
		public int[] getComponentSizes();
	}

	/**
	 * A custom component entry of the Directory component.
	 */
	public interface ICustomComponentInfo
	{
		public Aid getAid();
		public int getComponentTag();
		public int getSize();
	}

	/**
	 * Applet component (tag 3).
	 */
	public interface IAppletComponent extends IComponent
	{
		public IAppletItem[] getApplets();
		public int getCount();
	}

	/**
	 * An applet of the Applet component: class AID and install method offset.
	 */
	public interface IAppletItem
	{
		public Aid getAid();
		public int getInstallMethodOffset();
	}

	/**
	 * Import component (tag 4).
	 */
	public interface IImportComponent extends IComponent
	{
		public int getCount();
		public IPackageInfo[] getPackages();
	}

	/**
	 * ConstantPool component (tag 5).
	 */
	public interface IConstantPoolComponent extends IComponent
	{
		public IConstantRef[] getConstantPool();
		public int getCount();

		/**
		 * Constant pool entry.
		 */
		public interface IConstantRef
		{
			public int getTag();
		}

		/**
		 * Constant pool entry.
		 */
		public interface IConstantClassRef extends IConstantRef
		{
			public IClassRef getClassRef();
		}

		/**
		 * Constant pool entry.
		 */
		public interface IConstantFieldOrMethodRef extends IConstantRef
		{
			public IClassRef getClassRef();
			public int getToken();
		}

		/**
		 * Constant pool entry.
		 */
		public interface IConstantInstanceFieldRef extends IConstantFieldOrMethodRef
		{
		}

		/**
		 * Constant pool entry.
		 */
		public interface IConstantVirtualMethodRef extends IConstantFieldOrMethodRef
		{
		}

		/**
		 * Constant pool entry.
		 */
		public interface IConstantSuperMethodRef extends IConstantFieldOrMethodRef
		{
		}

		/**
		 * Constant pool entry.
		 */
		public interface IConstantStaticRef extends IConstantRef
		{
			public IStaticRef getStaticRef();
		}

		/**
		 * Constant pool entry.
		 */
		public interface IConstantStaticFieldRef extends IConstantStaticRef
		{
		}

		/**
		 * Constant pool entry.
		 */
		public interface IConstantStaticMethodRef extends IConstantStaticRef
		{
		}
	}

	/**
	 * Class component (tag 6).
	 */
	public interface IClassComponent extends IComponent
	{
		public IClassInfo[] getClasses();
		public int getClassesCount();
		public IInterfaceInfo[] getInterfaces();
		public int getInterfacesCount();
		public ITypeDescriptor[] getSignaturePool();
		public int getSignaturePoolCount();
		public IClassInfo getClass(int offset);
		public IInterfaceInfo getInterface(int offset);
	}

	/**
	 * A class of the Class component.
	 */
	public interface IClassInfo
	{
		public int getDeclaredInstanceSize();
		public int getFirstReferenceToken();
		public int getInterfacesCount();
		public IImplementedInterfaceInfo[] getInterfaces();
		public int getPackageMethodTableBase();
		public int getPackageMethodTableCount();
		public int[] getPackageVirtualMethodTable();
		public int getPublicMethodTableBase();
		public int getPublicMethodTableCount();
		public int[] getPublicVirtualMethodTable();
		public int getReferenceCount();
		public int getClassOffset();
		public IRemoteInterfaceInfo getRemoteInterfaces();
		public IClassRef getSuperClassRef();
		public boolean isRemote();
		public boolean isShareable();
		public int getFlags();
	}

	/**
	 * An interface of the Class component.
	 */
	public interface IInterfaceInfo
	{
		public int getInterfaceCount();
		public String getInterfaceName();
		public IClassRef[] getSuperinterfaces();
		public boolean isRemote();
		public boolean isShareable();
		public int getFlags();
		public int getInterfaceOffset();
	}

	/**
	 * An interface implemented by a class.
	 */
	public interface IImplementedInterfaceInfo
	{
		public int getCount();
		public int[] getIndex();
		public IClassRef getInterface();
	}

	/**
	 * The remote interfaces of a class.
	 */
	public interface IRemoteInterfaceInfo
	{
		public String getClassName();
		public String getHashModifier();
		public int getRemoteInterfacesCount();
		public IClassRef[] getRemoteInterfaces();
		public IRemoteMethodInfo[] getRemoteMethods();
		public int getRemoteMethodsCount();
	}

	/**
	 * A remote method of a class.
	 */
	public interface IRemoteMethodInfo
	{
		public int getRemoteMethodHash();
		public int getSignatureOffset();
		public int getVirtualMethodToken();
	}

	/**
	 * A class reference: internal offset or external package and class token.
	 */
	public interface IClassRef
	{
		public int getClassToken();
		public int getInternalClassRef();
		public int getPackageToken();
		public boolean isInternal();
	}

	/**
	 * A static field or method reference: internal offset or external tokens.
	 */
	public interface IStaticRef
	{
		public int getClassToken();
		public int getOffset();
		public int getPackageToken();
		public int getToken();
		public boolean isInternal();
	}

	/**
	 * A type descriptor (signature) of nibble-coded types.
	 */
	public interface ITypeDescriptor
	{
		public int getTypeCount();
		public ITypeDescriptor.IDescriptorType[] getTypes();

		/**
		 * One type of a type descriptor.
		 */
		public interface IDescriptorType
		{
			public IClassRef getClassRef();
			public int getTypeValue();
		}
	}

	/**
	 * Method component (tag 7).
	 */
	public interface IMethodComponent extends IComponent
	{
		public IExceptionHandlerInfo[] getExceptionHandlers();
		public int getHandlerCount();
		public IMethodInfo[] getMethods();
		public IMethodInfo getMethod(int offset);
		public int getMethodCount();
	}

	/**
	 * An exception handler of the Method component.
	 */
	public interface IExceptionHandlerInfo
	{
		public int getActiveLength();
		public int getCatchTypeIndex();
		public int getHandlerOffset();
		public int getStartOffset();
		public boolean hasStopBit();
	}

	/**
	 * A method of the Method component.
	 */
	public interface IMethodInfo
	{
		public Bytes getBytecodes();
		public boolean isAbstract();
		public int getMaxLocals();
		public int getMaxStack();
		public int getNargs();
		public int getMethodOffset();
		public int getByteCodeOffset();
		public int getFlags();
	}

	/**
	 * StaticField component (tag 8).
	 */
	public interface IStaticFieldComponent extends IComponent
	{
		public IArrayInitInfo[] getArrayInit();
		public int getArrayInitCount();
		public int getDefaultValueCount();
		public int getImageSize();
		public int getNonDefaultValueCount();
		public int[] getNonDefaultValues();
		public int getReferenceCount();
	}

	/**
	 * An array initializer of the StaticField component.
	 */
	public interface IArrayInitInfo
	{
		public int getCount();
		public int getType();
		public int[] getValues();
	}

	/**
	 * ReferenceLocation component (tag 9).
	 */
	public interface IReflocationComponent extends IComponent
	{
		public int getByte2IndexCount();
		public int getByteIndexCount();
		public int[] getOffsetsToByte2Indices();
		public int[] getOffsetsToByteIndices();
	}

	/**
	 * Export component (tag 10).
	 */
	public interface IExportComponent extends IComponent
	{
		public int getClassCount();
		public IClassExportInfo[] getClassExports();
	}

	/**
	 * An exported class of the Export component.
	 */
	public interface IClassExportInfo
	{
		public int getClassOffset();
		public int getStaticFieldCount();
		public int[] getStaticFieldOffsets();
		public int getStaticMethodCount();
		public int[] getStaticMethodOffsets();
	}

	/**
	 * Descriptor component (tag 11).
	 */
	public interface IDescriptorComponent extends IComponent
	{
		public int getClassCount();
		public IClassDescriptorInfo[] getClasses();
		public ITypeDescriptorInfo getTypes();
		public Map getMethodOffsetMap();

		/**
		 * Descriptor of a class.
		 */
		public interface IClassDescriptorInfo
		{
			public IFieldDescriptorInfo[] getFields();
			public int getFieldsCount();
			public int getInterfaceCount();
			public IClassRef[] getInterfaces();
			public IMethodDescriptorInfo[] getMethods();
			public int getMethodsCount();
			public IClassRef getThisClassRef();
			public int getToken();
			public int getFlags();
			public boolean isAbstract();
			public boolean isFinal();
			public boolean isInterface();
			public boolean isPublic();
		}

		/**
		 * Descriptor of a field.
		 */
		public interface IFieldDescriptorInfo
		{
			public IClassRef getInstanceFieldClass();
			public int getInstanceFieldToken();
			public int getPrimitiveType();
			public int getReferenceType();
			public IStaticRef getStaticField();
			public int getToken();
			public boolean isPrimitive();
			public int getFlags();
			public boolean isFinal();
			public boolean isPrivate();
			public boolean isProtected();
			public boolean isPublic();
			public boolean isStatic();
		}

		/**
		 * Descriptor of a method.
		 */
		public interface IMethodDescriptorInfo
		{
			public int getBytecodeCount();
			public int getExceptionHandlerCount();
			public int getExceptionHandlerIndex();
			public int getMethodOffset();
			public int getToken();
			public int getTypeOffset();
			public boolean isInit();
			public int getFlags();
			public boolean isAbstract();
			public boolean isFinal();
			public boolean isPrivate();
			public boolean isProtected();
			public boolean isPublic();
			public boolean isStatic();
		}

		/**
		 * The type descriptors of the Descriptor component.
		 */
		public interface ITypeDescriptorInfo
		{
			public int getConstantPoolCount();
			public int[] getConstantPoolTypes();
			public ITypeDescriptor[] getTypeDesc();
			public int getTypeDescCount();
		}
	}

	/**
	 * Debug component (tag 12).
	 */
	public interface IDebugComponent extends IComponent
	{
		public String[] getStringsTable();
		public int getStringCount();
		public int getPackageNameIndex();
		public String getPackageName();
		public IClassDebugInfo getClass(String name);
		public int getClassCount();
		public IClassDebugInfo[] getClasses();
		public Aid getComponentAid();
		public int getMinorVersion();
		public int getMajorVersion();
	}

	/**
	 * Debug information of a class.
	 */
	public interface IClassDebugInfo
	{
		public int getNameIndex();
		public String getName();
		public boolean isPublic();
		public boolean isFinal();
		public boolean isRemote();
		public boolean isInterface();
		public boolean isAbstract();
		public boolean isShareable();
		public int getLocation();
		public int getSuperclassNameIndex();
		public int getSourceFileIndex();
		public int getInterfaceCount();
		public int getFieldCount();
		public int getMethodCount();
		public int[] getInterfaceNamesIndexes();
		public IFieldDebugInfo[] getFields();
		public IMethodDebugInfo getMethod(String methodName, String descriptor);
		public IMethodDebugInfo[] getMethods();
		public int getFlags();
	}

	/**
	 * Debug information of a field.
	 */
	public interface IFieldDebugInfo
	{
		public int getNameIndex();
		public String getName();
		public boolean isPublic();
		public boolean isPrivate();
		public boolean isProtected();
		public boolean isStatic();
		public boolean isFinal();
		public boolean isToken();
		public int getToken();
		public boolean isLocation();
		public int getLocation();
		public boolean isConst();
		public long getConst();
		public int getFlags();
		public int getDescriptorIndex();
	}

	/**
	 * Debug information of a method.
	 */
	public interface IMethodDebugInfo
	{
		public int getNameIndex();
		public String getName();
		public int getDescriptorIndex();
		public String getDescriptor();
		public boolean isPublic();
		public boolean isPrivate();
		public boolean isProtected();
		public boolean isStatic();
		public boolean isFinal();
		public boolean isNative();
		public boolean isAbstract();
		public int getLocation();
		public int getHeaderSize();
		public int getBodySize();
		public int getVariableCount();
		public int getLineCount();
		public IVariableInfo[] getVariableTable();
		public ILineInfo[] getLineTable();
		public int getFlags();
	}

	/**
	 * A local variable of a method (debug information).
	 */
	public interface IVariableInfo
	{
		public int getIndex();
		public int getNameIndex();
		public String getName();
		public int getDescriptorIndex();
		public int getStartPc();
		public int getLength();
	}

	/**
	 * A line number entry of a method (debug information).
	 */
	public interface ILineInfo
	{
		public int getStartPc();
		public int getEndPc();
		public int getSourceLine();
	}
}
