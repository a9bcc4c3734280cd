/*
 * Launches the app as the home screen would, following the screens it shows for up to three
 * seconds, and checks where the start ends. On a first run it ends on the licence agreement. Once
 * agreement has been saved, it ends on the login screen with its button visible. Errors the
 * service raises are collected through AndroidHost's callback and checked rather than failing the
 * test.
 */
package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the AndroidHost callback with each Throwable the service raises.
     */
    private final List<Throwable> serviceErrors = new ArrayList<>();

    private Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return new AndroidHost(serviceErrors::add).follow(launcher, Duration.ofSeconds(3));
    }

    @Test
    public void firstRunEndsOnTheLicenceAgreement() {
        assertTrue(launch() instanceof LicenseAgreementActivity);
    }

    @Test
    public void onceAgreedTheSplashLeadsToTheLoginScreenWhichStartsTheService() {
        // Stored before launching, because the splash decides which screen comes next at start.
        PreferenceManager.saveLicenseAgreed(app, true);

        Activity shown = launch();

        assertTrue(shown instanceof LoginActivity);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.login_button).getVisibility());
        // The service was created when the login screen bound it; its onCreate stops at the
        // hidden client credentials (see NOTES: they stay as they are).
        assertFalse(serviceErrors.isEmpty());
        // The failure message is the Throwable's toString, so a mismatch shows which error came
        // first.
        assertTrue(serviceErrors.get(0).toString(), serviceErrors.get(0).getMessage().contains("clientId"));
    }
}
