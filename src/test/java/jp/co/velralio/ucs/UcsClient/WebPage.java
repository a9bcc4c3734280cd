package jp.co.velralio.ucs.UcsClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Plays the browser engine of WebViewActivity's WebView, which loads nothing under Robolectric:
 * it fetches the page the app asked for from the local server, through the device's proxy and
 * with the cookies the app put into CookieManager, and reports the load finished to the app, or
 * a proxy asking for credentials. Also fills in the proxy dialog.
 */
final class WebPage {

    private WebPage() {
    }

    /** The URL the activity's WebView was last asked to load, or null. */
    static String requested(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.ucs_web_view)).getLastLoadedUrl();
    }

    /**
     * Loads the requested page as the WebView would, through the device's proxy, finishes the load
     * and returns the page with its status. A proxy asking for credentials is reported to the app
     * (onReceivedHttpAuthRequest) and its answer returned; the next load carries what the app
     * proceeded with.
     */
    static String load(Activity activity) throws IOException {
        WebView view = activity.findViewById(R.id.ucs_web_view);
        String url = requested(activity);
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            page.setRequestProperty("Cookie", cookie);
        }
        page.setAuthenticator(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                String[] credentials = proxyCredentials.get(view);
                return getRequestorType() != RequestorType.PROXY || credentials == null ? null
                        : new PasswordAuthentication(credentials[0], credentials[1].toCharArray());
            }
        });
        int status = page.getResponseCode();
        try (InputStream body = status < 400 ? page.getInputStream() : page.getErrorStream()) {
            if (status == HttpURLConnection.HTTP_PROXY_AUTH) {
                shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
                    @Override
                    public void proceed(String user, String password) {
                        proxyCredentials.put(view, new String[] {user, password});
                    }
                }, System.getProperty("http.proxyHost"), page.getHeaderField("Proxy-Authenticate"));
            } else {
                shadowOf(view).getWebViewClient().onPageFinished(view, url);
            }
            return status + " " + new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the app proceeded with, per WebView. */
    private static final Map<WebView, String[]> proxyCredentials = new WeakHashMap<>();

    /** The proxy dialog showing on the activity, or null. */
    static DialogFragment proxyDialog(Activity activity) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("proxy_setting");
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    /** Types the user name and password into the proxy dialog and presses OK. */
    static void enterProxyCredentials(DialogFragment dialog, String user, String password) {
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.proxy_setting_user_name_edit)).setText(user);
        ((EditText) alert.findViewById(R.id.proxy_setting_password_edit)).setText(password);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog hands the click to its listener through the main looper.
        ShadowLooper.idleMainLooper();
    }
}
