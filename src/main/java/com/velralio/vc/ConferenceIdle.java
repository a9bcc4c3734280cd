/*
 * Resting point of the conference state machine, shared as a single instance. Entering it
 * immediately hands control to Online or Offline, depending on whether the session is online at
 * that moment.
 */
package com.velralio.vc;

import com.velralio.logupload.AnalysisLogUploadClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceIdle extends ConferenceState {
    private static final Logger logger = LoggerFactory.getLogger(ConferenceIdle.class);
    private static ConferenceState instance = new ConferenceIdle();

    @Override
    protected Logger getLogger() {
        return logger;
    }

    private ConferenceIdle() {
    }

    public static ConferenceState getInstance() {
        return instance;
    }

    @Override
    public AnalysisLogUploadClient.ConferenceErrorState getConferenceErrorState() {
        return AnalysisLogUploadClient.ConferenceErrorState.IDLE;
    }

    @Override
    public void entry(ConferenceContext context) {
        // The session state is read at entry time, so a session that dropped during the previous
        // state leads to Offline.
        if (context.conference.session.getState() == State.Online) {
            context.setState(ConferenceOnline.getInstance());
        } else {
            context.setState(ConferenceOffline.getInstance());
        }
    }
}
