/*
 * Logs one info line per sent video stream in the received-stream layout minus the type; %f prints
 * the frame rate with six decimals, so 30 shows as 30.000000.
 */
package com.velralio.mibevo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoSendStatsLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(
            VideoSendStatsLogger.class);

    private VideoSendStatsLogger() {
    }

    static public void output(String name, String resourceId,
            int width, int height, float frameRate) {
        LOGGER.info(String.format("[%s][%s] Res:%4d x %4d, FR:%f",
                name, resourceId,
                width, height, frameRate));
    }
}
