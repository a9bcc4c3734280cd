/*
 * Shows a titled list dialog built from the string array in the fragment arguments. A tap reports
 * the position through onItemClick and then dismisses. Back or an outside touch reaches the
 * listener through onCancel. The listener is a plain field, so each instance, including one the
 * framework recreates, needs setDialogListener or nothing is reported. show is skipped while a
 * dialog of this class under the same tag is shown.
 */
package jp.co.velralio.ucs.UcsClient.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.velralio.ucs.UcsClient.R;

/**
 * Lists the answers to a contact request passed in as strings (accept, reject, cancel). The
 * tapped position is reported to the listener.
 */
public class RequestFromContactDialogFragment extends DialogFragment {

    /**
     * Null until setDialogListener is called; every callback checks for null, so without a
     * listener the dialog still works but reports nothing.
     */
    private Listener listener;

    public interface Listener {
        void onItemClick(int which);

        void onCancel();
    }

    /**
     * The reported position is the index into items.
     */
    public static RequestFromContactDialogFragment newInstance(String[] items) {
        RequestFromContactDialogFragment fragment = new RequestFromContactDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray("items", items);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Relies on the arguments that newInstance sets.
        String[] items = getArguments().getStringArray("items");
        // A missing argument gives an empty list.
        if (items == null) {
            items = new String[0];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.contact_title_request_from_contact);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onItemClick(which);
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

    public void setDialogListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void show(FragmentManager manager, String tag) {
        // A show with the tag of a visible dialog of this class does nothing, so repeated calls
        // open only one dialog.
        if (!isShowing(manager, tag)) {
            super.show(manager, tag);
        }
    }

    private boolean isShowing(FragmentManager manager, String tag) {
        RequestFromContactDialogFragment fragment;
        try {
            fragment = (RequestFromContactDialogFragment) manager.findFragmentByTag(tag);
        } catch (ClassCastException e) {
            // The fragment with the same tag is not RequestFromContactDialogFragment
            return false;
        }
        if (fragment == null) {
            return false;
        }
        // The result depends on DialogUtil.isShowingDialog, so a fragment still held under the tag
        // whose dialog that method does not count as showing does not block a new show.
        return DialogUtil.isShowingDialog(fragment.getDialog());
    }

}
