/*
 * Base state: by default each event is logged as illegal and the same state is returned. The
 * exceptions are cancel and back, which return a fresh BeforeSend, and uploadLogFile, which starts
 * the upload and returns Sending. Subclasses override the events that are valid for them.
 */
package jp.co.velralio.ucs.UcsClient.logupload;

import android.content.Context;

import java.io.IOException;

import jp.co.velralio.ucs.UcsClient.ServiceBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendReportState implements ISendReportState {

    private static final Logger LOGGER = LoggerFactory.getLogger(SendReportState.class);
    final Context mContext;
    final SendReportProvider mSendReportProvider;
    final SendReportStateListener mListener;

    SendReportState(Context context, SendReportProvider sendReportProvider,
                    SendReportStateListener listener) {
        mContext = context;
        mSendReportProvider = sendReportProvider;
        mListener = listener;
    }

    public SendReportState uploadLogFile(String fileName) {

        // A null name keeps the current state, so the provider sees no Sending state and treats
        // the upload as not started.
        if (fileName == null) {
            LOGGER.error("Set target logfile before sending.");
            return this;
        }

        LOGGER.info("Start sending log report. " + fileName);
        if (ServiceBinder.getService() != null) {
            try {
                // A new handler for each upload makes its summed progress start at zero.
                ServiceBinder.getService().uploadLogFile(fileName,
                        new LogUploadEventHandler(mSendReportProvider));
            } catch (IOException | IllegalStateException e) {
                LOGGER.error(e.toString());
                return this;
            }
        } else {
            LOGGER.error("getService() return null.");
            return this;
        }
        return new Sending(mContext, mSendReportProvider, mListener);
    }

    public SendReportState onLogReportSending(int progress) {

        LOGGER.error("onLogReportSending called from an illegal state");
        return this;
    }

    public SendReportState onLogReportSendSuccess() {

        LOGGER.error("onLogReportSendSuccess called from an illegal state");
        return this;
    }

    public SendReportState onLogReportSendFail() {

        LOGGER.error("onLogReportSendFailed called from an illegal state");
        return this;
    }

    public SendReportState onLogReportSendCanceled() {
        LOGGER.info("Log report sending is canceled.");
        // Because the BeforeSend constructor renders, returning it also shows the pre-send view
        // again.
        return new BeforeSend(mContext, mSendReportProvider, mListener);
    }

    public void cancelUpload() {
        LOGGER.error("cancelUpload called from an illegal state");
    }

    public SendReportState onClickBackButton() {
        LOGGER.info("Back button clicked.");
        return new BeforeSend(mContext, mSendReportProvider, mListener);
    }

    /**
     * Does nothing by default; subclasses that show a view override it.
     */
    public void render() {
    }
}
