/*
 * State used around a cancel. Unlike the base class it stays itself on cancel or fail, and it asks
 * the listener to close the view only for manual reports. Its constructor does not render.
 */
package jp.co.velralio.ucs.UcsClient.logupload;

import android.content.Context;

import java.io.IOException;

import jp.co.velralio.ucs.UcsClient.ServiceBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelSend extends SendReportState {

    private static final Logger LOGGER = LoggerFactory.getLogger(CancelSend.class);

    CancelSend(Context context, SendReportProvider sendReportProvider,
               SendReportStateListener listener) {
        super(context, sendReportProvider, listener);
    }

    public SendReportState onLogReportSendCanceled() {
        LOGGER.info("Log reporting canceled.");
        // During automatic reporting no view was shown, so there is nothing to close.
        if (!mSendReportProvider.isAutoReporting()) {
            mListener.onRenderClose();
        }
        return this;
    }

    public SendReportState onLogReportSendFail() {
        LOGGER.info("Failed to send file.");
        if (!mSendReportProvider.isAutoReporting()) {
            mListener.onRenderClose();
        }
        return this;
    }

    public void cancelUpload() {
        // The service call runs on a new thread so the caller does not wait on it. An IOException
        // is logged as the upload having already finished, and a missing service is only logged,
        // so the caller gets no error either way.
        new Thread(new Runnable() {
            public void run() {
                if (ServiceBinder.getService() != null) {
                    try {
                        ServiceBinder.getService().cancelUploadingLogFile();
                    } catch (IOException e) {
                        LOGGER.error("cancelUploadingLogFile() called after the uploading has been finished");
                    }
                } else {
                    LOGGER.error("getService() return null.");
                }
            }
        }).start();
    }
}
