/*
 * Stand-in for the outside engine's LmiVideoCapturerManager, which ships with the engine's native
 * libraries and cannot be had. This is a plain stand-in: it manages no capturer and only keeps the
 * process-wide "UVC camera enabled" flag that the project sets and reads.
 */
package com.mibevo.LmiDeviceManager;

public class LmiVideoCapturerManager {
    private static volatile boolean uvcCameraEnabled = false;

    public static boolean isUVCCameraEnabled() {
        return uvcCameraEnabled;
    }

    public static void setUVCCameraEnable(boolean enable) {
        uvcCameraEnabled = enable;
    }
}
