/*
 * Stand-in for the outside engine's LmiAudioPlaybackDevice, which ships with the engine's native
 * libraries and cannot be had. This is a plain stand-in: it plays nothing and only answers the
 * stream type asked for the volume keys.
 */
package com.mibevo.LmiDeviceManager;

public class LmiAudioPlaybackDevice {

    /**
     * The stream type configured in LmiAudioSettingInfo. Unless it is set, that is 0, which is
     * AudioManager.STREAM_VOICE_CALL.
     */
    public static int getValidAudioPlaybackStream() {
        return LmiAudioSettingInfo.getAudioStreamType();
    }
}
