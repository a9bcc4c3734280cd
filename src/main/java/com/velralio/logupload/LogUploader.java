/*
 * Uploads one log file at a time by HTTP POST on a background thread and reports the outcome
 * through a client Callback. upload requires the CLOSED state, opens the file, wraps it in a
 * ProgressEntity that turns each stream write into an onProgress call, and starts a thread running
 * postFile. postFile maps the response to onFinished, to onError, or to a token refresh that
 * closes and calls upload again with the new token. Each ending goes through close, which aborts
 * the request, closes the file stream and sets the state back to CLOSED; the shared fields are
 * guarded by the instance monitor.
 */
package com.velralio.logupload;

import com.velralio.http.HttpClientHelper;
import com.velralio.http.HttpOption;
import com.velralio.http.HttpProxySettable;
import com.velralio.http.HttpResponseContainer;
import com.velralio.util.Validator;
import com.velralio.vc.HttpProxySetting;
import com.velralio.vc.SessionError;
import com.velralio.vc.SessionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LogUploader uploads a log file to the server.
 */
class LogUploader implements HttpProxySettable {
    private static final Logger logger = LoggerFactory.getLogger(LogUploader.class);

    /**
     * Lazily creates the single shared uploader; the static synchronized modifier locks on the
     * class, so concurrent first calls still create only one instance.
     */
    public static synchronized LogUploader getInstance() {
        logger.debug("get LogUploader single instance");
        if (instance == null) {
            logger.debug("new LogUploader Instance");
            instance = new LogUploader();
        }
        return instance;
    }

    @Override
    public synchronized HttpProxySetting getHttpProxySetting() {
        return httpProxySetting;
    }

    @Override
    public synchronized void setHttpProxySetting(HttpProxySetting httpProxySetting) {
        this.httpProxySetting = httpProxySetting;
    }

    public synchronized State getState() {
        return state;
    }

    /**
     * Every pairing of UPLOADING and CLOSED reaches a break, counting the fall-through from
     * UPLOADING into the CLOSED case; only a null target falls through to the exception.
     */
    private synchronized void setState(State state) {
        final String msg = String.format("change state from %s to %s", this.state, state);
        logger.debug(msg);
        switch (this.state) {

        case UPLOADING:
            if (state == State.CLOSED) {
                break;
            }
            // fall through

        case CLOSED:
            if (state == State.UPLOADING || state == State.CLOSED) {
                break;
            }
            // fall through

        default:
            throw new IllegalStateException(String.format("illegal file uploader state: %s", msg));
        }
        this.state = state;
    }

    /**
     * Checks whether a new access token is being requested.
     * @return true while the access token is being refreshed.
     */
    public synchronized boolean isTokenRefreshing() {
        return isTokenRefreshing;
    }

    /**
     * The content length comes from File.length, so the entity declares the file size as it is
     * when the upload starts; a missing or unreadable file becomes an IllegalArgumentException.
     */
    private static InputStreamEntity openInputStreamEntity(String filePath) {
        File file = new File(filePath);
        try {
            return new InputStreamEntity(new FileInputStream(file), file.length());
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("invalid log file path", e);
        }
    }

    /**
     * Every {filename_suffix} in the endpoint becomes the file's base name, so
     * "…/logs/{filename_suffix}" with "dir/app.log" becomes "…/logs/app.log"; quoteReplacement
     * keeps a '$' or '\' in the name literal.
     */
    private static URI createURI(String endpoint, String filePath) {
        endpoint = endpoint.replaceAll(FILE_SUFFIX, Matcher.quoteReplacement(new File(filePath).getName()));
        URI uri;
        try {
            uri = new URI(endpoint);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("invalid endpoint url", e);
        }
        logger.debug(String.format("endpointUri = %s", uri.toString()));
        return uri;
    }

    private ProgressEntity createProgressEntity() {
        return new ProgressEntity(inputStreamEntity, new ProgressEntity.ProgressListener() {

            // Captured once from the entity, so every progress report carries the same total.
            long fileLength = inputStreamEntity.getContentLength();

            @Override
            public void onWrite(long progress) {
                // The value passed is the byte count of a single write, not a running sum, so an
                // 8192-byte chunk reports 8192 each time.
                LogUploader.this.onProgress(progress, fileLength);
            }

        });
    }

    /**
     * The endpoint, path and callback are stored so that postFile can repeat the upload with a
     * refreshed token.
     */
    public synchronized void upload(final String logUploadEndpoint, final String accessToken, final String filePath,
            final Callback callback) {
        // A new upload is refused while one is running or while a token refresh is pending.
        if (getState() != State.CLOSED) {
            throw new IllegalStateException(String.format("expect state %s but was %s", State.CLOSED, getState()));
        }
        if (isTokenRefreshing) {
            throw new IllegalStateException("During token refreshing.");
        }
        Validator.validateEmptyArgument("logUploadEndpoint", logUploadEndpoint);
        Validator.validateEmptyArgument("filePath", filePath);
        Validator.validateEmptyArgument("accessToken", accessToken);
        Validator.validateNullArgument("callback", callback);

        logger.info(String.format("logUploadEndpoint=%s, filePath=%s, accessToken=***", logUploadEndpoint, filePath));
        this.endpoint = logUploadEndpoint;
        this.filePath = filePath;
        this.callback = callback;

        final URI uri = createURI(logUploadEndpoint, filePath);
        httpPost = new HttpPost(uri);
        inputStreamEntity = openInputStreamEntity(filePath);

        final ProgressEntity entity = createProgressEntity();
        httpPost.setEntity(entity);

        // start file uploading
        new Thread() {
            @Override
            public void run() {
                final HttpOption option = new HttpOption(accessToken, 0,
                        LOGUPLOAD_CONNECTION_TIMEOUT, LOGUPLOAD_SOCKET_TIMEOUT, LOGUPLOAD_SOCKET_BUFFER_SIZE);
                option.setHttpProxySetting(getHttpProxySetting());
                final HttpClientHelper helper = new HttpClientHelper(option);
                // Because upload holds the monitor until it returns, the worker's synchronized
                // block in postFile cannot run before the state is UPLOADING.
                postFile(httpPost, helper);
            };
        }.start();

        setState(State.UPLOADING);
    }

    void postFile(HttpUriRequest request, HttpClientHelper helper) {

        boolean isAborted = false;
        boolean isTokenExpired = false;

        try {
            logger.info(String.format("accessToken=***, httpPost=%s", request));
            // The request runs outside the monitor so that cancel and close can take the lock and
            // abort it mid-transfer.
            final HttpResponseContainer container = helper.exec(request);

            synchronized (this) {
                // A request aborted by close() belongs to an upload that has already ended.
                if (request.isAborted()) {
                    logger.info("Already canceled");
                    return;
                }
                final int status = container.getStatusCode();
                logger.info(String.format("%d", status));

                if (status == HttpStatus.SC_OK) {
                    // onFinished and onError call close, which aborts httpPost, so when request is
                    // that post the finally block sees it aborted and skips a second close.
                    onFinished();
                } else if (status == HttpStatus.SC_UNAUTHORIZED) {
                    // a new access token is requested below
                    isTokenExpired = true;
                    logger.error(String.format("onError: token expired"));
                } else {
                    onError(new SessionException(SessionError.INVALID_LOG_UPLOAD_RESPONSE,
                            String.format("Log Upload Response Status: %d", status)));
                }
                // If cancel ran while the response was being read, the state is already CLOSED;
                // isTokenExpired also keeps the finally block from closing again.
                if (isTokenExpired && getState() == State.CLOSED) {
                    logger.info("Already canceled");
                    return;
                }
                isTokenRefreshing = isTokenExpired;
            }
            if(isTokenRefreshing){
                // The refresh runs without the lock, so it may block while cancel can still take
                // the monitor and close.
                String newAccessToken = callback.onRequestTokenRefresh();
                synchronized (this) {
                    isTokenRefreshing = false;
                    // cancel during the refresh only closed, so the canceled callback is delivered
                    // here.
                    if(getState() == State.CLOSED){
                        logger.info("Already canceled.");
                        onCanceled();
                        return;
                    }
                    // Closing first returns the state to CLOSED, which the recursive upload call
                    // requires; a null token leaves the uploader closed with no further callback.
                    close();
                    if(newAccessToken == null){
                        logger.error("Token refresh failed.");
                        return;
                    }
                    upload(endpoint, newAccessToken, filePath, callback);
                }
            }
            return;

        } catch (IOException e) {
            // An abort by close shows up as an IOException, which is not reported as an error.
            if (request.isAborted()) {
                // state transition
                // uploading state --> no action
                isAborted = true;
                logger.info("upload was canceled by abort HttpPost");
            } else {
                // state transition
                // uploading state --> logging error --> closed state
                isAborted = false;
                onError(new SessionException(SessionError.LOG_UPLOAD_FAILED, e.getMessage()));
            }
        } finally {
            // state transition
            // uploading state --> closed state
            if (!request.isAborted() && !isAborted && !isTokenExpired) {
                close();
            }
        }
    }

    /**
     * The state becomes CLOSED even if aborting or closing the stream throws; the callback is not
     * cleared here but by the notification methods.
     */
    private synchronized void close() {
        logger.info("close log upload resources");
        try {
            if (httpPost != null && !httpPost.isAborted()) {
                httpPost.abort();
            }

            if (inputStreamEntity != null && inputStreamEntity.getContent() != null) {
                inputStreamEntity.getContent().close();
            }
            inputStreamEntity = null;
        } catch (Exception e) {
            throw new RuntimeException("failed to close resources in LogUploader", e);
        } finally {
            State previousState = this.state;
            setState(State.CLOSED);
        }
    }

    /**
     * During a refresh only the resources are closed, and postFile later sees CLOSED and sends
     * onCanceled; during an upload onCanceled closes, which aborts the post.
     */
    public synchronized void cancel() {
        if (isTokenRefreshing) {
            close();
        } else if (getState() == State.UPLOADING) {
            logger.info("cancel upload logfile");
            onCanceled();
        }
    }

    private void onFinished() {

        logger.debug(String.format("onFinished"));

        close();

        // The callback is taken and cleared under the lock, so only the first of onFinished,
        // onCanceled or onError reaches the client, and it runs on a fresh thread outside the
        // monitor.
        new Thread() {
            public void run() {
                final Callback cb;
                synchronized (LogUploader.this) {
                    cb = callback;
                    callback = null;
                }
                if (cb != null) {
                    cb.onFinished();
                }
            }
        }.start();
    }

    private void onProgress(final long progress, final long totalLeng) {

        logger.debug(String.format("onProgress [%d/%d](progress/totla)", progress, totalLeng));

        // Each write starts its own thread and leaves the callback in place, so progress reports
        // can arrive out of order or after a terminal callback.
        new Thread() {
            public void run() {
                final Callback cb;
                synchronized (LogUploader.this) {
                    cb = callback;
                }
                if (cb != null) {
                    cb.onProgress(progress, totalLeng);
                }
            }
        }.start();

    }

    private void onCanceled() {

        logger.debug(String.format("onCanceled"));

        close();

        // The callback is cleared under the lock, as in onFinished, so a later terminal
        // notification finds null and is dropped.
        new Thread() {
            public void run() {
                final Callback cb;
                synchronized (LogUploader.this) {
                    cb = callback;
                    callback = null;
                }
                if (cb != null) {
                    cb.onCanceled();
                }
            }
        }.start();
    }

    private void onError(final SessionException e) {

        logger.error(String.format("onError: %s %s", e.getError(), e.getMessage()));

        close();

        // The callback is cleared under the lock, as in onFinished, and the error is delivered on
        // a separate thread.
        new Thread() {
            public void run() {
                final Callback cb;
                synchronized (LogUploader.this) {
                    cb = callback;
                    callback = null;
                }
                if (cb != null) {
                    cb.onError(e);
                }
            }
        }.start();
    }

    /**
     * Callback is called according to the state of the file upload. There are
     * three states.
     * <ul>
     * <li>on upload completed {@link #onFinished()}.</li>
     * <li>on error occurred {@link #onError(SessionException)}.</li>
     * <li>on canceled {@link #onCanceled()}.</li>
     * </ul>
     */
    public interface Callback {

        /**
         * The method is called on upload completed.
         */
        public void onFinished();

        /**
         * The method is called on error occurred.
         * @param e is an exception which caused the error.
         */
        public void onError(SessionException e);

        /**
         * The method is called when the access token has expired.
         * @return new access token
         */
        public String onRequestTokenRefresh();

        /**
         * The method is called on uploading.
         *
         * @param progress
         *            is a bytes of written data
         * @param totalLen
         *            is a bytes of whole log data
         */
        public void onProgress(long progress, long totalLen);

        /**
         * The method is called on canceled.
         */
        public void onCanceled();
    }

    /**
     * State of file uploading.
     */
    public enum State {
        UPLOADING, CLOSED
    }

    private HttpProxySetting httpProxySetting;
    /**
     * Set by postFile after a 401 response and read by upload and cancel, all under the monitor.
     */
    private boolean isTokenRefreshing = false;

    private State state = State.CLOSED;

    private static LogUploader instance;

    private String endpoint;
    private String filePath;
    private HttpPost httpPost;
    private InputStreamEntity inputStreamEntity;
    private Callback callback;

    /**
     * A regex pattern with escaped braces, used with replaceAll in createURI.
     */
    private static final String FILE_SUFFIX = "\\{filename_suffix\\}";

    /**
     * Timeouts are in milliseconds and are passed unchanged to HttpOption for each upload thread.
     */
    static int LOGUPLOAD_CONNECTION_TIMEOUT = 7 * 1000;
    static int LOGUPLOAD_SOCKET_TIMEOUT = 0;
    static int LOGUPLOAD_SOCKET_BUFFER_SIZE = 8192;

}
