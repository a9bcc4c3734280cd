/*
 * Edits an existing contact: the CID is shown read-only, and the name and kana are editable, with
 * the kana field hidden unless the language is Japanese. A set button is enabled and fully opaque
 * only while the name is non-empty, and this is recomputed on text and focus changes. Set reports
 * onPositiveClick and dismisses the dialog. Delete opens a confirmation AlertDialogFragment whose
 * OK reports onDeleteButtonClick and dismisses this dialog. The builder's cancel button reports
 * onNegativeClick. Callers read the entered values through getCid, getName and getKana, and show
 * skips a duplicate under the same tag.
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
import android.widget.TextView;

import jp.co.velralio.ucs.UcsClient.R;
import jp.co.velralio.ucs.UcsClient.util.LanguageUtil;
import jp.co.velralio.ucs.UcsClient.util.MessageUtil;

/**
 * Edit contact dialog fragment.
 *
 */
public class EditContactDialogFragment extends DialogFragment implements TextWatcher, View.OnFocusChangeListener, View.OnClickListener {

    /**
     * Alpha applied to the set button while it is disabled, so it looks faded.
     */
    private static final float SET_BUTTON_DISABLE_ALPHA = 0.3f;
    private TextView cidTextView;
    private EditText nameEditText;
    private EditText kanaEditText;
    private Button deleteContactButton;
    private Listener listener;
    private Button setButton;

    public interface Listener {

        void onPositiveClick();

        void onNegativeClick();

        void onCancel();

        void onDeleteButtonClick();

    }

    public static EditContactDialogFragment newInstance(String cid, String name, String kana) {
        EditContactDialogFragment fragment = new EditContactDialogFragment();
        Bundle args = new Bundle();
        args.putString("cid", cid);
        args.putString("name", name);
        args.putString("kana", kana);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String cid = getArguments().getString("cid");
        String name = getArguments().getString("name");
        String kana = getArguments().getString("kana");

        View contentView = getActivity().getLayoutInflater().inflate(R.layout.edit_contact_dialog, null);

        cidTextView = (TextView) contentView.findViewById(R.id.contact_dialog_cid);
        nameEditText = (EditText) contentView.findViewById(R.id.edit_contact_dialog_name_edit);
        kanaEditText = (EditText) contentView.findViewById(R.id.edit_contact_dialog_kana_edit);
        deleteContactButton = (Button) contentView.findViewById(R.id.delete_contact_button);
        setButton = (Button) contentView.findViewById(R.id.edit_contact_set_button);

        // Hiding the field does not clear it, so getKana still returns the kana passed in.
        if(!LanguageUtil.isJapanese()) {
        	kanaEditText.setVisibility(View.GONE);
        }
        //CID is not editable
        cidTextView.setText(cid);
        // The text is set before the watcher is attached, so the initial name triggers no
        // callback; the set button keeps its layout state until the first edit or focus change.
        nameEditText.setText(name);
        // The hint is the name label followed by the required marker in parentheses.
        nameEditText.setHint(getString(R.string.roster_title_text_field_name)
        							+ "(" + getString(R.string.roster_title_text_field_required) + ")");
        kanaEditText.setHint(getString(R.string.roster_title_text_field_kana));
        kanaEditText.setText(kana);

        nameEditText.addTextChangedListener(this);
        nameEditText.setOnFocusChangeListener(this);

        deleteContactButton.setOnClickListener(this);
        setButton.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.roster_title_editing_contact));
        builder.setView(contentView);

        builder.setNegativeButton(getString(R.string.commons_button_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onNegativeClick();
                        }
                        dismiss();
                    }
                });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }

    private boolean isDoneButtonEnable(String text) {
        // Any character counts, so a single space enables the set button.
        return text.length() > 0;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// The button is disabled while the edit is in progress; onTextChanged then re-enables it
		// or leaves it disabled based on the new text.
		setButton.setEnabled(false);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// For example, deleting the last character leaves length 0, so the button is disabled and
		// drawn at alpha 0.3.
		boolean enabled = isDoneButtonEnable(nameEditText.getText().toString());
		if(enabled) {
			setButton.setAlpha(1.0f);
		} else {		
			setButton.setAlpha(SET_BUTTON_DISABLE_ALPHA);
		}
		setButton.setEnabled(enabled);
	}


	@Override
	public void afterTextChanged(Editable s) {
		
	}


	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Repeats the text-change check so that gaining or losing focus also syncs the button with
		// the current name.
		boolean enabled = isDoneButtonEnable(nameEditText.getText().toString());
		if(enabled) {
			setButton.setAlpha(1.0f);
		} else {		
			setButton.setAlpha(SET_BUTTON_DISABLE_ALPHA);
		}
		setButton.setEnabled(enabled);
		
	}

    /**
     * These getters read the views, so they are valid only after onCreateDialog has run.
     */
    public String getCid() {
        return cidTextView.getText().toString();
    }

    public String getName() {
        return nameEditText.getText().toString();
    }

    public String getKana() {
        return kanaEditText.getText().toString();
    }

	@Override
	public void onClick(View v) {
		// Delete first asks for confirmation; only OK notifies the listener and closes this
		// dialog, while cancel on the confirmation leaves the edit dialog open.
		if(v == deleteContactButton) {
			AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstancePositiveAndNegativeButton(
                    getString(R.string.roster_title_delete_contact),
                    MessageUtil.createMessageWithLineSeparator(
                            getString(R.string.roster_message_delete_confirm), getName(), getCid()),
                    getString(R.string.commons_button_ok),
                    getString(R.string.commons_button_cancel));
            alertDialogFragment.setDialogListener(new AlertDialogListener() {

                @Override
                public void onPositiveClick() {
                    if (listener != null) {
                        listener.onDeleteButtonClick();
                    }
                    dismiss();
                }

                @Override
                public void onNegativeClick() {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onDismissExclusiveDialog() {
                }
            });
            alertDialogFragment.show(getFragmentManager());
		}else if(v == setButton) {
			// With no listener, set does nothing and the dialog stays open.
			if(listener != null) {
				listener.onPositiveClick();
				dismiss();
			}
		}
	}

    @Override
    public final void show(FragmentManager manager, String tag) {
        if (!isShowing(manager, tag)) {
            super.show(manager, tag);
        }
    }

    /**
     * A fragment under the tag that is another type, or no fragment, counts as not showing;
     * otherwise the result depends on whether its dialog is visible.
     */
    private boolean isShowing(FragmentManager manager, String tag) {
        EditContactDialogFragment fragment;
        try {
            fragment = (EditContactDialogFragment) manager.findFragmentByTag(tag);
        } catch (ClassCastException e) {
            // The fragment with the same tag is not EditContactDialogFragment
            return false;
        }
        if (fragment == null) {
            return false;
        }
        return DialogUtil.isShowingDialog(fragment.getDialog());
    }
}
