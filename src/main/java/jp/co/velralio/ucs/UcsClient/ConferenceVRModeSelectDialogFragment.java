/*
 * Shows a three-option single-choice dialog (off, one eye, two eyes) for the conference VR mode
 * and applies the pick. setConferenceActivity must run before show, since it builds the dialog
 * with the activity's current mode preselected; show attaches a fresh listener each time. On a
 * positive click the listener maps the checked index to a mode, orientation and system UI
 * visibility, sets the mode on the service, then updates the menu sub text, orientation, view
 * scale and, for the share picture-in-picture layouts, the view mode. Package-private methods let
 * tests read or replace the activity, dialog, listener and scale builder.
 */
package jp.co.velralio.ucs.UcsClient;

import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velralio.vc.Conference;

import java.io.IOException;

import jp.co.velralio.ucs.UcsClient.dialog.DialogListener;
import jp.co.velralio.ucs.UcsClient.dialog.SingleChoiceDialogFragment;
import jp.co.velralio.ucs.UcsClient.vr_mode.VRModeConferenceViewScaleBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class that shows the dialog to change the VRMode in the ConferenceActivity.
 */
public class ConferenceVRModeSelectDialogFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConferenceVRModeSelectDialogFragment.class);

    // dialog index
    private static final int VR_MODE_OFF_INDEX = 0;
    /**
     * These indexes must follow the order of the option strings passed to the dialog in
     * setConferenceActivity.
     */
    private static final int VR_MODE_ONE_EYE_INDEX = 1;
    private static final int VR_MODE_TWO_EYE_INDEX = 2;

    // DialogFragment Tag
    private static final String VR_VIEW_FRAGMENT_TAG = "vr_view";

    private ConferenceActivity conferenceActivity;
    private SingleChoiceDialogFragment singleChoiceDialogFragment;

    /**
     * Computes the view scale for a mode; setVrModeConferenceViewScaleBuilder can replace it.
     */
    private VRModeConferenceViewScaleBuilder vrModeConferenceViewScaleBuilder
            = new VRModeConferenceViewScaleBuilder();

    /**
     * The activity's VR mode ordinal is used directly as the initially checked index, so it has to
     * follow the same order: 0 off, 1 one eye, 2 two eyes.
     */
    public void setConferenceActivity(final ConferenceActivity conferenceActivity) {
        this.conferenceActivity = conferenceActivity;
        singleChoiceDialogFragment = SingleChoiceDialogFragment.newInstance(new String[]{
                this.conferenceActivity.getString(R.string.off),
                this.conferenceActivity.getString(R.string.one_eye),
                this.conferenceActivity.getString(R.string.two_eyes)
        }, this.conferenceActivity.getVrModeOrdinal());
    }

    public void show() {
        singleChoiceDialogFragment.setDialogListener(dialogListener());
        singleChoiceDialogFragment.show(conferenceActivity.getFragmentManager(), VR_VIEW_FRAGMENT_TAG);
    }

    private DialogListener dialogListener() {
        return new DialogListener() {
            @Override
            public void onPositiveClick() {
                LOGGER.info("Clicked on the VRView change dialog positive.");
                // Looked up in the menu list so the new mode's label can be shown once the service
                // accepts it.
                TextView subText = (TextView) conferenceActivity
                        .getMenuListView().findViewById(R.id.menu_sub_text);

                Conference.VRMode vrMode;
                int subTextId;
                int orientation;
                boolean showUi;
                // Example: index 2 gives TWO_EYES, landscape and hidden system UI; index 0 gives
                // OFF with orientation unspecified, so the activity may rotate again. Any other
                // index logs and changes nothing.
                switch (singleChoiceDialogFragment.getCheckItemIndex()) {
                    // OFF
                    case VR_MODE_OFF_INDEX:
                        subTextId = R.string.off;
                        vrMode = Conference.VRMode.OFF;
                        orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                        showUi = true;
                        break;
                    // 1 Eye
                    case VR_MODE_ONE_EYE_INDEX:
                        subTextId = R.string.one_eye;
                        vrMode = Conference.VRMode.ONE_EYE;
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        showUi = true;
                        break;
                    // 2 Eyes
                    case VR_MODE_TWO_EYE_INDEX:
                        subTextId = R.string.two_eyes;
                        vrMode = Conference.VRMode.TWO_EYES;
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        showUi = false;
                        break;
                    default:
                        LOGGER.warn("VR mode does not changed. Reason: Invalid index value passed.");
                        return;
                }
                // If the service throws, the method returns before the sub text, orientation,
                // view scale or view mode is touched.
                try {
                    ServiceBinder.getService().setVRMode(vrMode);
                    // The activity's copy of the mode is updated only after the service call
                    // returns.
                    conferenceActivity.setCurrentVrMode(vrMode);
                } catch (IOException e) {
                    LOGGER.error(e.toString());
                    return;
                }
                subText.setText(subTextId);
                conferenceActivity.setRequestedOrientation(orientation);
                conferenceActivity.showSystemUi(showUi);

                // Resize the conference view to match the VR mode selected.
                Boolean isTablet = conferenceActivity.isTabletConference();
                // The scale depends on the new mode, the display metrics and whether the
                // conference is tablet-sized, and the same value goes on both axes, so the view
                // keeps its aspect ratio.
                DisplayMetrics displayMetrics = conferenceActivity.getDeviceDisplayMetrics();
                float scale = vrModeConferenceViewScaleBuilder
                        .getDeviceViewConvertScale(vrMode, displayMetrics, isTablet);
                FrameLayout frameLayout = (FrameLayout) conferenceActivity.findViewById(R.id.conference_view);
                frameLayout.setScaleX(scale);
                frameLayout.setScaleY(scale);

                // If currently viewMode is SHARE_PINP or SHARE_IN_VR_VIEW_PINP,
                // change the viewMode to match VR mode selected.
                Conference.ViewMode currentViewMode = conferenceActivity.getCurrentViewMode();
                Conference.ViewMode viewMode = currentViewMode;

                // Only the two share picture-in-picture modes swap: SHARE_IN_VR_VIEW_PINP goes
                // back to SHARE_PINP when VR is turned off, and SHARE_PINP becomes
                // SHARE_IN_VR_VIEW_PINP for either eye mode; every other view mode stays.
                if (vrMode == Conference.VRMode.OFF) {
                    switch (currentViewMode) {
                        case SHARE_IN_VR_VIEW_PINP:
                            viewMode = Conference.ViewMode.SHARE_PINP;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (currentViewMode) {
                        case SHARE_PINP:
                            viewMode = Conference.ViewMode.SHARE_IN_VR_VIEW_PINP;
                            break;
                        default:
                            break;
                    }
                }

                // If the viewMode changed, set the viewMode.
                if (viewMode != currentViewMode) {
                    // A failure here is only logged; the mode, orientation and scale already
                    // applied stay, and the activity's view mode is left as it was.
                    try {
                        ServiceBinder.getService().setViewMode(viewMode);
                        conferenceActivity.setCurrentViewMode(viewMode);
                    } catch (IOException e) {
                        LOGGER.error(e.toString());
                    }
                }
            }

            // Negative and cancel only log; neither the service nor the activity changes.
            @Override
            public void onNegativeClick() {
                LOGGER.info("Clicked on the VRView change dialog negative.");
            }

            @Override
            public void onCancel() {
                LOGGER.info("Clicked on the VRView change dialog cancel.");
            }
        };
    }

    /**
     * test only
     */
    DialogListener getDialogListenerForTest() {
        // Returns a new listener on each call, not the one that show attached.
        return dialogListener();
    }

    ConferenceActivity getConferenceActivityForTest() {
        return this.conferenceActivity;
    }

    SingleChoiceDialogFragment getSingleChoiceDialogFragmentForTest() {
        return this.singleChoiceDialogFragment;
    }

    /**
     * Sets both fields without building a dialog, so show and the listener can run against
     * supplied objects.
     */
    void setConferenceActivityAndDialogFragmentForTest(
            final ConferenceActivity conferenceActivity,
            final SingleChoiceDialogFragment singleChoiceDialogFragment) {
        this.conferenceActivity = conferenceActivity;
        this.singleChoiceDialogFragment = singleChoiceDialogFragment;
    }

    void setVrModeConferenceViewScaleBuilder(
            final VRModeConferenceViewScaleBuilder vrModeConferenceViewScaleBuilder) {
        this.vrModeConferenceViewScaleBuilder = vrModeConferenceViewScaleBuilder;
    }

}
