/*
 * Creates the conference-category statistics log for a mic mute change outside all-mute. The
 * action is always change_settings, and only the mic value follows the mute state.
 */
package jp.co.velralio.ucs.UcsClient.static_log_upload;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本クラスは会議中のミュート設定変更を通報する統計ログを作成します。
 * 
 */
public class ChangeMicMuteStaticLogBuilder {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(ChangeMicMuteStaticLogBuilder.class);

    /**
     * アクション名
     */
    private static final String ACTION_NAME = "change_settings";
    /**
     * Json列名 - マイクコントロール
     */
    private static final String MIC_CONTROL_COLUMN_NAME = "av_control.mic";

    /**
     * 会議中のミュート変更ログを作成します。
     * 
     * @param isMicMuted マイクのミュート状態
     */
    public StaticLog build(boolean isMicMuted) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(StaticLogConstant.ColumnName.ACTION, ACTION_NAME);
            // true maps to disabled and false to enabled. For example, build(true) gives
            // {"action":"change_settings","av_control.mic":"disabled"}.
            if (isMicMuted) {
                jsonObject.put(MIC_CONTROL_COLUMN_NAME, StaticLogConstant.Value.DISABLED);
            } else {
                jsonObject.put(MIC_CONTROL_COLUMN_NAME, StaticLogConstant.Value.ENABLED);
            }
        } catch (JSONException e) {
            LOGGER.error(String.format("json created error. %s", e.toString()));
            // Here the caller receives null instead of a log.
            return null;
        }

        return new StaticLog(StaticLogConstant.CategoryName.CONFERENCE, jsonObject);
    }
}
