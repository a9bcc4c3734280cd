/*
 * Reads whether the user allows statistics upload, asking PreferenceManager on each call.
 */
package jp.co.velralio.ucs.UcsClient.static_log_upload;

import jp.co.velralio.ucs.UcsClient.PreferenceManager;

/**
 * 本クラスはPreferenceでユーザが設定した詳細設定の状態を取得可能にします。
 * 
 */
public class StaticLogSetting {
    /**
     * ユーザが設定した統計ログ収集許可/不許可の設定を取得要求可能にします。
     * 
     * @return 統計ログ送信許可の場合 true
     */
    public boolean isAllowUpload() {
        return PreferenceManager.getCurrentAnalysisUploadFlag();
    }
}
