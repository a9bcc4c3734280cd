/*
 * Login step that fetches the roster through the session's RosterWebClient on a task, with a 16 *
 * 1000 default timeout. Results come back through the context: on success each Roster becomes a
 * Contact in the contact cache and the session moves to SessionLoggingInToUdc. A roster error is
 * mapped to a matching SessionError and other failures become LOGIN_FAILED, each reported through
 * onError before the session falls to SessionOffline.
 */
package com.velralio.vc;

import com.velralio.auth.AuthClientException;
import com.velralio.auth.DiscoveryClientException;
import com.velralio.roster.Roster;
import com.velralio.roster.RosterWebClient;
import com.velralio.roster.RosterWebError;
import com.velralio.roster.RosterWebException;

import java.io.IOException;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to define actions of session in this state when after log in and getting roster.
 */
public class SessionRequestingRoster extends SessionLoggingIn {

    private final static Logger logger = LoggerFactory.getLogger(SessionRequestingRoster.class);

    protected Logger getLogger() {
        return logger;
    }

    private static SessionRequestingRoster instance = new SessionRequestingRoster();

    /**
     * Gets instance of this class
     * @return SessionRequestingRoster
     */
    public static SessionRequestingRoster getInstance() {
        return instance;
    }

    private SessionRequestingRoster() { }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entry(final SessionContext context) {
        context.startTask(new Runnable() {
            @Override
            public void run() {
                RosterWebClient rosterWebClient = context.getSession().getRosterWebClient();
                try {
                    // The long timeout is narrowed to int for the client, 16000 by default; the
                    // call blocks this task, not the caller of entry.
                    Roster[] rosters = rosterWebClient.get((int)SessionTimerType.GETTING_CONTACT_WITH_ROSTER_WEB_CLIENT.getTimeout());
                    // Success and roster errors go back through the context rather than straight
                    // to this state's methods.
                    context.onRequestingRosterSuccess(rosters);
                } catch (RosterWebException rosterException) {
                    context.onRequestingRosterFailed(rosterException.getError(), rosterException.getMessage());
                } catch (AuthClientException e) {
                    logger.error(e.getMessage(), e);
                    context.startTask(new Runnable() {
                        @Override
                        public void run() {
                            context.getSession().onError(
                                    new SessionException(SessionError.LOGIN_FAILED,
                                            SessionDetailError.getEnum(e.getError()),
                                            e.getMessage()));
                        }
                    });
                    context.setState(SessionOffline.getInstance());
                } catch (DiscoveryClientException e) {
                    logger.error(e.getMessage(), e);
                    // Here the state changes before the error task is queued, the reverse of the
                    // auth case above; the JSON and IO case below does the same.
                    context.setState(SessionOffline.getInstance());
                    context.startTask(new Runnable() {
                        @Override
                        public void run() {
                            context.getSession().onError(
                                    new SessionException(SessionError.LOGIN_FAILED, e.getMessage()));
                        }
                    });
                } catch (JSONException | IOException e) {
                    logger.error(e.getMessage(), e);
                    context.setState(SessionOffline.getInstance());
                    context.startTask(new Runnable() {
                        @Override
                        public void run() {
                            context.getSession().onError(
                                    new SessionException(SessionError.LOGIN_FAILED, e.getMessage()));
                        }
                    });
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestingRosterSuccess(SessionContext context, Roster[] rosters) {
        try {
            // An empty array adds nothing and still proceeds to SessionLoggingInToUdc; a null
            // array throws inside the try and ends as LOGIN_FAILED.
            for (Roster roster : rosters) {
                Contact contact = new Contact.Builder(roster).build();
                context.getSession().getContactCache().add(contact);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            context.startTask(new Runnable() {
                @Override
                public void run() {
                    context.getSession().onError(
                            new SessionException(SessionError.LOGIN_FAILED, e.getMessage()));
                }
            });

            context.setState(SessionOffline.getInstance());
            // Returning keeps the session from also moving on to SessionLoggingInToUdc.
            return;
        }

        context.setState(SessionLoggingInToUdc.getInstance());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestingRosterFailed(SessionContext context, final RosterWebError e, final String message) {
        // Example: ROSTER_TIME_OUT becomes LOGIN_TIMEOUT_IN_AUTH with the roster message as its
        // text; roster errors other than the three listed become LOGIN_FAILED.
        final SessionError sessionError;
        switch (e) {
            case ROSTER_TIME_OUT:
                sessionError = SessionError.LOGIN_TIMEOUT_IN_AUTH;
                break;
            case ROSTER_NETWORK_ERROR:
                sessionError = SessionError.NETWORK_ERROR;
                break;
            case ROSTER_PROXY_AUTHENTICATION_FAILED:
                sessionError = SessionError.LOGIN_PROXY_AUTHENTICATION_FAILED;
                break;
            default:
                sessionError = SessionError.LOGIN_FAILED;
                break;
        }

        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.getSession().onError(new SessionException(sessionError, message));
            }
        });

        context.setState(SessionOffline.getInstance());
    }
}
