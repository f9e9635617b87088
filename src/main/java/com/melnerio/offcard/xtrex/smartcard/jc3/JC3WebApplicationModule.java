package com.melnerio.offcard.xtrex.smartcard.jc3;

/**
 * Module of a Java Card 3 web application, holding servlets.
 */
public abstract class JC3WebApplicationModule extends JC3Module {

	protected JC3WebApplicationModule() {
		jc3FileType = JC3CommandSet.JC3FileType.WEB_APP;
	}
}
