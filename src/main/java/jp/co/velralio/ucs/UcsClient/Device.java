package jp.co.velralio.ucs.UcsClient;

import android.os.Build;

/**
 * Device class
 */
public class Device {

	/**
	 * Get device name.
	 * @return device name.
	 */
    public String getModelName() {
        // Reports the model string the device itself provides.
        return Build.MODEL;
    }

}
