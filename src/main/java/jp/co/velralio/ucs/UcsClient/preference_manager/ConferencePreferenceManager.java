/*
 * Wraps the static PreferenceManager.saveMicMute in an instance method and keeps no state of its
 * own.
 */
package jp.co.velralio.ucs.UcsClient.preference_manager;

import android.content.Context;

import jp.co.velralio.ucs.UcsClient.PreferenceManager;

public class ConferencePreferenceManager {

    public void saveMicMute(Context context, boolean micMute) {
        PreferenceManager.saveMicMute(context, micMute);
    }
}
