package jp.co.velralio.ucs.UcsClient.logupload;

/**
 * Callbacks a state uses to ask the view to change screens or show upload progress.
 */
public interface SendReportStateListener {

    void onRenderToAfterSend(String message);

    void onRenderToBeforeSend();

    void onRenderClose();

    void onProgress(int progress);

    void onRenderToSending(int progress);
}
