package com.velralio.util;

import java.util.regex.Pattern;

/**
 * Argument checks shared by the SDK. The validate*Argument, validateArgumentRange, validateCID and
 * validateJID methods throw IllegalArgumentException, whose message names the argument and shows
 * the rejected value.
 */
public class Validator {
	/**
	 * A cid is 12 ASCII digits, the length the add-contact and direct-call dialogs require, e.g.
	 * "999999999999".
	 */
	private static final Pattern CID_PATTERN = Pattern.compile("[0-9]{12}");

	/**
	 * local@domain with an optional /resource. Neither the local part nor the domain may be empty
	 * or hold '@', '/' or white space.
	 */
	private static final Pattern JID_PATTERN = Pattern.compile("[^@/\\s]+@[^@/\\s]+(/.+)?");

	private Validator() {
		throw new AssertionError();
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Only null is rejected; "" passes.
	 */
	public static void validateNullArgument(String name, Object value) {
		if (value == null) {
			throw new IllegalArgumentException(String.format("%s must not be null. %s = %s", name, name, value));
		}
	}

	public static void validateEmptyArgument(String name, String value) {
		if (isNullOrEmpty(value)) {
			throw new IllegalArgumentException(String.format("%s must not be null or empty. %s = %s", name, name,
					value == null ? null : "\"" + value + "\""));
		}
	}

	/**
	 * Rejects values below min. min itself is accepted.
	 */
	public static void validateArgumentRange(String name, int value, int min) {
		if (value < min) {
			throw new IllegalArgumentException(String.format("%s must be %d or more. %s = %d", name, min, name, value));
		}
	}

	/**
	 * Both bounds are inclusive, so (1, 9) accepts 1 and 9.
	 */
	public static void validateArgumentRange(String name, int value, int min, int max) {
		if (value < min || value > max) {
			throw new IllegalArgumentException(String.format("%s must be %d to %d. %s = %d", name, min, max, name, value));
		}
	}

	public static void validateCID(String name, String cid) {
		if (cid == null || !CID_PATTERN.matcher(cid).matches()) {
			throw new IllegalArgumentException(String.format("%s must be 12 digits. %s = %s", name, name,
					cid == null ? null : "\"" + cid + "\""));
		}
	}

	/**
	 * Checks the form only. The local part is not checked as a cid.
	 */
	public static void validateJID(String name, String jid) {
		if (jid == null || !JID_PATTERN.matcher(jid).matches()) {
			throw new IllegalArgumentException(String.format("%s must be local@domain[/resource]. %s = %s", name, name,
					jid == null ? null : "\"" + jid + "\""));
		}
	}

	/**
	 * Returns false when the name holds a control character or a character outside the Basic
	 * Multilingual Plane (for example an emoji). "" has no invalid character and returns true.
	 */
	public static boolean validateName(String name) {
		if (name == null) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isISOControl(c) || Character.isSurrogate(c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Kana may hold only hiragana, full-width and half-width katakana (with the long vowel mark
	 * and the middle dot) and spaces. "" returns true, because kana is optional.
	 */
	public static boolean validateNameKana(String nameKana) {
		if (nameKana == null) {
			return false;
		}
		for (int i = 0; i < nameKana.length(); i++) {
			char c = nameKana.charAt(i);
			boolean isKana = (c >= '\u3041' && c <= '\u309F') // hiragana, voicing marks
					|| (c >= '\u30A0' && c <= '\u30FF') // katakana, middle dot, long vowel mark
					|| (c >= '\u31F0' && c <= '\u31FF') // small katakana extensions
					|| (c >= '\uFF65' && c <= '\uFF9F') // half-width katakana
					|| c == ' ' || c == '\u3000';
			if (!isKana) {
				return false;
			}
		}
		return true;
	}
}
