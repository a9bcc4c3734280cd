/*
 * Base of the conference state machine: each state class overrides only the events and commands it
 * handles, while the ConferenceContext passed to every method holds the per-conference data, so
 * one state object can be a shared singleton, as the shown subclasses are. Event callbacks (the
 * on* methods) and a few setters default to doing nothing, so an event reaching a state that does
 * not expect it is dropped. Commands default to throwing an IOException that names the current
 * state, which the caller sees as a refusal. A few queries and one setter work in any state by
 * reading or writing flags kept on the context.
 */
package com.velralio.vc;

import android.app.Activity;
import android.view.TextureView;

import com.velralio.logupload.AnalysisLogUploadClient;
import com.velralio.signaling.ConferenceXmppError;
import com.velralio.signaling.MibevoInformation;
import com.velralio.mibevo.MibevoClient;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;

public abstract class ConferenceState {
    /**
     * Concrete states return their logger; the shown subclasses use one named after their own
     * class.
     */
    abstract protected Logger getLogger();
    /**
     * Concrete states map themselves to an AnalysisLogUploadClient.ConferenceErrorState; nothing
     * in this class calls it.
     */
    abstract protected AnalysisLogUploadClient.ConferenceErrorState getConferenceErrorState();

    /**
     * Called when the context enters this state; the default does nothing, and the shown
     * subclasses use it to start timers and background tasks.
     */
    public void entry(ConferenceContext context) {
    }

    public void onInitialized(final ConferenceContext context) {
    }

    public void selectCameraCapability(final ConferenceContext context, final String deviceId, final int width, final int height) {
    }

    public void onAuthSuccess(final ConferenceContext context) {
    }

    public void onSignIn(final ConferenceContext context, final boolean connected) {
    }

    public void onLogin(final ConferenceContext context) {
    }

    public void onLicenseActivated(final ConferenceContext context) {
    }

    /**
     * Activation is ignored by default; of the states shown, only ConferenceUdcJoining turns it
     * into a move to ConferenceActive.
     */
    public void onConferenceActivated(final ConferenceContext context) {
    }

    public void onSignedOut(final ConferenceContext context) {
    }

    /**
     * Logout and error events are dropped here; the shown starting states override them to report
     * a ConferenceException and move to ConferenceIdle.
     */
    public void onLogout(final ConferenceContext context, final String reason) {
    }

    public void onConferenceError(final ConferenceContext context, final ConferenceXmppError xmppError, final String reason) {
    }

    /**
     * These setters default to no-ops rather than throwing, unlike the commands further down, so a
     * caller may invoke them in any state without an exception. The mute flags themselves are read
     * back from the context through isMicrophoneMute and the related getters.
     */
    public void setDefaultParticipantPriority(final ConferenceContext context, final int priority) {
    }

    public void setSpeakerMute(final ConferenceContext context, final boolean mute) {
    }

    public void setCameraMute(final ConferenceContext context, final boolean mute) {
    }

    public void setMicrophoneMute(final ConferenceContext context, final boolean mute) {
    }

    public void switchFromMuteToAnotherCamera(final ConferenceContext context, final int cameraIndex) {
    }

    public void setCameraDevice(ConferenceContext context, final int deviceId) {
    }

    /**
     * Commands throw a checked IOException whose message names the state through toString, so a
     * ConferenceUdcJoining instance that inherits this method gives 'invite is not allowed in
     * ConferenceUdcJoining'. Every default here that throws follows this same pattern.
     */
    public void invite(ConferenceContext context, final String cid, final String privateCode) throws IOException {
        throw new IOException("invite is not allowed in " + this);
    }

    /**
     * onInviting and the signaling callbacks below default to ignoring the message, so a response
     * that arrives after the context has moved on has no effect unless the new state handles it.
     */
    public void onInviting(final ConferenceContext context, final String jid, final String confId) {
    }

    public void join(final ConferenceContext context, final String confId, final String privateCode) throws IOException {
        throw new IOException("join is not allowed in " + this);
    }

    public void createRoom(final ConferenceContext context, final String privateCode) throws IOException {
        throw new IOException("createRoom is not allowed in " + this);
    }

    public void accept(final ConferenceContext context) throws IOException {
        throw new IOException("accept is not allowed in " + this);
    }

    public void reject(final ConferenceContext context) throws IOException {
        throw new IOException("reject is not allowed in " + this);
    }

    public void cancelInvite(final ConferenceContext context) throws IOException {
        throw new IOException("cancelInvite is not allowed in " + this);
    }

    public void leave(final ConferenceContext context) throws IOException {
        throw new IOException("leave is not allowed in " + this);
    }

    public void onInviteTrying(final ConferenceContext context, final String jid, final boolean isPrivate) {
    }

    /**
     * An incoming invite is dropped by default; the shown starting states override this to reject
     * it.
     */
    public void onInviteRequest(final ConferenceContext context, final String messageFrom, final String jid, final String confId, final boolean isPrivate, final MibevoInformation mibevoInformation) {
    }

    public void onJoinResponse(final ConferenceContext context, final String confId, final String confSessionId) {
    }

    public void onInviteForwarding(final ConferenceContext context, final String jid, final String confApi) {
    }

    public void onCallResponse(final ConferenceContext context, final String confId, final String privateCode, final MibevoInformation mibevoInformation) {
    }

    public void onAcceptResponse(final ConferenceContext context, final String jid, final String confId, final MibevoInformation mibevoInformation) {
    }

    public void onRejectResponse(final ConferenceContext context, final String jid, final String confId) {
    }

    public void onLeaveResponse(final ConferenceContext context, final String confId, final String confSessionId, final int leaveType) {
    }

    public void onCancelRequest(final ConferenceContext context, final String messageFrom, final String confId) {
    }

    public void onCancelResponse(final ConferenceContext context, final String[] jids, final String confId) {
    }

    /**
     * Teardown is a no-op by default; ConferenceUdcJoining overrides it to sign off from Mibevo.
     */
    public void unInitializeInstance(final ConferenceContext context) {
    }

    /**
     * Starting needs an Activity and a MibevoClient.Listener; a state that allows starting must
     * override this, otherwise the caller gets the standard refusal.
     */
    public void startConference(final ConferenceContext context, final Activity activity, final MibevoClient.Listener listener) throws IOException {
        throw new IOException("startConference is not allowed in " + this);
    }

    public void stopConference(final ConferenceContext context) throws IOException {
        throw new IOException("stopConference is not allowed in " + this);
    }

    public void onRequestParticipantName(final ConferenceContext context, final String participantId) {
    }

    public void getAttendeeList(final ConferenceContext context, final Conference.GetAttendeeListCallback callback) throws IOException {
        throw new IOException("getAttendeeList is not allowed in " + this);
    }

    /**
     * Queries with a return value also throw by default instead of returning a placeholder, so a
     * caller never receives a Bandwidth, count or id from a state that does not support the query.
     */
    public Bandwidth getBandwidth(final ConferenceContext context) throws IOException {
        throw new IOException("getBandwidth is not allowed in " + this);
    }

    public void setOrientation(final ConferenceContext context, final Conference.OrientationType orientationType) throws IOException {
        throw new IOException("setOrientation is not allowed in " + this);
    }

    public void setSpeakerVolume(final ConferenceContext context, final int volume) throws IOException {
        throw new IOException("setSpeakerVolume is not allowed in " + this);
    }

    public void setMicrophoneVolume(final ConferenceContext context, final int volume) throws IOException {
        throw new IOException("setMicrophoneVolume is not allowed in " + this);
    }

    public void setEchoCancellation(final ConferenceContext context, boolean echoCancellation) throws IOException {
        throw new IOException("setEchoCancellation is not allowed in " + this);
    }

    public void setAutomaticGainControl(final ConferenceContext context, boolean automaticGainControl) throws IOException {
        throw new IOException("setAutomaticGainControl is not allowed in " + this);
    }

    public int getParticipantsNumber(final ConferenceContext context) throws IOException {
        throw new IOException("getParticipantsNumber is not allowed in " + this);
    }

    /**
     * Participant priority changes are ignored by default; unlike setDisplayPriority below, they
     * do not throw.
     */
    public void setParticipantPriority(final ConferenceContext context) {
    }

    public void clearParticipantPriority(final ConferenceContext context, final List<String> ids) {
    }

    /**
     * Works in every state unless overridden, because it only records the flag on the context, so
     * a value set before a conference starts is kept for later states to read. It is declared to
     * throw IOException although this default never does, which leaves overrides free to refuse.
     */
    public void setLoudestPriorityModeEnable(final ConferenceContext context, final boolean enable) throws IOException {
        context.isLoudestPriorityModeEnabled = enable;
    }

    public ConferenceDockInfo getConferenceDockInfo(final ConferenceContext context) throws IOException {
        throw new IOException("getConferenceDockInfo is not allowed in " + this);
    }

    public void setViewMode(final ConferenceContext context, final Conference.ViewMode viewMode) throws IOException {
        throw new IOException("setViewMode is not allowed in " + this);
    }

    /**
     * The three mute getters answer in any state from flags held on the context, not on the state
     * object, so their values survive state changes; ConferenceUdcJoining, for example, reads
     * isCameraMute on entry to set the capturer.
     */
    public boolean isMicrophoneMute(final ConferenceContext context) {
        return context.isMicrophoneMute.get();
    }

    public boolean isSpeakerMute(final ConferenceContext context) {
        return context.isSpeakerMute.get();
    }

    public boolean isCameraMute(final ConferenceContext context) {
        return context.isCameraMute.get();
    }

    public void resumeCameraDevice(final ConferenceContext context) throws IOException {
        throw new IOException("resumeCameraDevice is not allowed in " + this);
    }

    public void setShowViewNum(final ConferenceContext context, final int showViewNum) throws IOException {
        throw new IOException("setShowViewNum is not allowed in " + this);
    }

    public int getCurrentCameraDeviceId(final ConferenceContext context) throws IOException {
        throw new IOException("getCurrentCameraDeviceId is not allowed in " + this);
    }

    public void setParticipantNameVisible(final ConferenceContext context, final boolean enable) throws IOException {
        throw new IOException("setParticipantNameVisible is not allowed in " + this);
    }

    public boolean isParticipantNameVisible(final ConferenceContext context) throws IOException {
        throw new IOException("isParticipantNameVisible is not allowed in " + this);
    }

    public void setParticipantsDockVisible(final ConferenceContext context, final boolean visible) throws IOException {
        throw new IOException("setParticipantsDockVisible is not allowed in " + this);
    }

    public void setApplicationsDockVisible(final ConferenceContext context, final boolean visible) throws IOException {
        throw new IOException("setApplicationsDockVisible is not allowed in " + this);
    }

    public void setDisplayName(final ConferenceContext context, final String id, final String name) throws IOException {
        throw new IOException("setDisplayName is not allowed in " + this);
    }

    public void setDisplayPriority(final ConferenceContext context, final String id, final boolean show) throws IOException {
        throw new IOException("setDisplayPriority is not allowed in " + this);
    }

    public boolean isDisplayPriority(final ConferenceContext context, final String id) throws IOException {
        throw new IOException("isDisplayPriority is not allowed in " + this);
    }

    public boolean isParticipantPriorityHidden(final ConferenceContext context, final String id) throws IOException {
        throw new IOException("isParticipantPriorityHidden is not allowed in " + this);
    }

    /**
     * Mibevo errors are ignored unless the current state overrides this.
     */
    public void onMibevoError(final ConferenceContext context, final int messageType) {
    }

    public void onMibevoShareStateChanged(final ConferenceContext context, final boolean sharing) {
    }

    public void onParticipantsChanged(final ConferenceContext context, final int numParticipants) {
    }

    /**
     * End and disconnect notifications are ignored unless a state overrides them.
     */
    public void onConferenceEnded(final ConferenceContext context) {
    }

    public void onConferenceDisconnecting(final ConferenceContext context) {
    }

    /**
     * Timer expiries arrive with the timer type and an id; the default ignores them, so a timer
     * that fires after the context has left the state that started it does nothing unless the new
     * state handles that type.
     */
    public void onTimeout(final ConferenceContext context, final ConferenceTimerType timerType, final int id) {
    }

    public boolean hasApplicationShare(final ConferenceContext context) throws IOException {
        throw new IOException("hasApplicationShare is not allowed in " + this);
    }

    public void setDefaultImageConversion(final ConferenceContext context, final Conference.ImageConversionType imageConversionType) throws IOException {
        throw new IOException("setDefaultImageConversion is not allowed in " + this);
    }

    public void set360ViewAutoScrollEnable(final ConferenceContext context, final boolean enable) throws IOException {
        throw new IOException("set360ViewAutoScrollEnable is not allowed in " + this);
    }

    public void set360ViewPointEnable(final ConferenceContext context, final boolean enable) throws IOException {
        throw new IOException("set360ViewPointEnable is not allowed in " + this);
    }

    public void setShare360ViewEnable(final ConferenceContext context, final boolean enable) throws IOException {
        throw new IOException("setShare360ViewEnable is not allowed in " + this);
    }

    public void setVRMode(final ConferenceContext context, final Conference.VRMode vrMode) throws IOException {
        throw new IOException("setVRMode is not allowed in " + this);
    }

    public void onMibevoParticipantDoubleTapped(final ConferenceContext context, final String participantId, final int mediaType) {
    }

    public void setUVCCameraEnable(final ConferenceContext context, final boolean isUVCCameraEnable) throws IOException {
        throw new IOException("setUVCCameraEnable is not allowed in " + this);
    }

    /**
     * synchronized locks the state object itself; because the shown states are singletons, every
     * caller using the same state class shares this lock, and the stop-preview default below uses
     * the same one.
     */
    public synchronized void startUVCCameraPreview(final ConferenceContext context, TextureView textureView) throws IOException {
        throw new IOException("startUVCCameraPreview is not allowed in " + this);
    }

    public synchronized void stopUVCCameraPreview(final ConferenceContext context) throws IOException {
        throw new IOException("stopUVCCameraPreview is not allowed in " + this);
    }

    /**
     * UVC camera connect and disconnect events are ignored by default.
     */
    public void onUVCCameraConnected(final ConferenceContext context) {
    }

    public void onUVCCameraDisconnected(final ConferenceContext context) {
    }

    public void zoomIn(final ConferenceContext context) throws IOException {
        throw new IOException("zoomIn is not allowed in " + this);
    }

    public void zoomOut(final ConferenceContext context) throws IOException {
        throw new IOException("zoomOut is not allowed in " + this);
    }

    public void resetVRViewPosition(final ConferenceContext context) throws IOException {
        throw new IOException("resetVRViewPosition is not allowed in " + this);
    }

    public void resetScreenParametersAllView(final ConferenceContext context) throws IOException {
        throw new IOException("resetScreenParametersAllView is not allowed in " + this);
    }

    public void requestSync360View(final ConferenceContext context, final String participantId) throws IOException {
        throw new IOException("requestSync360View is not allowed in " + this);
    }

    public void clearSync360ViewRequest(final ConferenceContext context) throws IOException {
        throw new IOException("clearSync360ViewRequest is not allowed in " + this);
    }

    public void set360ViewPerspectiveModeEnable(final ConferenceContext context, final boolean enable) throws IOException {
        throw new IOException("set360ViewPerspectiveModeEnable is not allowed in " + this);
    }

    /**
     * Even setters that only store configuration, such as this camera info JSON, throw by default,
     * so they take effect only in states that override them.
     */
    public void setSupportCameraInfo(final ConferenceContext context, final JSONObject supportCameraInfo) throws IOException {
        throw new IOException("setSupportCameraInfo is not allowed in " + this);
    }

    public void setFullScreen(final ConferenceContext context, final String id, final Conference.ViewMode viewMode) throws IOException {
        throw new IOException("setFullScreen is not allowed in " + this);
    }
    /**
     * The simple class name, e.g. 'ConferenceUvcCameraPrepared', is what every not-allowed message
     * shows, so changing this changes the text of all those exceptions.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
