/*
 * Builds an outgoing message with protocol "event" and a JSON body. The body holds the name
 * "request_mute_all", the caller's cid and a user_control flag that is fixed to false. The
 * returned anonymous Message assembles a fresh body each time getBody is called.
 */
package jp.co.velralio.ucs.UcsClient.all_mute;

import com.velralio.vc.Message;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllMuteRequestMessageBuilder {

	private final static Logger LOGGER = LoggerFactory
			.getLogger(AllMuteRequestMessageBuilder.class);
	private static final String PROTOCOL = "event";
	private static final String MESSAGE_NAME = "request_mute_all";
	private static final String NAME_COLUMN_NAME = "name";
	private static final String CID_COLUMN_NAME = "cid";
	private static final String USER_CONTROL_COLUMN_NAME = "user_control";

	/**
	 * This value is always sent as user_control, so AllMuteRequestMessageParser.isUserExecuted
	 * reads every built request as not user-executed.
	 */
	private static final boolean IS_ALL_MUTE_EXECUTED = false;

	public Message build(final String ownCid) {
		return new Message() {

			@Override
			public JSONObject getBody() {
				final JSONObject messageBody = new JSONObject();
				try {
					messageBody.put(NAME_COLUMN_NAME, MESSAGE_NAME);
					messageBody.put(CID_COLUMN_NAME, ownCid);
					messageBody.put(USER_CONTROL_COLUMN_NAME,
							IS_ALL_MUTE_EXECUTED);
				} catch (final JSONException e) {
					// If a put fails, the error is logged and getBody returns null instead of a
					// partially filled body.
					LOGGER.error(e.toString());
					return null;
				}
				return messageBody;
			}

			@Override
			public String getProtocol() {
				return PROTOCOL;
			}

		};
	}
}
