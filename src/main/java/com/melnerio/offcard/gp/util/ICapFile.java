package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Tlv;

import java.util.HashMap;
import java.util.Map;

/**
 * Interface that is implemented by any class that provides CAP file data.
 */
public interface ICapFile extends IXmlNsSerializable
{
	/**
	 * Returns the CAP file name.
	 * 
	 * @return The file name of the CAP file
	 */
	public abstract String getFileName();

	/**
	 * Returns the CAP file AID. 
	 * 
	 * @return The package AID
	 */
	public abstract Aid getPackageAid();

	/**
	 * Returns the CAP file package name.
	 * 
	 * @return The package name
	 */
	public abstract String getPackageName();
	
	/**
	 * Returns the CAP file applet AIDs.
	 * 
	 * @return The AIDs of the Java card applets in the load file
	 */
	public abstract Aid[] getAppletAids();

	/**
	 * Returns the load file tree as TLV object.
	 * 
	 * @return The load file tree as Tlv object
	 */
	public abstract Tlv getLoadData();

	/**
	 * Returns the CAP file hash value.
	 * 
	 * @param hashComponents The components included in the hash
	 * 
	 * @return The CAP file hash
	 */
	public abstract Bytes getCapFileHash(ComponentId[] hashComponents);

	/**
	 * Returns the load option state of a specific CAP file component.
	 * 
	 * @param cap The CAP file component
	 * 
	 * @return <code>true</code> if the component is to be loaded
	 */
	public abstract boolean getLoadOption(ComponentId cap);

	/**
	 * Set the load option state for a specific CAP file component.
	 * 
	 * @param cap The CAP file component
	 * @param option The new load option for the component
	 */
	public abstract void setLoadOption(ComponentId cap, boolean option);

	/**
	 * Loads and parses the CAP file contents into memory.
	 * 
	 * @return <code>true</code> is the load was successful, otherwise <code>false</code>
	 */
	public abstract boolean reload();
	
	/**
	 * Returns <code>true</code> if the CAP file data in memory is out of date.
	 * 
	 * @param force If <code>true</code> force the test and ignore the CAP file
	 * content update mode.
	 * @return <code>true</code> if the loaded CAP file content is out of date
	 */
	public abstract boolean isStale(boolean force);

	/**
	 * Returns the currently used CAP file content update mode.
	 * 
	 * @return The current CAP file content update mode
	 */
	public abstract CapContentUpdateMode getContentUpdateMode();

	/**
	 * Sets the currently used CAP file content update mode.
	 * 
	 * @param mode The new CAP file content update mode
	 */
	public abstract void setContentUpdateMode(CapContentUpdateMode mode);

	/**
	 * Identifies a CAP file component.
	 */
	public static class ComponentId
		implements
			Comparable
	{
		private int _tag;
		private String _name;
		/**
		 * Load order differs from tag order. For example, Import has tag 4 but loads third, and
		 * ConstantPool has tag 5 but loads ninth.
		 */
		private int _loadOrder;
		private boolean _isMandatory;
		/**
		 * Descriptor is the only component that is mandatory but not mandatory for load.
		 */
		private boolean _isMandatoryForLoad;
		
		/**
		 * These maps must stay declared above the constants. Static fields initialize in source
		 * order and each constructor registers itself here, so moving them below would leave them
		 * null while the constants are built.
		 */
		private static Map _tagMap = new HashMap();
		private static Map _nameMap = new HashMap();
		
		/**
		 * Header.cap file id 
		 */
		public static final ComponentId Header = 
			new ComponentId(1, "header.cap", 1, true, true);
		
		/**
		 * Directory.cap file id 
		 */
		public static final ComponentId Directory = 
			new ComponentId(2, "directory.cap", 2, true, true);
		
		/**
		 * Applet.cap file id 
		 */
		public static final ComponentId Applet = 
			new ComponentId(3, "applet.cap", 4, false, false);
		
		/**
		 * Import.cap file id 
		 */
		public static final ComponentId Import = 
			new ComponentId(4, "import.cap", 3, true, true);
		
		/**
		 * Constantpool.cap file id 
		 */
		public static final ComponentId ConstantPool = 
			new ComponentId(5, "constantpool.cap", 9, true, true);
		
		/**
		 * Class.cap file id 
		 */
		public static final ComponentId Class = 
			new ComponentId(6, "class.cap", 5, true, true);
		
		/**
		 * Method.cap file id 
		 */
		public static final ComponentId Method = 
			new ComponentId(7, "method.cap", 6, true, true);
		
		/**
		 * Staticfield.cap file id 
		 */
		public static final ComponentId StaticField = 
			new ComponentId(8, "staticfield.cap", 7, true, true);

		/**
		 * Reflocation.cap file id 
		 */
		public static final ComponentId Reflocation = 
			new ComponentId(9, "reflocation.cap", 10, true, true);
		
		/**
		 * Export.cap file id 
		 */
		public static final ComponentId Export = 
			new ComponentId(10, "export.cap", 8, false, false);
		
		/**
		 * Descriptor.cap file id 
		 */
		public static final ComponentId Descriptor = 
			new ComponentId(11, "descriptor.cap", 11, true, false);

		/**
		 * Debug.cap file id 
		 */
		public static final ComponentId Debug = 
			new ComponentId(12, "debug.cap", 12, false, false);


		
		/**
		 * Private, so the twelve constants are the only instances and identity comparison
		 * suffices. A repeated tag or name would replace the earlier map entry.
		 */
		private ComponentId(int tag, String name, int loadOrder, boolean isMandatory, boolean isMandatoryForLoad)
		{
			_tag = tag;
			_name = name;
			_loadOrder = loadOrder;
			_isMandatory = isMandatory;
			_isMandatoryForLoad = isMandatoryForLoad;
			
			_tagMap.put(new Integer(tag), this);
			_nameMap.put(name, this);
		}
		
		/**
		 * Compares the components by their load order.
		 */
		@Override
		public int compareTo(Object id)
		{
			// Load orders are 1 to 12, so the difference cannot overflow; it is folded to -1, 0 or
			// 1. Sorting yields Header, Directory, Import, Applet, Class, Method, StaticField,
			// Export, ConstantPool, Reflocation, Descriptor, Debug. A non-ComponentId argument
			// throws ClassCastException.
			int order = _loadOrder - ((ComponentId) id)._loadOrder;
			if(order < 0)
				return -1;
			else if(order == 0)
				return 0;
			else
				return 1;
		}
		
		/**
		 * Returns the load order to be used with INSTALL[for LOAD]
		 * 
		 * @return The component load order
		 */
		public int getLoadOrder()
		{
			return _loadOrder;
		}
		
		/**
		 * Returns the CAP file name.
		 * 
		 * @return The CAP file name 
		 */
		public String getName()
		{
			return _name;
		}
		
		/**
		 * Returns the CAP file tag.
		 * 
		 * @return The CAP file tag 
		 */
		public int getTag()
		{
			return _tag;
		}
		
		/**
		 * Returns whether the CAP file is mandatory.
		 * 
		 * @return <code>true</code> if the CAP file is madatory
		 */
		public boolean isMandatory()
		{
			return _isMandatory;
		}

		/**
		 * Returns whether the CAP file is mandatory for a load file.
		 * 
		 * @return <code>true</code> if the CAP file is madatory for a load file
		 */
		public boolean isMandatoryForLoad()
		{
			return _isMandatoryForLoad;
		}

		/**
		 * Returns the ComponentId given a tag.
		 * 
		 * @param tag The CAP file tag 
		 * 
		 * @return ComponentId to the given tag 
		 */
		public static ComponentId fromTag(int tag)
		{
			// Only tags 1 to 12 resolve. Anything else, such as 0 or 13, throws
			// IllegalArgumentException rather than returning null.
			ComponentId id = (ComponentId) _tagMap.get(new Integer(tag));
			if(id == null)
				throw new IllegalArgumentException("illegal tag");
			return id;
		}			
		
		/**
		 * Returns the ComponentId given a CAP file name.
		 * 
		 * @param name The CAP file name that identifies the requested component
		 * @return The component id 
		 */
		public static ComponentId fromName(String name)
		{
			// Exact, case-sensitive match on the lower-case file name, so "Header.cap" fails. A
			// null name also ends in IllegalArgumentException.
			ComponentId id = (ComponentId) _nameMap.get(name);
			if(id == null)
				throw new IllegalArgumentException("illegal name");
			return id;
		}			
		
	}

	/**
	 * Specifies the possible modes for CAP file management.
	 * 
	 * Currently supported CAP file content update modes:
	 * <ul>
	 *  <li><code>CapContentUpdateMode.Never</code>: external changes in CAP files are ignored</li>
	 *  <li><code>CapContentUpdateMode.Advice</code>: the user is asked after external changes in CAP files</li>
	 *  <li><code>CapContentUpdateMode.Automatic</code>: changed CAP file content is reloaded automatically</li>
	 * </ul>
	 */
	public static class CapContentUpdateMode
	{
		/**
		 * Must stay above the constants below, for the same static initialization order reason as
		 * in ComponentId.
		 */
		private static Map _nameMap = new HashMap();

		/**
		 * CAP file load and install scripts are always executed with 
		 * the CAP file content originally loaded
		 */
		public static final CapContentUpdateMode Never = 
			new CapContentUpdateMode("Never", "Silently ignore external changes in CAP files");

		/**
		 * CAP file load and install scripts are checked if they are outdated, 
		 * in this case the user is advised 
		 */
		public static final CapContentUpdateMode Advice = 
			new CapContentUpdateMode("Advice", "Ask user after external changes in CAP files");

		/**
		 * CAP file load and install scripts are checked if they are outdated, 
		 * in this case the load and install scripts are always reloaded
		 */
		public static final CapContentUpdateMode Automatic = 
			new CapContentUpdateMode("Automatic", "Automatically reload changed CAP file content");

		private String _name;
		private String _description;
		
		/**
		 * Returns the instance of the corresponding CAP content update mode given its name.
		 * 
		 * @param name The name of the CAP content update mode
		 * @return The instance of the CAP content update mode
		 */
		public static CapContentUpdateMode fromName(String name)
		{
			// Names must match "Never", "Advice" or "Automatic" exactly. Since toString returns
			// the name, fromName(mode.toString()) gives back the same instance.
			CapContentUpdateMode mode = (CapContentUpdateMode) _nameMap.get(name);
			if(mode == null)
				throw new IllegalArgumentException("illegal name");
			return mode;
		}

		private CapContentUpdateMode(String name, String description)
		{
			_name = name;
			_description = description;
			_nameMap.put(name, this);
		}
		
		/**
		 * Returns the CAP file content update mode description
		 * 
		 * @return The CAP file content update mode description
		 */
		public String getDescription()
		{
			return _description;
		}

		/**
		 * Returns the CAP file content update mode name as string
		 * 
		 * @return The CAP file content update mode name
		 */
		@Override
		public String toString()
		{
			return _name;
		}
		
	}

}
