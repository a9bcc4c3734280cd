/*
 * Decides whether a received message is a state reply and reads the recording and mute-all flags
 * from its JSON body. The body is fetched once in the constructor, and each method reads that same
 * object. The flag readers work on any body whatever its name, so a caller that needs the name
 * confirmed calls isQueryStateResultMessage first.
 */
package jp.co.velralio.ucs.UcsClient.state_query;

import com.velralio.vc.Message;

import org.json.JSONObject;

/**
 * 本クラスは状態通報応答メッセージをパースします。
 * 
 */
public class ReceiveStateQueryReplyMessageParser {
    /**
     * 状態通報応答メッセージ名
     */
    private static final String PARSE_TARGET_MESSAGE_NAME = "response_state";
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

    public ReceiveStateQueryReplyMessageParser(String from,
            Message message) {
        this.from = from;
        this.message = message;
        this.messageBody = message.getBody();
    }

    /**
     * 状態通報応答メッセージかを返します。
     * 
     * @return 状態通報応答メッセージの場合はTRUE 違う場合はFALSE
     */
    public boolean isQueryStateResultMessage() {
        // A body with no name key gives an empty string here and so returns false.
        return messageBody.optString(MESSAGE_BODY_COLUMN_NAME).equals(PARSE_TARGET_MESSAGE_NAME);
    }

    /**
     * 録画を実施しているかを保持するメッセージかを返します。
     * 
     * @return 持つメッセージの場合はTRUE 無い場合はFALSE
     */
    public boolean isRecordingExecuted() {
        // A reply built with the recording key omitted reads as false here, the same as an
        // explicit false.
        return messageBody.optBoolean(RECORDING_COLUMN_NAME);
    }

    /**
     * 全ミュートの会議かどうかを保持するメッセージかを返します。
     * 
     * @return 保持するメッセージの場合はTRUE 保持しない場合はFALSE
     */
    public boolean isAllMuteConference() {
        return messageBody.optBoolean(ALL_MUTE_COLUMN_NAME);
    }
}
