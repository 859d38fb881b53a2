/*
 * Key-exchange helpers: createRc4EncryptKey stretches a pre-master secret and two Base64 random
 * strings into a 48-byte master secret, and then into a 288-byte key block from which it builds
 * two RC4 ciphers. reversePublicKey rebuilds an RSA public key from a Base64 blob of
 * little-endian, length-prefixed fields, and encryptRsa encrypts with such a key. Both derivation
 * loops use the same round scheme of SHA-256 followed by MD5.
 */
package com.sybenex.android.mop.cligate.util;

import android.util.Base64;

import com.sybenex.android.mop.cligate.secure.RC4;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class SecurityUtils {



    public static RC4[] createRc4EncryptKey(String strClientRand,
            String strServerRand, byte[] pre_master) {

        // All three inputs are checked before any decoding, so a null fails with
        // IllegalArgumentException naming the missing value.
        if (strServerRand == null) {
            throw new IllegalArgumentException("serverRand");
        }

        if (strClientRand == null) {
            throw new IllegalArgumentException("clientRand");
        }
        
        if (pre_master == null) {
            throw new IllegalArgumentException("preMasterBytes");
        }

        byte[] master = new byte[48];

        byte[] serverRand = Base64.decode(strServerRand.getBytes(),
                Base64.NO_WRAP);
        byte[] clientRand = Base64.decode(strClientRand.getBytes(),
                Base64.NO_WRAP);

        int offset = 0;
        int written = 0;

        MessageDigest sha256 = null;
        MessageDigest md5 = null;

        try {
            sha256 = MessageDigest.getInstance("SHA-256");
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Each round starts with a prefix of (offset % 26) + 1 bytes, each set to 'A' plus that
        // count, so offset 0 gives one 'B' and offset 2 gives three 'D's. Offset never exceeds 17
        // here, so the prefix exactly fills the offset + 1 extra bytes; pre-master, client and
        // server randoms follow.
        do {

            byte[] buffer = null;

            buffer = new byte[pre_master.length + serverRand.length
                    + clientRand.length + offset + 1];

            // fill dummy
            for (int i = 0, dummy = (offset % 26) + 1; i < dummy; i++) {
                buffer[i] = (byte) ('A' + dummy);
            }

            int nPos = 0 + ((offset % 26) + 1);

            System.arraycopy(pre_master, 0, buffer, nPos, pre_master.length);
            nPos += pre_master.length;

            System.arraycopy(clientRand, 0, buffer, nPos, clientRand.length);
            nPos += clientRand.length;

            System.arraycopy(serverRand, 0, buffer, nPos, serverRand.length);

            // The SHA-256 of that buffer is appended to the pre-master and hashed with MD5, giving
            // 16 bytes for this round.
            byte[] check =  sha256.digest(buffer);

            byte[] tmp = new byte[pre_master.length + check.length];

            System.arraycopy(pre_master, 0, tmp, 0, pre_master.length);
            System.arraycopy(check, 0, tmp, pre_master.length, check.length);

            byte[] hash = md5.digest(tmp);
            // Rounds write at offset * 16; since 48 is 3 × 16, three rounds fill master and the
            // length clamp never shortens a copy.
            int pos = offset * hash.length;
            int len = hash.length;
            if ((master.length - written) < len) {
                len = (master.length - written);
            }
            System.arraycopy(hash, 0, master, pos, len);
            offset++;
            written += len;
        } while (written != (master.length));

        byte[] keyBlock = new byte[288];
        int cur = 0;

        offset = 0;

        // The key block uses the same scheme with master in place of the pre-master and the
        // randoms in the opposite order, server before client; 288 is 18 × 16, so 18 rounds run.
        do {

            int basicSize = master.length + clientRand.length
                    + serverRand.length;

            byte[] referBuffer = new byte[basicSize + offset + 1];

            // fill dummy
            for (int i = 0, dummy = (offset % 26) + 1; i < dummy; i++) {
                referBuffer[i] = (byte) ('A' + dummy);
            }

            int nPos = 0 + ((offset % 26) + 1);

            System.arraycopy(master, 0, referBuffer, nPos, master.length);
            nPos += master.length;

            System.arraycopy(serverRand, 0, referBuffer, nPos,
                    serverRand.length);
            nPos += serverRand.length;

            System.arraycopy(clientRand, 0, referBuffer, nPos,
                    clientRand.length);

            // check2
            sha256.reset();
            byte[] check2 = sha256.digest(referBuffer);

            byte[] tmp2 = new byte[master.length + check2.length];

            System.arraycopy(master, 0, tmp2, 0, master.length);
            System.arraycopy(check2, 0, tmp2, master.length, check2.length);

            md5.reset();
            byte[] hash2 = md5.digest(tmp2);
            int pos2 = offset * hash2.length;
            int len2 = hash2.length;
            if ((keyBlock.length - cur) < len2) {
                len2 = (keyBlock.length - cur);
            }
            System.arraycopy(hash2, 0, keyBlock, pos2, len2);
            cur += len2;
            offset++;

        } while (cur != (keyBlock.length));

        byte[] key1 = new byte[128];
        byte[] key2 = new byte[128];

        // The first 32 bytes of the key block are skipped; bytes 32 to 159 key the first RC4 and
        // bytes 160 to 287 key the second.
        System.arraycopy(keyBlock, 32, key1, 0, key1.length);
        System.arraycopy(keyBlock, 32 + key1.length, key2, 0, key2.length);

        RC4[] enc_rc4 = new RC4[2];

        enc_rc4[0] = new RC4(key1);
        enc_rc4[1] = new RC4(key2);

        return enc_rc4;
    }
    
    public static byte[] encryptRsa(PublicKey pub, byte[] message) {
        byte[] encryptData = null;
        try {
            // The transformation names only the algorithm, so mode and padding are the provider's
            // defaults; any failure is rethrown as IllegalStateException.
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, pub);
            encryptData = cipher.doFinal(message);
        } catch (Exception e) {
            throw new IllegalStateException("RSA encryption failed", e);
        }
        return encryptData;
    }

    
    public static PublicKey reversePublicKey(String modulus) throws
            IOException, NoSuchAlgorithmException, InvalidKeySpecException {

        byte[] decoded = android.util.Base64.decode(modulus,
                android.util.Base64.NO_WRAP);

        ByteArrayInputStream byteArrayInputStream = new
                ByteArrayInputStream(decoded);
        DataInputStream dataInputStream = new
                DataInputStream(byteArrayInputStream);

        // Reads this layout: a 4-byte little-endian length, the exponent, another length, then the
        // modulus; a prefix of {3,0,0,0} means 3 bytes follow.
        byte[] buffer = new byte[4];
        dataInputStream.read(buffer);
        byte[] exponentArray = new byte[ByteUtils.getUnsignedInt32(buffer)];
        dataInputStream.read(exponentArray);

        byte[] buffer2 = new byte[4];
        dataInputStream.read(buffer2);
        byte[] modulusArray = new byte[ByteUtils.getUnsignedInt32(buffer2)];
        dataInputStream.read(modulusArray);

        KeyFactory factory = KeyFactory.getInstance("RSA");

        // Both fields are stored least significant byte first, so they are reversed into the
        // big-endian order BigInteger expects; signum 1 keeps them positive, so reversed
        // {0x01,0x00,0x01} reads as 65537.
        byte[] exponent = ByteUtils.swap(exponentArray);
        byte[] modulusX = ByteUtils.swap(modulusArray);

        BigInteger exponentInt = new BigInteger(1, exponent);
        BigInteger modulusInt = new BigInteger(1, modulusX);

        RSAPublicKeySpec spec = new RSAPublicKeySpec(modulusInt, exponentInt);

        return factory.generatePublic(spec);
    }

}
