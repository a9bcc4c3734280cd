package com.velralio.vc;

import android.content.Context;
import android.os.Build;

import com.velralio.http.HttpClientHelper;
import com.velralio.information.InformationURIClient;
import com.velralio.logupload.AnalysisLogUploadClient;
import com.velralio.logupload.LogUploadAuthManager;
import com.velralio.logupload.LogUploadClient;
import com.velralio.roster.Roster;
import com.velralio.roster.RosterWebClient;
import com.velralio.session.Presence;
import com.velralio.session.XmppClient;
import com.velralio.session.XmppError;
import com.velralio.signaling.ConferenceStateWebClient;
import com.velralio.signaling.MessageInterface;
import com.velralio.signaling.MessageListener;
import com.velralio.statuslog.StatusLogURIClient;
import com.velralio.util.StringHelper;
import com.velralio.util.Validator;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *<p>Virtual Counter services require XMPP Client.</p>
 */
public class Session implements Closeable {

    private static final Logger logger = LoggerFactory.getLogger(Session.class);
    
    /**
     * Used only by the deprecated getInstance/unInitializeInstance pair; the public constructor
     * never registers itself here.
     */
    private static Session instance;

    private String cid;
    private String password;
    private List<String> scope; 
    private XmppClient xmppClient;

    /**
     * These listener sets are guarded by synchronizing on the set object itself.
     */
    private final SessionListenerSet sessionListenerSet = new SessionListenerSet();
    private final ContactChangedListenerSet contactChangedListenerSet = new ContactChangedListenerSet();
    private final Set<MessageHandler> messageHandlerSet = new HashSet<>();

    private final ContactCache contactCache = new ContactCache();
    /**
     * Guarded by userInfoCacheLock; accessed only through setUserInfo and getUserInfo.
     */
    private Contact userInfoCache = null; 
    private final Object userInfoCacheLock = new Object();

    private final XmppClientListener xmppClientListener = new XmppClientListener();

    private final MessageLocalListener messageLocalListener = new MessageLocalListener();
    /**
     * Written by configure and read by is4KEnabled, possibly from different threads.
     */
    private final AtomicBoolean is4KEnabled = new AtomicBoolean(false);
    private final String clientId;
    private final String clientSecret;
    private final String applicationName;
    private final URI authUrl;
    private final URI discoveryUrl;

    private final ConferenceStateWebClient conferenceStateWebClient;
    private final LogUploadAuthManager logUploadAuthManager;

    /** hold status for log upload API */
    private final LogUploadClient logUploadClient;

    /** hold status for Roster WEB API */
    private final RosterWebClient rosterWebClient;
    
    /** hold status for Information API */
    private final InformationURIClient informationURIClient;

    /** hold status for Conference API */
    private final ConferenceServiceClient conferenceServiceClient;

    private final GdAccountInfoClient gdAccountInfoClient;
    
    /** hold status for XMPP Get Roster API */
    private final RosterXmppClient rosterXmppClient;

    /** hold status for User information API */
    private final UserInfoClient userInfoClient;

    /** hold status for Profile API */
    private final ProfileClient profileClient;

    /** hold status for Status Log API */
    private final StatusLogURIClient statusLogURIClient;

    private final AnalysisLogUploadClient analysisLogUploadClient;

    private final MessageInterface messageHandler = new MessageListenerImpl();
    private final Set<MessageListener> messageListenerSet = new HashSet<>();

    private SessionContext context;

    private HttpProxySetting httpProxySetting;

    private Context androidContext;
   
    /**
     * <p>Session constructor function. </br>
     * (Delegate) The android.content.Context object is required here.
     * 
     * @param androidContext android application context. 
     * @param clientId client ID.
     * @param clientSecret client secret.
     * @param applicationName application name.
     * @param authUrl URL of the authentication web services.
     * @param discoveryUrl URL of the discovery web services.
     */
    public Session(final Context androidContext,
                final String clientId, final String clientSecret,
                final String applicationName,
                final URI authUrl, final URI discoveryUrl) {
        logger.info("VC Client SDK for Android ver. 2002.2.3");
        // The client secret is never formatted into the log line; only the mask is written.
        logger.info(String.format("[androidContext = %s, clientId = %s, clientSecret = ***, applicationName = %s]", 
                androidContext, clientId, applicationName));
        // All checks run before any field is assigned or any client is built, so an invalid
        // argument throws before the process-wide user agent is touched.
        Validator.validateEmptyArgument("clientId", clientId);
        Validator.validateEmptyArgument("clientSecret", clientSecret);
        Validator.validateEmptyArgument("applicationName", applicationName);
        Validator.validateNullArgument("authUrl", authUrl);
        Validator.validateNullArgument("discoveryUrl", discoveryUrl);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.applicationName = applicationName;
        this.authUrl = authUrl;
        this.discoveryUrl = discoveryUrl;

        conferenceStateWebClient = new ConferenceStateWebClient();
        // Both upload clients below receive this one manager, so they share the same upload
        // authorization state. It has to be created before either of them.
        logUploadAuthManager = new LogUploadAuthManager();
        logUploadClient = new LogUploadClient(logUploadAuthManager);
        rosterWebClient = new RosterWebClient();
        informationURIClient = new InformationURIClient();
        conferenceServiceClient = new ConferenceServiceClient();
        gdAccountInfoClient = new GdAccountInfoClient();
        rosterXmppClient = new RosterXmppClient();
        userInfoClient = new UserInfoClient();
        profileClient = new ProfileClient();
        statusLogURIClient = new StatusLogURIClient();
        analysisLogUploadClient = new AnalysisLogUploadClient(logUploadAuthManager,
                Build.MODEL, Build.VERSION.RELEASE, "2002.2.3", applicationName);

        this.androidContext = androidContext;
        // The user agent is stored through a static helper, so it applies process-wide.
        // Constructing a second Session overwrites the value set by the first.
        String userAgent = StringHelper.getUserAgent(HttpClientHelper.getDefaultUserAgent(), 
                clientId, Build.VERSION.RELEASE, "2002.2.3",
                Build.MODEL,
                applicationName);
        HttpClientHelper.setUserAgent(userAgent);
        // Routes every message arriving through the message handler into MessageLocalListener,
        // which passes it on to MessageHandlers by protocol.
        messageHandler.addMessageListener(messageLocalListener);

        // Built last because it receives this, so every final field is already assigned when
        // SessionContext gets the reference.
        context = new SessionContext(this);
    }
    
    /**
     * Retrieves <code>Session</code> instance. 
     * 
     * @param androidContext android application context.
     * @param clientId client ID.
     * @param clientSecret client secret.
     * @param applicationName application name.
     * @param authUrl URL of the authentication web services.
     * @param discoveryUrl URL of the WEB API.
     * @return instance of Session.
     * @see Session#Session(Context, String, String, String, URI, URI)
     */
    @Deprecated
    public static Session getInstance(final Context androidContext,
            final String clientId, final String clientSecret,
            final String applicationName, final URI authUrl, final URI discoveryUrl) {
        logger.debug(String.format("[context = %s, clientId = %s, clientSecret = ***, applicationName = %s]",
                androidContext, clientId, applicationName));
        Validator.validateEmptyArgument("clientId", clientId);
        Validator.validateEmptyArgument("clientSecret", clientSecret);
        Validator.validateEmptyArgument("applicationName", applicationName);
        Validator.validateNullArgument("authUrl", authUrl);
        Validator.validateNullArgument("discoveryUrl", discoveryUrl);

        // Lazy single instance. Once it exists, later calls still validate their arguments but
        // return the first instance, ignoring the new values.
        if (instance == null) {
            instance = new Session(androidContext, clientId, clientSecret, applicationName, authUrl, discoveryUrl);
        }
        return instance;
    }

    /** Reset static variables. */
    @Deprecated
    public static void unInitializeInstance() {
        logger.info("unInitializeInstance()");
        // Runs even when no Session instance exists, so the Conference state is reset on every
        // call.
        Conference.unInitializeInstance();
        if (instance != null) {
            // A failed logout is only logged, so clearResources still runs and the instance is
            // still dropped.
            try {
                instance.logout();
            } catch (Exception e) {
                logger.error("unInitialize session instance error.");
            }
            instance.clearResources();
            instance = null;
        }
    }

    /**
     * clear all resources.
     */
    void clearResources() {
        // Only listeners, cached user info, timers and the XMPP listener are released.
        // MessageHandlers and the contact cache are left as they are.
        sessionListenerSet.clear();
        contactChangedListenerSet.clear();
        synchronized(messageListenerSet) {
            messageListenerSet.clear();
        }
        setUserInfo(null);

        context.cancelAllTimeoutTimers();
        
        // Detaching the listener stops late XMPP callbacks from reaching the context. A session
        // that never created a client has nothing to detach.
        if (xmppClient != null) {
            xmppClient.removeListener(xmppClientListener);
        }
    }

    /**
     * Returns message handler. 
     * @return message handler.
     */
    protected MessageInterface getMessageHandler() {
        return messageHandler;
    }

    /**
     * login Virtual Counter services.
     *
     * @param cid cid for login.
     * @param password password for login.
     */
    public void login(final String cid, final String password) {
        Validator.validateEmptyArgument("cid", cid);
        Validator.validateEmptyArgument("password", password);

        // Only argument checks happen here; the login state is checked inside SessionContext.
        context.login(cid, password);
    }

    /**
     * login Virtual Counter services.
     *
     * @param cid cid for login.
     * @param password password for login.
     * @param scope Scope of OAuth 2.0.
     */
    public void login(final String cid, final String password, final List<String> scope) {
        Validator.validateEmptyArgument("cid", cid);
        Validator.validateEmptyArgument("password", password);
        // Scope must be non-null but may be empty.
        Validator.validateNullArgument("scope", scope);

        context.login(cid, password, scope);
    }

    /**
     * logout from Virtual Counter services.
     * @throws IOException if the state is invalid.
     */
    public void logout() throws IOException {
        context.logout();
    }

    /**
     * Add listener for Virtual Counter services.
     * 
     * @param listener event listener.
     */
    public void addSessionListener(final SessionListener listener) {
        // A null listener throws NullPointerException here, before the set is touched.
        logger.debug(String.format("[listener = %s]", listener.toString()));
        synchronized(sessionListenerSet) {
            sessionListenerSet.add(listener);
        }
    }

    /**
     * remove listener for Virtual Counter services.
     * 
     * @param listener event listener.
     */
    public void removeSessionListener(final SessionListener listener) {
        // Unlike add, a null listener is logged as "null" and then removed without error.
        logger.debug(String.format("[listener = %s]", listener));
        synchronized(sessionListenerSet) {
            sessionListenerSet.remove(listener);
        }
    }


    /**
     * Retrieves contact list. <p>
     * 
     * In this list, Information of Organization User and Ricoh Cloud Users of Individual are included,
     * but <code>UserTypeException</code> is thrown in case User type is "Organazation".
     * 
     * @return contact list.
     * @throws IOException if the state is invalid(Call this method before login success).
     */
    public List<Contact> getContactList() throws IOException {
        return context.getContactList();
    }

    /**
     * Retrieves contact.
     * 
     * @param cid user cid for retrieve contact.
     * @return Contact
     * @throws IOException if the state is invalid(Call this method before login success).
     */
    public Contact getContact(final String cid) throws IOException {
        Validator.validateCID("cid", cid);

        return context.getContact(cid);
    }
    
    /**
     * Retrieves contact.
     * 
     * @param cid user cid for retrieve contact.
     * @return Contact. it may have only CID, name and presence.
     */
    protected Contact getContactWithRosterWebClient(final String cid) {
        Contact contact;
        try {
            // The timer's timeout is narrowed to int for the roster request.
            Roster rosterResponse = getRosterWebClient().get(cid, (int)SessionTimerType.GETTING_CONTACT_WITH_ROSTER_WEB_CLIENT.getTimeout());
            contact = new Contact.Builder(rosterResponse).build();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            logger.warn("failed to get roster from RosterWebAPI, set name, nameKana to cid");
            contact = new Contact.Builder()
                    .cid(cid).name(cid).nameKana(cid)
                    .presenceStateType(PresenceStateType.AVAILABLE)
                    .build();
        }
        return contact;
    }
    
    /**
     * Retrieves user's name asynchronously. 
     * 
     * @param callback callback for retrieves user's name.
     * @throws IOException if the state is invalid(Call this method before login success).
     */
    public void getUserName(final GetUserNameCallback callback) throws IOException {
        context.getUserName(callback);
    }

    /**
     * Synchronously send contact request.
     * 
     * @param cid cid for add contact.
     * @param name name for add contact.
     * @param callback callback to get result.
     * @throws IOException if the state is invalid(Call this method before login success).
     */
    public void addContact(final String cid, final String name, 
            final ContactRequestCallback callback) throws IOException {
        // A contact request made without a message is sent with an empty message.
        context.addContact(cid, name, "", callback);
    }

    /**
     * Synchronously send contact request.
     * 
     * @param cid cid for add contact.
     * @param name name for add contact.
     * @param message text message to shown on contact request dialog.
     * @param callback callback to get result.
     * @throws IOException if the state is invalid(Call this method before login success).
     */
    public void addContact(final String cid, final String name, final String message, 
            final ContactRequestCallback callback) throws IOException {
        context.addContact(cid, name, message, callback);
    }

    /**
     * Synchronously send contact request.
     * 
     * @param cid cid for add contact.
     * @param name name for add contact.
     * @param message text message to shown on contact request dialog.
     * @param nameKana name might be shown to call Ricoh Cloud API if It exists.
     * @param group contact's group.
     * @param callback callback to get result.
     * @throws IOException if the state is invalid(Call this method before login success).
     */
    public void addContact(final String cid, final String name, final String message,
            final String nameKana, final String group, final ContactRequestCallback callback)
                    throws IOException {
        context.addContact(cid, name, message, nameKana, group, callback);
    }

    /**
     * Synchronously edit contact.
     * 
     * @param cid Contact's CID to edit 
     * @param name Contact's name to edit
     * @param nameKana name might be shown to call Ricoh Cloud API if It exists.
     * @param callback callback to get result.
     * @throws IOException if the state is invalid(Call this method before login success).
     */
    public void editContact(final String cid, final String name, final String nameKana,
            final ContactRequestCallback callback) throws IOException {
        context.editContact(cid, name, nameKana, callback);
    }

    /**
     * Synchronously delete contact. 
     * This function delete Contact information from the Contact list only.
     * These are not deleted from the roster.
     * 
     * @param cid Contact's CID to delete
     * @param callback callback to get result.
     * @throws IOException if the state is invalid(Call this method before login success).
     */
    public void deleteContact(final String cid, final ContactRequestCallback callback) throws IOException {
        context.deleteContact(cid, callback);
    }

    /**
     * Synchronously Get Contact list that requesting me.
     * 
     * @return list of requesting Contact
     * @throws IOException if the state is invalid(Call this method before login success).
     */
    public List<Contact> getRequestedContactList() throws IOException {
        return context.getRequestedContactList();
    }

    /**
     * Synchronously Get Contact list that requested me.
     * 
     * @return list of requested Contact
     * @throws IOException if the state is invalid(Call this method before login success).
     */
    public List<Contact> getRequestingContactList() throws IOException {
        return context.getRequestingContactList();
    }

    /**
     * Send acceptance about contact request from other user.
     * @param cid user cid of contact request sender.(from field object in subscription packet.)
     * @throws IOException if the state is invalid(Call this method before login success).
     */
    public void acceptContactRequest(String cid) throws IOException {
        context.acceptContactRequest(cid);
    }

    /**
     * Send reject about contact request from other user.
     * @param cid user cid of contact request sender.(from field object in subscription packet.)
     * @throws IOException if the state is invalid(Call this method before login success).
     */
    public void rejectContactRequest(String cid) throws IOException {
        context.rejectContactRequest(cid);
    }

    /**
     * Add contact changed listener.
     * @param listener contact changed listener.
     */
    public void addContactChangedListener(final ContactChangedListener listener) {
        logger.debug(String.format("[listener = %s]", listener));
        synchronized(contactChangedListenerSet) {
            // Removing first drops any earlier registration of this listener before it is added
            // again.
            contactChangedListenerSet.remove(listener);
            contactChangedListenerSet.add(listener);
        }
    }

    /**
     * Remove contact changed listener.
     * @param listener contact changed listener. 
     */
    public void removeContactChangedListener(final ContactChangedListener listener) {
        logger.debug(String.format("[listener = %s]", listener));
        synchronized(contactChangedListenerSet) {
            contactChangedListenerSet.remove(listener);
        }
    }

    /**
     * change presence.
     * @param presence state for change
     * @param additionalParams additional parameters for change
     * @throws IOException
     */
    public void changePresence(final PresenceStateType presence, 
            Map<String, String> additionalParams) throws IOException {
        Validator.validateNullArgument("presence", presence);
        // additionalParams is not checked and may be passed on as null.
        context.changePresence(presence, additionalParams);
    }

    /**
     * Retrieves the current state of the user.
     * 
     * @return current state.
     */
    public State getState() {
        return context.getUserState();
    }

    /**
     * Upload log file to Ricoh Cloud.
     * 
     * @param filePath file path to upload.
     * @param callback callback for notify result.
     * @throws IOException if the state is invalid.
     */
    public void uploadLogFile(final String filePath,
            final UploadLogFileCallback callback) throws IOException {
        Validator.validateEmptyArgument("filePath", filePath);
        Validator.validateNullArgument("callback", callback);

        context.uploadLogFile(filePath, callback);
    }

    /**
     * Cancel uploading log file.
     * @throws IOException if the state is invalid.
     */
    public void cancelUploadingLogFile() throws IOException {
        context.cancelUploadingLogFile();
    }

    /**
     * Returns URI with the specified key.
     * 
     * @param key key to be retrieved.
     * @return URI.
     * @throws IOException if the state is invalid.
     */
    public URI getInformationURI(final String key) throws IOException {
        return context.getInformationURI(key);
    }

    /**
     * Returns URI to upload status log.
     * 
     * @return URI to upload status log.
     * @throws IOException if the state is invalid.
     */
    public URI getStatusLogURI() throws IOException {
        return context.getStatusLogURI();
    }
    
    /**
     * Set proxy configuration.
     * 
     * @param httpProxySetting instance of HttpProxySetting.
     */
    public void setProxyConfiguration(HttpProxySetting httpProxySetting) {
        context.setProxyConfiguration(httpProxySetting);
    }
    
    @Override
    public void close() {
        context.close();
    }

    /**
     * User presence state.
     */
    public enum PresenceStateType {

        /** offline */
        OFFLINE,    

        /** available */  
        AVAILABLE,  

        /** chat */ 
        CHAT;

        /**
         * The mapping back and forth is lossy. DND, UNAVAILABLE and any other XMPP type all become
         * OFFLINE, and OFFLINE is sent back as DND, so UNAVAILABLE -> OFFLINE -> DND. A null type
         * throws NullPointerException at the switch.
         */
        protected static PresenceStateType fromXmppPresenceType(final Presence.Type type) {
            switch(type) {
            case DND:
                return OFFLINE;
            case AVAILABLE:
                return AVAILABLE;
            case CHAT:
                return CHAT;
            case UNAVAILABLE:
                return OFFLINE;
            default:
                return OFFLINE;
            }
        }

        /**
         * OFFLINE is announced as DND rather than UNAVAILABLE, so a user set to OFFLINE is still
         * reported to XMPP with a presence.
         */
        protected Presence.Type toXmppPresenceType() {
            switch(this) {
            case OFFLINE:
                return Presence.Type.DND;
            case AVAILABLE:
                return Presence.Type.AVAILABLE;
            case CHAT:
                return Presence.Type.CHAT;
            default:
                return Presence.Type.DND;
            }
        }

        /**
         * Returns the constant's name, e.g. "CHAT".
         */
        @Override
        public String toString() {
            return name();
        }
    }

    /**
     * Progress listener of upload log file.
     */
    public interface UploadLogFileCallback {

        /**
         * Callback to get fatal error.
         * @param error error caused by API call. 
         */
        void onError(SessionException error);

        /**
         * Callback to inform upload canceled. 
         */
        void onCanceled();

        /**
         * Callback to inform upload progress.
         * 
         * @param currentByte current progress byte.
         * @param totalByte total progress byte.
         */
        void onProgress(final long currentByte, final long totalByte);

        /**
         * Callback to inform upload completed. 
         */
        void onFinished();
    }
    
    /**
     * Callback interface for contact request API. 
     */
    public interface ContactRequestCallback {
        /**
         * Callback when success to add contact.
         * 
         * @param contact 
         */
        void onContactRequestSuccess(final Contact contact);
        
        /**
         * Callback when fail to add contact.
         * 
         * @param error 
         */
        void onContactRequestFail(final SessionException error);
        
    }
    
    /**
     * Callback interface for getting user's name. 
     */
    public interface GetUserNameCallback {
        /**
         * Callback when success to get user's name.
         * 
         * @param userName
         */
        void onGetUserNameSuccess(String userName);
    }
        
    /**
     * Forwards every XMPP client event to the SessionContext. It is attached in createXmppClient
     * and detached in clearResources.
     */
    private class XmppClientListener implements XmppClient.Listener {

        @Override
        public void onStropheLoad() {
            context.onStropheLoad();
        }
        
        @Override
        public void onConnect() {
            context.onConnect();
        }
        
        @Override
        public void onDisconnect() {
            context.onDisconnect();
        }
        
        @Override
        public void onPresence(final Presence presence) {
            context.onPresence(presence);
        }

        @Override
        public void onMessage(String from, JSONObject body) {
            context.onMessage(from, body);
        }
        
        @Override
        public void onMessage(String from, String namespace, JSONObject body) {
            context.onMessage(from, namespace, body);
        }

        @Override
        public void onRoster(final Roster[] rosters, boolean isSet) {
            logger.debug(String.format("[rosters = %s, type = %s]", rosters, isSet));
            context.onRoster(rosters, isSet);
        }
        
        @Override
        public void onSubscription(final String jid, final Roster.Type type) {
            logger.debug(String.format("[jid = %s, type = %s]", jid, type));
            context.onSubscription(jid, type);
        }

        /**
         * Registration events are received but ignored.
         */
        @Override
        public void onRegister(String cid, String operationCode, String subCode,
                String name, String organizationName, String nameKana,
                String statusComment, String organizationID, String classID,
                String id, String domain, String type, String employeeCount,
                String formalName, String koreanName, String formalKoreanName) {}
        
        @Override
        public void onError(final XmppError error, final String errorMessage) {
            context.onXmppError(error, errorMessage);
        }
    }

    /**
     * Delivers a namespaced message to every MessageHandler whose protocol equals the namespace
     * exactly, passing the sender as a cid rather than a full JID. The namespace must be non-null.
     */
    private class MessageLocalListener implements MessageListener {

        @Override
        public void onMessage(String from, String namespace, JSONObject body) {
            String cid = StringHelper.jid2cid(from);
            // Handlers are copied under the lock and called outside it. A handler may add or
            // remove handlers during its callback without a ConcurrentModificationException and
            // without blocking other threads.
            Set<MessageHandler> set;
            synchronized (messageHandlerSet) {
                set = new HashSet<>(messageHandlerSet);
            }
            for (MessageHandler handler : set) {
                if (!namespace.equals(handler.getProtocol())) {
                    continue;
                }
                handler.onMessage(cid, new SimpleMessage(namespace, body));
            }
        }

        /**
         * Messages without a namespace never reach MessageHandlers.
         */
        @Override
        public void onMessage(String from, JSONObject body) {
        }
    }

    /**
     * The MessageInterface handed out by getMessageHandler. Listeners added here receive the
     * messages dispatched by onMessage, and text sends go to the context.
     */
    private class MessageListenerImpl implements MessageInterface {
        @Override
        public void addMessageListener(MessageListener listener) {
            synchronized(messageListenerSet) {
                messageListenerSet.add(listener);
            }
        }

        @Override
        public void removeMessageListener(MessageListener listener) {
            synchronized(messageListenerSet) {
                messageListenerSet.remove(listener);
            }
        }

        @Override
        public void sendMessage(String to, String message) throws IOException {
            context.sendMessage(to, message);
        }
    }

    /**
     * Send massage to specific destination.
     *
     * @param to  send to
     * @param message  message
     * @throws IOException if state is invalid.
     */
    public void sendMessage(String to, Message message) throws IOException {
        // Only null is rejected; an empty destination is passed through.
        Validator.validateNullArgument("to", to);
        Validator.validateNullArgument("message", message);
        context.sendMessage(to, message);
    }


    /**
     * Add message handler. It is not unique checking. You must check by your self.
     * @param messageHandler message handler.
     */
    public void addMessageHandler(MessageHandler messageHandler) {
        Validator.validateNullArgument("messageHandler", messageHandler);
        synchronized(messageHandlerSet) {
            messageHandlerSet.add(messageHandler);
        }
    }

    /**
     * Remove message handler.
     * @param messageHandler message handler.
     */
    public void removeMessageHandler(MessageHandler messageHandler) {
        Validator.validateNullArgument("messageHandler", messageHandler);
        synchronized(messageHandlerSet) {
            messageHandlerSet.remove(messageHandler);
        }
    }

    /**
     * Remove message handlers associated with specific protocol.
     * @param protocol message protocol.
     */
    public void removeMessageHandlersByProtocol(String protocol) {
        Validator.validateEmptyArgument("protocol", protocol);
        synchronized(messageHandlerSet) {
            // Removal goes through the iterator so the set can be changed while it is being
            // traversed. Protocols are compared exactly and case-sensitively.
            Iterator<MessageHandler> iterator = messageHandlerSet.iterator();
            while (iterator.hasNext()) {
                MessageHandler tmp = iterator.next();
                if (tmp.getProtocol().equals(protocol)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Remove all message handlers.
     */
    public void removeAllMessageHandlers() {
        synchronized(messageHandlerSet) {
            messageHandlerSet.clear();
        }
    }

    /**
     * create XMPP client.
     */
    protected void createXmppClient() {
        // Detaching from the previous client keeps its events from reaching the context once it
        // has been replaced.
        if (xmppClient != null) {
            xmppClient.removeListener(xmppClientListener);
        }
        // The proxy setting is read when the client is created, so a setting replaced later
        // applies only to clients created after that.
        xmppClient = new XmppClient(androidContext, getHttpProxySetting(), clientId, 
                "2002.2.3", applicationName);
        // The listener is attached only after initialize, so no event raised while initializing
        // reaches the context.
        xmppClient.initialize();
        xmppClient.addListener(xmppClientListener);
    }

    /**
     * configuration.
     */
    public void configure(final List<ConfigureEntity> configureList) {
        // Keys are matched exactly and unknown keys are ignored. Any AnalysisClient value other
        // than "disable" enables the client, and any CameraController value other than "4KEnable"
        // turns 4K off. When a key repeats, the last entry wins, e.g. [AnalysisClient=disable,
        // AnalysisClient=on] ends enabled. A null list throws NullPointerException.
        for (final ConfigureEntity configureEntity : configureList) {
            if (configureEntity.getKey().equals("AnalysisClient")) {
                logger.info(String.format("[configure] AnalysisClient:%s", configureEntity.getValue()));
                if (configureEntity.getValue().equals("disable")) {
                    analysisLogUploadClient.setEnabled(false);
                } else {
                    analysisLogUploadClient.setEnabled(true);
                }
            } else if (configureEntity.getKey().equals("CameraController")) {
                logger.info(String.format("[configure] CameraController:%s", configureEntity.getValue()));
                if (configureEntity.getValue().equals("4KEnable")) {
                    is4KEnabled.set(true);
                } else {
                    is4KEnabled.set(false);
                }
            }
        }
    }

    protected void onAuthSuccess() {
        logger.info("onAuthSuccess");
        sessionListenerSet.onAuthSuccess();
    }

    protected void onLogin() {
        logger.info("onLogin");
        sessionListenerSet.onLogin();
    }

    protected void onLogout(final String logoutReason) {
        logger.info(String.format("[message = %s]", logoutReason));
        // Cached user info is cleared before listeners run, so no listener sees the logged-out
        // user's data.
        context.getSession().setUserInfo(null);
        sessionListenerSet.onLogout(logoutReason);
    }

    protected void onError(final SessionException error) {
        logger.error(String.format("[error = %s]", error));
        sessionListenerSet.onError(error);
    }


    protected void onContactPresenceChange(Contact contact) {
        logger.info(String.format("onContactPresenceChange(contact=%s)", contact));
        contactChangedListenerSet.onContactPresenceChange(contact);
    }

    protected void onContactListChange(Contact contact, ContactChangedListener.Reason reason) {
        logger.info(String.format("onContactListChange(contact=%s, reason=%s)", contact, reason));
        contactChangedListenerSet.onContactListChange(contact, reason);
    }

    void onMessage(String from, JSONObject body) {
        logger.debug("onMessage");
        // Listeners are snapshotted under the lock, so a listener may register or unregister while
        // messages are being dispatched.
        Set<MessageListener> set;
        synchronized(messageListenerSet) {
            set = new HashSet<>(messageListenerSet);
        }
        for (MessageListener listener : set) {
            listener.onMessage(from, body);
        }
    }

    void onMessage(String from, String namespace, JSONObject body) {
        logger.debug(String.format("onMessage(from=%s, protocol=%s, body=%s", from, namespace, body));
        // Same snapshot rule as the two-argument variant.
        Set<MessageListener> set;
        synchronized(messageListenerSet) {
            set = new HashSet<>(messageListenerSet);
        }
        for (MessageListener listener : set) {
            listener.onMessage(from, namespace, body);
        }
    }

    /**
     * Looks only in the local cache; an uncached cid returns null without any fetch.
     */
    protected String getJid(final String cid) {
        Contact contact = contactCache.get(cid);
        if (contact == null) {
            return null;
        } else {
            return contact.getJid();
        }
    }

    protected ContactCache getContactCache() {
        logger.debug(String.format("getContactCache size = %d", contactCache.size()));
        return contactCache;
    }

    String getClientId() {
        return clientId;
    }

    String getClientSecret() {
        return clientSecret;
    }

    URI getAuthUrl() {
        return authUrl;
    }

    URI getDiscoveryUrl() {
        return discoveryUrl;
    }
    
    String getCid() {
        return cid;
    }

    void setCid(final String cid) {
        this.cid = cid;
    }

    String getPassword() {
        return password;
    }

    void setPassword(final String password) {
        this.password = password;
    }

    List<String> getScope() {
        return scope;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not alter the scope; null clears it.
     */
    void setScope(final List<String> scope) {
        if (scope == null) {
            this.scope = null;
        } else {
            this.scope = new ArrayList<>(scope);
        }
    }

    RosterWebClient getRosterWebClient() {
        return rosterWebClient;
    }
    
    ConferenceStateWebClient getConferenceStateWebClient() {
        return conferenceStateWebClient;
    }
    
    XmppClient getXmppClient() {
        return xmppClient;
    }
    
    LogUploadClient getLogUploadClient() {
        return logUploadClient;
    }
    
    InformationURIClient getInformationURIClient() {
        return informationURIClient;
    }
    
    ConferenceServiceClient getConferenceServiceClient() {
        return conferenceServiceClient;
    }
    
    String getXmppDomain() {
        return conferenceServiceClient.getXmppDomain();
    }

    GdAccountInfoClient getGdAccountInfoClient() {
        return gdAccountInfoClient;
    }

    RosterXmppClient getRosterXmppClient() {
        return rosterXmppClient;
    }

    UserInfoClient getUserInfoClient() {
        return userInfoClient;
    }

    ProfileClient getProfileClient() {
        return profileClient;
    }

    StatusLogURIClient getStatusLogURIClient() {
        return statusLogURIClient;
    }

    AnalysisLogUploadClient getAnalysisLogUploadClient() {
        return analysisLogUploadClient;
    }

    LogUploadAuthManager getLogUploadAuthManager() {
        return logUploadAuthManager;
    }
    
    /**
     * Reads and writes of the cached user info go through userInfoCacheLock so each thread sees
     * the latest value.
     */
    protected void setUserInfo(Contact userInfoCache) {
        synchronized (userInfoCacheLock) {
            this.userInfoCache = userInfoCache;
        }
    }

    protected Contact getUserInfo() {
        synchronized (userInfoCacheLock) {
            return userInfoCache;
        }
    }

    protected void setHttpProxySetting(HttpProxySetting httpProxySetting) {
        this.httpProxySetting = httpProxySetting;
    }

    protected HttpProxySetting getHttpProxySetting() {
        return this.httpProxySetting;
    }
    
    Context getAndroidContext() {
        return androidContext;
    }

    /**
     * False until configure receives CameraController=4KEnable.
     */
    boolean is4KEnabled() {
        return is4KEnabled.get();
    }
}
