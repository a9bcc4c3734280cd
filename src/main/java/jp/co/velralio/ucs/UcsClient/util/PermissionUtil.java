/*
 * Handles runtime permissions for the app. It picks the permission set for the running Android
 * release, checks whether each one is granted, requests them, judges the grant results, and shows
 * a dialog that can open the app's system settings page. getPermissions and
 * getPermissionsDialogMessage use the same API-level cutoff, so the check, the request and the
 * dialog text always refer to the same set. Below API 23, checks report every permission as
 * granted and requests do nothing.
 */
package jp.co.velralio.ucs.UcsClient.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import jp.co.velralio.ucs.UcsClient.R;
import jp.co.velralio.ucs.UcsClient.dialog.AlertDialogFragment;
import jp.co.velralio.ucs.UcsClient.dialog.AlertDialogListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * マシュマロランタイムパーミッション用ユーティリティクラス。<br>
 */
public class PermissionUtil {

    /**
     * Permissions(UCSClient内で利用するPermission群)
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE
    };

	/** Permissions（Android12以上対応にてPermissionが変更された分岐用） */
	private static final String[] PERMISSIONS_12_OR_HIGHER = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.BLUETOOTH_CONNECT
	};

	/**
     * ロガー
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PermissionUtil.class);

    /**
     * UCSClient内に登録されているパーミッションを取得する
     * @param activity アクティビティクラス
     * @return 全パーミッションが許可されている場合 true、それ以外は false
     * 「android.os.Build.VERSION.SDK_INT < 23」の場合は permission の許可無しと同じ動きになるのでtrueを返す。
     */
    public static boolean hasSelfPermissions(Activity activity) {
        // Stops at the first permission that is not granted and logs only that one, so a single
        // denied entry makes the whole result false.
        for (String permission : getPermissions()) {
            if (!hasSelfPermission(activity, permission)) {
                LOGGER.info("not have permission. permission={}", permission);
                return false;
            }
        }
        LOGGER.info("All permissions are allowed");
        return true;
    }

    /**
     * UCSClient内に登録されているパーミッションを許可するようにリクエストする
     * @param activity アクティビティクラス
     * @param requestCode リクエスト識別子
     * 「android.os.Build.VERSION.SDK_INT < 23」の場合は何もしない。
     */
    public static void requestPermissions(Activity activity, int requestCode) {
        // Activity.requestPermissions exists only from API 23 on, so this guard also keeps older
        // releases from reaching that call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        LOGGER.info("requestPermissions()");
        // The platform delivers the outcome to the activity's onRequestPermissionsResult with this
        // requestCode. checkGrantResults can evaluate the int array passed there.
        activity.requestPermissions(getPermissions(), requestCode);
    }

    /**
     * パーミッションに関するアラートを表示する
     * @param activity アクティビティクラス
     */
    public static void showAlertDialog(final Activity activity) {
        LOGGER.info("showAlertDialog.");

        // The message follows the same API-level split as getPermissions, so the text shown
        // matches the set that was requested.
        String permissionsDialogMessage = getPermissionsDialogMessage(activity);
        AlertDialogFragment instance
                = AlertDialogFragment.newInstancePositiveAndNegativeButton
                (activity.getString(R.string.permission_dialog_title), //Title
                        permissionsDialogMessage, //Message
                        activity.getString(R.string.permission_dialog_setting), //PositiveButton
                        activity.getString(R.string.commons_button_cancel)); //NegativeButton

        //リスナー登録
        instance.setDialogListener(new AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                LOGGER.info("Show System Setting App.");

                // OSの設定アプリを起動してユーザに権限許可を促す
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
                // NEW_TASK starts the settings screen as its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }

            // The negative, cancel and dismiss callbacks take no action here, so permissions stay
            // unchanged until the user grants them in settings.
            @Override
            public void onNegativeClick() {
                //未サポート
            }

            @Override
            public void onCancel() {
                //未サポート
            }

            @Override
            public void onDismissExclusiveDialog() {
                //未サポート
            }

        });

        //アラート表示
        instance.show(activity.getFragmentManager());
    }

    /**
     * すべての権限が許可されているか判断します<br>
     * @param grantResults 権限状態
     * @return すべて許可されている場合、true
     */
    public static boolean checkGrantResults(final int... grantResults) {
        // The platform passes an empty array when a permission request is cancelled. The loop
        // below would return true for an empty array, so the empty case is rejected with an
        // exception instead of counting as all granted.
        if (grantResults.length == 0) {
            throw new IllegalArgumentException("grantResults is empty");
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                LOGGER.info("call checkGrantResults()." +
                        "The permission(s) was not allowed");
                return false;
            }
        }
        LOGGER.info("call checkGrantResults()." +
                "All permissions are allowed");
        return true;
    }

    private static boolean hasSelfPermission(final Activity activity, final String permission) {
        // Below API 23, permissions are granted at install time, so each one is reported as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

	/**
	 * @return PERMISSIONS / PERMISSIONS_12_OR_HIGHER
	 */
	private static String[] getPermissions() {
		// Android12以上対応：権限追加がある場合はPERMISSIONS_12_OR_HIGHERに処理追加
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PERMISSIONS_12_OR_HIGHER : PERMISSIONS;
	}

	/**
	 * @return PermissionsDialogMessage(Android ver12以上対応の分岐あり)
	 */
	private static String getPermissionsDialogMessage(Activity activity) {
		// The S cutoff here must stay the same as in getPermissions; if the two differ, the dialog
		// text no longer describes the requested set.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
			activity.getString(R.string.permission_dialog_message_12_or_higher) :
			activity.getString(R.string.permission_dialog_message);
	}

}
