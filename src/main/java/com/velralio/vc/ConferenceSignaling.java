/*
 * Shared base for signaling-phase states. It forwards camera-info and preview-stop calls to the
 * conference's UVC camera client, and reports SIGNALING as the error state unless a subclass
 * overrides this.
 */
package com.velralio.vc;

import com.velralio.logupload.AnalysisLogUploadClient;

import org.json.JSONObject;

/**
 * 会議の状態(State)に対して共通処理を定義する抽象クラス<br>
 */
abstract class ConferenceSignaling extends ConferenceState {

    @Override
    public void setSupportCameraInfo(ConferenceContext context, JSONObject info) {
        context.conference.getUvcCameraClient().setSupportCameraInfo(info);
    }

    @Override
    public void stopUVCCameraPreview(ConferenceContext context) {
        context.conference.getUvcCameraClient().stopUVCCameraPreview();
    }

    @Override
    public AnalysisLogUploadClient.ConferenceErrorState getConferenceErrorState() {
        return AnalysisLogUploadClient.ConferenceErrorState.SIGNALING;
    }
}
