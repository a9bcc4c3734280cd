/*
 * Callback interface that receives one boolean flag when an all-mute event arrives.
 */
package jp.co.velralio.ucs.UcsClient.all_mute;

public interface AllMuteRequestListener {
	void onAllMuteReceived(final boolean isAllMute);
}
