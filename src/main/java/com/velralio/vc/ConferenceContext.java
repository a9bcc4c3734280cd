/*
 * Holds the shared mutable data of one conference and routes each public call and each signaling
 * or media event to the current ConferenceState, passing itself so the state can read and change
 * that data. Most public methods take the instance lock, log, and delegate; some first record the
 * requested value (mute flags, camera id, priorities, chosen capability) so the state already sees
 * it. setState cancels every pending timeout timer before swapping the state and running its entry
 * step, so timers started by one state never fire into the next. Timer expiry comes back through
 * onTimeout under the same lock. Background work runs either on a fresh thread per task, whose
 * uncaught exceptions become INTERNAL_ERROR conference errors, or on one single-thread executor
 * that runs participant-name tasks one at a time in submission order.
 */
package com.velralio.vc;

import android.app.Activity;
import android.hardware.Camera;
import android.view.TextureView;

import com.velralio.logupload.AnalysisLogUploadClient;
import com.velralio.session.Presence;
import com.velralio.signaling.AttendeeInfoCache;
import com.velralio.signaling.ConferenceXmppError;
import com.velralio.signaling.MibevoInformation;
import com.velralio.util.CollectionsUtils;
import com.velralio.mibevo.MibevoClient;
import com.mibevo.LmiDeviceManager.LmiVideoCapturerManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields without an access modifier are package-private, so code in com.velralio.vc, such as the
 * ConferenceState implementations that receive this object, can read and write them directly.
 */
public class ConferenceContext {
    /**
     * Fixed at 3; nothing in this class compares getParticipantNameRetryCount with it.
     */
    static final int GET_PARTICIPANT_NAME_RETRY_COUNT_MAX  = 3;
    private static final Logger logger = LoggerFactory.getLogger(ConferenceContext.class);
    /**
     * Static, so there is one lock object for every ConferenceContext in the process; the methods
     * of this class lock on the instance, never on this object.
     */
    public static final Object threadLock = new Object();
    final Conference conference;
    /**
     * Null until the first setState call, so any delegating method called before then fails with a
     * NullPointerException when it dereferences the state.
     */
    private ConferenceState state;

    Activity activity;
    String messageTo;
    boolean isPrivate;  // conference private flag
    String privateCode;

    /**
     * Starts as NORMAL; no method in this class changes it, and setDefaultImageConversion only
     * forwards the new type to the state.
     */
    Conference.ImageConversionType imageConversionType = Conference.ImageConversionType.NORMAL;
    /**
     * The mute setters store the requested value here before delegating, but the matching
     * is...Mute getters ask the state instead of reading these flags.
     */
    AtomicBoolean isSpeakerMute = new AtomicBoolean(false);
    AtomicBoolean isMicrophoneMute = new AtomicBoolean(false);
    /**
     * Copy-on-write set: iterators work on a snapshot, so one thread can walk the set while
     * another adds or removes names.
     */
    final Set<String> requestParticipantNameSet = new CopyOnWriteArraySet<>();
    final AtomicInteger getParticipantNameRetryCount = new AtomicInteger(0);
    /**
     * Concurrent map, but setParticipantPriority and clearParticipantPriority also lock on it so
     * that each batch of puts is applied as one unit against other code holding the same lock.
     */
    Map<String, Integer> participantPriorityMap = new ConcurrentHashMap<>();
    /**
     * Used by clearParticipantPriority as the value written back for cleared cids; replaced by
     * setDefaultParticipantPriority.
     */
    int defaultParticipantPriority = 10;
    final AttendeeInfoCache attendeesCache = new AttendeeInfoCache();
    AtomicBoolean isCameraMute = new AtomicBoolean(false);
    /**
     * getCurrentCameraType reports FRONT while this is -1.
     */
    int cameraId = -1; // not defined
    String syncRequestCid = "";
    boolean isLoudestPriorityModeEnabled = false;
    /**
     * These three start empty and zero and are written together by selectCameraCapability;
     * getSelectUvcCameraDeviceId hands them to the UVC client.
     */
    String selectCameraDeviceId = "";
    int selectCameraDeviceWidth = 0;
    int selectCameraDeviceHeight = 0;
    /**
     * The flags below are final, so the same AtomicBoolean object lives as long as the context;
     * their values change only through set or compareAndSet.
     */
    final AtomicBoolean isCancelled = new AtomicBoolean(false);
    final AtomicBoolean onInvitingIsAlreadyCalled = new AtomicBoolean(false);
    final AtomicBoolean onLeaveResponseIsAlreadyCalled = new AtomicBoolean(false);
    final AtomicBoolean onConferenceEndedIsAlreadyCalled = new AtomicBoolean(false);
    final AtomicBoolean skipChangePresenceAvailable = new AtomicBoolean(false);

    final AtomicBoolean needMibevoDispose = new AtomicBoolean(false);
    String cid; // counter part of call id
    String confId;
    MibevoInformation mibevoInformation;
    AnalysisLogUploadClient.ConferenceEndReason conferenceEndReason;
    Contact contact;

    private VLicenseCredentialsClient vLicenseCredentialsClient;

    /**
     * Single worker thread: participant-name tasks never run in parallel with each other and start
     * in the order they were submitted.
     */
    private final Executor participantNameTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Incremented once per started timer and never reset, not even by setState, so timer ids are
     * not reused within one context.
     */
    private int timerIndex = 0;
    /**
     * Maps timer id to its Timer; an id is removed when the timer fires or is cancelled, so
     * presence of an id means the timeout has not been delivered yet.
     */
    private final Map<Integer, Timer> timeoutTimers = new HashMap<>();

    /**
     * The state is left null; the owner must call setState before any delegating method.
     */
    public ConferenceContext(Conference conference) {
        logger.debug(String.format("new ConferenceContext(conference = %s)", conference));
        this.conference = conference;
    }

    /**
     * A null argument keeps the current state and leaves its timers running; only a real
     * transition cancels timers and runs entry.
     */
    public void setState(ConferenceState state) {
        if (state == null) {
            logger.info(String.format("No ConferenceState Transition (Current ConferenceState = %s)", this.state));
            return;
        }
        // Cancelling before the swap stops the old state's timeouts from reaching the new one;
        // doing it before entry means timers that entry starts are kept.
        cancelAllTimeoutTimers();
        ConferenceState previousState = this.state;
        logger.info(String.format("Conference State Transition: %s -> %s", previousState, state));
        this.state = state;
        // The new state's entry gets this context and may start timers or tasks, or call setState
        // again.
        this.state.entry(this);
    }

    public ConferenceState getState() {
        return state;
    }

    /**
     * Each call starts a new thread rather than reusing one, so tasks can run concurrently with
     * each other and with locked methods of this context.
     */
    public void startTask(final Runnable task) {
        logger.debug(String.format("%s#startTask(%s)", state, task));
        // Captured on the caller's thread before the new thread starts, so it records where
        // startTask was called from.
        final StackTraceElement[] invokerStackTrace = Thread.currentThread().getStackTrace();
        Thread t = new Thread(task);
        // A ThreadGroup is used here only as the uncaught-exception handler (ThreadGroup
        // implements Thread.UncaughtExceptionHandler); the thread itself keeps its default group.
        t.setUncaughtExceptionHandler(new ThreadGroup("ConferenceThreadGroup") {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Passes the thread's frames and the frames captured in startTask to
                // CollectionsUtils.merge and installs the result as the exception's trace before
                // logging.
                e.setStackTrace(CollectionsUtils.merge(e.getStackTrace(), invokerStackTrace, new StackTraceElement[][]{}));
                String message = String.format("%s was occurred in [%s]", e, t);
                logger.error(message, e);
                // The state reported is the one current when the exception happens, which may
                // differ from the state that started the task.
                conference.onConferenceError(new ConferenceException(ConferenceError.INTERNAL_ERROR, null, message, e), state);
            }
        });
        t.start();
    }

    /**
     * Unlike startTask, exceptions here are not routed to onConferenceError.
     */
    public void startParticipantNameTask(Runnable task) {
        participantNameTaskExecutor.execute(task);
    }

    public synchronized void onTimeout(ConferenceTimerType timerType, int timerId) {
        // OUTPUT_VIDEO_STATS timeouts are left out of the info log; every other type is logged.
        if (timerType != ConferenceTimerType.OUTPUT_VIDEO_STATS) {
            logger.info(String.format("%s#onTimeout(timerType = %s, timerId = %d)", state, timerType, timerId));
        }
        // Runs with the instance lock held, so the state's timeout handler cannot interleave with
        // any other synchronized call on this context.
        state.onTimeout(this, timerType, timerId);
    }

    /**
     * Each call creates its own java.util.Timer, which has its own background thread, and
     * schedules a single run after timerType.getTimeout() milliseconds; the returned id is what
     * cancelTimeoutTimer expects.
     */
    public int startTimeoutTimer(final ConferenceTimerType timerType) {
        // Post-increment: the first timer gets id 0, the next id 1, and so on.
        final int timerId = timerIndex++;
        if (timerType != ConferenceTimerType.OUTPUT_VIDEO_STATS) {
            logger.info(String.format("%s#startTimeoutTimer(timerType = %s) [timerId = %d]", state, timerType, timerId));
        }
        final Timer timer = new Timer();
        timeoutTimers.put(timerId, timer);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Taking the context lock means the expiry cannot run at the same time as
                // cancelTimeoutTimer, cancelAllTimeoutTimers or a delegating call.
                synchronized (ConferenceContext.this) {
                    // If the id was removed by a cancel or a state change before this lock was
                    // obtained, the expiry is dropped, so a cancelled timer never reaches
                    // onTimeout even if its task had already begun.
                    if (timeoutTimers.containsKey(timerId)) {
                        timeoutTimers.remove(timerId);
                        // Ends this Timer's thread; calling cancel from inside the Timer's own
                        // task is allowed and lets the running task finish.
                        timer.cancel();
                        // The monitor is reentrant, so calling the synchronized onTimeout while
                        // already holding the lock does not block.
                        onTimeout(timerType, timerId);
                    }
                }
            }
        }, timerType.getTimeout());
        return timerId;
    }

    /**
     * An unknown id, or one whose timer has already fired or been cancelled, is ignored.
     */
    public synchronized void cancelTimeoutTimer(int timerId) {
        logger.info(String.format("%s#cancelTimeoutTimer(timerId = %d)", state, timerId));
        if (timeoutTimers.containsKey(timerId)) {
            timeoutTimers.get(timerId).cancel();
            timeoutTimers.remove(timerId);
        }
    }

    /**
     * Called by setState on every non-null transition; it also may be called directly to drop all
     * pending timeouts without changing state.
     */
    public synchronized void cancelAllTimeoutTimers() {
        logger.info(String.format("%s#cancelTimeoutTimer()", state));
        // Removing through the iterator avoids a ConcurrentModificationException while emptying
        // the map in the same loop.
        Iterator<Map.Entry<Integer, Timer>> it = timeoutTimers.entrySet().iterator();
        while (it.hasNext()) {
            it.next().getValue().cancel();
            it.remove();
        }
    }

    /**
     * Like most public methods below, this only logs under the instance lock and hands the call to
     * the current state, which decides what the call means there; the private code is masked as
     * *** in the log.
     */
    public synchronized void invite(String cid, String privateCode) throws IOException {
        logger.info(String.format("%s#invite(cid = %s, privateCode = %s)", state, cid, "***"));
        state.invite(this, cid, privateCode);
    }

    public synchronized void join(String confId, String privateCode) throws IOException {
        logger.info(String.format("%s#join(confId = %s, privateCode = %s)", state, confId, "***"));
        state.join(this, confId, privateCode);
    }

    public synchronized void createRoom(String privateCode) throws IOException {
        logger.info(String.format("%s#createRoom()", state));
        state.createRoom(this, privateCode);
    }

    public synchronized void accept() throws IOException {
        logger.info(String.format("%s#accept()", state));
        state.accept(this);
    }

    public synchronized void reject() throws IOException {
        logger.info(String.format("%s#reject()", state));
        state.reject(this);
    }

    public synchronized void cancelInvite() throws IOException {
        logger.info(String.format("%s#cancelInvite()", state));
        state.cancelInvite(this);
    }

    public synchronized void startConference(Activity activity, MibevoClient.Listener mibevoClientListener) throws IOException {
        logger.info(String.format("%s#startConference()", state));
        state.startConference(this, activity, mibevoClientListener);
    }

    public synchronized void stopConference() throws IOException {
        logger.info(String.format("%s#stopConference()", state));
        state.stopConference(this);
    }

    public synchronized void unInitializeInstance() {
        logger.info(String.format("%s#unInitializeInstance()", state));
        state.unInitializeInstance(this);
    }

    public synchronized void leave() throws IOException {
        logger.info(String.format("%s#leave()", state));
        state.leave(this);
    }

    public synchronized void getAttendeeList(Conference.GetAttendeeListCallback callback) throws IOException {
        logger.debug(String.format("%s#getAttendeeList(callback = %s)", state, callback));
        state.getAttendeeList(this, callback);
    }

    /**
     * The value comes entirely from the current state; the lock is held while the state computes
     * it.
     */
    public synchronized Bandwidth getBandwidth() throws IOException {
        logger.debug(String.format("%s#getBandwidth()", state));
        return state.getBandwidth(this);
    }

    public synchronized void setOrientation(Conference.OrientationType orientationType) throws IOException {
        logger.info(String.format("%s#setOrientation(type = %s)", state, orientationType.name()));
        state.setOrientation(this, orientationType);
    }

    public synchronized void setSpeakerVolume(int percent) throws IOException {
        logger.debug(String.format("%s#setSpeakerVolume(volume = %d)", state, percent));
        state.setSpeakerVolume(this, percent);
    }

    public synchronized void setMicrophoneVolume(int percent) throws IOException {
        logger.debug(String.format("%s#setMicrophoneVolume(volume = %d)", state, percent));
        state.setMicrophoneVolume(this, percent);
    }

    public synchronized void setEchoCancellation(boolean enable) throws IOException {
        logger.info(String.format("%s#setEchoCancellation(enable = %s)", state, enable));
        state.setEchoCancellation(this, enable);
    }

    public synchronized void setAutomaticGainControl(boolean enable) throws IOException {
        logger.info(String.format("%s#setAutomaticGainControl(enable = %s)", state, enable));
        state.setAutomaticGainControl(this, enable);
    }

    public synchronized int getParticipantsNumber() throws IOException {
        logger.debug(String.format("%s#getParticipantsNumber()", state));
        return state.getParticipantsNumber(this);
    }

    /**
     * The flag is set before delegating, so the state already sees the new value when it handles
     * the call.
     */
    public synchronized void setMicrophoneMute(boolean isMute) {
        logger.info(String.format("%s#setMicrophoneMute(on = %s)", state, isMute));
        isMicrophoneMute.set(isMute);
        state.setMicrophoneMute(this, isMute);
    }

    /**
     * Answered by the state, not by the isMicrophoneMute field set above.
     */
    public synchronized boolean isMicrophoneMute() {
        logger.debug(String.format("%s#isMicrophoneMute()", state));
        return state.isMicrophoneMute(this);
    }

    public synchronized void setSpeakerMute(boolean isMute) {
        logger.info(String.format("%s#setSpeakerMute(on = %s)", state, isMute));
        isSpeakerMute.set(isMute);
        state.setSpeakerMute(this, isMute);
    }

    public synchronized boolean isSpeakerMute() {
        logger.debug(String.format("%s#isSpeakerMute()", state));
        return state.isSpeakerMute(this);
    }

    public synchronized void setCameraMute(boolean isMute) {
        logger.info(String.format("%s#setCameraMute(on = %s)", state, isMute));
        isCameraMute.set(isMute);
        state.setCameraMute(this, isMute);
    }

    public synchronized boolean isCameraMute() {
        logger.debug(String.format("%s#isCameraMute()", state));
        return state.isCameraMute(this);
    }

    public synchronized void resumeCameraDevice() throws IOException {
        logger.info(String.format("%s#resumeCameraDevice()", state));
        state.resumeCameraDevice(this);
    }

    /**
     * Example: two built-in cameras with UVC enabled give a count of 3, so ids 0 to 2 pass and 3
     * throws; the check runs before anything is stored.
     */
    public synchronized void setCameraDevice(int cameraId) {
        logger.info(String.format("%s#setCameraDevice(cameraId = %d)", state, cameraId));
        if (cameraId < 0 || getNumberOfCameras() <= cameraId) {
            throw new IllegalArgumentException("cameraId must be in 0 <= cameraId <= CameraController#getNumberOfCameras()-1.");
        }
        // Stored before delegating so the state and getCurrentCameraType both see the new id.
        this.cameraId = cameraId;
        state.setCameraDevice(this, cameraId);
    }

    public synchronized int getCurrentCameraDeviceId() throws IOException {
        logger.info(String.format("%s#getCurrentCameraDeviceId()", state));
        return state.getCurrentCameraDeviceId(this);
    }

    /**
     * Built-in camera count plus one extra id for the UVC camera when UVC capture is enabled; that
     * extra id is always the last one.
     */
    public synchronized int getNumberOfCameras() {
        logger.debug(String.format("%s#getNumberOfCameras()", state));
        return LmiVideoCapturerManager.isUVCCameraEnabled() ? (Camera.getNumberOfCameras()+1) : Camera.getNumberOfCameras();
    }

    /**
     * Does not consult the state; it reads the Android camera information directly.
     */
    public synchronized CameraController.CameraType getCameraType(int cameraId) {
        logger.debug(String.format("%s#getCameraType()", state));
        if (cameraId < 0 || getNumberOfCameras() <= cameraId) {
            throw new IllegalArgumentException("cameraId must be in 0 <= cameraId <= CameraController#getNumberOfCameras()-1.");
        }
        // Ids below the built-in count are built-in cameras; with two built-ins and UVC enabled,
        // id 2 lands in the else branch and is reported as UVC.
        if (cameraId < Camera.getNumberOfCameras()) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            // Any facing other than front is reported as BACK.
            return (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? CameraController.CameraType.FRONT : CameraController.CameraType.BACK;
        } else {
            return CameraController.CameraType.UVC;
        }
    }

    public synchronized void setParticipantNameVisible(boolean visible) throws IOException {
        logger.info(String.format("%s#setParticipantNameVisible(visible = %s)", state, visible));
        state.setParticipantNameVisible(this, visible);
    }

    public synchronized boolean isParticipantNameVisible() throws IOException {
        logger.info(String.format("%s#isParticipantNameVisible()", state));
        return state.isParticipantNameVisible(this);
    }

    public synchronized void setParticipantsDockVisible(boolean visible) throws IOException {
        logger.info(String.format("%s#setParticipantsDockVisible(visible = %s)", state, visible));
        state.setParticipantsDockVisible(this, visible);
    }

    public synchronized void setApplicationsDockVisible(boolean visible) throws IOException {
        logger.info(String.format("%s#setApplicationsDockVisible(visible = %s)", state, visible));
        state.setApplicationsDockVisible(this, visible);
    }

    public synchronized void setDisplayName(String cid, String name) throws IOException {
        logger.info(String.format("%s#setDisplayName(cid = %s, name = %s)", state, cid, name));
        state.setDisplayName(this, cid, name);
    }

    /**
     * Stored before delegating, so a later clearParticipantPriority resets cids to this new value.
     */
    public synchronized void setDefaultParticipantPriority(int priority) {
        logger.info(String.format("%s#setDefaultParticipantPriority(priority=%d)", state, priority));
        defaultParticipantPriority = priority;
        state.setDefaultParticipantPriority(this, priority);
    }

    /**
     * Merges into the map: cids not in the list keep their previous priority, and if a cid appears
     * twice the later entry wins. An empty list changes nothing but still notifies the state.
     */
    public synchronized void setParticipantPriority(List<ParticipantPriority> participantPriorities) {
        logger.info(String.format("%s#setParticipantPriority()", state));
        synchronized (participantPriorityMap) {
            for (ParticipantPriority pp : participantPriorities) {
                participantPriorityMap.put(pp.getCid(), pp.getPriority());
            }
        }
        // The state receives no list; it has to read participantPriorityMap, which is why the map
        // is filled first.
        state.setParticipantPriority(this);
    }

    public synchronized void setDisplayPriority(String cid, boolean isOn) throws IOException {
        logger.info(String.format("%s#setDisplayPriority()", state));
        state.setDisplayPriority(this, cid, isOn);
    }

    public synchronized boolean isDisplayPriority(String cid) throws IOException {
        logger.info(String.format("%s#isDisplayPriority()", state));
        return state.isDisplayPriority(this, cid);
    }

    public synchronized boolean isParticipantPriorityHidden(String cid) throws IOException {
        logger.info(String.format("%s#isParticipantPriorityHidden()", state));
        return state.isParticipantPriorityHidden(this, cid);
    }

    /**
     * Entries are reset to the default rather than removed; with a default of 10, each listed cid
     * maps to 10 afterwards, and a later default change does not update these entries.
     */
    public synchronized void clearParticipantPriority(List<String> cids) {
        logger.info(String.format("%s#clearParticipantPriority()", state));
        synchronized (participantPriorityMap) {
            for (String cid : cids) {
                participantPriorityMap.put(cid, defaultParticipantPriority);
            }
        }
        state.clearParticipantPriority(this, cids);
    }

    public synchronized void setLoudestPriorityModeEnable(boolean enable) throws IOException {
        logger.info(String.format("%s#setLoudestPriorityModeEnable()", state));
        state.setLoudestPriorityModeEnable(this, enable);
    }

    public synchronized ConferenceDockInfo getConferenceDockInfo() throws IOException {
        logger.info(String.format("%s#getConferenceDockInfo()", state));
        return state.getConferenceDockInfo(this);
    }

    public synchronized void setViewMode(Conference.ViewMode mode) throws IOException {
        logger.info(String.format("%s#setViewMode(mode = %s)", state, mode));
        state.setViewMode(this, mode);
    }

    public synchronized void setShowViewNum(int number) throws IOException {
        logger.info(String.format("%s#setShowViewNum(num = %s)", state, number));
        state.setShowViewNum(this, number);
    }

    public synchronized boolean hasApplicationShare() throws IOException {
        logger.info(String.format("%s#hasApplicationShare()", state));
        return state.hasApplicationShare(this);
    }

    public synchronized void setDefaultImageConversion(Conference.ImageConversionType conversionType) throws IOException {
        logger.info(String.format("%s#setDefaultImageConversion(conversionType = %s)", state, conversionType));
        state.setDefaultImageConversion(this, conversionType);
    }

    public synchronized void set360ViewAutoScrollEnable(boolean enable) throws IOException {
        logger.info(String.format("%s#set360ViewAutoScrollEnable(enable = %s)", state, enable));
        state.set360ViewAutoScrollEnable(this, enable);
    }

    public synchronized void set360ViewPointEnable(boolean enable) throws IOException {
        logger.info(String.format("%s#set360ViewPointEnable(enable = %s)", state, enable));
        state.set360ViewPointEnable(this, enable);
    }

    public synchronized void setShare360ViewEnable(boolean enable) throws IOException {
        logger.info(String.format("%s#setShare360ViewEnable(enable = %s)", state, enable));
        state.setShare360ViewEnable(this, enable);
    }

    public synchronized void setVRMode(Conference.VRMode mode) throws IOException {
        logger.info(String.format("%s#setVRMode(mode = %s)", state, mode));
        state.setVRMode(this, mode);
    }

    public synchronized void setUVCCameraEnable(boolean enable) throws IOException {
        logger.info(String.format("%s#setUVCCameraEnable(enable = %s)", state, enable));
        state.setUVCCameraEnable(this, enable);
    }

    /**
     * This and the next two queries go straight to the UVC camera client and do not depend on the
     * conference state.
     */
    public synchronized CameraController.ConnectedCameraType getConnectedCameraType() {
        logger.debug(String.format("%s#getConnectedCameraType()", state));
        return conference.getUvcCameraClient().getConnectedCameraType();
    }

    public synchronized boolean isCameraConnected() {
        logger.debug(String.format("%s#isCameraConnected()", state));
        return conference.getUvcCameraClient().isCameraConnected();
    }

    public synchronized Map<String, String> getConnectedCameraDisplayInfo() {
        logger.debug(String.format("%s#getConnectedCameraDisplayInfo()", state));
        return conference.getUvcCameraClient().getConnectedCameraDisplayInfo();
    }

    /**
     * Start and open run on a separate thread, so they do not hold the context lock; the device is
     * opened only when a connected USB device is found.
     */
    public synchronized void startUVCDeviceControl() {
        logger.info(String.format("%s#startUVCDeviceControl()", state));
        startTask(new Runnable() {
            @Override
            public void run() {
                try {
                    conference.getUvcCameraClient().start();
                    if (null != conference.getUvcCameraClient().getConnectedUsbDevice(conference.session.getAndroidContext())) {
                        conference.getUvcCameraClient().open();
                    }
                } catch (UnsupportedOperationException e) {
                    logger.error(e.toString());
                }
            }
        });
    }

    public synchronized void startUVCCameraPreview(TextureView textureView) throws IOException {
        logger.info(String.format("%s#startUVCCameraPreview()", state));
        state.startUVCCameraPreview(this, textureView);
    }

    public synchronized void stopUVCCameraPreview() throws IOException {
        logger.info(String.format("%s#stopUVCCameraPreview()", state));
        state.stopUVCCameraPreview(this);
    }

    /**
     * The chosen device and size are kept so getSelectUvcCameraDeviceId can look up the matching
     * capability later.
     */
    public synchronized void selectCameraCapability(String deviceId, int width, int height) {
        logger.info(String.format("%s#selectCameraCapability(deviceId=%s, width=%d, height=%d)", state, deviceId, width, height));
        selectCameraDeviceId = deviceId;
        selectCameraDeviceWidth = width;
        selectCameraDeviceHeight = height;
        state.selectCameraCapability(this, deviceId, width, height);
    }

    public synchronized void zoomIn() throws IOException {
        logger.info(String.format("%s#zoomIn()", state));
        state.zoomIn(this);
    }

    public synchronized void zoomOut() throws IOException {
        logger.info(String.format("%s#zoomOut()", state));
        state.zoomOut(this);
    }

    public synchronized void resetVRViewPosition() throws IOException {
        logger.info(String.format("%s#resetVRViewPosition()", state));
        state.resetVRViewPosition(this);
    }

    public synchronized void resetScreenParametersAllView() throws IOException {
        logger.info(String.format("%s#resetScreenParametersAllView()", state));
        state.resetScreenParametersAllView(this);
    }

    public synchronized void requestSync360View(String cid) throws IOException {
        logger.info(String.format("%s#requestSync360View(cid=%s)", state, cid));
        state.requestSync360View(this, cid);
    }

    public synchronized void clearSync360ViewRequest() throws IOException {
        logger.info(String.format("%s#clearSync360ViewRequest()", state));
        state.clearSync360ViewRequest(this);
    }

    public synchronized void set360ViewPerspectiveModeEnable(boolean enable) throws IOException {
        logger.info(String.format("%s#set360ViewPerspectiveModeEnable()", state));
        state.set360ViewPerspectiveModeEnable(this, enable);
    }

    public synchronized void setSupportCameraInfo(JSONObject data) throws IOException {
        logger.info(String.format("%s#setSupportCameraInfo(data=%s)", state, data));
        state.setSupportCameraInfo(this, data);
    }

    public synchronized void setFullScreen(String cid, Conference.ViewMode mode) throws IOException {
        logger.info(String.format("%s#setFullScreen(cid=%s)", state, cid));
        state.setFullScreen(this, cid, mode);
    }

    /**
     * The methods from here on receive events rather than user requests, and follow the same
     * pattern: log under the lock and let the current state react.
     */
    public synchronized void onAuthSuccess() {
        logger.info(String.format("%s#onAuthSuccess()", state));
        state.onAuthSuccess(this);
    }

    public synchronized void onLogin() {
        logger.info(String.format("%s#onLogin()", state));
        state.onLogin(this);
    }

    public synchronized void onLogout(String message) {
        logger.info(String.format("%s#onLogout(message = %s)", state, message));
        state.onLogout(this, message);
    }

    public synchronized void onInviteRequest(String messageFrom, String jid, String confId, boolean isPrivate, MibevoInformation mibevoInformation) {
        logger.info(String.format("%s#onInviteRequest(messageFrom = %s, jid = %s, confId = %s, private_ = %s, mibevoInformation = %s)", state, messageFrom, jid, confId, isPrivate, mibevoInformation));
        state.onInviteRequest(this, messageFrom, jid, confId, isPrivate, mibevoInformation);
    }

    public synchronized void onInviteTrying(String jid, boolean isPrivate) {
        logger.info(String.format("%s#onInviteTrying(jid = %s isPrivate = %s)", state, jid, isPrivate));
        state.onInviteTrying(this, jid, isPrivate);
    }

    public synchronized void onInviting(String jid, String confId) {
        logger.info(String.format("%s#onInviting(jid = %s, confId = %s)", state, jid, confId));
        state.onInviting(this, jid, confId);
    }

    public synchronized void onInviteForwarding(String jid, String confApi) {
        logger.info(String.format("%s#onInviteForwarding(jid = %s, confApi = %s)", state, jid, confApi));
        state.onInviteForwarding(this, jid, confApi);
    }

    public synchronized void onAcceptResponse(String jid, String confId, MibevoInformation mibevoInformation) {
        logger.info(String.format("%s#onAcceptResponse(jid = %s, confId = %s, mibevoInformation = %s)", state, jid, confId, mibevoInformation));
        state.onAcceptResponse(this, jid, confId, mibevoInformation);
    }

    public synchronized void onRejectResponse(String jid, String confId) {
        logger.info(String.format("%s#onRejectResponse(jid = %s, confId = %s)", state, jid, confId));
        state.onRejectResponse(this, jid, confId);
    }

    public synchronized void onCancelRequest(String messageFrom, String confId) {
        logger.info(String.format("%s#onCancelRequest(from = %s, confId = %s)", state, messageFrom, confId));
        state.onCancelRequest(this, messageFrom, confId);
    }

    public synchronized void onCancelResponse(String[] jids, String confId) {
        logger.info(String.format("%s#onCancelResponse(jids = %s, confId = %s)", state, jids, confId));
        state.onCancelResponse(this, jids, confId);
    }

    /**
     * The private code is masked in the log even though the state receives the real value.
     */
    public synchronized void onCallResponse(String confId, String privateCode, MibevoInformation mibevoInformation) {
        logger.info(String.format("%s#onCallResponse(confId = %s, privateCode = %s, mibevoInformation = %s)", state, confId, "***", mibevoInformation));
        state.onCallResponse(this, confId, privateCode, mibevoInformation);
    }

    public synchronized void onJoinResponse(String confId, String confSessionId) {
        logger.info(String.format("%s#onJoinResponse(confId = %s, confSessionId = %s)", state, confId, confSessionId));
        state.onJoinResponse(this, confId, confSessionId);
    }

    public synchronized void onLeaveResponse(String confId, String confSessionId, int leaveType) {
        logger.info(String.format("%s#onLeaveResponse(confId = %s, confSessionId = %s, leaveType = %d)", state, confId, confSessionId, leaveType));
        state.onLeaveResponse(this, confId, confSessionId, leaveType);
    }

    public synchronized void onConferenceError(ConferenceXmppError conferenceXmppError, String message) {
        logger.error(String.format("%s#onConferenceError(conferenceXmppError = %s, message = %s)", state, conferenceXmppError, message));
        state.onConferenceError(this, conferenceXmppError, message);
    }

    public synchronized void onInitialized() {
        logger.info(String.format("%s#onInitialized()", state));
        state.onInitialized(this);
    }

    public synchronized void onSignIn(boolean isActivated) {
        logger.info(String.format("%s#onSignIn(isActivated = %s)", state, isActivated));
        state.onSignIn(this, isActivated);
    }

    public synchronized void onSignedOut() {
        logger.info(String.format("%s#onSignedOut()", state));
        state.onSignedOut(this);
    }

    public synchronized void onLicenseActivated() {
        logger.info(String.format("%s#onLicenseActivated()", state));
        state.onLicenseActivated(this);
    }

    public synchronized void onConferenceActivated() {
        logger.info(String.format("%s#onConferenceActivated()", state));
        state.onConferenceActivated(this);
    }

    public synchronized void onConferenceDisconnecting() {
        logger.info(String.format("%s#onConferenceDisconnecting()", state));
        state.onConferenceDisconnecting(this);
    }

    public synchronized void onConferenceEnded() {
        logger.info(String.format("%s#onConferenceEnded()", state));
        // Presence is set to AVAILABLE in every state, before the state handles the end of the
        // conference.
        conference.session.getXmppClient().changePresence(Presence.Type.AVAILABLE, null, 0);
        state.onConferenceEnded(this);
    }

    public synchronized void onMibevoError(int messageType) {
        logger.error(String.format("%s#onMibevoError(messageType = %d)", state, messageType));
        state.onMibevoError(this, messageType);
    }

    public synchronized void onMibevoShareStateChanged(boolean hasShare) {
        logger.info(String.format("%s#onMibevoShareStateChanged(hasShare = %s)", state, hasShare));
        state.onMibevoShareStateChanged(this, hasShare);
    }

    public synchronized void onRequestParticipantName(String participantId) {
        logger.info(String.format("%s#onRequestParticipantName(participantId = %s)", state, participantId));
        state.onRequestParticipantName(this, participantId);
    }

    public synchronized void onMibevoParticipantDoubleTapped(String participantId, int type) {
        logger.info(String.format("%s#onMibevoParticipantDoubleTapped(participantId = %s, type = %d)", state, participantId, type));
        state.onMibevoParticipantDoubleTapped(this, participantId, type);
    }

    /**
     * The state reacts first under the lock; the conference is then told on its own thread, so
     * that notification runs without holding this context's lock.
     */
    public synchronized void onUVCCameraConnected() {
        logger.info(String.format("%s#onUVCCameraConnected()", state));
        state.onUVCCameraConnected(this);
        startTask(new Runnable() {
            @Override
            public void run() {
                conference.onUVCCameraConnected();
            }
        });
    }

    /**
     * Same order as onUVCCameraConnected: state first, then the conference on a separate thread.
     */
    public synchronized void onUVCCameraDisconnected() {
        logger.info(String.format("%s#onUVCCameraDisconnected()", state));
        state.onUVCCameraDisconnected(this);
        startTask(new Runnable() {
            @Override
            public void run() {
                conference.onUVCCameraDisconnected();
            }
        });
    }

    public synchronized void onParticipantsChanged(int participantsNumber) {
        logger.info(String.format("%s#onParticipantsChanged()", state));
        state.onParticipantsChanged(this, participantsNumber);
    }

    /**
     * This setter and its getter are synchronized so a client set on one thread is seen by
     * another.
     */
    synchronized void setVLicenseCredentialsClient(VLicenseCredentialsClient vLicenseCredentialsClient) {
        this.vLicenseCredentialsClient = vLicenseCredentialsClient;
    }

    synchronized VLicenseCredentialsClient getVLicenseCredentialsClient() {
        return vLicenseCredentialsClient;
    }

    /**
     * Not synchronized itself, but getCameraType takes the lock; an id of -1 means no camera was
     * chosen and is reported as FRONT.
     */
    CameraController.CameraType getCurrentCameraType() {
        if (cameraId == -1) {
            return CameraController.CameraType.FRONT; // default value
        }
        try {
            return getCameraType(cameraId);
        } catch (IllegalArgumentException e) {
            logger.warn("failed to getCameraType().", e);
            cameraId = -1;
            return CameraController.CameraType.FRONT; // default value
        }
    }

    /**
     * Reads the 4K setting of the given context's session rather than this one's;
     * getSelectUvcCameraDeviceId passes this.
     */
    boolean is4KEnabled(ConferenceContext conferenceContext) {
        return conferenceContext.conference.session.is4KEnabled();
    }

    int getSelectUvcCameraDeviceId() {
        // Before any selectCameraCapability call, the lookup gets an empty device id and a size of
        // 0 by 0.
        return conference.getUvcCameraClient().getSelectCameraInfo(is4KEnabled(this), selectCameraDeviceId, selectCameraDeviceWidth, selectCameraDeviceHeight).getMetaData().getMibevoDeviceId();
    }

    /**
     * Uses the same range check as setCameraDevice, then clears the camera mute flag and records
     * the new id before delegating, so the state sees both changes already applied.
     */
    public synchronized void switchFromMuteToAnotherCamera(int cameraId) {
        logger.info(String.format("%s#switchFromMuteToAnotherCamera(cameraId = %d)", state, cameraId));
        if (cameraId < 0 || getNumberOfCameras() <= cameraId) {
            throw new IllegalArgumentException("cameraId must be in 0 <= cameraId <= CameraController#getNumberOfCameras()-1.");
        }
        // unset mute.
        isCameraMute.set(false);
        // set camera.
        this.cameraId = cameraId;
        state.switchFromMuteToAnotherCamera(this, cameraId);
    }
}
