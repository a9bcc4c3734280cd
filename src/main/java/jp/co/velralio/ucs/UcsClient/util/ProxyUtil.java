/*
 * Finds the proxy, if any, that the system default ProxySelector picks for the app's help URL, and
 * exposes its host and port. getProxyListInDevice asks the selector, getProxy keeps the first
 * non-DIRECT entry, and getProxySettings wraps its address in an immutable ProxySetting. The
 * remaining public methods are views over that result. Nothing is cached, so each call reflects
 * the selector's current answer.
 */
package jp.co.velralio.ucs.UcsClient.util;

import android.content.Context;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import jp.co.velralio.ucs.UcsClient.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * プロキシ設定からホスト名、ポート番号を取得するクラス
 */
public class ProxyUtil {
    /**
     * プロキシ情報
     */
    public static class ProxySetting {
        /**
         * Host and port are set once, by getProxySettings. The package-private constructor keeps
         * creation inside this package.
         */
        private final String hostName;
        private final int port;

        ProxySetting(String hostName, int port) {
            this.hostName = hostName;
            this.port = port;
        }

        /**
         * プロキシサーバーのホスト名取得
         *
         * @return プロキシサーバーのホスト名
         */
        public String getHostName() {
            return this.hostName;
        }

        /**
         * プロキシサーバーのポート取得
         *
         * @return プロキシサーバーのポート
         */
        public int getPort() {
            return this.port;
        }
    }

    /** ロガー */
    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyUtil.class);

    private ProxyUtil() {
    }

    /**
     * プロキシ設定の有無を取得します。
     *
     * @param xContext
     *            コンテキスト
     * @return プロキシ設定の有無
     * true : 有、false : 無
     */
    public static boolean isExistProxySettings(Context xContext) {
        return getProxySettings(xContext) != null;
    }

    /**
     * プロキシ名を取得します。
     *
     * @param xContext
     *            コンテキスト
     * @return プロキシホスト名
     */
    public static String getProxyHostName(Context xContext) {
        // With no proxy, this returns an empty host name, and getProxyPort returns 0, instead of
        // null. Each getProxySettings call repeats the full lookup.
        return getProxySettings(xContext) == null ? "" : getProxySettings(xContext).getHostName();
    }

    /**
     * プロキシ ポートを取得します。
     *
     * @param xContext
     *            コンテキスト
     * @return プロキシポート
     */
    public static int getProxyPort(Context xContext) {
        return getProxySettings(xContext) == null ? 0 : getProxySettings(xContext).getPort();
    }

    /**
     * 端末に登録されているプロキシリストを取得します。
     *
     * @param xContext
     *            コンテキスト
     * @return Proxy設定 端末内のproxy設定
     */
    private static List<Proxy> getProxyListInDevice(Context xContext) {
        ProxySelector proxySelector = ProxySelector.getDefault();
        URI uri = null;
        try {
            // The selector is asked about the help URL, so the proxy found is the one configured
            // for that destination.
            uri = new URI(Constants.getHelpURLJa(xContext));

            List<Proxy> proxyList = proxySelector.select(uri);
            return proxyList;
        } catch (URISyntaxException e) {
            LOGGER.error("Format of the URL is incorrect. Message:" + e.getMessage());
            return null;
        }
    }

    /**
     * 端末に登録されているプロキシ情報を取得します。
     *
     * @param xContext
     *            コンテキスト
     * @return ProxySetting設定 端末内のproxy設定。無い場合はnullを返します
     *         ・ホスト名
     *         ・ポート
     */
    public static ProxySetting getProxySettings(Context xContext) {
        Proxy proxy = getProxy(xContext);
        if (proxy == null) {
            return null;
        }
        // Proxy.address() is declared as a SocketAddress; it is cast to InetSocketAddress to read
        // the host name and port.
        InetSocketAddress inetSocketAddress = (InetSocketAddress) proxy.address();
        return new ProxySetting(inetSocketAddress.getHostName(), inetSocketAddress.getPort());
    }


    /**
     * プロキシがあれば返却し、なければnullを返却する
     *
     * @param context Context
     * @return Proxy設定。無い場合は、null
     */
    private static Proxy getProxy(Context context) {

        List<Proxy> proxyList = getProxyListInDevice(context);
        if (proxyList == null) {
            return null;
        }

        // DIRECT entries mean no proxy and are skipped. The first HTTP or SOCKS entry, in the
        // selector's order, is returned.
        for (Proxy proxy : proxyList) {
            if (proxy.type() == Proxy.Type.DIRECT) {
                continue;
            }
            return proxy;
        }
        return null;
    }

}
