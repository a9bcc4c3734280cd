/*
 * Static-only, non-instantiable helper that logs one info line per received video stream; %4d pads
 * the size, so a 640 by 480 stream shows Res: 640 x  480.
 */
package com.velralio.mibevo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoRecvStatsLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(
            VideoRecvStatsLogger.class);

    private VideoRecvStatsLogger() {
    }

    static public void output(String name, String resourceId, VideoStats.Type videoType,
            int width, int height, float frameRate) {
        LOGGER.info(String.format("%s [%s][%s] Res:%4d x %4d, FR:%f",
                videoType, name, resourceId,
                width, height, frameRate));
    }
}
