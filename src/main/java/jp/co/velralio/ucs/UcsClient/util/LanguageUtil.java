/*
 * Reports whether the default locale's language code is Japanese. The locale is read on each call,
 * so locale changes are picked up.
 */
package jp.co.velralio.ucs.UcsClient.util;

import java.util.Locale;

/**
 * 言語判定に関するユーティリティクラス
 */
public class LanguageUtil {


    /** 日本語言語IDコード */
	private static final String LANGUAGE_JAPANESE = "ja";

    /**
     * 言語判定
     * 日本語の場合、true
     * それ以外、false を返却
     *
     * @return 判定結果
     */
	public static boolean isJapanese(){
        Locale locale = Locale.getDefault();
        return locale.getLanguage().equals(LANGUAGE_JAPANESE);
	}

}
