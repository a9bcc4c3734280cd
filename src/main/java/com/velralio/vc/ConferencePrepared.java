/*
 * Handles the step in which a conference can be started but the media client is not yet set up.
 * startConference tears down the previous MibevoClient setup and configures audio, logging, proxy
 * and preferences from Conference and the context. It then attaches the caller's listener and
 * moves to the UVC-camera or license-credential step. After the state change, a background task
 * posts a start-conference event to the log upload server. The login, logout, leave,
 * signaling-error and media-error events handled here each report an error on a background task
 * and move to Idle, while incoming invites are rejected and the state is kept.
 */
package com.velralio.vc;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.velralio.auth.AuthClientException;
import com.velralio.auth.DiscoveryClientException;
import com.velralio.logupload.AnalysisLogUploadClientException;
import com.velralio.signaling.ConferenceXmppError;
import com.velralio.signaling.MibevoInformation;
import com.velralio.util.NetworkConfig;
import com.velralio.mibevo.MibevoClient;
import com.velralio.mibevo.MibevoLogParam;
import com.mibevo.LmiDeviceManager.LmiAudioCapturer;
import com.mibevo.LmiDeviceManager.LmiAudioPlaybackDevice;
import com.mibevo.LmiDeviceManager.LmiVideoCapturerManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferencePrepared extends ConferenceSignaling {

    private static final Logger logger = LoggerFactory.getLogger(ConferencePrepared.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }

    private static ConferenceState instance = new ConferencePrepared();

    private ConferencePrepared() {
    }

    public static ConferenceState getInstance() {
        return instance;
    }

    @Override
    public void entry(final ConferenceContext context) {
        // a UVC camera preview left running is stopped here
        if (context.conference.getUvcCameraClient().isPreviewStarted()) {
            // The warning points the app at the missing stop call; stopping the preview here means
            // the next start begins without one running.
            logger.warn("stopUVCCameraPreview() is not called." +
                    "If you called startUVCCameraPreview(), must be called stopUVCCameraPreview().");
            context.conference.getUvcCameraClient().stopUVCCameraPreview();
        }
    }

    @Override
    public void startConference(final ConferenceContext context,
                                final Activity activity,
                                final MibevoClient.Listener mibevoClientListener) throws IOException {
        // remove and dispose previous mibevoClient
        context.conference.getMibevoClient().removeAllListeners();
        // Listeners are removed before dispose, so no old listener stays attached when the client
        // from getMibevoClient is configured again and given the new listener below.
        context.conference.getMibevoClient().dispose();

        // prepare MibevoClient for new connection
        LmiAudioCapturer.setAudioManager((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));

        // log http proxy settings
        HttpProxySetting httpProxySetting = context.conference.getSession().getHttpProxySetting();
        // A missing proxy is logged as a default no-proxy setting (null host, port 0, disabled).
        // The null itself is still passed to MibevoClient below.
        if (httpProxySetting != null) {
            logger.info(httpProxySetting.toString());
        } else {
            logger.info(new HttpProxySetting(null, 0, false).toString());
        }

        // MibevoClient log location, defaults to the app files directory
        String logPath = context.conference.getMibevoLogPath();
        // An empty configured path falls back to the files directory, e.g. "" becomes the absolute
        // files path; the trailing separator is added when MibevoLogParam is built.
        if (logPath.isEmpty()) {
            logPath = activity.getFilesDir().getAbsolutePath();
        }
        String logFileName = context.conference.getMibevoLogBaseFileName();

        // set volume control to handle volume button even if nothing played
        activity.setVolumeControlStream(LmiAudioPlaybackDevice.getValidAudioPlaybackStream());

        // setup and reset mibevo
        context.conference.getMibevoClient().setApplicationInfo(
                activity,
                activity,
                activity.getFilesDir().getAbsolutePath());

        // The image conversion type and participant priority come from the context, so values set
        // through the setters in earlier states take effect here.
        context.conference.getMibevoClient().setMibevoInfo(
                new MibevoLogParam(
                        logPath + "/",
                        context.conference.getMibevoLogSize(),
                        logFileName,
                        context.conference.getMibevoConferenceLogLevel()),
                context.conference.getVideoPreference(),
                context.conference.isMibevoForceVP(),
                context.conference.isConferenceToolBarEnabled(),
                context.conference.isCustomLayoutEnabled(),
                context.imageConversionType,
                context.defaultParticipantPriority);

        context.conference.getMibevoClient().setHttpProxySetting(httpProxySetting);

        // start internal listener
        context.conference.getMibevoClient().addListener(mibevoClientListener);

        // run starting
        context.activity = activity;
        // context.activity is stored before the state changes, and the static UVC flag set through
        // setUVCCameraEnable picks the next starting step.
        if (LmiVideoCapturerManager.isUVCCameraEnabled()) {
            context.setState(ConferenceUvcCameraPrepared.getInstance());
        } else {
            context.setState(ConferenceRequestingLicenseCredentials.getInstance());
        }

        // logUploadServerに接続情報を送る
        context.startTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // The event is posted after the state change and off the state machine; a
                    // failure of any of the four caught types is only logged and does not affect
                    // the conference.
                    context.conference.session.getAnalysisLogUploadClient().postStartConferenceEvent(
                            context.conference.session.getClientId(),
                            context.conference.session.getCid(),
                            context.confId,
                            NetworkConfig.getNetworkTypeName(context.conference.session.getAndroidContext()),
                            NetworkConfig.getMobileTypeName(context.conference.session.getAndroidContext()),
                            NetworkConfig.getMobileCarrier(context.conference.session.getAndroidContext()),
                            context.conference.isMibevoForceVP(),
                            context.conference.getVideoPreference()
                    );
                } catch (AnalysisLogUploadClientException | AuthClientException | IOException | DiscoveryClientException e) {
                    logger.warn("Failed to postStartConferenceEvent()", e);
                }
            }
        });
    }

    @Override
    public void stopConference(final ConferenceContext context) {
        // run Idle
        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void setDefaultImageConversion(final ConferenceContext context, Conference.ImageConversionType imageConversionType) {
        context.imageConversionType = imageConversionType;
    }

    @Override
    public void setUVCCameraEnable(final ConferenceContext context, boolean isEnable) {
        LmiVideoCapturerManager.setUVCCameraEnable(isEnable);
    }

    @Override
    public void onLogin(final ConferenceContext context) {
        // run outside of STM
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // A login that arrives while already prepared is treated as an internal error with
                // an empty message.
                context.conference.onConferenceError(
                        new ConferenceException(
                                ConferenceError.INTERNAL_ERROR,
                                null,
                                ""),
                        getInstance());
            }
        });

        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onLogout(final ConferenceContext context, final String logoutMessage) {

        // run outside of STM
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // An empty logout message is replaced, e.g. "" becomes "Unexpected Logout"; any
                // other text is passed on as it is.
                String message = "".equals(logoutMessage)
                        ? "Unexpected Logout" : logoutMessage;
                context.conference.onConferenceError(
                        new ConferenceException(
                                ConferenceError.SESSION_DISCONNECTED,
                                null,
                                message),
                        getInstance());
            }
        });

        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onInviteRequest(final ConferenceContext context,
                                final String messageFrom,
                                final String jid,
                                final String confId,
                                final boolean isPrivate,
                                final MibevoInformation mibevoInformation) {

        // ignore invite
        context.startTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // The invite is declined to its transport sender with the offered confId, and
                    // this state keeps waiting for startConference.
                    context.conference.conferenceXmppClient.reject(messageFrom, confId);
                } catch (IOException e) {
                    String logMsg = String.format("%s was occurred", e);
                    logger.error(logMsg, e);
                    // A failed reject is reported, but the state still does not change.
                    context.conference.onConferenceError(
                            new ConferenceException(
                                    ConferenceError.INTERNAL_ERROR, null, logMsg, e),
                            getInstance());
                }
            }
        });
    }

    @Override
    public void onLeaveResponse(final ConferenceContext context,
                                final String confId,
                                final String confSessionId,
                                int leaveType) {
        // run outside of STM
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // The contact is read when the task runs, after the switch to Idle. Whatever the
                // leaveType, the leave is reported as the other side cancelling and names that
                // contact.
                String cid = context.contact.getCid();
                String name = context.contact.getName();

                context.conference.onConferenceError(
                        new ConferenceException(
                                ConferenceError.COMMON_ERROR,
                                ConferenceDetailError.CONFERENCE_ERROR_STATE_ANOTHER,
                                "Conference was cancelled.",
                                cid,
                                name),
                        getInstance());
            }
        });

        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onConferenceError(final ConferenceContext context,
                                  final ConferenceXmppError conferenceXmppError,
                                  final String message) {
        // run outside of STM
        context.startTask(new Runnable() {
            @Override
            public void run() {
                // ConferenceDetailError.getEnum maps the signaling error to a detail error. It is
                // reported as COMMON_ERROR with the contact set by the earlier invite, join or
                // room request.
                ConferenceDetailError conferenceErrorType = ConferenceDetailError.getEnum(conferenceXmppError);
                String cid = context.contact.getCid();
                String userName = context.contact.getName();

                context.conference.onConferenceError(
                        new ConferenceException(
                                ConferenceError.COMMON_ERROR,
                                conferenceErrorType,
                                message,
                                cid,
                                userName),
                        getInstance());
            }
        });

        context.setState(ConferenceIdle.getInstance());
    }

    @Override
    public void onMibevoError(final ConferenceContext context, final int messageType) {
        // run outside of STM
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.conference.onConferenceError(
                        new ConferenceException(
                                ConferenceError.COMMON_ERROR,
                                ConferenceDetailError.V_CLIENT_ERROR,
                                String.format("Error occurred in MibevoClient messageType = %d", messageType)),
                        getInstance());
            }
        });

        context.setState(ConferenceIdle.getInstance());
    }
}
