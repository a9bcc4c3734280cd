package com.velralio.vc;

/**
 * UVCカメラの接続／切断イベントを受け取るリスナーです。
 *
 */
public interface UvcCameraListener {

    /**
     * UVCカメラが接続されたことを通知します。
     */
    void onUVCCameraConnected();

    /**
     * UVCカメラが切断されたことを通知します。
     */
    void onUVCCameraDisconnected();
}
