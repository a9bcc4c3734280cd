/*
 * Connects Java to two native libraries: the static initializer loads them, the native
 * declarations expose their operations, and the private callback methods, which nothing in this
 * class calls, each log an event and forward it to every registered Listener. Registration,
 * removal and every listener-notifying callback are synchronized on the instance, so no callback
 * iterates the set while another thread changes it. A participant count is kept alongside:
 * mibevoParticipantsChanged stores the reported number, mibevoInitialized and
 * mibevoConferenceEnded reset it to 0, and getParticipantsNumber reads it under the same lock.
 */
package com.velralio.mibevo;

import android.app.Activity;
import android.hardware.Camera;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MibevoJniWrapper {

    private static final Logger logger = LoggerFactory.getLogger(MibevoJniWrapper.class);

    /**
     * A HashSet, so registering the same listener twice keeps one entry and notification order is
     * unspecified. A listener must not call addListener or removeListener from inside a callback:
     * the lock is reentrant, so the call would change the set during the for-each loop, and the
     * HashSet iterator then throws ConcurrentModificationException.
     */
    private Set<Listener> listeners = new HashSet<Listener>();
    /**
     * Last count reported through mibevoParticipantsChanged; it is 0 before any report and after
     * initialization or conference end.
     */
    private int participant_number = 0;

    static {
        // System.loadLibrary throws UnsatisfiedLinkError when a library cannot be found, which
        // fails class initialization, so the class cannot be used unless both libraries load.
        System.loadLibrary("MibevoClientApp");
        System.loadLibrary("MibevoJniWrapper");
    }

    /**
     * Receives the events forwarded by the private callbacks below; the two onShareStateChanged
     * overloads are fed by the two matching mibevoShareStateChanged overloads.
     */
    public interface Listener {

        void onLicenseActivated();

        void onInitialized();

        void onSignIn(boolean result);

        void onSignedOut();

        void onAddShare(String displayName);

        void onRemoveShare(String displayName);

        void onConferenceActivated();

        void onConferenceEnded();

        void onConferenceDisconnecting();

        void onShareStateChanged();

        void onShareStateChanged(boolean sharing);

        void onParticipantsChanged(int numberOfParticipants);

        void onParticipantDoubleTapped(String participantId, int mediaType);

        void onConferenceMouseMoved();

        void onConferenceEscKeyDown();

        void onDeviceChanged(int errorCode);

        void onError(int error);

        void onRequestParticipantName(String participantId);
    }

    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Returns false when the listener was not registered.
     */
    public synchronized boolean removeListener(Listener listener) {
        return listeners.remove(listener);
    }

    /**
     * Thin pass-through to nativeResize, which is public as well, so both entry points reach the
     * same native call.
     */
    public void resize(int width, int height) {
        nativeResize(width, height);
    }

    /**
     * Synchronized so a read cannot interleave with a callback that is updating the count.
     */
    public synchronized int getParticipantsNumber() {
        return this.participant_number;
    }

    /**
     * The raw error code is forwarded unchanged; it is not mapped to a MibevoError constant here.
     */
    private synchronized void mibevoReceivedError(int errorCode) {
        logger.info("mibevoReceivedError");
        for (Listener listener : listeners) {
            listener.onError(errorCode);
        }
    }

    private synchronized void mibevoInitialized() {
        // Reset before notifying, so a listener that calls getParticipantsNumber from
        // onInitialized sees 0 rather than a count left from an earlier conference.
        this.participant_number = 0;
        logger.info("mibevoInitialized");
        for (Listener listener : listeners) {
            listener.onInitialized();
        }
    }

    private synchronized void mibevoSignIn(int result) {
        logger.info("mibevoSignIn");
        for (Listener listener : listeners) {
            // The result arrives as an int and any nonzero value counts as success, so 1 and -1
            // both give onSignIn(true) and only 0 gives false.
            listener.onSignIn(result != 0);
        }
    }

    private synchronized void mibevoConferenceActivated() {
        logger.info("mibevoConferenceActivated");
        for (Listener listener : listeners) {
            listener.onConferenceActivated();
        }
    }

    private synchronized void mibevoConferenceEnded() {
        // Cleared before listeners hear that the conference ended, matching the reset in
        // mibevoInitialized.
        this.participant_number = 0;
        logger.info("mibevoConferenceEnded");
        for (Listener listener : listeners) {
            listener.onConferenceEnded();
        }
    }

    private synchronized void mibevoDeviceChanged(int result) {
        logger.info("mibevoDeviceChanged");
        for (Listener listener : listeners) {
            // The int result is passed to onDeviceChanged as its errorCode without translation.
            listener.onDeviceChanged(result);
        }
    }

    private synchronized void mibevoConferenceESCKeyDown() {
        logger.info("mibevoConferenceESCKeyDown");
        for (Listener listener : listeners) {
            listener.onConferenceEscKeyDown();
        }
    }

    private synchronized void mibevoConferenceMouseMoved() {
        logger.info("mibevoConferenceMouseMoved");
        for (Listener listener : listeners) {
            listener.onConferenceMouseMoved();
        }
    }

    private synchronized void mibevoParticipantsChanged(int numberOfParticipants) {
        // Stored before the loop, so a listener reading getParticipantsNumber during
        // onParticipantsChanged gets the value it was passed; with 3 reported, both give 3.
        this.participant_number = numberOfParticipants;
        logger.info("mibevoParticipantsChanged : " + numberOfParticipants);
        for (Listener listener : listeners) {
            listener.onParticipantsChanged(numberOfParticipants);
        }
    }

    private synchronized void mibevoDisconnecting() {
        logger.info("mibevoDisconnecting");
        for (Listener listener : listeners) {
            listener.onConferenceDisconnecting();
        }
    }

    private synchronized void mibevoShareStateChanged() {
        logger.info("mibevoShareStateChanged");
        for (Listener listener : listeners) {
            // Reaches only the no-argument listener overload; the boolean variant below reaches
            // only the other one.
            listener.onShareStateChanged();
        }
    }

    private synchronized void mibevoShareStateChanged(boolean started) {
        logger.info("mibevoShareStateChanged : " + started);
        for (Listener listener : listeners) {
            listener.onShareStateChanged(started);
        }
    }

    // level: 0 debug, 1 info, 2 warn, 3 error
    private synchronized void writeLog(int level, String value) {
        // Synchronized like the callbacks, so a log call waits while a callback holds the lock.
        // Level 2, for example, logs value as a warning, while 5 or -1 falls to default and the
        // message is discarded.
        switch (level) {
            case 0:
                logger.debug(value);
                break;
            case 1:
                logger.info(value);
                break;
            case 2:
                logger.warn(value);
                break;
            case 3:
                logger.error(value);
                break;
            default:
                // There is nothing to do
                break;
        }
    }

    private synchronized void mibevoLicenseActivated() {
        logger.info("mibevoLicenseActivated");
        for (Listener listener : listeners) {
            listener.onLicenseActivated();
        }
    }

    private synchronized void mibevoSignedOut() {
        logger.info("mibevoSignedOut");
        for (Listener listener : listeners) {
            listener.onSignedOut();
        }
    }

    /**
     * Like the callbacks above, this method takes the instance lock while iterating
     * listeners.
     */
    private synchronized void requestParticipantName(String participantId) {
        // String.format renders a null participantId as the text null instead of throwing.
        logger.info(String.format("requestParticipantName(participantId=%s)", participantId));
        for (Listener listener : listeners) {
            listener.onRequestParticipantName(participantId);
        }
    }

    private synchronized void mibevoParticipantDoubleTapped(String participantId, int mediaType) {
        logger.info(String.format("mibevoParticipantDoubleTapped(participantId=%s, mediaType=%d)", participantId, mediaType));
        for (Listener listener : listeners) {
            listener.onParticipantDoubleTapped(participantId, mediaType);
        }
    }

    // return CameraInfo.CAMERA_FACING_BACK:0, other facing:1, Unknown:2
    private int requestCameraFacing(int cameraId) {
        // Checked before getCameraInfo, so an id past the last camera returns 2 without reaching
        // the framework call; with two cameras, ids 0 and 1, a cameraId of 2 returns 2. The method
        // is not synchronized and reads no instance state.
        if (Camera.getNumberOfCameras() <= cameraId) {
            return 2;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Front-facing and any other non-back camera both map to 1.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Each native method is bound through JNI to a function in the loaded libraries; if the
     * matching function is absent, the call throws UnsatisfiedLinkError when first made. The
     * MibevoLogParam passed here supplies the log path, size, prefix and level as an int.
     */
    public native void construct(String proxyAddress, Activity activity, String applicationPath, MibevoLogParam logParam, int debugPort, boolean noSSL, boolean noZeroPort, int ServerPort, int debugLevel, String clientSlogan);

    public native void dispose();

    public native int activeEid(String eid);

    public native void activeLicense();

    public native void resetScreenParametersAllView();

    public native void resetVRViewPosition();

    public native boolean hasApplicationShare();

    public native void showSharingWindow();

    public native void logIn(String userName, String displayUserName, String dpassword, int portalPort, String portalPrefix, String portalSuffix, String dpin, String clientSlogan);

    public native void signOff();

    public native void loginCancel();

    public native void enableAllVideoStreams();

    public native void disableAllVideoStreams();

    public native boolean isSpeakerMute();

    public native boolean isMicMute();

    public native boolean isCameraMute();

    public native void muteSpeaker(boolean value);

    public native void muteMic(boolean value);

    public native void muteCamera(boolean value);

    public native void setFullScreen(String participantId, int guiIndex);

    public native void setPreviewModeOn(boolean value);

    public native void setViewMode(int value);

    public native void viewCreated(int viewId);

    public native void viewAttached();

    public native void viewDetached();

    public native int[] getBandwidth();

    public native int[] getVideoFrameRates();

    public native void startConferenceMedia();

    public native void setOrientation(int value);

    /**
     * Also reached through resize.
     */
    public native void nativeResize(int width, int height);

    /**
     * Each returned VideoStats keeps its raw type int; VideoStats.getType maps it, and any
     * unrecognized code becomes UNKNOWN.
     */
    public native VideoStats[] getVideoStats();

    public native void setVRMode(int value);

    public native void setThetaViewIcon(int[] data, int width, int height);

    public native void setShare360ViewEnable(boolean value);

    public native void clearSync360ViewRequest();

    public native void set360ViewAutoScrollEnable(boolean enable);

    public native void set360ViewPointEnable(boolean enable);

    public native void set360ViewPerspectiveModeEnable(boolean enable);

    public native void requestSync360View(String participantId);

    public native void render();

    public native void toggleCamera();

    public native void setCameraDevice(int cameraId);

    public native void setDefaultImageConversion(int conversionId);

    public native int getCurrentCameraDeviceId();

    public native void resumeCameraDevice();

    public native void switchFromMuteToAnotherCamera(int cameraId);

    public native void setLoadingIcon(int[] iconLoading, int iconWidht, int iconHeight);

    public native void zoomIn();

    public native void zoomOut();

    public native String getEid();

    public native String getLid();

    public native int[] getDockInfo();

    public native void setParticipantsDockVisible(boolean value);

    public native void setApplicationsDockVisible(boolean value);

    public native void setDispSharePointIcon(int[] iconDispSharePoint, int iconWidht, int iconHeight);

    public native void setDisplayName(String languageId, String displayName);

    public native void onParticipantConferenceJoin(String participantId);

    public native void onParticipantConferenceLeave(String participantId);

    public native void setParticipantNameVisible(boolean value);

    public native boolean isParticipantNameVisible();

    public native void setParticipantNameBitmapPixels(String participantId, int[] pixels, int width, int height);

    public native void setDefaultParticipantPriority(int priority);

    public native void setParticipantPriority(String participantId, int priority);

    public native int getParticipantPriorityForTestOnly(String participantId);

    public native void setLoudestPriorityModeEnable(boolean enable);

    public native void setLoudestModeDisplayPriority(String participantId, long priority);

    public native long getDisplayPriorityForTestOnly(String participantId);

    public native boolean isLoudestModeEnable();

    public native void setAutomaticGainControl(boolean enable);

    public native void setEchoCancellation(boolean enable);

    public native boolean isAutomaticGainControlEnabled();

    public native boolean isEchoCancellationEnabled();

    public native void setMicrophoneVolume(int volume);

    public native int getMicrophoneVolume();

    public native void setSpeakerVolume(int volume);

    public native void touchEvent(int x, int y, int actionType, int pointId);

    public native boolean isCustomLayout();

    public native void setShowViewNum(int num);

    public native boolean isHiddenPrioritySetting(String participantId);

    public native boolean isDisplayPrioritySetting(String participantId);

    public native boolean isDisplayPriorityOrHiddenElementExist();
}
