/*
 * Joins values with spaces, splits an id at '@', and formats a user-agent string.
 */
package com.velralio.util;

import java.util.List;

public class StringHelper {

	/**
	 * A space is added only once the buffer is non-empty, so an empty first value adds no
	 * separator: ["", "a"] gives "a".
	 */
	public static String toSpaceSeparatedValues(Object[] objs) {
		StringBuffer string = new StringBuffer();
		for (Object obj : objs) {
			if (string.length() != 0) {
				string.append(" ");
			}
			string.append(obj);
		}
		return string.toString();
	}
	
	public static String toSpaceSeparatedValues(List<String> objs) {
		StringBuffer string = new StringBuffer();
		for (Object obj : objs) {
			if (string.length() != 0) {
				string.append(" ");
			}
			string.append(obj);
		}
		return string.toString();
	}

	public static String jid2cid(String jid) {
		return jid.split("@")[0];
	}

	/**
	 * Returns the text between the first and any second '@'. With no '@', or nothing after it,
	 * index 1 is out of range and ArrayIndexOutOfBoundsException is thrown.
	 */
	public static String jid2domain(String jid) {
		return jid.split("@")[1];
	}
	
	public static String getUserAgent(
			String appName, String clientName, String androidVersion, String vcsdkVersion, String deviceInfo, String userAgent) {

		String result = String.format("%s VCSDK/%s (Client/%s;Android/%s;%s) %s",
				appName, vcsdkVersion, clientName, androidVersion, deviceInfo, userAgent);
		return result;
	}
}
