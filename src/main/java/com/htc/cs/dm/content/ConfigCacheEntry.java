/*
 * Cache row read back from storage; it adds creation, last-update and expiration times to the
 * fields inherited from ConfigCacheSpec. Both constructors are private, so instances come only
 * from the package-private hydrate factory, and with no setters the values stay fixed once built.
 */
package com.htc.cs.dm.content;

import java.net.URI;

public class ConfigCacheEntry extends ConfigCacheSpec {

	private long createTime = 0;
	
	private long lastUpdateTime = 0;
	
	private long expirationTime = 0;
	
	private ConfigCacheEntry() {
		super();
	}

	private ConfigCacheEntry(String appID, String versionKey, long createTime, long lastUpdateTime, int statusCode, String statusDataJson, long ttl, long expirationTime, URI nextUri, String configID, String configJson, String configHash, int authorizationCode, String authorizationDataJson, String authorizationHash) {
		super(appID, versionKey, statusCode, statusDataJson, ttl, nextUri, configID, configJson, configHash, authorizationCode, authorizationDataJson, authorizationHash);
		this.createTime     = createTime;
		this.lastUpdateTime = lastUpdateTime;
		this.expirationTime = expirationTime;
	}

	/**
	 * The argument order differs from the superclass constructor. createTime and lastUpdateTime
	 * follow versionKey, and expirationTime follows ttl, so callers must pass values in exactly
	 * this order.
	 */
	static ConfigCacheEntry hydrate(
			String appID,
			String versionKey,
			long  createTime,
			long  lastUpdateTime,
			int   statusCode,
			String statusDataJson,
			long  ttl,
			long  expirationTime,
			URI   nextUri,
			String configID,
			String configJson,
			String configHash,
			int   authorizationCode,
			String authorizationDataJson,
			String authorizationHash)
	{
		return new ConfigCacheEntry(appID, versionKey, createTime, lastUpdateTime, statusCode, statusDataJson, ttl, expirationTime, nextUri, configID, configJson, configHash, authorizationCode, authorizationDataJson, authorizationHash);
	}
	
	public long getCreateTime() {
		return createTime;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public long getExpirationTime() {
		return expirationTime;
	}
	
}
