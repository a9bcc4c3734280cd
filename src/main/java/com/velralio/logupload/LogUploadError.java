/*
 * Error codes handed to Callback.onError. The AUTH_ERROR_ constants mirror auth-library errors by
 * name, through getEnum, while the rest are set directly by the upload client.
 */
package com.velralio.logupload;

import com.velralio.auth.AuthError;

public enum LogUploadError {

    /**
     * タイムアウトエラーです。
     */
    TIME_OUT,

    /**
     * ネットワークエラーです。
     */
    NETWORK_ERROR,

    /**
     * 不正なレスポンス形式のエラーです。
     */
    INVALID_RESPONSE,

    /**
     * ログアップロードエラーです。
     */
    UPLOAD_FAILED,

    /**
     * 不正なリクエストのエラーです。
     */
    INVALID_REQUEST,

    /**
     * 不正なトークンのエラーです。
     */
    INVALID_TOKEN,

    /**
     * スコープ不足のエラーです。
     */
    INSUFFICIENT_SCOPE,

    /**
     * 認証エラーの種類が分かりません。
     */
    AUTH_ERROR_UNKNOWN,

    /**
     * 認証がリクエストを正しく受け付けれないことを示します。 Examples: パラメータに抜けがある。
     */
    AUTH_ERROR_INVALID_REQUEST,

    /**
     * クライアントが認証に失敗した時に表示される。
     */
    AUTH_ERROR_INVALID_CLIENT,

    /**
     * クライアントがリソースオーナーの認可を受けてない。
     */
    AUTH_ERROR_INVALID_GRANT,

    /**
     * クライアントが特定のGrantsを使うことができないことを示す。
     */
    AUTH_ERROR_UNAUTHORIZED_CLIENT,

    /**
     * 認可サーバが受け入れれる許可のタイプが無い場合に認可サーバが認可グラントを受け入れることを拒否する。
     */
    AUTH_ERROR_INVALID_SCOPE,

    /**
     * 認証がオーソライゼーション Grant を受け付けていない場合。
     */
    AUTH_ERROR_UNSUPPORTED_GRANT_TYPE;

    /**
     * Builds the constant name by prefixing "AUTH_ERROR_" to the auth error's name, so a constant
     * named INVALID_SCOPE maps to AUTH_ERROR_INVALID_SCOPE. Any name with no matching constant
     * falls back to AUTH_ERROR_UNKNOWN, which means renaming a constant here silently changes the
     * mapping. A null argument throws NullPointerException, because only IllegalArgumentException
     * is caught.
     */
    static LogUploadError getEnum(AuthError e) {
        try {
            return valueOf("AUTH_ERROR_" + e.name());
        } catch (IllegalArgumentException exception) {
            return AUTH_ERROR_UNKNOWN;
        }
    }
}
