/*
 * Talks to the roster HTTP service to fetch one or all entries and to add, update and delete
 * entries of the signed-in user. Each call is a JSON request to endpoint/selfCid, with /cid
 * appended when one entry is targeted. setDiscoveryInfo must run first: it sets the token,
 * endpoint and own cid, and sets the flag that every public request checks. Each public method
 * reads the token under the object lock and delegates to a package-private overload that performs
 * the request and turns a failed response into a RosterWebException through errorHandling. When
 * that exception carries ROSTER_ERROR_TOKEN_EXPIRED, the public method refreshes the token once
 * through the AuthorizationRefresher and repeats the request.
 */
package com.velralio.roster;

import com.velralio.auth.AuthClientException;
import com.velralio.auth.AuthToken;
import com.velralio.auth.AuthorizationRefresher;
import com.velralio.auth.AuthorizedServiceClient;
import com.velralio.auth.DiscoveryClientException;
import com.velralio.http.HttpClientHelper;
import com.velralio.http.HttpOption;
import com.velralio.http.HttpProxySettable;
import com.velralio.http.HttpRequestTimeoutException;
import com.velralio.http.HttpResponseContainer;
import com.velralio.util.Validator;
import com.velralio.vc.HttpProxySetting;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RosterWebClient implements HttpProxySettable, AuthorizedServiceClient {
    public static final String ROSTER_SERVICE_HTTP_API = "https://ucs.velralio.com/scope/api/roster.http";
    public static final String USERINFO_QUERY = "https://ucs.velralio.com/scope/api/userinfo";
    private static final Logger logger = LoggerFactory.getLogger(RosterWebClient.class);
    /**
     * Set by setDiscoveryInfo and replaced on each refresh; the public methods read and write it
     * only while holding the lock.
     */
    private AuthToken authToken;
    private String endpoint;
    private HttpProxySetting httpProxySetting;
    /**
     * Set to true only by setDiscoveryInfo and never cleared. Until it is true, every public
     * request throws IllegalStateException.
     */
    private boolean isAlreadyAuthenticated;
    /**
     * Must be set before any request hits an expired token, because the retry path calls refresh
     * on it.
     */
    private AuthorizationRefresher refresher;
    /**
     * Read from the userinfo discovery entry. It forms the first path segment after the endpoint
     * in every request URL.
     */
    private String selfCid;

    /**
     * The token is copied out under the lock so the HTTP call runs without holding it. Only one
     * retry is made: if the repeated request fails for any reason, including another expiry, that
     * exception propagates.
     */
    public Roster get(String cid, int timeoutMs) throws RosterWebException, AuthClientException, DiscoveryClientException, JSONException, IOException {
        AuthToken currentAuthToken;
        synchronized (this) {
            if (this.isAlreadyAuthenticated) {
                currentAuthToken = this.authToken;
            } else {
                throw new IllegalStateException("You must authenticate before request.");
            }
        }
        try {
            return get(new HttpClientHelper(new HttpOption(currentAuthToken.getAccessToken(), timeoutMs)), cid);
        } catch (RosterWebException e) {
            if (e.getError() != RosterWebError.ROSTER_ERROR_TOKEN_EXPIRED) {
                throw e;
            }
            AuthToken refreshedAuthToken;
            synchronized (this) {
                // Refreshing inside the lock serializes concurrent expiries. The refresh starts
                // from the current field value, which another thread may already have replaced.
                refreshedAuthToken = this.refresher.refresh(this.authToken);
                this.authToken = refreshedAuthToken;
            }
            return get(new HttpClientHelper(new HttpOption(refreshedAuthToken.getAccessToken(), timeoutMs)), cid);
        }
    }

    /**
     * Requests endpoint/selfCid/cid. Status 200 parses the body into a Roster, and any other
     * status goes to errorHandling. The return null is never reached because errorHandling always
     * throws.
     */
    Roster get(HttpClientHelper client, String cid) throws RosterWebException {
        Validator.validateCID("cid", cid);
        Validator.validateArgumentRange("timeout", client.getHttpOption().getRequestTimeout(), 0);
        try {
            URI uri = new URI(String.format("%s/%s/%s", this.endpoint, this.selfCid, cid));
            // The proxy setting is copied onto this request's option each time, so a change made
            // with setHttpProxySetting applies from the next call.
            client.getHttpOption().setHttpProxySetting(this.httpProxySetting);
            HttpResponseContainer response = client.get(uri);
            logger.info(String.format("response = %s", new Object[]{response}));
            if (response.getStatusCode() == 200) {
                return new Roster(response.getJSONBody());
            }
            errorHandling(response);
            return null;
        } catch (HttpRequestTimeoutException e) {
            throw new RosterWebException(RosterWebError.ROSTER_TIME_OUT, e);
        } catch (IOException e) {
            throw new RosterWebException(RosterWebError.ROSTER_NETWORK_ERROR, e);
        } catch (JSONException e) {
            throw new RosterWebException(RosterWebError.ROSTER_ERROR_JSON, e);
        } catch (URISyntaxException e) {
            throw new RosterWebException(RosterWebError.ROSTER_ERROR_URL, e);
        }
    }

    /**
     * Fetches the whole roster, with the same token snapshot and single retry on expiry as the
     * single-entry get.
     */
    public Roster[] get(int timeoutMs) throws RosterWebException, AuthClientException, DiscoveryClientException, JSONException, IOException {
        AuthToken currentAuthToken;
        synchronized (this) {
            if (this.isAlreadyAuthenticated) {
                currentAuthToken = this.authToken;
            } else {
                throw new IllegalStateException("You must authenticate before request.");
            }
        }
        try {
            return get(new HttpClientHelper(new HttpOption(currentAuthToken.getAccessToken(), timeoutMs)));
        } catch (RosterWebException e) {
            if (e.getError() != RosterWebError.ROSTER_ERROR_TOKEN_EXPIRED) {
                throw e;
            }
            AuthToken refreshedAuthToken;
            synchronized (this) {
                refreshedAuthToken = this.refresher.refresh(this.authToken);
                this.authToken = refreshedAuthToken;
            }
            return get(new HttpClientHelper(new HttpOption(refreshedAuthToken.getAccessToken(), timeoutMs)));
        }
    }

    /**
     * Requests endpoint/selfCid. A 200 body must hold a "results" array and an int
     * "total_results", and the returned array is sized by total_results. For example,
     * total_results 2 with three results gives two entries. If total_results exceeds the array
     * length, getJSONObject throws and the call fails with ROSTER_ERROR_JSON; total_results 0
     * gives an empty array.
     */
    Roster[] get(HttpClientHelper client) throws RosterWebException {
        Validator.validateArgumentRange("timeout", client.getHttpOption().getRequestTimeout(), 0);
        try {
            URI uri = new URI(String.format("%s/%s", this.endpoint, this.selfCid));
            client.getHttpOption().setHttpProxySetting(this.httpProxySetting);
            HttpResponseContainer container = client.get(uri);
            logger.info(String.format("response = %s", new Object[]{container}));
            if (container.getStatusCode() == 200) {
                JSONObject body = container.getJSONBody();
                JSONArray results = body.getJSONArray("results");
                int totalResults = body.getInt("total_results");
                Roster[] rosterArray = new Roster[totalResults];
                for (int i = 0; i < totalResults; i++) {
                    rosterArray[i] = new Roster(results.getJSONObject(i));
                }
                return rosterArray;
            }
            errorHandling(container);
            return null;
        } catch (HttpRequestTimeoutException e) {
            throw new RosterWebException(RosterWebError.ROSTER_TIME_OUT, e);
        } catch (IOException e) {
            throw new RosterWebException(RosterWebError.ROSTER_NETWORK_ERROR, e);
        } catch (JSONException e) {
            throw new RosterWebException(RosterWebError.ROSTER_ERROR_JSON, e);
        } catch (URISyntaxException e) {
            throw new RosterWebException(RosterWebError.ROSTER_ERROR_URL, e);
        }
    }

    /**
     * Passes null sender names, so the request body carries no sender keys.
     */
    public Roster add(String cid, String name, String nameKana, int timeoutMs) throws RosterWebException, AuthClientException, DiscoveryClientException, JSONException, IOException {
        return add(cid, name, nameKana, null, null, timeoutMs);
    }

    /**
     * Uses the same token snapshot and single retry on expiry. The retry sends the POST a second
     * time.
     */
    public Roster add(String cid, String name, String nameKana, String senderName, String senderNameKana, int timeoutMs) throws RosterWebException, AuthClientException, DiscoveryClientException, JSONException, IOException {
        AuthToken currentAuthToken;
        synchronized (this) {
            if (this.isAlreadyAuthenticated) {
                currentAuthToken = this.authToken;
            } else {
                throw new IllegalStateException("You must authenticate before request.");
            }
        }
        try {
            return add(new HttpClientHelper(new HttpOption(currentAuthToken.getAccessToken(), timeoutMs)), cid, name, nameKana, senderName, senderNameKana);
        } catch (RosterWebException e) {
            if (e.getError() != RosterWebError.ROSTER_ERROR_TOKEN_EXPIRED) {
                throw e;
            }
            AuthToken refreshedAuthToken;
            synchronized (this) {
                refreshedAuthToken = this.refresher.refresh(this.authToken);
                this.authToken = refreshedAuthToken;
            }
            return add(new HttpClientHelper(new HttpOption(refreshedAuthToken.getAccessToken(), timeoutMs)), cid, name, nameKana, senderName, senderNameKana);
        }
    }

    /**
     * cid, name and nameKana are checked before any network call, and a name or kana that fails
     * the character rules throws with its own error code. Only status 201 counts as success; any
     * other status, including 200, goes to errorHandling.
     */
    Roster add(HttpClientHelper client, String cid, String name, String nameKana, String senderName, String senderNameKana) throws RosterWebException {
        Validator.validateCID("cid", cid);
        Validator.validateNullArgument("name", name);
        Validator.validateNullArgument("nameKana", nameKana);
        Validator.validateArgumentRange("timeout", client.getHttpOption().getRequestTimeout(), 0);
        if (!Validator.validateName(name)) {
            throw new RosterWebException(RosterWebError.ROSTER_INVALID_NAME_CHARACTER, "roster request failed with invalid name character");
        } else if (!Validator.validateNameKana(nameKana)) {
            throw new RosterWebException(RosterWebError.ROSTER_INVALID_NAME_KANA_CHARACTER, "roster request failed with invalid nameKana character");
        } else {
            try {
                URI uri = new URI(String.format("%s/%s", new Object[]{this.endpoint, this.selfCid}));
                Map<String, String> body = new HashMap<>();
                body.put("udc_id", cid);
                body.put("name", name);
                body.put("name_kana", nameKana);
                // Sender names are added only when non-null. They pass the same character checks,
                // and a failure throws before the POST is sent.
                if (senderName != null) {
                    if (!Validator.validateName(senderName)) {
                        throw new RosterWebException(RosterWebError.ROSTER_INVALID_NAME_CHARACTER, "roster request failed with invalid name character");
                    }
                    body.put("sender_name", senderName);
                }
                if (senderNameKana != null) {
                    if (!Validator.validateNameKana(senderNameKana)) {
                        throw new RosterWebException(RosterWebError.ROSTER_INVALID_NAME_KANA_CHARACTER, "roster request failed with invalid senderNameKana character");
                    }
                    body.put("sender_name_kana", senderNameKana);
                }
                JSONObject jsonObject = new JSONObject(body);
                HttpOption option = client.getHttpOption();
                option.setHttpProxySetting(this.httpProxySetting);
                // Logs the request option at info level before posting.
                logger.info(String.format("request = %s", new Object[]{option.toString()}));
                HttpResponseContainer container = client.post(uri, jsonObject);
                logger.info(String.format("response = %s", new Object[]{container}));
                if (container.getStatusCode() == 201) {
                    return new Roster(container.getJSONBody());
                }
                errorHandling(container);
                return null;
            } catch (HttpRequestTimeoutException e) {
                throw new RosterWebException(RosterWebError.ROSTER_TIME_OUT, e);
            } catch (IOException e) {
                throw new RosterWebException(RosterWebError.ROSTER_NETWORK_ERROR, e);
            } catch (JSONException e) {
                throw new RosterWebException(RosterWebError.ROSTER_ERROR_JSON, e);
            } catch (URISyntaxException e) {
                throw new RosterWebException(RosterWebError.ROSTER_ERROR_URL, e);
            }
        }
    }

    /**
     * Uses the same token snapshot and single retry on expiry; the retry repeats the PUT.
     */
    public Roster update(String cid, String name, String nameKana, Roster.Type type, int timeoutMs) throws RosterWebException, AuthClientException, DiscoveryClientException, JSONException, IOException {
        AuthToken currentAuthToken;
        synchronized (this) {
            if (this.isAlreadyAuthenticated) {
                currentAuthToken = this.authToken;
            } else {
                throw new IllegalStateException("You must authenticate before request.");
            }
        }
        try {
            return update(new HttpClientHelper(new HttpOption(currentAuthToken.getAccessToken(), timeoutMs)), cid, name, nameKana, type);
        } catch (RosterWebException e) {
            if (e.getError() != RosterWebError.ROSTER_ERROR_TOKEN_EXPIRED) {
                throw e;
            }
            AuthToken refreshedAuthToken;
            synchronized (this) {
                refreshedAuthToken = this.refresher.refresh(this.authToken);
                this.authToken = refreshedAuthToken;
            }
            return update(new HttpClientHelper(new HttpOption(refreshedAuthToken.getAccessToken(), timeoutMs)), cid, name, nameKana, type);
        }
    }

    /**
     * type must be non-null. Status 200 returns the updated entry, 204 returns null without error,
     * and any other status goes to errorHandling, so callers must be ready for a null result.
     */
    Roster update(HttpClientHelper client, String cid, String name, String nameKana, Roster.Type type) throws RosterWebException {
        Validator.validateCID("cid", cid);
        Validator.validateNullArgument("name", name);
        Validator.validateNullArgument("nameKana", nameKana);
        Validator.validateNullArgument("type", type);
        Validator.validateArgumentRange("timeout", client.getHttpOption().getRequestTimeout(), 0);
        if (!Validator.validateName(name)) {
            throw new RosterWebException(RosterWebError.ROSTER_INVALID_NAME_CHARACTER, "roster request failed with invalid name character");
        } else if (!Validator.validateNameKana(nameKana)) {
            throw new RosterWebException(RosterWebError.ROSTER_INVALID_NAME_KANA_CHARACTER, "roster request failed with invalid nameKana character");
        } else {
            try {
                URI uri = new URI(String.format("%s/%s/%s", this.endpoint, this.selfCid, cid));
                Map<String, String> body = new HashMap<>();
                body.put("name", name);
                body.put("name_kana", nameKana);
                // NONE leaves "type" out of the body, so only the names change. Any other value is
                // sent as its lower-cased name, for example UNSUBSCRIBED becomes "unsubscribed".
                if (!type.equals(Roster.Type.NONE)) {
                    body.put("type", type.toString());
                }
                JSONObject jsonObject = new JSONObject(body);
                client.getHttpOption().setHttpProxySetting(this.httpProxySetting);
                HttpResponseContainer container = client.put(uri, jsonObject);
                logger.info(String.format("response = %s", new Object[]{container}));
                int statusCode = container.getStatusCode();
                if (statusCode == 200) {
                    return new Roster(container.getJSONBody());
                }
                // A 204 is treated as success with no body, which is why it returns null instead
                // of reaching errorHandling.
                if (statusCode != 204) {
                    errorHandling(container);
                    return null;
                }
                logger.info("update to UNSUBSCRIBED return null as result");
                return null;
            } catch (HttpRequestTimeoutException e) {
                throw new RosterWebException(RosterWebError.ROSTER_TIME_OUT, e);
            } catch (IOException e) {
                throw new RosterWebException(RosterWebError.ROSTER_NETWORK_ERROR, e);
            } catch (JSONException e) {
                throw new RosterWebException(RosterWebError.ROSTER_ERROR_JSON, e);
            } catch (URISyntaxException e) {
                throw new RosterWebException(RosterWebError.ROSTER_ERROR_URL, e);
            }
        }
    }

    /**
     * Uses the same token snapshot and single retry on expiry; the retry repeats the DELETE.
     */
    public void delete(String cid, int timeoutMs) throws RosterWebException, AuthClientException, DiscoveryClientException, JSONException, IOException {
        AuthToken currentAuthToken;
        synchronized (this) {
            if (this.isAlreadyAuthenticated) {
                currentAuthToken = this.authToken;
            } else {
                throw new IllegalStateException("You must authenticate before request.");
            }
        }
        try {
            delete(new HttpClientHelper(new HttpOption(currentAuthToken.getAccessToken(), timeoutMs)), cid);
        } catch (RosterWebException e) {
            if (e.getError() != RosterWebError.ROSTER_ERROR_TOKEN_EXPIRED) {
                throw e;
            }
            AuthToken refreshedAuthToken;
            synchronized (this) {
                refreshedAuthToken = this.refresher.refresh(this.authToken);
                this.authToken = refreshedAuthToken;
            }
            delete(new HttpClientHelper(new HttpOption(refreshedAuthToken.getAccessToken(), timeoutMs)), cid);
        }
    }

    /**
     * Only status 204 counts as success; any other status, including 200, goes to errorHandling
     * and throws.
     */
    void delete(HttpClientHelper client, String cid) throws RosterWebException {
        Validator.validateCID("cid", cid);
        Validator.validateArgumentRange("timeout", client.getHttpOption().getRequestTimeout(), 0);
        try {
            URI uri = new URI(String.format("%s/%s/%s", this.endpoint, this.selfCid, cid));
            client.getHttpOption().setHttpProxySetting(this.httpProxySetting);
            HttpResponseContainer container = client.delete(uri);
            logger.info(String.format("response = %s", new Object[]{container}));
            if (container.getStatusCode() != 204) {
                errorHandling(container);
            }
        } catch (HttpRequestTimeoutException e) {
            throw new RosterWebException(RosterWebError.ROSTER_TIME_OUT, e);
        } catch (IOException e) {
            throw new RosterWebException(RosterWebError.ROSTER_NETWORK_ERROR, e);
        } catch (JSONException e) {
            throw new RosterWebException(RosterWebError.ROSTER_ERROR_JSON, e);
        } catch (URISyntaxException e) {
            throw new RosterWebException(RosterWebError.ROSTER_ERROR_URL, e);
        }
    }

    /**
     * Always throws. 407 gives a proxy-authentication error, and 401 gives
     * ROSTER_ERROR_TOKEN_EXPIRED, the only code that makes the public methods refresh and retry.
     * Any other status parses the body: an "error" of "invalid_token" gives ROSTER_INVALID_REQUEST
     * and must come with a "scope" key, while any other "error" gives ROSTER_UNKNOWN_ERROR. A body
     * without "error" or "errors" also gives ROSTER_UNKNOWN_ERROR. A body that cannot be parsed
     * throws JSONException instead.
     */
    private void errorHandling(HttpResponseContainer container) throws JSONException, RosterWebException {
        logger.warn(String.format("RosterWebClient response error. response = %s", new Object[]{container}));
        if (container.getStatusCode() == 407) {
            throw new RosterWebException(RosterWebError.ROSTER_PROXY_AUTHENTICATION_FAILED, "roster request is failed with proxy authentication required.");
        } else if (container.getStatusCode() == 401) {
            String errorMessage = String.format("roster request is failed with token expired.", new Object[0]);
            logger.error(errorMessage);
            throw new RosterWebException(RosterWebError.ROSTER_ERROR_TOKEN_EXPIRED, errorMessage);
        } else {
            JSONObject ucsError = container.getJSONBody();
            if (ucsError.has("error")) {
                String error = ucsError.getString("error");
                if (error.equals("invalid_token")) {
                    String scope = ucsError.getString("scope");
                    logger.info(String.format("%s at %s", new Object[]{error, scope}));
                    throw new RosterWebException(RosterWebError.ROSTER_INVALID_REQUEST, error);
                }
                throw new RosterWebException(RosterWebError.ROSTER_UNKNOWN_ERROR, error);
            } else if (ucsError.has("errors")) {
                JSONArray errors = ucsError.getJSONArray("errors");
                // Only the first entry of "errors" is used. Its message_id selects the error code
                // and its message becomes the exception text, and an empty array throws
                // JSONException.
                String messageId = errors.getJSONObject(0).getString("message_id");
                throw new RosterWebException(RosterWebError.getEnum(messageId), errors.getJSONObject(0).getString("message"));
            } else {
                throw new RosterWebException(RosterWebError.ROSTER_UNKNOWN_ERROR, container.toString());
            }
        }
    }

    public synchronized void setAuthorizationRefresher(AuthorizationRefresher refresher) {
        this.refresher = refresher;
    }

    public synchronized HttpProxySetting getHttpProxySetting() {
        return this.httpProxySetting;
    }

    public synchronized void setHttpProxySetting(HttpProxySetting httpProxySetting) {
        this.httpProxySetting = httpProxySetting;
    }

    /**
     * Returns the roster API and userinfo URLs in that order, as a list that cannot be modified.
     */
    public List<String> getScope() {
        return Collections.unmodifiableList(Arrays.asList(new String[]{ROSTER_SERVICE_HTTP_API, USERINFO_QUERY}));
    }

    /**
     * True only when both URLs are present; extra entries in the list do not matter.
     */
    public boolean containsScope(List<String> scope) {
        if (scope.contains(ROSTER_SERVICE_HTTP_API) && scope.contains(USERINFO_QUERY)) {
            return true;
        }
        return false;
    }

    /**
     * The roster entry is checked first, so a map missing both entries reports
     * ROSTER_SERVICE_HTTP_API. If the roster entry exists but userinfo does not, the token and
     * endpoint are already replaced when the exception is thrown, and the flag keeps its earlier
     * value. The flag becomes true only after the userinfo "udc_id" has been read.
     */
    public synchronized void setDiscoveryInfo(String clientId, Map<String, JSONObject> discoveryInfos) throws JSONException {
        JSONObject rosterServiceInfo = discoveryInfos.get(ROSTER_SERVICE_HTTP_API);
        if (rosterServiceInfo != null) {
            this.authToken = AuthToken.parse(rosterServiceInfo);
            this.endpoint = rosterServiceInfo.getString("endpoint");
            JSONObject userinfo = discoveryInfos.get(USERINFO_QUERY);
            if (userinfo != null) {
                this.selfCid = userinfo.getString("udc_id");
                this.isAlreadyAuthenticated = true;
            } else {
                throw new JSONException("USERINFO_QUERY is not found.");
            }
        } else {
            throw new JSONException("ROSTER_SERVICE_HTTP_API is not found.");
        }
    }
}
