/*
 * Checks ConferenceXmppClient's signalling in both directions without a server. Outgoing messages
 * are captured as "to body" strings by a MessageInterface that only records them. Incoming JSON is
 * pushed through the MessageListener the client registered, and each Listener callback it causes
 * is recorded as a line of text. client() builds a fresh client and wires up both captures, and
 * receive() clears the record, feeds one message and returns the first callback. The tests cover
 * where each message is addressed, how message type, call type and code pick a callback, how
 * errors and unparseable messages become onError, and how room fields and error names are read.
 */
package com.velralio.signaling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The conference signalling as ConferenceXmppClient builds, sends and reads it. */
@RunWith(RobolectricTestRunner.class)
public class SignallingRulesTest {

    /**
     * The endpoint given to the client; messages addressed to it start with this text in sent.
     */
    private static final String MCU = "conference.localhost";
    /**
     * Room fields shared by the invite, accept and call messages and by MibevoInformation.valueOf.
     * The text has no braces, so it can be spliced into a larger object. A MibevoInformation
     * callback argument is recorded as "room".
     */
    private static final String ROOM = "\"v_id\":\"u\",\"v_password\":\"p\",\"pak\":\"k\",\"loctag\":\"l\","
            + "\"vmaddress\":\"vm\",\"v_host\":\"h\",\"v_port\":17992,\"v_secured\":1,\"v_portal_uri\":\"https://h/p\"";

    /** "to body" of each message sent, and the listener the client registered. */
    private final List<String> sent = new ArrayList<>();
    /**
     * Set when the client calls addMessageListener; receive() uses it, so a client must have been
     * built first.
     */
    private MessageListener transport;
    private final List<String> received = new ArrayList<>();

    private ConferenceXmppClient client(String endpoint) {
        ConferenceXmppClient client = new ConferenceXmppClient(new MessageInterface() {
            public void addMessageListener(MessageListener listener) {
                transport = listener;
            }

            public void removeMessageListener(MessageListener listener) {
            }

            public void sendMessage(String to, String msg) {
                sent.add(to + " " + msg);
            }
        }, endpoint);
        // Each callback is recorded as "name arg arg ...".
        client.addListener((ConferenceXmppClient.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ConferenceXmppClient.Listener.class}, (proxy, method, args) -> {
                    // Object methods on the proxy are answered here and never reach the record:
                    // equals compares identity, hashCode is the identity hash, and toString
                    // returns a fixed text.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? (Object) (proxy == args[0])
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "listener";
                    }
                    StringBuilder call = new StringBuilder(method.getName());
                    // Arrays print their contents and room objects print as "room", so a recorded
                    // line reads, for example, "onCancelResponse [a@localhost] c1".
                    for (Object arg : args) {
                        call.append(' ').append(arg instanceof String[] ? Arrays.toString((String[]) arg)
                                : arg instanceof MibevoInformation ? "room" : arg);
                    }
                    received.add(call.toString());
                    return null;
                }));
        return client;
    }

    private String receive(String json) throws JSONException {
        received.clear();
        // Every message is fed as coming from mcu@localhost, which is why that address is the
        // first argument of onInviteRequest.
        transport.onMessage("mcu@localhost", new JSONObject(json));
        // Only the first callback is returned; null means the message caused none.
        return received.isEmpty() ? null : received.get(0);
    }

    @Test
    public void requestsGoToTheEndpointAndResponsesToThePeer() throws Exception {
        ConferenceXmppClient client = client(MCU);

        // Without a code the invite is sent with private false; with a code it carries private
        // true plus private_code.
        client.invite(new String[] {"a@localhost"}, null);
        client.invite(new String[] {"a@localhost"}, "1234");
        // ringing, accept and reject are responses to the peer address given, with codes 180, 200
        // and 403 respectively.
        client.ringing("peer@localhost", "c1");
        client.accept("peer@localhost", "c1");
        client.reject("peer@localhost", "c1");
        // cancel and leave given an empty address go to the endpoint, while join and call go to
        // the address they are passed.
        client.cancel("", "c1");
        client.join("other.localhost", "c1");
        client.call("localhost", "c1");
        client.leave("", "c1");

        assertEquals(Arrays.asList(
                MCU + " {\"message_type\":\"request\",\"call_type\":\"invite\",\"udc_id\":[\"a@localhost\"],\"private\":false}",
                MCU + " {\"message_type\":\"request\",\"call_type\":\"invite\",\"udc_id\":[\"a@localhost\"],\"private\":true,\"private_code\":\"1234\"}",
                "peer@localhost {\"message_type\":\"response\",\"call_type\":\"invite\",\"conf_id\":\"c1\",\"code\":180}",
                "peer@localhost {\"message_type\":\"response\",\"call_type\":\"invite\",\"conf_id\":\"c1\",\"code\":200}",
                "peer@localhost {\"message_type\":\"response\",\"call_type\":\"invite\",\"conf_id\":\"c1\",\"code\":403}",
                MCU + " {\"message_type\":\"request\",\"call_type\":\"cancel\",\"conf_id\":\"c1\"}",
                "other.localhost {\"message_type\":\"request\",\"call_type\":\"join\",\"conf_id\":\"c1\"}",
                "localhost {\"message_type\":\"request\",\"call_type\":\"call\",\"conf_id\":\"c1\"}",
                MCU + " {\"message_type\":\"request\",\"call_type\":\"leave\",\"conf_id\":\"c1\"}"), sent);
        try {
            // With a null endpoint, a cancel to an empty address throws IllegalStateException
            // instead of sending.
            client(null).cancel("", "c1");
            fail("sent without an endpoint");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void messagesAreRoutedByTypeCallTypeAndCode() throws Exception {
        client(MCU);
        String response = "{\"message_type\":\"response\",";

        assertEquals("onInviteRequest mcu@localhost a@localhost c1 true room", receive(
                "{\"message_type\":\"request\",\"call_type\":\"invite\",\"from\":\"a@localhost\",\"conf_id\":\"c1\",\"private\":true," + ROOM + "}"));
        // Invite responses are told apart by code: 100 trying, 180 inviting, 181 forwarding, 200
        // accept and 403 reject.
        assertEquals("onInviteTrying a@localhost false", receive(response + "\"call_type\":\"invite\",\"code\":100,\"udc_id\":\"a@localhost\",\"private\":false}"));
        assertEquals("onInviting a@localhost c1", receive(response + "\"call_type\":\"invite\",\"code\":180,\"from\":\"a@localhost\",\"conf_id\":\"c1\"}"));
        assertEquals("onInviteForwarding a@localhost api", receive(response + "\"call_type\":\"invite\",\"code\":181,\"udc_id\":\"a@localhost\",\"conf_api\":\"api\"}"));
        // "from" is optional in an acceptance
        assertEquals("onAcceptResponse  c1 room", receive(response + "\"call_type\":\"invite\",\"code\":200,\"conf_id\":\"c1\"," + ROOM + "}"));
        // In a cancel response, "from" selects onCancelRequest even when udc_id is also present.
        assertEquals("onRejectResponse a@localhost c1", receive(response + "\"call_type\":\"invite\",\"code\":403,\"from\":\"a@localhost\",\"conf_id\":\"c1\"}"));
        // a cancel with "from" is the peer's, one with "udc_id" the answer to ours
        assertEquals("onCancelRequest a@localhost c1", receive(response + "\"call_type\":\"cancel\",\"code\":200,\"from\":\"a@localhost\",\"udc_id\":[\"b\"],\"conf_id\":\"c1\"}"));
        // Without "from", the udc_id array is handed on as the recipients of the cancel answer.
        assertEquals("onCancelResponse [a@localhost] c1", receive(response + "\"call_type\":\"cancel\",\"code\":200,\"udc_id\":[\"a@localhost\"],\"conf_id\":\"c1\"}"));
        // A call response that carries only conf_id and the room fields yields null as its second
        // argument.
        assertEquals("onCallResponse c1 null room", receive(response + "\"call_type\":\"call\",\"code\":200,\"conf_id\":\"c1\"," + ROOM + "}"));
        assertEquals("onJoinResponse c1 s1", receive(response + "\"call_type\":\"join\",\"code\":200,\"conf_id\":\"c1\",\"conf_session_id\":\"s1\"}"));
        // leave_type is handed on as a number, here 2.
        assertEquals("onLeaveResponse c1 s1 2", receive(response + "\"call_type\":\"leave\",\"code\":200,\"conf_id\":\"c1\",\"conf_session_id\":\"s1\",\"leave_type\":2}"));
        // A linkendpoint response with code 200 is accepted but causes no callback.
        assertNull(receive(response + "\"call_type\":\"linkendpoint\",\"code\":200}"));
    }

    @Test
    public void errorsAndUnreadableMessagesBecomeErrorCallbacks() throws Exception {
        client(MCU);
        // Prefix of every fatal error line; the text after it begins with the reason.
        String fatal = "onError " + ConferenceXmppError.CONFERENCE_ERROR_FATAL + " ";

        // A 403 response's message_id is mapped to its error constant and its message passed
        // along. An unrecognised id in an error message maps to CONFERENCE_ERROR_UNKNOWN.
        assertEquals("onError CONFERENCE_ERROR_V_CONF_STATE_PRIVATE_CODE_MISMATCH wrong", receive(
                "{\"message_type\":\"response\",\"call_type\":\"call\",\"code\":403,\"message_id\":\"conference.error.v_conf_state_private_code_mismatch\",\"message\":\"wrong\"}"));
        assertEquals("onError CONFERENCE_ERROR_UNKNOWN x", receive(
                "{\"message_type\":\"error\",\"message_id\":\"conference.error.new\",\"message\":\"x\"}"));
        // An unknown call type in a request, a linkendpoint response without a code, a 200 invite
        // without room fields and an unknown message_type each end in a fatal onError rather than
        // an exception.
        assertTrue(receive("{\"message_type\":\"request\",\"call_type\":\"join\"}").startsWith(fatal + "Unknown CallType"));
        assertTrue(receive("{\"message_type\":\"response\",\"call_type\":\"linkendpoint\"}").startsWith(fatal + "Failed to parse"));
        // an acceptance without the room's fields
        assertTrue(receive("{\"message_type\":\"response\",\"call_type\":\"invite\",\"code\":200,\"conf_id\":\"c1\"}").startsWith(fatal));
        assertTrue(receive("{\"message_type\":\"notice\"}").startsWith(fatal + "Unknown MessageType"));
    }

    @Test
    public void roomFieldsAndErrorNamesAreRead() throws Exception {
        // valueOf with v_secured 1 gives isSecured true, and absent proxy fields give an empty
        // host and port 0. With v_secured 0 the result is false even when proxy fields are
        // present.
        MibevoInformation room = MibevoInformation.valueOf(new JSONObject("{" + ROOM + "}"));
        assertTrue(room.isSecured());
        assertEquals(17992, room.getPort());
        assertEquals("", room.getProxyHost());
        assertEquals(0, room.getProxyPort());
        assertFalse(MibevoInformation.valueOf(new JSONObject("{" + ROOM.replace("\"v_secured\":1", "\"v_secured\":0")
                + ",\"v_proxy_host\":\"proxy\",\"v_proxy_port\":8080}")).isSecured());

        // The names keep a hyphen, as in v_account-limit, where the constant name has an
        // underscore.
        assertEquals("conference.error.v_account-limit", ConferenceXmppError.CONFERENCE_ERROR_V_ACCOUNT_LIMIT.getName());
        assertEquals("conference.error.v_conf_state-full", ConferenceXmppError.CONFERENCE_ERROR_V_CONF_STATE_FULL.getName());
        // getEnum inverts getName for every constant, and an unrecognised name falls back to
        // CONFERENCE_ERROR_UNKNOWN.
        for (ConferenceXmppError error : ConferenceXmppError.values()) {
            assertEquals(error, ConferenceXmppError.getEnum(error.getName()));
        }
        assertEquals(ConferenceXmppError.CONFERENCE_ERROR_UNKNOWN, ConferenceXmppError.getEnum("conference.error.nothing"));
    }
}
