package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.NotLogged;

import java.io.IOException;

/**
 * A servlet instance of a Java Card 3 web application, known on the card by its URI.
 */
public class JC3Servlet {

	private JC3ServletApplication application;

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

	/**
	 * Deletes the servlet from the card.
	 *
	 * @param session the session to use for communicating with the smartcard
	 * @throws IOException thrown on IO errors
	 */
	public void delete(Session<?, ?, ?> session) throws IOException {
		if (application == null) {
			throw new IllegalStateException("servlet instance is not currently installed");
		}
		JC3Module module = application.getJC3Module();
		module.getOwner().deleteServlet(session, this);
		module.removeServlet(this);
		application = null;
	}

	@Override
	public String toString() {
		return uri;
	}
}
