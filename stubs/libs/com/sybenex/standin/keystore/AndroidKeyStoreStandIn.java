/*
 * A plain stand-in for the device's Android key store, which a Robolectric host lacks. It is not
 * part of the app: the host's side (the test and start code) installs it before the app runs, with
 *   Security.removeProvider("AndroidKeyStore"); Security.addProvider(new AndroidKeyStoreStandIn());
 * It keeps keys in memory only, one store per installed instance, and holds no hardware-backed or
 * fingerprint-bound key: the private keys are normal java.security EC keys, so a Signature
 * initialised with one is the JDK's own SHA256withECDSA.
 */
package com.sybenex.standin.keystore;

import android.security.keystore.KeyGenParameterSpec;

import org.spongycastle.x509.X509V3CertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provider "AndroidKeyStore" with a KeyStore "AndroidKeyStore" (load(null) only) and a
 * KeyPairGenerator "EC" that takes a KeyGenParameterSpec and stores the new pair under its alias,
 * with a self-signed certificate of the public key made from the spec's certificate fields.
 */
public final class AndroidKeyStoreStandIn extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private final Map<String, PrivateKeyEntry> entries = new ConcurrentHashMap<>();
    private final Map<String, Date> created = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Plain stand-in for the device's Android key store");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        // Registers only EC key-pair generation, where the device's provider also offers RSA pairs
        // and symmetric key generators.
        putService(new Service(this, "KeyPairGenerator", "EC", EcGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new EcGenerator();
            }
        });
    }

    private final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("InputStream not supported");
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            PrivateKeyEntry entry = entries.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            PrivateKeyEntry entry = entries.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            PrivateKeyEntry entry = entries.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return created.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
                throw new KeyStoreException("Only a private key with its certificate chain can be stored");
            }
            entries.put(alias, new PrivateKeyEntry((PrivateKey) key, chain));
            created.put(alias, new Date());
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not supported");
        }

        /**
         * Throws for any certificate, where the device's key store also holds trusted-certificate
         * entries; so engineIsCertificateEntry here is always false.
         */
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
            created.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, PrivateKeyEntry> e : entries.entrySet()) {
                if (e.getValue().getCertificate().equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }
    }

    private final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("A KeyGenParameterSpec with the key's alias is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Only a KeyGenParameterSpec is taken; the device's generator also accepts the older
            // KeyPairGeneratorSpec.
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                // The JDK's EC generator: this provider is added after the JDK's own.
                KeyPairGenerator jdk = KeyPairGenerator.getInstance("EC");
                // Of the spec, only the curve, the alias and the certificate fields are read; key
                // size, purposes, digests and user-authentication settings are ignored. With no
                // curve given, the key is secp256r1 whatever the spec's key size, where the device
                // derives the curve from that size.
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                jdk.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                KeyPair pair = jdk.generateKeyPair();

                X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
                cert.setSerialNumber(spec.getCertificateSerialNumber());
                cert.setSubjectDN(spec.getCertificateSubject());
                cert.setIssuerDN(spec.getCertificateSubject());
                cert.setNotBefore(spec.getCertificateNotBefore());
                cert.setNotAfter(spec.getCertificateNotAfter());
                cert.setPublicKey(pair.getPublic());
                cert.setSignatureAlgorithm("SHA256withECDSA");
                // Re-read by the JDK, so that getPublicKey needs no SpongyCastle provider installed.
                X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(cert.generate(pair.getPrivate()).getEncoded()));

                // The stored private key is an ordinary software key whose encoded form can be
                // read, unlike the device's, whose key material stays inside the key store.
                entries.put(spec.getKeystoreAlias(), new PrivateKeyEntry(pair.getPrivate(), new Certificate[]{x509}));
                created.put(spec.getKeystoreAlias(), new Date());
                return new KeyPair(x509.getPublicKey(), pair.getPrivate());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("EC key generation failed", e);
            }
        }
    }
}
