/*
 * Encrypts a UTF-8 string with AES under a key taken straight from a string's bytes, and can
 * return the ciphertext as text through ByteEncoder.
 */
package com.miribex.invoice;

import com.miribex.utils.ByteEncoder;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

	protected static String encodeBytes(byte[] data) {
		return ByteEncoder.getInstance().encode(data);
	}
	
	protected static byte[] aesEncrypt(String data, String key) throws Exception {

		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		kgen.init(128);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key bytes are used as they are, so the key string must encode to 16, 24 or 32 bytes,
		// or init throws.
		byte[] raw = key.getBytes();
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		return cipher.doFinal(data.getBytes("utf-8"));
	}
	
	protected static String aesEncryptEncoded(String data, String key) throws Exception {
		return encodeBytes(aesEncrypt(data, key));
	}
	
}
