package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpLifeCycleState;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Tag;

/**
 * The properties of a card component as reported by the card (GET STATUS) or set by the caller.
 * Keys are the TagId constants (the registry-data tags of the GET STATUS response).
 */
public interface ICardComponentProperties
{
	/**
	 * The registry-data tags used as property keys.
	 */
	public static abstract class TagId
	{
		public static final Tag ComponentAid = new Tag("4F");
		public static final Tag LifeCycleState = new Tag("9F70");
		public static final Tag Privileges = new Tag("C5");
		public static final Tag PackageAid = new Tag("C4");
		public static final Tag AppletClassAid = new Tag("84");
		public static final Tag AssociatedSdAid = new Tag("CC");
	}

	public void add(ICardComponentProperties properties);

	public Object get(Object key);

	public Object[] getKeys();

	public Aid getAssociatedSdAid();

	public Aid getComponentAid();

	public Aid[] getAppletClassAids();

	public GpVersion getGpVersion();

	public IGpLifeCycleState getLifeCycleState();

	public GpLifeCycleState.ContactlessActivationState getContactlessActivationState();

	public Aid getPackageAid();

	public GpPrivileges getPrivileges();

	public void setLifeCycleState(IGpLifeCycleState lcs);

	public void setPackageAid(Aid packageAid);

	public void setPrivileges(GpPrivileges privileges);
}
