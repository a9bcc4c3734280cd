/*
 * Shows the incoming-call dialog, possibly over the lock screen, and reports the user's choice to
 * the caller through setResult and finish. The caller's cid and name come from the launch Intent,
 * or from the saved state after recreation. They are shown in a ConferenceSettingDialogFragment
 * with accept and reject buttons. Between onStart and onStop the activity listens to the service's
 * session and conference events, and posts logout, errors and a cancelled invite to mHandler,
 * which ends the screen with an error or cancel result. Accepting first stores the dialog's
 * camera, mic and speaker mute choices in PreferenceManager.
 */
package jp.co.velralio.ucs.UcsClient;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.velralio.vc.Conference;
import com.velralio.vc.ConferenceException;
import com.velralio.vc.ConferenceListener;
import com.velralio.vc.Contact;
import com.velralio.vc.SessionException;
import com.velralio.vc.SessionListener;
import com.velralio.vc.State;

import jp.co.velralio.ucs.UcsClient.dialog.AlertDialogListener;
import jp.co.velralio.ucs.UcsClient.dialog.ConferenceSettingDialogFragment;
import jp.co.velralio.ucs.UcsClient.util.MessageUtil;
import jp.co.velralio.ucs.UcsClient.util.TestUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 着信ダイアログを表示するActivity.
 */
public class OnRingingActivity extends BaseActivity implements SessionListener,
        ConferenceListener, ServiceConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(OnRingingActivity.class);

    public static final String INTENT_PARAM_CID = "cid";
    public static final String INTENT_PARAM_NAME = "name";

    /**
     * 着信許可
     */
    public static final int RESULT_CODE_ACCEPT = RESULT_FIRST_USER;
    /**
     * 着信拒否
     */
    public static final int RESULT_CODE_REJECT = RESULT_FIRST_USER + 1;
    /**
     * 着信取り消し
     */
    public static final int RESULT_CODE_CANCEL = RESULT_FIRST_USER + 2;
    /**
     * エラー
     */
    public static final int RESULT_CODE_ERROR = RESULT_FIRST_USER + 3;

    /**
     * Message codes posted by the listener callbacks. handleMessage maps SESSION_ERROR_RECEIVED,
     * CONFERENCE_ERROR_RECEIVED and LOGOUT to RESULT_CODE_ERROR, and INVITE_CANCELLED to
     * RESULT_CODE_CANCEL.
     */
    static final int SESSION_ERROR_RECEIVED = 100;
    static final int CONFERENCE_ERROR_RECEIVED = 101;
    static final int LOGOUT = 102;
    static final int INVITE_CANCELLED = 103;

    /**
     * Built with the looper of the thread that constructs the activity, so listener callbacks that
     * post here have setResult and finish run on that thread. The exception attached to error
     * messages is not read, and any other what value is ignored.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            LOGGER.info(String.format("handleMessage(what=%d)", msg.what));
            switch (msg.what) {
                case SESSION_ERROR_RECEIVED:
                    setResult(RESULT_CODE_ERROR);
                    finish();
                    return;
                case CONFERENCE_ERROR_RECEIVED:
                    setResult(RESULT_CODE_ERROR);
                    finish();
                    return;
                case LOGOUT:
                    setResult(RESULT_CODE_ERROR);
                    finish();
                    return;
                case INVITE_CANCELLED:
                    setResult(RESULT_CODE_CANCEL);
                    finish();
                    return;
            }
        }
    };

    /**
     * Bundle keys for the caller's cid and name, written in onSaveInstanceState and read back in
     * onCreate when the activity is recreated.
     */
    static final String INSTANCE_STATE_CID = "cid";
    static final String INSTANCE_STATE_NAME = "name";

    ConferenceSettingDialogFragment ringingDialog;
    String cid;
    String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the service check so the ringing screen can appear over the keyguard and wake
        // the display.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
        if (ServiceBinder.getService() == null) {
            LOGGER.warn("Service is killing by OS");
            finish();
            return;
        }
        // 画面回転時
        if (savedInstanceState != null) {
            cid = savedInstanceState.getString(INSTANCE_STATE_CID, "");
            name = savedInstanceState.getString(INSTANCE_STATE_NAME, "");
        } else {
            // インテントから着信者情報を取得する
            Intent intent = getIntent();

            if (intent == null) {
                LOGGER.info("intent parameter is null");
                setResult(RESULT_CODE_ERROR);
                finish();
                return;
            }
            cid = intent.getStringExtra(INTENT_PARAM_CID);
            name = intent.getStringExtra(INTENT_PARAM_NAME);
        }

        // A launch Intent missing either extra ends the screen with RESULT_CODE_ERROR before any
        // dialog is created.
        if (cid == null || name == null) {
            LOGGER.info("intent parameter is null");
            setResult(RESULT_CODE_ERROR);
            finish();
            return;
        }
        LOGGER.info(String.format("onCreate() cid=%s name=%s",cid,name));

        // 着信ダイアログを表示する.
        ringingDialog = ConferenceSettingDialogFragment.newInstance("",
                MessageUtil.createMessageWithLineSeparator(this.getString(R.string.contact_dialog_ringing), name, cid),
                this.getString(R.string.contact_button_accept),
                this.getString(R.string.contact_button_reject));
        // Every button path except onCancel sets a result before finishing; onCancel only
        // finishes, and only in screen-test mode.
        ringingDialog.setDialogListener(new AlertDialogListener() {

            @Override
            public void onPositiveClick() {
                // The dialog's mute toggles are persisted only on accept; rejecting leaves the
                // stored settings unchanged.
                PreferenceManager.saveCameraMute(getApplicationContext(), ringingDialog.isCameraMute());
                PreferenceManager.saveMicMute(getApplicationContext(), ringingDialog.isMicMute());
                PreferenceManager.saveSpeakerMute(getApplicationContext(), ringingDialog.isSpeakerMute());
                setResult(RESULT_CODE_ACCEPT);
                finish();
            }

            @Override
            public void onNegativeClick() {
                setResult(RESULT_CODE_REJECT);
                finish();
            }

            @Override
            public void onCancel() {
                if(TestUtil.isScreenTest()) {
                    finish();
                }
            }

            @Override
            public void onDismissExclusiveDialog() {
                setResult(RESULT_CODE_ERROR);
                finish();
            }

        });
        // Outside screen-test mode the dialog cannot be cancelled by back or an outside touch, so
        // the user has to press accept or reject.
        if(TestUtil.isScreenTest()) {
            ringingDialog.setCancelable(true);
        } else {
            ringingDialog.setCancelable(false);
        }
        ringingDialog.show(this.getFragmentManager());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(INSTANCE_STATE_CID, cid);
        outState.putString(INSTANCE_STATE_NAME, name);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (ServiceBinder.getService() == null) {
            setResult(RESULT_CODE_ERROR);
            finish();
            return;
        }
        // Checked on every start, so a screen that comes back after the service went offline or
        // left the RINGING state closes with RESULT_CODE_CANCEL.
        if (ServiceBinder.getService().getState() != State.Online
                || ServiceBinder.getService().getCallState() != VCService.CallState.RINGING) {
            setResult(RESULT_CODE_CANCEL);
            finish();
            return;
        }
        // Registered here and removed in onStop, so events are only received while the activity is
        // started.
        ServiceBinder.getService().addSessionListener(this);
        ServiceBinder.getService().addConferenceListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The exit animation is suppressed only when the activity is finishing; an ordinary pause
        // keeps the default transition.
        if (isFinishing()) {
            // アニメーション停止
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Drops messages still queued, so a callback posted just before stopping cannot set a
        // result or finish afterwards.
        mHandler.removeCallbacksAndMessages(null);

        if (ServiceBinder.getService() != null) {
            ServiceBinder.getService().removeSessionListener(this);
            ServiceBinder.getService().removeConferenceListener(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super keeps the default back handling from running, so
        // back cannot close the incoming-call screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 何もしない
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLogout(String reason) {
        // 接続エラー
        mHandler.sendEmptyMessage(LOGOUT);
    }

    @Override
    public void onError(SessionException arg0) {
        // エラー発生を通知し、画面を終了する.
        mHandler.sendMessage(mHandler.obtainMessage(SESSION_ERROR_RECEIVED, arg0));
    }

    @Override
    public void onInviteCancelled() {
        // 着信取消を行う
        mHandler.sendEmptyMessage(INVITE_CANCELLED);
    }

    @Override
    public void onConferenceError(ConferenceException arg0) {
        // エラー発生を通知し、画面を終了する.
        mHandler.sendMessage(mHandler.obtainMessage(CONFERENCE_ERROR_RECEIVED, arg0));
    }

    /**
     * ServiceConnection and the remaining listener callbacks are implemented empty; this activity
     * reacts only to logout, errors and invite cancellation.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
    }

    @Override
    public void onAuthSuccess() {
    }

    @Override
    public void onRinging(Contact arg0) {
    }

    @Override
    public void onInviteTrying() {
    }

    @Override
    public void onRejected(Contact arg0) {
    }

    @Override
    public void onAccepted(Contact arg0) {
    }

    @Override
    public void onConferenceActive(boolean arg0, String arg1) {
    }

    @Override
    public void onRoomCreated() {
    }

    @Override
    public void onInviting() {
    }

    @Override
    public void onConferenceEnded() {
    }

    @Override
    public void onLeaving() {
    }

    @Override
    public void onJoinAccepted(String arg0) {
    }

    @Override
    public void onLogin() {
    }

    @Override
    public void onParticipantDoubleTapped(String arg0, Conference.MediaType arg1) {
    }

    @Override
    public void onApplicationShareStateChanged(boolean arg0) {
    }

    /**
     * Messageを受信するHandlerを差し替える.
     *
     * @param handler 差し替えるHandler
     */
    void setHandler(Handler handler) {
        // After a swap, later callbacks post to the new handler, and onStop clears the new
        // handler's queue rather than the old one.
        this.mHandler = handler;
    }

    /**
     * @return mHandler
     */
    Handler getHandler() {
        return this.mHandler;
    }
}
