/*
 * Runs the logged-in home screen: a tabbed pager of call history and contacts, a slide-out menu,
 * and the outgoing and incoming call flows that lead into ConferenceActivity. Callbacks from the
 * bound service (session, conference, contact, state-query and raw message handlers) are turned
 * into numbered messages on mHandler, and mHandler advances the CallState kept in the service. An
 * outgoing call takes one of three paths, chosen by the callee's presence: an invite for
 * AVAILABLE, a state query and then a join for CHAT with a conf_id, or a direct-call command
 * message otherwise. The invite and join paths end in ACCEPTED or JOIN_ACCEPTED, which starts
 * ConferenceActivity for a result. Most listeners and message handlers are registered in onStart
 * and removed in onStop, where any call in progress is cancelled and pending handler messages are
 * dropped; isForeground gates most callbacks between those two points.
 */
package jp.co.velralio.ucs.UcsClient;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velralio.vc.AbstractMessageHandler;
import com.velralio.vc.Conference;
import com.velralio.vc.ConferenceDetailError;
import com.velralio.vc.ConferenceError;
import com.velralio.vc.ConferenceException;
import com.velralio.vc.ConferenceListener;
import com.velralio.vc.Contact;
import com.velralio.vc.ContactChangedListener;
import com.velralio.vc.Session;
import com.velralio.vc.SessionDetailError;
import com.velralio.vc.SessionError;
import com.velralio.vc.SessionException;
import com.velralio.vc.SessionListener;
import com.velralio.vc.State;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.velralio.ucs.UcsClient.VCService.CallState;
import jp.co.velralio.ucs.UcsClient.dialog.AddContactDialogFragment;
import jp.co.velralio.ucs.UcsClient.dialog.AlertDialogFragment;
import jp.co.velralio.ucs.UcsClient.dialog.AlertDialogListener;
import jp.co.velralio.ucs.UcsClient.dialog.ConferenceSettingDialogFragment;
import jp.co.velralio.ucs.UcsClient.dialog.ConnectionDialogFragment;
import jp.co.velralio.ucs.UcsClient.dialog.DialogListener;
import jp.co.velralio.ucs.UcsClient.dialog.DirectCallDialogFragment;
import jp.co.velralio.ucs.UcsClient.dialog.EditContactDialogFragment;
import jp.co.velralio.ucs.UcsClient.dialog.PrivateCodeDialogFragment;
import jp.co.velralio.ucs.UcsClient.dialog.ProgressDialogFragment;
import jp.co.velralio.ucs.UcsClient.dialog.RequestFromContactDialogFragment;
import jp.co.velralio.ucs.UcsClient.error.ConferenceErrorUtil;
import jp.co.velralio.ucs.UcsClient.news.NewsProvider;
import jp.co.velralio.ucs.UcsClient.service_status.ServiceStatusProvider;
import jp.co.velralio.ucs.UcsClient.state_query.StateQueryListener;
import jp.co.velralio.ucs.UcsClient.state_query.StateQueryMessageBuilder;
import jp.co.velralio.ucs.UcsClient.util.LanguageUtil;
import jp.co.velralio.ucs.UcsClient.util.MessageUtil;
import jp.co.velralio.ucs.UcsClient.util.RosterRequestErrorUtil;
import jp.co.velralio.ucs.UcsClient.util.TestUtil;
import jp.co.velralio.ucs.UcsClient.view.CircularTextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audience Activity.
 */
public class AudienceActivity extends BaseActivity implements SessionListener,
        ConferenceListener, ContactChangedListener, ServiceConnection,
        StateQueryListener, ViewPager.OnPageChangeListener,Session.GetUserNameCallback {

    /**
     * Bundle key under which onSaveInstanceState stores isConnectionCanceled; onCreate reads it
     * back, so the "call canceled" notice still appears after the activity is recreated.
     */
    static final String INSTANCE_STATE_CONNECTION_CANCELED = "connection_canceled";

    /**
     * Shared class logger; the handler logs every message it processes together with the call
     * state at that moment.
     */
    private static final Logger LOGGER = LoggerFactory
            .getLogger(AudienceActivity.class);

    /**
     * Milliseconds (60 s) that a direct call may wait for the peer. sendDirectCallMessage arms it,
     * and the accept step re-arms it for the wait for connect_by_cid_ready.
     */
    static final int DIRECT_CALL_TIMEOUT_TIME = 60000;
    /**
     * Milliseconds (16 s) to wait for a reply to the state query sent before a join; when it
     * expires, mHandler receives CONFERENCE_JOIN_BEFORE_STATE_QUERY_TIMEOUT.
     */
    static final int CONFERENCE_JOIN_BEFORE_STATE_QUERY_TIMEOUT_TIME = 16000;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult: 100 for
     * ConferenceActivity and 101 for OnRingingActivity.
     */
    static final int CONFERENCE_START_REQUEST_CODE = 100;
    static final int ON_RINGING_REQUEST_CODE = 101;

    /**
     * Delay in milliseconds before a call requested through the "connect_to" intent extra is
     * placed, posted as AUTO_CALL from onCreate.
     */
    static final int AUTO_CALL_DELAY = 1000;

    /**
     * Message 'what' codes handled by the switch in mHandler. They need to be distinct only from
     * each other; they share numbers with the request codes above, but those are compared on a
     * different path.
     */
    static final int DIRECT_CALL_RESPONSE_ACCEPT = 100;
    static final int DIRECT_CALL_RESPONSE_REJECT = 101;
    static final int DIRECT_CALL_TIMEOUT = 102;
    static final int JOIN_ACCEPTED = 103;
    static final int SESSION_ERROR_RECEIVED = 104;
    static final int CONFERENCE_ERROR_RECEIVED = 105;
    static final int LOGOUT = 106;
    static final int ACCEPTED = 107;
    static final int REJECTED = 108;
    static final int DIRECT_CALL_RESPONSE_NOT_PRIVATE_CONFERENCE = 109;
    static final int DIRECT_CALL_REQUEST_RECEIVED = 110;
    static final int CONTACT_LIST_CHANGED = 111;
    static final int DIRECT_CALL_RESPONSE_READY = 112;
    static final int AUTO_CALL = 113;
    static final int CONTACT_REQUEST_SUCCESS = 114;
    static final int CONTACT_REQUEST_FAILED = 115;
    static final int CONFERENCE_JOIN_BEFORE_STATE_QUERY_RECEIVED = 116;
    static final int CONFERENCE_JOIN_BEFORE_STATE_QUERY_TIMEOUT = 117;
    static final int DIRECT_CALL_RESPONSE_INVALID_STATUS = 118;
    /**
     * Values carried in arg1 of CONFERENCE_ERROR_RECEIVED to tell where the error came from. Only
     * IN_AUDIENCE_ACTIVITY can trigger the service-status check before the error is shown.
     */
    static final int CONFERENCE_ERROR_IN_AUDIENCE_ACTIVITY = 100;
    static final int CONFERENCE_ERROR_IN_CONFERENCE_ACTIVITY = 101;

    /**
     * Adapter for the slide-out menu. It is created when the field is initialised, so
     * updateNewsBadge can call notifyDataSetChanged on it at any point after construction.
     */
    private MenuListAdapter menuListAdapter = new MenuListAdapter();
    private ImageView menuImage;
    private DrawerLayout drawerLayout;
    private SectionsPagerAdapter sectionsPagerAdapter;
    private TextView ownNameText;
    private TextView ownCidText;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Cid of the peer of the current outgoing or incoming call. The message handlers and
     * onStateQueryReplyReceived compare it against senders, and it is passed to
     * ConferenceActivity. It starts as "" so that equals() is always callable before a call
     * exists.
     */
    String callCid = "";
    /**
     * Conference id to join. It is filled either from the callee's "conf_id" extended status in
     * call() or from connect_by_cid_ready in DIRECT_CALL_RESPONSE_READY, and join() reads it.
     */
    String lastConfId = "";
    /**
     * Private code of the current call; null for a call without a code. It is reused by every join
     * of the same attempt and replaced when the user enters a new code.
     */
    String lastPrivateCode;

    /**
     * Cid whose incoming contact request is being accepted or rejected. CONTACT_LIST_CHANGED
     * matches against it, and hideContactProgressDialog resets it to "".
     */
    String contactProcessingCid = "";

    /**
     * Non-null while the call-progress or connecting dialog is up, set by showProgressDialog or
     * showConnectingDialog and nulled by hideProgressDialog. onPause treats non-null as "a
     * connection was in progress".
     */
    ProgressDialogFragment progressDialogFragment;
    /**
     * Progress dialog for contact-request operations. onStop tests it for non-null to decide
     * whether the contact list selection must be cleared.
     */
    ProgressDialogFragment contactProgressDialogFragment;

    /**
     * True between onStart and onStop. It is atomic because session, conference and contact
     * callbacks read it before posting to mHandler, and they may run off the UI thread.
     */
    final AtomicBoolean isForeground = new AtomicBoolean(false);
    /**
     * True from the moment ConferenceActivity is started until its result returns. While it is
     * set, CONFERENCE_ERROR_RECEIVED is ignored, and onActivityResult picks the error up
     * afterwards through getLastConferenceError.
     */
    final AtomicBoolean isShowNextActivity = new AtomicBoolean(false);
    /**
     * Set in onPause when a call dialog was showing. onStart turns it into the "call canceled"
     * notice, and onResume clears it.
     */
    boolean isConnectionCanceled = false;

    /**
     * Service message handlers for the "event" and "command" protocols. They are added in onStart
     * and removed in onStop, so direct-call replies are only seen while the activity is visible.
     */
    DirectCallEventMessageHandler directCallEventMessageHandler = new DirectCallEventMessageHandler();
    DirectCallCommandMessageHandler directCallCommandMessageHandler = new DirectCallCommandMessageHandler();
    /**
     * Whether the current call attempt was made with a private code. onConferenceErrorExecute uses
     * it to decide between a wrong-code error and a first prompt for a code.
     */
    boolean isPrivate;

    /**
     * Menu rows in display order. The ListView position indexes this array directly in both the
     * click listener and MenuListAdapter, so reordering it reorders the menu.
     */
    private final AudienceMenu[] menuListItems = {
            AudienceMenu.REPORT,
            AudienceMenu.HELP,
            AudienceMenu.NEWS,
            AudienceMenu.AUTO_ANSWERING,
            AudienceMenu.LOGOUT,
            AudienceMenu.CAMERA_PREVIEW,
            AudienceMenu.SETTINGS
    };

    /**
     * Step counter for screenTest. It advances on each tap through 0..37 and then wraps to 0.
     */
    private int testCount = 0;

    /**
     * UI-side state machine for calls and contacts. Field initialisation runs on the thread that
     * constructs the activity, which is the main thread, so every case may touch views and
     * dialogs. Callbacks from other threads reach it through send/obtainMessage.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {

        public void handleMessage(Message msg) {

            // Read once before the switch, so each case decides on the call state as it stood when
            // this message was dequeued, not when it was posted.
            CallState callState = ServiceBinder.getService().getCallState();

            LOGGER.info(String.format("%s:handleMessage(what=%d)", callState, msg.what));

            switch (msg.what) {
                case DIRECT_CALL_RESPONSE_ACCEPT: {
                    LOGGER.info("Direct call response accepted.");
                    // An accept matters only while the direct-call request is outstanding. A late
                    // accept after cancel, timeout or reject finds IDLE and is dropped.
                    if (callState != CallState.DIRECT_CALLING) {
                        LOGGER.info("not request direct call.");
                        break;
                    }

                    // Moves to the preparing stage, then clears the first timeout and arms a new
                    // 60 s one, so exactly one timeout is pending and it measures the wait for
                    // connect_by_cid_ready.
                    ServiceBinder.getService().setCallState(CallState.DIRECT_CALL_PREPARING);

                    mHandler.removeMessages(DIRECT_CALL_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(DIRECT_CALL_TIMEOUT, DIRECT_CALL_TIMEOUT_TIME);

                    // Replaces the cancellable invite progress dialog with the connecting dialog.
                    // The progress dialog's cancel handler only acts in DIRECT_CALLING or
                    // INVITING, so it could no longer cancel this stage anyway.
                    hideProgressDialog();
                    showConnectingDialog();
                    break;
                }
                case DIRECT_CALL_RESPONSE_REJECT: {
                    // A reject counts only while still DIRECT_CALLING. Once the call has moved to
                    // DIRECT_CALL_PREPARING, a reject is ignored.
                    if (callState != CallState.DIRECT_CALLING) {
                        LOGGER.info("not request direct call.");
                        break;
                    }

                    // Removes the pending timeout so it cannot later show a second error for the
                    // same attempt.
                    mHandler.removeMessages(DIRECT_CALL_TIMEOUT);

                    ServiceBinder.getService().setCallState(CallState.IDLE);

                    hideProgressDialog();

                    // The called contact was set by call() before the request went out, so its cid
                    // names the peer in the message.
                    showErrorDialog(MessageUtil.createMessageWithLineSeparator(getString(R.string
                            .message_contact_rejected), ServiceBinder
                            .getService().getCalledContact().getCid()));
                    break;
                }
                case DIRECT_CALL_TIMEOUT: {
                    // The same timeout covers both direct-call stages; in any other state it is a
                    // leftover and is dropped.
                    if ((callState != CallState.DIRECT_CALLING) && (callState != CallState
                            .DIRECT_CALL_PREPARING)) {
                        LOGGER.info("not request direct call.");
                        break;
                    }
                    LOGGER.error("Direct call timeout.");

                // A cancel is sent to the peer only while the request is still unanswered. In
                // DIRECT_CALL_PREPARING no cancel message is sent, and the attempt just ends
                // locally.
                if (callState == CallState.DIRECT_CALLING) {
                    try {
                        sendCancelDirectCallMessage(callCid);
                    } catch (IOException e) {
                        LOGGER.error(e.toString());
                    }
                }

                ServiceBinder.getService().setCallState(CallState.IDLE);

                hideProgressDialog();

                showErrorDialog(MessageUtil.createMessageWithLineSeparator(
                                getString(R.string.error_contact_invite_timeout), ServiceBinder.getService()
                                .getCalledContact().getCid()));
                break;
            }
            // Both success messages share this branch, but each one is valid only in its own
            // state: JOIN_ACCEPTED in JOINING and ACCEPTED in INVITING. For example, an ACCEPTED
            // that arrives while JOINING is logged and ignored.
            case JOIN_ACCEPTED:
            case ACCEPTED:
                if ((msg.what == JOIN_ACCEPTED && callState != CallState.JOINING) ||
                        (msg.what == ACCEPTED && callState != CallState.INVITING)) {
                    LOGGER.info(String.format("Invalid call state. callState=%s", callState));
                    break;
                }

                // The state is reset to IDLE before the hand-off, and the stored conference error
                // is cleared. Without the clear, onActivityResult could report an error left over
                // from an earlier attempt when ConferenceActivity returns.
                ServiceBinder.getService().setCallState(CallState.IDLE);

                hideProgressDialog();

                ServiceBinder.getService().clearLastConferenceError();

                clearContactListSelected();
                // callCid is passed as "cid". isShowNextActivity is set so that conference errors
                // raised during the conference are not handled a second time here.
                Intent intent = new Intent(getApplicationContext(), ConferenceActivity.class);
                intent.putExtra("cid", callCid);
                startActivityForResult(intent, CONFERENCE_START_REQUEST_CODE);
                isShowNextActivity.set(true);
                break;
            case SESSION_ERROR_RECEIVED:
                SessionException exception = (SessionException) msg.obj;
                LOGGER.error(String.format("SESSION_ERROR_RECEIVED exception=%s", exception));

                // Contact-request timeouts concern the roster, not a call. Every other session
                // error aborts whatever call is in progress: it removes the timeout, resets to
                // IDLE and closes the progress dialog.
                if ((exception.getError() != SessionError.ACCEPT_CONTACT_REQUEST_TIMEOUT)
                        && (exception.getError() != SessionError.REJECT_CONTACT_REQUEST_TIMEOUT)) {
                    mHandler.removeMessages(DIRECT_CALL_TIMEOUT);
                    ServiceBinder.getService().setCallState(CallState.IDLE);
                    hideProgressDialog();
                }

                // Only the listed errors show anything further. Any other session error ends with
                // the call reset above and no dialog.
                switch (exception.getError()) {
                    case SEND_MESSAGE_FAILED:
                        // A PROFILE_ERROR_USER_NOT_FOUND detail means the dialled cid does not
                        // exist, so a cid-specific message is shown instead of the generic invite
                        // failure.
                        if (exception.getDetailError() == SessionDetailError
                                .PROFILE_ERROR_USER_NOT_FOUND) {
                            showErrorDialog(getString(R.string.cid_is_not_found,
                                    ServiceBinder.getService().getCalledContact().getCid()));
                        } else {
                            showErrorDialog(MessageUtil.createMessageWithLineSeparator(
                                            getString(R.string.error_contact_invite_failed),
                                            ServiceBinder.getService().getCalledContact().getCid())
                            );
                        }
                        break;
                    case SESSION_DISCONNECTED:
                        finish();
                        break;
                    // The roster operation timed out, so the contact progress dialog is closed and
                    // the common roster error is shown.
                    case REJECT_CONTACT_REQUEST_TIMEOUT:
                    case ACCEPT_CONTACT_REQUEST_TIMEOUT:
                        hideContactProgressDialog();
                        showErrorDialog(getString(R.string.error_roster_commons));
                        break;
                }
                break;
            case CONFERENCE_ERROR_RECEIVED: {
                // ConferenceActivity owns errors while it is on screen. Its own result path reads
                // the stored error when it returns.
                if (isShowNextActivity.get()) {
                    LOGGER.info("already showing conference activity.");
                    break;
                }

                ConferenceException conferenceException = (ConferenceException) msg.obj;
                LOGGER.error(String.format("CONFERENCE_ERROR_RECEIVED exception=%s",
                        conferenceException));

                // The report is sent automatically unless ConferenceErrorUtil classifies this
                // error as one that must not be reported.
                if (!ConferenceErrorUtil.isSendReportDisable(conferenceException.getError(),
                        conferenceException.getDetailError())) {
                    ServiceBinder.getService().getSendReportProvider().autoSendReport();
                }
                mHandler.removeMessages(DIRECT_CALL_TIMEOUT);

                // For a service-connect error raised on this screen, the service status is fetched
                // first, and autoRejectMode stays true for the duration of the fetch. Errors
                // forwarded from ConferenceActivity's result skip this check, because
                // onActivityResult has already looked at the service status.
                if (msg.arg1 == CONFERENCE_ERROR_IN_AUDIENCE_ACTIVITY
                        && ConferenceErrorUtil.isErrorCheckServiceConnectError(conferenceException.getError(),
                        conferenceException.getDetailError())) {
                    ServiceBinder.getService().clearLastConferenceError();
                    ServiceBinder.getService().setAutoRejectMode(true);
                    ServiceBinder.getService().getServiceStatusProvider().getServiceStatus(getApplicationContext(),
                            true, ServiceBinder.getService().getProxyConfiguration(), new ServiceStatusProvider.FinishReadServiceStatusListener() {
                                @Override
                                public void onReadServiceStatusFinished() {
                                    // Runs when the status fetch completes. The call state is
                                    // reset even if the activity has meanwhile gone to the
                                    // background, but dialogs are only shown while it is in the
                                    // foreground.
                                    ServiceBinder.getService().setAutoRejectMode(false);

                                    ServiceBinder.getService().setCallState(CallState.IDLE);
                                    hideProgressDialog();

                                    if (!isForeground.get()) {
                                        return;
                                    }

                                    // A failed status check replaces the conference error with the
                                    // service-status dialog; otherwise the original error is shown
                                    // through the normal path.
                                    if (ServiceBinder.getService().getServiceStatusProvider().getIsServiceStatusError()) {
                                        showErrorServiceConnectDialog();
                                    } else {
                                        onConferenceErrorExecute(conferenceException);
                                    }
                                }
                            });
                    break;
                }

                // Every other conference error: reset the call, close the dialog, show the
                // classified message, then drop the stored error so onActivityResult does not see
                // it again.
                ServiceBinder.getService().setCallState(CallState.IDLE);
                hideProgressDialog();

                LOGGER.error(String.format("CONFERENCE_ERROR_RECEIVED exception=%s",
                        conferenceException));

                onConferenceErrorExecute(conferenceException);

                ServiceBinder.getService().clearLastConferenceError();
                break;
            }
            case LOGOUT:
                finish();
                break;
            case REJECTED:
                ServiceBinder.getService().setCallState(CallState.IDLE);
                hideProgressDialog();

                // Unlike the other messages, this one includes the contact's name as well as the
                // cid. The name can be "" for placeholder contacts created for direct calls.
                showErrorDialog(MessageUtil.createMessageWithLineSeparator(
                                getString(R.string.message_contact_rejected),
                                ServiceBinder.getService().getCalledContact().getName(),
                                ServiceBinder.getService().getCalledContact().getCid())
                );
                break;
            // The peer replied NOT_PRIVATE_CONFERENCE to a connect_by_cid request.
            // DirectCallCommandMessageHandler has already cancelled the timeout.
            case DIRECT_CALL_RESPONSE_NOT_PRIVATE_CONFERENCE: {
                ServiceBinder.getService().setCallState(CallState.IDLE);
                hideProgressDialog();

                showErrorDialog(getString(R.string.call_private_code_not_found,
                        ServiceBinder.getService().getCalledContact().getCid()));
                break;
            }
            case DIRECT_CALL_REQUEST_RECEIVED: {
                // Incoming direct-call requests from other users are not answered; the user only
                // sees a toast.
                Toast.makeText(AudienceActivity.this, R.string.not_support_ringing,
                        Toast.LENGTH_LONG).show();
                break;
            }
            case CONTACT_LIST_CHANGED:
                Contact contact = (Contact) msg.obj;
                LOGGER.info(String.format("CONTACT_LIST_CHANGED contact=%s", contact));
                // Only changes to the contact whose request is being accepted or rejected matter
                // here. REMOVE or FROM marks that operation finished; other states leave the
                // progress dialog up.
                if (contactProcessingCid.equals(contact.getCid())) {
                    if (contact.getState() == Contact.State.REMOVE) {
                        hideContactProgressDialog();
                        clearContactListSelected();
                    } else if (contact.getState() == Contact.State.FROM) {
                        hideContactProgressDialog();
                        clearContactListSelected();
                    }
                }
                break;
            case DIRECT_CALL_RESPONSE_READY: {
                LOGGER.info("Direct call response ready.");
                // The ready reply is honoured only after an accept has moved the call to
                // DIRECT_CALL_PREPARING. A ready that arrives first is ignored, and the timeout
                // keeps running.
                if (callState != CallState.DIRECT_CALL_PREPARING) {
                    LOGGER.info("not request direct call.");
                    break;
                }

                mHandler.removeMessages(DIRECT_CALL_TIMEOUT);

                String confId = (String) msg.obj;
                // An empty conf_id cannot be joined, so the attempt fails with the invite-failed
                // message.
                if (confId.isEmpty()) {
                    LOGGER.error("confId is empty.");
                    ServiceBinder.getService().setCallState(CallState.IDLE);

                    hideProgressDialog();

                    showErrorDialog(
                            MessageUtil.createMessageWithLineSeparator(
                                    getString(R.string.error_contact_invite_failed), ServiceBinder
                                            .getService().getCalledContact().getCid()));
                    break;
                }
                lastConfId = confId;

                try {
                    // Joins immediately with the id the peer sent, without the state query used on
                    // the CHAT path. JOINING is set only after join() returns without throwing.
                    ServiceBinder.getService().join(lastConfId, lastPrivateCode);
                } catch (IOException e) {
                    LOGGER.error(e.toString());
                    ServiceBinder.getService().setCallState(CallState.IDLE);
                    hideProgressDialog();
                    showErrorDialog(MessageUtil.createMessageWithLineSeparator(
                            getString(R.string.error_contact_invite_failed), ServiceBinder
                                    .getService().getCalledContact().getCid()));
                    break;
                }
                ServiceBinder.getService().setCallState(CallState.JOINING);
                break;
            }
            case AUTO_CALL: {
                // Places the call requested through the "connect_to" extra, with no private code.
                call((String) msg.obj);
                break;
            }
            // The delete request for a pending outgoing contact request succeeded: close the
            // contact progress dialog and clear the list selection.
            case CONTACT_REQUEST_SUCCESS: {
                hideContactProgressDialog();
                clearContactListSelected();
                break;
            }
            case CONTACT_REQUEST_FAILED: {
                hideContactProgressDialog();

                // The SessionException from onContactRequestFail is translated into a roster
                // message by error and detail.
                SessionException sE = (SessionException) msg.obj;

                showErrorDialog(RosterRequestErrorUtil.getMessage(AudienceActivity.this, sE.getError(),
                        sE.getDetailError()));
                break;
            }
            case CONFERENCE_JOIN_BEFORE_STATE_QUERY_RECEIVED: {
                // A reply counts only while the join it precedes is still pending. After a cancel
                // or a timeout the state is no longer JOINING.
                if (callState != CallState.JOINING) {
                    LOGGER.warn("Should be state query received call state JOINING.");
                    break;
                }

                // Cancels the 16 s state-query timeout before joining, so the timeout cannot later
                // abort a join that is already under way.
                mHandler.removeMessages(CONFERENCE_JOIN_BEFORE_STATE_QUERY_TIMEOUT);

                try {
                    // Joins lastConfId with lastPrivateCode. On the CHAT path these were set by
                    // call(); on the private-code retry they come from the prompt. The state stays
                    // JOINING until JOIN_ACCEPTED or an error arrives.
                    ServiceBinder.getService().join(lastConfId, lastPrivateCode);
                } catch (IOException e) {
                    LOGGER.error(String.format("Conference join error. error: %s", e.toString()));
                    ServiceBinder.getService().setCallState(CallState.IDLE);
                    hideProgressDialog();
                    showErrorDialog(MessageUtil.createMessageWithLineSeparator(
                            getString(R.string.error_contact_invite_failed),
                            ServiceBinder.getService().getCalledContact().getCid()));
                }
                break;
            }
            case CONFERENCE_JOIN_BEFORE_STATE_QUERY_TIMEOUT: {
                // The timeout is stale if the join already finished or was cancelled; only a
                // JOINING call is aborted.
                if (callState != CallState.JOINING) {
                    LOGGER.warn("Should be query state received call state JOINING.");
                    break;
                }
                LOGGER.error("State query request timeout.");

                ServiceBinder.getService().setCallState(CallState.IDLE);

                hideProgressDialog();

                showErrorDialog(MessageUtil.createMessageWithLineSeparator(
                                getString(R.string.error_contact_invite_timeout),
                                ServiceBinder.getService().getCalledContact().getCid())
                );
                break;
            }
            case DIRECT_CALL_RESPONSE_INVALID_STATUS: {
                // An INVALID_STATUS failure reply ends only an unanswered direct call; the handler
                // thread has already removed its timeout.
                if (callState != CallState.DIRECT_CALLING) {
                    LOGGER.info("not request direct call.");
                    break;
                }

                ServiceBinder.getService().setCallState(CallState.IDLE);

                hideProgressDialog();

                showErrorDialog(MessageUtil.createMessageWithLineSeparator(
                        getString(R.string.error_contact_invite_failed),
                        ServiceBinder.getService().getCalledContact().getCid()));
                break;
            }
            }
        }
    };

    /**
     * Builds the screen, registers session and conference listeners for the activity's whole life,
     * and handles an optional "connect_to" auto-call extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audience);

        // After the process is recreated the bound service may be gone. Every later line calls
        // getService(), so the activity leaves before touching it.
        if (ServiceBinder.getService() == null) {
            LOGGER.warn("Service is killing by OS");
            finish();
            return;
        }

        if (TestUtil.isScreenTest())
            screenTest();

        // Auto-answer mode keeps the display on so incoming calls can be answered without waking
        // the device; the menu toggle adds or clears the same flag.
        if (PreferenceManager.isAutoAnswering(getApplicationContext()))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        drawerLayout = (DrawerLayout) findViewById(R.id.audience_drawer_layout);
        menuImage = (ImageView) findViewById(R.id.contact_list_menu);
        // The menu icon toggles the left drawer.
        menuImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        // The news badge in the header is styled once here; updateNewsBadgeText sets its text and
        // visibility.
        CircularTextView newsBadgeView = (CircularTextView) findViewById(R.id.news_badge_count_text);
        newsBadgeView.setStrokeWidth(1);
        newsBadgeView.setStrokeColor("#ffffff");
        newsBadgeView.setSolidColor("#ff0000");
        updateNewsBadgeText();

        ownNameText = (TextView) findViewById(R.id.own_name_text);
        ownCidText = (TextView) findViewById(R.id.own_cid_text);
        ownNameText.setText(ServiceBinder.getService().getOwnName());
        ownCidText.setText(ServiceBinder.getService().getOwnCid());

        viewPager = (ViewPager) findViewById(R.id.pager);
        // Item clicks in the pager open the matching dialog. History entries and approved contacts
        // get the call dialog, WAITING offers to cancel our outgoing request, and REQUEST offers
        // accept or reject. Other cell types do nothing.
        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(),
                this,
                viewPager,
                new SectionsPagerAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(CallInfo callInfo) {
                        showStartCallDialog(callInfo.getCid());
                    }

                    @Override
                    public void onItemClick(ContactListCellContact cellContact) {
                        Contact contact = cellContact.getContact();
                        switch ((cellContact.getType())) {
                            case APPROVED:
                                showStartCallDialog(contact.getCid());
                                break;
                            case WAITING:
                                showWaitingForAcceptanceDialog(contact);
                                break;
                            case REQUEST:
                                showRequestFromContactDialog(contact);
                                break;
                        }
                    }
                });
        viewPager.setAdapter(sectionsPagerAdapter);
        viewPager.addOnPageChangeListener(this);

        tabLayout = (TabLayout) findViewById(android.R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        final ListView menuList = (ListView) findViewById(R.id.audience_menu_list);
        menuList.setAdapter(menuListAdapter);
        // Position indexes menuListItems. AUTO_ANSWERING has no case here because its row holds a
        // switch whose own listener does the work.
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final AudienceMenu item = menuListItems[position];
                switch (item) {
                    case LOGOUT: {
                        // Logging out requires confirmation. On confirm, logout() is attempted and
                        // the activity finishes even if it throws.
                        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstancePositiveAndNegativeButton(
                                "",
                                getString(R.string.dialog_message_logout),
                                getString(R.string.contact_text_logout),
                                getString(R.string.commons_button_cancel));
                        alertDialogFragment.setDialogListener(new AlertDialogListener() {
                            @Override
                            public void onPositiveClick() {
                                LOGGER.info("LOGOUT");
                                try {
                                    ServiceBinder.getService().logout();
                                } catch (IOException e) {
                                    LOGGER.error("logout error.", e);
                                }
                                finish();
                            }

                            @Override
                            public void onNegativeClick() {

                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onDismissExclusiveDialog() {

                            }
                        });
                        alertDialogFragment.show(getFragmentManager());
                        break;
                    }
                    case NEWS: {
                        Intent intent = new Intent(getApplicationContext(), NewsListViewActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case REPORT: {
                        Intent intent = new Intent(getApplicationContext(), LogReportActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case HELP: {
                        // The help page address is chosen by device language from Constants and
                        // opened in the in-app WebViewActivity.
                        String url = LanguageUtil.isJapanese() ?
                                Constants.getHelpURLJa(getApplicationContext()) :
                                Constants.getHelpURLGlobal(getApplicationContext());

                        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                        intent.putExtra("intent_key_url", url);
                        startActivity(intent);
                        break;
                    }
                    case SETTINGS: {
                        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case CAMERA_PREVIEW: {
                        Intent intent = new Intent(getApplicationContext(), CameraPreviewActivity.class);
                        startActivity(intent);
                        break;
                    }
                }
            }
        });

        // Posts the logged-in notification whose intent reopens this activity; onActivityResult
        // posts it again after each conference.
        ServiceBinder.getService().showNotification(
                1,
                R.string.notification_logged_in,
                new Intent(getApplicationContext(), AudienceActivity.class), true, false);
        // A saved state means the activity was recreated, so only the canceled flag is restored. A
        // fresh start sends the automatic report instead.
        if (savedInstanceState != null) {
            isConnectionCanceled = savedInstanceState.getBoolean(INSTANCE_STATE_CONNECTION_CANCELED, false);
        } else {
            ServiceBinder.getService().getSendReportProvider().autoSendReport();
        }

        // These two listeners live from onCreate until onDestroy, unlike the contact, user-name,
        // state-query and message listeners, which follow onStart and onStop.
        ServiceBinder.getService().addSessionListener(this);
        ServiceBinder.getService().addConferenceListener(this);

        try {
            // A failure to start USB camera control is only logged; the screen still works.
            ServiceBinder.getService().startUVCDeviceControl();
        } catch (IOException e) {
            LOGGER.warn(e.toString());
        }

        Intent intent = getIntent();
        if (intent != null) {
            // With a "connect_to" extra, the call is posted 1 s later as AUTO_CALL. onStop removes
            // all messages, so if the activity stops within that second the auto call never
            // happens.
            String callTo = intent.getStringExtra("connect_to");
            if (callTo != null)
                mHandler.sendMessageDelayed(mHandler.obtainMessage(AUTO_CALL, callTo),
                        AUTO_CALL_DELAY);
        }

        // Direct call open button
        ImageButton directCallButton = (ImageButton) findViewById(R.id.dial_pad_button);
        directCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDirectCallDialog();
            }
        });

        // Add contact open button
        ImageButton addContactButton = (ImageButton) findViewById(R.id.person_add_button);
        addContactButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                showAddContactDialog();
              }
            });

        ImageView menuCloseImage = (ImageView) findViewById(R.id.menu_close_button);
        menuCloseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        });

        initializeNews();
    }

    /**
     * Registers the foreground-only listeners, shows a pending "call canceled" notice and
     * refreshes the user name and news badge.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // A logged-out or missing service leaves nothing to show, so the activity finishes before
        // registering anything.
        if ((ServiceBinder.getService() == null) || (ServiceBinder.getService().getState() != State.Online)) {
            finish();
            return;
        }

        ServiceBinder.getService().addMessageHandler(directCallEventMessageHandler);
        ServiceBinder.getService().addMessageHandler(directCallCommandMessageHandler);
        ServiceBinder.getService().addStateQueryListener(this);
        isForeground.set(true);
        // Consumes the flag set in onPause. When the session was started from an intent, the
        // cancel also ends that session.
        if (isConnectionCanceled) {
            isConnectionCanceled = false;
            showInformationDialog(getString(R.string.call_canceled));
            if (ServiceBinder.getService().isLoginFromIntent()) {
                LOGGER.info("Logout because of started activity from intent.");
                try {
                    ServiceBinder.getService().logout();
                } catch (IOException e) {
                    LOGGER.error("logout error.", e);
                }
                finish();
            }
        }
        ServiceBinder.getService().addUserNameListener(this);
        // ユーザー名を取得する
        try {
            // The reply comes through onGetUserNameSuccess; an IOException here is only logged,
            // and the name from getOwnName stays on screen.
            ServiceBinder.getService().requestUserName();
        }catch (IOException e){
            LOGGER.error(e.toString());
        }

        ServiceBinder.getService().addContactChangeListener(this);
        updateNewsBadge();
    }

    /**
     * Runs after onStart. This clears a flag left by a pause that did not reach onStop, so no
     * stale notice appears later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.isConnectionCanceled = false;
    }


    @Override
    protected void onPause() {
        super.onPause();

        // A call dialog still showing at pause means onStop will cancel that attempt, so the flag
        // is set for onStart to report on return.
        if (progressDialogFragment != null) {
            LOGGER.info("Canceled the connection.");
            isConnectionCanceled = true;
        }
    }

    /**
     * Unregisters the foreground listeners and aborts any call in progress, since the replies
     * would otherwise arrive with no screen to handle them.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (ServiceBinder.getService() == null)
            return;

        ServiceBinder.getService().removeContactChangeListener(this);
        ServiceBinder.getService().removeUserNameListener(this);
        ServiceBinder.getService().removeStateQueryListener(this);

        CallState callState = ServiceBinder.getService().getCallState();

        try {
            // Each outgoing state is cancelled in its own way: a cancel message for a direct call,
            // cancelInvite for an invite, stopConference for a pending join. IDLE,
            // DIRECT_CALL_PREPARING and other states send nothing.
            switch (callState) {
                case DIRECT_CALLING:
                    sendCancelDirectCallMessage(callCid);
                    break;
                case INVITING:
                    ServiceBinder.getService().cancelInvite();
                    break;
                case JOINING:
                    ServiceBinder.getService().stopConference();
                    break;
            }
        } catch (IOException e) {
            LOGGER.error(e.toString());
        }

        ServiceBinder.getService().removeMessageHandler(directCallEventMessageHandler);
        ServiceBinder.getService().removeMessageHandler(directCallCommandMessageHandler);

        // RINGING survives the stop, because answering an incoming call opens OnRingingActivity,
        // which stops this activity. Every other state returns to IDLE.
        if (callState != CallState.RINGING) {
            ServiceBinder.getService().setCallState(CallState.IDLE);
        }

        // Checked before hideContactProgressDialog nulls the field, so the selection is cleared
        // only when a contact operation was in progress.
        if (contactProgressDialogFragment != null) {
            clearContactListSelected();
        }
        hideProgressDialog();
        hideContactProgressDialog();

        // A null token removes every pending message and callback, including direct-call and
        // state-query timeouts and a not-yet-fired AUTO_CALL.
        mHandler.removeCallbacksAndMessages(null);

        isForeground.set(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(INSTANCE_STATE_CONNECTION_CANCELED, isConnectionCanceled);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // viewPager is null when onCreate finished early because the service was missing.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }

        if (ServiceBinder.getService() == null) {
            return;
        }

        ServiceBinder.getService().removeConferenceListener(this);
        ServiceBinder.getService().removeSessionListener(this);

        // The notification is cleared only on a real finish, not when the activity is destroyed
        // for recreation.
        if (this.isFinishing()) {
            ServiceBinder.getService().clearNotification();
        }
    }

    /**
     * An incoming call is delivered as a new intent carrying "cid" and "name". It is either
     * auto-answered or handed to OnRingingActivity for the user to decide.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (ServiceBinder.getService().getState() != State.Online) {
            LOGGER.info("already offline.");
            return;
        }

        String cid = intent.getStringExtra("cid");
        String name = intent.getStringExtra("name");
        // Both extras must be present; an intent without them is ignored.
        if ((cid == null) || (name == null)) {
            LOGGER.info("intent parameter is null");
            return;
        }

        LOGGER.info(String.format("onNewIntent() cid=%s name=%s", cid, name));

        callCid = cid;
        // The caller is recorded as a placeholder OFFLINE contact with an empty name, so the error
        // dialogs built later can still show its cid.
        ServiceBinder.getService().setCalledContact(
                new Contact.Builder()
                        .cid(cid)
                        .name("")
                        .nameKana("")
                        .presenceStateType(Session.PresenceStateType.OFFLINE)
                        .build()
        );

        // Any alert left on screen is removed before the incoming call UI appears.
        AlertDialogFragment.deleteDialogFragment(getFragmentManager());

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isInteractive();
        LOGGER.info("isScreenOn=" + isScreenOn);

        // 自動応答を行う場合
        if (PreferenceManager.isAutoAnswering(getApplicationContext())
                && (PreferenceManager.isAutoAnsweringWhenDisplayOff(getApplicationContext()) || isScreenOn)) {
            LOGGER.info("auto answer call.");

            // The state is reset to IDLE before accept(), and acceptCall opens ConferenceActivity.
            // If accept() throws, nothing is opened and the method returns.
            ServiceBinder.getService().setCallState(CallState.IDLE);
            try {
                acceptCall();
            } catch (IOException e) {
                LOGGER.warn("Failed to accept.", e);
                return;
            }
        }
        // 着信ダイアログ表示
        else {
            Intent onRingingIntent = new Intent(getApplicationContext(),
                    OnRingingActivity.class);
            onRingingIntent.putExtra("cid", cid);
            onRingingIntent.putExtra("name", name);
            startActivityForResult(onRingingIntent, ON_RINGING_REQUEST_CODE);
        }

        // Passing 0 and 0 suppresses the transition animation for the switch to the ringing or
        // conference screen.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from a conference: the flags are cleared, resultCode 1 or 2 is turned into a
            // synthetic conference error, and any other code is handled through the stored error
            // or the service-status flag.
            case CONFERENCE_START_REQUEST_CODE:
                isShowNextActivity.set(false);
                ServiceBinder.getService().setAutoRejectMode(false);
                if (resultCode == 1) {
                    // Posted with IN_CONFERENCE_ACTIVITY, so the handler skips the service-status
                    // fetch and shows the error directly.
                    mHandler.sendMessage(mHandler.obtainMessage(CONFERENCE_ERROR_RECEIVED, CONFERENCE_ERROR_IN_CONFERENCE_ACTIVITY,0,
                            new ConferenceException(ConferenceError.START_CONFERENCE_FAILED,
                            null, "")));
                } else if (resultCode == 2) {
                    mHandler.sendMessage(mHandler.obtainMessage(CONFERENCE_ERROR_RECEIVED, CONFERENCE_ERROR_IN_CONFERENCE_ACTIVITY,0,
                            new ConferenceException(ConferenceError.INTERNAL_ERROR,
                            null, "")));
                } else {
                    ConferenceException conferenceException = ServiceBinder.getService().getLastConferenceError();
                    boolean isServiceStatusError = ServiceBinder.getService().getServiceStatusProvider().
                            getIsServiceStatusError();
                    // A service-status error found during the conference takes priority: the
                    // stored error is dropped in favour of the service dialog but is still
                    // auto-reported unless its type disables reporting.
                    if (isServiceStatusError) {
                        ServiceBinder.getService().clearLastConferenceError();
                        showErrorServiceConnectDialog();
                        if (conferenceException != null
                                && !ConferenceErrorUtil.isSendReportDisable(conferenceException.getError(),
                                conferenceException.getDetailError())) {
                            ServiceBinder.getService().getSendReportProvider().autoSendReport();
                        }
                    } else {
                        // Without a stored error the conference ended normally; the "finished"
                        // notice is shown and a report is sent.
                        if (conferenceException != null) {
                            mHandler.sendMessage(mHandler.obtainMessage(CONFERENCE_ERROR_RECEIVED, CONFERENCE_ERROR_IN_CONFERENCE_ACTIVITY,0, conferenceException));
                        } else {
                            AlertDialogFragment dialogFragment = AlertDialogFragment.newInstanceWithPositiveButton(
                                    getString(R.string.commons_text_information),
                                    getString(R.string.message_conference_finished),
                                    getString(R.string.commons_button_ok));
                            dialogFragment.show(getFragmentManager());
                            ServiceBinder.getService().getSendReportProvider().autoSendReport();
                        }
                    }
                }

                ServiceBinder.getService().showNotification(
                        1, R.string.notification_logged_in,
                        new Intent(getApplicationContext(), AudienceActivity.class),
                        true, false);

                // A session started from an external intent lasts for one conference; afterwards
                // it logs out and the activity closes.
                if (ServiceBinder.getService().isLoginFromIntent()) {
                    LOGGER.info("Logout because of started activity from intent.");
                    try {
                        ServiceBinder.getService().logout();
                    } catch (IOException e) {
                        LOGGER.error("logout error.", e);
                    }
                    finish();
                }

                // The camera selection is reset after each conference, whatever the result.
                PreferenceManager.resetCameraId(getApplicationContext());
                break;
            case ON_RINGING_REQUEST_CODE:
                // OnRingingActivity has returned. Result 1 accepts, results 2 and 4 reject, and
                // any other code leaves the call without sending anything.
                ServiceBinder.getService().setCallState(CallState.IDLE);

                switch (resultCode) {
                    case 1:

                        try {
                            acceptCall();
                        } catch (IOException e) {
                            LOGGER.warn("Failed to accept.", e);
                        }
                        break;
                    case 2:
                    case 4:

                        try {
                            ServiceBinder.getService().reject();
                        } catch (IOException e) {
                            LOGGER.warn("Failed to reject.", e);
                        }
                        break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * accept() runs first, so if it throws, neither the flag nor the conference screen is set up.
     * The stored error is cleared so the conference result is not confused with an older one.
     */
    private void acceptCall() throws IOException {
        ServiceBinder.getService().accept();
        ServiceBinder.getService().clearLastConferenceError();
        isShowNextActivity.set(true);
        Intent startIntent = new Intent(getApplicationContext(),
                ConferenceActivity.class);
        startIntent.putExtra("cid", callCid);
        startActivityForResult(startIntent, CONFERENCE_START_REQUEST_CODE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Disable the Back key
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning false without calling super skips the default Back handling, so Back never
            // finishes this screen.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the dial-pad dialog for calling a typed cid. Both connect buttons save the chosen
     * camera, mic and speaker mute settings before calling; the private variant asks for a code
     * first.
     */
    private void showDirectCallDialog() {
        final DirectCallDialogFragment directCallDialogFragment = DirectCallDialogFragment.newInstance();
        directCallDialogFragment.setListener(new DirectCallDialogFragment.Listener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConnectionButtonClick() {
                PreferenceManager.saveCameraMute(getApplicationContext(), directCallDialogFragment.isCameraMute());
                PreferenceManager.saveMicMute(getApplicationContext(), directCallDialogFragment.isMicMute());
                PreferenceManager.saveSpeakerMute(getApplicationContext(), directCallDialogFragment.isSpeakerMute());

                final String cid = directCallDialogFragment.getCid();
                call(cid);
            }

            @Override
            public void onPrivateConnectionButtonClick() {
                PreferenceManager.saveCameraMute(getApplicationContext(), directCallDialogFragment.isCameraMute());
                PreferenceManager.saveMicMute(getApplicationContext(), directCallDialogFragment.isMicMute());
                PreferenceManager.saveSpeakerMute(getApplicationContext(), directCallDialogFragment.isSpeakerMute());

                final String cid = directCallDialogFragment.getCid();
                showPrivateCodeDialog(new PrivateCodeDialogFragment.Listener() {

                    @Override
                    public void onPositiveClick(String privateCode) {
                        call(cid, privateCode);
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                    @Override
                    public void onCancel() {

                    }
                });
            }

            @Override
            public void onCancelButtonClick() {

            }
        });
        directCallDialogFragment.show(getFragmentManager(), "direct call");
    }

    /**
     * Forwarded as LOGOUT, which finishes the activity; a logout while in the background is
     * ignored here.
     */
    @Override
    public void onLogout(String reason) {
        if (!isForeground.get()) {
            LOGGER.debug("activity is background");
            return;
        }

        mHandler.sendEmptyMessage(LOGOUT);
    }

    /**
     * Session errors are posted to mHandler so the UI work runs on the main thread; in the
     * background they are dropped.
     */
    @Override
    public void onError(SessionException e) {
        if (!isForeground.get()) {
            LOGGER.debug("activity is background");
            return;
        }

        mHandler.sendMessage(mHandler.obtainMessage(SESSION_ERROR_RECEIVED, e));
    }

    @Override
    public void onInviteTrying() {
    }

    @Override
    public void onInviting() {
    }

    @Override
    public void onRinging(Contact from) {

    }

    /**
     * Relayed as JOIN_ACCEPTED; the handler then checks that the call is still JOINING.
     */
    @Override
    public void onJoinAccepted(String conferenceId) {
        if (!isForeground.get()) {
            LOGGER.debug("activity is background");
            return;
        }

        mHandler.sendEmptyMessage(JOIN_ACCEPTED);
    }

    /**
     * Relayed as ACCEPTED; the handler accepts it only in the INVITING state.
     */
    @Override
    public void onAccepted(Contact from) {
        if (!isForeground.get()) {
            LOGGER.debug("activity is background");
            return;
        }

        mHandler.sendEmptyMessage(ACCEPTED);
    }

    /**
     * The rejection is forwarded without a state check; the REJECTED case resets any call to IDLE.
     */
    @Override
    public void onRejected(Contact from) {
        if (!isForeground.get()) {
            LOGGER.debug("activity is background");
            return;
        }

        mHandler.sendEmptyMessage(REJECTED);
    }

    @Override
    public void onServiceConnected(ComponentName componentName,
                                   IBinder iBinder) {
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }

    @Override
    public void onInviteCancelled() {
    }

    /**
     * Tags the error with IN_AUDIENCE_ACTIVITY, which allows the service-status check before the
     * error is shown.
     */
    @Override
    public void onConferenceError(ConferenceException e) {
        if (!isForeground.get()) {
            LOGGER.debug("activity is background");
            return;
        }

        mHandler.sendMessage(mHandler.obtainMessage(CONFERENCE_ERROR_RECEIVED, CONFERENCE_ERROR_IN_AUDIENCE_ACTIVITY, 0, e));
    }

    @Override
    public void onContactPresenceChange(Contact contact) {

    }

    @Override
    public void onConferenceEnded() {

    }

    @Override
    public void onConferenceActive(boolean isActive, String conferenceId) {
    }

    @Override
    public void onApplicationShareStateChanged(boolean state) {
    }

    @Override
    public void onParticipantDoubleTapped(String contactId,
                                          Conference.MediaType mediaType) {
    }

    @Override
    public void onRoomCreated() {

    }

    @Override
    public void onLeaving() {

    }

    /**
     * 発信ダイアログ表示
     *
     * @param cid 発信先のcid
     */
    private void showStartCallDialog(final String cid) {
        ConnectionDialogFragment fragment = null;

        Contact contact;
        try {
            contact = ServiceBinder.getService().getContact(cid);
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.info(e.toString());
            contact = null;
        }

        // Unknown, OFFLINE and AVAILABLE contacts get three rows: call, private call, cancel. CHAT
        // contacts get call and cancel only. Any other presence shows no dialog at all.
        if (contact == null ||
                contact.getPresenceType() == Session.PresenceStateType.OFFLINE ||
                contact.getPresenceType() == Session.PresenceStateType.AVAILABLE) {
            fragment = ConnectionDialogFragment
                    .newInstance(new String[]{
                            getString(R.string.contact_button_call),
                            getString(R.string.contact_text_restricted_conference),
                            getString(R.string.commons_button_cancel)
                    });
            final ConnectionDialogFragment connectionDialogFragment = fragment;
            fragment.setDialogListener(new ConnectionDialogFragment.Listener() {
                @Override
                public void onItemClick(int which) {
                    // 'which' is the row index in the array above: 0 calls, 1 asks for a private
                    // code and then calls, and 2 cancels.
                    if (which == 0) {
                        PreferenceManager.saveCameraMute(getApplicationContext(), connectionDialogFragment.isCameraMute());
                        PreferenceManager.saveMicMute(getApplicationContext(), connectionDialogFragment.isMicMute());
                        PreferenceManager.saveSpeakerMute(getApplicationContext(), connectionDialogFragment.isSpeakerMute());
                        call(cid);
                        connectionDialogFragment.dismiss();
                    } else if (which == 1) {
                        PreferenceManager.saveCameraMute(getApplicationContext(), connectionDialogFragment.isCameraMute());
                        PreferenceManager.saveMicMute(getApplicationContext(), connectionDialogFragment.isMicMute());
                        PreferenceManager.saveSpeakerMute(getApplicationContext(), connectionDialogFragment.isSpeakerMute());
                        connectionDialogFragment.dismiss();
                        showPrivateCodeDialog(new PrivateCodeDialogFragment.Listener() {
                            @Override
                            public void onPositiveClick(String privateCode) {
                                call(cid, privateCode);
                            }
                            @Override
                            public void onNegativeClick() {
                                clearContactListSelected();
                            }

                            @Override
                            public void onCancel() {
                                clearContactListSelected();
                            }
                        });
                    } else if (which == 2) {
                        clearContactListSelected();
                    }
                }

                @Override
                public void onCancel() {
                    clearContactListSelected();
                }
            });
        } else if (contact.getPresenceType() == Session.PresenceStateType.CHAT) {
            fragment = ConnectionDialogFragment
                    .newInstance(new String[]{
                            getString(R.string.contact_button_call),
                            getString(R.string.commons_button_cancel)
                    });
            final ConnectionDialogFragment connectionDialogFragment = fragment;
            fragment.setDialogListener(new ConnectionDialogFragment.Listener() {
                @Override
                public void onItemClick(int which) {
                    if (which == 0) {
                        PreferenceManager.saveCameraMute(getApplicationContext(), connectionDialogFragment.isCameraMute());
                        PreferenceManager.saveMicMute(getApplicationContext(), connectionDialogFragment.isMicMute());
                        PreferenceManager.saveSpeakerMute(getApplicationContext(), connectionDialogFragment.isSpeakerMute());
                        call(cid);
                        connectionDialogFragment.dismiss();
                    } else if (which == 1) {
                        clearContactListSelected();
                    }
                }

                @Override
                public void onCancel() {
                    clearContactListSelected();
                }
            });
        } else {
            return;
        }
        fragment.show(getFragmentManager(), "call");
    }

    /**
     * コンタクト要求承認待ち時のダイアログ表示。
     *
     * @param contact 対象コンタクト
     */
    private void showWaitingForAcceptanceDialog(final Contact contact) {
        final AlertDialogFragment dialog = AlertDialogFragment.newInstancePositiveAndNegativeButton(null,
                MessageUtil.createMessageWithLineSeparator(getString(R.string.roster_message_cancel_confirm),
                        contact.getName(),
                        contact.getCid()),
                getString(R.string.commons_button_ok),
                getString(R.string.commons_button_cancel));
        dialog.setDialogListener(new AlertDialogListener() {
            @Override
            public void onPositiveClick() {

                List<Contact> contactList = null;
                try {
                    contactList = ServiceBinder.getService().getContactList();
                } catch (IOException e) {
                    LOGGER.warn(e.toString());
                }
                // A cid already in the approved list means the request has been accepted, so there
                // is nothing to cancel. A failed list read gives null, which counts as absent.
                if (isContainInList(contact.getCid(), contactList)) {
                    dialog.dismiss();
                    showErrorDialog(getString(R.string.error_roster_commons));
                    return;
                }

                List<Contact> requestingContactList = null;
                try {
                    requestingContactList = ServiceBinder.getService().getRequestingContactList();
                } catch (IOException e) {
                    LOGGER.warn(e.toString());
                }
                // If the cid is no longer in the requesting list, the request is gone. A failed
                // read also lands here, because isContainInList returns false for null.
                if (!isContainInList(contact.getCid(), requestingContactList)) {
                    dialog.dismiss();
                    showErrorDialog(getString(R.string.error_roster_unregistered));
                    return;
                }

                try {
                    ServiceBinder.getService().deleteContact(contact.getCid(), new Session.ContactRequestCallback() {
                        @Override
                        public void onContactRequestSuccess(Contact contact) {
                            LOGGER.info(String.format("deleteContact onContactRequestSuccess(contact=%s)", contact));

                            // The result comes through CONTACT_REQUEST_SUCCESS or
                            // CONTACT_REQUEST_FAILED, not CONTACT_LIST_CHANGED, because
                            // contactProcessingCid is not set for deletions.
                            if (!isForeground.get()) {
                                LOGGER.debug("activity is background");
                                return;
                            }

                            mHandler.sendEmptyMessage(CONTACT_REQUEST_SUCCESS);
                        }

                        @Override
                        public void onContactRequestFail(SessionException e) {
                            LOGGER.error(String.format("deleteContact onContactRequestFail(exception=%s)", e));

                            if (!isForeground.get()) {
                                LOGGER.debug("activity is background");
                                return;
                            }
                            mHandler.sendMessage(mHandler.obtainMessage(CONTACT_REQUEST_FAILED, e));
                        }
                    });
                } catch (IOException e) {
                    LOGGER.warn(e.toString());
                    return;
                }

                // Shown only after deleteContact returned without throwing; on IOException the
                // confirm dialog just goes away.
                showContactProgressDialog("");
            }

            @Override
            public void onNegativeClick() {
                clearContactListSelected();
            }

            @Override
            public void onCancel() {
                clearContactListSelected();
            }

            @Override
            public void onDismissExclusiveDialog() {
                clearContactListSelected();
            }
        });
        dialog.show(getFragmentManager());
    }

    /**
     * コンタクトからの要求時ダイアログ表示。
     *
     * @param contact 本体
     */
    private void showRequestFromContactDialog(final Contact contact) {
        final RequestFromContactDialogFragment dialog = RequestFromContactDialogFragment
                .newInstance(new String[]{
                        getString(R.string.subscription_button_accept),
                        getString(R.string.subscription_button_reject),
                        getString(R.string.commons_button_cancel)
                });
        dialog.setDialogListener(new RequestFromContactDialogFragment.Listener() {
            @Override
            public void onItemClick(int which) {
                List<Contact> contactList = null;
                try {
                    contactList = ServiceBinder.getService().getRequestedContactList();
                } catch (IOException e) {
                    LOGGER.warn(e.toString());
                }
                // Before accepting or rejecting, the request must still be in the requested list;
                // cancel (index 2) goes ahead regardless.
                if (!isContainInList(contact.getCid(), contactList)) {
                    if (which == 0 || which == 1) {
                        showErrorDialog(getString(R.string.subscription_error_fail_to_registration_request));
                        dialog.dismiss();
                        return;
                    }
                }

                dialog.dismiss();
                switch (which) {
                    case 0: {
                        // 承認つけるよ
                        try {
                            ServiceBinder.getService().acceptContactRequest(contact.getCid());
                        } catch (IOException e) {
                            LOGGER.warn(e.toString());
                            return;
                        }
                        // Records which cid is in progress; the progress dialog closes when
                        // CONTACT_LIST_CHANGED reports REMOVE or FROM for that cid, or when a
                        // roster timeout error arrives.
                        contactProcessingCid = contact.getCid();
                        showContactProgressDialog(getString(R.string.subscription_dialog_processing));
                        break;
                    }
                    case 1: {
                        // 承認つけないよ
                        try {
                            ServiceBinder.getService().rejectContactRequest(contact.getCid());
                        } catch (IOException e) {
                            LOGGER.warn(e.toString());
                            return;
                        }
                        contactProcessingCid = contact.getCid();
                        showContactProgressDialog(getString(R.string.subscription_dialog_processing));

                        break;
                    }
                    case 2: {
                        // cancel
                        clearContactListSelected();
                        break;
                    }
                    default: {
                        LOGGER.error("Invalid button touched. position=" + which);
                        break;
                    }
                }
            }

            @Override
            public void onCancel() {
                clearContactListSelected();
            }
        });
        dialog.show(getFragmentManager(), "request_from_contact");
    }

    /**
     * Linear search by cid. A null list, from a failed fetch, counts as not found.
     */
    private boolean isContainInList(String cid, List<Contact> contactList) {
        if (contactList == null)
            return false;

        for (Contact contact : contactList)
            if (contact.getCid().equals(cid))
                return true;

        return false;
    }

    /**
     * コンタクトプログレスダイアログ表示
     *
     * @param message 文言
     */
    private void showContactProgressDialog(String message) {
        // The new fragment replaces the field; hideContactProgressDialog dismisses it through its
        // Dialog.
        contactProgressDialogFragment = ProgressDialogFragment
                .newInstance("", message, false);
        contactProgressDialogFragment.show(getFragmentManager(), "contactRequesting");
    }

    /**
     * コンタクトプログレスダイアログ非表示
     */
    private void hideContactProgressDialog() {
        // getDialog can be null if the fragment has not created its dialog yet. The field and
        // contactProcessingCid are reset either way, so a later CONTACT_LIST_CHANGED no longer
        // matches.
        if (contactProgressDialogFragment != null) {
            Dialog contactProgressDialog = contactProgressDialogFragment.getDialog();
            if (contactProgressDialog != null) {
                contactProgressDialog.dismiss();
            }
            contactProgressDialogFragment = null;
            contactProcessingCid = "";
        }
    }

    /**
     * 発信
     *
     * @param contactCid 相手先のcid
     */
    private void call(final String contactCid) {
        // Shortcut for a call without a private code.
        call(contactCid, null);
    }

    /**
     * 発信
     *
     * @param contactCid 相手先のcid
     * @param privateCode 非公開会議のpwd
     */
    private void call(final String contactCid, final String privateCode) {
        // The private code is masked in the log.
        LOGGER.info(String.format("call(cid=%s, privateCode=***)", contactCid));
        // callCid and lastPrivateCode are set before anything is sent, so replies that arrive
        // quickly already match the message-handler and state-query filters.
        callCid = contactCid;
        lastPrivateCode = privateCode;
        try {
            Contact contact = null;
            try {
                contact = ServiceBinder.getService().getContact(contactCid);
            } catch (IllegalArgumentException e) {
                LOGGER.error(e.toString());
            }

            if (contact != null) {
                switch (contact.getPresenceType()) {
                    // Presence picks the path. AVAILABLE sends an invite and moves to INVITING;
                    // invite() runs first, so if it throws the catch below resets the state to
                    // IDLE.
                    case AVAILABLE:
                        ServiceBinder.getService().invite(contactCid, privateCode);
                        ServiceBinder.getService().setCallState(CallState.INVITING);
                        break;
                    case CHAT:
                        // A CHAT contact advertising a "conf_id" is already in a conference. That
                        // id is joined after a state query; JOINING is set before the query so the
                        // reply is accepted.
                        String confId = contact.getExtendedStatus().get("conf_id");
                        if (confId != null) {
                            lastConfId = confId;
                            ServiceBinder.getService().setCallState(CallState.JOINING);
                            try {
                                sendConferenceJoinBeforeStateQueryRequest(callCid);
                            } catch (IOException e) {
                                LOGGER.error(String.format("State query error. error: %s", e.toString()));
                                // A failed state-query send is reported as a rejection by the
                                // contact. The called contact is set here because the normal
                                // assignment below is skipped by the return.
                                ServiceBinder.getService().setCalledContact(contact);
                                mHandler.sendEmptyMessage(REJECTED);
                                return;
                            }
                            break;
                        }

                        LOGGER.info("conf id is not exist");
                        // CHAT without a conf_id is treated like OFFLINE: the peer is asked by
                        // command message to set up a conference.
                        sendDirectCallMessage(contactCid, privateCode);
                        break;
                    case OFFLINE:
                        sendDirectCallMessage(contactCid, privateCode);
                        break;
                }
            } else {
                sendDirectCallMessage(contactCid, privateCode);

                // Directにより発信する場合のダミーContact
                contact = new Contact.Builder()
                        .cid(contactCid)
                        .name("")
                        .nameKana("")
                        .presenceStateType(Session.PresenceStateType.OFFLINE)
                        .build();
            }

            ServiceBinder.getService().setCalledContact(contact);

            // Remembered so a later private-conference error can tell a wrong code from a missing
            // one.
            isPrivate = (privateCode == null) ? false : true;

            // A join shows the non-cancellable connecting dialog; invites and direct calls show
            // the progress dialog, whose cancel button stops the attempt.
            if (ServiceBinder.getService().getCallState() == CallState.JOINING) {
                showConnectingDialog();
            } else {
                showProgressDialog();
            }
        } catch (IOException e) {
            LOGGER.error(e.toString());
            ServiceBinder.getService().setCallState(CallState.IDLE);
            showErrorDialog(MessageUtil.createMessageWithLineSeparator(
                    getString(R.string.error_contact_invite_failed), contactCid));
        }
    }

    /**
     * Sends a connect_by_cid "command" request to the peer and starts the 60 s wait for a reply.
     */
    private void sendDirectCallMessage(final String to, final String privateCode) throws IOException
    {
        LOGGER.info(String.format("sendDirectCallMessage(to=%s)", to));

        com.velralio.vc.Message message = new com.velralio.vc.Message() {
            @Override
            public String getProtocol() {
                return "command";
            }

            @Override
            public JSONObject getBody()  {
                JSONObject body = new JSONObject();
                try {
                    body
                        .put("type", "request")
                        .put("name", "connect_by_cid")
                        .put("display_name", ServiceBinder.getService().getOwnName())
                        .put("request_id", ServiceBinder.getService().getOwnCid() + "-001");

                    if (privateCode == null) {
                        body.put("private_code", "");
                    } else {
                        body.put("private_code", privateCode);
                    }
                } catch (JSONException e) {
                    LOGGER.error(e.toString());
                    // A JSON failure yields a null body, which is what sendMessage receives in
                    // that case.
                    return null;
                }

                return body;
            }
        };

        // DIRECT_CALLING is set before sending so a fast reply passes the handler's state check.
        // The timeout is armed only after sendMessage returns; if it throws, call()'s catch resets
        // the state to IDLE.
        ServiceBinder.getService().setCallState(CallState.DIRECT_CALLING);
        ServiceBinder.getService().sendMessage(to, message);

        mHandler.sendEmptyMessageDelayed(DIRECT_CALL_TIMEOUT, DIRECT_CALL_TIMEOUT_TIME);
    }

    /**
     * Direct Call機能でコール要求をキャンセル
     */
    private void sendCancelDirectCallMessage(final String to)
            throws IOException {
        LOGGER.info(String.format("sendCancelDirectCallMessage(to=%s)", to));

        com.velralio.vc.Message message = new com.velralio.vc.Message() {
            @Override
            public String getProtocol() {
                return "event";
            }

            @Override
            public JSONObject getBody()  {
                JSONObject body = new JSONObject();
                try {
                    body.put("name", "cancel_by_cid")
                            .put("request_id",
                                    ServiceBinder.getService().getOwnCid() + "-001");
                } catch (JSONException e) {
                    LOGGER.error(e.toString());
                    return null;
                }

                return body;
            }
        };

        ServiceBinder.getService().sendMessage(to, message);
    }

    @Override
    public void onContactListChange(Contact contact, ContactChangedListener.Reason reason) {
        if (!isForeground.get()) {
            LOGGER.debug("activity is background");
            return;
        }

        mHandler.sendMessage(mHandler.obtainMessage(CONTACT_LIST_CHANGED, contact));
    }

    @Override
    public void onGetUserNameSuccess(String userName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ownNameText.setText(ServiceBinder.getService().getOwnName());
            }
        });
    }

    @Override
    public void onAuthSuccess() {

    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onPageScrolled(int position,
                               float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Direct Call用のイベントを受け取るハンドラ.
     */
    private class DirectCallEventMessageHandler extends AbstractMessageHandler {
        public DirectCallEventMessageHandler() {
            super("event");
        }

        @Override
        public void onMessage(String from, com.velralio.vc.Message message) {
            LOGGER.info(String.format("onMessage(from=%s, protocol=%s, body=%s)", from, message.getProtocol(), message.getBody()));

            // Messages from anyone other than the current callee are ignored, including replies
            // that arrive after a new call has changed callCid.
            if (!from.equals(callCid))
                return;

            JSONObject body = message.getBody();
            try {
                // getString throws for a missing key, so a body without "name", or a ready reply
                // without "conf_id", is logged and dropped. Unrecognised names are ignored.
                String name = body.getString("name");
                if ("connect_by_cid_ready".equals(name)) {
                    mHandler.sendMessage(mHandler.obtainMessage(DIRECT_CALL_RESPONSE_READY,
                            body.getString("conf_id")));
                } else if ("reject_by_cid".equals(name)) {
                    mHandler.sendEmptyMessage(DIRECT_CALL_RESPONSE_REJECT);
                } else if ("accept_by_cid".equals(name)) {
                    mHandler.sendMessage(
                            mHandler.obtainMessage(DIRECT_CALL_RESPONSE_ACCEPT));
                }
            } catch (JSONException e) {
                LOGGER.error(e.toString());
            }
        }
    }

    /**
     * Direct Call用のコマンドを受け取るハンドラ.
     */
    private class DirectCallCommandMessageHandler extends AbstractMessageHandler {
        public DirectCallCommandMessageHandler() {
            super("command");
        }

        @Override
        public void onMessage(String from, com.velralio.vc.Message message) {
            LOGGER.info(String.format("onMessage(from=%s, protocol=%s, body=%s)", from, message.getProtocol(), message.getBody()));

            JSONObject body = message.getBody();

            // optString returns "" for a missing key, so malformed bodies simply fail the
            // comparisons below instead of throwing.
            String name = body.optString("name");

            if (!name.equals("connect_by_cid")) {
                return;
            }

            String type = body.optString("type");
            // An incoming request is reported as unsupported before the sender check, so requests
            // from any cid produce the toast.
            if (type.equals("request")) {
                mHandler.sendEmptyMessage(DIRECT_CALL_REQUEST_RECEIVED);
                return;
            } else if (!type.equals("response")) {
                return;
            }

            // Only failure responses are handled here; a successful answer is expected as
            // accept_by_cid on the "event" channel.
            if (!body.optString("result").equals("failure")) {
                return;
            }

            if (!from.equals(callCid))
                return;

            // Each known failure reason cancels the timeout right here and posts its own error
            // message; any other reason leaves the timeout to end the attempt.
            if (body.optString("reason").equals("NOT_PRIVATE_CONFERENCE")) {
                mHandler.removeMessages(DIRECT_CALL_TIMEOUT);
                mHandler.sendEmptyMessage(DIRECT_CALL_RESPONSE_NOT_PRIVATE_CONFERENCE);
            }
            if (body.optString("reason").equals("INVALID_STATUS")) {
                mHandler.removeMessages(DIRECT_CALL_TIMEOUT);
                mHandler.sendEmptyMessage(DIRECT_CALL_RESPONSE_INVALID_STATUS);
            }
        }
    }

    /**
     * Binds menuListItems to menu rows; each item names its own layout, which may be a text row, a
     * toggle row or a badge row.
     */
    private class MenuListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuListItems.length;
        }

        @Override
        public Object getItem(int position) {
            return menuListItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final AudienceMenu item = menuListItems[position];

            // Rows use different layouts, so a recycled view is reused only when its tag matches
            // this item's tag; otherwise a fresh row is inflated and tagged.
            if (convertView == null || !item.getTag().equals(convertView.getTag())) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(item.getLayoutResource(), null);
                convertView.setTag(item.getTag());
            }

            // Toggle rows show their switch state from preferences on each bind. AUTO_ANSWERING is
            // the only item wired here.
            if (item.getLayoutResource() == R.layout.menu_item_toggle) {
                SwitchCompat switchButton = (SwitchCompat) convertView.findViewById(R.id.menu_switch_button);
                switchButton.setText(item.getStringResource());
                switch (item) {
                    case AUTO_ANSWERING:
                        switchButton.setChecked(PreferenceManager.isAutoAnswering(getApplicationContext()));
                        break;
                }

                switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        switch (item) {
                            case AUTO_ANSWERING:
                                // Turning auto-answer on keeps the screen on and opens a
                                // device-setting dialog, which cannot be dismissed without OK and
                                // saves the camera, mic and speaker mute choices. Turning it off
                                // clears the keep-screen-on flag.
                                PreferenceManager.saveAutoAnswering(getApplicationContext(), isChecked);
                                if (isChecked) {
                                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    final ConferenceSettingDialogFragment settingDialog = ConferenceSettingDialogFragment.newInstance(getString(R.string.device_setting_title), getString(R.string.commons_button_ok));
                                    settingDialog.setDialogListener(new AlertDialogListener() {
                                        @Override
                                        public void onPositiveClick() {
                                            PreferenceManager.saveCameraMute(getApplicationContext(), settingDialog.isCameraMute());
                                            PreferenceManager.saveMicMute(getApplicationContext(), settingDialog.isMicMute());
                                            PreferenceManager.saveSpeakerMute(getApplicationContext(), settingDialog.isSpeakerMute());
                                        }

                                        @Override
                                        public void onNegativeClick() {

                                        }

                                        @Override
                                        public void onCancel() {

                                        }

                                        @Override
                                        public void onDismissExclusiveDialog() {

                                        }

                                    });
                                    settingDialog.setCancelable(false);
                                    settingDialog.show(getFragmentManager());

                                } else {
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                }
                                break;
                        }
                    }
                });
            } else if (item.getLayoutResource() == R.layout.menu_item_text) {
                TextView textView = (TextView) convertView.findViewById(R.id.menu_text);
                textView.setText(item.getStringResource());

            } else if (item.getLayoutResource() == R.layout.menu_item_badge) {
                TextView textView = (TextView) convertView.findViewById(R.id.menu_text);
                textView.setText(item.getStringResource());
                TextView badgeText = (TextView) convertView.findViewById(R.id.badge_text);

                // The badge row shows the unread-news count string and hides the badge when that
                // string is "".
                NewsProvider newsProvider = ServiceBinder.getService().getNewsProvider();
                String unreadCount = newsProvider.getUnreadNewsCountString();

                if (!unreadCount.equals("")) {
                    badgeText.setText(unreadCount);
                    badgeText.setVisibility(View.VISIBLE);
                } else {
                    badgeText.setVisibility(View.GONE);
                }
            }

            // The enum constant name, such as LOGOUT, becomes the row's content description.
            convertView.setContentDescription(item.name());

            return convertView;
        }
    }

    /**
     * Clears the highlighted row in the contact list tab. Nearly every dialog exit calls it so the
     * list does not stay selected after a dialog closes.
     */
    private void clearContactListSelected() {
        ContactListFragment contactListFragment =
                (ContactListFragment) sectionsPagerAdapter.findFragmentByPage(
                        viewPager, SectionsPagerAdapter.Page.CONTACT_LIST);
        contactListFragment.clearSelected();
    }

    /**
     * Shows the cancellable "inviting" dialog. Its cancel handler undoes the outgoing attempt
     * according to the current call state.
     */
    void showProgressDialog() {

        Contact calledContact = ServiceBinder.getService().getCalledContact();
        String message;
        // With a known name the message shows both name and cid; for placeholder contacts with an
        // empty name, only the cid is shown.
        if (!calledContact.getName().equals("")) {
            message = MessageUtil.createMessageWithLineSeparator(getString(R.string.contact_dialog_inviting),
                    calledContact.getName(),
                    calledContact.getCid());
        } else {
            message = MessageUtil.createMessageWithLineSeparator(getString(R.string.contact_dialog_inviting),
                    calledContact.getCid());
        }
        progressDialogFragment = ProgressDialogFragment
                .newInstance(getString(R.string.contact_dialog_startconnection),
                        message, true);
        progressDialogFragment.setDialogListener(new DialogListener() {
            @Override
            public void onNegativeClick() {

                CallState callState = ServiceBinder.getService().getCallState();
                LOGGER.info(String.format("Cancel of call. callState=%s", callState));

                try {
                    // Only a direct call or an invite can be cancelled from here. In any other
                    // state the click returns at once and the state, dialog and selection stay as
                    // they are.
                    switch (callState) {
                        case DIRECT_CALLING:
                            mHandler.removeMessages(DIRECT_CALL_TIMEOUT);
                            sendCancelDirectCallMessage(callCid);
                            break;
                        case INVITING:
                            ServiceBinder.getService().cancelInvite();
                            break;
                        default:
                            return;
                    }
                } catch (IOException e) {
                    LOGGER.error(e.toString());
                }

                ServiceBinder.getService().setCallState(CallState.IDLE);
                hideProgressDialog();
                clearContactListSelected();
                // As with errors, cancelling a call in a session started from an intent logs out
                // and closes the screen.
                if (ServiceBinder.getService().isLoginFromIntent()) {
                    LOGGER.info("Logout because of started activity from intent.");
                    try {
                        ServiceBinder.getService().logout();
                    } catch (IOException e) {
                        LOGGER.error("logout error.", e);
                    }
                    finish();
                }
            }

            @Override
            public void onPositiveClick() {
            }

            @Override
            public void onCancel() {

            }
        });
        progressDialogFragment.show(getFragmentManager(), "call progress");
    }

    /**
     * Non-cancellable dialog shown during a join or direct-call preparation; it shares
     * progressDialogFragment, so hideProgressDialog closes either kind.
     */
    private void showConnectingDialog() {
        progressDialogFragment = ProgressDialogFragment.newInstance("",
                getString(R.string.contact_dialog_connecting), false);
        progressDialogFragment.show(getFragmentManager(), "connecting");
    }

    /**
     * The field is nulled even when the fragment has no Dialog yet, so onPause stops treating the
     * call as in progress.
     */
    private void hideProgressDialog() {
        if (progressDialogFragment != null) {
            Dialog progressDialog = progressDialogFragment.getDialog();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialogFragment = null;
        }
    }

    /**
     * Error dialog whose OK, cancel and dismiss all clear the contact list selection.
     */
    private void showErrorDialog(final String message) {
        showErrorDialog(message, new AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                clearContactListSelected();
            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onCancel() {
                clearContactListSelected();
            }

            @Override
            public void onDismissExclusiveDialog() {
                clearContactListSelected();
            }
        });
    }

    private void showErrorDialog(String message, AlertDialogListener alertDialogListener) {
        // In a session started from an intent, no error dialog is shown: the session logs out and
        // the activity finishes, with the message only discarded.
        if (ServiceBinder.getService().isLoginFromIntent()) {
            LOGGER.info("Logout because of started activity from intent.");
            try {
                ServiceBinder.getService().logout();
            } catch (IOException e) {
                LOGGER.error("logout error.", e);
            }
            finish();
            return;
        }

        AlertDialogFragment dialogFragment =
                AlertDialogFragment.newInstanceWithPositiveButton(
                        getString(R.string.error_dialog_title),
                        message,
                        getString(R.string.commons_button_ok));
        dialogFragment.setDialogListener(alertDialogListener);
        dialogFragment.show(getFragmentManager());
    }

    /**
     * Information dialog with the same selection-clearing behaviour as showErrorDialog, but
     * without the logout rule for intent sessions.
     */
    private void showInformationDialog(String message) {
        AlertDialogFragment dialogFragment =
                AlertDialogFragment.newInstanceWithPositiveButton(
                        getString(R.string.commons_text_information),
                        message,
                        getString(R.string.commons_button_ok));
        dialogFragment.setDialogListener(new AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                clearContactListSelected();
            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onCancel() {
                clearContactListSelected();
            }

            @Override
            public void onDismissExclusiveDialog() {
                clearContactListSelected();
            }
        });
        dialogFragment.show(getFragmentManager());
    }

    /**
     * Opens the add-contact dialog with empty fields.
     */
    private void showAddContactDialog() {
        showAddContactDialog("", "", "");
    }

    /**
     * The initial values let a failed attempt reopen the dialog with what the user typed.
     */
    private void showAddContactDialog(final String initialCid, final String initialName, final String initialKana) {
        final AddContactDialogFragment dialog = AddContactDialogFragment.newInstance(initialCid, initialName, initialKana);
        dialog.setListener(new DialogListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onPositiveClick() {
                final String cid = dialog.getCid();
                final String name = dialog.getName();
                final String kana = dialog.getKana();
                try {
                    LOGGER.info(String.format("addContact(cid=%s, name=%s, kana=%s)", cid, name, kana));

                    // Success is only logged; the contact list itself is updated through the
                    // contact-change listener.
                    ServiceBinder.getService().addContact(cid, name, kana, new Session.ContactRequestCallback() {
                        @Override
                        public void onContactRequestSuccess(Contact contact) {
                            LOGGER.info(String.format("addContact onContactRequestSuccess(contact=%s)", contact));
                        }

                        @Override
                        public void onContactRequestFail(SessionException e) {
                            LOGGER.error(String.format("addContact onContactRequestFail(error=%s)", e));

                            // Falls back to the common roster message when no specific text exists
                            // for the error.
                            String message = RosterRequestErrorUtil.getMessage(getApplicationContext(), e.getError(), e.getDetailError());
                            if (TextUtils.isEmpty(message)) {
                                message = getString(R.string.error_roster_commons);
                            }
                            // This callback runs on the session's worker thread: the dialog is
                            // shown from the UI thread, and dropped while in the background.
                            if (!isForeground.get()) {
                                LOGGER.debug("activity is background");
                                return;
                            }
                            final String errorMessage = message;
                            mHandler.post(() -> showErrorDialog(errorMessage, new AlertDialogListener() {
                                @Override
                                public void onPositiveClick() {
                                    // OK on the error reopens the add dialog, pre-filled with the
                                    // same cid, name and kana.
                                    showAddContactDialog(cid, name, kana);
                                }

                                @Override
                                public void onNegativeClick() {

                                }

                                @Override
                                public void onCancel() {

                                }

                                @Override
                                public void onDismissExclusiveDialog() {

                                }

                            }));
                        }
                    });
                } catch (IOException e) {
                    LOGGER.error(e.toString());
                    return;
                }
            }

            @Override
            public void onNegativeClick() {

            }
        });
        dialog.show(getFragmentManager(), "add contact");
    }

    /**
     * Starts loading news; when loading finishes, the header and menu badges are refreshed on the
     * UI thread.
     */
    private void initializeNews() {
        NewsProvider newsProvider = ServiceBinder.getService().getNewsProvider();

        NewsProvider.NewsInitializedListener callback = new NewsProvider.NewsInitializedListener() {
            @Override
            public void onInitialized() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateNewsBadge();
                    }
                });
            }
        };

        newsProvider.initialize(getApplicationContext(), callback);
    }

    /**
     * Refreshes both places that show the unread count: the header badge and the menu's badge row
     * through the adapter.
     */
    private void updateNewsBadge() {
        updateNewsBadgeText();
        menuListAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the handler that every later post in this class uses. Messages already queued on
     * the old handler stay there.
     */
    void setHandler(Handler handler) {
        mHandler = handler;
    }

    Handler getHandler() {
        return mHandler;
    }

    /**
     * An empty unread-count string hides the header badge; any other value is shown as-is.
     */
    private void updateNewsBadgeText() {

        CircularTextView newsBadgeText = (CircularTextView) findViewById(R.id.news_badge_count_text);
        String unreadCount = ServiceBinder.getService().getNewsProvider().getUnreadNewsCountString();
        if (unreadCount.isEmpty()) {
            newsBadgeText.setVisibility(View.GONE);
        } else {
            newsBadgeText.setVisibility(View.VISIBLE);
            newsBadgeText.setText(unreadCount);
        }
    }

    /**
     * Conference状態取得要求送信.
     *
     * @param to 送信先
     * @throws IOException
     */
    private void sendConferenceJoinBeforeStateQueryRequest(final String to)
            throws IOException {
        LOGGER.info(String.format("sendConferenceJoinBeforeStateQueryRequest called. to: %s", to));

        com.velralio.vc.Message message = new StateQueryMessageBuilder().build(ServiceBinder.getService().getOwnCid());
        mHandler.sendEmptyMessageDelayed(CONFERENCE_JOIN_BEFORE_STATE_QUERY_TIMEOUT,
                CONFERENCE_JOIN_BEFORE_STATE_QUERY_TIMEOUT_TIME);

        ServiceBinder.getService().sendMessage(to, message);

    }

    /**
     * Conference状態取得要求返信受信通知。
     *
     * @param cid     Contactor側のCID
     * @param isPCSharing  PC共有中ならtrue
     * @param inContact Contactが会議に参加しているならtrue
     */
    @Override
    public void onStateQueryReplyReceived(String cid, boolean isPCSharing, boolean inContact) {
        LOGGER.info("onStateQueryReplyReceived called.");
        // 接続対象チェック

        if (callCid.equals(cid)) {
            mHandler.sendEmptyMessage(CONFERENCE_JOIN_BEFORE_STATE_QUERY_RECEIVED);
        } else {
            LOGGER.warn(String.format("Invalid state query received. expect: %s, got: %s", callCid, cid));
        }
    }

    /**
     * Picks how to present a conference error. The checks run in order and the first match wins:
     * report dialog, private-code handling, server mismatch, a message without name and cid,
     * silently ignored, and finally a message with the callee's name and cid.
     */
    private void onConferenceErrorExecute(ConferenceException exception) {
        if (ConferenceErrorUtil.isErrorReportDisplayError(exception.getError())) {
            showErrorReportDialog(exception);
        } else if (ConferenceErrorUtil.isPrivateConferenceError(exception.getError(),
                exception.getDetailError())) {

            // If the conference has no private code, asking for one is pointless, so the error is
            // shown instead.
            if (exception.getDetailError() == ConferenceDetailError
                    .CONFERENCE_ERROR_V_CONF_STATE_PRIVATE_CODE_NOTFOUND) {
                showErrorDialog(getString(R.string.call_private_code_not_found,
                        ServiceBinder.getService().getCalledContact().getCid()));
            } else {
                final PrivateCodeDialogFragment.Listener privateCodeListener = new PrivateCodeDialogFragment.Listener() {
                    @Override
                    public void onPositiveClick(String privateCode) {
                        // A newly entered code restarts the join: JOINING, then a state query to
                        // callCid. The join itself happens when the reply arrives, using
                        // lastConfId from the failed attempt.
                        lastPrivateCode = privateCode;
                        try {
                            ServiceBinder.getService().setCallState(CallState.JOINING);
                            sendConferenceJoinBeforeStateQueryRequest(callCid);
                        } catch (IOException e) {
                            LOGGER.error(e.toString());
                        }
                    }
                    @Override
                    public void onNegativeClick() {
                        clearContactListSelected();
                    }

                    @Override
                    public void onCancel() {
                        clearContactListSelected();
                    }
                };

                // If a code was already used, it was wrong, so an error is shown first and the
                // prompt follows on OK. A first attempt without a code goes straight to the
                // prompt.
                if (isPrivate) {
                    showErrorDialog(getString(R.string.error_contact_wrong_code),
                            new AlertDialogListener() {
                                @Override
                                public void onPositiveClick() {
                                    showPrivateCodeDialog(privateCodeListener);
                                }

                                @Override
                                public void onNegativeClick() {

                                }

                                @Override
                                public void onCancel() {
                                    clearContactListSelected();
                                }

                                @Override
                                public void onDismissExclusiveDialog() {
                                    clearContactListSelected();
                                }
                            });
                } else {
                    showPrivateCodeDialog(privateCodeListener);
                }
            }
        } else if (exception.getError() == ConferenceError.JOIN_FAILED
                && exception.getDetailError() == ConferenceDetailError.CONFERENCE_ERROR_V_SERVER_MISMATCH) {
            showErrorReportDialog(exception);
        } else if (ConferenceErrorUtil.isConferenceErrorWithoutNameAndCid(
                exception.getError(), exception.getDetailError())) {
            showErrorDialog(ConferenceErrorUtil.getMessage(this,
                    exception.getError(), exception.getDetailError()));
        } else if (ConferenceErrorUtil.isIgnoreConferenceError(exception.getError())) {
            LOGGER.info(String.format("%s error. Ignoring. DETAIL=%s", exception.getError(), exception.getDetailError()));
        } else {
            String cid;
            String name;
            Contact calledContact = ServiceBinder.getService().getCalledContact();
            //calledContactはnullになることあり
            if (calledContact == null) {
                cid = exception.getCid();
                name = exception.getName();
            } else {
                cid = calledContact.getCid();
                name = calledContact.getName();
            }
            showErrorDialog(MessageUtil.createMessageWithLineSeparator(ConferenceErrorUtil.getMessage
                    (this, exception.getError(), exception.getDetailError()), name, cid));
        }
    }

    /**
     * Marks the attempt as private once the prompt is shown. For example, a call with no code
     * fails (isPrivate false) and the prompt appears (now true); if the entered code fails too,
     * the next error is shown as "wrong code".
     */
    private void showPrivateCodeDialog(final PrivateCodeDialogFragment.Listener privateCodeListener) {
        final PrivateCodeDialogFragment fragment = new PrivateCodeDialogFragment();
        fragment.setListener(privateCodeListener);
        fragment.show(getFragmentManager(), "private code");

        isPrivate = true;
    }

    /**
     * Adds a TEST button that steps through the screen's dialogs and error paths one per tap,
     * using fixed sample data, for screen checks.
     */
    private void screenTest() {
        final Button button = new Button(this);
        button.setText("TEST");
        button.setContentDescription("ScreenTestButton");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(params);
        params.gravity = Gravity.BOTTOM;
        FrameLayout rootView = (FrameLayout) findViewById(R.id.contact_list_layout_top);
        rootView.addView(button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (testCount) {
                    case 0: {
                        button.setText("LOGOUT");
                        AlertDialogFragment alertDialogFragment =
                                AlertDialogFragment.newInstancePositiveAndNegativeButton("",
                                        getString(R.string.dialog_message_logout),
                                        getString(R.string.contact_text_logout),
                                        getString(R.string.commons_button_cancel));
                        alertDialogFragment.show(getFragmentManager());
                        break;
                    }
                    case 1: {
                        button.setText("ADD CONTACT");
                        showAddContactDialog();
                        break;
                    }
                    case 2: {
                        button.setText("EDIT CONTACT");
                        EditContactDialogFragment editContactDialogFragment =
                                EditContactDialogFragment.newInstance("999999999999", "name", "kana");
                        editContactDialogFragment.show(getFragmentManager(), "edit contact");
                        break;
                    }
                    case 3: {
                        button.setText("DELETE CONTACT");
                        AlertDialogFragment deleteContactDialogFragment =
                                AlertDialogFragment.newInstancePositiveAndNegativeButton(
                                        getString(R.string.roster_title_delete_contact),
                                        MessageUtil.createMessageWithLineSeparator(
                                                getString(R.string.roster_message_delete_confirm),
                                                "name",
                                                "999999999999"),
                                        getString(R.string.commons_button_ok),
                                        getString(R.string.commons_button_cancel)
                                );
                        deleteContactDialogFragment.show(getFragmentManager());
                        break;
                    }
                    case 4: {
                        button.setText("WAITING ACCEPT");
                        Contact contact = new Contact.Builder()
                                .cid("999999999999")
                                .name("name")
                                .nameKana("")
                                .presenceStateType(Session.PresenceStateType.OFFLINE)
                                .build();
                        showWaitingForAcceptanceDialog(contact);
                        break;
                    }
                    case 5: {
                        button.setText("REQUEST FROM");
                        Contact contact = new Contact.Builder()
                                .cid("999999999999")
                                .name("name")
                                .nameKana("")
                                .presenceStateType(Session.PresenceStateType.OFFLINE)
                                .build();
                        showRequestFromContactDialog(contact);
                        break;
                    }
                    case 6: {
                        button.setText("CONTACT PROGRESS");
                        showContactProgressDialog(getString(R.string.subscription_dialog_processing));
                        break;
                    }
                    case 7: {
                        button.setText("ROSTER COMMON");
                        SessionException exception = new SessionException(SessionError.ADD_CONTACT_REQUEST_FAILED, "message");
                        mHandler.sendMessage(mHandler.obtainMessage(CONTACT_REQUEST_FAILED, exception));
                        break;
                    }
                    case 8: {
                        button.setText("ROSTER CID IS SELF");
                        SessionException exception = new SessionException(SessionError.ADD_CONTACT_REQUEST_FAILED,
                                SessionDetailError.CONTACT_ERROR_CID_IS_SELF, "message");
                        mHandler.sendMessage(mHandler.obtainMessage(CONTACT_REQUEST_FAILED, exception));
                        break;
                    }
                    case 9: {
                        button.setText("ROSTER INVALID KANA");
                        SessionException exception = new SessionException(SessionError.ADD_CONTACT_REQUEST_FAILED,
                                SessionDetailError.CONTACT_ERROR_INVALID_NAME_KANA_CHARACTER, "message");
                        mHandler.sendMessage(mHandler.obtainMessage(CONTACT_REQUEST_FAILED, exception));
                        break;
                    }
                    case 10: {
                        button.setText("ROSTER ID NOT EXIST");
                        SessionException exception = new SessionException(SessionError.ADD_CONTACT_REQUEST_FAILED,
                                SessionDetailError.CONTACT_ERROR_UDC_ID_NOT_EXIST, "message");
                        mHandler.sendMessage(mHandler.obtainMessage(CONTACT_REQUEST_FAILED, exception));
                        break;
                    }
                    case 11: {
                        button.setText("ROSTER SIZE SELF");
                        SessionException exception = new SessionException(SessionError.ADD_CONTACT_REQUEST_FAILED,
                                SessionDetailError.CONTACT_ERROR_SIZE_SELF, "message");
                        mHandler.sendMessage(mHandler.obtainMessage(CONTACT_REQUEST_FAILED, exception));
                        break;
                    }
                    case 12: {
                        button.setText("ROSTER SIZE ANOTHER");
                        SessionException exception = new SessionException(SessionError.ADD_CONTACT_REQUEST_FAILED,
                                SessionDetailError.CONTACT_ERROR_SIZE_ANOTHER, "message");
                        mHandler.sendMessage(mHandler.obtainMessage(CONTACT_REQUEST_FAILED, exception));
                        break;
                    }
                    case 13: {
                        button.setText("ROSTER REGISTERED");
                        SessionException exception = new SessionException(SessionError.ADD_CONTACT_REQUEST_FAILED,
                                SessionDetailError.CONTACT_ERROR_REGISTERED, "message");
                        mHandler.sendMessage(mHandler.obtainMessage(CONTACT_REQUEST_FAILED, exception));
                        break;
                    }
                    case 14: {
                        button.setText("ROSTER UNREGISTERED");
                        SessionException exception = new SessionException(SessionError.EDIT_CONTACT_REQUEST_FAILED,
                                SessionDetailError.CONTACT_ERROR_UNREGISTERED, "message");
                        mHandler.sendMessage(mHandler.obtainMessage(CONTACT_REQUEST_FAILED, exception));
                        break;
                    }
                    case 15: {
                        String items[] = {getString(R.string.contact_button_call),
                                getString(R.string.contact_text_restricted_conference),
                                getString(R.string.commons_button_cancel)
                        };
                        button.setText("CALL");
                        ConnectionDialogFragment fragment = ConnectionDialogFragment.newInstance(items);
                        fragment.show(getFragmentManager(), "call");
                        break;
                    }
                    case 16: {
                        String items[] = {getString(R.string.contact_button_call),
                                getString(R.string.commons_button_cancel)
                        };
                        button.setText("JOIN");
                        ConnectionDialogFragment fragment = ConnectionDialogFragment.newInstance(items);
                        fragment.show(getFragmentManager(), "call");
                        break;
                    }
                    case 17: {
                        button.setText("DIRECT CALL");
                        showDirectCallDialog();
                        break;
                    }
                    case 18: {
                        button.setText("PIN");
                        showPrivateCodeDialog(null);
                        break;
                    }
                    case 19: {
                        button.setText("CALLING");

                        ProgressDialogFragment fragment = ProgressDialogFragment
                                .newInstance(getString(R.string.contact_dialog_startconnection),
                                        MessageUtil.createMessageWithLineSeparator(
                                                getString(R.string.contact_dialog_inviting),
                                                "name",
                                                "999999999999"), true);
                        fragment.show(getFragmentManager(), "call progress");

                        break;
                    }
                    case 20: {
                        button.setText("CONNECTING");
                        showConnectingDialog();
                        break;
                    }
                    case 21: {
                        button.setText("CALL CANCELED");
                        showInformationDialog(getString(R.string.call_canceled));
                        break;
                    }
                    case 22: {
                        button.setText("CONFERENCE FINISHED");
                        AlertDialogFragment dialogFragment =
                                AlertDialogFragment.newInstanceWithPositiveButton(getString(R.string.commons_text_information),
                                        getString(R.string.message_conference_finished),
                                        getString(R.string.commons_button_ok));
                        dialogFragment.show(getFragmentManager());
                        break;
                    }
                    case 23: {
                        button.setText("DEVICE");
                        ConferenceSettingDialogFragment settingDialog = ConferenceSettingDialogFragment.newInstance(getString(R.string.device_setting_title), getString(R.string.commons_button_ok));
                        settingDialog.show(getFragmentManager());
                        break;
                    }
                    case 24: {
                        button.setText("SERVICE");
                        showErrorServiceConnectDialog();
                        break;
                    }
                    case 25: {
                        // Turns off auto-upload first, so the start-timeout error shows the
                        // report-offering variant of showErrorReportDialog.
                        PreferenceManager.mCurrentAutoUploadFlag = false;
                        button.setText("START TIMEOUT");
                        onConferenceErrorExecute(new ConferenceException(ConferenceError.
                                START_CONFERENCE_FAILED, ConferenceDetailError.TIME_OUT, "message"));
                        break;
                    }
                    case 26: {
                        button.setText("CODE NOT FOUND");
                        showErrorDialog(getString(R.string.call_private_code_not_found, "999999999999"));
                        break;
                    }
                    case 27: {
                        button.setText("WRONG CODE");
                        showErrorDialog(getString(R.string.error_contact_wrong_code));
                        break;
                    }
                    case 28: {
                        button.setText("SERVER MISMATCH");
                        onConferenceErrorExecute(new ConferenceException(ConferenceError.
                                JOIN_FAILED, ConferenceDetailError.CONFERENCE_ERROR_V_SERVER_MISMATCH, "message"));
                        break;
                    }
                    case 29: {
                        button.setText("CONNECTION LIMIT");
                        onConferenceErrorExecute(new ConferenceException(ConferenceError.
                                JOIN_FAILED, ConferenceDetailError.CONFERENCE_ERROR_CONNECTION_LIMIT, "message"));
                        break;
                    }
                    case 30: {
                        button.setText("FATAL");
                        onConferenceErrorExecute(new ConferenceException(ConferenceError.
                                INTERNAL_ERROR, null, "message"));
                        break;
                    }
                    case 31: {
                        Contact contact = new Contact.Builder()
                                .cid("999999999999")
                                .name("name")
                                .nameKana("")
                                .presenceStateType(Session.PresenceStateType.OFFLINE)
                                .build();
                        ServiceBinder.getService().setCalledContact(contact);
                        button.setText("CONNECT");
                        onConferenceErrorExecute(new ConferenceException(ConferenceError.
                                COMMON_ERROR, null, "message"));
                        break;
                    }
                    case 32: {
                        button.setText("COULD NOT START");
                        onConferenceErrorExecute(new ConferenceException(ConferenceError.
                                COMMON_ERROR, ConferenceDetailError.CONFERENCE_ERROR_STATE_ANOTHER, "message"));
                        break;
                    }
                    case 33: {
                        button.setText("INVITE FAILED");
                        onConferenceErrorExecute(new ConferenceException(ConferenceError.
                                INVITE_FAILED, null, "message"));
                        break;
                    }
                    case 34: {
                        button.setText("INVITE TIMEOUT");
                        onConferenceErrorExecute(new ConferenceException(ConferenceError.
                                INVITE_FAILED, ConferenceDetailError.TIME_OUT, "message"));
                        break;
                    }
                    case 35: {
                        button.setText("REJECT");
                        mHandler.sendEmptyMessage(REJECTED);
                        break;
                    }
                    case 36: {
                        button.setText("DIRECT CALL RECEIVED");
                        mHandler.sendEmptyMessage(DIRECT_CALL_REQUEST_RECEIVED);
                        break;
                    }
                    case 37: {
                        button.setText("RINGING");
                        // Simulates an incoming call: auto-answer is switched off and the state
                        // set to RINGING so onNewIntent opens the ringing screen instead of
                        // answering.
                        PreferenceManager.saveAutoAnswering(getApplicationContext(), false);

                        ServiceBinder.getService().setCallState(CallState.RINGING);

                        Intent onRingingIntent = new Intent(getApplicationContext(), AudienceActivity.class);
                        onRingingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        onRingingIntent.putExtra("cid", "999999999999");
                        onRingingIntent.putExtra("name", "name");
                        onNewIntent(onRingingIntent);
                        break;
                    }
                    default:
                        break;
                }
                testCount++;
                // 38 steps (0 to 37), then the cycle starts again.
                if (testCount == 38)
                    testCount = 0;
            }
        });

    }

    /**
     * With auto-upload on, only the error is shown. Otherwise the dialog offers the report screen
     * on the positive button, while OK on the negative button just closes it.
     */
    private void showErrorReportDialog(ConferenceException e) {
        String message = ConferenceErrorUtil.getMessage(this, e.getError(), e.getDetailError());
        if (PreferenceManager.getCurrentAutoUploadFlag()) {
            showErrorDialog(message);
        } else {
            AlertDialogFragment dialogFragment =
                    AlertDialogFragment.newInstancePositiveAndNegativeButton(
                            getString(R.string.error_dialog_title),
                            message,
                            getString(R.string.settings_text_report),
                            getString(R.string.commons_button_ok));
            dialogFragment.show(getFragmentManager());
            dialogFragment.setDialogListener(new AlertDialogListener() {
                @Override
                public void onPositiveClick() {
                    startActivity(new Intent(getApplication(), LogReportActivity.class));
                    clearContactListSelected();
                }

                @Override
                public void onNegativeClick() {
                    clearContactListSelected();
                }

                @Override
                public void onCancel() {
                    clearContactListSelected();
                }

                @Override
                public void onDismissExclusiveDialog() {
                    clearContactListSelected();
                }
            });
        }
    }

    /**
     * Explains a service-status failure; the Japanese text adds an inquiries line. OK closes the
     * dialog and the other button opens the service-status screen.
     */
    private void showErrorServiceConnectDialog() {
        String message;
        if (LanguageUtil.isJapanese()) {
            String errorMessage = getString(R.string.error_common_service_status_maintenance, getString(R.string.maintenance_url_ja));
            String inquireMessage = getString(R.string.error_common_service_status_inquirie, getString(R.string.inquiries_url));
            message = MessageUtil.createMessageWithLineSeparator(getString(R.string.error_common_service_status_error), errorMessage, inquireMessage);
        } else {
            String errorMessage = getString(R.string.error_common_service_status_maintenance, getString(R.string.maintenance_url_global));
            message = MessageUtil.createMessageWithLineSeparator(getString(R.string.error_common_service_status_error), errorMessage);
        }

        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstancePositiveAndNegativeButton(
                getString(R.string.error_conference_service_status_title),
                message,
                getString(R.string.commons_button_ok),
                getString(R.string.commons_text_service_status));
        dialogFragment.show(getFragmentManager());
        dialogFragment.setDialogListener(new AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                clearContactListSelected();
            }

            @Override
            public void onNegativeClick() {
                startActivity(new Intent(getApplication(), ServiceStatusActivity.class));
                clearContactListSelected();
            }

            @Override
            public void onCancel() {
                clearContactListSelected();
            }

            @Override
            public void onDismissExclusiveDialog() {
                clearContactListSelected();
            }
        });

        // The error flag is reset once the dialog is shown, so the same detection does not produce
        // a second dialog on the next conference result.
        ServiceBinder.getService().getServiceStatusProvider().resetIsServiceStatusError();
    }
}
