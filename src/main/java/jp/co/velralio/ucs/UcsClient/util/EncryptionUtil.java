/*
 * Encrypts and decrypts strings with AES under one fixed key, and wraps the ciphertext in Base64
 * so it can be handled as text. encrypt and decrypt both go through doEncryption, which differs
 * only in the cipher mode, so decrypt is the inverse of encrypt.
 */
package jp.co.velralio.ucs.UcsClient.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文字列を暗号化/複合化するクラス
 */
public class EncryptionUtil {

	/**
	 * 暗号化アルゴリズム
	 */
	private static final String ALGORITHM = "AES";

	/**
	 * 秘密鍵（16文字）
	 */
	private static final String SECRET_KEY = "SECRET_KEY_HERE!";

	/**
	 * ロガー
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(EncryptionUtil.class);

	/**
	 * 指定された文字列を秘密鍵で暗号化する
	 * @param str 暗号化対象の文字列
	 * @return 暗号化された文字列（Base64エンコード形式）
	 */
	public static String encrypt(String str) {
		// getBytes here and new String in decrypt both use the platform default charset, so text
		// survives the round trip only when both sides run with the same charset.
		byte[] encByte = Base64.encode(doEncryption(str.getBytes(),
				Cipher.ENCRYPT_MODE), Base64.DEFAULT);

		return new String(encByte);
	}

	/**
	 * 指定された文字列を秘密鍵で複合化する
	 * @param str 複合化対象の文字列
	 * @return 複合化された文字列
	 */
	public static String decrypt(String str) {
		byte[] encByte = doEncryption(Base64.decode(str, Base64.DEFAULT),
				Cipher.DECRYPT_MODE);

		return new String(encByte);
	}

	/**
	 * Builds the key spec and the cipher anew on each call. Any listed crypto failure is logged
	 * and leaves the empty array, so callers get an empty result instead of an exception.
	 */
	private static byte[] doEncryption(byte[] str, int mode) {
		byte[] encByte = new byte[0];

		try {
			SecretKeySpec sksSpec = new SecretKeySpec(SECRET_KEY.getBytes(),
					ALGORITHM);
			// Cipher.getInstance with only the algorithm name uses the provider's default mode and
			// padding.
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(mode, sksSpec);
			encByte = cipher.doFinal(str);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException
				| InvalidKeyException | IllegalBlockSizeException
				| BadPaddingException e) {
			LOGGER.error(e.toString());
		}

		return encByte;
	}

}
