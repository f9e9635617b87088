package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.logging.NotLogged;

/**
 * A servlet application of a Java Card 3 web application module.
 */
public class JC3ServletApplication {

	private final JC3Module owner;

	private final String name;

	private final String uri;

	JC3ServletApplication(JC3Module owner, String name, String uri) {
		this.owner = owner;
		this.name = name;
		this.uri = uri;
	}

	@NotLogged
	public String getURI() {
		return uri;
	}

	@NotLogged
	public String getName() {
		return name;
	}

	@NotLogged
	public JC3Module getJC3Module() {
		return owner;
	}

	/**
	 * Creates the client instance of a servlet the card installed under the given URI.
	 */
	JC3Servlet createInstance(String uri) {
		JC3Servlet result = new JC3Servlet(this, uri);
		owner.addServlet(result);
		return result;
	}

	@Override
	public String toString() {
		return name + uri;
	}
}
