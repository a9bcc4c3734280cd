/*
 * Decides whether a service is running by comparing the given name with the class name of every
 * service that ActivityManager reports as running. A match needs the fully qualified class name.
 */
package jp.co.velralio.ucs.UcsClient.util;

import android.app.ActivityManager;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * サービスの起動情報を取得するクラス
 */
public class ServiceRunningChecker {

    /**
     * ログ識別子
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceRunningChecker.class);



    /** サービス起動状態判定
     * 指定されたサービスが起動中か判定します。
     * @param xContext サービスクラスに渡されたContext
     * @param xServiceName サービスクラス名
     * @return サービスが起動中ならtrue、そうでなければfalse
     */
    public static boolean isActiveService(Context xContext, String xServiceName) {

        ActivityManager manager =
                (ActivityManager) xContext.getSystemService(Context.ACTIVITY_SERVICE);

        // From API 26, getRunningServices is deprecated and returns only the caller's own
        // services, so there only this app's services can match. Integer.MAX_VALUE asks for the
        // whole list without a cap.
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {

            if (service.service.getClassName().equals(xServiceName)) {
                return true;
            }
        }

        return false;
    }

}
