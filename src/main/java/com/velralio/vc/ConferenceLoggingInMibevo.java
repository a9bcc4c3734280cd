/*
 * Logs the Mibevo client in as one of the conference start states, with all call data in the
 * shared ConferenceContext. Entry starts the LOGGING_IN_MIBEVO timer and runs a task that calls
 * logIn with the portal URI, id and password from context.mibevoInformation. onSignIn then decides
 * the next step: success moves to ConferenceUdcJoining, and failure deletes the activation
 * information and fails the start. Timeouts, logins, logouts, XMPP errors and Mibevo errors report
 * an error and return to ConferenceIdle. Stopping cancels the login and goes to Idle, while
 * uninitializing only cancels the login.
 */
package com.velralio.vc;

import com.velralio.signaling.ConferenceXmppError;
import com.velralio.signaling.MibevoInformation;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** VidyoのLoginを行う */
public class ConferenceLoggingInMibevo extends ConferenceStarting {
    private final static Logger logger = LoggerFactory.getLogger(ConferenceLoggingInMibevo.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /** ConferenceLoggingInVidyoのシングルトンインスタンス
     */
    private static ConferenceState instance = new ConferenceLoggingInMibevo();

    /** プライベートコンストラクタ */
    private ConferenceLoggingInMibevo(){}

    /** ConferenceLoggingInVidyoのインスタンスを取得する
     * @return ConferenceLoggingInVidyoのインスタンス
     */
    public static ConferenceState getInstance(){
        return instance;
    }

    @Override
    public void entry(final ConferenceContext context){
        // The LOGGING_IN_MIBEVO timer bounds the wait for onSignIn after logIn is called.
        context.startTimeoutTimer(ConferenceTimerType.LOGGING_IN_MIBEVO);
        // The three credentials are read together inside the task, so they come from the same
        // mibevoInformation object present at that moment.
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // context.mibevoInformation must be set before this state is entered;
                // ConferenceJoining.onCallResponse is one place that stores it. It is read when
                // the task runs, not at entry.
                String portalURI = context.mibevoInformation.getPortalURI();
                String id = context.mibevoInformation.getId();
                String password = context.mibevoInformation.getPassword();
                context.conference.mibevoClient.logIn(portalURI, id, password);
            }
        });
    }

    @Override
    public void onTimeout(final ConferenceContext context, ConferenceTimerType type, int timerId){
        switch(type){
            // Only the login timer is handled. If it fires before onSignIn, the start fails with
            // TIME_OUT.
            case LOGGING_IN_MIBEVO:
                context.startTask(new Runnable() {
                    @Override
                    public void run() {
                        context.conference.onConferenceError(new ConferenceException(ConferenceError.START_CONFERENCE_FAILED, ConferenceDetailError.TIME_OUT, "Login in request to Mibevo was timeout."), instance);
                    }
                });
                // The state is set to Idle right after the error task is handed over, without
                // waiting for it to run.
                context.setState(ConferenceIdle.getInstance());
                break;

            default:
                logger.warn("Unexpected Timer Type: " + type.name());
                break;
        }
    }

    @Override
    public void stopConference(final ConferenceContext context) {
        // Stopping cancels the pending Mibevo login in a task and moves to Idle at once.
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.conference.getMibevoClient().loginCancel();
            }
        });
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void unInitializeInstance(final ConferenceContext context) {
        // Unlike stopConference, this cancels the login but leaves the state unchanged.
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.conference.getMibevoClient().loginCancel();
            }
        });
    }


    @Override
    public void onLogin(final ConferenceContext context) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // A login event is unexpected during the Mibevo login and is reported as an
                // internal error with an empty message.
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
                    // The invite is rejected using its own sender and confId, and the login
                    // carries on.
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
                // The contact's cid and name are read when the task runs and attached so the error
                // identifies the other party.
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
            // After a successful login the flow goes on to ConferenceUdcJoining, whereas a
            // successful sign-in during license activation leads to
            // ConferenceRegisterLicenseSignOff.
            context.setState(ConferenceUdcJoining.getInstance());
        }
        else {
            context.startTask(new Runnable() {
                @Override
                public void run() {
                    // A failed sign-in deletes the activation information first, then reports the
                    // failure as V_LICENSE_ACTIVATION_EXPIRED, as license activation does.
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
                // Any Mibevo error here fails the start with V_CLIENT_ERROR, and the message type
                // is kept in the text.
                context.conference.onConferenceError(new ConferenceException(ConferenceError.START_CONFERENCE_FAILED, ConferenceDetailError.V_CLIENT_ERROR,
                        String.format("Error occurred in MibevoClient messageType = %d", messageType)), instance);
            }
        });
        // Like every failure path in this state, the move to Idle happens as soon as the report
        // task has been handed over.
        context.setState(ConferenceIdle.getInstance());
    }
}
