/*
 * Writes one info log line about the device's network state: the first connected network's type
 * name, an IP address, whether a proxy is configured, the caller's event label and the UTC offset.
 * i gathers each part through the private helpers. getIPAddress runs its lookup on a short-lived
 * worker thread and waits only a bounded time, so logging can finish with an empty address rather
 * than block. Each call queries the system services anew, and no state is kept between calls.
 */
package jp.co.velralio.ucs.UcsClient.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ネットワーク構成情報を文字列に変換するクラス
 */
public class NetworkConfigLogger {

	/**
	 * ログ識別子
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkConfigLogger.class);

	/**
	 * 未接続
	 */
	private static final String NETWORK_NOT_CONNECTED = "Not Connected";

	/**
	 * タイムアウト
	 */
	private static final long THREAD_TIMEOUT_SEC = 100;

	/**
	 * ローカルループバックアドレス
	 */
	private static final String LOCAL_LOOP_BACK_ADDRESS = "127.0.0.1";

	/**
	 * 無効アドレス(0.0.0.0)
	 */
	private static final String INVALID_ADDRESS = "0.0.0.0";

	/**
	 * ネットワーク構成情報をログ出力する
	 * @param xContext Context
	 * @param xNetworkEvent ネットワークの状態
	 */
	public static void i(final Context xContext, String xNetworkEvent) {

		// Network Connection、IPAddress、Proxy Setting情報、ネットワークイベント名
		String messageFormat = "Network Connection:%s IPAddress:%s ProxySetting:%s Action:%s TimeDifference:%s";

		// The argument order must match the five %s slots in messageFormat. The getIPAddress call
		// can delay this line by up to its join timeout.
		String message = String.format(messageFormat, getNetworkTypeName(xContext), getIPAddress(xContext), useProxySetting(xContext), xNetworkEvent,getTimeDifference());

		LOGGER.info(message);

	}

	/**
	 * IPアドレスを取得する
	 * @param xContext Context
	 * @return IPアドレス
	 */
	private static String getIPAddress(final Context xContext) {
		// 別スレッドで取得し、一定時間だけ待つ
		final AtomicReference<String> ipAddressHolder = new AtomicReference<String>("");
		// The worker writes its result into an AtomicReference so the value is visible to the
		// waiting thread. If the join times out, the worker keeps running and may set the value
		// after it has already been read.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int ipAddress = 0;
					String typeName = getNetworkTypeName(xContext);
					// Compares against the type name that getNetworkTypeName returns. Any other
					// type, including Not Connected, takes the interface-scan branch.
					if (typeName.equals("WIFI")) {
						WifiManager wm = (WifiManager) xContext.getSystemService(Context.WIFI_SERVICE);
						ipAddress = wm.getConnectionInfo().getIpAddress();
						// WifiManager reports the IPv4 address as an int with the first octet in
						// the low byte, so the octets are shifted out lowest first. For example,
						// 0x0101A8C0 gives octets 192, 168, 1, 1.
						ipAddressHolder.set(String.format("%02d.%02d.%02d.%02d",
								ipAddress & 0xff, (ipAddress >> 8) & 0xff,
								(ipAddress >> 16) & 0xff, (ipAddress >> 24) & 0xff));
					} else {
						Enumeration<NetworkInterface> interfaceEnumeration = NetworkInterface.getNetworkInterfaces();
						if (interfaceEnumeration == null) {
							LOGGER.error("Failed to get mobile interface.");
							return;
						}
						while (interfaceEnumeration.hasMoreElements()) {
							// InetAddressリスト取得
							Enumeration<InetAddress> address = interfaceEnumeration.nextElement().getInetAddresses();
							while (address.hasMoreElements()) {
								InetAddress inetAddress = address.nextElement();
								String hostAddress = inetAddress.getHostAddress();
								if (LOCAL_LOOP_BACK_ADDRESS.equals(hostAddress)
										|| INVALID_ADDRESS.equals(hostAddress)) {
									continue;
								}
								ipAddressHolder.set(hostAddress);
							}
						}
					}
				} catch (Exception e) {
					LOGGER.error(String.format("getIPAddress Exception occurred. message:%s", e.getMessage()), e);
				}
			}
		});

		thread.start();

		// スレッドが終了するまで待つ
		try {
			// join waits at most THREAD_TIMEOUT_SEC milliseconds. Afterwards the holder's current
			// value is returned, which may still be the initial empty string.
			thread.join(THREAD_TIMEOUT_SEC);
		} catch (InterruptedException e) {
			LOGGER.error("InterruptedException occurred", e);
		} catch (final Exception e) {
			LOGGER.error("Exception occurred", e);
		}

		return ipAddressHolder.get();
	}

	/**
	 * ネットワーク名を取得する
	 * @param xContext Context
	 * @return ネットワークの接続状態
	 */
	private static String getNetworkTypeName(final Context xContext) {

		ConnectivityManager connectivityManager = (ConnectivityManager) xContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		// API 21 and later enumerate Network objects; older releases use the deprecated
		// getAllNetworkInfo.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Network[] allNetworkArray = connectivityManager.getAllNetworks();

			if (allNetworkArray == null) {
				return NETWORK_NOT_CONNECTED;
			}

			// Returns the type name of the first connected entry in the order the system lists
			// them, so when several networks are connected only one is reported.
			for(Network currentNetwork: allNetworkArray){
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(currentNetwork);
				// 接続されているネットワークを取得
				if(networkInfo != null && networkInfo.isConnected()){
					return networkInfo.getTypeName();
				}
			}
		} else {
			@SuppressWarnings("deprecation")
			NetworkInfo[] allNetworkInfoArray = connectivityManager.getAllNetworkInfo();

			if (allNetworkInfoArray == null) {
				return NETWORK_NOT_CONNECTED;
			}

			for(NetworkInfo currentNetworkInfo: allNetworkInfoArray){
				// 接続されているネットワークを取得
				if(currentNetworkInfo.isConnected()){
					return currentNetworkInfo.getTypeName();
				}
			}
		}
		return NETWORK_NOT_CONNECTED;

	}

	/**
	 * 現在のタイムゾーンを取得する
	 * @return タイムゾーンの変更を含めた時刻
	 */
	private static String getTimeDifference(){
		Date date = new Date();
		// On Android the ZZZZ pattern yields a form such as GMT+09:00 in the default time zone, so
		// removing GMT leaves +09:00.
		SimpleDateFormat sdf = new SimpleDateFormat("ZZZZ");

		String zone = sdf.format(date);
		return zone.replace("GMT","");
	}

	/**
	 * プロキシ設定の有無を取得します。
	 *
	 * @param xContext
	 *            コンテキスト
	 * @return プロキシ設定の有無
	 * 設定有 : ON、設定無 : OFF
	 */
	public static String useProxySetting(final Context xContext) {
		// Delegates to ProxyUtil, which counts a proxy as configured when the selector returns any
		// non-DIRECT proxy for the help URL. Each call performs a fresh lookup.
		return ProxyUtil.isExistProxySettings(xContext) ? "ON" : "OFF";
	}

}
