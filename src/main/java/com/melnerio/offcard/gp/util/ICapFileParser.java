package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;

/**
 * A CAP file parsed into all its components (Java Card 2.1/2.2: Header, Directory, Applet, Import,
 * ConstantPool, Class, Method, StaticField, ReferenceLocation, Export, Descriptor, Debug) and
 * custom components. The nested interfaces name the parsed structures.
 */
public interface ICapFileParser extends ICapFile
{
	/**
	 * A component of the CAP file.
	 */
	public interface IComponent
	{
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
	}

	/**
	 * A package: AID and version (Header and Import components).
	 */
	public interface IPackageInfo
	{
		public Aid getAid();
		public int getMajorVersion();
	}

	/**
	 * Directory component (tag 2).
	 */
	public interface IDirectoryComponent extends IComponent
	{
		public int getAppletCount();
	}

	/**
	 * A custom component entry of the Directory component.
	 */
	public interface ICustomComponentInfo
	{
	}

	/**
	 * Applet component (tag 3).
	 */
	public interface IAppletComponent extends IComponent
	{
		public IAppletItem[] getApplets();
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
		public IPackageInfo[] getPackages();
	}

	/**
	 * ConstantPool component (tag 5).
	 */
	public interface IConstantPoolComponent extends IComponent
	{
		/**
		 * Constant pool entry.
		 */
		public interface IConstantRef
		{
		}

		/**
		 * Constant pool entry.
		 */
		public interface IConstantClassRef extends IConstantRef
		{
		}

		/**
		 * Constant pool entry.
		 */
		public interface IConstantFieldOrMethodRef extends IConstantRef
		{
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
	}

	/**
	 * A class of the Class component.
	 */
	public interface IClassInfo
	{
		public IClassRef getSuperClassRef();
	}

	/**
	 * An interface of the Class component.
	 */
	public interface IInterfaceInfo
	{
	}

	/**
	 * An interface implemented by a class.
	 */
	public interface IImplementedInterfaceInfo
	{
	}

	/**
	 * The remote interfaces of a class.
	 */
	public interface IRemoteInterfaceInfo
	{
	}

	/**
	 * A remote method of a class.
	 */
	public interface IRemoteMethodInfo
	{
	}

	/**
	 * A class reference: internal offset or external package and class token.
	 */
	public interface IClassRef
	{
		public int getClassToken();
	}

	/**
	 * A static field or method reference: internal offset or external tokens.
	 */
	public interface IStaticRef
	{
	}

	/**
	 * A type descriptor (signature) of nibble-coded types.
	 */
	public interface ITypeDescriptor
	{
		public ITypeDescriptor.IDescriptorType[] getTypes();

		/**
		 * One type of a type descriptor.
		 */
		public interface IDescriptorType
		{
		}
	}

	/**
	 * Method component (tag 7).
	 */
	public interface IMethodComponent extends IComponent
	{
		public IMethodInfo[] getMethods();
	}

	/**
	 * An exception handler of the Method component.
	 */
	public interface IExceptionHandlerInfo
	{
	}

	/**
	 * A method of the Method component.
	 */
	public interface IMethodInfo
	{
		public Bytes getBytecodes();
	}

	/**
	 * StaticField component (tag 8).
	 */
	public interface IStaticFieldComponent extends IComponent
	{
	}

	/**
	 * An array initializer of the StaticField component.
	 */
	public interface IArrayInitInfo
	{
	}

	/**
	 * ReferenceLocation component (tag 9).
	 */
	public interface IReflocationComponent extends IComponent
	{
	}

	/**
	 * Export component (tag 10).
	 */
	public interface IExportComponent extends IComponent
	{
	}

	/**
	 * An exported class of the Export component.
	 */
	public interface IClassExportInfo
	{
	}

	/**
	 * Descriptor component (tag 11).
	 */
	public interface IDescriptorComponent extends IComponent
	{
		public ITypeDescriptorInfo getTypes();

		/**
		 * Descriptor of a class.
		 */
		public interface IClassDescriptorInfo
		{
		}

		/**
		 * Descriptor of a field.
		 */
		public interface IFieldDescriptorInfo
		{
		}

		/**
		 * Descriptor of a method.
		 */
		public interface IMethodDescriptorInfo
		{
			public int getBytecodeCount();
		}

		/**
		 * The type descriptors of the Descriptor component.
		 */
		public interface ITypeDescriptorInfo
		{
			public ITypeDescriptor[] getTypeDesc();
		}
	}

	/**
	 * Debug component (tag 12).
	 */
	public interface IDebugComponent extends IComponent
	{
	}

	/**
	 * Debug information of a class.
	 */
	public interface IClassDebugInfo
	{
		public String getName();
	}

	/**
	 * Debug information of a field.
	 */
	public interface IFieldDebugInfo
	{
	}

	/**
	 * Debug information of a method.
	 */
	public interface IMethodDebugInfo
	{
		public String getName();
		public String getDescriptor();
	}

	/**
	 * A local variable of a method (debug information).
	 */
	public interface IVariableInfo
	{
	}

	/**
	 * A line number entry of a method (debug information).
	 */
	public interface ILineInfo
	{
	}
}
