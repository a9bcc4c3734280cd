package jp.co.velralio.ucs.UcsClient;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.velralio.ucs.UcsClient.logupload.AfterSend;
import jp.co.velralio.ucs.UcsClient.logupload.SendReportProvider;
import jp.co.velralio.ucs.UcsClient.logupload.SendReportState;
import jp.co.velralio.ucs.UcsClient.logupload.SendReportStateListener;
import jp.co.velralio.ucs.UcsClient.logupload.Sending;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the log report by hand. The screen only draws what the SendReportProvider states render:
 * before send, sending with progress, and the finished or error message after send.
 */
public class LogReportActivity extends AppCompatActivity implements SendReportStateListener,
        View.OnClickListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogReportActivity.class);

    private SendReportProvider mSendReportProvider;
    private TextView mMessageText;
    private ProgressBar mProgressBar;
    private Button mSendButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_report);

        // The provider lives in the service, so without it there is nothing to send with.
        if (ServiceBinder.getService() == null) {
            LOGGER.warn("Service is killing by OS");
            finish();
            return;
        }

        setTitle(R.string.settings_text_report);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mMessageText = (TextView) findViewById(R.id.log_report_message);
        mProgressBar = (ProgressBar) findViewById(R.id.log_report_progress_bar);
        mSendButton = (Button) findViewById(R.id.log_report_send_button);
        mSendButton.setOnClickListener(this);

        mSendReportProvider = ServiceBinder.getService().getSendReportProvider();
        mSendReportProvider.addStateListener(this);

        // A manual upload still running is shown as it is (Sending renders the before-send screen
        // for an auto upload), and a result survives recreation of this screen. Otherwise the
        // screen starts from BeforeSend, which renders itself.
        SendReportState state = mSendReportProvider.getCurrentState();
        if (state instanceof Sending || (savedInstanceState != null && state instanceof AfterSend)) {
            state.render();
        } else {
            mSendReportProvider.prepareInitSendState();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSendReportProvider != null) {
            mSendReportProvider.removeStateListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != mSendButton) {
            return;
        }
        // Zipping the logs comes before the first render of the upload, so the screen shows the
        // send as started right away.
        showPreparing();

        // The provider's methods wait for its lock, which is held while logs are zipped, so they
        // are called off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An auto upload, or an upload still running, is cancelled first; the provider
                // starts this manual send once the cancel completes.
                if (mSendReportProvider.isAutoReporting()
                        || mSendReportProvider.getCurrentState() instanceof Sending) {
                    LOGGER.info("Send log report after the current upload is cancelled.");
                    mSendReportProvider.sendReportWhileUploading();
                    return;
                }

                SendReportState stateBeforeSend = mSendReportProvider.getCurrentState();
                mSendReportProvider.sendReport();
                // When zipping or starting the upload fails, the state stays as it was and
                // renders nothing, so the error is shown here.
                if (mSendReportProvider.getCurrentState() == stateBeforeSend) {
                    LOGGER.error("Failed to start sending log report.");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResult(getString(R.string.settings_error_report));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * A manual upload in progress is cancelled first, and the screen closes when the provider
     * renders close. Otherwise the screen closes at once.
     */
    @Override
    public void onBackPressed() {
        if (mSendReportProvider == null) {
            super.onBackPressed();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!mSendReportProvider.backActionForManualLogReport()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The up arrow acts like back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    ///////////////////////////////////////////////////////////////////////////
    // SendReportStateListener: called on worker threads
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onRenderToAfterSend(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showResult(message);
            }
        });
    }

    @Override
    public void onRenderToBeforeSend() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMessageText.setText(R.string.log_report_text_description);
                mProgressBar.setVisibility(View.GONE);
                mSendButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onRenderClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void onProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setProgress(progress);
            }
        });
    }

    @Override
    public void onRenderToSending(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMessageText.setText(R.string.log_report_text_sending);
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress(progress);
                mProgressBar.setVisibility(View.VISIBLE);
                mSendButton.setEnabled(false);
            }
        });
    }

    private void showPreparing() {
        mMessageText.setText(R.string.log_report_text_sending);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(View.VISIBLE);
        mSendButton.setEnabled(false);
    }

    /**
     * The send button is enabled again, so the report can be sent once more.
     */
    private void showResult(String message) {
        mMessageText.setText(message);
        mProgressBar.setVisibility(View.GONE);
        mSendButton.setEnabled(true);
    }
}
