package com.velralio.vc;

import com.velralio.util.Validator;

/**
 * One SDK configuration entry, applied through {@link Session#configure(java.util.List)}.<br>
 * Known keys are "AnalysisClient" (value "enable" or "disable") and "CameraController"
 * (value "4KEnable"); Session ignores any other key.
 */
public final class ConfigureEntity {
    /**
     * Immutable pair. Session.configure calls equals on both, so neither may be null.
     */
    private final String key;
    private final String value;

    /**
     * Creates a configuration entry.<br>
     *
     * @param key configuration key.
     * @param value configuration value.
     */
    public ConfigureEntity(String key, String value) {
        Validator.validateNullArgument("key", key);
        Validator.validateNullArgument("value", value);

        this.key = key;
        this.value = value;
    }

    /**
     * Returns the configuration key.<br>
     *
     * @return configuration key.
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the configuration value.<br>
     *
     * @return configuration value.
     */
    public String getValue() {
        return value;
    }
}
