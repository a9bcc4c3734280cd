/*
 * Handles conference requests while the session is not connected to the signaling server. The
 * single shared instance keeps no conference data itself and acts on the ConferenceContext passed
 * to each call. Camera and image settings are accepted here, so they can be set before login. A
 * login moves the machine to Idle. A media-client error is reported on a background task and also
 * moves it to Idle.
 */
package com.velralio.vc;

import android.view.TextureView;

import com.velralio.logupload.AnalysisLogUploadClient;
import com.mibevo.LmiDeviceManager.LmiVideoCapturerManager;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conference state while offline from the Signaling server.
 *
 */
public class ConferenceOffline extends ConferenceState {

    private static final Logger logger = LoggerFactory.getLogger(ConferenceOffline.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Created once when the class loads; the private constructor makes getInstance return this
     * same object each time.
     */
    private static ConferenceState instance = new ConferenceOffline();

    private ConferenceOffline() {
    }

    public static ConferenceState getInstance() {
        return instance;
    }

    @Override
    public AnalysisLogUploadClient.ConferenceErrorState getConferenceErrorState() {
        // No conference runs while offline, so the log upload client classes this state as IDLE.
        return AnalysisLogUploadClient.ConferenceErrorState.IDLE;
    }

    @Override
    public void entry(final ConferenceContext context) {
    }

    @Override
    public void setDefaultImageConversion(final ConferenceContext context, Conference.ImageConversionType imageConversionType) {
        // The value is only stored here; ConferencePrepared later reads
        // context.imageConversionType when it configures MibevoClient.
        context.imageConversionType = imageConversionType;
    }

    @Override
    public void setUVCCameraEnable(final ConferenceContext context, boolean isEnable) {
        LmiVideoCapturerManager.setUVCCameraEnable(isEnable);
    }

    @Override
    public void startUVCCameraPreview(final ConferenceContext context, TextureView textureView) {
        context.conference.getUvcCameraClient().startUVCCameraPreview(textureView);
    }

    @Override
    public void stopUVCCameraPreview(final ConferenceContext context) {
        context.conference.getUvcCameraClient().stopUVCCameraPreview();
    }

    @Override
    public void setSupportCameraInfo(final ConferenceContext context, JSONObject jsonObject) {
        context.conference.getUvcCameraClient().setSupportCameraInfo(jsonObject);
    }

    @Override
    public void onLogin(final ConferenceContext context) {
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

        // The state changes at once while the error callback runs later on the task, so the
        // listener may find Idle already set; getInstance() still names this offline state as the
        // source.
        context.setState(ConferenceIdle.getInstance());
    }
}
