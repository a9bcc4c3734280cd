/*
 * Builds the outgoing state query as a Message on the event protocol whose body names the query,
 * carries the sender's cid, and asks for both recording and mute-all state. The body is not
 * stored; it is rebuilt from the captured cid on every getBody call.
 */
package jp.co.velralio.ucs.UcsClient.state_query;

import com.velralio.vc.Message;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本クラスは状態通報要求メッセージを作成します。
 * 
 */
public class StateQueryMessageBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(StateQueryMessageBuilder.class);
    /**
     * メッセージプロトコル
     */
    private static final String PROTOCOL = "event";
    /**
     * メッセージ名
     */
    private static final String MESSAGE_NAME = "query_state";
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
    private static final boolean IS_RECORDING_REQUEST = true;
    /**
     * 全ミュート情報
     */
    private static final boolean IS_ALL_MUTE_REQUEST = true;

    /**
     * 状態通報要求メッセージを作成します。
     * 
     * @param ownCid
     * @return 状態通報要求メッセージ
     */
    public Message build(final String ownCid) {
        // The anonymous Message keeps ownCid, so each getBody call returns a new object with the
        // same content. For example, build("abc").getBody() gives
        // {"name":"query_state","cid":"abc","recording":true,"mute_all":true}.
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
                    // JSONObject.put with a null value removes the key, so a null ownCid leaves
                    // cid out of the body.
                    body.put(CID_COLUMN_NAME, ownCid);
                    body.put(RECORDING_COLUMN_NAME, IS_RECORDING_REQUEST);
                    body.put(MUTE_ALL_COLUMN_NAME, IS_ALL_MUTE_REQUEST);
                } catch (JSONException e) {
                    // Here getBody returns null instead of a partial body, so callers of getBody
                    // must allow for null.
                    LOGGER.error(e.toString());
                    return null;
                }
                return body;
            }
        };
    }
}
