/*
 * Conference start-up state that signs the Mibevo client off during license registration, guarded
 * by the REGISTER_LICENSE_SIGN_OFF timer armed in entry. When onSignedOut arrives, that timer is
 * replaced by WAITING_STOP_MIBEVO. When that timer expires, the state sets the dispose flag and
 * moves to ConferenceInitializingMibevo, so a fixed wait runs between sign-off and
 * reinitialization. A sign-off timeout, logout, unexpected login, XMPP error or Mibevo error
 * queues an error report and switches to ConferenceIdle, while invites are rejected without a
 * state change.
 */
package com.velralio.vc;

import com.velralio.signaling.ConferenceXmppError;
import com.velralio.signaling.MibevoInformation;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton state that signs the Mibevo client off during license registration, then waits a fixed
 * time before reinitializing Mibevo.
 */
public class ConferenceRegisterLicenseSignOff extends ConferenceStarting {

	private final static Logger logger = LoggerFactory.getLogger(ConferenceRegisterLicenseSignOff.class);

	@Override
	protected Logger getLogger() {
		return logger;
	}

	private static ConferenceState instance = new ConferenceRegisterLicenseSignOff();

	private ConferenceRegisterLicenseSignOff() {}
	
	public static ConferenceState getInstance() {
		return instance;
	}

	@Override
	public void entry (final ConferenceContext context) {
		// As in the logging-in state, the timer is armed before the sign-off is queued, so a
		// sign-off that never completes still ends in a timeout.
		context.startTimeoutTimer(ConferenceTimerType.REGISTER_LICENSE_SIGN_OFF);
		context.startTask(new Runnable() {
			@Override
			public void run() {
				context.conference.mibevoClient.signOff();
			}
		});
	}

	@Override
	public void onTimeout(final ConferenceContext context,
			ConferenceTimerType timerType, int timerId) {
		switch (timerType) {
		case REGISTER_LICENSE_SIGN_OFF:
			context.startTask(new Runnable() {
				@Override
				public void run() {
					// The error report is queued, and the state becomes idle without waiting for
					// it to run.
					context.conference.onConferenceError(new ConferenceException(
							ConferenceError.START_CONFERENCE_FAILED,
							ConferenceDetailError.TIME_OUT, "Register License request was timeout."), instance);
				}
			});
			context.setState(ConferenceIdle.getInstance());
			break;
		// WAITING_STOP_MIBEVO is armed only by onSignedOut. When it expires, the flow continues as
		// after a successful sign-in in the logging-in state, with the dispose flag set.
		case WAITING_STOP_MIBEVO:
			context.needMibevoDispose.set(true);
			context.setState(ConferenceInitializingMibevo.getInstance());
			break;
		default:
			logger.warn("Unexpected Timer Type: " + timerType.name());
		}
	}

	@Override
	public void stopConference(final ConferenceContext context) {
		// Unlike the logging-in state, stopping here queues no Mibevo call and only switches to
		// idle.
		context.setState(ConferenceIdle.getInstance());
	}

	@Override
	public void onLogin(final ConferenceContext context) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				// A login event in this state is reported as INTERNAL_ERROR with no detail error
				// and an empty message.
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
					// Incoming invites are declined, and only a failed rejection is reported, as
					// INTERNAL_ERROR carrying the exception.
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
	public void onConferenceError(final ConferenceContext context, final ConferenceXmppError error, final String detailMessage) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				// The XMPP error is mapped to a detail error, and the contact's cid and name
				// become the exception's error info and caption.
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
	public void onSignedOut(ConferenceContext context) {
		// All timers are cancelled first so the sign-off timeout cannot fire after a sign-off that
		// succeeded. The next step then waits on WAITING_STOP_MIBEVO.
		context.cancelAllTimeoutTimers();
		context.startTimeoutTimer(ConferenceTimerType.WAITING_STOP_MIBEVO);
	}

	@Override
	public void onMibevoError(final ConferenceContext context, final int messageType) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				// messageType is the raw Mibevo client code, shown with %d, e.g. a code of 3 gives
				// "Error occurred in MibevoClient messageType = 3".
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
