/*
 * Joins a conference: on entry this state starts the JOINING_CONFERENCE timer (32 s) and sends the
 * XMPP join for context.messageTo and context.confId in a task. onConferenceActivated moves to
 * ConferenceActive, while a timeout, a login, a logout, an XMPP conference error or a Mibevo error
 * each report a ConferenceException and move to ConferenceIdle. Stopping signs off from Mibevo and
 * goes idle without an error, and incoming invites are rejected while the join goes on. In each
 * failure handler the error report runs inside a task given to context.startTask, while the
 * handler itself makes the switch to ConferenceIdle.
 */
package com.velralio.vc;

import com.velralio.signaling.ConferenceXmppError;
import com.velralio.signaling.MibevoInformation;
import com.mibevo.LmiDeviceManager.LmiVideoCapturer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceUdcJoining extends ConferenceStarting {
    private static final Logger logger = LoggerFactory.getLogger(com.velralio.vc.ConferenceUdcJoining.class);
    /**
     * A single shared instance serves every context, and the private constructor keeps it the only
     * one; it is also passed to conference.onConferenceError to name the state that reports the
     * error.
     */
    private static ConferenceState instance = new ConferenceUdcJoining();

    @Override
    protected Logger getLogger() {
        return logger;
    }

    private ConferenceUdcJoining() {
    }

    public static ConferenceState getInstance() {
        return instance;
    }

    @Override
    public void entry(final ConferenceContext context) {
        // The timer starts before the join task so the 32 s budget covers the whole join; if
        // activation never arrives, onTimeout below moves to idle.
        context.startTimeoutTimer(ConferenceTimerType.JOINING_CONFERENCE);
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // apply the current camera mute state before joining
                LmiVideoCapturer.setCameraMute(context.isCameraMute.get());

                try {
                    context.conference.conferenceXmppClient.join(context.messageTo, context.confId);
                } catch (IOException ex) {
                    // The text is the exception's toString plus a suffix, e.g.
                    // 'java.io.IOException: closed was occurred'. This catch reports
                    // INTERNAL_ERROR but does not change the state itself.
                    final String errText = String.format("%s was occurred", ex);
                    logger.error(errText, ex);
                    context.conference.onConferenceError(new ConferenceException(ConferenceError.INTERNAL_ERROR, null, errText, ex), instance);
                }
            }
        });
    }

    @Override
    public void onTimeout(final ConferenceContext context, final ConferenceTimerType timerType, final int id) {
        // Only JOINING_CONFERENCE is acted on; the id argument is not consulted, and any other
        // timer type is only logged as a warning.
        switch (timerType) {
            case JOINING_CONFERENCE: {
                context.startTask(new Runnable() {
                    @Override
                    public void run() {
                        context.conference.onConferenceError(new ConferenceException(ConferenceError.START_CONFERENCE_FAILED, ConferenceDetailError.TIME_OUT, "Join request was timeout."), instance);
                    }
                });
                context.setState(ConferenceIdle.getInstance());
            }
            break;
            default:
                logger.warn("Unexpected Timer Type: " + timerType.name());
        }
    }

    @Override
    public void stopConference(final ConferenceContext context) {

        context.startTask(new Runnable() {
            @Override
            public void run() {
                // Stopping while joining signs off from Mibevo and goes idle without reporting an
                // error.
                context.conference.mibevoClient.signOff();
            }
        });
        // The switch to idle is made here directly, not after the sign-off task has finished.
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void unInitializeInstance(final ConferenceContext context) {
        // Signs off only; unlike stopConference, this leaves the state unchanged.
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.conference.mibevoClient.signOff();
            }
        });
    }

    @Override
    public void onLogin(final ConferenceContext context) {
        // A login event during the join is reported as INTERNAL_ERROR with an empty message, and
        // then the state goes idle.
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.conference.onConferenceError(new ConferenceException(ConferenceError.INTERNAL_ERROR, null, ""), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onLogout(final ConferenceContext context, final String reason) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // The logout reason is passed as the error message exactly as given.
                context.conference.onConferenceError(new ConferenceException(ConferenceError.SESSION_DISCONNECTED, null, reason), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onInviteRequest(final ConferenceContext context, final String messageFrom, final String jid, final String confId, final boolean isPrivate, final MibevoInformation mibevoInformation) {
        // incoming invites are rejected while joining
        context.startTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // The rejection uses only messageFrom and confId; jid is unused and the join
                    // continues in this state.
                    context.conference.conferenceXmppClient.reject(messageFrom, confId);
                } catch (IOException ex) {
                    final String errText = String.format("%s was occurred", ex);
                    logger.error(errText, ex);
                    context.conference.onConferenceError(new ConferenceException(ConferenceError.INTERNAL_ERROR, null, errText, ex), instance);
                }
            }
        });
    }

    @Override
    public void onConferenceError(final ConferenceContext context, final ConferenceXmppError xmppError, final String reason) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // The detail code is derived from the XMPP error, and the contact's cid and name
                // are read when the task runs, not when the event arrived.
                final ConferenceDetailError errorDetail = ConferenceDetailError.getEnum(xmppError);
                final String cid = context.contact.getCid();
                final String name = context.contact.getName();
                context.conference.onConferenceError(new ConferenceException(ConferenceError.START_CONFERENCE_FAILED, errorDetail, reason, cid, name), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onConferenceActivated(final ConferenceContext context) {
        // This is the only exit from this state that reports no error.
        context.setState(ConferenceActive.getInstance());
    }

    @Override
    public void onMibevoError(final ConferenceContext context, final int messageType) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // The message carries the raw Mibevo messageType; for example, 7 gives 'Error
                // occurred in MibevoClient messageType = 7'.
                context.conference.onConferenceError(new ConferenceException(ConferenceError.START_CONFERENCE_FAILED, ConferenceDetailError.V_CLIENT_ERROR, String.format("Error occurred in MibevoClient messageType = %d", messageType)), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }
}
