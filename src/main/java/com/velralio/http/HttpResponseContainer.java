/*
 * Reads a response's status code and whole body into memory at construction, decoding the body to
 * a string, or null when there is no entity. getJSONBody parses that string on each call.
 */
package com.velralio.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTPレスポンスを保持するクラス
 */
public class HttpResponseContainer {
    private static final Logger logger = LoggerFactory.getLogger(HttpResponseContainer.class);

    /**
     * Its entity content has already been consumed by the constructor.
     */
    private HttpResponse httpResponse;

    public HttpResponse getHttpResponse() {
        return httpResponse;
    }

    private final int statusCode;

    /**
     * ステータスコード
     *
     * @return ステータスコード
     */
    public int getStatusCode() {
        return statusCode;
    }


    private final String stringBody;

    /**
     * 文字列ボディ
     *
     * @return 文字列ボディ
     */
    public String getStringBody() {
        return stringBody;
    }

    /**
     * JSONボディ
     *
     * @return JSONボディ
     */
    public JSONObject getJSONBody() throws JSONException {
        // Parses anew on every call and returns a new object each time. Throws JSONException if
        // the body is not a JSON object.
        JSONObject obj = new JSONObject(stringBody);
        logger.trace(String.format("jsonBody=%s", obj));
        return obj;
    }

    /**
     * コンストラクタ
     *
     * @param httpResponse HTTPレスポンス
     * @throws IOException
     */
    public HttpResponseContainer(HttpResponse httpResponse) throws IOException {
        this.httpResponse = httpResponse;
        statusCode = httpResponse.getStatusLine().getStatusCode();
        logger.trace(String.format("statusCode=%d", statusCode));
        // The body must be read here because HttpClientHelper.execute builds this object inside
        // its response handler and then shuts the connection manager down. UTF-8 applies only when
        // the response declares no charset.
        stringBody = httpResponse.getEntity() != null ? EntityUtils.toString(httpResponse.getEntity(), "UTF-8") : null;
        logger.trace(String.format("stringBody=%s", stringBody));
    }

    @Override
    public String toString() {
        return "HttpResponseContainer{"
            + "statusCode=" + statusCode
            + ", stringBody='" + stringBody + '\''
            + '}';
    }

}
