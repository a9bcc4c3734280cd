package jp.co.velralio.ucs.UcsClient;

import android.media.AudioManager;

import com.mibevo.LmiDeviceManager.LmiAudioSettingInfo;

/**
 * Audio defaults of the device the app runs on, as an AudioAdjustmentParam named after the model
 * ({@link Device#getModelName()}): speaker and microphone levels of LmiAudioSettingInfo, echo
 * cancellation and automatic gain control on, and the in-communication audio mode. Levels are
 * within the 0 to 200 the conference accepts.
 */
public class DeviceManager {

    /**
     * @return AudioManager mode to use during a conference
     */
    public static int getAudioMode() {
        return getAudioAdjustmentParam().getAudioMode();
    }

    /**
     * @return speaker level, 0 to 200
     */
    public static int getSpeakerLevel() {
        return getAudioAdjustmentParam().getSpeakerLevel();
    }

    public static boolean getEnableEchoCancellation() {
        return getAudioAdjustmentParam().getEnableEchoCancellation();
    }

    public static boolean getEnableAutoGainControl() {
        return getAudioAdjustmentParam().getEnableAutoGainControl();
    }

    /**
     * @return microphone level without a headset, 0 to 200
     */
    public static int getMicrophoneLevel() {
        return getAudioAdjustmentParam().getMicrophoneLevel();
    }

    /**
     * @return microphone level with a headset, 0 to 200
     */
    public static int getMicrophoneLevelForHeadset() {
        return getAudioAdjustmentParam().getMicrophoneLevelForHeadset();
    }

    private static AudioAdjustmentParam getAudioAdjustmentParam() {
        return new AudioAdjustmentParam(
                new Device().getModelName(),
                LmiAudioSettingInfo.SPEAKER_LEVEL_DEFAULT_VALUE,
                LmiAudioSettingInfo.MICROPHONE_LEVEL_DEFAULT_VALUE,
                LmiAudioSettingInfo.MICROPHONE_LEVEL_DEFAULT_VALUE,
                true,
                true,
                AudioManager.MODE_IN_COMMUNICATION);
    }
}
