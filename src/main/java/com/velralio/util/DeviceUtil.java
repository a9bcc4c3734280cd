/*
 * Infers a device's natural orientation from its current orientation and screen rotation.
 * Landscape at 0 or 180 degrees, or portrait at 90 or 270, means the natural orientation is
 * landscape; for example, portrait at ROTATION_90 gives landscape, and every other combination
 * gives portrait.
 */
package com.velralio.util;

import android.content.res.Configuration;
import android.view.Surface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities about device
 *
 */
public class DeviceUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceUtil.class);

	public static int getDeviceDefaultOrientation(int orientation, int rotation) {
		LOGGER.info(String.format("orientation = %d, rotation = %d", orientation, rotation));

		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && orientation == Configuration.ORIENTATION_LANDSCAPE) ||
			((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && orientation == Configuration.ORIENTATION_PORTRAIT)) {
			return Configuration.ORIENTATION_LANDSCAPE;
		}

		return Configuration.ORIENTATION_PORTRAIT;
	}
}
