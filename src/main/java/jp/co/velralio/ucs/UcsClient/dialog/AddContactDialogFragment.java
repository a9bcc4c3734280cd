/*
 * Dialog for entering a contact's cid, name and kana, prefilled from the arguments given to
 * newInstance. The Done button is enabled only while the cid is exactly 12 characters and the name
 * is non-empty. That check is repeated when the dialog starts, on each text change in the cid and
 * name fields, and on each focus change of those fields. Button clicks and cancel go to an
 * optional DialogListener, and callers read the entered text through getCid, getName and getKana.
 * The show override skips showing while a dialog under the same tag is on screen.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import jp.co.velralio.ucs.UcsClient.R;
import jp.co.velralio.ucs.UcsClient.util.LanguageUtil;

public class AddContactDialogFragment extends DialogFragment implements
		TextWatcher, View.OnFocusChangeListener {

	/**
	 * This is an exact length, not an upper bound. isDoneButtonEnable compares with ==, so a cid
	 * of 11 or 13 characters keeps Done disabled.
	 */
	private final static int CID_MAX_LENGTH = 12;
	private EditText cidEditText;
	private EditText nameEditText;
	private EditText kanaEditText;
	/**
	 * Optional: every callback site checks for null, so with no listener nothing is notified.
	 */
	private DialogListener listener;

	/**
	 * The values are stored as fragment arguments, which Android keeps across fragment
	 * re-creation. onCreateDialog reads them back under the same keys.
	 */
	public static AddContactDialogFragment newInstance(final String cid,
			final String name, final String kana) {
		final AddContactDialogFragment fragment = new AddContactDialogFragment();
		final Bundle bundle = new Bundle();
		bundle.putString("cid", cid);
		bundle.putString("name", name);
		bundle.putString("kana", kana);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		final String cid = getArguments().getString("cid");
		final String name = getArguments().getString("name");
		final String kana = getArguments().getString("kana");

		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final View textEntryView = inflater.inflate(
				R.layout.add_contact_dialog, null);
		cidEditText = (EditText) textEntryView
				.findViewById(R.id.contact_dialog_cid_edit);
		nameEditText = (EditText) textEntryView
				.findViewById(R.id.contact_dialog_name_edit);
		kanaEditText = (EditText) textEntryView
				.findViewById(R.id.contact_dialog_kana_edit);

		// The kana field is only hidden, not removed, so getKana still works when it is invisible.
		if (!LanguageUtil.isJapanese()) {
			kanaEditText.setVisibility(View.GONE);
		}
		cidEditText.setText(cid);
		cidEditText.setHint(getString(R.string.roster_title_text_field_cid)
				+ "(" + getString(R.string.roster_title_text_field_required)
				+ ")");
		nameEditText.setText(name);
		nameEditText.setHint(getString(R.string.roster_title_text_field_name)
				+ "(" + getString(R.string.roster_title_text_field_required)
				+ ")");
		kanaEditText.setText(kana);
		kanaEditText.setHint(getString(R.string.roster_title_text_field_kana));

		// Watchers are attached only after the initial setText calls, so prefilling does not fire
		// them. Only cid and name are watched because only they decide whether Done is enabled.
		cidEditText.addTextChangedListener(this);
		cidEditText.setOnFocusChangeListener(this);
		nameEditText.addTextChangedListener(this);
		nameEditText.setOnFocusChangeListener(this);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.roster_title_add_contact))
				.setView(textEntryView)
				.setPositiveButton(getString(R.string.roster_button_done),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								if (listener != null) {
									listener.onPositiveClick();
								}
								// The listener is notified before dismissal; the fields stay
								// readable through getCid and the other getters.
								AddContactDialogFragment.this.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.commons_button_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								if (listener != null) {
									listener.onNegativeClick();
								}
								AddContactDialogFragment.this.dismiss();
							}
						});

		return builder.create();

	}

	@Override
	public void onStart() {
		super.onStart();
		// AlertDialog buttons exist only once the dialog is shown, so the initial enabled state is
		// set here rather than in onCreateDialog.
		final Button positiveButton = getDialogPositiveButton();
		if (positiveButton != null) {
			positiveButton.setEnabled(isDoneButtonEnable(cidEditText.getText()
					.toString(), nameEditText.getText().toString()));
		}
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) {
			listener.onCancel();
		}
	}

	private Button getDialogPositiveButton() {
		// getDialog is null until the dialog has been created; callers then skip updating the
		// button.
		final AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog == null) {
			return null;
		}
		return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
	}

	private boolean isDoneButtonEnable(final String cid, final String name) {
		// Example: cid "123456789012" (12 characters) with name "A" enables Done. An empty name,
		// or a 10-character cid, disables it. Length counts characters, not digits.
		if (cid.length() == CID_MAX_LENGTH && name.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setListener(final DialogListener listener) {
		this.listener = listener;
	}

	public void removeListener() {
		this.listener = null;
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start,
			final int count, final int after) {
		// Disables Done for the duration of the edit; onTextChanged then recomputes it.
		final Button positiveButton = getDialogPositiveButton();
		if (positiveButton != null) {
			positiveButton.setEnabled(false);
		}
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start,
			final int before, final int count) {
		final Button positiveButton = getDialogPositiveButton();
		if (positiveButton != null) {
			// Both fields are re-read instead of using s, because this watcher is shared by the
			// cid and name fields.
			positiveButton.setEnabled(isDoneButtonEnable(cidEditText.getText()
					.toString(), nameEditText.getText().toString()));
		}
	}

	@Override
	public void afterTextChanged(final Editable s) {

	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		// Rechecks on every focus gain or loss of either watched field, whichever field it is.
		final Button positiveButton = getDialogPositiveButton();
		if (positiveButton != null) {
			positiveButton.setEnabled(isDoneButtonEnable(cidEditText.getText()
					.toString(), nameEditText.getText().toString()));
		}
	}

	@Override
	public final void show(final FragmentManager manager, String tag) {
		// While a dialog with this tag is visible, the call does nothing, so repeated calls do not
		// stack duplicate dialogs.
		if (!isShowing(manager, tag)) {
			super.show(manager, tag);
		}
	}

	private boolean isShowing(final FragmentManager fragmentManager,
			String tag) {
		final AddContactDialogFragment fragment;
		try {
			// A fragment of another type under the same tag counts as not showing, so this dialog
			// is shown anyway.
			fragment = (AddContactDialogFragment) fragmentManager
					.findFragmentByTag(tag);
		} catch (final ClassCastException e) {
			return false;
		}

		if (fragment == null) {
			return false;
		} else {
			// DialogUtil decides visibility from the existing fragment's dialog.
			return DialogUtil.isShowingDialog(fragment.getDialog());
		}

	}

	public String getCid() {
		// Valid only after onCreateDialog has assigned the field; an earlier call throws
		// NullPointerException.
		return cidEditText.getText().toString();
	}

	public String getName() {
		return nameEditText.getText().toString();
	}

	public String getKana() {
		return kanaEditText.getText().toString();
	}

}
