/*
 * Stand-in for the outside engine's LmiAudioCapturerDeviceInfo, which ships with the engine's
 * native libraries and cannot be had. This is a plain stand-in: it only keeps the echo cancel
 * setting it is given.
 */
package com.mibevo.LmiDeviceManager;

public class LmiAudioCapturerDeviceInfo {
    private static volatile boolean enableEchoCancel = false;

    public static void setEnableEchoCancel(boolean enable) {
        enableEchoCancel = enable;
    }
}
