/*
 * Logs in through LocalSession against the local server with roster entries set up there. It then
 * checks how the session sorts contacts by subscription and ask, and how presence pushed through
 * XmppDriver sets a contact's presence type and extended status. Each outcome is polled for with
 * XmppDriver.await rather than read at once.
 */
package com.velralio.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velralio.session.XmppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Contacts as the session builds them from the roster service and from XMPP presence. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XmppDriver.RecordingWebView.class)
public class ContactsTest {

    private static final String FRIEND = "100000000002";

    @Rule
    public final LocalSession local = new LocalSession();

    /**
     * Contact ids in list order, so a whole list compares in one assertion.
     */
    private static List<String> cids(List<Contact> contacts) {
        return contacts.stream().map(Contact::getCid).collect(Collectors.toList());
    }

    @Test
    public void rosterSubscriptionAndAskSortContactsIntoTheirLists() throws Exception {
        // After the name come subscription and ask. both and from go to the contact list; none
        // with ask subscribe goes to the requesting list; none without ask goes to the requested
        // list; to goes to none of the three.
        local.server.addToRoster(LocalSession.CID, FRIEND, "Both", "both", "");
        local.server.addToRoster(LocalSession.CID, "100000000003", "Asked by me", "none", "subscribe");
        local.server.addToRoster(LocalSession.CID, "100000000004", "Asking me", "none", "");
        local.server.addToRoster(LocalSession.CID, "100000000005", "From", "from", "");
        local.server.addToRoster(LocalSession.CID, "100000000006", "To", "to", "");

        assertEquals("login", local.logIn(LocalSession.CID, LocalSession.PASSWORD));

        assertEquals(List.of(FRIEND, "100000000005"), cids(local.session.getContactList()));
        assertEquals(List.of("100000000003"), cids(local.session.getRequestingContactList()));
        assertEquals(List.of("100000000004"), cids(local.session.getRequestedContactList()));
        assertEquals(Contact.State.TO, local.session.getContact("100000000006").getState());
        // A contact in TO makes the session ask the XMPP roster for its state.
        XmppDriver.await(() -> !local.xmpp.sent("requestRoster").isEmpty());
    }

    @Test
    public void presenceDecodesToTheContactsStateAndStatus() throws Exception {
        local.server.addToRoster(LocalSession.CID, FRIEND, "Friend", "both", "");
        assertEquals("login", local.logIn(LocalSession.CID, LocalSession.PASSWORD));
        // Presence comes from the full JID with resource UCS, while the contact is looked up by
        // the part before the @.
        String jid = FRIEND + "@localhost/UCS";

        // Show Chat gives CHAT, and the status JSON becomes the extended status map.
        local.xmpp.presence(jid, "Available", "Chat", "{\"mood\":\"happy\"}");
        XmppDriver.await(() -> presence() == Session.PresenceStateType.CHAT);
        assertEquals(Collections.singletonMap("mood", "happy"), local.session.getContact(FRIEND).getExtendedStatus());

        // An available presence with an empty show gives AVAILABLE.
        local.xmpp.presence(jid, "Available", "", "");
        XmppDriver.await(() -> presence() == Session.PresenceStateType.AVAILABLE);
        // Away, DND and XA count as offline, as does unavailable.
        local.xmpp.presence(jid, "Available", "DND", "");
        XmppDriver.await(() -> presence() == Session.PresenceStateType.OFFLINE);

        // A presence from someone not on the roster; the friend's presence sent after it is
        // awaited before checking that no contact was made.
        local.xmpp.presence("100000000009@localhost/UCS", "Available", "", "");
        local.xmpp.presence(jid, "Available", "", "");
        XmppDriver.await(() -> presence() == Session.PresenceStateType.AVAILABLE);
        assertNull(local.session.getContact("100000000009"));
    }

    /**
     * Wraps getContact's IOException in an AssertionError so the lambdas given to XmppDriver.await
     * can call it.
     */
    private Session.PresenceStateType presence() {
        try {
            return local.session.getContact(FRIEND).getPresenceType();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
