package jp.co.velralio.ucs.UcsClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.velralio.mibevo.ShadowMibevoJniWrapper;

import com.velralio.vc.ConferenceException;
import com.velralio.vc.ConferenceListener;

import jp.co.velralio.ucs.UcsClient.util.SoundUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.lang.reflect.Proxy;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Conference set-up shared by the call tests, on top of {@link LocalApp}: the engine's activation
 * files, a logged-in user with one contact, and the conference server's and the peer's side of
 * the signalling, played through the XMPP driver.
 */
public class ConferenceFixture {

    public static final String FRIEND = "100000000002";
    public static final String FRIEND_JID = FRIEND + "@localhost/UCS";
    public static final String CONF_ID = "room1@conference.localhost";

    private final LocalApp app;

    public ConferenceFixture(LocalApp app) {
        this.app = app;
        playTones();
        // SoundUtil keeps its player in a static field, which outlives a test.
        SoundUtil.stopSound();
    }

    /** Robolectric's MediaPlayer plays any tone SoundUtil gives it. */
    public static void playTones() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Writes s1, s2, s3 into the app's files dir, as the engine does on activation. */
    public void activate() throws IOException {
        for (String name : new String[] {"s1", "s2", "s3"}) {
            new File(app.app.getFilesDir(), name).createNewFile();
        }
    }

    /** Logs in with FRIEND in the roster, whose presence is then show/status ("" for available). */
    public AudienceActivity logInWithFriend(String show, String status) {
        app.server.addToRoster(LocalApp.CID, FRIEND, "Hanako", "both", "");
        AudienceActivity audience = (AudienceActivity) app.logIn();
        app.xmpp.presence(FRIEND_JID, "Available", show, status);
        return audience;
    }

    /** Taps the contact in the contact list, then the item of the call dialog. */
    public void callFromList(AudienceActivity audience, String cid, int item) {
        ListView list = audience.findViewById(R.id.contact_list);
        app.host.runUntil(() -> position(list, cid) >= 0);
        int position = position(list, cid);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        chooseItem(audience, item);
    }

    /** Taps the item of the call dialog showing. */
    public void chooseItem(Activity activity, int item) {
        app.host.runUntil(() -> activity.getFragmentManager().findFragmentByTag("call") != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("call");
        ListView items = dialog.getDialog().findViewById(R.id.connection_dialog_button_list);
        items.performItemClick(null, item, item);
    }

    private static int position(ListView list, String cid) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ContactListCellContact
                    && ((ContactListCellContact) item).getContact().getCid().equals(cid)) {
                return i;
            }
        }
        return -1;
    }

    /** The signalling bodies the app sent, as JSON, whose call_type is the one given. */
    public List<JSONObject> signals(String callType) {
        List<JSONObject> found = new ArrayList<>();
        for (String argument : app.xmpp.sent("sendMessage")) {
            try {
                JSONObject body = new JSONObject(new JSONObject(argument).getString("body"));
                if (callType.equals(body.optString("call_type"))) {
                    found.add(body.put("to", new JSONObject(argument).getString("to")));
                }
            } catch (JSONException e) {
                // a peer message whose body is not the signalling's
            }
        }
        return found;
    }

    /** Waits until the app has sent a signalling message of this call_type, and returns the last. */
    public JSONObject awaitSignal(String callType) {
        app.host.runUntil(() -> !signals(callType).isEmpty());
        List<JSONObject> all = signals(callType);
        return all.get(all.size() - 1);
    }

    /** A signalling message from the conference server. */
    public void signal(Object... namesAndValues) {
        try {
            JSONObject body = new JSONObject();
            for (int i = 0; i < namesAndValues.length; i += 2) {
                body.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            app.xmpp.message("conference.localhost", body.toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** A signalling response carrying the media room's fields. */
    public void signalWithRoom(Object... namesAndValues) {
        List<Object> all = new ArrayList<>(List.of(namesAndValues));
        all.addAll(List.of("v_id", "room-user", "v_password", "room-password", "pak", "pak",
                "loctag", "loc", "vmaddress", "vm", "v_host", "localhost", "v_port", 17992,
                "v_secured", 1, "v_portal_uri", "https://localhost:18080/portal"));
        signal(all.toArray());
    }

    /** Plays the invite the app sent to FRIEND: the peer rings (180), then accepts (200). */
    public void answerInvite() {
        awaitSignal("invite");
        signal("message_type", "response", "call_type", "invite", "code", 180,
                "from", FRIEND_JID, "conf_id", CONF_ID);
        signalWithRoom("message_type", "response", "call_type", "invite", "code", 200,
                "from", FRIEND_JID, "conf_id", CONF_ID);
    }

    /** A peer app's message from FRIEND: {"protocol": protocol, "body": {namesAndValues}}. */
    public void peer(String protocol, Object... namesAndValues) {
        try {
            JSONObject body = new JSONObject();
            for (int i = 0; i < namesAndValues.length; i += 2) {
                body.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            app.xmpp.message(FRIEND_JID, new JSONObject().put("protocol", protocol).put("body", body).toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the app has sent FRIEND a peer message of this name, and returns the last body. */
    public JSONObject awaitPeerMessage(String name) {
        app.host.runUntil(() -> peerMessages(name).size() > 0);
        List<JSONObject> all = peerMessages(name);
        return all.get(all.size() - 1);
    }

    public List<JSONObject> peerMessages(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (String argument : app.xmpp.sent("sendMessage")) {
            try {
                JSONObject message = new JSONObject(new JSONObject(argument).getString("body"));
                if (message.has("protocol") && name.equals(message.getJSONObject("body").optString("name"))) {
                    found.add(message.getJSONObject("body"));
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return found;
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the alert dialog showing last. */
    public void press(int button) {
        app.host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    /**
     * Touches the middle of the view where the user sees it: the window hands the touch to
     * whatever shows there, as a finger's would be.
     */
    public void tap(View view) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError(view.getResources().getResourceEntryName(view.getId())
                    + " does not show: " + view.getWidth() + "x" + view.getHeight() + " px");
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits until the alert dialog showing last has a message starting with this text. */
    public void awaitDialogStarting(String text) {
        app.host.runUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage() != null
                    && shadowOf(dialog).getMessage().toString().startsWith(text);
        });
    }

    /** The conference errors the service reports from now on. */
    public List<ConferenceException> recordErrors() {
        List<ConferenceException> errors = new CopyOnWriteArrayList<>();
        app.host.getService().addConferenceListener((ConferenceListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ConferenceListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onConferenceError")) {
                        errors.add((ConferenceException) args[0]);
                    }
                    return method.getDeclaringClass() == Object.class ? method.invoke(this, args) : null;
                }));
        return errors;
    }

    /** Activated, logged in with FRIEND available, FRIEND called and the call accepted: the screen. */
    public ConferenceActivity inConference() throws IOException {
        activate();
        AudienceActivity audience = logInWithFriend("", "");
        callFromList(audience, FRIEND, 0);
        answerInvite();
        return enterRoom();
    }

    /** The device's built-in cameras: 0 at the back, 1 at the front. */
    public static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** Waits for ConferenceActivity, then the media room joins the app: the conference is active. */
    public ConferenceActivity enterRoom() {
        ConferenceActivity conference = (ConferenceActivity) app.host.runUntil(
                () -> app.host.current() instanceof ConferenceActivity);
        awaitSignal("join");
        ShadowMibevoJniWrapper.joinConference();
        app.host.runUntil(() -> app.host.getService().getConferenceState() == VCService.ConferenceState.ACTIVE);
        return conference;
    }
}
