/*
 * Stand-in for the outside engine's LmiVideoCapturer, which ships with the engine's native
 * libraries and cannot be had. This is a plain stand-in: it captures nothing and only keeps the
 * process-wide camera mute flag that the project sets and reads.
 */
package com.mibevo.LmiDeviceManager;

public class LmiVideoCapturer {
    private static volatile boolean cameraMute = false;

    public static boolean isCameraMute() {
        return cameraMute;
    }

    public static void setCameraMute(boolean mute) {
        cameraMute = mute;
    }
}
