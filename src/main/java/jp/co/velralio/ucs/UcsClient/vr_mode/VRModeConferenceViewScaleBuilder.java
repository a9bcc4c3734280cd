/*
 * Chooses the scale factor for conference views. Tablets and the OFF and ONE_EYE modes get 1.0.
 * For other modes, the pixel length of twice the IPD at the display's vertical DPI is divided by
 * the display's longer side. That ratio is used only when it is below 1, so views shrink on large
 * displays but never grow. The Device instance only supplies the model name for logging and can be
 * replaced through setDeviceForTest.
 */
package jp.co.velralio.ucs.UcsClient.vr_mode;

import android.util.DisplayMetrics;

import com.velralio.vc.Conference;

import jp.co.velralio.ucs.UcsClient.Device;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VRModeConferenceViewScaleBuilder {

	private static final float DEFAULT_SCALE = 1.0f;
	private static final double IPD = 6.2825;
	private static final Logger LOGGER = LoggerFactory.getLogger(VRModeConferenceViewScaleBuilder.class); 
	private Device device;

	public VRModeConferenceViewScaleBuilder() {
		this.device = new Device();
	}


	/**
	 * IPD(Inter Pupillary Distance)モデルとなる端末から計算をして、現在の端末と比較して倍率を取得する。
	 */
	public float getDeviceViewConvertScale (Conference.VRMode vrMode ,DisplayMetrics displayMetrics, Boolean isTablet) {
		// Tabletの場合は変換せずにデフォルトを利用
		if (isTablet) {
			LOGGER.info("Return default scale. Reason: Device is Tablet");
			return DEFAULT_SCALE;
		}
		
		// VRModeが「OFF」「ONE_EYE」の2つの場合もデフォルトを利用
		if (vrMode == Conference.VRMode.OFF || vrMode == Conference.VRMode.ONE_EYE) {
			LOGGER.info("Return default scale. Reason: VRMode is not TWO EYES");
			return DEFAULT_SCALE;
		} else {
			float convertScale = getIPDModelDeviceViewConvertScale(displayMetrics);
			// IPDモデルよりも大きい端末の場合は、convertScaleが「1」よりも小さい値になるので、IPDモデルに合わせて画面のサイズを変換
			boolean isDeviceLargerIPDModelDevice = convertScale < DEFAULT_SCALE ? true : false;
			// A ratio of exactly 1.0 does not count as larger, so the default is returned.
			if (isDeviceLargerIPDModelDevice) {
				LOGGER.info("Device size is larger so convert scale is " + convertScale);
				return convertScale;
			} else {
				LOGGER.info("Return default scale. Reason: Smaller than IPD Model");
				return DEFAULT_SCALE;
			}
		}

	}
	/**
	 * IPDモデル端末に合わせてConvertScaleを算出
	 */
	private float getIPDModelDeviceViewConvertScale(DisplayMetrics displayMetrics) {
		double y_dpi = displayMetrics.ydpi;
		double ipdModelDevicePixels = getPixelOfIPDModel(y_dpi);
		double currentDevicePixels = getCurrentDeviceHigherPixel(displayMetrics);
		// For example, ydpi 400 gives about 1978.7 model pixels, and a longer side of 2560 then
		// gives a scale of about 0.773. A zero display size yields Infinity or NaN; both fail the
		// below-1 test, so the default of 1.0 is used.
		float ipdModelDeviceViewConvertScale = (float)(ipdModelDevicePixels/currentDevicePixels);
		LOGGER.info("Device model name: " + device.getModelName());
		LOGGER.info("Device DPI: " + y_dpi);
		LOGGER.info("The number of IPD model pixels: " + ipdModelDevicePixels);
		LOGGER.info("Current device pixels: " + currentDevicePixels);
		LOGGER.info("Convert Scale to the size of IPDModelDevice: " + ipdModelDeviceViewConvertScale);
		return ipdModelDeviceViewConvertScale;
	}

	/** 「現在の端末のディスプレイの高さと幅で大きい値」を取得する */
	private double getCurrentDeviceHigherPixel(DisplayMetrics displayMetrics) {
		double deviceDisplayHeight = displayMetrics.heightPixels;
		double deviceDisplayWidth = displayMetrics.widthPixels;
		LOGGER.info("Device's Display Height: "+ deviceDisplayHeight);
		LOGGER.info("Device's Display Width: "+ deviceDisplayWidth);
		return deviceDisplayHeight >= deviceDisplayWidth ? deviceDisplayHeight : deviceDisplayWidth;
	}

	/**  IPD(Inter Pupillary Distance)モデルの画素数を算出する */
	private double getPixelOfIPDModel(double y_dpi) {
		// 2 * IPD(cm) を 1インチ=2.54cm でインチへ換算した値 (2 * 6.2825 / 2.54) にDPIを掛ける
		return y_dpi * (2 * IPD / 2.54);
	}
	
	/** テスト用に端末インスタンスを差し替える */
	Device setDeviceForTest(Device device){
		this.device = device;
		return device;
	}
}
