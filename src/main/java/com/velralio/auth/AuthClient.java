/*
 * Gets an access token for a batch of service clients and hands each of them the discovery
 * results. auth builds a scope list, asks AuthenticationClient for a password-grant token, and
 * passes that token with its granted scopes to DiscoveryClient. It then gives the resulting
 * service map to each matching client and, for AuthorizedServiceClient instances, registers itself
 * as their refresher. refresh renews a token with the refresh-token grant and falls back to full
 * re-authentication plus discovery when the server rejects the grant. A proxy setting stored here
 * is pushed into both inner clients, which read it on each request.
 */
package com.velralio.auth;

import com.velralio.http.HttpProxySettable;
import com.velralio.util.Validator;
import com.velralio.vc.HttpProxySetting;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthClient implements HttpProxySettable, Authorizer, AuthorizationRefresher {

    private static final Logger logger = LoggerFactory.getLogger(AuthClient.class);

    /**
     * These two scopes are put first in every derived scope list and in every re-authentication
     * list, ahead of the service scopes.
     */
    private static final String DISCOVERY_API = "https://ucs.velralio.com/scope/api/discovery";
    private static final String AUTH_API = "https://ucs.velralio.com/scope/api/auth";

    private final AuthenticationClient authenticationClient;
    private final DiscoveryClient discoveryClient;
    /**
     * null means the scope is derived from the clients passed to auth; non-null fixes the
     * requested scope and also filters which clients receive discovery info.
     */
    private List<String> scope;
    private final String clientId;
    private static final int TIMEOUT_AUTHENTICATING = 16000;
    private static final int TIMEOUT_DISCOVERING = 16000;
    private HttpProxySetting httpProxySetting;

    /**
     * The delegated form leaves scope null; the seven-argument constructor overwrites it
     * afterwards when a list is given.
     */
    public AuthClient(URI authUrl, URI discoveryUrl, String clientId, String clientSecret, String cid, String password) {

        Validator.validateNullArgument("authUrl", authUrl);
        Validator.validateNullArgument("discoveryUrl", discoveryUrl);
        Validator.validateEmptyArgument("clientId", clientId);
        Validator.validateEmptyArgument("clientSecret", clientSecret);
        Validator.validateEmptyArgument("cid", cid);
        Validator.validateEmptyArgument("password", password);

        this.clientId = clientId;
        this.authenticationClient = new AuthenticationClient(authUrl, clientId, clientSecret, cid, password);
        this.discoveryClient = new DiscoveryClient(discoveryUrl);
        this.scope = null;
    }

    public AuthClient(URI authUrl, URI discoveryUrl, String clientId, String clientSecret, String cid, String password,
            List<String> scope) {
        this(authUrl, discoveryUrl, clientId, clientSecret, cid, password);

        if (scope != null) {
            // The list is copied, so later changes by the caller to their list do not change what
            // auth requests.
            this.scope = new ArrayList<>(scope);
        }
    }

    /* (non-Javadoc)
     * @see com.velralio.auth.Authorizer#auth(com.velralio.auth.ServiceClient[])
     */
    @Override
    public void auth(ServiceClient... serviceClients) throws IOException, AuthClientException,
            DiscoveryClientException, JSONException,
            URISyntaxException {

        List<String> discoveryRequestedScope;
        // A fixed scope is used as given, and the clients' own scopes are neither read nor
        // checked; otherwise the list is built in order without duplicates, e.g. clients with [A,
        // B] and [B, C] give [AUTH_API, DISCOVERY_API, A, B, C].
        if (this.scope != null) {
            discoveryRequestedScope = new ArrayList<>(this.scope);
        } else {
            discoveryRequestedScope = new ArrayList<>();
            discoveryRequestedScope.add(AUTH_API);
            discoveryRequestedScope.add(DISCOVERY_API);

            for (ServiceClient serviceClient : serviceClients) {
                // Each client must return a non-null, non-empty list; an empty one throws
                // IllegalArgumentException before any request is sent.
                Validator.validateNullArgument("scope", serviceClient.getScope());
                if (serviceClient.getScope().isEmpty()) {
                    throw new IllegalArgumentException("scope can't be empty.");
                }

                for (String scope : serviceClient.getScope()) {
                    if (!discoveryRequestedScope.contains(scope)) {
                        discoveryRequestedScope.add(scope);
                    }
                }
            }
        }

        // Authenticate
        JSONObject authJson = this.authenticationClient.request(discoveryRequestedScope, TIMEOUT_AUTHENTICATING);

        // Discovery
        JSONObject discoJson = this.discoveryClient.request(
                authJson.getString("access_token"),
                authJson.getString("scope").split(" "),
                TIMEOUT_DISCOVERING);

        // Set ServiceInfo to services
        Map<String, JSONObject> services = new HashMap<String, JSONObject>();
        // Discovery was called with the space-split scope string that the auth server granted, not
        // the requested list, so the response may hold fewer entries than asked for. Each
        // top-level key is copied into the map, and a value that is not a JSON object makes
        // getJSONObject throw JSONException.
        Iterator<String> keys = discoJson.keys();
        while (keys.hasNext()) {
            String serviceKey = keys.next();
            JSONObject serviceInfo = discoJson.getJSONObject(serviceKey);
            services.put(serviceKey, serviceInfo);
        }

        // With a fixed scope, clients whose containsScope(this.scope) returns false are skipped;
        // without one, every client is handled.
        for (ServiceClient serviceClient : serviceClients) {
            if (this.scope != null) {
                if (!serviceClient.containsScope(this.scope)) {
                    continue;
                }
            }

            // All handled clients receive the same clientId and the same map instance.
            serviceClient.setDiscoveryInfo(this.clientId, services);
            if (serviceClient instanceof AuthorizedServiceClient) {
                ((AuthorizedServiceClient) serviceClient).setAuthorizationRefresher(this);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.velralio.auth.AuthorizationRefresher#refresh(com.velralio.auth.AuthToken)
     */
    @Override
    public AuthToken refresh(AuthToken authToken) throws IOException, AuthClientException, DiscoveryClientException,
            JSONException {
        // The refresh-token grant is tried first; AuthToken.parse requires all five token fields
        // in the reply.
        try {
            return AuthToken.parse(this.authenticationClient.refresh(authToken));
        } catch (AuthClientException ex) {
            // Only INVALID_GRANT falls through to re-authentication; any other AuthClientException
            // is rethrown, and IOException or JSONException propagate unchanged.
            if (ex.getError() != AuthError.INVALID_GRANT) {
                throw ex;
            }
        }

        logger.info("refresh token is expired.");
        // The old token's scope string is added as a single item after the two fixed scopes.
        List<String> scopeList = new ArrayList<>();
        scopeList.add(AUTH_API);
        scopeList.add(DISCOVERY_API);
        scopeList.add(authToken.getScope());

        JSONObject authJson = this.authenticationClient.request(scopeList, TIMEOUT_AUTHENTICATING);

        // Discovery
        JSONObject discoverJson = this.discoveryClient.request(
                authJson.getString(AuthenticationClient.RESPONSE_ACCESS_TOKEN),
                authJson.getString(AuthenticationClient.RESPONSE_SCOPE).split(" "),
                TIMEOUT_DISCOVERING);

        // The new token is read from the discovery entry keyed by the old token's scope, so that
        // entry must be an object holding the five token fields, or JSONException is thrown.
        return AuthToken.parse(discoverJson.getJSONObject(authToken.getScope()));
    }

    /* (non-Javadoc)
     * @see com.velralio.http.HttpProxySettable#getHttpProxySetting()
     */
    @Override
    public synchronized HttpProxySetting getHttpProxySetting() {
        return this.httpProxySetting;
    }

    /* (non-Javadoc)
     * @see com.velralio.http.HttpProxySettable#setHttpProxySetting(HttpProxySetting)
     */
    @Override
    public synchronized void setHttpProxySetting(HttpProxySetting httpProxySetting) {
        // The inner clients copy their setting into each request's options, so a change here
        // applies to calls made afterwards.
        this.httpProxySetting = httpProxySetting;
        this.authenticationClient.setHttpProxySetting(httpProxySetting);
        this.discoveryClient.setHttpProxySetting(httpProxySetting);
    }
}
