/*
 * Immutable snapshot of one roster contact: identifiers, display names, presence, a string map of
 * extended status and a subscription state. Instances are made only through the nested Builder,
 * either from scratch, from an existing Contact or from a Roster entry. They are later refreshed
 * by building again after update or applyPresence. build() fills in a missing cid from the jid and
 * an empty status map before running the Validator checks, so every built Contact has a non-null
 * status map. Equality and hashing cover all seven fields, while ordering uses cid alone.
 */
package com.velralio.vc;

import com.velralio.roster.Roster;
import com.velralio.roster.Roster.Ask;
import com.velralio.roster.Roster.Subscription;
import com.velralio.util.StringHelper;
import com.velralio.util.Validator;
import com.velralio.vc.Session.PresenceStateType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are final and set only from a Builder, and callers see the status map only as a read-only
 * view.
 */
public class Contact implements Comparable<Contact> {
    private final String jid;
    private final String cid;
    private final String name;
    private final String nameKana;
    private final PresenceStateType presenceType;
    private final Map<String, String> extendedStatus;
    private final State state;

    /**
     * Called only from build(), after defaults are filled in and the checks have passed.
     */
    private Contact(Builder builder) {
        this.jid = builder.jid;
        this.cid = builder.cid;
        this.name = builder.name;
        this.nameKana = builder.nameKana;
        this.presenceType = builder.presenceType;
        this.extendedStatus = builder.extendedStatus;
        this.state = builder.state;
    }

    public String getJid() {
        return this.jid;
    }

    public String getCid() {
        return this.cid;
    }

    public String getName() {
        return this.name;
    }

    public String getNameKana() {
        return this.nameKana;
    }

    public PresenceStateType getPresenceType() {
        return this.presenceType;
    }

    /**
     * Wraps the stored map in an unmodifiable view on each call, so callers can read status
     * entries but not change them through it.
     */
    public Map<String, String> getExtendedStatus() {
        return Collections.unmodifiableMap(extendedStatus);
    }

    public State getState() {
        return this.state;
    }

    /**
     * Serializes every field, writing an empty string in place of any null so each of the seven
     * keys is always present; nameKana is written under the key name_kana.
     */
    public JSONObject toJSONObject() {
        JSONObject result = new JSONObject();

        try {
            if (this.jid != null) {
                result.put("jid", this.jid);
            } else {
                result.put("jid", "");
            }
            if (this.cid != null) {
                result.put("cid", this.cid);
            } else {
                result.put("cid", "");
            }
            if (this.name != null) {
                result.put("name", this.name);
            } else {
                result.put("name", "");
            }
            if (this.nameKana != null) {
                result.put("name_kana", this.nameKana);
            } else {
                result.put("name_kana", "");
            }
            if (this.presenceType != null) {
                // presenceType and state are put as enum values; they are not converted to strings
                // here.
                result.put("presenceType", this.presenceType);
            } else {
                result.put("presenceType", "");
            }
            // Status entries are copied one by one into a nested JSON object; a null map becomes
            // an empty string, not an empty object.
            if (this.extendedStatus != null) {
                JSONObject extendedStatusJson = new JSONObject();
                for (Iterator<Entry<String, String>> it = this.extendedStatus.entrySet().iterator(); it.hasNext(); ) {
                    Entry<String, String> entry = it.next();
                    extendedStatusJson.put(entry.getKey(), entry.getValue());
                }
                result.put("extendedStatus", extendedStatusJson);
            } else {
                result.put("extendedStatus", "");
            }
            if (this.state != null) {
                result.put("state", this.state);
            } else {
                result.put("state", "");
            }

            return result;
        } catch (JSONException ex) {
                // JSONException is wrapped as unchecked so callers need not handle it.
                throw new RuntimeException(ex);
        }
    }

    @Override
    public String toString() {
        return "Contact{" +
                "jid='" + jid + '\'' +
                ", cid='" + cid + '\'' +
                ", name='" + name + '\'' +
                ", nameKana='" + nameKana + '\'' +
                ", presenceType=" + presenceType +
                ", extendedStatus=" + extendedStatus +
                ", state=" + state +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Contact contact = (Contact) o;

        // A nullable field counts as equal when both sides are null; the two enum fields compare
        // by identity.
        if (cid != null ? !cid.equals(contact.cid) : contact.cid != null) return false;
        if (extendedStatus != null ? !extendedStatus.equals(contact.extendedStatus) : contact.extendedStatus != null)
            return false;
        if (jid != null ? !jid.equals(contact.jid) : contact.jid != null) return false;
        if (name != null ? !name.equals(contact.name) : contact.name != null) return false;
        if (nameKana != null ? !nameKana.equals(contact.nameKana) : contact.nameKana != null) return false;
        if (presenceType != contact.presenceType) return false;
        if (state != contact.state) return false;

        return true;
    }

    /**
     * Mixes the same seven fields as equals with the multiply-by-31 scheme, null fields
     * contributing 0, so equal contacts hash equally.
     */
    @Override
    public int hashCode() {
        int result = jid != null ? jid.hashCode() : 0;
        result = 31 * result + (cid != null ? cid.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (nameKana != null ? nameKana.hashCode() : 0);
        result = 31 * result + (presenceType != null ? presenceType.hashCode() : 0);
        result = 31 * result + (extendedStatus != null ? extendedStatus.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        return result;
    }

    /**
     * Mutable builder whose setters return this for chaining; nothing is checked until build().
     */
    public static class Builder {
        private String jid;
        private String cid;
        private String name;
        private String nameKana;
        private PresenceStateType presenceType;
        private Map<String, String> extendedStatus;
        private State state;

        public Builder() {}

        /**
         * Starts from an existing contact's values, for producing a changed copy.
         */
        public Builder(Contact contact) {
            jid = contact.getJid();
            cid = contact.getCid();
            name = contact.getName();
            nameKana = contact.getNameKana();
            presenceType = contact.getPresenceType();
            // This holds the read-only view from getExtendedStatus; applyPresence or
            // extendedStatus(...) swaps in a different map.
            extendedStatus = contact.getExtendedStatus();
            state = contact.getState();
        }

        /**
         * Seeds a builder from a roster entry: the contact starts OFFLINE with an empty status
         * map, and its state comes from the entry's ask and subscription values.
         */
        public Builder(Roster roster) {
            jid = roster.getJid();
            cid = roster.getCid();
            name = roster.getName();
            nameKana = roster.getNameKana();
            presenceType = Session.PresenceStateType.OFFLINE;
            extendedStatus = new HashMap<String, String>();
            state = detectState(roster.getAsk(), roster.getSubscription());
        }

        public Builder jid(String jid) {
            this.jid = jid;
            return this;
        }

        public Builder cid(String cid) {
            this.cid = cid;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder nameKana(String nameKana) {
            this.nameKana = nameKana;
            return this;
        }

        public Builder presenceStateType(PresenceStateType presenceType) {
            this.presenceType = presenceType;
            return this;
        }

        public Builder extendedStatus(Map<String, String> extendedStatus) {
            this.extendedStatus = extendedStatus;
            return this;
        }

        public Builder state(State state) {
            this.state = state;
            return this;
        }

        /**
         * Refreshes only name, nameKana and state from a roster entry; jid, cid, presence and
         * extended status keep their current values.
         */
        public Builder update(Roster roster) {
            name = roster.getName();
            nameKana = roster.getNameKana();
            state = detectState(roster.getAsk(), roster.getSubscription());
            return this;
        }

        /**
         * Sets presence and takes a copy of the given status map, so later changes to the caller's
         * map don't reach the contact; a null map is stored as null and turned into an empty map
         * by build().
         */
        public Builder applyPresence(PresenceStateType presenceType, Map<String, String> extendedStatus) {
            this.presenceType = presenceType;

            if (extendedStatus != null) {
                this.extendedStatus = new HashMap<String, String>(extendedStatus);
            } else {
                this.extendedStatus = null;
            }

            return this;
        }

        /**
         * Maps roster subscription and ask to a contact state: NONE with ask SUBSCRIBE gives
         * SUBSCRIBING, NONE with ask NONE gives SUBSCRIBED, and BOTH, FROM and TO map to the state
         * of the same name. Any other combination returns null, and a null subscription makes the
         * switch throw NullPointerException.
         */
        private State detectState(Ask ask, Subscription subscription) {
            switch (subscription) {
                case NONE:
                    if (ask == Ask.SUBSCRIBE) {
                        return Contact.State.SUBSCRIBING;
                    } else if (ask == Ask.NONE) {
                        return Contact.State.SUBSCRIBED;
                    }
                    break;

                case BOTH:
                    return Contact.State.BOTH;

                case FROM:
                    return Contact.State.FROM;

                case TO:
                    return Contact.State.TO;
            }

            return null;
        }

        /**
         * Order matters here: the cid is derived before it is validated, so a builder given only a
         * jid still passes the cid check. For example, a builder with jid j, a name, a nameKana
         * and a presence type but no cid gets cid = StringHelper.jid2cid(j).
         */
        public Contact build() {
            if (cid == null && jid != null) {
                this.cid = StringHelper.jid2cid(jid);
            }

            // A missing status map is replaced by an empty one, which the Contact keeps.
            if (this.extendedStatus == null) {
                this.extendedStatus = new HashMap<String, String>();
            }

            // jid is optional and checked only when set, whereas cid is always checked.
            if (jid != null) {
                Validator.validateJID("jid", jid);
            }
            Validator.validateCID("cid", cid);

            Validator.validateNullArgument("name", name);
            Validator.validateNullArgument("nameKana", nameKana);
            Validator.validateNullArgument("presenceType", presenceType);

            return new Contact(this);
        }
    }

    /**
     * detectState never yields REMOVE, so that value can only come in through Builder.state.
     */
    public enum State {
        BOTH,
        SUBSCRIBING,
        SUBSCRIBED,
        FROM,
        TO,
        REMOVE
    }

    /**
     * Orders by cid alone, so two contacts with the same cid compare as 0 even when their other
     * fields differ and equals returns false.
     */
    @Override
    public int compareTo(Contact model) {
        return cid.compareTo(model.getCid());
    }
}
