package com.velralio.vc;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.View;

import com.velralio.auth.AuthClientException;
import com.velralio.auth.DiscoveryClientException;
import com.velralio.logupload.AnalysisLogUploadClient;
import com.velralio.logupload.AnalysisLogUploadClientException;
import com.velralio.signaling.ConferenceXmppClient;
import com.velralio.signaling.ConferenceXmppError;
import com.velralio.signaling.MibevoInformation;
import com.velralio.util.AudioHelper;
import com.velralio.util.Validator;
import com.velralio.uvc.UvcCameraClient;
import com.velralio.mibevo.MibevoClient;
import com.mibevo.LmiDeviceManager.LmiAudioSettingInfo;

import telvezo.usb.UsbException;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Conference {

	private static final Logger logger = LoggerFactory.getLogger(Conference.class);

    /** Conference instance created by getInstance */
    protected static Conference instance = null;

	MibevoClient mibevoClient = MibevoClient.getInstance();
	private final ConferenceXmppClientListener conferenceXmppClientListener = new ConferenceXmppClientListener();
	private final SessionLocalListener sessionLocalListener = new SessionLocalListener();
	private final UvcCameraClient uvcCameraClient = UvcCameraClient.getInstance();
	private final UVCCameraClientListener uvcCameraClientListener = new UVCCameraClientListener();

	private static final String DEFAULT_MIBEVO_LOG_BASE_FILE_NAME = "MibevoClient_";
	private static final int DEFAULT_MIBEVO_LOG_SIZE = 1 * 1024 * 1024;  // 1MB

	private String mibevoLogPath = "";
	private int mibevoLogSize = DEFAULT_MIBEVO_LOG_SIZE;
	private String mibevoLogBaseFileName = DEFAULT_MIBEVO_LOG_BASE_FILE_NAME;
	private VideoConferenceLogLevel mibevoConferenceLogLevel = VideoConferenceLogLevel.DEBUG;
	/**
	 * -1 means setVideoPreference() has not been called. Set values run from 0 to 3.
	 */
	private int videoPreference = -1;
	private boolean isMibevoForceVP = false;
	private boolean conferenceToolBarEnabled = true;
	private boolean customLayoutEnabled = false;

    /**
     * This set is guarded by synchronizing on the set itself. Every read and write here takes that
     * lock.
     */
    final Set<ConferenceListener> listenerSet = new HashSet<>();
	/**
	 * This set needs no external lock because iteration works on a snapshot.
	 */
	final Set<UvcCameraListener> uvcListenerSet = new CopyOnWriteArraySet<>();
    final Session session;
	private ConferenceContext context;
	final ConferenceXmppClient conferenceXmppClient;
	private final CameraController cameraController;
	private final ConferenceDock conferenceDock;
    private final AudioHelper audioHelper;

	protected Conference(Session session) {
		logger.info(String.format("new Conference(%s)", session));

		this.session = session;
		// The context must exist and be Idle before CameraController and ConferenceDock are built,
		// since both receive it.
		context = new ConferenceContext(this);
		context.setState(ConferenceIdle.getInstance());

		// xmppDomain stays null unless the session is already Online.
		// SessionLocalListener.onLogin() sets the endpoint once the session logs in.
		String xmppDomain = null;
		if(session.getState() == State.Online){
			xmppDomain = session.getXmppDomain();
		}
		conferenceXmppClient = new ConferenceXmppClient(session.getMessageHandler(), xmppDomain);

		cameraController = new CameraController(context);
		conferenceDock = new ConferenceDock(context);
        audioHelper = new AudioHelper(session.getAndroidContext());
		// These registrations are undone in clearResources(). Adding one here means removing it
		// there too.
		session.addSessionListener(sessionLocalListener);
		conferenceXmppClient.addListener(conferenceXmppClientListener);

		// The UVC camera is optional. If onCreate() throws, the connect listener is never added
		// and the conference is still built without UVC events.
		try {
			getUvcCameraClient().onCreate(session.getAndroidContext());
			getUvcCameraClient().addDeviceConnectListener(uvcCameraClientListener);
		} catch (UsbException | UnsupportedOperationException e) {
			logger.info("UVC camera not support", e);
		}

	}

	/**
	 * Sends invitation to a specified contact.
	 * 
	 * @param contactId
	 *            ID to identify a contact
	 * @param privateCode
	 *            Password for join the conference
	 * @throws IOException
	 *             When the session is closed.
	 * @throws NullPointerException
	 *             When pass null at privateCode.
	 */
	public void invite(String contactId, String privateCode) throws IOException {
		// The session is checked first, so a closed session throws IOException even when
		// privateCode is null.
		validateSessionState();
		
		// Null is rejected here because the one-argument overload passes null to mean "no
		// password".
		if(privateCode == null){
			throw new NullPointerException("privateCode can't be null.");
		}
		
		context.invite(contactId, privateCode);
	}
	
    /**
     * Sends invitation to a specified contact.
     *
     * @param contactId
     *            ID to identify a contact
     * @throws IOException
     *             When the session is closed.
     */
	public void invite(String contactId) throws IOException{
        validateSessionState();

        // Passing null selects the no-password invite.
        context.invite(contactId, null);
	}

	/**
	 * Sends a join request for a conference.
	 * 
	 * @param confId
	 *            ID to identify a conference
	 * @param privateCode
	 *            Password for join the conference
	 * @throws IOException
	 *             When the session is closed.
	 * @throws NullPointerException
	 *             When pass null at privateCode.
	 */
	public void join(String confId, String privateCode) throws IOException {
		validateSessionState();

		if(privateCode == null){
			throw new NullPointerException("privateCode can't be null.");
		}
		
		context.join(confId, privateCode);
	}
	
    /**
     * Sends a join request for a conference.
     *
     * @param confId
     *            ID to identify a conference
     * @throws IOException
     *             When the session is closed.
     */
	public void join(String confId) throws IOException {
		validateSessionState();
		
		// Passing null selects a join without a password.
		context.join(confId, null);
	}
	
	/**
	 * Creates a new conference room.
	 * 
	 * @throws IOException  When the session is closed.
	 */
	public void createRoom() throws IOException {
		validateSessionState();
		
		// Passing null creates a room without a password.
		context.createRoom(null);
	}
	
	/**
     * Creates a new conference room protected by a password.
     * 
	 * @param privateCode
	 *            Password for join the conference
	 * @throws IOException
	 *             When the session is closed.
	 * @throws NullPointerException
	 *             When pass null at privateCode.
	 */
	public void createRoom(String privateCode) throws IOException {
		validateSessionState();
		
		if(privateCode == null){
			throw new NullPointerException("privateCode can't be null.");
		}
		
		context.createRoom(privateCode);
	}

	/**
	 * Accepts a received invitation from other user.
	 * 
	 * @throws IOException  When the session is closed.
	 */
	public void accept() throws IOException {
		validateSessionState();

		context.accept();
	}

	/**
     * Rejects a received invitation from other user.
     * 
	 * @throws IOException  When the session is closed.
	 */
	public void reject() throws IOException {
		validateSessionState();
		
		context.reject();
	}

	/**
	 * Cancels the sent invitation.
	 * 
	 * @throws IOException  When the session is closed.
	 */
	public void cancelInvite() throws IOException {
		validateSessionState();
		
		context.cancelInvite();
	}

	/**
	 * Gets the view that shows the conference.
     * 
	 * @param context
	 *            Call activity context
	 * @return View instance
	 * @throws IOException  When the session is closed.
	 */
	public View getVideoConferenceView(Context context) throws IOException {
		validateSessionState();

		return getMibevoClient().getVideoConferenceView(context);
	}

	/**
	 * Starts the conference.
     * 
	 * @param call
	 *            Activity which is starting conference
	 * @throws IOException  When the session is closed.
	 */
	public void startConference(Activity call) throws IOException {
		validateSessionState();
		
		// Each start passes a new MibevoClientListener that forwards Mibevo events to the context.
		context.startConference(call, new MibevoClientListener());
	}

	/**
	 * Stops the conference.
	 * 
	 * @throws IOException  When the session is closed.
	 */
	public void stopConference() throws IOException {
		validateSessionState();
		
		context.stopConference();
	}
	
	/**
	 * Leaves the conference.
	 * 
	 * @throws IOException  When the session is closed.
	 */
	public void leave() throws IOException {
		validateSessionState();

		context.leave();
	}

	/**
	 * Gets participants list. The result is passed to the GetAttendeeListCallback.
	 * @throws IOException
	 *             When the session is closed.
	 */
	public void getAttendeeList(GetAttendeeListCallback callback) throws IOException {
		validateSessionState();
		
		context.getAttendeeList(callback);
	}
	
	/**
	 * Sets video preference.
	 * @param preference
	 * @throws IOException
	 *             When the session is closed.
	 */
	public void setVideoPreference(Preference preference) throws IOException {
		validateSessionState();
		logger.info(String.format("setVideoPreference(preference=%s)", preference));
		// This maps each preference to the number returned by getVideoPreference(). The field
		// stays -1 until this is called. A null preference throws NullPointerException from the
		// switch, after the session check.
		switch(preference){
		case BEST_QUALITY:
			videoPreference = 0;
			break;
		case BEST_FRAMERATE:
			videoPreference = 1;
			break;
		case LIMITED_BANDWIDTH:
			videoPreference = 2;
			break;
		case BEST_RESOLUTION:
			videoPreference = 3;
			break;
		}
	}
	
	/**
	 * Sets conference custom layout enabled or disabled.
     * 
	 * @param use true is custom layout enabled, false is custom layout disabled.
	 * @throws IOException
	 *             When the session is closed.
	 */
	public void setConferenceCustomLayoutEnabled(boolean use) throws IOException {
		validateSessionState();
		logger.info(String.format("setConferenceCustomLayoutEnabled(use=%s)", use));
		customLayoutEnabled = use;
	}
	
	/**
	 * Sets the conference layout mode.
     * 
	 * @param viewMode
	 * @throws IOException
	 *             When the session is closed.
	 * @throws IllegalStateException
	 *             When custom layout is disabled.
	 */
	public void setViewMode(ViewMode viewMode) throws IOException {
		validateSessionState();
		// The custom-layout check comes after the session check, so a closed session reports
		// IOException first.
		validateCustomLayout();
		context.setViewMode(viewMode);
	}
	
	/**
	 * Sets number of participants shown in the layout.
     * 
	 * @param showViewNum
	 *            Number of show user (1 to 9)
	 * @throws IOException
	 *             When the session is closed.
	 * @throws IllegalStateException
	 *             When custom layout is disabled.
	 */
	public void setShowViewNum(int showViewNum) throws IOException {
		validateSessionState();
		validateCustomLayout();
		// Values outside 1 to 9 are rejected before reaching the context.
		Validator.validateArgumentRange("setShowViewNum", showViewNum, 1, 9);
		context.setShowViewNum(showViewNum);
	}
	
	/**
	 * Gets whether or not you have application share session currently.
     * 
	 * @return true=Has application share session.
	 * @throws IOException
	 *             When the session is closed.
	 * @throws IllegalStateException
	 *             When custom layout is disabled.
	 */
	public boolean hasApplicationShare() throws IOException {
		validateSessionState();
		validateCustomLayout();
		return context.hasApplicationShare();
	}
	
	/**
	 * Sets Conference service port to TCP:443 forcibly.
	 * @param use true=use TCP:443 forcibly.
	 * @throws IOException
	 *             When the session is closed.
	 */
	public void setConferencePortTcp443(boolean use) throws IOException {
		validateSessionState();
		logger.info(String.format("setConferencePortTcp443(use=%s)", use));
		isMibevoForceVP = use;
	}
	
	/**
	 * Sets the orientation.
     * 
	 * @param orientationType Orientation type.
	 * @throws IOException
	 *             When the session is closed.
	 */
	public void setOrientation(OrientationType orientationType) throws IOException {
		validateSessionState();
		context.setOrientation(orientationType);
	}
	
	/**
	 * Return bandwidth data.
     * 
	 * @return bandwidth data
	 * @throws IOException
	 *             When the session is closed.
	 */
	public Bandwidth getBandwidth() throws IOException {
		validateSessionState();
		return context.getBandwidth();
	}
	
	/**
	 * Enable or Disable audio echo cancellation.
     * 
	 * @param isEnable Enable=true, Disable=false.
	 * @throws IOException
	 *             When the session is closed.
	 */
	public void setEchoCancellation(boolean isEnable) throws IOException {
		validateSessionState();
		context.setEchoCancellation(isEnable);
	}
	
	/**
	 * Enable or Disable audio automatic gain control.
     * 
	 * @param isEnable Enable=true, Disable=false.
	 * @throws IOException
	 *             When the session is closed.
	 */
	public void setAutomaticGainControl(boolean isEnable) throws IOException {
		validateSessionState();
		context.setAutomaticGainControl(isEnable);
	}
	
	/**
	 * Set speaker volume.
     * 
	 * @param volume
	 * @throws IOException
	 *             When the session is closed.
	 *             
	 * @deprecated Replaced by {@link #setSpeakerLevel(int)}
	 */
	@Deprecated
	public void setSpeakerVolume(int volume) throws IOException {
		validateSessionState();
		context.setSpeakerVolume(volume);
	}

	/**
	 * Set microphone volume.
     * 
	 * @param volume
	 * @throws IOException
	 *             When the session is closed.
	 *             
	 * @deprecated Replaced by {@link #setMicrophoneLevel(int)}
	 */
	@Deprecated
	public void setMicrophoneVolume(int volume) throws IOException {
		validateSessionState();
		context.setMicrophoneVolume(volume);
	}
	
	/**
	 * Sets the input audio level of the microphone.
	 * 
	 * @param inputLevel the input audio level of the microphone (0 to 200)
	 *
	 * @throws IOException
	 *             When the session is closed.
	 * @throws IllegalArgumentException the argument level is either less 
	 * than 0 or greater than 200
	 *             
	 */
	public void setMicrophoneLevel(int inputLevel) throws IOException {
		validateSessionState();
		logger.info(String.format("setMicrophoneLevel [level = %d]",inputLevel));
		// Both ends are allowed: 0 and 200 are valid, -1 and 201 throw.
		if (inputLevel < 0 || 200 < inputLevel) {
			throw new IllegalArgumentException("level must be in 0-200");
		}
		// The level is set through a static call and is not stored in this Conference, so
		// unInitializeInstance() does not reset it.
		LmiAudioSettingInfo.setMicrophoneLevel(inputLevel);
	}
	
	/**
	 * Sets the output audio level of the speaker.
	 * 
	 * @param outputLevel the output audio level of the speaker (0 to 200)
	 *
	 * @throws IOException
	 *             When the session is closed.
	 * @throws IllegalArgumentException the argument level is either less 
	 * than 0 or greater than 200
	 *             
	 */
	public void setSpeakerLevel(int outputLevel) throws IOException {
		validateSessionState();
		logger.info(String.format("setSpeakerLevel [level = %d]",outputLevel));
		// Both ends are allowed: 0 and 200 are valid, -1 and 201 throw.
		if (outputLevel < 0 || 200 < outputLevel) {
			throw new IllegalArgumentException("level must be in 0-200");
		}
		LmiAudioSettingInfo.setSpeakerLevel(outputLevel);
	}

	/**
	 * Set the digital filter for Audio.
	 *
	 * @param digitalFilter digital filter
	 * 
	 * @deprecated
	 */
	@Deprecated
	public void setAudioDigitalFilter(AudioDigitalFilter digitalFilter) throws IOException {
		validateSessionState();
		logger.debug(String.format("setAudioDigitalFilter [digitalFilter = %s]",digitalFilter.name()));
		LmiAudioSettingInfo.setDigitalFilter(digitalFilter);
	}
	
	/**
	 * Set the input audio source type.
	 * 
	 * @param audioSource audio source type
	 * 
	 * @deprecated
	 */
	@Deprecated
	public void setAudioRecordSource(int audioSource) throws IOException {
		validateSessionState();
		logger.debug(String.format("setAudioRecordSource [audioSource = %d]",audioSource));
		LmiAudioSettingInfo.setAudioSourceType(audioSource);
	}

    /**
     * Gets number of participants.
     *
     * @return Number of participants.
     *
     * @throws IOException When the session is closed.
     * @deprecated Use {@link #getAttendeeList(GetAttendeeListCallback)}.
     */
    @Deprecated
	public int getParticipantsNumber() throws IOException {
		validateSessionState();
		return context.getParticipantsNumber();
	}
	
	/**
	 * Sets Mibevo client log config.
     * 
	 * @param logPath
	 *            the mibevo client debug log file path.
	 * @param logSize
	 *            the mibevo client debug log file maximum size in KB, default is 1024
	 *            KB.
	 * @param logPrefix
	 *            the mibevo client debug log filename prefix, default is
	 *            MibevoClient_.
	 * @param logLevel
	 *            the mibevo client debug log level, default is DEBUG.
	 * @throws IOException
	 *             When the session is closed.
	 * @throws IllegalArgumentException
	 *             Some of the arguments are invalid
	 */
	public void setConfigVideoConferenceLog(String logPath, int logSize, 
				String logPrefix, VideoConferenceLogLevel logLevel) throws IOException{
		validateSessionState();
		logger.info(String.format("setConfigVideoConferenceLog(logPath=%s logSize=%d, logPrefix=%s logLevel=%s",
				logPath, logSize, logPrefix, logLevel));
		
		//Inputted value check
		Validator.validateEmptyArgument("logPath", logPath);
		Validator.validateEmptyArgument("logPrefix", logPrefix);
		// Zero and negative sizes are rejected before any field is written, so a failed call
		// leaves the previous configuration intact.
		if(logSize <= 0){
			throw new IllegalArgumentException("argument logSize must be > 0.");
		}
		
		// All four fields are set only after every check passes.
		mibevoLogPath = logPath;
		// The argument is in KB and the field in bytes. For example, 1024 KB becomes 1,048,576
		// bytes, the same as DEFAULT_MIBEVO_LOG_SIZE.
		mibevoLogSize = logSize * 1024;
		mibevoLogBaseFileName = logPrefix;
		mibevoConferenceLogLevel = logLevel;
	}

	/**
	 * Sets camera device.
     * 
	 * @param cameraDevice
	 *            camera device
	 * @throws IOException When the session is closed.
	 *             
	 * @deprecated Use {@link #getCameraController()} instead of this.
	 */
	@Deprecated
	public void setCameraDevice(CameraDevice cameraDevice) throws IOException {
		validateSessionState();

		// The first camera whose facing matches is chosen. If none matches, including when
		// cameraDevice is null, the current device is left unchanged.
		for(int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);

			if ( (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && cameraDevice == CameraDevice.FRONT) ||
				 (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && cameraDevice == CameraDevice.BACK)) {
				cameraController.setCameraDevice(i);
				break;
			}
		}
	}
	
	/**
	 * Sets microphone mute.
     * 
	 * @param isEnable mute = true, unmute = false.
	 * @throws IOException When the session is closed.
	 */
	public void setMicrophoneMute(boolean isEnable) throws IOException {
		validateSessionState();
		context.setMicrophoneMute(isEnable);
	}
	
	/**
	 * Returns whether it microphone is mute
     * 
	 * @return Boolean that enable or not.
	 * @throws IOException When the session is closed.
	 */
	public boolean isMicrophoneMute() throws IOException {
		validateSessionState();
		return context.isMicrophoneMute();
	}
	
	/**
	 * Sets speaker mute.
     * 
	 * @param isEnable mute = true, unmute = false.
	 * @throws IOException When the session is closed.
	 */
	public void setSpeakerMute(boolean isEnable) throws IOException {
		validateSessionState();
		context.setSpeakerMute(isEnable);
	}
	
	/**
	 * Returns whether it speaker is mute
     * 
	 * @return Boolean that enable or not.
	 * @throws IOException When the session is closed.
	 */
	public boolean isSpeakerMute() throws IOException {
		validateSessionState();
		return context.isSpeakerMute();
	}
	
	/**
     * Sets camera mute.
     * 
     * @param isEnable mute = true, unmute = false
     * @throws IOException  When the session is closed.
     * 
     * @deprecated Use {@link #getCameraController()} instead of this.
	 */
	@Deprecated
	public void setCameraMute(boolean isEnable) throws IOException {
		validateSessionState();
		cameraController.setCameraMute(isEnable);
	}
	
    /**
     * Returns whether it camera is mute
     * 
     * @return Boolean that enable or not.
     * @throws IOException  When the session is closed.
     * 
     * @deprecated Use {@link #getCameraController()} instead of this.
     */
	@Deprecated
	public boolean isCameraMute() throws IOException {
		validateSessionState();
		return cameraController.isCameraMute();
	}
	

	/**
     * Resume the current camera device.
     * 
     * @throws IOException When the session is closed.
     *        
     * @deprecated Use {@link #getCameraController()} instead of this.
	 */
	@Deprecated
	public void resumeCameraDevice() throws IOException {
		validateSessionState();
		cameraController.resumeCameraDevice();
	}
	
	/**
	 * Makes the ConferenceToolBar enable/disable.
     * 
	 * @param isEnable enable <b>true</b>, disable <b>false</b>
	 * @throws IOException  When the session is closed.
	 */
	public void setConferenceToolBarEnable(boolean isEnable) throws IOException {
		validateSessionState();
		logger.info(String.format("setConferenceToolBarEnable(enable=%s)", isEnable));
		conferenceToolBarEnabled = isEnable;
	}
	
	
	/**
	 * Sets the default image conversion type.
     * 
	 * @param imageConversionType Image conversion type.
	 * @throws IOException
	 *             When the session is closed.
	 */
	public void setDefaultImageConversion(ImageConversionType imageConversionType) throws IOException {
		validateSessionState();
		context.setDefaultImageConversion(imageConversionType);
	}

	/**
	 * Set VR Display auto scroll enable/disable
     * 
	 * @param isEnable enable=true, disable=false.
	 * @throws IOException
	 *             When the session is closed.
	 */
	public void set360ViewAutoScrollEnable(boolean isEnable) throws IOException {
		validateSessionState();
		context.set360ViewAutoScrollEnable(isEnable);
	}
	
	/**
	 * Set VR Display view point enable/disable
     * 
	 * @param isEnable enable=true, disable=false.
	 * @throws IOException
	 *             When the session is closed.
	 */
	public void set360ViewPointEnable(boolean isEnable) throws IOException {
		validateSessionState();
		context.set360ViewPointEnable(isEnable);
	}
	
	/**
	 * Enable/disable sharing of VR Display views.  
     * 
	 * @param isEnable enable=true, disable=false.
	 * @throws IOException
	 *             When the session is closed.
	 */
	public void setShare360ViewEnable(boolean isEnable) throws IOException {
		validateSessionState();
		context.setShare360ViewEnable(isEnable);
	}
	
	/**
	 * Sets VR Display mode.
     * 
	 * @param vrMode {@link VRMode}.
	 * @throws IOException
	 *             When the session is closed.
	 */
	public void setVRMode(VRMode vrMode) throws IOException {
		validateSessionState();
		context.setVRMode(vrMode);
	}

	/**
	 * Sets participant name visibility.
     * 
	 * @param isEnable enable=true, disable=false.
	 * @throws IOException  When the session is closed.
	 */
	public void setParticipantNameVisible(boolean isEnable) throws IOException {
		validateSessionState();
		context.setParticipantNameVisible(isEnable);
	}
	
	void setDisplayName(String contactId, String displayName) throws IOException {
		validateSessionState();
		context.setDisplayName(contactId, displayName);
	}
	
	/**
	 * Sets the default participant priority.
     * 
	 * @param defaultParticipantPriority the default participant priority.
	 * @throws IOException  When the session is closed.
	 */
	public void setDefaultParticipantPriority(int defaultParticipantPriority) throws IOException {
		validateSessionState();
		context.setDefaultParticipantPriority(defaultParticipantPriority);
	}
	
	/**
     * Sets the priorities of participants.
     * 
	 * @param participants participant priorities
	 * @throws IOException  When the session is closed.
	 */
	public void setParticipantPriority(List<ParticipantPriority> participants) throws IOException {
		validateSessionState();
		context.setParticipantPriority(participants);
	}
	
	/**
     * Sets the display priority of a specific contact.
     * 
	 * @param contactId contact ID
	 * @param isOn display priority flag
	 * @throws IOException  When the session is closed.
	 */
	public void setDisplayPriority(String contactId, boolean isOn) throws IOException {
		validateSessionState();
		context.setDisplayPriority(contactId, isOn);
	}
	
	/**
	 * Returns the display priority of a specific contact.
     * 
	 * @param contactId contact ID
	 * @return display priority flag
	 * @throws IOException  When the session is closed.
	 */
	public boolean isDisplayPriority(String contactId) throws IOException  {
		validateSessionState();
		return context.isDisplayPriority(contactId);
	}
	
	/**
     * Returns whether a specific contact is hidden by its priority.
     * 
	 * @param contactId contact ID
	 * @return true if hidden
	 * @throws IOException  When the session is closed.
	 */
	public boolean isParticipantPriorityHidden(String contactId) throws IOException {
		validateSessionState();
		return context.isParticipantPriorityHidden(contactId);
	}

	/**
	 * Clears the priorities of the specified contacts.
     * 
	 * @param contactIds list of contact ID
	 * @throws IOException  When the session is closed.
	 */
	public void clearParticipantPriority(List<String> contactIds) throws IOException {
		validateSessionState();
		context.clearParticipantPriority(contactIds);
	}

	/**
	 * Enables or disables loudest priority mode.
     * 
	 * @param isEnable enable=true, disable=false.
	 * @throws IOException  When the session is closed.
	 */
	public void setLoudestPriorityModeEnable(boolean isEnable) throws IOException {
		validateSessionState();
		context.setLoudestPriorityModeEnable(isEnable);
	}
	
	/**
	 * Gets the participant name visibility.
     * 
	 * @return <b>true</b> enable, <b>false</b> disable.
	 * @throws IOException  When the session is closed.
	 */
	public boolean isParticipantNameVisible() throws IOException {
		validateSessionState();
		return context.isParticipantNameVisible();
	}
	
	/**
	 * Display zoom in. 
     * 
	 * @throws IOException
	 *             When the session is closed.
	 */
	public void zoomIn() throws IOException {
		validateSessionState();
		context.zoomIn();
	}
	
	/**
	 * Display zoom out. 
     * 
	 * @throws IOException
	 *             When the session is closed.
	 */
	public void zoomOut() throws IOException {
		validateSessionState();
		context.zoomOut();
	}
	
	/**
	 * Resets view position.
     * 
	 * @throws IOException
	 *             When the session is closed.
	 */
	public void resetVRViewPosition() throws IOException {
		validateSessionState();
		context.resetVRViewPosition();
	}
	
	/**
     * Resets screen parameters of all views. 
     * 
	 * @throws IOException
	 *             When the session is closed.
	 */
	public void resetScreenParametersAllView() throws IOException {
		validateSessionState();
		context.resetScreenParametersAllView();
	}
	
	/**
     * Request the sync display.
     * 
	 * @param contactId contact ID
	 * @throws IOException  When the session is closed.
	 */
	public void requestSync360View(String contactId) throws IOException {
		validateSessionState();
		context.requestSync360View(contactId);
	}
	
	/**
	 * Cancel sync view.
     * 
	 * @throws IOException  When the session is closed.
	 */
	public void clearSync360ViewRequest() throws IOException {
		validateSessionState();
		context.clearSync360ViewRequest();
	}
	
	/**
     * Enables or disables perspective mode of the 360 view.
     * 
	 * @param isEnable enable=true, disable=false.
	 * @throws IOException  When the session is closed.
	 */
	public void set360ViewPerspectiveModeEnable(boolean isEnable) throws IOException {
		validateSessionState();
		context.set360ViewPerspectiveModeEnable(isEnable);
	}
	
	/**
     * Registers supported camera information.
     * 
	 * @param supportCameraInfo camera information
	 * @throws IOException  When the session is closed.
	 */
	public void setSupportCameraInfo(JSONObject supportCameraInfo) throws IOException {
		validateSessionState();
		context.setSupportCameraInfo(supportCameraInfo);
	}
	

	/**
     * Get Camera controller instance.
     * 
     * @return the cameraController
     * @throws IOException  When the session is closed.
     */
	public CameraController getCameraController() throws IOException {
		validateSessionState();
		return cameraController;
	}
	
	/**
     * Get the conference dock instance.
     * 
     * @return the conferenceDock
     * @throws IOException  When the session is closed.
     */
	public ConferenceDock getConferenceDock() throws IOException {
		validateSessionState();
		return conferenceDock;
	}
	

	/** 
	 * Change the display to full screen.
     * 
	 * @param contactId
	 * @param mediaType
	 * @throws IOException  When the session is closed.
	 */
	public void setFullScreen(String contactId, ViewMode mediaType) throws IOException{
		validateSessionState();
		context.setFullScreen(contactId, mediaType);
	}
	
	/**
	 * Only the Closed state is rejected. A session that is open but not yet Online passes this
	 * check.
	 */
	private void validateSessionState() throws IOException{
		if(session.getState() == State.Closed){
			throw new IOException("Already session closed.");
		}
	}

	/**
	 * Layout calls need setConferenceCustomLayoutEnabled(true) first. Otherwise they throw
	 * IllegalStateException.
	 */
	private void validateCustomLayout(){
		if(!isCustomLayoutEnabled()){
			throw new IllegalStateException("Custom layout is not valid.");
		}
	}
	
	/**
	 * Adds a ConferenceListener to Conference instance that each events will be send to the listener.
	 * @param listener ConferenceListener instance
	 */
	public void addListener(ConferenceListener listener) {
		// A null listener throws NullPointerException here, before the lock, so null never enters
		// the set.
		logger.debug(String.format("[listener = %s]", listener.toString()));
		
		synchronized(listenerSet) {
			// The set ignores duplicates, so a listener added twice is notified once, and one
			// removeListener() call drops it.
			listenerSet.add(listener);
		}
	}
	
	/**
	 * Removes a ConferenceListener from Conference instance that registered by addListener() method.
	 * @param listener ConferenceListener instance
	 */
	public void removeListener(ConferenceListener listener) {
		logger.debug(String.format("[listener = %s]", listener.toString()));

		synchronized(listenerSet) {
			listenerSet.remove(listener);			
		}
	}
	
	/**
	 * Notifies registered listeners that the invitation is being tried.
	 */
	void onInviteTrying() {
		logger.info("onInviteTrying");
		
		// The set is copied under the lock and iterated outside it. A listener can then add or
		// remove listeners during its callback without a ConcurrentModificationException, and no
		// lock is held while user code runs. HashSet order is unspecified, so listeners are not
		// called in registration order.
		Set<ConferenceListener> copySet;
		
		synchronized(listenerSet) {
			copySet = new HashSet<ConferenceListener>(listenerSet);
		}
		
		for(ConferenceListener listener : copySet) {
			listener.onInviteTrying();
		}
	}
	
	/**
	 * Notifies registered listeners that the invitation is being sent.
	 */
	void onInviting() {
		logger.info("onInviting");
		
		Set<ConferenceListener> copySet;
		
		synchronized(listenerSet) {
			copySet = new HashSet<ConferenceListener>(listenerSet);
		}
		
		for(ConferenceListener listener : copySet) {
			listener.onInviting();
		}
	}	

	/**
	 * Notifies registered listeners that the invitation was cancelled.
	 */
	void onInviteCanceled() {
		logger.info("onInviteCanceled");

		Set<ConferenceListener> copySet;
		
		synchronized(listenerSet) {
			copySet = new HashSet<ConferenceListener>(listenerSet);
		}
		
		for(ConferenceListener listener : copySet) {
			listener.onInviteCancelled();
		}
	}	
	
	/**
	 * Notifies registered listeners of an incoming invitation.
	 */
	void onRinging(Contact contact) {
		logger.info(String.format("onRinging(contact = %s)", contact));

		Set<ConferenceListener> copySet;
		
		synchronized(listenerSet) {
			copySet = new HashSet<ConferenceListener>(listenerSet);
		}
		
		for(ConferenceListener listener : copySet) {
			listener.onRinging(contact);
		}
	}

	/**
	 * Notifies registered listeners of an accept response.
	 */
	void onAccepted(Contact contact) {
		logger.info(String.format("onAccepted(contact = %s)", contact));

		Set<ConferenceListener> copySet;
		
		synchronized(listenerSet) {
			copySet = new HashSet<ConferenceListener>(listenerSet);
		}
		
		for(ConferenceListener listener : copySet) {
			listener.onAccepted(contact);
		}
	}

	/**
	 * Notifies registered listeners of a reject response.
	 */
	void onRejected(Contact contact) {
		logger.info(String.format("onRejected(contact = %s)", contact));
		

		Set<ConferenceListener> copySet;
		
		synchronized(listenerSet) {
			copySet = new HashSet<ConferenceListener>(listenerSet);
		}
		
		for(ConferenceListener listener : copySet) {
			listener.onRejected(contact);
		}
	}

	/**
	 * Notifies registered listeners that the join was accepted.
	 */
	void onJoinAccepted(String confId) {
		logger.info(String.format("onJoinAccepted(confId = %s)", confId));
		
		Set<ConferenceListener> copySet;
		
		synchronized(listenerSet) {
			copySet = new HashSet<ConferenceListener>(listenerSet);
		}
		
		for(ConferenceListener listener : copySet) {
			listener.onJoinAccepted(confId);
		}
	}

	/**
	 * Notifies registered listeners that the room was created.
	 */
	void onRoomCreated() {
		logger.info("onRoomCreated");
		
		Set<ConferenceListener> copySet;
		
		synchronized(listenerSet) {
			copySet = new HashSet<ConferenceListener>(listenerSet);
		}
		
		for(ConferenceListener listener : copySet) {
			listener.onRoomCreated();
		}
	}
	
	/** 
	 * Notifies registered listeners that the conference is being left.
	 */
	void onLeaving() {
		logger.info("onLeaving");

		Set<ConferenceListener> copySet;
		
		synchronized(listenerSet) {
			copySet = new HashSet<ConferenceListener>(listenerSet);
		}

		for(ConferenceListener listener : copySet) {
			listener.onLeaving();
		}
	}

	/**
	 * Notifies registered listeners that the conference became active.
	 */
	void onConferenceActive(boolean isPrivate, String confId) {
		logger.info(String.format("onConferenceActive(isPrivate = %s, confId = %s)", isPrivate, confId));
		
		Set<ConferenceListener> copySet;
		
		synchronized(listenerSet) {
			copySet = new HashSet<ConferenceListener>(listenerSet);
		}

		for(ConferenceListener listener : copySet) {
			listener.onConferenceActive(isPrivate, confId);
		}
	}

	/**
	 * Notifies registered listeners that the conference ended and posts the end event.
	 */
	void onConferenceEnded() {
		logger.info("onConferenceEnded");
		
		Set<ConferenceListener> copySet;
		
		synchronized(listenerSet) {
			copySet = new HashSet<ConferenceListener>(listenerSet);
		}

		// Priorities are cleared before listeners hear of the end, so they already see an empty
		// map.
		context.participantPriorityMap.clear();
		
		for(ConferenceListener listener : copySet) {
			listener.onConferenceEnded();
		}
		
		// The ids and end reason are copied now, because the task may run after the context has
		// moved on to another conference.
		final String clientId = session.getClientId();
		final String cid = session.getCid();
		final String confId = context.confId;
		final AnalysisLogUploadClient.ConferenceEndReason reason = context.conferenceEndReason;
		
		// Posting runs as a background task. Listeners have already been notified whether or not
		// the post succeeds.
		context.startTask(new Runnable() {
			
			@Override
			public void run() {
				try {
					context.conference.session.getAnalysisLogUploadClient().postConferenceEndedEvent(clientId, cid, confId, reason);
				} catch (AnalysisLogUploadClientException | AuthClientException | IOException | DiscoveryClientException e) {
					// A failed post is only logged. It does not reach listeners or change state.
					logger.warn("Failed to postConferenceEndedEvent()", e);
				}
			}
		});
	}
	
	/**
	 * Notifies registered listeners of an error and posts the error event.
	 */
	void onConferenceError(final ConferenceException conferenceException, final ConferenceState state) {
		logger.error(String.format("[error = %s]", conferenceException));
		
		Set<ConferenceListener> copySet;
		
		synchronized(listenerSet) {
			copySet = new HashSet<ConferenceListener>(listenerSet);
		}
		
		for(ConferenceListener listener : copySet) {
			listener.onConferenceError(conferenceException);
		}
		
		// Here priorities are cleared after listeners are notified, unlike onConferenceEnded(), so
		// error listeners still see them.
		context.participantPriorityMap.clear();

		final String clientId = session.getClientId();
		final String cid = session.getCid();
		final String confId = context.confId;
		
		// The error event is posted only when the state maps to a non-IDLE error state. Errors in
		// the IDLE state are reported to listeners alone.
		if(state.getConferenceErrorState() != AnalysisLogUploadClient.ConferenceErrorState.IDLE){

			context.startTask(new Runnable() {
				
				@Override
				public void run() {
					try {
						// The error state is read again when the task runs, from the same final
						// state object captured here.
						context.conference.session.getAnalysisLogUploadClient().postConferenceErrorEvent(clientId, cid, confId, state.getConferenceErrorState(), conferenceException);
					} catch (AnalysisLogUploadClientException | AuthClientException | IOException | DiscoveryClientException e) {
						logger.warn("Failed to postConferenceErrorEvent()", e);
					}
				}
			});
		}
	}
	
	/**
	 * Notifies registered listeners that the application share state changed.
	 */
	void onShareStateChanged(boolean hasApplicationShare){
		logger.info(String.format("onShareStateChanged(hasShare = %s)", hasApplicationShare));
			
		Set<ConferenceListener> copySet;
		
		synchronized(listenerSet) {
			copySet = new HashSet<ConferenceListener>(listenerSet);
		}
		
		for(ConferenceListener listener : copySet) {
			listener.onApplicationShareStateChanged(hasApplicationShare);
		}
	}
	
	/**
	 * Notifies registered listeners that a participant was double tapped.
	 */
	void onParticipantDoubleTapped(String contactId, MediaType mediaType){
		logger.info(String.format("onParticipantDoubleTapped(cid = %s, type = %s)", contactId, mediaType));
			
		Set<ConferenceListener> copySet;
		
		synchronized(listenerSet) {
			copySet = new HashSet<ConferenceListener>(listenerSet);
		}
		
		for(ConferenceListener listener : copySet) {
			listener.onParticipantDoubleTapped(contactId, mediaType);
		}
	}
	
	public void addUvcCameraListener(UvcCameraListener listener){
		// The set ignores duplicates, so adding the same listener twice has no extra effect.
		uvcListenerSet.add(listener);
	}
	
	public void removeUvcCameraListener(UvcCameraListener listener){
		uvcListenerSet.remove(listener);
	}
	
	/**
	 * This notifies listeners registered through addUvcCameraListener().
	 */
	void onUVCCameraConnected(){
		// No lock or copy is needed: CopyOnWriteArraySet iterates a snapshot, so listeners can
		// remove themselves while being called.
		for(UvcCameraListener listener : uvcListenerSet){
			listener.onUVCCameraConnected();
		}
	}
	
	void onUVCCameraDisconnected(){
		for(UvcCameraListener listener : uvcListenerSet){
			listener.onUVCCameraDisconnected();
		}
	}
	
	@Deprecated
	public static enum CameraDevice { 
		/** @deprecated */
		@Deprecated FRONT, 
		/** @deprecated */
		@Deprecated BACK 
	}
	
	public static enum ImageConversionType {
	    /** Dual fish eye image */
		DUAL_FISH_EYE, 
		/** Equirectangular 360 degree image */
		EQUI,
		/** Normal image (not fish eye image) */
		NORMAL
	}
	
	public static enum OrientationType {
		UP,
		DOWN,
		LEFT,
		RIGHT
	}
	
	public interface GetAttendeeListCallback{
		void onGetAttendeeListSuccess(List<Contact> attendeeList);
		void onGetAttendeeListFail(VCException exception);
	}
	
	public static enum ViewMode {
		SHARE_MULTI,
		SHARE_PINP,
		SHARE_PANDP,
		SHARE_SELF,
		SHARE_ANOTHER,
		SHARE_ONLY,
		MULTI,
		PINP,
		PANDP,
		SELF,
		ANOTHER,
		SHARE_IN_VR_VIEW_MULTI,
		SHARE_IN_VR_VIEW_PINP,
		SHARE_IN_VR_VIEW_PANDP,
		SHARE_IN_VR_VIEW_ANOTHER,
		SHARE_IN_VR_VIEW_ANOTHER_ONLY,
		
		PINP_ANOTHER,
		CUSTOM_PINP_SELF,
		CUSTOM_PINP_ANOTHER
	}
	
	/**
	 * VR Display mode.
	 * OFF: VR display off,
	 * ONE_EYE: display image for one eye,
	 * TWO_EYES: display image for two eyes
	 */
	public enum VRMode{
		OFF,
		ONE_EYE,
		TWO_EYES
	}
	
	/**
	 * Mibevo conference log level.
	 */
	public enum VideoConferenceLogLevel{
		/** log level debug. */
		DEBUG,
		/** log level info. */
		INFO,
		/** log level warn. */
		WARNING
	}

	/**
	 * Media type
	 */
	public enum MediaType {
		VIDEO,
		APPLICATION
	}
	
	/**
	 * Digital filter for audio.
	 * @deprecated
	 */
	@Deprecated
	public enum AudioDigitalFilter{
		/** @deprecated Digital filter none. */
		@Deprecated NONE,
		/** @deprecated 16kHz low pass filter. */
		@Deprecated FILTER_16K_LP
	}
	
	/**
	 * Set the video preference at conference.
	 */
	public enum Preference{
		BEST_QUALITY,
		BEST_FRAMERATE,
		LIMITED_BANDWIDTH,
		BEST_RESOLUTION
	}
	
	/**
	 * Every callback is passed straight to the context, whose current state decides what it means.
	 */
	class MibevoClientListener implements MibevoClient.Listener {

		@Override
		public void onInitialized() {
			context.onInitialized();
		}

		@Override
		public void onSignIn(boolean result) {
			context.onSignIn(result);
		}

		@Override
		public void onSignedOut() {
			context.onSignedOut();
		}

		@Override
		public void onLicenseActivated() {
			context.onLicenseActivated();
		}

		@Override
		public void onConferenceActivated() {
			context.onConferenceActivated();
		}
		
		@Override
		public void onConferenceDisconnecting() {
			context.onConferenceDisconnecting();
		}
		
		@Override
		public void onConferenceEnded() {
			context.onConferenceEnded();
		}

		@Override
		public void onError(int error) {
			context.onMibevoError(error);
		}

		@Override
		public void onShareStateChanged(boolean hasShare) {
			context.onMibevoShareStateChanged(hasShare);
		}

		@Override
		public void onRequestParticipantName(String cid) {
			context.onRequestParticipantName(cid);
		}
		
		@Override
		public void onParticipantDoubleTapped(String cid, int type) {
			context.onMibevoParticipantDoubleTapped(cid, type);
		}

		@Override
		public void onParticipantsChanged(int participants) {
			context.onParticipantsChanged(participants);
		}
	}

	/**
	 * Signaling events are forwarded unchanged to the context, whose current state decides how to
	 * handle them.
	 */
	private class ConferenceXmppClientListener implements ConferenceXmppClient.Listener {

		@Override
		public void onInviteRequest(String messageFrom, String from,
				String confId, boolean isPrivate, MibevoInformation mibevoInformation) {
			context.onInviteRequest(messageFrom, from, confId, isPrivate, mibevoInformation);
		}

		@Override
		public void onInviteTrying(String udcId, boolean isPrivate) {
			context.onInviteTrying(udcId, isPrivate);
		}

		@Override
		public void onInviting(String from, String confId) {
			context.onInviting(from, confId);
		}
		
		@Override
		public void onInviteForwarding(String udcId, String confApi) {
			context.onInviteForwarding(udcId, confApi);
		}

		@Override
		public void onAcceptResponse(String from, String confId,
				MibevoInformation mibevoInformation) {
			context.onAcceptResponse(from, confId, mibevoInformation);
		}

		@Override
		public void onRejectResponse(String from, String confId) {
			context.onRejectResponse(from, confId);
		}
		
		@Override
		public void onCancelRequest(String from, String confId) {
			context.onCancelRequest(from, confId);
		}

		@Override
		public void onCancelResponse(String[] udcIds, String confId) {
			context.onCancelResponse(udcIds, confId);
		}

		@Override
		public void onCallResponse(String confId, String privateCode,
				MibevoInformation mibevoInformation) {
			context.onCallResponse(confId, privateCode, mibevoInformation);
		}
		
		@Override
		public void onJoinResponse(String confId, String confSessionId) {
			context.onJoinResponse(confId, confSessionId);
		}

		@Override
		public void onLeaveResponse(String confId, String confSessionId, int leaveType) {
			context.onLeaveResponse(confId, confSessionId, leaveType);
		}

		@Override
		public void onError(ConferenceXmppError error, String message) {
			context.onConferenceError(error, message);
		}
	}
	
	private class SessionLocalListener implements SessionListener {

		@Override
		public void onAuthSuccess() {
			// do nothing.
			
		}

		@Override
		public void onLogin() {
			// The endpoint is updated before the context handles the login, so any signaling the
			// login triggers goes to the current domain.
			conferenceXmppClient.setEndpoint(session.getXmppDomain());
			context.onLogin();
		}

		@Override
		public void onLogout(String reason) {
			context.onLogout(reason);

		}

		@Override
		public void onError(SessionException error) {
	        // do nothing.
		}
		
	}
	
	/**
	 * Connect and disconnect go through the context, which decides whether to call
	 * onUVCCameraConnected() and onUVCCameraDisconnected() on this class.
	 */
	class UVCCameraClientListener implements UvcCameraClient.OnDeviceConnectListener{

		@Override
		public void onConnect() {
			context.onUVCCameraConnected();
		}

		@Override
		public void onDisconnect() {
			context.onUVCCameraDisconnected();
		}
		
	}

    /**
     * Returns the singleton instance bound to the given session.
     *
     * @param session conference own session.
     * @return the Conference singleton instance.
     * @throws IllegalStateException when an instance already exists for another session.
     */
    public synchronized static Conference getInstance(Session session) {
        logger.debug("");

        // No instance exists yet, so the first session passed in becomes the owner. Every later
        // call must pass that same session object until unInitializeInstance() clears the
        // instance.
        if (instance == null) {
            instance = new Conference(session);

        } else {
            // This compares identity, not equals(). A different Session object is rejected even if
            // it would compare equal.
            if(session != instance.session) {
            	throw new IllegalStateException("getInstance is not allow in this session.Can be called after unInitializeInstance().");
            }
        }

        return instance;
    }

    /**
     * Releases the singleton instance.
     */
    public synchronized static void unInitializeInstance() {
        logger.info("unInitializeInstance()");

        if (instance != null) {

            // The context is shut down while the instance is still reachable. Only then are
            // listeners and devices released and the reference dropped, so the next getInstance()
            // builds a new Conference rather than handing back a half-released one.
            instance.context.unInitializeInstance();

            instance.clearResources();
            // Once this is null, getInstance() accepts any session again, including a different
            // one.
            instance = null;
        }
    }

	/**
	 * This undoes what the constructor registered: session and signaling listeners, the UVC
	 * connect listener and the UVC client itself. Events that arrive later can no longer reach
	 * this context.
	 */
	void clearResources(){
		synchronized(listenerSet) {
			listenerSet.clear();
		}
		
		// This clears every listener on the shared MibevoClient singleton, not only the one passed
		// to startConference().
		MibevoClient.getInstance().removeAllListeners();
		
		session.removeSessionListener(sessionLocalListener);
		conferenceXmppClient.removeListener(conferenceXmppClientListener);
		// Timeout timers are cancelled here so none fires into a context whose listeners are
		// already gone.
		context.cancelAllTimeoutTimers();
		
		audioHelper.unInitialize();
		
		getUvcCameraClient().removeDeviceConnectListener(uvcCameraClientListener);
		// onDestroy() may throw UnsupportedOperationException, as onCreate() may in the
		// constructor. The error is only logged so that the remaining cleanup still runs.
		try {
			getUvcCameraClient().onDestroy();
		} catch (UnsupportedOperationException e) {
			logger.error(e.toString());
		}
		// The UVC listener set is cleared last, after the client's connect listener is removed.
		uvcListenerSet.clear();
	}
	
	Session getSession() {
		return session;
	}

	MibevoClient getMibevoClient() {
		return mibevoClient;
	}

	String getMibevoLogPath(){
		return mibevoLogPath;
	}

	String getMibevoLogBaseFileName(){
		return mibevoLogBaseFileName;
	}

	int getMibevoLogSize(){
		return mibevoLogSize;
	}

	VideoConferenceLogLevel getMibevoConferenceLogLevel(){
		return mibevoConferenceLogLevel;
	}
	

	int getVideoPreference() {
		return videoPreference;
	}
	
	boolean isMibevoForceVP(){
		return isMibevoForceVP;
	}
	
	boolean isConferenceToolBarEnabled() {
		return conferenceToolBarEnabled;
	}

	boolean isCustomLayoutEnabled(){
		return customLayoutEnabled;
	}
	
	UvcCameraClient getUvcCameraClient(){
		return uvcCameraClient;
	}
	
    AudioHelper getAudioHelper() {
        return audioHelper;
    }
	
	/**
	 * This exposes the context for tests. Production code goes through the public methods.
	 */
	protected ConferenceContext getConferenceContextForTestOnly(){
		return context;
	}
}
