/*
 * Holds one presence entry: a jid, a Type, an optional status map and a priority. Type pairs a
 * presence-type string with a show string, and the string-based constructor resolves that pair to
 * a Type through Type.getEnum. equals and hashCode cover all four fields.
 */
package com.velralio.session;

import com.velralio.util.Validator;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Presence {
    private static final Logger logger = LoggerFactory.getLogger(Presence.class);

    public enum Type {
        AVAILABLE("Available", ""),
        CHAT("Available","Chat"),
        AWAY("Available", "Away"),
        DND("Available", "DND"),
        XA("Available", "XA"),
        UNAVAILABLE("Unavailable",""),
        PROBE("Probe",""),
        ERROR("Error",""),
        INVALID("Invalid","");

        private String type;
        private String show;

        private Type(String type, String show) {
            this.type = type;
            this.show = show;
        }

        @Override
        public String toString() {
            return getName();
        }

        public String getName() {
            String name = name();

            // Names longer than three letters are title-cased: AVAILABLE gives "Available" and
            // CHAT gives "Chat", while DND and XA stay upper-case.
            if (name.length() > 3){
                char[] newChars = name.toLowerCase(java.util.Locale.ROOT).toCharArray();
                newChars[0] = Character.toUpperCase(newChars[0]);
                name = new String(newChars);
            }

            return name;
        }

        /**
         * Needs an exact, case-sensitive match on both strings: ("Available", "") gives AVAILABLE
         * and ("Available", "Away") gives AWAY. Any other pair, including a null string, throws
         * IllegalArgumentException.
         */
        public static Type getEnum(String presenceType, String show) {
            for (Type type: Type.values()) {
                if (type.type.equals(presenceType) && type.show.equals(show)){
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown Type");
        }
    }

    private final String jid;
    private final Type type;
    private final Map<String, String> status;
    private final int priority;

    /**
     * Status is not checked and may be null; the reference is stored as given.
     */
    public Presence(String jid, Type type, Map<String, String> status, int priority) {
        Validator.validateEmptyArgument("jid", jid);
        Validator.validateNullArgument("type", type);
        this.jid = jid;
        this.type = type;
        this.status = status;
        this.priority = priority;
    }

    public Presence(String jid, String type, String show, Map<String, String> status, int priority) {
        Validator.validateEmptyArgument("jid", jid);
        Validator.validateEmptyArgument("type", type);
        // Show is only checked for null, because AVAILABLE and several other types use an empty
        // show.
        Validator.validateNullArgument("show", show);
        this.jid = jid;
        this.status = status;
        this.priority = priority;

        // Resolved after the fields are assigned, so an unknown type/show pair makes the
        // constructor throw IllegalArgumentException.
        this.type = Type.getEnum(type, show);
    }

    public String getJid() {
        return jid;
    }

    public Type getType() {
        return type;
    }

    public Map<String, String> getStatus() {
        return status;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Presence presence = (Presence) o;

        if (priority != presence.priority) return false;
        if (jid != null ? !jid.equals(presence.jid) : presence.jid != null) return false;
        if (status != null ? !status.equals(presence.status) : presence.status != null) return false;
        if (type != presence.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with the usual 31 multiplier, so equal presences
        // hash alike.
        int result = jid != null ? jid.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + priority;
        return result;
    }

    @Override
    public String toString() {
        return "Presence{" +
                "jid='" + jid + '\'' +
                ", type=" + type +
                ", status=" + status +
                ", priority=" + priority +
                '}';
    }
}
