/*
 * Queries the discovery endpoint with a GET that carries an access token and a scope list, and
 * returns the JSON body mapping names to service info. The two public overloads wrap the token and
 * timeout into an HttpOption and an HttpClientHelper. The package-private request then validates
 * its inputs, applies the stored proxy setting and sends. A 200 body goes through onSuccess; 407
 * becomes ProxyException, 401 becomes TOKEN_EXPIRED, and any other status goes to onFailed, which
 * reads the Bearer error from the WWW-Authenticate header.
 */
package com.velralio.auth;

import com.velralio.http.HttpClientHelper;
import com.velralio.http.HttpOption;
import com.velralio.http.HttpProxySettable;
import com.velralio.http.HttpResponseContainer;
import com.velralio.http.ProxyException;
import com.velralio.util.StringHelper;
import com.velralio.util.Validator;
import com.velralio.vc.HttpProxySetting;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DiscoveryClient implements HttpProxySettable {

    private static final Logger logger = LoggerFactory.getLogger(DiscoveryClient.class);

    private final URI discoveryUri;
    private HttpProxySetting httpProxySetting;

    /**
     * コンストラクタ
     *
     * @param discoveryUri
     */
    public DiscoveryClient(URI discoveryUri) {
        Validator.validateNullArgument("discoveryUri", discoveryUri);
        this.discoveryUri = discoveryUri;
    }

    /**
     * ディスカバリAPIに問い合わせを行います。<br>
     *
     * @param accessToken
     * @param scopes
     * @param timeOutMillis
     * @return ディスカバリレスポンス ブランクの可能性があります。
     * @throws DiscoveryClientException
     * @throws IOException
     */
    public JSONObject request(String accessToken, String[] scopes, int timeOutMillis) throws DiscoveryClientException,
            IOException {
        // The access token travels inside the HttpOption rather than among the query parameters.
        return request(scopes, new HttpOption(accessToken, timeOutMillis));
    }

    /**
     * ディスカバリAPIに問い合わせを行います。<br>
     *
     * @param scopes
     * @param httpOption
     * @return ディスカバリレスポンス ブランクの可能性があります。
     * @throws DiscoveryClientException
     * @throws IOException
     */
    public JSONObject request(String[] scopes, HttpOption httpOption) throws DiscoveryClientException, IOException {
        return request(new HttpClientHelper(httpOption), scopes);
    }

    JSONObject request(HttpClientHelper httpClientHelper, String[] scopes) throws DiscoveryClientException,
            IOException {

        logger.debug(String.format("[scope = %s, timeout = %d, httpOption = %s]", scopes,
                httpClientHelper.getHttpOption().getRequestTimeout(), httpClientHelper.getHttpOption()));

        // Before anything is sent, the scopes must be non-null, the option's access token
        // non-empty and each scope item non-empty, and the timeout is checked against 0.
        Validator.validateNullArgument("scope", scopes);
        Validator.validateEmptyArgument("accessToken", httpClientHelper.getHttpOption().getAccessToken());
        Validator.validateArgumentRange("timeout",
                httpClientHelper.getHttpOption().getRequestTimeout(), 0);
        for (String s : scopes) {
            Validator.validateEmptyArgument("scope item", s);
        }

        List<NameValuePair> params = new ArrayList<>();
        // All scopes are sent together as a single "scope" query parameter.
        params.add(new BasicNameValuePair("scope", StringHelper.toSpaceSeparatedValues(scopes)));

        httpClientHelper.getHttpOption().setHttpProxySetting(this.httpProxySetting);
        HttpResponseContainer container = httpClientHelper.get(this.discoveryUri, params);
        int code = container.getStatusCode();
        logger.info(String.valueOf(code));

        if (code == 407) {
            throw new ProxyException("Discovery request is failed with proxy authentication required.");
        } else if (code == 401) {
            String message = String.format("Discovery request is failed with token expired.");
            throw new DiscoveryClientException(DiscoveryError.TOKEN_EXPIRED, message);
        } else if (code != 200) {
            // onFailed throws on every path, so onSuccess is reached only for status 200.
            onFailed(container);
        }

        return onSuccess(container);
    }

    /**
     * A body that is not a JSON object becomes INVALID_RESPONSE, with the raw body text in the
     * message.
     */
    private static JSONObject onSuccess(HttpResponseContainer container) throws DiscoveryClientException {
        JSONObject json;
        try {
            logger.info(container.toString());
            json = container.getJSONBody();
        } catch (JSONException e) {
            String message = "Invalid Response Received: " + container.getStringBody();
            throw new DiscoveryClientException(DiscoveryError.INVALID_RESPONSE, message, e);
        }
        return json;
    }

    private static void onFailed(HttpResponseContainer container) throws DiscoveryClientException {
        // A non-200, non-401 reply without this header is reported as INVALID_RESPONSE.
        Header wwwAuthenticateHeader = container.getHttpResponse().getFirstHeader("WWW-Authenticate");
        if (wwwAuthenticateHeader == null) {
            throw new DiscoveryClientException(DiscoveryError.INVALID_RESPONSE, "Missing WWW-Authenticate header.");
        }
        HeaderElement[] elements = wwwAuthenticateHeader.getElements();
        String description = "";
        String error = "";
        boolean findBearer = false;
        for (HeaderElement element : elements) {
            String name = element.getName();

            // Apache's parser splits the header on commas into name=value elements, so a header
            // starting Bearer realm="api" yields an element named "Bearer realm", while a bare
            // Bearer yields "Bearer"; both count.
            if (name.equals("Bearer") || name.equals("Bearer realm")) {
                findBearer = true;
            } else if (name.equals("error")) {
                error = element.getValue();
            } else if (name.equals("error_description")) {
                description = element.getValue();
            }
        }

        // For example, Bearer realm="api", error="insufficient_scope", error_description="x" gives
        // INSUFFICIENT_SCOPE with the message "x". A missing error leaves "", which
        // DiscoveryError.getEnum turns into UNKNOWN_ERROR, and a repeated element name keeps the
        // last value.
        if (findBearer) {
            throw new DiscoveryClientException(DiscoveryError.getEnum(error), description);
        } else {
            throw new DiscoveryClientException(DiscoveryError.INVALID_RESPONSE,
                    "Missing Bearer in WWW-Authenticate header.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpProxySetting getHttpProxySetting() {
        return this.httpProxySetting;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHttpProxySetting(HttpProxySetting httpProxySetting) {
        this.httpProxySetting = httpProxySetting;
    }
}
