package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.logging.NotLogged;

/**
 * A servlet instance of a Java Card 3 web application, known on the card by its URI.
 */
public class JC3Servlet {

	private final JC3ServletApplication application;

	private final String uri;

	JC3Servlet(JC3ServletApplication application, String uri) {
		this.application = application;
		this.uri = uri;
	}

	@NotLogged
	public String getURI() {
		return uri;
	}

	/**
	 * Returns the JC3Module in which this servlet was instantiated.
	 *
	 * @return JC3Module in which this servlet was instantiated.
	 */
	@NotLogged
	public JC3Module getJC3Module() {
		return application.getJC3Module();
	}

	@Override
	public String toString() {
		return uri;
	}
}
