package jp.co.velralio.ucs.UcsClient.state_query;

/**
 * 
 * 本インターフェースは、受信した状態通報応答メッセージを
 * アプリケーションに通知する際に使用されます。
 * 
 */
public interface StateQueryListener {
    /**
     * 状態通報応答メッセージの受信を通知します。
     * 
     * @param from
     * @param isRecordingExecuted
     * @param isAllMuteConference
     */
    public void onStateQueryReplyReceived(String from, boolean isRecordingExecuted, boolean isAllMuteConference);
}
