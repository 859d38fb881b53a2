/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, taking both the key and the IV
 * from one key string. The String methods wrap the byte methods: encrypt returns unwrapped Base64
 * text, and decrypt expects that Base64 text and decodes it before deciphering. The byte methods
 * print any exception and return null instead of throwing.
 */
package com.sybenex.android.mop.simpleauth.common.secure;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES implements Security {
	
	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	
	private byte[] mIv = new byte[16];
	private byte[] mKey = new byte[32];
	
	/**
	 * The IV is the first 16 bytes of the string in the platform default charset and the key is
	 * the first 32, so both start at byte 0. A string shorter than 32 bytes throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public AES(String key) {
		byte[] b = key.getBytes();
		
		for(int i = 0; i < mIv.length; i++)
			mIv[i] = b[i];
		
		for(int i = 0; i < mKey.length; i++)
			mKey[i] = b[i];
	}
	
	@Override
	public String decrypt(String encryptedText) {
		// Takes Base64 text, so output of encrypt(String) round-trips here. A null from the byte
		// method yields null rather than an exception.
		byte[] decrypted = decrypt(encryptedText.getBytes());
		return decrypted == null ? null : new String(decrypted);
	}

	public byte[] decrypt(byte[] bytes) {
		byte[] decryptedData = null;
		try {
			SecretKeySpec newKey = new SecretKeySpec(mKey, ALGORITHM);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, newKey, new IvParameterSpec(mIv));
			// The input bytes are Base64-decoded first, so raw cipher bytes passed here fail and
			// return null.
			decryptedData = cipher.doFinal(Base64.decode(bytes, Base64.NO_WRAP));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decryptedData;
	}

	@Override
	public String encrypt(String originalText) {
		return Base64.encodeToString(encrypt(originalText.getBytes()), Base64.NO_WRAP);
	}

	public byte[] encrypt(byte[] bytes) {
		byte[] encryptedData = null;	
		try {
			SecretKeySpec newKey = new SecretKeySpec(mKey, ALGORITHM);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, newKey, new IvParameterSpec(mIv));
			encryptedData = cipher.doFinal(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptedData;
	}
}
