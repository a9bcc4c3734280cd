/*
 * Chooses the camera button label from the service's camera state. A connected camera's
 * display-info map can supply the text under one key; otherwise a generic connected-camera
 * resource is used, and a separate resource is used when no camera is connected.
 */
package jp.co.velralio.ucs.UcsClient.util;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import jp.co.velralio.ucs.UcsClient.R;
import jp.co.velralio.ucs.UcsClient.VCService;

public class CameraUtil {

	/** カメラボタン表示名のキー */
	private static final String CAMERA_BUTTON_KEY = "camera_button";

	/**
	 * カメラ種別のボタン表示名を取得します<br>
	 * 
	 * @param context
	 *            コンテキスト
	 * @param service
	 *            Serviceオブジェクト
	 * @return ボタンへ表示するText
	 * @throws IOException
	 */
	public static String getCameraButtonText(Context context, VCService service)
			throws IOException {

		// カメラが接続されているか判断
		if (service.isCameraConnected()) {
			Map<String, String> infoMap = service.getConnectedCameraDisplayInfo();
			// If the connected camera's info lacks the key, the label falls back to the generic
			// connected-camera resource, not to the disconnected one.
			if (infoMap.containsKey(CAMERA_BUTTON_KEY)) {
				return infoMap.get(CAMERA_BUTTON_KEY);
			}
			return context.getString(R.string.uvc_camera);
		}
		// カメラが未接続の場合
		return context.getString(R.string.theta_camera);
	}

}
