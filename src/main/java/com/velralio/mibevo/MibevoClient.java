/*
 * Wraps a native conference library in one process-wide singleton. The app first passes in its
 * context, activity, data directory and library parameters; initialize() builds the native side,
 * logIn() starts sign-in, and signOff(), loginCancel() and dispose() wind it down. Most setters
 * and getters pass straight to the JNI wrapper, but camera changes are queued on one background
 * thread, and the camera id and mute flag are answered from local caches. Native callbacks arrive
 * through an inner listener, which copies the registered listener set under its own lock and then
 * notifies each listener, some of them on a fresh thread.
 */
package com.velralio.mibevo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.WindowManager;

import com.velralio.http.HttpProxySettable;
import com.velralio.util.DeviceUtil;
import com.velralio.vc.Bandwidth;
import com.velralio.vc.Conference;
import com.velralio.vc.ConferenceDockInfo;
import com.velralio.vc.HttpProxySetting;
import com.velralio.vc.R;
import com.mibevo.LmiDeviceManager.LmiDeviceManagerView;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide wrapper around the native Mibevo library. It holds the app settings passed to the
 * library, caches the login and camera state, and fans native callbacks out to registered
 * listeners.
 */
public class MibevoClient implements HttpProxySettable  {

    private static final Logger logger = LoggerFactory.getLogger(MibevoClient.class);

    // 初期設定値
    static final boolean DEFAULT_CAMERA_MUTE = false;
    /**
     * Camera id that initialize() restores to the cache each time the native side is constructed;
     * onConferenceActivated later replaces it with the id the library reports.
     */
    static final int DEFAULT_CAMERA_DEVICE_ID = 1;
    /**
     * Microphone volume written on unmute when the conference toolbar is disabled. In that mode
     * isMicrophoneMute treats any nonzero volume as unmuted, so this value reads back as not
     * muted.
     */
    private static final int MIC_MUTE_OFF_VOLUME = 65535;

    // シングルトンインスタンス
    private static MibevoClient instance = null;

    // アプリケーションから設定可能な値
    private Context context;
    /**
     * Passed to the native constructor and used to decode the icon bitmaps in
     * onConferenceActivated, so it must be set before either runs.
     */
    private Activity activity;
    /**
     * Used with a trailing "/" as the native data path and as the parent of the three activation
     * files checked by isActivated.
     */
    private String applicationDataDirectory;
    private MibevoLogParam mibevoLogParam;
    private int videoPreference;
    private boolean isMibevoForceVP;
    /**
     * Also selects how the microphone is muted: through the native mute call when true, through
     * the volume level when false. It is read on every call, so changing it mid-conference
     * switches strategy.
     */
    private boolean conferenceToolBarEnabled;
    private boolean customLayoutEnabled;
    /**
     * initialize() calls ordinal() on this, so setMibevoInfo must run before initialize or
     * construction fails with a NullPointerException.
     */
    private Conference.ImageConversionType defaultImageConversionType;
    private int defaultParticipantPriority;

    // 状態を保持する変数
    boolean isMibevoInitialized = false;
    /**
     * Set as soon as logIn hands the request to native code, not when sign-in succeeds;
     * onConferenceActivated reads it under the instance lock to see whether signOff or loginCancel
     * ran in the meantime.
     */
    boolean isMibevoLoggedIn = false;
    /**
     * volatile because it is written by caller threads, by executor tasks and by native callbacks,
     * while the getter reads it without a lock.
     */
    private volatile int currentCameraDeviceId = DEFAULT_CAMERA_DEVICE_ID;
    private volatile boolean isCameraMute = false;

    // マルチスレッド設定
    private final Executor executor = Executors.newSingleThreadExecutor();

    // リスナ
    private final Set<Listener> listenerSet = new HashSet<Listener>();
    /**
     * A lock separate from the instance monitor, so adding or removing listeners never waits
     * behind a long synchronized native call such as initialize or logIn.
     */
    private final Object mutexOfListenerSet = new Object();

    // jniライブラリクラス
    private final MibevoJniWrapper mibevoJniWrapper;

    // HTTPプロキシ情報
    private HttpProxySetting httpProxySetting;


    /**
     * Callbacks delivered to the app. onParticipantsChanged, onRequestParticipantName and
     * onParticipantDoubleTapped arrive on a newly started thread; the others arrive on whatever
     * thread the JNI wrapper uses to call back.
     */
    public interface Listener {
        public void onInitialized();
        public void onSignIn(boolean successful);
        public void onConferenceActivated();
        public void onParticipantsChanged(int participantsNumber);
        public void onError(int errorCode);
        public void onShareStateChanged(boolean isShareStart);
        public void onLicenseActivated();
        public void onSignedOut();
        public void onConferenceEnded();
        public void onConferenceDisconnecting();
        public void onRequestParticipantName(String participantId);
        public void onParticipantDoubleTapped(String participantId, int state);
    }

    /**
     * Registers the inner listener exactly once, since the constructor runs only for the
     * singleton; every native callback for the life of the process is routed through it.
     */
    private MibevoClient() {
        mibevoJniWrapper = new MibevoJniWrapper();
        mibevoJniWrapper.addListener(new MibevoJniWrapperListener());
    }

    /**
     * Class-level synchronization ensures that two threads racing on the first call still see a
     * single instance and a single JNI wrapper.
     */
    public static synchronized MibevoClient getInstance() {
        if (instance == null) {
            instance = new MibevoClient();
        }
        return instance;
    }

     /* Runs task asynchronously. */
    public synchronized void startTask(Runnable r) {
        // Taking the instance lock means queuing waits while another synchronized method such as
        // initialize or logIn is running; the task itself then runs later on the executor thread.
        executor.execute(r);
    }

     /* 
      * アプリケーション情報を設定する
      */
    public synchronized void setApplicationInfo(Context context, Activity activity, String applicationDataDirectory) {

        // Only stored here. isActivated, deleteActivationInformation, initialize,
        // setParticipantName and the certificate copy all read these fields, so this must come
        // first.
        this.context = context;
        this.activity = activity;
        this.applicationDataDirectory = applicationDataDirectory;
    }

     /*
      * Vidyoのパラメータを設定する
      * @param mibevoLogParam ログ設定値
      * @param videoPreference 映像優先設定値
      * @param isMibevoForceVP forceVP設定値
      * @param conferenceToolBarEnabled ツールバーの利用可/不可 
      * @param customLayoutEnabled カスタムレイアウト利用設定
      * @param defaultImageConversionType 変換方式
      * @param defaultParticipantPriority 優先度初期値
      */
    public synchronized void setMibevoInfo(final MibevoLogParam mibevoLogParam, 
                                          final int videoPreference, 
                                          final boolean isMibevoForceVP, 
                                          final boolean conferenceToolBarEnabled,
                                          final boolean customLayoutEnabled,
                                          final Conference.ImageConversionType defaultImageConversionType,
                                          final int defaultParticipantPriority) {

        // Only stored; most values take effect at the next initialize(). isMibevoForceVP is read
        // at the next logIn, and conferenceToolBarEnabled by each microphone mute call.
        this.mibevoLogParam = mibevoLogParam;
        this.videoPreference = videoPreference;
        this.isMibevoForceVP = isMibevoForceVP;
        this.conferenceToolBarEnabled = conferenceToolBarEnabled;
        this.customLayoutEnabled = customLayoutEnabled;
        this.defaultImageConversionType = defaultImageConversionType;
        this.defaultParticipantPriority = defaultParticipantPriority;
    }

    /* 
     * Getter for video conference view.
     * @param context その時点でのコンテキスト
     * @return 会議映像を描画するビュー
     */
    public View getVideoConferenceView(final Context context) {
        // Builds a new view on each call; every callback forwards to the JNI wrapper, so the
        // native side owns all rendering, sizing and touch handling for it.
        return new LmiDeviceManagerView(context, new LmiDeviceManagerView.Callback() {
            @Override
            public void LmiDeviceManagerViewCreated() {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // Combines the current configuration orientation with the display rotation to get
                // the device's natural orientation, which native code receives as 0 for portrait
                // and 1 for anything else.
                int defaultOrientation = DeviceUtil.getDeviceDefaultOrientation(context.getResources().getConfiguration().orientation, wm.getDefaultDisplay().getRotation());
                logger.info(String.format("defaultOrientation=%s", (defaultOrientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape"));
                mibevoJniWrapper.viewCreated((defaultOrientation == Configuration.ORIENTATION_PORTRAIT) ? 0 : 1);
            }

            @Override
            public void LmiDeviceManagerViewRender() {
                mibevoJniWrapper.render();
            }

            @Override
            public void LmiDeviceManagerViewResize(int width, int height) {
                // Forwards the surface size so native rendering can adjust its layout to the new
                // dimensions.
                mibevoJniWrapper.resize(width, height);
            }

            @Override
            public void LmiDeviceManagerViewTouchEvent(int width, int height, int id, int state) {
                // Touch data passes through unchanged; interpreting id and state is left to native
                // code.
                mibevoJniWrapper.touchEvent(width, height, id, state);
            }

            @Override
            public void LmiDeviceManagerViewAttached() {
                // Attach and detach are forwarded so native code can track whether the view is on
                // screen.
                mibevoJniWrapper.viewAttached();
            }

            @Override
            public void LmiDeviceManagerViewDetached() {
                mibevoJniWrapper.viewDetached();
            }
        });
    }

    public synchronized boolean isActivated() {
        // Activation counts only if all three files exist; with any one missing the result is
        // false, and initialize then takes a different branch for the UID.
        File mibevoFileDir = new File(applicationDataDirectory + "/");

        File mibevoApiFile1 = new File(mibevoFileDir, "s1");
        File mibevoApiFile2 = new File(mibevoFileDir, "s2");
        File mibevoApiFile3 = new File(mibevoFileDir, "s3");
        return mibevoApiFile1.exists() && mibevoApiFile2.exists() && mibevoApiFile3.exists();
    }

    /**
     * Removes the three activation files and then the saved activation UID. Deletion failures are
     * only logged, so the method always reaches the UID removal.
     */
    public synchronized void deleteActivationInformation() {
        logger.info("deleteActivationInformation");

        File mibevoFileDir = new File(applicationDataDirectory + "/");

        File mibevoApiFile1 = new File(mibevoFileDir, "s1");
        File mibevoApiFile2 = new File(mibevoFileDir, "s2");
        File mibevoApiFile3 = new File(mibevoFileDir, "s3");
        delete(mibevoApiFile1);
        delete(mibevoApiFile2);
        delete(mibevoApiFile3);

        MibevoActivateUID mibevoActivateUID = new MibevoActivateUID(context);
        mibevoActivateUID.delete();
    }

    /**
     * Delete a file.
     * @param file the file to delete
     */
    private static void delete(final File file) {
        // An already-absent file is only logged at debug level, so calling
        // deleteActivationInformation twice does no harm.
        if (!file.exists()) {
            logger.debug(file.getAbsolutePath() + " does not exist.");
            return;
        }
        // A failed delete is logged rather than thrown, so the remaining files are still
        // attempted.
        if (!file.delete()) {
            logger.error("Failed to delete " + file.getAbsolutePath());
        }
    }

    /**
     * Requires setApplicationInfo and setMibevoInfo to have run. It copies the CA certificate,
     * picks the activation UID and constructs the native library while holding the instance lock.
     */
    public synchronized void initialize() {
        logger.info("initialize");

        // アクティベーションに必要なEIDを取得
        MibevoActivateUID mibevoActivateUID = new MibevoActivateUID(context);
        String eid = "";
        // Three cases: activation files present but no saved UID keeps eid empty; a saved UID is
        // reused whether or not the files exist; with neither, a fresh UID is generated and passed
        // on.
        if (isActivated() && !mibevoActivateUID.isSaved()) {
            logger.info("Already activated before UID fixed version");
        } else if (mibevoActivateUID.isSaved()) { // 保存されたUIDを利用する
            eid = mibevoActivateUID.getUid();
        } else { // 新しくEIDを生成する
            // 生成と同時にUIDは保存される
            eid = mibevoActivateUID.generate();
            logger.info("Initialize mibevo activate UID:" + eid);
        }
        logger.info("Mibevo activate UID:" + eid);

        // C++での初期化
        mibevoJniWrapper.construct(getCrtFilePath(), activity, applicationDataDirectory + "/", mibevoLogParam, videoPreference, conferenceToolBarEnabled, customLayoutEnabled, defaultImageConversionType.ordinal(), defaultParticipantPriority, eid);
        // The flags and camera caches are set only after construct returns, and the camera id and
        // mute state go back to their defaults for the new native instance.
        isMibevoInitialized = true;
        currentCameraDeviceId = DEFAULT_CAMERA_DEVICE_ID;
        this.isCameraMute = DEFAULT_CAMERA_MUTE;
    }

     /** Logs in to the portal specified by portalUri with userName and password.
      * @param portalUri your mibevo portal uri
      * @param userName user's name
      * @param password user's password
      */
    public synchronized void logIn(String portalUri, String userName, String password) {
        // The password is masked in the log line; the portal URI and user name are logged as
        // given.
        logger.info(String.format("logIn(portalUri=%s userName=%s password=***)", portalUri, userName));
        // httpProxyをセットする
        String httpProxyHost = "";
        String httpProxyPort = "";
        String httpProxyUsername = "";
        String httpProxyPassword = "";
        int isForceVP = isMibevoForceVP ? 1 : 0;
        // Proxy values are sent only when a setting exists and is enabled, and credentials only
        // when authentication is also enabled; otherwise native code gets empty strings, e.g. an
        // enabled proxy on port 8080 without authentication yields port "8080" and empty user and
        // password.
        if (httpProxySetting != null && httpProxySetting.isEnabled()) {
            httpProxyHost = httpProxySetting.getHost();
            httpProxyPort = Integer.toString(httpProxySetting.getPort());
            if (httpProxySetting.isAuthenticationEnabled()) {
                httpProxyUsername = httpProxySetting.getUsername();
                httpProxyPassword = httpProxySetting.getPassword();
            }
        }
        mibevoJniWrapper.logIn(portalUri, userName, password, isForceVP, httpProxyHost, httpProxyPort, httpProxyUsername, httpProxyPassword);
        // Marks the session as signed in right after the request is sent; whether sign-in actually
        // succeeded comes later through onSignIn.
        isMibevoLoggedIn = true;
    }
    
    /**
      * Disposes constructed mibevo library.
      */
    public synchronized void dispose() {
        // Idempotent: later calls do nothing until initialize runs again. Both flags are cleared,
        // but signOff is not sent to native code here.
        if (isMibevoInitialized) {
            logger.info("dispose");
            mibevoJniWrapper.dispose();
            isMibevoInitialized = false;
            isMibevoLoggedIn = false;
        }
    }

    public synchronized void signOff() {
        if (isMibevoLoggedIn) {
            logger.info("singOff");
            // The flag is cleared before the native call and under the same lock that
            // onConferenceActivated uses, so a conference that activates afterwards is signed off
            // instead of reported to listeners.
            isMibevoLoggedIn = false;
            mibevoJniWrapper.signOff();
        }
    }
    
    public synchronized void loginCancel() {
        if (isMibevoLoggedIn) {
            logger.info("loginCancel");
            // Like signOff, this clears the flag first so a late conference activation is turned
            // away.
            isMibevoLoggedIn = false;
            mibevoJniWrapper.loginCancel();
        }
    }

    public void activeLicense() {
        mibevoJniWrapper.activeLicense();
    }

    public String getEid() {
        return mibevoJniWrapper.getEid();
    }

    public void setOrientation(int orientation) {
        mibevoJniWrapper.setOrientation(orientation);
    }

    public Bandwidth getBandWidth() {
        // Native code must return at least 17 values; indexes 0 to 16 map positionally onto the
        // Bandwidth constructor, and a shorter array throws ArrayIndexOutOfBoundsException.
        int[] bandwidthArray = mibevoJniWrapper.getBandwidth();
        return new Bandwidth(   bandwidthArray[0],
                                bandwidthArray[1],
                                bandwidthArray[2],
                                bandwidthArray[3],
                                bandwidthArray[4],
                                bandwidthArray[5],
                                bandwidthArray[6],
                                bandwidthArray[7],
                                bandwidthArray[8],
                                bandwidthArray[9],
                                bandwidthArray[10],
                                bandwidthArray[11],
                                bandwidthArray[12],
                                bandwidthArray[13],
                                bandwidthArray[14],
                                bandwidthArray[15],
                                bandwidthArray[16]);
    }

    /**
     * Builds and logs a label from up to three rates; e.g. {15, 14, 13} gives "VideoFrameRate(cap:
     * 15, enc: 14, sed: 13)". Entries beyond index 2 are ignored, and {15} alone gives
     * "VideoFrameRate(cap: 15, )".
     */
    public String outputVideoFrameRates() {
        // 要素順: capFrameRate, encFrameRate, sndFrameRate
        int[] arr = mibevoJniWrapper.getVideoFrameRates();
        StringBuilder sb = new StringBuilder();
        sb.append("VideoFrameRate(");
        for (int i = 0; i < arr.length; i++) {
            String frameRate = String.valueOf(arr[i]);
            switch (i) {
                case 0:
                    sb.append("cap: " + frameRate + ", ");
                    break;
                case 1:
                    sb.append("enc: " + frameRate + ", ");
                    break;
                case 2:
                    sb.append("sed: " + frameRate);
                    break;
            }
        }
        sb.append(")");
        String message = sb.toString();
        logger.info(message);
        return message;
    }

    public void setEchoCancellation(boolean on) {
        mibevoJniWrapper.setEchoCancellation(on);
    }

    public boolean isEchoCancellationEnabled() {
        return mibevoJniWrapper.isEchoCancellationEnabled();
    }
    public void setAutomaticGainControl(boolean on) {
        mibevoJniWrapper.setAutomaticGainControl(on);
    }

    public boolean isAutomaticGainControlEnabled() {
        return mibevoJniWrapper.isAutomaticGainControlEnabled();
    }

    public void setSpeakerVolume(int level) {
        mibevoJniWrapper.setSpeakerVolume(level);
    }

    public void setMicrophoneVolume(int level) {
        mibevoJniWrapper.setMicrophoneVolume(level);
    }

    public int getParticipantsNumber() {
        return mibevoJniWrapper.getParticipantsNumber();
    }

    public void setMicrophoneMute(final boolean on) {
        // With the toolbar enabled, native mute is used; otherwise mute sets volume 0 and unmute
        // restores MIC_MUTE_OFF_VOLUME, so any volume set earlier through setMicrophoneVolume is
        // not kept.
        if(conferenceToolBarEnabled) {
            mibevoJniWrapper.muteMic(on);
        } else {
            if (on) {
                mibevoJniWrapper.setMicrophoneVolume(0);
            } else {
                mibevoJniWrapper.setMicrophoneVolume(MIC_MUTE_OFF_VOLUME);
            }
        }
    }

    public boolean isMicrophoneMute() {
        if (conferenceToolBarEnabled) {
            return mibevoJniWrapper.isMicMute();
        } else{
            // In volume mode only an exact 0 counts as muted, so a caller who sets volume 0
            // through setMicrophoneVolume also reads as muted.
            return  mibevoJniWrapper.getMicrophoneVolume() == 0;
        }
    }

    public void setSpeakerMute(boolean on) {
        mibevoJniWrapper.muteSpeaker(on);
    }

    public boolean isSpeakerMute() {
        return mibevoJniWrapper.isSpeakerMute();
    }

    public void setCameraMute(final boolean on) {
        // The cache updates synchronously, so isCameraMute reports the new value at once, even
        // before the queued native call has run.
        this.isCameraMute = on;
        startTask(new Runnable() {
            public void run() {
                mibevoJniWrapper.muteCamera(on);
            }
        });
    }

    public boolean isCameraMute() {
        return this.isCameraMute;
    }

    public void resumeCameraDevice() {
        // Queued on the same executor, so the resume runs after any camera mute or device change
        // already submitted.
        startTask(new Runnable() {
            public void run() {
                mibevoJniWrapper.resumeCameraDevice();
            }
        });
    }

    public void setCameraDevice(final int id) {
        // As with mute, the cached id changes at once while the native switch happens later on the
        // executor thread.
        this.currentCameraDeviceId = id;
        startTask(new Runnable() {
            public void run() {
                logger.info(String.format("setCameraDevice(%d)", id));
                mibevoJniWrapper.setCameraDevice(id);
            }
        });
    }

    public int getCurrentCameraDeviceId() {
        return this.currentCameraDeviceId;
    }

    public void setParticipantNameVisible(boolean on) {
        mibevoJniWrapper.setParticipantNameVisible(on);
    }

    public boolean isParticipantNameVisible() {
        return mibevoJniWrapper.isParticipantNameVisible();
    }

    public void setParticipantsDockVisible(boolean on){
        mibevoJniWrapper.setParticipantsDockVisible(on);
    }

    public void setApplicationsDockVisible(boolean on){
        mibevoJniWrapper.setApplicationsDockVisible(on);
    }

    public void setDisplayName(String participantId, String name){
        mibevoJniWrapper.setDisplayName(participantId, name);
    }

    public ConferenceDockInfo getConferenceDockInfo(){
        // Index 0 and 2 are passed as numbers, while indexes 1 and 3 become booleans that are true
        // for any nonzero value; at least four entries are required.
        int[] arr = mibevoJniWrapper.getDockInfo();
        return new ConferenceDockInfo(arr[0], arr[1] != 0, arr[2], arr[3] != 0);
    }

    public void setViewMode(Conference.ViewMode viewMode) {
        // Native code receives the enum ordinal, so reordering Conference.ViewMode constants
        // changes the mode native code sees; the same holds for VRMode, ImageConversionType and
        // setFullScreen.
        mibevoJniWrapper.setViewMode(viewMode.ordinal());
    }

    public void setShowViewNum(int showViewNum) {
        mibevoJniWrapper.setShowViewNum(showViewNum);
    }

    public boolean hasApplicationShare() {
        return mibevoJniWrapper.hasApplicationShare();
    }

    /**
     * Renders the name as white anti-aliased text on a translucent black strip and passes the raw
     * ARGB pixels to native code, which draws them as the participant label. Requires the context
     * from setApplicationInfo for the dimension resources.
     */
    public void setParticipantName(String participantId, String participantName) {
        Paint paint = new Paint(); 
        paint.setAntiAlias(true); 
        paint.setColor(Color.WHITE);
        paint.setTextSize(context.getResources().getDimension(R.dimen.participant_name_size)); 
        Paint.FontMetrics fm = paint.getFontMetrics(); 
        
        // 文字幅計測
        int width = (int)paint.measureText(participantName); 
        // Height spans from the font's top (negative, hence abs) to its bottom, so ascenders and
        // descenders both fit.
        int height = (int)(Math.abs(fm.top) + fm.bottom);
        int padding = (int) context.getResources().getDimension(R.dimen.participant_name_padding);
        // Width adds padding on both sides; e.g. text measuring 100 px with 8 px padding gives a
        // 116 px wide bitmap. Bitmap.createBitmap rejects a zero width, which an empty name with
        // zero padding would produce.
        Bitmap tmpBitmap = Bitmap.createBitmap(width + padding * 2, height, Bitmap.Config.ARGB_8888);

        // 文字の描画
        Canvas canvas = new Canvas(tmpBitmap);
        canvas.drawARGB(95,0,0,0);
        // The baseline sits at abs(top), which places the tallest glyph at the bitmap's top edge;
        // x starts at padding to leave the left margin.
        canvas.drawText(participantName, padding, Math.abs(fm.top), paint);

        int w = tmpBitmap.getWidth();
        int h = tmpBitmap.getHeight();
        int[] pixels = new int[w * h];
        // Copies every pixel row-major with stride w, so the array holds exactly w * h ARGB
        // values, matching the dimensions sent with it.
        tmpBitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        mibevoJniWrapper.setParticipantNameBitmapPixels(participantId, pixels, w, h);
    }

    public void setVRMode(Conference.VRMode vrMode){
        mibevoJniWrapper.setVRMode(vrMode.ordinal());
    }

    public void setDefaultImageConversion(Conference.ImageConversionType type){
        mibevoJniWrapper.setDefaultImageConversion(type.ordinal());
    }

    public void set360ViewAutoScrollEnable(boolean enable){
        mibevoJniWrapper.set360ViewAutoScrollEnable(enable);
    }

    public void set360ViewPointEnable(boolean enable){
        mibevoJniWrapper.set360ViewPointEnable(enable);
    }

    public void setShare360ViewEnable(boolean enable) {
        mibevoJniWrapper.setShare360ViewEnable(enable);
    }

    public void setDefaultParticipantPriority(final int priority){
        logger.info(String.format("setDefaultParticipantPriority(priority=%d)", priority));
        mibevoJniWrapper.setDefaultParticipantPriority(priority);
    }

    public void setParticipantPriority(final String participantId, final int priority) {
        logger.info(String.format("setParticipantPriority(participantId=%s, priority=%d)", participantId, priority));
        mibevoJniWrapper.setParticipantPriority(participantId, priority);
    }

    public void setDisplayPriority(final String participantId, final long displayPriority) {
        // Priority is a long here, unlike the int used by setParticipantPriority, and it is
        // applied through the loudest-mode display priority call.
        logger.info(String.format("setDisplayPriority(participantId=%s, priority=%d)", participantId, displayPriority));
        mibevoJniWrapper.setLoudestModeDisplayPriority(participantId, displayPriority);
    }

    public boolean isDisplayPriority(final String participantId) {
        logger.info(String.format("isDisplayPriority(participantId=%s)", participantId));
        return mibevoJniWrapper.isDisplayPrioritySetting(participantId);
    }

    public boolean isParticipantPriorityHidden(final String participantId) {
        logger.info(String.format("isParticipantPriorityHidden(participantId=%s)", participantId));
        return mibevoJniWrapper.isHiddenPrioritySetting(participantId);
    }

    public void setLoudestPriorityModeEnable(boolean enable) {
        logger.info(String.format("setLoudestPriorityModeEnable(enable=%s)", enable));
        mibevoJniWrapper.setLoudestPriorityModeEnable(enable);
    }

    /**
     * Returns a boxed Boolean, autoboxed from the native result.
     */
    public Boolean isLoudestModeEnable() {
        logger.info(String.format("isLoudestModeEnable()"));
        return mibevoJniWrapper.isLoudestModeEnable();
    }

    public void zoomIn() {
        logger.info(String.format("zoomIn()"));
        mibevoJniWrapper.zoomIn();
    }

    public void zoomOut() {
        logger.info(String.format("zoomOut()"));
        mibevoJniWrapper.zoomOut();
    }

    public void resetVRViewPosition(){
        mibevoJniWrapper.resetVRViewPosition();
    }

    public void resetScreenParametersAllView(){
        mibevoJniWrapper.resetScreenParametersAllView();
    }
    
    public VideoStats[] getVideoStats(){
        return mibevoJniWrapper.getVideoStats();
    }
    
    public boolean isCustomLayout() {
        return mibevoJniWrapper.isCustomLayout();
    }
    
    /**
     * 指定した参加者の360度ビューへの同期をJNIに要求する
     */
    public void requestSync360View(String participantId){
        mibevoJniWrapper.requestSync360View(participantId);
    }
    /**
     * 360度ビューの同期要求を解除する
     */
    public void clearSync360ViewRequest(){
        mibevoJniWrapper.clearSync360ViewRequest();
    }
    
    /**
     * 360度ビューのパースペクティブモードを設定する
     * @param enabled パースペクティブモードを有効化するかどうか
     */
    public void set360ViewPerspectiveModeEnable(boolean enabled) {
        mibevoJniWrapper.set360ViewPerspectiveModeEnable(enabled);
    }

    /**
     * フルスクリーンモードを設定する(指定したidの参加者を全画面表示する)
     * @param participantId フルスクリーンにしたい参加者のid
     * @param viewMode 表示モード
     */
    public void setFullScreen(String participantId, Conference.ViewMode viewMode) {
        mibevoJniWrapper.setFullScreen(participantId, viewMode.ordinal());
    }
    
    public void onParticipantConferenceJoin(String participantId) {
        // A null id is logged and dropped, so native code never receives null on join.
        if (participantId == null) {
            logger.warn("newAttendeeParticipantId is null.");
            return;
        }
        logger.info("Call onParticipantConferenceJoin. participantId: " + participantId);
        mibevoJniWrapper.onParticipantConferenceJoin(participantId);
    }
    
    public boolean isDisplayPriorityOrHiddenElementExist() {
        return mibevoJniWrapper.isDisplayPriorityOrHiddenElementExist();
    }
    
    public void onParticipantConferenceLeave(String participantId) {
        // Same null guard as for joining, applied to leaving participants.
        if (participantId == null) {
            logger.warn("leaveAttendeeParticipantId is null.");
            return;
        }
        logger.info("Call onParticipantConferenceLeave. participantId: " + participantId);
        mibevoJniWrapper.onParticipantConferenceLeave(participantId);
    }
    
    /* カメラミュート中に別のカメラへ切り替え、ミュートを解除する */
    public void switchFromMuteToAnotherCamera(final int deviceId){
        // Both caches change together before the queued task runs, so the getters immediately
        // report unmuted and the new device.
        this.isCameraMute = false;
        this.currentCameraDeviceId = deviceId;
        startTask(new Runnable() {
            public void run() {
                logger.info(String.format("switchFromMuteToAnotherCamera(%d)", deviceId));
                mibevoJniWrapper.switchFromMuteToAnotherCamera(deviceId);
            }
        });
    }
   
	public Map<String, String> getPrioritiesForTestsOnly(String participantId) {
        Map<String,String> priorities = new HashMap<String,String>();
        // Each value is turned into its decimal string, except the sentinel -9, which becomes
        // "invalid"; e.g. 3 maps to "3". The map always has exactly the keys "priority" and
        // "display_priority".
        int priority = mibevoJniWrapper.getParticipantPriorityForTestOnly(participantId);
        String priorityStr = "" + priority;
        // -9 は無効値
        if(priority==-9) {
        	priorityStr = "invalid";
        }
        
        long priority_display = mibevoJniWrapper.getDisplayPriorityForTestOnly(participantId);
        String priority_displayStr = "" + priority_display;
        if(priority_display==-9L) {
        	priority_displayStr = "invalid";
        }
        
        priorities.put("priority", priorityStr);
        priorities.put("display_priority", priority_displayStr);
        return priorities;
	}

    /** MibevoListenerを追加する。
      * @param listener 追加するlistener
      */
    public void addListener(final MibevoClient.Listener listener) {
        logger.debug(String.format("[listener = %s]", listener));
        // Backed by a HashSet, so registering the same listener twice keeps a single entry and it
        // is notified once per event.
        synchronized (mutexOfListenerSet) {
            listenerSet.add(listener);
        }
    }

     /** MibevoListenerを削除する。
      * @param listener 削除するlistener
      */
    public void removeListener(final MibevoClient.Listener listener) {
        logger.debug(String.format("[listener = %s]", listener));
        synchronized (mutexOfListenerSet) {
            // Removing a listener that was never added is a no-op.
            listenerSet.remove(listener);
        }
    }

     /**MibevoListenerをすべて削除する. リソースの解放のために使用する
      */
    public void removeAllListeners() {
        synchronized (mutexOfListenerSet) {
            // A notification pass already in progress still reaches the listeners in its earlier
            // snapshot.
            listenerSet.clear();
        }
    }

    @Override
    public synchronized HttpProxySetting getHttpProxySetting() {
        // Shares the instance lock with logIn, so a login reads either the old setting or the new
        // one in full.
        return httpProxySetting;
    }

    @Override
    public synchronized void setHttpProxySetting(HttpProxySetting httpProxySetting) {
        // Takes effect at the next logIn only; a session that is already signed in keeps the proxy
        // it started with.
        this.httpProxySetting = httpProxySetting;
    }

    /**
     * Copies the bundled CA certificate resource into the app's private files directory,
     * overwriting any earlier copy on each call, and returns that file's path for native TLS use.
     */
    private String getCrtFilePath() {
        InputStream in = null;
        File outFile = null;
        FileOutputStream fout = null;

        try{
            in = getClass().getResourceAsStream("/com/velralio/mibevo/ca_certificates.crt");
            outFile = this.context.getFileStreamPath("ca-certficates.crt");
            fout = new FileOutputStream(outFile);

            byte buf[] = new byte[1024];
            int len;
            // Streams 1024-byte chunks until read returns -1 at end of stream, writing only the
            // len bytes actually read each time.
            while (true) {
                len = in.read(buf);
                if ( len == -1 ) {
                    break;
                }
                fout.write(buf, 0, len);
            }
            in.close();
            fout.close();
        }catch (IOException e) {
            logger.error("get crt file path failed." + e.toString());
            throw new RuntimeException("Missing ca-certificates.crt");
        } finally {
            // Closes both streams again on every path, so an exception in the middle of the copy
            // does not leave them open.
            closeQuietly(in);
            closeQuietly(fout);
        }

        return outFile.getPath();
    }

    private static void closeQuietly(Closeable c) {
        // Accepts null because the streams may never have been opened when an exception occurs
        // early.
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            logger.warn("close failed." + e.toString());
        }
    }

    /**
     * Receives callbacks from the JNI wrapper. Each handler copies the listener set under the
     * mutex and iterates the copy outside it, so a listener may add or remove listeners during its
     * callback without a ConcurrentModificationException and without holding the lock while
     * calling out.
     */
    private class MibevoJniWrapperListener implements MibevoJniWrapper.Listener {
        public void onInitialized() {
            logger.info("onInitialized");

			// listeners
			Set<MibevoClient.Listener> listeners;
			synchronized (mutexOfListenerSet) {
				listeners = new HashSet<MibevoClient.Listener>(listenerSet);
			}
			for (MibevoClient.Listener listener : listeners) {
				listener.onInitialized();
			}
        }

        public void onSignIn(boolean successful) {
            logger.info("onSignIn");
			// listeners
			Set<MibevoClient.Listener> listeners;
			synchronized (mutexOfListenerSet) {
				listeners = new HashSet<MibevoClient.Listener>(listenerSet);
			}
			for (MibevoClient.Listener listener : listeners) {
				listener.onSignIn(successful);
			}
        }

        public void onConferenceActivated() {
            logger.info("onConferenceActivated");
            // Checked under the instance lock so it cannot interleave with signOff or loginCancel;
            // if the user already signed off, the conference is signed off natively and listeners
            // are not told it activated.
            synchronized (MibevoClient.this) {
                if (!isMibevoLoggedIn) {
                    logger.info("already signOff");
                    mibevoJniWrapper.signOff();
                    return;
                }
            }
            // Refreshes the camera caches from the native side, since the library may have picked
            // a different device or mute state while joining.
            currentCameraDeviceId = mibevoJniWrapper.getCurrentCameraDeviceId();
            isCameraMute = mibevoJniWrapper.isCameraMute();

            // 360度ビューアイコンを渡す
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.illust_360view);
            int[] pixelArray = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixelArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            mibevoJniWrapper.setThetaViewIcon(pixelArray, bitmap.getWidth(), bitmap.getHeight());

            // 360度共有時のポイントアイコンを渡す
            Bitmap tmpBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.disp_share_point);
            int[] pixel = new int[tmpBitmap.getWidth() * tmpBitmap.getHeight()];
            tmpBitmap.getPixels(pixel, 0, tmpBitmap.getWidth(), 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());
            mibevoJniWrapper.setDispSharePointIcon(pixel, tmpBitmap.getWidth(), tmpBitmap.getHeight());

            // ロードアイコンを渡す
            Bitmap loadingBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_autorenew);
            int[] loadingPixelArray = new int[loadingBitmap.getWidth() * loadingBitmap.getHeight()];
            loadingBitmap.getPixels(loadingPixelArray, 0, loadingBitmap.getWidth(), 0, 0, loadingBitmap.getWidth(), loadingBitmap.getHeight());
            mibevoJniWrapper.setLoadingIcon(loadingPixelArray, loadingBitmap.getWidth(), loadingBitmap.getHeight());


			// listeners
			Set<MibevoClient.Listener> listeners;
			synchronized (mutexOfListenerSet) {
				listeners = new HashSet<MibevoClient.Listener>(listenerSet);
			}
			for (MibevoClient.Listener listener : listeners) {
				listener.onConferenceActivated();
			}
        }

        public void onConferenceEnded() {
            logger.info("onConferenceEnded");
            // listeners
			Set<MibevoClient.Listener> listeners;
			synchronized (mutexOfListenerSet) {
				listeners = new HashSet<MibevoClient.Listener>(listenerSet);
			}
			for (MibevoClient.Listener listener : listeners) {
				listener.onConferenceEnded();
			}
        }

        public void onConferenceDisconnecting() {
            logger.info("onConferenceDisconnecting");
			// listeners
			Set<MibevoClient.Listener> listeners;
			synchronized (mutexOfListenerSet) {
				listeners = new HashSet<MibevoClient.Listener>(listenerSet);
			}
			for (MibevoClient.Listener listener : listeners) {
				listener.onConferenceDisconnecting();
			}
        }

        public void onParticipantsChanged(final int participantsNumber) {
            logger.info("onParticipantsChanged.");

            // A new thread per event lets the native callback return at once; successive events
            // may therefore reach listeners out of order.
            new Thread() {
                public void run() {
                    // listeners
                    Set<MibevoClient.Listener> listeners;
                    synchronized (mutexOfListenerSet) {
                        listeners = new HashSet<MibevoClient.Listener>(listenerSet);
                    }
                    for (MibevoClient.Listener listener : listeners) {
                        listener.onParticipantsChanged(participantsNumber);
                    }
                }
            }.start();
        }

        public void onError(int errorCode) {
            logger.info("onError");
            // listeners
            Set<MibevoClient.Listener> listeners;
			synchronized (mutexOfListenerSet) {
				listeners = new HashSet<MibevoClient.Listener>(listenerSet);
			}
            for (MibevoClient.Listener listener : listeners) {
                listener.onError(errorCode);
            }
        }

        public void onShareStateChanged() {
            logger.info("onShareStateChanged");
            // The no-argument variant only asks native code to show the sharing window on a new
            // thread; listeners are notified only by the boolean overload.
            new Thread() {
                public void run() {
                    mibevoJniWrapper.showSharingWindow();
                }
            }.start();
        }

        public void onShareStateChanged(boolean isShare) {
            logger.info("onShareStateChanged : " + isShare);
            // listeners
            Set<MibevoClient.Listener> listeners;
			synchronized (mutexOfListenerSet) {
				listeners = new HashSet<MibevoClient.Listener>(listenerSet);
			}
            for (MibevoClient.Listener listener : listeners) {
                listener.onShareStateChanged(isShare);
            }
        }

        public void onLicenseActivated() {
            logger.info("onLicenseActivated");
            // listeners
            Set<MibevoClient.Listener> listeners;
			synchronized (mutexOfListenerSet) {
				listeners = new HashSet<MibevoClient.Listener>(listenerSet);
			}
            for (MibevoClient.Listener listener : listeners) {
                listener.onLicenseActivated();
            }
        }

        public void onSignedOut() {
            logger.info("onSignedOut");
            // listeners
            Set<MibevoClient.Listener> listeners;
			synchronized (mutexOfListenerSet) {
				listeners = new HashSet<MibevoClient.Listener>(listenerSet);
			}
            for (MibevoClient.Listener listener : listeners) {
                listener.onSignedOut();
            }
        }

        public void onConferenceEscKeyDown() {
        }

        public void onConferenceMouseMoved() {

        }

        public void onAddShare(String share){
        }

        public void onRemoveShare(String share){
        }

        public void onDeviceChanged(int deviceId){
        }

        @Override
        public void onRequestParticipantName(final String participantId) {
            logger.info(String.format("onRequestParticipantName(participantId=%s)", participantId));

            // Dispatched on its own thread like participant changes; the listener is expected to
            // answer, for example through setParticipantName.
            new Thread() {
                public void run() {
                    // listeners
                    Set<MibevoClient.Listener> listeners;
                    synchronized (mutexOfListenerSet) {
                        listeners = new HashSet<MibevoClient.Listener>(listenerSet);
                    }
                    for (MibevoClient.Listener listener : listeners) {
                        listener.onRequestParticipantName(participantId);
                    }
                }
            }.start();
        }

        @Override
        public void onParticipantDoubleTapped(final String participantId, final int doubleTappedParticipantState) {
            logger.info(String.format("mibevoParticipantDoubleTapped(participantId=%s, mediaType=%d)", participantId, doubleTappedParticipantState));

            // Runs on a new thread; participantId and the state are passed through unchanged from
            // native code.
            new Thread() {
                public void run() {
                    // listeners
                    Set<MibevoClient.Listener> listeners;
                    synchronized (mutexOfListenerSet) {
                        listeners = new HashSet<MibevoClient.Listener>(listenerSet);
                    }
                    for (MibevoClient.Listener listener : listeners) {
                        listener.onParticipantDoubleTapped(participantId, doubleTappedParticipantState);
                    }
                }
            }.start();
        }
    }
}
