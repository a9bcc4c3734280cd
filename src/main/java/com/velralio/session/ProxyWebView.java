/*
 * A WebView that stores an HttpProxySetting and pushes it into the platform's networking each time
 * it is set. On API levels up to JELLY_BEAN_MR2 it calls the WebView's internal bridge through
 * reflection. On later levels it sets the JVM proxy system properties and then calls onReceive on
 * the ProxyChangeListener receivers registered in the application's LoadedApk. The synchronized
 * accessors for the setting and its credentials share the instance lock. Reflection failures are
 * logged and turned into a false result, which updateProxy ignores.
 */
package com.velralio.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.os.Build;
import android.util.ArrayMap;
import android.webkit.WebView;

import com.velralio.vc.HttpProxySetting;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProxyWebView extends WebView {

    private static final Logger logger = LoggerFactory.getLogger(ProxyWebView.class);

    public ProxyWebView(Context context) {
        super(context);
        logger.info("");
    }

    /**
     * Guarded by this; null means no proxy.
     */
    private HttpProxySetting proxySetting;

    /**
     * Stores the setting and applies it under the same lock, so a concurrent reader never sees a
     * new setting before it is applied.
     */
    public synchronized void setHttpProxySetting(HttpProxySetting proxySetting) {

        this.proxySetting = proxySetting;
        updateProxy();
    }

    private synchronized boolean isProxyEnabled() {
        return this.proxySetting != null && this.proxySetting.isEnabled();
    }

    /**
     * Reports authentication only when the proxy itself is enabled.
     */
    synchronized boolean isProxyAuthenticationEnabled() {
        return this.proxySetting != null && this.proxySetting.isEnabled() && this.proxySetting.isAuthenticationEnabled();
    }

    /**
     * Returns "" only when there is no setting; a disabled setting still yields its stored
     * username.
     */
    synchronized String getAuthUserName() {
        if (this.proxySetting == null) return "";
        return this.proxySetting.getUsername();

    }

    synchronized String getAuthPassword() {
        if (this.proxySetting == null) return "";
        return this.proxySetting.getPassword();
    }

    /**
     * Restores the previous accessible flag after the read, but if field.get throws, the flag is
     * left as true.
     */
    private Object getFieldValueSafely(final Field field, final Object obj)
            throws IllegalArgumentException, IllegalAccessException {
        final boolean oldAccessibleValue = field.isAccessible();
        field.setAccessible(true);
        final Object result = field.get(obj);
        field.setAccessible(oldAccessibleValue);
        return result;
    }

    /**
     * Walks WebView to WebViewClassic, then mWebViewCore, then mBrowserFrame, then the static
     * sJavaBridge. When clearing, it receives host "" and port 0, because it has no clear flag.
     */
    private boolean setProxyJB(final WebView webview, final String host, final int port) {
        logger.debug(String.format("Setting proxy JB API."));
        try {
            // Android 4.1 - 4.3: hand the proxy to the WebView's internal
            // JWebCoreJavaBridge through reflection.
            Object mWebViewClassic = null;
            Class<?> webViewClassicClass = Class.forName("android.webkit.WebViewClassic");

            Method fromWebViewMethod = webViewClassicClass.getDeclaredMethod("fromWebView",
                    new Class[] { Class.forName("android.webkit.WebView") });
            // fromWebView is static, so it is invoked with a null receiver.
            mWebViewClassic = fromWebViewMethod.invoke(null, new Object[] { webview });

            Field mWebViewCoreField = webViewClassicClass.getDeclaredField("mWebViewCore");
            Object mWebViewCoreValue = getFieldValueSafely(mWebViewCoreField, mWebViewClassic);
            Class<?> mWebViewCoreClass = Class.forName("android.webkit.WebViewCore");

            Field mBrowserFrameField = mWebViewCoreClass.getDeclaredField("mBrowserFrame");
            Object mBrowserFrameValue = getFieldValueSafely(mBrowserFrameField, mWebViewCoreValue);
            Class<?> mBrowserFrameClass = Class.forName("android.webkit.BrowserFrame");

            Field sJavaBridgeField = mBrowserFrameClass.getDeclaredField("sJavaBridge");
            Object sJavaBridgeValue = getFieldValueSafely(sJavaBridgeField, mBrowserFrameValue);

            Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
            Constructor<?> proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(
                    new Class[] { String.class, Integer.TYPE, String.class });

            Class<?> sJavaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");
            Method updateProxyMethod = sJavaBridgeClass.getDeclaredMethod("updateProxy",
                    new Class[] { proxyPropertiesClass });
            // The third ProxyProperties argument, the exclusion list, is passed as null.
            updateProxyMethod.invoke(sJavaBridgeValue, new Object[] {
                    proxyPropertiesConstructor.newInstance(host, new Integer(port), null)});

            return true;
        }
        catch (Exception ex) {
            logger.error("Setting proxy JB API failed with error.", ex);
        }
        return false;
    }

    @SuppressLint("NewApi")
    private boolean setProxyKK(final WebView webview, final boolean clear, final String host, final int port, final String className) {
        logger.debug(String.format("Setting proxy Kitkat API."));
        // The application context is used because the receivers are looked up in the Application's
        // LoadedApk.
        Context appContext = webview.getContext().getApplicationContext();

        // Clearing removes all four properties; otherwise http and https both point at the same
        // host, with the port written as a decimal string (8080 becomes "8080").
        if (clear) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        else {
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", "" + port);
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", "" + port);
        }

        try {
            // Notify every registered ProxyChangeListener receiver so the WebView picks up the new properties.
            Class<?> applicationClass = Class.forName(className);
            // getField finds only public fields, inherited ones included, on the class named by
            // className.
            Field mLoadedApkField = applicationClass.getField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mloadedApk = mLoadedApkField.get(appContext);
            Class<?> loadedApkClass = Class.forName("android.app.LoadedApk");
            Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);
            // mReceivers maps each context to a map whose keys are the registered receiver
            // objects, so the inner loop visits receivers.
            ArrayMap<?, ?> receivers = (ArrayMap<?, ?>) mReceiversField.get(mloadedApk);
            for (Object receiverMap : receivers.values()) {
                for (Object key : ((ArrayMap<?, ?>) receiverMap).keySet()) {
                    Class<?> clazz = key.getClass();
                    // Receivers are matched by a substring of their class name, and each match is
                    // given its own PROXY_CHANGE_ACTION intent.
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
                        onReceiveMethod.invoke(key, appContext, intent);
                    }
                }
            }
            return true;
        }
        catch (Exception ex) {
            logger.error("Setting proxy Kitkat API failed with error.", ex);
        }
        return false;
    }

    /**
     * The defaults mean "clear": with no setting or a disabled one, the proxy is cleared with host
     * "" and port 0.
     */
    private void updateProxy() {
        boolean clearProxy = true;
        String proxyHost = "";
        int proxyPort = 0;

        if (isProxyEnabled()) {
            clearProxy = false;
            // Reads proxySetting directly; this is safe only because the sole caller,
            // setHttpProxySetting, already holds the lock.
            proxyHost = proxySetting.getHost();
            proxyPort = proxySetting.getPort();
        }

        // SDK_INT 18 or lower takes the reflection path; later versions use system properties and
        // receivers. The boolean results of both paths are discarded.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            logger.info(String.format("updateProxy android os version 4.1-4.3 [clearProxy=%s]", clearProxy));
            setProxyJB(this, proxyHost, proxyPort);
        } else {
            logger.info(String.format("updateProxy android os version 4.4 [clearProxy=%s]", clearProxy));
            setProxyKK(this, clearProxy, proxyHost, proxyPort, "android.app.Application");
        }
    }

    @Override
    public void loadUrl(String url) {
        // Logs before and after the call, so a missing second line shows that super.loadUrl threw.
        logger.debug("calling loadUrl:" + url);
        super.loadUrl(url);
        logger.debug("called loadUrl: " + url);
    }
}
