/*
 * Holds the signed-in user's profile as delivered by discovery for the user info scope. The auth
 * layer calls setDiscoveryInfo with discovery results keyed by scope. That method copies the
 * fields out of this scope's JSON and then marks the client as authenticated. Every getter is
 * synchronized with that method and throws IllegalStateException until it has completed once.
 * getScope and containsScope tell the caller which scope this client needs.
 */
package com.velralio.vc;

import com.velralio.auth.ServiceClient;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class UserInfoClient implements ServiceClient {

    private static final String SCOPE = "https://ucs.velralio.com/scope/api/userinfo";
    
    /**
     * Becomes true only at the end of a setDiscoveryInfo call that read every field, and is never
     * reset.
     */
    private boolean isAlreadyAuthenticated;

    private Type type;

    /** getId メソッドの参照を参照してください。 */
    private String id;

    /** getCid メソッドの参照を参照してください。 */
    private String cid;

    /** getLink メソッドの参照を参照してください。 */
    private String link;

    /** getDisplayName メソッドの参照を参照してください。 */
    private String displayName;

    /** getEmail メソッドの参照を参照してください。 */
    private String email;

    /** getLanguage メソッドの参照を参照してください。 */
    private String language;

    /** getZoneInfo メソッドの参照を参照してください。 */
    private String zoneInfo;

    /** getDateFormat メソッドの参照を参照してください。 */
    private String dateFormat;

    public synchronized Type getType() {
        if (!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }
        return type;
    }

    public synchronized String getId() {
        if (!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }
        return id;
    }

    public synchronized String getCid() {
        if (!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }
        return cid;
    }

    public synchronized String getLink() {
        if (!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }
        return link;
    }

    public synchronized String getDisplayName() {
        if (!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }
        return displayName;
    }

    public synchronized String getEmail() {
        if (!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }
        return email;
    }

    public synchronized String getLanguage() {
        if (!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }
        return language;
    }

    public synchronized String getZoneInfo() {
        if (!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }
        return zoneInfo;
    }

    public synchronized String getDateFormat() {
        if (!isAlreadyAuthenticated) {
            throw new IllegalStateException("You must authenticate before request.");
        }
        return dateFormat;
    }

    @Override
    public List<String> getScope() {
        return Collections.singletonList(SCOPE);
    }

    @Override
    public boolean containsScope(List<String> scopes) {
        return scopes.contains(SCOPE);
    }

    @Override
    public synchronized void setDiscoveryInfo(String clientId, Map<String, JSONObject> discoveryQueries) throws JSONException {
        // The entry is looked up by this client's scope; if it is absent the call throws before
        // any field changes.
        JSONObject userInfo = discoveryQueries.get(SCOPE);

        if (userInfo == null) {
            throw new JSONException("USERINFO_QUERY is not found.");
        }

        // The type string is upper-cased before lookup, so "user" maps to USER; a value matching
        // neither constant makes valueOf throw IllegalArgumentException.
        type = Type.valueOf(userInfo.getString("type").toUpperCase());
        // getString throws JSONException for a missing key. Fields assigned before the failing key
        // keep their new values, while the flag keeps its previous value.
        id = userInfo.getString("id");
        cid = userInfo.getString("udc_id");
        link = userInfo.getString("link");
        displayName = userInfo.getString("display_name");
        email = userInfo.getString("email");

        // Language, zone info and date format are read only for USER, so for an ACCOUNT these keys
        // may be absent without failing.
        if (type == Type.USER) {
            language = userInfo.getString("language");
            zoneInfo = userInfo.getString("zoneinfo");
            dateFormat = userInfo.getString("date_format");

        } else {
            // アカウントユーザにはこれらの値が設定されていないので nullにする。
            language = null;
            zoneInfo = null;
            dateFormat = null;
        }
        isAlreadyAuthenticated = true;
    }

    /**
     * Kind of signed-in identity, parsed from the upper-cased discovery type field.
     */
    public enum Type {
        ACCOUNT,
        USER;
    }

}
