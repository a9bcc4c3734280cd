package jp.co.velralio.ucs.UcsClient;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import jp.co.velralio.ucs.UcsClient.util.EncryptionUtil;
import jp.co.velralio.ucs.UcsClient.util.LanguageUtil;
import jp.co.velralio.ucs.UcsClient.util.TestUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User settings management
 */
public class PreferenceManager {
    /**
     * Every setting in this class lives in the app's default SharedPreferences file. Each key
     * string must therefore stay unique in that file and unchanged over time, or saved values stop
     * being found.
     */
    private static final String PREFERENCE_KEY_CID = "preference_key_save_cid";
    private static final String PREFERENCE_KEY_PASSWORD = "preference_key_save_password";
    private static final String PREFERENCE_KEY_SAVE_PROXY_USERNAME = "preference_key_save_proxy_username";
    private static final String PREFERENCE_KEY_SAVE_PROXY_PASSWORD = "preference_key_save_proxy_password";
    private static final String PREFERENCE_KEY_SAVE_LICENSE_AGREED = "preference_key_save_license_agreed";
    private static final String PREFERENCE_KEY_REMEMBER_ACCOUNT = "preference_key_remember_account";
    private static final String PREFERENCE_KEY_SAVE_CAMERA_FACING = "preference_key_save_camera_facing";
    private static final String PREFERENCE_KEY_SHOW_PARTICIPANT_NAME = "preference_key_show_participant_name";
    private static final String PREFERENCE_KEY_STATUS_LOG_API = "preference_key_save_status_log_api";
    private static final String PREFERENCE_KEY_360VIEW_AUTO_SCROLL = "preference_key_360view_auto_scroll";
    private static final String PREFERENCE_KEY_AUTO_ANSWERING = "preference_key_auto_answering";
    private static final String PREFERENCE_KEY_CAMERA_MUTE = "preference_key_camera_mute";
    private static final String PREFERENCE_KEY_MIC_MUTE = "preference_key_mic_mute";
    private static final String PREFERENCE_KEY_SPEAKER_MUTE = "preference_key_speaker_mute";
    /**
     * These suffixes are appended by getNewsKey so that read news ids are kept apart for Japanese
     * and for any other language.
     */
    private static final String PREFERENCE_KEY_NEWS_SUFFIX_JP = "JP";
    private static final String PREFERENCE_KEY_NEWS_SUFFIX_EN = "EN";
    private static final String PREFERENCE_KEY_AUTO_UPLOAD_FLAG = "preference_key_auto_upload_flag";
    private static final String PREFERENCE_KEY_ANALYSIS_UPLOAD_FLAG = "preference_key_analysis_upload_flag";
    private static final Logger LOGGER = LoggerFactory.getLogger(PreferenceManager.class);
    /**
     * These are the values the mute getters return when the user has never saved a mute setting.
     */
    private static final boolean CAMERA_MUTE_DEFAULT_VALUE = false;
    private static final boolean MIC_MUTE_DEFAULT_VALUE = false;
    private static final boolean SPEAKER_MUTE_DEFAULT_VALUE = false;
    // Auto upload flag
    public static boolean mCurrentAutoUploadFlag = false;
    // Analysis upload flag
    public static boolean mCurrentAnalysisUploadFlag = false;

    /**
     * Save Account of Account Login
     *
     * @param context
     * @param cid
     * @param password
     */
    public static void setAccount(Context context, String cid, String password) {
        // commit() writes synchronously on the calling thread, and its boolean result is ignored
        // throughout this class. Both values are encrypted and written in one commit, so they are
        // stored together.
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREFERENCE_KEY_CID, EncryptionUtil.encrypt(cid));
        editor.putString(PREFERENCE_KEY_PASSWORD, EncryptionUtil.encrypt(password));
        editor.commit();
    }

    /**
     * Remove value of Account
     *
     * @param context
     */
    public static void clearAccount(Context context) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // Both entries go in one commit. Afterwards getCid and getPassword pass the empty default
        // to decrypt.
        editor.remove(PREFERENCE_KEY_CID);
        editor.remove(PREFERENCE_KEY_PASSWORD);
        editor.commit();
    }

    /**
     * Acquire cid of user name
     *
     * @param context
     * @return cid
     */
    public static String getCid(Context context) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // When no account has been saved, the empty default string goes to decrypt as is.
        String cid = pref.getString(PREFERENCE_KEY_CID, "");
        return EncryptionUtil.decrypt(cid);
    }

    /**
     * Acquire password of Account Login
     *
     * @param context
     * @return password
     */
    public static String getPassword(Context context) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        String password = pref.getString(PREFERENCE_KEY_PASSWORD, "");
        return EncryptionUtil.decrypt(password);
    }

    /**
     * Save proxy setting information.
     *
     * @param context
     * @param username
     * @param password
     */
    public static void saveProxySettings(Context context, String username, String password) {
        // Same rule as setAccount: both proxy values are encrypted and committed together.
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREFERENCE_KEY_SAVE_PROXY_USERNAME, EncryptionUtil.encrypt(username));
        editor.putString(PREFERENCE_KEY_SAVE_PROXY_PASSWORD, EncryptionUtil.encrypt(password));
        editor.commit();
    }

    /**
     * Acquire username set to Proxy
     *
     * @param context
     * @return username
     */
    public static String loadProxyUserName(Context context) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // An unset user name reaches decrypt as the empty default string.
        String proxyUserName = pref.getString(PREFERENCE_KEY_SAVE_PROXY_USERNAME, "");
        return EncryptionUtil.decrypt(proxyUserName);
    }

    /**
     * Acquire password set to Proxy
     *
     * @param context
     * @return password
     */
    public static String loadProxyUserPassword(Context context) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        String proxyPassword = pref.getString(PREFERENCE_KEY_SAVE_PROXY_PASSWORD, "");
        return EncryptionUtil.decrypt(proxyPassword);
    }

    /**
     * Set the Remember Account for the login setting of "CID" and "PW".
     *
     * @param context
     * @param remember
     */
    public static void setRememberAccount(Context context, boolean remember) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFERENCE_KEY_REMEMBER_ACCOUNT, remember);
        editor.commit();
    }

    /**
     * Acquire property of Remember Account for the login setting of "CID" and "PW".
     *
     * @param context
     * @return: default true
     */
    public static boolean isRememberAccount(Context context) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // The default is true, so the account is remembered until the user turns this off.
        boolean rememberAccount = pref.getBoolean(PREFERENCE_KEY_REMEMBER_ACCOUNT, true);
        return rememberAccount;
    }

    /**
     * Set the TCP 443 Connection setting.
     *
     * @param context
     * @param tcp443Connection
     */
    public static void setUseTcp443(Context context, boolean tcp443Connection) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(context.getString(R.string.preference_key_use_tcp443), tcp443Connection);
        editor.commit();
    }

    /**
     * Acquire property of TCP 443 Connection setting.
     *
     * @param context
     * @return: default value from resources
     */
    public static boolean isUseTcp443(Context context) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // Both the key and the default come from resources, so an unset value follows the bool
        // resource rather than a constant in this class.
        boolean isUseTcp443 = pref.getBoolean(context.getString(R.string.preference_key_use_tcp443), context.getResources().getBoolean(R.bool.default_value_use_tcp443));
        return isUseTcp443;
    }

    /**
     * Set the Limited Bandwidth setting.
     *
     * @param context
     * @param limitedBandwidth
     */
    public static void setLimitedBandwidth(Context context, boolean limitedBandwidth) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(context.getString(R.string.preference_key_limited_bandwidth), limitedBandwidth);
        editor.commit();
    }

    /**
     * Acquire property of Limited Bandwidth setting.
     *
     * @param context
     * @return: default value from resources
     */
    public static boolean isLimitedBandwidth(Context context) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        boolean isLimitedBandwidth = pref.getBoolean(context.getString(R.string.preference_key_limited_bandwidth), context.getResources().getBoolean(R.bool.default_value_limited_bandwidth));
        return isLimitedBandwidth;
    }

    /**
     * Save confirm flag of License Agreements Screen
     *
     * @param context
     * @param agree
     */
    public static void saveLicenseAgreed(Context context, boolean agree) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFERENCE_KEY_SAVE_LICENSE_AGREED, agree);
        editor.commit();
    }

    /**
     * Read Confirm flag of License Agreements Screen
     *
     * @param context
     * @return accepted or not
     */
    public static boolean isLicenseAgreed(Context context) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // The default is false, so a fresh install counts as not agreed and ReceiveIntentActivity
        // opens the agreement screen.
        boolean agree = pref.getBoolean(PREFERENCE_KEY_SAVE_LICENSE_AGREED, false);
        return agree;
    }

    /**
     * Save setting to display the participant's name in video image.
     *
     * @param context
     * @param showOrNot
     */
    public static void saveShowParticipantName(Context context, boolean showOrNot) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFERENCE_KEY_SHOW_PARTICIPANT_NAME, showOrNot);
        editor.commit();
    }

    /**
     * Load setting to display the participant's name in video image.
     *
     * @param context
     * @return true for display, false for hidden.
     */
    public static boolean isShowParticipantName(Context context) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        boolean showOrNot = pref.getBoolean(PREFERENCE_KEY_SHOW_PARTICIPANT_NAME, false);
        return showOrNot;
    }

    /**
     * Save setting of 360 View auto scroll.
     *
     * @param context
     * @param enable
     */
    public static void save360ViewAutoScrollEnable(Context context, boolean enable) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFERENCE_KEY_360VIEW_AUTO_SCROLL, enable);
        editor.commit();
    }

    /**
     * Check if 360 View auto scroll is enabled or not.
     *
     * @param context
     * @return true if auto scroll is enabled.
     */
    public static boolean is360ViewAutoScrollEnabled(Context context) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = pref.getBoolean(PREFERENCE_KEY_360VIEW_AUTO_SCROLL, false);
        return enabled;
    }

    /**
     * Save setting of Auto Answering.
     *
     * @param context
     * @param enable
     */
    public static void saveAutoAnswering(Context context, boolean enable) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFERENCE_KEY_AUTO_ANSWERING, enable);
        editor.commit();
    }

    /**
     * Check if Auto Answering is enabled or not.
     *
     * @param context
     * @return true if auto answering is enabled.
     */
    public static boolean isAutoAnswering(Context context) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = pref.getBoolean(PREFERENCE_KEY_AUTO_ANSWERING, false);
        return enabled;
    }

    /**
     * Check if Auto Answering is enabled or not when the display is turned off.
     *
     * @param context
     * @return true if auto answering is enabled.
     */
    public static boolean isAutoAnsweringWhenDisplayOff(Context context) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // This is kept apart from isAutoAnswering, with its own resource key and resource default.
        boolean enabled = pref.getBoolean(context.getString(R.string.preference_key_enable_auto_answer_when_screen_off), context.getResources().getBoolean(R.bool.default_value_auto_answer_when_screen_off));
        return enabled;
    }

    /**
     * Save setting of Camera Mute.
     *
     * @param context
     * @param enable
     */
    public static void saveCameraMute(Context context, boolean enable) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFERENCE_KEY_CAMERA_MUTE, enable);
        editor.commit();
    }

    /**
     * Check if Camera Mute is enabled or not.
     *
     * @param context
     * @return true if Camera Mute is enabled.
     */
    public static boolean isCameraMute(Context context) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = pref.getBoolean(PREFERENCE_KEY_CAMERA_MUTE, CAMERA_MUTE_DEFAULT_VALUE);
        return enabled;
    }

    /**
     * Save setting of Mic Mute.
     *
     * @param context
     * @param enable
     */
    public static void saveMicMute(Context context, boolean enable) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFERENCE_KEY_MIC_MUTE, enable);
        editor.commit();
    }

    /**
     * Check if Mic Mute is enabled or not.
     *
     * @param context
     * @return true if Mic Mute is enabled.
     */
    public static boolean isMicMute(Context context) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = pref.getBoolean(PREFERENCE_KEY_MIC_MUTE, MIC_MUTE_DEFAULT_VALUE);
        return enabled;
    }

    /**
     * Save setting of Speaker Mute.
     *
     * @param context
     * @param enable
     */
    public static void saveSpeakerMute(Context context, boolean enable) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFERENCE_KEY_SPEAKER_MUTE, enable);
        editor.commit();
    }

    /**
     * Check if Speaker Mute is enabled or not.
     *
     * @param context
     * @return true if Speaker Mute is enabled.
     */
    public static boolean isSpeakerMute(Context context) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = pref.getBoolean(PREFERENCE_KEY_SPEAKER_MUTE, SPEAKER_MUTE_DEFAULT_VALUE);
        return enabled;
    }

    /**
     * Save setting of Microphone setting with or without Headset connected.
     */
    public static void saveMicGain(Context context, int gain, boolean isHeadsetAttached) {
        SharedPreferences sharedPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        // Gain is kept under two keys, one with a headset and one without, so saving one never
        // overwrites the other.
        if (isHeadsetAttached) {
            // save value for with headset setting
            editor.putInt(context.getString(R.string.preference_key_mic_gain_setting_with_headset), gain);
        } else {
            editor.putInt(context.getString(R.string.preference_key_mic_gain_setting), gain);
        }
        editor.commit();
    }

    /**
     * get value of Microphone setting with or without Headset connected, default value is device level.
     */
    public static int getMicGain(Context context, boolean isHeadsetAttached) {
        SharedPreferences sharedPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (isHeadsetAttached) {
            // Unset values fall back to the level DeviceManager reports for the matching route.
            return sharedPrefs.getInt(context.getString(R.string.preference_key_mic_gain_setting_with_headset), DeviceManager.getMicrophoneLevelForHeadset());
        } else {
            return sharedPrefs.getInt(context.getString(R.string.preference_key_mic_gain_setting), DeviceManager.getMicrophoneLevel());
        }
    }

    /**
     * check if sort order option checked.
     */
    public static boolean isOrderByPresence(Context context) {
        SharedPreferences sharedPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean(context.getString(R.string.preference_key_contact_list_sort_order_setting), context.getResources().getBoolean(R.bool.default_value_contact_list_sort_order_setting));
    }

    /**
     * Get read news ids.
     *
     * @param newsGroup news group name
     */
    public static Set<String> loadReadNewsIds(Context context, String newsGroup) {
        SharedPreferences sharedPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // The set that getStringSet returns must not be modified, so callers get a copy they may
        // change. An empty set comes back when nothing is stored.
        return new HashSet<>(sharedPrefs.getStringSet(getNewsKey(context, newsGroup), new HashSet<String>()));
    }

    /**
     * Save read news ids.
     *
     * @param newsGroup news group name
     */
    public static void saveReadNewsIds(Context context, Set<String> newsIds, String newsGroup) {
        // Copying keeps later changes the caller makes to newsIds out of the value handed to the
        // editor.
        SharedPreferences sharedPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        // store a copy of the given set
        editor.putStringSet(getNewsKey(context, newsGroup), new HashSet<String>(newsIds));
        editor.commit();
    }

    private static String getNewsKey(Context context, String newsGroup) {
        // Example: for newsGroup "info" the key is the resource prefix followed by "infoJP" in
        // Japanese and "infoEN" otherwise. Switching language therefore reads a different set.
        String locale = LanguageUtil.isJapanese() ? PREFERENCE_KEY_NEWS_SUFFIX_JP : PREFERENCE_KEY_NEWS_SUFFIX_EN;
        return context.getString(R.string.preference_key_read_news_guids) + newsGroup + locale;
    }

    public static boolean isAutoLogin(Context context) {
        SharedPreferences sharedPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean(context.getString(R.string.preference_key_enable_auto_login), context.getResources().getBoolean(R.bool.default_value_enable_auto_login));
    }

    public static void setAutoLogin(Context context, boolean autoLogin) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(context.getString(R.string.preference_key_enable_auto_login), autoLogin);
        editor.commit();
    }

    /**
     * Acquire status log API
     *
     * @param context
     * @return StatusLogAPI
     */
    public static String loadStatusLogAPI(Context context) {
        // In screen-test mode the URL from resources is returned and any stored value is ignored.
        if (TestUtil.isScreenTest()) {
            return context.getString(R.string.test_status_log_url);
        } else {
            SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
            // This falls back to the Constants default until a non-empty value has been saved.
            return pref.getString(PREFERENCE_KEY_STATUS_LOG_API, Constants.getDefaultStatusLogApi(context));
        }
    }

    /**
     * Save Status Log API, ignoring an empty value
     *
     * @param context
     */
    public static void saveStatusLogAPI(Context context, String statusLogApi) {
        // An empty string is skipped so the stored or default URL stays. statusLogApi must not be
        // null, because isEmpty is called on it.
        if (!statusLogApi.isEmpty()) {
            SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PREFERENCE_KEY_STATUS_LOG_API, statusLogApi);
            editor.commit();
        }
    }

    /**
     * Save type of camera.
     *
     * @param context
     * @param type
     */
    public static void saveCameraType(Context context, CameraHolder.CameraType type) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // The camera type is stored as its enum ordinal, so reordering or inserting CameraType
        // constants changes the meaning of values already saved.
        editor.putInt(PREFERENCE_KEY_SAVE_CAMERA_FACING, type.ordinal());
        editor.commit();
    }

    public static void resetCameraId(Context context) {
        // Resetting stores the default facing explicitly instead of removing the key.
        saveCameraType(context, CameraHolder.USE_DEFAULT_FACING);
    }

    public static CameraHolder.CameraType loadCameraType(Context context) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        int cameraKind = pref.getInt(
                PREFERENCE_KEY_SAVE_CAMERA_FACING, CameraHolder.USE_DEFAULT_FACING.ordinal());
        // The stored int is used directly as an index into values(), so it has to be a valid
        // ordinal.
        return CameraHolder.CameraType.values()[cameraKind];
    }

    /**
     * Save the automatic upload flag.
     * @param context      context
     * @param cid          cid
     * @param autoUpload   Auto upload  flag
     */
    public static void saveAutoUploadFlag(Context context, String cid, boolean autoUpload) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // The flags for all accounts share one entry holding a JSON object keyed by cid, e.g.
        // {"a":true,"b":false}. Saving for "b" rewrites only that member.
        String setting = pref.getString(PREFERENCE_KEY_AUTO_UPLOAD_FLAG, "");
        JSONObject jsonObject = new JSONObject();
        try {
            if (!setting.isEmpty()) {
                jsonObject = new JSONObject(setting);
            }
            // An existing cid is overwritten, so each account keeps at most one flag.
            jsonObject.put(cid, autoUpload);
            editor.putString(PREFERENCE_KEY_AUTO_UPLOAD_FLAG, jsonObject.toString());
            editor.commit();

        } catch (JSONException e) {
            // If the stored text cannot be parsed, nothing is written, but the in-memory flag
            // below is still set.
            LOGGER.warn("Error has occurred.Failed to save the auto upload flag.");
        }
        // The static flag holds the last value saved for whichever cid was used, not one value per
        // account.
        mCurrentAutoUploadFlag = autoUpload;
    }

    /**
     * Read the automatic upload flag.
     * @param context      context
     * @param cid          cid
     * @return true:Newly acquired,false:not acquire
     */
    public static boolean readAutoUploadFlag(Context context, String cid) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        boolean get = false;
        // The static flag changes only when this cid has an entry. Otherwise it keeps its previous
        // value, which may be the initial false or another account's value.
        if (pref.contains(PREFERENCE_KEY_AUTO_UPLOAD_FLAG)) {
            JSONObject jsonObject;
            String setting = pref.getString(PREFERENCE_KEY_AUTO_UPLOAD_FLAG, "");
            try {
                if (!setting.isEmpty()) {
                    jsonObject = new JSONObject(setting);
                    if (jsonObject.has(cid)) {
                        // A member that cannot be read as a boolean raises JSONException, so get
                        // stays false.
                        mCurrentAutoUploadFlag = jsonObject.getBoolean(cid);
                        get = true;
                    }
                }
            } catch (JSONException e) {
                LOGGER.warn("Error has occurred.Can not obtain the auto upload flag.");
            }
        }
        return get;
    }

    /**
     * Get the automatic upload flag.
     * @return true or false
     */
    public static boolean getCurrentAutoUploadFlag() {
        // This is only as current as the last save or successful read; it is never reloaded from
        // storage here.
        return mCurrentAutoUploadFlag;
    }

    /**
     * Save the analysis upload flag.
     * @param context         context
     * @param cid             cid
     * @param analysisUpload  Analysis upload  flag
     */
    public static void saveAnalysisUploadFlag(Context context, String cid, boolean analysisUpload) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // Same layout as the auto upload flag: one JSON object keyed by cid under its own
        // preference key.
        String setting = pref.getString(PREFERENCE_KEY_ANALYSIS_UPLOAD_FLAG, "");
        JSONObject jsonObject = new JSONObject();
        try {
            if (!setting.isEmpty()) {
                jsonObject = new JSONObject(setting);
            }
            jsonObject.put(cid, analysisUpload);
            editor.putString(PREFERENCE_KEY_ANALYSIS_UPLOAD_FLAG, jsonObject.toString());
            editor.commit();

        } catch (JSONException e) {
            // On a parse failure nothing is stored, but the in-memory flag is still set below.
            LOGGER.warn("Error has occurred.Failed to save the analysis upload flag.");
        }
        mCurrentAnalysisUploadFlag = analysisUpload;
    }

    /**
     * Read the analysis upload flag.
     * @param context       context
     * @param cid           cid
     * @return true:Newly acquired,false:not acquire
     */
    public static boolean readAnalysisUploadFlag(Context context, String cid) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        boolean get = false;
        // The static flag is left as it was unless this cid has an entry; the return value tells
        // the caller whether it was updated.
        if (pref.contains(PREFERENCE_KEY_ANALYSIS_UPLOAD_FLAG)) {
            JSONObject jsonObject;
            String setting = pref.getString(PREFERENCE_KEY_ANALYSIS_UPLOAD_FLAG, "");
            try {
                if (!setting.isEmpty()) {
                    jsonObject = new JSONObject(setting);
                    if (jsonObject.has(cid)) {
                        mCurrentAnalysisUploadFlag = jsonObject.getBoolean(cid);
                        get = true;
                    }
                }
            } catch (JSONException e) {
                LOGGER.warn("Error has occurred.Can not obtain the analysis upload flag.");
            }
        }
        return get;
    }

    /**
     * Get the analysis upload flag.
     * @return true or false
     */
    public static boolean getCurrentAnalysisUploadFlag() {
        return mCurrentAnalysisUploadFlag;
    }

    /**
     * Save test language
     *
     * @param context
     * @param local
     */
    public static void setTestLanguage(Context context, String local) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // This literal key is used only by the two test language methods. getTestLanguage returns
        // an empty string when it was never set.
        editor.putString("screen_test_local", local);
        editor.commit();
    }

    /**
     * Get test language
     *
     * @param context
     * @return
     */
    public static String getTestLanguage(Context context) {
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("screen_test_local", "");
    }
}
