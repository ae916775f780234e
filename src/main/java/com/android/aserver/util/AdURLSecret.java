/*
 * Hashes timestamp, app id and secret joined in that order with no separator, so the server must
 * join them the same way to check the signature.
 */
package com.android.aserver.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs a post to the real-time log server: SHA-256 of the time, the app id and a secret, as hex text.
 */
public class AdURLSecret {

	// a placeholder: the real secret is the log server's
	private static final String SECRET = "YOUR_URL_SECRET";

	public String generateSignature(String timestamp, String appId) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-256")
				.digest((timestamp + appId + SECRET).getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// %02x keeps leading zeros, so each byte gives two lowercase hex digits, and the
			// 32-byte digest always becomes 64 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
