/*
 * Handles leaving a conference as a singleton state, with completion tracked by flags in the
 * shared ConferenceContext. On entry it starts the LEAVING_CONFERENCE timer and runs a task that
 * signs off the Mibevo client, fires onLeaving, sends an XMPP leave and posts a LEAVE analysis
 * event. The conference ends normally only once both onLeaveResponse and onConferenceEnded have
 * been received, in either order; the second of the two fires onConferenceEnded and moves to
 * ConferenceIdle. The timer, logins, logouts and errors end the conference without an error report
 * instead. Invites are rejected.
 */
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

/** 会議退出中 */
public class ConferenceLeaving extends ConferenceState {
    private static final Logger logger = LoggerFactory.getLogger(ConferenceLeaving.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /** ConferenceLeavingのシングルトンインスタンス */
    private static ConferenceState instance = new ConferenceLeaving();


    /** プライベートコンストラクタ */
    private ConferenceLeaving() {}

    /** ConferenceLeavingのインスタンスを取得する
     * @return ConferenceLeavingのインスタンス
     */
    public static ConferenceState getInstance() {
        return instance;
    }

    @Override
    public AnalysisLogUploadClient.ConferenceErrorState getConferenceErrorState() {
        // This state reports AFTER_CONFERENCE as its error state, unlike the joining and starting
        // states, which do not override this method.
        return AnalysisLogUploadClient.ConferenceErrorState.AFTER_CONFERENCE;
    }

    @Override
    public void entry(final ConferenceContext context) {
        context.startTimeoutTimer(ConferenceTimerType.LEAVING_CONFERENCE);
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // vidyoのsignOff
                context.conference.getMibevoClient().signOff();
                // 通知イベントを発行
                context.conference.onLeaving();
                // xmpp leave
                try {
                    // messageTo and confId are the values stored while joining. messageTo is the
                    // domain part taken from the joined confId.
                    context.conference.conferenceXmppClient.leave(context.messageTo, context.confId);
                } catch (IOException e) {
                    String message = String.format("%s was occurred", e);
                    logger.error(message, e);
                    context.conference.onConferenceError(new ConferenceException(ConferenceError.INTERNAL_ERROR, null, message, e), instance);
                    // When the XMPP leave fails, INTERNAL_ERROR is reported and the LEAVE log is
                    // skipped. The state stays Leaving, and the pending timer can still end it.
                    return;
                }
                // ログ送信
                try {
                    // Unlike the JOIN and ON_JOIN_ACCEPTED events, the LEAVE event is posted
                    // without a conference id. Failures are only logged.
                    context.conference.session.getAnalysisLogUploadClient().postCallEvent(
                            AnalysisLogUploadClient.CallEventType.LEAVE,
                            context.conference.session.getClientId(),
                            context.conference.session.getCid());
                } catch (AnalysisLogUploadClientException | AuthClientException | IOException
                        | DiscoveryClientException e) {
                    logger.warn("Failed to postCallEvent()", e);
                }
            }
        });
    }

    @Override
    public void onTimeout(final ConferenceContext context, ConferenceTimerType type, int timerId) {
        switch (type) {
            // The timer is the fallback: when it fires, the conference is ended normally even if
            // the leave response or end notice never arrived.
            case LEAVING_CONFERENCE:
                context.startTask(new Runnable() {
                    @Override
                    public void run() {
                        context.conference.onConferenceEnded();
                    }
                });
                context.setState(ConferenceIdle.getInstance());
                break;
            default:
                logger.warn("Unexpected Timer Type: " + type.name());
                break;
        }
    }


    /**
     * Login, logout, XMPP errors and Mibevo errors while leaving all end the conference without an
     * error report and return to Idle.
     */
    @Override
    public void onLogin(final ConferenceContext context) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.conference.onConferenceEnded();
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onLogout(final ConferenceContext context, final String message) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.conference.onConferenceEnded();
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
                    // The invite is rejected using its own sender and confId, and the leave
                    // continues unchanged.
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
    public void onLeaveResponse(final ConferenceContext context, final String confId, final String confSessionId, final int leaveType) {
        // The flag is set before the check so this call counts itself. If onConferenceEnded
        // already set its flag, isLeaved is true here; otherwise the state waits for that call.
        context.onLeaveResponseIsAlreadyCalled.set(true);
        boolean isLeaved = context.onLeaveResponseIsAlreadyCalled.get() && context.onConferenceEndedIsAlreadyCalled.get();

        // Only a server-exit reason is revised. leaveType == 0 turns it into USER_OPERATION, and
        // any other value keeps EXITED_BY_SERVER. This runs whether or not the leave is complete.
        if (context.conferenceEndReason == AnalysisLogUploadClient.ConferenceEndReason.EXITED_BY_SERVER) {
            if (leaveType == 0) {
                context.conferenceEndReason = AnalysisLogUploadClient.ConferenceEndReason.USER_OPERATION;
            }
            else {
                context.conferenceEndReason = AnalysisLogUploadClient.ConferenceEndReason.EXITED_BY_SERVER;
            }
        }

        // The conference completes only once both events have been seen. Whichever of this method
        // or onConferenceEnded runs second fires the notice and moves to Idle, and the first does
        // nothing more.
        if (isLeaved) {
            context.startTask(new Runnable() {
                @Override
                public void run() {
                    context.conference.onConferenceEnded();
                }
            });
            context.setState(ConferenceIdle.getInstance());
        }
    }

    @Override
    public void onConferenceError(final ConferenceContext context, final ConferenceXmppError error, final String message) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.conference.onConferenceEnded();
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onConferenceEnded(final ConferenceContext context) {
        // This mirrors onLeaveResponse. Setting this flag first means that, if the leave response
        // came earlier, this call completes the leave.
        context.onConferenceEndedIsAlreadyCalled.set(true);

        boolean isLeaved = (context.onLeaveResponseIsAlreadyCalled.get() && context.onConferenceEndedIsAlreadyCalled.get());

        // When the leave response has not arrived yet, nothing is sent and the state stays Leaving
        // until that response or the timer comes.
        if (isLeaved) {
            context.startTask(new Runnable() {
                @Override
                public void run() {
                    context.conference.onConferenceEnded();
                }
            });
            context.setState(ConferenceIdle.getInstance());
        }
    }

    @Override
    public void onMibevoError(final ConferenceContext context, final int messageType) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.conference.onConferenceEnded();
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void stopConference(final ConferenceContext context) {
        // 退出中のため何もしない
    }
}
