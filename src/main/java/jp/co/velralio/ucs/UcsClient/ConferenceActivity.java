/*
 * Shows a running conference and its controls. onCreate registers this activity with the VCService
 * from ServiceBinder, then either starts the conference or re-attaches to the one still running
 * after recreation. It embeds the service's video view and builds the buttons, menu and attendee
 * panel. Service callbacks only post message codes to mHandler, which dispatches them on the UI
 * thread and ignores them until isConferenceAttached is true. Shared state is the VR and view mode
 * (kept across recreation in the saved Bundle), the camera id, the attendee rows and the set of
 * recording cids. The screen ends through finishConference, which sets the result for
 * AudienceActivity; onDestroy stops a conference still running when the activity is finishing.
 */
package jp.co.velralio.ucs.UcsClient;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velralio.vc.Bandwidth;
import com.velralio.vc.CameraController;
import com.velralio.vc.Conference;
import com.velralio.vc.ConferenceException;
import com.velralio.vc.ConferenceListener;
import com.velralio.vc.Contact;
import com.velralio.vc.VCException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.velralio.ucs.UcsClient.all_mute.AllMuteRequestListener;
import jp.co.velralio.ucs.UcsClient.participant.ParticipantCellViewSetting;
import jp.co.velralio.ucs.UcsClient.preference_manager.ConferencePreferenceManager;
import jp.co.velralio.ucs.UcsClient.resend_request.ResendRequestMessageBuilder;
import jp.co.velralio.ucs.UcsClient.state_query.StateQueryListener;
import jp.co.velralio.ucs.UcsClient.static_log_upload.ChangeMicMuteDuringAllMuteStaticLogBuilder;
import jp.co.velralio.ucs.UcsClient.static_log_upload.ChangeMicMuteStaticLogBuilder;
import jp.co.velralio.ucs.UcsClient.static_log_upload.StaticLog;
import jp.co.velralio.ucs.UcsClient.util.NetworkStatusLogger;
import jp.co.velralio.ucs.UcsClient.video_setting.ConfrenceVideoDisplaySettingDialogFragmentListener;
import jp.co.velralio.ucs.UcsClient.vr_mode.VRModeConferenceViewScaleBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-call screen. Started for result by AudienceActivity with the extra "cid" once a call was
 * accepted or joined; it starts the conference media through the service and shows it.
 */
public class ConferenceActivity extends BaseActivity implements ConferenceListener,
        AllMuteRequestListener, StateQueryListener, VCService.HeadsetListener,
        ConfrenceVideoDisplaySettingDialogFragmentListener, View.OnClickListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConferenceActivity.class);

    /**
     * Intent extra key for the conference id. A missing value makes onCreate finish at once, which
     * is the case for the notification intent built in onCreate, since it carries no extras.
     */
    public static final String INTENT_PARAM_CID = "cid";

    /**
     * Result codes read by AudienceActivity.onActivityResult. Any other code makes AudienceActivity
     * show VCService.getLastConferenceError(), or "conference finished" when there is none.
     */
    public static final int RESULT_CODE_START_FAILED = RESULT_FIRST_USER;
    public static final int RESULT_CODE_INTERNAL_ERROR = RESULT_FIRST_USER + 1;
    /**
     * Both a normal end and an end caused by a conference error use RESULT_OK, so AudienceActivity
     * tells them apart only by whether the service stored an error.
     */
    public static final int RESULT_CODE_FINISHED = RESULT_OK;

    /**
     * Codes for mHandler. Service callbacks arrive on worker threads and only post these codes.
     */
    static final int CONFERENCE_ACTIVE = 100;
    static final int CONFERENCE_ENDED = 101;
    static final int CONFERENCE_ERROR_RECEIVED = 102;
    static final int ALL_MUTE_RECEIVED = 103;
    static final int HEADSET_STATE_CHANGED = 104;
    static final int APPLICATION_SHARE_STATE_CHANGED = 105;
    static final int PARTICIPANT_DOUBLE_TAPPED = 106;
    static final int ATTENDEE_LIST_RECEIVED = 107;
    static final int STATE_QUERY_REPLY_RECEIVED = 108;
    /**
     * Unlike the other codes, this one is posted by the activity itself: updateBandwidth re-posts
     * it with a delay, forming a polling chain.
     */
    static final int UPDATE_BANDWIDTH = 109;

    /**
     * Milliseconds between bandwidth polls, so one poll runs about every 5 seconds while the
     * conference is active.
     */
    static final long BANDWIDTH_UPDATE_INTERVAL = 5000;

    /**
     * The Bundle holds enum ordinals under these keys, so restoring depends on the VRMode and
     * ViewMode order being unchanged.
     */
    static final String INSTANCE_STATE_VR_MODE = "vr_mode";
    static final String INSTANCE_STATE_VIEW_MODE = "view_mode";

    /**
     * View modes that show a single stream. The video-setting icons are disabled in them
     * (VideoSettingImageViewBuilder), and a double tap in one of them goes back to the PinP mode.
     */
    private static final List<Conference.ViewMode> FULL_SCREEN_VIEW_MODES = Arrays.asList(
            Conference.ViewMode.SHARE_ONLY,
            Conference.ViewMode.SHARE_IN_VR_VIEW_ANOTHER_ONLY,
            Conference.ViewMode.ANOTHER,
            Conference.ViewMode.SELF);

    /**
     * Menu rows, in display order.
     */
    private final ConferenceMenu[] menuListItems = {
            ConferenceMenu.VR_VIEW,
            ConferenceMenu.CONTACT_NAME,
            ConferenceMenu.AUTO_SCROLL,
            ConferenceMenu.MIC_GAIN
    };

    /**
     * The Handler is built while the activity is constructed, so Looper.myLooper() is the UI
     * thread's looper and every handleMessage branch may touch views.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            LOGGER.info(String.format("handleMessage(what=%d)", msg.what));
            // Nothing to show or finish before this instance holds the conference view.
            if (!isConferenceAttached) {
                return;
            }
            switch (msg.what) {
                case CONFERENCE_ACTIVE:
                    onConferenceActiveExecute();
                    break;
                case CONFERENCE_ENDED:
                    // The service ended the conference, normally after leave() was accepted, so
                    // the screen closes with RESULT_OK.
                    finishConference(RESULT_CODE_FINISHED);
                    break;
                case CONFERENCE_ERROR_RECEIVED:
                    // msg.obj carries the exception passed to onConferenceError.
                    onConferenceErrorExecute((ConferenceException) msg.obj);
                    break;
                case ALL_MUTE_RECEIVED:
                    // The service has already set the state ON and muted the microphone.
                    conferencePreferenceManager.saveMicMute(getApplicationContext(), true);
                    updateMuteButtons();
                    break;
                case HEADSET_STATE_CHANGED:
                    // The service has already applied the gain for the new route.
                    updateMicGainRow(msg.arg1 != 0);
                    break;
                case APPLICATION_SHARE_STATE_CHANGED:
                    // Sharing stopped while the shared stream was shown alone, so the view returns
                    // to the PinP mode for the VR mode; for example, SHARE_IN_VR_VIEW_PINP when
                    // the VR mode is ONE_EYE. Other single-stream modes are left as they are.
                    if (msg.arg1 == 0 && currentViewMode == Conference.ViewMode.SHARE_ONLY) {
                        changeViewMode(getPinpViewMode());
                    }
                    break;
                case PARTICIPANT_DOUBLE_TAPPED:
                    // arg1 holds the MediaType ordinal set in onParticipantDoubleTapped, because a
                    // Message has only int slots, and values()[arg1] turns it back into the enum.
                    onParticipantDoubleTappedExecute((String) msg.obj,
                            Conference.MediaType.values()[msg.arg1]);
                    break;
                case ATTENDEE_LIST_RECEIVED: {
                    @SuppressWarnings("unchecked")
                    List<Contact> contacts = (List<Contact>) msg.obj;
                    // A non-zero arg1 means the list was requested on conference start, so resend
                    // requests are sent as well as the rows being rebuilt.
                    onAttendeeListReceived(contacts, msg.arg1 != 0);
                    break;
                }
                case STATE_QUERY_REPLY_RECEIVED:
                    // arg1 is the recording flag and obj the sender cid from
                    // onStateQueryReplyReceived. Because the set holds each cid once, repeated
                    // replies from the same attendee don't pile up.
                    if (msg.arg1 != 0) {
                        recordingCids.add((String) msg.obj);
                    } else {
                        recordingCids.remove(msg.obj);
                    }
                    // The rows are rebuilt so the panel shows the new recording state without
                    // fetching the list again.
                    updateAttendeeRecording();
                    break;
                case UPDATE_BANDWIDTH:
                    // Each run polls once and schedules the next run itself.
                    updateBandwidth();
                    break;
            }
        }
    };

    /**
     * Conference id from the intent extra, shown in the header; it stays null in an instance that
     * finished at once.
     */
    String cid;
    /**
     * True once this instance started (or re-attached to) the conference and shows its view. A
     * second instance opened from the notification never sets it.
     */
    boolean isConferenceAttached = false;
    /**
     * Set after leave() was accepted; the screen then waits for onConferenceEnded.
     */
    boolean isLeaving = false;

    /**
     * VR mode chosen in the VR dialog, saved in onSaveInstanceState and restored in onCreate; it
     * also decides which PinP or full-screen mode a double tap picks.
     */
    private Conference.VRMode currentVrMode = Conference.VRMode.OFF;
    /**
     * VCService sets SHARE_PINP when the conference becomes active.
     */
    private Conference.ViewMode currentViewMode = Conference.ViewMode.SHARE_PINP;
    /**
     * Camera id this screen last set; -1 means the SDK's automatic choice. switchCamera starts
     * from it while the conference is not active.
     */
    private int cameraDeviceId = -1;

    /**
     * Rows of the attendee panel. onAttendeeListReceived replaces them all, and
     * updateAttendeeRecording rebuilds them in place with fresh recording flags.
     */
    private final List<AttendeeListItem> attendeeListItems = new ArrayList<AttendeeListItem>();
    /**
     * Cids whose latest state-query reply reported recording. Rows built later read their flag
     * from this set.
     */
    private final Set<String> recordingCids = new HashSet<String>();

    private FrameLayout conferenceView;
    private ImageButton cameraMuteButton;
    private ImageButton micMuteButton;
    private ImageButton speakerMuteButton;
    private View switchCameraButton;
    private View leaveButton;
    private View menuButton;
    private View attendeeListButton;
    private View menuLayout;
    private LinearLayout menuListView;
    private View attendeeListLayout;
    private ListView attendeeListView;
    private View vrControlLayout;
    private View zoomInButton;
    private View zoomOutButton;
    private View resetVrViewButton;
    private ImageView bandwidthLevelImage;
    private ImageView bandwidthSendArrowImage;
    private ImageView bandwidthReceiveArrowImage;
    private TextView bandwidthSendText;
    private TextView bandwidthReceiveText;
    private SeekBar micGainSeekBar;
    private TextView micGainValueText;

    /**
     * The adapter reads attendeeListItems and currentViewMode directly, so any change to either
     * needs notifyDataSetChanged.
     */
    private final AttendeeListAdapter attendeeListAdapter = new AttendeeListAdapter();
    private ParticipantCellViewSetting participantCellViewSetting = new ParticipantCellViewSetting();
    private ConferencePreferenceManager conferencePreferenceManager = new ConferencePreferenceManager();
    private ChangeMicMuteStaticLogBuilder changeMicMuteStaticLogBuilder = new ChangeMicMuteStaticLogBuilder();
    private ChangeMicMuteDuringAllMuteStaticLogBuilder changeMicMuteDuringAllMuteStaticLogBuilder =
            new ChangeMicMuteDuringAllMuteStaticLogBuilder();
    private ResendRequestMessageBuilder resendRequestMessageBuilder = new ResendRequestMessageBuilder();
    private VRModeConferenceViewScaleBuilder vrModeConferenceViewScaleBuilder = new VRModeConferenceViewScaleBuilder();

    /**
     * Registered on mHandler in onResume and unregistered in onPause, so display rotations while
     * the screen is visible are passed on to the SDK.
     */
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            // updateOrientation does nothing unless the conference is active.
            updateOrientation();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After the OS killed the process, no service exists to attach to. The screen closes
        // without setResult, so AudienceActivity receives the default RESULT_CANCELED.
        if (ServiceBinder.getService() == null) {
            LOGGER.warn("Service is killing by OS");
            finish();
            return;
        }
        VCService service = ServiceBinder.getService();

        cid = getIntent() == null ? null : getIntent().getStringExtra(INTENT_PARAM_CID);
        if (cid == null) {
            // Opened from the "conference in progress" notification: the running screen, if any,
            // is below this one.
            LOGGER.info("intent parameter is null");
            finish();
            return;
        }
        LOGGER.info(String.format("onCreate() cid=%s", cid));

        setContentView(R.layout.activity_conference);
        // Keeps the display on for the whole call; the flag belongs to this window only.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Incoming calls are rejected while in the conference. AudienceActivity turns this off
        // again when the result comes back.
        service.setAutoRejectMode(true);
        // These callbacks post to mHandler, and onCreate runs on the same thread, so anything
        // posted during startConference is handled only after onCreate returns. By then
        // isConferenceAttached is already set. onDestroy removes all four listeners.
        service.addConferenceListener(this);
        service.addAllMuteRequestListener(this);
        service.addStateQueryListener(this);
        service.addHeadsetListener(this);

        // No saved state means a fresh start. Otherwise the activity was recreated, for example by
        // rotation, and the service still runs the conference.
        if (savedInstanceState == null) {
            try {
                service.startConference(this);
            } catch (IOException e) {
                LOGGER.error("startConference failed.", e);
                finishConference(RESULT_CODE_START_FAILED);
                return;
            }
            // Initial mute and camera settings are applied only on a fresh start; a recreated
            // screen keeps what the service already has.
            applyInitialSettings(service);
        } else {
            // Recreated: the conference keeps running in the service.
            if (service.getConferenceState() == VCService.ConferenceState.INACTIVE) {
                finishConference(RESULT_CODE_FINISHED);
                return;
            }
            currentVrMode = Conference.VRMode.values()[
                    savedInstanceState.getInt(INSTANCE_STATE_VR_MODE, Conference.VRMode.OFF.ordinal())];
            currentViewMode = Conference.ViewMode.values()[
                    savedInstanceState.getInt(INSTANCE_STATE_VIEW_MODE, Conference.ViewMode.SHARE_PINP.ordinal())];
        }

        conferenceView = (FrameLayout) findViewById(R.id.conference_view);
        try {
            // The service owns the video view. onDestroy detaches it with removeAllViews, so the
            // old layout no longer holds it when a recreated screen adds it here; a view that
            // already has a parent can't be added.
            View videoView = service.getVideoConferenceView();
            conferenceView.addView(videoView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (IOException e) {
            LOGGER.error("getVideoConferenceView failed.", e);
            try {
                // Without the view the running conference can't be shown, so it is stopped before
                // the screen closes with RESULT_CODE_INTERNAL_ERROR.
                service.stopConference();
            } catch (IOException e1) {
                LOGGER.warn(e1.toString());
            }
            finishConference(RESULT_CODE_INTERNAL_ERROR);
            return;
        }
        // From here on, mHandler handles messages, onResume and onPause talk to the service, and
        // onDestroy may stop the conference.
        isConferenceAttached = true;

        // setupViews must run first, because createMenuList fills menuListView and applyVrModeView
        // uses vrControlLayout, and both are looked up there.
        setupViews();
        createMenuList();
        applyVrModeView();
        updateMuteButtons();

        // While the conference runs, the notification opens this screen. AudienceActivity puts the
        // logged-in notification back when the result arrives.
        service.showNotification(VCService.NOTIFICATION_ID_VC_STATE,
                R.string.notification_conference_in_progress,
                new Intent(getApplicationContext(), ConferenceActivity.class));

        // On a fresh start, onConferenceActiveExecute starts the polling when the conference
        // becomes active.
        if (savedInstanceState != null && service.getConferenceState() == VCService.ConferenceState.ACTIVE) {
            // Recreated while active: only the indicator is restarted; the resend request was
            // already sent by the first instance.
            mHandler.sendEmptyMessage(UPDATE_BANDWIDTH);
        }
    }

    /**
     * Mute choices made before the call (PreferenceManager) and the saved camera. The SDK keeps
     * them and applies them when the conference becomes active. A conference already known to be
     * all-muted starts with the microphone muted.
     */
    private void applyInitialSettings(VCService service) {
        try {
            service.setCameraMute(PreferenceManager.isCameraMute(getApplicationContext()));
            // The microphone starts muted if either the saved choice or a known all-mute asks for
            // it. For example, an unmuted preference with the all-mute state ON gives
            // setMicrophoneMute(true).
            service.setMicrophoneMute(PreferenceManager.isMicMute(getApplicationContext())
                    || service.getAllMuteState().isOn());
            service.setSpeakerMute(PreferenceManager.isSpeakerMute(getApplicationContext()));
        } catch (IOException e) {
            LOGGER.warn(e.toString());
        }

        try {
            int deviceId = findCameraDeviceId(service, PreferenceManager.loadCameraType(getApplicationContext()));
            // When -1 comes back, the SDK keeps its automatic choice and cameraDeviceId stays -1.
            if (deviceId != -1) {
                service.setCameraDevice(deviceId);
                cameraDeviceId = deviceId;
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to set the camera device. " + e.toString());
        }
    }

    /**
     * Device id of the first camera of the saved type, or -1 (the SDK's automatic choice) when
     * there is none or the UVC camera is not connected.
     */
    private int findCameraDeviceId(VCService service, CameraHolder.CameraType cameraType) throws IOException {
        CameraController.CameraType wanted;
        // Maps the app's stored camera type to the SDK's; any other stored value keeps the
        // automatic choice.
        switch (cameraType) {
            case FRONT:
                wanted = CameraController.CameraType.FRONT;
                break;
            case BACK:
                wanted = CameraController.CameraType.BACK;
                break;
            case UVC:
                // A UVC preference while no UVC camera is connected falls back to the automatic
                // choice instead of the first UVC id.
                if (!service.isCameraConnected()) {
                    return -1;
                }
                wanted = CameraController.CameraType.UVC;
                break;
            default:
                return -1;
        }
        // Ids run from 0 to count-1, and the lowest id of the wanted type wins. For example, types
        // [BACK, FRONT, FRONT] with FRONT wanted give 1.
        int count = service.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            if (service.getCameraType(i) == wanted) {
                return i;
            }
        }
        return -1;
    }

    private void setupViews() {
        TextView cidText = (TextView) findViewById(R.id.conference_cid_text);
        cidText.setText(cid);

        cameraMuteButton = (ImageButton) findViewById(R.id.camera_mute_button);
        micMuteButton = (ImageButton) findViewById(R.id.mic_mute_button);
        speakerMuteButton = (ImageButton) findViewById(R.id.speaker_mute_button);
        switchCameraButton = findViewById(R.id.conference_switch_camera_button);
        leaveButton = findViewById(R.id.conference_leave_button);
        menuButton = findViewById(R.id.conference_menu_button);
        attendeeListButton = findViewById(R.id.attendee_list_button);
        zoomInButton = findViewById(R.id.zoom_in_button);
        zoomOutButton = findViewById(R.id.zoom_out_button);
        resetVrViewButton = findViewById(R.id.reset_vr_view_button);

        // All ten buttons share this activity's onClick, which tells them apart by object
        // identity.
        View[] buttons = {cameraMuteButton, micMuteButton, speakerMuteButton, switchCameraButton,
                leaveButton, menuButton, attendeeListButton, zoomInButton, zoomOutButton, resetVrViewButton};
        for (View button : buttons) {
            button.setOnClickListener(this);
        }

        menuLayout = findViewById(R.id.conference_menu_layout);
        menuListView = (LinearLayout) findViewById(R.id.conference_menu_list);
        attendeeListLayout = findViewById(R.id.attendee_list_layout);
        attendeeListView = (ListView) findViewById(R.id.attendee_list);
        attendeeListView.setAdapter(attendeeListAdapter);
        vrControlLayout = findViewById(R.id.vr_control_layout);

        bandwidthLevelImage = (ImageView) findViewById(R.id.bandwidth_level_image);
        bandwidthSendArrowImage = (ImageView) findViewById(R.id.bandwidth_send_arrow_image);
        bandwidthReceiveArrowImage = (ImageView) findViewById(R.id.bandwidth_receive_arrow_image);
        bandwidthSendText = (TextView) findViewById(R.id.bandwidth_send_text);
        bandwidthReceiveText = (TextView) findViewById(R.id.bandwidth_receive_text);
    }

    /**
     * Builds the menu rows from ConferenceMenu into a plain LinearLayout, so every row (including
     * the VR row's menu_sub_text) exists as long as the screen does.
     */
    private void createMenuList() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Clears any old rows so calling this again doesn't duplicate the menu.
        menuListView.removeAllViews();

        for (final ConferenceMenu item : menuListItems) {
            // The row is inflated against menuListView for its layout parameters but is added only
            // at the end of the loop.
            View row = inflater.inflate(item.getLayoutResource(), menuListView, false);
            row.setTag(item.getTag());
            // The enum name serves as the row's content description, for example "MIC_GAIN".
            row.setContentDescription(item.name());

            switch (item) {
                case VR_VIEW: {
                    TextView label = (TextView) row.findViewById(R.id.menu_text);
                    label.setText(item.getStringResource());
                    TextView subText = (TextView) row.findViewById(R.id.menu_sub_text);
                    // The sub text starts with the current mode's label, for example
                    // R.string.one_eye for ONE_EYE.
                    subText.setText(getVrModeStringResource(currentVrMode));
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showVrModeSelectDialog();
                        }
                    });
                    break;
                }
                case CONTACT_NAME:
                case AUTO_SCROLL: {
                    SwitchCompat switchButton = (SwitchCompat) row.findViewById(R.id.menu_switch_button);
                    switchButton.setText(item.getStringResource());
                    // The stored preference is shown first; the listener is set afterwards.
                    if (item == ConferenceMenu.CONTACT_NAME) {
                        switchButton.setChecked(PreferenceManager.isShowParticipantName(getApplicationContext()));
                    } else {
                        switchButton.setChecked(PreferenceManager.is360ViewAutoScrollEnabled(getApplicationContext()));
                    }
                    // Because the stored state was set above, that setChecked call doesn't trigger
                    // onMenuToggleChanged.
                    switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            onMenuToggleChanged(item, isChecked);
                        }
                    });
                    break;
                }
                case MIC_GAIN: {
                    TextView label = (TextView) row.findViewById(R.id.menu_text);
                    label.setText(item.getStringResource());
                    // These two fields are set only here, which is why updateMicGainRow does
                    // nothing before the menu is built.
                    micGainValueText = (TextView) row.findViewById(R.id.mic_gain_value_text);
                    micGainSeekBar = (SeekBar) row.findViewById(R.id.mic_gain_seek_bar);
                    // The bar shows half of the 0..200 level, as the settings screen does.
                    micGainSeekBar.setMax(100);
                    micGainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // While dragging, the raw 0..100 progress is shown; nothing is saved
                            // yet.
                            micGainValueText.setText(String.valueOf(progress));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Saved only when the finger lifts. For example, progress 60 becomes
                            // level 120.
                            onMicGainChanged(seekBar.getProgress() * 2);
                        }
                    });
                    // Starts the row from the gain stored for the current audio route. onCreate
                    // already checked that the service exists.
                    updateMicGainRow(ServiceBinder.getService().isHeadsetPlugged());
                    break;
                }
            }
            menuListView.addView(row);
        }
    }

    private void onMenuToggleChanged(ConferenceMenu item, boolean isChecked) {
        VCService service = ServiceBinder.getService();
        if (service == null) {
            return;
        }
        // The preference is saved even if the conference is not active yet; the service applies
        // it when the conference becomes active.
        try {
            // Each preference is written before the service call, so the choice is kept for later
            // even if the call fails.
            if (item == ConferenceMenu.CONTACT_NAME) {
                PreferenceManager.saveShowParticipantName(getApplicationContext(), isChecked);
                service.setParticipantNameVisible(isChecked);
            } else if (item == ConferenceMenu.AUTO_SCROLL) {
                PreferenceManager.save360ViewAutoScrollEnable(getApplicationContext(), isChecked);
                service.set360ViewAutoScrollEnable(isChecked);
            }
        } catch (IOException e) {
            LOGGER.warn(e.toString());
        }
    }

    /**
     * The gain is stored for the current route (headset or not), as the service reads it.
     */
    private void onMicGainChanged(int level) {
        VCService service = ServiceBinder.getService();
        if (service == null) {
            return;
        }
        // Stored under the route given by isHeadsetPlugged, the same flag updateMicGainRow reads
        // the value back with.
        PreferenceManager.saveMicGain(getApplicationContext(), level, service.isHeadsetPlugged());
        try {
            service.setMicrophoneLevel(level);
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.warn(e.toString());
        }
    }

    private void updateMicGainRow(boolean isHeadsetPlugged) {
        // Null until createMenuList has built the MIC_GAIN row.
        if (micGainSeekBar == null) {
            return;
        }
        int gain = PreferenceManager.getMicGain(getApplicationContext(), isHeadsetPlugged);
        // The stored level is halved for the bar, so 150 shows as 75, and an odd level rounds down
        // (151 also shows 75).
        micGainSeekBar.setProgress(gain / 2);
        micGainValueText.setText(String.valueOf(gain / 2));
    }

    private void showVrModeSelectDialog() {
        ConferenceVRModeSelectDialogFragment dialog = new ConferenceVRModeSelectDialogFragment();
        // The dialog works on this activity through the public members grouped under the dialog
        // section below.
        dialog.setConferenceActivity(this);
        dialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Ordinals are stored, matching how onCreate reads them back with values()[...].
        outState.putInt(INSTANCE_STATE_VR_MODE, currentVrMode.ordinal());
        outState.putInt(INSTANCE_STATE_VIEW_MODE, currentViewMode.ordinal());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A second instance opened from the notification never talks to the service.
        if (!isConferenceAttached) {
            return;
        }
        try {
            ServiceBinder.getService().comeToForegroundConferenceView();
        } catch (IOException e) {
            LOGGER.warn(e.toString());
        }
        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // Display callbacks are delivered on mHandler, so updateOrientation runs on the UI thread.
        displayManager.registerDisplayListener(displayListener, mHandler);
        // The rotation may have changed while the screen was paused, when no listener was
        // registered, so it is sent once now.
        updateOrientation();
        // Refreshes the icons from the service, since the mute state may have changed while the
        // screen was away.
        updateMuteButtons();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: only an attached instance unregisters the display listener and sends
        // the view to the background.
        if (isConferenceAttached) {
            DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            displayManager.unregisterDisplayListener(displayListener);
            if (ServiceBinder.getService() != null) {
                try {
                    ServiceBinder.getService().goToBackgroundConferenceView();
                } catch (IOException e) {
                    LOGGER.warn(e.toString());
                }
            }
        }
        super.onPause();
        if (isFinishing()) {
            // Suppresses the closing animation when the screen is finishing.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending message, including the delayed bandwidth poll, so none runs against
        // a destroyed screen.
        mHandler.removeCallbacksAndMessages(null);

        if (conferenceView != null) {
            // Detaches the service's video view from this layout.
            conferenceView.removeAllViews();
        }

        VCService service = ServiceBinder.getService();
        // Without the service there are no listeners to remove and no conference to stop.
        if (service == null) {
            return;
        }
        service.removeConferenceListener(this);
        service.removeAllMuteRequestListener(this);
        service.removeStateQueryListener(this);
        service.removeHeadsetListener(this);

        // Closing the screen for good must not leave the conference running without a screen.
        if (isConferenceAttached && isFinishing()
                && service.getConferenceState() != VCService.ConferenceState.INACTIVE) {
            try {
                service.stopConference();
            } catch (IOException e) {
                LOGGER.warn(e.toString());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only closes an open panel; the conference is left with the leave button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (menuLayout != null && menuLayout.getVisibility() == View.VISIBLE) {
                menuLayout.setVisibility(View.GONE);
                return true;
            }
            if (attendeeListLayout != null && attendeeListLayout.getVisibility() == View.VISIBLE) {
                attendeeListLayout.setVisibility(View.GONE);
                return true;
            }
            // Returning false without calling super means the activity's own Back handling doesn't
            // run, so Back never closes the screen.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        VCService service = ServiceBinder.getService();
        // Every button acts through the service, so taps do nothing while it is gone.
        if (service == null) {
            return;
        }
        if (view == leaveButton) {
            leaveConference();
        } else if (view == cameraMuteButton) {
            try {
                // Each toggle reads the current state from the service and sets the opposite.
                service.setCameraMute(!service.isCameraMute());
            } catch (IOException e) {
                LOGGER.warn(e.toString());
            }
            updateMuteButtons();
        } else if (view == micMuteButton) {
            try {
                boolean isMute = !service.isMicrophoneMute();
                service.setMicrophoneMute(isMute);
                // The log is sent only after the service accepted the change; a failing
                // setMicrophoneMute skips it.
                uploadMicMuteStaticLog(isMute);
            } catch (IOException e) {
                LOGGER.warn(e.toString());
            }
            // Icons are refreshed even after a failure, so they show the service's actual state.
            updateMuteButtons();
        } else if (view == speakerMuteButton) {
            try {
                service.setSpeakerMute(!service.isSpeakerMute());
            } catch (IOException e) {
                LOGGER.warn(e.toString());
            }
            updateMuteButtons();
        } else if (view == switchCameraButton) {
            switchCamera();
        } else if (view == menuButton) {
            togglePanel(menuLayout, attendeeListLayout);
        } else if (view == attendeeListButton) {
            // The list is fetched each time the panel opens, without resend requests.
            if (togglePanel(attendeeListLayout, menuLayout)) {
                requestAttendeeList(false);
            }
        } else if (view == zoomInButton) {
            // The zoom and reset calls are not wrapped in a try, so they report no failure here.
            service.zoomIn();
        } else if (view == zoomOutButton) {
            service.zoomOut();
        } else if (view == resetVrViewButton) {
            service.resetVRViewPosition();
        }
    }

    /**
     * Shows the panel if hidden (hiding the other one), hides it otherwise.
     *
     * @return true if the panel is now shown
     */
    private boolean togglePanel(View panel, View other) {
        if (panel.getVisibility() == View.VISIBLE) {
            panel.setVisibility(View.GONE);
            return false;
        }
        // Opening one panel hides the other, so at most one panel is shown at a time.
        other.setVisibility(View.GONE);
        panel.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Active conference: leave() and wait for onConferenceEnded. Before it is active (still
     * starting), leave is not allowed, so the start is stopped and the screen closes at once.
     */
    void leaveConference() {
        // Repeated taps while waiting for onConferenceEnded are ignored.
        if (isLeaving) {
            return;
        }
        VCService service = ServiceBinder.getService();
        try {
            service.leave();
            isLeaving = true;
            // The disabled button also shows that leaving is in progress; the screen stays until
            // CONFERENCE_ENDED arrives.
            leaveButton.setEnabled(false);
            return;
        } catch (IOException e) {
            LOGGER.info("leave is not allowed now, stop the conference. " + e.toString());
        }
        try {
            service.stopConference();
        } catch (IOException e) {
            LOGGER.warn(e.toString());
        }
        // After stopping, the screen closes at once without waiting for onConferenceEnded.
        finishConference(RESULT_CODE_FINISHED);
    }

    private void finishConference(int resultCode) {
        LOGGER.info(String.format("finishConference(resultCode=%d)", resultCode));
        // Ends the bandwidth polling chain. Other queued messages may still run until onDestroy
        // clears the queue.
        mHandler.removeMessages(UPDATE_BANDWIDTH);
        // The result must be set before finish() for AudienceActivity to receive it.
        setResult(resultCode);
        finish();
    }

    /**
     * Change-of-mute statistics: one builder while the conference is all-muted, another otherwise.
     */
    private void uploadMicMuteStaticLog(boolean isMicMute) {
        VCService service = ServiceBinder.getService();
        StaticLog staticLog;
        if (service.getAllMuteState().isOn()) {
            staticLog = changeMicMuteDuringAllMuteStaticLogBuilder.build(isMicMute);
        } else {
            staticLog = changeMicMuteStaticLogBuilder.build(isMicMute);
        }
        // A builder may return null; then nothing is uploaded.
        if (staticLog != null) {
            service.uploadStaticLogIfAllowed(staticLog);
        }
    }

    private void updateMuteButtons() {
        VCService service = ServiceBinder.getService();
        // Before setupViews the buttons don't exist, so nothing is drawn.
        if (service == null || cameraMuteButton == null) {
            return;
        }
        try {
            cameraMuteButton.setImageResource(service.isCameraMute()
                    ? R.drawable.ico_utmobile_videocam_off : R.drawable.ico_utmobile_videocam);
            micMuteButton.setImageResource(service.isMicrophoneMute()
                    ? R.drawable.ico_utmobile_mic_off : R.drawable.ico_utmobile_mic);
            speakerMuteButton.setImageResource(service.isSpeakerMute()
                    ? R.drawable.ico_utmobile_speakersound_off : R.drawable.ico_utmobile_speakersound);
        } catch (IOException e) {
            // If one query fails, the remaining icons keep their previous image.
            LOGGER.warn(e.toString());
        }
    }

    /**
     * Moves to the next camera id, skipping the UVC id while no UVC camera is connected. A muted
     * camera is unmuted on the new device (switchFromMuteToAnotherCamera).
     */
    private void switchCamera() {
        VCService service = ServiceBinder.getService();
        try {
            int count = service.getNumberOfCameras();
            // With fewer than two cameras there is nothing to switch to.
            if (count < 2) {
                return;
            }
            // Before the conference is active the SDK isn't asked; the id this screen last set is
            // used instead.
            int current = cameraDeviceId;
            if (service.getConferenceState() == VCService.ConferenceState.ACTIVE) {
                current = service.getCurrentCameraDeviceId();
            }
            // -1 (the automatic choice) is treated as id 0, so the search starts at id 1.
            if (current < 0) {
                current = 0;
            }
            int next = -1;
            // Tries the other ids in order and wraps around, never the current id itself. For
            // example, count 3 and current 2 try 0 and then 1, and a UVC id is skipped while no
            // UVC camera is connected.
            for (int step = 1; step < count; step++) {
                int candidate = (current + step) % count;
                if (service.getCameraType(candidate) == CameraController.CameraType.UVC
                        && !service.isCameraConnected()) {
                    continue;
                }
                next = candidate;
                break;
            }
            // Every other id was a disconnected UVC camera.
            if (next == -1) {
                return;
            }
            if (service.isCameraMute()) {
                service.switchFromMuteToAnotherCamera(next);
            } else {
                service.setCameraDevice(next);
            }
            // Remembered as the starting point for the next switch while the conference is not
            // active.
            cameraDeviceId = next;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to switch the camera. " + e.toString());
        }
        // The camera icon may change, because switching away from a muted camera unmutes it.
        updateMuteButtons();
    }

    /**
     * Conference became active: start the bandwidth indicator and ask the attendees to resend
     * their recording (and, if not known yet, all-mute) state.
     */
    private void onConferenceActiveExecute() {
        // The orientation can only be sent now, because updateOrientation does nothing before the
        // conference is active.
        updateOrientation();
        updateMuteButtons();
        // The service works out the headset state when the conference becomes active.
        updateMicGainRow(ServiceBinder.getService().isHeadsetPlugged());
        // Removing first keeps a single polling chain even if the active callback arrives twice.
        mHandler.removeMessages(UPDATE_BANDWIDTH);
        mHandler.sendEmptyMessage(UPDATE_BANDWIDTH);
        // The list is fetched with resend requests once the conference has become active.
        requestAttendeeList(true);
    }

    /**
     * Ends the screen only when the service has ended the conference for this error. Result
     * RESULT_CODE_FINISHED lets AudienceActivity show the stored error.
     */
    private void onConferenceErrorExecute(ConferenceException exception) {
        LOGGER.error(String.format("CONFERENCE_ERROR_RECEIVED exception=%s", exception));
        VCService service = ServiceBinder.getService();
        // The conference is still running, so only the log entry is made and the screen stays.
        if (service.getConferenceState() != VCService.ConferenceState.INACTIVE) {
            return;
        }
        try {
            service.stopConference();
        } catch (IOException e) {
            // A failing stop is only logged at info level; the screen closes either way.
            LOGGER.info(e.toString());
        }
        finishConference(RESULT_CODE_FINISHED);
    }

    /**
     * Double tap on a stream shows it alone; a double tap while a single stream is shown goes back
     * to the PinP mode that matches the VR mode.
     */
    private void onParticipantDoubleTappedExecute(String tappedCid, Conference.MediaType mediaType) {
        if (FULL_SCREEN_VIEW_MODES.contains(currentViewMode)) {
            changeViewMode(getPinpViewMode());
            return;
        }
        Conference.ViewMode viewMode;
        // Examples: an application stream gives SHARE_ONLY. A camera stream in a VR mode gives
        // SHARE_IN_VR_VIEW_ANOTHER_ONLY. With VR off, it gives SELF for the own cid and ANOTHER
        // for anyone else.
        if (mediaType == Conference.MediaType.APPLICATION) {
            viewMode = Conference.ViewMode.SHARE_ONLY;
        } else if (currentVrMode != Conference.VRMode.OFF) {
            viewMode = Conference.ViewMode.SHARE_IN_VR_VIEW_ANOTHER_ONLY;
        } else if (tappedCid.equals(ServiceBinder.getService().getOwnCid())) {
            viewMode = Conference.ViewMode.SELF;
        } else {
            viewMode = Conference.ViewMode.ANOTHER;
        }
        try {
            ServiceBinder.getService().setFullScreen(tappedCid, viewMode);
            // The mode is stored only after the service accepted it, so a failure leaves the
            // screen's idea of the mode unchanged.
            setCurrentViewMode(viewMode);
        } catch (IOException e) {
            LOGGER.warn(e.toString());
        }
    }

    private Conference.ViewMode getPinpViewMode() {
        // ONE_EYE and TWO_EYES both map to SHARE_IN_VR_VIEW_PINP.
        return currentVrMode == Conference.VRMode.OFF
                ? Conference.ViewMode.SHARE_PINP : Conference.ViewMode.SHARE_IN_VR_VIEW_PINP;
    }

    private void changeViewMode(Conference.ViewMode viewMode) {
        try {
            ServiceBinder.getService().setViewMode(viewMode);
            // As with full screen, the stored mode changes only if setViewMode succeeded.
            setCurrentViewMode(viewMode);
        } catch (IOException e) {
            LOGGER.warn(e.toString());
        }
    }

    /**
     * @param sendResendRequest true on conference start: the list is also used to send the resend
     *                          request to every other attendee.
     */
    private void requestAttendeeList(final boolean sendResendRequest) {
        try {
            ServiceBinder.getService().getAttendeeList(new Conference.GetAttendeeListCallback() {
                @Override
                public void onGetAttendeeListSuccess(List<Contact> attendeeList) {
                    // The list and the resend flag travel through mHandler, so rows are changed
                    // only on the UI thread.
                    mHandler.sendMessage(mHandler.obtainMessage(ATTENDEE_LIST_RECEIVED,
                            sendResendRequest ? 1 : 0, 0, attendeeList));
                }

                @Override
                public void onGetAttendeeListFail(VCException exception) {
                    // On failure the panel keeps its old rows.
                    LOGGER.warn("getAttendeeList() is failed.", exception);
                }
            });
        } catch (IOException e) {
            LOGGER.warn(e.toString());
        }
    }

    private void onAttendeeListReceived(List<Contact> contacts, boolean sendResendRequest) {
        VCService service = ServiceBinder.getService();
        // Rows are rebuilt from scratch, and each flag comes from the replies received so far.
        attendeeListItems.clear();
        for (Contact contact : contacts) {
            attendeeListItems.add(new AttendeeListItem(contact, recordingCids.contains(contact.getCid())));
        }
        attendeeListAdapter.notifyDataSetChanged();

        // Requests made when the panel opens stop here.
        if (!sendResendRequest) {
            return;
        }
        // All-mute is asked for only while it is not known from a state query before joining.
        boolean isAllMuteRequest = service.getAllMuteState().isUnknown();
        String ownCid = service.getOwnCid();
        for (Contact contact : contacts) {
            // No resend request is sent to the own cid.
            if (contact.getCid().equals(ownCid)) {
                continue;
            }
            try {
                // One message goes to each other attendee; a failure for one attendee is logged
                // and the loop continues.
                service.sendMessage(contact.getCid(), resendRequestMessageBuilder.build(ownCid, isAllMuteRequest));
            } catch (IOException e) {
                LOGGER.warn(e.toString());
            }
        }
    }

    private void updateAttendeeRecording() {
        for (int i = 0; i < attendeeListItems.size(); i++) {
            Contact contact = attendeeListItems.get(i).getContact();
            // A new AttendeeListItem replaces each row with the flag recomputed, while the contact
            // and order stay.
            attendeeListItems.set(i, new AttendeeListItem(contact, recordingCids.contains(contact.getCid())));
        }
        attendeeListAdapter.notifyDataSetChanged();
    }

    private void updateBandwidth() {
        Bandwidth bandwidth;
        try {
            // A getBandwidth failure returns before the re-post below, so the polling chain ends
            // here.
            bandwidth = ServiceBinder.getService().getBandwidth();
        } catch (IOException e) {
            // Only allowed while active; polling stops here.
            LOGGER.info(e.toString());
            return;
        }
        // With no bandwidth data, the indicators keep their last values, but the next poll is
        // still scheduled.
        if (bandwidth != null) {
            NetworkStatusLogger.i(bandwidth);
            int send = bandwidth.getActualSendBwMax();
            int receive = bandwidth.getActualRecvBwMax();
            // The level icon reflects only the receive rate; the send rate drives its own arrow
            // and text.
            bandwidthLevelImage.setImageResource(BandwidthUtil.getBandwidthResourceId(receive));
            bandwidthSendArrowImage.setImageResource(BandwidthUtil.getBandwidthArrowResourceId(send, true));
            bandwidthSendText.setText(BandwidthUtil.getBandwidthText(send));
            bandwidthReceiveArrowImage.setImageResource(BandwidthUtil.getBandwidthArrowResourceId(receive, false));
            bandwidthReceiveText.setText(BandwidthUtil.getBandwidthText(receive));
        }
        // Besides the IOException return above, the chain ends only through finishConference or
        // onDestroy removing this message.
        mHandler.sendEmptyMessageDelayed(UPDATE_BANDWIDTH, BANDWIDTH_UPDATE_INTERVAL);
    }

    /**
     * Tells the SDK how the display is rotated. Only allowed while the conference is active.
     */
    void updateOrientation() {
        VCService service = ServiceBinder.getService();
        if (service == null || service.getConferenceState() != VCService.ConferenceState.ACTIVE) {
            return;
        }
        Conference.OrientationType orientationType;
        // Example: a display rotated 90 degrees gives LEFT; ROTATION_0 or any other value gives
        // UP.
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                orientationType = Conference.OrientationType.LEFT;
                break;
            case Surface.ROTATION_180:
                orientationType = Conference.OrientationType.DOWN;
                break;
            case Surface.ROTATION_270:
                orientationType = Conference.OrientationType.RIGHT;
                break;
            default:
                orientationType = Conference.OrientationType.UP;
                break;
        }
        try {
            service.setOrientation(orientationType);
        } catch (IOException e) {
            LOGGER.warn(e.toString());
        }
    }

    /**
     * Re-applies what ConferenceVRModeSelectDialogFragment set for the VR mode, after the screen
     * was recreated.
     */
    private void applyVrModeView() {
        // The VR controls (zoom and reset) are shown only in a VR mode.
        vrControlLayout.setVisibility(currentVrMode == Conference.VRMode.OFF ? View.GONE : View.VISIBLE);
        if (currentVrMode == Conference.VRMode.OFF) {
            return;
        }
        // System bars are hidden only for TWO_EYES; ONE_EYE keeps them visible.
        showSystemUi(currentVrMode != Conference.VRMode.TWO_EYES);
        // The scale is derived from the VR mode, the full display size and the tablet flag, and is
        // applied equally to both axes.
        float scale = vrModeConferenceViewScaleBuilder.getDeviceViewConvertScale(
                currentVrMode, getDeviceDisplayMetrics(), isTabletConference());
        conferenceView.setScaleX(scale);
        conferenceView.setScaleY(scale);
    }

    private static int getVrModeStringResource(Conference.VRMode vrMode) {
        switch (vrMode) {
            case ONE_EYE:
                return R.string.one_eye;
            case TWO_EYES:
                return R.string.two_eyes;
            default:
                // OFF and any other value fall back to the "off" label.
                return R.string.off;
        }
    }

    // ---- Members used by ConferenceVRModeSelectDialogFragment ----

    /**
     * The view holding the menu rows; the VR row's R.id.menu_sub_text is inside it.
     */
    public View getMenuListView() {
        // Null until setupViews has run.
        return menuListView;
    }

    public int getVrModeOrdinal() {
        return currentVrMode.ordinal();
    }

    public void setCurrentVrMode(Conference.VRMode vrMode) {
        currentVrMode = vrMode;
        // Only the mode and the visibility of the VR controls change here. applyVrModeView sets
        // the scale and system bars after recreation.
        if (vrControlLayout != null) {
            vrControlLayout.setVisibility(vrMode == Conference.VRMode.OFF ? View.GONE : View.VISIBLE);
        }
    }

    public Conference.ViewMode getCurrentViewMode() {
        return currentViewMode;
    }

    /**
     * The attendee rows depend on the view mode (video-setting icon enabled or not).
     */
    public void setCurrentViewMode(Conference.ViewMode viewMode) {
        currentViewMode = viewMode;
        attendeeListAdapter.notifyDataSetChanged();
    }

    public void showSystemUi(boolean show) {
        View decorView = getWindow().getDecorView();
        if (show) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            // IMMERSIVE_STICKY lets a swipe show the bars for a moment, after which they hide
            // again.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public boolean isTabletConference() {
        // A resource boolean, so its value depends on which resource set the device configuration
        // selects.
        return getResources().getBoolean(R.bool.is_tablet);
    }

    public DisplayMetrics getDeviceDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics gives the full display size, including areas covered by system bars.
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics;
    }

    // ---- Video display setting dialog ----

    @Override
    public void finishVideoSetting() {
        // The icons are read from the service on every bind.
        attendeeListAdapter.notifyDataSetChanged();
    }

    // ---- Listeners called by the service on worker threads ----

    @Override
    public void onConferenceActive(boolean active, String confId) {
        // Only the code is posted; onConferenceActiveExecute reads what it needs from the service.
        mHandler.sendEmptyMessage(CONFERENCE_ACTIVE);
    }

    @Override
    public void onConferenceEnded() {
        mHandler.sendEmptyMessage(CONFERENCE_ENDED);
    }

    @Override
    public void onConferenceError(ConferenceException e) {
        // The exception rides in msg.obj to onConferenceErrorExecute.
        mHandler.sendMessage(mHandler.obtainMessage(CONFERENCE_ERROR_RECEIVED, e));
    }

    @Override
    public void onApplicationShareStateChanged(boolean isApplicationShared) {
        // The boolean is packed into arg1 as 1 or 0.
        mHandler.sendMessage(mHandler.obtainMessage(APPLICATION_SHARE_STATE_CHANGED,
                isApplicationShared ? 1 : 0, 0));
    }

    @Override
    public void onParticipantDoubleTapped(String roomID, Conference.MediaType streamType) {
        // The stream type goes as its ordinal in arg1 and the room id in obj.
        mHandler.sendMessage(mHandler.obtainMessage(PARTICIPANT_DOUBLE_TAPPED,
                streamType.ordinal(), 0, roomID));
    }

    @Override
    public void onAllMuteReceived(boolean isAllMute) {
        mHandler.sendEmptyMessage(ALL_MUTE_RECEIVED);
    }

    @Override
    public void onStateQueryReplyReceived(String from, boolean isRecordingExecuted, boolean isAllMuteConference) {
        // Only the sender and the recording flag are passed on to the handler.
        mHandler.sendMessage(mHandler.obtainMessage(STATE_QUERY_REPLY_RECEIVED,
                isRecordingExecuted ? 1 : 0, 0, from));
    }

    @Override
    public void onStateChanged(boolean isPlugged) {
        // The plugged flag is packed into arg1 as 1 or 0.
        mHandler.sendMessage(mHandler.obtainMessage(HEADSET_STATE_CHANGED, isPlugged ? 1 : 0, 0));
    }

    /**
     * The rest of ConferenceListener concerns calling, which AudienceActivity handles.
     */
    @Override
    public void onInviting() {
    }

    @Override
    public void onInviteTrying() {
    }

    @Override
    public void onInviteCancelled() {
    }

    @Override
    public void onRinging(Contact from) {
    }

    @Override
    public void onAccepted(Contact to) {
    }

    @Override
    public void onRejected(Contact to) {
    }

    @Override
    public void onJoinAccepted(String confId) {
    }

    @Override
    public void onLeaving() {
    }

    @Override
    public void onRoomCreated() {
    }

    /**
     * Attendee rows: AttendeeListItem bound by ParticipantCellViewSetting, with the current view
     * mode and this activity as the video-setting dialog listener.
     */
    private class AttendeeListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count tracks attendeeListItems, so changes show only after notifyDataSetChanged.
            return attendeeListItems.size();
        }

        @Override
        public Object getItem(int position) {
            return attendeeListItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, since the rows carry no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row view is rebound in full by ParticipantCellViewSetting, so nothing
            // from its previous row is kept.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.attendee_list_item, parent, false);
            }
            // currentViewMode is read at bind time, which is why setCurrentViewMode triggers a
            // rebind.
            participantCellViewSetting.setting(view, attendeeListItems.get(position),
                    getFragmentManager(), currentViewMode, ConferenceActivity.this);
            return view;
        }
    }

    // ---- test hooks ----

    void setHandler(Handler handler) {
        // Service callbacks post to whatever handler is set here, so a replaced handler receives
        // all their messages.
        this.mHandler = handler;
    }

    Handler getHandler() {
        return this.mHandler;
    }

    void setConferencePreferenceManager(ConferencePreferenceManager conferencePreferenceManager) {
        // Replaces the manager that ALL_MUTE_RECEIVED uses to save the muted state.
        this.conferencePreferenceManager = conferencePreferenceManager;
    }

    void setParticipantCellViewSetting(ParticipantCellViewSetting participantCellViewSetting) {
        // Replaces the binder that the adapter uses for every attendee row.
        this.participantCellViewSetting = participantCellViewSetting;
    }

    List<AttendeeListItem> getAttendeeListItems() {
        // Returns the live list rather than a copy.
        return attendeeListItems;
    }
}
