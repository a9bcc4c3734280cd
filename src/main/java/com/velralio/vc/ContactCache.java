/*
 * Thread-safe in-memory store of contacts keyed by cid, with snapshot lists filtered by
 * subscription state. Every method is synchronized on the cache, and the map itself is also
 * wrapped as synchronized. Each list method copies the matching contacts into a new ArrayList
 * sorted by NameKanaSorter, so callers can change the returned list without touching the cache.
 */
package com.velralio.vc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactCache {
    protected Map<String, Contact> contactCache;
    private NameKanaSorter nameKanaSorter;

    public ContactCache() {
        contactCache = Collections.synchronizedMap(new HashMap<String, Contact>());
        nameKanaSorter = new NameKanaSorter();
    }

    /**
     * Keyed by the contact's cid, so adding a contact with a cid already present replaces the old
     * entry.
     */
    public synchronized void add(Contact model) {
        contactCache.put(model.getCid(), model);
    }

    public synchronized void clear() {
        contactCache.clear();
    }

    public synchronized Contact get(String cid) {
        return contactCache.get(cid);
    }

    public synchronized boolean contains(String cid) {
        return contactCache.containsKey(cid);
    }

    public synchronized boolean isEmpty() {
        return contactCache.isEmpty();
    }

    public synchronized Contact remove(String cid) {
        return contactCache.remove(cid);
    }

    public synchronized int size() {
        return contactCache.size();
    }

    public synchronized List<Contact> getList() {
        List<Contact> list = new ArrayList<Contact>();

        for (Contact model : contactCache.values()) {
            list.add(model);
        }

        Collections.sort(list, nameKanaSorter);
        return list;
    }

    /**
     * Only contacts in state BOTH or FROM make up this list.
     */
    public synchronized List<Contact> getContactList() {
        List<Contact> list = new ArrayList<Contact>();

        for (Contact model : contactCache.values()) {
            if (model.getState() == Contact.State.BOTH ||
                    model.getState() == Contact.State.FROM) {
                list.add(model);
            }
        }

        Collections.sort(list, nameKanaSorter);

        return list;
    }

    public synchronized List<Contact> getSubscribingList() {
        List<Contact> list = new ArrayList<Contact>();

        for (Contact model : contactCache.values()) {
            if (model.getState() == Contact.State.SUBSCRIBING) {
                list.add(model);
            }
        }

        Collections.sort(list, nameKanaSorter);

        return list;
    }

    public synchronized List<Contact> getSubscribedList() {
        List<Contact> list = new ArrayList<Contact>();

        for (Contact model : contactCache.values()) {
            if (model.getState() == Contact.State.SUBSCRIBED) {
                list.add(model);
            }
        }

        Collections.sort(list, nameKanaSorter);

        return list;
    }

    /**
     * Linear scan that stops at the first contact in the given state; an empty cache gives false.
     */
    public synchronized boolean contains(Contact.State state) {
        for (Contact model : contactCache.values()) {
            if (model.getState() == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts by nameKana, placing contacts with an empty nameKana after all others and breaking
     * ties by cid. For example, "" against "a" gives a negative compareTo, but the empty-side
     * check returns 1, so the empty one sorts last; two equal kana, including two empty ones, fall
     * back to Contact.compareTo.
     */
    private static class NameKanaSorter implements Comparator<Contact> {

        @Override
        public int compare(Contact lhs, Contact rhs) {
            int result = lhs.getNameKana().compareTo(rhs.getNameKana());
            if (result == 0) {
                result = lhs.compareTo(rhs);
            }
            else {
                if (lhs.getNameKana().equals("")) {
                    return 1;
                }
                if (rhs.getNameKana().equals("")) {
                    return -1;
                }
            }

            return result;
        }
    }
}
