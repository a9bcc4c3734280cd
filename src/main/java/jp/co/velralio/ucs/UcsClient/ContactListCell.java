/*
 * Base row model for the contact list: each subclass builds or reuses its row view, names its
 * layout and reports whether the row can be selected.
 */
package jp.co.velralio.ucs.UcsClient;

import android.view.LayoutInflater;
import android.view.View;

public abstract class ContactListCell {
    public abstract View getCellView(View convertView, LayoutInflater inflater);

    public abstract int getLayoutId();

    public abstract boolean isEnabled();
}
