package com.velralio.http;

import java.io.IOException;

/**
 * リクエストタイムアウトを表す例外です。
 */
public class HttpRequestTimeoutException extends IOException {
    /**
     * コンストラクタ
     */
    public HttpRequestTimeoutException() {
        super();
    }

    /**
     * コンストラクタ
     *
     * @param detailMessage エラーメッセージ
     */
    public HttpRequestTimeoutException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * コンストラクタ
     *
     * @param detailMessage エラーメッセージ
     * @param throwable エラー
     */
    public HttpRequestTimeoutException(String detailMessage, Throwable throwable) {
        // exec throws through this constructor, keeping the connect, socket or abort IOException
        // as the cause.
        super(detailMessage, throwable);
    }

    /**
     * コンストラクタ
     *
     * @param throwable エラー
     */
    public HttpRequestTimeoutException(Throwable throwable) {
        super(throwable);
    }
}
