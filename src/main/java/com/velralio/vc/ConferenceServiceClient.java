/*
 * Holds the conference-service endpoint taken from discovery data and derives the JID and XMPP
 * domain from it by splitting the string. The getters throw IllegalStateException until
 * setDiscoveryInfo has succeeded. The getters and the setter are synchronized because both fields
 * are shared between threads.
 */
package com.velralio.vc;

import com.velralio.auth.ServiceClient;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ConferenceServiceClient implements ServiceClient {

    /** 会議サービスAPIのスコープ */
    private static final String SCOPE = "https://ucs.velralio.com/scope/api/conf";

    /** endpoint */
    private String endpoint; // マルチスレッド

    /** 認証済かどうか */
    private boolean isAlreadyAuthenticated; // マルチスレッド

    public synchronized String getJid() {
        if (!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }
        return endpoint.split("/")[2];
    }

    public synchronized String getXmppDomain() {
        if (!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }
        return endpoint.split("@")[1].split("/")[1];
    }

    @Override
    public List<String> getScope() {
        return Collections.singletonList(SCOPE);
    }

    /**
     * @return 会議サービスのスコープだったらtrue
     */
    @Override
    public boolean containsScope(List<String> scope) {
        return scope.contains(SCOPE);
    }

    @Override
    public synchronized void setDiscoveryInfo(String clientId, Map<String, JSONObject> apiInfos) throws JSONException {
        JSONObject confClient = apiInfos.get(SCOPE);
        if (confClient == null) {
            // If the scope is missing, a JSONException is thrown and both fields keep their
            // previous values.
            throw new JSONException("CONFERENCE_SERVICE_API is not found.");
        }
        this.endpoint = confClient.getString("endpoint");
        // The flag is set after the endpoint, and inside the same lock, so the getters never see
        // the flag set without an endpoint.
        this.isAlreadyAuthenticated = true;
    }

}
