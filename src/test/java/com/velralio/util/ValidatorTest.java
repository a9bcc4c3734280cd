/*
 * Pins Validator's rules for null and empty checks, inclusive numeric ranges, CID and JID formats,
 * and the characters allowed in names and kana readings. The validate methods that reject throw
 * IllegalArgumentException, while validateName and validateNameKana return booleans.
 */
package com.velralio.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidatorTest {

	@Test
	public void nullAndEmptyChecks() {
		assertTrue(Validator.isNullOrEmpty(null));
		assertTrue(Validator.isNullOrEmpty(""));
		assertFalse(Validator.isNullOrEmpty("a"));

		// validateNullArgument lets "" through; validateEmptyArgument does not.
		Validator.validateNullArgument("name", "");
		assertThrows(IllegalArgumentException.class, () -> Validator.validateNullArgument("name", null));
		Validator.validateEmptyArgument("cid", "a");
		assertThrows(IllegalArgumentException.class, () -> Validator.validateEmptyArgument("cid", ""));
	}

	@Test
	public void argumentRangeIsInclusive() {
		// The two-argument bound accepts 0 and rejects -1 here. The three-argument form accepts
		// both of its bounds, 1 and 9, and rejects 0 and 10.
		Validator.validateArgumentRange("timeout", 0, 0);
		assertThrows(IllegalArgumentException.class, () -> Validator.validateArgumentRange("timeout", -1, 0));

		Validator.validateArgumentRange("setShowViewNum", 9, 1, 9);
		assertThrows(IllegalArgumentException.class, () -> Validator.validateArgumentRange("setShowViewNum", 0, 1, 9));
		assertThrows(IllegalArgumentException.class, () -> Validator.validateArgumentRange("setShowViewNum", 10, 1, 9));
	}

	@Test
	public void cidAndJidFormats() {
		// Twelve digits pass and eleven fail, and the message names both the argument and the
		// value.
		Validator.validateCID("cid", "999999999999");
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> Validator.validateCID("cid", "99999999999"));
		assertTrue(e.getMessage().contains("cid") && e.getMessage().contains("99999999999"));
		assertThrows(IllegalArgumentException.class, () -> Validator.validateCID("cid", "99999999999a"));

		// A bare twelve-digit number is not a JID; the passing value adds a domain and a resource.
		Validator.validateJID("jid", "999999999999@example.com/resource");
		assertThrows(IllegalArgumentException.class, () -> Validator.validateJID("jid", "999999999999"));
	}

	@Test
	public void nameAndKanaCharacters() {
		// Spaces, kanji and Latin letters pass, but a newline or an emoji surrogate pair fails.
		assertTrue(Validator.validateName("山田 太郎 Taro"));
		assertFalse(Validator.validateName("Taro\n"));
		assertFalse(Validator.validateName("Taro\uD83D\uDE00"));

		// An empty kana reading passes. Hiragana, katakana, the middle dot, the long vowel mark
		// and half-width katakana pass, and Latin letters fail.
		assertTrue(Validator.validateNameKana(""));
		assertTrue(Validator.validateNameKana("やまだ ヤマダ・ター ﾔﾏﾀﾞ"));
		assertFalse(Validator.validateNameKana("Yamada"));
	}
}
