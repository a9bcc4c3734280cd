/*
 * Reports the active connection's type, mobile technology, SIM operator code and signal strength
 * as strings. Each public method fetches the active NetworkInfo and hands it to a package-private
 * overload of the same name. That overload returns "n/a" when no network is active or the type
 * does not match. Any exception from either step is logged and also turned into "n/a", so callers
 * always receive a string.
 */
package com.velralio.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkConfig {

	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkConfig.class);

	/**
	 * Only static members exist; the private constructor keeps the class from being instantiated.
	 */
	private NetworkConfig() {
	}

	/**
	 * Returns current network type.
	 * @param context
	 * @return network type name
	 */
	public static String getNetworkTypeName(final Context context) {
		// The overload handles a null NetworkInfo when offline; this catch covers any exception
		// thrown while querying.
		try {
			return getNetworkTypeName(getActiveNetworkInfo(context));
		} catch (Exception e) {
			LOGGER.warn(e.toString());
			return "n/a";
		}
	}

	/**
	 * Returns current mobile type.
	 * @param context
	 * @return String type name
	 */
	public static String getMobileTypeName(final Context context) {
		try {
			return getMobileTypeName(context, getActiveNetworkInfo(context));
		} catch (Exception e) {
			LOGGER.warn(e.toString());
			return "n/a";
		}
	}

	/**
	 * Returns current carrier.
	 * @param context
	 * @return carrier
	 */
	public static String getMobileCarrier(final Context context) {
		try {
			return getMobileCarrier(context, getActiveNetworkInfo(context));
		} catch (Exception e) {
			LOGGER.warn(e.toString());
			return "n/a";
		}
	}

	/**
	 * Returns current mobile signal strength.
	 * @param context
	 * @return signal strength
	 */
	public static String getMobileStrength(final Context context) {
		try {
			return getMobileStrength(context, getActiveNetworkInfo(context));
		} catch (Exception e) {
			LOGGER.warn(e.toString());
			return "n/a";
		}
	}

	/**
	 * Returns current wifi signal strength.
	 * @param context
	 * @return signal strength
	 */
	public static String getWifiStrength(final Context context) {
		try {
			return getWifiStrength(context, getActiveNetworkInfo(context));
		} catch (Exception e) {
			LOGGER.warn(e.toString());
			return "n/a";
		}
	}

	/**
	 * Returns null when no network is active, and every caller checks for that before use.
	 */
	static NetworkInfo getActiveNetworkInfo(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork;
	}

	static String getNetworkTypeName(final NetworkInfo activeNetwork) {
		String ret = "n/a";
		if (activeNetwork == null) {
			LOGGER.info("Not connected");
			return ret;
		}

		LOGGER.info(String.format("NetworkType=%s", activeNetwork.getTypeName()));
		// Three types get fixed short names; any other falls back to the platform's type name in
		// lower case, so a type named "VPN" would give "vpn".
		switch (activeNetwork.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			ret = "wifi";
			break;
		case ConnectivityManager.TYPE_MOBILE:
			ret = "mobile";
			break;
		case ConnectivityManager.TYPE_ETHERNET:
			ret = "lan";
			break;
		default:
			ret = activeNetwork.getTypeName().toLowerCase();
			break;
		}
		return ret;
	}

	static String getMobileTypeName(final Context context, final NetworkInfo activeNetwork) {
		if (!isMobileActive(activeNetwork)) {
			LOGGER.info("Network type is not mobile.");
			return "n/a";
		}

		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return getMobileTypeName(tm.getNetworkType());
	}

	static String getMobileCarrier(final Context context, final NetworkInfo activeNetwork) {
		if (!isMobileActive(activeNetwork)) {
			LOGGER.info("Network type is not mobile.");
			return "n/a";
		}

        // Returns the SIM operator code (MCC plus MNC) rather than a display name, and is reached
        // only when the active network is mobile.
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimOperator();
	}

	static String getMobileStrength(final Context context, final NetworkInfo activeNetwork) throws SecurityException {
		if (!isMobileActive(activeNetwork)) {
			LOGGER.info("Network type is not mobile.");
			return "n/a";
		}

		// getAllCellInfo exists from API 17, so older devices get "n/a" before the call is
		// reached.
		if (Build.VERSION.SDK_INT <= 16) {
			LOGGER.info("Not support current sdk version.");
			return "n/a";
		}

		return getSignalStrength(context);
	}

	/**
	 * Scans the cell list in order and returns the level of the first registered cell of a
	 * recognised kind as a string, so a registered LTE cell at level 3 gives "3". Unregistered
	 * cells and unrecognised kinds are skipped, and "n/a" is returned when nothing matches or the
	 * list is null. A SecurityException from getAllCellInfo reaches the public wrapper, which
	 * turns it into "n/a".
	 */
	@TargetApi(17)
	static String getSignalStrength(final Context context) throws SecurityException {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final List<CellInfo> infoList = tm.getAllCellInfo();
		if (infoList == null) {
			LOGGER.info(String.format("TelephonyManager#getAllCellInfo() return null."));
			return "n/a";
		}

        for (final CellInfo info : infoList) {
        	if (!info.isRegistered()) {
        		continue;
        	}

        	// getLevel gives a coarse 0 to 4 bucket rather than dBm, so all four cell kinds report
        	// on the same scale.
        	if (info instanceof CellInfoCdma) {
        		LOGGER.info("CellInfoCdma");
        		CellInfoCdma cdma = (CellInfoCdma) info;
                return Integer.toString(cdma.getCellSignalStrength().getLevel());
        	} else if (info instanceof CellInfoGsm) {
        		LOGGER.info("CellInfoGsm");
        		CellInfoGsm gsm = (CellInfoGsm) info;
                return Integer.toString(gsm.getCellSignalStrength().getLevel());
        	} else if (info instanceof CellInfoLte) {
        		LOGGER.info("CellInfoLte");
        		CellInfoLte lte = (CellInfoLte) info;
                return Integer.toString(lte.getCellSignalStrength().getLevel());
        	} else if (isWCDMA(info)) {
        		LOGGER.info("CellInfoWcdma");
                return getWCDMASignalStrength(info);
        	}
        }
		LOGGER.info(String.format("Cell is not registered."));
        return "n/a";
	}

	/**
	 * CellInfoWcdma exists from API 18, so the version check runs before the instanceof, keeping
	 * older devices from touching the class.
	 */
	@TargetApi(18)
	static boolean isWCDMA(final CellInfo info) {
		if (Build.VERSION.SDK_INT <= 17) {
			return false;
		}

		return info instanceof CellInfoWcdma;
	}

	/**
	 * Reached only after isWCDMA returned true, which already implies API 18 or later; the
	 * repeated check keeps this method correct when called on its own.
	 */
	@TargetApi(18)
	static String getWCDMASignalStrength(final CellInfo info) {
		if (Build.VERSION.SDK_INT <= 17) {
			LOGGER.info("Not support current sdk version.");
			return "n/a";
		}

		final CellInfoWcdma wcdma = (CellInfoWcdma) info;
        return Integer.toString(wcdma.getCellSignalStrength().getLevel());
	}

	/**
	 * Reports the raw RSSI in dBm, such as "-60", unlike the mobile path, which reports a 0 to 4
	 * level.
	 */
	static String getWifiStrength(final Context context, final NetworkInfo activeNetwork) {
		if (!isWifiActive(activeNetwork)) {
			LOGGER.info("Network type is not wifi.");
			return "n/a";
		}

		final WifiManager wim = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		final WifiInfo info = wim.getConnectionInfo();
		if (info == null) {
			LOGGER.info("WifiManager#getConnectionInfo() return null.");
			return "n/a";
		}

		return Integer.toString(info.getRssi());
	}

	/**
	 * A null network and any non-mobile type both make the mobile getters return "n/a".
	 */
	private static boolean isMobileActive(final NetworkInfo activeNetwork) {

		if (activeNetwork == null) {
			LOGGER.info("Not connected");
			return false;
		}

		return (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
	}

	private static boolean isWifiActive(final NetworkInfo activeNetwork) {

		if (activeNetwork == null) {
			LOGGER.info("Not connected");
			return false;
		}

		return (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Maps a TelephonyManager network type code to a lower-case name; any code not listed gives
	 * "unknown".
	 */
	static String getMobileTypeName(final int type) {
		String ret = "unknown";
		switch (type) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			ret = "1xrtt";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			ret = "cdma";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			ret = "edge";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			ret = "ehrpd";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			ret = "evdo_0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			ret = "evdo_a";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			ret = "evdo_b";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			ret = "gprs";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			ret = "hsdpa";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			ret = "hspa";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			ret = "hspap";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			ret = "hsupa";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			ret = "iden";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			ret = "lte";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			ret = "umts";
			break;
		default:
			break;
		}

		return ret;
	}
}
