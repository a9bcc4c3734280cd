/*
 * Row for one contact in one of three sections (approved, incoming request, waiting for
 * acceptance). getCellView reuses or inflates the shared contact item layout, then binds the CID,
 * the name, indexed content descriptions, presence-driven styling and, for approved contacts only,
 * an edit button. isEnabled uses the same type and presence rules to decide whether the row can be
 * selected. Clicks on the edit button go back to the owner through the optional Listener.
 */
package jp.co.velralio.ucs.UcsClient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velralio.vc.Contact;
import com.velralio.vc.Session;

public class ContactListCellContact extends ContactListCell {
    private static final String TAG = "Contact";

	/**
	 * Selects the content-description prefix, whether an offline contact is greyed out and whether
	 * the edit button is shown.
	 */
	public enum Type {
		APPROVED, REQUEST, WAITING;
	}

	private final Context mContext;
	private final Contact mContact;
	private final Type mType;
	/**
	 * Position within this cell's own section, used only as the suffix of content descriptions, so
	 * the first contact of each section gets 0.
	 */
	private final int mIndex;
	/**
	 * May be null (four-argument constructor), in which case edit-button clicks do nothing.
	 */
	private final Listener mListener;

	public ContactListCellContact(Context context, Contact contact, Type type, int index) {
		this(context, contact, type, index, null);
	}

	public ContactListCellContact(Context context, Contact contact, Type type, int index, Listener listener) {
		mContext = context;
		mContact = contact;
		mType = type;
		mIndex = index;
		mListener = listener;
	}

	@Override
	public View getCellView(View convertView, LayoutInflater inflater) {

		// Reuses the recycled view only when its tag is "Contact"; otherwise inflates the layout
		// again so the findViewById lookups below match this layout.
		if (convertView == null || !TAG.equals(convertView.getTag())) {
			convertView = inflater.inflate(getLayoutId(), null);
		}

		View listItem = convertView.findViewById(R.id.contact_list_item);
		TextView cid = (TextView) convertView.findViewById(R.id.contact_cid);
		TextView name = (TextView) convertView.findViewById(R.id.contact_name);
		ImageView presenceType = (ImageView) convertView.findViewById(R.id.contact_presence);
		ImageView editContactButton = (ImageView) convertView.findViewById(R.id.edit_contact_button);

		cid.setText(mContact.getCid());
		name.setText(mContact.getName());
		// Gives the presence icon a description built from the presence value and mIndex, set on
		// every bind so a recycled view never keeps another row's description.
		presenceType.setContentDescription("ContactListItemPresence" + mContact.getPresenceType() + "_" + mIndex);
		switch (mType) {
		case APPROVED:
			cid.setContentDescription("ContactListItemApprovedCID_" + mIndex);
			name.setContentDescription("ContactListItemApprovedName_" + mIndex);
			break;
		case REQUEST:
			cid.setContentDescription("ContactListItemRequestCID_" + mIndex);
			name.setContentDescription("ContactListItemRequestName_" + mIndex);
			break;
		case WAITING:
			cid.setContentDescription("ContactListItemWaitingCID_" + mIndex);
			name.setContentDescription("ContactListItemWaitingName_" + mIndex);
			break;
		}

		// presenceType
		switch (mContact.getPresenceType()) {
		case AVAILABLE:
			listItem.setBackground(mContext.getResources().getDrawable(R.drawable.contact_list_selector));
			name.setTextColor(mContext.getResources().getColor(R.color.contact_list_name));
			presenceType.setImageResource(R.drawable.ico_utmobile_online);
			break;
		case CHAT:
			listItem.setBackground(mContext.getResources().getDrawable(R.drawable.contact_list_selector));
			name.setTextColor(mContext.getResources().getColor(R.color.contact_list_name));
			presenceType.setImageResource(R.drawable.ico_utmobile_talking);
			break;
		case OFFLINE:
			// Only approved contacts get the disabled background and name color when offline;
			// offline request and waiting rows keep the normal selector, matching isEnabled, which
			// leaves them selectable.
			if (mType == Type.APPROVED) {
				listItem.setBackgroundColor(mContext.getResources().getColor(R.color.contact_list_disable));
				name.setTextColor(mContext.getResources().getColor(R.color.contact_list_name_disable));
			} else {
				listItem.setBackground(mContext.getResources().getDrawable(R.drawable.contact_list_selector));
				name.setTextColor(mContext.getResources().getColor(R.color.contact_list_name));
			}
			presenceType.setImageResource(R.drawable.ico_utmobile_offline);
			break;
		}

		// edit contact button
		switch (mType) {
		case APPROVED:
		    editContactButton.setVisibility(View.VISIBLE);
		    // A new click listener is attached on every bind, replacing the one left on a recycled
		    // view, so the callback always reports this cell's contact.
		    editContactButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	if (mListener != null) {
			        	mListener.onClickEditButton(mContact.getCid(), mContact.getName(), mContact.getNameKana());
		        	}
		        }
		    });
			break;
		default:
		    // Request and waiting rows hide the button with GONE so it takes no space in the row.
		    editContactButton.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public int getLayoutId() {
	    return R.layout.contact_list_item;
	}

	@Override
	public boolean isEnabled() {
		// Request and waiting rows are always selectable; an approved row is selectable only when
		// not OFFLINE. For example, an offline APPROVED contact gives false, while an offline
		// REQUEST contact gives true.
		return (mType == Type.REQUEST) || (mType == Type.WAITING) || (mContact.getPresenceType() != Session.PresenceStateType.OFFLINE);
	}

	public Contact getContact() {
	    return mContact;
	}

	public Type getType() {
	    return mType;
	}

	/**
	 * Receives the contact's CID, name and name kana when the edit button of an approved row is
	 * tapped.
	 */
	public static interface Listener {
		void onClickEditButton(String cid, String contactName, String contactNameKana);
	}
}
