/*
 * Starts the media client's initialization on a background task and guards it with the
 * INITIALIZING_MIBEVO timer. A stop request, login, logout, signaling error or media error moves
 * to Idle. Each of these except stop first reports an error on a background task, with login as
 * INTERNAL_ERROR, logout as SESSION_DISCONNECTED and the rest as START_CONFERENCE_FAILED. Invites
 * that arrive meanwhile are rejected without leaving the state.
 */
package com.velralio.vc;

import com.velralio.signaling.ConferenceXmppError;
import com.velralio.signaling.MibevoInformation;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starting step that initializes MibevoClient under a timeout. Success moves to
 * ConferenceRegisterLicenseLoggingIn; a timeout or any error goes back to Idle.
 */
public class ConferenceRegisterLicenseInitializing extends ConferenceStarting {

    private static final Logger logger = LoggerFactory.getLogger(ConferenceRegisterLicenseInitializing.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }

    private static ConferenceState instance = new ConferenceRegisterLicenseInitializing();

    private ConferenceRegisterLicenseInitializing() {
    }

    public static ConferenceState getInstance() {
        return instance;
    }

    @Override
    public void entry(final ConferenceContext context) {
        // The timer starts before initialize is queued, so time spent waiting for the task also
        // counts toward the timeout.
        context.startTimeoutTimer(ConferenceTimerType.INITIALIZING_MIBEVO);
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // Nothing here waits on initialize; the state moves on only through onInitialized,
                // a timeout or one of the events below.
                context.conference.mibevoClient.initialize();
            }
        });
    }

    @Override
    public void onTimeout(final ConferenceContext context,
                          final ConferenceTimerType type,
                          final int timerId) {
        // Only INITIALIZING_MIBEVO is handled; any other timer type is logged and the state is
        // kept.
        switch (type) {
            case INITIALIZING_MIBEVO:
                // run outside of STM
                context.startTask(new Runnable() {
                    @Override
                    public void run() {
                        context.conference.onConferenceError(
                                new ConferenceException(
                                        ConferenceError.START_CONFERENCE_FAILED,
                                        ConferenceDetailError.TIME_OUT,
                                        "Mibevo Initialization was timeout."),
                                getInstance());

                    }
                });
                // The timeout is reported with TIME_OUT as detail under START_CONFERENCE_FAILED,
                // and Idle is set without waiting for initialize to finish.
                context.setState(ConferenceIdle.getInstance());
                break;
            default:
                logger.warn("Unexpected Timer Type: " + type.name());
        }
    }

    @Override
    public void stopConference(final ConferenceContext context) {
        // run Idle
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onLogin(final ConferenceContext context) {
        // run outside of STM
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.conference.onConferenceError(
                        new ConferenceException(
                                ConferenceError.INTERNAL_ERROR,
                                null,
                                ""),
                        getInstance());
            }
        });

        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onLogout(final ConferenceContext context, final String logoutMessage) {

        // run outside of STM
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // Unlike ConferencePrepared, an empty logoutMessage is passed on unchanged rather
                // than replaced.
                context.conference.onConferenceError(
                        new ConferenceException(
                                ConferenceError.SESSION_DISCONNECTED,
                                null,
                                logoutMessage),
                        getInstance());
            }
        });

        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onInviteRequest(final ConferenceContext context,
                                final String messageFrom,
                                final String jid,
                                final String confId,
                                final boolean isPrivate,
                                final MibevoInformation mibevoInformation) {

        // ignore invite
        context.startTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // The invite is declined to its transport sender; the pending initialization
                    // and the timeout timer are left running.
                    context.conference.conferenceXmppClient.reject(messageFrom, confId);
                } catch (IOException e) {
                    String logMsg = String.format("%s was occurred", e);
                    logger.error(logMsg, e);
                    context.conference.onConferenceError(
                            new ConferenceException(
                                    ConferenceError.INTERNAL_ERROR, null, logMsg, e),
                            getInstance());
                }
            }
        });
    }

    @Override
    public void onConferenceError(final ConferenceContext context,
                                  final ConferenceXmppError conferenceXmppError,
                                  final String message) {
        // run outside of STM
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // Unlike ConferencePrepared, signaling errors here are classed as
                // START_CONFERENCE_FAILED, again naming the contact stored before the start.
                ConferenceDetailError conferenceErrorType = ConferenceDetailError.getEnum(conferenceXmppError);
                String cid = context.contact.getCid();
                String userName = context.contact.getName();

                context.conference.onConferenceError(
                        new ConferenceException(
                                ConferenceError.START_CONFERENCE_FAILED,
                                conferenceErrorType,
                                message,
                                cid,
                                userName),
                        getInstance());
            }
        });

        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onInitialized(final ConferenceContext context) {
        // onInitialized is the one handler here that moves forward instead of to Idle.
        context.setState(ConferenceRegisterLicenseLoggingIn.getInstance());
    }

    @Override
    public void onMibevoError(final ConferenceContext context, final int messageType) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // Media-client errors also count as a failed start, with V_CLIENT_ERROR as the
                // detail and the message type in the text.
                context.conference.onConferenceError(
                        new ConferenceException(
                                ConferenceError.START_CONFERENCE_FAILED,
                                ConferenceDetailError.V_CLIENT_ERROR,
                                String.format("Error occurred in MibevoClient messageType = %d", messageType)),
                        getInstance());
            }
        });

        context.setState(ConferenceIdle.getInstance());
    }
}
