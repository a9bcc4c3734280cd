/*
 * Checked exception for failed static log posts that carries a StaticAnalysisError code alongside
 * the usual message and cause.
 */
package com.velralio.vc;

/**
 * 静的ログ送信時の例外です。
 *
 */
public class StaticAnalysisGenericClientException extends Exception {

    /**
     * Set by every constructor and exposed through getError so callers can branch on the code.
     */
    private StaticAnalysisError error;

    public StaticAnalysisGenericClientException(StaticAnalysisError error, String message) {
        super(message);
        this.error = error;
    }

    public StaticAnalysisGenericClientException(StaticAnalysisError error, Throwable cause) {
        super(cause);
        this.error = error;
    }

    public StaticAnalysisGenericClientException(StaticAnalysisError error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }
    
    /**
     * エラーコードです。
     * 
     * @return エラーコード
     */
    public StaticAnalysisError getError() {
        return error;
    }
}
