/*
 * Represents one roster entry, a contact with its id, names, subscription state, type, pending
 * ask, link and group. It is built from a JSON object returned by the roster service, from plain
 * strings, or from a jid. Each of the three constructors fills a different subset of fields and
 * leaves the rest null. The nested enums parse status strings by upper-casing them and map the
 * empty string to NONE.
 */
package com.velralio.roster;

import com.velralio.util.StringHelper;
import com.velralio.util.Validator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identity is the cid. equals and compareTo compare cid only, and hashCode uses the cid only.
 */
public class Roster implements Comparable<Roster> {
    private final String jid;
    private final String cid;
    private final String name;
    private final String nameKana;
    private final Subscription subscription;
    private final Ask ask;
    private final String group;
    private final Type type;
    private final String link;

    /**
     * Any key missing from the JSON leaves its field null, and jid and group are always null here.
     * A JSON entry without "udc_id" gives a null cid, which equals and compareTo then cannot
     * handle. Enum values go through getEnum, so "subscription":"both" gives BOTH, "" gives NONE,
     * and an unknown name throws IllegalArgumentException from valueOf.
     */
    public Roster(JSONObject json) throws JSONException {
        this.jid = null;
        if (json.has("udc_id")) {
            // The service key "udc_id" supplies the cid.
            this.cid = json.getString("udc_id");
        } else {
            this.cid = null;
        }
        if (json.has("name")) {
            this.name = json.getString("name");
        } else {
            this.name = null;
        }
        if (json.has("name_kana")) {
            this.nameKana = json.getString("name_kana");
        } else {
            this.nameKana = null;
        }
        if (json.has("subscription")) {
            this.subscription = Subscription.getEnum(json.getString("subscription"));
        } else {
            this.subscription = null;
        }
        if (json.has("type")) {
            this.type = Type.getEnum(json.getString("type"));
        } else {
            this.type = null;
        }
        if (json.has("ask")) {
            this.ask = Ask.getEnum(json.getString("ask"));
        } else {
            this.ask = null;
        }
        if (json.has("link")) {
            this.link = json.getString("link");
        } else {
            this.link = null;
        }
        this.group = null;
    }

    /**
     * Every argument is checked for null before any field is set. The three enum strings follow
     * getEnum's rules, so "" becomes NONE and an unknown name throws IllegalArgumentException.
     */
    public Roster(String cid, String name, String nameKana, String subscription, String type, String ask, String link) {
        Validator.validateNullArgument("cid", cid);
        Validator.validateNullArgument("name", name);
        Validator.validateNullArgument("name_kana", nameKana);
        Validator.validateNullArgument("subscription", subscription);
        Validator.validateNullArgument("type", type);
        Validator.validateNullArgument("ask", ask);
        Validator.validateNullArgument("link", link);
        this.jid = null;
        this.cid = cid;
        this.name = name;
        this.nameKana = nameKana;
        this.subscription = Subscription.getEnum(subscription);
        this.type = Type.getEnum(type);
        this.ask = Ask.getEnum(ask);
        this.link = link;
        this.group = null;
    }

    /**
     * The cid is derived from the jid by StringHelper.jid2cid. nameKana is the empty string rather
     * than null, and type and link stay null. subscription, ask and group are stored as given and
     * may be null.
     */
    public Roster(String jid, String name, Subscription subscription, Ask ask, String group) {
        Validator.validateEmptyArgument("jid", jid);
        Validator.validateNullArgument("name", name);
        this.jid = jid;
        this.cid = StringHelper.jid2cid(jid);
        this.name = name;
        this.nameKana = "";
        this.subscription = subscription;
        this.ask = ask;
        this.group = group;
        this.type = null;
        this.link = null;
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

    public Subscription getSubscription() {
        return this.subscription;
    }

    public Type getType() {
        return this.type;
    }

    public Ask getAsk() {
        return this.ask;
    }

    public String getLink() {
        return this.link;
    }

    public String getGroup() {
        return this.group;
    }

    /**
     * This needs this roster's cid to be non-null. A null cid on the other roster simply yields
     * false.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance is never equal
        // to a plain Roster.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return getCid().equals(((Roster) obj).getCid());
    }

    public int hashCode() {
        // Hashes the cid alone, so rosters that are equal hash the same.
        String str = this.cid;
        if (str != null) {
            return str.hashCode();
        }
        return 0;
    }

    public String toString() {
        return "Roster{jid='" + this.jid + "', cid='" + this.cid + "', name='" + this.name + "', nameKana='" + this.nameKana + "', subscription=" + this.subscription + ", type=" + this.type + ", ask=" + this.ask + ", link='" + this.link + "', group='" + this.group + "'}";
    }

    /**
     * Orders by the natural String order of the cid, so "a1" sorts before "b0". Both cids must be
     * non-null.
     */
    public int compareTo(Roster o) {
        return getCid().compareTo(o.getCid());
    }

    public enum Subscription {
        NONE,
        TO,
        FROM,
        BOTH,
        REMOVE;

        /**
         * Null is rejected and "" gives NONE. Any other value is upper-cased with the default
         * locale and then looked up, so "both" gives BOTH and an unknown name throws
         * IllegalArgumentException.
         */
        public static Subscription getEnum(String str) {
            Validator.validateNullArgument("str", str);
            if (str.equals("")) {
                return NONE;
            }
            return valueOf(str.toUpperCase());
        }

        /**
         * The name is lower-cased, so getEnum(s.toString()) returns s again.
         */
        public String toString() {
            return name().toLowerCase();
        }
    }

    /**
     * Each constant carries a readable description through getDescription. toString returns the
     * lower-cased name, which is what update sends as "type", not the description.
     */
    public enum Type {
        NONE("none"),
        SUBSCRIBE("Subscribing other"),
        SUBSCRIBED("Subscribed from other"),
        UNSUBSCRIBE("UnSubscribing other"),
        UNSUBSCRIBED("UnSubscribed from other");
        
        private final String description;

        private Type(String discription) {
            this.description = discription;
        }

        public String getDescription() {
            return this.description;
        }

        public static Type getEnum(String str) {
            Validator.validateNullArgument("str", str);
            if (str.equals("")) {
                return NONE;
            }
            // Locale.ROOT keeps the case conversion independent of the default locale.
            return valueOf(str.toUpperCase(java.util.Locale.ROOT));
        }

        public String toString() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public enum Ask {
        NONE,
        SUBSCRIBE,
        UNSUBSCRIBE;

        /**
         * Follows the same parsing rules as Type: null is rejected, "" gives NONE, and other
         * values are matched case-insensitively.
         */
        public static Ask getEnum(String str) {
            Validator.validateNullArgument("str", str);
            if (str.equals("")) {
                return NONE;
            }
            return valueOf(str.toUpperCase(java.util.Locale.ROOT));
        }

        public String toString() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
