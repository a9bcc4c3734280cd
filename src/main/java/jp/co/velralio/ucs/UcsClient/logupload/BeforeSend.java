package jp.co.velralio.ucs.UcsClient.logupload;

import android.content.Context;

/**
 * Initial state: building it tells the listener to show the pre-send view at once, during
 * automatic reporting too.
 */
public class BeforeSend extends SendReportState {

    BeforeSend(Context context, SendReportProvider sendReportProvider,
               SendReportStateListener listener) {
        super(context, sendReportProvider, listener);
        render();
    }

    public void render() {
        mListener.onRenderToBeforeSend();
    }
}
