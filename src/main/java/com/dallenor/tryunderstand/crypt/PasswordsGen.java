package com.dallenor.tryunderstand.crypt;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Generates the password offered to a new player: a fresh random one on each call.
 */
public class PasswordsGen {
	private static final String SYMBOLS =
			"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final int LENGTH = 10;
	private static final Random rnd = new SecureRandom();

	public static String getNext() {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < LENGTH; ++i)
			ret.append(SYMBOLS.charAt(rnd.nextInt(SYMBOLS.length())));
		return ret.toString();
	}
}
