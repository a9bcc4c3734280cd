/*
 * Row for the user's own entry, drawn with the same item layout as contact rows but with a fixed
 * home icon, no edit button and no selection.
 */
package jp.co.velralio.ucs.UcsClient;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velralio.vc.Contact;

public class ContactListCellHome extends ContactListCell {
    private static final String TAG = "Home";
	private Contact mContact;

	public ContactListCellHome(Contact contact) {
		mContact = contact;
	}

	@Override
	public View getCellView(View convertView, LayoutInflater inflater) {

		// Reuse depends on the tag "Home", not the layout, so a view tagged for another cell type
		// is not reused here even though the layout id is the same.
		if (convertView == null || !TAG.equals(convertView.getTag())) {
			convertView = inflater.inflate(getLayoutId(), null);
		}

		TextView cid = (TextView) convertView.findViewById(R.id.contact_cid);
		TextView name = (TextView) convertView.findViewById(R.id.contact_name);
		ImageView presenceType = (ImageView) convertView.findViewById(R.id.contact_presence);
		ImageView editContactButton = (ImageView) convertView.findViewById(R.id.edit_contact_button);

		cid.setText(mContact.getCid());
		// An empty name falls back to the CID, so the name line is never blank; for example, name
		// "" and CID "u123" shows "u123" on both lines.
		name.setText(mContact.getName().isEmpty() ? mContact.getCid() : mContact.getName());
		presenceType.setImageResource(R.drawable.ico_utmobile_home);
		// Hidden with GONE on every bind, because a recycled view of the shared layout may still
		// show the button.
		editContactButton.setVisibility(View.GONE);

		return convertView;
	}

	@Override
	public int getLayoutId() {
	    return R.layout.contact_list_item;
	}

	@Override
	public boolean isEnabled() {
		// Never selectable, so taps on this row are not delivered as item clicks.
		return false;
	}
}
