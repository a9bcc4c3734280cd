package com.velralio.vc;

import android.app.Application;

import com.velralio.session.XmppDriver;

import jp.co.velralio.ucs.UcsClient.Constants;
import jp.co.velralio.ucs.UcsClient.R;
import jp.co.velralio.ucs.UcsClient.localserver.LocalServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A Session of the SDK made as VCService makes it, against the local server, with the XMPP side
 * played by XmppDriver (register XmppDriver.RecordingWebView). Use it as a {@code @Rule}.
 */
public class LocalSession extends ExternalResource implements SessionListener {

    public static final String CID = "100000000001";
    public static final String PASSWORD = "password1";

    public final Application app = RuntimeEnvironment.getApplication();
    public LocalServer server;
    public Session session;
    public XmppDriver xmpp;
    /** What the session reported: "login", "logout" or a SessionException. */
    private final BlockingQueue<Object> reports = new LinkedBlockingQueue<>();

    @Override
    protected void before() throws Throwable {
        server = new LocalServer(app.getString(R.string.domain_prefix_production)).start();
        session = create(LocalServer.CLIENT_SECRET);
    }

    @Override
    protected void after() {
        session.close();
        server.stop();
    }

    /** A new session of the test client, with the given client secret, this fixture listening. */
    public Session create(String clientSecret) throws Exception {
        Session created = new Session(app, LocalServer.CLIENT_ID, clientSecret, "UCS Client/3.3.1",
                new URI(Constants.getAuthUrl(app)), new URI(Constants.getDiscoveryUrl(app)));
        created.addSessionListener(this);
        return created;
    }

    /** Logs in and answers the XMPP connect; returns what the session reports then. */
    public Object logIn(String cid, String password) {
        session.login(cid, password);
        XmppDriver.await(() -> XmppDriver.find() != null && XmppDriver.find().pageRequested());
        xmpp = XmppDriver.find();
        xmpp.loadPage();
        XmppDriver.await(() -> !reports.isEmpty() || !xmpp.sent("connect").isEmpty());
        if (reports.isEmpty()) {
            xmpp.connect();
        }
        return next();
    }

    /** Waits for the session's next report. */
    public Object next() {
        XmppDriver.await(() -> !reports.isEmpty());
        return reports.poll();
    }

    @Override
    public void onAuthSuccess() {
    }

    @Override
    public void onLogin() {
        reports.add("login");
    }

    @Override
    public void onLogout(String cid) {
        reports.add("logout");
    }

    @Override
    public void onError(SessionException e) {
        reports.add(e);
    }
}
