/*
 * Shows a dialog where the user types a CID and then chooses call, restricted conference call or
 * cancel from a fixed three-row list. The two call rows are enabled only while the text is exactly
 * twelve characters long. Text and focus changes refresh the adapter so that row colours and
 * enabled state follow the input. Tapping an enabled row notifies the Listener and dismisses the
 * dialog, while a tap on a disabled call row does nothing. getCid exposes the typed text, and show
 * skips a second copy under the same tag.
 */
package jp.co.velralio.ucs.UcsClient.dialog;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.velralio.ucs.UcsClient.R;

public class DirectCallDialogFragment extends CallDialogFragment implements TextWatcher, View.OnFocusChangeListener {

    /**
     * Used as the exact required length, not an upper bound: 11 characters keep the call rows
     * disabled and 12 enable them.
     */
    private static final int CID_MAX_LENGTH = 12;

    /**
     * Created when the field is initialised so the text and focus callbacks can refresh it.
     */
    ButtonListAdapter buttonListAdapter = new ButtonListAdapter();

    private Listener listener;

    private EditText cidEditText;

    public interface Listener {
        void onConnectionButtonClick();

        void onPrivateConnectionButtonClick();

        void onCancelButtonClick();

        void onCancel();
    }

    public static DirectCallDialogFragment newInstance() {
        DirectCallDialogFragment fragment = new DirectCallDialogFragment();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View contentView = getActivity().getLayoutInflater().inflate(R.layout.direct_call_dialog, null);
        initialize(contentView);

        ListView listView = (ListView) contentView.findViewById(R.id.connection_dialog_button_list);
        listView.setAdapter(buttonListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no listener, no row does anything, not even cancel. For example, row 0 with
                // a 12-character CID calls onConnectionButtonClick and then dismisses.
                if (listener != null) {
                    // connection button
                    if (position == 0 && isButtonEnable(cidEditText.getText().toString())) {
                        listener.onConnectionButtonClick();
                        dismiss();
                    }
                    // private connection button
                    else if (position == 1 && isButtonEnable(cidEditText.getText().toString())) {
                        listener.onPrivateConnectionButtonClick();
                        dismiss();
                    }
                    // cancel button
                    else if (position == 2) {
                        listener.onCancelButtonClick();
                        dismiss();
                    }
                }
            }
        });

        // The adapter and click handler read cidEditText; they run only when the list is laid out
        // or tapped, which happens after this method has returned and the field is set.
        cidEditText = (EditText) contentView.findViewById(R.id.cid_edit);
        cidEditText.addTextChangedListener(this);
        cidEditText.setOnFocusChangeListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.audience_lecturer_cid));
        builder.setView(contentView);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Turns off the dialog's own positive and negative buttons, leaving the list rows as the
        // actions.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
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
        DirectCallDialogFragment fragment;
        try {
            fragment = (DirectCallDialogFragment) manager.findFragmentByTag(tag);
        } catch (ClassCastException e) {
            // The fragment with the same tag is not DirectCallDialogFragment
            return false;
        }
        if (fragment == null) {
            return false;
        }
        return DialogUtil.isShowingDialog(fragment.getDialog());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    private boolean isButtonEnable(String text) {
        // Only the length is checked, not the characters themselves.
        return text.length() == CID_MAX_LENGTH;
    }
    
	/**
	 *  Override methods of TextWatcher
	 */
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Redraws the rows so their colours and enabled state are recomputed from the current
		// text.
		buttonListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		buttonListAdapter.notifyDataSetChanged();
	}
	
    /**
     * @return CID
     */
    public String getCid() {
        // cidEditText is only set in onCreateDialog, so calling this earlier throws.
        return cidEditText.getText().toString();
    }

	/**
	 * Override methods of OnFocusChangeListener
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// A focus change also triggers a redraw, so the rows match the text even without an edit.
		buttonListAdapter.notifyDataSetChanged();
	}
	
	/**
     * listing button adapter.
     */
    private class ButtonListAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
        
            // Rows have no data object, so the position itself is returned.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // reuse the convert view when available
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(
                        R.layout.call_dialog_button_item, null);
            }

            // label
            TextView nameText = (TextView) convertView
                    .findViewById(R.id.button_text);
            // Positions 0 to 2 map to call, restricted conference and cancel, matching the
            // positions the click handler checks.
            if (position == 0) {
                nameText.setText(getString(R.string.contact_button_call));
            } else if (position == 1) {
                nameText.setText(getString(R.string.contact_text_restricted_conference));
            } else if (position == 2) {
                nameText.setText(getString(R.string.commons_button_cancel));
            }

            // button state
            if (isEnabled(position)) {
                nameText.setTextColor(getResources().getColor(
                        R.color.dialog_button_color));
            } else {
                // disabled color
                nameText.setTextColor(getResources().getColor(
                        android.R.color.darker_gray));
            }

            // divider visible
            convertView.findViewById(R.id.list_view_divider).setVisibility(
                    View.VISIBLE);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Cancel stays usable whatever has been typed.
            if(position == 2){
                return true; // cancel is always enable
            }

            return isButtonEnable(cidEditText.getText().toString());
        }

        @Override
        public int getCount() {
            // The count is fixed at three to match the three labels and click positions.
            return 3;
        }

    }

}
