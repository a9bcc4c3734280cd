package com.velralio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages an audio device.
 */
public class AudioHelper extends BroadcastReceiver {
	private static final Logger LOGGER = LoggerFactory.getLogger(AudioHelper.class);
	
	/** Common type of speaker and microphone. */
	public enum Type {
		/** Built-in device (speaker or microphone) */
		BUILT_IN,
		/** Audio device that is connected with audio jack */
		HEADSET,
		/** Audio device that is connected with Bluetooth */
		BLUETOOTH,
		/** Unknown. Initial value */
		UNKNOWN
	}
	
	/** Application Context */
	private Context context;
	/** If <tt>true</tt> connected headset */
	private boolean isHeadsetPlugged = false;
	/** If <tt>true</tt> connected bluetooth */
	private boolean isBluetoothScoConnected = false;
	
	
	/**
	 * Default constructor.
	 * @param context Application context
	 */
	public AudioHelper(Context context) {
		// Registration happens here, so each instance needs a matching unInitialize call or the
		// receiver stays registered with the context.
		this.context = context;

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		context.registerReceiver(this, filter);
	}
	
	/**
	 * This method should be called before disappearing this object.
	 */
	public synchronized void unInitialize() {
		// A second call does nothing, because context is cleared at the end of the first.
		if (context == null) {
			LOGGER.warn("already uninitialized.");
			return;
		}
		
		LOGGER.debug("unInitialize");
		
		// Unregister failures are logged, not rethrown, so context is still cleared and later
		// getters return their defaults.
		try {
			context.unregisterReceiver(this);
		} catch (Exception e) {
			LOGGER.info(e.toString());
		}
		context = null;
	}
	
	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			// A state of 0 means unplugged and any nonzero value means plugged; a missing extra
			// counts as unplugged.
			int state = intent.getIntExtra("state", 0);
			LOGGER.debug(String.format("ACTION_HEADSET_PLUG received.state=%d)", state));
			isHeadsetPlugged = state != 0;
		} else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);
			LOGGER.debug(String.format("ACTION_SCO_AUDIO_STATE_UPDATED received.state=%d)", state));
			// Every SCO state other than connected, including connecting, counts as disconnected.
			isBluetoothScoConnected = state == AudioManager.SCO_AUDIO_STATE_CONNECTED;
		}
	}
	
	/**
	 * Return audio type according to current audio settings.
	 * @return {@link Type}
	 */
	public synchronized Type getSpeakerType() {
		// After unInitialize the getters return UNKNOWN or 0 instead of touching a null context.
		if (context == null) {
			LOGGER.warn("already uninitialized.");
			return Type.UNKNOWN;
		}
		
		Type type = Type.UNKNOWN;
		
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Branch order sets priority: speakerphone over SCO, SCO over wired headset, headset over
		// A2DP. With none active the result is UNKNOWN.
		if (am.isSpeakerphoneOn()) {
			type = Type.BUILT_IN;
		} else if (isBluetoothScoConnected) {
			// NOTE: In case of SCO, both headset and another Bluetooth device output can be considered.
			type = Type.BLUETOOTH;
		} else if (isHeadsetPlugged) {
			type = Type.HEADSET;
		} else if (am.isBluetoothA2dpOn()) {
			// NOTE: In case of A2DP, there is no way to determine whether it is a headset or another device.
			type = Type.BLUETOOTH;
		}
		
		return type;
	}
	
	/**
	 * Return voice input type according to current audio settings.
	 * @return {@link Type}
	 */
	public synchronized Type getMicType() {
		if (context == null) {
			LOGGER.warn("already uninitialized.");
			return Type.UNKNOWN;
		}
		
		Type type = Type.UNKNOWN;
		
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Same priority as getSpeakerType. Only the A2DP case differs, where input falls back to
		// BUILT_IN.
		if (am.isSpeakerphoneOn()) {
			type = Type.BUILT_IN;
		} else if (isBluetoothScoConnected) {
			// NOTE: In case of SCO, both headset and another Bluetooth device output can be considered.
			type = Type.BLUETOOTH;
		} else if (isHeadsetPlugged) {
			type = Type.HEADSET;
		} else if (am.isBluetoothA2dpOn()) {
			// NOTE: A2DP carries output only, so input is taken as the built-in microphone.
			type = Type.BUILT_IN;
		}
		
		return type;
	}
	
	/**
	 * return speaker volume.
	 * @return speaker volume (0 = min, getSpeakerVolumeMax() = max)
	 */
	public synchronized int getSpeakerVolume() {
		if (context == null) {
			LOGGER.warn("already uninitialized.");
			return 0;
		}
		
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Reads the voice call stream, not the music stream. A result of 0 can also mean the
		// helper was uninitialized.
		return am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
	}
	
	/**
	 * Return max speaker volume.
	 * @return max speaker volume
	 */
	public synchronized int getSpeakerVolumeMax() {
		if (context == null) {
			LOGGER.warn("already uninitialized.");
			return 0;
		}
		
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	}
}
