/*
 * Signs data with a Signature object supplied at construction, and ignores the key pair argument.
 */
package com.sybenex.fido.uaf.crypto;

import java.security.KeyPair;
import java.security.Signature;
import java.security.SignatureException;

public class FidoSignerAndroidM implements FidoSigner {
    private static final String TAG = FidoSignerAndroidM.class.getSimpleName();
    private Signature signature;

    public byte[] sign(byte[] data, KeyPair fidoKeyPair) {
        try {
            // The caller must already have initialised the Signature for signing, or update throws
            // SignatureException, which is rethrown unchecked; each sign call resets it for reuse.
            this.signature.update(data);
            return this.signature.sign();
        } catch (SignatureException e) {
            throw new RuntimeException(e);
        }
    }

    public FidoSignerAndroidM(Signature signature) {
        this.signature = signature;
    }
}
