/*
 * Holds a session's current SessionState and forwards the session API calls and asynchronous
 * events to it, logging the state name first. The forwarding methods are synchronized on this
 * context, so a state handles them one at a time, and setState runs the new state's entry under
 * the same lock. Slow work is queued with startTask onto one single-thread executor, which runs
 * tasks one by one in submission order. Timeout timers are kept in a map by integer id. A fired
 * timer reaches the state through onTimeout, and every state change cancels all pending timers.
 */
package com.velralio.vc;

import com.velralio.auth.AuthError;
import com.velralio.auth.DiscoveryError;
import com.velralio.roster.Roster;
import com.velralio.roster.RosterWebError;
import com.velralio.session.Presence;
import com.velralio.session.XmppError;
import com.velralio.util.CollectionsUtils;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session state pattern - Context
 *
 */
public class SessionContext {

	/**
	 * Pairs a java.util.Timer, which runs its own background thread, with the timer type and an
	 * optional cid, so timers can be cancelled by id, by type, or by type and cid.
	 */
	private class TimeoutTimer {
		Timer timer = new Timer();
		SessionTimerType timerType;
		String cid;

        public TimeoutTimer(SessionTimerType timerType, String cid) {
            this.timerType = timerType;
            this.cid = cid;
        }
	}

	private static final Logger logger = LoggerFactory.getLogger(SessionContext.class);
	/**
	 * One worker thread, so queued tasks never overlap and run in the order startTask received
	 * them.
	 */
	private final Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Next timer id; it only grows, so ids are not reused until the int wraps past
	 * Integer.MAX_VALUE.
	 */
	private int timerIndex = 0;
	/**
	 * Live timers by id. An entry is removed when its timer fires or is cancelled, and only timers
	 * still in this map deliver a timeout.
	 */
	private final Map<Integer, TimeoutTimer> timeoutTimers = new HashMap<Integer, TimeoutTimer>();

	private final Session session;
	/**
	 * Read and replaced only under this context's lock.
	 */
	private SessionState state;

	public SessionContext(Session session) {
		logger.debug(String.format("new SessionContext(session = %s)", session));

		this.session = session;
		// Every context starts offline; the constructor assigns the state without calling its
		// entry.
		this.state = SessionOffline.getInstance();
	}

	/**
	 * A null state is a no-op that keeps the current state and its timers. Otherwise all timers
	 * are cancelled before entry runs, so a timeout started by the old state never reaches the new
	 * one, while timers the new state starts in entry survive.
	 */
	public synchronized void setState(SessionState state) {
		if (state == null) {
			logger.info(String.format("No SessionState Transition (Current SessionState = %s)", this.state));
			return;
		}

		cancelAllTimeoutTimers();

		SessionState previousState = this.state;
		logger.info(String.format("State Transition: %s -> %s", previousState, state));

		this.state = state;
		this.state.entry(this);
	}

	public synchronized SessionState getState() {
		return this.state;
	}

	/**
	 * Asks the current state which user-facing State to report.
	 */
	public synchronized State getUserState() {
		return this.state.getUserState(this);
	}

	public void startTask(final Runnable task) {
		// Captured now, on the submitting thread, because inside the task only the executor's
		// stack would be visible.
		final StackTraceElement[] invokerStackTrace = Thread.currentThread().getStackTrace();

		final Runnable wrapper = new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (Throwable e) {
					e.setStackTrace(CollectionsUtils.merge(e.getStackTrace(), invokerStackTrace));
					final String s = String.format("%s was occurred in session task thread.", e);
					logger.error(s, e);
					session.onError(new SessionException(SessionError.INTERNAL_ERROR, s, e));
				}
			}
		};

		executor.execute(wrapper);
	}

	/**
	 * Reached from a timer thread that already holds this lock; the reentrant monitor lets it call
	 * in.
	 */
	public synchronized void onTimeout(SessionTimerType type, int timerId) {
		logger.info(String.format("%s#onTimeout(%s)", this.state, type));
		this.state.onTimeout(this, type, timerId);
	}

	/**
	 * Starts a timer with no cid, which cancelTimeoutTimers(type, cid) can never match.
	 */
	public int startTimeoutTimer(final SessionTimerType type) {
        return startTimeoutTimer(type, null);
	}

    /**
     * Returns the new id, e.g. 0 for the first timer and 1 for the next. After
     * timerType.getTimeout() milliseconds the task takes the context lock and fires only if the id
     * is still in the map. A timer cancelled or cleared by setState before it ran therefore does
     * nothing. When it fires, it removes itself and stops its Timer thread before calling
     * onTimeout.
     */
    public int startTimeoutTimer(final SessionTimerType timerType, String cid) {
		final int timerId = this.timerIndex;
		++this.timerIndex;

		TimeoutTimer timer = new TimeoutTimer(timerType, cid);
		timeoutTimers.put(timerId, timer);

		timer.timer.schedule(new TimerTask() {
			public void run() {
				synchronized (SessionContext.this) {
					if (timeoutTimers.containsKey(timerId)) {
						timeoutTimers.remove(timerId).timer.cancel();
						onTimeout(timerType, timerId);
					}
				}
			}
		}, timerType.getTimeout());
		return timerId;
	}

	/**
	 * Unknown or already fired ids are ignored.
	 */
	public synchronized void cancelTimeoutTimer(final int timerId) {
		if (this.timeoutTimers.containsKey(timerId)) {
			TimeoutTimer timer = this.timeoutTimers.get(timerId);
			timer.timer.cancel();
			this.timeoutTimers.remove(timerId);
		}
	}

	/**
	 * Cancels every timer of that type, whatever its cid.
	 */
	public synchronized void cancelTimeoutTimers(SessionTimerType type) {
        Iterator<Map.Entry<Integer, TimeoutTimer>> i = this.timeoutTimers.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<Integer, TimeoutTimer> e = i.next();
            TimeoutTimer timer = e.getValue();
            if (timer.timerType == type) {
                timer.timer.cancel();
                i.remove();
            }
        }
    }

    /**
     * Matches on type and an equal non-null cid; a null cid argument cancels nothing.
     */
    public synchronized void cancelTimeoutTimers(SessionTimerType type, String cid) {
        Iterator<Map.Entry<Integer, TimeoutTimer>> i = this.timeoutTimers.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<Integer, TimeoutTimer> e = i.next();
            TimeoutTimer timer = e.getValue();
            if (timer.timerType == type && cid != null && cid.equals(timer.cid)) {
                timer.timer.cancel();
                i.remove();
            }
        }
    }

	/**
	 * Removing through the iterator clears the map without a ConcurrentModificationException.
	 */
	public synchronized void cancelAllTimeoutTimers() {
		Iterator<Map.Entry<Integer, TimeoutTimer>> i = this.timeoutTimers.entrySet().iterator();
		while (i.hasNext()) {
			TimeoutTimer timer = i.next().getValue();
			timer.timer.cancel();
			i.remove();
		}
	}

	/**
	 * Gives the states in this package access to the session and its clients.
	 */
	protected Session getSession() {
		return session;
	}

	/**
	 * The password is masked in the log, while cid is logged as given.
	 */
	public synchronized void login(final String cid, final String password) {
		logger.info(String.format("%s#login(cid = %s, password = ***)", this.state, cid));
		this.state.login(this, cid, password);
	}

	public synchronized void login(String cid, String password, List<String> scope) {
		logger.info(String.format("%s#login(cid = %s, password = ***, scope=%s)", this.state, cid, scope));
		this.state.login(this, cid, password, scope);
	}

	public synchronized void logout() throws IOException {
		logger.info(String.format("%s#logout()", this.state));
		this.state.logout(this);
	}

	public synchronized void getUserName(Session.GetUserNameCallback callback) throws IOException {
		logger.debug(String.format("%s#getUserName(getUserNameCallback = %s)", this.state, callback));
		this.state.getUserName(this, callback);
	}

	public synchronized void changePresence(Session.PresenceStateType presence, Map<String, String> status) throws IOException {
		logger.info(String.format("%s#changePresence(presence = %s, status = %s)", this.state, presence, status));
		this.state.changePresence(this, presence, status);
	}

	public synchronized List<Contact> getContactList() throws IOException {
		logger.debug(String.format("%s#getContactList()", this.state));
		return this.state.getContactList(this);
	}

    public synchronized Contact getContact(String cid) throws IOException {
        logger.debug(String.format("%s#getContact(cid = %s)", this.state, cid));
        return this.state.getContact(this, cid);
    }

	public synchronized void addContact(String cid, String name, String nameKana, Session.ContactRequestCallback callback) throws IOException {
		logger.info(String.format("%s#addContact(cid = %s, name = %s, nameKana = %s, addContactCallback = %s)", this.state, cid, name, nameKana, callback));
		this.state.addContact(this, cid, name, nameKana, callback);
	}

	public synchronized void addContact(String cid, String name, String nameKana, String senderName, String senderNameKana, Session.ContactRequestCallback callback) throws IOException {
		logger.info(String.format("%s#addContact(cid = %s, name = %s, nameKana = %s, senderName = %s, senderNameKana = %s, addContactCallback = %s)", this.state, cid, name, nameKana, senderName, senderNameKana, callback));
		this.state.addContact(this, cid, name, nameKana, senderName, senderNameKana, callback);
	}

	public synchronized void editContact(String cid, String name, String nameKana, Session.ContactRequestCallback callback) throws IOException {
		logger.info(String.format("%s#editContact(cid = %s, name = %s, nameKana = %s, editContactCallback = %s)", this.state, cid, name, nameKana, callback));
		this.state.editContact(this, cid, name, nameKana, callback);
	}

	public synchronized void deleteContact(String cid, Session.ContactRequestCallback callback) throws IOException {
		logger.info(String.format("%s#deleteContact(cid = %s, deleteContactCallback = %s)", this.state, cid, callback));
		this.state.deleteContact(this, cid, callback);
	}

	public synchronized List<Contact> getRequestedContactList() throws IOException {
		logger.debug(String.format("%s#getRequestedContactList()", this.state));
		return this.state.getRequestedContactList(this);
	}

	public synchronized List<Contact> getRequestingContactList() throws IOException {
		logger.debug(String.format("%s#getRequestingContactList()", this.state));
		return this.state.getRequestingContactList(this);
	}

	public synchronized void acceptContactRequest(String cid) throws IOException {
		logger.info(String.format("%s#acceptContactRequest(cid = %s)", this.state, cid));
		this.state.acceptContactRequest(this, cid);
	}

	public synchronized void rejectContactRequest(String cid) throws IOException {
		logger.info(String.format("%s#rejectContactRequest(cid = %s)", this.state, cid));
		this.state.rejectContactRequest(this, cid);
	}

	public synchronized void sendMessage(String to, String body) throws IOException {
		// The message body is logged in full at info level.
		logger.info(String.format("%s#sendMessage(to = %s, body = %s)", this.state, to, body));
		this.state.sendMessage(this, to, body);
	}

	public synchronized void sendMessage(String to, Message message) throws IOException {
		logger.info(String.format("%s#sendMessage(to = %s, message = %s)", this.state, to, message));
		this.state.sendMessage(this, to, message);
	}

	public synchronized void uploadLogFile(final String filePath, Session.UploadLogFileCallback callback) throws IOException {
		logger.info(String.format("%s#uploadLogFile(filePath = %s, callback = %s)", this.state, filePath, callback));
		this.state.uploadLogFile(this, filePath, callback);
	}

	public synchronized void cancelUploadingLogFile() throws IOException {
		logger.info(String.format("%s#cancelUploadingLogFile()", this.state));
		this.state.cancelUploadingLogFile(this);
	}

	public synchronized void setProxyConfiguration(HttpProxySetting httpProxySetting) {
		logger.info(String.format("%s#setProxyConfiguration(httpProxySetting = %s)", this.state, httpProxySetting));
		this.state.setProxyConfiguration(this, httpProxySetting);
	}

	public synchronized URI getInformationURI(String topic) throws IOException {
		logger.debug(String.format("%s#getInformationURI(topic = %s)", this.state, topic));
		return this.state.getInformationURI(this, topic);
	}

	public synchronized URI getStatusLogURI() throws IOException {
		logger.debug(String.format("%s#getStatusLogURI()", this.state));
		return this.state.getStatusLogURI(this);
	}

	public synchronized void close() {
		logger.info(String.format("%s#close()", this.state));
		this.state.close(this);
	}

	/**
	 * The on* methods below carry results from background work, such as the auth task, back into
	 * the state. They share this lock with the user-facing calls, so results and calls are handed
	 * to the state one at a time.
	 */
	public synchronized void onAuthSuccess() {
		logger.info(String.format("%s#onAuthSuccess()", this.state));
		this.state.onAuthSuccess(this);
	}

	public synchronized void onAuthFailed(final AuthError e, final String message) {
		logger.error(String.format("%s#onAuthFailed(authError = %s, message = %s)", this.state, e, message));
		this.state.onAuthFailed(this, e, message);
	}

	public synchronized void onDiscoverySuccess(JSONObject response) {
		logger.info(String.format("%s#onDiscoverySuccess(response = %s)", this.state, response));
		this.state.onDiscoverySuccess(this, response);
	}

	public synchronized void onDiscoveryFailed(final DiscoveryError e, final String message) {
		logger.error(String.format("%s#onDiscoveryFailed(discoveryError = %s, message = %s)", this.state, e, message));
		this.state.onDiscoveryFailed(this, e, message);
	}

	public synchronized void onRequestingRosterSuccess(Roster[] rosters) {
		logger.info(String.format("%s#onRequestingRosterSuccess(rosters = %s)", this.state, rosters));
		this.state.onRequestingRosterSuccess(this, rosters);
	}

	public synchronized void onRequestingRosterFailed(RosterWebError e, String message) {
		logger.error(String.format("%s#onRequestingRosterFailed(rosterWebError = %s, message = %s)",
				this.state, e, message));
		this.state.onRequestingRosterFailed(this, e, message);
	}

	public synchronized void onStropheLoad() {
		logger.info(String.format("%s#onStropheLoad()", this.state));
		this.state.onStropheLoad(this);
	}

	public synchronized void onConnect() {
		logger.info(String.format("%s#onConnect()", this.state));
		this.state.onConnect(this);
	}

	public synchronized void onDisconnect() {
		logger.info(String.format("%s#onDisconnect()", this.state));
		this.state.onDisconnect(this);
	}

	public synchronized void onPresence(Presence presence) {
		logger.info(String.format("%s#onPresence(presence = %s)", this.state, presence));
		this.state.onPresence(this, presence);
	}

	public synchronized void onMessage(String from, JSONObject body) {
		logger.info(String.format("%s#onMessage(from = %s, body = %s)", this.state, from, body));
		this.state.onMessage(this, from, body);
	}

	public synchronized void onMessage(String from, String protocol, JSONObject body) {
		logger.info(String.format("%s#onMessage(from = %s, protocol = %s, body = %s)", this.state, from, protocol, body));
		this.state.onMessage(this, from, protocol, body);
	}

	public synchronized void onRoster(Roster[] rosters, boolean isSet) {
		logger.info(String.format("%s#onRoster(rosters = %s, isSet = %s)", this.state, rosters, isSet));
		this.state.onRoster(this, rosters, isSet);
	}

	public synchronized void onSubscription(String jid, Roster.Type type) {
		logger.info(String.format("%s#onSubscription(jid = %s, type = %s)", this.state, jid, type));
		this.state.onSubscription(this, jid, type);
	}

	public synchronized void onXmppError(XmppError e, String message) {
		logger.error(String.format("%s#onXmppError(xmppError = %s, description = %s)", this.state, e, message));
		this.state.onXmppError(this, e, message);
	}
}
