package com.velralio.vc;

import com.velralio.auth.AuthClientException;
import com.velralio.auth.DiscoveryClientException;
import com.velralio.logupload.AnalysisLogUploadClient;
import com.velralio.logupload.AnalysisLogUploadClientException;
import com.velralio.signaling.ConferenceXmppError;
import com.velralio.signaling.MibevoInformation;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When you cancel an invitation, your status will soon become Idle.
 * If something goes wrong, notify the error and transition to Idle.
 */
public class ConferenceCancelling extends ConferenceSignaling {
    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(ConferenceCancelling.class);
    /**
     * Each state class returns its own static logger.
     */
    @Override
    protected Logger getLogger(){
        return logger;
    }

    /** Singleton instance */
    private static ConferenceState instance = new ConferenceCancelling();

    /**
     * Private constructor.
     */
    private ConferenceCancelling() {
    }

    /**
     * Get singleton instance.
     * @return singleton instance
     */
    public static ConferenceState getInstance() {
        // Created once at class load and shared by every context. Per-conference data must live in
        // ConferenceContext, never in fields of this class.
        return instance;
    }

    /**
     * In this state, you should cancel it.
     */
    @Override
    public void entry(final ConferenceContext context) {
        // start timer
        context.startTimeoutTimer(ConferenceTimerType.CANCELLING);

        // task
        context.startTask(new Runnable() {
            @Override
            public void run(){
                // The XMPP cancel is sent before the log event. If it fails, the error is
                // reported, the log post is skipped, and this task makes no state change. The
                // state then stays Cancelling until the timer or a response moves it.
                try {
                    // cancellation of XMPP invitation
                    context.conference.conferenceXmppClient.cancel(context.messageTo, context.confId);
                } catch (IOException e) {
                    // XMPP exceptions are notified to the observer
                    String errorMessage = String.format("%s was occurred", e);
                    logger.error(errorMessage, e);
                    // notify error event to observers.
                    ConferenceException conferenceException = new ConferenceException(ConferenceError.INTERNAL_ERROR,
                            null, errorMessage, e);
                    context.conference.onConferenceError(conferenceException, instance);
                    return;
                }

                // Posting the analysis event is best effort. Every listed failure is only logged
                // as a warning and does not affect the cancellation.
                try {
                    // cancel Invite event posting to the analysis log server
                    context.conference.session.getAnalysisLogUploadClient().postCallEvent(AnalysisLogUploadClient.CallEventType.CANCEL_INVITE,
                            context.conference.session.getClientId(), context.conference.session.getCid());

                } catch (AnalysisLogUploadClientException | AuthClientException | IOException |
                        DiscoveryClientException e) {
                    logger.warn("Failed to postCallEvent()", e);
                }
            }
        });
    }

    /**
     * This request should fail.
     * Notify the reason to the observer.
     */
    @Override
    public void onTimeout(final ConferenceContext context, ConferenceTimerType type, int timerId) {
        // Only the CANCELLING timer is handled. Any other type is logged and ignored, leaving the
        // state unchanged.
        switch(type) {
            // setState runs right after the notification task is handed over, without waiting for
            // it. Observers may therefore get the error after the state is already Idle.
            case CANCELLING:
                // task
                context.startTask(new Runnable() {
                    @Override
                    public void run(){
                        // notify error event to observers.
                        ConferenceException conferenceException = new ConferenceException(ConferenceError.CANCEL_INVITE_FAILED,
                                ConferenceDetailError.TIME_OUT, "cancelInvite request was timeout.");
                        context.conference.onConferenceError(conferenceException, instance);
                    }
                });
                // transit to Idle
                context.setState(ConferenceIdle.getInstance());
                break;
            default:
                logger.warn("Unexpected Timer Type: " + type.name());
                break;
        }
    }

    /**
     * Give up cancellation.
     * @param context
     */
    @Override
    public void stopConference(ConferenceContext context) {
        // transit to Idle
        context.setState(ConferenceIdle.getInstance());
    }

    /**
     * Login is unexpected while cancelling, notify an error.
     * @param context
     */
    @Override
    public void onLogin(final ConferenceContext context) {
        // task
        context.startTask(new Runnable() {
            // Reported with an empty message, since no detail is available for an unexpected
            // login.
            @Override
            public void run(){
                // notify error event to observers.
                ConferenceException conferenceException = new ConferenceException(ConferenceError.INTERNAL_ERROR, null, "");
                context.conference.onConferenceError(conferenceException, instance);
            }
        });
        // transit to Idle
        context.setState(ConferenceIdle.getInstance());
    }

    /**
     * The session was disconnected while cancelling, notify an error.
     * @param context
     */
    @Override
    public void onLogout(final ConferenceContext context, final String message) {
        // task
        context.startTask(new Runnable() {

            // The logout message is passed through as given, including an empty one.
            @Override
            public void run() {
                // notify error event to observers.
                ConferenceException conferenceException = new ConferenceException(ConferenceError.SESSION_DISCONNECTED, null, message);
                context.conference.onConferenceError(conferenceException, instance);
            }
        });
        // transit to Idle
        context.setState(ConferenceIdle.getInstance());
    }

    /**
     * Receive an invitation to a call When it is receiving a cancellation.
     * @param context
     * @param messageFrom
     * @param jid
     * @param confId
     * @param isPrivate
     * @param information
     */
    @Override
    public void onInviteRequest(final ConferenceContext context, final String messageFrom, String jid, final String confId, boolean isPrivate, MibevoInformation information) {
        // task
        new Thread() {
            // Uses a plain new Thread instead of context.startTask. It also changes no state: the
            // incoming invite is rejected and cancelling continues.
            @Override
            public void run(){
                try {
                    // reject the invitation
                    context.conference.conferenceXmppClient.reject(messageFrom, confId);
                } catch (IOException e) {
                    // XMPP exceptions are notified to the observer
                    String errorMessage = String.format("%s was occurred", e);
                    logger.error(errorMessage, e);
                    // notify error event to observers.
                    ConferenceException conferenceException = new ConferenceException(ConferenceError.INTERNAL_ERROR, null, errorMessage, e);
                    context.conference.onConferenceError(conferenceException, instance);
                }
            }
        }.start();
    }

    /**
     * Cancellation successful.
     * Notify it to the observer.
     * @param context
     * @param jids
     * @param confId
     */
    @Override
    public void onCancelResponse(final ConferenceContext context, String[] jids, String confId) {
        // task
        context.startTask(new Runnable() {
            // jids and confId are not used. Any cancel response counts as success.
            @Override
            public void run(){
                // notify cancellation of invitation to observers.
                context.conference.onInviteCanceled();
            }
        });

        // transit to Idle
        context.setState(ConferenceIdle.getInstance());
    }

    /**
     * Cancellation failed.
     * Notify an error to the observer.
     *
     * @param context Conference context.
     * @param messageType An error message type.
     */
    @Override
    public void onMibevoError(final ConferenceContext context, final int messageType) {
        // task
        context.startTask(new Runnable() {
            // messageType only ends up in the message text. The detail is always V_CLIENT_ERROR.
            @Override
            public void run(){
                // notify error event to observers.
                ConferenceException conferenceException = new ConferenceException(ConferenceError.CANCEL_INVITE_FAILED,
                        ConferenceDetailError.V_CLIENT_ERROR, String.format("Error occurred in MibevoClient messageType = %d", messageType));
                context.conference.onConferenceError(conferenceException, instance);
            }
        });

        // transit to Idle
        context.setState(ConferenceIdle.getInstance());
    }

    /**
     * Cancellation failed.
     * Notify an error to the observer.
     *
     * @param context Conference context.
     * @param conferenceXmppError Conference error detail.
     * @param message Human-readable description.
     */
    @Override
    public void onConferenceError(final ConferenceContext context, final ConferenceXmppError conferenceXmppError, final String message) {
        // task
        context.startTask(new Runnable() {
            // The XMPP error is mapped by constant name; names with no match become
            // CONFERENCE_ERROR_UNKNOWN.
            @Override
            public void run(){
                // notify error event to observers.
                ConferenceDetailError e = ConferenceDetailError.getEnum(conferenceXmppError);
                // Only this error path adds the contact's cid and name. They are read when the
                // task runs, not when the error arrived.
                String cid = context.contact.getCid();
                String name = context.contact.getName();
                ConferenceException conferenceException = new ConferenceException(ConferenceError.CANCEL_INVITE_FAILED, e, message, cid, name);
                context.conference.onConferenceError(conferenceException, instance);
            }
        });

        // transit to Idle
        context.setState(ConferenceIdle.getInstance());
    }
}
