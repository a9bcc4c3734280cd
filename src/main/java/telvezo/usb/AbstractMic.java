package telvezo.usb;

/**
 * マイクを表すインターフェース.
 */
public interface AbstractMic {
}
