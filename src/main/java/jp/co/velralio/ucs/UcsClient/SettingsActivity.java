/*
 * Hosts the settings screen: the activity puts a preference fragment into its content area, and
 * that fragment fills summaries from stored values and from the bound VCService and wires a click
 * handler to most items. Bandwidth and port choices are made in single-choice dialogs that write
 * through the app's PreferenceManager and update the item summary at once. The other items open
 * activities, one of them a web view given the account settings URL and the service's CID and
 * login password. The fragment registers itself as a shared preference listener in onCreate and
 * unregisters in onDestroy.
 */
package jp.co.velralio.ucs.UcsClient;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import jp.co.velralio.ucs.UcsClient.util.VersionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is Activity class for settings.
 */
public class SettingsActivity extends AppCompatActivity {
    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsActivity.class);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Passing null when the service is gone keeps the framework from restoring saved fragments
        // during super.onCreate, since SettingsPreferenceFragment.onCreate reads from the service
        // and would run before the finish below.
        super.onCreate(ServiceBinder.getService() == null ? null : savedInstanceState);

        if (ServiceBinder.getService() == null) {
            LOGGER.warn("Service is killing by OS");
            this.finish();
            return;
        }

        // No layout is set; the fragment fills android.R.id.content, and replace swaps out any
        // fragment already placed there.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsPreferenceFragment()).commit();

        setTitle(R.string.commons_text_settings);
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This is fragment class for settings view.
     */
    public static class SettingsPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Shared by the bandwidth and port dialogs so at most one of them is open at a time;
         * cleared when a choice is made.
         */
        private AlertDialog mAlertDialog;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_preference);
            // Paired with the unregister in onDestroy so the listener lives only as long as the
            // fragment.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            // Opens WebViewActivity with the account settings URL, the service's CID and its login
            // password as extras; the service must still be bound when the item is tapped.
            findPreference(getString(R.string.preference_key_account_settings)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference arg0) {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);

                    // Set URL to intent
                    String contactConfigWebUrl = Constants.getAccountSettingsUrl(getActivity().getApplicationContext());

                    intent.putExtra("intent_key_url", contactConfigWebUrl);

                    // Set CID to intent
                    String subscriberCid = ServiceBinder.getService().getOwnCid();
                    intent.putExtra("intent_key_cid", subscriberCid);

                    // Set password to intent
                    String subscriberPassword = ServiceBinder.getService().getLoginPassword();
                    intent.putExtra("intent_key_password", subscriberPassword);

                    startActivity(intent);

                    return true;
                }
            });

            // The summary is set from the stored flag when the screen is built; after that only a
            // choice in the dialog below changes it.
            final Preference bandwidthSettings = findPreference(getString(R.string.preference_key_limited_bandwidth));
            boolean mIsLimitedBandwidth = PreferenceManager.isLimitedBandwidth(getActivity());
            if (mIsLimitedBandwidth) {
                bandwidthSettings.setSummary(getString(R.string.settings_text_limited));
            } else {
                bandwidthSettings.setSummary(getString(R.string.settings_text_unlimited));
            }
            bandwidthSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference arg0) {

                    boolean isLimitedBandwidth = PreferenceManager.isLimitedBandwidth(getActivity());
                    // Index 1 is limited and 0 unlimited, matching the order of items, so a stored
                    // true preselects the limited entry.
                    int checkedItem = (isLimitedBandwidth) ? 1 : 0;

                    CharSequence[] items = {
                            getString(R.string.settings_text_unlimited),
                            getString(R.string.settings_text_limited)};

                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(getString(R.string.settings_text_bandwidth_settings))
                            .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // The chosen index is stored, the summary updated and the
                                    // dialog dismissed; for example tapping the first item stores
                                    // false and shows the unlimited text.
                                    switch(which) {
                                        case 0:
                                            bandwidthSettings.setSummary(getString(R.string.settings_text_unlimited));
                                            PreferenceManager.setLimitedBandwidth(getActivity(), false);
                                            dialog.dismiss();
                                            mAlertDialog = null;
                                            break;
                                        case 1:
                                            bandwidthSettings.setSummary(getString(R.string.settings_text_limited));
                                            PreferenceManager.setLimitedBandwidth(getActivity(), true);
                                            dialog.dismiss();
                                            mAlertDialog = null;
                                            break;
                                    }
                                }
                            });

                    // A new dialog is built and shown only when none is showing, so repeated taps
                    // do not stack dialogs; a dialog closed without a choice leaves mAlertDialog
                    // set but not showing, which still passes this check.
                    if (mAlertDialog == null || !mAlertDialog.isShowing()) {
                        mAlertDialog = alertDialogBuilder.create();
                        mAlertDialog.show();
                    }

                    // Returning false leaves the click unconsumed, so the preference's default
                    // click handling still runs after the dialog is shown.
                    return false;
                }
            });

            final Preference portSettings = findPreference(getString(R.string.preference_key_use_tcp443));
            boolean mIsUseTcpPort = PreferenceManager.isUseTcp443(getActivity());
            if (mIsUseTcpPort) {
                portSettings.setSummary(getString(R.string.settings_text_tcpPort));
            } else {
                portSettings.setSummary(getString(R.string.settings_text_autoPort));
            }
            portSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference arg0) {

                    boolean isUseTcpPort = PreferenceManager.isUseTcp443(getActivity());
                    // Index 1 means TCP 443 and 0 means the automatic port, the same order as
                    // items, so a stored true preselects the TCP entry.
                    int checkedItem = (isUseTcpPort) ? 1 : 0;

                    CharSequence[] items = {
                            getString(R.string.settings_text_autoPort),
                            getString(R.string.settings_text_tcpPort)};

                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(getString(R.string.settings_text_portSettings))
                            .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Same pattern as the bandwidth dialog: store the flag,
                                    // refresh the summary, dismiss, and clear mAlertDialog so the
                                    // next tap can open a dialog.
                                    switch(which) {
                                        case 0:
                                            portSettings.setSummary(getString(R.string.settings_text_autoPort));
                                            PreferenceManager.setUseTcp443(getActivity(), false);
                                            dialog.dismiss();
                                            mAlertDialog = null;
                                            break;
                                        case 1:
                                            portSettings.setSummary(getString(R.string.settings_text_tcpPort));
                                            PreferenceManager.setUseTcp443(getActivity(), true);
                                            dialog.dismiss();
                                            mAlertDialog = null;
                                            break;
                                    }
                                }
                            });

                    // Uses the shared mAlertDialog, so while the bandwidth dialog is open this one
                    // is not shown.
                    if (mAlertDialog == null || !mAlertDialog.isShowing()) {
                        mAlertDialog = alertDialogBuilder.create();
                        mAlertDialog.show();
                    }

                    return false;
                }
            });

            // The headset state chooses which stored mic gain is read, so the summary reflects the
            // current audio route when the screen is built.
            boolean isHeadsetPlugged = ServiceBinder.getService().isHeadsetPlugged();
            int micGain = PreferenceManager.getMicGain(getActivity().getApplicationContext(), isHeadsetPlugged);
            // The summary shows half of the stored mic gain.
            Preference preference = findPreference(getString(R.string.preference_key_mic_gain_setting));
            // Integer division drops the remainder, so a stored gain of 7 shows 3 and a gain of 10
            // shows 5.
            preference.setSummary(String.valueOf(micGain / 2));

            // Set version string to the summary of the version item.
            Preference versionPreference = findPreference(getString(R.string.preference_key_version));
            versionPreference.setSummary(VersionUtil.getApplicationVersion(getActivity().getApplicationContext()));

            final Preference aboutMibevoPreference = findPreference(getString(R.string.preference_key_about_mibevo));
            aboutMibevoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // LegalNoticeActivity receives its title and body text through the title and
                    // body extras.
                    Intent intent = new Intent(getActivity(), LegalNoticeActivity.class);
                    intent.putExtra("title", getString(R.string.settings_text_about_mibevo));
                    intent.putExtra("body", getString(R.string.settings_text_mibevo_patentnotice));
                    startActivity(intent);
                    return true;
                }
            });

            final Preference legalNoticePreference = findPreference(getString(R.string.preference_key_legal_notices));
            legalNoticePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    Intent intent = new Intent(getActivity(), OssListActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            final Preference serviceStatusPreference = findPreference(getString(R.string.preference_key_service_status));
            serviceStatusPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Opens the status screen, which starts its own fetch when it comes to the
                    // foreground.
                    Intent intent = new Intent(getActivity(), ServiceStatusActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        @Override
        public void onDestroy() {
            // Removing the listener before super.onDestroy stops SharedPreferences from calling
            // back into a destroyed fragment.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String s) {
            // nothing to do
        }
    }
}
