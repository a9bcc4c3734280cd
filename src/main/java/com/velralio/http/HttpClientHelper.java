package com.velralio.http;

import com.velralio.util.Validator;
import com.velralio.vc.HttpProxySetting;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTPリクエストを送信します。
 */
public class HttpClientHelper {
    private static final String APPLICATION_JSON = "application/json";

    private static final String BEARER = "Bearer";

    private static final Logger logger = LoggerFactory.getLogger(HttpClientHelper.class);

    /**
     * The agent a plain DefaultHttpClient reports, captured once at class load. String.valueOf
     * turns a missing parameter into the text "null", never null.
     */
    private static final String defaultUserAgent;

    /**
     * Static, so setUserAgent changes the header for every helper instance in the process, not
     * just one.
     */
    private static String userAgent;

    static {
        // A throwaway client is built only to read its default parameters.
        HttpParams params = new DefaultHttpClient().getParams();
        defaultUserAgent = String.valueOf(params.getParameter(CoreProtocolPNames.USER_AGENT));
        userAgent = defaultUserAgent;
    }

    public static String getDefaultUserAgent() {
        return defaultUserAgent;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * UserAgentセッター
     *
     * @param userAgent UserAgent
     */
    public static void setUserAgent(String userAgent) {
        logger.info(String.format("HttpClientHelper#setUserAgent(userAgent = %s)", userAgent));
        // Null is rejected. The empty string is accepted and makes exec leave the client's own
        // user agent in place.
        Validator.validateNullArgument("userAgent", userAgent);
        HttpClientHelper.userAgent = userAgent;
    }

    /**
     * HTTPオプション
     */
    private HttpOption httpOption;

    /**
     * HTTPオプションゲッター
     *
     * @return HTTPオプション
     */
    public HttpOption getHttpOption() {
        return httpOption;
    }

    /**
     * HTTPオプションセッター
     *
     * @param httpOption HTTPオプション
     */
    public void setHttpOption(HttpOption httpOption) {
        this.httpOption = httpOption;
    }

    /**
     * コンストラクタ
     *
     * @param httpOption HTTPオプション
     */
    public HttpClientHelper(HttpOption httpOption) {
        this.httpOption = httpOption;
    }

    /**
     * コンストラクタ
     */
    public HttpClientHelper() {
        this(new HttpOption());
    }

    /**
     * Sends the request and shuts the connection manager down afterwards, whether it succeeded or
     * failed, so each client serves exactly one request. A timer abort, a connect timeout or a
     * socket timeout is rethrown as HttpRequestTimeoutException. Any other IOException is rethrown
     * unchanged.
     */
    protected HttpResponseContainer execute(final HttpUriRequest method, final HttpClient httpClient, Timer timer) throws IOException {
        try {
            // The body is read into the container inside the handler, before shutdown, so the
            // returned container is still usable once the connection is gone.
            ResponseHandler<HttpResponseContainer> responseHandler = new ResponseHandler<HttpResponseContainer>() {
                @Override
                public HttpResponseContainer handleResponse(HttpResponse httpResponse) throws IOException {
                    return new HttpResponseContainer(httpResponse);
                }
            };
            return httpClient.execute(method, responseHandler);
        } catch (IOException e) {
            // A request aborted by the timer surfaces as an ordinary IOException, so isAborted()
            // is what tells it apart from other IO failures.
            boolean aborted = method.isAborted() || e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException;
            logger.warn("HttpClient.execute() throw Exception:" + e.toString());
            if (aborted) {
                throw new HttpRequestTimeoutException("did timeout", e);
            } else {
                throw e;
            }
        } finally {
            // Runs on every path. Cancelling stops the abort task from firing after the request has
            // ended, and ends the timer's thread. Since exec builds a new client per call, no
            // connection is pooled across requests.
            if (timer != null) {
                timer.cancel();
            }
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * HTTPリクエストを送信します。
     *
     * @param method リクエスト
     * @return HTTPレスポンス
     * @throws IOException HTTPリクエストが送信されなかった場合、または、タイムアウトした場合
     */
    public HttpResponseContainer exec(final HttpUriRequest method) throws IOException {
        Validator.validateNullArgument("method", method);
        logger.info(String.format("HTTP request from HttpClientHelper [method=%s, url=%s, option=%s]",
            method.getMethod(), method.getURI(), httpOption));
        // A new registry, connection manager and client are built on every call, so each request
        // picks up the current option values and user agent. https goes through TLSSocketFactory,
        // which checks the host name against the certificate.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", TLSSocketFactory.getSocketFactory(), 443));

        HttpParams params = new BasicHttpParams();

        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        // HttpClient
        DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);

        // Empty keeps the library's default agent.
        if (userAgent.isEmpty() == false) {
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        }

        // A null token sends no Authorization header. Any non-null token, even an empty one, is
        // sent: "abc" gives "Bearer abc". setHeader replaces an Authorization header already on
        // the request, including one passed to get(url, headers).
        if (httpOption.getAccessToken() != null) {
            final String value = String.format("%s %s", BEARER, httpOption.getAccessToken());
            method.setHeader("Authorization", value);
        }

        // Proxy
        HttpProxySetting proxySetting = httpOption.getHttpProxySetting();
        // No setting, or a disabled one, means a direct connection.
        if (proxySetting != null) {
            if (proxySetting.isEnabled() == false) {
                logger.debug("disable proxy setting.");
            } else {
                logger.debug("enable proxy setting.");
                HttpHost proxy = new HttpHost(proxySetting.getHost(), proxySetting.getPort());
                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

                if (proxySetting.isAuthenticationEnabled()) {
                    logger.debug("use proxy authentication.");
                    final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
                            proxySetting.getUsername(), proxySetting.getPassword());
                    // Credentials are scoped to the proxy's host and port, so they are offered
                    // only when that proxy asks.
                    final AuthScope scope = new AuthScope(proxySetting.getHost(), proxySetting.getPort());
                    httpClient.getCredentialsProvider().setCredentials(scope, credentials);
                } else {
                    logger.debug("no proxy authentication.");
                }
            }
        }

        // These getters raise a nonzero connection or socket timeout to at least the request
        // timeout, so the values applied may exceed the ones stored.
        HttpParams clientParams = httpClient.getParams();
        // 接続タイムアウト（ミリ秒）
        HttpConnectionParams.setConnectionTimeout(clientParams, httpOption.getConnectionTimeout());
        // ソケットタイムアウト（ミリ秒）
        HttpConnectionParams.setSoTimeout(clientParams, httpOption.getSocketTimeout());
        // ソケットバッファサイズ（バイト）
        HttpConnectionParams.setSocketBufferSize(clientParams, httpOption.getSocketBufferSize());

        // リクエストタイムアウトを設定
        Timer timer = null;
        // Zero or negative means no overall limit; only the connection and socket timeouts apply.
        // Otherwise a timer aborts the method after this many milliseconds, regardless of
        // progress. For example, 30000 ends the exchange 30 s after scheduling even if data is
        // still arriving.
        int requestTimeout = httpOption.getRequestTimeout();
        if (requestTimeout > 0) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // リクエストを中断する（HttpClient側でIOExceptionがthrowされる）
                    method.abort();
                }
            };
            timer = new Timer();
            timer.schedule(task, requestTimeout);
        }
        return execute(method, httpClient, timer);
    }

    /**
     * Target URLに対してHTTP GETリクエストを送信します。
     *
     * @param uri Target URL
     * @return HTTPレスポンス
     * @throws IOException
     */
    public HttpResponseContainer get(URI uri) throws IOException {
        Validator.validateNullArgument("uri", uri);
        HttpGet method = new HttpGet(uri);
        return exec(method);
    }

    /**
     * Target URLに対してHTTP GETリクエストを送信します。
     *
     * @param url Target URL
     * @return HTTPレスポンス
     * @throws IOException
     * @throws URISyntaxException
     */
    public HttpResponseContainer get(String url) throws IOException, URISyntaxException {
        Validator.validateEmptyArgument("url", url);
        URI uri = new URI(url);
        return get(uri);
    }

    /**
     * パラメータ付きTarget URLに対してHTTP GETリクエストを送信します。
     * <pre>
     *    nameとvalueのマッピングは以下の通り
     *    Cat&Dog  Cat%26Dog
     *    A=B  A%3DB
     *    A B  A+B
     *    あ  %E3%81%82
     * </pre>
     *
     * @param uri    Target URL
     * @param params HTTPパラメータリスト
     * @return HTTPレスポンス
     * @throws IOException
     */
    public HttpResponseContainer get(URI uri, List<NameValuePair> params) throws IOException {
        Validator.validateNullArgument("uri", uri);
        Validator.validateNullArgument("params", params);
        HttpGet method;
        // An empty list leaves the URI as given. Otherwise the UTF-8 form-encoded pairs follow a
        // '?', e.g. name "A B", value "x" gives "?A+B=x".
        if (params.size() > 0) {
            String str = URLEncodedUtils.format(params, "UTF-8");
            method = new HttpGet(uri.toString() + String.format("?%s", str));
        } else {
            method = new HttpGet(uri);
        }
        return exec(method);
    }

    /**
     * パラメータ付きTarget URLに対してHTTP GETリクエストを送信します。
     * <pre>
     *    nameとvalueのマッピングは以下の通り
     *    Cat&Dog  Cat%26Dog
     *    A=B  A%3DB
     *    A B  A+B
     *    あ  %E3%81%82
     * </pre>
     *
     * @param url    Target URL
     * @param params HTTPパラメータリスト
     * @return HTTPレスポンス
     * @throws IOException
     * @throws URISyntaxException
     */
    public HttpResponseContainer get(String url, List<NameValuePair> params) throws IOException, URISyntaxException {
        Validator.validateEmptyArgument("url", url);
        Validator.validateNullArgument("params", params);

        if (params.size() > 0) {
            String str = URLEncodedUtils.format(params, "UTF-8");
            // The combined string is parsed as a URI in get(String), so bad characters in url
            // surface as URISyntaxException.
            url = String.format("%s?%s", url, str);
        }
        return get(url);
    }

    /**
     * Target URLに対してHTTP GETリクエストを送信します。
     *
     * @param url    Target URL
     * @param headers HTTPヘッダー
     * @return HTTPレスポンス
     * @throws IOException
     */
    public HttpResponseContainer get(String url, Map<String, String> headers) throws IOException {
        Validator.validateEmptyArgument("url", url);
        Validator.validateNullArgument("headers", headers);

        HttpGet method;
        // HttpGet parses the string itself, so this overload declares no URISyntaxException. The
        // Authorization header set in exec overrides any Authorization entry given here.
        method = new HttpGet(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            method.setHeader(header.getKey(), header.getValue());
        }
        return exec(method);
    }

    /**
     * Target URLに対してHTTP POSTリクエストを送信します。
     *
     * @param uri        Target URL
     * @param parameters HTTPパラメータリスト
     * @return HTTPレスポンス
     * @throws IOException
     */
    public HttpResponseContainer post(URI uri, List<NameValuePair> parameters) throws IOException {
        Validator.validateNullArgument("url", uri);
        Validator.validateNullArgument("params", parameters);
        HttpPost method = new HttpPost(uri);
        // Sent as a UTF-8 form body with the form content type. An empty list sends an empty body.
        method.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
        return exec(method);
    }

    /**
     * Target URLに対してHTTP POSTリクエストを送信します。
     *
     * @param url        Target URL
     * @param parameters HTTPパラメータリスト
     * @return HTTPレスポンス
     * @throws IOException
     * @throws URISyntaxException
     */
    public HttpResponseContainer post(String url, List<NameValuePair> parameters) throws IOException, URISyntaxException {
        Validator.validateEmptyArgument("url", url);
        Validator.validateNullArgument("params", parameters);
        URI uri = new URI(url);
        return post(uri, parameters);
    }

    /**
     * Target URLに対してJSONデータでHTTP POSTリクエストを送信します。
     *
     * @param uri        Target URL
     * @param jsonObject JSONオブジェクト
     * @return HTTPレスポンス
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    public HttpResponseContainer post(URI uri, JSONObject jsonObject) throws IOException {
        Validator.validateNullArgument("uri", uri);
        Validator.validateNullArgument("json", jsonObject);
        HttpPost method = new HttpPost(uri);
        // Set on the request so it takes precedence over the text/plain type that StringEntity
        // would otherwise carry.
        method.setHeader("Content-Type", APPLICATION_JSON + "; charset=UTF-8");
        method.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
        return exec(method);
    }

    /**
     * Target URLに対してJSONデータでHTTP POSTリクエストを送信します。
     *
     * @param url        Target URL
     * @param jsonObject JSONオブジェクト
     * @return HTTPレスポンス
     * @throws IOException
     * @throws URISyntaxException           指定されたURLに誤りがある場合
     * @throws UnsupportedEncodingException
     */
    public HttpResponseContainer post(String url, JSONObject jsonObject) throws IOException, URISyntaxException {
        Validator.validateEmptyArgument("url", url);
        Validator.validateNullArgument("json", jsonObject);
        URI uri = new URI(url);
        return post(uri, jsonObject);
    }

    /**
     * Target URLに対してHTTP PUTリクエストを送信します。
     *
     * @param uri        Target URL
     * @param parameters HTTPパラメータリスト
     * @return HTTPレスポンス
     * @throws IOException
     */
    public HttpResponseContainer put(URI uri, List<NameValuePair> parameters) throws IOException {
        Validator.validateNullArgument("uri", uri);
        Validator.validateNullArgument("params", parameters);
        HttpPut method = new HttpPut(uri);
        method.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
        return exec(method);
    }

    /**
     * Target URLに対してHTTP PUTリクエストを送信します。
     *
     * @param url        Target URL
     * @param parameters HTTPパラメータリスト
     * @return HTTPレスポンス
     * @throws IOException
     * @throws URISyntaxException
     */
    public HttpResponseContainer put(String url, List<NameValuePair> parameters) throws IOException, URISyntaxException {
        Validator.validateEmptyArgument("url", url);
        Validator.validateNullArgument("params", parameters);
        URI uri = new URI(url);
        return put(uri, parameters);
    }

    /**
     * Target URLに対してJSONデータでHTTP PUTリクエストを送信します。
     *
     * @param uri        Target URL
     * @param jsonObject JSONオブジェクト
     * @return HTTPレスポンス
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    public HttpResponseContainer put(URI uri, JSONObject jsonObject) throws IOException {
        Validator.validateNullArgument("uri", uri);
        Validator.validateNullArgument("json", jsonObject);
        // Same explicit JSON content type as the POST variant.
        HttpPut method = new HttpPut(uri);
        method.setHeader("Content-Type", APPLICATION_JSON + "; charset=UTF-8");
        method.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
        return exec(method);
    }

    /**
     * Target URLに対してJSONデータでHTTP PUTリクエストを送信します。
     *
     * @param url        Target URL
     * @param jsonObject JSONオブジェクト
     * @return HTTPレスポンス
     * @throws IOException
     * @throws URISyntaxException           指定されたURLに誤りがある場合
     * @throws UnsupportedEncodingException
     */
    public HttpResponseContainer put(String url, JSONObject jsonObject) throws IOException, URISyntaxException {
        Validator.validateEmptyArgument("url", url);
        Validator.validateNullArgument("json", jsonObject);
        URI uri = new URI(url);
        return put(uri, jsonObject);
    }

    /**
     * Target URLに対してHTTP DELETEリクエストを送信します。
     *
     * @param uri Target URL
     * @return HTTPレスポンス
     * @throws IOException
     */
    public HttpResponseContainer delete(URI uri) throws IOException {
        Validator.validateNullArgument("uri", uri);
        HttpDelete method = new HttpDelete(uri);
        return exec(method);
    }

    /**
     * Target URLに対してHTTP DELETEリクエストを送信します。
     *
     * @param url Target URL
     * @return HTTPレスポンス
     * @throws IOException
     * @throws URISyntaxException
     */
    public HttpResponseContainer delete(String url) throws IOException, URISyntaxException {
        Validator.validateEmptyArgument("url", url);
        URI uri = new URI(url);
        return delete(uri);
    }

    /**
     * パラメータ付きTarget URLに対してHTTP DELETEリクエストを送信します。
     * <pre>
     *    nameとvalueのマッピングは以下の通り
     *    Cat&Dog  Cat%26Dog
     *    A=B  A%3DB
     *    A B  A+B
     *    あ  %E3%81%82
     * </pre>
     *
     * @param url    Target URL
     * @param params HTTPパラメータリスト
     * @return HTTPレスポンス
     * @throws IOException
     * @throws URISyntaxException
     */
    public HttpResponseContainer delete(String url, List<NameValuePair> params) throws IOException, URISyntaxException {
        Validator.validateEmptyArgument("url", url);
        Validator.validateNullArgument("params", params);
        // Same query building as get(String, List). An empty list sends the URL unchanged.
        if (params.size() > 0) {
            String str = URLEncodedUtils.format(params, "UTF-8");
            url = String.format("%s?%s", url, str);
        }
        return delete(url);
    }
}
