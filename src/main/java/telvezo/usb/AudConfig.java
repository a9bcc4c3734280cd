/*
 * Audio format getters that HostMic and UacFunc.Config both implement.
 */
package telvezo.usb;

/**
 * オーディオ設定を提供するインターフェース。
 */
public interface AudConfig {

	int getFrequency();
	int getChannels();
	int getEncoding();
	int getSubSampling();
}
