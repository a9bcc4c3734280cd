package jp.co.velralio.ucs.UcsClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plays the browser engine of WebViewActivity's WebView, which loads nothing under Robolectric:
 * it fetches the page the app asked for from the local server, with the cookies the app put into
 * CookieManager, and reports the load finished to the app. Also fills in the proxy dialog.
 */
final class WebPage {

    private WebPage() {
    }

    /** The URL the activity's WebView was last asked to load, or null. */
    static String requested(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.ucs_web_view)).getLastLoadedUrl();
    }

    /** Loads the requested page as the WebView would, finishes the load and returns the page. */
    static String load(Activity activity) throws IOException {
        WebView view = activity.findViewById(R.id.ucs_web_view);
        String url = requested(activity);
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            page.setRequestProperty("Cookie", cookie);
        }
        int status = page.getResponseCode();
        try (InputStream body = status < 400 ? page.getInputStream() : page.getErrorStream()) {
            shadowOf(view).getWebViewClient().onPageFinished(view, url);
            return status + " " + new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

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
    }
}
