/*
 * Holds license credentials delivered by discovery for its scope. The auth layer passes discovery
 * results keyed by scope to setDiscoveryInfo. That method reads the ID, password and portal URI
 * and then marks the client authenticated. Every getter is synchronized with it and throws
 * IllegalStateException until that has happened.
 */
package com.velralio.vc;

import com.velralio.auth.ServiceClient;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class VLicenseCredentialsClient implements ServiceClient {

    private static final String SCOPE = "https://ucs.velralio.com/scope/api/v_license_credentials";
    
    private boolean isAlreadyAuthenticated;

    /** getId メソッドの参照を参照してください。 */
    private String id;

    /** getPassword メソッドの参照を参照してください。 */
    private String password;

    /** getPortalUri メソッドの参照を参照してください。 */
    private String portalUri;

    public synchronized String getId() {
        if (!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }
        return id;
    }

    public synchronized String getPassword() {
        if (!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }
        return password;
    }

    public synchronized String getPortalUri() {
        if (!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }
        return portalUri;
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
    public synchronized void setDiscoveryInfo(String clientId, Map<String, JSONObject> discoveryQueries) throws JSONException {
        // A missing entry for this scope throws before any field changes.
        JSONObject vLicenseInfo = discoveryQueries.get(SCOPE);

        if (vLicenseInfo == null) {
            throw new JSONException("v_license_credentials is not found.");
        }

        // Each getString throws JSONException on a missing key; earlier assignments stay, but the
        // flag is set only once all three have been read.
        id = vLicenseInfo.getString("v_id");
        password = vLicenseInfo.getString("v_password");
        portalUri = vLicenseInfo.getString("v_portal_uri");
        isAlreadyAuthenticated = true;

    }

}
