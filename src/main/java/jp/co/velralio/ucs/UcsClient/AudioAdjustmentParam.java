/*
 * Immutable bundle of audio settings for one device: a device name, speaker and microphone levels
 * with a separate microphone level for headset use, echo-cancellation and auto-gain flags, and an
 * audio mode number. Values are stored exactly as given, with no range checks. equals, hashCode
 * and toString cover all seven fields, so instances behave by value as map keys or set members.
 */
package jp.co.velralio.ucs.UcsClient;

public class AudioAdjustmentParam {
    private final String deviceName;
    private final int speakerLevel;
    private final int microphoneLevel;
    private final int microphoneLevelForHeadset;
    private final boolean enableEchoCancellation;
    private final boolean enableAutoGainControl;
    private final int audioMode;

    /**
     * Nothing is validated here. equals and hashCode call methods on deviceName directly, so an
     * instance used with them needs a non-null name.
     */
    public AudioAdjustmentParam(String deviceName, int speakerLevel, int microphoneLevel, int microphoneLevelForHeadset, boolean enableEchoCancellation, boolean enableAutoGainControl, int audioMode) {
        this.deviceName = deviceName;
        this.speakerLevel = speakerLevel;
        this.microphoneLevel = microphoneLevel;
        this.microphoneLevelForHeadset = microphoneLevelForHeadset;
        this.enableEchoCancellation = enableEchoCancellation;
        this.enableAutoGainControl = enableAutoGainControl;
        this.audioMode = audioMode;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getSpeakerLevel() {
        return speakerLevel;
    }

    public int getMicrophoneLevel() {
        return microphoneLevel;
    }

    public int getMicrophoneLevelForHeadset() {
        return microphoneLevelForHeadset;
    }

    public boolean getEnableEchoCancellation() {
        return enableEchoCancellation;
    }

    public boolean getEnableAutoGainControl() {
        return enableAutoGainControl;
    }

    public int getAudioMode() {
        return audioMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AudioAdjustmentParam that = (AudioAdjustmentParam) o;

        // Primitive fields are compared first, so the string comparison runs only after all six
        // numbers and flags already match.
        if (speakerLevel != that.speakerLevel) return false;
        if (microphoneLevel != that.microphoneLevel) return false;
        if (microphoneLevelForHeadset != that.microphoneLevelForHeadset) return false;
        if (enableEchoCancellation != that.enableEchoCancellation) return false;
        if (enableAutoGainControl != that.enableAutoGainControl) return false;
        if (audioMode != that.audioMode) return false;
        return deviceName.equals(that.deviceName);
    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 fold: it starts from the name's hash, then for each field
        // in turn multiplies by 31 and adds the field, counting booleans as 1 or 0 and letting int
        // overflow wrap. Example: a name whose hash is 0, all levels 0, both flags true and mode 0
        // gives 0, 0, 0, then 1, then 32, then 992.
        int result = deviceName.hashCode();
        result = 31 * result + speakerLevel;
        result = 31 * result + microphoneLevel;
        result = 31 * result + microphoneLevelForHeadset;
        result = 31 * result + (enableEchoCancellation ? 1 : 0);
        result = 31 * result + (enableAutoGainControl ? 1 : 0);
        result = 31 * result + audioMode;
        return result;
    }

    @Override
    public String toString() {
        return "AudioAdjustmentParam{" +
                "deviceName='" + deviceName + '\'' +
                ", speakerLevel=" + speakerLevel +
                ", microphoneLevel=" + microphoneLevel +
                ", microphoneLevelForHeadset=" + microphoneLevelForHeadset +
                ", enableEchoCancellation=" + enableEchoCancellation +
                ", enableAutoGainControl=" + enableAutoGainControl +
                ", audioMode=" + audioMode +
                '}';
    }
}
