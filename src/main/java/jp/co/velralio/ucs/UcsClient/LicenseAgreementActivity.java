package jp.co.velralio.ucs.UcsClient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the license agreement until it is agreed. Agree stores the flag and opens the login
 * screen; Decline (or back) just closes this screen without storing anything.
 */
public class LicenseAgreementActivity extends AppCompatActivity implements View.OnClickListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseAgreementActivity.class);

    private Button agreeButton;
    private Button declineButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_agreement);
        setTitle(R.string.license_agreement_title);

        agreeButton = (Button) findViewById(R.id.license_agreement_agree_button);
        declineButton = (Button) findViewById(R.id.license_agreement_decline_button);
        agreeButton.setOnClickListener(this);
        declineButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == agreeButton) {
            LOGGER.info("License agreement agreed.");
            PreferenceManager.saveLicenseAgreed(getApplicationContext(), true);

            // The splash screen has already finished, so the login screen is started from here.
            // The extras of an external request (ReceiveIntentActivity) are passed on unchanged,
            // absent ones as null, so LoginActivity can still log in and call automatically.
            Intent received = getIntent();
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra(ReceiveIntentActivity.INTENT_PARAM_CID,
                    received.getStringExtra(ReceiveIntentActivity.INTENT_PARAM_CID));
            intent.putExtra(ReceiveIntentActivity.INTENT_PARAM_PASSWORD,
                    received.getStringExtra(ReceiveIntentActivity.INTENT_PARAM_PASSWORD));
            intent.putExtra(ReceiveIntentActivity.INTENT_PARAM_CONNECT_TO,
                    received.getStringExtra(ReceiveIntentActivity.INTENT_PARAM_CONNECT_TO));
            startActivity(intent);
            finish();
        } else if (v == declineButton) {
            LOGGER.info("License agreement declined.");
            finish();
        }
    }
}
