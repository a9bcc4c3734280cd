/*
 * Talks to the token endpoint with form-encoded POSTs. request performs a password grant for a
 * list of scopes using the stored client credentials and cid/password, and refresh performs a
 * refresh-token grant for an existing AuthToken. The public overloads build an HttpClientHelper
 * and delegate to package-private ones that take a helper; those copy the stored proxy setting
 * into its options on each call. A 200 reply returns the parsed JSON body, a 407 raises
 * ProxyException, and any other status goes to handleError, which turns the error body into an
 * AuthClientException.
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AuthenticationClient implements HttpProxySettable {

    private static final Logger logger = LoggerFactory.getLogger(AuthenticationClient.class);

    /**
     * Form field names and grant types sent to the token endpoint; the RESPONSE_* keys are also
     * read by AuthClient when it takes the token and scope from a reply.
     */
    protected static final String PARAM_GRANT_TYPE = "grant_type";
    protected static final String PARAM_CLIENT_ID = "client_id";
    protected static final String PARAM_CLIENT_SECRET = "client_secret";
    protected static final String PARAM_USERNAME = "username";
    protected static final String PARAM_PASSWORD = "password";
    protected static final String PARAM_SCOPE = "scope";
    protected static final String PARAM_REFRESH_TOKEN = "refresh_token";

    protected static final String GRANT_TYPE = "password";
    protected static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";

    protected static final String RESPONSE_ACCESS_TOKEN = "access_token";
    protected static final String RESPONSE_SCOPE = "scope";

    /**
     * Credentials are fixed at construction; only the proxy setting can change later.
     */
    private final URI authUrl;
    private final String clientId;
    private final String clientSecret;
    private final String cid;
    private final String password;
    private HttpProxySetting httpProxySetting;

    /**
     * コンストラクタ
     *
     * @param authUrl
     * @param clientId
     * @param clientSecret
     * @param cid
     * @param password
     */
    public AuthenticationClient(URI authUrl, String clientId, String clientSecret, String cid, String password) {
        Validator.validateNullArgument("authUrl", authUrl);
        Validator.validateEmptyArgument("clientId", clientId);
        Validator.validateEmptyArgument("clientSecret", clientSecret);
        Validator.validateEmptyArgument("cid", cid);
        Validator.validateEmptyArgument("password", password);

        this.authUrl = authUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.cid = cid;
        this.password = password;
    }

    /**
     * 認証情報を要求します。<br>
     * 401エラーや中身の異常を指すものではありませんのでご注意ください。（AuthClientExceptionにError情報をセット）
     *
     * @param scope         要求するスコープのリスト
     * @param timeOutMillis タイムアウト（ミリ秒）を指定します。
     * @return 認証情報 {@link #RESPONSE_ACCESS_TOKEN}, {@link #RESPONSE_SCOPE}を含む。
     * @throws AuthClientException
     * @throws JSONException
     */
    public JSONObject request(List<String> scope, int timeOutMillis) throws IOException, AuthClientException,
            JSONException {
        // Each call gets its own HttpOption carrying the timeout and a new helper built from it.
        HttpOption httpOption = new HttpOption();
        httpOption.setRequestTimeout(timeOutMillis);
        return request(new HttpClientHelper(httpOption), scope);
    }

    /**
     * 認証情報を要求します。
     *
     * @param httpClientHelper
     * @param scope            要求するスコープのリスト
     * @return 認証情報 {@link #RESPONSE_ACCESS_TOKEN}, {@link #RESPONSE_SCOPE}を含む。
     * @throws AuthClientException
     * @throws JSONException
     */
    JSONObject request(HttpClientHelper httpClientHelper, List<String> scope) throws IOException,
            AuthClientException, JSONException {

        // Logs clientId, cid, scope and timeout, with the secret and the password written as ***.
        logger.debug(String.format(
                "[clientId = %s, clientSecret = ***, cid = %s, password = ***, scope = %s, timeout = %d, httpOption = %s]",
                this.clientId, this.cid, scope, httpClientHelper.getHttpOption().getRequestTimeout(),
                httpClientHelper.getHttpOption()));

        // The list must be non-null and each item non-empty, and the timeout is checked against 0;
        // all of this happens before any network work.
        Validator.validateNullArgument("scope", scope);

        for (String s : scope) {
            Validator.validateEmptyArgument("items in scope", s);
        }

        Validator.validateArgumentRange("timeout",
                httpClientHelper.getHttpOption().getRequestTimeout(), 0);

        final List<NameValuePair> params = new ArrayList<>();
        // Password grant: cid is sent as the username field, and the whole scope list goes into
        // one scope field via StringHelper.toSpaceSeparatedValues.
        params.add(new BasicNameValuePair(PARAM_GRANT_TYPE, GRANT_TYPE));
        params.add(new BasicNameValuePair(PARAM_CLIENT_ID, this.clientId));
        params.add(new BasicNameValuePair(PARAM_CLIENT_SECRET, this.clientSecret));
        params.add(new BasicNameValuePair(PARAM_USERNAME, this.cid));
        params.add(new BasicNameValuePair(PARAM_PASSWORD, this.password));
        params.add(new BasicNameValuePair(PARAM_SCOPE, StringHelper.toSpaceSeparatedValues(scope)));

        // The proxy setting is read at call time, so a setHttpProxySetting made after construction
        // applies to this request.
        httpClientHelper.getHttpOption().setHttpProxySetting(this.httpProxySetting);
        HttpResponseContainer container = httpClientHelper.post(this.authUrl, params);

        // handleError throws on every path, so the body is parsed as a token reply only for status
        // 200.
        if (container.getStatusCode() == 407) {
            throw new ProxyException("Auth request is failed with proxy authentication required.");
        } else if (container.getStatusCode() != 200) {
            handleError(container);
        }

        return container.getJSONBody();
    }

    /**
     * 認証情報を更新します。
     *
     * @param authToken
     * @return 認証情報 {@link #RESPONSE_ACCESS_TOKEN}, {@link #RESPONSE_SCOPE}を含む。
     * @throws AuthClientException
     * @throws JSONException
     */
    public JSONObject refresh(AuthToken authToken) throws IOException, AuthClientException, JSONException {
        // The helper is built with its defaults; no timeout is set here, unlike in request.
        return refresh(new HttpClientHelper(), authToken);
    }

    /**
     * 認証情報を更新します。
     *
     * @param httpClientHelper
     * @param authToken
     * @return 認証情報 {@link #RESPONSE_ACCESS_TOKEN}, {@link #RESPONSE_SCOPE}を含む。
     * @throws AuthClientException
     * @throws JSONException
     */
    JSONObject refresh(HttpClientHelper httpClientHelper, AuthToken authToken) throws IOException,
            AuthClientException, JSONException {
        logger.debug(String.format("refreshToken = ***, clientId = %s, clientSecret = ***]", this.clientId));

        // The token must be non-null; only its refresh token and the client credentials are sent,
        // with no scope or user credentials.
        Validator.validateNullArgument("authToken", authToken);

        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(PARAM_GRANT_TYPE, GRANT_TYPE_REFRESH_TOKEN));
        params.add(new BasicNameValuePair(PARAM_REFRESH_TOKEN, authToken.getRefreshToken()));
        params.add(new BasicNameValuePair(PARAM_CLIENT_ID, this.clientId));
        params.add(new BasicNameValuePair(PARAM_CLIENT_SECRET, this.clientSecret));

        httpClientHelper.getHttpOption().setHttpProxySetting(this.httpProxySetting);
        HttpResponseContainer container = httpClientHelper.post(this.authUrl, params);

        if (container.getStatusCode() == 407) {
            throw new ProxyException("Auth request is failed with proxy authentication required.");
        } else if (container.getStatusCode() != 200) {
            handleError(container);
        }

        return container.getJSONBody();
    }

    /**
     * Never returns normally: it throws either INVALID_RESPONSE or the category named in the body.
     */
    private static void handleError(HttpResponseContainer container) throws AuthClientException {
        String error;
        String description;
        try {
            // The body must be JSON with a string "error"; if it is not, the raw body text goes
            // into the INVALID_RESPONSE message. error_description is optional and defaults to an
            // empty string.
            JSONObject json = container.getJSONBody();
            error = json.getString("error");
            if (json.has("error_description")) {
                description = json.getString("error_description");
            } else {
                description = "";
            }
        } catch (JSONException e) {
            String message = "Invalid Response Received: " + container.getStringBody();
            throw new AuthClientException(AuthError.INVALID_RESPONSE, message, e);
        }

        logger.error(String.format("Failed to auth: %s %s", error, description));
        // For example, {"error":"invalid_grant","error_description":"expired"} becomes
        // INVALID_GRANT with the message "expired", and an unknown code becomes UNKNOWN_ERROR.
        throw new AuthClientException(AuthError.getEnum(error), description);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized HttpProxySetting getHttpProxySetting() {
        return this.httpProxySetting;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setHttpProxySetting(HttpProxySetting httpProxySetting) {
        this.httpProxySetting = httpProxySetting;
    }
}
