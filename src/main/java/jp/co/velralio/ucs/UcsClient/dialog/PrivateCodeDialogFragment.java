/*
 * Builds its view in onCreateDialog and keeps the EditText in a field, then registers itself as
 * that field's TextWatcher, so every text change runs updatePositiveButton; onStart sets the
 * button's first state once the buttons exist. OK passes the typed code to the listener and Cancel
 * calls onNegativeClick, each then dismissing the dialog. A cancel of the dialog instead reaches
 * the listener through onCancel. show does nothing when a PrivateCodeDialogFragment under the same
 * tag already has a showing dialog, as DialogUtil.isShowingDialog reports.
 */
package jp.co.velralio.ucs.UcsClient.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import jp.co.velralio.ucs.UcsClient.R;

/**
 * Asks for the code of a restricted (private) conference. OK is enabled only while a code is
 * entered.
 */
public class PrivateCodeDialogFragment extends DialogFragment implements TextWatcher {

	/**
	 * Assigned in onCreateDialog and read by updatePositiveButton and the OK handler, so both rely
	 * on onCreateDialog having run.
	 */
	private EditText privateCodeEditText;
	/**
	 * May be null, so every callback checks it before calling.
	 */
	private Listener listener;

	/**
	 * The buttons dismiss rather than cancel, so each close calls one method: OK gives
	 * onPositiveClick, Cancel gives onNegativeClick, and a cancel of the dialog gives onCancel.
	 */
	public interface Listener {

		/**
		 * privateCode is the field text as typed, not trimmed, so a code of only spaces also
		 * reaches here.
		 */
		void onPositiveClick(String privateCode);

		void onNegativeClick();

		void onCancel();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final View contentView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_private_code, null);
		privateCodeEditText = (EditText) contentView.findViewById(R.id.private_code_edit);
		// Added only after the field is assigned, because onTextChanged reads privateCodeEditText
		// through updatePositiveButton.
		privateCodeEditText.addTextChangedListener(this);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.contact_text_restricted_conference))
				.setView(contentView)
				.setPositiveButton(getString(R.string.commons_button_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// The code is read before dismiss, while the view still exists.
								if (listener != null) {
									listener.onPositiveClick(privateCodeEditText.getText().toString());
								}
								PrivateCodeDialogFragment.this.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.commons_button_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								if (listener != null) {
									listener.onNegativeClick();
								}
								PrivateCodeDialogFragment.this.dismiss();
							}
						});
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Buttons exist only once the dialog is shown, so the initial state is set here.
		updatePositiveButton();
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) {
			listener.onCancel();
		}
	}

	/**
	 * A null listener is allowed: the buttons then only close the dialog.
	 */
	public void setListener(final Listener listener) {
		this.listener = listener;
	}

	private void updatePositiveButton() {
		final AlertDialog dialog = (AlertDialog) getDialog();
		// Null until the dialog is created; nothing is changed then, and onStart sets the state
		// later.
		if (dialog == null) {
			return;
		}
		// getButton gives null before the dialog is shown, hence the check below.
		final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (positiveButton != null) {
			// Typing "7" makes the length 1 and enables OK; deleting it back to length 0 disables
			// it again.
			positiveButton.setEnabled(privateCodeEditText.getText().length() > 0);
		}
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count,
			final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before,
			final int count) {
		// Runs on deletes as well as inserts, so the button always follows the current length.
		updatePositiveButton();
	}

	@Override
	public void afterTextChanged(final Editable s) {
	}

	@Override
	public final void show(final FragmentManager manager, final String tag) {
		if (!isShowing(manager, tag)) {
			super.show(manager, tag);
		}
	}

	private boolean isShowing(final FragmentManager manager, final String tag) {
		final PrivateCodeDialogFragment fragment;
		try {
			// A fragment of another class under this tag fails the cast; that case and a null
			// result both let show go ahead.
			fragment = (PrivateCodeDialogFragment) manager.findFragmentByTag(tag);
		} catch (final ClassCastException e) {
			// The fragment with the same tag is not PrivateCodeDialogFragment
			return false;
		}
		if (fragment == null) {
			return false;
		}
		// A fragment that is still registered but whose dialog is not showing does not block a new
		// show.
		return DialogUtil.isShowingDialog(fragment.getDialog());
	}

}
