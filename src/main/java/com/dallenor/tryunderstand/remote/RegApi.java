/*
 * Registers or restores an account by sending credentials to reg.php under hybrid encryption. The
 * caller first fetches the server's RSA public key text with getPubkey and passes it to regAccount
 * or restoreAccount. regOp then makes a fresh RC4 key, encrypts that key with RSA and the joined
 * credentials with RC4, Base64-encodes both and posts them as "secret" and "credentials". Failures
 * while building keys or encrypting come back synchronously as CryptException; server errors
 * arrive later through the listener.
 */
package com.dallenor.tryunderstand.remote;

import android.util.Base64;

import com.dallenor.tryunderstand.crypt.RC4;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class RegApi {

	public static class CryptException extends Exception {
		private static final long serialVersionUID = -1447913495029910280L;
	}
	
	public RegApi(Remoting remoting) {
		this.remoting = remoting;
	}
	
	public static interface GetPubkeyListener {
		public void onSuccess(String pubKey);
		public void onError(int errorCode);
	}
	
	public void getPubkey(final GetPubkeyListener callback) {
		Map<String, String> args = new HashMap<String, String>();
		remoting.httpUnauthorizedRequest(REG_PHP, "getpubkey", Remoting.METHOD_GET, args,
				new Remoting.RemotingCallback() {
			
			@Override
			public void onSuccess(String data) {
				// Passes the raw response text through unchanged; buildRSAPublicKey parses it when
				// a request is sent.
				callback.onSuccess(data);
			}
			
			@Override
			public void onError(int errorId) {
				callback.onError(errorId);
			}
		});
	}
	
	public static interface RegAccountListener {
		public void onSuccess();
		public void onError(int errorCode);
	}
	
	public void regAccount(String pubKey, String login, String password, String email,
			String token, final RegAccountListener callback) throws
			CryptException {
		regOp(pubKey, login, password, email, token, "reg",
				new Remoting.RemotingCallback() {
					@Override
					public void onSuccess(String data) {
						callback.onSuccess();
					}
					
					@Override
					public void onError(int errorId) {
						callback.onError(errorId);
					}
				});
	}
	
	public static interface RestoreAccountListener {
		public void onSuccess(String login);
		public void onError(int errorCode);
	}
	
	public void restoreAccount(String pubKey, 
			String password, String email,
			String token, final RestoreAccountListener callback) throws
			CryptException {
		// Restore sends an empty login, so the first credentials line is blank.
		regOp(pubKey, "", password, email, token, "restore",
				new Remoting.RemotingCallback() {
					
					@Override
					public void onSuccess(String data) {
						// The reply is scanned line by line and the first "Login: name" match is
						// reported. If no line matches, neither callback runs.
						Pattern pattern = Pattern.compile("Login: ([^\n]+)");
						String[] strings = data.split("\n");
						for (String string: strings) {
							Matcher m = pattern.matcher(string);
							if (m != null && m.find()) {
								callback.onSuccess(m.group(1));
								break;
							}
						}
					}
					
					@Override
					public void onError(int errorId) {
						callback.onError(errorId);
					}
				});
	}
	
	private void regOp(String pubKey, String login, String password, String email,
			String token, String action, Remoting.RemotingCallback callback) throws CryptException {
		// The fields are joined one per line in a fixed order: login, password, email, token. For
		// example, "a", "b", "c", "d" becomes "a\nb\nc\nd".
		String credentials = String.format("%s\n%s\n%s\n%s", login, password, email, token);
		
		try {
			PublicKey publicKey = buildRSAPublicKey(pubKey);
			
			SecretKey secretKey = generateRC4Key();
			
			byte[] secretBytes = Base64.encode(encryptDataUsingRSA(secretKey.getEncoded(),
					publicKey), Base64.DEFAULT);
			String secretStr = new String(secretBytes, 0, secretBytes.length);
			
			byte[] credentialsBytes = Base64.encode(encryptDataUsingRC4(credentials.getBytes("UTF-8"),
					secretKey), Base64.DEFAULT);
			String credentialsStr = new String(credentialsBytes, 0, credentialsBytes.length);
			
			Map<String, String> args = new HashMap<String, String>();
			args.put("secret", secretStr);
			args.put("credentials", credentialsStr);
			remoting.httpUnauthorizedRequest(REG_PHP, action, Remoting.METHOD_POST, args, callback);

			return;
		} catch (Exception e) {
			// Any failure in the steps above, including key text that does not match the expected
			// format, is rethrown as a CryptException that carries no cause.
			throw new CryptException();
		}
	}
	
	private PublicKey buildRSAPublicKey(String data) throws NoSuchAlgorithmException,
			InvalidKeySpecException, IOException {
		// Expects two hexadecimal numbers on consecutive lines. The modulus pattern accepts only
		// uppercase hex digits, while the exponent pattern accepts either case.
		Pattern p = Pattern.compile("Modulus: ([A-Z0-9]+)\nExponent: ([A-Za-z0-9]+)");
		Matcher m = p.matcher(data);
		if (m != null && m.find())
		{
			BigInteger modulus = new BigInteger(m.group(1), 16);
			BigInteger pubExp = new BigInteger(m.group(2), 16);

			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, pubExp);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(keySpec);
		}
		
		throw new InvalidKeySpecException();
	}

	private SecretKey generateRC4Key() {
		try {
			// Uses the platform's RC4 key generator first. If no provider offers RC4, it falls
			// back to RC4.generate, which makes a key of 64 to 127 bytes.
			KeyGenerator keyGen = KeyGenerator.getInstance("RC4");
			return keyGen.generateKey();
		} catch (NoSuchAlgorithmException e) {
			return RC4.generate();
		}
	}
	
	private byte[] encryptDataUsingRC4(byte[] data, SecretKey key) throws
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {
		try {
			// If no provider offers an RC4 cipher, the RC4 class encrypts the data with the same
			// key instead.
			Cipher cipher = Cipher.getInstance("RC4");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (NoSuchAlgorithmException e) {
			RC4 cipher = new RC4(key);
			return cipher.encrypt(data);
		}
	}

	private byte[] encryptDataUsingRSA(byte[] data, PublicKey key)
			throws IllegalBlockSizeException, BadPaddingException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IOException {
		ByteArrayOutputStream container = new ByteArrayOutputStream();
		// The secret is split into chunks of at most 16 bytes, and each chunk is encrypted as its
		// own PKCS#1 block. A 40-byte key gives chunks of 16, 16 and 8 bytes, so the output holds
		// three blocks, each as long as the RSA modulus.
		final int MAX_RSA_ENCRIPION_SIZE = 16;
		int encrypted = 0;
		int total = data.length;
		int encryptSize;
		while (encrypted < total) {
			// A new cipher is obtained and initialized for each chunk, so each doFinal starts from
			// a fresh state.
			Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			encryptSize = MAX_RSA_ENCRIPION_SIZE;
			if (total - encrypted < MAX_RSA_ENCRIPION_SIZE)
				encryptSize = total - encrypted;
			byte[] encryptedBytes = cipher.doFinal(data, encrypted, encryptSize);
			container.write(encryptedBytes);
			encrypted += encryptSize;
		}
		return container.toByteArray();
	}

	private Remoting remoting;
	private static final String REG_PHP = "reg.php";
}
