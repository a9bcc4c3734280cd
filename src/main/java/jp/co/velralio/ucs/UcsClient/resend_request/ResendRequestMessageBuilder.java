/*
 * Builds an outgoing Message on the "event" protocol that asks others to resend state. Its body
 * names the request, carries the sender's cid, always sets recording to true, and adds mute_all
 * only when asked. These are the same keys the resend parser reads.
 */
package jp.co.velralio.ucs.UcsClient.resend_request;

import com.velralio.vc.Message;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResendRequestMessageBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResendRequestMessageBuilder.class);

    private static final String PROTOCOL = "event";
    private static final String MESSAGE_NAME = "request_resending";
    private static final String NAME_COLUMN_NAME = "name";
    private static final String CID_COLUMN_NAME = "cid";
    private static final String RECORDING_COLUMN_NAME = "recording";
    private static final String ALL_MUTE_COLUMN_NAME = "mute_all";
    /**
     * Every built request asks for the recording state; only mute_all varies per call.
     */
    private static final boolean IS_RECORDING_RESEND_REQUEST = true;


    public Message build(final String ownCid, final boolean isAllMuteRequest) {
        return new Message() {
            @Override
            public String getProtocol() {
                return PROTOCOL;
            }

            @Override
            public JSONObject getBody() {
                JSONObject body = new JSONObject();
                try {
                    body.put(NAME_COLUMN_NAME, MESSAGE_NAME);
                    body.put(CID_COLUMN_NAME, ownCid);
                    body.put(RECORDING_COLUMN_NAME, IS_RECORDING_RESEND_REQUEST);

                    // The key is left out when false; because the parser uses optBoolean, an
                    // absent key reads as false, so receivers see the same value either way.
                    if (isAllMuteRequest) {
                        body.put(ALL_MUTE_COLUMN_NAME, isAllMuteRequest);
                    }

                    return body;
                } catch (JSONException e) {
                    LOGGER.error(String.format("Message build error. error: %s", e.toString()));
                    return null;
                }
            }
        };
    }
}
