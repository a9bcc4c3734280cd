/*
 * Implements the logged-in state of a session state machine. It handles both user requests
 * (presence, contacts, messaging, log upload, information URIs) and incoming XMPP events
 * (presence, roster pushes, subscription requests, errors, disconnects). Most work is wrapped in a
 * Runnable handed to context.startTask, and results go back through a request callback or
 * session.onError. The shared contact cache is written only after the roster service or the XMPP
 * server has answered. Timeout timers guard accept, reject and upload-cancel requests until a
 * matching event cancels them, and logout, close, disconnect and fatal XMPP errors move the
 * context to another state.
 */
package com.velralio.vc;

import com.velralio.auth.AuthClient;
import com.velralio.auth.AuthClientException;
import com.velralio.auth.DiscoveryClientException;
import com.velralio.http.HttpRequestTimeoutException;
import com.velralio.http.ProxyException;
import com.velralio.logupload.LogUploadClient;
import com.velralio.logupload.LogUploadClientException;
import com.velralio.roster.Roster;
import com.velralio.roster.RosterWebError;
import com.velralio.roster.RosterWebException;
import com.velralio.session.Presence;
import com.velralio.session.XmppError;
import com.velralio.util.StringHelper;
import com.velralio.util.Validator;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance fields, so the single instance from getInstance can serve every
 * SessionContext; all per-session data is reached through the context argument of each method.
 */
public class SessionOnline extends SessionState {
  private final static Logger logger = LoggerFactory.getLogger(SessionOnline.class);
  /**
   * Created eagerly when the class loads; the constructor is private, so this is the only
   * instance.
   */
  private final static SessionOnline instance = new SessionOnline();

  @Override
  protected Logger getLogger() {
    return logger;
  }

  public static SessionOnline getInstance() {
    return instance;
  }

  private SessionOnline() {
  }

  @Override
  public com.velralio.vc.State getUserState(final SessionContext context) {
    return com.velralio.vc.State.Online;
  }

  /**
   * Runs on entering the state: tells the session it has logged in, and requests the roster if any
   * cached contact is still in state TO. A full roster reaching onRoster with isSet false has its
   * TO entries accepted. Finally it logs each cached contact.
   */
  @Override
  public void entry(final SessionContext context) {
    context.startTask(new Runnable() {
      @Override
      public void run() {
        context.getSession().onLogin();
        // The roster request is skipped when no cached contact is in state TO, so a login with
        // nothing pending sends no extra XMPP request.
        if (context.getSession().getContactCache().contains(Contact.State.TO)) {
          context.getSession().getXmppClient().requestRoster(context.getSession()
              .getRosterXmppClient().getXmppDomain());
        }

        // Output login log of registered contacts.
        for (Contact contact : context.getSession().getContactCache().getList()) {
          ContactLogger.info("LOGIN " + contact.toJSONObject());
        }
      }
    });
  }

  /**
   * Maps the three timer types started in this state to a session error and message. Any other
   * type is only logged as a warning and returns without reporting anything.
   */
  @Override
  public void onTimeout(final SessionContext context, SessionTimerType type, int id) {
    final SessionError error;
    final String message;
    switch (type) {
      case ACCEPT_CONTACT_REQUEST:
        error = SessionError.ACCEPT_CONTACT_REQUEST_TIMEOUT;
        message = "accept request from contact was timeout";
        break;
      case REJECT_CONTACT_REQUEST:
        error = SessionError.REJECT_CONTACT_REQUEST_TIMEOUT;
        message = "reject request from contact was timeout";
        break;
      case CANCELLING_UPLOAD_LOG_FILE:
        error = SessionError.CANCEL_UPLOADING_LOG_FILE_TIMEOUT;
        message = "cancel uploading log file was timeout";
        break;
      default:
        logger.warn(String.format("Unexpected Timer Type: %s", type.name()));
        return;
    }
    // The error is reported from inside a task, so onError reaches the session through the same
    // path as the other session callbacks in this class.
    context.startTask(new Runnable() {
      @Override
      public void run() {
        logger.error(message);
        context.getSession().onError(new SessionException(error, message));
      }
    });
  }

  /**
   * Logging out is handed over entirely to SessionLoggingOut by switching to it; no request is
   * sent from here.
   */
  @Override
  public void logout(final SessionContext context) {
    context.setState(SessionLoggingOut.getInstance());
  }

  /**
   * Runs on a new Thread rather than through context.startTask. It builds a fresh AuthClient from
   * the session's stored URLs and credentials on each call. On success the display name is read
   * from the user info client that was passed to auth. A timeout is reported as
   * GET_USER_NAME_TIMEOUT and every other listed failure as GET_USER_NAME_FAILED. Failures go to
   * session.onError, not to the callback, so the callback only ever hears about success.
   */
  @Override
  public void getUserName(final SessionContext context, final Session.GetUserNameCallback getUserNameCallback) {
    new Thread() {
      @Override
      public void run() {
        AuthClient authClient = new AuthClient(context.getSession().getAuthUrl(),
            context.getSession().getDiscoveryUrl(), context.getSession().getClientId(),
            context.getSession().getClientSecret(), context.getSession().getCid(), context.getSession().getPassword());
        try {
          getUserInfo(context, authClient);
          String displayName = context.getSession().getUserInfoClient().getDisplayName();
          getUserNameCallback.onGetUserNameSuccess(displayName);
        } catch (HttpRequestTimeoutException e) {
          context.getSession().onError(new SessionException(SessionError.GET_USER_NAME_TIMEOUT, e));
        } catch (AuthClientException | DiscoveryClientException | ProxyException | JSONException | URISyntaxException e) {
          context.getSession().onError(new SessionException(SessionError.GET_USER_NAME_FAILED, e));
        } catch (IOException e) {
          context.getSession().onError(new SessionException(SessionError.GET_USER_NAME_FAILED, e));
        }
      }
    }.start();
  }

  /**
   * The proxy setting has to be applied before auth runs, so that the auth request uses the
   * session's proxy configuration.
   */
  void getUserInfo(SessionContext context, AuthClient authClient) throws AuthClientException, DiscoveryClientException, JSONException, IOException, URISyntaxException {
    authClient.setHttpProxySetting(context.getSession().getHttpProxySetting());
    authClient.auth(context.getSession().getUserInfoClient());
  }

  /**
   * Logs the user's own cid and forwards the presence, converted to its XMPP presence type,
   * together with the status map to the XMPP client.
   */
  @Override
  public void changePresence(final SessionContext context, final Session.PresenceStateType presence, final Map<String, String> status) {
    context.startTask(new Runnable() {
      @Override
      public void run() {
        logger.info(String.format("cid=%s changes presence to %s", context.getSession().getUserInfoClient().getCid(), presence));
        context.getSession().getXmppClient().changePresence(presence.toXmppPresenceType(), status, 0);
      }
    });
  }

  /**
   * Answered directly from the contact cache on the caller's thread, with no task and no network
   * call.
   */
  @Override
  public List<Contact> getContactList(SessionContext context) {
    return context.getSession().getContactCache().getContactList();
  }

  @Override
  public Contact getContact(SessionContext context, String cid) {
    return context.getSession().getContactCache().get(cid);
  }

  /**
   * Delegates with an empty sender name and kana, so both overloads share one validation and
   * request path.
   */
  @Override
  public void addContact(SessionContext context, String cid, String name, String nameKana, Session.ContactRequestCallback callback) {
    addContact(context, cid, name, nameKana, "", "", callback);
  }

  /**
   * Refuses the user's own cid, builds the new contact as SUBSCRIBING and OFFLINE, asks the roster
   * web service to add it, and only then caches it. RosterWebException keeps
   * ADD_CONTACT_REQUEST_FAILED with the service's detail error. AuthClientException becomes
   * REFRESH_TOKEN_FAILED with a detail taken from the auth error. Discovery, JSON and IO failures
   * become REFRESH_TOKEN_FAILED with no detail.
   */
  @Override
  public void addContact(final SessionContext context, final String cid, final String name, final String nameKana, final String senderName, final String senderNameKana, final Session.ContactRequestCallback addContactCallback) {
    context.startTask(new Runnable() {
      @Override
      public void run() {
        if (context.getSession().getUserInfoClient().getCid().equals(cid)) {
          logger.error("failed add contact because request own cid.");
          addContactCallback.onContactRequestFail(new SessionException(SessionError.ADD_CONTACT_REQUEST_FAILED, SessionDetailError.CONTACT_ERROR_CID_IS_SELF, "failed add contact because request own cid."));
          return;
        }

        Contact contact;
        try {
          // Built before the network call so that arguments the Builder rejects fail fast as
          // CONTACT_ERROR_INVALID_REQUEST without contacting the roster service.
          contact = new Contact.Builder().cid(cid).name(name).nameKana(nameKana).presenceStateType(Session.PresenceStateType.OFFLINE).extendedStatus(new HashMap<String, String>()).state(Contact.State.SUBSCRIBING).build();
        } catch (IllegalArgumentException e) {
          logger.error(e.getMessage(), e);
          addContactCallback.onContactRequestFail(new SessionException(SessionError.ADD_CONTACT_REQUEST_FAILED, SessionDetailError.CONTACT_ERROR_INVALID_REQUEST, e));
          return;
        }

        try {
          Roster roster = context.getSession().getRosterWebClient().add(cid, name, nameKana, senderName, senderNameKana, (int) SessionTimerType.ADDING_CONTACT.getTimeout());
          // The returned Roster is only logged; the contact that gets cached is the locally built
          // SUBSCRIBING one.
          logger.info(String.format("%s", roster));
        } catch (RosterWebException e) {
          logger.error(e.getError().toString(), e);
          RosterWebError error = e.getError();
          addContactCallback.onContactRequestFail(new SessionException(SessionError.ADD_CONTACT_REQUEST_FAILED, error.getSessionDetailError(), e));
          return;
        } catch (AuthClientException e) {
          logger.error(e.getError().toString(), e);
          addContactCallback.onContactRequestFail(new SessionException(SessionError.REFRESH_TOKEN_FAILED, SessionDetailError.getEnum(e.getError()), e));
          return;
        } catch (DiscoveryClientException | JSONException | IOException e) {
          logger.error(e.getMessage(), e);
          addContactCallback.onContactRequestFail(new SessionException(SessionError.REFRESH_TOKEN_FAILED, e));
          return;
        }

        // The cache is touched only after the add succeeded, so a failed request leaves no
        // SUBSCRIBING entry behind.
        context.getSession().getContactCache().add(contact);
        addContactCallback.onContactRequestSuccess(contact);
      }
    });
  }

  /**
   * Sends the new name and kana with Roster.Type.NONE, merges the returned Roster into the cached
   * contact and stores the result. Failures map to errors as in addContact, except that an
   * IllegalArgumentException from update becomes EDIT_CONTACT_REQUEST_FAILED with
   * CONTACT_ERROR_INVALID_REQUEST.
   */
  @Override
  public void editContact(final SessionContext context, final String cid, final String name, final String nameKana, final Session.ContactRequestCallback editContactCallback) {
    context.startTask(new Runnable() {
      @Override
      public void run() {
        Roster roster;
        try {
          roster = context.getSession().getRosterWebClient().update(cid, name, nameKana, Roster.Type.NONE, (int) SessionTimerType.EDITING_CONTACT.getTimeout());
          logger.info(String.format("%s", roster));
        } catch (RosterWebException e) {
          logger.error(e.getError().toString(), e);
          RosterWebError error = e.getError();
          editContactCallback.onContactRequestFail(new SessionException(SessionError.EDIT_CONTACT_REQUEST_FAILED, error.getSessionDetailError(), e));
          return;
        } catch (AuthClientException e) {
          logger.error(e.getError().toString(), e);
          editContactCallback.onContactRequestFail(new SessionException(SessionError.REFRESH_TOKEN_FAILED, SessionDetailError.getEnum(e.getError()), e));
          return;
        } catch (DiscoveryClientException | JSONException | IOException e) {
          logger.error(e.getMessage(), e);
          editContactCallback.onContactRequestFail(new SessionException(SessionError.REFRESH_TOKEN_FAILED, e));
          return;
        } catch (IllegalArgumentException e) {
          logger.error(e.getMessage(), e);
          editContactCallback.onContactRequestFail(new SessionException(SessionError.EDIT_CONTACT_REQUEST_FAILED, SessionDetailError.CONTACT_ERROR_INVALID_REQUEST, e));
          return;
        }

        // Uses the cached contact as the base and applies the server's Roster over it, so fields
        // the roster update does not set keep their cached values.
        Contact contact = new Contact.Builder(context.getSession().getContactCache().get(cid)).update(roster).build();
        context.getSession().getContactCache().add(contact);
        editContactCallback.onContactRequestSuccess(contact);
      }
    });
  }

  /**
   * Checks the cache first, so a cid that is not cached fails with CONTACT_ERROR_UNREGISTERED
   * without any network call. Otherwise it deletes the contact on the roster service with the
   * DELETING_CONTACT timeout and maps failures as in editContact.
   */
  @Override
  public void deleteContact(final SessionContext context, final String cid, final Session.ContactRequestCallback deleteContactCallback) {
    context.startTask(new Runnable() {
      @Override
      public void run() {
        Contact contact = context.getSession().getContactCache().get(cid);
        if (contact == null) {

          logger.warn(String.format("no contact of cid = %s is not in contact cache", cid));
          deleteContactCallback.onContactRequestFail(new SessionException(SessionError.DELETE_CONTACT_REQUEST_FAILED, SessionDetailError.CONTACT_ERROR_UNREGISTERED, String.format("%s is unregistered.", cid)));
          return;
        }
        try {
          context.getSession().getRosterWebClient().delete(cid, (int) SessionTimerType.DELETING_CONTACT.getTimeout());
        } catch (RosterWebException e) {
          logger.error(e.getError().toString(), e);
          RosterWebError error = e.getError();
          deleteContactCallback.onContactRequestFail(new SessionException(SessionError.DELETE_CONTACT_REQUEST_FAILED, error.getSessionDetailError(), e));
          return;
        } catch (AuthClientException e) {
          logger.error(e.getError().toString(), e);
          deleteContactCallback.onContactRequestFail(new SessionException(SessionError.REFRESH_TOKEN_FAILED, SessionDetailError.getEnum(e.getError()), e));
          return;
        } catch (DiscoveryClientException | JSONException | IOException e) {
          logger.error(e.getMessage(), e);
          deleteContactCallback.onContactRequestFail(new SessionException(SessionError.REFRESH_TOKEN_FAILED, e));
          return;
        } catch (IllegalArgumentException e) {
          logger.error(e.getMessage(), e);
          deleteContactCallback.onContactRequestFail(new SessionException(SessionError.DELETE_CONTACT_REQUEST_FAILED, SessionDetailError.CONTACT_ERROR_INVALID_REQUEST, e));
          return;
        }

        // Removed from the cache only after the server delete succeeded; the success callback gets
        // the contact as it was cached before removal.
        context.getSession().getContactCache().remove(cid);
        deleteContactCallback.onContactRequestSuccess(contact);
      }
    });
  }

  /**
   * Received requests: onSubscription caches incoming requests with state SUBSCRIBED.
   */
  @Override
  public List<Contact> getRequestedContactList(SessionContext context) {
    return context.getSession().getContactCache().getSubscribedList();
  }

  @Override
  public List<Contact> getRequestingContactList(SessionContext context) {
    // Sent requests: addContact caches its new contacts with state SUBSCRIBING.
    return context.getSession().getContactCache().getSubscribingList();
  }

  @Override
  public void acceptContactRequest(final SessionContext context, final String cid) {
    // The timer starts before the task, so its window covers the JID lookup as well. onRoster
    // cancels it when a BOTH or FROM push for this cid arrives; otherwise onTimeout reports
    // ACCEPT_CONTACT_REQUEST_TIMEOUT.
    context.startTimeoutTimer(SessionTimerType.ACCEPT_CONTACT_REQUEST, cid);

    context.startTask(new Runnable() {
      @Override
      public void run()
      {
        String jid = context.getSession().getJid(cid);
        // A profile lookup is tried only for a cid the cache knows. An uncached cid with no
        // session JID goes straight to the error branch, and any profile failure is logged and
        // treated as no JID.
        if (jid == null && context.getSession().getContactCache().get(cid) != null) {
          ProfileClient profileClient = context.getSession().getProfileClient();
          try {
            jid = profileClient.get(cid, (int) SessionTimerType.GETTING_PROFILE.getTimeout());
          } catch (Exception e) {
            logger.error("Profile request is failed. (Failed to acquire JID.)",e);
          }
        }

        if (jid != null) {
          // Success here only means the acceptance was sent; completion is signalled later by the
          // roster push that cancels the timer.
          context.getSession().getXmppClient().acceptSubscription(jid);
        } else {
          // The timer is cancelled before reporting; otherwise it would later fire onTimeout and
          // report a second error for the same request.
          context.cancelTimeoutTimers(SessionTimerType.ACCEPT_CONTACT_REQUEST, cid);
          context.getSession().onError(
                  new SessionException(SessionError.REQUEST_FAILED,
                          SessionDetailError.CONTACT_ERROR_UDC_ID_NOT_EXIST,
                          String.format("Unknown CID is specified to acceptContactRequest: %s", cid)));
        }
      }
    });
  }

  @Override
  public void rejectContactRequest(final SessionContext context, final String cid) {
    // Started before the task for the same reason as in acceptContactRequest; a REMOVE roster push
    // for this cid cancels it in onRoster.
    context.startTimeoutTimer(SessionTimerType.REJECT_CONTACT_REQUEST, cid);

    context.startTask(new Runnable() {
      @Override
      public void run()
      {
        Contact contact = context.getSession().getContactCache().get(cid);
        // Only a received request (SUBSCRIBED) or an uncached cid may be rejected. For example, a
        // cached contact in BOTH or SUBSCRIBING fails here with CONTACT_ERROR_REGISTERED, while an
        // uncached cid continues but succeeds only if the session already knows its JID.
        if (contact != null && contact.getState() != Contact.State.SUBSCRIBED) {
          context.cancelTimeoutTimers(SessionTimerType.REJECT_CONTACT_REQUEST, cid);
          context.getSession().onError(
                  new SessionException(SessionError.REQUEST_FAILED,
                          SessionDetailError.CONTACT_ERROR_REGISTERED,
                          String.format("%s is already registered.", cid)));
          return;
        }

        String jid = context.getSession().getJid(cid);
        if (jid == null && contact != null) {
          ProfileClient profileClient = context.getSession().getProfileClient();
          try {
            jid = profileClient.get(cid, (int) SessionTimerType.GETTING_PROFILE.getTimeout());
          } catch (Exception e) {
            logger.error("Profile request is failed. (Failed to acquire JID.)",e);
          }
        }

        if (jid != null) {
          context.getSession().getXmppClient().rejectSubscription(jid);
          // The contact leaves the cache right after the rejection is sent, without waiting for
          // the REMOVE push; that push then only cancels the timer and reports the removal.
          context.getSession().getContactCache().remove(cid);
        } else {
          context.cancelTimeoutTimers(SessionTimerType.REJECT_CONTACT_REQUEST, cid);
          context.getSession().onError(
                  new SessionException(SessionError.REQUEST_FAILED,
                          SessionDetailError.CONTACT_ERROR_UDC_ID_NOT_EXIST,
                          String.format("Unknown CID is specified to rejectContactRequest: %s", cid)));
        }
      }
    });
  }

  @Override
  public void sendMessage(final SessionContext context, final String to, final String body) {
    context.startTask(new Runnable() {
      @Override
      public void run() {
        // The target is handed to the XMPP client exactly as given, with no cid-to-JID resolution,
        // unlike the Message overload below.
        context.getSession().getXmppClient().sendMessage(to, body);
      }
    });
  }

  /**
   * Treats to as a cid. The JID comes from the cached contact if it has one, or else from a
   * profile lookup. A fatal profile error falls back to a constructed address; any other failure
   * is reported via onError and nothing is sent.
   */
  @Override
  public void sendMessage(final SessionContext context, final String to, final Message message) {
    context.startTask(new Runnable() {
      @Override
      public void run() {
        Contact contact = context.getSession().getContactCache().get(to);
        String jid;
        if (contact != null && contact.getJid() != null) {
          jid = contact.getJid();
          logger.info(String.format("got JID form cache.[cid=%s jid=%s]", to, jid));
        } else {
          try {
            jid = context.getSession().getProfileClient().get(to, (int) SessionTimerType.GETTING_PROFILE.getTimeout());
          } catch (ProfileClientException e) {
            logger.error(e.getError().toString(), e);
            if (ProfileError.PROFILE_ERROR_FATAL == e.getError()) {
              // Fall back to the cid in the own account's domain
              String domain = StringHelper.jid2domain(context.getSession().getXmppClient().getJid());
              // For example, with to = "abc" and the user's own JID in domain D, the message is
              // addressed to "abc@D".
              jid = String.format("%s@%s", to, domain);
            } else {
              context.getSession().onError(new SessionException(SessionError.SEND_MESSAGE_FAILED, e.getError().getSessionDetailError(), e));
              return;
            }
          } catch (AuthClientException e) {
            logger.error(e.getError().toString(), e);
            context.getSession().onError(new SessionException(SessionError.REFRESH_TOKEN_FAILED, SessionDetailError.getEnum(e.getError()), e));
            return;
          } catch (DiscoveryClientException | JSONException | IOException e) {
            logger.error(e.getMessage(), e);
            context.getSession().onError(new SessionException(SessionError.REFRESH_TOKEN_FAILED, e));
            return;
          }
        }
        // The message's protocol and body are passed separately so the XMPP client can tag the
        // body with its protocol.
        context.getSession().getXmppClient().sendMessage(jid, message.getProtocol(), message.getBody());
      }
    });
  }

  /**
   * Runs directly rather than as a task and adapts LogUploadClient callbacks to the session
   * callback. Finish, progress and cancel are forwarded unchanged. Errors are translated: network
   * and invalid-response errors keep their own codes, the six auth errors become
   * REFRESH_TOKEN_FAILED with the matching detail, and anything else becomes LOG_UPLOAD_FAILED.
   */
  @Override
  public void uploadLogFile(final SessionContext context, String logFile, final Session.UploadLogFileCallback callback) {
    context.getSession().getLogUploadClient().upload(logFile, new LogUploadClient.Callback() {
      @Override
      public void onFinished() {
        callback.onFinished();
      }

      @Override
      public void onProgress(long done, long total) {
        callback.onProgress(done, total);
      }

      @Override
      public void onError(LogUploadClientException e) {
        SessionError error;
        // Stays null for the network, invalid-response and default cases, so those
        // SessionExceptions carry no detail error.
        SessionDetailError detail = null;
        switch (e.getError()) {
          case NETWORK_ERROR:
            error = SessionError.NETWORK_ERROR;
            break;
          case INVALID_RESPONSE:
            error = SessionError.INVALID_LOG_UPLOAD_RESPONSE;
            break;
          case AUTH_ERROR_INVALID_REQUEST:
            error = SessionError.REFRESH_TOKEN_FAILED;
            detail = SessionDetailError.AUTH_ERROR_INVALID_REQUEST;
            break;
          case AUTH_ERROR_INVALID_CLIENT:
            error = SessionError.REFRESH_TOKEN_FAILED;
            detail = SessionDetailError.AUTH_ERROR_INVALID_CLIENT;
            break;
          case AUTH_ERROR_INVALID_GRANT:
            error = SessionError.REFRESH_TOKEN_FAILED;
            detail = SessionDetailError.AUTH_ERROR_INVALID_GRANT;
            break;
          case AUTH_ERROR_UNAUTHORIZED_CLIENT:
            error = SessionError.REFRESH_TOKEN_FAILED;
            detail = SessionDetailError.AUTH_ERROR_UNAUTHORIZED_CLIENT;
            break;
          case AUTH_ERROR_INVALID_SCOPE:
            error = SessionError.REFRESH_TOKEN_FAILED;
            detail = SessionDetailError.AUTH_ERROR_INVALID_SCOPE;
            break;
          case AUTH_ERROR_UNSUPPORTED_GRANT_TYPE:
            error = SessionError.REFRESH_TOKEN_FAILED;
            detail = SessionDetailError.AUTH_ERROR_UNSUPPORTED_GRANT_TYPE;
            break;
          default:
            error = SessionError.LOG_UPLOAD_FAILED;
            break;
        }
        callback.onError(new SessionException(error, detail, e));
      }

      @Override
      public void onCanceled() {
        callback.onCanceled();
        // Stops the timer started by cancelUploadingLogFile once cancellation is confirmed; if no
        // confirmation arrives, onTimeout reports CANCEL_UPLOADING_LOG_FILE_TIMEOUT.
        context.cancelTimeoutTimers(SessionTimerType.CANCELLING_UPLOAD_LOG_FILE);
      }
    });
  }

  @Override
  public void cancelUploadingLogFile(final SessionContext context) {
    // When nothing is uploading, no timer starts and no callback follows.
    if (context.getSession().getLogUploadClient().isUploading()) {
      // The timer is started before cancel() so that a cancellation confirmed immediately still
      // finds a timer to cancel in onCanceled.
      context.startTimeoutTimer(SessionTimerType.CANCELLING_UPLOAD_LOG_FILE);
      context.getSession().getLogUploadClient().cancel();
    }
  }

  @Override
  public URI getInformationURI(final SessionContext context, String topic) {
    // The topic is checked by Validator.validateEmptyArgument before the lookup.
    Validator.validateEmptyArgument("topic", topic);
    URI uri = context.getSession().getInformationURIClient().getInformationURI(topic);
    // A null lookup result is turned into IllegalArgumentException, so this method never returns
    // null.
    if (uri == null) {
      throw new IllegalArgumentException(String.format("topic = %s dose not exist", topic));
    }
    return uri;
  }

  @Override
  public URI getStatusLogURI(SessionContext context) {
    return context.getSession().getStatusLogURIClient().getStatusLogURI();
  }

  @Override
  public void close(final SessionContext context) {
    // Disconnecting is handed to a task, while the switch to SessionClose happens in this method
    // regardless of when that task runs.
    context.startTask(new Runnable() {
      @Override
      public void run() {
        context.getSession().getXmppClient().disconnect();
      }
    });

    context.setState(SessionClose.getInstance());
  }

  @Override
  public void onDisconnect(final SessionContext context) {
    context.startTask(new Runnable() {
      @Override
      public void run() {
        logger.error("Unexpected disconnect.");
        context.getSession().onError(new SessionException(SessionError.SESSION_DISCONNECTED, "Unexpected disconnect."));
        context.getSession().onLogout("Unexpected disconnect.");
      }
    });

    context.setState(SessionOffline.getInstance());
  }

  /**
   * Derives the cid from the sender's JID and ignores presence from anyone not in the contact
   * cache. For a known contact it stores the contact with the new JID and presence, and notifies
   * the session when the presence changed or the contact went unavailable.
   */
  @Override
  public void onPresence(final SessionContext context, final Presence presence) {
    context.startTask(new Runnable() {
      @Override
      public void run() {
        String jid = presence.getJid();
        String cid = StringHelper.jid2cid(jid);
        Map<String, String> status = presence.getStatus();
        Session.PresenceStateType type = Session.PresenceStateType.fromXmppPresenceType(presence.getType());

        logger.info(String.format("on=%s cid=%s changes presence to %s", context.getSession().getUserInfoClient().getCid(), cid, presence));

        Contact cache = context.getSession().getContactCache().get(cid);
        if (cache == null) {
          logger.info("Received presence of not in contact list. : " + presence);
          return;
        }

        // Compared without applying the JID, so a differing JID alone does not count as an update
        // even though the stored contact gets it.
        boolean isUpdated = !cache.equals(new Contact.Builder(cache).applyPresence(type, status).build());
        Contact contact = new Contact.Builder(cache).jid(jid).applyPresence(type, status).build();

        context.getSession().getContactCache().add(contact);

        // UNAVAILABLE is announced even when the cached presence already matched, so every
        // sign-off reaches the listener.
        if (isUpdated || presence.getType() == Presence.Type.UNAVAILABLE) {
          ContactLogger.info("PRESENCE " + contact.toJSONObject());
          logger.debug("onContactPresenceChange() contact=" + contact);
          context.getSession().onContactPresenceChange(contact);
        }
      }
    });
  }

  @Override
  public void onMessage(final SessionContext context, final String from, final JSONObject json) {
    // Forwarded to the session from inside a task, unchanged.
    context.startTask(new Runnable() {
      @Override
      public void run() {
        context.getSession().onMessage(from, json);
      }
    });
  }

  @Override
  public void onMessage(final SessionContext context, final String from, final String protocol, final JSONObject json) {
    // Same as the overload above, with the protocol passed through as well.
    context.startTask(new Runnable() {
      @Override
      public void run() {
        context.getSession().onMessage(from, protocol, json);
      }
    });
  }

  @Override
  public void onRoster(final SessionContext context, final Roster[] rosters, final boolean isSet) {
    context.startTask(new Runnable() {
      @Override
      public void run() {
        if (!isSet) {
          for (Roster roster : rosters) {
            if (roster.getSubscription() == Roster.Subscription.TO) {
              context.getSession().getXmppClient().acceptSubscription(roster.getJid());
            }
          }
          return;
        }

        // Only the first element of a push is read, so the array must hold at least one item here.
        Roster roster = rosters[0];
        // BOTH and FROM complete an accept request and REMOVE completes a reject request; TO and
        // NONE leave timers running.
        switch (roster.getSubscription()) {
          case BOTH:
            context.cancelTimeoutTimers(SessionTimerType.ACCEPT_CONTACT_REQUEST, roster.getCid());
            break;
          case REMOVE:
            context.cancelTimeoutTimers(SessionTimerType.REJECT_CONTACT_REQUEST, roster.getCid());
            break;
          case FROM:
            context.cancelTimeoutTimers(SessionTimerType.ACCEPT_CONTACT_REQUEST, roster.getCid());
            break;
        }

        ContactChangedListener.Reason reason = null;
        Contact cache = context.getSession().getContactCache().get(roster.getCid());
        Contact.Builder contactBuilder;
        // A contact not yet cached is built from the roster item itself; a cached one keeps its
        // cached fields as the base.
        if (cache == null) {
          contactBuilder = new Contact.Builder(roster);
        } else {
          contactBuilder = new Contact.Builder(cache);
        }

        Contact contact = null;
        boolean willUpdate = true;
        switch (roster.getSubscription()) {
          case BOTH:
            reason = ContactChangedListener.Reason.ADDED;
            contactBuilder.state(Contact.State.BOTH);
            break;
          case TO:
            reason = ContactChangedListener.Reason.TO;
            contactBuilder.name(roster.getName());
            contactBuilder.state(Contact.State.TO);
            // Accept automatically
            if (cache != null && cache.getState() != Contact.State.BOTH) {
              context.getSession().getXmppClient().acceptSubscription(roster.getJid());
            }
            break;
          case FROM:
            // FROM with ask UNSUBSCRIBE is cached but not announced, and its names are not
            // refreshed.
            if (roster.getAsk() == Roster.Ask.UNSUBSCRIBE) {
              willUpdate = false;
            }
            reason = ContactChangedListener.Reason.FROM;
            contactBuilder.name(roster.getName());
            contactBuilder.state(Contact.State.FROM);
            break;
          case REMOVE:
            reason = ContactChangedListener.Reason.REMOVED;
            contactBuilder.state(Contact.State.REMOVE);

            // Built before removal so the listener still receives the last known data, now with
            // state REMOVE; the removed contact is not re-added below.
            contact = contactBuilder.build();

            context.getSession().getContactCache().remove(roster.getCid());
            break;
          case NONE:
            if (roster.getAsk() == Roster.Ask.SUBSCRIBE) {
              // A request with an empty name only records the JID silently; with a name it is
              // announced as SENT_REQUEST.
              if (roster.getName().equals("")) {
                contactBuilder.jid(roster.getJid());
                willUpdate = false;
              } else {
                contactBuilder.name(roster.getName());
                reason = ContactChangedListener.Reason.SENT_REQUEST;
              }
            } else {
              // NONE without a pending subscribe is stored in the cache but not announced.
              willUpdate = false;
            }
            break;
        }

        if (reason != ContactChangedListener.Reason.REMOVED) {
          if (willUpdate == true) {
            try {
              // The roster service's name and kana override those from the push. A failure is only
              // logged, so the listener is still notified with the push data.
              Roster getRoster = context.getSession().getRosterWebClient().get(roster.getCid(), (int) SessionTimerType.GETTING_CONTACT_WITH_ROSTER_WEB_CLIENT_ON_ROSTER.getTimeout());
              contactBuilder.name(getRoster.getName());
              contactBuilder.nameKana(getRoster.getNameKana());
            } catch (Exception e) {
              logger.error("failed get contact from roster web client." + e.toString());
              logger.warn("ignore error for notification of onContactListChange() is required.");
            }
          }

          // Cached even when willUpdate is false, so silent cases still update the stored contact.
          contact = contactBuilder.build();
          context.getSession().getContactCache().add(contact);
        }

        // willUpdate also gates the log and the listener call; in the REMOVE case contact was
        // built above, so it is set on every path reaching this point.
        if (willUpdate) {
          ContactLogger.info("ROSTER " + contact.toJSONObject());
          logger.debug("onContactListChange() contact=" + contact + " :reason=" + reason);
          context.getSession().onContactListChange(contact, reason);
        }
      }
    });
  }

  @Override
  public void onSubscription(final SessionContext context, final String jid, final Roster.Type type) {
    context.startTask(new Runnable() {
      @Override
      public void run() {
        if (type == Roster.Type.SUBSCRIBE) {
          String cid = StringHelper.jid2cid(jid);
          String domain = StringHelper.jid2domain(jid);
          String domainInMyAccount = StringHelper.jid2domain(context.getSession().getXmppClient().getJid());

          String name = "";
          String nameKana = "";
          try {
            Roster getRoster = context.getSession().getRosterWebClient().get(cid, (int) SessionTimerType.GETTING_CONTACT_WITH_ROSTER_WEB_CLIENT_ON_ROSTER.getTimeout());
            name = getRoster.getName();
            nameKana = getRoster.getNameKana();
          } catch (Exception e) {
            logger.error("failed get contact from roster web client." + e.toString());
            logger.warn("ignore error for notification of onContactListChange() is required.");
          }

          // For a requester from another domain with no name yet, retry once after a second.
          if (!domain.equals(domainInMyAccount) && name.isEmpty() && nameKana.isEmpty()) {
            logger.info("onSubscription sleep thread.");
            try {
              Thread.sleep(1000);
              Roster getRoster = context.getSession().getRosterWebClient().get(cid, (int) SessionTimerType.GETTING_CONTACT_WITH_ROSTER_WEB_CLIENT_ON_ROSTER.getTimeout());
              name = getRoster.getName();
              nameKana = getRoster.getNameKana();
            } catch (Exception e) {
              logger.error("failed retry to get contact from roster web client." + e.toString());
              logger.warn("ignore error for notification of onContactListChange() is required.");
            }
          }

          try {
            // If the Builder throws IllegalArgumentException, neither the cache nor the listener
            // is touched and the request is only logged.
            Contact contact = new Contact.Builder().jid(jid).cid(cid).name(name).nameKana(nameKana).presenceStateType(Session.PresenceStateType.OFFLINE).state(Contact.State.SUBSCRIBED).build();
            context.getSession().getContactCache().add(contact);
            ContactLogger.info("ROSTER " + contact.toJSONObject());
            context.getSession().onContactListChange(contact, ContactChangedListener.Reason.RECEIVED_REQUEST);
          } catch (IllegalArgumentException e) {
            logger.error(e.getMessage(), e);
          }
        }
      }
    });
  }

  /**
   * Conflict and unlisted errors end the session: they report, call onLogout and move to
   * SessionOffline. TIME_REQUEST_FAILED is ignored, and BAD_PARAMETER only reports REQUEST_FAILED
   * while the state stays Online.
   */
  @Override
  public void onXmppError(final SessionContext context, XmppError xmppError, final String message) {
    switch (xmppError) {
      case DISCONNECTED_CONFLICT:
        context.startTask(new Runnable() {
          @Override
          public void run() {
            // The conflict case carries XMPP_ERROR_DISCONNECTED_CONFLICT as detail, which the
            // generic branch below does not.
            context.getSession().onError(new SessionException(SessionError.SESSION_DISCONNECTED, SessionDetailError.XMPP_ERROR_DISCONNECTED_CONFLICT, message));
            context.getSession().onLogout(message);
          }
        });
        context.setState(SessionOffline.getInstance());
        break;
      case TIME_REQUEST_FAILED:
        // Nothing to do
        break;
      case BAD_PARAMETER:
        context.startTask(new Runnable() {
          @Override
          public void run() {
            context.getSession().onError(new SessionException(SessionError.REQUEST_FAILED, message));
          }
        });
        break;
      default:
        // For example, AUTHENTICATION_FAILED is reported as LOGIN_FAILED, while any other unlisted
        // XmppError is reported as SESSION_DISCONNECTED.
        final SessionError sessionError = xmppError == XmppError.AUTHENTICATION_FAILED ? SessionError.LOGIN_FAILED : SessionError.SESSION_DISCONNECTED;
        context.startTask(new Runnable() {
          @Override
          public void run() {
            context.getSession().onError(new SessionException(sessionError, message));
            context.getSession().onLogout(message);
          }
        });
        context.setState(SessionOffline.getInstance());
        break;
    }
  }
}
