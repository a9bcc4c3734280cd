/*
 * Holds one immutable set of account credentials, server address and port, portal URI and optional
 * proxy settings, which valueOf builds from a JSON object with fixed key names. The constructor
 * passes each string argument to Validator.validateNullArgument before storing it, while the int
 * and boolean fields are stored unchecked. equals and hashCode cover the same eleven fields, so
 * two instances built from identical settings compare equal and hash alike.
 */
package com.velralio.signaling;

import com.velralio.util.Validator;

import org.json.JSONException;
import org.json.JSONObject;

public class MibevoInformation {
    private final String id;
    private final String password;
    private final String pak;
    private final String loctag;
    private final String vmaddress;

    private final String host;
    private final int    port;
    private final boolean secured;

    private final String portalURI;

    private final String proxyHost;
    private final int proxyPort;

    /**
     * No zero or range check is applied to port or proxyPort, so a port of 0 is stored as given.
     */
    public MibevoInformation(String id, String password, String pak, String loctag, String vmaddress, String host, int port, boolean secured, String portalURI, String proxyHost, int proxyPort) {
        Validator.validateNullArgument("id", id);
        Validator.validateNullArgument("password", password);
        Validator.validateNullArgument("pak", pak);
        Validator.validateNullArgument("loctag", loctag);
        Validator.validateNullArgument("vmaddress", vmaddress);
        Validator.validateNullArgument("host", host);
        Validator.validateNullArgument("portalURI", portalURI);
        Validator.validateNullArgument("proxyHost", proxyHost);

        this.id = id;
        this.password = password;
        this.pak = pak;
        this.loctag = loctag;
        this.vmaddress = vmaddress;
        this.host = host;
        this.port = port;
        this.secured = secured;

        this.portalURI = portalURI;

        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    public String getPak() {
        return pak;
    }

    public String getLoctag() {
        return loctag;
    }

    public String getVmaddress() {
        return vmaddress;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecured() {
        return secured;
    }

    public String getPortalURI() {
        return portalURI;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * Every field except the proxy pair is read with a required getter, so a missing key throws
     * JSONException.
     */
    public static MibevoInformation valueOf(JSONObject json) throws JSONException {
        String id       = json.getString("v_id");
        String password = json.getString("v_password");
        String pak      = json.getString("pak");
        String loctag   = json.getString("loctag");
        String vmaddress = json.getString("vmaddress");
        String host     = json.getString("v_host");
        int    port     = json.getInt("v_port");
        // Only the integer 1 means secured; 0, 2 or any other value gives false.
        boolean secured = json.getInt("v_secured") == 1;
        String portalURI = json.getString("v_portal_uri");
        // The proxy settings are optional. When they are absent, the proxy host becomes the empty
        // string and the port becomes 0, so a non-null host reaches the constructor's null check.
        String proxyHost = json.optString("v_proxy_host", "");
        int    proxyPort = json.optInt("v_proxy_port", 0);

        return new MibevoInformation(id, password, pak, loctag, vmaddress, host, port, secured, portalURI, proxyHost, proxyPort);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // MibevoInformation, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        MibevoInformation that = (MibevoInformation) o;

        // The primitive fields are compared first. The string fields after them are dereferenced
        // without null checks, which relies on the constructor's validation.
        if (port != that.port) return false;
        if (proxyPort != that.proxyPort) return false;
        if (secured != that.secured) return false;
        if (!host.equals(that.host)) return false;
        if (!id.equals(that.id)) return false;
        if (!loctag.equals(that.loctag)) return false;
        if (!pak.equals(that.pak)) return false;
        if (!password.equals(that.password)) return false;
        if (!portalURI.equals(that.portalURI)) return false;
        if (!proxyHost.equals(that.proxyHost)) return false;
        if (!vmaddress.equals(that.vmaddress)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the fields in declaration order with the multiplier 31, with secured adding 1
        // or 0. It covers exactly the fields that equals compares, so equal objects get equal hash
        // codes.
        int result = id.hashCode();
        result = 31 * result + password.hashCode();
        result = 31 * result + pak.hashCode();
        result = 31 * result + loctag.hashCode();
        result = 31 * result + vmaddress.hashCode();
        result = 31 * result + host.hashCode();
        result = 31 * result + port;
        result = 31 * result + (secured ? 1 : 0);
        result = 31 * result + portalURI.hashCode();
        result = 31 * result + proxyHost.hashCode();
        result = 31 * result + proxyPort;
        return result;
    }

    @Override
    public String toString() {
        return "MibevoInformation{" +
                "id='" + id + '\'' +
                ", password='" + password + '\'' +
                ", pak='" + pak + '\'' +
                ", loctag='" + loctag + '\'' +
                ", vmaddress='" + vmaddress + '\'' +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", secured=" + secured +
                ", portalURI='" + portalURI + '\'' +
                ", proxyHost='" + proxyHost + '\'' +
                ", proxyPort=" + proxyPort +
                '}';
    }
}
