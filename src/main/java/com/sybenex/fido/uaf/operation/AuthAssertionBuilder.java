package com.sybenex.fido.uaf.operation;

import static com.sybenex.fido.uaf.operation.UafTlv.*;

import com.sybenex.fido.uaf.crypto.Base64url;
import com.sybenex.fido.uaf.crypto.FidoSigner;
import com.sybenex.fido.uaf.model.UafResponseData;

import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * Builds the base64url UAFV1TLV authentication assertion: the signed data (with a random
 * authenticator nonce and the user's KeyID) followed by the signer's signature over that whole
 * signed data item. No transaction is confirmed, so the transaction content hash is empty.
 */
public class AuthAssertionBuilder {
    private static final int NONCE_LENGTH = 8;

    private final String username;
    private final FidoSigner signer;
    private final KeyPair keyPair;

    /**
     * The keyPair is only handed to the signer, and may be null for a signer that does not use it.
     */
    public AuthAssertionBuilder(String username, FidoSigner signer, KeyPair keyPair) {
        this.username = username;
        this.signer = signer;
        this.keyPair = keyPair;
    }

    /**
     * Fails with an IllegalStateException if no KeyID is stored for the user; signer failures
     * propagate unchanged.
     */
    public String getAssertions(UafResponseData response) {
        return getAssertions(response, keyId(username));
    }

    String getAssertions(UafResponseData response, byte[] keyId) {
        byte[] nonce = new byte[NONCE_LENGTH];
        new SecureRandom().nextBytes(nonce);

        byte[] signedData = item(TAG_UAFV1_SIGNED_DATA,
                item(TAG_AAID, aaid()),
                item(TAG_ASSERTION_INFO, uint16(AUTHENTICATOR_VERSION), new byte[]{AUTHENTICATION_MODE},
                        uint16(UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER)),
                item(TAG_AUTHENTICATOR_NONCE, nonce),
                item(TAG_FINAL_CHALLENGE_HASH, finalChallengeHash(response)),
                item(TAG_TRANSACTION_CONTENT_HASH),
                item(TAG_KEYID, keyId),
                // signature counter: this authenticator keeps none
                item(TAG_COUNTERS, uint32(0)));

        return Base64url.encodeToString(item(TAG_UAFV1_AUTH_ASSERTION, signedData,
                item(TAG_SIGNATURE, signer.sign(signedData, keyPair))));
    }
}
