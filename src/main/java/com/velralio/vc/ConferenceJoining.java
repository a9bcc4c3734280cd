/*
 * Drives a conference through the joining step as one singleton state of a state machine whose
 * per-call data lives in the ConferenceContext passed to every method. On entry it starts the
 * JOINING timer and runs a task that sends an XMPP call for context.confId, then posts a JOIN
 * analysis event. A call response stores the conference data in the context and moves to
 * ConferencePrepared. A timeout cancels the call and reports a join failure. Logins, logouts, XMPP
 * errors and Mibevo errors report an error and move to ConferenceIdle, while incoming invites are
 * rejected without leaving this state.
 */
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

/** 会議参加中 */
public class ConferenceJoining extends ConferenceSignaling {
    private static final Logger logger = LoggerFactory.getLogger(ConferenceJoining.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /** ConferenceJoiningのシングルトンインスタンス */
    private static ConferenceState instance = new ConferenceJoining();

    /** プライベートコンストラクタ */
    private ConferenceJoining() {}

    /** ConferenceJoiningのインスタンスを取得する
     * @return ConferenceJoiningのインスタンス
     */
    public static ConferenceState getInstance() {
        return instance;
    }


    @Override
    public void entry(final ConferenceContext context) {
        context.startTimeoutTimer(ConferenceTimerType.JOINING);
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // The XMPP target is the text after the first "@" of confId and before any second
                // one, so confId must contain at least one "@". For example, "abc@xyz" gives "xyz"
                // and "a@b@c" gives "b".
                context.messageTo = context.confId.split("@")[1];
                try {
                    // messageTo is kept in the context because the timeout handler below uses it
                    // for cancel and ConferenceLeaving uses it for leave.
                    context.conference.conferenceXmppClient.call(context.messageTo, context.confId, context.privateCode);
                } catch (IOException e) {
                    String message = String.format("%s was occurred", e);
                    logger.error(message, e);
                    // A failed call is reported as INTERNAL_ERROR and the return skips the JOIN
                    // log post. The state is not changed here, so the JOINING timer started in
                    // entry is still pending.
                    context.conference.onConferenceError(new ConferenceException(ConferenceError.INTERNAL_ERROR, null, message, e), instance);
                    return;
                }
                // ログ送信
                try {
                    // The analysis log post is best effort: any of the four failures is only
                    // logged at warn level and does not affect the join.
                    context.conference.session.getAnalysisLogUploadClient().postCallEvent(
                            AnalysisLogUploadClient.CallEventType.JOIN,
                            context.conference.session.getClientId(),
                            context.conference.session.getCid(),
                            context.confId);
                } catch (AnalysisLogUploadClientException | AuthClientException | IOException
                        | DiscoveryClientException e) {
                    logger.warn("Failed to postCallEvent()", e);
                }
            }
        });
    }

    @Override
    public void setDefaultImageConversion(final ConferenceContext context, Conference.ImageConversionType imageConversionType) {
        // The conversion type is only stored in the context for later use. No task is started and
        // the state stays the same.
        context.imageConversionType = imageConversionType;
    }

    @Override
    public void onTimeout(final ConferenceContext context, ConferenceTimerType type, int timerId) {
        // Only the JOINING timer belongs to this state. Any other type is logged and ignored, and
        // the state is left as it is.
        switch (type) {
            case JOINING:
                context.startTask(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The cancel reuses the messageTo and confId that entry used for the
                            // call, so it targets the same request.
                            context.conference.conferenceXmppClient.cancel(context.messageTo, context.confId);
                        } catch (IOException e) {
                            String message = String.format("%s was occurred", e);
                            logger.error(message, e);
                            context.conference.onConferenceError(new ConferenceException(ConferenceError.INTERNAL_ERROR, null, message, e), instance);
                            return;
                        }
                        // The timeout error is reported only after a successful cancel. If cancel
                        // throws, INTERNAL_ERROR is reported instead and this JOIN_FAILED/TIME_OUT
                        // report is skipped.
                        context.conference.onConferenceError(new ConferenceException(ConferenceError.JOIN_FAILED, ConferenceDetailError.TIME_OUT, "join request was timeout."), instance);
                    }
                });
                // The move to Idle is made right after the task is handed over and does not wait
                // for the cancel to finish.
                context.setState(ConferenceIdle.getInstance());
                break;
            default:
                logger.warn("Unexpected Timer Type: " + type.name());
                break;
        }
    }

    @Override
    public void stopConference(final ConferenceContext context) {
        // Stopping while joining goes straight to Idle. No cancel is sent and no error is
        // reported.
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void setUVCCameraEnable(ConferenceContext context, boolean enable) {
        // The camera switch is applied directly rather than in a task, and it leaves the state
        // unchanged.
        LmiVideoCapturerManager.setUVCCameraEnable(enable);
    }


    @Override
    public void onLogin(final ConferenceContext context) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // A login event during a join is treated as unexpected and reported as
                // INTERNAL_ERROR with an empty message.
                context.conference.onConferenceError(new ConferenceException(ConferenceError.INTERNAL_ERROR, null, ""), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onLogout(final ConferenceContext context, final String message) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // The logout message passed in becomes the text of the SESSION_DISCONNECTED error.
                context.conference.onConferenceError(new ConferenceException(ConferenceError.SESSION_DISCONNECTED, null, message), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onInviteRequest(final ConferenceContext context, final String messageFrom,
            final String jid, final String confId, final boolean isPrivate, final MibevoInformation information) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // The reject uses the sender and confId of the incoming invite, not the
                    // conference being joined. The state is not changed, so the join goes on.
                    context.conference.conferenceXmppClient.reject(messageFrom, confId);
                } catch (IOException e) {
                    String message = String.format("%s was occurred", e);
                    logger.error(message, e);
                    context.conference.onConferenceError(new ConferenceException(ConferenceError.INTERNAL_ERROR, null, message, e), instance);
                }
            }
        });
    }

    @Override
    public void onCallResponse(final ConferenceContext context, final String confId, final String privateCode, final MibevoInformation mibevoInformation) {
        // The confId from the response replaces the one used for the call. privateCode and
        // mibevoInformation are stored so later states can read them; ConferenceLoggingInMibevo
        // reads the Mibevo portal, id and password from context.mibevoInformation.
        context.confId = confId;
        context.privateCode = privateCode;
        context.mibevoInformation = mibevoInformation;
        // The conference counts as private exactly when a private code came back. For example,
        // "1234" gives true and null gives false.
        context.isPrivate = (privateCode != null);
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.conference.onJoinAccepted(confId);
                // ログ送信
                try {
                    context.conference.session.getAnalysisLogUploadClient().postCallEvent(
                            AnalysisLogUploadClient.CallEventType.ON_JOIN_ACCEPTED,
                            context.conference.session.getClientId(),
                            context.conference.session.getCid(),
                            confId);
                } catch (AnalysisLogUploadClientException | AuthClientException | IOException
                        | DiscoveryClientException e) {
                    logger.warn("Failed to postCallEvent()", e);
                }
            }
        });
        // Success moves on to ConferencePrepared without waiting for the onJoinAccepted notice or
        // the log post in the task.
        context.setState(ConferencePrepared.getInstance());
    }

    @Override
    public void onConferenceError(final ConferenceContext context, final ConferenceXmppError conferenceXmppError, final String message) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // The XMPP error is mapped to a detail code and sent under JOIN_FAILED with the
                // server's message.
                ConferenceDetailError error = ConferenceDetailError.getEnum(conferenceXmppError);
                context.conference.onConferenceError(new ConferenceException(ConferenceError.JOIN_FAILED, error, message), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onMibevoError(final ConferenceContext context, final int messageType) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // The numeric Mibevo message type is kept in the text, e.g. "messageType = 3".
                context.conference.onConferenceError(new ConferenceException(ConferenceError.JOIN_FAILED,
                        ConferenceDetailError.V_CLIENT_ERROR,
                        String.format("Error occurred in MibevoClient messageType = %d", messageType)), instance);
            }
        });
        // As with the other failures here, the state returns to Idle at once while the report runs
        // in its task.
        context.setState(ConferenceIdle.getInstance());
    }
}
