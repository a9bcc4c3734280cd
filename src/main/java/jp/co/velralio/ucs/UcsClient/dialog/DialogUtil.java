/*
 * Provides a static check that a dialog exists and is currently visible; the private constructor
 * keeps the class from being instantiated.
 */
package jp.co.velralio.ucs.UcsClient.dialog;

import android.app.Dialog;

public class DialogUtil {

    private DialogUtil() {
    }

    public static boolean isShowingDialog(Dialog dialog) {

        if (dialog == null) {
            return false;
        }

        if (!dialog.isShowing()) {
            return false;
        }

        return true;
    }

}
