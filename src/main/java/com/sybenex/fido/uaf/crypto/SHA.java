/*
 * Computes message digests, either as lowercase hex text of a string's UTF-8 bytes or as raw
 * bytes.
 */
package com.sybenex.fido.uaf.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA {
    public SHA() {
    }

    public static String sha1(String pw) {
        return sha(pw, "SHA-1");
    }

    public static String sha256(String pw) {
        return sha(pw, "SHA-256");
    }

    public static String sha(String pw, String sha) {
        try {
            MessageDigest md = MessageDigest.getInstance(sha);
            byte[] hash = md.digest(pw.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();

            for(int i = 0; i < hash.length; ++i) {
                // Masking with 255 maps the signed byte to 0–255, and one-digit results get a
                // leading 0; for example, byte 10 gives "a", which is appended as "0a".
                String hex = Integer.toHexString(hash[i] & 255);
                if(hex.length() == 1) {
                    sb.append('0');
                }

                sb.append(hex);
            }

            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the string form, this overload lets NoSuchAlgorithmException propagate as a checked
     * exception and returns the digest unencoded.
     */
    public static byte[] sha(byte[] pw, String sha) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(sha);
        return md.digest(pw);
    }
}
