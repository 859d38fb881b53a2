package com.sybenex.fido.uaf.operation;

import static com.sybenex.fido.uaf.operation.UafTlv.*;

import com.sybenex.fido.uaf.crypto.Base64url;
import com.sybenex.fido.uaf.model.UafResponseData;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;

/**
 * Builds the base64url UAFV1TLV registration assertion: the key registration data (KRD) with the
 * user's public key and KeyID, self-attested by a SHA256withECDSA signature of the user's own
 * private key over the whole KRD item (AttestationCertificate.priv is only a placeholder).
 */
public class RegAssertionBuilder {
    private final String username;
    private final KeyPair keyPair;

    public RegAssertionBuilder(String username, KeyPair keyPair) {
        this.username = username;
        this.keyPair = keyPair;
    }

    /**
     * Fails with an IllegalStateException if no KeyID is stored for the user, and with a
     * RuntimeException around the cause if signing fails.
     */
    public String getAssertions(UafResponseData response) {
        return getAssertions(response, keyId(username));
    }

    String getAssertions(UafResponseData response, byte[] keyId) {
        byte[] krd = item(TAG_UAFV1_KRD,
                item(TAG_AAID, aaid()),
                item(TAG_ASSERTION_INFO, uint16(AUTHENTICATOR_VERSION), new byte[]{AUTHENTICATION_MODE},
                        uint16(UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER), uint16(UAF_ALG_KEY_ECC_X962_DER)),
                item(TAG_FINAL_CHALLENGE_HASH, finalChallengeHash(response)),
                item(TAG_KEYID, keyId),
                // signature counter, then registration counter: this authenticator keeps none
                item(TAG_COUNTERS, uint32(0), uint32(0)),
                item(TAG_PUB_KEY, keyPair.getPublic().getEncoded()));
        byte[] attestation = item(TAG_ATTESTATION_BASIC_SURROGATE, item(TAG_SIGNATURE, sign(krd)));

        return Base64url.encodeToString(item(TAG_UAFV1_REG_ASSERTION, krd, attestation));
    }

    private byte[] sign(byte[] data) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
