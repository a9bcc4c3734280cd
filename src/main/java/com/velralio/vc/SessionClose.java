/*
 * Terminal session state: it reports Closed to users and, on entry, asks the session to release
 * its resources; one shared instance is created eagerly.
 */
package com.velralio.vc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionClose extends SessionState {

	private static final Logger logger = LoggerFactory.getLogger(SessionClose.class);

	@Override
	protected Logger getLogger() {
		return logger;
	}

	private static SessionClose instance = new SessionClose();

	public static SessionClose getInstance() {
		return instance;
	}

	private SessionClose() {
	}

	@Override
	public State getUserState(SessionContext context) {
		return State.Closed;
	}

	@Override
	public void entry(SessionContext context) {
		context.getSession().clearResources();
	}
}
