/*
 * Reads the JSON body of a received Message and answers whether it is a resend request and which
 * flags it carries. The body is taken once in the constructor, and each query reads one key from
 * it with a lenient lookup.
 */
package jp.co.velralio.ucs.UcsClient.resend_request;

import com.velralio.vc.Message;

import org.json.JSONObject;

public class ReceiveResendRequestMessageParser {

    private static final String PARSE_TARGET_MESSAGE_NAME = "request_resending";
    private static final String MESSAGE_BODY_COLUMN_NAME = "name";
    private static final String RECORDING_COLUMN_NAME = "recording";
    private static final String ALL_MUTE_COLUMN_NAME = "mute_all";

    private final JSONObject messageBody;
    private final String from;
    private final Message message;

    public ReceiveResendRequestMessageParser(String from, Message message) {
        this.from = from;
        this.message = message;
        messageBody = message.getBody();
    }

    public boolean isResendRequest() {
        // optString returns "" for a missing "name", so a body without it yields false instead of
        // throwing.
        return messageBody.optString(MESSAGE_BODY_COLUMN_NAME).equals(PARSE_TARGET_MESSAGE_NAME);
    }

    public boolean isRecordingResendRequest() {
        // optBoolean gives false when the key is absent, so a message that omits "recording" or
        // "mute_all" counts as not asking for it.
        return messageBody.optBoolean(RECORDING_COLUMN_NAME);
    }

    public boolean isAllMuteResendRequest() {
        return messageBody.optBoolean(ALL_MUTE_COLUMN_NAME);
    }
}
