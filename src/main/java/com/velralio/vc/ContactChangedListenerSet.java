/*
 * Fans each contact event out to every registered listener, starting a new thread per listener per
 * event. The call returns at once, and listeners may run concurrently and in any order.
 */
package com.velralio.vc;

import com.velralio.util.AbstractListenerSet;

class ContactChangedListenerSet extends AbstractListenerSet<ContactChangedListener> implements ContactChangedListener {

    @Override
    public void onContactPresenceChange(final Contact contact) {
        // Listeners must tolerate being called from these threads.
        for (final ContactChangedListener listener : getListenerSet()) {
            new Thread() {
                @Override
                public void run() {
                    listener.onContactPresenceChange(contact);
                }
            }.start();
        }
    }

    @Override
    public void onContactListChange(final Contact contact, final Reason reason) {
        for (final ContactChangedListener listener : getListenerSet()) {
            new Thread() {
                @Override
                public void run() {
                    listener.onContactListChange(contact, reason);
                }
            }.start();
        }
    }
}
