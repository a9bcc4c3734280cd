/*
 * First starting step: starts the INITIALIZING_MIBEVO timeout timer, then initializes the Mibevo
 * client on a queued task and waits for the client's callback. Failure handlers follow one
 * pattern: queue a task that reports a ConferenceException tagged with this state, then switch to
 * Idle on the calling thread without waiting for that report. An incoming invite request is
 * rejected without any state change.
 */
package com.velralio.vc;

import com.velralio.signaling.ConferenceXmppError;
import com.velralio.signaling.MibevoInformation;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starting step that initializes the MibevoClient. onInitialized moves on to
 * ConferenceLoggingInMibevo; timeout, stop, login, logout, XMPP and Mibevo errors all fall back to
 * Idle.
 */
public class ConferenceInitializingMibevo extends ConferenceStarting {
    private static final Logger logger = LoggerFactory.getLogger(ConferenceInitializingMibevo.class);
    private static ConferenceState instance = new ConferenceInitializingMibevo();

    @Override
    protected Logger getLogger() {
        return logger;
    }

    private ConferenceInitializingMibevo() {
    }

    public static ConferenceState getInstance() {
        return instance;
    }

    @Override
    public void entry(final ConferenceContext context) {
        // The timer starts before the task is queued, so an initialize() that never calls back
        // still ends in onTimeout.
        context.startTimeoutTimer(ConferenceTimerType.INITIALIZING_MIBEVO);
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // Dispose a previous MibevoClient instance before initializing again
                if (context.needMibevoDispose.get()) {
                    // The flag is cleared before dispose() is called, so if dispose() throws, the
                    // next entry will not try it again.
                    context.needMibevoDispose.set(false);
                    context.conference.mibevoClient.dispose();
                }
                context.conference.mibevoClient.initialize();
            }
        });
    }

    @Override
    public void onTimeout(final ConferenceContext context, ConferenceTimerType type, int timerId) {
        switch (type) {
            // Only the INITIALIZING_MIBEVO timer belongs to this state. Any other type is logged
            // and otherwise ignored, with no state change.
            case INITIALIZING_MIBEVO:
                context.startTask(new Runnable() {
                    @Override
                    public void run() {
                        context.conference.onConferenceError(new ConferenceException(
                                ConferenceError.START_CONFERENCE_FAILED,
                                ConferenceDetailError.TIME_OUT, "Mibevo Initialization was timeout."),
                                instance);
                    }
                });
                // The state changes right away, while the error report runs later from the queued
                // task.
                context.setState(ConferenceIdle.getInstance());
                break;
            default:
                logger.warn("Unexpected Timer Type: " + type.name());
                break;
        }
    }

    @Override
    public void stopConference(ConferenceContext context) {
        // Stopping during initialization drops to Idle without an error report. This method does
        // not cancel the initialize task that is already queued.
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onLogin(final ConferenceContext context) {
        // A login event here is treated as an INTERNAL_ERROR with no detail and an empty message,
        // and the start is abandoned.
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.conference.onConferenceError(new ConferenceException(
                        ConferenceError.INTERNAL_ERROR, null, ""), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onLogout(final ConferenceContext context, final String message) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // The logout message is passed through unchanged, even when empty.
                // ConferenceInviting, by contrast, substitutes a default for an empty message.
                context.conference.onConferenceError(new ConferenceException(
                        ConferenceError.SESSION_DISCONNECTED, null, message), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onInviteRequest(final ConferenceContext context, final String messageFrom,
                                final String jid, final String confId, boolean isPrivate, MibevoInformation information) {
        // The sender's invite for confId is declined, and this state stays as it is. Only a failed
        // reject reports an error, as INTERNAL_ERROR with the IOException as cause.
        context.startTask(new Runnable() {
            @Override
            public void run() {
                try {
                    context.conference.conferenceXmppClient.reject(messageFrom, confId);
                } catch (IOException e) {
                    String message = String.format("%s was occurred", e);
                    logger.error(message, e);
                    context.conference.onConferenceError(new ConferenceException(
                            ConferenceError.INTERNAL_ERROR, null, message, e), instance);
                }
            }
        });
    }

    @Override
    public void onConferenceError(final ConferenceContext context, final ConferenceXmppError conferenceXmppError, final String message) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // Maps the signaling error to a detail code. In this state the top-level code is
                // always START_CONFERENCE_FAILED.
                ConferenceDetailError detailError = ConferenceDetailError.getEnum(conferenceXmppError);
                context.conference.onConferenceError(new ConferenceException(
                        ConferenceError.START_CONFERENCE_FAILED, detailError, message), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onInitialized(final ConferenceContext context) {
        // Success path: no task and no error report, only the move to the next starting step. It
        // is the one transition in this state that does not go to Idle.
        context.setState(ConferenceLoggingInMibevo.getInstance());
    }

    @Override
    public void onMibevoError(final ConferenceContext context, final int messageType) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // messageType appears only in the message text. For example, 3 gives "Error
                // occurred in MibevoClient messageType = 3", and the detail is always
                // V_CLIENT_ERROR.
                context.conference.onConferenceError(new ConferenceException(
                        ConferenceError.START_CONFERENCE_FAILED, ConferenceDetailError.V_CLIENT_ERROR,
                        String.format("Error occurred in MibevoClient messageType = %d", messageType)), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }
}
