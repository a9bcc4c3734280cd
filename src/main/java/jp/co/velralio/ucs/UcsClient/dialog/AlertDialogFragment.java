/*
 * Generic alert dialog with an optional title and up to two buttons. Factory methods store the
 * texts as arguments, and a null button label leaves that button out. Clicks and cancel are
 * forwarded to an optional AlertDialogListener before dismissal. Every instance shows under one
 * fixed tag. Showing a new one first dismisses any visible dialog under that tag and tells its
 * listener through onDismissExclusiveDialog.
 */
package jp.co.velralio.ucs.UcsClient.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

public class AlertDialogFragment extends DialogFragment {
	/**
	 * Because this tag is shared by all instances, including subclasses, deleteDialogFragment can
	 * find whichever alert is currently showing.
	 */
	private static final String TAG = "alert_dialog";
	/**
	 * Protected so that subclasses building their own buttons can notify it.
	 */
	protected AlertDialogListener listener;

	public static AlertDialogFragment newInstanceWithPositiveButton(
			final String title, final String message,
			final String positiveButton) {
		// The null negative label makes onCreateDialog skip the negative button.
		return newInstancePositiveAndNegativeButton(title, message,
				positiveButton, null);
	}

	public static AlertDialogFragment newInstanceWithNegativeButton(
			final String title, final String message,
			final String negativeButton) {
		return newInstancePositiveAndNegativeButton(title, message, null,
				negativeButton);
	}

	public static AlertDialogFragment newInstancePositiveAndNegativeButton(
			final String title, final String message,
			final String positiveButton, final String negativeButton) {
		final AlertDialogFragment fragment = new AlertDialogFragment();
		final Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("message", message);
		bundle.putString("positiveButton", positiveButton);
		bundle.putString("negativeButton", negativeButton);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final String title = getArguments().getString("title");
		final String message = getArguments().getString("message");
		final String positiveButton = getArguments().getString("positiveButton");
		final String negativeButton = getArguments().getString("negativeButton");

		// The message is set even when null; only the title and the button labels are
		// null-checked.
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(message);
		if (title != null) {
			builder.setTitle(title);
		}

		// Set positive button if it needs
		if (positiveButton != null) {
			builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog,
						final int which) {
					if (listener != null) {
						listener.onPositiveClick();
					}
					AlertDialogFragment.this.dismiss();
				}
			});
		}

		// Set negative button if it needs
		if (negativeButton != null) {
			builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog,
						final int which) {
					if (listener != null) {
						listener.onNegativeClick();
					}
					AlertDialogFragment.this.dismiss();

				}
			});
		}
		return builder.create();
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) {
			listener.onCancel();
		}
	}

	/**
	 * Called only from deleteDialogFragment, when another alert is about to replace this one.
	 */
	private void onDismissExclusiveDialog() {
		if (listener != null) {
			listener.onDismissExclusiveDialog();
		}
	}

	public void setDialogListener(final AlertDialogListener listener) {
		this.listener = listener;
	}

	public AlertDialogListener getListener() {
		return listener;
	}

	public void removeDialogListener() {
		listener = null;
	}

	@Deprecated
	@Override
	public final void show(final FragmentManager manager, String tag) {
		// The tag argument is ignored. Every show goes through the fixed TAG so that
		// deleteDialogFragment can locate the dialog.
		show(manager);
	}

	public void show(final FragmentManager manager) {
		// Any alert already visible under TAG is removed before this one is added, so successive
		// calls replace each other instead of stacking.
		deleteDialogFragment(manager);
		super.show(manager, TAG);
	}

	/**
	 * If the dialog fragment has been shown with the {@link #TAG}, dismiss and
	 * delete the dialog.
	 */
	public static void deleteDialogFragment(
			final FragmentManager fragmentManager) {
		// Whatever is registered under TAG must be an AlertDialogFragment or a subclass for this
		// cast to succeed.
		final AlertDialogFragment dialogFragment = (AlertDialogFragment) fragmentManager
				.findFragmentByTag(TAG);
		if (dialogFragment == null) {
			return;
		}
		final Dialog dialog = dialogFragment.getDialog();
		if (dialog == null) {
			return;
		}
		// A fragment whose dialog is not showing is left in place, and its listener is not told.
		if (!dialog.isShowing()) {
			return;
		}

		// The listener is told first. dismiss does not trigger onCancel, so
		// onDismissExclusiveDialog is its only signal of displacement.
		dialogFragment.onDismissExclusiveDialog();
		dialogFragment.dismiss();
	}

}
