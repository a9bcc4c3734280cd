package jp.co.velralio.ucs.UcsClient.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.velralio.ucs.UcsClient.R;

/**
 * Radio list with OK and Cancel. The listener reads the choice with getCheckItemIndex in
 * onPositiveClick.
 */
public class SingleChoiceDialogFragment extends DialogFragment {

    private DialogListener listener;
    private int checkItemIndex;

    /**
     * checkedIndex is the row checked when the dialog opens; -1 checks none.
     */
    public static SingleChoiceDialogFragment newInstance(String[] items, int checkedIndex) {
        SingleChoiceDialogFragment fragment = new SingleChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray("items", items);
        args.putInt("checkedIndex", checkedIndex);
        fragment.setArguments(args);
        fragment.checkItemIndex = checkedIndex;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] items = getArguments().getStringArray("items");
        // Every opening starts from the last confirmed choice, so a choice left by Cancel is
        // dropped.
        checkItemIndex = getArguments().getInt("checkedIndex");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(items, checkItemIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkItemIndex = which;
            }
        });
        builder.setPositiveButton(getString(R.string.commons_button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Kept as the checked row for the next time this instance is shown.
                        getArguments().putInt("checkedIndex", checkItemIndex);
                        if (listener != null) {
                            listener.onPositiveClick();
                        }
                        dismiss();
                    }
                });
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

    public void setDialogListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * The row checked now: the initial row until the user picks another.
     */
    public int getCheckItemIndex() {
        return checkItemIndex;
    }

    /**
     * Final so that no subclass skips the duplicate check. The caller keeps one instance and shows
     * it again each time; a show while it is still shown does nothing.
     */
    @Override
    public final void show(FragmentManager manager, String tag) {
        if (isAdded() || isShowing(manager, tag)) {
            return;
        }
        super.show(manager, tag);
    }

    private boolean isShowing(FragmentManager manager, String tag) {
        SingleChoiceDialogFragment fragment;
        try {
            fragment = (SingleChoiceDialogFragment) manager.findFragmentByTag(tag);
        } catch (ClassCastException e) {
            // The fragment with the same tag is not SingleChoiceDialogFragment
            return false;
        }
        if (fragment == null) {
            return false;
        }
        return DialogUtil.isShowingDialog(fragment.getDialog());
    }

}
