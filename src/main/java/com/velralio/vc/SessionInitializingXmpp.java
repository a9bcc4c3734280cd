/*
 * First login step after SessionOffline: on entry it creates the session's XMPP client and arms
 * the INITIALIZING_XMPP timer, then waits. A Strophe load event moves the session on to
 * SessionAuthenticating, while expiry of that timer reports LOGIN_TIMEOUT_IN_UDC and drops the
 * session back to SessionOffline.
 */
package com.velralio.vc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to define actions of session in this state when the connection with server.
 */
public class SessionInitializingXmpp extends SessionLoggingIn {

    private final static Logger logger = LoggerFactory.getLogger(SessionInitializingXmpp.class);

    protected Logger getLogger() {
        return logger;
    }

    /**
     * Single shared instance with no per-session fields, so all session data lives in the
     * SessionContext passed to each call.
     */
    private static SessionInitializingXmpp instance = new SessionInitializingXmpp();

    /**
     * Gets instance of this class
     * @return SessionInitializingXmpp
     */
    public static SessionInitializingXmpp getInstance() {
        return instance;
    }

    private SessionInitializingXmpp() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entry(final SessionContext context) {
        context.getSession().createXmppClient();
        context.startTimeoutTimer(SessionTimerType.INITIALIZING_XMPP);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTimeout(final SessionContext context, SessionTimerType type, int timerId) {
        switch (type) {
            case INITIALIZING_XMPP:
                // The error is delivered on a task rather than inline, and the switch to
                // SessionOffline below does not wait for it.
                context.startTask(new Runnable() {
                    @Override
                    public void run() {
                        logger.error("login request was timeout");
                        context.getSession().onError(new SessionException(SessionError.LOGIN_TIMEOUT_IN_UDC, "login request was timeout"));
                    }
                });

                context.setState(SessionOffline.getInstance());
                break;
            default:
                // Timer types that belong to other states are only logged; the state is left
                // unchanged.
                logger.warn("Unexpected Timer ID: " + type.name());
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStropheLoad(SessionContext context) {
        // shift to SessionAuthenticating
        context.setState(SessionAuthenticating.getInstance());
    }
}
