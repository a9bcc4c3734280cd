/*
 * Keeps the prefill values in the fragment's arguments, so they are restored with the fragment,
 * and onCreateDialog writes them into the two fields it stores. OK and Cancel each call the shared
 * DialogListener and then dismiss, while a cancel of the dialog reaches the listener through
 * onCancel. The listener gets no values: getUserName and getPassword read the fields directly, so
 * they must be called while the view still exists. show skips a second display when a
 * ProxySettingDialogFragment under the same tag is already showing.
 */
package jp.co.velralio.ucs.UcsClient.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import jp.co.velralio.ucs.UcsClient.R;

/**
 * Asks for the proxy user name and password. The caller reads them with getUserName and
 * getPassword in onPositiveClick.
 */
public class ProxySettingDialogFragment extends DialogFragment {

	/**
	 * Assigned in onCreateDialog; the getters read them, so neither getter may be called before
	 * the dialog is created.
	 */
	private EditText userNameEditText;
	private EditText passwordEditText;
	private DialogListener listener;

	/**
	 * The values prefill the fields; either may be empty.
	 */
	public static ProxySettingDialogFragment newInstance(final String userName,
			final String password) {
		final ProxySettingDialogFragment fragment = new ProxySettingDialogFragment();
		final Bundle bundle = new Bundle();
		bundle.putString("userName", userName);
		bundle.putString("password", password);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final String userName = getArguments().getString("userName");
		final String password = getArguments().getString("password");

		final View contentView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_proxy_setting, null);
		userNameEditText = (EditText) contentView.findViewById(R.id.proxy_setting_user_name_edit);
		passwordEditText = (EditText) contentView.findViewById(R.id.proxy_setting_password_edit);
		userNameEditText.setText(userName);
		passwordEditText.setText(password);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.proxy_setting_title))
				.setView(contentView)
				.setPositiveButton(getString(R.string.commons_button_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								if (listener != null) {
									// Called before dismiss, so the listener can still read both
									// fields through getUserName and getPassword.
									listener.onPositiveClick();
								}
								ProxySettingDialogFragment.this.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.commons_button_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								if (listener != null) {
									listener.onNegativeClick();
								}
								ProxySettingDialogFragment.this.dismiss();
							}
						});
		return builder.create();
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);
		// Only a cancel of the dialog reaches here; the buttons dismiss instead, so each close
		// gives the listener one callback.
		if (listener != null) {
			listener.onCancel();
		}
	}

	public void setDialogListener(final DialogListener listener) {
		this.listener = listener;
	}

	@Override
	public final void show(final FragmentManager manager, final String tag) {
		if (!isShowing(manager, tag)) {
			super.show(manager, tag);
		}
	}

	private boolean isShowing(final FragmentManager manager, final String tag) {
		final ProxySettingDialogFragment fragment;
		try {
			// A fragment of another class under this tag fails the cast; that case and a null
			// result both allow the show.
			fragment = (ProxySettingDialogFragment) manager.findFragmentByTag(tag);
		} catch (final ClassCastException e) {
			// The fragment with the same tag is not ProxySettingDialogFragment
			return false;
		}
		if (fragment == null) {
			return false;
		}
		// A registered fragment whose dialog is no longer showing does not block a new show.
		return DialogUtil.isShowingDialog(fragment.getDialog());
	}

	public String getUserName() {
		// The text as entered, not trimmed, including any edits made to the prefilled value.
		return userNameEditText.getText().toString();
	}

	public String getPassword() {
		return passwordEditText.getText().toString();
	}

}
