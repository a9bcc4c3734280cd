/*
 * Registers the Mibevo license as one of the conference start states, sharing its call data with
 * the other states through ConferenceContext. Entry starts the REGISTERING_LICENSE timer and asks
 * the Mibevo client to activate the license. The result comes back through onSignIn: success moves
 * on to ConferenceRegisterLicenseSignOff, and failure deletes the stored activation information
 * and fails the start. Timeouts, logins, logouts, XMPP errors and Mibevo errors report an error
 * and return to ConferenceIdle. Stopping or uninitializing cancels the Mibevo login.
 */
package com.velralio.vc;

import com.velralio.signaling.ConferenceXmppError;
import com.velralio.signaling.MibevoInformation;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 会議ライセンス登録中 */
public class ConferenceLicenseActivating extends ConferenceStarting {
    private static final Logger logger = LoggerFactory.getLogger(ConferenceLicenseActivating.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /** ConferenceLicenseActivatingのシングルトンインスタンス
     */
    private static ConferenceState instance = new ConferenceLicenseActivating();

    /** プライベートコンストラクタ */
    private ConferenceLicenseActivating(){}

    /** ConferenceLicenseActivatingのインスタンスを取得する
     * @return ConferenceLicenseActivatingのインスタンス
     */
    public static ConferenceState getInstance(){
        return instance;
    }

    @Override
    public void entry(final ConferenceContext context) {
        // The timer bounds the wait for onSignIn. If it fires first, onTimeout fails the start
        // with TIME_OUT.
        context.startTimeoutTimer(ConferenceTimerType.REGISTERING_LICENSE);
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // No result is read here. The outcome of the activation arrives later through
                // onSignIn.
                context.conference.mibevoClient.activeLicense();
            }
        });
    }

    @Override
    public void onTimeout(final ConferenceContext context, ConferenceTimerType type, int timerId) {
        switch (type) {
            // Only the REGISTERING_LICENSE timer is handled. Any other timer type is logged, and
            // the state is kept.
            case REGISTERING_LICENSE:
                context.startTask(new Runnable() {
                    @Override
                    public void run() {
                        context.conference.onConferenceError(new ConferenceException(ConferenceError.START_CONFERENCE_FAILED, ConferenceDetailError.TIME_OUT, "Register License request was timeout."), instance);
                    }
                });
                context.setState(ConferenceIdle.getInstance());
                break;
            default:
                logger.warn("Unexpected Timer Type: " + type.name());
                break;
        }
    }

    @Override
    public void stopConference(final ConferenceContext context) {
        // The Mibevo login is cancelled in a task, while the state moves to Idle right away.
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.conference.mibevoClient.loginCancel();
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void unInitializeInstance(final ConferenceContext context) {
        // Unlike stopConference, this cancels the Mibevo login but leaves the state unchanged.
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.conference.mibevoClient.loginCancel();
            }
        });
    }

    @Override
    public void onLogin(final ConferenceContext context) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // A login event here is unexpected and is reported as INTERNAL_ERROR with an empty
                // message before returning to Idle.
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
                // The logout text becomes the message of the SESSION_DISCONNECTED error.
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
                    // The incoming invite is rejected with its own sender and confId, and license
                    // activation carries on.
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
    public void onConferenceError(final ConferenceContext context, final ConferenceXmppError conferenceXmppError, final String message) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                ConferenceDetailError error = ConferenceDetailError.getEnum(conferenceXmppError);
                // The contact's cid and name are read when the task runs and attached to the
                // error, so the report names the other party.
                String cid = context.contact.getCid();
                String name = context.contact.getName();
                context.conference.onConferenceError(new ConferenceException(ConferenceError.START_CONFERENCE_FAILED, error, message, cid, name), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onSignIn(final ConferenceContext context, final boolean successful) {
        if (successful) {
            // Success moves directly to ConferenceRegisterLicenseSignOff with no task and no
            // report.
            context.setState(ConferenceRegisterLicenseSignOff.getInstance());
        }
        else {
            context.startTask(new Runnable() {
                @Override
                public void run() {
                    // The activation information is deleted before the failure is reported, and
                    // the failure is always reported as an expired activation.
                    context.conference.mibevoClient.deleteActivationInformation();
                    context.conference.onConferenceError(new ConferenceException(ConferenceError.START_CONFERENCE_FAILED,
                            ConferenceDetailError.V_LICENSE_ACTIVATION_EXPIRED, "Activation file may be expired"), instance);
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
                // Any Mibevo error here fails the start with V_CLIENT_ERROR, and the numeric
                // message type is kept in the text.
                context.conference.onConferenceError(new ConferenceException(ConferenceError.START_CONFERENCE_FAILED, ConferenceDetailError.V_CLIENT_ERROR,
                        String.format("Error occurred in MibevoClient messageType = %d", messageType)), instance);
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }
}
