/*
 * Static slf4j logging helpers that prefix each message with the [VC_CONTACT] label, at trace,
 * debug, info, warn and error levels.
 */
package com.velralio.vc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ContactLogger {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContactLogger.class);

    /**
     * The label is concatenated before the level check, so the string is built even when that
     * level is off.
     */
    private static final String LABEL = "[VC_CONTACT] ";

    public static void trace(String message) {
        LOGGER.trace(LABEL + message);
    }

    public static void debug(String message) {
        LOGGER.debug(LABEL + message);
    }

    public static void info(String message) {
        LOGGER.info(LABEL + message);
    }

    public static void warn(String message) {
        LOGGER.warn(LABEL + message);
    }

    public static void error(String message) {
        LOGGER.error(LABEL + message);
    }
}
