/*
 * Creates the conference-category statistics log that records an all-mute being received, together
 * with the participant count. For example, build(4) gives a body of
 * {"action":"receive_all_mic_mute","participants":4}.
 */
package jp.co.velralio.ucs.UcsClient.static_log_upload;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本クラスは全ミュートの通報する統計ログを作成します。
 * 
 */
public class AllMuteStaticLogBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(AllMuteStaticLogBuilder.class);

    /**
     * アクション名
     */
    private static final String ACTION_NAME = "receive_all_mic_mute";
    /**
     * Json列名 - パーティシパントの数
     */
    private static final String PARTICIPANTS_COUNT_COLUMN_NAME = "participants";

    /**
     * 全ミュートの設定ログを作成します。
     * 
     * @param participantsCount パーティシパントの数
     */
    public StaticLog build(int participantsCount) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(StaticLogConstant.ColumnName.ACTION, ACTION_NAME);
            // The count is stored as given, without a range check, so zero or negative values pass
            // through unchanged.
            jsonObject.put(PARTICIPANTS_COUNT_COLUMN_NAME, participantsCount);
        } catch (JSONException e) {
            LOGGER.error(String.format("json created error. %s", e.toString()));
            // Here the caller gets null instead of a StaticLog and has to handle that before
            // uploading.
            return null;
        }

        return new StaticLog(StaticLogConstant.CategoryName.CONFERENCE, jsonObject);
    }
}
