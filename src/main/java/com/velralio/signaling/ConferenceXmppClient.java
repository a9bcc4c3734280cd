/*
 * Sends conference signaling requests as JSON strings through a MessageInterface, and turns the
 * JSON messages it receives back into typed callbacks. Outgoing methods such as invite, call,
 * join, leave and cancel build a JSONObject with message_type and call_type, then send it either
 * to a given address or to the endpoint field. The constructor registers a MessageDiscriminator,
 * which routes each incoming message by message_type, call_type and the numeric code to a private
 * handler. That handler pulls out the fields it needs and passes them to ListenerSet, which calls
 * every registered Listener. Parse failures and non-success codes end in Listener.onError, and the
 * endpoint must be set before any method that falls back to it.
 */
package com.velralio.signaling;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceXmppClient {
    private static final Logger logger = LoggerFactory.getLogger(ConferenceXmppClient.class);

    // Keys used in JSON exchanged with server
    private static class JsonKeys {
        /**
         * Field names shared by outgoing requests and incoming parsing. udc_id holds a JSON array
         * in invite requests and cancel responses, but is read as a single string in invite trying
         * and forwarding responses.
         */
        public static final String FROM = "from";
        public static final String TO = "to";
        public static final String MESSAGE_TYPE = "message_type";
        public static final String MESSAGE = "message";
        public static final String MESSAGE_ID = "message_id";
        public static final String CALL_TYPE = "call_type";
        public static final String CODE = "code";
        public static final String PRIVATE_CODE = "private_code";
        public static final String UDC_ID = "udc_id";
        public static final String CONF_ID = "conf_id";
        public static final String CONF_API = "conf_api";
        public static final String CONF_SESSION_ID = "conf_session_id";
        public static final String LEAVE_TYPE = "leave_type";
        public static final String PRIVATE = "private";
    }

    // Used in call_type entry of JSON exchanged with server
    private static class CallType {
        /**
         * Values of call_type. Incoming requests are acted on only for invite. Responses for
         * linkendpoint, directcall, registerlicense and login are recognised and then dropped
         * without any callback.
         */
        public static final String INVITE = "invite";
        public static final String CANCEL = "cancel";
        public static final String CALL = "call";
        public static final String LINK_ENDPOINT = "linkendpoint";
        public static final String JOIN = "join";
        public static final String DIRECT_CALL = "directcall";
        public static final String LEAVE = "leave";
        public static final String REGISTER_LICENSE = "registerlicense";
        public static final String LOGIN = "login";
    }

    // Unknown message can be received from server. Tolerant processing is required.
    public static class StatusCode {
        /**
         * Invite responses use 100, 180, 181, 200 and 403 to pick a handler. For cancel, call,
         * join and leave only 200 is a success; OK and ACCEPT share that value. Every other code,
         * including 400 and 500, goes to the error path.
         */
        public static final int TRYING = 100;
        public static final int RINGING = 180;
        public static final int FOWARDING = 181;
        public static final int ACCEPT = 200;
        public static final int OK = 200;
        public static final int BAD_REQUEST = 400;
        public static final int REJECT = 403;
        public static final int SERVER_ERROR = 500;
    }

    // Used in message_type entry of JSON exchanged with server
    private static class MessageType {
        /**
         * Values of message_type. An incoming message with any other value produces a fatal error
         * callback rather than an exception.
         */
        public static final String REQUEST = "request";
        public static final String RESPONSE = "response";
        public static final String ERROR = "error";
    }

    /**
     * Transport used both to send requests and, through the listener registered in the
     * constructor, to receive messages.
     */
    protected final MessageInterface messageInterface;
    /**
     * All notification goes through this object, so registration and delivery share one lock.
     */
    private final ListenerSet listenerSet = new ListenerSet();
    // end point as MCU.
    private String endpoint;

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Changing this redirects later requests that fall back to the endpoint. Setting it to null
     * makes those requests throw IllegalStateException.
     */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public ConferenceXmppClient(MessageInterface messageInterface, String endpoint) {
        this.messageInterface = messageInterface;
        this.endpoint = endpoint;
        // Once this is registered, incoming messages are routed even while no Listener has been
        // added; those messages then reach nobody.
        messageInterface.addMessageListener(new MessageDiscriminator());
    }

    /**
     * Sends message to the endpoint.
     * @param message
     * @throws IOException
     */
    private void sendMessage(String message) throws IOException {
        // Used by invite, and by cancel, join and leave when their target is empty, so all of
        // these depend on endpoint being set.
        sendMessage(endpoint, message);
    }

    /**
     * Sends message to the specified endpoint.
     * @param to
     * @param message
     * @throws IOException
     */
    private void sendMessage(String to, String message) throws IOException {
        // Null is rejected here instead of being passed to the transport. IllegalStateException is
        // unchecked, so it can escape callers that declare only IOException.
        if (to == null) {
            // if you hit, consider xmpp connection if alive, and error-handle ConferenceXmppError.
            throw new IllegalStateException("You must set endpoint before request.");
        }
        messageInterface.sendMessage(to, message);
    }

    /**
     * This method is sent to MCU.
     *
     * @param jids
     * @param privateCode
     * @throws IOException
     */
    public void invite(String[] jids, String privateCode) throws IOException {
        // A null privateCode makes the invite public. A non-null one, even an empty string, marks
        // it private.
        logger.debug(String.format("[jids = %s privateCode = %s]", jids, privateCode));

        JSONObject json = new JSONObject();
        try {
            json.put(JsonKeys.MESSAGE_TYPE, MessageType.REQUEST);
            json.put(JsonKeys.CALL_TYPE, CallType.INVITE);
            // Each jid becomes one element of the udc_id array, in order; for example {"a","b"} is
            // sent as ["a","b"].
            json.put(JsonKeys.UDC_ID, new JSONArray(Arrays.asList(jids)));
            // Example: privateCode "1234" yields private true plus private_code "1234"; null
            // yields private false and no private_code key.
            if (privateCode != null) {
                json.put(JsonKeys.PRIVATE, true);
                json.put(JsonKeys.PRIVATE_CODE, privateCode);
            } else {
                json.put(JsonKeys.PRIVATE, false);
            }
        } catch (JSONException e) {
            // Every key here is a constant and no value is a non-finite number, so a JSONException
            // is treated as impossible and surfaces as an Error instead of a checked exception.
            e.printStackTrace();
            throw new AssertionError(e);
        }
        sendMessage(json.toString());
    }

    /**
     * This method is sent to people.
     *
     * @param messageTo
     * @param confId
     * @param code
     * @throws IOException
     */
    public void inviteResponse(String messageTo, String confId, int code) throws IOException {
        // The reply is addressed to messageTo, never to the endpoint, so a null messageTo throws
        // IllegalStateException. The code is written as a JSON number.
        logger.debug(String.format("[messageFrom = %s, confId = %s, code = %d]", messageTo, confId, code));

        JSONObject json = new JSONObject();
        try {
            json.put(JsonKeys.MESSAGE_TYPE, MessageType.RESPONSE);
            json.put(JsonKeys.CALL_TYPE, CallType.INVITE);
            json.put(JsonKeys.CONF_ID, confId);
            json.put(JsonKeys.CODE, code);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new AssertionError(e);
        }

        // Unlike cancel, join and leave, an empty messageTo is passed straight to the transport
        // here.
        sendMessage(messageTo, json.toString());
    }

    /**
     * This method is sent to people.
     *
     * @param messageTo
     * @param confId
     * @throws IOException
     */
    public void ringing(String messageTo, String confId) throws IOException {
        logger.debug(String.format("[messageTo = %s, confId = %s]", messageTo, confId));

        // Sends code 180. The discriminator in this class maps an incoming invite response with
        // 180 to onInviting.
        inviteResponse(messageTo, confId, StatusCode.RINGING);
    }

    /**
     * This method is sent to people.
     *
     * @param messageTo
     * @param confId
     * @throws IOException
     */
    public void accept(String messageTo, String confId) throws IOException {
        logger.debug(String.format("[messageTo = %s, confId = %s]", messageTo, confId));

        // Sends 200. An incoming invite response with 200 is handled as an acceptance, and its
        // from field may be absent.
        inviteResponse(messageTo, confId, StatusCode.ACCEPT);
    }

    /**
     * This method is sent to people.
     *
     * @param messageTo
     * @param confId
     * @throws IOException
     */
    public void reject(String messageTo, String confId) throws IOException {
        logger.debug(String.format("[messageTo = %s, confId = %s]", messageTo, confId));

        // Sends 403, which incoming dispatch reports through onRejectResponse.
        inviteResponse(messageTo, confId, StatusCode.REJECT);
    }

    /**
     * This method is sent to MCU or people.
     *
     * @param messageTo
     * @param confId
     * @throws IOException
     */
    public void cancel(String messageTo, String confId) throws IOException {
        logger.debug(String.format("[messageTo = %s, confId = %s]", messageTo, confId));

        JSONObject json = new JSONObject();
        try {
            json.put(JsonKeys.MESSAGE_TYPE, MessageType.REQUEST);
            json.put(JsonKeys.CALL_TYPE, CallType.CANCEL);
            json.put(JsonKeys.CONF_ID, confId);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new AssertionError(e);
        }

        // An empty messageTo means the endpoint; any other value is used as the address. messageTo
        // must not be null, since isEmpty is called on it.
        if (messageTo.isEmpty()) {
            sendMessage(json.toString());
        } else {
            sendMessage(messageTo, json.toString());
        }
    }

    /**
     * This method is sent to MCU.
     *
     * @param messageTo
     * @param confId
     * @param privateCode
     * @throws IOException
     */
    public void call(String messageTo, String confId, String privateCode) throws IOException {
        logger.debug(String.format("[messageTo = %s, confId = %s, privateCode = %s]", messageTo, confId, privateCode));

        JSONObject json = new JSONObject();
        try {
            json.put(JsonKeys.MESSAGE_TYPE, MessageType.REQUEST);
            json.put(JsonKeys.CALL_TYPE, CallType.CALL);
            json.put(JsonKeys.CONF_ID, confId);
            // private_code is included only when one is given. Unlike invite, no private flag is
            // sent.
            if (privateCode != null) {
                json.put(JsonKeys.PRIVATE_CODE, privateCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new AssertionError(e);
        }
        // The target is always messageTo, so here an empty string is not replaced by the endpoint.
        sendMessage(messageTo, json.toString());
    }
    /**
     * Call without a private code; the request then carries no private_code key.
     */
    public void call(String messageTo, String confId) throws IOException {
        logger.debug(String.format("[messageTo = %s, confId = %s]", messageTo, confId));
        call(messageTo, confId, null);
    }

    /**
     * This method is sent to MCU or people.
     *
     * @param messageTo
     * @param confId
     * @throws IOException
     */
    public void join(String messageTo, String confId) throws IOException {
        logger.debug(String.format("[messageTo = %s, confId = %s]", messageTo, confId));

        JSONObject json = new JSONObject();
        try {
            json.put(JsonKeys.MESSAGE_TYPE, MessageType.REQUEST);
            json.put(JsonKeys.CALL_TYPE, CallType.JOIN);
            json.put(JsonKeys.CONF_ID, confId);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new AssertionError(e);
        }

        // Same routing rule as cancel: "" goes to the endpoint, and null cannot be used.
        if (messageTo.isEmpty()) {
            sendMessage(json.toString());
        } else {
            sendMessage(messageTo, json.toString());
        }
    }

    /**
     * This method is sent to MCU or people.
     *
     * @param messageTo
     * @param confId
     * @throws IOException
     */
    public void leave(String messageTo, String confId) throws IOException {
        logger.debug(String.format("[messageTo = %s, confId = %s]", messageTo, confId));

        JSONObject json = new JSONObject();
        try {
            json.put(JsonKeys.MESSAGE_TYPE, MessageType.REQUEST);
            json.put(JsonKeys.CALL_TYPE, CallType.LEAVE);
            json.put(JsonKeys.CONF_ID, confId);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new AssertionError(e);
        }

        // Leave follows the same rule, so leaving through the endpoint needs an empty string, not
        // null.
        if (messageTo.isEmpty()) {
            sendMessage(json.toString());
        } else {
            sendMessage(messageTo, json.toString());
        }
    }

    /**
     * messageFrom is the transport sender, while from, conf_id and private come from the body. All
     * three are required, and a missing one ends in a fatal error callback instead of
     * onInviteRequest. The whole body is also handed to MibevoInformation.valueOf.
     */
    private void onInviteRequest(String messageFrom, JSONObject json) {
        logger.debug(String.format("[messageFrom = %s, json = %s]", messageFrom, json));

        try {
            String from = json.getString(JsonKeys.FROM);
            String confId = json.getString(JsonKeys.CONF_ID);
            boolean isPrivate = json.getBoolean(JsonKeys.PRIVATE);
            MibevoInformation mibevoInformation = MibevoInformation.valueOf(json);
            listenerSet.onInviteRequest(messageFrom, from, confId, isPrivate, mibevoInformation);
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            onJsonError(json);
        }
    }

    /**
     * Invite code 100. udc_id must be present as a string and private as a boolean.
     */
    private void onInviteTrying(JSONObject json) {
        logger.debug(String.format("[json = %s]", json));

        try {
            String udcid = json.getString(JsonKeys.UDC_ID);
            boolean isPrivate = json.getBoolean(JsonKeys.PRIVATE);
            listenerSet.onInviteTrying(udcid, isPrivate);
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            onJsonError(json);
        }
    }

    /**
     * Invite code 180. It needs from and conf_id and is delivered as onInviting.
     */
    private void onInviting(JSONObject json) {
        logger.debug(String.format("[json = %s]", json));

        try {
            String from = json.getString(JsonKeys.FROM);
            String confId = json.getString(JsonKeys.CONF_ID);
            listenerSet.onInviting(from, confId);
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            onJsonError(json);
        }
    }

    /**
     * Invite code 181. It needs udc_id and conf_api, both read as strings.
     */
    private void onInviteForwarding(JSONObject json) {
        logger.debug(String.format("[json = %s]", json));

        try {
            String udcId = json.getString(JsonKeys.UDC_ID);
            String confapi = json.getString(JsonKeys.CONF_API);
            listenerSet.onInviteForwarding(udcId, confapi);
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            onJsonError(json);
        }
    }

    private void onAcceptResponse(JSONObject json) {
        logger.debug(String.format("[json = %s]", json));

        try {
            // from is optional here: optString yields an empty string when it is absent, while
            // conf_id stays mandatory.
            String from = json.optString(JsonKeys.FROM);
            String confId = json.getString(JsonKeys.CONF_ID);
            MibevoInformation mibevoInformation = MibevoInformation.valueOf(json);
            listenerSet.onAcceptResponse(from, confId, mibevoInformation);
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            onJsonError(json);
        }
    }

    /**
     * Invite code 403. Both from and conf_id are mandatory.
     */
    private void onRejectResponse(JSONObject json) {
        logger.debug(String.format("[json = %s]", json));

        try {
            String from = json.getString(JsonKeys.FROM);
            String confId = json.getString(JsonKeys.CONF_ID);
            listenerSet.onRejectResponse(from, confId);
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            onJsonError(json);
        }
    }

    /**
     * Reached for a cancel response with code 200 that carries from, meaning another party
     * cancelled the conference.
     */
    private void onCancelRequest(JSONObject json) {
        try {
            String from = json.getString(JsonKeys.FROM);
            String confId = json.getString(JsonKeys.CONF_ID);
            listenerSet.onCancelRequest(from, confId);
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            onJsonError(json);
        }
    }

    private void onCancelResponse(JSONObject json) {
        logger.debug(String.format("[json = %s]", json));

        try {
            // The cancel acknowledgement lists the cancelled ids as an array. Each element is
            // copied in order into a String array, so ["a","b"] becomes {"a","b"}, and an empty
            // array gives an empty one.
            JSONArray udc_ids = json.getJSONArray(JsonKeys.UDC_ID);
            String[] udcids = new String[udc_ids.length()];
            String confId = json.getString(JsonKeys.CONF_ID);
            for (int i = 0; i < udc_ids.length(); i++) {
                udcids[i] = udc_ids.getString(i);
            }
            listenerSet.onCancelResponse(udcids, confId);
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            onJsonError(json);
        }
    }

    private void onCallResponse(JSONObject json) {
        logger.debug(String.format("[json = %s]", json));

        try {
            String confId = json.getString(JsonKeys.CONF_ID);
            // Stays null when the response carries no private_code, which matches a call request
            // sent without one.
            String privateCode = null;
            if (json.has(JsonKeys.PRIVATE_CODE)) {
                privateCode = json.getString(JsonKeys.PRIVATE_CODE);
            }
            MibevoInformation mibevoInformation = MibevoInformation.valueOf(json);
            listenerSet.onCallResponse(confId, privateCode, mibevoInformation);
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            onJsonError(json);
        }
    }

    private void onJoinResponse(JSONObject json) {
        logger.debug(String.format("[json = %s]", json));

        try {
            String confId = json.getString(JsonKeys.CONF_ID);
            // conf_session_id is required. Without it no onJoinResponse is delivered and a fatal
            // error is reported instead.
            String confSessionId = json.getString(JsonKeys.CONF_SESSION_ID);
            listenerSet.onJoinResponse(confId, confSessionId);
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            onJsonError(json);
        }
    }

    private void onLeaveResponse(JSONObject json) {
        logger.debug(String.format("[json = %s]", json));

        try {
            String confId = json.getString(JsonKeys.CONF_ID);
            String confSessionId = json.getString(JsonKeys.CONF_SESSION_ID);
            // leave_type must be readable as an int. Its meaning is left to the listener.
            int leaveType = json.getInt(JsonKeys.LEAVE_TYPE);
            listenerSet.onLeaveResponse(confId, confSessionId, leaveType);
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            onJsonError(json);
        }
    }

    /**
     * Shared path for message_type error and for every non-success code. It expects message_id and
     * message; when either is missing, the message is reported as unparsable instead.
     */
    private void onError(JSONObject json) {
        logger.debug(String.format("[json = %s]", json));

        try {
            // message_id arrives as text and is converted by ConferenceXmppError.getEnum before
            // listeners see it.
            ConferenceXmppError messageId = ConferenceXmppError.getEnum(json.getString(JsonKeys.MESSAGE_ID));
            String message = json.getString(JsonKeys.MESSAGE);
            listenerSet.onError(messageId, message);
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            onJsonError(json);
        }
    }

	/**
	 * Reports a handler's parse failure to listeners as CONFERENCE_ERROR_FATAL with the raw JSON
	 * text, so a missing field never escapes as an exception.
	 */
	private void onJsonError( JSONObject json ) {
		logger.error("Failed to parse JSON response: " + json );
		listenerSet.onError( ConferenceXmppError.CONFERENCE_ERROR_FATAL, "Failed to parse JSON response: " + json );
	}

    /**
     * Adding the same listener instance twice keeps one entry, because ListenerSet stores a
     * HashSet. The call waits while a dispatch holds the lock.
     */
    public void addListener(Listener listener) {
        logger.debug(String.format("[listener = %s]", listener));

        listenerSet.add(listener);
    }

    /**
     * The boolean from ListenerSet.remove is discarded, so removing a listener that was never
     * added does nothing.
     */
    public void removeListener(Listener listener) {
        logger.debug(String.format("[listener = %s]", listener));

        listenerSet.remove(listener);
    }

    /**
     * The only MessageListener this class registers. It decides which handler, if any, receives
     * each incoming JSON message.
     */
    private class MessageDiscriminator implements MessageListener {
        /**
         * Dispatch goes by message_type first, then call_type, then code. For a response,
         * call_type and code are both read before branching, so even a response of a dropped call
         * type without an integer code ends in the fatal parse error. Example: message_type
         * response, call_type invite, code 181 goes to onInviteForwarding.
         */
        @Override
        public void onMessage(String messageFrom, JSONObject json) {
            try {
               String messageType = json.getString(JsonKeys.MESSAGE_TYPE);
                if (messageType.equals(MessageType.REQUEST)) {
                    String callType = json.getString(JsonKeys.CALL_TYPE);
                    // Invite is the only request this client handles. Any other request call type
                    // is reported as fatal, with the call type in the message text.
                    if (callType.equals(CallType.INVITE)) {
                        onInviteRequest(messageFrom, json);
                    } else {
                        listenerSet.onError(ConferenceXmppError.CONFERENCE_ERROR_FATAL, "Unknown CallType received: " + callType);
                    }
                } else if (messageType.equals(MessageType.RESPONSE)) {
                    String callType = json.getString(JsonKeys.CALL_TYPE);
                    int code = json.getInt(JsonKeys.CODE);
                    if (callType.equals(CallType.INVITE)) {
                        if (code == StatusCode.TRYING) {
                            onInviteTrying(json);
                        } else if (code == StatusCode.RINGING) {
                            onInviting(json);
                        } else if (code == StatusCode.FOWARDING) {
                            onInviteForwarding(json);
                        } else if (code == StatusCode.ACCEPT) {
                            onAcceptResponse(json);
                        } else if (code == StatusCode.REJECT) {
                            onRejectResponse(json);
                        } else if (code == StatusCode.BAD_REQUEST) {
                            // 400, 500 and any code not listed above all end in onError, which
                            // then needs message_id and message in the body.
                            onError(json);
                        } else if (code == StatusCode.SERVER_ERROR) {
                            onError(json);
                        } else {
                            onError(json);
                        }
                    } else if (callType.equals(CallType.CANCEL)) {
                        if (code == StatusCode.OK) {
                            // A 200 cancel carrying from is another party's cancel, and one
                            // carrying udc_id is the reply to this client's cancel. from is
                            // checked first, so a message with both keys is treated as a request.
                            if (json.has(JsonKeys.FROM)) {
                                onCancelRequest(json);
                            } else if (json.has(JsonKeys.UDC_ID)) {
                                onCancelResponse(json);
                            } else {
                                onError(json);
                            }
                        } else if (code == StatusCode.BAD_REQUEST) {
                            onError(json);
                        } else if (code == StatusCode.SERVER_ERROR) {
                            onError(json);
                        } else {
                            onError(json);
                        }
                    } else if (callType.equals(CallType.CALL)) {
                        if (code == StatusCode.OK) {
                            onCallResponse(json);
                        } else if (code == StatusCode.BAD_REQUEST) {
                            onError(json);
                        } else if (code == StatusCode.SERVER_ERROR) {
                            onError(json);
                        } else {
                            onError(json);
                        }
                    } else if (callType.equals(CallType.LINK_ENDPOINT)) {
                    } else if (callType.equals(CallType.JOIN)) {
                        if (code == StatusCode.OK) {
                            onJoinResponse(json);
                        } else if (code == StatusCode.BAD_REQUEST) {
                            onError(json);
                        } else if (code == StatusCode.SERVER_ERROR) {
                            onError(json);
                        } else {
                            onError(json);
                        }
                    } else if (callType.equals(CallType.DIRECT_CALL)) {
                    } else if (callType.equals(CallType.LEAVE)) {
                        if (code == StatusCode.OK) {
                            onLeaveResponse(json);
                        } else if (code == StatusCode.BAD_REQUEST) {
                            onError(json);
                        } else if (code == StatusCode.SERVER_ERROR) {
                            onError(json);
                        } else {
                            onError(json);
                        }
                    } else if (callType.equals(CallType.REGISTER_LICENSE)) {
                    } else if (callType.equals(CallType.LOGIN)) {
                    } else {
                        // An unrecognised call_type in a response goes to onError rather than the
                        // fatal path, so listeners get the body's own message_id when it has one.
                        onError(json);
                    }
                } else if (messageType.equals(MessageType.ERROR)) {
                    onError(json);
                } else {
                    // The message text names the unknown type.
                    listenerSet.onError( ConferenceXmppError.CONFERENCE_ERROR_FATAL, "Unknown MessageType received: " + messageType );
                }
            } catch (JSONException e) {
                // Reached when message_type, call_type or code is missing or of the wrong type.
                // Failures inside the handlers are caught there and never get here.
                logger.error("Failed to parse JSON response: " + json);
                listenerSet.onError( ConferenceXmppError.CONFERENCE_ERROR_FATAL, "Failed to parse JSON response: " + json );
            }
        }

        /**
         * Messages delivered through this three-argument form are ignored entirely.
         */
        @Override
        public void onMessage(String messageFrom, String messageTo, JSONObject json) {
        }
    }

    /**
     * Callbacks run on the thread that delivered the message, while ListenerSet holds its lock, so
     * a slow implementation delays other listeners and any add or remove.
     */
    public interface Listener {
        void onInviteRequest(String messageFrom, String from, String confId, boolean isPrivate, MibevoInformation mibevoInformation);
        void onInviteTrying(String udcid, boolean isPrivate);
        void onInviting(String from, String confid);
        void onInviteForwarding(String udcId, String confApi);
        void onAcceptResponse(String from, String confId, MibevoInformation mibevoInformation);
        void onRejectResponse(String from, String confId);
        void onCancelRequest(String from, String confId);
        void onCancelResponse(String[] udcIds, String confId);
        void onCallResponse(String confId, String privateCode, MibevoInformation mibevoInformation);
        void onJoinResponse(String confId, String confsessionId);
        void onLeaveResponse(String confId, String confSessionId, int leaveType);
        void onError(ConferenceXmppError messageId, String message);
    }

    /**
     * Fans each event out to every registered listener in HashSet order, which is unspecified.
     * Every method is synchronized on this object, and the lock is reentrant. A listener should
     * therefore not add or remove listeners from inside a callback, because that would change the
     * set while it is being iterated.
     */
    private static class ListenerSet {
        private final Set<Listener> listenerSet = new HashSet<Listener>();
        public ListenerSet() {
        }
        public synchronized void add(Listener listener) {
            listenerSet.add(listener);
        }
        public synchronized boolean remove(Listener listener) {
            return listenerSet.remove(listener);
        }

        public synchronized void onInviteRequest(String messageFrom, String from, String confId, boolean isPrivate, MibevoInformation mibevoInformation) {
            // A RuntimeException from one listener leaves the loop, so listeners after it miss
            // this event.
            for (Listener listener : listenerSet) {
                listener.onInviteRequest(messageFrom, from, confId, isPrivate, mibevoInformation);
            }
        }
        public synchronized void onInviteTrying(String udcid, boolean isPrivate) {
            for (Listener listener : listenerSet) {
                listener.onInviteTrying(udcid, isPrivate);
            }
        }
        public synchronized void onInviting(String from, String confid) {
            for (Listener listener : listenerSet) {
                listener.onInviting(from, confid);
            }
        }
        public synchronized void onInviteForwarding(String udcId, String confapi) {
            for (Listener listener : listenerSet) {
                listener.onInviteForwarding(udcId, confapi);
            }
        }
        public synchronized void onAcceptResponse(String from, String confId, MibevoInformation mibevoInformation) {
            for (Listener listener : listenerSet) {
                listener.onAcceptResponse(from, confId, mibevoInformation);
            }
        }
        public synchronized void onRejectResponse(String from, String confId) {
            for (Listener listener : listenerSet) {
                listener.onRejectResponse(from, confId);
            }
        }
        public synchronized void onCancelRequest(String from, String confId) {
            for (Listener listener : listenerSet) {
                listener.onCancelRequest(from, confId);
            }
        }
        public synchronized void onCancelResponse(String[] udcIds, String confId) {
            for (Listener listener : listenerSet) {
                listener.onCancelResponse(udcIds, confId);
            }
        }
        public synchronized void onCallResponse(String confId, String privateCode, MibevoInformation mibevoInformation) {
            for (Listener listener : listenerSet) {
                listener.onCallResponse(confId, privateCode, mibevoInformation);
            }
        }
        public synchronized void onJoinResponse(String confId, String confsessionId) {
            for (Listener listener : listenerSet) {
                listener.onJoinResponse(confId, confsessionId);
            }
        }
        public synchronized void onLeaveResponse(String confId, String confSessionId, int leaveType) {
            for (Listener listener : listenerSet) {
                listener.onLeaveResponse(confId, confSessionId, leaveType);
            }
        }
        /**
         * Called by the discriminator and onJsonError for fatal cases as well as for error
         * messages from the server.
         */
        public synchronized void onError(ConferenceXmppError messageId, String message) {
            for (Listener listener : listenerSet) {
                listener.onError(messageId, message);
            }
        }
    }

}
