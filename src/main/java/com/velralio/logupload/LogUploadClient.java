/*
 * Sends a log file through the LogUploader instance returned by LogUploader.getInstance(), using
 * the endpoint and access token from the auth manager and the proxy setting held here. upload
 * refuses to start while an upload or a token refresh is in progress. An inner listener turns
 * uploader events into calls on the caller's Callback, mapping session and auth failures to
 * LogUploadError codes. When the uploader reports an expired token, the listener refreshes it
 * through the auth manager and returns the new access token.
 */
package com.velralio.logupload;

import com.velralio.auth.AuthClientException;
import com.velralio.auth.AuthToken;
import com.velralio.auth.DiscoveryClientException;
import com.velralio.http.HttpProxySettable;
import com.velralio.util.Validator;
import com.velralio.vc.HttpProxySetting;
import com.velralio.vc.SessionException;

import java.io.IOException;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ログアップロードAPIの実装のクラスです。
 */
public class LogUploadClient implements HttpProxySettable {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogUploadClient.class);
    private final LogUploadAuthManager logUploadAuthManager;
    /**
     * Taken from LogUploader.getInstance() in the constructor; all upload, cancel and state
     * queries go through it.
     */
    private LogUploader logUploader;
    private HttpProxySetting httpProxySetting;

    /**
     * {@link LogUploadClient} クラスのインスタンスを生成します。
     *
     * @param logUploadAuthManager Logger upload auth ライブラリの抽象のクラス
     */
    public LogUploadClient(LogUploadAuthManager logUploadAuthManager) {
        logUploader = LogUploader.getInstance();
        this.logUploadAuthManager = logUploadAuthManager;
    }

    /**
     * Arguments are validated first, then the busy check runs, then the current proxy setting is
     * applied, so the setting in effect when upload is called is the one used. getEndpoint and
     * getAuthToken throw IllegalStateException if the auth manager has not yet received discovery
     * info.
     */
    public synchronized void upload(final String filePath, Callback callback) {
        LOGGER.debug(String.format("upload(filePath = %s, callback = %s)", filePath, callback));
        Validator.validateEmptyArgument("filePath", filePath);
        Validator.validateNullArgument("callback", callback);
        // isUploading also counts a token refresh in progress, so a second upload cannot start
        // while the uploader is waiting for a new token.
        if (isUploading()) {
            throw new IllegalStateException("Can't be called while upload");
        }
        logUploader.setHttpProxySetting(httpProxySetting);
        String endpoint = logUploadAuthManager.getEndpoint();
        AuthToken authToken = logUploadAuthManager.getAuthToken();
        logUploader.upload(endpoint, authToken.getAccessToken(), filePath, new UploadLogFileLocalListener(filePath, callback));
    }

    /**
     * Does nothing when no upload or refresh is in progress.
     */
    public synchronized void cancel() {
        LOGGER.debug("cancel()");
        if (isUploading()) {
            logUploader.cancel();
        }
    }

    /**
     * Reads the uploader's state directly rather than any field here: true while its state is
     * UPLOADING or while it reports a token refresh.
     */
    public boolean isUploading() {
        return logUploader.getState() == LogUploader.State.UPLOADING || logUploader.isTokenRefreshing();
    }

    @Override
    public synchronized HttpProxySetting getHttpProxySetting() {
        return httpProxySetting;
    }

    @Override
    public synchronized void setHttpProxySetting(HttpProxySetting httpProxySetting) {
        this.httpProxySetting = httpProxySetting;
    }

    /**
     * Callback interface
     */
    public interface Callback {

        /**
         * 進捗更新のコールバックメソッドです。
         *
         * @param currentWritten 更新済みの転送済みバイト数
         * @param totalAmount    転送するバイト数の合計
         */
        void onProgress(long currentWritten, long totalAmount);

        /**
         * 転送完了のコールバックメソッドです。
         */
        void onFinished();

        /**
         * キャンセルのコールバックメソッドです。
         */
        void onCanceled();

        /**
         * エラーが発生した場合に呼ばれるコールバックメソッドです。
         *
         * @param e {@link LogUploadClientException}
         */
        void onError(LogUploadClientException e);
    }

    /**
     * One listener is created per upload call; it binds the caller's Callback to that upload and
     * logs each event before forwarding it.
     */
    private class UploadLogFileLocalListener implements LogUploader.Callback {
        private final String filePath;
        private final Callback callback;

        public UploadLogFileLocalListener(String filePath, Callback callback) {
            this.filePath = filePath;
            this.callback = callback;
        }

        @Override
        public void onFinished() {
            LOGGER.info("onFinished");
            callback.onFinished();
        }

        @Override
        public void onProgress(long currentWritten, long totalAmount) {
            LOGGER.debug(String.format("onProgress() progress=%d total=%d", currentWritten, totalAmount));
            callback.onProgress(currentWritten, totalAmount);
        }

        @Override
        public void onError(SessionException e) {
            LOGGER.error(e.getError().toString(), e);
            LogUploadError logUploadError;
            // Only INVALID_LOG_UPLOAD_RESPONSE maps to INVALID_RESPONSE; every other session error
            // is reported as UPLOAD_FAILED.
            switch (e.getError()) {
                case INVALID_LOG_UPLOAD_RESPONSE:
                    logUploadError = LogUploadError.INVALID_RESPONSE;
                    break;
                default:
                    logUploadError = LogUploadError.UPLOAD_FAILED;
            }
            callback.onError(new LogUploadClientException(logUploadError, e.getMessage(), e));
        }

        @Override
        public void onCanceled() {
            LOGGER.info("onCanceled");
            callback.onCanceled();
        }

        /**
         * Invoked by the uploader when the access token has expired; returns the refreshed access
         * token on success. On failure the error goes to the caller's Callback and null is
         * returned: IOException maps to NETWORK_ERROR, AuthClientException to its AUTH_ERROR_
         * code, DiscoveryClientException to UPLOAD_FAILED and JSONException to INVALID_RESPONSE.
         */
        @Override
        public String onRequestTokenRefresh() {
            LOGGER.info("token already expired, refresh log upload token.");
            try {
                // Refresh token
                return logUploadAuthManager.refresh().getAccessToken();
            } catch (IOException e) {
                callback.onError(new LogUploadClientException(LogUploadError.NETWORK_ERROR, e.getMessage(), e));
            } catch (AuthClientException e) {
                // getEnum maps by name: an AuthError constant named X becomes AUTH_ERROR_X, and
                // any name with no matching constant becomes AUTH_ERROR_UNKNOWN.
                callback.onError(new LogUploadClientException(LogUploadError.getEnum(e.getError()), e.getMessage(), e));
            } catch (DiscoveryClientException e) {
                callback.onError(new LogUploadClientException(LogUploadError.UPLOAD_FAILED, e.getMessage(), e));
            } catch (JSONException e) {
                callback.onError(new LogUploadClientException(LogUploadError.INVALID_RESPONSE, e.getMessage(), e));
            }
            // Reached only after one of the catch blocks has reported the failure to the caller.
            return null;
        }
    }
}
