package com.velralio.vc;

import com.velralio.auth.AuthError;
import com.velralio.auth.DiscoveryError;
import com.velralio.roster.Roster;
import com.velralio.roster.RosterWebError;
import com.velralio.session.Presence;
import com.velralio.session.XmppError;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Class to define actions of session in each state.
 */
public abstract class SessionState {

    /**
     * Each concrete state returns its own static logger, so log lines name the state class.
     */
    protected abstract Logger getLogger();


    /**
     * Gets user state of session.
     *
     * @param context context of session.
     * @return user state.
     */
    public abstract State getUserState(SessionContext context);

    /**
     * Calls when system calls the entry action of each state.
     *
     * @param context context of session.
     */
    public void entry(SessionContext context) {
        // do nothing
    }

    /**
     * {@link SessionContext#login(String, String)}
     */
    public void login(SessionContext context, String cid, String token) {
        // Default refusal used by every state that does not override it. The message includes
        // toString, for example "login is not allowed in SessionLoggingOut". Login is refused with
        // an unchecked IllegalStateException, while most operations below throw a checked
        // IOException.
        String message = "login is not allowed in " + this;
        throw new IllegalStateException(message);
    }

    /**
     * {@link SessionContext#login(String, String, List)}
     */
    public void login(SessionContext context, String cid, String token, List<String> scope) {
        // A state that accepts login must override both overloads, as SessionOffline does;
        // otherwise one form of login would still be refused.
        String message = "login is not allowed in " + this;
        throw new IllegalStateException(message);
    }

    /**
     * {@link SessionContext#logout()}
     */
    public void logout(SessionContext context) throws IOException {
        // Logout and the other session operations below are refused with a checked IOException, so
        // callers must handle it even when the session is merely in the wrong state.
        String message = "logout is not allowed in " + this;
        throw new IOException(message);
    }

    /**
     * {@link SessionContext#getUserName(Session.GetUserNameCallback)}
     */
    public void getUserName(SessionContext context, Session.GetUserNameCallback callback) throws IOException {
        // The callback is never invoked when the call is refused; the caller gets only the
        // exception.
        String message = "getUserName is not allowed in " + this;
        throw new IOException(message);
    }

    /**
     * {@link SessionContext#changePresence(PresenceStateType, Map)}
     */
    public void changePresence(SessionContext context, Session.PresenceStateType presenceStateType, Map<String, String> status) throws IOException {
        String message = "changePresence is not allowed in " + this;
        throw new IOException(message);
    }

    /**
     * {@link SessionContext#getContactList()}
     */
    public List<Contact> getContactList(SessionContext context) throws IOException {
        // Contact queries are refused with IOException rather than returning an empty list, so an
        // empty result never means "not logged in".
        String message = "getContactList is not allowed in " + this;
        throw new IOException(message);
    }

    /**
     * {@link SessionContext#getContact(String)}
     */
    public Contact getContact(SessionContext context, String cid) throws IOException {
        String message = "getContact is not allowed in " + this;
        throw new IOException(message);
    }

    /**
     * {@link SessionContext#addContact(String, String, String, Session.ContactRequestCallback)}
     */
    public void addContact(SessionContext context, String cid, String name, String nameKana, Session.ContactRequestCallback callback) throws IOException {
        // Both addContact overloads must be overridden together for a state to accept contact
        // requests.
        String message = "addContact is not allowed in " + this;
        throw new IOException(message);
    }

    /**
     * {@link SessionContext#addContact(String, String, String, String, String, Session.ContactRequestCallback)}
     */
    public void addContact(SessionContext context, String cid, String name, String nameKana, String senderName, String senderNameKana, Session.ContactRequestCallback callback) throws IOException {
        String message = "addContact is not allowed in " + this;
        throw new IOException(message);
    }

    /**
     * {@link SessionContext#editContact(String, String, String, Session.ContactRequestCallback)}
     */
    public void editContact(SessionContext context, String cid, String name, String nameKana, Session.ContactRequestCallback callback) throws IOException {
        String message = "editContact is not allowed in " + this;
        throw new IOException(message);
    }

    /**
     * {@link SessionContext#deleteContact(String, Session.ContactRequestCallback)}
     */
    public void deleteContact(SessionContext context, String cid, Session.ContactRequestCallback callback) throws IOException {
        String message = "deleteContact is not allowed in " + this;
        throw new IOException(message);
    }

    /**
     * {@link SessionContext#getRequestedContactList()}
     */
    public List<Contact> getRequestedContactList(SessionContext context) throws IOException {
        String message = "getRequestedContactList is not allowed in " + this;
        throw new IOException(message);
    }

    /**
     * {@link SessionContext#getRequestingContactList()}
     */
    public List<Contact> getRequestingContactList(SessionContext context) throws IOException {
        String message = "getRequestingContactList is not allowed in " + this;
        throw new IOException(message);
    }

    /**
     * {@link SessionContext#acceptContactRequest(String)}
     */
    public void acceptContactRequest(SessionContext context, String cid) throws IOException {
        String message = "acceptContactRequest is not allowed in " + this;
        throw new IOException(message);
    }

    /**
     * {@link SessionContext#rejectContactRequest(String)}
     */
    public void rejectContactRequest(SessionContext context, String cid) throws IOException {
        String message = "rejectContactRequest is not allowed in " + this;
        throw new IOException(message);
    }

    /**
     * {@link SessionContext#sendMessage(String, String)}
     */
    public void sendMessage(SessionContext context, String cid, String message) throws IOException {
        throw new IOException("sendMessage is not allowed in " + this);
    }

    /**
     * {@link SessionContext#sendMessage(String, Message)}
     */
    public void sendMessage(SessionContext context, String cid, Message message) throws IOException {
        throw new IOException("sendMessage is not allowed in " + this);
    }

    /**
     * {@link SessionContext#uploadLogFile(String, Session.UploadLogFileCallback)}
     */
    public void uploadLogFile(SessionContext context, String filePath, Session.UploadLogFileCallback callback) throws IOException {
        String message = "uploadLogFile is not allowed in " + this;
        throw new IOException(message);
    }

    /**
     * {@link SessionContext#cancelUploadingLogFile()}
     */
    public void cancelUploadingLogFile(SessionContext context) throws IOException {
        String message = "cancelUploadingLogFile is not allowed in " + this;
        throw new IOException(message);
    }


    /**
     * {@link SessionContext#setProxyConfiguration(HttpProxySetting)}
     */
    public void setProxyConfiguration(SessionContext context, HttpProxySetting setting) {
        // Unchecked, like login and close. SessionOffline accepts it, and none of the other states
        // shown here override it.
        String message = "setProxyConfiguration is not allowed in " + this;
        throw new IllegalStateException(message);
    }

    /**
     * {@link SessionContext#getInformationURI(String)}
     */
    public URI getInformationURI(SessionContext context, String target) throws IOException {
        String message = "getInformationURI is not allowed in " + this;
        throw new IOException(message);
    }

    /**
     * {@link SessionContext#getStatusLogURI()}
     */
    public URI getStatusLogURI(SessionContext context) throws IOException {
        String message = "getStatusLogURI is not allowed in " + this;
        throw new IOException(message);
    }

    /**
     * {@link SessionContext#close()}
     */
    public void close(SessionContext context) {
        // Refused by default. Every state shown here overrides close and moves to SessionClose.
        String message = "close is not allowed in " + this;
        throw new IllegalStateException(message);
    }

    /**
     * Calls when system calls onAuthSuccess().
     *
     * @param context  context of session.
     */
    public void onAuthSuccess(SessionContext context) {
        // do nothing
    }

    /**
     * Calls when system calls onAuthFailed().
     *
     * @param context  context of session.
     * @param e        type of error.
     * @param response error message.
     */
    public void onAuthFailed(SessionContext context, AuthError e, String response) {
        // do nothing
    }

    /**
     * Calls when system calls onDiscoverySuccess().
     *
     * @param context  context of session.
     * @param response data of discovery result as JSONObject
     */
    public void onDiscoverySuccess(SessionContext context, JSONObject response) {
        // do nothing
    }

    /**
     * Calls when system calls onDiscoveryFailed().
     *
     * @param context  context of session.
     * @param e        type of error.
     * @param response log.
     */
    public void onDiscoveryFailed(SessionContext context, DiscoveryError e, String response) {
        // do nothing
    }

    /**
     * Calls when system calls onStropheLoad().
     *
     * @param context  context of session.
     */
    public void onStropheLoad(SessionContext context) {
        // do nothing
    }

    /**
     * Calls when system calls onConnect().
     *
     * @param context  context of session.
     */
    public void onConnect(SessionContext context) {
        // do nothing
    }

    /**
     * Calls when system calls onDisconnect().
     *
     * @param context  context of session.
     */
    public void onDisconnect(SessionContext context) {
        // do nothing
    }

    /**
     * Calls when system calls onMessage().
     *
     * @param context context of session.
     * @param from    from
     * @param message message.
     */
    public void onMessage(SessionContext context, String from, JSONObject message) {
        // do nothing
    }

    /**
     * Calls when system calls onMessage().
     *
     * @param context   context of session.
     * @param from      from.
     * @param protocol  protocol.
     * @param body      body.
     */
    public void onMessage(SessionContext context, String from, String protocol, JSONObject body) {
        // do nothing
    }

    /**
     * Calls when system calls onXmppError().
     *
     * @param context     context of session.
     * @param xmppError   type of xmpp error.
     * @param description error message.
     */
    public void onXmppError(SessionContext context, XmppError xmppError, String description) {
        // do nothing
    }

    /**
     * Calls when system calls onTimeout().
     *
     * @param context   context of session.
     * @param timerType type of timer.
     */
    public void onTimeout(SessionContext context, SessionTimerType timerType, int timerId) {
        // do nothing
    }

    /**
     * Calls when system calls onRequestingRosterSuccess().
     *
     * @param context context of session.
     * @param rosters roster.
     */
    public void onRequestingRosterSuccess(SessionContext context, Roster[] rosters) {
        // do nothing
    }

    /**
     * Calls when system calls onRequestingRosterFailed().
     *
     * @param context  context of session.
     * @param error    type of roster error.
     * @param response http response.
     */
    public void onRequestingRosterFailed(SessionContext context, RosterWebError error, String response) {
        // do nothing
    }

    /**
     * Like the event hooks above, this ignores the event by default; a state reacts only if it
     * overrides the hook. For example, a late onConnect that arrives after a login timeout has
     * moved the session to SessionOffline is dropped without being logged.
     */
    public void onRoster(SessionContext context, Roster[] rosters, boolean isSet) {
        // do nothing
    }

    /**
     * No-op by default; only states that override it act on subscription changes.
     */
    public void onSubscription(SessionContext context, String jid, Roster.Type subscribe) {
        // do nothing
    }

    /**
     * No-op by default; presence updates are ignored in any state that does not override this.
     */
    public void onPresence(SessionContext context, Presence presence) {
        // do nothing
    }

    /**
     * The simple class name is what appears in the "not allowed in" messages, so renaming a state
     * class changes those messages.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
