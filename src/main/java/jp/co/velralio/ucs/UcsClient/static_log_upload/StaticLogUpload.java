/*
 * Sends one statistics log entry on a separate thread so the caller is not blocked. Failures are
 * only logged and never reported back to the caller.
 */
package jp.co.velralio.ucs.UcsClient.static_log_upload;

import com.velralio.vc.Session;
import com.velralio.vc.StaticAnalysisGenericClient;
import com.velralio.vc.StaticAnalysisGenericClientException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本クラスは統計ログの送信を行います。
 * 
 */
public class StaticLogUpload {
    private static final Logger LOGGER = LoggerFactory.getLogger(StaticLogUpload.class);

    /**
     * 引数の内容で統計ログを送信します。
     * 
     * @param staticLog なにを送信するか
     * @param session セッション
     */
    public void upload(final Session session, final StaticLog staticLog) {
        LOGGER.info("Static log upload start.");
        // A null session stops here, before any thread is started.
        if (session == null) {
            LOGGER.error("Static log upload error. Should be session is not null.");
            return;
        }
        // Each call starts its own thread, so separate uploads run concurrently with no guaranteed
        // order, and upload returns before sending finishes.
        new Thread() {
            @Override
            public void run() {
                LOGGER.info(String.format("Static log upload(category=%s, body=%s)",
                        staticLog.category(), staticLog.body()));
                // A new client is created for every upload from the captured session.
                StaticAnalysisGenericClient client = new StaticAnalysisGenericClient(session);
                try {
                    client.postStaticData(staticLog.category(), staticLog.body());
                } catch (StaticAnalysisGenericClientException e) {
                    // The error is logged and the upload is dropped; there is no retry.
                    LOGGER.error(String.format("Static log upload Error: %s", e.toString()));
                    return;
                }
                LOGGER.info("Static log upload end.");
            }
        }.start();
    }

}
