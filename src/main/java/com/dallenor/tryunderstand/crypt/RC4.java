/*
 * Implements the RC4 stream cipher in plain Java and can also create a random RC4 key. The
 * constructor runs the key schedule over the 256-byte permutation. Each output() call advances
 * both indices and yields one keystream byte, so an instance keeps state and later encrypt calls
 * continue the same stream.
 */
package com.dallenor.tryunderstand.crypt;

import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.SecretKey;

public class RC4 {
	private final byte _s[] = new byte[256];
	private int _i, _j;

	public static SecretKey generate() {
		Random rnd = new SecureRandom();
		// The key length is drawn from 64 to 127 bytes inclusive.
		int size = rnd.nextInt(64) + 64;
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; ++i)
			rnd.nextBytes(bytes);
		return new RC4SecretKey(bytes);
	}
	
	public RC4(SecretKey secret_key) throws InvalidKeyException {
		byte[] key = secret_key.getEncoded();
		int key_length = key.length;
		// Keys outside 1 to 256 bytes are rejected because the schedule cycles through the key
		// bytes by index modulo the key length.
		if (key.length < 1 || key.length > 256)
			throw new InvalidKeyException();
		for (int i = 0; i < 256; i++)
			_s[i] = (byte)i;
		for (int i = 0, j = 0; i < 256; i++) {
			// Masking with 255 after adding signed Java bytes gives the same index as unsigned
			// arithmetic: a state byte of 200 is stored as -56, and (j - 56) & 255 equals (j +
			// 200) & 255.
			j = (j + key[i % key_length] + _s[i]) & 255;
			byte temp = _s[i];
			_s[i] = _s[j];
			_s[j] = temp;
		}
		_i = 0;
		_j = 0;
	}

	public byte output() {
		_i = (_i + 1) & 255;
		_j = (_j + _s[_i]) & 255;
		byte temp = _s[_i];
		_s[_i] = _s[_j];
		_s[_j] = temp;
		return _s[(_s[_i] + _s[_j]) & 255];
	}

	public byte[] encrypt(byte[] in) {
		byte[] ret = new byte[in.length];
		for(int i = 0; i < in.length; ++i) {
			ret[i] = in[i];
			ret[i] ^= output();
		}
		return ret;
	}

	private void encrypt(byte[] in, int offset, int len) {
		int end = offset + len;
		for (; offset < end; offset++)
			in[offset] ^= output();
	}

	private static class RC4SecretKey implements SecretKey {
		private static final long serialVersionUID = -6995906991233588188L;

		public RC4SecretKey(byte[] bytes) {
			this.bytes = bytes;
		}

		@Override
		public String getAlgorithm() {
			return "RC4";
		}

		@Override
		public byte[] getEncoded() {
			return this.bytes;
		}

		@Override
		public String getFormat() {
			return "plain";
		}

		private byte[] bytes;
	}
}
