package com.velralio.logupload;

import com.velralio.auth.AuthClientException;
import com.velralio.auth.AuthToken;
import com.velralio.auth.DiscoveryClientException;
import com.velralio.http.HttpClientHelper;
import com.velralio.http.HttpOption;
import com.velralio.http.HttpProxySettable;
import com.velralio.http.HttpRequestTimeoutException;
import com.velralio.util.Validator;
import com.velralio.vc.Bandwidth;
import com.velralio.vc.ConferenceException;
import com.velralio.vc.HttpProxySetting;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class is a client for logging analysis data.
 *
 */
public class AnalysisLogUploadClient implements HttpProxySettable {
        
    /**
     * getName() gives the string sent as conf_event_type. Renaming a constant does not change what
     * the server receives.
     */
    public enum CallEventType {
        INVITE("invite"),
        CANCEL_INVITE("cancel_invite"),
        RINGING("ringing"),
        ACCEPT("accept"),
        REJECT("reject"),
        JOIN("join"),
        LEAVE("leave"),
        ON_INVITE_CANCELED("on_invite_canceled"),
        ON_ACCEPTED("on_accepted"),
        ON_REJECTED("on_rejected"),
        ON_JOIN_ACCEPTED("on_join_accepted"),
        CREATE_ROOM("create_room"),
        ON_ROOM_CREATED("on_room_created");
        
        private final String name;
        
        private CallEventType(String name) { this.name = name; }
        
        /**
         * Get the call event type name.
         * 
         * @return call event type name.
         */
        public String getName() {
            return name;
        }
    }
    
    /**
     * getName() is sent as the "state" field of a conference error record.
     */
    public enum ConferenceErrorState {
        SIGNALING("signaling"),
        STARTING_CONFERENCE("starting_conference"),
        IN_CONFERENCE("in_conference"),
        AFTER_CONFERENCE("after_conference"),
        IDLE("idle");
        
        private final String name;
        
        private ConferenceErrorState(String name) { this.name = name; }
        
        String getName() {
            return name;
        }
    }
    
    /**
     * getName() is sent as the "reason" field of a conference ended record.
     */
    public enum ConferenceEndReason {
        USER_OPERATION("user_operation"),
        DETECT_ALONE_CONFERENCE("detect_alone_conference"),
        EXITED_BY_SERVER("exited_by_server");
        
        private final String name;
        
        private ConferenceEndReason(String name) { this.name = name; }
        
        String getName() {
            return name;
        }
    }
    
    /**
     * Sent as the top-level "type". Only postStaticData uses EXTERNAL.
     */
    public enum Type {
        INTERNAL("internal"),
        EXTERNAL("external");

        private final String name;
        
        private Type(String name) { this.name = name; }
        
        String getName() {
            return name;
        }
    }
    
    /**
     * Sent as the top-level "category". postStaticData takes a free-form string instead of one of
     * these.
     */
    public enum Category {
        CONFERENCE_SIGNALING("conference.signaling"),
        CONFERENCE_SETTING("conference.setting"),
        CONFERENCE_ERROR("conference.error"),
        CONFERENCE_NETWORK("conference.network"),
        QUESTIONNAIRE("questionnaire");

        private final String name;
        
        private Category(String name) { this.name = name; }
        
        String getName() {
            return name;
        }
    }
    
    private static final Logger LOGGER = LoggerFactory.getLogger(AnalysisLogUploadClient.class);

    /**
     * The retry loop runs retry + 1 times, so 1 means at most two attempts.
     */
    private static final int DEFAULT_RETRY = 1;
    /**
     * Passed to every HttpOption, including the one rebuilt after a token refresh.
     */
    private static final int TIMEOUT = 8000;
    /**
     * This is a regex for replaceAll, so the braces are escaped. It matches the literal
     * {filename_suffix} in the endpoint.
     */
    private static final String FILE_SUFFIX = "\\{filename_suffix\\}";
    
    private final String deviceModel;

    private final String osVersion;

    private final String sdkVersion;

    private final String appInfo;
    
    /**
     * While false, post() rejects uploads unless the caller sets isIgnoreEnableFlag. Only
     * postQuestionnaireAnswers does that.
     */
    private boolean isEnabled = true;

    private final LogUploadAuthManager logUploadAuthManager;
    
    private HttpProxySetting httpProxySetting;

    /**
     * Constructor.
     * 
     * @param logUploadAuthManager the <a href="LogUploadAuthManager.html">LogUploadAuthManager</a> object
     * @param deviceModel the device model for uploading log.
     * @param osVersion the OS version for uploading log.
     * @param sdkVersion the SDK version for uploading log.
     * @param appInfo the app information.
     */
    public AnalysisLogUploadClient(LogUploadAuthManager logUploadAuthManager, String deviceModel, String osVersion, String sdkVersion, String appInfo) {
        this.deviceModel = deviceModel;
        this.osVersion = osVersion;
        this.logUploadAuthManager = logUploadAuthManager;
        this.sdkVersion = sdkVersion;
        this.appInfo = appInfo;
    }

    /**
     * Posts call event data to Analysis Log server.
     * 
     * @param event event type
     * @param siteId the site ID for uploading log
     * @param cid call id
     * @throws com.velralio.logupload.AnalysisLogUploadClientException AnalysisLogUploadClientException.
     * @throws com.velralio.auth.AuthClientException AuthClientException.
     * @throws com.velralio.auth.DiscoveryClientException DiscoveryClientException.
     * @throws java.io.IOException IOException.
     */
    public void postCallEvent(CallEventType event, String siteId, String cid) throws AnalysisLogUploadClientException, AuthClientException, IOException, DiscoveryClientException {
        postCallEvent(event, siteId, cid, null);
    }
    
    /**
     * Posts call event data to Analysis Log server.
     * 
     * @param event event type
     * @param siteId the site ID for uploading log
     * @param cid call id
     * @param confId conference id
     * @throws com.velralio.logupload.AnalysisLogUploadClientException AnalysisLogUploadClientException.
     * @throws com.velralio.auth.AuthClientException AuthClientException.
     * @throws com.velralio.auth.DiscoveryClientException DiscoveryClientException.
     * @throws java.io.IOException IOException.
     */
    public void postCallEvent(CallEventType event, String siteId, String cid, String confId) throws AnalysisLogUploadClientException, AuthClientException, IOException, DiscoveryClientException {
        try{    
            JSONObject body = new JSONObject();
            // With no conference id the key is left out of the body.
            if(confId != null){
                body.put("conf_id", confId);
            }
            body.put("conf_event_type", event.getName());
            
            // The same id names the uploaded file and forms the end of the record id.
            String id = UUID.randomUUID().toString();
            
            post(id, createJSONObject(id, siteId, cid, Type.INTERNAL.getName(), Category.CONFERENCE_SIGNALING.getName(), body));
        }catch(JSONException e) {
            throw new AnalysisLogUploadClientException(AnalysisLogUploadError.INTERNAL_ERROR, e);
        }
    }

    /**
     * Posts conference start event data to Analysis Log server.
     * 
     * @param siteId the site ID for uploading log
     * @param cid call id
     * @param confId the conference id
     * @param networkConnection the network connection state
     * @param networkMobileType the mobile type
     * @param networkMobileCarrier the mobile carrier
     * @param tcp the TCP or UDP
     * @param videoPreferenceType the video preference type
     * @throws com.velralio.logupload.AnalysisLogUploadClientException AnalysisLogUploadClientException.
     * @throws com.velralio.auth.AuthClientException AuthClientException.
     * @throws com.velralio.auth.DiscoveryClientException DiscoveryClientException.
     * @throws java.io.IOException IOException.
     */
    public void postStartConferenceEvent(String siteId, String cid, String confId, String networkConnection, String networkMobileType, String networkMobileCarrier, boolean tcp, int videoPreferenceType) throws AnalysisLogUploadClientException, AuthClientException, IOException, DiscoveryClientException {
        try {
            JSONObject body = new JSONObject();
            body.put("conf_id", confId);
            body.put("conf_event_type", "start_conference");
            body.put("network_connection", networkConnection);
            body.put("network_connection_mobile_type", networkMobileType);
            body.put("network_connection_mobile_carrier", networkMobileCarrier);
            body.put("network_protocol", tcp ? "tcp" : "udp");
            // The proxy is reported as used only when a setting exists and is enabled.
            if(httpProxySetting != null && httpProxySetting.isEnabled()) body.put("network_proxy", "use");
            else body.put("network_proxy", "nouse");
            String videoPreference;
            // 1 maps to BEST_FRAMERATE and 2 to LIMITED_BANDWIDTH. Every other value, including 0
            // and negatives, maps to BEST_QUALITY.
            switch (videoPreferenceType) {
            case 1:
                videoPreference = "BEST_FRAMERATE";
                break;
            case 2:
                videoPreference = "LIMITED_BANDWIDTH";
                break;
            default:
                videoPreference = "BEST_QUALITY";
                break;
            }
            body.put("video_preference", videoPreference);
            
            String id = UUID.randomUUID().toString();
            
            post(id, createJSONObject(id, siteId, cid, Type.INTERNAL.getName(), Category.CONFERENCE_SIGNALING.getName(), body));
        }catch(JSONException e) {
            throw new AnalysisLogUploadClientException(AnalysisLogUploadError.INTERNAL_ERROR, e);
        }
    }

    /**
     * Posts device setting data to Analysis Log server.
     * 
     * @param siteId the site ID for uploading log
     * @param cid call id
     * @param confId the conference id
     * @param information the device setting
     * @throws com.velralio.logupload.AnalysisLogUploadClientException AnalysisLogUploadClientException.
     * @throws com.velralio.auth.AuthClientException AuthClientException.
     * @throws com.velralio.auth.DiscoveryClientException DiscoveryClientException.
     * @throws java.io.IOException IOException.
     */
    public void postDeviceSettingEvent(String siteId, String cid, String confId, DeviceSettingInformation information) throws AnalysisLogUploadClientException, AuthClientException, IOException, DiscoveryClientException {  
        try {
            JSONObject body = new JSONObject();
            body.put("conf_id", confId);
            body.put("setting_event_type", "conference_active_setting");
            if(information.isSpeakerMute()) {
                body.put("speaker_mute", "mute");
            } else {
                body.put("speaker_mute", "unmute");
            }
            if(information.isMicMute()) {
                body.put("mic_mute", "mute");
            } else {
                body.put("mic_mute", "unmute");
            }
            if(information.isCameraMute()) {
                body.put("camera_mute", "mute");
            } else {
                body.put("camera_mute", "unmute");
            }
            if(information.isAecEnabled()) {
                body.put("aec", "enable");
            } else {
                body.put("aec", "disable");
            }
            if(information.isAgcEnabled()) {
                body.put("agc", "enable");
            } else {
                body.put("agc", "disable");
            }
            body.put("camera_id", String.valueOf(information.getCameraId()));
            body.put("speaker_level", String.valueOf(information.getSpeakerLevel()));
            body.put("speaker_volume", String.valueOf(information.getSpeakerVolume()));
            body.put("mic_level", String.valueOf(information.getMicLevel()));
            // getSpeakerType() must not return null, because a switch on a null enum throws
            // NullPointerException. Constants not listed here are sent as "n/a".
            switch(information.getSpeakerType()) {
            case BUILT_IN:
                body.put("speaker_type", "built-in");
                break;
            case HEADSET:
                body.put("speaker_type", "headset");
                break;
            case BLUETOOTH:
                body.put("speaker_type", "bluetooth");
                break;
            default:
                body.put("speaker_type", "n/a");
                break;
            }
            // Same mapping and the same non-null rule as speaker_type.
            switch(information.getMicType()) {
            case BUILT_IN:
                body.put("mic_type", "built-in");
                break;
            case HEADSET:
                body.put("mic_type", "headset");
                break;
            case BLUETOOTH:
                body.put("mic_type", "bluetooth");
                break;
            default:
                body.put("mic_type", "n/a");
                break;
            }
            
            String id = UUID.randomUUID().toString();
            
            post(id, createJSONObject(id, siteId, cid, Type.INTERNAL.getName(), Category.CONFERENCE_SETTING.getName(), body));
        }catch(JSONException e) {
            throw new AnalysisLogUploadClientException(AnalysisLogUploadError.INTERNAL_ERROR, e);
        }
    }

    /**
     * Posts conference error event to Analysis Log server.
     * 
     * @param siteId the site ID for uploading log
     * @param cid call id
     * @param errorState the error state
     * @param e ConferenceException
     * @throws com.velralio.logupload.AnalysisLogUploadClientException AnalysisLogUploadClientException.
     * @throws com.velralio.auth.AuthClientException AuthClientException.
     * @throws com.velralio.auth.DiscoveryClientException DiscoveryClientException.
     * @throws java.io.IOException IOException.
     */
    public void postConferenceErrorEvent(String siteId, String cid, ConferenceErrorState errorState, ConferenceException e) throws AnalysisLogUploadClientException, AuthClientException, IOException, DiscoveryClientException {
        postConferenceErrorEvent(siteId, cid, null, errorState, e);
    }
    
    /**
     * Posts conference error event to Analysis Log server.
     * 
     * @param siteId the site ID for uploading log
     * @param cid call id
     * @param confId conference id
     * @param errorState the error state
     * @param e ConferenceException
     * @throws com.velralio.logupload.AnalysisLogUploadClientException AnalysisLogUploadClientException.
     * @throws com.velralio.auth.AuthClientException AuthClientException.
     * @throws com.velralio.auth.DiscoveryClientException DiscoveryClientException.
     * @throws java.io.IOException IOException.
     */
    public void postConferenceErrorEvent(String siteId, String cid, String confId, ConferenceErrorState errorState, ConferenceException e) throws AnalysisLogUploadClientException, AuthClientException, IOException, DiscoveryClientException {
        try{
            JSONObject body = new JSONObject();
            if(confId != null){
                body.put("conf_id", confId);
            }
            body.put("conf_event_type", "conference_error");
            // All three parts go into one string, for example "error=A detailError=B
            // description=msg". A null part prints as "null".
            body.put("detail", ("error=" + e.getError() + " detailError=" + e.getDetailError() + " description=" + e.getMessage()));
            body.put("state", errorState.getName());
            
            String id = UUID.randomUUID().toString();
            post(id, createJSONObject(id, siteId, cid, Type.INTERNAL.getName(), Category.CONFERENCE_ERROR.getName(), body));
        }catch(JSONException e1) {
            throw new AnalysisLogUploadClientException(AnalysisLogUploadError.INTERNAL_ERROR, e1);
        }
    }

    /**
     * Posts conference ended event to Analysis Log server.
     * 
     * @param siteId the site ID for uploading log
     * @param cid call id
     * @param confId the conference id
     * @param reason the reason of conference end
     * @throws com.velralio.logupload.AnalysisLogUploadClientException AnalysisLogUploadClientException.
     * @throws com.velralio.auth.AuthClientException AuthClientException.
     * @throws com.velralio.auth.DiscoveryClientException DiscoveryClientException.
     * @throws java.io.IOException IOException.
     */
    public void postConferenceEndedEvent(String siteId, String cid, String confId, ConferenceEndReason reason) throws AnalysisLogUploadClientException, AuthClientException, IOException, DiscoveryClientException {
        try{    
            JSONObject body = new JSONObject();
            body.put("conf_id", confId);
            body.put("conf_event_type", "conference_ended");
            body.put("reason", reason.getName());
            
            String id = UUID.randomUUID().toString();
            
            post(id, createJSONObject(id, siteId, cid, Type.INTERNAL.getName(), Category.CONFERENCE_SIGNALING.getName(), body));
        }catch(JSONException e) {
            throw new AnalysisLogUploadClientException(AnalysisLogUploadError.INTERNAL_ERROR, e);
        }
    }

    /**
     * Posts bandwidth data to Analysis Log server.
     * 
     * @param siteId the site ID for uploading log
     * @param cid call id
     * @param confId the conference id
     * @param bandwidth the bandwidth
     * @param networkMobileStrength the mobile strength
     * @param wifiInfoRSSI the wifi rssi
     * @throws com.velralio.logupload.AnalysisLogUploadClientException AnalysisLogUploadClientException.
     * @throws com.velralio.auth.AuthClientException AuthClientException.
     * @throws com.velralio.auth.DiscoveryClientException DiscoveryClientException.
     * @throws java.io.IOException IOException.
     */
    public void postBandwidth(String siteId, String cid, String confId, Bandwidth bandwidth, String networkMobileStrength, String wifiInfoRSSI) throws AnalysisLogUploadClientException, AuthClientException, IOException, DiscoveryClientException {
        try{
            JSONObject body = new JSONObject();
            body.put("conf_id", confId);
            body.put("actual_send_video", bandwidth.getActualSendBwVideo());
            body.put("actual_send_audio", bandwidth.getActualSendBwAudio());
            body.put("actual_send_share", bandwidth.getActualSendBwApplication());
            body.put("actual_recv_video", bandwidth.getActualRecvBwVideo());
            body.put("actual_recv_audio", bandwidth.getActualRecvBwAudio());
            body.put("actual_recv_share", bandwidth.getActualRecvBwApplication());
            body.put("avail_send", bandwidth.getAvailSendBwMax());
            body.put("avail_recv", bandwidth.getAvailRecvBwMax());
            body.put("rtt", bandwidth.getMediaRTT());
            body.put("mobile_strength", networkMobileStrength);
            body.put("wifiinfo_rssi", wifiInfoRSSI);
            
            String id = UUID.randomUUID().toString();
            post(id, createJSONObject(id, siteId, cid, Type.INTERNAL.getName(), Category.CONFERENCE_NETWORK.getName(), body));
        }catch(JSONException e) {
            throw new AnalysisLogUploadClientException(AnalysisLogUploadError.INTERNAL_ERROR, e);
        }
    }

    /**
     * Posts questionnaire answers data to Analysis Log server.
     * 
     * @param siteId the site ID for uploading log
     * @param cid call id
     * @param body json body of questionnaire
     * @param maxRetry the max retry
     * @throws com.velralio.logupload.AnalysisLogUploadClientException AnalysisLogUploadClientException.
     * @throws com.velralio.auth.AuthClientException AuthClientException.
     * @throws com.velralio.auth.DiscoveryClientException DiscoveryClientException.
     * @throws java.io.IOException IOException.
     */
    public void postQuestionnaireAnswers(String siteId, String cid, JSONObject body, int maxRetry) throws AnalysisLogUploadClientException, AuthClientException, IOException, DiscoveryClientException {
        String id = UUID.randomUUID().toString();
        
        try {
            // This path uses the caller's retry count and ignores the enabled flag, so answers are
            // still sent when the client is disabled.
            post(id, createJSONObject(id, siteId, cid, Type.INTERNAL.getName(), Category.QUESTIONNAIRE.getName(), body), maxRetry, true);
        } catch (JSONException e) {
            throw new AnalysisLogUploadClientException(AnalysisLogUploadError.INTERNAL_ERROR, e);
        }
    }
    
    /**
     * Posts static data to Analysis Log server.
     * 
     * @param siteId the site ID for uploading log
     * @param cid call id
     * @param category category type
     * @param body json body of static data
     * @param maxRetry the max retry
     * @throws com.velralio.logupload.AnalysisLogUploadClientException AnalysisLogUploadClientException.
     * @throws com.velralio.auth.AuthClientException AuthClientException.
     * @throws com.velralio.auth.DiscoveryClientException DiscoveryClientException.
     * @throws java.io.IOException IOException.
     * @throws org.json.JSONException JSONException.
     */
    public void postStaticData(String siteId, String cid, String category, JSONObject body, int maxRetry) 
            throws AnalysisLogUploadClientException, AuthClientException, DiscoveryClientException, JSONException, IOException {

        // This is the only method that checks its body. The others build their own body.
        Validator.validateNullArgument("body", body);
        
        String id = UUID.randomUUID().toString();

        // Unlike the other posts, a JSONException is not wrapped here and reaches the caller as
        // is.
        post(id, createJSONObject(id, siteId, cid, Type.EXTERNAL.getName(), category, body), maxRetry, false);
    }

    private void post(String id, JSONObject json) throws AnalysisLogUploadClientException, AuthClientException, DiscoveryClientException, JSONException, IOException {
        post(id, json, DEFAULT_RETRY, false);
    }
    
    private void post(String id, JSONObject json, int retry, boolean isIgnoreEnableFlag) throws AnalysisLogUploadClientException, AuthClientException, DiscoveryClientException, JSONException, IOException {
        // A disabled client fails at once with INTERNAL_ERROR, before any token or network work.
        if(!isEnabled && !isIgnoreEnableFlag) throw new AnalysisLogUploadClientException(AnalysisLogUploadError.INTERNAL_ERROR, "AnalysisLogUploadClient is disabled");
        
        // Reached with isEnabled false only when the override flag was passed.
        if(!isEnabled) LOGGER.info("process analysis log posting because isIgnoreEnableFlag == true");
        
        // The endpoint's placeholder is replaced with this name, for example "<uuid>.json".
        String filename = String.format("%s.json", id);
        
        int retryCount = 0;
        // retry 0 gives one attempt and retry 2 gives three. A negative retry skips the loop and
        // returns without posting or throwing.
        while(retryCount <= retry){
            try{
                post(json, filename);
                LOGGER.info(String.format("Succeeded to post of JSON. json=%s", json));
                break;
            }catch (AnalysisLogUploadClientException | AuthClientException | DiscoveryClientException | JSONException | IOException e) {
                if(e instanceof AnalysisLogUploadClientException){
                    AnalysisLogUploadClientException cause = (AnalysisLogUploadClientException)e;
                    LOGGER.warn(String.format("AnalysisLogUploadClientException occurred. errorCode=%s description=%s", cause.getError(), cause.getMessage()));
                }else if(e instanceof AuthClientException){
                    AuthClientException cause = (AuthClientException)e;
                    LOGGER.warn(String.format("AuthClientException occurred. errorCode=%s description=%s", cause.getError(), cause.getMessage()));
                }else if(e instanceof DiscoveryClientException){
                    DiscoveryClientException cause = (DiscoveryClientException)e;
                    LOGGER.warn(String.format("DiscoveryClientException occurred. errorCode=%s description=%s", cause.getError(), cause.getMessage()));
                }else{
                    LOGGER.warn(String.format("Exception occurred. description=%s", e.getMessage()));
                }
                
                // The last failure is rethrown with its original type, so callers see the same
                // exception they would get without retries.
                if(retryCount >= retry){
                    LOGGER.warn(String.format("Failed to post of JSON. json=%s", json));
                    throw e;
                }
                // The counter is incremented inside the log call. Moving the log would need the
                // increment kept.
                LOGGER.info(String.format("Retry post. retryCount=%d", ++retryCount));
            }
        }
    }
    
    /**
     * A new formatter is created per call because SimpleDateFormat is not thread-safe. The zone is
     * fixed to UTC so that the literal 'Z' suffix is correct.
     */
    private JSONObject createJSONObject(String id, String siteId, String cid, String type, String category, JSONObject body) throws JSONException {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = df.format(new Date()); 

        JSONObject json = new JSONObject();
        // The record id is cid, timestamp and UUID joined by underscores. A null cid appears as
        // "null".
        json.put("id", String.format("%s_%s_%s", cid, date, id)); 
        json.put("platform", "Android");
        json.put("device_model", this.deviceModel);
        json.put("os_version", this.osVersion);
        json.put("sdk_version", this.sdkVersion);
        json.put("client_id", siteId);
        json.put("app_info", this.appInfo);
        // This is the same instant as the one embedded in "id".
        json.put("timestamp", date);
        json.put("cid", cid);
        json.put("type", type);
        json.put("category", category);
        json.put("body", body);
        return json;
    }

	/**
	 * A fresh token is fetched on every attempt. An INVALID_TOKEN failure triggers one refresh and
	 * one resend, which does not count against the outer retry loop.
	 */
	private void post(JSONObject json, String filename) throws AnalysisLogUploadClientException, AuthClientException, DiscoveryClientException, JSONException, IOException {
		AuthToken authToken = logUploadAuthManager.getAuthToken();

        HttpClientHelper httpClientHelper = new HttpClientHelper(new HttpOption(authToken.getAccessToken(), TIMEOUT));

		try {
			post(httpClientHelper, json, filename);
		} catch (AnalysisLogUploadClientException e) {
			// Only an expired-token failure is retried here. Every other error goes back to the
			// caller's retry loop.
			if(e.getError() != AnalysisLogUploadError.INVALID_TOKEN) throw e;
			AuthToken refreshedToken = logUploadAuthManager.refresh();
			httpClientHelper = new HttpClientHelper(new HttpOption(refreshedToken.getAccessToken(), TIMEOUT));
			// If the resend with the refreshed token fails, that failure propagates, including a
			// second INVALID_TOKEN.
			post(httpClientHelper, json, filename);
		}
	}
	
	/**
	 * The current proxy setting and endpoint are read on every call, so changes take effect on the
	 * next post.
	 */
	void post(HttpClientHelper httpClientHelper, JSONObject json, String filename) throws AnalysisLogUploadClientException {
        httpClientHelper.getHttpOption().setHttpProxySetting(httpProxySetting);
        
        String uri = logUploadAuthManager.getEndpoint();
        URI url = null;
        try {
            // If the endpoint has no placeholder, it is used unchanged.
            url = new URI(uri.replaceAll(FILE_SUFFIX, filename));
        } catch (URISyntaxException e) {
            throw new AnalysisLogUploadClientException(AnalysisLogUploadError.INTERNAL_ERROR, e);
        }
        LOGGER.debug(String.format("post(uri=%s json=%s)", url, json));
        try {
            int statusCode = httpClientHelper.post(url, json).getStatusCode();
            LOGGER.debug(String.format("statusCode=%d", statusCode));
            
            // 401 maps to INVALID_TOKEN, which is what makes the caller refresh the token.
            if (statusCode == 401) {
                String message = String.format("post data request is failed with token expired.");
                LOGGER.warn(message);
                throw new AnalysisLogUploadClientException(AnalysisLogUploadError.INVALID_TOKEN, message);
            } else if(statusCode != 200){ 
                String message = String.format("post data request is failed.statusCode =%d", statusCode);
                LOGGER.warn(message);
                throw new AnalysisLogUploadClientException(AnalysisLogUploadError.INVALID_RESPONSE, message);
            }
        } catch (HttpRequestTimeoutException e) {
            // Timeouts and other I/O failures are both wrapped, so callers only need to check the
            // error code.
            throw new AnalysisLogUploadClientException(AnalysisLogUploadError.TIME_OUT, e);
        } catch (IOException e) {
            throw new AnalysisLogUploadClientException(AnalysisLogUploadError.NETWORK_ERROR, e);
        }
    }

    @Override
    public synchronized HttpProxySetting getHttpProxySetting() {
        return httpProxySetting;
    }

    @Override
    public synchronized void setHttpProxySetting(HttpProxySetting httpProxySetting) {
        this.httpProxySetting = httpProxySetting;
    }
    
    /**
     * Enable or disable execution of AnalysisLogUploadClient.
     * 
     * @param enable true to enable, false to disable
     */
    public void setEnabled(boolean enable) {
        LOGGER.info(String.format("AnalysisLogUploadClient#setEnabled(enable = %s)", enable));
        isEnabled = enable;
    }
    
    /**
     * Returns whether this AnalysisLogUploadClient is enabled or not
     * 
     * @return isEnabled
     */
    public boolean isEnabled() {
        return isEnabled;
    }
}
