/*
 * Wraps the platform Base64 codec. A null input encodes to an empty string, and null or empty text
 * decodes to an empty array. Malformed text is rethrown as IOException with the original cause.
 */
package br.com.brilabex.qualitor.helpers;

import android.util.Base64;

import java.io.IOException;

// Standard Base64 (RFC 4648) with padding and no line breaks
public final class Base64Modified {

	public static String encode(byte[] data) {
		if (data == null) return "";
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String text) throws IOException {
		if (text == null || text.length() == 0) return new byte[0];
		try {
			return Base64.decode(text, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid Base64 text", e);
		}
	}
}
