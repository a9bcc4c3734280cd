/*
 * Drives an XMPP session through a JavaScript XMPP library running in a hidden WebView. Java calls
 * become JavaScript snippets run in that page, and the page calls back into a bridge object whose
 * JSON payloads are parsed and passed to registered listeners. Construction checks the bundled
 * script assets, initialize builds the WebView and loads the loader page, and setDiscoveryInfo
 * stores the token, JID and endpoints that connect and getJid require. The lock on this guards
 * those authentication fields, while all WebView work is posted to the UI thread.
 */
package com.velralio.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velralio.auth.AuthToken;
import com.velralio.auth.AuthorizationRefresher;
import com.velralio.auth.AuthorizedServiceClient;
import com.velralio.roster.Roster;
import com.velralio.util.AbstractListenerSet;
import com.velralio.util.AndroidUtil;
import com.velralio.util.StringHelper;
import com.velralio.util.Validator;
import com.velralio.vc.HttpProxySetting;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmppClient implements AuthorizedServiceClient {
    private static final Logger logger = LoggerFactory.getLogger(XmppClient.class);
    /**
     * Loaded by initializeWebView and compared in onPageFinished, so both uses must stay the same
     * string.
     */
    private static final String STROPHE_LOADER_PATH = "file:///android_asset/strophe/strophe_loader.html";
    /**
     * Both the scope this client asks for and the key under which setDiscoveryInfo looks up its
     * discovery entry.
     */
    private static final String SCOPE = "https://ucs.velralio.com/scope/api/udc";

    /**
     * The single fan-out point: the bridge callbacks and the page-load hook call it, and it
     * forwards each event to the added listeners.
     */
    private final ListenerSet listenerSet = new ListenerSet();

    private final Context context;
    /**
     * Created only inside initialize on the UI thread; executeJs and setHttpProxySetting
     * dereference it, so initialize must run before them.
     */
    private ProxyWebView webView;

    private final String clientId;
    private final String versionName;
    private final String applicationName;
    private final HttpProxySetting httpProxySetting;
    /**
     * jid, xmppServer and httpEndpoint are filled by setDiscoveryInfo and read by connect and
     * getJid under the same lock.
     */
    private String jid;
    private String xmppServer;
    private String httpEndpoint;

    /**
     * Its access token is sent as the XMPP password in connect.
     */
    private AuthToken authToken;
    private AuthorizationRefresher refresher;
    /**
     * Becomes true only at the end of a successful setDiscoveryInfo; connect and getJid throw
     * IllegalStateException while it is false.
     */
    private boolean isAlreadyAuthenticated;

    /**
     * Only stores its arguments and checks the assets; the WebView is built later by initialize,
     * which reuses the stored proxy, client id, version and application name.
     */
    public XmppClient(final Context context, final HttpProxySetting httpProxySetting, final String clientId, final String versionName, final String applicationName) {
        logger.info(String.format("new XmppClient(context = %s, httpProxySetting = %s clientId=%s versionName=%s applicationName=%s)",
                context, httpProxySetting, clientId, versionName, applicationName));
        this.context = context;
        this.httpProxySetting = httpProxySetting;
        this.clientId = clientId;
        this.versionName = versionName;
        this.applicationName = applicationName;

        // Fails construction with an AssertionError when a required script asset is absent, before
        // any WebView exists.
        assertStropheDoesExist(context);
    }

    /**
     * Builds the WebView and starts loading the loader page; an InterruptedException from the
     * UI-thread hand-off is logged and not rethrown, so completion is signalled to listeners
     * through onStropheLoad rather than by this call.
     */
    public void initialize()
    {
        try {
            initializeWebView(httpProxySetting, clientId, versionName, applicationName);
        } catch (InterruptedException e) {
            logger.error("Failed to initialize XmppClient", e);
        }
        logger.info("XmppClient#initialize() finished");
    }

    /**
     * Needs a prior successful setDiscoveryInfo. The JSON is built under the lock so the JID,
     * token and endpoints come from one discovery result, and the script is queued only after the
     * lock is released.
     */
    public void connect(String resource) {
        Validator.validateNullArgument("resource", resource);
        final JSONObject jsonObject = new JSONObject();
        synchronized (this)
        {
            logger.debug(String.format("XmppClient#connect(jid = %s, resource = %s, password = ***, xmppServer = %s, boshServerUrl = %s)",
                    jid, resource, xmppServer, httpEndpoint));
            if(!isAlreadyAuthenticated){
                throw new IllegalStateException("You must authenticate before request.");
            }

            try {
                jsonObject.put("id", jid);
                jsonObject.put("resource", resource);
                jsonObject.put("password", authToken.getAccessToken());
                jsonObject.put("xmppServer", xmppServer);
                jsonObject.put("boshServerUrl", httpEndpoint);
            } catch (JSONException e) {
                final String errorMessage = String.format("Failed to construct JSON object: %s", jsonObject);
                logger.error(errorMessage, e);
                throw new RuntimeException(errorMessage, e);
            }
        }

        // JSONObject.toString yields an object literal that is also valid JavaScript, so it is
        // inlined as the argument, giving xmpp.connect({"id":...,"resource":...,...});.
        executeJs(String.format(Locale.US, "xmpp.connect(%s);", jsonObject.toString()));
    }

    public void disconnect() {
        logger.debug("XmppClient#disconnect()");
        executeJs(String.format(Locale.US, "xmpp.disconnect();"));
    }

    public void requestRegister() {
        logger.debug("XmppClient#requestRegister()");
        executeJs("xmpp.requestRegister();");
    }

    /**
     * JSONObject.quote turns the JID into a quoted, escaped JavaScript string literal, so a value
     * containing a double quote still arrives as one string argument.
     */
    public void acceptSubscription(String jid) {
        logger.debug(String.format("XmppClient#acceptSubscription(jid = %s)", jid));
        Validator.validateNullArgument("jid", jid);
        executeJs(String.format(Locale.US, "xmpp.acceptSubscription(%s);", JSONObject.quote(jid)));
    }

    public void rejectSubscription(String jid) {
        logger.debug(String.format("XmppClient#rejectSubscription(jid = %s)", jid));
        Validator.validateNullArgument("jid", jid);
        executeJs(String.format(Locale.US, "xmpp.rejectSubscription(%s);", JSONObject.quote(jid)));
    }

    /**
     * Both arguments must be non-empty and sortOrder must be exactly name_kana or name; any other
     * value throws before anything reaches the page.
     */
    public void requestRoster(String server, String sortOrder) {
        logger.debug(String.format("XmppClient#requestRoster(server = %s, sortOrder = %s)", server, sortOrder));
        Validator.validateEmptyArgument("server", server);
        Validator.validateEmptyArgument("sortOrder", sortOrder);
        if (!sortOrder.equals("name_kana") && !sortOrder.equals("name")) {
            throw new IllegalArgumentException("sortOrder must be \"name_kana\" or \"name\".");
        }

        executeJs(String.format(Locale.US, "xmpp.requestRoster(%s, %s);", JSONObject.quote(server), JSONObject.quote(sortOrder)));
    }

    /**
     * Calls the script function with the server as its only argument.
     */
    public void requestRoster(String server) {
        logger.debug(String.format("XmppClient#requestRoster(server = %s)", server));
        Validator.validateEmptyArgument("server", server);

        executeJs(String.format(Locale.US, "xmpp.requestRoster(%s);", JSONObject.quote(server)));
    }

    /**
     * status may be null; priority must lie in -128 to 127, so 200 throws IllegalArgumentException
     * before any script is queued.
     */
    public void changePresence(Presence.Type type, Map<String, String> status, int priority) {
        logger.debug(String.format("XmppClient#changePresence(type = %s, status = %s, priority = %d)", type, status, priority));
        Validator.validateNullArgument("type", type);

        if (priority < -128 || 127 < priority) {
            throw new IllegalArgumentException("priority must be in -128 <= priority <= 127.");
        }

        // The status map is serialized to JSON and then quoted again, so the script receives it as
        // a string: {en=Away} becomes the literal "{\"en\":\"Away\"}", while a null map becomes
        // the bare JavaScript null.
        final String statusString = (status != null ? JSONObject.quote(new JSONObject(status).toString()) : "null");
        executeJs(String.format(Locale.US, "xmpp.changePresence('%s', %s, %d);", type, statusString, priority));
    }

    /**
     * Plain message: to and body must be non-empty, and id is always sent as an empty string.
     */
    public void sendMessage(String to, String body) {
        logger.debug(String.format("XmppClient#sendMessage(to = %s, body = %s)", to, body));
        Validator.validateEmptyArgument("to", to);
        Validator.validateEmptyArgument("body", body);

        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("to", to);
            jsonObject.put("body", body);
            jsonObject.put("id", "");
        } catch (JSONException e) {
            final String errorMessage = String.format("Failed to construct JSON object: %s", jsonObject);
            logger.error(errorMessage, e);
            throw new RuntimeException(errorMessage, e);
        }

        executeJs(String.format(Locale.US, "xmpp.sendMessage(%s);", jsonObject.toString()));
    }

    /**
     * Protocol message: the payload is wrapped as {"protocol":p,"body":body}, and that wrapper is
     * serialized and stored as the outer body, which is the shape stropheCallback.onMessage
     * unwraps on receipt.
     */
    public void sendMessage(String to, String protocol, JSONObject body) {
        logger.info(String.format("XmppClient#sendMessage(to = %s, protocol = %s, body = %s)", to, protocol, body));
        Validator.validateEmptyArgument("to", to);
        Validator.validateEmptyArgument("protocol", protocol);
        Validator.validateNullArgument("body", body);

        final JSONObject fullJsonObject = new JSONObject();
        final JSONObject bodyJsonObject = new JSONObject();

        try {
            fullJsonObject.put("to", to);
            bodyJsonObject.put("protocol", protocol);
            bodyJsonObject.put("body", body);
            // Storing the wrapper as a string keeps the outer body a text field, the same shape
            // the plain sendMessage overload produces.
            fullJsonObject.put("body", bodyJsonObject.toString());
        } catch (JSONException e) {
            final String errorMessage = String.format("Failed to construct JSON object: %s", fullJsonObject);
            logger.error(errorMessage, e);
            throw new RuntimeException(errorMessage, e);
        }

        executeJs(String.format(Locale.US, "xmpp.sendMessage(%s);", fullJsonObject.toString()));
    }

    /**
     * Get user's JID.
     * @return user's JID
     * @throws IllegalStateException if not authenticated yet.
     */
    public synchronized String getJid() {
        if(!isAlreadyAuthenticated){
            throw new IllegalStateException("You must authenticate before request.");
        }
        return jid;
    }

    /**
     * Set HttpProxySetting.
     * @param httpProxySetting HTTP proxy setting to be used.
     */
    public void setHttpProxySetting(HttpProxySetting httpProxySetting) {
        // Applies at once to the existing WebView; called before initialize has created one, it
        // throws NullPointerException.
        webView.setHttpProxySetting(httpProxySetting);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void setAuthorizationRefresher(AuthorizationRefresher refresher) {
        this.refresher = refresher;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getScope() {
        return Collections.singletonList(SCOPE);
    }

    /** {@inheritDoc} */
    @Override
    public boolean containsScope(final List<String> receivedScope) {
        // True when the granted scopes include this client's single scope; any other scopes in the
        // list make no difference.
        return receivedScope.contains(SCOPE);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void setDiscoveryInfo(String clientId,
                                 Map<String, JSONObject> discoveryInfos) throws JSONException {
        // Reads this client's discovery entry: the token, the JID and an endpoints array that
        // needs at least one HTTP(S) and one XMPP(S) URL. A missing key throws JSONException from
        // the getters and leaves isAlreadyAuthenticated unchanged, though authToken and jid may
        // already have been replaced.
        JSONObject operationDiscoveryInfo = discoveryInfos.get(SCOPE);
        if (operationDiscoveryInfo == null) {
            throw new JSONException("UDC_SERVICE_API is not found.");
        }

        this.authToken = AuthToken.parse(operationDiscoveryInfo);
        this.jid = operationDiscoveryInfo.getString("jid");

        String boshServerUrl = null;
        String xmppServerUrl = null;
        JSONArray endpoints = operationDiscoveryInfo.getJSONArray("endpoints");
        // Later entries win: with two HTTP entries the second is kept as the BOSH URL. Entries
        // with any other prefix are ignored.
        for (int i = 0; i < endpoints.length(); i++) {
            String endPoint = endpoints.getString(i);
            if (endPoint.startsWith("http://") || endPoint.startsWith("https://")) {
                boshServerUrl = endPoint;
            }
            else if (endPoint.startsWith("xmpp://") || endPoint.startsWith("xmpps://")) {
                xmppServerUrl = endPoint;
            }
        }
        // Both kinds are required; one without the other fails the whole discovery.
        if ((boshServerUrl == null) || (xmppServerUrl == null)) {
            throw new JSONException("Invalid JSON: missing endpoints");
        }

        this.httpEndpoint = boshServerUrl;
        // 'xxxx@xxxx.xxx.xxx/resourcename' -> 'xxxx.xxx.xxx'
        this.xmppServer = xmppServerUrl.split("@")[1].split("/")[0];
        // Set last, so the flag turns true only after every field above has been parsed.
        this.isAlreadyAuthenticated = true;
    }

    /**
     * Add listener for XmppClient
     * @param listener the listener for XmppClient events
     */
    public synchronized void addListener(Listener listener) {
        logger.info(String.format("XmppClient#addListener(listener = %s)", listener));
        listenerSet.add(listener);
    }

    /**
     * Remove listener for XmppClient
     * @param listener the listener for XmppClient events
     */
    public synchronized void removeListener(Listener listener) {
        logger.info(String.format("XmppClient#removeListener(listener = %s)", listener));
        listenerSet.remove(listener);
    }

    /**
     * Initialize (Create new) and configure WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initializeWebView (final HttpProxySetting httpProxySetting, final String clientId, final String versionName, final String applicationName) throws InterruptedException {
        logger.debug(String.format("XmppClient#initializeWebView(httpProxySetting = %s)", httpProxySetting));

        // Everything in the Runnable touches the WebView and so runs on the UI thread;
        // AndroidUtil.runOnUiThread is declared to throw InterruptedException, which initialize
        // handles.
        AndroidUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView = new ProxyWebView(context);

                // Enable JS
                webView.getSettings().setJavaScriptEnabled(true);

                // Extends the WebView's default user agent with the client id, OS release, app
                // version, device model and application name.
                String userAgent = StringHelper.getUserAgent(webView.getSettings().getUserAgentString(), clientId, Build.VERSION.RELEASE, versionName, Build.MODEL, applicationName);
                webView.getSettings().setUserAgentString(userAgent);
                logger.info(String.format("userAgent=%s", webView.getSettings().getUserAgentString()));

                // Let scripts loaded from file URLs access any origin
                if (Build.VERSION.SDK_INT >= 16) {
                    // setAllowUniversalAccessFromFileURLs exists only from API 16, hence the
                    // version check.
                    webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
                }
                // A null setting leaves the WebView's proxy configuration untouched; it can still
                // be applied later through setHttpProxySetting.
                if (httpProxySetting != null) {
                    webView.setHttpProxySetting(httpProxySetting);
                }

                // Registered before loadUrl below, because a JavaScript interface becomes visible
                // only to pages loaded after it is added; the page calls back through the name
                // jsXMPPCallback.
                webView.addJavascriptInterface(stropheCallback, "jsXMPPCallback");
                logger.debug("addJavascriptInterface finished");

                webView.setWebChromeClient(new WebChromeClient() {
                    // Logs progress only; it has no bearing on when onStropheLoad fires.
                    public void onProgressChanged(WebView view, int progress) {
                        logger.info("loading...");
                        logger.info(String.format("WebView thread Id = %d", Thread.currentThread().getId()));
                    }

                    @Override
                    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                        // Console output from the page goes to the strophe log; an
                        // IllegalArgumentException from writeLog is dropped, and returning true
                        // marks the message as handled.
                        try {
                            XmppStropheLogger.writeLog(consoleMessage.message());
                        } catch (IllegalArgumentException e) {
                        }
                        return true;
                    }
                });
                logger.debug("setWebChromeClient finished");

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm) {
                        logger.debug(String.format("onReceivedHttpAuthRequest host:%s realm:%s", host, realm));
                        // Answer only with the configured proxy credentials.
                        if (webView.isProxyAuthenticationEnabled()) {
                            handler.proceed(webView.getAuthUserName(), webView.getAuthPassword());
                        } else {
                            handler.cancel();
                        }
                    }

                    public void onPageFinished(WebView view, String url) {
                        logger.debug(String.format("onPageFinished url:%s", url));
                        // Only the loader page finishing triggers onStropheLoad; other URLs
                        // finishing are just logged.
                        if (STROPHE_LOADER_PATH.equals(url))  {
                            listenerSet.onStropheLoad();
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning false lets this WebView load the URL itself instead of handing
                        // it to another app.
                        return false;
                    }
                });
                logger.debug("setWebViewClient finished");

                try {
                    // Exceptions from loading are logged only and are not reported to listeners.
                    webView.loadUrl(STROPHE_LOADER_PATH);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        });

        logger.debug("XmppClient#initializeWebView(...) finished");
    }

    /**
     * Queues the script on the UI thread without waiting, so every request method returns before
     * its script runs.
     */
    protected void executeJs(String js) {
        AndroidUtil.runOnUiThreadAsync(new Runnable() {
            @Override
            public void run() {
                // The statement is wrapped in try/catch so a JavaScript exception passes its plain
                // message to the bridge's onError, which expects JSON and otherwise reports
                // UNKNOWN_ERROR with a parse-failure text; xmpp.flush() runs after the try/catch
                // whether or not it threw.
                String jscode = String.format(Locale.US, "javascript: try { %s }" +
                        " catch (e) { var errorStr = e.message; jsXMPPCallback.onError(errorStr); } xmpp.flush(); ", js);
                // Loading a javascript: URL runs the code in the current page, so the loader page
                // must already be in place.
                webView.loadUrl(jscode);
            }
        });
    }

    /**
     * Lists assets/strophe and requires the library, wrapper and loader files. AssertionError is
     * an Error, so it escapes catch (Exception) blocks in callers; an unreadable directory is
     * logged and raised the same way.
     */
    private void assertStropheDoesExist(Context context) {
        try {
            final AssetManager assetManager = context.getAssets();
            final List<String> list = Arrays.asList(assetManager.list("strophe"));

            final String[] reqFiles = {
                    "strophe.js",
                    "strophe_wrapper.js",
                    "strophe_loader.html"
            };
            for (String file : reqFiles) {
                if (!list.contains(file)) {
                    final String errorMessage = String.format("Missing 'assets/strophe/%s'", file);
                    throw new AssertionError(errorMessage);
                }
            }
        } catch (IOException e) {
            final String errorMessage = "Can't read 'assets/strophe'";
            logger.error(errorMessage, e);
            throw new AssertionError(String.format("%s: %s", errorMessage, e));
        }
    }

    private final Object stropheCallback = new Object() {
        @JavascriptInterface
        public void onLoad() {
        }

        @JavascriptInterface
        public void onConnect() {
            logger.debug("XmppClient#onConnect()");
            listenerSet.onConnect();
        }

        @JavascriptInterface
        public void onDisconnect() {
            logger.debug("XmppClient#onDisconnect()");
            listenerSet.onDisconnect();
        }

        @JavascriptInterface
        public void onRegister(final String json) {
            // The JSON carries a password, so it is not logged here.
            logger.debug("XmppClient#onRegister(json = ***)");
            // All sixteen fields are required strings; a single missing key throws JSONException,
            // and the whole registration is reported as UNKNOWN_ERROR with a masked message.
            try {
                final JSONObject jsonObject = new JSONObject(json);
                final String name = jsonObject.getString("name");
                final String username = jsonObject.getString("username");
                final String nick = jsonObject.getString("nick");
                final String password = jsonObject.getString("password");
                final String first = jsonObject.getString("first");
                final String last = jsonObject.getString("last");
                final String email = jsonObject.getString("email");
                final String address = jsonObject.getString("address");
                final String city = jsonObject.getString("city");
                final String state = jsonObject.getString("state");
                final String zip = jsonObject.getString("zip");
                final String phone = jsonObject.getString("phone");
                final String url = jsonObject.getString("url");
                final String date = jsonObject.getString("date");
                final String misc = jsonObject.getString("misc");
                final String text = jsonObject.getString("text");
                listenerSet.onRegister(name, username, nick, password, first, last, email, address, city, state, zip, phone, url, date, misc, text);

            } catch (JSONException e) {
                final String errorMessage = "Failed to parse JSON: ***";
                logger.error(errorMessage, e);
                listenerSet.onError(XmppError.UNKNOWN_ERROR, errorMessage);
            }
        }

        @JavascriptInterface
        public void onPresence(final String json) {
            logger.debug(String.format("XmppClient#onPresence(json = %s)", json));
            try {
                // from, type, show, priority and status are all required, and priority must be
                // numeric for getInt.
                final JSONObject jsonObject = new JSONObject(json);

                final String from = jsonObject.getString("from");
                final String type = jsonObject.getString("type");
                final String show = jsonObject.getString("show");
                final Map<String, String> status = new HashMap<String, String>();
                final int priority = jsonObject.getInt("priority");

                // status arrives as JSON text inside the JSON, such as "{\"en\":\"Away\"}", which
                // is parsed into the map {en=Away}; an empty string leaves the map empty.
                final String statusJsonString = jsonObject.getString("status");
                if (statusJsonString != null && !statusJsonString.equals("")) {
                    final JSONObject statusJsonObject = new JSONObject(statusJsonString);
                    Iterator<String> iter = statusJsonObject.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        if (statusJsonObject.has(key)) {
                            status.put(key, statusJsonObject.getString(key));
                        }
                    }
                }
                final Presence presence = new Presence(from, type, show, status, priority);
                listenerSet.onPresence(presence);

            } catch (JSONException e) {
                final String errorMessage = String.format("Failed to parse JSON: %s", json);
                logger.error(errorMessage, e);
                listenerSet.onError(XmppError.UNKNOWN_ERROR, errorMessage);
            }
        }

        @JavascriptInterface
        public void onMessage(final String json) {
            logger.debug(String.format("XmppClient#onMessage(json = %s)", json));
            try {
                final JSONObject jsonObject = new JSONObject(json);
                final String from = jsonObject.getString("from");
                final String body = jsonObject.getString("body");
                // The body must itself be JSON object text; a plain-text body fails here.
                final JSONObject bodyJsonObject = new JSONObject(body);

                // Mirrors the two sendMessage overloads: a body with a protocol key is unwrapped
                // into the protocol name and inner object, and any other body goes whole to the
                // two-argument onMessage.
                if (! bodyJsonObject.has("protocol")) {
                    listenerSet.onMessage(from, bodyJsonObject);
                } else {
                    final String protocol = bodyJsonObject.getString("protocol");
                    final JSONObject protocolJsonObject = bodyJsonObject.getJSONObject("body");
                    listenerSet.onMessage(from, protocol, protocolJsonObject);
                }
            } catch (JSONException e) {
                // Unlike the other callbacks, a parse failure here is only logged as a warning,
                // and listeners get no onError.
                final String errorMessage = String.format("Failed to parse JSON: %s", json);
                logger.warn(errorMessage, e);
            }
        }

        @JavascriptInterface
        public void onRoster(final String json, final String type) {
            logger.debug(String.format("XmppClient#onRoster(json = %s, type = %s)", json, type));
            try {
                final JSONArray jsonArray = new JSONArray(json);
                final Roster[] roster = new Roster[jsonArray.length()];

                // jid and name are required in each entry; a missing subscription or ask defaults
                // to NONE and a missing group to null. Any bad entry throws, so no partial roster
                // is delivered.
                for (int i = 0; i < jsonArray.length(); i++) {
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);

                    final String jid = jsonObject.getString("jid");
                    final String name = jsonObject.getString("name");
                    final Roster.Subscription subscription =
                            (jsonObject.has("subscription") ? Roster.Subscription.getEnum(jsonObject.getString("subscription")) : Roster.Subscription.NONE);
                    final Roster.Ask ask =
                            (jsonObject.has("ask") ? Roster.Ask.getEnum(jsonObject.getString("ask")) : Roster.Ask.NONE);
                    final String group = (jsonObject.has("group") ? jsonObject.getString("group") : null);

                    roster[i] = new Roster(jid, name, subscription, ask, group);
                }
                // reset is true only for type "set"; any other type, null included, gives false.
                listenerSet.onRoster(roster, "set".equals(type));

            } catch (JSONException e) {
                final String errorMessage = String.format("Failed to parse JSON: %s", json);
                logger.error(errorMessage, e);
                listenerSet.onError(XmppError.UNKNOWN_ERROR, errorMessage);
            }
        }

        @JavascriptInterface
        public void onSubscription(final String json) {
            logger.debug(String.format("XmppClient#onSubscription(json = %s)", json));
            try {
                final JSONObject jsonObject = new JSONObject(json);
                final String jid = jsonObject.getString("jid");
                final Roster.Type type = Roster.Type.getEnum(jsonObject.getString("type"));
                listenerSet.onSubscription(jid, type);

            } catch (JSONException e) {
                final String errorMessage = String.format("Failed to parse JSON: %s", json);
                logger.error(errorMessage, e);
                listenerSet.onError(XmppError.UNKNOWN_ERROR, errorMessage);
            }
        }

        @JavascriptInterface
        public void onError(final String json) {
            logger.debug(String.format("XmppClient#onError(json = %s)", json));
            try {
                final JSONObject jsonObject = new JSONObject(json);
                // errorCode goes through XmppError.decode, so an unrecognised code still reaches
                // listeners as UNKNOWN_ERROR, with the page's description kept.
                final String errorCode = jsonObject.getString("errorCode");
                final String description = jsonObject.getString("description");
                listenerSet.onError(XmppError.decode(errorCode), description);

            } catch (JSONException e) {
                final String errorMessage = String.format("Failed to parse JSON: %s", json);
                logger.error(errorMessage, e);
                listenerSet.onError(XmppError.UNKNOWN_ERROR, errorMessage);
            }
        }
    };

    /**
     * Implements Listener itself so it can be called as a single listener; each method forwards
     * the event to each listener from getListenerSet in turn, on whichever thread raised it.
     */
    private static class ListenerSet extends AbstractListenerSet<Listener> implements Listener {

        @Override
        public void onStropheLoad() {
            for (Listener listener : getListenerSet()) {
                listener.onStropheLoad();
            }
        }

        @Override
        public void onConnect() {
            for (Listener listener : getListenerSet()) {
                listener.onConnect();
            }
        }

        @Override
        public void onDisconnect() {
            for (Listener listener : getListenerSet()) {
                listener.onDisconnect();
            }
        }

        @Override
        public void onRegister(final String name, final String username, final String nick, final String password,
                final String first, final String last, final String email,
                final String address, final String city, final String state, final String zip, final String phone,
                final String url, final String date, final String misc, final String text) {
            for (Listener listener : getListenerSet()) {
                listener.onRegister(name, username, nick, password, first, last, email, address, city, state, zip, phone, url, date, misc, text);
            }
        }

        @Override
        public void onPresence(final Presence presence) {
            for (Listener listener : getListenerSet()) {
                listener.onPresence(presence);
            }
        }

        @Override
        public void onMessage(final String from, final JSONObject jsonObject) {
            for (Listener listener : getListenerSet()) {
                listener.onMessage(from, jsonObject);
            }
        }

        @Override
        public void onMessage(final String from, final String protocol, final JSONObject jsonObject) {
            for (Listener listener : getListenerSet()) {
                listener.onMessage(from, protocol, jsonObject);
            }
        }

        @Override
        public void onRoster(final Roster[] roster, final boolean reset) {
            for (Listener listener : getListenerSet()) {
                listener.onRoster(roster, reset);
            }
        }

        @Override
        public void onSubscription(final String jid, final Roster.Type type) {
            for (Listener listener : getListenerSet()) {
                listener.onSubscription(jid, type);
            }
        }

        @Override
        public void onError(final XmppError errorCode, final String message) {
            for (Listener listener : getListenerSet()) {
                listener.onError(errorCode, message);
            }
        }
    }

    /**
     * Events arrive on the thread that raised them: onStropheLoad from the WebView client's
     * page-finished callback, the others from the JavaScript bridge callbacks.
     */
    public interface Listener {
        public void onStropheLoad();

        public void onConnect();

        public void onDisconnect();

        public void onRegister(final String name, final String username, final String nick, final String password,
                final String first, final String last, final String email,
                final String address, final String city, final String state, final String zip, final String phone,
                final String url, final String date, final String misc, final String text);

        public void onPresence(final Presence presence);

        /**
         * Receives messages whose body JSON has no protocol key, passed whole.
         */
        public void onMessage(final String from, final JSONObject jsonObject);

        /**
         * Receives messages sent with a protocol wrapper, already split into the protocol name and
         * the inner body.
         */
        public void onMessage(final String from, final String protocol, final JSONObject jsonObject);

        /**
         * Callback when receive roster.
         * @param roster received Roster array.
         * @param reset If true, reset roster before add it.
         */
        public void onRoster(final Roster[] roster, final boolean reset);

        /**
         * Callback when receive subscription request.
         * @param jid jid of sender of subscription request.
         * @param type Type of subscription request.
         */
        public void onSubscription(final String jid, final Roster.Type type);

        /**
         * Callback when error is detected.
         * @param errorCode Error code
         * @param message Error detail information
         */
        public void onError(final XmppError errorCode, final String message);
    }
}
