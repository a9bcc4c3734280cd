/*
 * Fans each SessionListener event out to every registered listener, starting one new thread per
 * listener per event so a slow or blocking listener holds up neither the caller nor the other
 * listeners.
 */
package com.velralio.vc;

import com.velralio.util.AbstractListenerSet;

/**
 * Class that manages a set of {@link SessionListener} objects to notify changes of
 * state or received events.
 * Calls {@link SessionListener} functions on different thread respectively.
 */
class SessionListenerSet extends AbstractListenerSet<SessionListener>
        implements SessionListener {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAuthSuccess() {
        for (final SessionListener listener : this.getListenerSet()) {
            // A fresh thread per call keeps no order between listeners, nor between successive
            // events to the same listener, and an exception thrown by a listener ends only its own
            // thread.
            new Thread() {
                @Override
                public void run() {
                    listener.onAuthSuccess();
                }
            }.start();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLogin() {
        for (final SessionListener listener : this.getListenerSet()) {
            new Thread() {
                @Override
                public void run() {
                    listener.onLogin();
                }
            }.start();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLogout(final String reason) {
        for (final SessionListener listener : this.getListenerSet()) {
            new Thread() {
                @Override
                public void run() {
                    listener.onLogout(reason);
                }
            }.start();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onError(final SessionException e) {
        // The same exception object is handed to every listener thread.
        for (final SessionListener listener : this.getListenerSet()) {
            new Thread() {
                @Override
                public void run() {
                    listener.onError(e);
                }
            }.start();
        }
    }
}
