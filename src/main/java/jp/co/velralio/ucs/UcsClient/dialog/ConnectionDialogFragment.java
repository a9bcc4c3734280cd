/*
 * Shows a list of connection choices supplied as a string array, with one button row per string.
 * Tapping a row passes its position to the Listener and dismisses the dialog; cancelling the
 * dialog reports onCancel instead. The inner adapter draws each string as a row and sets
 * accessibility content descriptions according to how many items there are. The overridden show
 * does nothing while a dialog with the same tag is already visible.
 */
package jp.co.velralio.ucs.UcsClient.dialog;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.velralio.ucs.UcsClient.R;

public class ConnectionDialogFragment extends CallDialogFragment {

    public static ConnectionDialogFragment newInstance(String[] items) {
        ConnectionDialogFragment fragment = new ConnectionDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray("items", items);
        fragment.setArguments(args);
        return fragment;
    }

    public interface Listener {
        void onItemClick(int position);

        void onCancel();
    }

    private String[] items;

    private Listener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The array may be null; the adapter then reports zero rows.
        items = getArguments().getStringArray("items");
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.connection_dialog, null);
        initialize(contentView);

        ListView listView = (ListView) contentView.findViewById(R.id.connection_dialog_button_list);
        listView.setAdapter(new ButtonListAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is told before dismissal, and with no listener the row still
                // dismisses the dialog.
                if (listener != null) {
                    listener.onItemClick(position);
                }
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.contact_dialog_startconnection);
        builder.setView(contentView);
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs for cancellation such as back or an outside touch, not for the dismiss after a row
        // tap, so a listener gets either onItemClick or onCancel.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }

    public void setDialogListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * After this, row taps only dismiss and cancellation reports nothing.
     */
    public void removeDialogListener() {
        this.listener = null;
    }

    @Override
    public final void show(FragmentManager manager, String tag) {
        // Prevents stacking a second copy when the same tag is already displayed.
        if (!isShowing(manager, tag)) {
            super.show(manager, tag);
        }
    }

    /**
     * A fragment under the tag that is another type, or no fragment at all, counts as not showing,
     * so show proceeds; otherwise the result depends on whether its dialog is currently visible.
     */
    private boolean isShowing(FragmentManager manager, String tag) {
        ConnectionDialogFragment fragment;
        try {
            fragment = (ConnectionDialogFragment) manager.findFragmentByTag(tag);
        } catch (ClassCastException e) {
            // The fragment with the same tag is not ConnectionDialogFragment
            return false;
        }
        if (fragment == null) {
            return false;
        }
        return DialogUtil.isShowingDialog(fragment.getDialog());
    }
    /**
     * Adapter for Connection button list.
     */
    private class ButtonListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null array yields an empty list rather than an exception.
            if (items == null) {
                return 0;
            }
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            if (items == null) {
                return null;
            }
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled row views are reused and only new ones are inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(
                        R.layout.call_dialog_button_item, null);
            }

            // Set button name.
            TextView nameText = (TextView) convertView.findViewById(R.id.button_text);
            nameText.setText(items[position]);
            //Set contentDescription
            if (items.length == 2) {
                if (position == 0) {
                    nameText.setContentDescription("invite");
                } else {
                    nameText.setContentDescription("cancel");
                }
            } else if (items.length == 3) {
                if (position == 0) {
                    nameText.setContentDescription("invite");
                } else if (position == 1) {
                    nameText.setContentDescription("invite_private");
                } else {
                    nameText.setContentDescription("cancel");
                }
            }

            // A divider line is unnecessary.
            convertView.findViewById(R.id.list_view_divider).setVisibility(View.GONE);

            return convertView;
        }
    }

}
