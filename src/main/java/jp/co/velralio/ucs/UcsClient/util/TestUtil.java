/*
 * Supports screenshot generation. A build flag tells whether the screen-test configuration is
 * active, and getLocalContext returns a Context whose resources resolve in a chosen language.
 */
package jp.co.velralio.ucs.UcsClient.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

import jp.co.velralio.ucs.UcsClient.BuildConfig;

/**
 * スクリーンショット自動生成に関するユーティリティクラス<br>
 */
public class TestUtil {

    /**
     * スクリーンショットテスト用の設定かどうか判定<br>
     * ビルドコンフィグレーションにより{@link BuildConfig#IS_SCREEN_TEST}が<br>
     * falseのときは必ずfalseを返す
     * @return スクリーンショットテスト用の設定(true)か否か(false)
     */
    public static boolean isScreenTest() {
        return BuildConfig.IS_SCREEN_TEST;
    }

    /**
     * 指定された言語のContextを取得する
     *
     * @param context
     * @param localeStr 言語タグ
     * @return 指定された言語のContext
     */
    public static Context getLocalContext(Context context, String localeStr){
        // Copies the current configuration, so only the locale changes and the original context's
        // configuration is left as it was.
        Configuration config = new Configuration(context.getResources().getConfiguration());

        // The two Chinese tags are split explicitly into language and region. Any other value is
        // passed whole as the language code.
        if ("zh-CN".equals(localeStr)) {
            config.setLocale(new Locale("zh", "CN"));
        } else if ("zh-TW".equals(localeStr)) {
            config.setLocale(new Locale("zh", "TW"));
        } else {
            config.setLocale(new Locale(localeStr));
        }

        return new ContextWrapper(context.createConfigurationContext(config));
    }
}
