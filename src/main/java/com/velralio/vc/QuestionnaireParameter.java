package com.velralio.vc;

import com.velralio.util.Validator;

/**
 * A top-level field of the questionnaire request.<br>
 * {@link QuestionnaireClient} puts each parameter into the posted JSON body as
 * "key": "value", next to the "answer" object.
 */
public final class QuestionnaireParameter {
    /**
     * Immutable pair. The key is used as a JSON name, so it may not be null.
     */
    private final String key;
    private final String value;

    /**
     * Creates a questionnaire parameter.<br>
     *
     * @param key field name in the request body.
     * @param value field value.
     */
    public QuestionnaireParameter(String key, String value) {
        Validator.validateNullArgument("key", key);

        this.key = key;
        this.value = value;
    }

    /**
     * Returns the field name.<br>
     *
     * @return field name in the request body.
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the field value.<br>
     *
     * @return field value.
     */
    public String getValue() {
        return value;
    }
}
