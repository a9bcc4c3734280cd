/*
 * Holds the access token and endpoint for the single log-upload scope and hands them to the upload
 * client. setDiscoveryInfo must run first: it parses the token and endpoint from the discovery map
 * and sets the authenticated flag, and until then getAuthToken, getEndpoint and refresh throw
 * IllegalStateException. refresh passes the stored token to the refresher given through
 * setAuthorizationRefresher and keeps the token it returns. Every method that touches this state
 * is synchronized on the instance.
 */
package com.velralio.logupload;

import com.velralio.auth.AuthClientException;
import com.velralio.auth.AuthToken;
import com.velralio.auth.AuthorizationRefresher;
import com.velralio.auth.AuthorizedServiceClient;
import com.velralio.auth.DiscoveryClientException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger Upload auth ライブラリの抽象のクラスです。
 */
public class LogUploadAuthManager implements AuthorizedServiceClient {
    /**
     * Single scope key, used both to report this client's scope and to look up its entry in the
     * discovery map.
     */
    private static final String SCOPE = "https://ucs.velralio.com/scope/api/logupload";
    private static final Logger LOGGER = LoggerFactory.getLogger(LogUploadAuthManager.class);
    /**
     * Set only by setDiscoveryInfo and never cleared, so after the first successful call the
     * getters stay usable.
     */
    private boolean isAlreadyAuthenticated = false;
    private AuthToken authToken;
    private String endpoint;
    private AuthorizationRefresher refresher;

    /**
     * 認証トークンを取得します。
     *
     * @return 認証トークン
     */
    public synchronized AuthToken getAuthToken() {
        if (!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }
        return authToken;
    }

    /**
     * Logger upload endpointを取得します。
     *
     * @return Logger upload endpoint
     */
    public synchronized String getEndpoint() {
        if (!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }
        return endpoint;
    }

    /**
     * The refresher must already be set. If it throws, the assignment is skipped and the previous
     * token stays stored; on success, later getAuthToken calls return the new token.
     */
    public synchronized AuthToken refresh() throws AuthClientException, DiscoveryClientException, JSONException, IOException {
        if (!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }
        authToken = refresher.refresh(authToken);
        LOGGER.info("refresh token succeed.");
        return authToken;
    }

    @Override
    public synchronized void setAuthorizationRefresher(AuthorizationRefresher refresher) {
        this.refresher = refresher;
    }

    @Override
    public List<String> getScope() {
        return Collections.singletonList(SCOPE);
    }

    @Override
    public boolean containsScope(List<String> scopes) {
        // Exact string match against the scope key; a null list throws NullPointerException.
        return scopes.contains(SCOPE);
    }

    @Override
    public synchronized void setDiscoveryInfo(String clientId, Map<String, JSONObject> discoveryInfoMap) throws JSONException {
        // A map without an entry for the scope key is reported as a JSONException, the same type
        // that parsing failures throw.
        JSONObject logUploadInfo = discoveryInfoMap.get(SCOPE);
        if (logUploadInfo == null) {
            throw new JSONException("LOG_UPLOAD_API is not found.");
        }
        // The flag is set only after both the token and the "endpoint" key have been read without
        // throwing.
        authToken = AuthToken.parse(logUploadInfo);
        endpoint = logUploadInfo.getString("endpoint");
        isAlreadyAuthenticated = true;
    }
}
