/*
 * Service client tied to one roster scope: discovery data supplies an endpoint string, and getJid
 * and getXmppDomain cut pieces out of it. Both getters throw IllegalStateException until
 * setDiscoveryInfo has stored an endpoint, and synchronized methods guard that shared state.
 */
package com.velralio.vc;

import com.velralio.auth.ServiceClient;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class RosterXmppClient implements ServiceClient {
    private static final String SCOPE = "https://ucs.velralio.com/scope/api/roster.xmpp";
    private String endpoint;
    private boolean isAlreadyAuthenticated = false;

    public synchronized String getJid() {
        if(!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }
        return endpoint.split("/")[2];
    }

    public synchronized String getXmppDomain() {
        if(!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }
        // Takes the text after the first '@', then its second '/'-separated piece: for x@h/d/e
        // this returns 'd'.
        return endpoint.split("@")[1].split("/")[1];
    }

    @Override
    public List<String> getScope() {
        return Collections.singletonList(SCOPE);
    }

    @Override
    public boolean containsScope(List<String> scope) {
        return scope.contains(SCOPE);
    }

    @Override
    public synchronized void setDiscoveryInfo(String clientId, Map<String, JSONObject> serviceList) throws JSONException {
        final JSONObject service = serviceList.get(SCOPE);
        if (service == null) {
            throw new JSONException("ROSTER_SERVICE_XMPP_API is not found.");
        }

        endpoint = service.getString("endpoint");
        isAlreadyAuthenticated = true;
    }
}
