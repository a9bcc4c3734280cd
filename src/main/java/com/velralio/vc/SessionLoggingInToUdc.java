/*
 * Final login step: on entry it arms the LOGGING_IN_TO_UDC timer and asks the XMPP client to
 * connect. A connect event moves the session to SessionOnline. An XMPP error or timer expiry
 * reports a SessionException and falls back to SessionOffline, except
 * ALREADY_CONNECTING_OR_CONNECTED, which goes to SessionUnexpectedLoggingOut.
 */
package com.velralio.vc;

import com.velralio.session.XmppError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to define actions of session in this state when during log in with UDC.
 */
public class SessionLoggingInToUdc extends SessionLoggingIn {

    private final static Logger logger = LoggerFactory.getLogger(SessionLoggingInToUdc.class);

    protected Logger getLogger() {
        return logger;
    }

    private static SessionLoggingInToUdc instance = new SessionLoggingInToUdc();

    /**
     * Gets instance of this class
     * @return SessionLoggingInToUdc
     */
    public static SessionLoggingInToUdc getInstance() {
        return instance;
    }

    private SessionLoggingInToUdc() { }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entry(final SessionContext context) {
        // Armed for 36 * 1000 by default, the longest of the session timers; the connect call runs
        // on a task so entry returns without waiting for it.
        context.startTimeoutTimer(SessionTimerType.LOGGING_IN_TO_UDC);

        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.getSession().getXmppClient().connect("UCS");
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTimeout(final SessionContext context, SessionTimerType type, int timerId) {
        switch (type) {
            case LOGGING_IN_TO_UDC:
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
                logger.warn("Unexpected Timer Type: " + type.name());
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConnect(SessionContext context) {
        // Reaching the server ends the login sequence.
        context.setState(SessionOnline.getInstance());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onXmppError(SessionContext context, XmppError e, final String description) {
        // No SessionException is reported for this error; the session goes to
        // SessionUnexpectedLoggingOut instead of SessionOffline.
        if (e == XmppError.ALREADY_CONNECTING_OR_CONNECTED) {
            context.setState(SessionUnexpectedLoggingOut.getInstance());
            return;
        }

        // Final because the task below captures it; AUTHENTICATION_FAILED maps to
        // USER_AUTHENTICATION_FAILED and every other XMPP error maps to LOGIN_FAILED, with the
        // XMPP description as the message.
        final SessionError sessionError;
        switch (e) {
            case AUTHENTICATION_FAILED:
                sessionError = SessionError.USER_AUTHENTICATION_FAILED;
                break;
            default:
                sessionError = SessionError.LOGIN_FAILED;
                break;
        }

        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.getSession().onError(new SessionException(sessionError, description));
            }
        });

        context.setState(SessionOffline.getInstance());
    }
}
