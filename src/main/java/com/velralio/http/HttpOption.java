/*
 * Carries the per-request settings that HttpClientHelper.exec reads: a bearer token, a proxy
 * setting, request, connection and socket timeouts in milliseconds, and a socket buffer size in
 * bytes. The no-argument constructor sets every default. Each longer constructor calls the next
 * shorter one and then overrides one more value through its setter. Setters store values
 * unchecked. The connection and socket timeout getters raise a nonzero value to the request
 * timeout when it is smaller. exec and toString use those adjusted values, while equals and
 * hashCode use the stored ones.
 */
package com.velralio.http;

import com.velralio.vc.HttpProxySetting;

/**
 * HTTPオプション
 */
public class HttpOption {

    //　デフォルトリクエストタイムアウト。ミリ秒
    public static final int DEFAULT_REQUEST_TIMEOUT = 0;

    //　デフォルト接続タイムアウト。ミリ秒
    public static final int DEFAULT_CONNECTION_TIMEOUT = 7 * 1000;

    // デフォルトソケットタイムアウト。ミリ秒
    public static final int DEFAULT_SOCKET_TIMEOUT = 14 * 1000;

    // デフォルトソケットバッファサイズ。バイト
    public static final int DEFAULT_SOCKET_BUFFER_SIZE = 4096;

    // Null HTTPプロキシ設定
    public static final HttpProxySetting NULL_PROXY_SETTING = null;

    // Null アクセストークン
    public static final String NULL_ACCESS_TOKEN = null;

    public static final int SEC = 1000;

    /**
     * アクセストークン
     */
    private String accessToken;

    /**
     * リクエストタイムアウト
     */
    private int requestTimeout;

    /**
     * 接続タイムアウト
     */
    private int connectionTimeout;

    /**
     * ソケットタイムアウト
     */
    private int socketTimeout;

    /**
     * ソケットバッファサイズ
     */
    private int socketBufferSize;

    /**
     * HTTPプロキシ設定
     */
    private HttpProxySetting httpProxySetting;

    /**
     * コンストラクタ
     *
     * @param accessToken          アクセストークン
     * @param requestTimeout       リクエストタイムアウト（ミリ秒）
     * @param connectionTimeout    接続タイムアウト（ミリ秒）
     * @param socketTimeout        ソケットタイムアウト（ミリ秒）
     * @param socketBufferSize     ソケットバッファサイズ（バイト）
     */
    public HttpOption(String accessToken, int requestTimeout, int connectionTimeout, int socketTimeout, int socketBufferSize) {
        // Delegation runs from five arguments down through four, three, two and one to the
        // no-argument constructor, so any value not passed keeps its default.
        this(accessToken, requestTimeout, connectionTimeout, socketTimeout);
        setSocketBufferSize(socketBufferSize);
    }

    /**
     * コンストラクタ
     *
     * @param accessToken       アクセストークン
     * @param requestTimeout    リクエストタイムアウト（ミリ秒）
     * @param connectionTimeout 接続タイムアウト（ミリ秒）
     * @param socketTimeout     ソケットタイムアウト（ミリ秒）
     */
    public HttpOption(String accessToken, int requestTimeout, int connectionTimeout, int socketTimeout) {
        this(accessToken, requestTimeout, connectionTimeout);
        setSocketTimeout(socketTimeout);
    }

    /**
     * コンストラクタ
     *
     * @param accessToken       アクセストークン
     * @param requestTimeout    リクエストタイムアウト（ミリ秒）
     * @param connectionTimeout 接続タイムアウト（ミリ秒）
     */
    public HttpOption(String accessToken, int requestTimeout, int connectionTimeout) {
        this(accessToken, requestTimeout);
        setConnectionTimeout(connectionTimeout);
    }

    /**
     * コンストラクタ
     *
     * @param accessToken       アクセストークン
     * @param requestTimeout    リクエストタイムアウト（ミリ秒）
     */
    public HttpOption(String accessToken, int requestTimeout) {
        this(accessToken);
        setRequestTimeout(requestTimeout);
    }

    /**
     * コンストラクタ
     *
     * @param accessToken       アクセストークン
     */
    public HttpOption(String accessToken) {
        this();
        setAccessToken(accessToken);
    }

    /**
     * コンストラクタ
     */
    public HttpOption() {
        // A request timeout of 0 means exec schedules no abort timer, because exec starts a timer
        // only when the value is above 0.
        setAccessToken(NULL_ACCESS_TOKEN);
        setRequestTimeout(DEFAULT_REQUEST_TIMEOUT);
        setConnectionTimeout(DEFAULT_CONNECTION_TIMEOUT);
        setSocketTimeout(DEFAULT_SOCKET_TIMEOUT);
        setSocketBufferSize(DEFAULT_SOCKET_BUFFER_SIZE);
        setHttpProxySetting(NULL_PROXY_SETTING);
    }

    /**
     * アクセストークンゲッター
     *
     * @return アクセストークン
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * アクセストークンセッター
     *
     * @param accessToken アクセストークン
     */
    public void setAccessToken(String accessToken) {
        // When non-null, exec sends it as an Authorization header of the form "Bearer <token>";
        // when null, no such header is added.
        this.accessToken = accessToken;
    }

    /**
     * リクエストタイムアウトゲッター
     *
     * @return リクエストタイムアウト
     */
    public int getRequestTimeout() {
        return requestTimeout;
    }

    /**
     * リクエストタイムアウトセッター
     *
     * @param requestTimeout リクエストタイムアウト
     */
    public void setRequestTimeout(int requestTimeout) {
        // No range check is made: exec treats any value of 0 or below as no request timeout, and
        // the timeout getters compare against this raw value.
        this.requestTimeout = requestTimeout;
    }

    /**
     * 接続タイムアウトゲッター
     *
     * @return 接続タイムアウト
     */
    public int getConnectionTimeout() {
        // A nonzero connection timeout shorter than the request timeout is raised to it: with 7000
        // stored and a requestTimeout of 20000, this returns 20000. A stored 0 is returned as 0,
        // and with a requestTimeout of 0 the stored value comes back unchanged.
        if (connectionTimeout != 0 && connectionTimeout < requestTimeout) {
            return requestTimeout;
        }
        return connectionTimeout;
    }

    /**
     * 接続タイムアウトセッター
     *
     * @param connectionTimeout 接続タイムアウト
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * ソケットタイムアウトゲッター
     *
     * @return ソケットタイムアウト
     */
    public int getSocketTimeout() {
        // Same rule as getConnectionTimeout: with 14000 stored and a requestTimeout of 30000, this
        // returns 30000, while a stored 0 stays 0.
        if (socketTimeout != 0 && socketTimeout < requestTimeout) {
            return requestTimeout;
        }
        return socketTimeout;
    }

    /**
     * ソケットタイムアウトセッター
     *
     * @param socketTimeout ソケットタイムアウト
     */
    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * ソケットバッファサイズゲッター
     *
     * @return ソケットバッファサイズ
     */
    public int getSocketBufferSize() {
        return socketBufferSize;
    }

    /**
     * ソケットバッファサイズセッター
     *
     * @param socketBufferSize ソケットバッファサイズ
     */
    public void setSocketBufferSize(int socketBufferSize) {
        // exec passes this to HttpConnectionParams.setSocketBufferSize as a byte count.
        this.socketBufferSize = socketBufferSize;
    }

    /**
     * HTTPプロキシ設定ゲッター
     *
     * @return HTTPプロキシ設定
     */
    public HttpProxySetting getHttpProxySetting() {
        return httpProxySetting;
    }

    /**
     * HTTPプロキシ設定セッター
     *
     * @param httpProxySetting HTTPプロキシ設定
     */
    public void setHttpProxySetting(HttpProxySetting httpProxySetting) {
        // With null, or with a setting whose isEnabled is false, exec connects directly.
        // Credentials are added only when the setting also reports authentication enabled.
        this.httpProxySetting = httpProxySetting;
    }

    /**
     * Compares the stored fields rather than the adjusted getter values, and leaves out
     * httpProxySetting, so options that differ only in proxy compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HttpOption that = (HttpOption) o;

        if (requestTimeout != that.requestTimeout) return false;
        if (connectionTimeout != that.connectionTimeout) return false;
        if (socketBufferSize != that.socketBufferSize) return false;
        if (socketTimeout != that.socketTimeout) return false;
        if (accessToken != null ? !accessToken.equals(that.accessToken) : that.accessToken != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, so equal options give equal hash codes.
        int result = accessToken != null ? accessToken.hashCode() : 0;
        result = 31 * result + requestTimeout;
        result = 31 * result + connectionTimeout;
        result = 31 * result + socketTimeout;
        result = 31 * result + socketBufferSize;
        return result;
    }

    /**
     * Shows the adjusted connection and socket timeouts from the getters, which are the values
     * exec applies. The proxy setting is not included.
     */
    @Override
    public String toString() {
        // アクセストークンはログに出力されるためマスクする
        return "HttpOption{"
            + "accessToken='" + (accessToken != null ? "****" : null) + '\''
            + ", requestTimeout=" + requestTimeout
            + ", connectionTimeout=" + getConnectionTimeout()
            + ", socketTimeout=" + getSocketTimeout()
            + ", socketBufferSize=" + socketBufferSize
            + '}';
    }
}
