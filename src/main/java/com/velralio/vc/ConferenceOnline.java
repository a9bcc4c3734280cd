/*
 * Handles requests while logged in to the signaling server with no conference under way. Outgoing
 * invite, join and room-creation requests fill ConferenceContext with the ids, private code and a
 * contact, then hand over to the Inviting, Joining or CreatingRoom state. An incoming invite fills
 * the context the same way and moves to Ringing. Contacts come from the session cache, and the
 * roster web API is asked when the cache returns null. Entering the state marks the user AVAILABLE
 * unless a context flag asks to skip that once; logout, media-client errors and two signaling
 * errors return to Idle.
 */
package com.velralio.vc;

import android.view.TextureView;

import com.velralio.logupload.AnalysisLogUploadClient;
import com.velralio.signaling.ConferenceXmppError;
import com.velralio.signaling.MibevoInformation;
import com.velralio.util.StringHelper;
import com.mibevo.LmiDeviceManager.LmiVideoCapturerManager;

import java.io.IOException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conference state while online on the Signaling server.
 *
 */
public class ConferenceOnline extends ConferenceState {

    private static final Logger logger = LoggerFactory.getLogger(ConferenceOnline.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }

    private static ConferenceState instance = new ConferenceOnline();

    private ConferenceOnline() {
    }

    public static ConferenceState getInstance() {
        return instance;
    }

    @Override
    public AnalysisLogUploadClient.ConferenceErrorState getConferenceErrorState() {
        // Log analysis classes errors raised in this state as AFTER_CONFERENCE.
        return AnalysisLogUploadClient.ConferenceErrorState.AFTER_CONFERENCE;
    }

    @Override
    public void entry(final ConferenceContext context) {

        // skipChangePresenceAvailable is a one-shot flag: it is cleared as soon as it suppresses
        // one presence update, so the next entry sends AVAILABLE again.
        if(context.skipChangePresenceAvailable.get()) {
            logger.info("skip ChangePresence");
            context.skipChangePresenceAvailable.set(false);
        } else {
            try {
                context.conference.session.changePresence(Session.PresenceStateType.AVAILABLE, null);
            } catch (IOException e) {
                // A failed presence update is reported to the listener, but the state stays
                // Online.
                String logMsg = String.format("%s was occurred", e);
                logger.error(logMsg, e);
                context.conference.onConferenceError(
                        new ConferenceException(
                                ConferenceError.INTERNAL_ERROR, null, logMsg, e),
                        getInstance());
            }
        }
    }

    @Override
    public void invite(final ConferenceContext context, final String cid, final String privateCode) {
        // messageTo is cleared because an outgoing invite has no incoming message to answer;
        // onInviteRequest sets it to the sender instead.
        context.messageTo = "";
        context.cid = cid;
        context.privateCode = privateCode;

        // retrieve contact record
        Contact contact;
        // An IOException is reported as INTERNAL_ERROR and an IllegalArgumentException from the
        // lookup as INVITE_FAILED; either way the method returns and the state does not change.
        try {
            contact = context.conference.session.getContact(cid);
        } catch (IOException e) {
            String logMsg = String.format("%s was occurred", e);
            logger.error(logMsg, e);
            context.conference.onConferenceError(
                    new ConferenceException(
                            ConferenceError.INTERNAL_ERROR, null, logMsg, e),
                    getInstance());
            return;
        } catch (IllegalArgumentException e) {
            String logMsg = String.format("%s was occurred", e);
            logger.error(logMsg, e);
            context.conference.onConferenceError(
                    new ConferenceException(
                            ConferenceError.INVITE_FAILED, null, logMsg, e),
                    getInstance());
            return;
        }

        // not found in cache, try to get contact using WebAPI
        if (contact == null) {
            // The roster web API is tried only when the cache lookup itself succeeded but returned
            // null; the exceptions above skip it.
            logger.warn("Couldn't get contact from cache. getContactWithRosterWebClient from RosterWebAPI");
            contact = context.conference.session.getContactWithRosterWebClient(cid);
        }

        // run Inviting
        context.contact = contact;
        context.setState(ConferenceInviting.getInstance());
    }

    @Override
    public void join(final ConferenceContext context, final String confId, final String privateCode) {
        context.confId = confId;
        context.privateCode = privateCode;
        context.messageTo = "";
        context.contact = createJoinContact(context);
        context.setState(ConferenceJoining.getInstance());
    }

    @Override
    public void createRoom(final ConferenceContext context, final String privateCode) {
        context.privateCode = privateCode;
        context.messageTo = "";
        context.contact = createJoinContact(context);
        context.setState(ConferenceCreatingRoom.getInstance());
    }

    /**
     * A join or a new room has no invited contact; the error handlers of those paths read
     * context.contact, so it holds the own account, with no name, like the app's direct-call contact.
     */
    private static Contact createJoinContact(final ConferenceContext context) {
        // The empty name and kana and the OFFLINE presence are fixed; only the cid varies, taken
        // from the logged-in session.
        return new Contact.Builder()
                .cid(context.conference.session.getCid())
                .name("")
                .nameKana("")
                .presenceStateType(Session.PresenceStateType.OFFLINE)
                .build();
    }

    @Override
    public void setDefaultImageConversion(final ConferenceContext context, Conference.ImageConversionType imageConversionType) {
        context.imageConversionType = imageConversionType;
    }

    @Override
    public void setUVCCameraEnable(final ConferenceContext context, boolean isEnable) {
        LmiVideoCapturerManager.setUVCCameraEnable(isEnable);
    }

    @Override
    public void startUVCCameraPreview(final ConferenceContext context, TextureView textureView) {
        context.conference.getUvcCameraClient().startUVCCameraPreview(textureView);
    }

    @Override
    public void stopUVCCameraPreview(final ConferenceContext context) {
        context.conference.getUvcCameraClient().stopUVCCameraPreview();
    }

    @Override
    public void setSupportCameraInfo(final ConferenceContext context, JSONObject jsonObject) {
        context.conference.getUvcCameraClient().setSupportCameraInfo(jsonObject);
    }

    /**
     * No conference is under way in this state, so a stop request does nothing and the state stays
     * Online.
     */
    @Override
    public void stopConference(final ConferenceContext context) {
    }

    @Override
    public void onLogout(final ConferenceContext context, final String logoutMessage) {
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onInviteRequest(final ConferenceContext context,
                                final String messageFrom,
                                final String jid,
                                final String confId,
                                final boolean isPrivate,
                                final MibevoInformation mibevoInformation) {

        // The contact id comes from jid, the body's "from", not from the transport sender.
        final String cid = StringHelper.jid2cid(jid);

        // retrieve contact record
        Contact contact;
        // Lookup failures are handled as in invite, except that an IllegalArgumentException is
        // reported as RINGING_FAILED; the invite is then dropped with no reply sent.
        try {
            contact = context.conference.session.getContact(cid);
        } catch (IOException e) {
            String logMsg = String.format("%s was occurred", e);
            logger.error(logMsg, e);
            context.conference.onConferenceError(
                    new ConferenceException(
                            ConferenceError.INTERNAL_ERROR, null, logMsg, e),
                    getInstance());
            return;
        } catch (IllegalArgumentException e) {
            String logMsg = String.format("%s was occurred", e);
            logger.error(logMsg, e);
            context.conference.onConferenceError(
                    new ConferenceException(
                            ConferenceError.RINGING_FAILED, null, logMsg, e),
                    getInstance());
            return;
        }

        // not found in cache, try to get contact using WebAPI
        if (contact == null) {
            logger.warn("Couldn't get contact from cache. getContactWithRosterWebClient from RosterWebAPI");
            contact = context.conference.session.getContactWithRosterWebClient(cid);
        }

        // new invite came
        context.messageTo = messageFrom;
        // messageTo keeps the transport sender, which can differ from the contact derived from
        // jid.
        context.contact = contact;
        context.confId = confId;
        context.isPrivate = isPrivate;
        context.mibevoInformation = mibevoInformation;
        context.setState(ConferenceRinging.getInstance());
    }

    @Override
    public void onMibevoError(final ConferenceContext context, final int messageType) {
        // run outside of STM
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.conference.onConferenceError(
                        new ConferenceException(
                                ConferenceError.COMMON_ERROR,
                                ConferenceDetailError.V_CLIENT_ERROR,
                                String.format("Error occurred in MibevoClient messageType = %d", messageType)),
                        getInstance());
            }
        });

        // As in the offline state, the error callback runs later on the task, while the switch to
        // Idle happens at once.
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onConferenceError(final ConferenceContext context,
                                  final ConferenceXmppError conferenceXmppError,
                                  final String message) {

        // CONFERENCE_ERROR_STATE_ANOTHER and CONFERENCE_ERROR_STATE_SELF move to Idle without
        // calling the conference error listener, and the message argument is not used.
        if (conferenceXmppError == ConferenceXmppError.CONFERENCE_ERROR_STATE_ANOTHER ||
                conferenceXmppError == ConferenceXmppError.CONFERENCE_ERROR_STATE_SELF) {
            context.setState(ConferenceIdle.getInstance());
        }
        // otherwise ignore this event
    }
}
