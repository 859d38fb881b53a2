package com.sybenex.android.mop.simpleauth.common.secure;

/**
 * A two-way cipher for the values the simple-auth login keeps in the account store: encrypt gives
 * a text form that decrypt turns back into the original.
 */
public interface Security {
    String encrypt(String originalText);

    String decrypt(String encryptedText);
}
