/*
 * Placeholder row that is never selectable and only supplies its own layout, with no data bound
 * into it.
 */
package jp.co.velralio.ucs.UcsClient;

import android.view.LayoutInflater;
import android.view.View;

public class ContactListCellBlank extends ContactListCell {
    private static final String TAG = "Blank";

	@Override
	public View getCellView(View convertView, LayoutInflater inflater) {
		// A recycled view is reused only when its tag equals "Blank"; any other view, or none,
		// gets a fresh inflation of the blank layout.
		if (convertView != null && TAG.equals(convertView.getTag())) {
			return convertView;
		}
		return inflater.inflate(getLayoutId(), null);
	}

	@Override
	public int getLayoutId() {
	    return R.layout.contact_list_cell_blank;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}
}
