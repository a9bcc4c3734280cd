package com.velralio.vc;

import com.velralio.auth.ServiceClient;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both flags come from the discovery response. The getters throw IllegalStateException until
 * setDiscoveryInfo has succeeded once.
 */
class GdAccountInfoClient implements ServiceClient {
    private static final String SCOPE = "https://ucs.velralio.com/scope/api/gdinfo";

    private boolean isAlreadyAuthenticated;
    private boolean emailVerified;
    private boolean webPasswordChanged;

    public GdAccountInfoClient() {
        super();
    }

    /**
     * Whether email address is verified or not.<br>
     *
     * @return True if email address is verified, false otherwise.
     *
     * @throws IllegalStateException if isEmailVerified() is called before authentication.
     */
    public synchronized boolean isEmailVerified() {
        if (!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }

        return this.emailVerified;
    }

    /**
     * Gets whether initial password is changed or not.
     * @return True if password is changed, false otherwise.
     */
    public synchronized boolean isWebPasswordChanged() {
        if (!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }

        return this.webPasswordChanged;
    }

    @Override
    public List<String> getScope() {
        return Collections.singletonList(SCOPE);
    }

    @Override
    public boolean containsScope(List<String> scopes) {
        return scopes.contains(SCOPE);
    }

    @Override
    public synchronized void setDiscoveryInfo(String clientId, Map<String, JSONObject> scopeMap) throws JSONException {
        // A missing scope entry is reported as JSONException. getBoolean also throws when a key is
        // absent or not boolean.
        JSONObject info = scopeMap.get(SCOPE);

        if (info == null) {
            throw new JSONException("GD_ACCOUNT_INFO_QUERY is not found.");
        }

        this.emailVerified = info.getBoolean("email_verified");
        this.webPasswordChanged = info.getBoolean("web_password_changed");

        // Set last, so a failed read leaves the client marked unauthenticated.
        isAlreadyAuthenticated = true;
    }

}
