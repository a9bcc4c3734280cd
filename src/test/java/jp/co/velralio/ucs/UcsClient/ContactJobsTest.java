/*
 * Tests the contact jobs of AudienceActivity end to end. Roster entries are set up on the local
 * server, presence and roster pushes come through app.xmpp, and dialogs are reached through
 * AudienceScreen. A typical test seeds the roster and logs in, then acts in a dialog. It waits
 * until the server's roster or the XMPP calls show the change, then pushes the resulting roster
 * item as the XMPP server would. It ends by waiting for the expected list rows. Rows are checked
 * in order as section titles and "name presence" texts.
 */
package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.session.XmppDriver;

import jp.co.velralio.ucs.UcsClient.util.MessageUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The contact jobs of AudienceActivity, against the local server, XMPP played by XmppDriver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEncryptionUtil.class, XmppDriver.RecordingWebView.class})
public class ContactJobsTest {

    private static final String HANAKO = "100000000002";
    private static final String BOB = "100000000003";

    @Rule
    public final LocalApp app = new LocalApp();
    private final AudienceScreen screen = new AudienceScreen(app);

    private String text(int id) {
        return app.app.getString(id);
    }

    @Test
    public void contactListShowsPresenceAndFollowsTheSortOrderSetting() {
        // The cid HANAKO is listed under the name Carol here.
        app.server.addToRoster(LocalApp.CID, HANAKO, "Carol", "both", "");
        app.server.addToRoster(LocalApp.CID, "100000000003", "Alice", "both", "");
        app.server.addToRoster(LocalApp.CID, "100000000004", "Bob", "from", "");
        app.logIn();
        String contacts = text(R.string.contact_text_contactlist);
        // Before any presence, every contact is offline and the list is sorted by name.
        screen.awaitRows(contacts, "Alice offline", "Bob offline", "Carol offline");

        // An Available presence with an empty show value gives "online". The same presence with
        // show "Chat" gives "talking", as the rows below show.
        app.xmpp.presence(HANAKO + "@localhost/UCS", "Available", "", "");
        app.xmpp.presence("100000000004@localhost/UCS", "Available", "Chat", "");
        screen.awaitRows(contacts, "Alice offline", "Bob talking", "Carol online");

        screen.menu(AudienceMenu.SETTINGS);
        Activity settings = app.host.runUntil(() -> app.host.current() instanceof SettingsActivity);
        ListView preferences = settings.findViewById(android.R.id.list);
        // Looks through the settings list for the sort-order preference by its key and clicks it.
        // The assert below shows the click turns on ordering by presence.
        for (int i = 0; i < preferences.getAdapter().getCount(); i++) {
            Preference item = (Preference) preferences.getAdapter().getItem(i);
            if (text(R.string.preference_key_contact_list_sort_order_setting).equals(item.getKey())) {
                preferences.performItemClick(preferences.getAdapter().getView(i, null, preferences), i, i);
            }
        }
        assertTrue(PreferenceManager.isOrderByPresence(app.app));
        settings.onBackPressed();
        // Brings AudienceActivity back to the foreground once the settings screen is closed.
        app.host.resumeBeneath();

        // With ordering by presence, talking comes before online, and online before offline.
        screen.awaitRows(contacts, "Bob talking", "Carol online", "Alice offline");
    }

    @Test
    public void addedContactWaitsForAcceptanceAndAddingItAgainIsRefused() {
        Activity audience = app.logIn();

        AlertDialog add = addContact(audience, null, HANAKO, "Hanako");
        // Waits until the roster service has stored the new item on the server.
        app.host.runUntil(() -> app.server.roster(LocalApp.CID).containsKey(HANAKO));
        // The XMPP server pushes the item the roster service added.
        push(HANAKO, "Hanako", "none", "subscribe");
        screen.awaitRows(text(R.string.contact_title_waiting_for_acceptance), "Hanako offline",
                text(R.string.contact_text_contactlist));

        // Passing the earlier dialog makes awaitDialog wait for a new one, not return the old one.
        AlertDialog again = addContact(audience, add, HANAKO, "Hanako");
        AlertDialog refused = screen.awaitDialog(again);
        assertEquals(text(R.string.error_roster_registered), shadowOf(refused).getMessage());
        // OK opens the add dialog again with what was entered.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reopened add dialog is the one shown after the refusal dialog.
        TextView cid = screen.awaitDialog(refused).findViewById(R.id.contact_dialog_cid_edit);
        assertEquals(HANAKO, cid.getText().toString());
    }

    @Test
    public void editedContactIsRenamedAndDeletedContactLeavesTheList() {
        app.server.addToRoster(LocalApp.CID, HANAKO, "Hanako", "both", "");
        app.logIn();
        String contacts = text(R.string.contact_text_contactlist);
        screen.awaitRows(contacts, "Hanako offline");

        screen.edit("Hanako");
        AlertDialog edit = screen.awaitDialog(null);
        ((TextView) edit.findViewById(R.id.edit_contact_dialog_name_edit)).setText("Hanako Sato");
        edit.findViewById(R.id.edit_contact_set_button).performClick();
        // Waits until the new name has reached the server's roster.
        app.host.runUntil(() -> app.server.roster(LocalApp.CID).get(HANAKO).optString("name").equals("Hanako Sato"));
        push(HANAKO, "Hanako Sato", "both", "");
        screen.awaitRows(contacts, "Hanako Sato offline");

        screen.edit("Hanako Sato");
        AlertDialog again = screen.awaitDialog(edit);
        again.findViewById(R.id.delete_contact_button).performClick();
        screen.awaitDialog(again).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.host.runUntil(() -> !app.server.roster(LocalApp.CID).containsKey(HANAKO));
        // A pushed item with subscription "remove" takes the contact off the list, leaving only
        // the section title.
        push(HANAKO, "Hanako Sato", "remove", "");
        screen.awaitRows(contacts);
    }

    @Test
    public void cancelledRequestIsWithdrawnFromTheServerAndTheList() {
        // Subscription "none" with ask "subscribe" is an outgoing request, listed under waiting
        // for acceptance.
        app.server.addToRoster(LocalApp.CID, HANAKO, "Hanako", "none", "subscribe");
        app.logIn();
        String contacts = text(R.string.contact_text_contactlist);
        screen.awaitRows(text(R.string.contact_title_waiting_for_acceptance), "Hanako offline", contacts);

        screen.tap("Hanako");
        AlertDialog confirm = screen.awaitDialog(null);
        // The expected text is built by MessageUtil from the confirmation text, the name and the
        // cid.
        assertEquals(MessageUtil.createMessageWithLineSeparator(text(R.string.roster_message_cancel_confirm),
                "Hanako", HANAKO), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.host.runUntil(() -> !app.server.roster(LocalApp.CID).containsKey(HANAKO));
        push(HANAKO, "Hanako", "remove", "");
        screen.awaitRows(contacts);
    }

    @Test
    public void requestsAreAcceptedOrRejectedWithTheSubscriptionPresence() {
        // Bob's request is on the roster at login; Hanako's comes while online.
        app.server.addUser(BOB, "password3", "Bob Test", "");
        app.server.addToRoster(LocalApp.CID, BOB, "Bob", "none", "");
        app.logIn();
        app.server.addToRoster(LocalApp.CID, HANAKO, "Hanako", "none", "");
        // Hanako's request arrives as a subscribe presence while the app is logged in.
        app.xmpp.subscription(HANAKO + "@localhost", "subscribe");
        String requests = text(R.string.contact_title_request_from_contact);
        String contacts = text(R.string.contact_text_contactlist);
        screen.awaitRows(requests, "Hanako offline", "Bob offline", contacts);

        screen.tap("Hanako");
        // Item 0 of the request dialog accepts the request; below, item 1 rejects it.
        shadowOf(screen.awaitDialog(null)).clickOnItem(0);
        app.host.runUntil(() -> app.xmpp.sent("acceptSubscription").contains("\"" + HANAKO + "@localhost\""));
        // The progress dialog stays up after the accept call is sent, until the roster push below
        // arrives.
        assertTrue(processing());
        push(HANAKO, "Hanako", "from", "");
        // With subscription "from", Hanako moves from the requests section to the contact list.
        screen.awaitRows(requests, "Bob offline", contacts, "Hanako offline");
        app.host.runUntil(() -> !processing());

        screen.tap("Bob");
        // Passing the latest alert dialog makes awaitDialog wait for the next one.
        shadowOf(screen.awaitDialog(ShadowAlertDialog.getLatestAlertDialog())).clickOnItem(1);
        // Bob's JID comes from the profile service: the roster service names no JID.
        app.host.runUntil(() -> app.xmpp.sent("rejectSubscription").contains("\"" + BOB + "@localhost\""));
        assertTrue(app.server.requests().contains("GET /profile"));
        push(BOB, "Bob", "remove", "");
        screen.awaitRows(contacts, "Hanako offline");
    }

    /** Whether the progress dialog of a contact request shows. */
    private boolean processing() {
        // The fragment counts as processing only if it exists, has a dialog, and that dialog is
        // showing.
        DialogFragment progress = (DialogFragment) app.host.current().getFragmentManager()
                .findFragmentByTag("contactRequesting");
        return progress != null && progress.getDialog() != null && progress.getDialog().isShowing();
    }

    /** The XMPP server pushes this roster item to the app. */
    private void push(String cid, String name, String subscription, String ask) {
        // A roster "set" carrying one item, built by joining strings, so the values must not
        // contain quotes.
        app.xmpp.roster("[{\"jid\":\"" + cid + "@localhost\",\"name\":\"" + name + "\",\"subscription\":\""
                + subscription + "\",\"ask\":\"" + ask + "\"}]", "set");
    }

    /** Fills in and sends the add-contact dialog; returns it. */
    private AlertDialog addContact(Activity audience, AlertDialog previous, String cid, String name) {
        // Opens the add dialog, waits for a dialog other than previous, fills in cid and name, and
        // presses OK.
        audience.findViewById(R.id.person_add_button).performClick();
        AlertDialog dialog = screen.awaitDialog(previous);
        ((TextView) dialog.findViewById(R.id.contact_dialog_cid_edit)).setText(cid);
        ((TextView) dialog.findViewById(R.id.contact_dialog_name_edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }
}
