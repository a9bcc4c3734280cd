/*
 * Runs the login screen. It restores any saved account into the form, connects to VCService
 * through ServiceBinder, and logs in from the button, from the intent extras cid, password and
 * connect_to, or from stored preferences when auto login is on. A login first checks runtime
 * permissions. A worker thread then picks the proxy, fetches update metadata and may stop for a
 * required update, and finally posts SESSION_LOGIN so the service login runs on the handler's
 * thread. As a SessionListener the activity turns service callbacks into handler messages, and the
 * atomic flags let onStart replay events that happened while the screen was hidden.
 */
package jp.co.velralio.ucs.UcsClient;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velralio.vc.HttpProxySetting;
import com.velralio.vc.SessionDetailError;
import com.velralio.vc.SessionError;
import com.velralio.vc.SessionException;
import com.velralio.vc.SessionListener;
import com.velralio.vc.State;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.velralio.ucs.UcsClient.dialog.AlertDialogFragment;
import jp.co.velralio.ucs.UcsClient.dialog.AlertDialogListener;
import jp.co.velralio.ucs.UcsClient.dialog.DialogListener;
import jp.co.velralio.ucs.UcsClient.dialog.ProgressDialogFragment;
import jp.co.velralio.ucs.UcsClient.dialog.ProxySettingDialogFragment;
import jp.co.velralio.ucs.UcsClient.error.SessionErrorUtil;
import jp.co.velralio.ucs.UcsClient.service_status.ServiceStatusProvider;
import jp.co.velralio.ucs.UcsClient.util.EncryptionUtil;
import jp.co.velralio.ucs.UcsClient.util.LanguageUtil;
import jp.co.velralio.ucs.UcsClient.util.MessageUtil;
import jp.co.velralio.ucs.UcsClient.util.PermissionUtil;
import jp.co.velralio.ucs.UcsClient.util.ProxyUtil;
import jp.co.velralio.ucs.UcsClient.util.ServiceRunningChecker;
import jp.co.velralio.ucs.UcsClient.util.TestUtil;
import jp.co.velralio.ucs.UcsClient.util.VersionUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The login activity of the UCSClient application. */
public class LoginActivity extends BaseActivity implements OnClickListener,
        SessionListener, ServiceConnection {

    /** Message code for changing UI state to logged_in */
    private static final int LOGGED_IN = 100;

    /** Message code for changing UI state to login error */
    private static final int ERROR = 101;

    /** Message code showing update dialog */
    private static final int SHOW_UPDATE_DIALOG = 102;

    /** Message code showing login error dialog */
    private static final int SHOW_LOGIN_ERROR_DIALOG = 103;

    /** Message code for auto login */
    static final int AUTO_LOGIN = 104;

    /** Message code for login session */
    static final int SESSION_LOGIN = 105;

    /** Flag that indicates LoginActivity is foreground */
    final AtomicBoolean isForeground = new AtomicBoolean(false);

    /** Flag that indicates LoginActivity is need to update */
    final AtomicBoolean isNeedToUpdate = new AtomicBoolean(false);

    /** Flag that indicates LoginActivity is checking update */
    final AtomicBoolean isCheckingUpdate = new AtomicBoolean(false);

    /** Flag that indicates a login error occurred while LoginActivity was in the background */
    final AtomicBoolean isLoginErrorOccurred = new AtomicBoolean(false);

    /**
     * Re-bound in onConfigurationChanged after the layout is inflated again, like the other three
     * form fields below.
     */
    private Button loginButton;

    private EditText cidEditText;

    private EditText passwordEditText;

    private CheckBox loginRememberCheckBox;

    /**
     * Created once in onCreate and reused for every login. It is shown by login and onStart and
     * dismissed through hideProgressDialog.
     */
    private ProgressDialogFragment progressDialog;

    /**
     * Passed to PermissionUtil.requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;

    /**
     * Holds the credentials while the permission prompt is open, so onRequestPermissionsResult can
     * resume the same login after a grant.
     */
    private String requestPermissionCid;

    private String requestPermissionPassword;

    /** Flag that indicates LoginActivity be started with login parameters in its intent */
    boolean hasIntentParam = false;

    /**
     * Credentials for a login that does not come from the button. They are filled from intent
     * extras or from preferences and used when the handler receives AUTO_LOGIN, or directly by
     * onCreate and onNewIntent.
     */
    String autoLoginCid = null;

    String autoLoginPassword = null;

    /**
     * Forwarded to AudienceActivity as the "connect_to" extra when LOGGED_IN follows an intent
     * login.
     */
    String intentParamConnectTo = null;

    /**
     * Written by the worker thread in login just before SESSION_LOGIN is posted. The handler reads
     * them for the service login, for the account settings page on USER_NOT_AVAILABLE, and for the
     * retry from the proxy dialog.
     */
    String loginCid;

    String loginPassword;

    /**
     * Proxy chosen by the worker thread in login and handed to the service right before the
     * session login.
     */
    HttpProxySetting loginProxySetting;

    /**
     * Fetches the update metadata once per login; the critical version and the supported device
     * list are read from it after request returns.
     */
    MetaDataCheckerClient metaDataCheckerClient = new MetaDataCheckerClient();

    private static final Logger LOGGER = LoggerFactory
            .getLogger(LoginActivity.class);

    /** Bundle key for saving isShowNextScreen */
    static final String INSTANCE_STATE_NEXT_SCREEN = "next_screen";

    /**
     * Set by LOGGED_IN when AudienceActivity is started and saved across recreation. On the next
     * onStart it makes the form reload the stored account, then it is cleared.
     */
    boolean isShowNextScreen;

    public static final String KEY_UNREAD_LAST_NEWS = "key_unread_lastnews";

    /**
     * Builds the form, then either reuses a running service or binds to it. An intent login or
     * auto login starts here only when the service is already running; otherwise
     * onServiceConnected starts it once binding completes.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens, even if a text field takes focus.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_login);

        // In screen test mode the extra buttons are added to the freshly inflated layout before
        // the views are looked up.
        if (TestUtil.isScreenTest()) {
            screenTest();
        }

        loginButton = (Button) findViewById(R.id.login_button);
        cidEditText = (EditText) findViewById(R.id.cid);
        passwordEditText = (EditText) findViewById(R.id.password);
        loginRememberCheckBox = (CheckBox) findViewById(R.id.login_remember_check_box);
        // The form is prefilled only when remember account is on; otherwise both fields are
        // emptied and the box is unchecked.
        if (PreferenceManager.isRememberAccount(getApplicationContext())) {
            cidEditText
                    .setText(PreferenceManager.getCid(getApplicationContext()));
            passwordEditText.setText(PreferenceManager
                    .getPassword(getApplicationContext()));
            loginRememberCheckBox.setChecked(true);
        } else {
            cidEditText.setText("");
            passwordEditText.setText("");
            loginRememberCheckBox.setChecked(false);
        }
        createUserSupportTableView();
        loginButton.setOnClickListener(this);

        // Built with an empty title; the same fragment instance is shown and hidden for every
        // login.
        progressDialog = ProgressDialogFragment.newInstance("",
                getString(R.string.login_dialog_logging));

        boolean isAlreadyStartService = false;
        // The service counts as reusable only when the static binder holds it and the system also
        // reports VCService as running. In that case the activity only registers as a listener and
        // skips binding.
        if (ServiceBinder.getService() != null
                && ServiceRunningChecker.isActiveService(
                        getApplicationContext(), VCService.class.getName())) {
            LOGGER.info("already service connected.");
            ServiceBinder.getService().addSessionListener(this);
            isAlreadyStartService = true;
        }

        // On recreation the intent extras are not read again, so an earlier intent login is not
        // repeated; only isShowNextScreen is restored.
        if (savedInstanceState != null) {
            LOGGER.info("Restart LoginActivity");
            isShowNextScreen = savedInstanceState.getBoolean(
                    INSTANCE_STATE_NEXT_SCREEN, false);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                autoLoginCid = intent.getStringExtra("cid");
                autoLoginPassword = intent
                        .getStringExtra("password");
                intentParamConnectTo = intent
                        .getStringExtra("connect_to");
            }
            // All three extras must be present and non-empty. For example, a cid and password with
            // an empty connect_to fall through to the auto login check instead.
            if (autoLoginCid != null && autoLoginPassword != null
                    && intentParamConnectTo != null && !autoLoginCid.isEmpty()
                    && !autoLoginPassword.isEmpty()
                    && !intentParamConnectTo.isEmpty()) {
                LOGGER.info(String
                        .format("LoginActivity has intent. cid=%s password=*** connect_to=%s",
                                autoLoginCid, intentParamConnectTo));
                // Later read by onServiceConnected, by LOGGED_IN to forward connect_to, and by
                // setIsLoginFromIntent on the service.
                hasIntentParam = true;
                // When the service is already bound, the login starts immediately without the
                // progress dialog. Otherwise the same login runs from onServiceConnected through
                // AUTO_LOGIN.
                if (isAlreadyStartService) {
                    login(autoLoginCid, autoLoginPassword, false);
                }
            } else if (isEnableAutoLogin()) {
                // Auto login uses the stored account, which isEnableAutoLogin has already checked
                // is non-empty.
                autoLoginCid = PreferenceManager
                        .getCid(getApplicationContext());
                autoLoginPassword = PreferenceManager
                        .getPassword(getApplicationContext());
                if (isAlreadyStartService) {
                    login(autoLoginCid, autoLoginPassword, false);
                }
            }
        }

        // Binding is asynchronous. onServiceConnected registers the listener and starts any
        // pending login.
        if (!isAlreadyStartService) {
            ServiceBinder.bindToService(getApplicationContext(), this);
        }
    }

    /**
     * Handles a login request sent to the existing activity. The three fields are overwritten with
     * whatever the intent holds, but only a complete set of non-empty extras triggers a login.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }

        autoLoginCid = intent.getStringExtra("cid");
        autoLoginPassword = intent.getStringExtra("password");
        intentParamConnectTo = intent.getStringExtra("connect_to");
        if (autoLoginCid != null && autoLoginPassword != null
                && intentParamConnectTo != null && !autoLoginCid.isEmpty()
                && !autoLoginPassword.isEmpty()
                && !intentParamConnectTo.isEmpty()) {
            LOGGER.info(String
                    .format("LoginActivity has intent. cid=%s password=*** connect_to=%s",
                            autoLoginCid, intentParamConnectTo));
            hasIntentParam = true;
            // If the service has stopped, it is bound again; onServiceConnected then posts
            // AUTO_LOGIN because hasIntentParam is now set. Otherwise the login starts directly.
            if (!ServiceRunningChecker.isActiveService(
                    getApplicationContext(), VCService.class.getName())) {
                LOGGER.info("Restart service");
                ServiceBinder.bindToService(getApplicationContext(), this);
            } else {
                login(autoLoginCid, autoLoginPassword, false);
            }
        }

    }

    /**
     * Replays state gathered while the screen was hidden, checked in this order: a required
     * update, a login error flagged by SESSION_LOGIN, an already online session, a login or update
     * check still running, and finally any last session error kept by the service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        isForeground.set(true);
        if (ServiceBinder.getService() != null) {
            if (isNeedToUpdate.get()) {
                showNotifyUpdateDialog();
            } else if (isLoginErrorOccurred.get()) {
                // The flag is cleared before the dialog is shown, so the stored failure produces
                // one dialog only.
                isLoginErrorOccurred.set(false);
                showErrorDialog(getString(R.string.commons_error_fatal));
            } else if (ServiceBinder.getService().getState() == State.Online) {
                onLogin();
                return;
            } else if (ServiceBinder.getService().getState() == State.LoggingIn
                    || isCheckingUpdate.get()) {
                progressDialog.show(getFragmentManager(), "progress");
            } else {
                // isForeground is already true at this point, so onError will act on the replayed
                // error instead of dropping it.
                ServiceBinder.getService().clearNotification();
                SessionException error = ServiceBinder.getService()
                        .getLastSessionError();
                if (error != null) {
                    onError(error);
                }
            }

        } else {
            // Without a bound service, binding is redone only when VCService is not running.
            if (!ServiceRunningChecker.isActiveService(getApplicationContext(),
                    VCService.class.getName())) {
                LOGGER.info("Restart service");
                ServiceBinder.bindToService(getApplicationContext(), this);
            }
        }

        // When returning from the next screen, the form is refilled from preferences, which
        // LOGGED_IN updated according to the remember box.
        if (isShowNextScreen) {
            cidEditText
                    .setText(PreferenceManager.getCid(getApplicationContext()));
            passwordEditText.setText(PreferenceManager
                    .getPassword(getApplicationContext()));
        }
        isShowNextScreen = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so a recreated activity knows it had already moved on to the next
        // screen.
        outState.putBoolean(INSTANCE_STATE_NEXT_SCREEN, isShowNextScreen);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once this is false, onLogin, onError and checkNeedToUpdate stop posting UI messages. The
        // progress dialog is dismissed because onStart shows it again if the login is still
        // running.
        isForeground.set(false);
        hideProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed on every destroy. The service is unbound only when the activity
        // is really finishing, so a recreated instance can reuse the running service.
        if (ServiceBinder.getService() != null) {
            ServiceBinder.getService().removeSessionListener(this);
        }
        if (isFinishing()) {
            ServiceBinder.unbindFromService(getApplicationContext());
        }
    }

    /**
     * Handles the configuration change itself by inflating the layout again. The typed cid,
     * password and box state are carried from the old views to the new ones.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setContentView(R.layout.activity_login);
        if (TestUtil.isScreenTest()) {
            screenTest();
        }

        // These reads must happen before the findViewById calls below, while the fields still
        // point at the views of the old layout.
        String cid = cidEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        boolean isRemember = loginRememberCheckBox.isChecked();

        loginButton = (Button) findViewById(R.id.login_button);
        cidEditText = (EditText) findViewById(R.id.cid);
        passwordEditText = (EditText) findViewById(R.id.password);
        loginRememberCheckBox = (CheckBox) findViewById(R.id.login_remember_check_box);

        cidEditText.setText(cid);
        passwordEditText.setText(password);
        loginRememberCheckBox.setChecked(isRemember);

        // Click listeners belong to the old views, so they are attached again to the new layout.
        createUserSupportTableView();

        loginButton.setOnClickListener(this);
    }

    public void onClick(View view) {
        // The keyboard is hidden for any click routed here, before the view is checked.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        if (view == loginButton) {
            LOGGER.info("Clicked login button");
            final String cid = cidEditText.getText().toString();
            final String password = passwordEditText.getText().toString();
            // Both fields must be non-empty. An empty one shows the bad id or password dialog
            // without contacting the service.
            if (cid.isEmpty() || password.isEmpty()) {
                LOGGER.warn("Cid or Password is empty.");
                showErrorDialog(getString(R.string.error_authentication_bad_id_or_pwd));
                return;
            }
            // A manual login replaces any intent login, so LOGGED_IN saves or clears the account
            // according to the remember box instead of forwarding connect_to.
            hasIntentParam = false;
            login(cid, password, true);
        }
    }

    private void hideProgressDialog() {
        // getDialog is null when the fragment is not showing, so calling this at any time is
        // harmless.
        Dialog dialog = progressDialog.getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void showErrorDialog(String message) {
        AlertDialogFragment dialog = AlertDialogFragment
                .newInstanceWithPositiveButton(getString(R.string.error_dialog_title), message,
                        getString(R.string.commons_button_ok));
        dialog.show(getFragmentManager(), "error");
    }

    /**
     * SessionListener callback that this screen only logs.
     */
    public void onAuthSuccess() {
        LOGGER.debug("onAuthSuccess()");
    }

    /**
     * Called by the service once logged in. In the background it posts a notification whose intent
     * reopens this activity, and onStart then finds State.Online and runs the login path. In the
     * foreground LOGGED_IN is posted to the handler.
     */
    public void onLogin() {
        if (!isForeground.get()) {
            ServiceBinder.getService().showNotification(
                    1,
                    R.string.notification_logged_in,
                    new Intent(getApplicationContext(), LoginActivity.class), true, false);
            LOGGER.debug("activity is background");
            return;
        }
        mHandler.sendMessage(mHandler.obtainMessage(LOGGED_IN));
    }

    /**
     * Logout needs no change on this screen; it is only logged.
     */
    public void onLogout(String message) {
        LOGGER.debug("onLogout()");
    }

    public void onError(SessionException error) {
        LOGGER.error(String.format("onError(error=%s)", error));
        // In the background it returns before clearLastSessionError, so the error stays stored and
        // onStart can replay it later.
        if (!isForeground.get()) {
            LOGGER.debug("activity is background");
            return;
        }

        // Errors from contact, user name, generic request, log upload and message operations are
        // dropped here. Every other error is posted to the handler as ERROR.
        switch (error.getError()) {
        case ADD_CONTACT_REQUEST_FAILED:
        case EDIT_CONTACT_REQUEST_FAILED:
        case DELETE_CONTACT_REQUEST_FAILED:
        case GET_USER_NAME_TIMEOUT:
        case GET_USER_NAME_FAILED:
        case ACCEPT_CONTACT_REQUEST_TIMEOUT:
        case REJECT_CONTACT_REQUEST_TIMEOUT:
        case REQUEST_FAILED:
        case REQUEST_TIMEOUT:
        case LOG_UPLOAD_FAILED:
        case INVALID_LOG_UPLOAD_RESPONSE:
        case CANCEL_UPLOADING_LOG_FILE_TIMEOUT:
        case SEND_MESSAGE_FAILED:
            // Ignore in an Activity.
            break;
        default:
            mHandler.sendMessage(mHandler.obtainMessage(ERROR, error));
            break;
        }
        // Clearing the stored error after handling stops onStart from showing it a second time.
        ServiceBinder.getService().clearLastSessionError();
    }

    /**
     * Bound to the looper of the thread that builds the activity. Session callbacks and the worker
     * thread in login reach the UI only by posting messages here.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        public void handleMessage(Message msg) {
            LOGGER.info(String.format("handleMessage(what=%d)", msg.what));

            switch (msg.what) {
            case LOGGED_IN:
                // Tells the next onStart to refill the form from preferences when the user comes
                // back.
                isShowNextScreen = true;
                ServiceBinder.getService().clearLastSessionError();

                hideProgressDialog();

                // Persists the proxy credentials the service actually used, for later sessions.
                HttpProxySetting proxySetting = ServiceBinder.getService()
                        .getProxyConfiguration();
                PreferenceManager.saveProxySettings(getApplicationContext(),
                        proxySetting.getUsername(), proxySetting.getPassword());

                PreferenceManager.resetCameraId(getApplicationContext());

                // Tells the service whether this session was opened from an intent.
                ServiceBinder.getService().setIsLoginFromIntent(hasIntentParam);

                // An intent login forwards connect_to and leaves the stored account untouched. A
                // manual or auto login saves the typed account or clears it according to the
                // remember box.
                if (hasIntentParam) {
                    Intent intent = new Intent(getApplicationContext(),
                            AudienceActivity.class);
                    intent.putExtra("connect_to",
                            intentParamConnectTo);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplicationContext(),
                            AudienceActivity.class);
                    startActivity(intent);

                    if (loginRememberCheckBox.isChecked()) {
                        PreferenceManager.setAccount(getApplicationContext(),
                                cidEditText.getText().toString(),
                                passwordEditText.getText().toString());
                        PreferenceManager.setRememberAccount(
                                getApplicationContext(), true);
                    } else {
                        PreferenceManager.clearAccount(getApplicationContext());
                        PreferenceManager.setRememberAccount(
                                getApplicationContext(), false);
                    }
                }
                break;
            case ERROR:
                final SessionException error = (SessionException) msg.obj;

                // Errors that call for a service status check fetch the status first. The progress
                // dialog stays up until the callback picks the dialog.
                if (SessionErrorUtil.isServiceStatusCheckError(error
                        .getError())) {

                    ServiceStatusProvider.getInstance().getServiceStatus(
                            getApplicationContext(), true,
                            ServiceBinder.getService().getProxyConfiguration(),
                            new ServiceStatusProvider.FinishReadServiceStatusListener() {
                                @Override
                                public void onReadServiceStatusFinished() {
                                    // Ignored if in the background
                                    if (!isForeground.get()) {
                                        // When hidden, no dialog is shown, and the service status
                                        // error flag stays set because only showServiceErrorDialog
                                        // resets it.
                                        return;
                                    }
                                    hideProgressDialog();
                                    ServiceStatusProvider instance = ServiceStatusProvider
                                            .getInstance();
                                    // A service status error gets the status dialog; otherwise the
                                    // ordinary message for the login error is shown.
                                    if (instance.getIsServiceStatusError()) {
                                        showServiceErrorDialog();
                                    } else {
                                        String message = SessionErrorUtil
                                                .getMessage(
                                                        getApplicationContext(),
                                                        error.getError());
                                        showErrorDialog(message);
                                    }
                                }
                            });
                    return;
                }

                String message = "";
                switch (error.getError()) {
                // Shows a dialog whose OK opens the account settings page with loginCid and
                // loginPassword. It returns early, so the generic error dialog below is skipped.
                case USER_NOT_AVAILABLE:
                    hideProgressDialog();
                    AlertDialogFragment dialog = AlertDialogFragment
                            .newInstanceWithPositiveButton(
                                    getString(R.string.error_dialog_title),
                                    SessionErrorUtil.getMessage(
                                            LoginActivity.this, error.getError()),
                                    getString(R.string.commons_button_ok));
                    // Outside screen test mode the dialog can only be left through OK.
                    dialog.setCancelable(false);
                    if (TestUtil.isScreenTest()) {
                        dialog.setCancelable(true);
                    }
                    dialog.setDialogListener(new AlertDialogListener() {
                        @Override
                        public void onPositiveClick() {
                            Intent intent = new Intent(LoginActivity.this,
                                    WebViewActivity.class);
                            intent.putExtra(
                                    "intent_key_url",
                                    Constants
                                            .getAccountSettingsUrl(getApplicationContext()));
                            intent.putExtra("intent_key_cid", loginCid);
                            intent.putExtra("intent_key_password", loginPassword);
                            startActivity(intent);
                        }

                        @Override
                        public void onNegativeClick() {
                        }

                        @Override
                        public void onDismissExclusiveDialog() {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    dialog.show(getFragmentManager());
                    return;
                // A proxy authentication failure asks for proxy credentials, and the dialog
                // retries the login.
                case LOGIN_PROXY_AUTHENTICATION_FAILED:
                    hideProgressDialog();
                    showProxySettingsDialog();
                    return;
                case SESSION_DISCONNECTED:
                    // A disconnect caused by a conflict gets the same-cid message; any other
                    // disconnect uses the general message for its error.
                    SessionDetailError detailError = error.getDetailError();
                    if (detailError != null
                            && detailError == SessionDetailError.XMPP_ERROR_DISCONNECTED_CONFLICT) {
                        message = getString(R.string.commons_dialog_same_cid);
                    } else {
                        message = SessionErrorUtil.getMessage(
                                getApplicationContext(), error.getError());
                    }
                    break;
                default:
                    // Logout and log upload errors return before hideProgressDialog, so they
                    // neither show a dialog nor dismiss the progress.
                    if (SessionErrorUtil.isLogoutError(error.getError())
                            || SessionErrorUtil.isLogUploadError(error
                                    .getError())) {
                        // Ignore the error of logout, log upload
                        return;
                    }
                    message = SessionErrorUtil.getMessage(getApplicationContext(),
                            error.getError());
                    break;
                }
                hideProgressDialog();
                showErrorDialog(message);
                break;
            case SHOW_UPDATE_DIALOG:
                hideProgressDialog();
                showNotifyUpdateDialog();
                break;
            case SHOW_LOGIN_ERROR_DIALOG:
                hideProgressDialog();
                showErrorDialog(getString(R.string.commons_error_fatal));
                break;
            case AUTO_LOGIN:
                // Posted by onServiceConnected. Unlike the direct calls in onCreate and
                // onNewIntent, this login shows the progress dialog.
                login(autoLoginCid, autoLoginPassword, true);
                break;
            case SESSION_LOGIN:
                // Runs on the handler's thread after the worker thread finishes the update check.
                // The proxy must be set before login so the session uses it.
                try {
                    ServiceBinder.getService().setProxyConfiguration(
                            loginProxySetting);
                    ServiceBinder.getService().login(loginCid, loginPassword);
                } catch (IllegalStateException e) {
                    LOGGER.error(e.toString());
                    // An IllegalStateException from the service becomes a fatal error dialog. When
                    // hidden, it is only flagged so onStart shows it.
                    if (isForeground.get()) {
                        mHandler.sendMessage(mHandler
                                .obtainMessage(SHOW_LOGIN_ERROR_DIALOG));
                    } else {
                        isLoginErrorOccurred.set(true);
                    }
                }
                break;
            }
        }
    };

    /**
     * Replaces the handler, so every later post from callbacks, the worker thread and screenTest
     * goes to the given one.
     */
    void setHandler(Handler handler) {
        mHandler = handler;
    }

    Handler getHandler() {
        return mHandler;
    }

    /**
     * Runs once binding completes and reads the service from ServiceBinder, not from the IBinder
     * argument. An intent login takes priority over auto login, and either one is posted as
     * AUTO_LOGIN rather than started inline.
     */
    public void onServiceConnected(ComponentName className, IBinder service) {
        ServiceBinder.getService().addSessionListener(this);
        // Log in once the service is connected.
        if (hasIntentParam) {
            mHandler.sendEmptyMessage(AUTO_LOGIN);
        } else if (isEnableAutoLogin()) {
            autoLoginCid = PreferenceManager.getCid(getApplicationContext());
            autoLoginPassword = PreferenceManager
                    .getPassword(getApplicationContext());
            mHandler.sendEmptyMessage(AUTO_LOGIN);
        }
    }

    public void onServiceDisconnected(ComponentName className) {
    }

    /**
     * Shows the required update notice. OK opens the update URL from Constants and finishes this
     * activity. isNeedToUpdate is only ever set to true, so onStart shows this dialog again on
     * every return.
     */
    private void showNotifyUpdateDialog() {
        AlertDialogFragment dialog = AlertDialogFragment
                .newInstanceWithPositiveButton(
                        getString(R.string.commons_text_information),
                        getString(R.string.commons_dialog_notify_update),
                        getString(R.string.commons_button_ok));
        // Not cancelable outside screen test mode, so the user cannot dismiss it and carry on
        // logging in.
        dialog.setCancelable(false);
        if (TestUtil.isScreenTest()) {
            dialog.setCancelable(true);
        }
        dialog.setDialogListener(new AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse(Constants.getGooglePlayUrl(getApplicationContext()))));
                finish();
            }

            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onDismissExclusiveDialog() {
            }
        });
        dialog.show(getFragmentManager());
    }

    /**
     * Single entry point for every login. Without permissions, the credentials are parked and the
     * request goes out; onRequestPermissionsResult resumes the login. Otherwise the update check
     * and the session login follow.
     */
    private void login(String cid, String password, boolean isShowProgressDialog) {

        if (!PermissionUtil.hasSelfPermissions(this)) {
            requestPermissionCid = cid;
            requestPermissionPassword = password;
            PermissionUtil.requestPermissions(this, PERMISSION_REQUEST_CODE);
            return;
        }

        // Set before the thread starts, so an onStart during the check shows the progress dialog.
        isCheckingUpdate.set(true);
        if (isShowProgressDialog) {
            progressDialog.show(getFragmentManager(), "progress");
        }
        // Network work runs off the UI thread; the result comes back only through mHandler
        // messages.
        new Thread() {
            public void run() {
                HttpProxySetting proxySetting = ServiceBinder.getService()
                        .getProxyConfiguration();
                jp.co.velralio.ucs.UcsClient.util.ProxyUtil.ProxySetting proxySetting1 =
                        jp.co.velralio.ucs.UcsClient.util.ProxyUtil.getProxySettings(
                                getApplicationContext());
                // With no system proxy host, a disabled setting with an empty host and port -1 is
                // used. If the system host or port differs from the service setting, a new enabled
                // one is built from the system values. Otherwise the service setting is kept, with
                // its credentials. For example, the same host with service port 8080 and system
                // port 3128 gives a new setting on port 3128.
                if (proxySetting1 == null || TextUtils.isEmpty(proxySetting1.getHostName())) {
                    proxySetting = new HttpProxySetting("", -1, false);
                } else if (!proxySetting.getHost().equals(proxySetting1.getHostName()) ||
                        proxySetting.getPort() != proxySetting1.getPort()) {
                    proxySetting = new HttpProxySetting(proxySetting1.getHostName(),
                            proxySetting1.getPort(), true);
                }

                // Request a meta version.
                metaDataCheckerClient.setHttpProxySetting(proxySetting);
                try {
                    // The update URL is built from Constants with the decrypted client id.
                    metaDataCheckerClient.request(Constants
                            .getUpdateCheckUrl(getApplicationContext(),
                                    EncryptionUtil.decrypt(Constants
                                            .getClientId())));
                    // When an update is required the thread ends here: no session login is posted,
                    // and checkNeedToUpdate has already cleared isCheckingUpdate.
                    if (checkNeedToUpdate()) {
                        return;
                    }

                    // Set support device information.
                    setSupportCameraInfo();
                } catch (JSONException | IOException | URISyntaxException ex) {
                    LOGGER.warn(ex.toString());
                }

                // The flag is cleared and the login fields are written before SESSION_LOGIN is
                // posted, so the handler reads the values for this login.
                isCheckingUpdate.set(false);

                loginProxySetting = proxySetting;
                loginCid = cid;
                loginPassword = password;
                mHandler.sendEmptyMessage(SESSION_LOGIN);
            }
        }.start();
    }

    /**
     * Returns true when VersionUtil.isNeedToUpdate accepts the fetched critical version. An
     * unreadable critical version counts as no update needed.
     */
    private boolean checkNeedToUpdate() {
        String criticalVersion;
        try {
            criticalVersion = metaDataCheckerClient.getCriticalVersion();
        } catch (JSONException ex) {
            // an exception has occurred.continue.
            return false;
        }

        LOGGER.info(String.format("criticalVersion=%s", criticalVersion));
        if (VersionUtil.isNeedToUpdate(getApplicationContext(), criticalVersion)) {
            LOGGER.info(String.format(
                    "need to update. application version=%s critical version=%s",
                            VersionUtil.getApplicationVersion(getApplicationContext()),
                            criticalVersion));
            // The flag is set before the foreground check, so a hidden screen still shows the
            // dialog from onStart later.
            isNeedToUpdate.set(true);
            if (isForeground.get()) {
                mHandler.sendMessage(mHandler.obtainMessage(SHOW_UPDATE_DIALOG));
            }
            isCheckingUpdate.set(false);
            return true;
        }
        return false;
    }

    /**
     * Hands the supported device list from the metadata to the service. Parse or read failures are
     * swallowed so the login goes on.
     */
    private void setSupportCameraInfo() {
        try {
            JSONObject supportModelArray = metaDataCheckerClient
                    .getSupportDevice();
            ServiceBinder.getService().setSupportCameraInfo(supportModelArray);
        } catch (JSONException | IOException ex) {
            // an exception has occurred.continue.
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        // An empty result array does nothing. If checkGrantResults fails, PermissionUtil shows its
        // alert; otherwise the parked login resumes with the progress dialog.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0) {
                    if (!PermissionUtil.checkGrantResults(grantResults)) {
                        PermissionUtil.showAlertDialog(this);
                    } else {
                        login(requestPermissionCid, requestPermissionPassword, true);
                    }
                }
                break;
        }
    }

    /**
     * Create a "Forgot your password?" area and 'Help' area location.
     */
    private void createUserSupportTableView() {
        // "Forgot your password?" area
        LinearLayout forgotPasswordArea = (LinearLayout) findViewById(R.id.forgot_password_area);
        // Opens WebViewActivity with the URL from Constants for this area.
        forgotPasswordArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = Constants
                        .getForgotPasswordUrl(getApplicationContext());
                Intent intent = new Intent(LoginActivity.this,
                        WebViewActivity.class);
                intent.putExtra("intent_key_url", url);
                startActivity(intent);
            }
        });
        TextView forgotPassword = (TextView) findViewById(R.id.forgot_password_text);
        setUnderlineText(getString(R.string.login_text_forgot), forgotPassword);

        // Help area
        LinearLayout helpArea = (LinearLayout) findViewById(R.id.help_area);
        helpArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url;
                // The help URL depends on LanguageUtil.isJapanese at click time, not at layout
                // time.
                if (LanguageUtil.isJapanese()) {
                    url = Constants.getHelpURLJa(getApplicationContext());
                } else {
                    url = Constants.getHelpURLGlobal(getApplicationContext());
                }
                Intent intent = new Intent(LoginActivity.this,
                        WebViewActivity.class);
                intent.putExtra("intent_key_url", url);
                startActivity(intent);
            }
        });
        TextView help = (TextView) findViewById(R.id.help_text);
        setUnderlineText(getString(R.string.commons_text_help), help);
    }

    /**
     * Set underline to the specified TextView
     *
     * @param text TextView text
     * @param textView Underlined TextView
     */
    private void setUnderlineText(String text, TextView textView) {
        // The underline spans the whole text. The flags come from getSpanFlags of a span not yet
        // attached, which Spannable returns as 0.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(
                text);
        UnderlineSpan underline = new UnderlineSpan();
        spannable.setSpan(underline, 0, text.length(),
                spannable.getSpanFlags(underline));
        textView.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    /**
     * Whether the auto login function can be used or not.
     */
    private boolean isEnableAutoLogin() {
        // Requires the auto login preference plus a non-empty stored cid and password. The same
        // check gates auto login in onCreate and onServiceConnected.
        return PreferenceManager.isAutoLogin(getApplicationContext())
                && !PreferenceManager.getCid(getApplicationContext()).isEmpty()
                && !PreferenceManager.getPassword(getApplicationContext()).isEmpty();
    }

    /**
     * Prefills the dialog with the proxy username and password the service currently holds.
     */
    private void showProxySettingsDialog() {
        HttpProxySetting proxySetting = ServiceBinder.getService().getProxyConfiguration();
        final ProxySettingDialogFragment proxySettingDialogFragment =
                ProxySettingDialogFragment.newInstance(proxySetting.getUsername(),
                proxySetting.getPassword());
        proxySettingDialogFragment.setDialogListener(new DialogListener() {
            @Override
            public void onPositiveClick() {
                // Combines the system proxy host and port with the credentials typed into the
                // dialog, then logs in again with the CID and password of the login in progress.
                ProxyUtil.ProxySetting systemProxySetting = ProxyUtil.getProxySettings(
                        getApplicationContext());
                // Pairs the system proxy host and port with the typed credentials. Because login
                // keeps the service setting when host and port match the system proxy, these
                // credentials carry into the retry. Without a system proxy, the service setting is
                // left unchanged and the login still retries.
                if (systemProxySetting != null) {
                    ServiceBinder.getService().setProxyConfiguration(new HttpProxySetting(
                            systemProxySetting.getHostName(), systemProxySetting.getPort(), true,
                            proxySettingDialogFragment.getUserName(), proxySettingDialogFragment
                            .getPassword(), true));
                }
                login(loginCid, loginPassword, true);
            }

            @Override
            public void onNegativeClick() { }

            @Override
            public void onCancel() { }
        });
        proxySettingDialogFragment.show(getFragmentManager(), "proxy_setting");
    }

    private void showServiceErrorDialog() {
        String errorMessage;
        // The Japanese message adds an inquiries line and uses the Japanese maintenance URL; other
        // languages get the global maintenance URL only.
        if (LanguageUtil.isJapanese()) {
            String error = getString(R.string.error_common_service_status_error);
            String maintenance = String.format(
                    getString(R.string.error_common_service_status_maintenance),
                    getString(R.string.maintenance_url_ja));
            String inquiries = String.format(
                    getString(R.string.error_common_service_status_inquirie),
                    getString(R.string.inquiries_url));
            errorMessage = MessageUtil.createMessageWithLineSeparator(error, maintenance,
                    inquiries);
        } else {
            String error = getString(R.string.error_common_service_status_error);
            String maintenance = String.format(
                    getString(R.string.error_common_service_status_maintenance),
                    getString(R.string.maintenance_url_global));
            errorMessage = MessageUtil.createMessageWithLineSeparator(error, maintenance);
        }
        AlertDialogFragment dialogFragment = AlertDialogFragment.
                newInstancePositiveAndNegativeButton(getString(
                R.string.error_login_service_status_title), errorMessage,
                getString(R.string.commons_button_ok),
                getString(R.string.commons_text_service_status));
        dialogFragment.show(getFragmentManager());
        dialogFragment.setDialogListener(new AlertDialogListener() {

            @Override
            public void onPositiveClick() {
            }

            @Override
            public void onNegativeClick() {
                // The second button opens ServiceStatusActivity.
                startActivity(new Intent(getApplication(), ServiceStatusActivity.class));
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onDismissExclusiveDialog() {
            }
        });
        // The status error flag is reset once the dialog is up, so the next check starts clean.
        ServiceStatusProvider instance = ServiceStatusProvider.getInstance();
        instance.resetIsServiceStatusError();
    }

    /** Hidden button that marks the latest news as unread */
    private void addControlNewsButtons() {
        Button lastNews = new Button(this);
        lastNews.setBackgroundColor(0x00FFFFFF);
        lastNews.setContentDescription("UnreadNewsButton");
        lastNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOGGER.info("UnreadNewsButton clicked.");
                mMarksLastNewsAsUnread = true;
            }
        });
        addHiddenView(lastNews);
    }

    private boolean mMarksLastNewsAsUnread = false;

    private int testCount = 0;

    /**
     * Adds three buttons onto splash_earth_layout. TEST steps through twelve cases, one per click.
     * Cases 6, 7 and 11 post ERROR to mHandler so the real handler branches run; the rest open
     * dialogs directly.
     */
    private void screenTest() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        final Button button = new Button(this);
        button.setText("TEST");
        button.setContentDescription("ScreenTestButton");
        layout.addView(button);
        Button restartButton = new Button(this);
        restartButton.setText("RESET");
        restartButton.setContentDescription("ScreenTestRestartButton");
        layout.addView(restartButton);
        Button recreateButton = new Button(this);
        recreateButton.setText("RECREATE");
        recreateButton.setContentDescription("ScreenTestRecreateButton");
        layout.addView(recreateButton);
        RelativeLayout relativeBack = (RelativeLayout) findViewById(R.id.splash_earth_layout);
        relativeBack.addView(layout);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (testCount) {
                case 0:
                    button.setText("FATAL");
                    showErrorDialog(SessionErrorUtil.getMessage(LoginActivity.this,
                            SessionError.APPLICATION_NOT_FOUND));
                    break;
                case 1:
                    button.setText("NETWORK");
                    showErrorDialog(SessionErrorUtil.getMessage(LoginActivity.this,
                            SessionError.NETWORK_ERROR));
                    break;
                case 2:
                    button.setText("UNKNOWN");
                    showErrorDialog(SessionErrorUtil.getMessage(LoginActivity.this,
                            SessionError.REQUEST_FAILED));
                    break;
                case 3:
                    button.setText("REQ TIMEOUT");
                    showErrorDialog(SessionErrorUtil.getMessage(LoginActivity.this,
                            SessionError.REQUEST_TIMEOUT));
                    break;
                case 4:
                    button.setText("AUTH");
                    showErrorDialog(SessionErrorUtil.getMessage(LoginActivity.this,
                            SessionError.USER_AUTHENTICATION_FAILED));
                    break;
                case 5:
                    button.setText("LOGIN TIMEOUT");
                    showErrorDialog(SessionErrorUtil.getMessage(LoginActivity.this,
                            SessionError.LOGIN_TIMEOUT));
                    break;
                case 6: {
                    button.setText("NOT AVAILABLE");
                    final SessionException e = new SessionException(SessionError.USER_NOT_AVAILABLE,
                            "message");
                    mHandler.sendMessage(mHandler.obtainMessage(ERROR, e));
                    }
                    break;
                case 7: {
                    button.setText("PROXY");
                    final SessionException e = new SessionException(
                            SessionError.LOGIN_PROXY_AUTHENTICATION_FAILED,
                            "message");
                    mHandler.sendMessage(mHandler.obtainMessage(ERROR, e));
                    }
                    break;
                case 8:
                    button.setText("SERVICE");
                    showServiceErrorDialog();
                    break;
                case 9:
                    button.setText("UPDATE");
                    showNotifyUpdateDialog();
                    break;
                case 10:
                    button.setText("PROGRESS");
                    progressDialog.setCancelable(true);
                    progressDialog.show(getFragmentManager(), "progress");
                    break;
                case 11: {
                    button.setText("CONFLICT");
                    final SessionException e = new SessionException(
                            SessionError.SESSION_DISCONNECTED,
                            SessionDetailError.XMPP_ERROR_DISCONNECTED_CONFLICT,
                            "message");
                    mHandler.sendMessage(mHandler.obtainMessage(ERROR, e));
                    }
                    break;
                }

                // After case 11 the counter returns to 0, so the twelve cases repeat in order.
                testCount++;
                if (testCount == 12) {
                    testCount = 0;
                }


            }
        });

        restartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESET clears the license agreement and the stored account, then restarts from
                // LicenseAgreementActivity.
                PreferenceManager.saveLicenseAgreed(getApplicationContext(), false);
                PreferenceManager.clearAccount(getApplicationContext());
                startActivity(new Intent(getApplicationContext(), LicenseAgreementActivity.class));
                finish();
            }
        });

        recreateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // RECREATE rebuilds the activity, which exercises the saved isShowNextScreen path
                // in onCreate.
                recreate();
            }
        });
    }
}
