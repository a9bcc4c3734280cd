/*
 * Builds one dialog message from several parts, separated by the platform line separator.
 */
package jp.co.velralio.ucs.UcsClient.util;

/**
 * ダイアログ用メッセージに関するユーティリティクラス
 */
public class MessageUtil {

    /**
     * メッセージを改行(システムの行区切り文字)で連結します。
     * 空文字も1行として残します。省略する場合は呼び出し側で渡さないようにしてください。
     *
     * @param messages 連結するメッセージ
     * @return 連結したメッセージ
     */
    public static String createMessageWithLineSeparator(String... messages) {
        String lineSeparator = System.getProperty("line.separator");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < messages.length; i++) {
            // The separator goes before every part but the first, so ("a", "b") gives "a",
            // separator, "b" with none trailing, and no arguments give "".
            if (i > 0) {
                builder.append(lineSeparator);
            }
            builder.append(messages[i]);
        }
        return builder.toString();
    }
}
