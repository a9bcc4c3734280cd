/*
 * Derives an activation ID from the device's ANDROID_ID, stores it in an app-private
 * SharedPreferences file and reads it back. generate builds the ID and saves it only when
 * ANDROID_ID is available, getUid and isSaved read the stored key, and delete removes it. All
 * state lives in the preferences file, so a new instance sees what an earlier one saved.
 */
package com.velralio.mibevo;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MibevoActivateUID {

    private static final Logger logger = LoggerFactory.getLogger(MibevoActivateUID.class);

    private final String PREFERENCES_FILE_NAME = "mibevoActivatedUIDPreference";
    private final String PREFERENCES_KEY = "mibevoActivatedUID";
    private final String ACTIVATE_UID_PREFIX = "AE";

    private Context context;

    MibevoActivateUID(Context context) {
        this.context = context;
    }

    /**
     * Returns an empty string and logs a warning when nothing is stored, never null; callers that
     * must tell a missing value apart should use isSaved.
     */
    String getUid() {
        String activateUid = getSavedMibevoActivateUid();
        if (activateUid != null) {
            return activateUid;
        } else {
            logger.warn("Mibevo activate UID is not saved.");
        }
        return "";
    }

    boolean isSaved() {
        return getSavedMibevoActivateUid() != null;
    }

    /**
     * When ANDROID_ID is missing, nothing is written, so any value stored earlier stays in place
     * while the empty string is returned.
     */
    String generate() {
        String activateUid = generateActivateUid();
        if (!activateUid.isEmpty()) {
            save(activateUid);
        }
        return activateUid;
    }

    void save(String activateUid) {
        logger.info("Mibevo activate UID is save. UID: " + activateUid);
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putString(PREFERENCES_KEY, activateUid);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getUid in this process already sees the new value.
        editor.apply();
    }

    void delete() {
        logger.info("Mibevo ativate UID is delete");
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.remove(PREFERENCES_KEY);
        editor.apply();
    }

    private String generateActivateUid() {
        String androidId = Settings.Secure.getString(this.context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.equals("")) {
            return "";
        }
        // For an ANDROID_ID of abc123 the result is AEabc123.
        return ACTIVATE_UID_PREFIX + androidId;
    }

    private String getSavedMibevoActivateUid() {
        return sharedPreferences().getString(PREFERENCES_KEY, null);
    }

    private SharedPreferences sharedPreferences() {
        return context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }
}
