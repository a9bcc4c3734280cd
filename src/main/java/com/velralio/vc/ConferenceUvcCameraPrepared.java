/*
 * Prepares a UVC camera before a conference starts: on entry, a task starts the UVC camera client,
 * opens it if a USB device is connected, and then moves to ConferenceRequestingLicenseCredentials.
 * Stopping returns to ConferenceIdle without reporting an error. A login reports INTERNAL_ERROR, a
 * logout reports SESSION_DISCONNECTED, and a leave response, an XMPP conference error or a Mibevo
 * error report START_CONFERENCE_FAILED; each of these then goes idle. Incoming invites are
 * rejected and the state is kept, and this state starts no timer.
 */
package com.velralio.vc;

import com.velralio.signaling.ConferenceXmppError;
import com.velralio.signaling.MibevoInformation;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceUvcCameraPrepared extends ConferenceStarting {
    private static final Logger logger = LoggerFactory.getLogger(com.velralio.vc.ConferenceUvcCameraPrepared.class);
    private static ConferenceState instance = new ConferenceUvcCameraPrepared();

    @Override
    protected Logger getLogger() {
        return logger;
    }

    private ConferenceUvcCameraPrepared() {
    }

    public static ConferenceState getInstance() {
        return instance;
    }

    @Override
    public void entry(final ConferenceContext context) {
        context.startTask(new Runnable() {
            @Override
            public void run() {

                try {
                    // start runs first so the client is ready before it is asked for a connected
                    // device; open is skipped when no device is attached, and the flow goes on
                    // either way.
                    context.conference.getUvcCameraClient().start();
                    if (context.conference.getUvcCameraClient().getConnectedUsbDevice(context.conference.session.getAndroidContext()) != null) {
                        context.conference.getUvcCameraClient().open();
                    }
                } catch (UnsupportedOperationException ex) {
                    logger.error(ex.toString());
                }

                // The state change is made inside the task, after the camera work, so the next
                // state is entered only once start and open have returned.
                context.setState(ConferenceRequestingLicenseCredentials.getInstance());
            }
        });
    }

    @Override
    public void stopConference(final ConferenceContext context) {
        // Unlike ConferenceUdcJoining, stopping here is a direct switch to idle with no sign-off
        // and no error report.
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onLogin(final ConferenceContext context) {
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
                // An empty reason is replaced, so '' yields 'Unexpected Logout'; a null reason
                // fails the equals check and is passed on as null.
                final String message = "".equals(reason) ? "Unexpected Logout" : reason;
                context.conference.onConferenceError(new ConferenceException(ConferenceError.SESSION_DISCONNECTED, null, message), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onInviteRequest(final ConferenceContext context, final String messageFrom, final String jid, final String confId, final boolean isPrivate, final MibevoInformation mibevoInformation) {
        // incoming invites are rejected while preparing the camera
        context.startTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // jid, isPrivate and mibevoInformation are not used; only messageFrom and
                    // confId go into the rejection.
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
    public void onLeaveResponse(final ConferenceContext context, final String confId, final String confSessionId, final int leaveType) {
        // Any leave response in this state is reported as a cancelled start, whatever confId,
        // confSessionId or leaveType hold.
        context.startTask(new Runnable() {
            @Override
            public void run() {
                final String cid = context.contact.getCid();
                final String name = context.contact.getName();
                context.conference.onConferenceError(new ConferenceException(ConferenceError.START_CONFERENCE_FAILED,
                        ConferenceDetailError.CONFERENCE_ERROR_STATE_ANOTHER, "Conference was cancelled.", cid, name), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onConferenceError(final ConferenceContext context, final ConferenceXmppError xmppError, final String reason) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // The detail code comes from the XMPP error, and the contact's cid and name are
                // read when the task runs.
                final ConferenceDetailError errorDetail = ConferenceDetailError.getEnum(xmppError);
                final String cid = context.contact.getCid();
                final String name = context.contact.getName();
                context.conference.onConferenceError(new ConferenceException(ConferenceError.START_CONFERENCE_FAILED, errorDetail, reason, cid, name), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onMibevoError(final ConferenceContext context, final int messageType) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // As in ConferenceUdcJoining, the raw messageType is formatted into the message
                // and the state goes idle right after the task is handed off.
                context.conference.onConferenceError(new ConferenceException(ConferenceError.START_CONFERENCE_FAILED, ConferenceDetailError.V_CLIENT_ERROR, String.format("Error occurred in MibevoClient messageType = %d", messageType)), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

}
