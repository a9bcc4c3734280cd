/*
 * Tests the settings screen and the screens reached from it. It checks the stored preferences the
 * rows change, the version summary, the legal notices list and its detail page, and a settings
 * screen recreated from saved state without a service. It also checks the service status screen
 * offered after a failed login. The private helpers find a preference by its key resource, tap
 * that preference's row in the fragment's list, and read adapter maps and text views.
 */
package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.session.XmppDriver;

import jp.co.velralio.ucs.UcsClient.service_status.ServiceStatusProvider;
import jp.co.velralio.ucs.UcsClient.util.VersionUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEncryptionUtil.class, XmppDriver.RecordingWebView.class})
public class SettingsTest {

    @Rule
    public final LocalApp app = new LocalApp();

    @Test
    public void settingsChangeTheStoredPreferencesAndShowTheVersion() {
        Activity settings = Screens.openMenu(app, app.logIn(), AudienceMenu.SETTINGS);
        // SettingsActivity places its PreferenceFragment in android.R.id.content, which is where
        // the helpers look for the rows.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(VersionUtil.getApplicationVersion(app.app),
                preference(fragment, R.string.preference_key_version).getSummary());
        // Both settings start off, so the taps below are what turns them on.
        assertFalse(PreferenceManager.isUseTcp443(app.app));
        assertFalse(PreferenceManager.isAutoLogin(app.app));

        tap(fragment, R.string.preference_key_use_tcp443);
        // Tapping the TCP 443 row opens a list dialog. Picking position 1 turns the setting on,
        // and the row's summary then reads the TCP port text.
        Screens.tapPosition(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1);
        // The auto-login row is switched by the tap alone, with no dialog.
        tap(fragment, R.string.preference_key_enable_auto_login);

        assertTrue(PreferenceManager.isUseTcp443(app.app));
        assertEquals(app.app.getString(R.string.settings_text_tcpPort),
                preference(fragment, R.string.preference_key_use_tcp443).getSummary());
        assertTrue(PreferenceManager.isAutoLogin(app.app));
    }

    @Test
    public void legalNoticesListOpensTheNoticeOfTheTappedLibrary() {
        Activity settings = Screens.openMenu(app, app.logIn(), AudienceMenu.SETTINGS);
        tap((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content),
                R.string.preference_key_legal_notices);
        Activity list = app.host.runUntil(() -> app.host.current() instanceof OssListActivity);

        // Position 1 of the list is the library whose strings the notice page is expected to show.
        Screens.tapPosition(list.findViewById(R.id.oss_list), 1);
        Activity notice = app.host.runUntil(() -> app.host.current() instanceof LegalNoticeActivity);

        assertEquals(app.app.getString(R.string.strophe_version), text(notice, R.id.legal_notice_version));
        assertEquals(app.app.getString(R.string.strophe_legal_notice), text(notice, R.id.legal_notice_body));
        assertEquals(app.app.getString(R.string.strophe_title), notice.getTitle().toString());
    }

    @Test
    public void settingsRestoredAfterTheSystemKilledTheAppCloseInsteadOfCrashing() {
        Activity settings = Screens.openMenu(app, app.logIn(), AudienceMenu.SETTINGS);
        Bundle saved = new Bundle();
        // Saves the screen's state as the system would before killing the process.
        new Instrumentation().callActivityOnSaveInstanceState(settings, saved);
        VCService service = ServiceBinder.getService();
        // With no service held by ServiceBinder, as after the process was restarted, the recreated
        // activity must finish itself in onCreate. The finally block puts the service back so that
        // the rule and later steps still find it.
        ServiceBinder.setServiceForTests(null);
        try {
            assertTrue(Robolectric.buildActivity(SettingsActivity.class).create(saved).get().isFinishing());
        } finally {
            ServiceBinder.setServiceForTests(service);
        }
    }

    @Test
    public void failedLoginWithAServiceDownOffersTheServiceStatusListingTheEntries() {
        // The server's status listing marks the Conference entry as down with this description.
        app.server.setServiceStatus("Conference", "down", "Video conference service");
        app.enter(app.launch(), LocalApp.CID, LocalApp.PASSWORD, false);
        app.loadXmppPage();
        // The login must have reached the XMPP connect before the connection error is raised, or
        // the error would come at another step.
        app.host.runUntil(() -> !app.xmpp.sent("connect").isEmpty());
        app.xmpp.error("ERROR_XMPP_CONNECTION_FAILED", "connection failed");

        app.awaitDialog(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.app.getString(R.string.error_login_service_status_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The negative button of the status dialog opens ServiceStatusActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The wait also covers the adapter, because the activity can be current before its list is
        // filled.
        Activity status = app.host.runUntil(() -> app.host.current() instanceof ServiceStatusActivity
                && ((ListView) app.host.current().findViewById(R.id.service_status_list_view)).getAdapter() != null);

        ListAdapter entries = ((ListView) status.findViewById(R.id.service_status_list_view)).getAdapter();
        // The listing holds exactly two entries: the login service first, as available, and then
        // the Conference entry the server marked down.
        assertEquals(2, entries.getCount());
        assertEquals("Login service_available", entry(entries, 0));
        assertEquals("Conference service_not_available", entry(entries, 1));
    }

    // Finds a preference by the string its key resource resolves to.
    private static Preference preference(PreferenceFragment fragment, int key) {
        return fragment.findPreference(fragment.getString(key));
    }

    /** Taps the preference's row in the settings list. */
    private static void tap(PreferenceFragment fragment, int key) {
        // Screens.tapItem looks for the row whose adapter item is this Preference. It throws
        // AssertionError if the list does not hold it.
        Screens.tapItem(fragment.getView().findViewById(android.R.id.list), preference(fragment, key));
    }

    private static String entry(ListAdapter entries, int position) {
        // Each adapter item is a map. Joining its target and status with a space gives strings
        // such as "Conference service_not_available".
        Map<?, ?> entry = (Map<?, ?>) entries.getItem(position);
        return entry.get(ServiceStatusProvider.JSON_KEY_TARGET) + " " + entry.get(ServiceStatusProvider.JSON_KEY_STATUS);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
