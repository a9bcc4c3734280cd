/*
 * Resolves a cid to a jid through an HTTP GET against the profile endpoint, caching each
 * successful answer in memory. setDiscoveryInfo must run first: it stores the access token and
 * endpoint from the discovery entry for SCOPE and marks the client authenticated. Until then, a
 * request that misses the cache throws IllegalStateException. The public get tries the current
 * token and, when the service answers 401, refreshes it once through the AuthorizationRefresher
 * and repeats the request. The package-private get performs a single request and turns every
 * failure into a ProfileClientException with a ProfileError.
 */
package com.velralio.vc;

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

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProfileClient implements HttpProxySettable, AuthorizedServiceClient {
    public static final String SCOPE = "https://ucs.velralio.com/scope/api/profile";
    private static final Logger LOGGER = LoggerFactory.getLogger(ProfileClient.class);

    /**
     * Maps cid to jid; filled only on successful lookups and emptied only by clearCache, with no
     * expiry.
     */
    private final Map<String, String> jidCache;

    private boolean isAlreadyAuthenticated;

    private AuthorizationRefresher refresher;

    private AuthToken authToken;
    private String endpoint;

    private HttpProxySetting httpProxySetting;

    public ProfileClient() {
        super();
        jidCache = Collections.synchronizedMap(new HashMap<String, String>());
    }

    public String get(String cid, int timeout) throws ProfileClientException, AuthClientException, DiscoveryClientException, JSONException, IOException {
        // A cache hit returns before the authentication check, so it works even before
        // setDiscoveryInfo.
        String cachedJid = jidCache.get(cid);
        if (cachedJid != null) {
            LOGGER.info(String.format("got JID form cache.[cid=%s jid=%s]", cid, cachedJid));
            return cachedJid;
        }

        AuthToken at;

        // The token is read under the lock and used outside it, so a refresh on another thread
        // doesn't change it mid-request.
        synchronized (this) {
            if (!isAlreadyAuthenticated) {
                throw new IllegalStateException("You must authenticate before request.");
            }

            at = this.authToken;
        }

        try {
            return get(new HttpClientHelper(new HttpOption(at.getAccessToken(), timeout)), cid);
        } catch (ProfileClientException e) {
            // Only TOKEN_EXPIRED, which the inner get raises for HTTP 401, leads to a retry; any
            // other error propagates.
            if (e.getError() != ProfileError.TOKEN_EXPIRED) {
                throw e;
            }
        }

        synchronized (this) {
            // The refreshed token replaces the shared one for later calls too. refresher must have
            // been set, or this call throws NullPointerException, and only this one retry is made,
            // its failures propagating unchanged.
            at = this.authToken = refresher.refresh(this.authToken);
        }

        return get(new HttpClientHelper(new HttpOption(at.getAccessToken(), timeout)), cid);
    }

    /**
     * Performs one lookup with the given helper, whose option carries the access token and
     * timeout.
     */
    String get(HttpClientHelper httpClientHelper, String cid) throws ProfileClientException {
        Validator.validateNullArgument("cid", cid);
        Validator.validateArgumentRange("timeout", httpClientHelper.getHttpOption().getRequestTimeout(), 0);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cid", cid));
        try {
            // The current proxy setting is copied into the request options before each call.
            httpClientHelper.getHttpOption().setHttpProxySetting(httpProxySetting);
            // Send request to retrieve jid from cid
            HttpResponseContainer response = httpClientHelper.get(this.endpoint, params);

            LOGGER.info(String.format("response = %s", response));

            int statusCode = response.getStatusCode();
            if (statusCode == 200) {
                JSONObject jsonBody = response.getJSONBody();
                // A results_count of 0 means no account has this cid; otherwise the first result's
                // jid is taken and cached, even if more were returned.
                int resultsCount = jsonBody.getInt("results_count");
                if (resultsCount == 0) {
                    String message = String.format("account not found.");
                    LOGGER.error(message);
                    throw new ProfileClientException(ProfileError.PROFILE_ERROR_USER_NOT_FOUND, message);
                } else {
                    String jid = jsonBody.getJSONArray("results").getJSONObject(0).getString("jid");
                    LOGGER.info(String.format("add to JID cache.[cid=%s jid=%s]", cid, jid));
                    jidCache.put(cid, jid);
                    return jid;
                }
            } else if (statusCode == 401) {
                // 401 is reported as TOKEN_EXPIRED, the one code the public get retries on.
                String message = String.format("Profile request is failed with token expired.");
                LOGGER.error(message);
                throw new ProfileClientException(ProfileError.TOKEN_EXPIRED, message);
            } else if (statusCode == 407) {
                String message = String.format("Profile request is failed with proxy authentication required.");
                LOGGER.error(message);
                throw new ProfileClientException(ProfileError.PROXY_AUTHENTICATION_FAILED, message);
            } else {
                // Other codes expect a JSON body with an error field; if that field is missing,
                // the JSONException is caught below and reported as PROFILE_ERROR_FATAL.
                JSONObject jsonBody = response.getJSONBody();
                String error = jsonBody.getString("error");
                String errorDescription = jsonBody.optString("error_description");
                LOGGER.error(String.format("Profile request is failed.error=%s error_description=%s", error, errorDescription));
                throw new ProfileClientException(ProfileError.getEnum(error), errorDescription);
            }
        } catch (HttpRequestTimeoutException e) {
            LOGGER.error("Profile request is failed.", e);
            // Timeouts map to TIME_OUT, other I/O failures to NETWORK_ERROR, and JSON or URI
            // failures to PROFILE_ERROR_FATAL.
            throw new ProfileClientException(ProfileError.TIME_OUT, e);
        } catch (IOException e) {
            LOGGER.error("Profile request is failed.", e);
            throw new ProfileClientException(ProfileError.NETWORK_ERROR, e);
        } catch (JSONException | URISyntaxException e) {
            LOGGER.error("Profile request is failed.", e);
            throw new ProfileClientException(ProfileError.PROFILE_ERROR_FATAL, e);
        }
    }

    /**
     * Drops all cached mappings, so the next get for any cid queries the service again.
     */
    public void clearCache() {
        LOGGER.info("clear JID Cache.");
        this.jidCache.clear();
    }

    @Override
    public synchronized void setAuthorizationRefresher(AuthorizationRefresher refresher) {
        this.refresher = refresher;
    }

    @Override
    public synchronized HttpProxySetting getHttpProxySetting() {
        return httpProxySetting;
    }

    @Override
    public synchronized void setHttpProxySetting(HttpProxySetting proxySetting) {
        this.httpProxySetting = proxySetting;
    }

    @Override
    public List<String> getScope() {
        return Collections.singletonList(SCOPE);
    }

    @Override
    public boolean containsScope(List<String> scopes) {
        return scopes.contains(SCOPE);
    }

    /**
     * Throws JSONException when the discovery map has no SCOPE entry, leaving the client
     * unauthenticated; otherwise it parses the token and endpoint and only then sets the flag.
     */
    @Override
    public synchronized void setDiscoveryInfo(String clientId, Map<String, JSONObject> scopeMap) throws JSONException {
        JSONObject profileService = scopeMap.get(SCOPE);

        if (profileService == null) {
            throw new JSONException("PROFILE_SERVICE_API is not found");
        }

        this.authToken = AuthToken.parse(profileService);
        this.endpoint = profileService.getString("endpoint");

        isAlreadyAuthenticated = true;
    }
}
