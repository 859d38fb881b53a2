package com.sybenex.android.mop.cligate.secure;

/**
 * A stream cipher for one direction of the socket (RC4).
 */
public interface Security {
    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] data);
}
