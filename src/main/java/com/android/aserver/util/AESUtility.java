/*
 * encode turns UTF-8 text into Base64 cipher text, and decode reverses it. Both build a fresh
 * Cipher on each call, so calls share no state. The key and IV maps are keyed by engine name.
 */
package com.android.aserver.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ad protocol's encryption: AES/CBC with a key and an IV per engine, the cipher text as Base64.
 */
public class AESUtility {

	public static final String PKEY_ENGINE = "AES";
	// placeholders of the right length (16 bytes): the real key and IV are the ad server's
	public static final Map<String, String> PSECRETS = Collections.singletonMap(PKEY_ENGINE, "YOUR_AES_KEY_16B");
	public static final Map<String, String> IV = Collections.singletonMap(PKEY_ENGINE, "YOUR_AES_IV_16BY");

	public static String encode(String text, String engine, String secret, String iv) throws Exception {
		byte[] data = cipher(Cipher.ENCRYPT_MODE, engine, secret, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
		// NO_WRAP keeps the Base64 on one line, with no newlines inside.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String decode(String text, String engine, String secret, String iv) throws Exception {
		// A wrong key or corrupted text usually fails in doFinal with a padding error, which
		// reaches the caller as an Exception.
		byte[] data = cipher(Cipher.DECRYPT_MODE, engine, secret, iv).doFinal(Base64.decode(text, Base64.NO_WRAP));
		return new String(data, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String engine, String secret, String iv) throws Exception {
		// The transformation is built from the engine name, e.g. "AES" gives
		// "AES/CBC/PKCS5Padding". Padding fills whole 16-byte blocks, so 20 bytes of text encrypt
		// to 32 bytes.
		Cipher cipher = Cipher.getInstance(engine + "/CBC/PKCS5Padding");
		// Key and IV are the raw UTF-8 bytes of the strings. The IV must be exactly 16 bytes and
		// an AES key 16, 24 or 32 bytes, or init throws.
		cipher.init(mode, new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), engine),
				new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
		return cipher;
	}
}
