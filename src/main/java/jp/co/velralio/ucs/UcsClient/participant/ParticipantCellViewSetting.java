/*
 * Fills one participant row from an AttendeeListItem: the name and cid texts, the recording icon,
 * and a video-setting icon whose click opens a video display setting dialog for that contact. When
 * there is no attendee, the row is blanked instead. The icon view comes from a
 * VideoSettingImageViewBuilder, which the package-private setter can replace before later calls to
 * setting.
 */
package jp.co.velralio.ucs.UcsClient.participant;

import android.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velralio.vc.Conference;
import com.velralio.vc.Contact;

import jp.co.velralio.ucs.UcsClient.AttendeeListItem;
import jp.co.velralio.ucs.UcsClient.R;
import jp.co.velralio.ucs.UcsClient.dialog.ConferenceVideoDisplaySettingDialogFragment;
import jp.co.velralio.ucs.UcsClient.video_setting.ConfrenceVideoDisplaySettingDialogFragmentListener;
import jp.co.velralio.ucs.UcsClient.video_setting.VideoSettingImageViewBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParticipantCellViewSetting {

    private static final Logger LOGGER = LoggerFactory.getLogger(ParticipantCellViewSetting.class);

    /**
     * View ids are read from R.id once in the constructor and reused for every row this instance
     * fills.
     */
    private final int participantNameViewId;
    private final int participantCidViewId;
    private final int recordingIconId;
    private final int videoSettingIconId;

    /**
     * Not final so that setVideoSettingImageViewBuilder can swap it; each later setting call uses
     * whichever builder is current.
     */
    private VideoSettingImageViewBuilder videoSettingImageViewBuilder;

    public ParticipantCellViewSetting() {
        participantNameViewId = R.id.participant_name;
        participantCidViewId = R.id.participant_cid;
        recordingIconId = R.id.recording;
        videoSettingIconId = R.id.video_setting;

        videoSettingImageViewBuilder = new VideoSettingImageViewBuilder();
    }

    public void setting(View view, AttendeeListItem attendee, final FragmentManager fragmentManager, Conference.ViewMode viewMode, final ConfrenceVideoDisplaySettingDialogFragmentListener videoDisplaySettingDialogFragmentListener) {
        // A null attendee blanks the texts and hides both icons, so the row shows nothing left
        // over from an earlier fill.
        if (attendee == null) {
            LOGGER.warn("Participant not setting. Becouse attendee is not found.");
            setEmptyParticipantCellView(view);
            return;
        }

        TextView participantName = (TextView) view.findViewById(participantNameViewId);
        TextView participantCid = (TextView) view.findViewById(participantCidViewId);
        ImageView recording = (ImageView) view.findViewById(recordingIconId);

        final Contact contact = attendee.getContact();
        final String cid = contact.getCid();
        participantCid.setText(cid);
        // An empty name falls back to the cid, so a contact with name "" and cid "abc" shows "abc"
        // in both text views.
        if (contact.getName().isEmpty()) {
            participantName.setText(cid);
        } else {
            participantName.setText(contact.getName());
        }

        // GONE rather than INVISIBLE, so a hidden recording icon takes no space in the row.
        int recordingVisibility = attendee.isRecording() ? View.VISIBLE : View.GONE;
        recording.setVisibility(recordingVisibility);

        // The icon is obtained from the builder with the cid and view mode instead of being looked
        // up by videoSettingIconId, as the empty-row path does.
        ImageView videoSetting = videoSettingImageViewBuilder.getByContactStatus(view, cid, viewMode);

        // The cancel label is read here and captured with contact, fragmentManager and the
        // listener, so the click handler needs nothing from the view.
        final String cancelMessage = view.getContext().getString(R.string.commons_button_cancel);
        videoSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a new dialog for this contact and attaches the listener before
                // showing it.
                ConferenceVideoDisplaySettingDialogFragment dialog = ConferenceVideoDisplaySettingDialogFragment.newInstance(cancelMessage, contact);
                dialog.setListener(videoDisplaySettingDialogFragmentListener);
                dialog.show(fragmentManager, "video setting dialog");
            }
        });
    }

    private void setEmptyParticipantCellView(View view) {
        TextView participantName = (TextView) view.findViewById(participantNameViewId);
        TextView participantCid = (TextView) view.findViewById(participantCidViewId);
        ImageView recording = (ImageView) view.findViewById(recordingIconId);
        ImageView videoSetting = (ImageView) view.findViewById(videoSettingIconId);

        participantName.setText("");
        participantCid.setText("");
        recording.setVisibility(View.GONE);
        videoSetting.setVisibility(View.GONE);
    }

    void setVideoSettingImageViewBuilder(VideoSettingImageViewBuilder videoSettingImageViewBuilder) {
        this.videoSettingImageViewBuilder = videoSettingImageViewBuilder;
    }
}
