package jp.co.velralio.ucs.UcsClient.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.velralio.ucs.UcsClient.R;

/**
 * Spinner with a message, optionally with a Cancel button. Not cancelable unless the caller calls
 * setCancelable(true) before show.
 *
 * It is shown under the caller's tag, never under AlertDialogFragment's fixed tag: that class
 * casts whatever is registered there to AlertDialogFragment.
 */
public class ProgressDialogFragment extends DialogFragment {

	private DialogListener listener;

	/**
	 * Without a Cancel button.
	 */
	public static ProgressDialogFragment newInstance(final String title, final String message) {
		return newInstance(title, message, false);
	}

	/**
	 * An empty or null title shows no title area.
	 */
	public static ProgressDialogFragment newInstance(final String title, final String message,
			final boolean showCancelButton) {
		final ProgressDialogFragment fragment = new ProgressDialogFragment();
		final Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("message", message);
		bundle.putBoolean("showCancelButton", showCancelButton);
		fragment.setArguments(bundle);
		// Set here and not in onCreate, so a setCancelable(true) made by the caller before show
		// is kept.
		fragment.setCancelable(false);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final String title = getArguments().getString("title");
		final String message = getArguments().getString("message");
		final boolean showCancelButton = getArguments().getBoolean("showCancelButton");

		final View contentView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_progress, null);
		final TextView messageText = (TextView) contentView.findViewById(R.id.progress_dialog_message);
		messageText.setText(message);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(contentView);
		if (title != null && !title.isEmpty()) {
			builder.setTitle(title);
		}
		if (showCancelButton) {
			// The real click handling is attached in onStart, so the button does not close the
			// dialog by itself.
			builder.setNegativeButton(getString(R.string.commons_button_cancel), null);
		}
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Cancel only tells the listener: the listener decides whether the cancel is accepted
		// and then hides the dialog itself. Without a listener, Cancel just closes the dialog.
		final AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog == null) {
			return;
		}
		final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (negativeButton != null) {
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (listener != null) {
						listener.onNegativeClick();
					} else {
						dismiss();
					}
				}
			});
		}
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) {
			listener.onCancel();
		}
	}

	public void setDialogListener(final DialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Final so that no subclass skips the duplicate check. Callers keep one instance and may call
	 * show again while it is still shown; that second call does nothing.
	 */
	@Override
	public final void show(final FragmentManager manager, final String tag) {
		if (isAdded() || isShowing(manager, tag)) {
			return;
		}
		super.show(manager, tag);
	}

	private boolean isShowing(final FragmentManager manager, final String tag) {
		final ProgressDialogFragment fragment;
		try {
			fragment = (ProgressDialogFragment) manager.findFragmentByTag(tag);
		} catch (final ClassCastException e) {
			// The fragment with the same tag is not ProgressDialogFragment
			return false;
		}
		if (fragment == null) {
			return false;
		}
		return DialogUtil.isShowingDialog(fragment.getDialog());
	}

}
