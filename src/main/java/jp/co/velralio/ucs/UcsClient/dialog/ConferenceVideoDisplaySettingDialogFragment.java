/*
 * Shows a dialog where the user picks one of three video display modes for one conference
 * participant: priority display, no setting, or hidden. newInstance stores the participant's cid
 * and a display name in the fragment arguments. onCreateDialog reads them back, gets the service
 * from ServiceBinder and routes clicks on the layout and the three image buttons to onClick. Each
 * button handler clears the competing mode on the service and then applies its own, after which
 * the dialog is dismissed and the listener's finishVideoSetting is called. Package-private setters
 * let a prepared layout and builder replace the inflated ones, and package-private getters expose
 * the buttons, target cid and listener.
 */
package jp.co.velralio.ucs.UcsClient.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.velralio.vc.Contact;

import java.io.IOException;

import jp.co.velralio.ucs.UcsClient.R;
import jp.co.velralio.ucs.UcsClient.ServiceBinder;
import jp.co.velralio.ucs.UcsClient.VCService;
import jp.co.velralio.ucs.UcsClient.video_setting.ConfrenceVideoDisplaySettingDialogFragmentListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conference video display setting dialog fragment.
 *
 */
public class ConferenceVideoDisplaySettingDialogFragment extends
        AlertDialogFragment implements View.OnClickListener {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(ConferenceVideoDisplaySettingDialogFragment.class);

    private VCService vcService;
    private String settingTargetCid;

    private AlertDialog.Builder alertDialogBuilder;
    private View mLayout;
    private ImageButton displayPriorityButton;
    private ImageButton noSettingButton;
    private ImageButton hiddenButton;

    private ConfrenceVideoDisplaySettingDialogFragmentListener listener;

    /**
     * getName() must not return null, since isEmpty is called on it; an empty name falls back to
     * the cid, so the title is never blank when a cid exists.
     */
    public static ConferenceVideoDisplaySettingDialogFragment newInstance(
            String negativeButton, Contact contact) {
        ConferenceVideoDisplaySettingDialogFragment fragment = new ConferenceVideoDisplaySettingDialogFragment();
        Bundle args = new Bundle();
        args.putString("negativeButton", negativeButton);
        args.putString("cid", contact.getCid());
        String name = contact.getName();
        if (name.isEmpty()) {
            name = contact.getCid();
        }
        args.putString("name", name);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(
            ConfrenceVideoDisplaySettingDialogFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LOGGER.info("onCreateDialog()");
        // The button handlers call vcService, so they depend on onCreateDialog having run first.
        vcService = ServiceBinder.getService();

        String negativeButton = getArguments().getString("negativeButton");
        String cid = getArguments().getString("cid");
        String name = getArguments().getString("name");
        settingTargetCid = cid;

        View layout = getLayout();
        // A click on the layout background matches none of the buttons in onClick, but it still
        // dismisses the dialog and notifies the listener.
        layout.setOnClickListener(this);

        displayPriorityButton = (ImageButton) layout
                .findViewById(R.id.priority_display_button);
        noSettingButton = (ImageButton) layout.findViewById(R.id.no_setting_button);
        hiddenButton = (ImageButton) layout.findViewById(R.id.video_hidden_button);

        displayPriorityButton.setOnClickListener(this);
        noSettingButton.setOnClickListener(this);
        hiddenButton.setOnClickListener(this);

        AlertDialog.Builder builder = getAlertDialogBuilder();
        builder.setView(layout);
        builder.setTitle(name);
        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            		dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        if (v == displayPriorityButton) {
            onDisplayPriorityButtonClick();
        } else if (v == noSettingButton) {
            onNoSettingButtonClick();
        } else if (v == hiddenButton) {
            onVideoHiddenButtonClick();
        }
        // Dismissal and the listener callback happen on every click, even when the service call
        // failed, because each handler catches its own IOException.
        dismiss();
        this.callOnFinishDisplayPriorityHideSettingListener();
    }

    /**
     *Call finishVideoSetting() on the listener if it exists.
     */
    private void callOnFinishDisplayPriorityHideSettingListener(){
        if(listener != null){
            listener.finishVideoSetting();
        }
    }

    private void onDisplayPriorityButtonClick() {
        LOGGER.info("Priority display on click");
        try {
            // The opposite mode is cleared before priority is set, so at most one of hidden or
            // priority remains; if the clear throws, the set is skipped and only a warning is
            // logged.
            vcService.clearVideoHidden(settingTargetCid);
            vcService.setDisplayPriority(settingTargetCid);
        } catch (IOException e) {
            LOGGER.warn(e.toString());
        }
    }

    private void onNoSettingButtonClick() {
        LOGGER.info("No setting on click");
        try {
            vcService.clearDisplayPriority(settingTargetCid);
            vcService.clearVideoHidden(settingTargetCid);
        } catch (IOException e) {
            LOGGER.warn(e.toString());
        }

    }

    /**
     * Priority is cleared before hidden is set; unlike the other handlers, a failure is logged at
     * error level.
     */
    private void onVideoHiddenButtonClick() {
        LOGGER.info("Hidden button on click");
        try {
            vcService.clearDisplayPriority(settingTargetCid);
            vcService.setVideoHidden(settingTargetCid);
        } catch (IOException e) {
            LOGGER.error(e.toString());
        }
    }

    /**
     * Returns the injected layout when one was set; otherwise it inflates a new view on every call
     * without caching it in mLayout.
     */
    private View getLayout() {
        if (mLayout == null) {
            return getActivity().getLayoutInflater().inflate(
                    R.layout.conference_video_display_setting_dialog, null);
        } else {
            return mLayout;
        }
    }

    /**
     * Same pattern as getLayout: the injected builder wins, otherwise a new builder is created on
     * each call.
     */
    private AlertDialog.Builder getAlertDialogBuilder() {
        if (alertDialogBuilder == null) {
            return new AlertDialog.Builder(getActivity());
        } else {
            return alertDialogBuilder;
        }
    }

    void setLayout(View layout) {
        mLayout = layout;
    }

    void setAlertDialogBuilder(AlertDialog.Builder builder) {
        alertDialogBuilder = builder;
    }

    /**
     * Maps "priority", "no_setting" and "hidden" to their buttons; any other key returns null, and
     * a null key throws from the string switch. All three are null until onCreateDialog has run.
     */
    ImageButton getButton(String name) {
        switch (name) {
            case "priority":
                return displayPriorityButton;
            case "no_setting":
                return noSettingButton;
            case "hidden":
                return hiddenButton;
        }
        return null;
    }

    String getSettingTargetCid() {
        return this.settingTargetCid;
    }

    ConfrenceVideoDisplaySettingDialogFragmentListener getListner(){
        return this.listener;
    }

}
