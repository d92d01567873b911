/*
 * Builds device login credentials: a user identifier taken from the serial number and a versioned
 * passphrase made from nested hashes of device and app data.
 */
package com.htc.cs.dm.util;

import android.content.Context;

import com.htc.cs.env.AppEnv;
import com.htc.cs.env.DeviceEnv;

public class DeviceCredentials {

	public static final int VERSION_1 = 1;

	/**
	 * Private constructor to disallow instantiation of a utility class.
	 */
	private DeviceCredentials() {
		
	}

	public static String getUserIdentifier(Context context) {
		// Strips colons from the serial, e.g. "AB:CD" becomes "ABCD".
		return DeviceEnv.get(context).getDeviceSN().replace(":", "");
	}
	
	/**
	 * For version 1 the result is "1:" plus the hash of "1:" joined to the hash of serial ":" app
	 * version, so 2 + 28 = 30 characters. Any other version throws IllegalArgumentException.
	 */
	public static String getPassphrase(Context context, int version) {
		
		switch (version) {
		case DeviceCredentials.VERSION_1:
			final String paramsHash = CryptoHelper.computeHash(DeviceEnv.get(context).getDeviceSN() + ":" + AppEnv.get(context).getAppVersion());
			final String token = CryptoHelper.computeHash(Integer.toString(version) + ":" + paramsHash);
			return Integer.toString(version) + ":" + token;
			
		default:
			throw new IllegalArgumentException("Unknown version: " + version);
		}
	}
}
