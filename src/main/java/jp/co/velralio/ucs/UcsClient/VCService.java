/*
 * An Android bound service that owns the video-conference Session and Conference objects, passes
 * their callbacks on to the app's registered listener sets, and wraps their calls for the app's
 * screens. onCreate builds the session, gets the conference bound to it and registers the service
 * and its message handlers; onDestroy undoes this and closes the session. An incoming call either
 * rings or is rejected in onRinging, and setCallState drives the call sounds and the foreground
 * notification. setConferenceState moves through INACTIVE, PREPARING and ACTIVE. Each move sets up
 * or tears down headset, Bluetooth, phone-state and speaker handling, along with the message
 * handlers that exchange all-mute and state-query messages with other participants.
 */
package jp.co.velralio.ucs.UcsClient;

import android.app.Activity;
import android.app.Notification;
import android.app.Notification.Builder;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;

import com.velralio.vc.AbstractMessageHandler;
import com.velralio.vc.Bandwidth;
import com.velralio.vc.CameraController;
import com.velralio.vc.CameraController.CameraType;
import com.velralio.vc.Conference;
import com.velralio.vc.Conference.GetAttendeeListCallback;
import com.velralio.vc.Conference.ImageConversionType;
import com.velralio.vc.Conference.MediaType;
import com.velralio.vc.Conference.OrientationType;
import com.velralio.vc.Conference.Preference;
import com.velralio.vc.Conference.VRMode;
import com.velralio.vc.Conference.VideoConferenceLogLevel;
import com.velralio.vc.Conference.ViewMode;
import com.velralio.vc.ConferenceException;
import com.velralio.vc.ConferenceListener;
import com.velralio.vc.ConfigureEntity;
import com.velralio.vc.Contact;
import com.velralio.vc.ContactChangedListener;
import com.velralio.vc.ContactChangedListener.Reason;
import com.velralio.vc.HttpProxySetting;
import com.velralio.vc.Message;
import com.velralio.vc.MessageHandler;
import com.velralio.vc.ParticipantPriority;
import com.velralio.vc.Session;
import com.velralio.vc.Session.GetUserNameCallback;
import com.velralio.vc.Session.UploadLogFileCallback;
import com.velralio.vc.SessionException;
import com.velralio.vc.SessionListener;
import com.velralio.vc.State;
import com.velralio.vc.UvcCameraListener;
import com.velralio.vc.VCException;
import com.mibevo.LmiDeviceManager.LmiAudioCapturerDeviceInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.velralio.ucs.UcsClient.all_mute.AllMuteRequestListener;
import jp.co.velralio.ucs.UcsClient.all_mute.AllMuteRequestMessageBuilder;
import jp.co.velralio.ucs.UcsClient.all_mute.AllMuteRequestMessageParser;
import jp.co.velralio.ucs.UcsClient.all_mute.AllMuteState;
import jp.co.velralio.ucs.UcsClient.logupload.SendReportProvider;
import jp.co.velralio.ucs.UcsClient.news.NewsProvider;
import jp.co.velralio.ucs.UcsClient.resend_request.ReceiveResendRequestMessageParser;
import jp.co.velralio.ucs.UcsClient.service_status.ServiceStatusProvider;
import jp.co.velralio.ucs.UcsClient.state_query.ReceiveStateQueryMessageParser;
import jp.co.velralio.ucs.UcsClient.state_query.ReceiveStateQueryReplyMessageParser;
import jp.co.velralio.ucs.UcsClient.state_query.StateQueryListener;
import jp.co.velralio.ucs.UcsClient.state_query.StateQueryReplyMessageBuilder;
import jp.co.velralio.ucs.UcsClient.static_log_upload.AllMuteStaticLogBuilder;
import jp.co.velralio.ucs.UcsClient.static_log_upload.StaticLog;
import jp.co.velralio.ucs.UcsClient.static_log_upload.StaticLogSetting;
import jp.co.velralio.ucs.UcsClient.static_log_upload.StaticLogUpload;
import jp.co.velralio.ucs.UcsClient.util.EncryptionUtil;
import jp.co.velralio.ucs.UcsClient.util.NetworkConfigLogger;
import jp.co.velralio.ucs.UcsClient.util.ProxyUtil;
import jp.co.velralio.ucs.UcsClient.util.SoundUtil;
import jp.co.velralio.ucs.UcsClient.util.SoundUtil.Sound;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * [VC Service]
 * VCSessionとVCConferenceを保持し、基本・会議関連の操作などを提供
 * 着信の制御（着信音・アクティビティ起動）を行う
 *
 */
public class VCService extends Service implements SessionListener, ConferenceListener, ContactChangedListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(VCService.class);

    /**
     * Every showNotification call in this class passes this ID, so each call replaces the
     * notification shown before it.
     */
    public static final int NOTIFICATION_ID_VC_STATE = 1;

    /**
     * Number of conference views passed to setShowViewNum when the conference becomes active; the
     * tablet count is used when the is_tablet resource is true.
     */
    private static final int SHOW_SCREEN_NUM = 4;
    private static final int SHOW_SCREEN_NUM_TABLET = 5;

    /**
     * Applied to the conference once, in onCreate.
     */
    private static final boolean DEFAULT_LOUDEST_PRIORITY_MODE_ENABLE = true;
    /**
     * Priority that setDefaultParticipantPriority passes to the conference.
     */
    private static final int DEFAULT_PARTICIPANT_PRIORITY = 1;
    /**
     * Priority that setVideoHidden gives a cid; clearVideoHidden removes it again.
     */
    private static final int VIDEO_HIDDEN_PRIORITY = -1;
    private static final int MOST_VIDEO_PRIORITY = 0;

    /**
     * When true, onRinging rejects each incoming call before it looks at the call state; changed
     * only through setAutoRejectMode.
     */
    private boolean mAutoRejectMode;
    /**
     * Progress of a one-to-one call. Inside this class only IDLE and RINGING are set directly.
     * setCallState plays the calling sound for INVITING and DIRECT_CALLING and the ring sound plus
     * notification for RINGING, and stops any sound for every other state.
     */
    public enum CallState {
        IDLE,
        INVITING,
        DIRECT_CALLING,
        DIRECT_CALL_PREPARING,
        JOINING,
        RINGING,
    }

    /**
     * Lifecycle kept by setConferenceState: startConference moves to PREPARING, the
     * onConferenceActive callback to ACTIVE, and conference end, four conference error kinds and
     * onDestroy move to INACTIVE.
     */
    public enum ConferenceState {
        INACTIVE,
        PREPARING,
        ACTIVE,
    }

    private final IBinder mBinder = new VCServiceBinder();

    /**
     * Last errors handed to onError and onConferenceError. Each is read, written and cleared only
     * while holding its matching lock object below.
     */
    private ConferenceException lastConferenceException;
    private SessionException lastSessionException;

    /**
     * Last priority sent for each cid through setParticipantPriority. clearVideoHidden drops a
     * cid's entry and onDestroy empties the map. Batch updates synchronize on the map itself.
     */
    Map<String,Integer> participantPriorityMap = new ConcurrentHashMap<String,Integer>();

    private final Object lastSessionExceptionLock = new Object();
    private final Object lastConferenceExceptionLock = new Object();

    /**
     * Created in onCreate. The conference is the instance Conference.getInstance returns for this
     * session, and onDestroy releases it with unInitializeInstance.
     */
    private Session session;
    private Conference conference;
    /**
     * Contact last given to setCalledContact; onConferenceActive writes its cid into the call
     * history.
     */
    private Contact calledContact;
    /** The caller of the incoming call that rings; the ringing notification opens its screen. */
    private Contact ringingContact;
    /**
     * Values given to the last login call. ownCid also keys the per-user upload flags and the call
     * history cache.
     */
    private String ownCid;
    private String loginPassword;
    /**
     * Reset to "" by login and filled by the requestUserName callback. It is atomic because that
     * callback writes it while other code reads it.
     */
    private final AtomicReference<String> ownName = new AtomicReference<String>("");
    private SendReportProvider sendReportProvider;

    /**
     * Used by uploadStaticLogIfAllowed, and only when staticLogSetting allows upload.
     */
    private StaticLogUpload staticLogUpload = new BackgroundEnableStaticLogUpload();
    private StaticLogSetting staticLogSetting = new StaticLogSetting();

    /**
     * Camera mute state saved by goToBackgroundConferenceView and put back by
     * comeToForegroundConferenceView while the conference is active.
     */
    private boolean isCameraMute = false;
    /**
     * VR mode last set through setVRMode. Going to the background switches the conference to OFF
     * without touching this field, so coming back to the foreground restores the earlier mode.
     */
    private Conference.VRMode vrMode = Conference.VRMode.OFF;

    /**
     * Read and written only in synchronized methods on the service, the same monitor that
     * setCallState uses.
     */
    private ConferenceState conferenceState = ConferenceState.INACTIVE;

    /**
     * Registered in onPrepareConference and unregistered in onConferenceInactive.
     */
    private HeadSetBroadcastReceiver headSetBroadcastReceiver = new HeadSetBroadcastReceiver();
    /**
     * True when a wired headset or Bluetooth SCO audio is in use. It is set when the conference
     * becomes active and by the headset receiver, and it is read to choose speaker on or off and
     * the mic gain.
     */
    private final AtomicBoolean isHeadsetPlugged = new AtomicBoolean(false);
    /**
     * These Bluetooth fields are filled while a conference is active and cleared on INACTIVE. The
     * profile listener, the timer task and the teardown change them while holding bluetoothLock.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothHeadset bluetoothHeadset;
    private BluetoothDevice connectedHeadset;
    /**
     * Pending delayed SCO start, or null when none is pending. It is started and cancelled only in
     * methods synchronized on the service.
     */
    private Timer bluetoothConnectTimer;
    private Object bluetoothLock = new Object();
    private AudioManager audioManager;
    /**
     * Audio mode saved in onPrepareConference before any change, so that onConferenceInactive can
     * restore it.
     */
    private int prevAudioManagerMode;

    /**
     * Supplies the notification builder used by showNotification.
     */
    private NotificationHelper notificationHelper;

    /** Call state of this client */
    private CallState callState = CallState.IDLE;

    /** login from intent flag. */
    private boolean isLoginFromIntent = false;

    /**
     * Proxy setting
     */
    private HttpProxySetting httpProxySetting;

    /**
     * SessionListener set
     */
    final Set<SessionListener> sessionListenerSet = new CopyOnWriteArraySet<SessionListener>();

    /**
     * ConferenceListener set
     */
    final Set<ConferenceListener> conferenceListenerSet = new CopyOnWriteArraySet<ConferenceListener>();

    /**
     * ContactChangedListener set
     */
    final Set<ContactChangedListener> contactChangedListenerSet = new CopyOnWriteArraySet<ContactChangedListener>();

    /**
     * GetUserNameCallback set
     */
    final Set<Session.GetUserNameCallback> userNameListenerSet = new CopyOnWriteArraySet<Session.GetUserNameCallback>();

    /**
     * Listeners for headset state
     */
    final Set<HeadsetListener> headsetListenerSet = new CopyOnWriteArraySet<HeadsetListener>();

    /**
     * The resend and all-mute handlers are registered with the session only while a conference is
     * PREPARING or ACTIVE. The two state-query handlers stay registered from onCreate until
     * onDestroy.
     */
    private ResendRequestMessageHandler resendRequestMessageHandler = new ResendRequestMessageHandler();

    private StateQueryMessageHandler stateQueryMessageHandler = new StateQueryMessageHandler();

    private StateQueryReplyMessageHandler stateQueryReplyMessageHandler = new StateQueryReplyMessageHandler();

    private AllMuteRequestMessageHandler allMuteRequestMessageHandler = new AllMuteRequestMessageHandler();

    /**
     * Set to ON by all-mute requests and state-query replies, to OFF by replies, and back to the
     * default when the conference goes INACTIVE. It is read when answering resend requests and
     * state queries.
     */
    private AllMuteState allMuteState = AllMuteState.defaultState();

    /**
     * Called by the headset receiver with the new plugged value after a wired plug change or a
     * Bluetooth audio change.
     */
    public interface HeadsetListener {
        void onStateChanged(boolean isPlugged);
    }

    public class VCServiceBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the service through the
         * binder.
         */
        VCService getService() {
            return VCService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        URI authServerURI;
        URI discoveryServerURI;

        // A malformed auth or discovery URL becomes a RuntimeException, so the service fails to
        // start instead of running without a session.
        try {
            authServerURI = new URI(Constants.getAuthUrl(getApplicationContext()));
            discoveryServerURI = new URI(Constants.getDiscoveryUrl(getApplicationContext()));
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        PackageManager packageManager = this.getPackageManager();
        String versionName;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (NameNotFoundException e) {
            LOGGER.error("Can not get application version.", e);
            versionName = "";
        }

        // The client id and secret are kept encrypted and decrypted only here. The third argument
        // is the app name and version name joined by a slash.
        session = new Session(this.getBaseContext(), EncryptionUtil.decrypt(Constants.getClientId()),
                EncryptionUtil.decrypt(Constants.getClientSecret()),
                String.format("%s/%s", this.getString(R.string.app_name), versionName),
                authServerURI, discoveryServerURI);

        // The conference is bound to this session; onDestroy closes the session first and then
        // uninitializes this instance.
        conference = Conference.getInstance(session);

        // The service registers itself on both objects, and its callbacks fan out to the listener
        // sets. The direct-call and state-query handlers live for the service's whole life.
        session.addSessionListener(this);
        session.addContactChangedListener(this);
        conference.addListener(this);
        session.addMessageHandler(new DirectCallCommandMessageHandler());
        session.addMessageHandler(stateQueryMessageHandler);
        session.addMessageHandler(stateQueryReplyMessageHandler);

        // The TCP 443 preference is read once here; setConferencePortTcp443 lets callers change it
        // later.
        boolean useTcp443 = PreferenceManager.isUseTcp443(this.getApplicationContext());
        LOGGER.info(String.format("tcp443=%s", useTcp443));
        // One try block covers all five settings, so an IOException from one of them skips every
        // setting after it and is only logged.
        try {
            conference.setConferencePortTcp443(useTcp443);
            conference.setConferenceCustomLayoutEnabled(true);
            conference.setConfigVideoConferenceLog(getFilesDir().getPath().toString()+"/logs", 1024, "UCS.Android.Client.Mibevo_", VideoConferenceLogLevel.INFO);
            conference.getCameraController().setUVCCameraEnable(true);
            conference.setLoudestPriorityModeEnable(DEFAULT_LOUDEST_PRIORITY_MODE_ENABLE);
        } catch (IOException e) {
            LOGGER.error(e.toString());
        }

        sendReportProvider = new SendReportProvider(getApplicationContext());

        // A proxy is used only when settings exist and the host is non-empty, with the proxy user
        // name and password saved at the last login. Otherwise a disabled setting with an empty
        // host and port -1 is sent.
        if ((ProxyUtil.getProxySettings(getApplicationContext()) != null)&&(!TextUtils.isEmpty(ProxyUtil.getProxySettings(getApplicationContext()).getHostName()))){
            ProxyUtil.ProxySetting proxySetting = ProxyUtil.getProxySettings(this.getApplicationContext());
            String proxyUserName = PreferenceManager.loadProxyUserName(getApplicationContext());
            setProxyConfiguration(new HttpProxySetting(proxySetting.getHostName(),proxySetting.getPort(), true,
                    proxyUserName, PreferenceManager.loadProxyUserPassword(getApplicationContext()), !proxyUserName.isEmpty()));
        } else {
            setProxyConfiguration(new HttpProxySetting("", -1, false));
        }

        // The audio manager and notification helper are needed by later state changes and
        // notifications; nothing earlier in onCreate uses them.
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        this.notificationHelper = new NotificationHelper(getApplicationContext());

        // Echo cancel is turned on for the audio capturer once, ahead of any conference.
        // Conference-level echo cancellation is set separately in onConferenceActive from
        // DeviceManager.
        LmiAudioCapturerDeviceInfo.setEnableEchoCancel(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener sets are emptied first, so any callback fired during the teardown below
        // reaches no screen.
        sessionListenerSet.clear();
        conferenceListenerSet.clear();
        contactChangedListenerSet.clear();
        userNameListenerSet.clear();

        // Runs the INACTIVE teardown (Bluetooth, receiver, phone listener, audio mode, handlers)
        // while the session is still open. It does nothing when the state is already INACTIVE,
        // because setConferenceState returns early on an unchanged state.
        setConferenceState(ConferenceState.INACTIVE);

        // Handlers and listeners are removed before close so the closing session no longer calls
        // into this service.
        session.removeAllMessageHandlers();
        session.removeSessionListener(this);
        session.removeContactChangedListener(this);
        conference.removeListener(this);

        session.close();
        Conference.unInitializeInstance();

        participantPriorityMap.clear();
        headsetListenerSet.clear();
        stateQueryReplyMessageHandler.clearListeners();
        allMuteRequestMessageHandler.clearListeners();

        // stopForeground(true) also removes the notification shown by showNotification.
        this.clearNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onAuthSuccess() {
        LOGGER.debug("onAuthSuccess");
        // Do nothing.
    }


    @Override
    public void onLogin() {
        LOGGER.info("onLogin");

        NetworkConfigLogger.i(getApplicationContext(), "onLogin");

        // save log upload request api uri to PreferenceManager
        try {
            // An IOException leaves whatever URI was saved before unchanged.
            PreferenceManager.saveStatusLogAPI(this.getApplicationContext(), session.getStatusLogURI().toString());
        } catch (IOException e) {
            // nop.
        }

        // It will check if call-id have ever logged in.
        // It will set log-upload-setting to on/off automatically base on checking result.
        // It will check cid prefix to determine which type to set automatically.
        setAutoUploadFlag();

        // Runs after setAutoUploadFlag has saved any missing defaults for this cid. The value read
        // is applied to the session through setAnalysisFlag.
        setAnalysisFlag(PreferenceManager.getCurrentAnalysisUploadFlag());

        // Screens hear about the login only after the flags above are set.
        for (SessionListener l : sessionListenerSet) {
            l.onLogin();
        }
    }

    @Override
    public void onLogout(String reason) {
        LOGGER.info("onLogout");

        for (SessionListener l : sessionListenerSet) {
            l.onLogout(reason);
        }
    }

    @Override
    public void onError(SessionException error) {
        LOGGER.error("onError error:" + error.toString());

        // Username lookup failures return here without changing the call state or the last error,
        // and no listener is told.
        switch (error.getError()) {
            case GET_USER_NAME_TIMEOUT:
            case GET_USER_NAME_FAILED:
                LOGGER.info("ignore error");
                return;
            // For these three errors the service logs out, but only while the session is still
            // Online; a logout IOException is only logged.
            case INTERNAL_ERROR:
            case TOKEN_EXPIRED:
            case REFRESH_TOKEN_FAILED:
                if (session.getState() == com.velralio.vc.State.Online) {
                    try {
                        logout();
                    } catch (IOException e) {
                        LOGGER.error(e.toString());
                    }
                }
                break;
            default:
                break;
        }

        // Every error that gets this far resets the call state to IDLE, which stops any sound. It
        // is stored as the last session error before listeners are told, so they can read it
        // through getLastSessionError.
        this.setCallState(CallState.IDLE);
        synchronized (this.lastSessionExceptionLock) {
            this.lastSessionException = error;
        }

        for (SessionListener l : sessionListenerSet) {
            l.onError(error);
        }
    }

    @Override
    public void onContactPresenceChange(Contact contact) {
        LOGGER.debug("onContactPresenceChange:" + contact.toString());
        for (ContactChangedListener l : contactChangedListenerSet) {
            l.onContactPresenceChange(contact);
        }
    }

    @Override
    public void onContactListChange(Contact contact, Reason reason) {
        LOGGER.debug(String.format("onContactListChange contact=%s reason=%s", contact.toString(), reason.name()));
        for (ContactChangedListener l : contactChangedListenerSet) {
            l.onContactListChange(contact, reason);
        }
    }

    @Override
    public void onInviteTrying() {
        LOGGER.debug("onInviteTrying");
        // Do nothing.
    }

    @Override
    public void onInviting() {
        LOGGER.debug("onInviting");
        // Do nothing.
    }

    @Override
    public void onInviteCancelled() {
        LOGGER.debug("onInviteCancelled");

        // Going back to IDLE stops the calling sound; if the state was RINGING, it also swaps the
        // ringing notification.
        this.setCallState(CallState.IDLE);

        for (ConferenceListener l : conferenceListenerSet) {
            l.onInviteCancelled();
        }
    }

    @Override
    public void onRinging(Contact contact) {
        LOGGER.debug("onRinging contact:" + contact);

        // Three checks, in this order, reject a call: login from an intent, auto-reject mode, and
        // a call state other than IDLE. For example, a second call arriving while the first is
        // RINGING is rejected. A failed reject is only logged, and the call is not shown.
        if (this.isLoginFromIntent) {
            LOGGER.info("reject because of login from intent.");
            try {
                reject();
            } catch (IOException e) {
                LOGGER.warn(e.toString());
            }
            return;
        }

        if (mAutoRejectMode) {
            try {
                reject();
            } catch (IOException e) {
                LOGGER.warn(e.toString());
            }
            return;
        }

        CallState callState = this.getCallState();
        if (!(CallState.IDLE == callState)) {
            LOGGER.info("Call state is not idle. callState=" + callState);

            try {
                reject();
            } catch (IOException e) {
                LOGGER.warn(e.toString());
            }
            return;
        }

        // ringingContact must be set before the RINGING transition, because setCallState reads its
        // cid and name for the ringing notification.
        this.ringingContact = contact;
        this.setCallState(CallState.RINGING);

        Intent intent = new Intent(getApplicationContext(), AudienceActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("cid", contact.getCid());
        intent.putExtra("name", contact.getName());
        startActivity(intent);
    }

    @Override
    public void onAccepted(Contact contact) {
        LOGGER.debug("onAccepted contact:" + contact);

        for (ConferenceListener l : conferenceListenerSet) {
            l.onAccepted(contact);
        }
    }

    @Override
    public void onRejected(Contact contact) {
        LOGGER.debug("onRejected contact:" + contact);

        for (ConferenceListener l : conferenceListenerSet) {
            l.onRejected(contact);
        }
    }

    @Override
    public void onJoinAccepted(String conferenceId) {
        LOGGER.info("onJoinAccepted contact:" + conferenceId);

        for (ConferenceListener l : conferenceListenerSet) {
            l.onJoinAccepted(conferenceId);
        }
    }

    @Override
    public void onRoomCreated() {
        LOGGER.debug("onRoomCreated");
        // Do nothing.
    }

    @Override
    public void onConferenceActive(boolean isPrivate, String conferenceId) {
        LOGGER.info(String.format("onConferenceActive isPrivate:%s confId:%s", isPrivate, conferenceId));

        // The state changes before listeners are told, so a listener calling getConferenceState
        // already sees ACTIVE and the audio setup has run.
        setConferenceState(ConferenceState.ACTIVE);

        for (ConferenceListener l : conferenceListenerSet) {
            l.onConferenceActive(isPrivate, conferenceId);
        }
    }

    @Override
    public void onLeaving() {
        LOGGER.info("onLeaving");

        for (ConferenceListener l : conferenceListenerSet) {
            l.onLeaving();
        }
    }

    @Override
    public void onConferenceEnded() {
        LOGGER.info("onConferenceEnded");
        // The INACTIVE teardown runs before listeners are told the conference ended.
        setConferenceState(ConferenceState.INACTIVE);


        for (ConferenceListener l : conferenceListenerSet) {
            l.onConferenceEnded();
        }
    }

    @Override
    public void onConferenceError(ConferenceException error) {
        LOGGER.error("onConferenceError error:" + error.toString());

        // Every conference error resets the call state. Only these four error kinds also move the
        // conference to INACTIVE; any other kind leaves the conference state as it was.
        this.setCallState(CallState.IDLE);

        switch (error.getError()) {
            case INTERNAL_ERROR:
            case COMMON_ERROR:
            case START_CONFERENCE_FAILED:
            case SESSION_DISCONNECTED:
                setConferenceState(ConferenceState.INACTIVE);
                break;
            default:
                break;
        }

        // Stored before listeners are told, so they can read it through getLastConferenceError.
        synchronized (this.lastConferenceExceptionLock) {
            this.lastConferenceException = error;
        }

        for (ConferenceListener l : conferenceListenerSet) {
            l.onConferenceError(error);
        }
    }

    @Override
    public void onApplicationShareStateChanged(boolean hasShare) {
        LOGGER.info(String.format("onApplicationShareStateChanged(hasShare=%s)", hasShare));
        for (ConferenceListener l : conferenceListenerSet) {
            l.onApplicationShareStateChanged(hasShare);
        }
    }

    @Override
    public void onParticipantDoubleTapped(String cid, MediaType mediaType) {
        LOGGER.info(String.format("onParticipantDoubleTapped(cid=%s, type=%s)", cid, mediaType));
        for (ConferenceListener l : conferenceListenerSet) {
            l.onParticipantDoubleTapped(cid, mediaType);
        }
    }

    public SendReportProvider getSendReportProvider() {
        return sendReportProvider;
    }

    /**
     * Stores a contact built from the given one with Contact.Builder; getCalledContact likewise
     * returns a newly built contact, or null when none was set.
     */
    public void setCalledContact(Contact calledContact) {
        this.calledContact = new Contact.Builder(calledContact).build();
    }

    public Contact getCalledContact() {
        if (calledContact == null) {
            return null;
        }
        return new Contact.Builder(calledContact).build();
    }

    public void login(String userName, String password) {
        // ownName is cleared so getOwnName returns "" until requestUserName succeeds for this
        // login. The outcome arrives later through onLogin or onError.
        this.ownCid = userName;
        this.loginPassword = password;
        this.ownName.set("");
        this.session.login(userName, password);
    }

    public String getOwnCid() {
        return ownCid;
    }

    public String getLoginPassword() {
        return loginPassword;
    }

    public String getOwnName() {
        return ownName.get();
    }

    public void logout() throws IOException {
        this.session.logout();
    }

    public Contact getContact(String cid) throws IOException {
        return this.session.getContact(cid);
    }

    public State getState() {
        return this.session.getState();
    }

    public void sendMessage(String to, Message message) throws IOException {
        this.session.sendMessage(to, message);
    }

    public void addMessageHandler(MessageHandler handler) {
        this.session.addMessageHandler(handler);
    }

    public void removeMessageHandler(MessageHandler handler) {
        this.session.removeMessageHandler(handler);
    }

    public void invite(String cid, String password) throws IOException {
        // A null password selects the conference overload that takes no password; join does the
        // same.
        if (password == null) {
            conference.invite(cid);
        } else {
            conference.invite(cid, password);
        }
    }

    public void join(String conferenceId) throws IOException {
        conference.join(conferenceId);
    }

    public void cancelInvite() {
        // An IOException is logged, not thrown; a cancel that takes effect is reported through
        // onInviteCancelled, which resets the call state.
        try {
            conference.cancelInvite();
        } catch (IOException e) {
            LOGGER.error(e.toString());
        }
    }

    public void join(String conferenceId, String password) throws IOException {
        if (password == null) {
            conference.join(conferenceId);
        } else {
            conference.join(conferenceId, password);
        }
    }

    public void accept() throws IOException {
        this.conference.accept();
    }

    public void reject() throws IOException {
        this.conference.reject();
    }

    public void leave() throws IOException {
        this.conference.leave();
    }

    public void stopConference() throws IOException {
        this.conference.stopConference();
    }

    public View getVideoConferenceView() throws IOException {
        return this.conference.getVideoConferenceView(this.getApplicationContext());
    }

    public void startConference(Activity parent) throws IOException {
        // The state moves to PREPARING only after the conference call returns, so a throw leaves
        // the state unchanged. The PREPARING step registers the handlers, the headset receiver and
        // the phone listener, and turns the speaker on.
        conference.startConference(parent);
        this.setConferenceState(ConferenceState.PREPARING);
    }

    public void goToBackgroundConferenceView() throws IOException {
        // When ACTIVE, the current camera mute is remembered, the camera is muted and VR is turned
        // off on the conference alone, keeping the vrMode field for the return. When PREPARING,
        // the saved camera-mute preference is remembered instead. When INACTIVE, nothing happens.
        switch(this.getConferenceState()) {
            case ACTIVE:
                isCameraMute = conference.getCameraController().isCameraMute();
                conference.getCameraController().setCameraMute(true);
                conference.setVRMode(VRMode.OFF);
                break;
            case PREPARING:
                isCameraMute = PreferenceManager.isCameraMute(getApplicationContext());
                break;
            default:
        }
    }

    public void comeToForegroundConferenceView() throws IOException {
        // INACTIVE returns before the audio mode is touched. ACTIVE restores camera mute, resumes
        // the camera and restores VR mode. PREPARING only resets the audio mode below.
        switch (this.getConferenceState()) {
            case ACTIVE:
                conference.getCameraController().setCameraMute(isCameraMute);
                conference.getCameraController().resumeCameraDevice();
                conference.setVRMode(vrMode);
                break;
            case PREPARING:
                break;
            case INACTIVE:
                return;
            default:
                break;
        }

        audioManager.setMode(DeviceManager.getAudioMode());
    }

    public void setOrientation(OrientationType orientationType) throws IOException {
        this.conference.setOrientation(orientationType);
    }

    public void addSessionListener(SessionListener listener) {
        sessionListenerSet.add(listener);
    }

    public void removeSessionListener(SessionListener listener) {
        sessionListenerSet.remove(listener);
    }

    public void addConferenceListener(ConferenceListener listener) {
        conferenceListenerSet.add(listener);
    }

    public void removeConferenceListener(ConferenceListener listener) {
        conferenceListenerSet.remove(listener);
    }

    public void addContactChangeListener(ContactChangedListener listener) {
        contactChangedListenerSet.add(listener);
    }

    public void removeContactChangeListener(ContactChangedListener listener) {
        contactChangedListenerSet.remove(listener);
    }

    public void addUserNameListener(Session.GetUserNameCallback callback) {
        userNameListenerSet.add(callback);
    }

    public void removeUserNameListener(Session.GetUserNameCallback callback) {
        userNameListenerSet.remove(callback);
    }

    public void addStateQueryListener(StateQueryListener listener) {
        stateQueryReplyMessageHandler.addListener(listener);
    }

    public void removeStateQueryListener(StateQueryListener listener) {
        stateQueryReplyMessageHandler.removeListener(listener);
    }

    public void addAllMuteRequestListener(AllMuteRequestListener listener) {
        allMuteRequestMessageHandler.addListener(listener);
    }

    public void removeAllMuteRequestListener(AllMuteRequestListener listener) {
        allMuteRequestMessageHandler.removeListener(listener);
    }

    public boolean isCameraMute() throws IOException {
        CameraController cameraController = this.conference.getCameraController();
        return cameraController.isCameraMute();
    }

    public void setCameraMute(boolean isMute) throws IOException {
        CameraController cameraController = this.conference.getCameraController();
        cameraController.setCameraMute(isMute);

    }

    public void setCameraDevice(int cameraDeviceId) throws IOException {
        CameraController cameraController = this.conference.getCameraController();
        cameraController.setCameraDevice(cameraDeviceId);
    }

    public void switchFromMuteToAnotherCamera(int cameraDeviceId) throws IOException {
        CameraController cameraController = this.conference.getCameraController();
        cameraController.switchFromMuteToAnotherCamera(cameraDeviceId);
    }

    public int getCurrentCameraDeviceId() throws IOException {
        CameraController cameraController = this.conference.getCameraController();
        return cameraController.getCurrentCameraDeviceId();
    }

    public int getNumberOfCameras() throws IOException {
        CameraController cameraController = this.conference.getCameraController();
        return cameraController.getNumberOfCameras();
    }

    public CameraType getCameraType(int cameraDeviceId) throws IOException {
        CameraController cameraController = this.conference.getCameraController();
        return cameraController.getCameraType(cameraDeviceId);
    }

    public boolean isSpeakerMute() throws IOException {
        return conference.isSpeakerMute();
    }

    public void setSpeakerMute(boolean isMute) throws IOException {
        conference.setSpeakerMute(isMute);
    }

    public boolean isMicrophoneMute() throws IOException {
        return conference.isMicrophoneMute();
    }

    public void setMicrophoneMute(boolean isMute) throws IOException {
        conference.setMicrophoneMute(isMute);
    }

    public void setConferenceToolBarEnable(boolean isEnable) throws IOException {
        conference.setConferenceToolBarEnable(isEnable);
    }

    public void setDefaultImageConversion(ImageConversionType imageConversionType) throws IOException {
        conference.setDefaultImageConversion(imageConversionType);
    }

    public void set360ViewAutoScrollEnable(boolean enable) throws IOException {
        conference.set360ViewAutoScrollEnable(enable);
    }

    public void setProxyConfiguration(HttpProxySetting newHttpProxySetting) {
        // The session gets the setting first; the cached copy that getProxyConfiguration returns
        // is updated after it.
        this.session.setProxyConfiguration(newHttpProxySetting);
        this.httpProxySetting = newHttpProxySetting;
    }

    public HttpProxySetting getProxyConfiguration() {
        return httpProxySetting;
    }

    public void setConferencePortTcp443(boolean useTcp443) throws IOException {
        conference.setConferencePortTcp443(useTcp443);
    }

    public void setVideoPreference(Preference preference) throws IOException {
        conference.setVideoPreference(preference);
    }

    public void setVRMode(VRMode vrMode) throws IOException {
        // The field changes only after the conference call succeeds, so a throw keeps the earlier
        // mode for the foreground restore.
        conference.setVRMode(vrMode);
        this.vrMode = vrMode;
    }

    public void setShowViewNum(int num) throws IOException {
        conference.setShowViewNum(num);
    }

    public void setParticipantNameVisible(boolean visible) throws IOException {
        conference.setParticipantNameVisible(visible);
    }

    public void getAttendeeList(GetAttendeeListCallback callback) throws IOException {
        conference.getAttendeeList(callback);
    }

    public Bandwidth getBandwidth() throws IOException {
       return conference.getBandwidth();
    }

    public void setDefaultParticipantPriority() throws IOException{
        conference.setDefaultParticipantPriority(DEFAULT_PARTICIPANT_PRIORITY);
    }

    public void setParticipantPriority(List<ParticipantPriority> list) throws IOException {
        // The conference is updated first; an IOException leaves the map unchanged. When a list
        // repeats a cid, the later entry is what the map keeps.
        conference.setParticipantPriority(list);
        synchronized(participantPriorityMap) {
            for(ParticipantPriority priority: list){
                participantPriorityMap.put(priority.getCid(), priority.getPriority());
            }
        }
    }

    public void setDisplayPriority(String cid) throws IOException {
        conference.setDisplayPriority(cid, true);
    }

    public void clearDisplayPriority(String cid) throws IOException {
        conference.setDisplayPriority(cid, false);
    }

    public void setVideoHidden(String cid) throws IOException {
        // For example, cid "abc" becomes the list [("abc", -1)], which is sent to the conference
        // and stored in the map as abc→-1.
        List<ParticipantPriority> list = new ArrayList<ParticipantPriority>();
        list.add(new ParticipantPriority(cid, VIDEO_HIDDEN_PRIORITY));
        setParticipantPriority(list);
    }

    public void clearVideoHidden(String cid) throws IOException {
        // The map entry is removed when present. The conference is then told to clear the priority
        // for the single cid, even when no entry existed.
        if(participantPriorityMap.size() != 0){
            synchronized(participantPriorityMap) {
                for(Entry<String, Integer> entry: participantPriorityMap.entrySet()){
                    if(entry.getKey().equals(cid)){
                        participantPriorityMap.remove(cid);
                    }
                }
            }
        }
        List<String> list = new ArrayList<String>();
        list.add(cid);
        conference.clearParticipantPriority(list);
    }

    public boolean isVideoHidden(String cid) throws IOException {
        return conference.isParticipantPriorityHidden(cid);
    }

    public boolean isDisplayPriority(String cid) throws IOException {
        return conference.isDisplayPriority(cid);
    }

    public boolean hasApplicationShare() throws IOException {
        return conference.hasApplicationShare();
    }

    public SessionException getLastSessionError() {
        // Returns null when no error was stored or after clearLastSessionError.
        synchronized (this.lastSessionExceptionLock) {
            return this.lastSessionException;
        }
    }

    public void clearLastSessionError() {
        synchronized (this.lastSessionExceptionLock) {
            this.lastSessionException = null;
        }
    }

    public void setIsLoginFromIntent(boolean isLoginFromIntent) {
        this.isLoginFromIntent = isLoginFromIntent;
    }

    public boolean isLoginFromIntent() {
        return this.isLoginFromIntent;
    }

    public ConferenceException getLastConferenceError() {
        synchronized (this.lastConferenceExceptionLock) {
            return this.lastConferenceException;
        }
    }

    public void clearLastConferenceError() {
        synchronized (this.lastConferenceExceptionLock) {
            this.lastConferenceException = null;
        }
    }

    public void setMicrophoneLevel(int level) throws IOException {
        conference.setMicrophoneLevel(level);
    }
    public void setSpeakerLevel(int level) throws IOException {
        conference.setSpeakerLevel(level);
    }

    public void setEchoCancellation(boolean enable) throws IOException {
        conference.setEchoCancellation(enable);
    }

    public void setAutomaticGainControl(boolean enable) throws IOException {
        conference.setAutomaticGainControl(enable);
    }

    public void setViewMode(ViewMode viewMode) throws IOException {
        conference.setViewMode(viewMode);
    }

    public void setFullScreen(String cid, ViewMode viewMode) throws IOException {
        conference.setFullScreen(cid, viewMode);
    }

    public List<Contact> getContactList() throws IOException {
        return this.session.getContactList();
    }

    public List<Contact> getRequestedContactList() throws IOException {
        return this.session.getRequestedContactList();
    }

    public List<Contact> getRequestingContactList() throws IOException {
        return this.session.getRequestingContactList();
    }

    public void zoomIn() {
        try {
            this.conference.zoomIn();
        } catch (IOException e) {
            LOGGER.warn(e.toString());
        }
    }

    public void zoomOut() {
        try {
            this.conference.zoomOut();
        } catch (IOException e) {
            LOGGER.warn(e.toString());
        }
    }

    public void resetVRViewPosition() {
        try {
            this.conference.resetVRViewPosition();
        } catch (IOException e) {
            LOGGER.warn(e.toString());
        }
    }

    public void resetScreenParametersAllView() {
        try {
            this.conference.resetScreenParametersAllView();
        } catch (IOException e) {
            LOGGER.warn(e.toString());
        }
    }

    public void setAutoRejectMode(boolean isAutoReject) {
        // Takes effect from the next onRinging.
        this.mAutoRejectMode = isAutoReject;
    }

    public boolean isCameraConnected() throws IOException {
        return conference.getCameraController().isCameraConnected();
    }

    public Map<String, String> getConnectedCameraDisplayInfo() throws IOException {
        return conference.getCameraController().getConnectedCameraDisplayInfo();
    }

    public void addUvcCameraListener(UvcCameraListener listener) {
        conference.addUvcCameraListener(listener);
    }

    public void removeUvcCameraListener(UvcCameraListener listener) {
        conference.removeUvcCameraListener(listener);
    }

    public void addContact(String cid, String name, String memo, Session.ContactRequestCallback callback) throws IOException {
        // The own display name is sent with the request; it is "" until requestUserName has
        // succeeded after the last login.
        this.session.addContact(cid, name, memo, getOwnName(),null, callback);
    }

    public void editContact(String cid, String name, String memo, Session.ContactRequestCallback callback) throws IOException {
        this.session.editContact(cid, name, memo,  callback);
    }

    public void deleteContact(String cid, Session.ContactRequestCallback callback) throws IOException {
        this.session.deleteContact(cid, callback);
    }
    public void acceptContactRequest(String cid) throws IOException {
        this.session.acceptContactRequest(cid);
    }

    public void rejectContactRequest(String cid) throws IOException {
        this.session.rejectContactRequest(cid);
    }

    public URI getInformationURI(String cid) throws IOException {
        return this.session.getInformationURI(cid);
    }

    public void startUVCDeviceControl() throws IOException {
        conference.getCameraController().startUVCDeviceControl();
    }

    public void startUVCCameraPreview(TextureView preview) throws IOException {
        conference.getCameraController().startUVCCameraPreview(preview);
    }

    public void stopUVCCameraPreview() throws IOException {
        conference.getCameraController().stopUVCCameraPreview();
    }

    public boolean isRicohRConnected() throws IOException {
        return conference.getCameraController().isRicohRConnected();
    }

    public void setAnalysisFlag(boolean analysis) {
        // One entry with key "AnalysisClient" and value "enable" or "disable" is sent to the
        // session; the log line is written before configure is called.
        List<ConfigureEntity> entityList = new ArrayList<ConfigureEntity>();
        if (analysis) {
            entityList.add(new ConfigureEntity("AnalysisClient", "enable"));
            LOGGER.info("Set analysis flag to vc sdk succeed.The value is enable");
        } else {
            entityList.add(new ConfigureEntity("AnalysisClient", "disable"));
            LOGGER.info("Set analysis flag to vc sdk succeed.The value is disable");
        }
        session.configure(entityList);
    }

    public void uploadLogFile(String targetCid, UploadLogFileCallback callback) throws IOException {
        this.session.uploadLogFile(targetCid, callback);
    }

    public void cancelUploadingLogFile() throws IOException {
        this.session.cancelUploadingLogFile();
    }

    public void setSupportCameraInfo(JSONObject uvcSupportModelDoc) throws IOException {
        this.conference.setSupportCameraInfo(uvcSupportModelDoc);
    }

    public void uploadStaticLogIfAllowed(StaticLog staticLog) {
        // Returns without uploading when the setting disallows upload; no error is reported.
        if(!staticLogSetting.isAllowUpload()) return;
        staticLogUpload.upload(session, staticLog);
    }

    /**
     * Synchronized on the service, like getConferenceState and setCallState. An unchanged state
     * returns early, so each setup or teardown runs once per real transition. For example,
     * INACTIVE→PREPARING runs onPrepareConference, and a second PREPARING call does nothing. The
     * new value is assigned before the hook runs, so the hooks already see it.
     */
    private synchronized void setConferenceState(ConferenceState conferenceState) {
        LOGGER.info(String.format("setConferenceState() %s->%s", this.conferenceState, conferenceState));

        if(conferenceState == this.conferenceState) {
            return;
        }

        this.conferenceState = conferenceState;

        switch(conferenceState) {
            case ACTIVE:
                onConferenceActive();
                break;
            case PREPARING:
                onPrepareConference();
                break;
            case INACTIVE:
                onConferenceInactive();
                break;
            default:
                break;
        }
    }

    /**
     * Prepare is execute prepare to start conference.
     */
    private void onPrepareConference() {
        // Resend and all-mute handling is only active during a conference; onConferenceInactive
        // removes both handlers.
        session.addMessageHandler(resendRequestMessageHandler);
        session.addMessageHandler(allMuteRequestMessageHandler);

        // Saved before anything below changes the audio mode.
        prevAudioManagerMode = audioManager.getMode();

        // Wired plug, Bluetooth audio and Bluetooth connection changes all go to the same
        // receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(headSetBroadcastReceiver, intentFilter);

        // Phone call changes are watched so an answered phone call can stop the conference.
        TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // To start conference with speaker on.
        setSpeakerPhoneOn(true, true);
    }

    private void onConferenceActive() {

        // The headset proxy is requested asynchronously and arrives in bluetoothProfileListener.
        // The request is skipped when there is no adapter or when SCO is not available off-call.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (this.bluetoothAdapter == null) {
            LOGGER.warn("Bluetooth is not supported.");
        } else if (!audioManager.isBluetoothScoAvailableOffCall()) {
            LOGGER.warn("SCO is not supported.");
        } else {
            bluetoothAdapter.getProfileProxy(this.getApplicationContext(), this.bluetoothProfileListener, BluetoothHeadset.HEADSET);
        }

        // After enter to the conference,set the correct value to this flag.
        this.isHeadsetPlugged.set(audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn());
        // The preferences hold separate mic gains for headset and speaker use; the choice depends
        // on the plugged value just computed.
        int MicGain = PreferenceManager.getMicGain(getApplicationContext(), this.isHeadsetPlugged.get());

        //if a headset is connected,speaker mode will be distabled
        if (this.isHeadsetPlugged.get()) {
            // Passing false for force is enough here, because setConferenceState has already
            // assigned ACTIVE before calling this method.
            setSpeakerPhoneOn(false, false);
        } else {
            setSpeakerPhoneOn(true, false);
        }

        // Call history is skipped when logged in from an intent. Otherwise the called contact's
        // cid is saved with the current time, and a save failure is only logged.
        if (!this.isLoginFromIntent) {
            CallInfo callInfo = new CallInfo(getCalledContact().getCid(), System.currentTimeMillis());
            CallInfoCache cache = new CallInfoCache(getApplicationContext(), this.getOwnCid());
            try {
                cache.add(callInfo);
            } catch (Exception e) {
                LOGGER.error("Failed to save call history.", e);
            }
        }

        // As in onCreate, one try block covers all these settings, so an IOException skips every
        // setting after the failing one.
        try {
            setMicrophoneLevel(MicGain);
            setSpeakerLevel(DeviceManager.getSpeakerLevel());
            setEchoCancellation(DeviceManager.getEnableEchoCancellation());
            setAutomaticGainControl(DeviceManager.getEnableAutoGainControl());
            setViewMode(ViewMode.SHARE_PINP);
            setVRMode(VRMode.OFF);
            if(getResources().getBoolean(R.bool.is_tablet)){
                setShowViewNum(SHOW_SCREEN_NUM_TABLET);
            }else{
                setShowViewNum(SHOW_SCREEN_NUM);
            }
            setParticipantNameVisible(PreferenceManager.isShowParticipantName(getApplicationContext()));
            set360ViewAutoScrollEnable(PreferenceManager.is360ViewAutoScrollEnabled(getApplicationContext()));

        } catch (IOException e) {
            LOGGER.error(e.toString());
        }
    }

    private void onConferenceInactive() {
        // The pending SCO timer is cancelled first, so it cannot start Bluetooth audio after the
        // teardown.
        cancelBluetoothConnectionTimer();

        TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Undoes the phone listener and receiver registered in onPrepareConference, then stops
        // Bluetooth SCO audio.
        tmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        unregisterReceiver(headSetBroadcastReceiver);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);

        // Voice recognition is stopped on the known device. The proxy is closed under the same
        // condition that was checked when it was requested. Clearing the adapter makes a proxy
        // that arrives late be closed in onServiceConnected.
        synchronized (this.bluetoothLock) {
            if ((this.bluetoothHeadset != null)&&(this.connectedHeadset!=null)){
                this.bluetoothHeadset.stopVoiceRecognition(this.connectedHeadset);
            }
            if (this.bluetoothAdapter != null && audioManager.isBluetoothScoAvailableOffCall()) {
                this.bluetoothAdapter.closeProfileProxy(BluetoothHeadset.HEADSET, this.bluetoothHeadset);
            }
            this.bluetoothAdapter = null;
            this.bluetoothHeadset = null;
            this.connectedHeadset = null;
        }

        // Restores the mode saved when preparing. force is true because the state is already
        // INACTIVE and an unforced call would do nothing.
        audioManager.setMode(prevAudioManagerMode);
        setSpeakerPhoneOn(false, true);


        session.removeMessageHandler(resendRequestMessageHandler);
        session.removeMessageHandler(allMuteRequestMessageHandler);

        // Ends the all-mute state so the next conference starts from the default.
        setAllMuteState(AllMuteState.defaultState());
    }

    public synchronized ConferenceState getConferenceState() {
        return conferenceState;
    }

    public synchronized void setCallState(CallState newState) {
        // An unchanged state returns early, so a sound is not restarted or stopped twice.
        if(this.callState == newState) {
            return;
        }

        LOGGER.info(String.format("setCallState() %s -> %s", this.callState, newState));

        // For example, IDLE→RINGING plays the ring sound and shows the ringing notification that
        // opens OnRingingActivity for ringingContact.
        switch(newState) {
            case RINGING:
                SoundUtil.playSound(getApplicationContext(), Sound.RINGING);
                Intent ringingIntent = new Intent(getApplicationContext(), OnRingingActivity.class);
                ringingIntent.putExtra(OnRingingActivity.INTENT_PARAM_CID, ringingContact.getCid());
                ringingIntent.putExtra(OnRingingActivity.INTENT_PARAM_NAME, ringingContact.getName());
                showNotification(VCService.NOTIFICATION_ID_VC_STATE, R.string.notification_ringing, ringingIntent);
                break;
            case DIRECT_CALLING:
            case INVITING:
                SoundUtil.playSound(getApplicationContext(), Sound.CALLING);
                break;
            default:
                SoundUtil.stopSound();
                break;
        }

        // Compares the old state before it is overwritten. Leaving RINGING replaces the ringing
        // notification: for example, RINGING→IDLE with no conference shows the logged-in text
        // opening AudienceActivity, while RINGING→JOINING with a conference PREPARING opens
        // ConferenceActivity.
        if(this.callState == CallState.RINGING) {
            int id;
            Intent intent;
            if (getConferenceState() != ConferenceState.INACTIVE) {
                id = R.string.notification_conference_in_progress;
                intent = new Intent(getApplicationContext(), ConferenceActivity.class);
            } else {
                id = R.string.notification_logged_in;
                intent = new Intent(getApplicationContext(), AudienceActivity.class);
            }
            showNotification(VCService.NOTIFICATION_ID_VC_STATE, id, intent);
        }

        this.callState = newState;
    }

    public synchronized CallState getCallState() {
        return callState;
    }

    /**
     * Shows an ongoing notification that is not cleared when tapped.
     */
    public void showNotification(int notificationId, int contentTextId, Intent intent) {
        this.showNotification(notificationId, contentTextId, intent, true, false);
    }

    public void showNotification(int notificationId, int contentTextId, Intent intent, boolean onGoing, boolean autoCancel) {
        Builder notificationBuilder = this.notificationHelper.getNotification();
        notificationBuilder.setSmallIcon(R.drawable.notification);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ucs));
        notificationBuilder.setContentTitle(this.getText(R.string.app_name));
        notificationBuilder.setContentText(this.getText(contentTextId));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose extras are
        // replaced by the new intent's on each call. FLAG_IMMUTABLE keeps the intent from being
        // changed by whoever fires it.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        notificationBuilder.setOngoing(onGoing);
        notificationBuilder.setAutoCancel(autoCancel);

        // Notification.Builder.build exists from API 16; older releases use getNotification.
        Notification notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? notificationBuilder.build() : notificationBuilder.getNotification();
        // startForeground with the same ID updates the shown notification and keeps the service in
        // the foreground.
        this.startForeground(notificationId, notification);
    }

    public void clearNotification() {
        this.stopForeground(true);
    }

    private void setSpeakerPhoneOn(boolean on, boolean force) {
        // Without force, the speaker is changed only while ACTIVE. For example, during PREPARING,
        // (true, false) does nothing and (true, true) turns the speaker on.
        if(force || getConferenceState() == ConferenceState.ACTIVE) {
            LOGGER.info("setSpeakerPhoneOn:" + on);
            audioManager.setSpeakerphoneOn(on);
        }
    }

    private synchronized void startBluetoothConnectionTimer() {
        // Starting a new timer first cancels any pending one, so at most one delayed SCO start is
        // waiting.
        cancelBluetoothConnectionTimer();

        LOGGER.info("startBluetoothConnectionTimer");

        this.bluetoothConnectTimer = new Timer();
        // After 1000 ms, on the Timer thread, SCO is turned on and voice recognition is started on
        // the headset. This happens only if the proxy and device are still known under
        // bluetoothLock, since teardown may have cleared them meanwhile.
        this.bluetoothConnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (VCService.this.bluetoothLock) {
                    if ((VCService.this.bluetoothHeadset != null)&&(VCService.this.connectedHeadset != null))  {
                        VCService.this.audioManager.setBluetoothScoOn(true);
                        VCService.this.audioManager.startBluetoothSco();
                        LOGGER.info("onTimeout startVoiceRecognition");
                        VCService.this.bluetoothHeadset.startVoiceRecognition(VCService.this.connectedHeadset);
                    }
                }
            }
        }, 1000);
    }

    private synchronized void cancelBluetoothConnectionTimer() {
        // Returns at once when no timer is pending.
        if (this.bluetoothConnectTimer == null) {
            return;
        }
        LOGGER.info("cancelBluetoothConnectionTimer");
        this.bluetoothConnectTimer.cancel();
        this.bluetoothConnectTimer = null;
    }

    /**
     * Receives the headset proxy requested in onConferenceActive.
     */
    private BluetoothProfile.ServiceListener bluetoothProfileListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            LOGGER.info(String.format("BluetoothProfile.ServiceListener.onServiceConnected(profile=%d)",profile));
            if(profile!=BluetoothProfile.HEADSET)
                return;

            boolean startTimer = false;
            synchronized (VCService.this.bluetoothLock) {
                // A null adapter means the conference went INACTIVE before the proxy arrived, so
                // the proxy is closed at once and not kept.
                if (VCService.this.bluetoothAdapter == null) {
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                    return;
                }
                VCService.this.bluetoothHeadset = (BluetoothHeadset)proxy;
                // Only the first connected device is used. With none connected, connectedHeadset
                // is left unchanged and no timer starts. The timer is started after bluetoothLock
                // is released.
                List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
                if (devices.size() > 0) {
                    VCService.this.connectedHeadset = devices.get(0);
                    if (VCService.this.bluetoothHeadset.isAudioConnected(VCService.this.connectedHeadset)) {
                        LOGGER.info("Audio already connected.");
                    } else {
                        startTimer = true;
                    }
                }
            }
            if (startTimer) {
                startBluetoothConnectionTimer();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            LOGGER.info(String.format("BluetoothProfile.ServiceListener.onServiceDisconnected(profile=%d)",profile));
            if(profile!=BluetoothProfile.HEADSET)
                return;
            // Only the proxy is dropped; connectedHeadset keeps its value.
            VCService.this.bluetoothHeadset = null;
        }

    };

    public void requestUserName() throws IOException {
        // Only success is handled in this callback. The name is stored before listeners are told,
        // so getOwnName already returns it inside their callback.
        this.session.getUserName(new Session.GetUserNameCallback() {
            @Override
            public void onGetUserNameSuccess(String username) {
                LOGGER.info(String.format("onGetUserNameSuccess(userName=%s)",username));
                VCService.this.ownName.set(username);
                for(GetUserNameCallback l: userNameListenerSet) {
                    l.onGetUserNameSuccess(username);
                }
            }
        });
    }


    public boolean isHeadsetPlugged() {
        return this.isHeadsetPlugged.get();
    }

    public void addHeadsetListener(HeadsetListener listener) {
        this.headsetListenerSet.add(listener);
    }

    public void removeHeadsetListener(HeadsetListener listener) {
        this.headsetListenerSet.remove(listener);
    }

    /**
     * Registered only between onPrepareConference and onConferenceInactive.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            LOGGER.info(String.format("onConferenceStateChanged(state=%d)",state));
            switch (state) {
                // When the phone goes idle, Bluetooth audio is rescheduled if a headset is known
                // but SCO is off. The conference audio mode is restored, and the speaker goes on
                // unless a headset is in use, changing only while ACTIVE.
                case TelephonyManager.CALL_STATE_IDLE:
                    boolean startTimer = false;
                    synchronized (bluetoothLock) {
                        if (bluetoothHeadset != null && connectedHeadset != null) {
                            if (!audioManager.isBluetoothScoOn()) {
                                startTimer = true;
                            }
                        }
                    }
                    if (startTimer) {
                        VCService.this.startBluetoothConnectionTimer();
                    }
                    audioManager.setMode(DeviceManager.getAudioMode());

                    setSpeakerPhoneOn(!VCService.this.isHeadsetPlugged.get(), false);
                    break;

                // Answering or placing a phone call stops the conference; a failure is only
                // logged. CALL_STATE_RINGING is not handled.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    try {
                        stopConference();
                    } catch (IOException e) {
                        LOGGER.error(e.toString());
                    }
                    break;
            }
        }
    };


    /**
     * Adds no members, so it behaves as StaticLogUpload.
     */
    public class BackgroundEnableStaticLogUpload extends StaticLogUpload {

    }

    /**
     *
     * This broadcast receiver checks headset plug/unplug
     */
    class HeadSetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Starts from the current plugged value, which stays as it was for an action that sets
            // nothing.
            boolean isPlugged = VCService.this.isHeadsetPlugged.get();
            boolean isAudioSettingNeedUpdate = false;
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A ringing or calling sound that is playing is restarted when a wired headset is
                // plugged or unplugged.
                if (SoundUtil.isSoundPlaying()) {
                    SoundUtil.restartSound();
                }
                isAudioSettingNeedUpdate = true;
                int state = intent.getIntExtra("state", 0);
                // The plug intent's state extra is above 0 when plugged; Bluetooth SCO being on
                // also counts as plugged. For example, state 0 while SCO is on still gives true.
                isPlugged = (state > 0) || audioManager.isBluetoothScoOn();
                LOGGER.info(String.format("ACTION_HEADSET_PLUG received. isPlugged=%s", isPlugged));
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                LOGGER.info(String.format("ACTION_CONNECTION_STATE_CHANGED received. state=%d", state));

                // Connection changes are ignored until the headset proxy exists.
                if (VCService.this.bluetoothHeadset == null) {
                    return;
                }

                // On connect, the device from the intent is kept and SCO is scheduled unless its
                // audio is already up. On disconnect, the timer is cancelled and SCO is dropped.
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    VCService.this.connectedHeadset = intent.<BluetoothDevice> getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (VCService.this.bluetoothHeadset.isAudioConnected(VCService.this.connectedHeadset)) {
                        LOGGER.info("Audio already connected.");
                    } else {
                        VCService.this.startBluetoothConnectionTimer();
                    }
                } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    VCService.this.cancelBluetoothConnectionTimer();
                    synchronized (VCService.this.bluetoothLock) {
                        VCService.this.audioManager.stopBluetoothSco();
                        VCService.this.audioManager.setBluetoothScoOn(false);
                        VCService.this.connectedHeadset = null;
                    }
                }
                // Connection changes return here, so headset listeners and the mic level are not
                // updated for them.
                return;
            } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                LOGGER.info(String.format("ACTION_AUDIO_STATE_CHANGED received. state=%d", state));

                if (VCService.this.bluetoothHeadset == null) {
                    return;
                }

                // Connected audio cancels the pending start and counts as plugged but leaves the
                // speaker as it is. Disconnected audio stops voice recognition, falls back to the
                // wired state and updates the speaker.
                if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    VCService.this.cancelBluetoothConnectionTimer();
                    isPlugged = true;
                } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                    VCService.this.bluetoothHeadset.stopVoiceRecognition(VCService.this.connectedHeadset);
                    isPlugged = VCService.this.audioManager.isWiredHeadsetOn();
                    isAudioSettingNeedUpdate = true;
                }
            }

            // The gain is chosen for the new plugged value. For example, a wired plug sets plugged
            // true, so the speaker turns off while ACTIVE and the headset gain is applied.
            int micGainLevel = PreferenceManager.getMicGain(getApplicationContext(), isPlugged);

            if (isAudioSettingNeedUpdate) {
                if (isPlugged) {
                    setSpeakerPhoneOn(false, false);
                } else {
                    setSpeakerPhoneOn(true, false);
                }
            }

            // The new value is stored before listeners run, so isHeadsetPlugged matches what they
            // receive.
            VCService.this.isHeadsetPlugged.set(isPlugged);
            for (HeadsetListener l : headsetListenerSet) {
                l.onStateChanged(isPlugged);
            }

            // The mic level is applied last; a failure is logged and the stored plugged value
            // stays.
            try {
                setMicrophoneLevel(micGainLevel);
            } catch (IOException e) {
                LOGGER.error("setMicrophoneLevel() failed.", e);
            }

        }
    };

    class ResendRequestMessageHandler extends AbstractMessageHandler {
        /**
         * Shares the "event" protocol with the other handlers, so each parser decides whether a
         * message is meant for it.
         */
        private static final String PROTOCOL = "event";

        public ResendRequestMessageHandler(){
            super(PROTOCOL);
        }

        @Override
        public void onMessage(String from, Message message) {
            LOGGER.info(String.format("ResendRequestMessageHandler#onMessage(from=%s, protocol=%s, body=%s)", from, message.getProtocol(), message.getBody()));

            ReceiveResendRequestMessageParser resendRequestMessageParser = new ReceiveResendRequestMessageParser(from, message);
            // Messages that are not resend requests are ignored.
            if(resendRequestMessageParser.isResendRequest() == false){
                return;
            }

            // When asked to resend all-mute while it is ON, a fresh all-mute request with this
            // user's cid is sent back to the sender; a send failure is only logged.
            if(resendRequestMessageParser.isAllMuteResendRequest() && getAllMuteState().isOn()){
                Message allMuteRequestMessage = new AllMuteRequestMessageBuilder().build(getOwnCid());
                try {
                    sendMessage(from, allMuteRequestMessage);
                } catch (IOException e) {
                    LOGGER.error(e.toString());
                }
            }
        }
    }

    class StateQueryReplyMessageHandler extends AbstractMessageHandler {
        private static final String PROTOCOL = "event";
        private final Set<StateQueryListener> listeners = new CopyOnWriteArraySet<StateQueryListener>();

        public StateQueryReplyMessageHandler(){
            super(PROTOCOL);
        }

        public void addListener(StateQueryListener listener){
            this.listeners.add(listener);
        }

        public void removeListener(StateQueryListener listener){
            this.listeners.remove(listener);
        }

        public void clearListeners() {
            this.listeners.clear();
        }

        @Override
        public void onMessage(String from, Message message) {
            LOGGER.info(String.format("StateQueryResultMessageHandler#onMessage(from=%s, protocol=%s, body=%s)", from, message.getProtocol(), message.getBody()));

            ReceiveStateQueryReplyMessageParser stateQueryReplyMessageParser = new ReceiveStateQueryReplyMessageParser(from, message);
            // Messages that are not state-query replies are ignored.
            if(stateQueryReplyMessageParser.isQueryStateResultMessage() == false){
                return;
            }

            boolean isAllMute = stateQueryReplyMessageParser.isAllMuteConference();
            boolean isRecordingExecuted = stateQueryReplyMessageParser.isRecordingExecuted();

            // The reply sets the all-mute state. ON also uploads an all-mute static log built with
            // an attendee count of 0, when allowed.
            if(isAllMute){
                setAllMuteState(AllMuteState.ON);
                uploadAllMuteStaticLog();
            } else {
                setAllMuteState(AllMuteState.OFF);
            }

            // Listeners get the sender, the recording flag and the all-mute flag after the state
            // is updated.
            for (StateQueryListener listener : listeners) {
                listener.onStateQueryReplyReceived(from, isRecordingExecuted, isAllMute);
            }

        }

        private void uploadAllMuteStaticLog(){
            StaticLog staticLog = new AllMuteStaticLogBuilder().build(0);
            uploadStaticLogIfAllowed(staticLog);
        }
    }

    class StateQueryMessageHandler extends AbstractMessageHandler {
        private static final String PROTOCOL = "event";
        private static final String MESSAGE_BODY_COLUMN_NAME = "name";
        private static final String ALL_MUTE_MESSAGE_NAME = "request_mute_all";
        private static final String USER_CONTROL_COLUMN_NAME = "user_control";
        private static final boolean IS_RECORDING_EXECUTED = false;
        private final Set<StateQueryListener> listeners = new CopyOnWriteArraySet<StateQueryListener>();

        public StateQueryMessageHandler(){
            super(PROTOCOL);
        }

        @Override
        public void onMessage(String from, Message message) {
            LOGGER.info(String.format("StateQueryReceiveMessageHandler#onMessage(from=%s, protocol=%s, body=%s)", from, message.getProtocol(), message.getBody()));
            ReceiveStateQueryMessageParser stateQueryMessageParser = new ReceiveStateQueryMessageParser(from, message);
            // Messages that are not state queries are ignored.
            if(stateQueryMessageParser.isStateQueryMessage() == false){
                return;
            }

            // Each state query is answered to its sender with this user's cid, the current
            // all-mute state and two flags taken from the query; a send failure is only logged.
            StateQueryReplyMessageBuilder stateQueryReplyMessageBuilder = new StateQueryReplyMessageBuilder();
            Message stateQueryResultMessage;
            boolean isCurrentRecordingExecuted = !stateQueryMessageParser.isRecordingRequest() ;
            boolean isCurrentAllMute= !stateQueryMessageParser.isAllMuteRequest() ;
            stateQueryResultMessage = stateQueryReplyMessageBuilder.build(getOwnCid(), getAllMuteState().isOn() , isCurrentAllMute, isCurrentRecordingExecuted);

            try {
                sendMessage(from, stateQueryResultMessage);
            } catch (IOException e) {
                LOGGER.error(String.format("State query message response error: %s", e.toString()));
            }

        }
    }

    class AllMuteRequestMessageHandler extends AbstractMessageHandler {
        private static final String PROTOCOL = "event";
        private final Set<AllMuteRequestListener> listeners = new CopyOnWriteArraySet<AllMuteRequestListener>();

        public AllMuteRequestMessageHandler(){
            super(PROTOCOL);
        }

        public void addListener(AllMuteRequestListener listener) {
            this.listeners.add(listener);
        }

        public void removeListener(AllMuteRequestListener listener) {
            this.listeners.remove(listener);
        }

        public void clearListeners(){
            this.listeners.clear();
        }

        @Override
        public void onMessage(String from, Message message) {
            LOGGER.info(String.format("AllMuteRequestMessageHandler#onMessage(from=%s, protocol=%s, body=%s)", from, message.getProtocol(), message.getBody()));

            AllMuteRequestMessageParser allMuteRequestMessageParser = new AllMuteRequestMessageParser(from, message);
            // Messages that are not all-mute requests are ignored.
            if(allMuteRequestMessageParser.isAllMuteRequest() == false){
                return;
            }

            boolean isUserExecuted = allMuteRequestMessageParser.isUserExecuted();


            // Acts when all-mute is not yet ON or when the request is user-executed. It sets ON,
            // mutes the microphone, then fetches attendees asynchronously and uploads a static log
            // with their count when allowed. For example, a non-user request arriving while
            // already ON changes nothing here.
            if(getAllMuteState().isNotOn() || isUserExecuted){
                try {
                    setAllMuteState(AllMuteState.ON);
                    setMicrophoneMute(true);
                    getAttendeeList(new GetAttendeeListCallback() {
                        @Override
                        public void onGetAttendeeListSuccess(List<Contact> contactList) {
                            StaticLog staticLog = new AllMuteStaticLogBuilder().build(contactList.size());
                            uploadStaticLogIfAllowed(staticLog);
                        }

                        @Override
                        public void onGetAttendeeListFail(VCException error) {
                            LOGGER.warn("getAttendeeList() is failed.", error);
                        }
                    });
                } catch (IOException e) {
                    LOGGER.error(e.toString());
                }
            }

            // Listeners are told about every valid all-mute request, whether or not the block
            // above ran.
            for (AllMuteRequestListener listener : listeners) {
                listener.onAllMuteReceived(isUserExecuted);
            }
        }
    }

    private class DirectCallCommandMessageHandler extends AbstractMessageHandler {

        public DirectCallCommandMessageHandler() {
            // Handles only the "command" protocol; it stays registered from onCreate until
            // onDestroy.
            super("command");
        }

        @Override
        public void onMessage(String from, Message message) {
            LOGGER.info(String.format("DirectCallCommandMessageHandler#onMessage(from=%s, protocol=%s, body=%s)", from, message.getProtocol(), message.getBody()));
            JSONObject body = message.getBody();

            // optString returns "" for a missing key, so a body without a name or type fails these
            // checks and is ignored.
            String name = body.optString("name");
            if(!name.equals("connect_by_cid")){return;}
            String type = body.optString("type");
            if(!type.equals("request")){return;}
            final String requestId = body.optString("request_id");

            // Success response that echoes the request's request_id; getBody builds a new JSON
            // object on each call and returns null only if a put throws.
            Message response = new Message() {
                @Override
                public JSONObject getBody() {
                    JSONObject body = new JSONObject();
                    try {
                        body.put("type", "response");
                        body.put("name", "connect_by_cid");
                        body.put("request_id", requestId);
                        body.put("private", "false");
                        body.put("result", "success");
                        body.put("reason", "");
                        return body;
                    } catch (JSONException e) {
                        LOGGER.error(e.toString());
                    }
                    return null;
                }

                @Override
                public String getProtocol() {
                    return "command";
                }
            };

            // Follow-up "reject_by_cid" event carrying the same request_id.
            Message reject = new Message() {
                @Override
                public JSONObject getBody() {
                    JSONObject body = new JSONObject();
                    try {
                        body.put("name", "reject_by_cid");
                        body.put("request_id", requestId);
                        return body;
                    } catch (JSONException e) {
                        LOGGER.error(e.toString());
                    }
                    return null;
                }

                @Override
                public String getProtocol() {
                    return "event";
                }
            };
            // The response goes first, then after a 600 ms sleep on the handler's thread the
            // reject follows. For example, request_id "r1" produces a success response and then a
            // reject, both carrying "r1". An interrupted sleep is logged and the reject is still
            // sent, while an IOException on the first send skips the reject.
            try {
                VCService.this.sendMessage(from,response);
                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    LOGGER.error(e.toString());
                }
                VCService.this.sendMessage(from, reject);
            } catch (IOException e) {
                LOGGER.error(e.toString());
            }
        }

    }

    /**
     * Sets the default log upload and analysis flags for a call id that has no saved setting yet.
     */
    public void setAutoUploadFlag() {
        // check call-id have ever logged in.
        boolean isExists = PreferenceManager.readAutoUploadFlag(this.getApplicationContext(), this.getOwnCid());

        // ownCid must already be set by login; onLogin is the only caller shown. When the read
        // returns false, a default is saved: true for cids starting with either prefix, false
        // otherwise. For example, a cid starting "392" saves true and one starting "123" saves
        // false.
        if (!isExists) {
            if (this.getOwnCid().startsWith("999") || this.getOwnCid().startsWith("392")) {
                PreferenceManager.saveAutoUploadFlag(this.getApplicationContext(), this.getOwnCid(), true);
            } else {
                PreferenceManager.saveAutoUploadFlag(this.getApplicationContext(), this.getOwnCid(), false);
            }
        }

        // The analysis flag follows the same rule, with its own read and save.
        isExists = PreferenceManager.readAnalysisUploadFlag(this.getApplicationContext(), this.getOwnCid());

        if (!isExists) {
            if (this.getOwnCid().startsWith("999") || this.getOwnCid().startsWith("392")) {
                PreferenceManager.saveAnalysisUploadFlag(this.getApplicationContext(), this.getOwnCid(), true);
            } else {
                PreferenceManager.saveAnalysisUploadFlag(this.getApplicationContext(),this.getOwnCid(), false);
            }
        }
    }

    public NewsProvider getNewsProvider()
    {
        // Both providers are shared singletons, not owned by the service.
        return NewsProvider.getInstance();
    }

    public ServiceStatusProvider getServiceStatusProvider()
    {
        return ServiceStatusProvider.getInstance();
    }

    public AllMuteState getAllMuteState() {
        return allMuteState;
    }

    public void setAllMuteState(AllMuteState allMuteState) {
        // Plain assignment with no lock; it is written from message handler callbacks and from
        // conference teardown.
        this.allMuteState = allMuteState;
    }

    void setSession(Session session) {
        // Only the field changes; the listeners and handlers registered in onCreate stay on the
        // earlier session.
        this.session = session;
    }

    void setConference(Conference conference) {
        // Only the field changes; this service stays registered as a listener on the earlier
        // conference.
        this.conference = conference;
    }

    void setMessageHandler(StateQueryMessageHandler stateQueryMessageHandler) {
        // Replaces the handler kept in the field; the session keeps whatever handler was
        // registered with it in onCreate.
        this.stateQueryMessageHandler = stateQueryMessageHandler;
    }

    void setMessageHandler(StateQueryReplyMessageHandler stateQueryReplyMessageHandler) {
        // Listener add, remove and clear calls go to the new handler from now on; the session's
        // registration from onCreate is unchanged.
        this.stateQueryReplyMessageHandler = stateQueryReplyMessageHandler;
    }

    void setAudioManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    void setHeadSetBroadcastReceiver(HeadSetBroadcastReceiver headSetBroadcastReceiver) {
        // Takes effect the next time onPrepareConference registers the receiver.
        this.headSetBroadcastReceiver = headSetBroadcastReceiver;
    }

    void setStaticLogUpload(StaticLogUpload staticLogUpload) {
        // Used by the next uploadStaticLogIfAllowed call.
        this.staticLogUpload = staticLogUpload;
    }

    void setStaticLogSetting(StaticLogSetting staticLogSetting) {
        // Decides whether later static logs are uploaded.
        this.staticLogSetting = staticLogSetting;
    }

}
