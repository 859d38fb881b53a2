package com.sybenex.fido.uaf.crypto;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.sybenex.fido.client.FidoPreferences;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

/**
 * Keeps one EC P-256 signing key per user in the Android key store, for SHA256withECDSA. Each use
 * of the key needs a fingerprint, and a new fingerprint enrolment invalidates it. Key store
 * failures are rethrown unchecked, with the original exception (a KeyStoreException and so on) as
 * the cause, since Operator calls getKeyPair and removeKey without handling checked exceptions.
 */
public class FidoKeystoreAndroidM {
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String ALIAS_PREFIX = "sybenex.fido.uaf.";
    private static final int KEY_ID_LENGTH = 32;

    public FidoKeystoreAndroidM() {
    }

    private static String alias(String username) {
        return ALIAS_PREFIX + username;
    }

    private static KeyStore keyStore() throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(PROVIDER);
        try {
            keyStore.load(null);
        } catch (IOException e) {
            throw new KeyStoreException(e);
        }
        return keyStore;
    }

    public boolean hasKey(String username) {
        try {
            return keyStore().containsAlias(alias(username));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces any key of this user, then stores a new random KeyID for it. Fails (with an
     * InvalidAlgorithmParameterException cause) when no fingerprint is enrolled.
     */
    public void generateKeyPair(String username) {
        try {
            KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias(username), KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(true);
            // Before API 24 a key that needs a fingerprint for each use is always invalidated by a
            // new enrolment; the setter only exists from API 24 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spec.setInvalidatedByBiometricEnrollment(true);
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER);
            generator.initialize(spec.build());
            generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }

        byte[] keyId = new byte[KEY_ID_LENGTH];
        new SecureRandom().nextBytes(keyId);
        FidoPreferences.INSTANCE.setUserKeyId(username, Base64url.encodeToString(keyId));
    }

    /**
     * The cause is a KeyStoreException when the user has no key.
     */
    public KeyPair getKeyPair(String username) {
        try {
            KeyStore keyStore = keyStore();
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias(username), null);
            Certificate certificate = keyStore.getCertificate(alias(username));
            if (privateKey == null || certificate == null) {
                throw new KeyStoreException("No FIDO key for user " + username);
            }
            return new KeyPair(certificate.getPublicKey(), privateKey);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Does nothing when the user has no key. The KeyID in FidoPreferences is left to the caller.
     */
    public void removeKey(String username) {
        try {
            KeyStore keyStore = keyStore();
            if (keyStore.containsAlias(alias(username))) {
                keyStore.deleteEntry(alias(username));
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
