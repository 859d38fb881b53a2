/*
 * Contract for signing data with a given key pair, returning the raw signature bytes.
 */
package com.sybenex.fido.uaf.crypto;

import java.security.KeyPair;

public interface FidoSigner {
    byte[] sign(byte[] data, KeyPair keyPair);
}
