package com.velralio.vc;

import com.velralio.auth.AuthClientException;
import com.velralio.auth.DiscoveryClientException;
import com.velralio.logupload.AnalysisLogUploadClientException;
import com.velralio.util.Validator;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * QuestionnaireClient class for RICT Auth API
 */
public class QuestionnaireClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(QuestionnaireClient.class);

    /**
     * Used by the two-argument overload.
     */
    private static final int DEFAULT_RETRY = 1;
    private static final int RETRY_MAX = 2;

    private final Session session;

    /**
     * @param session {@link Session} instance that is gotten by call starSession successfully before posting answers to questionnaire.
     */
    public QuestionnaireClient(final Session session) {
        this.session = session;
    }

    /**
     * Post the user's answers to questionnaire.
     *
     * @param parameterList list of {@link QuestionnaireParameter}
     * @param answerList list of {@link QuestionnaireAnswer}
     * @throws QuestionnaireClientException Error in connecting to server
     */
    public void postQuestionnaireAnswers(final List<QuestionnaireParameter> parameterList, final List<QuestionnaireAnswer> answerList)
            throws QuestionnaireClientException {
        postQuestionnaireAnswers(parameterList, answerList, DEFAULT_RETRY);
    }

    /**
     * Post the user's answers to questionnaire.
     *
     * @param parameterList list of {@link QuestionnaireParameter}
     * @param answerList list of {@link QuestionnaireAnswer}
     * @param retry Number of retries for http request
     * @throws QuestionnaireClientException Error in connecting to server
     */
    public void postQuestionnaireAnswers(final List<QuestionnaireParameter> parameterList, final List<QuestionnaireAnswer> answerList, int retry)
            throws QuestionnaireClientException {
        LOGGER.debug(String.format("postQuestionnaireAnswers(retry=%d)", retry));
        Validator.validateNullArgument("answerList", answerList);
        Validator.validateArgumentRange("retry", retry, 0);

        // Values above RETRY_MAX are clamped rather than rejected, so retry=5 is sent as 2.
        if (retry > RETRY_MAX) {
            retry = RETRY_MAX;
        }
        // The login check runs after the argument checks, so bad arguments are reported before a
        // missing login.
        if (session.getState() != State.Online) {
            throw new IllegalStateException("You must logged in before request.");
        }

        JSONObject params = new JSONObject();
        try {
            // A null parameterList is allowed and adds no fields. Parameters become top-level
            // fields, and for a duplicate key the later entry wins.
            if (parameterList != null) {
                for (QuestionnaireParameter parameter : parameterList) {
                    params.put(parameter.getKey(), parameter.getValue());
                }
            }
            JSONObject answers = new JSONObject();
            // For a duplicate answer id the later answer wins. An empty list still sends an empty
            // "answer" object.
            for (QuestionnaireAnswer answer : answerList) {
                answers.put(answer.getId(), answer.getAnswer());
            }
            // Put last, so a parameter also keyed "answer" is replaced by the answers.
            params.put("answer", answers);
        } catch (JSONException e) {
            throw new QuestionnaireClientException(QuestionnaireError.INTERNAL_ERROR, e);
        }

        try {
            session.getAnalysisLogUploadClient().postQuestionnaireAnswers(
                    session.getClientId(), session.getCid(), params, retry
            );
        } catch (AnalysisLogUploadClientException e) {
            // Library error names are translated by the matching getEnum overload, each with its
            // own fallback for unmatched names.
            throw new QuestionnaireClientException(QuestionnaireError.getEnum(e.getError()), e);
        } catch (AuthClientException e) {
            throw new QuestionnaireClientException(QuestionnaireError.getEnum(e.getError()), e);
        } catch (DiscoveryClientException e) {
            throw new QuestionnaireClientException(QuestionnaireError.getEnum(e.getError()), e);
        } catch(IOException e) {
            // Any other I/O failure in the upload is reported as NETWORK_ERROR.
            throw new QuestionnaireClientException(QuestionnaireError.NETWORK_ERROR, e);
        }
    }
}
