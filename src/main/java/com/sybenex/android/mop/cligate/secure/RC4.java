/*
 * Keeps an RC4 keystream generator: the constructor runs the key schedule over a 256-byte
 * permutation, and each encrypt or decrypt call XORs the input with the next keystream bytes. The
 * indices and permutation persist between calls, so both ends must process the same bytes in the
 * same order.
 */
package com.sybenex.android.mop.cligate.secure;

public class RC4 implements com.sybenex.android.mop.cligate.secure.Security {
    private final byte[] state;
    private int iIndex;
    private int jIndex;
    private final byte[] keyBytes;
    private final int keyLength;

    public RC4(byte[] k) {
        this.state = new byte[256];
        this.keyBytes = new byte[256];

        if (k.length < 1 || k.length > 256) {
            throw new IllegalArgumentException(
                    "key must be between 1 and 256 bytes");
        } else {
            keyLength = k.length;

            for (int i = 0; i < 256; i++) {
                state[i] = (byte) i;
                keyBytes[i] = k[i % keyLength];
            }
            int index2 = 0;
            for (int i = 0; i < 256; i++) {
                // Masking with 0xFF keeps the sum mod 256 and also cancels Java's signed bytes, so
                // a key byte of -1 acts as 255.
                index2 = ((keyBytes[i] + state[i]) + index2) & 0xFF;

                byte tmp = state[i];
                state[i] = state[index2];
                state[index2] = tmp;
            }
        }
    }

    @Override
    public byte[] decrypt(byte[] data) {
        // XOR with the same keystream undoes itself, so decryption just continues encryption from
        // the current position.
        return encrypt(data);
    }

    @Override
    public byte[] encrypt(byte[] data) {
        byte[] result = new byte[data.length];

        for (int i = 0; i < data.length; i++) {
            iIndex = (iIndex + 1) & 0xFF;
            jIndex = (jIndex + state[iIndex]) & 0xFF;

            // swap
            byte t = state[iIndex];
            state[iIndex] = state[jIndex];
            state[jIndex] = t;

            int t2 = (state[iIndex] + (state[jIndex])) & 0xFF;
            result[i] = (byte) (state[t2] ^ data[i]);
        }

        return result;
    }
}
