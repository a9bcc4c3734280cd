package jp.co.velralio.ucs.UcsClient.logupload;

/**
 * Each event method returns the state that comes next, and callers must replace their current
 * state with the returned object.
 */
public interface ISendReportState {

    SendReportState uploadLogFile(String fileName);

    SendReportState onLogReportSending(int progress);

    SendReportState onLogReportSendSuccess();

    SendReportState onLogReportSendFail();

    SendReportState onLogReportSendCanceled();

    void cancelUpload();

    SendReportState onClickBackButton();

    void render();
}
