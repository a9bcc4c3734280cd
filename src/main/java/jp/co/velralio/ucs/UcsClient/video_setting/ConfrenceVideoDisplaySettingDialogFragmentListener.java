/*
 * Declares one callback, finishVideoSetting, for a host to implement.
 */
package jp.co.velralio.ucs.UcsClient.video_setting;

public interface ConfrenceVideoDisplaySettingDialogFragmentListener {
    void finishVideoSetting();
}
