/*
 * Result state after an upload: it renders as soon as it is built and passes the message to the
 * listener, except during automatic reporting, when nothing is shown.
 */
package jp.co.velralio.ucs.UcsClient.logupload;

import android.content.Context;

public class AfterSend extends SendReportState {

    private final String mSendMessage;

    AfterSend(Context context, SendReportProvider sendReportProvider,
              SendReportStateListener listener, String message) {
        super(context, sendReportProvider, listener);
        mSendMessage = message;
        render();
    }

    public void render() {

        if (mSendReportProvider.isAutoReporting()) {
            return;
        }
        mListener.onRenderToAfterSend(mSendMessage);
    }
}
