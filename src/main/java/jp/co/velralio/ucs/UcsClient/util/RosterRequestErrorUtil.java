/*
 * Turns roster request failures from the session layer into localized messages. Keys in
 * ROSTER_REQUEST_ERROR_MESSAGES are the SessionError text, optionally followed directly by the
 * SessionDetailError text. getMessage looks up the combined key first, then the SessionError
 * alone, and returns an empty string with a warning when neither exists. The two-argument overload
 * passes a null detail, so its first lookup is already the bare key.
 */
package jp.co.velralio.ucs.UcsClient.util;

import android.content.Context;

import com.velralio.vc.SessionDetailError;
import com.velralio.vc.SessionError;

import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.ucs.UcsClient.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RosterRequest系のエラーを処理するクラス。
 */
public class RosterRequestErrorUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(RosterRequestErrorUtil.class);
    /**
     * A named null sentinel. getMessage compares against it by reference to mean that no detail
     * error was supplied.
     */
    private static final SessionDetailError NO_DETAIL_ERROR = null;

    /**
     * RosterRequestErrorとエラーメッセージのMap。
     */
    public static final Map<String, Integer> ROSTER_REQUEST_ERROR_MESSAGES = new HashMap<String, Integer>() {{
        // 共通エラー ※SessionDetailErrorなし
        put(SessionError.ADD_CONTACT_REQUEST_FAILED.toString(), R.string.error_roster_commons);

        // Keys are plain concatenation with no separator. Here, the text of
        // ADD_CONTACT_REQUEST_FAILED is directly followed by that of CONTACT_ERROR_CID_IS_SELF,
        // and getMessage must build its keys in the same way.
        put(SessionError.ADD_CONTACT_REQUEST_FAILED.toString() + SessionDetailError.CONTACT_ERROR_CID_IS_SELF.toString(), R.string.error_roster_cid_is_self); //自cid
        put(SessionError.ADD_CONTACT_REQUEST_FAILED.toString() + SessionDetailError.CONTACT_ERROR_INVALID_NAME_CHARACTER.toString(), R.string.error_roster_commons); // 不正な文字列
        put(SessionError.ADD_CONTACT_REQUEST_FAILED.toString() + SessionDetailError.CONTACT_ERROR_INVALID_NAME_KANA_CHARACTER.toString(), R.string.error_roster_invalid_kana_character); // カナ文字列エラー 不正な文字列
        put(SessionError.ADD_CONTACT_REQUEST_FAILED.toString() + SessionDetailError.CONTACT_ERROR_UDC_ID_NOT_EXIST.toString(), R.string.error_roster_udcid_notexist); // UDCIDが存在しない
        put(SessionError.ADD_CONTACT_REQUEST_FAILED.toString() + SessionDetailError.CONTACT_ERROR_SIZE_SELF.toString(), R.string.error_roster_size_self); // 自身のRosterが最大数に到達
        put(SessionError.ADD_CONTACT_REQUEST_FAILED.toString() + SessionDetailError.CONTACT_ERROR_SIZE_ANOTHER.toString(), R.string.error_roster_size_another); // 追加先のRosterが最大数に到達
        put(SessionError.ADD_CONTACT_REQUEST_FAILED.toString() + SessionDetailError.CONTACT_ERROR_REGISTERED.toString(), R.string.error_roster_registered); // 既に登録済み

        // Each request type that has detail entries also has a bare key. A detail not listed for
        // that type therefore falls back to the common roster message.
        put(SessionError.EDIT_CONTACT_REQUEST_FAILED.toString(), R.string.error_roster_commons);
        put(SessionError.EDIT_CONTACT_REQUEST_FAILED.toString() + SessionDetailError.CONTACT_ERROR_INVALID_NAME_CHARACTER.toString(), R.string.error_roster_commons); // 不正な文字列
        put(SessionError.EDIT_CONTACT_REQUEST_FAILED.toString() + SessionDetailError.CONTACT_ERROR_INVALID_NAME_KANA_CHARACTER.toString(), R.string.error_roster_invalid_kana_character); // カナ文字列エラー 不正な文字列
        put(SessionError.EDIT_CONTACT_REQUEST_FAILED.toString() + SessionDetailError.CONTACT_ERROR_UNREGISTERED.toString(), R.string.error_roster_unregistered); // 未登録

        put(SessionError.DELETE_CONTACT_REQUEST_FAILED.toString(), R.string.error_roster_commons);
        put(SessionError.DELETE_CONTACT_REQUEST_FAILED.toString() + SessionDetailError.CONTACT_ERROR_UNREGISTERED.toString(), R.string.error_roster_unregistered); // 未登録

        // Timeout errors have only bare keys, so any detail passed with them resolves to the
        // common message.
        put(SessionError.ACCEPT_CONTACT_REQUEST_TIMEOUT.toString(), R.string.error_roster_commons);
        put(SessionError.REJECT_CONTACT_REQUEST_TIMEOUT.toString(), R.string.error_roster_commons);
    }};

    /**
     * RosterRequestErrorとSessionDetailErrorの対応するメッセージを返します。
     *
     * @param xContext Context
     * @param xRosterRequestError  RosterRequestError
     * @return メッセージ
     */
    public static String getMessage(Context xContext, SessionError xRosterRequestError) {
        return getMessage(xContext, xRosterRequestError, NO_DETAIL_ERROR);
    }

    /**
     * RosterRequestError/SessionDetailErrorの対応するメッセージを返します。
     *
     * @param xContext           Context
     * @param xRosterRequestError  RosterRequestError
     * @param xSessionDetailError SessionDetailError 有効なSessionDetailError
     * @return メッセージ
     * メッセージが未定義の場合はログに警告を出力し、空文字を返します
     */
    public static String getMessage(
            Context xContext,
            SessionError xRosterRequestError,
            SessionDetailError xSessionDetailError
    ) {
        String messageKey;
        // Any non-null detail adds its toString to the key, while the sentinel adds nothing, so
        // the combined key equals the bare key.
        if (xSessionDetailError == NO_DETAIL_ERROR) {
            messageKey = "";
        } else {
            messageKey = xSessionDetailError.toString();
        }

        // Worked case: EDIT_CONTACT_REQUEST_FAILED with CONTACT_ERROR_CID_IS_SELF has no combined
        // entry, so the second lookup yields error_roster_commons.
        Integer resourceId = ROSTER_REQUEST_ERROR_MESSAGES.get(xRosterRequestError.toString() + messageKey);
        if (resourceId == null) {
            resourceId = ROSTER_REQUEST_ERROR_MESSAGES.get(xRosterRequestError.toString());
            if (resourceId == null) {
                //例外パターンとしてログファイルに警告を出し空文字を返す
                LOGGER.warn(String.format("Message not found. %s", xRosterRequestError));
                return "";
            }
        }

        return xContext.getString(resourceId);
    }
}
