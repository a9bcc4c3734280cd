/*
 * Stand-in for the media engine's native libraries (MibevoClientApp, MibevoJniWrapper) behind the
 * 81 native methods of MibevoJniWrapper; the libraries cannot be had. It is a Robolectric shadow,
 * registered in robolectric.properties. Shadowing the class makes Robolectric instrument it, and in
 * instrumented classes System.loadLibrary is a no-op, so the static initializer runs as it is.
 *
 * It draws, captures and sends nothing. It keeps what it is given (construct's settings, mutes,
 * volumes, camera, view settings, participants and their priorities) and answers it back, and it
 * calls the wrapper's callbacks on its own thread, in the engine's order: construct ->
 * mibevoInitialized; logIn -> mibevoSignIn; signOff -> mibevoConferenceEnded (in a conference),
 * then mibevoSignedOut. Sign-in succeeds only when the activation files s1, s2, s3 that the engine
 * writes on activation are in the data directory given to construct. It never activates:
 * activeLicense always answers mibevoSignIn(0) and writes nothing.
 *
 * The media room's side, which the conference server drives, is played by whoever plays that
 * server (tests): joinConference, changeParticipants and endConference.
 */
package com.velralio.mibevo;

import android.app.Activity;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(MibevoJniWrapper.class)
public class ShadowMibevoJniWrapper {
    /** The number of ints the callers read from getBandwidth and getVideoFrameRates. */
    private static final int BANDWIDTH_VALUES = 17;
    private static final int FRAME_RATE_VALUES = 3;
    /** The callers' "nothing set" answer for the two priority queries. */
    private static final int INVALID_PRIORITY = -9;

    /** The engine constructed last; the room's events go to it. */
    private static volatile ShadowMibevoJniWrapper current;

    @RealObject
    private MibevoJniWrapper wrapper;

    private final ExecutorService engineThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "engine stand-in");
        thread.setDaemon(true);
        return thread;
    });

    // construct's settings
    private String dataDirectory;
    private boolean customLayout;
    private int defaultPriority;
    private String eid;

    private boolean loginPending;
    private boolean signedIn;
    private boolean inConference;
    private String userName;

    private boolean micMute;
    private boolean speakerMute;
    private boolean cameraMute;
    private int microphoneVolume;
    private boolean echoCancellation;
    private boolean automaticGainControl;
    private int cameraDeviceId;

    private int viewMode;
    private int showViewNum;
    private int vrMode;
    private boolean participantsDockVisible;
    private boolean applicationsDockVisible;
    private boolean participantNameVisible;
    private boolean loudestMode;
    private final Set<String> participants = new LinkedHashSet<>();
    private final Map<String, Integer> priorities = new HashMap<>();
    private final Map<String, Long> displayPriorities = new HashMap<>();

    /** The media room has joined this endpoint to the conference: mibevoConferenceActivated. */
    public static void joinConference() {
        ShadowMibevoJniWrapper engine = current();
        synchronized (engine) {
            if (!engine.signedIn || engine.inConference) {
                return;
            }
            engine.inConference = true;
        }
        engine.callBack("mibevoConferenceActivated");
    }

    /** The number of participants in the media room changed: mibevoParticipantsChanged. */
    public static void changeParticipants(int number) {
        ShadowMibevoJniWrapper engine = current();
        synchronized (engine) {
            if (!engine.inConference) {
                return;
            }
        }
        engine.callBack("mibevoParticipantsChanged", number);
    }

    /** The media room ended the conference: mibevoConferenceEnded. */
    public static void endConference() {
        ShadowMibevoJniWrapper engine = current();
        synchronized (engine) {
            if (!engine.inConference) {
                return;
            }
            engine.leaveConference();
        }
        engine.callBack("mibevoConferenceEnded");
    }

    // What the screen would show; the engine has no native getters for these.

    public synchronized int getViewMode() {
        return viewMode;
    }

    public synchronized int getShowViewNum() {
        return showViewNum;
    }

    public synchronized int getVRMode() {
        return vrMode;
    }

    /** The engine constructed last. */
    public static ShadowMibevoJniWrapper current() {
        if (current == null) {
            throw new IllegalStateException("no engine constructed yet");
        }
        return current;
    }

    /** Queues a call of the wrapper's private callback on the engine's thread. */
    private void callBack(String name, Object... args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
        }
        engineThread.execute(() -> {
            try {
                Method callback = MibevoJniWrapper.class.getDeclaredMethod(name, types);
                callback.setAccessible(true);
                callback.invoke(wrapper, args);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(name + " failed", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private boolean isActivated() {
        return dataDirectory != null
                && new File(dataDirectory, "s1").exists()
                && new File(dataDirectory, "s2").exists()
                && new File(dataDirectory, "s3").exists();
    }

    private void leaveConference() {
        inConference = false;
        participants.clear();
    }

    // Lifecycle. The parameter names of the declaration do not tell what the caller passes
    // (MibevoClient.initialize): these are read by position.

    @Implementation
    protected void construct(String crtFilePath, Activity activity, String dataDirectory,
                             MibevoLogParam logParam, int videoPreference, boolean toolBar,
                             boolean customLayout, int imageConversion, int defaultPriority,
                             String eid) {
        synchronized (this) {
            current = this;
            this.dataDirectory = dataDirectory;
            this.customLayout = customLayout;
            this.defaultPriority = defaultPriority;
            this.eid = eid;
            loginPending = false;
            signedIn = false;
            leaveConference();
            micMute = speakerMute = cameraMute = false;
            microphoneVolume = 0;
            echoCancellation = automaticGainControl = false;
            cameraDeviceId = 0;
            viewMode = showViewNum = vrMode = 0;
            participantsDockVisible = applicationsDockVisible = false;
            participantNameVisible = loudestMode = false;
            priorities.clear();
            displayPriorities.clear();
        }
        callBack("mibevoInitialized");
    }

    @Implementation
    protected synchronized void dispose() {
        loginPending = false;
        signedIn = false;
        leaveConference();
    }

    // Licence: the stand-in never activates.

    @Implementation
    protected int activeEid(String eid) {
        return 0;
    }

    @Implementation
    protected void activeLicense() {
        callBack("mibevoSignIn", 0);
    }

    @Implementation
    protected synchronized String getEid() {
        return eid;
    }

    @Implementation
    protected String getLid() {
        return null;
    }

    // Session

    @Implementation
    protected void logIn(String portalUri, String userName, String password, int forceVP,
                         String proxyHost, String proxyPort, String proxyUserName,
                         String proxyPassword) {
        synchronized (this) {
            this.userName = userName;
            loginPending = true;
        }
        engineThread.execute(() -> {
            boolean result;
            synchronized (this) {
                // A loginCancel or dispose in between drops the answer.
                if (!loginPending) {
                    return;
                }
                loginPending = false;
                signedIn = isActivated();
                result = signedIn;
            }
            callBack("mibevoSignIn", result ? 1 : 0);
        });
    }

    @Implementation
    protected void signOff() {
        boolean wasInConference;
        synchronized (this) {
            wasInConference = inConference;
            loginPending = false;
            signedIn = false;
            leaveConference();
        }
        if (wasInConference) {
            callBack("mibevoConferenceEnded");
        }
        callBack("mibevoSignedOut");
    }

    @Implementation
    protected synchronized void loginCancel() {
        loginPending = false;
        signedIn = false;
    }

    // Audio and camera

    @Implementation
    protected synchronized boolean isSpeakerMute() {
        return speakerMute;
    }

    @Implementation
    protected synchronized boolean isMicMute() {
        return micMute;
    }

    @Implementation
    protected synchronized boolean isCameraMute() {
        return cameraMute;
    }

    @Implementation
    protected synchronized void muteSpeaker(boolean value) {
        speakerMute = value;
    }

    @Implementation
    protected synchronized void muteMic(boolean value) {
        micMute = value;
    }

    @Implementation
    protected synchronized void muteCamera(boolean value) {
        cameraMute = value;
    }

    @Implementation
    protected synchronized void setAutomaticGainControl(boolean enable) {
        automaticGainControl = enable;
    }

    @Implementation
    protected synchronized void setEchoCancellation(boolean enable) {
        echoCancellation = enable;
    }

    @Implementation
    protected synchronized boolean isAutomaticGainControlEnabled() {
        return automaticGainControl;
    }

    @Implementation
    protected synchronized boolean isEchoCancellationEnabled() {
        return echoCancellation;
    }

    @Implementation
    protected synchronized void setMicrophoneVolume(int volume) {
        microphoneVolume = volume;
    }

    @Implementation
    protected synchronized int getMicrophoneVolume() {
        return microphoneVolume;
    }

    @Implementation
    protected void setSpeakerVolume(int volume) {
    }

    @Implementation
    protected synchronized void setCameraDevice(int cameraId) {
        cameraDeviceId = cameraId;
    }

    @Implementation
    protected synchronized int getCurrentCameraDeviceId() {
        return cameraDeviceId;
    }

    @Implementation
    protected synchronized void switchFromMuteToAnotherCamera(int cameraId) {
        cameraMute = false;
        cameraDeviceId = cameraId;
    }

    @Implementation
    protected void resumeCameraDevice() {
    }

    @Implementation
    protected void toggleCamera() {
    }

    @Implementation
    protected void setDefaultImageConversion(int conversionId) {
    }

    // Statistics: nothing is captured, sent or received, so every rate and bandwidth is 0.

    @Implementation
    protected int[] getBandwidth() {
        return new int[BANDWIDTH_VALUES];
    }

    @Implementation
    protected int[] getVideoFrameRates() {
        return new int[FRAME_RATE_VALUES];
    }

    /** One stream per participant in the room and the own camera's while it is on; null outside. */
    @Implementation
    protected synchronized VideoStats[] getVideoStats() {
        if (!inConference) {
            return null;
        }
        List<VideoStats> stats = new ArrayList<>();
        for (String participantId : participants) {
            stats.add(new VideoStats(participantId, 0, 0, 0, 0f));
        }
        if (!cameraMute) {
            stats.add(new VideoStats(userName, 2, 0, 0, 0f));
        }
        return stats.toArray(new VideoStats[0]);
    }

    // Layout and view: kept, nothing drawn

    @Implementation
    protected synchronized boolean isCustomLayout() {
        return customLayout;
    }

    @Implementation
    protected synchronized void setViewMode(int value) {
        viewMode = value;
    }

    @Implementation
    protected synchronized void setShowViewNum(int num) {
        showViewNum = num;
    }

    @Implementation
    protected synchronized void setVRMode(int value) {
        vrMode = value;
    }

    @Implementation
    protected synchronized void setFullScreen(String participantId, int guiIndex) {
        viewMode = guiIndex;
    }

    @Implementation
    protected synchronized void setParticipantsDockVisible(boolean value) {
        participantsDockVisible = value;
    }

    @Implementation
    protected synchronized void setApplicationsDockVisible(boolean value) {
        applicationsDockVisible = value;
    }

    /** Applications shared (none), their dock shown, participants' views, their dock shown. */
    @Implementation
    protected synchronized int[] getDockInfo() {
        return new int[] {0, applicationsDockVisible ? 1 : 0,
                participants.size(), participantsDockVisible ? 1 : 0};
    }

    @Implementation
    protected boolean hasApplicationShare() {
        return false;
    }

    @Implementation
    protected void showSharingWindow() {
    }

    @Implementation
    protected void setPreviewModeOn(boolean value) {
    }

    @Implementation
    protected void enableAllVideoStreams() {
    }

    @Implementation
    protected void disableAllVideoStreams() {
    }

    @Implementation
    protected void startConferenceMedia() {
    }

    @Implementation
    protected void setOrientation(int value) {
    }

    @Implementation
    protected void viewCreated(int viewId) {
    }

    @Implementation
    protected void viewAttached() {
    }

    @Implementation
    protected void viewDetached() {
    }

    @Implementation
    protected void nativeResize(int width, int height) {
    }

    @Implementation
    protected void render() {
    }

    @Implementation
    protected void touchEvent(int x, int y, int actionType, int pointId) {
    }

    @Implementation
    protected void zoomIn() {
    }

    @Implementation
    protected void zoomOut() {
    }

    @Implementation
    protected void resetScreenParametersAllView() {
    }

    @Implementation
    protected void resetVRViewPosition() {
    }

    @Implementation
    protected void setThetaViewIcon(int[] data, int width, int height) {
    }

    @Implementation
    protected void setDispSharePointIcon(int[] icon, int width, int height) {
    }

    @Implementation
    protected void setLoadingIcon(int[] icon, int width, int height) {
    }

    @Implementation
    protected void setShare360ViewEnable(boolean value) {
    }

    @Implementation
    protected void set360ViewAutoScrollEnable(boolean enable) {
    }

    @Implementation
    protected void set360ViewPointEnable(boolean enable) {
    }

    @Implementation
    protected void set360ViewPerspectiveModeEnable(boolean enable) {
    }

    @Implementation
    protected void requestSync360View(String participantId) {
    }

    @Implementation
    protected void clearSync360ViewRequest() {
    }

    // Participants

    @Implementation
    protected synchronized void onParticipantConferenceJoin(String participantId) {
        participants.add(participantId);
    }

    @Implementation
    protected synchronized void onParticipantConferenceLeave(String participantId) {
        participants.remove(participantId);
    }

    @Implementation
    protected void setDisplayName(String participantId, String displayName) {
    }

    @Implementation
    protected void setParticipantNameBitmapPixels(String participantId, int[] pixels, int width,
                                                  int height) {
    }

    @Implementation
    protected synchronized void setParticipantNameVisible(boolean value) {
        participantNameVisible = value;
    }

    @Implementation
    protected synchronized boolean isParticipantNameVisible() {
        return participantNameVisible;
    }

    @Implementation
    protected synchronized void setDefaultParticipantPriority(int priority) {
        defaultPriority = priority;
    }

    /** A negative priority hides the participant's video (VCService's hidden priority is -1). */
    @Implementation
    protected synchronized void setParticipantPriority(String participantId, int priority) {
        if (priority == defaultPriority) {
            priorities.remove(participantId);
        } else {
            priorities.put(participantId, priority);
        }
    }

    @Implementation
    protected synchronized int getParticipantPriorityForTestOnly(String participantId) {
        if (priorities.containsKey(participantId)) {
            return priorities.get(participantId);
        }
        return participants.contains(participantId) ? defaultPriority : INVALID_PRIORITY;
    }

    @Implementation
    protected synchronized void setLoudestPriorityModeEnable(boolean enable) {
        loudestMode = enable;
    }

    @Implementation
    protected synchronized boolean isLoudestModeEnable() {
        return loudestMode;
    }

    /** A later request carries a larger value; -1 clears it (ConferenceActive). */
    @Implementation
    protected synchronized void setLoudestModeDisplayPriority(String participantId, long priority) {
        if (priority == -1) {
            displayPriorities.remove(participantId);
        } else {
            displayPriorities.put(participantId, priority);
        }
    }

    @Implementation
    protected synchronized long getDisplayPriorityForTestOnly(String participantId) {
        Long priority = displayPriorities.get(participantId);
        return priority != null ? priority : INVALID_PRIORITY;
    }

    @Implementation
    protected synchronized boolean isHiddenPrioritySetting(String participantId) {
        Integer priority = priorities.get(participantId);
        return priority != null && priority < 0;
    }

    @Implementation
    protected synchronized boolean isDisplayPrioritySetting(String participantId) {
        return displayPriorities.containsKey(participantId);
    }

    @Implementation
    protected synchronized boolean isDisplayPriorityOrHiddenElementExist() {
        if (!displayPriorities.isEmpty()) {
            return true;
        }
        for (int priority : priorities.values()) {
            if (priority < 0) {
                return true;
            }
        }
        return false;
    }
}
