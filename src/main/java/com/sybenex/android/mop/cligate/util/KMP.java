/*
 * Finds a byte pattern inside a byte array using Knuth-Morris-Pratt. computeFailure builds the
 * prefix table once, and indexOf then scans the input a single time without moving back.
 */
package com.sybenex.android.mop.cligate.util;

public class KMP {

	private static int[] computeFailure(final byte[] pattern) {
		// failure[j] is the length of the longest proper prefix of pattern[0..j] that is also its
		// suffix. For example, "ABAB" gives 0,0,1,2.
		int[] failure = new int[pattern.length];

		int b = 0;
		for (int j = 1; j < pattern.length; j++) {
			while (b > 0 && pattern[b] != pattern[j]) {
				b = failure[b - 1];
			}
			if (pattern[b] == pattern[j]) {
				b++;
			}
			failure[j] = b;
		}
		return failure;
	}

	/**
	 * Returns the first index of pattern in the given bytes, or -1.
	 */
	public static int indexOf(final byte[] in, final byte[] pattern) {

		int[] failure = computeFailure(pattern);   

		int j = 0;
		for (int i = 0; i < in.length; i++) {
			while (j > 0 && pattern[j] != in[i]) {
				j = failure[j - 1];
			}
			if (pattern[j] == in[i]) {
				j++;
			}
			if (j == pattern.length) {
				// The match ends at i, so it starts pattern.length - 1 bytes earlier.
				return i - pattern.length + 1;
			}
		}
		return -1;
	}


}
