/*
 * Conference start-up state that obtains license credentials before Mibevo license registration.
 * entry goes straight to ConferenceInitializingMibevo when the client is already activated.
 * Otherwise it queues a task that builds an AuthClient from the session settings and runs auth
 * with the session proxy. The task then stores the filled VLicenseCredentialsClient on the context
 * and calls context.onAuthSuccess, and this state's onAuthSuccess moves to
 * ConferenceRegisterLicenseInitializing. Auth failures, logout, an unexpected login, XMPP errors
 * and Mibevo errors report a ConferenceException and switch to ConferenceIdle, and no timeout
 * timer is armed here.
 */
package com.velralio.vc;

import com.velralio.auth.AuthClient;
import com.velralio.auth.AuthClientException;
import com.velralio.auth.DiscoveryClientException;
import com.velralio.signaling.ConferenceXmppError;
import com.velralio.signaling.MibevoInformation;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton state that gets license credentials through AuthClient. It is skipped when the Mibevo
 * client is already activated.
 */
public class ConferenceRequestingLicenseCredentials extends ConferenceStarting {

	private final static Logger logger = LoggerFactory.getLogger(ConferenceRequestingLicenseCredentials.class);

	@Override
	protected Logger getLogger() {
		return logger;
	}

	private static ConferenceState instance =  new ConferenceRequestingLicenseCredentials();

	private ConferenceRequestingLicenseCredentials() {}
	
	public static ConferenceState getInstance() {
		return instance;
	}

	@Override
	public void entry(final ConferenceContext context) {
		// An activated client needs no license registration, so auth is bypassed and Mibevo is
		// initialized directly.
		if (context.conference.mibevoClient.isActivated()) {
			context.setState(ConferenceInitializingMibevo.getInstance());
		} else {
			context.startTask(new Runnable() {
				@Override
				public void run() {
					// Every argument comes from the conference session, so the cid and password
					// here are the session's own, not the contact's.
					AuthClient authClient = new AuthClient(
							context.conference.getSession().getAuthUrl(),
							context.conference.getSession().getDiscoveryUrl(),
							context.conference.getSession().getClientId(),
							context.conference.getSession().getClientSecret(),
							context.conference.getSession().getCid(),
							context.conference.getSession().getPassword());
					// Created empty and filled in by auth; it is stored on the context only after
					// auth returns without an exception.
					VLicenseCredentialsClient licenseCredentialsClient = new VLicenseCredentialsClient();
					
					try {
						auth(context, authClient, licenseCredentialsClient);
					} catch (AuthClientException | DiscoveryClientException | JSONException | URISyntaxException e) {
						// Unlike the other handlers, the error is reported directly inside the
						// task, and the state is changed from the task too.
						context.conference.onConferenceError(new ConferenceException(
								ConferenceError.START_CONFERENCE_FAILED,
								ConferenceDetailError.V_LICENSE_ACTIVATION_FAILED,
								e), instance);
						context.setState(ConferenceIdle.getInstance());
						// Returning here keeps the credentials client off the context and skips
						// onAuthSuccess.
						return;
					} catch (IOException e) {
						context.conference.onConferenceError(new ConferenceException(
								ConferenceError.START_CONFERENCE_FAILED,
								ConferenceDetailError.NETWORK_ERROR,
								e), instance);
						context.setState(ConferenceIdle.getInstance());
						return;
					}
					// The logging-in state later reads the portal URI, id and password from this
					// client, so it must be set before the state moves on.
					context.setVLicenseCredentialsClient(licenseCredentialsClient);
					context.onAuthSuccess();
				}
			});
		}
	}

	@Override
	public void stopConference(final ConferenceContext context) {
		context.setState(ConferenceIdle.getInstance());
	}

	@Override
	public void onAuthSuccess(final ConferenceContext context) {
		context.setState(ConferenceRegisterLicenseInitializing.getInstance());
	}

	@Override
	public void onLogin(final ConferenceContext context) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				// A login event here is reported as INTERNAL_ERROR with no detail error and an
				// empty message.
				context.conference.onConferenceError(new ConferenceException(
						ConferenceError.INTERNAL_ERROR, null, ""), instance);
			}
		});
		context.setState(ConferenceIdle.getInstance());
	}

	@Override
	public void onLogout(final ConferenceContext context, final String detailMessage) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				context.conference.onConferenceError(new ConferenceException(
						ConferenceError.SESSION_DISCONNECTED, null, detailMessage), instance);
			}
		});
		context.setState(ConferenceIdle.getInstance());
	}

	@Override
	public void onInviteRequest(final ConferenceContext context, final String messageFrom,
			String jid, final String confId, boolean isPrivate,
			MibevoInformation mibevoInformation) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				try {
					// Invites are declined while credentials are requested, and a failed rejection
					// is reported as INTERNAL_ERROR with the exception.
					context.conference.conferenceXmppClient.reject(messageFrom, confId);
				} catch (IOException e) {
					String errorMessage = String.format("%s was occurred", e);
					logger.error(errorMessage, e);
					context.conference.onConferenceError(new ConferenceException(
							ConferenceError.INTERNAL_ERROR, null,
							errorMessage, e), instance);
				}
			}
		});
	}

	@Override
	public void onConferenceError(final ConferenceContext context, final ConferenceXmppError conferenceXmppError, final String detailMessage) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				// Maps the XMPP error to a detail error, and the contact's cid and name become the
				// error info and caption.
				ConferenceDetailError detailError = ConferenceDetailError.getEnum(conferenceXmppError);
				String errorInfo = context.contact.getCid();
				String errorCaption = context.contact.getName();

				context.conference.onConferenceError(
						new ConferenceException(
								ConferenceError.START_CONFERENCE_FAILED,
								detailError, detailMessage, errorInfo, errorCaption), instance);
			}
		});

		context.setState(ConferenceIdle.getInstance());
	}

	@Override
	public void onMibevoError(final ConferenceContext context, final int messageType) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				context.conference.onConferenceError(new ConferenceException(
						ConferenceError.START_CONFERENCE_FAILED,
						ConferenceDetailError.V_CLIENT_ERROR,
						String.format("Error occurred in MibevoClient messageType = %d", messageType)),
						instance);
			}
		});
		context.setState(ConferenceIdle.getInstance());
	}

	void auth(ConferenceContext context, AuthClient client,
			VLicenseCredentialsClient licenseCred) throws AuthClientException,
			DiscoveryClientException, JSONException, IOException,
			URISyntaxException {
		// The session's proxy setting is applied before auth so that it is in place when auth
		// runs.
		client.setHttpProxySetting(context.conference.getSession().getHttpProxySetting());
		client.auth(licenseCred);
	}

}
