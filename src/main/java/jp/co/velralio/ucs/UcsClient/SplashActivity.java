/*
 * Shows the login layout with its input widgets hidden for two seconds, then opens either the
 * license agreement screen or the login screen. The delay is a message posted in onResume to a
 * Handler made in the constructor; onPause removes any pending message and finishes the activity,
 * so leaving early skips navigation and the splash never returns.
 */
package jp.co.velralio.ucs.UcsClient;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is Activity for Splash.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds between onResume and the navigation message.
     */
    static final int SPLASH_TIME = 2000;
    static final int SPLASH_FINISHED = 100;

    private Handler mHandler;

    private static final Logger LOGGER = LoggerFactory.getLogger(SplashActivity.class);

    public SplashActivity() {
        super();
        // Looper.myLooper() is the looper of the thread constructing the activity, so the
        // navigation message is handled on that thread.
        mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                if (msg.what == SPLASH_FINISHED) {

                    LOGGER.info("Splash Finished.");

                    // Until the license is agreed the agreement screen opens instead, with the
                    // default transition.
                    if (!PreferenceManager.isLicenseAgreed(getApplicationContext())) {
                        Intent intent = new Intent(getApplication(), LicenseAgreementActivity.class);
                        startActivity(intent);
                        return;
                    }

                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                    startActivity(intent);
                    // Zero animations make the switch from this look-alike layout to the real
                    // login screen happen without a visible transition.
                    overridePendingTransition(0, 0);

                    return;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initializeView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOGGER.info("Start Splash.");
        mHandler.sendEmptyMessageDelayed(SPLASH_FINISHED, SPLASH_TIME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen opened by the handler covers this one and triggers onPause, which finishes
        // the splash; pausing before the delay ends cancels the message so nothing is opened.
        mHandler.removeMessages(SPLASH_FINISHED);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inflating the layout again resets every widget, so initializeView has to hide them once
        // more.
        setContentView(R.layout.activity_login);
        initializeView();
    }

    /**
     * Replaces the handler that onResume posts to and onPause clears; it has to be set before
     * onResume for the delayed message to reach it.
     */
    void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    Handler getHandler() {
        return mHandler;
    }

    private void initializeView() {
        LinearLayout mibevoCopyrightLayout = (LinearLayout) findViewById(R.id.mibevo_copyright_layout);
        mibevoCopyrightLayout.setVisibility(View.INVISIBLE);

        LinearLayout supportTableLayout = (LinearLayout) findViewById(R.id.support_table_layout);
        supportTableLayout.setVisibility(View.INVISIBLE);

        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setVisibility(View.INVISIBLE);

        EditText cidEditText = (EditText) findViewById(R.id.cid);
        cidEditText.setVisibility(View.INVISIBLE);

        EditText passwordEditText = (EditText) findViewById(R.id.password);
        passwordEditText.setVisibility(View.INVISIBLE);

        CheckBox rememberCheckBox = (CheckBox) findViewById(R.id.login_remember_check_box);
        rememberCheckBox.setVisibility(View.INVISIBLE);
    }
}
