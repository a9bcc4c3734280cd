/*
 * Holds process-wide audio settings in static fields. A static initializer fills in the defaults
 * once, when the class loads, and picks the capture sampling rate from the device's manufacturer
 * and model. Callers then read or overwrite each value through static getters and setters. The
 * level and digital-filter accessors are synchronized on the class, while the stream type, source
 * type and sampling rate accessors are not. No setter validates or clamps the value it stores.
 */
package com.mibevo.LmiDeviceManager;

import android.os.Build;

import com.velralio.vc.Conference;

public class LmiAudioSettingInfo {
    public static final int SPEAKER_LEVEL_DEFAULT_VALUE = 200;
    public static final int MICROPHONE_LEVEL_DEFAULT_VALUE = 100;
    /**
     * Speaker and microphone levels start at their defaults and are changed only through the
     * class-synchronized accessors below.
     */
    private static int speakerLevel;
    private static int microphoneLevel;
    /**
     * Not assigned in the static initializer, so it reads as 0 until setAudioStreamType is called.
     */
    private static int audioStreamType;
    private static int audioCaptureSamplingRate;
    private static Conference.AudioDigitalFilter digitalFilter;
    private static int audioSourceType;

    static {
        // Builds the key that the device checks match against; for example, manufacturer "Google"
        // and model "Pixel 3" give "Google Pixel 3".
        String deviceProduct = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
        // Listed devices capture at 44100 Hz, and every other device falls back to 32000 Hz.
        if (isXperiaXZ2(deviceProduct) || isXperiaXZ2Premium(deviceProduct) || isXperiaXZ3(deviceProduct)
                || isPixel3(deviceProduct) || isPixel3XL(deviceProduct)) {
            audioCaptureSamplingRate = 44100;
        } else {
            audioCaptureSamplingRate = 32000;
        }
        microphoneLevel = MICROPHONE_LEVEL_DEFAULT_VALUE;
        speakerLevel = SPEAKER_LEVEL_DEFAULT_VALUE;
        digitalFilter = Conference.AudioDigitalFilter.NONE;
        audioSourceType = 7;
    }

    /**
     * Each device check is an exact, case-insensitive match on the whole manufacturer-and-model
     * string, so any extra text in the model makes it return false.
     */
    static boolean isXperiaXZ2(String dev) {
        // Target Product ID
        return "Sony 702SO".equalsIgnoreCase(dev) || "Sony SO-03K".equalsIgnoreCase(dev) || "Sony SOV37".equalsIgnoreCase(dev)
                || "Sony H8216".equalsIgnoreCase(dev)
                || "Sony H8266".equalsIgnoreCase(dev)
                || "Sony H8276".equalsIgnoreCase(dev)
                || "Sony H8296".equalsIgnoreCase(dev);
    }

    static boolean isXperiaXZ2Premium(String dev) {
        // Target Product ID
        return "Sony SO-04K".equalsIgnoreCase(dev) || "Sony SOV38".equalsIgnoreCase(dev) || "Sony H8116".equalsIgnoreCase(dev)
                || "Sony H8166".equalsIgnoreCase(dev);
    }

    static boolean isXperiaXZ3(String dev) {
        // Target Product ID
        return "Sony 801SO".equalsIgnoreCase(dev)
                || "Sony SO-01L".equalsIgnoreCase(dev)
                || "Sony SOV39".equalsIgnoreCase(dev)
                || "Sony H8416".equalsIgnoreCase(dev)
                || "Sony H9436".equalsIgnoreCase(dev)
                || "Sony H9493".equalsIgnoreCase(dev);
    }

    static boolean isPixel3(String dev) {
        // Target Product ID
        return "Google Pixel 3".equalsIgnoreCase(dev);
    }

    /**
     * Because matches are exact, "Google Pixel 3 XL" satisfies only this check and not isPixel3.
     */
    static boolean isPixel3XL(String dev) {
        // Target Product ID
        return "Google Pixel 3 XL".equalsIgnoreCase(dev);
    }

    public static int getAudioStreamType() {
        return audioStreamType;
    }

    public static void setAudioStreamType(final int audioStreamType) {
        LmiAudioSettingInfo.audioStreamType = audioStreamType;
    }

    public static int getAudioSourceType() {
        return audioSourceType;
    }

    public static void setAudioSourceType(final int audioSourceType) {
        LmiAudioSettingInfo.audioSourceType = audioSourceType;
    }

    public static int getAudioCaptureSamplingRate() {
        return audioCaptureSamplingRate;
    }

    /**
     * Stored as given with no range check, and unlike the level setters it takes no lock.
     */
    public static void setAudioCaptureSamplingRate(final int audioCaptureSamplingRate) {
        LmiAudioSettingInfo.audioCaptureSamplingRate = audioCaptureSamplingRate;
    }

    public static synchronized int getSpeakerLevel() {
        return speakerLevel;
    }

    public static synchronized void setSpeakerLevel(final int speakerLevel) {
        LmiAudioSettingInfo.speakerLevel = speakerLevel;
    }

    public static synchronized int getMicrophoneLevel() {
        return microphoneLevel;
    }

    public static synchronized void setMicrophoneLevel(final int microphoneLevel) {
        LmiAudioSettingInfo.microphoneLevel = microphoneLevel;
    }

    public static synchronized void setDigitalFilter(final Conference.AudioDigitalFilter digitalFilter) {
        LmiAudioSettingInfo.digitalFilter = digitalFilter;
    }

    public static synchronized Conference.AudioDigitalFilter getDigitalFilter() {
        return LmiAudioSettingInfo.digitalFilter;
    }
}
