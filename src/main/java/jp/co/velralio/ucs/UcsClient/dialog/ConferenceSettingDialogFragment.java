/*
 * Alert dialog built on AlertDialogFragment that places camera, microphone and speaker mute
 * toggles in a custom view above optional buttons. onCreateDialog inflates the layout, wires the
 * toggles, and adds buttons that notify the inherited listener and then dismiss. onStart loads the
 * three flags from PreferenceManager and sets the icons, so the icons reflect stored values only
 * once the dialog has started. Clicks flip the flags in memory, and callers read them through the
 * getters. The setters change only the flags.
 */
package jp.co.velralio.ucs.UcsClient.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.velralio.ucs.UcsClient.PreferenceManager;
import jp.co.velralio.ucs.UcsClient.R;

public class ConferenceSettingDialogFragment extends AlertDialogFragment implements View.OnClickListener {
	private TextView cautionText;
	private ImageButton cameraMuteButton;
	private ImageButton micMuteButton;
	private ImageButton speakerMuteButton;
	private boolean isCameraMute;
	private boolean isMicMute;
	private boolean isSpeakerMute;

	/**
	 * No message is stored, so onCreateDialog reads it as null and shows only the toggle layout.
	 * With no negative label, only the positive button appears.
	 */
	public static ConferenceSettingDialogFragment newInstance(final String title, final String positiveButton) {
		final ConferenceSettingDialogFragment fragment = new ConferenceSettingDialogFragment();
		final Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("positiveButton", positiveButton);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static ConferenceSettingDialogFragment newInstance(final String title, final String message, final String positiveButton, final String negativeButton) {
		final ConferenceSettingDialogFragment fragment = new ConferenceSettingDialogFragment();
		final Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("message", message);
		bundle.putString("positiveButton", positiveButton);
		bundle.putString("negativeButton", negativeButton);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// These keys match the base class factory keys, but this class builds its dialog itself
		// instead of calling the base onCreateDialog.
		final String title = getArguments().getString("title");
		final String message = getArguments().getString("message");
		final String positiveButton = getArguments().getString("positiveButton");
		final String negativeButton = getArguments().getString("negativeButton");

		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final View layout = inflater.inflate(R.layout.conference_setting_dialog, null);
		cautionText = (TextView)layout.findViewById(R.id.camera_setting_caution);
		// Each button is bound to this fragment's onClick, which compares views by reference.
		cameraMuteButton = (ImageButton)layout.findViewById(R.id.camera_mute_button);
		micMuteButton = (ImageButton)layout.findViewById(R.id.mic_mute_button);
		speakerMuteButton = (ImageButton)layout.findViewById(R.id.speaker_mute_button);

		cameraMuteButton.setOnClickListener(this);
		micMuteButton.setOnClickListener(this);
		speakerMuteButton.setOnClickListener(this);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setView(layout);
		// When present, the message is shown together with the custom toggle view.
		if (message != null) {
			builder.setMessage(message);
		}

		// Set positive button if it needs
		if (positiveButton != null) {
			builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog,
						final int which) {
					// listener is the inherited field assigned through setDialogListener.
					if (listener != null) {
						listener.onPositiveClick();
					}
					// Dismissal comes after notification; the mute flags stay readable through the
					// getters afterwards.
					ConferenceSettingDialogFragment.this.dismiss();
				}
			});
		}

		// Set negative button if it needs
		if (negativeButton != null) {
			builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog,
						final int which) {
					if (listener != null) {
						// The negative path notifies and dismisses in the same order as the
						// positive one.
						listener.onNegativeClick();
					}
					ConferenceSettingDialogFragment.this.dismiss();

				}
			});
		}
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Any values set through the setters before the dialog starts are overwritten here by the
		// stored preferences.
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
			// The caution text is shown only while the camera is muted, and hidden without
			// collapsing otherwise.
			cautionText.setVisibility(View.VISIBLE);
		} else {
			cameraMuteButton.setImageResource(R.drawable.ico_utmobile_videocam);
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
			// Flips the flag in memory and repaints its icon; nothing is saved to preferences.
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

	/**
	 * Changes only the flag and does not repaint. A later toggle flips this value and repaints it,
	 * and onStart replaces it with the stored preference.
	 */
	public void setCameraMute(boolean isCameraMute) {
		this.isCameraMute = isCameraMute;
	}

	public void setMicMute(boolean isMicMute) {
		this.isMicMute = isMicMute;
	}

	public void setSpeakerMute(boolean isSpeakerMute) {
		this.isSpeakerMute = isSpeakerMute;
	}
}
