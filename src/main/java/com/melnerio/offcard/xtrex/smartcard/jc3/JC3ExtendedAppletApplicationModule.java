package com.melnerio.offcard.xtrex.smartcard.jc3;

/**
 * Module of a Java Card 3 extended applet application.
 */
public abstract class JC3ExtendedAppletApplicationModule extends JC3Module {

	protected JC3ExtendedAppletApplicationModule() {
		jc3FileType = JC3CommandSet.JC3FileType.EXT_APP;
	}
}
