/*
 * Contract for signing data with an attestation certificate's key, returning the signature bytes.
 */
package com.sybenex.fido.uaf.crypto;

public interface FidoAttestationSigner {
    byte[] signWithAttestationCert(byte[] data);
}
