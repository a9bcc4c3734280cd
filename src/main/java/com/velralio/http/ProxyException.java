package com.velralio.http;

import java.io.IOException;

/**
 * プロキシに関する例外です。
 */
public class ProxyException extends IOException {
    /**
     * インスタンスを生成します。
     */
    public ProxyException() {
        // Extends IOException so it passes through the same throws IOException signatures as other
        // transport failures.
        super();
    }

    /**
     * インスタンスを生成します。
     *
     * @param message エラーメッセージ
     */
    public ProxyException(String message) {
        super(message);
    }

    /**
     * インスタンスを生成します。
     *
     * @param message エラーメッセージ
     * @param cause   エラー
     */
    public ProxyException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * インスタンスを生成します。
     *
     * @param cause エラー
     */
    public ProxyException(Throwable cause) {
        super(cause);
    }
}
