/*
 * Conference start-up state that logs the Mibevo client in with the license credentials held on
 * the context, bounded by the LOGGING_IN_MIBEVO timer. entry arms the timer and queues the login
 * through context.startTask, and the result comes back through onSignIn. On success onSignIn moves
 * to ConferenceInitializingMibevo, and on rejection it moves to ConferenceLicenseActivating. A
 * timeout, logout, unexpected login, XMPP error or Mibevo error each queue a ConferenceException
 * report to the conference and switch to ConferenceIdle at once. Invites that arrive during login
 * are rejected and leave the state unchanged.
 */
package com.velralio.vc;

import com.velralio.signaling.ConferenceXmppError;
import com.velralio.signaling.MibevoInformation;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton state that logs the Mibevo client in with license credentials. One instance is shared
 * by every context, so it keeps no per-conference fields.
 */
public class ConferenceRegisterLicenseLoggingIn extends ConferenceStarting {

	private final static Logger logger = LoggerFactory.getLogger(ConferenceRegisterLicenseLoggingIn.class);

	@Override
	protected Logger getLogger() {
		return logger;
	}

	private static ConferenceState instance = new ConferenceRegisterLicenseLoggingIn();

	private ConferenceRegisterLicenseLoggingIn() {}
	
	public static ConferenceState getInstance() {
		return instance;
	}

	@Override
	public void entry (final ConferenceContext context) {
		// The timer is armed before the login task is queued, so a login that never answers still
		// ends in the LOGGING_IN_MIBEVO timeout.
		context.startTimeoutTimer(ConferenceTimerType.LOGGING_IN_MIBEVO);
		context.startTask(new Runnable() {
			@Override
			public void run() {
				// The credentials are read inside the task, from the VLicenseCredentialsClient
				// that ConferenceRequestingLicenseCredentials stored on the context after a
				// successful auth.
				final String portalUri = context.getVLicenseCredentialsClient().getPortalUri();
				final String id = context.getVLicenseCredentialsClient().getId();
				final String password = context.getVLicenseCredentialsClient().getPassword();
	
				context.conference.mibevoClient.logIn(portalUri, id, password);
			}
		});
	}

	@Override
	public void onTimeout(final ConferenceContext context,
			ConferenceTimerType timerType, int timerId) {
		switch (timerType) {
		case LOGGING_IN_MIBEVO:
			context.startTask(new Runnable() {
				@Override
				public void run() {
					// The error report is queued as a task, while the switch to idle below happens
					// at once on the calling thread, without waiting for the report to run.
					context.conference.onConferenceError(new ConferenceException(
							ConferenceError.START_CONFERENCE_FAILED,
							ConferenceDetailError.TIME_OUT, "Login in request to Mibevo was timeout."), instance);
				}
			});
			context.setState(ConferenceIdle.getInstance());
			break;
		default:
			logger.warn("Unexpected Timer Type: " + timerType.name());
		}
	}

	@Override
	public void stopConference(final ConferenceContext context) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				// Cancelling the pending login is queued, but the state becomes idle immediately,
				// so later events no longer reach this state.
				context.conference.mibevoClient.loginCancel();
			}
		});
		context.setState(ConferenceIdle.getInstance());
	}

	@Override
	public void unInitializeInstance(final ConferenceContext context) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				// Unlike stopConference, this only cancels the login and leaves the current state
				// as it is.
				context.conference.mibevoClient.loginCancel();
			}
		});
	}

	@Override
	public void onLogin(final ConferenceContext context) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				// A login event in this state is treated as an internal error, with no detail
				// error and an empty message, followed by a switch to idle.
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
				// The logout's detail message is passed on unchanged as a SESSION_DISCONNECTED
				// error.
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
					// Invites are turned down while the conference is starting; only a failure to
					// send the rejection is reported, and the state does not change.
					context.conference.conferenceXmppClient.reject(messageFrom, confId);
				} catch (IOException e) {
					// The message uses the exception's toString, e.g. "java.io.IOException: reset
					// was occurred".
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
	public void onConferenceError(final ConferenceContext context, final ConferenceXmppError error, final String detailMessage) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				// The XMPP error is mapped to a detail error, and the contact's cid and name
				// travel with the exception as error info and caption.
				ConferenceDetailError detailError = ConferenceDetailError.getEnum(error);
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
	public void onSignIn(ConferenceContext context, boolean success) {
		// On success, needMibevoDispose is set so later states know the client must be disposed. A
		// rejected sign-in goes to license activation instead.
		if (success) {
			context.needMibevoDispose.set(true);
			context.setState(ConferenceInitializingMibevo.getInstance());
		} else {
			// Sign In failure(rejected). do activation process
			context.setState(ConferenceLicenseActivating.getInstance());
		}
	}

	@Override
	public void onMibevoError(final ConferenceContext context, final int messageType) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				// messageType is the raw Mibevo client code, formatted with %d.
				context.conference.onConferenceError(new ConferenceException(
						ConferenceError.START_CONFERENCE_FAILED,
						ConferenceDetailError.V_CLIENT_ERROR,
						String.format("Error occurred in MibevoClient messageType = %d", messageType)),
						instance);
			}
		});
		context.setState(ConferenceIdle.getInstance());
	}

}
