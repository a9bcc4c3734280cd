/*
 * Shows one web page in a WebView and, for the account settings page only, logs in first: it posts
 * the intent's credentials on a background thread and copies the returned Set-Cookie values into
 * the WebView cookie store before loading. onStart begins loading through startLoadUrl unless a
 * page has already finished. A timer started in setTimer shows an error dialog if onPageFinished
 * does not stop it first. A proxy authentication request pauses that timer while a credentials
 * dialog is open. The posted UI runnables check mIsForeground before touching views, and onDestroy
 * expires the language cookie and clears session cookies.
 */
package jp.co.velralio.ucs.UcsClient;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.velralio.http.HttpClientHelper;
import com.velralio.http.HttpOption;
import com.velralio.http.HttpResponseContainer;
import com.velralio.vc.HttpProxySetting;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velralio.ucs.UcsClient.dialog.AlertDialogFragment;
import jp.co.velralio.ucs.UcsClient.dialog.AlertDialogListener;
import jp.co.velralio.ucs.UcsClient.dialog.DialogListener;
import jp.co.velralio.ucs.UcsClient.dialog.ProxySettingDialogFragment;
import jp.co.velralio.ucs.UcsClient.timer.TimerManager;
import jp.co.velralio.ucs.UcsClient.util.ProxyUtil;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebViewActivity extends AppCompatActivity {
  public static final String INTENT_KEY_URL = "intent_key_url";
  public static final String INTENT_KEY_CID = "intent_key_cid";
  public static final String INTENT_KEY_PASSWORD = "intent_key_password";
  public static final String HTTPS = "https://";

  /**
   * Form field names used by LoginRequestHelper when it builds the login POST body.
   */
  private static final String LOGIN_ID = "session[udc_id]";
  private static final String LOGIN_PASSWORD = "session[web_password]";
  /**
   * Passed to startTimer as its seconds argument, so the page has this long to reach
   * onPageFinished before the error dialog appears.
   */
  private static final long TIMEOUT_INTERVAL_WEB_VIEW = 16L;
  private static final String COOKIE_HEADER_NAME = "Set-Cookie";
  private static final String COOKIE_LANGUAGE_KEY = "LANG";
  private static final String ACCEPT_LANGUAGE = "Accept-Language";

  private static final Logger LOGGER = LoggerFactory.getLogger(WebViewActivity.class);

  private static final String VIEW_NAME = "UcsWebView";

  private WebView mWebView;
  private FrameLayout mFrameLayout;
  private ProgressBar mProgressBar;

  String mUrl;
  String mCid;
  String mPassword;

  /**
   * The pending load timeout. It is only written through the synchronized startTimer and
   * stopTimer, because both the UI thread and the timer thread reach stopTimer.
   */
  Timer mTimer = null;

  /**
   * Set in onStart and cleared in onStop. Runnables posted from other threads check it so they
   * neither load nor show dialogs while the activity is stopped.
   */
  boolean mIsForeground = false;
  /**
   * Once true, onStart does not reload the page and onStop does not call stopLoading.
   */
  boolean mIsPageLoadFinished = false;

  /**
   * Non-null while the error dialog is open. onStop then finishes the activity instead of leaving
   * the dialog for a later return.
   */
  AlertDialogFragment mAlertDialog;

  /**
   * Package-visible and replaceable through setLoginRequestHelper.
   */
  LoginRequestHelper mLoginRequestHelper = new LoginRequestHelper(this);

  @Override public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    setContentView(R.layout.activity_webview);
    setTitle("");
    // Without the service, the proxy configuration and the login client cannot be built, so the
    // activity ends before any view is set up. onStart repeats this check.
    if (ServiceBinder.getService() == null) {
      LOGGER.warn("Service is killing by OS");
      finish();
      return;
    }
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    mWebView = (WebView) findViewById(R.id.ucs_web_view);
    mProgressBar = (ProgressBar) findViewById(R.id.loading_progress_bar);
    mFrameLayout = (FrameLayout) findViewById(R.id.web_view);

    // Clearing the cache makes each opening fetch the page again rather than reusing stored
    // content.
    mWebView.clearCache(true);
    mWebView.getSettings().setLoadWithOverviewMode(true);
    mWebView.getSettings().setUseWideViewPort(true);
    mWebView.getSettings().setSupportZoom(true);
    mWebView.getSettings().setBuiltInZoomControls(true);
    mWebView.getSettings().setJavaScriptEnabled(true);

    // The credentials are used only when the URL is the account settings page. There they become
    // the login POST fields.
    mUrl = (String) getIntent().getSerializableExtra(INTENT_KEY_URL);
    mCid = getIntent().getStringExtra(INTENT_KEY_CID);
    mPassword = getIntent().getStringExtra(INTENT_KEY_PASSWORD);
    // デバッグするかどうか
    // リリースモードはandroidmanifestの「debuggable」に"false"が入っているとのこと
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }

  }

  private void setTimer() {
    // The task runs on the timer thread. Stopping the WebView is posted to the UI thread, while
    // showAlertDialog does its own posting.
    startTimer(TIMEOUT_INTERVAL_WEB_VIEW, new TimerTask() {
      @Override public void run() {
        LOGGER.error("Web view loading timed out and stop loading.");
        runOnUiThread(new Runnable() {
          @Override public void run() {
            if (!mIsForeground) return;
            mWebView.stopLoading();
          }
        });
        showAlertDialog();
      }
    });
  }

  @Override public void onStart() {
    super.onStart();
    if (ServiceBinder.getService() == null) {
      finish();
      return;
    }

    mIsForeground = true;
    // A page that already finished is kept as it is when the activity returns to the foreground.
    if (!mIsPageLoadFinished) {
      startLoadUrl();
    }
  }

  @Override public void onStop() {
    super.onStop();
    // Stopping the timer first means a timeout cannot fire while the activity is stopped.
    stopTimer();

    if (!mIsPageLoadFinished) {
      mWebView.stopLoading();
    }

    if (mAlertDialog != null) {
      finish();
    }

    mIsForeground = false;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    removeSessionCookie();
  }

  private void startLoadUrl() {
    LOGGER.info("startLoadUrl");
    setTimer();
    // The client is replaced each time loading starts, so all callbacks see the current state of
    // the activity's fields.
    mWebView.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        LOGGER.debug("onPageStarted");
      }

      @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        LOGGER.debug("onPageFinished");
        // Marks completion in the layout's content description, for example
        // "UcsWebView:<url>:Finished".
        mFrameLayout.setContentDescription(VIEW_NAME + ":" + mUrl + ":Finished");
        mIsPageLoadFinished = true;
        stopTimer();
        mProgressBar.setVisibility(View.GONE);
        // プロキシが設定されている場合は取得後にProxy認証情報を保存
        if (ProxyUtil.isExistProxySettings(getApplicationContext())) {
          HttpProxySetting proxySetting = ServiceBinder.getService().getProxyConfiguration();
          PreferenceManager.saveProxySettings(getApplicationContext(), proxySetting.getUsername(),
            proxySetting.getPassword());
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description,
        String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        LOGGER.error("Detect network error dialog");
        // Any reported load error leads to the error dialog, and every close path of that dialog
        // finishes the activity.
        showAlertDialog();
      }

      @Override
      public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler,
        String host, String realm) {
        LOGGER.warn("onReceivedHttpAuthRequest called.");
        mProgressBar.setVisibility(View.GONE);
        // The timer is stopped so that time spent in the dialog does not count toward the timeout.
        // onPositiveClick restarts it after proceeding.
        stopTimer();
        HttpProxySetting proxySetting = ServiceBinder.getService().getProxyConfiguration();
        final ProxySettingDialogFragment proxySettingDialogFragment =
          ProxySettingDialogFragment.newInstance(proxySetting.getUsername(),
            proxySetting.getPassword());
        proxySettingDialogFragment.setDialogListener(new DialogListener() {
          @Override public void onPositiveClick() {
            mProgressBar.setVisibility(View.VISIBLE);
            String user = proxySettingDialogFragment.getUserName();
            String password = proxySettingDialogFragment.getPassword();
            // The service's proxy configuration is updated only when device proxy settings exist.
            // The handler proceeds with the entered credentials either way.
            ProxyUtil.ProxySetting pro =
              ProxyUtil.getProxySettings(WebViewActivity.this.getApplicationContext());
            if (pro != null) {
              ServiceBinder.getService().setProxyConfiguration(
                new HttpProxySetting(pro.getHostName(), pro.getPort(), true,
                  proxySettingDialogFragment.getUserName(),
                  proxySettingDialogFragment.getPassword(), true));
            }
            handler.proceed(user, password);
            setTimer();
          }

          // Cancelling does not restart the timer or show the progress bar again.
          @Override public void onNegativeClick() {
            handler.cancel();
          }

          @Override public void onCancel() {
            handler.cancel();
          }
        });
        proxySettingDialogFragment.show(getFragmentManager(), "proxy_setting");
      }
    });

    mWebView.setContentDescription(VIEW_NAME + ":" + mUrl);
    // Only the account settings URL needs a session, so only that URL goes through the login
    // request first.
    if (mUrl.equals(Constants.getAccountSettingsUrl(getApplicationContext()))) {
      loginBeforeLoadUrl();
    } else {
      loadUrl();
    }
  }

  void loadUrl() {
    // runOnUiThread runs the code at once when already on the UI thread. The foreground check
    // skips the load if the activity was stopped while login was in progress.
    runOnUiThread(new Runnable() {
      @Override public void run() {
        if (!mIsForeground) return;
        setCookieToLanguage();
        mWebView.loadUrl(mUrl, getRequestHeader());
      }
    });
  }

  /**
   * Picks the language cookie value by locale. CN gives "zh-HANS" and TW gives "zh-HANT"; any
   * other locale uses the language code, so ja_JP gives "LANG=ja". flush persists the cookie
   * before the load.
   */
  private void setCookieToLanguage() {
    CookieManager cookieManager = CookieManager.getInstance();

    String language = "";
    String country = Locale.getDefault().getCountry();
    if ("CN".equals(country)) {
      language = "zh-HANS";
    } else if ("TW".equals(country)) {
      language = "zh-HANT";
    } else {
      language = Locale.getDefault().getLanguage();
    }

    String ucsSettingUrlString = HTTPS + Constants.getUcsDomainName(getApplicationContext());
    String cookieString = COOKIE_LANGUAGE_KEY + "=" + language;
    cookieManager.setCookie(ucsSettingUrlString, cookieString);
    cookieManager.flush();
  }

  /**
   * Sends only the language code, so zh_TW sends "zh" here even though its cookie is "zh-HANT".
   */
  private Map<String, String> getRequestHeader() {
    Map<String, String> header = new HashMap<String, String>();

    String language = Locale.getDefault().getLanguage();
    header.put(ACCEPT_LANGUAGE, language);
    return header;
  }

  private void loginBeforeLoadUrl() {
    // The login runs on a new thread because Android does not allow network calls on the main
    // thread. Its result returns to the UI thread through loadUrl or showAlertDialog.
    Thread thread = new Thread() {
      @Override public void run() {
        HttpProxySetting httpSetting = ServiceBinder.getService().getProxyConfiguration();
        HttpOption option = new HttpOption();
        option.setHttpProxySetting(httpSetting);

        HttpClientHelper client = new HttpClientHelper(option);
        mLoginRequestHelper.request(client, mCid, mPassword);
      }
    };

    thread.start();
  }

  /**
   * Stops the timer first so a pending timeout cannot raise a second dialog. It can be called from
   * any thread, because the dialog is built in a posted runnable.
   */
  private void showAlertDialog() {
    stopTimer();
    runOnUiThread(new Runnable() {
      @Override public void run() {
        if (!mIsForeground) return;
        mProgressBar.setVisibility(View.GONE);
        mAlertDialog = AlertDialogFragment.newInstanceWithPositiveButton(
          getString(R.string.error_dialog_title), getString(R.string.error_commons_network),
          getString(R.string.commons_button_ok));
        mAlertDialog.setDialogListener(new AlertDialogListener() {
          // Clearing the field before finish keeps onStop from calling finish a second time.
          @Override public void onPositiveClick() {
            mAlertDialog = null;
            finish();
          }

          @Override public void onNegativeClick() {
          }

          @Override public void onDismissExclusiveDialog() {
            mAlertDialog = null;
            finish();
          }

          @Override public void onCancel() {
            mAlertDialog = null;
            finish();
          }
        });
        mAlertDialog.show(getFragmentManager());
      }
    });
  }

  /**
   * A static class holding an explicit activity reference. request runs on whatever thread calls
   * it, which is the background thread from loginBeforeLoadUrl.
   */
  static class LoginRequestHelper {

    private WebViewActivity activity;

    public LoginRequestHelper(WebViewActivity activity) {
      this.activity = activity;
    }

    public void request(HttpClientHelper client, String login_id, String password) {
      List<NameValuePair> postData = new ArrayList<NameValuePair>();

      postData.add(new BasicNameValuePair(LOGIN_ID, login_id));
      postData.add(new BasicNameValuePair(LOGIN_PASSWORD, password));

      try {
        HttpResponseContainer response =
          client.post(Constants.getSessionUrl(activity.getApplicationContext()), postData);
        int statusCode = response.getStatusCode();

        LOGGER.debug(String.format("Login request succeeded. statusCode:%s response:%s", statusCode,
          response));

        // Only exactly 200 counts as success. Any other status, redirects included, ends in the
        // error dialog.
        if (statusCode != 200) {
          LOGGER.error(String.format("Login request succeeded. but statusCode is %d.", statusCode));
          activity.showAlertDialog();
          return;
        }

        ArrayList<String> cookieList = new ArrayList<String>();
        Header[] headerList = response.getHttpResponse().getAllHeaders();
        for (Header header : headerList) {
          // HTTP header names are case-insensitive.
          if (header.getName().equalsIgnoreCase(COOKIE_HEADER_NAME)) {
            cookieList.add(header.getValue());
          }
        }
        // With no cookie there is no session to hand to the WebView, so loading the page is
        // abandoned.
        if (cookieList.size() == 0) {
          LOGGER.error("Not exist cookie header name.");
          activity.showAlertDialog();
          return;
        }
        // setCookie takes one cookie string per call, so each header value is stored separately
        // against the https domain URL.
        for (String value : cookieList) {
          String httpsUcsDomain =
            HTTPS + Constants.getUcsDomainName(activity.getApplicationContext());
          CookieManager.getInstance().setCookie(httpsUcsDomain, value);
          CookieManager.getInstance().flush();
        }
        // loadUrl posts again to the UI thread and there checks that the activity is still in the
        // foreground.
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            activity.loadUrl();
          }
        });
      } catch (IOException | URISyntaxException e) {
        // Network failures and URL errors both end in the same error dialog.
        LOGGER.error("Login request failed.", e);
        activity.showAlertDialog();
        return;
      }
    }
  }

  private void removeSessionCookie() {
    CookieManager cookieManager = CookieManager.getInstance();
    String ucsDomainUrl = HTTPS + Constants.getUcsDomainName(getApplicationContext());
    String postProcessCookieString = cookieManager.getCookie(ucsDomainUrl);

    if (postProcessCookieString != null) {
      // The language cookie is overwritten with an expiry date in the past so the store drops it.
      if (postProcessCookieString.contains(COOKIE_LANGUAGE_KEY)) {
        CookieManager.getInstance().setCookie(ucsDomainUrl,
          COOKIE_LANGUAGE_KEY + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
      }
    }

    // Next, session cookies are removed with no callback, and flush writes the change to storage.
    CookieManager.getInstance().removeSessionCookies(null);
    CookieManager.getInstance().flush();
  }

  /**
   * Replaces the reference without stopping any earlier timer, so callers stop the old timer first
   * or rely on it having finished.
   */
  private synchronized void startTimer(long seconds, TimerTask task) {
    mTimer = TimerManager.startTimer(seconds, task);
  }

  /**
   * Synchronized because showAlertDialog, called from the timer thread, and the UI thread
   * lifecycle methods can both reach this.
   */
  private synchronized void stopTimer() {
    TimerManager.stopTimer(mTimer);
    mTimer = null;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // The action bar's up button, enabled in onCreate, simply closes the activity.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Package-private setters that replace the WebView found in onCreate and the helper created at
   * field initialization.
   */
  void setWebView(WebView webView) {
    mWebView = webView;
  }

  void setLoginRequestHelper(LoginRequestHelper loginRequestHelper) {
    mLoginRequestHelper = loginRequestHelper;
  }
}
