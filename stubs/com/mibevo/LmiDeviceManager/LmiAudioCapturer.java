/*
 * Stand-in for the outside engine's LmiAudioCapturer, which ships with the engine's native
 * libraries and cannot be had. This is a plain stand-in: it captures no audio and only keeps the
 * AudioManager it is given.
 */
package com.mibevo.LmiDeviceManager;

import android.media.AudioManager;

public class LmiAudioCapturer {
    private static volatile AudioManager audioManager;

    public static void setAudioManager(AudioManager manager) {
        audioManager = manager;
    }
}
