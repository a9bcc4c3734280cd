/*
 * Routes an incoming launch intent and always finishes itself. If the license agreement has not
 * been saved as accepted, it opens the license agreement screen. Otherwise, if a bound service
 * exists and its state is neither Idle nor Closed, it opens nothing. Otherwise it opens the login
 * screen. Both forwarded intents carry the caller's cid, password and connect_to extras unchanged.
 */
package jp.co.velralio.ucs.UcsClient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velralio.vc.State;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receive an intent and forward its extras to the license agreement or login screen
 */
public class ReceiveIntentActivity extends Activity {

    /**
     * Extra keys shared by the incoming and forwarded intents; an extra the caller left out is
     * forwarded as null.
     */
    public final static String INTENT_PARAM_CID = "cid";
    public final static String INTENT_PARAM_PASSWORD = "password";
    public final static String INTENT_PARAM_CONNECT_TO = "connect_to";

    private static final Logger LOGGER = LoggerFactory.getLogger(ReceiveIntentActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGGER.info("ReceiveIntentActivity#onCreate()");

        Intent i = getIntent();
        if (i == null) {
            finish();
            LOGGER.warn("Intent is null.");
            return;
        }


        // The license check runs first, so a user who has not accepted the license always lands on
        // the agreement screen, even while the service is running.
        if (!PreferenceManager.isLicenseAgreed(getApplicationContext())) {
            // Navigate to License agreement screen if user has not yet confirmed license agreement.
            Intent intent = new Intent(getApplication(), LicenseAgreementActivity.class);
            intent.putExtra(INTENT_PARAM_CID, i.getStringExtra(INTENT_PARAM_CID));
            intent.putExtra(INTENT_PARAM_PASSWORD, i.getStringExtra(INTENT_PARAM_PASSWORD));
            intent.putExtra(INTENT_PARAM_CONNECT_TO, i.getStringExtra(INTENT_PARAM_CONNECT_TO));

            startActivity(intent);
        } else {
            // Any state other than Idle or Closed counts as a live session, so login is skipped
            // and the activity simply finishes.
            if (ServiceBinder.getService() != null
                    && ServiceBinder.getService().getState() != State.Idle
                    && ServiceBinder.getService().getState() != State.Closed) {
                // Service is alive, don't have to go through login
            } else {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.putExtra(INTENT_PARAM_CID, i.getStringExtra(INTENT_PARAM_CID));
                intent.putExtra(INTENT_PARAM_PASSWORD, i.getStringExtra(INTENT_PARAM_PASSWORD));
                intent.putExtra(INTENT_PARAM_CONNECT_TO, i.getStringExtra(INTENT_PARAM_CONNECT_TO));

                startActivity(intent);
            }
        }

        // Reached on every branch after the null check, so this activity never stays on screen.
        finish();
    }
}
