/*
 * Formats one bandwidth sample from the conferencing library into a single info log line.
 */
package jp.co.velralio.ucs.UcsClient.util;

import com.velralio.vc.Bandwidth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通信状況を文字列に変換するクラス
 */
public class NetworkStatusLogger {

	/**
	 * ログ生成クラス
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkStatusLogger.class);

	/**
	 * 帯域幅情報をログ出力する
	 * @param xBandwidth 帯域幅
	 */
	public static void i(Bandwidth xBandwidth) {
		// Ac holds actual and Av available bandwidth. Within each, the four values before the
		// semicolon are send (video, audio, application, max) and the four after are receive in
		// the same order, followed by the media RTT. Each %d needs its getter to return an
		// integral type, or format throws.
		String fmt = "Ac: %d,%d,%d,%d;%d,%d,%d,%d Av: %d,%d,%d,%d;%d,%d,%d,%d RTT: %d";
		String message = String.format(fmt,
				xBandwidth.getActualSendBwVideo(),
				xBandwidth.getActualSendBwAudio(),
				xBandwidth.getActualSendBwApplication(),
				xBandwidth.getActualSendBwMax(),
				xBandwidth.getActualRecvBwVideo(),
				xBandwidth.getActualRecvBwAudio(),
				xBandwidth.getActualRecvBwApplication(),
				xBandwidth.getActualRecvBwMax(),
				xBandwidth.getAvailSendBwVideo(),
				xBandwidth.getAvailSendBwAudio(),
				xBandwidth.getAvailSendBwApplication(),
				xBandwidth.getAvailSendBwMax(),
				xBandwidth.getAvailRecvBwVideo(),
				xBandwidth.getAvailRecvBwAudio(),
				xBandwidth.getAvailRecvBwApplication(),
				xBandwidth.getAvailRecvBwMax(),
				xBandwidth.getMediaRTT()
				);
		LOGGER.info(message);
	}

}
