package com.htc.cs.dm.provider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class for building content URIs that refer to 
 * provisioning content provider resources.
 *
 */
public class ContentUriBuilder {
	private static final Logger LOGGER = LoggerFactory.getLogger(ContentUriBuilder.class);
	private static ContentUriBuilder sInstance = null;
	
	/**
	 * Set once in the constructor and read by ContentUriMatcher to register its paths.
	 */
	private String authority = null;
	private Uri baseUri = null;

	/*
	 * API 
	 */
	
	public static ContentUriBuilder get(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		
		synchronized (ContentUriBuilder.class) {
			if (sInstance == null) {
				sInstance = new ContentUriBuilder(context);
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			
			return sInstance;
		}
	}
	
	/**
	 * If findAuthority throws, the constructor fails, sInstance stays null and the next get
	 * retries the lookup.
	 */
	private ContentUriBuilder(Context context) {
		this.authority = findAuthority(context);
		this.baseUri = Uri.parse("content://" + this.authority);
	}

	public String getAuthority() {
		return authority;
	}
	
	public Uri getBaseUri() {
		return baseUri;
	}

	
	/*
	 * Helpers 
	 */
	
	private String findAuthority(Context context) {
		// Compared against ProviderInfo.name, which holds the fully qualified class name, so the
		// manifest entry must resolve to exactly this class.
		final String providerName = ProvProvider.class.getName();
		String authority = null;
		
		final String myPackageName = context.getPackageName();
		
		try {
			final PackageManager packageManager = context.getPackageManager();
			// GET_PROVIDERS is needed; without it the providers array is not filled in.
			final PackageInfo packageInfo = packageManager.getPackageInfo(myPackageName, PackageManager.GET_PROVIDERS);
			
			// A package that declares no providers has a null array.
			final ProviderInfo[] providers = packageInfo.providers != null ? packageInfo.providers : new ProviderInfo[0];
			for (ProviderInfo provider : providers) {
				if (providerName.equals(provider.name)) {
					authority = provider.authority;
					LOGGER.debug("Found provisioning provider: authority={}", authority);
					// The first matching entry wins.
					break;
				}
			}
			
			// Covers both no matching provider and a matching provider with an empty authority.
			if (TextUtils.isEmpty(authority)) {
				throw new IllegalStateException(String.format(
						"There does not appear to be a provisioning content provider (name=%s) declared in your AndroidManifest.xml", 
						providerName));
			}
			
			return authority;
			
		} catch (PackageManager.NameNotFoundException e) {
			// Looking up the app's own package is not expected to fail; the checked exception is
			// rethrown unchecked.
			throw new IllegalStateException("Couldn't find my package info: packageName=" + myPackageName);
		}
	}
	
	
	/*
	 * Descriptors 
	 */
	
	public static class DMApp {
		private static final String RESOURCE_NAME = "apps";
		/**
		 * Exposed so ContentUriMatcher registers the same path that these URIs are built with.
		 */
		public static final String RESOURCE_COLLECTION_PATH = RESOURCE_NAME;
		
		private static DMApp sInstance = null;
		
		private Uri resourceCollectionUri = null;
		
		public static DMApp get(Context context) {
			if (context == null) {
				throw new IllegalArgumentException("context is null");
			}
			
			synchronized (DMApp.class) {
				if (sInstance == null) {
					sInstance = new DMApp(context);
					LOGGER.debug("Created new instance: {}", sInstance);
				}
				
				return sInstance;
			}
		}
		
		/**
		 * Yields the base URI plus "/apps".
		 */
		private DMApp(Context context) {
			this.resourceCollectionUri = ContentUriBuilder.get(context)
				.getBaseUri()
				.buildUpon()
				.appendPath(RESOURCE_NAME)
				.build();
		}
		
		public Uri getResourceCollectionUri() {
			return resourceCollectionUri;
		}
		
		/**
		 * Adds the id as one more segment, so id 42 gives the base URI plus "/apps/42".
		 */
		public Uri buildResourceUri(long unitRecordId) {
			return getResourceCollectionUri().buildUpon()
				.appendPath(Long.toString(unitRecordId))
				.build();
		}
	}
	
	public static class ConfigV2 {
		/**
		 * Shared with ContentUriMatcher.ConfigV2 for the same reason as the DMApp path.
		 */
		private static final String RESOURCE_NAME = "configs";
		public static final String RESOURCE_COLLECTION_PATH = RESOURCE_NAME;
		
		private static ConfigV2 sInstance = null;
		
		private Uri resourceCollectionUri = null;
		
		public static ConfigV2 get(Context context) {
			if (context == null) {
				throw new IllegalArgumentException("context is null");
			}
			
			synchronized (ConfigV2.class) {
				if (sInstance == null) {
					sInstance = new ConfigV2(context);
					LOGGER.debug("Created new instance: {}", sInstance);
				}
				
				return sInstance;
			}
		}
		
		/**
		 * Yields the base URI plus "/configs".
		 */
		private ConfigV2(Context context) {
			this.resourceCollectionUri = ContentUriBuilder.get(context)
				.getBaseUri()
				.buildUpon()
				.appendPath(RESOURCE_NAME)
				.build();
		}
		
		public Uri getResourceCollectionUri() {
			return resourceCollectionUri;
		}
		
		/**
		 * Id 7 gives the base URI plus "/configs/7".
		 */
		public Uri buildResourceUri(long unitRecordId) {
			return getResourceCollectionUri().buildUpon()
				.appendPath(Long.toString(unitRecordId))
				.build();
		}
	}

}
