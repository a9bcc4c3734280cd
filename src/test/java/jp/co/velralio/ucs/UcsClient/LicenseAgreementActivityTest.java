/*
 * Tests the two buttons of the license agreement screen. Agreeing saves the agreed flag, passes
 * the cid, password and connect_to extras it was started with on to LoginActivity, and finishes
 * the screen. Declining finishes without saving the flag or starting anything.
 */
package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseAgreementActivityTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clears the agreed flag so each test starts from a not-agreed state and the assertions on
        // the flag mean something.
        PreferenceManager.saveLicenseAgreed(context, false);
    }

    @Test
    public void agreeSavesFlagAndStartsLoginWithReceivedExtras() {
        Intent intent = new Intent(context, LicenseAgreementActivity.class);
        intent.putExtra("cid", "123456789012");
        intent.putExtra("password", "secret");
        intent.putExtra("connect_to", "999999999999");
        LicenseAgreementActivity activity = Robolectric
                .buildActivity(LicenseAgreementActivity.class, intent).setup().get();

        // The click runs the screen's own handler, which must save the flag and start the next
        // screen before the assertions read them.
        activity.findViewById(R.id.license_agreement_agree_button).performClick();

        assertTrue(PreferenceManager.isLicenseAgreed(context));
        // getNextStartedActivity hands back the recorded start intent, so null here would mean the
        // agree button started nothing.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("123456789012", started.getStringExtra("cid"));
        assertEquals("secret", started.getStringExtra("password"));
        assertEquals("999999999999", started.getStringExtra("connect_to"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declineFinishesWithoutSavingOrStartingLogin() {
        // Started with no extras, since declining has nothing to forward.
        LicenseAgreementActivity activity = Robolectric
                .buildActivity(LicenseAgreementActivity.class).setup().get();

        activity.findViewById(R.id.license_agreement_decline_button).performClick();

        assertFalse(PreferenceManager.isLicenseAgreed(context));
        // Null means the activity recorded no start request at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
