/*
 * Reads the installed app's version name and decides whether it is below a required version given
 * as dot-separated numbers. isNeedToUpdate calls getApplicationVersion, then walks both strings
 * one component at a time and answers on the first component that differs.
 */
package jp.co.velralio.ucs.UcsClient.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * バージョンユーティリティクラス
 */
public class VersionUtil {

    /**
     *  Loggerクラスインスタンス
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(VersionUtil.class);

    /**
     * アプリケーションのバージョンを取得する
     * @param context
     * @return バージョン情報
     */
    public static String getApplicationVersion(Context context) {
        // Stays empty when the package lookup fails, which isNeedToUpdate then answers with false.
        String version = "";

        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            version = info.versionName;

        } catch (NameNotFoundException e) {
            LOGGER.error("Can not get application version.", e);
        }
        return version;
    }

    /**
     * アプリケーションのバージョンとcritical_versionの比較
     * @param context コンテキスト
     * @param criticalVersion クリティカルバージョン
     * @return アップデートが必要な場合真
     */
    public static boolean isNeedToUpdate(Context context, String criticalVersion) {
        // Empty input on either side answers false before any tokenizing.
        if (criticalVersion.isEmpty()) {
            LOGGER.info("critical version is empty");
            return false;
        }

        String appVersion = VersionUtil.getApplicationVersion(context);

        if (appVersion.isEmpty()) {
            LOGGER.info("application version is empty");
            return false;
        }

        StringTokenizer criticalVersionTokens = new StringTokenizer(criticalVersion, ".");
        StringTokenizer appVersionTokens = new StringTokenizer(appVersion, ".");

        String currentCriticalVersion = criticalVersionTokens.nextToken();
        String currentAppVersion = appVersionTokens.nextToken();
        // The loop runs while either string still has components, and a side that has run out
        // supplies 0. For example, critical 1.2.1 against app 1.2 compares 1=1, then 2=2, then 1
        // against the padded 0 and returns true, while 1.2 against 1.2.0 ends equal.
        boolean hasNextToken = true;

        while (hasNextToken) {
            try {
                // A component that is not a plain integer, such as 0-beta in 1.0-beta, ends the
                // comparison with false.
                int critical = Integer.parseInt(currentCriticalVersion);
                int app = Integer.parseInt(currentAppVersion);

                //アップデートの必要なし
                if (critical < app) {
                    return false;
                }
                //アップデートが必要
                else if (critical > app) {
                    return true;
                }
            } catch (NumberFormatException e) {
                //アップデートの必要なし
                return false;
            }

            if (true == criticalVersionTokens.hasMoreTokens()) {
                currentCriticalVersion = criticalVersionTokens.nextToken();
            } else {
                currentCriticalVersion = "0";
                hasNextToken = false;
            }
            if (true == appVersionTokens.hasMoreTokens()) {
                currentAppVersion = appVersionTokens.nextToken();
                // Setting the flag again keeps the loop going when only the app version has
                // components left after the critical branch cleared it.
                hasNextToken = true;
            } else {
                currentAppVersion = "0";
            }
        }
        // Reached only when every component matched, so equal versions give false.
        return false;
    }

}
