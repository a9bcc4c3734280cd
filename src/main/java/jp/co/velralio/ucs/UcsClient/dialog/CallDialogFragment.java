/*
 * Dialog fragment with three toggle buttons for camera, microphone and speaker mute. onStart loads
 * each flag from PreferenceManager and sets the matching icon. A click flips only the in-memory
 * flag and its icon, and callers read the results through the getters. The fields come from
 * initialize, which must be called with an inflated view containing the expected ids before
 * onStart, because onStart uses the buttons.
 */
package jp.co.velralio.ucs.UcsClient.dialog;

import android.app.DialogFragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.velralio.ucs.UcsClient.PreferenceManager;
import jp.co.velralio.ucs.UcsClient.R;

public class CallDialogFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Visible only while the camera is muted.
	 */
	private TextView cautionText;
	private ImageButton cameraMuteButton;
	private ImageButton micMuteButton;
	private ImageButton speakerMuteButton;
	private boolean isCameraMute;
	private boolean isMicMute;
	private boolean isSpeakerMute;

	/**
	 * All three buttons share this fragment as click listener; onClick tells them apart by
	 * reference.
	 */
	protected void initialize(View view) {
		cautionText = (TextView)view.findViewById(R.id.camera_setting_caution);
		cameraMuteButton = (ImageButton)view.findViewById(R.id.camera_mute_button);
		micMuteButton = (ImageButton)view.findViewById(R.id.mic_mute_button);
		speakerMuteButton = (ImageButton)view.findViewById(R.id.speaker_mute_button);

		cameraMuteButton.setOnClickListener(this);
		micMuteButton.setOnClickListener(this);
		speakerMuteButton.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reloaded on every onStart, so toggles made before a restart are replaced by the stored
		// values.
		isCameraMute = PreferenceManager.isCameraMute(getActivity());
		isMicMute = PreferenceManager.isMicMute(getActivity());
		isSpeakerMute = PreferenceManager.isSpeakerMute(getActivity());
		setCameraButtonResource(isCameraMute);
		setMicButtonResource(isMicMute);
		setSpeakerButtonResource(isSpeakerMute);
	}

	private void setCameraButtonResource(boolean isCameraMute) {
		if (isCameraMute) {
			cameraMuteButton.setImageResource(R.drawable.ico_utmobile_videocam_off);
			cautionText.setVisibility(View.VISIBLE);
		} else {
			cameraMuteButton.setImageResource(R.drawable.ico_utmobile_videocam);
			// INVISIBLE rather than GONE keeps the text's space, so the layout does not shift as
			// the camera toggles.
			cautionText.setVisibility(View.INVISIBLE);
		}
	}

	private void setMicButtonResource(boolean isMicMute) {
		if (isMicMute) {
			micMuteButton.setImageResource(R.drawable.ico_utmobile_mic_off);
		} else {
			micMuteButton.setImageResource(R.drawable.ico_utmobile_mic);
		}
	}

	private void setSpeakerButtonResource(boolean isSpeakerMute) {
		if (isSpeakerMute) {
			speakerMuteButton.setImageResource(R.drawable.ico_utmobile_speakersound_off);
		} else {
			speakerMuteButton.setImageResource(R.drawable.ico_utmobile_speakersound);
		}
	}

	public boolean isCameraMute() {
		return isCameraMute;
	}

	public boolean isMicMute() {
		return isMicMute;
	}

	public boolean isSpeakerMute() {
		return isSpeakerMute;
	}

	@Override
	public void onClick(View v) {
		if (v==cameraMuteButton) {
			// The toggle lives in memory only; nothing is written back to PreferenceManager here.
			isCameraMute = (isCameraMute ? false : true);
			setCameraButtonResource(isCameraMute);
		} else if (v==micMuteButton) {
			isMicMute = (isMicMute ? false : true);
			setMicButtonResource(isMicMute);
		} else if (v==speakerMuteButton) {
			isSpeakerMute = (isSpeakerMute ? false : true);
			setSpeakerButtonResource(isSpeakerMute);
		}
	}
}
