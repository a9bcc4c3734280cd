/*
 * Section title row for the contact list: it shows a title string with its own content description
 * and is never selectable, so the list treats it as a divider.
 */
package jp.co.velralio.ucs.UcsClient;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ContactListCellHeader extends ContactListCell {
    private static final String TAG = "Header";
	private String mTitle;
	private String mContentDescription;

	public ContactListCellHeader(String title, String contentDescription) {
		mTitle = title;
		mContentDescription = contentDescription;
	}

	@Override
	public View getCellView(View convertView, LayoutInflater inflater) {
		// A recycled view is reused only if its tag is "Header"; otherwise the header layout is
		// inflated so the contact_list_header lookup is present.
		if (convertView == null || !TAG.equals(convertView.getTag())) {
			convertView = inflater.inflate(getLayoutId(), null);
		}

		TextView textView = (TextView) convertView.findViewById(R.id.contact_list_header);
		textView.setText(mTitle);
		// The content description is passed in by the caller, which lets each section header be
		// told apart, for example "ContactListHeader".
		textView.setContentDescription(mContentDescription);
		return convertView;
	}

	@Override
	public int getLayoutId() {
	    return R.layout.contact_list_cell_header;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}
}
