/*
 * Fetches a conference's attendee list from an HTTP service, using an endpoint and token that
 * setDiscoveryInfo must supply first. The public getAttendeeList copies the token under the object
 * lock and calls the package-level overload. If that fails with TOKEN_EXPIRED, it refreshes the
 * token through the refresher and tries once more. The overload puts the conference id into the
 * endpoint template and sends a GET with the token, timeout and proxy. It then maps transport
 * failures and status codes to ConferenceStateWebError values and parses a 200 body into
 * AttendeeInfo objects.
 */
package com.velralio.signaling;

import com.velralio.auth.AuthClientException;
import com.velralio.auth.AuthToken;
import com.velralio.auth.AuthorizationRefresher;
import com.velralio.auth.AuthorizedServiceClient;
import com.velralio.auth.DiscoveryClientException;
import com.velralio.http.HttpClientHelper;
import com.velralio.http.HttpOption;
import com.velralio.http.HttpProxySettable;
import com.velralio.http.HttpResponseContainer;
import com.velralio.util.StringHelper;
import com.velralio.util.Validator;
import com.velralio.vc.HttpProxySetting;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the HTTP client to access "Conference State" web services.
 */
public class ConferenceStateWebClient implements HttpProxySettable, AuthorizedServiceClient {
    private final static Logger logger = LoggerFactory.getLogger(ConferenceStateWebClient.class);

    /**
     * This is the key looked up in the discovery map and the only scope that getScope reports and
     * containsScope matches.
     */
    private static final String SCOPE = "https://ucs.velralio.com/scope/api/state";
    /**
     * This is a regex with escaped braces, used by replaceAll so that "{conf_id}" in the endpoint
     * template becomes the conference id.
     */
    private static final String CONFERENCE_ID = "\\{conf_id\\}";

    private String endpoint;

    private AuthToken authToken;
    private AuthorizationRefresher refresher;

    private HttpProxySetting httpProxySetting;

    /**
     * Only setDiscoveryInfo sets this flag, and getAttendeeList throws IllegalStateException while
     * it is false.
     */
    private boolean isAlreadyAuthenticated;

    /**
     * request to get Attendees into the conference
     *
     * @param conferenceId the conference whose attendees are requested
     * @param requestTimeout request timeout
     * @return the attendees into the conference
     * @throws ConferenceStateWebClientException if the underlying client fails to request attendees of the conference.
     */
    public AttendeeInfo[] getAttendeeList(String conferenceId, int requestTimeout)
            throws ConferenceStateWebClientException, AuthClientException, DiscoveryClientException, JSONException, IOException {
        AuthToken localCopy;
        // The token is copied under the lock, while the HTTP request itself runs without holding
        // it.
        synchronized(this) {
            if (!isAlreadyAuthenticated) {
                throw new IllegalStateException("You must authenticate before request.");
            }
            localCopy = authToken;
        }
        try {
            return getAttendeeList(new HttpClientHelper(), localCopy.getAccessToken(), conferenceId, requestTimeout);
        } catch (ConferenceStateWebClientException e) {
            // Only TOKEN_EXPIRED, which comes from a 401 status, leads to a retry; other errors
            // reach the caller unchanged.
            if (e.getError() != ConferenceStateWebError.TOKEN_EXPIRED) {
                throw e;
            }
            // refresh the expired token and retry once with the new one
            synchronized (this) {
                // setAuthorizationRefresher must have been called before this point. If the second
                // attempt fails, even with another TOKEN_EXPIRED, the error goes to the caller
                // with no further retry.
                authToken = refresher.refresh(authToken);
                localCopy = authToken;
            }
            return getAttendeeList(new HttpClientHelper(), localCopy.getAccessToken(), conferenceId, requestTimeout);
        }

    }

    /**
     * Takes the HttpClientHelper as a parameter, so the caller supplies the helper whose options
     * and GET are used.
     */
    AttendeeInfo[] getAttendeeList(HttpClientHelper httpClientUtil, String accessToken, String conferenceId, int requestTimeout)
            throws ConferenceStateWebClientException {
        logger.debug(String.format("ConferenceStateWebClient#getAttendeeList(endpoint = %s, accessToken = ***, confId = %s)", endpoint, conferenceId));

        Validator.validateEmptyArgument("confId", conferenceId);
        Validator.validateArgumentRange("timeout", requestTimeout, 0);

        // This local variable shadows the field. For example, the template
        // "/conferences/{conf_id}/state" with id "abc" becomes "/conferences/abc/state".
        String endpoint = this.endpoint.replaceAll(CONFERENCE_ID, conferenceId);
        logger.debug(String.format("CONFERENCE_ID replaced endpoint = %s", endpoint));

        HttpResponseContainer response;
        // The option object belongs to the helper and is changed in place, so the token, timeout
        // and proxy travel with the get call below.
        HttpOption option = httpClientUtil.getHttpOption();
        option.setAccessToken(accessToken);
        option.setRequestTimeout(requestTimeout);
        option.setHttpProxySetting(httpProxySetting);
        try {
            response = httpClientUtil.get(endpoint);
        } catch (ConnectTimeoutException e) {
            throw new ConferenceStateWebClientException(ConferenceStateWebError.TIME_OUT,
                    "Conference state request did timeout while connecting.", e);
        } catch (SocketTimeoutException e) {
            throw new ConferenceStateWebClientException(ConferenceStateWebError.TIME_OUT,
                    "Conference state request did timeout in socket.", e);
        } catch (IOException e) {
            throw new ConferenceStateWebClientException(ConferenceStateWebError.NETWORK_ERROR,
                    "Conference state request is failed with network error.", e);
        } catch (Exception e) {
            throw new ConferenceStateWebClientException(ConferenceStateWebError.REQUEST_FAILED, e.getMessage(), e);
        }

        // check status code
        int status = response.getStatusCode();
        logger.info("response statusCode="+status);
        // A 200 status parses the body and 401 means TOKEN_EXPIRED, the case the public method
        // retries. A 407 means PROXY_AUTHENTICATION_FAILED, and any other code is REQUEST_FAILED
        // with the code in the message.
        if (status == 200) {
            return getParticipantsFromResponse(response);
        }
        if (status == 401) {
            String message = String.format("Conference state request is failed with token expired.");
            logger.error(message);
            throw new ConferenceStateWebClientException(ConferenceStateWebError.TOKEN_EXPIRED, message  );
        }
        if (status == 407) {
            String message = String.format("Conference state request is failed with proxy authentication required.");
            throw new ConferenceStateWebClientException(ConferenceStateWebError.PROXY_AUTHENTICATION_FAILED, message  );
        }
        String message = String.format("Conference state Response Status: %d", status);
        throw new ConferenceStateWebClientException(ConferenceStateWebError.REQUEST_FAILED, message);
    }

    private AttendeeInfo[] getParticipantsFromResponse(HttpResponseContainer response)
            throws ConferenceStateWebClientException {
        try {
            // {"total_results":1,"results":[{"participant_id":"1234567890","udc_id":"user@chat.example","disconnections":"all"}]}
            JSONObject tmp = response.getJSONBody();
            // A total_results of zero or less raises REQUEST_FAILED, so a conference reported as
            // having no attendees is an error rather than an empty array.
            int numOfParticipants = tmp.getInt("total_results");
            // check response attendee value
            if (numOfParticipants <= 0) {
                String message = String.format("Invalid Response total result=%d", numOfParticipants);
                throw new ConferenceStateWebClientException(ConferenceStateWebError.REQUEST_FAILED, message);
            }

            JSONArray attendeesJson = tmp.getJSONArray("results");
            // The array is sized from the results array, not from total_results, so the two counts
            // may differ.
            AttendeeInfo[] attendees = new AttendeeInfo[attendeesJson.length()];
            for (int i = 0; i < attendeesJson.length(); i++) {
                JSONObject item = attendeesJson.getJSONObject(i);
                // udc_id is required, since getString throws JSONException when it is absent, and
                // it is passed through StringHelper.jid2cid before becoming the cid.
                String cid = item.getString("udc_id");
                String pId = null;
                // In org.json, isNull is true both for an explicit null and for a missing key, so
                // either case leaves pId null.
                if (item.isNull("participant_id")) {
                    logger.info("response participant id is null. JID:"+cid);
                }else {
                    pId = item.optString("participant_id", "");
                }
                attendees[i] = new AttendeeInfo(StringHelper.jid2cid(cid),pId);
            }

            return attendees;

        } catch (JSONException e) {
            // A missing key, a wrong type or an unparsable body ends here as REQUEST_FAILED, with
            // the raw body text in the message.
            String message = String.format("Invalid Response Received: %s", response.getStringBody());
            throw new ConferenceStateWebClientException(ConferenceStateWebError.REQUEST_FAILED, message);
        }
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
    public boolean containsScope(List<String> scope) {
        // Only the exact SCOPE string in the given list counts as a match.
        return scope.contains(SCOPE);
    }

    @Override
    public synchronized void setDiscoveryInfo(String clientId, Map<String, JSONObject> discoveryInfo) throws JSONException {
        // The clientId argument is not used; the entry is always looked up under SCOPE. A missing
        // entry throws before any field is changed.
        JSONObject conferenceStateHttpApi = discoveryInfo.get(SCOPE);
        if (conferenceStateHttpApi == null) {
            throw new JSONException("CONFERENCE_STATE_HTTP_API is not found");
        }
        // isAlreadyAuthenticated becomes true here only after both AuthToken.parse and the
        // endpoint lookup have succeeded.
        this.authToken = AuthToken.parse(conferenceStateHttpApi);
        this.endpoint = conferenceStateHttpApi.getString("endpoint");
        this.isAlreadyAuthenticated = true;
    }

    @Override
    public synchronized HttpProxySetting getHttpProxySetting() {
        return httpProxySetting;
    }

    @Override
    public synchronized void setHttpProxySetting(HttpProxySetting httpProxySetting) {
        // The overload reads this value when it builds each request, so a change applies to the
        // next getAttendeeList call.
        this.httpProxySetting = httpProxySetting;
    }
}
