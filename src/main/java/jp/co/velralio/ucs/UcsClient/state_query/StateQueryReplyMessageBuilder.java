/*
 * Builds the outgoing state reply as a Message on the event protocol carrying the sender's cid.
 * Two flags choose whether the recording and mute_all keys appear at all. The body is rebuilt on
 * every getBody call from the captured arguments, and no state is shared between calls.
 */
package jp.co.velralio.ucs.UcsClient.state_query;

import com.velralio.vc.Message;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本クラスは状態通報応答メッセージを作成します。
 * 
 */
public class StateQueryReplyMessageBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(StateQueryReplyMessageBuilder.class);
    /**
     * メッセージプロトコル
     */
    private static final String PROTOCOL = "event";
    /**
     * メッセージ名
     */
    private static final String MESSAGE_NAME = "response_state";
    /**
     * Json列名 - メッセージボディ
     */
    private static final String NAME_COLUMN_NAME = "name";
    /**
     * Json列名 - CID
     */
    private static final String CID_COLUMN_NAME = "cid";
    /**
     * Json列名 - 録画
     */
    private static final String RECORDING_COLUMN_NAME = "recording";
    /**
     * Json列名 - 全ミュート
     */
    private static final String MUTE_ALL_COLUMN_NAME = "mute_all";
    /**
     * 録画情報
     */
    private static final boolean IS_RECORDING_EXECUTED = false;

    /**
     * 状態通報応答メッセージを作成します。
     * 
     * @param ownCid
     * @return 状態通報応答メッセージ
     */
    public Message build(final String ownCid, final boolean isAllMuteRequestSend,
            final boolean isAllMuteRequestOmit, final boolean isRecordingColumnOmit) {
        return new Message() {

            @Override
            public String getProtocol() {
                return PROTOCOL;
            }

            @Override
            public JSONObject getBody() {
                JSONObject body = new JSONObject();
                try {
                    body.put(NAME_COLUMN_NAME, MESSAGE_NAME);
                    body.put(CID_COLUMN_NAME, ownCid);
                    // When the key is written, recording is always false. When
                    // isRecordingColumnOmit is true the key is absent, which a receiver using
                    // optBoolean also reads as false.
                    if (!isRecordingColumnOmit) {
                        body.put(RECORDING_COLUMN_NAME, IS_RECORDING_EXECUTED);
                    }
                    // mute_all carries isAllMuteRequestSend only when it is not omitted. For
                    // example, build("abc", true, false, true) gives
                    // {"name":"response_state","cid":"abc","mute_all":true}.
                    if (!isAllMuteRequestOmit) {
                        body.put(MUTE_ALL_COLUMN_NAME, isAllMuteRequestSend);
                    }
                } catch (JSONException e) {
                    // A JSON failure turns the whole body into null rather than a partial reply.
                    LOGGER.error(e.toString());
                    return null;
                }
                return body;
            }
        };
    }
}
