package com.velralio.vc;

import android.util.Base64;

import com.velralio.util.Validator;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * A class of http proxy settings.<br>
 *
 */
public final class HttpProxySetting {
    /**
     * All fields are final, so an instance never changes after construction.
     */
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final boolean isEnabled;
    private final boolean isAuthenticationEnabled;

    /**
     * Create instance with none authentication of proxy.<br>
     *
     * @param host proxy host name.
     * @param port proxy port number.
     * @param isEnabled set false if you don't use proxy.
     */
    public HttpProxySetting(String host, int port, boolean isEnabled) {
        // Uses empty credentials with authentication off, so getCredential throws for such an
        // instance.
        this(host, port, isEnabled, "", "", false);
    }

    /**
     * Create instance with authentication of proxy.<br>
     *
     * @param host proxy host name.
     * @param port proxy port number.
     * @param isEnabled set false if you don't use proxy.
     * @param username proxy user name.
     * @param password proxy password.
     * @param isAuthenticationEnabled set true if server requires proxy authentication.
     */
    public HttpProxySetting(String host, int port, boolean isEnabled, String username, String password,
                            boolean isAuthenticationEnabled) {
        super();
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.isEnabled = isEnabled;
        this.isAuthenticationEnabled = isAuthenticationEnabled;
    }

    /**
     * Gets credential of proxy authentication.<br>
     *
     * @return credential of proxy authentication.
     *
     * @throws InvalidProxySettingException if username or password is null or empty, or encoding fails.
     */
    public synchronized String getCredential() throws InvalidProxySettingException {
        if (Validator.isNullOrEmpty(username)) {
            throw new InvalidProxySettingException("username can't be null and empty.");
        }

        if (Validator.isNullOrEmpty(password)) {
            throw new InvalidProxySettingException("password can't be null and empty.");
        }

        // Basic scheme: "username:password" as UTF-8, then Base64 without line breaks. Example:
        // "u" and "p" give "u:p", which becomes "Basic dTpw".
        String unencryptedCredential = String.format("%s:%s", username, password);

        try {
            return "Basic " + Base64.encodeToString(unencryptedCredential.getBytes("utf8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            throw new InvalidProxySettingException("Failed to encode proxy username and password.", e);
        }
    }

    /**
     * Gets proxy host name.<br>
     *
     * @return proxy host name.
     */
    public String getHost() {
        return host;
    }

    /**
     * Gets proxy port number.<br>
     *
     * @return proxy port number.
     */
    public int getPort() {
        return port;
    }

    /**
     * Gets proxy user name.<br>
     *
     * @return proxy user name.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Gets proxy password.<br>
     *
     * @return proxy password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Gets if proxy setting is enabled.<br>
     *
     * @return true if proxy setting is enabled, otherwise false.
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Gets if proxy authentication setting is enabled.<br>
     *
     * @return true if proxy authentication setting is enabled, otherwise false.
     */
    public boolean isAuthenticationEnabled() {
        return isAuthenticationEnabled;
    }

    /**
     * Shows only host and port; username and password never appear in the text.
     */
    @Override
    public String toString() {
        if (isEnabled) {
            String hostName = (host != null ? host : "");
            // Locale.US keeps the port in ASCII digits whatever the default locale. Example:
            // "ProxySetting:MANUAL[proxy:8080]".
            return "ProxySetting:" + String.format(Locale.US, "MANUAL[%s:%d]", hostName, port);
        }
        return "ProxySetting:OFF";
    }

    public static class InvalidProxySettingException extends Exception {
        public InvalidProxySettingException() {
        }

        public InvalidProxySettingException(String detailMessage) {
            super(detailMessage);
        }

        public InvalidProxySettingException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public InvalidProxySettingException(Throwable throwable) {
            super(throwable);
        }
    }
}
