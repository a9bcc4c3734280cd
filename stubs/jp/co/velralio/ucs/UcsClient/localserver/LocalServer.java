/*
 * Stand-in for the service's servers, on this machine: the sign-in service (token endpoint with
 * the password and refresh_token grants, discovery, the web session login), the data services the
 * clients call over HTTP (roster, profile, conference state, service status, information topics
 * with their news feeds, log upload and the analysis/static log posts, the update-check document)
 * and the plain web pages (help, forgot password, account, maintenance, inquiries, store); as an
 * HTTP proxy for itself it may ask for proxy credentials (407). One
 * com.sun.net.httpserver server on the host and port of the URL strings (res/values/urls.xml,
 * "domain_prefix_*"). Its state is kept in memory: users, tokens, rosters, conferences, news,
 * uploads. The discovery never grants the licence scope (v_license_credentials). XMPP (BOSH) is not
 * served: under Robolectric the tests play that side.
 *
 * Run on its own: java -cp ... jp.co.velralio.ucs.UcsClient.localserver.LocalServer [urls.xml]
 */
package jp.co.velralio.ucs.UcsClient.localserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalServer {

    /** The client the token endpoint knows; the tests' EncryptionUtil shadow answers these. */
    public static final String CLIENT_ID = "local-test-client";
    public static final String CLIENT_SECRET = "local-test-secret";

    /** Domain of the JIDs, the roster and the conference service. */
    public static final String XMPP_DOMAIN = "localhost";

    private static final String SCOPE = "https://ucs.velralio.com/scope/api/";
    /** The scopes granted; the licence scope (v_license_credentials) is not one of them. */
    private static final List<String> SCOPES = Arrays.asList("auth", "discovery", "gdinfo", "userinfo",
            "information", "conf", "roster.xmpp", "state", "roster.http", "udc", "profile", "status",
            "logupload");

    public static class User {
        public final String cid;
        public String password;
        public String displayName;
        public String nameKana;
        /** Both true, or the login ends USER_NOT_AVAILABLE (the account page must be visited). */
        public boolean emailVerified = true;
        public boolean webPasswordChanged = true;
        /** The services (scope names, e.g. "conf") the account may use; discovery refuses others. */
        public final List<String> services = new ArrayList<>(SCOPES);

        User(String cid, String password, String displayName, String nameKana) {
            this.cid = cid;
            this.password = password;
            this.displayName = displayName;
            this.nameKana = nameKana;
        }

        public String jid() {
            return cid + "@" + XMPP_DOMAIN;
        }
    }

    private static class Token {
        final String cid;
        final String scope;
        final String access = UUID.randomUUID().toString();
        final String refresh = UUID.randomUUID().toString();
        boolean expired;

        Token(String cid, String scope) {
            this.cid = cid;
            this.scope = scope;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String base;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> rosters = new HashMap<>();
    private final Map<String, JSONArray> conferences = new HashMap<>();
    private final Map<String, List<String[]>> news = new HashMap<>();
    private final Map<String, JSONObject> serviceStatus = new LinkedHashMap<>();
    private final Map<String, String> webSessions = new HashMap<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private long uploadedBytes;
    private String criticalVersion = "1.0.0";
    /** "Basic ..." credentials a request sent through this server as a proxy must carry, or null. */
    private String proxyAuthorization;
    private final JSONArray supportDevices = new JSONArray();

    /** @param domainPrefix "host:port" as the URL strings name it, e.g. "localhost:18080" */
    public LocalServer(String domainPrefix) throws IOException {
        String[] hostPort = domainPrefix.split(":");
        base = "http://" + domainPrefix;
        server = HttpServer.create(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        addUser("100000000001", "password1", "Taro Test", "テスト タロウ");
        addUser("100000000002", "password2", "Hanako Test", "テスト ハナコ");
        news.put("ja", new ArrayList<>());
        news.put("global", new ArrayList<>());
        setServiceStatus("Login", "up", "Login service");
        setServiceStatus("Conference", "up", "Video conference service");
        try {
            supportDevices.put(new JSONObject().put("device_id", "VID_05CA&PID_2712&")
                    .put("perspective_type", "equi").put("uvc_version", "1.5")
                    .put("image_format", "h264_stream").put("width", 1920).put("height", 960));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public LocalServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        String urls = new String(Files.readAllBytes(Paths.get(args.length > 0 ? args[0]
                : "src/main/res/values/urls.xml")), StandardCharsets.UTF_8);
        Matcher prefix = Pattern.compile("name=\"domain_prefix_production\"[^>]*>([^<]+)<").matcher(urls);
        if (!prefix.find()) {
            throw new IllegalArgumentException("no domain_prefix_production in the URL strings");
        }
        LocalServer server = new LocalServer(prefix.group(1)).start();
        System.out.println("Local server on " + server.base + "; users:");
        for (User user : server.users.values()) {
            System.out.println("  " + user.cid + " / " + user.password + " (" + user.displayName + ")");
        }
    }

    // ---- state the tests set up or read ----

    public synchronized User addUser(String cid, String password, String displayName, String nameKana) {
        User user = new User(cid, password, displayName, nameKana);
        users.put(cid, user);
        rosters.put(cid, new LinkedHashMap<>());
        return user;
    }

    public synchronized User user(String cid) {
        return users.get(cid);
    }

    /** The next call with any access token the user holds now is answered 401 (a refresh follows). */
    public synchronized void expireAccessTokens(String cid) {
        for (Token token : accessTokens.values()) {
            token.expired |= token.cid.equals(cid);
        }
    }

    public synchronized void setCriticalVersion(String version) {
        criticalVersion = version;
    }

    /** Adds an entry to the update-check document's support_device list. */
    public synchronized void addSupportDevice(JSONObject device) {
        supportDevices.put(device);
    }

    public synchronized void setServiceStatus(String target, String status, String description) {
        try {
            serviceStatus.put(target, new JSONObject().put("target", target).put("status", status)
                    .put("description", description));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void addNews(String topic, String title, String description, Date date) {
        news.get(topic).add(new String[] {title, description,
                new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(date)});
    }

    public synchronized void addAttendee(String confId, String jid, String participantId) {
        try {
            conferences.computeIfAbsent(confId, id -> new JSONArray())
                    .put(new JSONObject().put("udc_id", jid).put("participant_id", participantId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's roster, cid to the item as the roster service answers it; changes are live. */
    public synchronized Map<String, JSONObject> roster(String cid) {
        return rosters.get(cid);
    }

    /** Puts an item into the owner's roster; subscription "none", "to", "from" or "both", ask "" or "subscribe". */
    public synchronized void addToRoster(String owner, String cid, String name, String subscription, String ask) {
        try {
            rosters.get(owner).put(cid, item(cid, name, "", "none").put("subscription", subscription).put("ask", ask));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized byte[] upload(String name) {
        return uploads.get(name);
    }

    public synchronized List<String> uploadNames() {
        return new ArrayList<>(uploads.keySet());
    }

    public synchronized long uploadedBytes() {
        return uploadedBytes;
    }

    /**
     * Requests sent through this server as an HTTP proxy (absolute URI) are answered 407 unless
     * they carry these Basic proxy credentials; null user: no proxy authentication is asked.
     */
    public synchronized void requireProxyAuthentication(String user, String password) {
        proxyAuthorization = user == null ? null : "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Every request so far as "METHOD /path", token requests with their grant type appended. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            synchronized (this) {
                // A request whose target is an absolute URI is one a client sent to this server as
                // its HTTP proxy. A real proxy passes such a request on to the host the URI names,
                // but this stub never forwards it: after the optional 407 check it answers the
                // path itself, whatever host the URI gives.
                String[] answer = exchange.getRequestURI().isAbsolute() && proxyAuthorization != null
                        && !proxyAuthorization.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))
                        ? proxyAuthenticationRequired(exchange) : answer(exchange, method, path, body);
                byte[] bytes = answer[2].getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", answer[1] + "; charset=UTF-8");
                exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } catch (JSONException | RuntimeException e) {
            byte[] bytes = error("server_error", String.valueOf(e))[2].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    /** Returns {status, content type, body}. */
    private String[] answer(HttpExchange exchange, String method, String[] path, byte[] body)
            throws JSONException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String text = new String(body, StandardCharsets.UTF_8);
        requests.add(method + " " + exchange.getRequestURI().getPath()
                + ("token".equals(path[path.length - 1]) ? " " + form(text).get("grant_type") : ""));
        String route = method + " " + path[0] + (path.length > 1 ? "/" + path[1] : "");
        switch (route) {
            case "POST auth/token":
                return token(form(text));
            case "GET auth/discovery":
                return discovery(exchange, query.get("scope"));
            case "GET profile":
                return profile(exchange, query.get("cid"));
            case "POST session":
                return webSession(exchange, form(text));
            default:
                break;
        }
        switch (method + " " + path[0]) {
            case "GET roster":
            case "POST roster":
            case "PUT roster":
            case "DELETE roster":
                return roster(exchange, method, path, text);
            case "GET state":
                return state(exchange, path);
            case "GET status":
                return ok("application/json", new JSONArray(serviceStatus.values()).toString());
            case "GET news":
                return newsFeed(path);
            case "POST logupload":
                return logUpload(exchange, path, body);
            case "GET update_check":
                if (path.length != 2 || !CLIENT_ID.equals(path[1])) {
                    return with(404, error("not_found", "unknown client"));
                }
                return ok("application/json", new JSONObject().put("critical_version", criticalVersion)
                        .put("support_device", supportDevices).toString());
            case "GET account":
                return account(exchange);
            case "GET password":
            case "GET help":
            case "GET maintenance":
            case "GET inquiries":
            case "GET store":
                return ok("text/html", "<html><head><title>" + path[0] + "</title></head><body><h1>"
                        + String.join(" ", path) + "</h1></body></html>");
            default:
                return with(404, error("not_found", method + " " + exchange.getRequestURI().getPath()));
        }
    }

    private String[] token(Map<String, String> form) throws JSONException {
        if (!CLIENT_ID.equals(form.get("client_id")) || !CLIENT_SECRET.equals(form.get("client_secret"))) {
            return with(401, error("invalid_client", "unknown client"));
        }
        if ("refresh_token".equals(form.get("grant_type"))) {
            Token old = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            if (old == null) {
                return with(400, error("invalid_grant", "unknown refresh token"));
            }
            return ok("application/json", tokenJson(issue(old.cid, old.scope)).toString());
        }
        if (!"password".equals(form.get("grant_type"))) {
            return with(400, error("unsupported_grant_type", String.valueOf(form.get("grant_type"))));
        }
        User user = users.get(form.get("username"));
        if (user == null || !user.password.equals(form.get("password"))) {
            return with(400, error("invalid_grant", "wrong user id or password"));
        }
        if (form.get("scope") == null) {
            return with(400, error("invalid_request", "scope is required"));
        }
        List<String> granted = new ArrayList<>();
        for (String scope : form.get("scope").split(" ")) {
            if (scope.startsWith(SCOPE) && SCOPES.contains(scope.substring(SCOPE.length()))
                    && !granted.contains(scope)) {
                granted.add(scope);
            }
        }
        if (granted.isEmpty()) {
            return with(400, error("invalid_scope", form.get("scope")));
        }
        return ok("application/json", tokenJson(issue(user.cid, String.join(" ", granted))).toString());
    }

    private String[] discovery(HttpExchange exchange, String scopes) throws JSONException {
        Token token = bearer(exchange, null);
        Headers headers = exchange.getResponseHeaders();
        if (token == null) {
            headers.set("WWW-Authenticate", "Bearer realm=\"local\", error=\"invalid_token\"");
            return with(401, error("invalid_token", "unknown or expired token"));
        }
        List<String> granted = Arrays.asList(token.scope.split(" "));
        JSONObject entries = new JSONObject();
        for (String scope : String.valueOf(scopes).split(" ")) {
            User user = users.get(token.cid);
            if (!granted.contains(scope) || !user.services.contains(scope.substring(SCOPE.length()))) {
                headers.set("WWW-Authenticate", "Bearer realm=\"local\", error=\"insufficient_scope\","
                        + " error_description=\"" + scope + " is not granted\"");
                return with(403, error("insufficient_scope", scope));
            }
            entries.put(scope, entry(user, scope.substring(SCOPE.length())));
        }
        return ok("application/json", entries.toString());
    }

    private JSONObject entry(User user, String name) throws JSONException {
        switch (name) {
            case "gdinfo":
                return new JSONObject().put("email_verified", user.emailVerified)
                        .put("web_password_changed", user.webPasswordChanged);
            case "userinfo":
                return new JSONObject().put("type", "user").put("id", user.cid).put("udc_id", user.cid)
                        .put("link", base + "/account").put("display_name", user.displayName)
                        .put("email", user.cid + "@" + XMPP_DOMAIN).put("language", "ja")
                        .put("zoneinfo", "Asia/Tokyo").put("date_format", "yyyy/MM/dd");
            case "information":
                return new JSONObject().put("ja", base + "/news/ja").put("global", base + "/news/global");
            case "conf":
                return new JSONObject().put("endpoint", "xmpp://conference@" + XMPP_DOMAIN + "/conference." + XMPP_DOMAIN);
            case "roster.xmpp":
                return new JSONObject().put("endpoint", "xmpp://roster@" + XMPP_DOMAIN + "/" + XMPP_DOMAIN);
            case "status":
                return new JSONObject().put("endpoint", base + "/status");
            case "state":
                return tokenJson(issue(user.cid, SCOPE + name)).put("endpoint", base + "/state/{conf_id}");
            case "roster.http":
                return tokenJson(issue(user.cid, SCOPE + name)).put("endpoint", base + "/roster");
            case "profile":
                return tokenJson(issue(user.cid, SCOPE + name)).put("endpoint", base + "/profile");
            case "logupload":
                return tokenJson(issue(user.cid, SCOPE + name)).put("endpoint", base + "/logupload/{filename_suffix}");
            case "udc":
                return tokenJson(issue(user.cid, SCOPE + name)).put("jid", user.jid()).put("endpoints",
                        new JSONArray().put(base + "/http-bind").put("xmpp://" + user.jid() + "/UCS"));
            default:
                // auth, discovery
                return new JSONObject().put("endpoint", base + "/auth/" + (name.equals("auth") ? "token" : name));
        }
    }

    private String[] roster(HttpExchange exchange, String method, String[] path, String text)
            throws JSONException {
        Token token = bearer(exchange, SCOPE + "roster.http");
        if (token == null) {
            return with(401, error("invalid_token", "unknown or expired token"));
        }
        if (path.length < 2 || !path[1].equals(token.cid)) {
            return with(403, error("insufficient_scope", "not your roster"));
        }
        Map<String, JSONObject> own = rosters.get(token.cid);
        if (path.length == 2 && method.equals("GET")) {
            return ok("application/json", new JSONObject().put("total_results", own.size())
                    .put("results", new JSONArray(own.values())).toString());
        }
        if (path.length == 2 && method.equals("POST")) {
            JSONObject request = new JSONObject(text);
            String cid = request.optString("udc_id");
            if (cid.isEmpty()) {
                return rosterError(400, "roster.error.udcid.empty", "udc_id is empty");
            }
            if (!users.containsKey(cid) || cid.equals(token.cid)) {
                return rosterError(404, "roster.error.udcid.notexist", "udc_id " + cid + " does not exist");
            }
            if (own.containsKey(cid)) {
                return rosterError(409, "roster.error.registered", cid + " is registered already");
            }
            User self = users.get(token.cid);
            JSONObject item = item(cid, request.optString("name"), request.optString("name_kana"), "subscribe");
            own.put(cid, item.put("ask", "subscribe"));
            rosters.get(cid).putIfAbsent(token.cid, item(token.cid,
                    request.optString("sender_name", self.displayName),
                    request.optString("sender_name_kana", self.nameKana), "subscribed"));
            return with(201, ok("application/json", item.toString()));
        }
        JSONObject item = path.length == 3 ? own.get(path[2]) : null;
        if (item == null) {
            return rosterError(404, "roster.error.unregistered", "not in the roster");
        }
        switch (method) {
            case "GET":
                return ok("application/json", item.toString());
            case "PUT":
                JSONObject request = new JSONObject(text);
                item.put("name", request.optString("name", item.optString("name")))
                        .put("name_kana", request.optString("name_kana", item.optString("name_kana")));
                if (request.has("type")) {
                    item.put("type", request.getString("type"));
                }
                return ok("application/json", item.toString());
            default:
                own.remove(path[2]);
                return new String[] {"204", "application/json", ""};
        }
    }

    private JSONObject item(String cid, String name, String nameKana, String type) throws JSONException {
        return new JSONObject().put("udc_id", cid).put("name", name).put("name_kana", nameKana)
                .put("subscription", "none").put("ask", "").put("type", type).put("link", base + "/account");
    }

    private String[] rosterError(int status, String messageId, String message) throws JSONException {
        return new String[] {String.valueOf(status), "application/json", new JSONObject().put("errors",
                new JSONArray().put(new JSONObject().put("message_id", messageId).put("message", message)))
                .toString()};
    }

    private String[] profile(HttpExchange exchange, String cid) throws JSONException {
        if (bearer(exchange, SCOPE + "profile") == null) {
            return with(401, error("invalid_token", "unknown or expired token"));
        }
        JSONArray results = new JSONArray();
        if (users.containsKey(cid)) {
            results.put(new JSONObject().put("jid", users.get(cid).jid()));
        }
        return ok("application/json", new JSONObject().put("results_count", results.length())
                .put("results", results).toString());
    }

    private String[] state(HttpExchange exchange, String[] path) throws JSONException {
        if (bearer(exchange, SCOPE + "state") == null) {
            return with(401, error("invalid_token", "unknown or expired token"));
        }
        JSONArray attendees = path.length == 2 ? conferences.get(path[1]) : null;
        if (attendees == null) {
            return with(404, error("not_found", "no such conference"));
        }
        return ok("application/json", new JSONObject().put("total_results", attendees.length())
                .put("results", attendees).toString());
    }

    private String[] newsFeed(String[] path) {
        List<String[]> items = path.length == 2 ? news.get(path[1]) : null;
        if (items == null) {
            return with(404, error("not_found", "no such topic"));
        }
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\"><channel><title>News</title><link>" + base + "</link>\n");
        for (String[] item : items) {
            rss.append("<item><title>").append(xml(item[0])).append("</title><description>")
                    .append(xml(item[1])).append("</description><pubDate>").append(item[2])
                    .append("</pubDate></item>\n");
        }
        return ok("application/rss+xml", rss.append("</channel></rss>\n").toString());
    }

    private String[] logUpload(HttpExchange exchange, String[] path, byte[] body) {
        if (bearer(exchange, SCOPE + "logupload") == null) {
            return with(401, error("invalid_token", "unknown or expired token"));
        }
        if (path.length != 2) {
            return with(400, error("invalid_request", "no file name"));
        }
        uploads.put(path[1], body);
        uploadedBytes += body.length;
        return ok("application/json", "{}");
    }

    private String[] proxyAuthenticationRequired(HttpExchange exchange) {
        requests.add("407 " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"local proxy\"");
        return new String[] {"407", "text/html", "<html><body><h1>Proxy Authentication Required</h1></body></html>"};
    }

    private String[] webSession(HttpExchange exchange, Map<String, String> form) {
        User user = users.get(form.get("session[udc_id]"));
        if (user == null || !user.password.equals(form.get("session[web_password]"))) {
            return with(401, error("invalid_grant", "wrong user id or password"));
        }
        String session = UUID.randomUUID().toString();
        webSessions.put(session, user.cid);
        // The JDK server sends the name as "Set-cookie" (it capitalises header names that way).
        exchange.getResponseHeaders().add("Set-Cookie", "_ucs_session=" + session + "; Path=/");
        return ok("application/json", "{}");
    }

    /** The account page, for the user of the web session the cookie names. */
    private String[] account(HttpExchange exchange) {
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        Matcher session = Pattern.compile("_ucs_session=([^;\\s]+)").matcher(cookie);
        User user = session.find() ? users.get(webSessions.get(session.group(1))) : null;
        if (user == null) {
            return with(401, ok("text/html", "<html><body><h1>Please log in</h1></body></html>"));
        }
        return ok("text/html", "<html><body><h1>Account of " + xml(user.displayName) + "</h1></body></html>");
    }

    // ---- helpers ----

    private Token issue(String cid, String scope) {
        Token token = new Token(cid, scope);
        accessTokens.put(token.access, token);
        refreshTokens.put(token.refresh, token);
        return token;
    }

    private static JSONObject tokenJson(Token token) throws JSONException {
        // expires_in always reads 3600, yet nothing in this stub times a token out. An access
        // token stays usable until expireAccessTokens marks it, whereas an OAuth 2.0 server that
        // issues a token with that lifetime stops accepting it once the hour has passed.
        return new JSONObject().put("access_token", token.access).put("token_type", "Bearer")
                .put("expires_in", 3600).put("refresh_token", token.refresh).put("scope", token.scope);
    }

    /** The live token of the Authorization header, holding the scope if one is given; else null. */
    private Token bearer(HttpExchange exchange, String scope) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Token token = header == null || !header.startsWith("Bearer ") ? null
                : accessTokens.get(header.substring("Bearer ".length()));
        if (token == null || token.expired || (scope != null && !token.scope.equals(scope))) {
            return null;
        }
        return token;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String[] ok(String contentType, String body) {
        return new String[] {"200", contentType, body};
    }

    private static String[] with(int status, String[] answer) {
        answer[0] = String.valueOf(status);
        return answer;
    }

    private static String[] error(String error, String description) {
        try {
            return new String[] {"400", "application/json",
                    new JSONObject().put("error", error).put("error_description", description).toString()};
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
