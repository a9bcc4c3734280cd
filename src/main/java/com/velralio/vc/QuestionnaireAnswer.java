package com.velralio.vc;

import com.velralio.util.Validator;

/**
 * The user's answer to one questionnaire question.<br>
 * {@link QuestionnaireClient} posts all answers in the "answer" object of the request body as
 * "id": "answer".
 */
public final class QuestionnaireAnswer {
    /**
     * Immutable pair. The id is used as a JSON name, so it may not be null.
     */
    private final String id;
    private final String answer;

    /**
     * Creates an answer.<br>
     *
     * @param id question id.
     * @param answer the user's answer.
     */
    public QuestionnaireAnswer(String id, String answer) {
        Validator.validateNullArgument("id", id);

        this.id = id;
        this.answer = answer;
    }

    /**
     * Returns the question id.<br>
     *
     * @return question id.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the answer.<br>
     *
     * @return the user's answer.
     */
    public String getAnswer() {
        return answer;
    }
}
