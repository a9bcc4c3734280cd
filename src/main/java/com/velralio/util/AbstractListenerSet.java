package com.velralio.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Class for holding listener like registered observer or callback.
 * This is base class of various type of listener.
 *
 * @param <T> type of listener
 */
public abstract class AbstractListenerSet<T> {
	private final Set<T> listenerSet = new HashSet<T>();

	/**
	 * Returns a copy taken under the lock, so callers can iterate it while other threads add or
	 * remove listeners.
	 */
	protected Set<T> getListenerSet() {
		synchronized (listenerSet) {
			return new HashSet<T>(listenerSet);
		}
	}

	public void add(T listener) {
		synchronized (listenerSet) {
			listenerSet.add(listener);
		}
	}

	public boolean remove(T listener) {
		synchronized (listenerSet) {
			return listenerSet.remove(listener);
		}
	}

	public void clear() {
		synchronized (listenerSet) {
			listenerSet.clear();
		}
	}

}
