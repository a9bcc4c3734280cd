/*
 * Adapts the upload session's callbacks to SendReportProvider: each event is logged and forwarded,
 * and the byte deltas are added up into a percentage. mProgress adds up over the handler's whole
 * life, so one handler is meant for one upload.
 */
package jp.co.velralio.ucs.UcsClient.logupload;

import com.velralio.vc.Session;
import com.velralio.vc.SessionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUploadEventHandler implements Session.UploadLogFileCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogUploadEventHandler.class);
    private final SendReportProvider mSendReportProvider;
    private long mProgress = 0;

    LogUploadEventHandler(SendReportProvider sendReportProvider) {
        mSendReportProvider = sendReportProvider;
    }

    @Override
    public void onProgress(long delta, long total) {
        mProgress += delta;
        LOGGER.info(String.format("onProgress called. delta:%d progress:%d total:%d", delta, mProgress, total));
        // Multiplying before dividing keeps the precision: deltas of 512 and 512 of a total of
        // 2048 give 1024 * 100 / 2048 = 50.
        mSendReportProvider.onLogReportSending((int) (mProgress * 100 / total));
    }

    @Override
    public void onFinished() {
        LOGGER.info("onFinished called.");
        mSendReportProvider.onLogReportSendSuccess();
    }

    @Override
    public void onCanceled() {
        LOGGER.info("onCanceled called.");
        mSendReportProvider.onLogReportSendCanceled();
    }

    @Override
    public void onError(SessionException ex) {
        LOGGER.info("onError called.");
        mSendReportProvider.onLogReportSendFail(ex);

    }
}
