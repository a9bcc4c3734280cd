/*
 * Immutable pairing of a Contact with a recording flag, compared by value: two items are equal
 * only when their flags match and their contacts are equal under Objects.equals, and hashCode
 * hashes the same two fields so equal items hash alike.
 */
package jp.co.velralio.ucs.UcsClient;

import com.velralio.vc.Contact;

import java.util.Objects;

public class AttendeeListItem {

    private final Contact contact;
    private final boolean isRecording;

    public AttendeeListItem(Contact contact, boolean isRecording) {
        this.contact = contact;
        this.isRecording = isRecording;
    }

    public Contact getContact() {
        return contact;
    }
    public boolean isRecording() {
        return isRecording;
    }

    @Override
    public String toString() {
        return "AttendeeListItem{" +
                "contact=" + contact +
                ", isRecording=" + isRecording +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, so an instance of a subclass never equals an
        // AttendeeListItem.
        if (o == null || getClass() != o.getClass()) return false;

        AttendeeListItem item = (AttendeeListItem) o;

        if (isRecording != item.isRecording) return false;
        // Objects.equals lets two null contacts compare equal instead of throwing.
        return Objects.equals(contact, item.contact);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contact, isRecording);
    }
}
