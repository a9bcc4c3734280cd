/*
 * Handles the logout phase: on entry it arms the LOGGING_OUT_FROM_UDC timer and asks the XMPP
 * client to disconnect on a task. Each outcome ends in SessionOffline: a disconnect event reports
 * onLogout with an empty reason, an XMPP error reports both LOGOUT_FAILED and onLogout, and timer
 * expiry reports LOGOUT_TIMEOUT with no onLogout. Meanwhile close can still divert the session to
 * SessionClose.
 */
package com.velralio.vc;

import com.velralio.session.XmppError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to define actions of session in this state when during log out.
 */
public class SessionLoggingOut extends SessionState {

    private final static Logger logger = LoggerFactory.getLogger(SessionLoggingOut.class);

    protected Logger getLogger() {
        return logger;
    }

    private static SessionLoggingOut instance = new SessionLoggingOut();

    /**
     * Gets instance of this class
     * @return SessionLoggingOut
     */
    public static SessionLoggingOut getInstance() {
        return instance;
    }

    private SessionLoggingOut() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public State getUserState(SessionContext context) {
        return State.LoggingOut;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entry(final SessionContext context) {
        // Armed for 8 * 1000 by default, the shortest of the login and logout timers.
        context.startTimeoutTimer(SessionTimerType.LOGGING_OUT_FROM_UDC);

        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.getSession().getXmppClient().disconnect();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTimeout(final SessionContext context, SessionTimerType type, int timerId) {
        switch (type) {
            case LOGGING_OUT_FROM_UDC:
                context.startTask(new Runnable() {
                    @Override
                    public void run() {
                        logger.error("logout request was timeout");
                        context.getSession().onError(new SessionException(SessionError.LOGOUT_TIMEOUT, "logout request was timeout"));
                    }
                });
                context.setState(SessionOffline.getInstance());
                break;
            default:
                // Timer types from other states are only logged; the session stays in this state.
                logger.warn("Unexpected Timer Type: " + type.name());
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close(SessionContext context) {
        context.setState(SessionClose.getInstance());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDisconnect(SessionContext context) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.getSession().onLogout("");
            }
        });
        context.setState(SessionOffline.getInstance());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onXmppError(SessionContext context, final XmppError xmppError, final String description) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // The message joins the enum name and the description, so error NAME with text "y"
                // gives "NAME: y".
                context.getSession().onError(
                        new SessionException(SessionError.LOGOUT_FAILED, xmppError.name() + ": " + description));
            }
        });
        // Queued as a separate task so listeners see both the failure and the logout; nothing here
        // fixes which of the two tasks runs first.
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.getSession().onLogout("");
            }
        });
        context.setState(SessionOffline.getInstance());
    }
}
