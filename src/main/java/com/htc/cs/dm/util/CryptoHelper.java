/*
 * Static helper that hashes a string with SHA-1 from the "BC" security provider and returns the
 * digest as Base64 without line breaks.
 */
package com.htc.cs.dm.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class CryptoHelper {

	private static final String CRYPTO_PROVIDER = "BC";

	private static final String SHA_1_HASH_ALGORITHM = "SHA-1";
	
	private CryptoHelper() {
		
	}
	
	/**
	 * Any input yields a 20-byte digest, which Base64 encodes as 28 characters ending in one '='
	 * pad. Provider or algorithm lookup failures are rethrown as IllegalArgumentException.
	 */
	public static String computeHash(String inText) {
		try {
			final MessageDigest digest = MessageDigest.getInstance(SHA_1_HASH_ALGORITHM, CRYPTO_PROVIDER);
			digest.update(inText.getBytes(), 0, inText.length());
			return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
			
		} catch (NoSuchProviderException ex) {
			throw new IllegalArgumentException(ex);
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalArgumentException(ex);
		}
	}
}
