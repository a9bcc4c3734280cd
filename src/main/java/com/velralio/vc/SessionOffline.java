/*
 * Idle state that the failed and finished login and logout paths return to. Entering it clears the
 * contact cache and the profile client's cache. A login call stores the credentials and starts the
 * sequence at SessionInitializingXmpp, and proxy settings may be changed here.
 */
package com.velralio.vc;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to define actions of session in this state when not logged in.
 */
public class SessionOffline extends SessionState {

    private final static Logger logger = LoggerFactory.getLogger(SessionOffline.class);

    protected Logger getLogger() {
        return logger;
    }

    private static SessionOffline instance = new SessionOffline();

    /**
     * Gets instance of this class
     * @return SessionOffline
     */
    public static SessionOffline getInstance() {
        return instance;
    }

    private SessionOffline() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public State getUserState(SessionContext context) {
        return State.Idle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entry(SessionContext context) {
        // Clearing on every entry keeps contacts and profiles from one login out of the next.
        context.getSession().getContactCache().clear();
        context.getSession().getProfileClient().clearCache();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void login(SessionContext context, String cid, String token) {
        context.getSession().setCid(cid);
        // The token is kept as the session password.
        context.getSession().setPassword(token);
        // Reset to null so a scope from an earlier scoped login is not carried into this one.
        context.getSession().setScope(null);
        context.setState(SessionInitializingXmpp.getInstance());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void login(SessionContext context, String cid, String token, List<String> scope) {
        context.getSession().setCid(cid);
        context.getSession().setPassword(token);
        context.getSession().setScope(scope);
        context.setState(SessionInitializingXmpp.getInstance());
    }

    @Override
    public void setProxyConfiguration(SessionContext context, HttpProxySetting setting) {
        // SessionState's default rejects this call with IllegalStateException; this state accepts
        // it and just stores the setting.
        logger.info("setProxyConfiguration");
        context.getSession().setHttpProxySetting(setting);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close(SessionContext context) {
        context.setState(SessionClose.getInstance());
    }
}
