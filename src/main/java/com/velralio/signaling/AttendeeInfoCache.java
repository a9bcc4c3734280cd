/*
 * Keeps attendees in a synchronized map keyed by participant id. Every method except
 * getParticipantIds also locks on the cache itself, so refreshAll swaps the whole content in one
 * locked step.
 */
package com.velralio.signaling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class caches the attendee data.
 */
public class AttendeeInfoCache {

    private Map<String, AttendeeInfo> attendeesCache = Collections
            .synchronizedMap(new HashMap<String, AttendeeInfo>());

    // caution. This class is thread safe.
    public synchronized void add(AttendeeInfo attendee) {
        // A second attendee with the same participant id replaces the first. HashMap accepts a
        // null key, so all attendees without a participant id share one entry.
        attendeesCache.put(attendee.getParticipantId(), attendee);
    }

    public synchronized AttendeeInfo get(String participantId) {
        return attendeesCache.get(participantId);
    }

    public synchronized boolean contains(String participantId) {
        return attendeesCache.containsKey(participantId);
    }

    public synchronized int size() {
        return attendeesCache.size();
    }

    public synchronized void clear() {
        attendeesCache.clear();
    }

	public synchronized void refreshAll(AttendeeInfo[] attendees) {
        // The map is cleared before reloading, so attendees missing from the new array drop out.
        attendeesCache.clear();
        for (AttendeeInfo attendee: attendees) {
            attendeesCache.put(attendee.getParticipantId(), attendee);
        }
    }

    public synchronized List<AttendeeInfo> getList() {
        // The result is a fresh list, and changing it does not change the cache.
        List<AttendeeInfo> list = new ArrayList<AttendeeInfo>();
        for (AttendeeInfo attendee: attendeesCache.values()) {
            list.add(attendee);
        }
        return list;
    }

    public Set<String> getParticipantIds() {
        // This returns the map's live key view rather than a copy, so it follows later changes and
        // removing a key from it removes that entry.
        return attendeesCache.keySet();
    }
}
