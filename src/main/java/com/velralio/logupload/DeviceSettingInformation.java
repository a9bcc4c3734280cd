/*
 * Immutable value holder for one snapshot of device settings: speaker, microphone and camera mute
 * flags, echo-cancellation and gain-control flags, a camera id, speaker and microphone levels, a
 * speaker volume and the speaker and microphone types. Every field is set once in the constructor
 * and read through plain getters. equals and hashCode both cover all eleven fields, so equal
 * snapshots hash alike and can serve as map keys or set members.
 */
package com.velralio.logupload;

import com.velralio.util.AudioHelper;

public class DeviceSettingInformation {
    private final boolean isSpeakerMute;
    private final boolean isMicMute;
    private final boolean isCameraMute;
    private final boolean isAecEnabled;
    private final boolean isAgcEnabled;
    private final int cameraId;
    private final int speakerLevel;
    private final int speakerVolume;
    private final int micLevel;
    private final AudioHelper.Type speakerType;
    private final AudioHelper.Type micType;

    /**
     * Arguments are stored as given, with no range or null checks, so a null speakerType or
     * micType is accepted and kept.
     */
    public DeviceSettingInformation(boolean isSpeakerMute, boolean isMicMute, boolean isCameraMute, boolean isAecEnabled, boolean isAgcEnabled, int cameraId, int speakerLevel, int speakerVolume, int micLevel, AudioHelper.Type speakerType, AudioHelper.Type micType) {
        this.isSpeakerMute = isSpeakerMute;
        this.isMicMute = isMicMute;
        this.isCameraMute = isCameraMute;
        this.isAecEnabled = isAecEnabled;
        this.isAgcEnabled = isAgcEnabled;
        this.cameraId = cameraId;
        this.speakerLevel = speakerLevel;
        this.speakerVolume = speakerVolume;
        this.micLevel = micLevel;
        this.speakerType = speakerType;
        this.micType = micType;
    }

    public boolean isSpeakerMute() {
        return isSpeakerMute;
    }

    public boolean isMicMute() {
        return isMicMute;
    }

    public boolean isCameraMute() {
        return isCameraMute;
    }

    public boolean isAecEnabled() {
        return isAecEnabled;
    }

    public boolean isAgcEnabled() {
        return isAgcEnabled;
    }

    public int getCameraId() { return cameraId; }

    public int getSpeakerLevel() {
        return speakerLevel;
    }

    public int getSpeakerVolume() {
        return speakerVolume;
    }

    public int getMicLevel() {
        return micLevel;
    }

    public AudioHelper.Type getSpeakerType() {
        return speakerType;
    }

    public AudioHelper.Type getMicType() {
        return micType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass instead of instanceof means an instance of a subclass never equals a
        // base-class instance, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        DeviceSettingInformation that = (DeviceSettingInformation) o;

        if (isSpeakerMute != that.isSpeakerMute) return false;
        if (isMicMute != that.isMicMute) return false;
        if (isCameraMute != that.isCameraMute) return false;
        if (isAecEnabled != that.isAecEnabled) return false;
        if (isAgcEnabled != that.isAgcEnabled) return false;
        if (cameraId != that.cameraId) return false;
        if (speakerLevel != that.speakerLevel) return false;
        if (speakerVolume != that.speakerVolume) return false;
        if (micLevel != that.micLevel) return false;
        // The two types are compared by reference with != and ==, so two null types count as
        // equal.
        if (speakerType != that.speakerType) return false;
        return micType == that.micType;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with the usual multiply-by-31 step, and booleans count as 1 or
        // 0; for example, isSpeakerMute true and isMicMute false gives 31 * 1 + 0 = 31 after the
        // second step. Overflow wraps silently, which is harmless for a hash.
        int result = (isSpeakerMute ? 1 : 0);
        result = 31 * result + (isMicMute ? 1 : 0);
        result = 31 * result + (isCameraMute ? 1 : 0);
        result = 31 * result + (isAecEnabled ? 1 : 0);
        result = 31 * result + (isAgcEnabled ? 1 : 0);
        result = 31 * result + cameraId;
        result = 31 * result + speakerLevel;
        result = 31 * result + speakerVolume;
        result = 31 * result + micLevel;
        // A null speakerType or micType contributes 0, matching equals, which accepts null types.
        result = 31 * result + (speakerType != null ? speakerType.hashCode() : 0);
        result = 31 * result + (micType != null ? micType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Produces text such as "DeviceSettingInformation{isSpeakerMute=false, ...,
        // micType=null}", with fields in declaration order; a null type is appended as the text
        // "null".
        final StringBuilder sb = new StringBuilder("DeviceSettingInformation{");
        sb.append("isSpeakerMute=").append(isSpeakerMute);
        sb.append(", isMicMute=").append(isMicMute);
        sb.append(", isCameraMute=").append(isCameraMute);
        sb.append(", isAecEnabled=").append(isAecEnabled);
        sb.append(", isAgcEnabled=").append(isAgcEnabled);
        sb.append(", cameraId=").append(cameraId);
        sb.append(", speakerLevel=").append(speakerLevel);
        sb.append(", speakerVolume=").append(speakerVolume);
        sb.append(", micLevel=").append(micLevel);
        sb.append(", speakerType=").append(speakerType);
        sb.append(", micType=").append(micType);
        sb.append('}');
        return sb.toString();
    }
}
