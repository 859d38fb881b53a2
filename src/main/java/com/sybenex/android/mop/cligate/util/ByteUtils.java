/*
 * Static byte helpers for hex text, little-endian four-byte reads and byte-order reversal.
 */
package com.sybenex.android.mop.cligate.util;

import java.nio.ByteBuffer;

public class ByteUtils {

	public static String byteArrayToHex(byte[] src) {
		// Null or empty input yields null, not an empty string.
		String result = null;
		if (src != null && src.length != 0) {
			final StringBuffer sb = new StringBuffer(2 * src.length);

			for (int i = 0; i < src.length; i++) {

				// Prefixing "0" and keeping the last two characters pads each byte to two digits:
				// byte 10 gives "0a", and byte -1 becomes 0xff, then "0ff", then "ff".
				String tmp = "0" + Integer.toHexString(0xff & src[i]);

				sb.append(tmp.substring(tmp.length() - 2));
			}
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Reads the first four bytes as a little-endian int.
	 */
	public static int getUnsignedInt32(byte data[] /* 4 bytes */) {

		return data[0] & 0x000000ff

				| ((data[1] << 8) & 0x0000ffff)

				| ((data[2] << 16) & 0x00ffffff)

				| ((data[3] << 24) & 0xffffffff);
	}

	/**
	 * Reverses the byte order (little endian <-> big endian).
	 */
	public static byte[] swap(byte[] data) {
		ByteBuffer bb = ByteBuffer.allocate(data.length);

		for (int i = data.length; i > 0; i--) {
			bb.put(data[i - 1]);
		}
		return bb.array();
	}
}
