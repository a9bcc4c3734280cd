/*
 * Fragment showing the contact list as a flat list of cells: optional request and waiting
 * sections, an always-present approved section and a trailing blank row. updateList rebuilds that
 * list from the bound service and tells a single adapter, which hands each position to its cell
 * for drawing and selectability. Contact change callbacks and failures of edit or delete requests
 * are posted to a Handler, so the rebuild and error dialogs run on the handler's looper, and only
 * while the fragment is in the foreground. The selected contact is kept as a CID so the checked
 * row survives each rebuild.
 */
package jp.co.velralio.ucs.UcsClient;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.velralio.vc.Contact;
import com.velralio.vc.ContactChangedListener;
import com.velralio.vc.Session;
import com.velralio.vc.SessionError;
import com.velralio.vc.SessionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.velralio.ucs.UcsClient.dialog.AlertDialogFragment;
import jp.co.velralio.ucs.UcsClient.dialog.AlertDialogListener;
import jp.co.velralio.ucs.UcsClient.dialog.EditContactDialogFragment;
import jp.co.velralio.ucs.UcsClient.util.LanguageUtil;
import jp.co.velralio.ucs.UcsClient.util.RosterRequestErrorUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactListFragment extends Fragment implements ContactChangedListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(ContactListFragment.class);

	/**
	 * Message code that makes the handler call updateList.
	 */
	private static final int UPDATE_CONTACT_LIST = 100;
	/**
	 * Message code whose obj is a ContactErrorInfo to be shown in an error dialog.
	 */
	private static final int SHOW_CONTACT_ERROR_DIALOG = 101;

	private ListView contactListView;
	private ContactListAdapter contactListAdapter = new ContactListAdapter();
	private List<ContactListCell> contactList = new ArrayList<ContactListCell>();
	private SectionsPagerAdapter.OnItemClickListener onItemClickListener;
	/**
	 * True only between a successful onResume and the next onPause; request callbacks read it
	 * before posting an error dialog.
	 */
	private final AtomicBoolean isForeground = new AtomicBoolean(false);

	/**
	 * CID of the selected contact, or "" when none; it is kept by CID rather than position because
	 * updateList can move rows.
	 */
	private String selectedCid = "";
	/**
	 * Bound to the looper of the thread that creates the fragment, so every message, and therefore
	 * every list rebuild and error dialog, runs on that thread.
	 */
	private Handler mHandler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			LOGGER.info(String.format("handleMessage(what=%d)", msg.what));
			switch (msg.what) {
			case UPDATE_CONTACT_LIST:
				updateList();
				break;
			case SHOW_CONTACT_ERROR_DIALOG:
				// SHOW_CONTACT_ERROR_DIALOG messages are only sent with a ContactErrorInfo as obj,
				// so this cast holds.
				final ContactErrorInfo contactError = (ContactErrorInfo) msg.obj;
				showContactRequestErrorDialog(contactError.getCid(), contactError.getName(), contactError.getNameKana(),
											  contactError.getException());
				break;
			}
		}
	};

	public static ContactListFragment newInstance() {
		return new ContactListFragment();
	}

	/**
	 * Register a callback to be invoked when this contact item is clicked
	 */
	public synchronized void setOnItemClickListener(SectionsPagerAdapter.OnItemClickListener onItemClickListener) {
		// Written under this object's monitor; the item click handler reads the field inside the
		// same lock.
		this.onItemClickListener = onItemClickListener;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	final View rootView = inflater.inflate(R.layout.fragment_tab_host_contact_list, null);
    	contactListView = (ListView) rootView.findViewById(R.id.contact_list);
    	contactListView.setAdapter(contactListAdapter);
		contactListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	contactListView.setOnItemClickListener(new ListView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			// Positions map directly onto contactList, because the adapter serves that same
    			// list in the same order.
    			ContactListCell contactCell = contactList.get(position);

    			// Only contact cells react; header, blank and home cells are ignored here.
    			if (contactCell instanceof ContactListCellContact) {
    				ContactListCellContact cellContact = (ContactListCellContact) contactCell;
	    			Contact contact = cellContact.getContact();
	    			final SectionsPagerAdapter.OnItemClickListener listener;
	    			synchronized (ContactListFragment.this) {
	    				listener = onItemClickListener;
	    			}
	    			if (listener != null) {
	    				listener.onItemClick(cellContact);
	    			}
	    			// Remembers the CID so that getView can re-check this row after the list is
	    			// rebuilt and positions shift.
	    			selectedCid = contact.getCid();
	    			contactListView.setItemChecked(position, true);
					contactListAdapter.notifyDataSetChanged();
    			}
    		}
    	});
        return rootView;
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// Without a bound service the fragment stays marked as background and registers no
    	// listener, so no updates or error dialogs are shown.
    	if (ServiceBinder.getService() == null) {
    		return;
    	}
    	isForeground.set(true);
    	// Registration comes after isForeground is set, and updateList follows so the list is
    	// current even if no change callback arrives.
    	ServiceBinder.getService().addContactChangeListener(this);
		updateList();
    }

    @Override
    public void onPause() {
    	super.onPause();
    	isForeground.set(false);
    	// Pending messages are dropped, so no rebuild or error dialog runs while the fragment is
    	// paused.
    	mHandler.removeMessages(UPDATE_CONTACT_LIST);
    	mHandler.removeMessages(SHOW_CONTACT_ERROR_DIALOG);
    	if (ServiceBinder.getService() != null) {
        	ServiceBinder.getService().removeContactChangeListener(this);
    	}
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Empties the shared list so the adapter reports a count of zero if it is asked again.
    	contactList.clear();
    }

    public void clearSelected() {
    	// Needs onCreateView to have run, since contactListView is only set there; the CID is
    	// reset only when a row was actually checked.
    	int position = contactListView.getCheckedItemPosition();
    	if (position != AdapterView.INVALID_POSITION) {
    		contactListView.setItemChecked(position, false);
    		selectedCid = "";
    	}
    }

    /**
     * Rebuilds the whole list in order: the request section (only if non-empty), the waiting
     * section (only if non-empty), the approved header and contacts, then one blank row. Each
     * section restarts its index at 0. For example, 2 requests, no waiting contacts and 3 approved
     * contacts give 8 cells: header, REQUEST 0 and 1, header, APPROVED 0 to 2, blank. Expects
     * ServiceBinder.getService() to be non-null.
     */
    public void updateList() {

    	// Cleared first, so an IOException part-way through leaves only the sections already
    	// added, and the adapter is still notified.
    	contactList.clear();
    	try {
        	int index = 0;

    		List<Contact> requestedContactList = ServiceBinder.getService().getRequestedContactList();
	    	if (requestedContactList.size() > 0) {
	    		contactList.add(new ContactListCellHeader(
	    				getString(R.string.contact_title_request_from_contact),
	    				"RequestFromContactHeader"));
	    		for (Contact contact : requestedContactList) {
	    			contactList.add(new ContactListCellContact(getActivity(), contact, ContactListCellContact.Type.REQUEST, index++));
	    		}
	    	}

	    	index = 0;

			List<Contact> requestingContactList = ServiceBinder.getService().getRequestingContactList();
	    	if (requestingContactList.size() > 0) {
	    		contactList.add(new ContactListCellHeader(
	    				getString(R.string.contact_title_waiting_for_acceptance),
	    				"WaitingForAcceptanceHeader"));
	    		for (Contact contact : requestingContactList) {
	    			contactList.add(new ContactListCellContact(getActivity(), contact, ContactListCellContact.Type.WAITING, index++));
	    		}
	    	}

			index = 0;
	    	contactList.add(new ContactListCellHeader(
	    			getString(R.string.contact_text_contactlist),
	    			"ContactListHeader"));
			List<Contact> contacts = ServiceBinder.getService().getContactList();
			// Name sorting is applied only when the language is not Japanese; in Japanese the
			// order returned by the service is kept.
			if (!LanguageUtil.isJapanese()) {
				Collections.sort(contacts, new ContactComparator());
			}

            final boolean isOrderByPresence = PreferenceManager.isOrderByPresence(getContext());
            if (isOrderByPresence) {
                // Collections.sort is stable, so sorting by presence after sorting by name keeps
                // the name order inside each presence group.
                Collections.sort(contacts, new ContactPresenceComparator());
            }

	    	for (Contact contact : contacts) {
	    		// Each approved row gets a listener that opens the edit dialog with the CID, name
	    		// and kana reported by that row.
	    		ContactListCellContact.Listener editContactButtonListener = new ContactListCellContact.Listener() {
		    		@Override
					public void onClickEditButton(String cid, String name, String kana) {
                        showEditContactDialog(cid, name, kana);
					}
		    	};
    			contactList.add(new ContactListCellContact(
    					getActivity(), contact, ContactListCellContact.Type.APPROVED, index++, editContactButtonListener));
	    	}
	    	// The trailing blank row is always added last and is never selectable.
	    	contactList.add(new ContactListCellBlank());

	    	contactListAdapter.notifyDataSetChanged();

	    } catch (IOException e) {
	        LOGGER.error(e.toString());
	        contactListAdapter.notifyDataSetChanged();
	    }

    }

	@Override
	public void onContactPresenceChange(Contact contact) {
		// Rather than rebuilding here, a message is posted so updateList runs on the handler's
		// looper; each callback posts its own message and triggers its own rebuild.
		mHandler.sendEmptyMessage(UPDATE_CONTACT_LIST);
	}

	@Override
	public void onContactListChange(Contact contact, Reason reason) {
		// Handled in the same way as presence changes: any list change leads to a full rebuild
		// through the handler.
		mHandler.sendEmptyMessage(UPDATE_CONTACT_LIST);
	}

	/**
	 * Thin adapter over contactList that gives each cell both the drawing of its view and its
	 * selectability.
	 */
	private class ContactListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return contactList.size();
		}

		@Override
		public Object getItem(int position) {
			return contactList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across rebuilds.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactListCell contactCell = contactList.get(position);
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (contactCell instanceof ContactListCellContact) {
				ContactListCellContact cellContact = (ContactListCellContact) contactCell;
				Contact contact = cellContact.getContact();
				// Re-applies the checked state from selectedCid on every bind; an empty CID
				// matches no row, so all contact rows are unchecked.
				if (!selectedCid.isEmpty() && selectedCid.equals(contact.getCid())) {
					contactListView.setItemChecked(position, true);
				} else {
					contactListView.setItemChecked(position, false);
				}
			}
			return contactCell.getCellView(convertView, inflater);
		}

		@Override
		public boolean isEnabled(int position) {
			// Disabled cells (headers, blank, home, offline approved contacts) cannot be selected,
			// so they never reach onItemClick.
			return contactList.get(position).isEnabled();
		}
	}

	/**
	 * Orders contacts by name, with empty or null names placed after all named ones. For example,
	 * compare("", "Bob") returns 1, so Bob comes first. String.compareTo is case-sensitive, so
	 * "Zed" sorts before "amy".
	 */
	private static class ContactComparator implements Comparator<Contact> {
		@Override
		public int compare(Contact lhs, Contact rhs) {
			String lhsName = lhs.getName();
			String rhsName = rhs.getName();

			if (TextUtils.isEmpty(lhsName) && TextUtils.isEmpty(rhsName)) {
				return 0;
			} else if (TextUtils.isEmpty(lhsName)) {
				return 1;
			} else if (TextUtils.isEmpty(rhsName)) {
				return -1;
			} else {
				return lhsName.compareTo(rhsName);
			}
		}
	}

	/**
	 * Treats AVAILABLE and CHAT as equal, so the stable sort keeps their earlier relative order;
	 * all other pairs are ordered by negated enum comparison, which puts later-declared constants
	 * first.
	 */
	private static class ContactPresenceComparator implements Comparator<Contact> {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int compare(Contact contact1, Contact contact2) {
            final Session.PresenceStateType presenceType1 = contact1.getPresenceType();
            final Session.PresenceStateType presenceType2 = contact2.getPresenceType();

            if (presenceType1.equals(Session.PresenceStateType.AVAILABLE) && presenceType2.equals(Session.PresenceStateType.CHAT)) {
                return 0;
            }

            if (presenceType1.equals(Session.PresenceStateType.CHAT) && presenceType2.equals(Session.PresenceStateType.AVAILABLE)) {
                return 0;
            }

            // Sorting is opposite of the native enum order.
            return -presenceType1.compareTo(presenceType2);
		}
	}

	/**
	 * Opens the edit dialog. Save sends editContact with the values now in the dialog, and Delete
	 * sends deleteContact for its CID. Asynchronous failures become ContactErrorInfo messages for
	 * the handler, while an IOException thrown at once shows the error dialog directly.
	 */
	private void showEditContactDialog(final String cid, final String name, final String kana) {
		final EditContactDialogFragment dialog = EditContactDialogFragment.newInstance(cid, name, kana);
		dialog.setListener(new EditContactDialogFragment.Listener() {

			@Override
			public void onPositiveClick() {

				try {
					LOGGER.info(String.format("editContact(cid=%s, name=%s, kana=%s)",
									  dialog.getCid(), dialog.getName(), dialog.getKana()));
					ServiceBinder.getService().editContact(dialog.getCid(), dialog.getName(), dialog.getKana(),
							 new Session.ContactRequestCallback() {
								 @Override
								 public void onContactRequestSuccess(Contact contact) {
									 LOGGER.info(String.format("editContact onContactRequestSuccess(contact=%s)", contact));
								 }

								 @Override
								 public void onContactRequestFail(SessionException e) {
									 LOGGER.error(String.format("editContact onContactRequestFail(error=%s)", e));
									 final ContactErrorInfo contactError = new ContactErrorInfo(
											 dialog.getCid(), dialog.getName(), dialog.getKana(), e);
									 // The failure can arrive after onPause, so it is dropped
									 // while in the background instead of being posted.
									 if (!isForeground.get()) {
										 LOGGER.debug("activity is background");
										 return;
									 }
									 // Posted rather than shown here, so the dialog is opened on
									 // the handler's looper.
									 mHandler.sendMessage(mHandler.obtainMessage(SHOW_CONTACT_ERROR_DIALOG, contactError));
								 }
							 });

				} catch (IOException e) {
					LOGGER.error(e.toString());
					// The IOException is wrapped in a SessionException with
					// EDIT_CONTACT_REQUEST_FAILED, so the same error dialog path can turn it into
					// a message.
					showContactRequestErrorDialog(dialog.getCid(), dialog.getName(), dialog.getKana(),
							new SessionException(SessionError.EDIT_CONTACT_REQUEST_FAILED, e));
				}
			}

			@Override
			public void onNegativeClick() {
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onDeleteButtonClick() {
				try {
					LOGGER.info(String.format("deleteContact(cid=%s)", dialog.getCid()));
					ServiceBinder.getService().deleteContact(dialog.getCid(),
							new Session.ContactRequestCallback() {
								 @Override
								 public void onContactRequestSuccess(Contact contact) {
									 LOGGER.info(String.format("deleteContact onContactRequestSuccess(contact=%s)", contact));
								 }

								 @Override
								 public void onContactRequestFail(SessionException e) {
									 LOGGER.error(String.format("deleteContact onContactRequestFail(error=%s)", e));
									 final ContactErrorInfo contactError = new ContactErrorInfo(
                                             dialog.getCid(), dialog.getName(), dialog.getKana(), e);
									 // Same background check as for edit failures, because delete
									 // results can also arrive after the fragment is paused.
									 if (!isForeground.get()) {
										 LOGGER.debug("activity is background");
										 return;
									 }
									 mHandler.sendMessage(mHandler.obtainMessage(SHOW_CONTACT_ERROR_DIALOG, contactError));
								 }
							 });
				} catch (IOException e) {
					LOGGER.error(e.toString());
					// Wrapped with DELETE_CONTACT_REQUEST_FAILED, so the error message reflects a
					// delete rather than an edit.
					showContactRequestErrorDialog(dialog.getCid(), dialog.getName(), dialog.getKana(),
							new SessionException(SessionError.DELETE_CONTACT_REQUEST_FAILED, e));
				}
			}
		});
		// Shown through the activity's getFragmentManager(), not this fragment's child manager.
		dialog.show(getActivity().getFragmentManager(), "edit contact");
	}

	private void showContactRequestErrorDialog(final String cid, final String name,
											   final String kana, SessionException exception) {
		String errorMessage;
		// The message is chosen from the error and its detail; an empty or null result falls back
		// to the generic roster error string.
		errorMessage = RosterRequestErrorUtil.getMessage(getActivity(), exception.getError(), exception.getDetailError());
		if (TextUtils.isEmpty(errorMessage)) {
			errorMessage = getString(R.string.error_roster_commons);
		}

		showErrorDialog(errorMessage, new AlertDialogListener() {
			@Override
			public void onPositiveClick() {
				// OK reopens the edit dialog with the values that failed, so the user can retry or
				// change them.
				showEditContactDialog(cid, name, kana);
			}
			@Override
			public void onNegativeClick()			{}
			@Override
			public void onCancel()					{}
			@Override
			public void onDismissExclusiveDialog()	{}
		});
	}

	/**
	 * Single-button alert; the listener receives the OK, negative, cancel and dismiss callbacks.
	 */
	private void showErrorDialog(String errorMessage, AlertDialogListener listener) {
		final AlertDialogFragment dialog = AlertDialogFragment.newInstanceWithPositiveButton(
						getString(R.string.error_dialog_title),
						errorMessage,
						getString(R.string.commons_button_ok));
		dialog.setDialogListener(listener);
		dialog.show(getActivity().getFragmentManager());
	}
}
