package com.velralio.statuslog;

import com.velralio.auth.ServiceClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages information received from Discovery Document.
 */
public class StatusLogURIClient implements ServiceClient {
	private static final String SCOPE = "https://ucs.velralio.com/scope/api/status";

	private static final Logger LOGGER = LoggerFactory.getLogger(StatusLogURIClient.class);

	/** STATUS LOG URI */
	private URI uri;
	/** If <tt>true</tt> already authenticated.  */
	private boolean isAlreadyAuthenticated;

	/**
	 * Return STATUS LOG URI
	 * @return STATUS LOG URI
	 */
	public synchronized URI getStatusLogURI() {
		LOGGER.debug(String.format("getStatusLogURI uri = %s", uri));
		
		// The flag is set only by setDiscoveryInfo, so the URI cannot be read until discovery info
		// for SCOPE has been applied.
		if(!isAlreadyAuthenticated) {
			throw new IllegalStateException("You must authenticate before request.");
		}
		return uri;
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
	public synchronized void setDiscoveryInfo(String clientId, Map<String, JSONObject> discoveryInfoMap) throws JSONException, URISyntaxException {
		// Looks up this class's own SCOPE; the clientId argument is not used. A missing entry
		// throws before uri or the flag change, so earlier state is kept.
		JSONObject scopeDiscoveryInfo = discoveryInfoMap.get(SCOPE);
		if (scopeDiscoveryInfo == null) {
			throw new JSONException("STATUS LOG URI is not found");
		}

		// getString throws JSONException if "endpoint" is absent and a malformed value throws
		// URISyntaxException; either way the flag stays as it was.
		uri = new URI(scopeDiscoveryInfo.getString("endpoint"));
		isAlreadyAuthenticated = true;
	}
	
}
