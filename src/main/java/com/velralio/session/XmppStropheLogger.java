/*
 * Sends a Strophe-style log line to the SLF4J logger at a level read from its text. The part after
 * the first space is split at colons, and its first piece chooses trace, debug, info, warn or
 * error.
 */
package com.velralio.session;

import com.velralio.util.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class XmppStropheLogger {

    private final static Logger logger = LoggerFactory.getLogger(XmppStropheLogger.class);

    public static void writeLog( String log ) {
        Validator.validateEmptyArgument("log", log);
        // split log message (split limit is 2, so message header will be split)
        String[] logSections = log.split(" ", 2 );
        // A line with no space has no header section and is rejected.
        if (logSections.length < 2) {
            throw new IllegalArgumentException(String.format("invalid message format. [%s]", log));
        }
        // split log header to get log level
        String tmp = logSections[1];
        // For example, "12:00:01 DEBUG: connected" gives the section "DEBUG: connected" and the
        // level "DEBUG", and that whole section, prefix included, is what gets logged.
        String[] logHeaders = tmp.split(":");
        String logLevel = logHeaders[0];

        if ("TRACE".equals(logLevel)) {
            logger.trace(logSections[1]);
        } else if ("DEBUG".equals(logLevel)) {
            logger.debug(logSections[1]);
        } else if ("INFO".equals(logLevel)) {
            logger.info(logSections[1]);
        } else if ("WARN".equals(logLevel)) {
            logger.warn(logSections[1]);
        } else if ("ERROR".equals(logLevel)) {
            logger.error(logSections[1]);
        } else if ("FATAL".equals(logLevel)) {
            // SLF4J has no FATAL level, so FATAL lines are logged as errors, the same as lines
            // whose first piece matches no known level.
            logger.error(logSections[1]);
        } else {
            // Strophe log has no log level
            logger.error(logSections[1]);
        }
    }

}
