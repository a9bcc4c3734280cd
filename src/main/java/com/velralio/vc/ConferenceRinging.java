/*
 * Runs the "Ringing" step of the conference state machine, which is the wait between an incoming
 * invite and the user's answer. entry() starts the RINGING timer, then sends the ringing notice on
 * a task, tells the listener through onRinging, and posts a RINGING call event. accept() moves to
 * ConferencePrepared. reject(), timeout, stopConference, login, logout, cancel and error events
 * all move to ConferenceIdle. Listener callbacks and log uploads run through context.startTask,
 * while state changes happen on the calling thread. Failures are reported through
 * conference.onConferenceError, with this singleton as the state.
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

/**
 * <h1>CONFERENCE SERVICE STATE MACHINE - RINGING</h1>
 *
 * 本クラスはステートパターンによる会議サービスでのステートマシンを提供する。
 * <p>
 * 本クラスが提供するステートは"Ringing"（着信待ち中）である。
 * 本ステートが提供するイベントは以下のとおり。
 * <ul>
 * <li>onTimeout():タイマーのタイムアウト時に呼び出される。<br>
 * <li>accept():着信の承諾をする。<br>
 * <li>reject():着信の拒否をする。<br>
 * <li>stopConference():会議の終了を行う。<br>
 * <li>onLogin():ログイン成功したとき呼び出される。<br>
 * <li>onLogout():ログアウトしているときに呼び出される。<br>
 * <li>onInviteRequest():着信開始時に呼び出される。<br>
 * <li>onCancelRequest():着信終了時に呼び出される。<br>
 * <li>onConferenceError():会議エラーのとき呼び出される。<br>
 * <li>onMibevoError():Vidyoエラーのときに呼び出される。<br>
 * </ul>
 **/

public class ConferenceRinging extends ConferenceSignaling{

    /** ログ */
    private static final Logger logger = LoggerFactory.getLogger(ConferenceRinging.class);

    /** ステート */
    private static ConferenceState instance = new ConferenceRinging();
    
    /**
     * Supplies this class's logger to shared state code that logs through getLogger().
     */
    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * コンストラクタ
     */
    private ConferenceRinging(){
    }

    /**
     * static関数
     *
     * インスタンスを返す。
     *
     * @return instance
     */
    public static ConferenceState getInstance() {
        // The class holds no instance fields, so this one shared instance is safe to reuse; all
        // per-call data (messageTo, confId, contact) is read from the ConferenceContext.
        return instance;
    }
    
    /**
     * The timer starts before the ringing notice is queued, so onTimeout still fires if neither
     * accept nor reject arrives, even when sending the notice fails.
     */
    @Override
    public void entry(final ConferenceContext context) {
        
        // 着信のタイマーを開始する
        context.startTimeoutTimer(ConferenceTimerType.RINGING);
        
        // 着信中の報告をする
        context.startTask(new Runnable() {
            
            @Override
            public void run() {
                try {
                    // If sending fails, INTERNAL_ERROR is reported but the state stays Ringing and
                    // the timer keeps running; onRinging and the RINGING log event are then
                    // skipped.
                    context.conference.conferenceXmppClient.ringing(context.messageTo, context.confId);
                } catch (IOException e) {
                    String errorMessage = String.format("%s was occurred", e);
                    logger.error(errorMessage, e);
                    context.conference.onConferenceError(
                            new ConferenceException(ConferenceError.INTERNAL_ERROR, null, errorMessage, e), instance);
                    return;
                }
                // Reached only after the ringing notice was sent successfully.
                context.conference.onRinging(context.contact);
                
                try {
                    // 着信を受けた（RINGING）ことログ収集サーバに通知する
                    context.conference.session.getAnalysisLogUploadClient().postCallEvent(
                            AnalysisLogUploadClient.CallEventType.RINGING, context.conference.session.getClientId(),
                            context.conference.session.getCid(), context.confId);
                } catch (AnalysisLogUploadClientException | AuthClientException | IOException | DiscoveryClientException e) {
                    // Log upload failures are only logged and never change the call's state.
                    logger.warn("Failed to postCallEvent()", e);
                }
                
            }
        });
    }
    
    @Override
    public void setDefaultImageConversion(final ConferenceContext context, Conference.ImageConversionType type) {
        // Only records the type on the context; no other work is done in this state.
        context.imageConversionType = type;
    }

    @Override
    public void onTimeout(final ConferenceContext context, final ConferenceTimerType timerType, int timerValue) {
        // Only the RINGING timer is handled here; any other timer type is logged and ignored, and
        // the state does not change.
        switch (timerType) {
        case RINGING:
            // acceptもrejectも実行されなかった場合
            // 相手にrejectを送信
            try {
                // If this send throws IOException, the state goes to Idle without setting
                // skipChangePresenceAvailable and without the RINGING_FAILED report. A
                // NullPointerException is swallowed, so the normal timeout path continues.
                context.conference.conferenceXmppClient.reject(context.messageTo, context.confId);
            } catch (IOException e) {
                String errorMessage = String.format("%s was occurred", e);
                logger.error(errorMessage, e);
                context.conference.onConferenceError(
                        new ConferenceException(ConferenceError.INTERNAL_ERROR, null, errorMessage, e), instance);
                context.setState(ConferenceIdle.getInstance());
                return;
            } catch(NullPointerException e) {//NOP
            }
            
            context.startTask(new Runnable() {
                @Override
                public void run() {
                    // The message uses the timer type's configured timeout, not the timerValue
                    // argument.
                    String errorMessage = String.format("accept/reject is not invoked within the expected time period. (%sms)",
                            timerType.getTimeout());
                    String cid = context.contact.getCid();
                    String name = context.contact.getName();
                    context.conference.onConferenceError(new ConferenceException(ConferenceError.RINGING_FAILED,
                            ConferenceDetailError.TIME_OUT, errorMessage, cid, name), instance);
                }
            });
            // Set before the change to Idle, the same way reject() does it.
            context.skipChangePresenceAvailable.set(true);
            context.setState(ConferenceIdle.getInstance());
            break;
        default:
            logger.warn("Unexpected Timer Type: " + timerType);
            break;
        }
    }

    @Override
    public void accept(final ConferenceContext context) {
        
        // acceptを送信
        try {
            // On IOException the error is reported and the state stays Ringing with the timer
            // still running, so accept or reject can be called again.
            context.conference.conferenceXmppClient.accept(context.messageTo, context.confId);
        } catch (IOException e) {
            String errorMessage = String.format("%s was occurred", e);
            logger.error(errorMessage, e);
            context.conference.onConferenceError(
                    new ConferenceException(ConferenceError.INTERNAL_ERROR, null, errorMessage, e), instance);
            return;
        }
        
        
        // The state moves to Prepared before the ACCEPT log upload is queued, so the upload never
        // delays the transition.
        context.setState(ConferencePrepared.getInstance());
        
        // 承諾を受けた（ACCEPT）ことログ収集サーバに通知する
        // このメソッドは非同期に実行する
        context.startTask(new Runnable() {
            
            @Override
            public void run() {
                try {
                    context.conference.session.getAnalysisLogUploadClient().postCallEvent(
                            AnalysisLogUploadClient.CallEventType.ACCEPT, context.conference.session.getClientId(),
                            context.conference.session.getCid(), context.confId);
                } catch (AnalysisLogUploadClientException | AuthClientException | IOException | DiscoveryClientException e) {
                    logger.warn("Failed to postCallEvent()", e);
                }
            }
        });
 
    }

    @Override
    public void reject(final ConferenceContext context) {
        
        // rejectを送信
        try {
            // On failure nothing below runs: the state stays Ringing and no REJECT event is
            // posted.
            context.conference.conferenceXmppClient.reject(context.messageTo, context.confId);
        } catch (IOException e) {
            String errorMessage = String.format("%s was occurred", e);
            logger.error(errorMessage, e);
            context.conference.onConferenceError(
                    new ConferenceException(ConferenceError.INTERNAL_ERROR, null, errorMessage, e), instance);
            return;
        }
        
        context.skipChangePresenceAvailable.set(true);
        
        context.setState(ConferenceIdle.getInstance());
        
        context.startTask(new Runnable() {
            
            @Override
            public void run() {
                try {
                    // 着信を拒否した（REJECT）ことログ収集サーバに通知する
                    context.conference.session.getAnalysisLogUploadClient().postCallEvent(
                            AnalysisLogUploadClient.CallEventType.REJECT, context.conference.session.getClientId(),
                            context.conference.session.getCid(), context.confId);
                } catch (AnalysisLogUploadClientException | AuthClientException | IOException | DiscoveryClientException e) {
                    logger.warn("Failed to postCallEvent()", e);
                }
                
            }
        });
        
    }
    
    @Override
    public void stopConference(final ConferenceContext context) {
        // Moves straight to Idle; no reject is sent to the caller and no listener is called.
        context.setState(ConferenceIdle.getInstance());
    }
    
    @Override
    public void setUVCCameraEnable(final ConferenceContext context, boolean enable){
        // A static device call; the context is not used.
        LmiVideoCapturerManager.setUVCCameraEnable(enable);
    }
    
    @Override
    public void onLogin(final ConferenceContext context) {
        context.startTask(new Runnable() {
            
            @Override
            public void run() {
                // A login while ringing is treated as an internal error, and the ringing call is
                // dropped to Idle.
                context.conference.onConferenceError(
                        new ConferenceException(ConferenceError.INTERNAL_ERROR, null, ""), instance);
            }
        });
        
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onLogout(final ConferenceContext context, final String message) {
        context.startTask(new Runnable() {
            
            @Override
            public void run() {
                // An empty message becomes "Unexpected Logout"; any other value, including null,
                // is passed through unchanged.
                String reason = "".equals(message) ? "Unexpected Logout" : message;
                context.conference.onConferenceError(
                        new ConferenceException(ConferenceError.SESSION_DISCONNECTED, null, reason), instance);
            }
        });

        context.setState(ConferenceIdle.getInstance());
    }
    
    @Override
    public void onInviteRequest(final ConferenceContext context, final String messageFrom, String jid,
            final String confId, boolean isPrivate, MibevoInformation information) {

        // There is no state change: the current call's context and timer are left as they are, and
        // only the new invite is answered.
        context.startTask(new Runnable() {
            
            @Override
            public void run() {
                // 着信中の別の招待は拒否する
                // ログ収集サーバには自動rejectの通知は行わない
                try {
                    // Replies to the new invite's own sender and confId, not to context.messageTo.
                    context.conference.conferenceXmppClient.reject(messageFrom, confId);
                } catch (IOException e) {
                    String errorMessage = String.format("%s was occurred", e);
                    logger.error(errorMessage, e);
                    context.conference.onConferenceError(
                            new ConferenceException(ConferenceError.INTERNAL_ERROR, null, errorMessage, e), instance);
                    return;
                }
                
            }
        });
    }
    
    @Override
    public void onCancelRequest(final ConferenceContext context, final String messageFrom, final String confId) {
        context.startTask(new Runnable() {
            
            @Override
            public void run() {
                // This event is posted with the client id and cid only; unlike the other call
                // events, no confId is passed.
                context.conference.onInviteCanceled();
                
                try {
                    // 着信が終了したことをログ収集サーバに通知する
                    context.conference.session.getAnalysisLogUploadClient().postCallEvent(
                            AnalysisLogUploadClient.CallEventType.ON_INVITE_CANCELED,
                            context.conference.session.getClientId(), context.conference.session.getCid());
                } catch (AnalysisLogUploadClientException | AuthClientException | IOException | DiscoveryClientException e) {
                    logger.warn("Failed to postCallEvent()", e);
                }
            }
        });
        
        context.setState(ConferenceIdle.getInstance());
    }
    
    @Override
    public void onConferenceError(final ConferenceContext context, final ConferenceXmppError conferenceXmppError, final String message) {
        context.startTask(new Runnable() {
            
            @Override
            public void run() {
                Contact contact = context.contact;
                // Converts the signaling error into the detail code through getEnum before it is
                // wrapped as RINGING_FAILED.
                ConferenceDetailError e = ConferenceDetailError.getEnum(conferenceXmppError);
                context.conference.onConferenceError(new ConferenceException(ConferenceError.RINGING_FAILED, e,
                        message, contact.getCid(), contact.getName()), instance);
            
            }
        });
        
        context.setState(ConferenceIdle.getInstance());
    }
    
    @Override
    public void onMibevoError(final ConferenceContext context, final int messageType) {
        context.startTask(new Runnable() {
            
            @Override
            public void run() {
                // Inserts the raw messageType as a decimal; for example, 3 gives "Error occurred
                // in MibevoClient messageType = 3".
                context.conference.onConferenceError(
                        new ConferenceException(ConferenceError.RINGING_FAILED, ConferenceDetailError.V_CLIENT_ERROR,
                                String.format("Error occurred in MibevoClient messageType = %d", messageType)),
                        instance);
            }
        });
        
        context.setState(ConferenceIdle.getInstance());
    }

}
