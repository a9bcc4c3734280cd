/*
 * Creates the conference-category statistics log for a mic change made while all-mute is active.
 * The mute state picks both the action name and the mic value, so the two always agree.
 */
package jp.co.velralio.ucs.UcsClient.static_log_upload;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本クラスは全ミュート会議中のミュート設定変更を通報する統計ログを作成します。
 * 
 */
public class ChangeMicMuteDuringAllMuteStaticLogBuilder {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(ChangeMicMuteDuringAllMuteStaticLogBuilder.class);

    /**
     * Json列名 - マイクコントロール
     */
    private static final String MIC_CONTROL_COLUMN_NAME = "av_control.mic";
    /**
     * マイク無効時
     */
    private static final String MIC_DISABLE_ACTION_NAME = "remute_all_mic_mute";
    /**
     * マイク有効時
     */
    private static final String MIC_ENABLE_ACTION_NAME = "unmute_all_mic_mute";

    /**
     * 全ミュート中のミュート変更ログを作成します。
     * 
     * @param isMicMuted マイクのミュート状態
     */
    public StaticLog build(boolean isMicMuted) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Muted gives action remute_all_mic_mute with mic disabled. Unmuted gives
            // unmute_all_mic_mute with mic enabled.
            if (isMicMuted) {
                jsonObject.put(StaticLogConstant.ColumnName.ACTION, MIC_DISABLE_ACTION_NAME);
                // The column name contains a dot, but JSONObject.put stores it as one flat key,
                // not as a nested av_control object.
                jsonObject.put(MIC_CONTROL_COLUMN_NAME, StaticLogConstant.Value.DISABLED);
            } else {
                jsonObject.put(StaticLogConstant.ColumnName.ACTION, MIC_ENABLE_ACTION_NAME);
                jsonObject.put(MIC_CONTROL_COLUMN_NAME, StaticLogConstant.Value.ENABLED);
            }
        } catch (JSONException e) {
            LOGGER.error(String.format("json created error. %s", e.toString()));
            // A JSON error yields null rather than a StaticLog.
            return null;
        }
        return new StaticLog(StaticLogConstant.CategoryName.CONFERENCE, jsonObject);
    }
}
