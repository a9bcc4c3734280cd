package com.velralio.session;

import static org.robolectric.shadow.api.Shadow.extract;

import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays strophe_wrapper.js (and the XMPP server behind it) for XmppClient's WebView, which runs
 * no JavaScript under Robolectric: it reads the {@code javascript:} calls XmppClient loads and
 * calls the jsXMPPCallback methods with the JSON the wrapper would produce. Tests that use it
 * register {@link RecordingWebView} with {@code @Config(shadows = ...)}.
 */
public class XmppDriver {

    public static final String LOADER = "file:///android_asset/strophe/strophe_loader.html";

    private static final Pattern CALL = Pattern.compile("try \\{ xmpp\\.(\\w+)\\((.*)\\); \\} catch",
            Pattern.DOTALL);

    /** WebView's shadow that keeps every URL loaded and the WebView given jsXMPPCallback. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        private static WebView xmppView;
        private final List<String> loaded = new ArrayList<>();
        @RealObject
        private WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
            loaded.add(url);
            super.loadUrl(url, additionalHttpHeaders);
        }

        @Implementation
        @Override
        protected void addJavascriptInterface(Object object, String name) {
            super.addJavascriptInterface(object, name);
            if ("jsXMPPCallback".equals(name)) {
                xmppView = real;
            }
        }

        @Resetter
        public static void reset() {
            ShadowWebView.reset();
            xmppView = null;
        }
    }

    private final WebView webView;
    private final RecordingWebView shadow;

    private XmppDriver(WebView webView) {
        this.webView = webView;
        this.shadow = extract(webView);
    }

    private static XmppDriver last;

    /** The driver of the XmppClient WebView made last (the same object while it is the last), or null. */
    public static XmppDriver find() {
        if (RecordingWebView.xmppView == null) {
            return null;
        }
        if (last == null || last.webView != RecordingWebView.xmppView) {
            last = new XmppDriver(RecordingWebView.xmppView);
        }
        return last;
    }

    /** Runs the main looper until the condition holds (the app's own threads keep running). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether the loader page was asked for; the page is then "loaded" by {@link #loadPage()}. */
    public boolean pageRequested() {
        return shadow.loaded.contains(LOADER);
    }

    /** strophe_loader.html has loaded strophe.js and strophe_wrapper.js. */
    public void loadPage() {
        shadow.getWebViewClient().onPageFinished(webView, LOADER);
    }

    /** The arguments (JavaScript text) of each xmpp.function(...) the app called, in order. */
    public List<String> sent(String function) {
        List<String> arguments = new ArrayList<>();
        for (String url : shadow.loaded) {
            Matcher call = CALL.matcher(url);
            if (call.find() && call.group(1).equals(function)) {
                arguments.add(call.group(2));
            }
        }
        return arguments;
    }

    /** Answers the app's xmpp.connect as a server accepting the login does. */
    public void connect() {
        callback("onConnect");
    }

    public void disconnect() {
        callback("onDisconnect");
    }

    /** type "Available", "Unavailable", "Error"; show "", "Chat", "Away", "DND", "XA"; status JSON text or "". */
    public void presence(String from, String type, String show, String status) {
        callback("onPresence", json("from", from, "type", type, "show", show, "priority", 0, "status", status));
    }

    public void message(String from, String body) {
        callback("onMessage", json("from", from, "body", body));
    }

    /** items: JSON array text of {jid, name, subscription?, ask?, group?}; type "set" (push) or "result". */
    public void roster(String items, String type) {
        callback("onRoster", items, type);
    }

    /** type "subscribe", "subscribed", "unsubscribe" or "unsubscribed". */
    public void subscription(String jid, String type) {
        callback("onSubscription", json("jid", jid, "type", type));
    }

    /** errorCode as the wrapper names it, e.g. "ERROR_XMPP_DISCONNECTED_CONFLICT". */
    public void error(String errorCode, String description) {
        callback("onError", json("errorCode", errorCode, "description", description));
    }

    private void callback(String name, String... arguments) {
        Object callback = shadow.getJavascriptInterface("jsXMPPCallback");
        for (Method method : callback.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                try {
                    method.setAccessible(true);
                    method.invoke(callback, (Object[]) arguments);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no jsXMPPCallback." + name);
    }

    private static String json(Object... namesAndValues) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < namesAndValues.length; i += 2) {
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
