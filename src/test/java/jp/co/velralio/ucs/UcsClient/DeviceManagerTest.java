/*
 * Checks that the saved microphone gain starts at the library default for both audio routes, and
 * that saving a value for one route leaves the other at the default. It runs under Robolectric
 * with the application context and also checks the audio mode that DeviceManager reports.
 */
package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;

import com.mibevo.LmiDeviceManager.LmiAudioSettingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    @Test
    public void micGainFallsBackToTheDeviceDefaultsPerRouteUntilSaved() {
        Context context = RuntimeEnvironment.getApplication();

        assertEquals(LmiAudioSettingInfo.MICROPHONE_LEVEL_DEFAULT_VALUE, PreferenceManager.getMicGain(context, false));
        assertEquals(LmiAudioSettingInfo.MICROPHONE_LEVEL_DEFAULT_VALUE, PreferenceManager.getMicGain(context, true));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, DeviceManager.getAudioMode());

        // After 150 is saved for the true route, that route returns 150 while the false route
        // still returns the default, so each route keeps its own saved value.
        PreferenceManager.saveMicGain(context, 150, true);
        assertEquals(150, PreferenceManager.getMicGain(context, true));
        assertEquals(LmiAudioSettingInfo.MICROPHONE_LEVEL_DEFAULT_VALUE, PreferenceManager.getMicGain(context, false));
    }
}
