/*
 * Checks the mapping from engine SessionError values to user-facing messages and to the error
 * groups. Each expected message is compared as the resolved string, not as the resource id. Some
 * errors map to an empty string, and others decide whether the service status is checked first or
 * the error counts as a logout or log-upload error.
 */
package jp.co.velralio.ucs.UcsClient.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velralio.vc.SessionError;

import jp.co.velralio.ucs.UcsClient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionErrorUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Compares resolved text, so two resources with the same wording would also pass.
     */
    private void assertMessage(int expected, SessionError error) {
        assertEquals(context.getString(expected), SessionErrorUtil.getMessage(context, error));
    }

    @Test
    public void sessionErrorsAreWordedForTheUser() {
        assertMessage(R.string.error_authentication_bad_id_or_pwd, SessionError.USER_AUTHENTICATION_FAILED);
        assertMessage(R.string.commons_error_fatal, SessionError.APPLICATION_NOT_FOUND);
        assertMessage(R.string.error_authentication_init_account_setting, SessionError.USER_NOT_AVAILABLE);
        assertMessage(R.string.error_authentication_no_response, SessionError.LOGIN_TIMEOUT_IN_UDC);
        assertMessage(R.string.error_commons_unknown, SessionError.LOGIN_FAILED);
        assertMessage(R.string.error_commons_network, SessionError.TOKEN_EXPIRED);
        // No text: the proxy dialog, or nothing, shows instead.
        assertEquals("", SessionErrorUtil.getMessage(context, SessionError.LOGIN_PROXY_AUTHENTICATION_FAILED));
        assertEquals("", SessionErrorUtil.getMessage(context, SessionError.LOG_UPLOAD_FAILED));
    }

    @Test
    public void failuresThatMayBeTheServicesCheckTheServiceStatusFirst() {
        // Login failure and an auth timeout count as possibly the services' fault. A wrong id or
        // password does not.
        assertTrue(SessionErrorUtil.isServiceStatusCheckError(SessionError.LOGIN_FAILED));
        assertTrue(SessionErrorUtil.isServiceStatusCheckError(SessionError.LOGIN_TIMEOUT_IN_AUTH));
        assertFalse(SessionErrorUtil.isServiceStatusCheckError(SessionError.USER_AUTHENTICATION_FAILED));
        // The logout and log-upload groups are each checked with one member only.
        assertTrue(SessionErrorUtil.isLogoutError(SessionError.LOGOUT_TIMEOUT));
        assertTrue(SessionErrorUtil.isLogUploadError(SessionError.INVALID_LOG_UPLOAD_RESPONSE));
    }
}
