/*
 * Handles the session state entered when the connection must be dropped outside a normal logout.
 * On entry it arms a LOGGING_OUT_FROM_UDC timeout and schedules an XMPP disconnect, then waits for
 * one of three outcomes. That timer firing, a disconnect callback or an XMPP error each report a
 * SessionException to the session through a task handed to startTask, and each moves the context
 * to SessionOffline. The error report runs inside the scheduled task, while the state switch
 * happens directly on the calling thread. One shared instance serves every session, so all
 * per-session data comes from the passed context.
 */
package com.velralio.vc;

import com.velralio.session.XmppError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionUnexpectedLoggingOut extends SessionLoggingIn {

    private static final Logger logger = LoggerFactory.getLogger(SessionUnexpectedLoggingOut.class);

    private static SessionUnexpectedLoggingOut instance = new SessionUnexpectedLoggingOut();

    @Override
    protected Logger getLogger() {
        return logger;
    }

    public static SessionUnexpectedLoggingOut getInstance() {
        return instance;
    }

    private SessionUnexpectedLoggingOut() {
    }

    @Override
    public void entry(final SessionContext context) {
        // The timer is started before the disconnect is scheduled, so a disconnect that never
        // completes still ends in onTimeout.
        context.startTimeoutTimer(SessionTimerType.LOGGING_OUT_FROM_UDC);
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.getSession().getXmppClient().disconnect();
            }
        });
    }

    @Override
    public void onTimeout(final SessionContext context, SessionTimerType timerType, int timerId) {
        switch (timerType) {
            case LOGGING_OUT_FROM_UDC:
                context.startTask(new Runnable() {
                    @Override
                    public void run() {
                        logger.error("login request was timeout");
                        context.getSession().onError(
                                new SessionException(SessionError.LOGIN_TIMEOUT_IN_UDC, "login request was timeout")
                        );
                    }
                });
                context.setState(SessionOffline.getInstance());
                break;
            // Any other timer type is only logged and leaves the state unchanged.
            default:
                logger.warn("Unexpected Timer ID: " + timerType.name());
                break;
        }
    }

    @Override
    public void onDisconnect(final SessionContext context) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.getSession().onError(new SessionException(SessionError.LOGIN_FAILED, "Internal Error"));
            }
        });
        context.setState(SessionOffline.getInstance());
    }

    @Override
    public void onXmppError(final SessionContext context, final XmppError xmppError, final String description) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.getSession().onError(
                        new SessionException(SessionError.LOGIN_FAILED, xmppError.name() + ": " + description)
                );
            }
        });
        context.setState(SessionOffline.getInstance());
    }
}
