/*
 * Three-valued all-mute state whose default is UNKNOWN. isNotOn treats both OFF and UNKNOWN as not
 * on.
 */
package jp.co.velralio.ucs.UcsClient.all_mute;

public enum AllMuteState {
	ON, OFF, UNKNOWN;

	public static AllMuteState defaultState() {
		return UNKNOWN;
	}

	public boolean isOn() {
		return this == ON;
	}

	public boolean isNotOn() {
		return this != ON;
	}

	public boolean isUnknown() {
		return this == UNKNOWN;
	}
}
