/*
 * Wraps a received Message and inspects its JSON body. isAllMuteRequest compares the name field
 * with "request_mute_all", and isUserExecuted reads the user_control flag. The body is fetched
 * once in the constructor and reused by both queries.
 */
package jp.co.velralio.ucs.UcsClient.all_mute;

import com.velralio.vc.Message;

import org.json.JSONObject;

public class AllMuteRequestMessageParser {

	// Used for determining received message is request mute all or not.
	private static final String PARSE_TARGET_MESSAGE_NAME = "request_mute_all";

	// for message body
	private static final String MESSAGE_BODY_COLUMN_NAME = "name";

	private static final String USER_CONTROL_COLUMN_NAME = "user_control";

	@SuppressWarnings("unused")
	private final String from;
	private final Message message;
	private final JSONObject messageBody;

	public AllMuteRequestMessageParser(final String from, final Message message) {
		this.from = from;
		this.message = message;
		// If getBody returns null, which the builder does on a JSON failure, both query methods
		// throw NullPointerException.
		messageBody = message.getBody();
	}

	public boolean isAllMuteRequest() {
		// When name is absent, optString returns a non-null default, so equals cannot throw and
		// the message is not treated as a request.
		return messageBody.optString(MESSAGE_BODY_COLUMN_NAME).equals(
				PARSE_TARGET_MESSAGE_NAME);
	}

	public boolean isUserExecuted() {
		// A missing user_control yields false.
		return messageBody.optBoolean(USER_CONTROL_COLUMN_NAME);
	}
}
