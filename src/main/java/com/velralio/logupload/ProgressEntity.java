package com.velralio.logupload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * The ProgressEntity class is wrapper of {@link InputStreamEntity} for progress
 * notification. <br/>
 * use to upload log data in upload log.<br/>
 * see {@link ProgressListener}.
 */
public class ProgressEntity extends HttpEntityWrapper {

    private final ProgressListener listener;

    /**
     * Constructor.
     *
     * @param httpEntity
     *            is an entity wrapped.
     * @param listener
     *            is an object for progress notification.
     */
    public ProgressEntity(HttpEntity httpEntity, ProgressListener listener) {
        super(httpEntity);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Each writeTo call wraps the target anew, so a repeated send reports its bytes again.
        ProgressStream stream = new ProgressStream(out, listener);
        wrappedEntity.writeTo(stream);
    }

    /**
     * Counts each write passed to the wrapped stream and reports it to the listener.
     */
    static class ProgressStream extends FilterOutputStream {
        private final ProgressListener listener;

        ProgressStream(OutputStream src, ProgressListener listener) {
            super(src);
            this.listener = listener;
        }

        @Override
        public void write(byte[] bytes, int off, int len) throws IOException {
            // Forwards the whole chunk instead of FilterOutputStream's byte-by-byte default, so a
            // chunk is reported once, not per byte.
            out.write(bytes, off, len);
            // Reported only after the write succeeds; a failing write reports nothing.
            listener.onWrite(len);
        }

        @Override
        public void write(byte[] bytes) throws IOException {
            out.write(bytes);
            listener.onWrite(bytes.length);
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            listener.onWrite(1);
        }
    }

    /**
     * The ProgressListener interface is called each call of
     * {@link ProgressStream#write(byte[])} and
     * {@link ProgressStream#write(byte[], int , int)}
     */
    public interface ProgressListener {
        /**
         * The {@link ProgressListener#onWrite(long)} is executed each call of
         * {@link ProgressStream#write(byte[])} and
         * {@link ProgressStream#write(byte[], int , int)}
         *
         * @param progress
         *            is a bytes of written data
         */
        void onWrite(long progress);
    }
}
