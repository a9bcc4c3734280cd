/*
 * Callbacks from AlertDialogFragment: positive or negative click, cancel, and being displaced by
 * another alert.
 */
package jp.co.velralio.ucs.UcsClient.dialog;

public interface AlertDialogListener {

	void onPositiveClick();

	void onNegativeClick();

	void onCancel();

	void onDismissExclusiveDialog();
}
