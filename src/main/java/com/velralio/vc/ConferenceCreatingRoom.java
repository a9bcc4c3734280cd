package com.velralio.vc;

import com.velralio.auth.AuthClientException;
import com.velralio.auth.DiscoveryClientException;
import com.velralio.logupload.AnalysisLogUploadClient;
import com.velralio.logupload.AnalysisLogUploadClientException;
import com.velralio.signaling.ConferenceXmppError;
import com.velralio.signaling.MibevoInformation;
import com.mibevo.LmiDeviceManager.LmiVideoCapturerManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create a conference room.
 */
public class ConferenceCreatingRoom extends ConferenceSignaling {
    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(ConferenceCreatingRoom.class);
    @Override
    protected Logger getLogger(){
        return logger;
    }

    /** Singleton instance */
    private static ConferenceState instance = new ConferenceCreatingRoom();

    /**
     * Private constructor.
     */
    private ConferenceCreatingRoom() {
    }

    /**
     * Get singleton instance.
     * @return singleton instance
     */
    public static ConferenceState getInstance() {
        // One shared instance for all contexts, so this state keeps nothing conference-specific in
        // its own fields.
        return instance;
    }

    /**
     * Send a message to create a conference room.
     */
    @Override
    public void entry(final ConferenceContext context) {
        // start timer
        context.startTimeoutTimer(ConferenceTimerType.CREATING_ROOM);

        // initialize
        context.confId = null;

        // task
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // The JID is read inside the task, when it runs, not when the state is entered.
                String jid = context.conference.session.getXmppClient().getJid();

                // Derived from the private code on every entry. Any non-null code counts as
                // private, whatever its content.
                context.isPrivate = context.privateCode != null;

                // The room is created by inviting only our own JID, with the private code, which
                // may be null. On failure the error is reported and the log post is skipped. The
                // task sets no state, so CreatingRoom remains until the timer or a response ends
                // it.
                try {
                    // create conference room
                    context.conference.conferenceXmppClient.invite(new String[]{jid}, context.privateCode);
                } catch (IOException e) {
                    // XMPP exceptions are notified to the observer
                    String errorMessage = String.format("%s was occurred", e);
                    logger.error(errorMessage, e);
                    // notify error event to observers.
                    ConferenceException conferenceException = new ConferenceException(ConferenceError.INTERNAL_ERROR, null, errorMessage, e);
                    context.conference.onConferenceError(conferenceException, instance);
                    return;
                }

                // Best effort: any listed failure to post the event is only logged and does not
                // stop room creation.
                try {
                    // create call event posting to the analysis log server
                    context.conference.session.getAnalysisLogUploadClient().postCallEvent(AnalysisLogUploadClient.CallEventType.CREATE_ROOM,
                            context.conference.session.getClientId(), context.conference.session.getCid());

                } catch (AnalysisLogUploadClientException | AuthClientException | IOException |
                        DiscoveryClientException e) {
                    logger.warn("Failed to postCallEvent()", e);
                }
            }
        });
    }

    /**
     * In this state the value is only stored in the context; nothing else is changed here.
     */
    @Override
    public void setDefaultImageConversion(ConferenceContext context, Conference.ImageConversionType imageConversionType) {
        // store image conversion
        context.imageConversionType = imageConversionType;
    }

    /**
     * Creating the room timed out.
     * Therefore, we should notify an error.
     */
    @Override
    public void onTimeout(ConferenceContext context, ConferenceTimerType type, int timerId) {
        // Only the CREATING_ROOM timer ends this state. Other timer types are logged and leave the
        // state as it is.
        switch(type) {
            case CREATING_ROOM:
                // The error is queued as a task, and the move to Idle follows without waiting for
                // it.
                context.startTask(new Runnable() {
                    @Override
                    public void run(){
                        // notify error event to observers.
                        ConferenceException conferenceException = new ConferenceException(ConferenceError.CREATE_ROOM_FAILED,
                                ConferenceDetailError.TIME_OUT, "creating room was timeout.");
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
     * Give up on what we are doing.
     * Close And transit to Idle.
     * @param context
     */
    @Override
    public void stopConference(ConferenceContext context) {
        // transit to Idle
        context.setState(ConferenceIdle.getInstance());
    }

    /**
     * Set UVC Camera Enable
     * @param context Conference Context
     * @param enable UVC Camera Enable. false : disable, true : enable
     */
    @Override
    public void setUVCCameraEnable(ConferenceContext context, boolean enable) {
        // Writes the static LmiVideoCapturerManager setting directly, the same class
        // CameraController.isUVCCameraEnabled reads. The change therefore applies process-wide,
        // not just to this context.
        LmiVideoCapturerManager.setUVCCameraEnable(enable);
    }

    /**
     * Login is unexpected while creating a room, notify an error.
     * @param context
     */
    @Override
    public void onLogin(final ConferenceContext context) {
        // task
        context.startTask(new Runnable() {
            // An unexpected login while creating a room is reported with an empty message, and the
            // state returns to Idle.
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
     * The session was disconnected while creating a room, notify an error.
     * @param context
     */
    @Override
    public void onLogout(final ConferenceContext context, final String message) {
        // task
        context.startTask(new Runnable() {

            @Override
            public void run() {
                // An empty logout message is replaced so observers get readable text. A null
                // message passes through unchanged, because only the empty string is tested.
                String msg = "".equals(message) ? "Unexpected Logout" : message;

                // notify error event to observers.
                ConferenceException conferenceException = new ConferenceException(ConferenceError.SESSION_DISCONNECTED, null, msg);
                context.conference.onConferenceError(conferenceException, instance);
            }
        });
        // transit to Idle
        context.setState(ConferenceIdle.getInstance());
    }

    /**
     * While generating a conference room, it received an invitation from another location.
     * The invitation is rejected.
     * @param context
     * @param messageFrom
     * @param jid
     * @param confId
     * @param isPrivate
     * @param information
     */
    @Override
    public void onInviteRequest(  final ConferenceContext context, final String messageFrom,
                                  final String jid, final String confId,  final boolean isPrivate,
                                  final MibevoInformation information) {
        // task
        context.startTask(new Runnable() {
            // The incoming invite is rejected and room creation goes on; no state change happens
            // here.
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
        });
    }

    /**
     * The conference room was successfully generated.
     * @param context
     * @param messageFrom
     * @param confId
     * @param mibevoInformation
     */
    @Override
    public void onAcceptResponse(final ConferenceContext context, String messageFrom, final String confId, MibevoInformation mibevoInformation) {
        // Both values are stored before the task is queued and before the move to Prepared. They
        // are therefore already set when the task runs or the next state is entered.
        context.confId = confId;
        context.mibevoInformation = mibevoInformation;

        // task
        context.startTask(new Runnable() {
            @Override
            public void run(){
                // the conference room is created, notify to observers
                context.conference.onRoomCreated();

                // Observers are told the room exists before the event is posted, so a failed post
                // cannot hold back the notification. The confId is taken from the response.
                try {
                    // create call event posting to the analysis log server
                    context.conference.session.getAnalysisLogUploadClient().postCallEvent(AnalysisLogUploadClient.CallEventType.ON_ROOM_CREATED,
                            context.conference.session.getClientId(), context.conference.session.getCid(), confId);
                } catch (AnalysisLogUploadClientException | AuthClientException
                        | IOException | DiscoveryClientException e) {
                    logger.warn("Failed to postCallEvent()", e);
                }
            }
        });

        // transit to Prepared
        context.setState(ConferencePrepared.getInstance());
    }

    /**
     * Error detected.
     * Notify the reason to the observer.
     * @param context
     * @param conferenceXmppError
     * @param message
     */
    @Override
    public void onConferenceError(final ConferenceContext context, final ConferenceXmppError conferenceXmppError, final String message) {
        // task
        context.startTask(new Runnable() {
            @Override
            public void run(){
                // The mapping is by constant name; names with no match become
                // CONFERENCE_ERROR_UNKNOWN.
                ConferenceDetailError e = ConferenceDetailError.getEnum(conferenceXmppError);
                // notify error event to observers.
                ConferenceException conferenceException = new ConferenceException(ConferenceError.CREATE_ROOM_FAILED, e, message);
                context.conference.onConferenceError(conferenceException, instance);
            }
        });
        // transit to Idle
        context.setState(ConferenceIdle.getInstance());
    }

    /**
     * Creation of the conference room failed.
     * Notify an error to the observer.
     *
     * @param context Conference context.
     * @param messageType An error message type.
     */
    @Override
    public void onMibevoError(final ConferenceContext context, final int messageType) {
        // task
        context.startTask(new Runnable() {
            // messageType is only kept in the message text; the detail is always V_CLIENT_ERROR.
            @Override
            public void run(){
                // notify error event to observers.
                ConferenceException conferenceException = new ConferenceException(ConferenceError.CREATE_ROOM_FAILED,
                        ConferenceDetailError.V_CLIENT_ERROR, String.format("Error occurred in MibevoClient messageType = %d", messageType));
                context.conference.onConferenceError(conferenceException, instance);
            }
        });

        // transit to Idle state
        context.setState(ConferenceIdle.getInstance());
    }
}
