/*
 * Resolves information-service URIs by topic from discovery data. setDiscoveryInfo must run first:
 * it reads the JSON object stored under SCOPE, parses each value into a URI keyed by its name,
 * publishes the result as a read-only map and marks the client ready. getInformationURI then looks
 * a topic up in that map. Both methods are synchronized, so they share uris and the flag under the
 * instance lock.
 */
package com.velralio.information;

import com.velralio.auth.ServiceClient;
import com.velralio.util.Validator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class is a client for getting URIs of information service.
 *
 */
public class InformationURIClient implements ServiceClient {
    private static final String SCOPE = "https://ucs.velralio.com/scope/api/information";

    private static final Logger LOGGER = LoggerFactory.getLogger(InformationURIClient.class);

    private Map<String,URI> uris;

    private boolean isAlreadyAuthenticated;

    /**
     * Gets information URI mapped to the specified its topic.
     * 
     * @param topic topic
     * @return Information URI
     */
    public synchronized URI getInformationURI(String topic) {
        LOGGER.debug(String.format("getInformationURI(topic = %s)", topic));

        Validator.validateEmptyArgument("topic", topic);

        // Until setDiscoveryInfo has succeeded, uris is still null, so this check is what keeps
        // the lookup below from failing on a null map.
        if(!isAlreadyAuthenticated) throw new IllegalStateException("You must authenticate before request.");

        URI uri = uris.get(topic);
        if(uri == null){
            String error = String.format("topic = %s dose not exist", topic);
            LOGGER.error(error);
            // An unknown topic raises an exception instead of returning null, so callers never
            // receive a null URI.
            throw new IllegalArgumentException(error);
        }

        return uri;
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
    public synchronized void setDiscoveryInfo(String clientId, Map<String, JSONObject> discoveryInfoMap) throws JSONException, URISyntaxException {
        JSONObject information = discoveryInfoMap.get(SCOPE);
        if (null == information)
            throw new JSONException("INFORMATION_URI is not found");

        // The map is filled in a temporary first, so a bad URI string throws before uris or the
        // flag change, and any earlier map stays in use.
        Map<String,URI> tempUris = new HashMap<String,URI>();
        for(Iterator<String> it = information.keys(); it.hasNext();){
            String key = it.next();
            tempUris.put(key, new URI(information.getString(key)));
        }
        uris = Collections.unmodifiableMap(tempUris);
        isAlreadyAuthenticated = true;
    }
}
