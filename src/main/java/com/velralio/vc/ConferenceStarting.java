/*
 * Shared behavior for the states that run while a conference is starting. Incoming invites are
 * rejected on a new thread with no state change. A leave response reports START_CONFERENCE_FAILED
 * and moves to Idle. Errors name the current concrete state, which is read from the context when
 * the event arrives.
 */
package com.velralio.vc;

import com.velralio.logupload.AnalysisLogUploadClient;
import com.velralio.signaling.MibevoInformation;

import java.io.IOException;

/**
 * CONFERENCE SERVICE STATE MACHINE - STARTING
 *
 * 本クラスはステートパターンによる会議サービスでのステートマシンを提供する。
 *
 * 本クラスが提供するステートは"Starting"（会議開始実行中）である。
 * このステートでの処理を以下に示す。
 *
 * onInviteRequest:
 *             会議開始中のため、招待を拒否する。
 * onLeaveResponse:
 *             会議開始失敗のエラーを通知し、Idleへ遷移する。
 **/
public abstract class ConferenceStarting extends ConferenceState {

    @Override
    public AnalysisLogUploadClient.ConferenceErrorState getConferenceErrorState() {
        return AnalysisLogUploadClient.ConferenceErrorState.STARTING_CONFERENCE;
    }

    @Override
    public void onInviteRequest(final ConferenceContext context, final String messageFrom, final String jid,
                                final String confId, boolean isPrivate, MibevoInformation information) {

        // Read before the thread starts, so an error report names the state that received the
        // invite, even if the context has moved on since.
        final ConferenceState state = context.getState();

        // Runs on its own new thread rather than through context.startTask.
        new Thread() {
            @Override
            public void run() {
                try {
                    context.conference.conferenceXmppClient.reject(messageFrom, confId);
                } catch (IOException e) {
                    String errorMessage = String.format("%s was occurred", e);
                    getLogger().error(errorMessage, e);
                    context.conference.onConferenceError(
                            new ConferenceException(ConferenceError.INTERNAL_ERROR, null, errorMessage, e), state);
                }
            }
        }.start();

    }

    @Override
    public void onLeaveResponse(final ConferenceContext context, String confId, String confSessionId, int leaveType) {
        // Captured before setState below, so the queued error carries the starting state and not
        // Idle.
        final ConferenceState state = context.getState();

        context.startTask(new Runnable() {

            @Override
            public void run() {
                String cid = context.contact.getCid();
                String name = context.contact.getName();
                context.conference.onConferenceError(new ConferenceException(ConferenceError.START_CONFERENCE_FAILED,
                        ConferenceDetailError.CONFERENCE_ERROR_STATE_ANOTHER, "Conference was cancelled.", cid, name),
                        state);
            }
        });
        // Runs right after the error task is queued, on the calling thread.
        context.setState(ConferenceIdle.getInstance());
    }

}
