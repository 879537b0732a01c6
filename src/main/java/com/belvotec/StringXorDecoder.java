package com.belvotec;

import com.android.vending.billing.Base64;
import com.android.vending.billing.Base64DecoderException;

public class StringXorDecoder {
	
	private static String getFirstKey() {
		return "527rUOVVaVApUPhPDMhE";
	}

	private static String getSecondKey() {
		return "onBKcBL7ZJJ6MhzSaArZ";
	}

	/**
	 * The encoded string holds two parts, each XORed with its own key, so decode both and put them together.
	 * @param input: the first 352 characters are the second part, characters 352 to 528 the first part
	 */
	public static String decodeKeys(String input) {
		if (input.length() > 88+88+352) {
			return "";	// not found
		}
		// The first 352 characters hold the second part and the next 176 hold the first part; the
		// result joins them first part first.
		String encoded = input.substring(0, 352);
		String firstKey  = decodeWithKey(input.substring(352, 88+88+352), getFirstKey());
		String secondKey = decodeWithKey(encoded, getSecondKey());
		return firstKey + secondKey;
	}

	public static String decodeWithKey(String key, String inputKey) {
		try {
			// Decodes the Base64 string, XORs it with the key bytes, and builds a String using the
			// platform default charset.
			return new String(xorBytes(Base64.a(key), inputKey.getBytes()));

		} catch (Base64DecoderException e) {
			throw new RuntimeException(e);
		}

	}


	/**
	 * The key repeats cyclically, so byte i uses key[i % key.length]. An empty key would throw on
	 * the modulo.
	 */
	private static byte[] xorBytes(byte[] dataToDecode, byte[] key) {
		byte[] xorBytes = new byte[dataToDecode.length];
		for (int i = 0; i < dataToDecode.length; i++) {
			xorBytes[i] = (byte) (dataToDecode[i] ^ key[(i % key.length)]);
		}
		return xorBytes;
	}

}
