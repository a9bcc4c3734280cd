/*
 * Decides whether a received message is a state query and reads the recording and mute-all flags
 * from its JSON body. The constructor fetches the body once, and each method reads that same
 * object. The flag readers do not check the message name, so a caller that needs the name
 * confirmed calls isStateQueryMessage first.
 */
package jp.co.velralio.ucs.UcsClient.state_query;

import com.velralio.vc.Message;

import org.json.JSONObject;

/**
 * 本クラスは状態通報要求メッセージをパースします。
 * 
 */
public class ReceiveStateQueryMessageParser {
    /**
     * 状態通報要求メッセージ名
     */
    private static final String PARSE_TARGET_MESSAGE_NAME = "query_state";
    /**
     * Json列名 - メッセージボディ
     */
    private static final String MESSAGE_BODY_COLUMN_NAME = "name";
    /**
     * Json列名 - 録画
     */
    private static final String RECORDING_COLUMN_NAME = "recording";
    /**
     * Json列名 - 全ミュート
     */
    private static final String ALL_MUTE_COLUMN_NAME = "mute_all";

    private final String from;
    private final Message message;
    private final JSONObject messageBody;

    public ReceiveStateQueryMessageParser(String from,
            Message message) {
        this.from = from;
        this.message = message;
        // The message must supply a non-null body, because every method below dereferences this
        // field.
        this.messageBody = message.getBody();
    }

    /**
     * 状態通報要求メッセージかを返します。
     * 
     * @return 状態通報要求メッセージの場合はTRUE 違う場合はFALSE
     */
    public boolean isStateQueryMessage() {
        // optString yields an empty string when the name key is missing, so such a body compares
        // unequal and the result is false.
        return messageBody.optString(MESSAGE_BODY_COLUMN_NAME).equals(PARSE_TARGET_MESSAGE_NAME);
    }

    /**
     * 録画を実施しているかを保持するメッセージかを返します。
     * 
     * @return 持つメッセージの場合はTRUE 無い場合はFALSE
     */
    public boolean isRecordingRequest() {
        // optBoolean yields false when the key is absent, so a body without recording reads as
        // false rather than failing.
        return messageBody.optBoolean(RECORDING_COLUMN_NAME);
    }

    /**
     * 全ミュートかどうかを保持するメッセージかを返します。
     * 
     * @return 保持するメッセージの場合はTRUE 保持しない場合はFALSE
     */
    public boolean isAllMuteRequest() {
        return messageBody.optBoolean(ALL_MUTE_COLUMN_NAME);
    }
}
