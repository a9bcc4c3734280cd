/*
 * Shows a list of service status entries fetched through ServiceStatusProvider, using proxy
 * settings from the bound VCService. onStart clears the provider and starts a fetch unless an
 * earlier load already finished, and the finish listener draws the result on the UI thread.
 * mIsForeground and mIsLoadFinished together decide whether a result is drawn and whether a later
 * onStart fetches again. The activity finishes at once whenever ServiceBinder holds no service.
 */
package jp.co.velralio.ucs.UcsClient;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.velralio.ucs.UcsClient.service_status.ServiceStatusProvider;
import jp.co.velralio.ucs.UcsClient.util.LanguageUtil;
import jp.co.velralio.ucs.UcsClient.util.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is Activity class for showing service status.
 */
public class ServiceStatusActivity extends AppCompatActivity {

    /**
     * Set in onStart and cleared in onStop; a fetch result that arrives while this is false is
     * dropped without drawing anything.
     */
    boolean mIsForeground = false;
    private ProgressBar mProgressBar;
    /**
     * Becomes true only after a result is drawn, so coming back to this screen keeps the shown
     * list instead of fetching again; if a result was dropped while in the background it stays
     * false and the next onStart reloads.
     */
    boolean mIsLoadFinished = false;
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceStatusActivity.class);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_status);
        setTitle("");

        // The static service reference is null when no binding is active; calling finish inside
        // onCreate makes the framework go straight to onDestroy, so onStart and the fetch never
        // run.
        if (ServiceBinder.getService() == null) {
            LOGGER.warn("Service is killing by OS");
            this.finish();
            return;
        }

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mProgressBar = (ProgressBar) findViewById(R.id.loading_progress_bar);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Checked again because the service reference is cleared on disconnect or unbind and can
        // be gone by a later onStart even if it was present in onCreate.
        if (ServiceBinder.getService() == null) {
            LOGGER.warn("Service is killing by OS");
            this.finish();
            return;
        }

        mIsForeground = true;
        if (!mIsLoadFinished) {
            // Old entries are cleared first so the list drawn afterwards holds only the result of
            // this fetch.
            ServiceStatusProvider.getInstance().clearServiceStatusProvider();
            mProgressBar.setVisibility(View.VISIBLE);
            getServiceStatusInfo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mIsForeground = false;
    }

    private void getServiceStatusInfo() {
        // The proxy settings are read from the service, so getService must be non-null here; the
        // check at the top of onStart returns before this call otherwise.
        ServiceStatusProvider.getInstance().getServiceStatus(
                getApplicationContext(),false,
                ServiceBinder.getService().getProxyConfiguration(),
                new ServiceStatusProvider.FinishReadServiceStatusListener() {
                    @Override
                    public void onReadServiceStatusFinished() {
                        showStatusScreen();
                    }
                });
    }

    private void showStatusScreen() {
        // runOnUiThread makes the view updates run on the UI thread whichever thread the finish
        // listener is called on.
        runOnUiThread (new Runnable() {
            public void run() {

                // Returning here leaves mIsLoadFinished false, so the fetch is repeated at the
                // next onStart.
                if(mIsForeground == false){
                    return;
                }

                TextView titleTextView = (TextView) findViewById(R.id.service_status_view_title);
                titleTextView.setText(getString(R.string.servicestatus_text_summary));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                TextView timeTextView = (TextView) findViewById(R.id.service_status_view_time);
                timeTextView.setText(String.format(getString(R.string.servicestatus_text_current_time), sdf.format(new Date())));

                TextView infoTextView = (TextView) findViewById(R.id.service_status_view_info);
                // An empty list shows only the error text and the list view gets no adapter.
                if (ServiceStatusProvider.getInstance().getServiceStatusList().isEmpty()) {
                    infoTextView.setText(getString(R.string.servicestatus_text_error));
                }
                else {
                    // Each map in the list supplies values under the keys status, target and
                    // description, bound in that order to the icon, region and info views of each
                    // row.
                    SimpleAdapter adapter = new SimpleAdapter(
                            getApplicationContext(),
                            ServiceStatusProvider.getInstance().getServiceStatusList(),
                            R.layout.service_status_list,
                            new String[]{"status", "target", "description"},
                            new int[]{R.id.service_status_icon, R.id.service_status_region, R.id.service_status_info}
                    );
                    adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                        @Override
                        public boolean setViewValue(View view, Object data, String textRepresentation) {
                            // The status string is turned into a drawable id for the icon;
                            // returning false for the text views lets SimpleAdapter set their text
                            // itself.
                            if (view instanceof ImageView) {
                                ((ImageView) view).setImageResource(ServiceStatusProvider.getResourcesId((String) data));
                                return true;
                            }
                            return false;
                        }
                    });
                    ListView listView = (ListView) findViewById(R.id.service_status_list_view);
                    listView.setAdapter(adapter);

                    String informationMessage;
                    // Japanese gets the Japanese maintenance URL plus an inquiries line; any other
                    // language gets the global maintenance URL and no inquiries line.
                    if (LanguageUtil.isJapanese()) {
                        informationMessage = MessageUtil.createMessageWithLineSeparator(
                                getString(R.string.servicestatus_text_explain),
                                String.format(getString(R.string.error_common_service_status_maintenance),getString(R.string.maintenance_url_ja)),
                                String.format(getString(R.string.error_common_service_status_inquirie),getString(R.string.inquiries_url)));
                    }
                    else {
                        informationMessage = MessageUtil.createMessageWithLineSeparator(
                                getString(R.string.servicestatus_text_explain),
                                String.format(getString(R.string.error_common_service_status_maintenance),getString(R.string.maintenance_url_global)));
                    }
                    infoTextView.setText(informationMessage);
                }

                // Reached after both the empty and the filled branch, so the spinner is hidden and
                // the content shown either way.
                mProgressBar.setVisibility(View.GONE);
                findViewById(R.id.service_status_view).setVisibility(View.VISIBLE);
                mIsLoadFinished = true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The Up button in the action bar arrives as android.R.id.home and simply closes this
        // screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
