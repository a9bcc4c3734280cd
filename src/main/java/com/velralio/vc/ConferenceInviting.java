/*
 * Outgoing-call state. On entry it resets the per-invite flags, starts the INVITING timeout and
 * sends an XMPP invite to the jid for context.cid, then reacts to the signaling replies.
 * onInviteTrying and onInviteForwarding only record data, and onInviting stores the conference id
 * and may turn into a cancel. An accept or reject response resolves the contact and moves to
 * Prepared or to Idle. Cancellation is two-phase through the shared isCancelled and
 * onInvitingIsAlreadyCalled flags. Timeout, stop, login, logout and signaling or Mibevo errors all
 * end in Idle, mostly after queueing an error report.
 */
package com.velralio.vc;

import com.velralio.auth.AuthClientException;
import com.velralio.auth.DiscoveryClientException;
import com.velralio.logupload.AnalysisLogUploadClient;
import com.velralio.logupload.AnalysisLogUploadClientException;
import com.velralio.signaling.ConferenceXmppError;
import com.velralio.signaling.MibevoInformation;
import com.velralio.util.StringHelper;
import com.mibevo.LmiDeviceManager.LmiVideoCapturerManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceInviting extends ConferenceSignaling {
    private static final Logger logger = LoggerFactory.getLogger(ConferenceInviting.class);
    private static ConferenceState instance = new ConferenceInviting();

    @Override
    protected Logger getLogger() {
        return logger;
    }

    private ConferenceInviting() {
    }

    public static ConferenceState getInstance() {
        return instance;
    }

    @Override
    public void entry(final ConferenceContext context) {
        // The state object is a shared singleton, so all per-invite data lives on the context and
        // is reset on each entry. A cancel flag or confId left over from an earlier call would
        // otherwise carry into this one.
        context.isCancelled.set(false);
        context.onInvitingIsAlreadyCalled.set(false);
        context.confId = null;
        context.startTimeoutTimer(ConferenceTimerType.INVITING);
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // The target jid is derived inside the task from context.cid, which must already
                // be set when this state is entered.
                String targetJid = context.conference.session.getJid(context.cid);
                try {
                    context.conference.conferenceXmppClient.invite(new String[]{targetJid},
                            context.privateCode);
                } catch (IOException e) {
                    String message = String.format("%s was occurred", e);
                    logger.error(message, e);
                    context.conference.onConferenceError(new ConferenceException(
                                    ConferenceError.INTERNAL_ERROR, null, message, e), instance);
                    // A failed invite stops the task, so the analytics event is skipped. This
                    // state itself does not change here, and the INVITING timer is still running.
                    return;
                }
                // Analytics posting is best effort: each of the four listed exception types is
                // only logged and never fails the invite.
                try {
                    context.conference.session.getAnalysisLogUploadClient()
                            .postCallEvent(AnalysisLogUploadClient.CallEventType.INVITE, context.conference.session.getClientId(), context.conference.session.getCid());
                } catch (AnalysisLogUploadClientException | AuthClientException | IOException
                        | DiscoveryClientException e) {
                    logger.warn("Failed to postCallEvent()", e);
                }
            }
        });
    }

    @Override
    public void setDefaultImageConversion(
            ConferenceContext context,
            Conference.ImageConversionType imageConversionType) {
        // Allowed while inviting and only recorded on the context; nothing else happens here.
        context.imageConversionType = imageConversionType;
    }

    @Override
    public void onTimeout(final ConferenceContext context, ConferenceTimerType type, int timerId) {
        switch (type) {
            case INVITING:
                context.startTask(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Sends the cancel to context.messageTo, which only onInviteForwarding
                            // sets, and to context.confId, which stays null until onInviting
                            // arrives. Both values are read when the task runs, not when the timer
                            // fires.
                            context.conference.conferenceXmppClient.cancel(context.messageTo, context.confId);
                        } catch (IOException e) {
                            String message = String.format("%s was occurred", e);
                            logger.error(message, e);
                            context.conference.onConferenceError(new ConferenceException(
                                            ConferenceError.INTERNAL_ERROR, null, message, e), instance);
                            return;
                        }
                        // context.contact is dereferenced without a null check. In this state only
                        // onAcceptResponse and onRejectResponse assign it, so it must already hold
                        // the invited contact when the invite starts.
                        String contactCid = context.contact.getCid();
                        String contactName = context.contact.getName();
                        context.conference.onConferenceError(new ConferenceException(
                                        ConferenceError.INVITE_FAILED,
                                        ConferenceDetailError.TIME_OUT,
                                        "invite request was timeout.",
                                        contactCid, contactName),
                                instance);
                    }
                });
                // The move to Idle happens immediately, while the cancel and the INVITE_FAILED
                // report run later in the queued task.
                context.setState(ConferenceIdle.getInstance());
                break;
            default:
                logger.warn("Unexpected Timer Type: " + type);
                break;
        }
    }

    @Override
    public void stopConference(ConferenceContext context) {
        // Stopping leaves for Idle without sending a cancel and without an error report.
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void cancelInvite(ConferenceContext context) {
        // Before onInviting has arrived, the cancel is only remembered in isCancelled and carried
        // out when onInviting comes. After it, the state moves straight to Cancelling.
        if (context.onInvitingIsAlreadyCalled.get()) {
            context.setState(ConferenceCancelling.getInstance());
        } else {
            context.isCancelled.set(true);
        }
    }

    /**
     * Applied directly to the Mibevo capturer manager, with no context state involved.
     */
    @Override
    public void setUVCCameraEnable(ConferenceContext context, boolean enable) {
        LmiVideoCapturerManager.setUVCCameraEnable(enable);
    }

    @Override
    public void onLogin(final ConferenceContext context) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // A login event here is reported as an INTERNAL_ERROR with an empty message, and
                // the invite is abandoned.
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
                // An empty message is replaced with "Unexpected Logout". A null message fails the
                // equals check and is passed on as null.
                String msg = "".equals(message) ? "Unexpected Logout" : message;
                context.conference.onConferenceError(new ConferenceException(
                        ConferenceError.SESSION_DISCONNECTED, null, msg), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onInviteRequest(final ConferenceContext context, final String messageFrom,
                                final String jid, final String confId, boolean isPrivate, MibevoInformation information) {
        // An incoming invite is declined while this call is outgoing, and the state does not
        // change. Only a failed reject is reported, as INTERNAL_ERROR.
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
    public void onInviteTrying(final ConferenceContext context, final String messageFrom, boolean isPrivate) {
        // isPrivate is stored at once, on the calling thread, while the listener notification is
        // queued.
        context.isPrivate = isPrivate;
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.conference.onInviteTrying();
            }
        });
    }

    @Override
    public void onInviting(final ConferenceContext context, final String messageFrom, final String confId) {
        // confId is stored even on the cancel path, so it is on the context before Cancelling is
        // entered.
        context.confId = confId;
        // Pairs with cancelInvite: if a cancel came first, the invite is cancelled now. Otherwise
        // the flag is set so that a later cancelInvite goes straight to Cancelling.
        if (context.isCancelled.get()) {
            context.setState(ConferenceCancelling.getInstance());
        } else {
            context.onInvitingIsAlreadyCalled.set(true);
            context.startTask(new Runnable() {
                @Override
                public void run() {
                    context.conference.onInviting();
                }
            });
        }
    }

    @Override
    public void onInviteForwarding(final ConferenceContext context, String messageFrom, String messageTo) {
        // Records the forwarded recipient, which the timeout path later uses as the target of its
        // cancel.
        context.messageTo = messageTo;
    }

    @Override
    public void onAcceptResponse(final ConferenceContext context, final String jid, final String confId,
                                 final MibevoInformation mibevoInformation) {
        String cid = StringHelper.jid2cid(jid);
        Contact contact;
        try {
            // The contact lookup runs on the calling thread. An IOException is reported as
            // INTERNAL_ERROR and an IllegalArgumentException as INVITE_FAILED, and in both cases
            // the method returns with the state unchanged.
            contact = context.conference.session.getContact(cid);
        } catch (IOException e) {
            String message = String.format("%s was occurred", e);
            logger.error(message, e);
            context.conference.onConferenceError(new ConferenceException(
                            ConferenceError.INTERNAL_ERROR, null, message, e), instance);
            return;
        } catch (IllegalArgumentException e) {
            String message = String.format("%s was occurred", e);
            logger.error(message, e);
            context.conference.onConferenceError(new ConferenceException(
                            ConferenceError.INVITE_FAILED, null, message, e), instance);
            return;
        }
        // A cache miss falls back to the roster web lookup, whose result is stored as returned.
        if (contact == null) {
            logger.warn("Couldn't get contact from cache. getContactWithRosterWebClient from RosterWebAPI");
            contact = context.conference.session.getContactWithRosterWebClient(cid);
        }
        // The contact, confId and Mibevo information are stored before the task is queued and
        // before the move to Prepared, so both the listener and the next state can read them from
        // the context.
        context.contact = contact;
        context.confId = confId;
        context.mibevoInformation = mibevoInformation;
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // The listener hears about the accept before the analytics event is posted; a
                // failure to post is only logged.
                context.conference.onAccepted(context.contact);
                try {
                    context.conference.session.getAnalysisLogUploadClient()
                            .postCallEvent(AnalysisLogUploadClient.CallEventType.ON_ACCEPTED, context.conference.session.getClientId(), context.conference.session.getCid(), confId);
                } catch (AnalysisLogUploadClientException | AuthClientException | IOException
                        | DiscoveryClientException e) {
                    logger.warn("Failed to postCallEvent()", e);
                }
            }
        });
        context.setState(ConferencePrepared.getInstance());
    }

    @Override
    public void onRejectResponse(final ConferenceContext context, final String jid, final String confId) {
        String cid = StringHelper.jid2cid(jid);
        Contact contact;
        try {
            // Same lookup and error mapping as the accept path, but no Mibevo information is
            // stored, and the call ends in Idle instead of Prepared.
            contact = context.conference.session.getContact(cid);
        } catch (IOException e) {
            String message = String.format("%s was occurred", e);
            logger.error(message, e);
            context.conference.onConferenceError(new ConferenceException(
                            ConferenceError.INTERNAL_ERROR, null, message, e), instance);
            return;
        } catch (IllegalArgumentException e) {
            String message = String.format("%s was occurred", e);
            logger.error(message, e);
            context.conference.onConferenceError(new ConferenceException(
                            ConferenceError.INVITE_FAILED, null, message, e), instance);
            return;
        }
        if (contact == null) {
            logger.warn("Couldn't get contact from cache. getContactWithRosterWebClient from RosterWebAPI");
            contact = context.conference.session.getContactWithRosterWebClient(cid);
        }
        context.contact = contact;
        context.confId = confId;
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.conference.onRejected(context.contact);
                try {
                    context.conference.session.getAnalysisLogUploadClient()
                            .postCallEvent(AnalysisLogUploadClient.CallEventType.ON_REJECTED, context.conference.session.getClientId(), context.conference.session.getCid(), confId);
                } catch (AnalysisLogUploadClientException | AuthClientException | IOException
                        | DiscoveryClientException e) {
                    logger.warn("Failed to postCallEvent()", e);
                }
            }
        });
        // skipChangePresenceAvailable is raised only on this reject path, just before the move to
        // Idle.
        context.skipChangePresenceAvailable.set(true);
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onConferenceError(final ConferenceContext context, final ConferenceXmppError conferenceXmppError, final String message) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // Unlike the starting states, the error is reported as INVITE_FAILED together with
                // the contact's cid and name, so context.contact must be non-null when the task
                // runs.
                ConferenceDetailError detailError = ConferenceDetailError.getEnum(conferenceXmppError);
                String contactCid = context.contact.getCid();
                String contactName = context.contact.getName();
                context.conference.onConferenceError(new ConferenceException(
                        ConferenceError.INVITE_FAILED, detailError, message, contactCid, contactName), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onMibevoError(final ConferenceContext context, final int messageType) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                String contactCid = context.contact.getCid();
                String contactName = context.contact.getName();
                // Reported as INVITE_FAILED with detail V_CLIENT_ERROR and the contact's identity.
                // messageType is only embedded in the text, and the state moves to Idle right
                // away.
                context.conference.onConferenceError(new ConferenceException(
                        ConferenceError.INVITE_FAILED, ConferenceDetailError.V_CLIENT_ERROR,
                        String.format("Error occurred in MibevoClient messageType = %d", messageType),
                        contactCid, contactName), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }
}
