/*
 * Tracks the log-upload state while a file is being sent. Progress updates are stored and passed
 * to the listener only for manual sends. Success or failure moves to BeforeSend when auto
 * reporting, or to AfterSend with a finished or error message otherwise. The back button moves to
 * CancelSend. cancelUpload asks the bound service to stop the upload on a separate thread.
 */
package jp.co.velralio.ucs.UcsClient.logupload;

import android.content.Context;

import java.io.IOException;

import jp.co.velralio.ucs.UcsClient.R;
import jp.co.velralio.ucs.UcsClient.ServiceBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sending extends SendReportState {
    private static final Logger LOGGER = LoggerFactory.getLogger(Sending.class);
    /**
     * Last progress value received; it starts at 0, so a render before any progress update shows
     * 0.
     */
    private int mProgressRate = 0;

    Sending(Context context, SendReportProvider sendReportProvider,
                   SendReportStateListener listener) {
        super(context, sendReportProvider, listener);
        // Rendering in the constructor updates the UI as soon as the state machine switches to
        // this state.
        render();
        LOGGER.info("Start sending file.");
    }

    @Override
    public BeforeSend uploadLogFile(String fileName) {
        // A new upload request while sending resets to BeforeSend. The file name is not used here.
        return new BeforeSend(mContext, mSendReportProvider, mListener);
    }

    @Override
    public Sending onLogReportSending(int progressRate) {
        mProgressRate = progressRate;
        // An auto report runs without progress UI, so progress is stored but not passed to the
        // listener.
        if (!mSendReportProvider.isAutoReporting()) {
            mListener.onProgress(mProgressRate);
        }
        return this;
    }

    @Override
    public SendReportState onLogReportSendSuccess() {
        LOGGER.info("Successfully sent file.");
        // Auto reports go straight back to BeforeSend with no result message; manual sends show
        // AfterSend with the finished text.
        if (mSendReportProvider.isAutoReporting()) {
            return new BeforeSend(mContext, mSendReportProvider, mListener);
        } else {
            return new AfterSend(mContext, mSendReportProvider, mListener,
                    mContext.getString(R.string.settings_dialog_finished));
        }
    }

    @Override
    public SendReportState onLogReportSendCanceled() {
        LOGGER.info("Log reporting canceled.");
        // Only adds a log line; the next state is chosen by the base class.
        return super.onLogReportSendCanceled();
    }


    @Override
    public SendReportState onLogReportSendFail() {
        LOGGER.info("Failed to send file.");
        if (mSendReportProvider.isAutoReporting()) {
            return new BeforeSend(mContext, mSendReportProvider, mListener);
        } else {
            return new AfterSend(mContext, mSendReportProvider, mListener,
                    mContext.getString(R.string.settings_error_report));
        }
    }

    @Override
    public CancelSend onClickBackButton() {
        return new CancelSend(mContext, mSendReportProvider, mListener);
    }

    @Override
    public void render() {
        // During auto reporting the before-send view stays on screen, so a background upload does
        // not show the sending screen.
        if (mSendReportProvider.isAutoReporting()) {
            mListener.onRenderToBeforeSend();
        } else {
            mListener.onRenderToSending(mProgressRate);
        }
    }

    @Override
    public void cancelUpload() {
        // The service call runs on a new thread, so cancelUpload returns without waiting for the
        // cancellation.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ServiceBinder.getService() != null) {
                    try {
                        ServiceBinder.getService().cancelUploadingLogFile();
                    } catch (IOException e) {
                        // An IOException here is taken to mean the upload already finished, so it
                        // is only logged.
                        LOGGER.error("cancelUploadingLogFile() called after the uploading has been finished");
                    }
                } else {
                    LOGGER.error("getService() return null.");
                }
            }
        }).start();
    }
}
