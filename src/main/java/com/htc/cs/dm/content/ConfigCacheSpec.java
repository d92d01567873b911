/*
 * Snapshot of one app's config response in the shape stored in the cache: app ID, version key,
 * request status, TTL, next URI, config JSON and hash, and authorization code, data and hash.
 * createFromRepresentation flattens AppConfigResponse objects, reading the meta and content blocks
 * where present and filling defaults where they are absent. createForTest builds the same shape
 * from loose parts. Each hash is computed by CryptoHelper over JSON produced by
 * JsonUtils.safeToJson with its second argument set to true.
 */
package com.htc.cs.dm.content;

import android.annotation.SuppressLint;

import com.htc.cs.dm.config.ConfigManager;
import com.htc.cs.dm.representation.AppConfigResponse;
import com.htc.cs.dm.representation.AppConfigResponseAuthorization;
import com.htc.cs.dm.representation.AppConfigResponseContent;
import com.htc.cs.dm.representation.AppConfigResponseMeta;
import com.htc.cs.dm.representation.RequestStatus;
import com.htc.cs.dm.util.CryptoHelper;
import com.htc.cs.util.JsonUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfigCacheSpec {

	private String appID;
	
	private String versionKey;
	
	private int statusCode;
	private String statusDataJson;
	
	private long ttl;
	private URI nextUri;
	private String configID;
	private String configJson;
	private String configHash;
	
	/**
	 * UNDEFINED remains only when the no-argument constructor is used. The factories set their
	 * own defaults.
	 */
	private int authorizationCode = ConfigManager.AuthorizationCode.UNDEFINED;
	private String authorizationDataJson;
	private String authorizationHash;

	// ********************************************************************************************************************
	
	protected ConfigCacheSpec() {
	}

	/**
	 * A null configHash or authorizationHash becomes an empty string, so objects built through
	 * this constructor never return null from those two getters; the other strings, including
	 * configJson, may stay null.
	 */
	protected ConfigCacheSpec(String appID, String versionKey, int statusCode, String statusDataJson, long ttl, URI nextUri, String configID, String configJson, String configHash, int authorizationCode, String authorizationDataJson, String authorizationHash) {
		this.appID                = appID;
		this.versionKey           = versionKey;
		this.statusCode           = statusCode;
		this.statusDataJson       = statusDataJson;
		this.ttl                  = ttl;
		this.nextUri              = nextUri;
		this.configID             = configID;
		this.configJson        = configJson;
		this.configHash           = (configHash == null)            ? ""   : configHash;
		this.authorizationCode    = authorizationCode;
		this.authorizationDataJson = authorizationDataJson;
		this.authorizationHash    = (authorizationHash == null)     ? ""   : authorizationHash;
	}

	// ********************************************************************************************************************
	
	public static List<ConfigCacheSpec> createFromRepresentation(List<AppConfigResponse> appConfigResponses) {
		// The result keeps the input order, one spec per response; a null list throws a
		// NullPointerException from the loop.
		List<ConfigCacheSpec> cacheEntries = new ArrayList<ConfigCacheSpec>();
		for (AppConfigResponse responseEntity : appConfigResponses) {
			cacheEntries.add(createFromRepresentation(responseEntity));
		}
		return cacheEntries;
	}

	public static ConfigCacheSpec createFromRepresentation(AppConfigResponse appConfigResponse) {
		// Unpacks the response's four parts and delegates to the private factory;
		// appConfigResponse itself must not be null.
		return createFromRepresentation(appConfigResponse.getAppID(), appConfigResponse.getVersionKey(), appConfigResponse.getAppConfigMeta(), appConfigResponse.getAppConfigContent());
	}
	
	private static ConfigCacheSpec createFromRepresentation(String appID, String versionKey, AppConfigResponseMeta appConfigMeta, AppConfigResponseContent appConfigContent) {
		// Defaults apply when a part is missing: status OK with no data, ttl 0, and null next URI,
		// config ID and config. For example, a response with meta but no content keeps the meta's
		// status and ttl, has a null configJson and an empty configHash, and ends as UNAUTHORIZED
		// with an empty authorizationHash.
		int    statusCode   = ConfigManager.RequestDispositionStatus.OK;
		String statusDataJson = null;
		long   ttl          = 0;
		URI    nextUri      = null;
		String configID    = null;
		String configJson  = null;
		String configHash  = null;
		// Without an authorization block, the code is UNAUTHORIZED. The test builder uses
		// AUTHORIZED instead.
		int    authorizationCode = ConfigManager.AuthorizationCode.UNAUTHORIZED;   // default when the response carries no authorization
		String authorizationDataJson = null;
		String authorizationHash  = null;
		// meta
		if (appConfigMeta != null) {
			// A meta block without a status keeps the OK default but still supplies ttl, next URI
			// and config ID.
			RequestStatus status = appConfigMeta.getStatus();
			if (status != null) {
				statusCode        = status.getCode();
				statusDataJson    = JsonUtils.safeToJson(status.getData(), true);
			}
			ttl                   = appConfigMeta.getTtl();
			nextUri               = appConfigMeta.getNextUri();
			configID             = appConfigMeta.getConfigID();
		}
		// content
		if (appConfigContent != null) {
			if (appConfigContent.getConfig() != null) {
				configJson        = JsonUtils.safeToJson(appConfigContent.getConfig());
				// The hash is taken over a second serialization of the same map made with the true
				// flag, not over configJson itself, which is serialized without that flag.
				configHash        = computeConfigHash(appConfigContent.getConfig());
			}
			// authorization
			AppConfigResponseAuthorization authorization = appConfigContent.getAuthorization();
			if (authorization != null) {
				authorizationCode = authorization.getCode();
				authorizationDataJson = JsonUtils.safeToJson(authorization.getData());
				// The hash covers the whole authorization object, code included, not just the data
				// stored in authorizationDataJson.
				authorizationHash = computeAuthorizationHash(authorization);
			}
		}
		// done
		return new ConfigCacheSpec(appID, versionKey, statusCode, statusDataJson, ttl, nextUri, configID, configJson, configHash, authorizationCode, authorizationDataJson, authorizationHash);
	}
	
	// builds a spec directly from the given parts, for test responses
	static ConfigCacheSpec createForTest(String appID, String versionKey, RequestStatus status, long ttl, URI nextUri, String configID, Map<String, Object> config, AppConfigResponseAuthorization authorization) {
		// status must not be null here, because its code is read with no check, unlike the meta
		// status in the response factory.
		int    statusCode        = status.getCode();
		String statusDataJson    = JsonUtils.safeToJson(status.getData());
		String configJson       = null;
		String configHash       = null;
		if (config != null) {
			configJson         = JsonUtils.safeToJson(config, true);
			// Here the hash is computed from configJson itself, so the stored JSON and the hashed
			// JSON are the same string.
			configHash           = CryptoHelper.computeHash(configJson);
		}
		int    authorizationCode = ConfigManager.AuthorizationCode.AUTHORIZED;
		String authorizationDataJson = null;
		String authorizationHash = null;
		// With no authorization, authorizationDataJson stays null and the constructor turns the
		// null hash into an empty string.
		if (authorization != null) {
			authorizationCode = authorization.getCode();
			authorizationDataJson = JsonUtils.safeToJson(authorization.getData(), true);
			String authorizationJson = JsonUtils.safeToJson(authorization, true);
			authorizationHash = CryptoHelper.computeHash(authorizationJson);
		}
		// done
		return new ConfigCacheSpec(appID, versionKey, statusCode, statusDataJson, ttl, nextUri, configID, configJson, configHash, authorizationCode, authorizationDataJson, authorizationHash);
	}

	// ********************************************************************************************************************

	public String getAppID() {
		return appID;
	}

	public String getVersionKey() {
		return versionKey;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusDataJson() {
		return statusDataJson;
	}

	public long getTtl() {
		return ttl;
	}

	public URI getNextUri() {
		return nextUri;
	}

	public String getConfigID() {
		return configID;
	}

	public String getConfigJson() {
		return configJson;
	}
	
	public String getConfigHash() {
		return configHash;
	}

	public int getAuthorizationCode() {
		return authorizationCode;
	}

	public String getAuthorizationDataJson() {
		return authorizationDataJson;
	}

	public String getAuthorizationHash() {
		return authorizationHash;
	}

	// ********************************************************************************************************************
	
	private static String computeConfigHash(Map<String, Object> content) {
		// Serializes the map with the true flag and hashes the resulting string; createForTest
		// performs the same two steps inline.
		return CryptoHelper.computeHash(JsonUtils.safeToJson(content, true));
	}

	private static String computeAuthorizationHash(AppConfigResponseAuthorization content) {
		return CryptoHelper.computeHash(JsonUtils.safeToJson(content, true));
	}
	
	// ********************************************************************************************************************
	
	@Override
	@SuppressLint("DefaultLocale")
	public String toString() {
		// Prints only identifiers and codes, never the config or authorization JSON.
		return String.format(
			"<%s: appID=%s, versionKey=%s, statusCode=%d, authCode=%d>",
			getClass().getSimpleName(),
			appID, versionKey, statusCode, authorizationCode);
	}
	
}
