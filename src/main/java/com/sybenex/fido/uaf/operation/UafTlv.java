package com.sybenex.fido.uaf.operation;

import com.sybenex.fido.client.FidoPreferences;
import com.sybenex.fido.uaf.Constant;
import com.sybenex.fido.uaf.crypto.Base64url;
import com.sybenex.fido.uaf.model.UafResponseData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Writes the UAF V1 TLV items of the assertions: a 2-byte tag and a 2-byte length, both
 * little-endian, then the value. Also holds the tags and the fields both assertions share.
 */
final class UafTlv {
    static final int TAG_UAFV1_REG_ASSERTION = 0x3E01;
    static final int TAG_UAFV1_AUTH_ASSERTION = 0x3E02;
    static final int TAG_UAFV1_KRD = 0x3E03;
    static final int TAG_UAFV1_SIGNED_DATA = 0x3E04;
    static final int TAG_ATTESTATION_BASIC_SURROGATE = 0x3E08;
    static final int TAG_SIGNATURE = 0x2E06;
    static final int TAG_KEYID = 0x2E09;
    static final int TAG_FINAL_CHALLENGE_HASH = 0x2E0A;
    static final int TAG_AAID = 0x2E0B;
    static final int TAG_PUB_KEY = 0x2E0C;
    static final int TAG_COUNTERS = 0x2E0D;
    static final int TAG_ASSERTION_INFO = 0x2E0E;
    static final int TAG_AUTHENTICATOR_NONCE = 0x2E0F;
    static final int TAG_TRANSACTION_CONTENT_HASH = 0x2E10;

    static final int AUTHENTICATOR_VERSION = 1;
    /** Authentication mode 1: the user was verified, with no transaction content shown. */
    static final byte AUTHENTICATION_MODE = 1;
    static final int UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER = 0x0002;
    static final int UAF_ALG_KEY_ECC_X962_DER = 0x0101;

    private UafTlv() {
    }

    /**
     * The value is the values given, one after another. Fails if it is longer than 0xFFFF bytes.
     */
    static byte[] item(int tag, byte[]... values) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] v : values) {
            value.write(v, 0, v.length);
        }
        if (value.size() > 0xFFFF) {
            throw new IllegalArgumentException("TLV value too long: " + value.size());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(uint16(tag), 0, 2);
        out.write(uint16(value.size()), 0, 2);
        out.write(value.toByteArray(), 0, value.size());
        return out.toByteArray();
    }

    static byte[] uint16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    static byte[] uint32(long v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    static byte[] aaid() {
        return Constant.AAID.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * SHA-256 of the response's base64url fcParams string.
     */
    static byte[] finalChallengeHash(UafResponseData response) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(response.getFcParams().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The KeyID that FidoKeystoreAndroidM stored for the user. Fails if there is none, since an
     * assertion without the right KeyID could not be matched to the registration.
     */
    static byte[] keyId(String username) {
        String keyId = FidoPreferences.INSTANCE.getUserKeyId(username);
        if (keyId.isEmpty()) {
            throw new IllegalStateException("No FIDO KeyID stored for user " + username);
        }
        return Base64url.decode(keyId);
    }
}
